/*
 * Holds one analyzed waveform: the request id, its score (lower is closer to square, negative
 * means failed), the device name and the config in use.
 */
package app.reader;

import app.config.ReaderConfig;

public final class WaveformResult {
	public int id = 0;
	public double score = 0;
	public String deviceName = "";
	public ReaderConfig config = null;
	
	public WaveformResult(int waveformId, double waveformScore) {
		this.id = waveformId;
		this.score = waveformScore;
	}
}
