package app.reader;

/**
 * Reader events for the SDK's user. Calls may come from the recording, timer or main thread.
 */
public interface CardDataCallback {
	void onCardData(byte status, byte[] data);

	void onConnected();

	void onDisconnected();

	void onSwipeTimeout();

	void onConnecting();

	void onBeginSwipe();

	/**
	 * The "go on?" question ConfigLoader asks before it updates or keeps a config.
	 */
	boolean isSupported(int deviceType);

	/**
	 * Reasons from ConfigLoader; 2 means the config has no entry for this phone.
	 */
	void onNotSupported(int deviceType);
}
