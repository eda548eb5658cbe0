package app.reader.sdk;

import app.reader.CardDataCallback;
import app.reader.ReaderController;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The card reader as the SDK's user sees it. It listens for the headset jack and runs the reader
 * engine: a plug with a microphone connects the reader, an unplug disconnects it.
 */
public final class CardReader extends BroadcastReceiver {
	private ReaderController controller = null;
	private Context context = null;

	public CardReader(CardDataCallback callback, Context context) {
		this.context = context;
		this.controller = new ReaderController(callback, context);
	}

	/**
	 * Seconds that a swipe waits for a card.
	 */
	public final void setTimeout(int seconds) {
		controller.setTimeout(seconds);
	}

	public final void initialize() {
		context.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	public final void loadConfig(String path) {
		controller.setConfigPath(path);
	}

	/**
	 * Loads this phone's settings from the config; false when the phone is not listed.
	 */
	public final boolean start(boolean firstLaunch) {
		return controller.loadSettings(firstLaunch);
	}

	public final void startSwipe() {
		controller.startSwipe();
	}

	public final void stop() {
		controller.stop();
	}

	public final void release() {
		context.unregisterReceiver(this);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getIntExtra("state", 0) == 1 && intent.getIntExtra("microphone", 0) == 1) {
			controller.onPlugged();
		} else if (intent.getIntExtra("state", 0) == 0) {
			controller.onUnplugged();
		}
	}
}
