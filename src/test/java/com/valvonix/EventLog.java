package com.valvonix;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

/**
 * Records the events a merchant app's handlers receive, in order.
 */
final class EventLog implements ValvoNixDeviceHandler, ValvoNixPaymentHandler {
    final List<String> events = new CopyOnWriteArrayList<String>();
    CardDetailsData card;

    public void deviceConnecting() { events.add("connecting"); }
    public void deviceConnected() { events.add("connected"); }
    public void deviceDisconnected() { events.add("disconnected"); }
    public void deviceBeginSwipe() { events.add("beginSwipe"); }
    public void deviceSwipeCompleted(CardDetailsData cardDetails) { card = cardDetails; events.add("swipeCompleted"); }
    public void deviceSwipeFailed() { events.add("swipeFailed"); }
    public void deviceSwipeTimeout() { events.add("swipeTimeout"); }
    public void deviceNotSupported() { events.add("notSupported"); }
    public void transactionSuccessful(String message) { events.add("success: " + message); }
    public void transactionFailed(String message) { events.add("failed: " + message); }

    /**
     * Waits for ValvoNix's ReaderInitTask, which runs before this on AsyncTask's serial executor.
     */
    static void awaitReaderStart() throws Exception {
        FutureTask<Object> done = new FutureTask<Object>(new Runnable() {
            public void run() {
            }
        }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
    }

    /**
     * Runs the main looper until an event starting with this text arrives; false after the given seconds.
     */
    boolean await(String event, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String received : events) {
                if (received.startsWith(event)) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }
}
