package app.reader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ByteUtil {
	/**
	 * Prefix of config entries whose manufacturer is listed for reader type 1.
	 */
	public static final String devicePrefix = "type1_";

	private static final int[] SUPPORTED_RATES = {8000, 11025, 16000, 22050, 24000, 32000, 44100, 48000};

	/**
	 * Two lowercase digits per byte, no separators. For example {0x0d, (byte) 0xff} gives "0dff".
	 */
	public static String toHex(byte[] data) {
		StringBuilder buff = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			buff.append(String.format("%02x", data[i] & 0xff));
		}
		return buff.toString();
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).isFile();
	}

	public static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getExternalDir() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static String getAppDir(Context context) {
		return context.getFilesDir().getPath();
	}

	/**
	 * External storage when mounted, otherwise the app dir.
	 */
	public static String getStoragePath(Context context) {
		return hasExternalStorage() ? getExternalDir() : getAppDir(context);
	}

	public static String getLogDirectory(Context context) {
		return getAppDir(context);
	}

	public static void copyFile(String source, String destination) throws IOException {
		copy(new FileInputStream(source), destination);
	}

	/**
	 * Writes the stream to the file and closes both.
	 */
	public static void copy(InputStream in, String destination) throws IOException {
		try {
			OutputStream out = new FileOutputStream(destination);
			try {
				byte[] buff = new byte[4096];
				int n;
				while ((n = in.read(buff)) > 0) {
					out.write(buff, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static boolean isSupportedRate(int sampleRate) {
		for (int rate : SUPPORTED_RATES) {
			if (rate == sampleRate) {
				return true;
			}
		}
		return false;
	}

	public static double elapsedSeconds(long startMillis) {
		return (System.currentTimeMillis() - startMillis) / 1000.0;
	}
}
