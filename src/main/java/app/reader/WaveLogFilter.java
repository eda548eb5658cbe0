package app.reader;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the wave logs that AudioDataCallback writes, with or without the X_ prefix.
 */
final class WaveLogFilter implements FilenameFilter {
	private AudioDataCallback owner;

	WaveLogFilter(AudioDataCallback owner) {
		this.owner = owner;
	}

	public final boolean accept(File dir, String name) {
		return name.contains("_Log_Wave_") && name.endsWith(".wav");
	}
}
