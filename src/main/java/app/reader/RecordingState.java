package app.reader;

/**
 * Holds one process-wide recording flag, read and written under a shared monitor so that the
 * controlling, recording and queue threads all see each change.
 */
final class RecordingState {
	private static boolean recording = false;
	private static Object lock = new Object();

	public static boolean isRecording() {
		synchronized (lock) {
			return recording;
		}
	}

	public static void stopRecording() {
		synchronized (lock) {
			recording = false;
		}
	}

	public static void startRecording() {
		synchronized (lock) {
			recording = true;
		}
	}
}
