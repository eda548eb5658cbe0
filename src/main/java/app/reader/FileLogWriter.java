/*
 * Appends text lines to a log file in the given folder, named when the object is built from the
 * day of month, hour, minute and second. Each writeLine opens the file, seeks to its end, writes,
 * and closes it again. Errors are written to the Android log and not thrown.
 */
package app.reader;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

public final class FileLogWriter {
	private String filePath = null;
	private String directory = null;

	FileLogWriter(String parentFolder) {
		directory = parentFolder;

		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int sec = calendar.get(Calendar.SECOND);

		// At day 5, 14:03:09 the name ends in _5_14_3_9.txt. The numbers are unpadded, and writers
		// built in the same second share one file.
		this.filePath = this.directory
				+ File.separator
				+ String.format("IDT_UniMag_Log_Txt_%d_%d_%d_%d.txt", day, hour, min, sec);
	}

	public final void writeLine(String message, boolean withTimestamp) {
		String prefix = null;
		int day = 0;
		int hour = 0;
		int min = 0;
		int sec = 0;
		RandomAccessFile file = null;
		Calendar calendar = Calendar.getInstance();
		if (withTimestamp) {
			day = calendar.get(Calendar.DATE);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			min = calendar.get(Calendar.MINUTE);
			sec = calendar.get(Calendar.SECOND);

			prefix = String.format("T_%d_%d_%d_%d:", day, hour, min, sec);
		}
		try {
			file = new RandomAccessFile(this.filePath, "rw");
			// Seeking to the current length makes the write append. writeBytes keeps only the low
			// byte of each char, so text outside Latin-1 is changed.
			file.seek(file.length());
			if (withTimestamp)
				file.writeBytes(prefix + message + "\r\n");
			else
				file.writeBytes(message + "\r\n");
		} catch (FileNotFoundException e) {
			Log.e("IDT", "Problem opening log file.", e);
		} catch (IOException e) {
			Log.e("IDT", "Problem writing to log file.", e);
		} finally {
			try {
				if (file != null)
					file.close();
			} catch (IOException e) {
				Log.e("IDT", "Problem closing log file.", e);
			}
		}
	}
}
