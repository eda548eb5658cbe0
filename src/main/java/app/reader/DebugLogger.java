/*
 * Gates debug output behind two independent switches: logcat messages, and lines passed to a
 * FileLogWriter in the directory that ByteUtil gives. The writer is created whatever the flags
 * are, so file logging can be turned on later. logToFile passes true and logToFileRaw passes false
 * as the writer's second argument.
 */
package app.reader;

import android.content.Context;
import android.util.Log;

public final class DebugLogger {
	private boolean fileLogEnabled = false;
	private boolean logcatEnabled = false;
	private FileLogWriter fileLogger;

	public DebugLogger(boolean logcatEnabled, boolean fileLogEnabled, Context context) {
		this.fileLogEnabled = fileLogEnabled;
		this.logcatEnabled = logcatEnabled;
		fileLogger = new FileLogWriter(
				ByteUtil.getLogDirectory(context));
	}

	public final void log(String tag, String message) {
		if (logcatEnabled) {
			Log.d(tag, message);
		}
	}

	public final void logToFile(String message) {
		if (fileLogEnabled) {
			fileLogger.writeLine(message, true);
		}
	}

	public final void logToFileRaw(String message) {
		if (fileLogEnabled) {
			fileLogger.writeLine(message, false);
		}
	}

	public final void setFileLogEnabled(boolean flag) {
		fileLogEnabled = flag;
	}

	public final void setLogcatEnabled(boolean flag) {
		logcatEnabled = flag;
	}
}
