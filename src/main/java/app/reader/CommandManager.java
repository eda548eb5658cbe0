package app.reader;

import app.config.ReaderConfig;

/**
 * Sends the reader's commands as tones and keeps ReaderState and the command timer in step with
 * them. TimeoutTask calls back here when a command gets no answer.
 */
public final class CommandManager {
	private ReaderController reader = null;
	private CommandSender sender = new CommandSender();
	private CommandTimer timer = null;

	public CommandManager(ReaderController reader, CardDataCallback callback) {
		this.reader = reader;
		this.timer = new CommandTimer(this, callback);
	}

	public final ReaderController getReader() {
		return reader;
	}

	public final void setConnection(ReaderConfig config) {
		sender.setConnection(config);
	}

	/**
	 * Command 1: wake tones power the reader, which answers with its ID string.
	 */
	public final void connectReader(boolean startTimer) {
		ReaderState.busy = true;
		ReaderState.commandId = 1;
		ReaderState.commandRequireType = 5;
		sender.sendWakeup();
		if (startTimer) {
			timer.start(1);
		}
	}

	/**
	 * Command 2: the baud rate frame, answered by an ACK.
	 */
	public final void sendBaudRateCommand(boolean startTimer) {
		ReaderState.busy = true;
		ReaderState.commandId = 2;
		ReaderState.commandRequireType = 2;
		sender.send("02534101");
		if (startTimer) {
			timer.start(1);
		}
	}

	/**
	 * Command 25 asks which reader is attached; its frame is fixed, so the command text is empty.
	 */
	public final void requestAttachedType() {
		ReaderState.busy = true;
		ReaderState.commandId = 25;
		ReaderState.commandRequireType = 0;
		sender.send("");
		timer.start(1);
	}

	/**
	 * Command 8: waits for card data until the timeout, powering the reader if the config asks.
	 */
	public final void startSwipe(boolean powerUp, int timeoutSeconds) {
		ReaderState.commandId = 8;
		ReaderState.commandRequireType = 4;
		if (powerUp) {
			sender.sendWakeup();
		}
		timer.start(2, timeoutSeconds * 1000);
	}

	public final void resendIfIdle() {
		if (!ReaderState.busy) {
			requestAttachedType();
		}
	}

	/**
	 * Silences the tones of the command in progress.
	 */
	public final void resetCommands() {
		sender.stop();
		ReaderState.busy = false;
	}

	public final void cancelCommands(boolean clearCommand) {
		resetCommands();
		if (clearCommand) {
			ReaderState.commandId = 0;
			ReaderState.commandRequireType = 0;
		}
	}

	/**
	 * Ends the command; a successful one also connects the reader.
	 */
	public final void finishCommands(boolean success) {
		if (success) {
			reader.onCommandSuccess();
		} else {
			stop();
		}
	}

	public final void restartCommands(boolean startTimer) {
		cancelCommands(true);
		connectReader(startTimer);
	}

	public final void pauseReader() {
		timer.pause();
		sender.stop();
	}

	public final void stopSwipeCard() {
		stop();
	}

	public final void stopTestSwipeCard() {
		stop();
	}

	/**
	 * Stops the timer and the tones and clears the command.
	 */
	public final void stop() {
		timer.stop();
		cancelCommands(true);
	}
}
