/*
 * Static state shared across classes. TimeoutTask switches on commandId and errorCode and sets the
 * auto-config flags after a retry.
 */
package app.reader;

public final class ReaderState {
	public static boolean autoConfigDone = false;
	public static boolean configSent = false;
	public static boolean retryPending = false;
	public static int retryCount = 0;
	public static int errorCode = 0;
	public static int commandId = 0;
	public static boolean ready = false;
	public static boolean busy = false;
	public static int readerType = 0;
	public static int commandRequireType = 0;
}
