package app.reader;

import app.config.ReaderConfig;
import android.content.Context;
import android.os.Build;

/**
 * The reader engine. It loads this phone's settings and joins the parts: AudioRecorder feeds
 * AudioDataCallback, whose decoded bytes go to ReaderResponseHandler, and CommandManager sends
 * tones and runs the command timer. Results reach the CardDataCallback.
 */
public final class ReaderController {
	private static DebugLogger logger = null;

	private CardDataCallback callback = null;
	private ConfigLoader configLoader = null;
	private ReaderConfig config = null;
	private AudioRecorder recorder = null;
	private AudioDataCallback decoder = null;
	private ReaderResponseHandler responseHandler = null;
	private CommandManager commands = null;
	private int timeoutSeconds = 20;
	private boolean deviceDetected = false;
	private boolean swipeDetected = false;

	public ReaderController(CardDataCallback callback, Context context) {
		this.callback = callback;
		logger = new DebugLogger(true, false, context);
		configLoader = new ConfigLoader(callback, context);
		recorder = new AudioRecorder(context);
		decoder = new AudioDataCallback();
		decoder.setListener(this);
		recorder.setCallback(decoder);
		responseHandler = new ReaderResponseHandler(this, callback);
		commands = new CommandManager(this, callback);
	}

	public static void log(String message) {
		log("ReaderController", message);
	}

	public static void log(String tag, String message) {
		if (logger != null) {
			logger.log(tag, message);
			logger.logToFile(tag + " " + message);
		}
	}

	public static void logDebug(String message) {
		if (logger != null) {
			logger.log("ReaderController", message);
			logger.logToFileRaw(message);
		}
	}

	public final void setTimeout(int seconds) {
		timeoutSeconds = seconds;
	}

	public final void setConfigPath(String path) {
		configLoader.setConfigPath(path);
	}

	/**
	 * Looks up this phone in the config and hands its settings to the recorder, the decoder, the
	 * command sender and the waveform analyzer. Returns false when the phone is not listed.
	 */
	public final boolean loadSettings(boolean firstLaunch) {
		if (!configLoader.loadConfig(firstLaunch)) {
			return false;
		}
		ReaderConfig settings = configLoader.getSettings();
		recorder.setListener(settings);
		decoder.setUpperThreshold((short) settings.getHighThreshold());
		decoder.setLowerThreshold((short) settings.getLowThreshold());
		decoder.setMinPeriod((short) settings.getMinLevel());
		decoder.setMaxPeriod((short) settings.getMaxLevel());
		decoder.setInputSampleRate(settings.getSampleRate());
		decoder.setOutputSampleRate(settings.getOutputFrequency());
		decoder.setBitRate(settings.getBaudRate());
		decoder.setParserMode(settings.getPolarity());
		commands.setConnection(settings);
		WaveformAnalyzer.setConfig(settings);
		WaveformAnalyzer.setDeviceName(Build.MANUFACTURER + " " + Build.MODEL);
		config = settings;
		return true;
	}

	/**
	 * A reader in the headset jack: recording starts and command 1 powers the reader and waits
	 * for its ID. Ignored until the settings are loaded.
	 */
	public final void onPlugged() {
		if (config == null || deviceDetected) {
			return;
		}
		deviceDetected = true;
		ReaderState.ready = false;
		ReaderState.autoConfigDone = false;
		ReaderState.configSent = false;
		ReaderState.retryPending = false;
		callback.onConnecting();
		recorder.start();
		commands.connectReader(true);
	}

	public final void onUnplugged() {
		if (!deviceDetected) {
			return;
		}
		deviceDetected = false;
		ReaderState.ready = false;
		stop();
		callback.onDisconnected();
	}

	/**
	 * Stops tones, recording and the command timer.
	 */
	public final void stop() {
		commands.stop();
		recorder.stop();
	}

	public final void startSwipe() {
		swipeDetected = false;
		callback.onBeginSwipe();
		commands.startSwipe(config != null && config.getPowerUpWhenSwipe(), timeoutSeconds);
	}

	public final boolean processBytes(byte[] data, boolean notZero) {
		return responseHandler.processResult(data, notZero);
	}

	public final boolean isSwipeDetected() {
		return swipeDetected;
	}

	public final void markSwipeDetected() {
		swipeDetected = true;
	}

	public final boolean isDeviceDetected() {
		return deviceDetected;
	}

	/**
	 * The reader answered command 1 or 2: it is connected.
	 */
	final void onCommandSuccess() {
		commands.stop();
		callback.onConnected();
	}

	final void onCommandReceived() {
		commands.stop();
	}

	/**
	 * Card data is arriving: the swipe timer stops.
	 */
	final void onCardReadStart() {
		commands.stop();
	}

	final int getExpectedType() {
		return config.getReaderType();
	}

	final void resetCommand() {
		commands.resetCommands();
	}

	final boolean isReaderConfigured() {
		return ReaderState.autoConfigDone;
	}

	final void onReaderReset() {
		commands.resetCommands();
	}

	final void requestAttachedType() {
		commands.requestAttachedType();
	}

	/**
	 * Answers to commands that no job sends are only logged.
	 */
	final void sendReply(int code, byte[] data) {
		log("Reply " + code + ": " + ByteUtil.toHex(data));
	}

	final void reportCommandTimeout(int code, String message) {
		log("Timeout " + code + ": " + message);
	}
}
