package ralraro.callback;

/**
 * Told every time the wns service's connection state changes.
 */
public interface WnsSDKStatusListener {
	void onWnsStateUpdate(WnsSDKStatus oldStatus, WnsSDKStatus newStatus);
}
