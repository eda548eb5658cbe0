/*
 * Holds one process-wide playing flag behind a lock: SendThread sets it and polls it while a track
 * plays, and ToneSender.stop clears it.
 */
package app.reader;

final class PlaybackFlag {
    private static Object PLAYING_LOCK = new Object();
    private static boolean isPlaying = false;

    public static boolean isPlaying() {
        synchronized (PLAYING_LOCK) {
            return isPlaying;
        }
    }

    public static void clearPlaying() {
        synchronized (PLAYING_LOCK) {
            isPlaying = false;
        }
    }

    public static void setPlaying() {
        synchronized (PLAYING_LOCK) {
            isPlaying = true;
        }
    }
}
