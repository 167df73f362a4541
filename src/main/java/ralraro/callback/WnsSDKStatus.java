package ralraro.callback;

/**
 * The connection state of the wns service, as reported to a WnsSDKStatusListener.
 */
public enum WnsSDKStatus {
	Disconnected,
	Connecting,
	Connected
}
