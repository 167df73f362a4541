package ralraro.account;

/**
 * The account held by the service: the bound uid and the push token, empty when none.
 */
public class AccountState {
	public static volatile String uid = "";
	public static volatile String token = "";
}
