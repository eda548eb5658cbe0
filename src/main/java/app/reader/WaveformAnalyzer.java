/*
 * Scores how close a captured audio waveform is to a square wave and keeps the scored results,
 * each with its config, to choose from. All state is static. setRequestedId arms a capture, and
 * the next captureSamples copies one buffer and disarms it. analyze turns that buffer into a
 * score, stores it with the current device name and config, and resets for the next capture.
 * getBestResult and getLastResult then choose from the stored results.
 */
package app.reader;

import app.config.ReaderConfig;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class WaveformAnalyzer {
	private static boolean captureOn = false;
	private static boolean isAvailable = false;
	private static int requestId = -1;
	private static String deviceName = "";
	private static short[] rawSamples = null;
	private static double[] signs = null;
	private static double[] scaled = null;
	private static ReaderConfig config = null;
	private static List<WaveformResult> results = null;
	
	public static List<WaveformResult> getResults()
	{
		return results;
	}

	static {
        WaveformAnalyzer.rawSamples = null;
		WaveformAnalyzer.signs = null;
		WaveformAnalyzer.scaled = null;
		WaveformAnalyzer.config = null;
		WaveformAnalyzer.results = new ArrayList<>();
	}
	
	public static void setRequestedId(int requestType)
	{
		captureOn = true;
		requestId = requestType;
	}
	
	public static void setDeviceName(String deviceName)
	{
		WaveformAnalyzer.deviceName = deviceName;
	}
	
	public static void setConfig(ReaderConfig config)
	{
		WaveformAnalyzer.config = config;
	}
	
	public static void captureSamples(short[] rawSamples)
	{
		// Samples are ignored without a prior setRequestedId call, or once one buffer has been
		// taken.
		if (!captureOn)
		{
			return;
		}
		if (rawSamples == null)
		{
			return;
		}
		
		// Save raw samples
		WaveformAnalyzer.rawSamples = new short[rawSamples.length];
		System.arraycopy(rawSamples, 0, WaveformAnalyzer.rawSamples, 0, rawSamples.length);		

		captureOn = false;
		isAvailable = true;
	}
	
	public static void clearResults() {
		results.clear();
	}
	
	public static double analyze()
	{
		double score = -1;
		
		// With no captured buffer, -1 is returned and nothing is stored.
		if (!isAvailable)
		{
			return score;
		}
		
		long startTime = System.currentTimeMillis();
		
		// Sign of each sample
		int n = WaveformAnalyzer.rawSamples.length;
		int yMax = 0;
		int yMin = 0;
		
		WaveformAnalyzer.signs = new double[n];

		for (int i = 0; i < n; i++)
		{
			int val = WaveformAnalyzer.rawSamples[i];
			
			if (val > yMax) {
				yMax = val;
			}
			if (val < yMin) {
				yMin = val;
			}
			
			if (val > 0) {
				WaveformAnalyzer.signs[i] = 1;
			}
			else if (val < 0)
			{
				WaveformAnalyzer.signs[i] = -1;
			}
			else
			{
				WaveformAnalyzer.signs[i] = 0;
			}
		}
		
		// scaled is built only when some sample is negative. Otherwise it stays null and the
		// stored score is -1, plus any baud-rate offset.
		if (yMin != 0)
		{
			WaveformAnalyzer.scaled = new double[n];
			
			// Normalization
			for (int i = 0; i < n; i++) {					
				int curSignal = WaveformAnalyzer.rawSamples[i];
				if (curSignal > 0) {
					// Each side is divided by its own peak. With peaks 1000 and -500, 500 becomes
					// 0.5 and -250 becomes -0.5.
					WaveformAnalyzer.scaled[i] = (double)curSignal / yMax;
				}
				else if (curSignal < 0)
				{
					WaveformAnalyzer.scaled[i] = -(double)curSignal / yMin;
				}
				else
				{
					WaveformAnalyzer.scaled[i] = 0;
				}
			}
		}
		
		if (scaled != null && signs != null) {
			int M = WaveformAnalyzer.rawSamples.length;

			double mse = 0.0;
			for (int i = 0; i < M; i++) {
				// This is the mean squared distance from the sign wave, so a perfect square wave
				// scores 0. Samples [1000, 500, -500] give (0 + 0.25 + 0) / 3, about 0.083.
				mse += Math.pow(scaled[i] - signs[i], 2);
			}

			score = mse / M;

			// Clean up.
			WaveformAnalyzer.rawSamples = null;
			WaveformAnalyzer.scaled = null;
			WaveformAnalyzer.signs = null;
		}
		
		// Save result.
		WaveformResult result = new WaveformResult(requestId, score);
		result.deviceName = deviceName;
		result.config = config;
		// Adds 0.02 at 4800 baud and 0.04 at 2400, so a config at any other rate wins a tie in
		// getBestResult. A failed -1 stays negative.
		if (result.config.getBaudRate() == 4800)
		{
			score += 0.02;
			result.score += 0.02;
		}
		else if (result.config.getBaudRate() == 2400)
		{
			score += 0.04;
			result.score += 0.04;
		}
		results.add(result);
		requestId = -1;
		
		// Clean up.
		WaveformAnalyzer.rawSamples = null;
		WaveformAnalyzer.scaled = null;
		WaveformAnalyzer.signs = null;
		
		// Reset.
		captureOn = false;
		isAvailable = false;
		
		Log.d("***~~~***", "===================================");	
		Log.d("***~~~***", "Waveform Analyze last "+ByteUtil.elapsedSeconds(startTime)+" s");	
		
		return score;
	}
	
	/**
	 * Returns the lowest score, keeping the earliest on ties. A single result is returned
	 * unchecked. With several, a failed (negative) score never wins, and the result is null if
	 * the lowest score is above 0.3.
	 */
	public static WaveformResult getBestResult() {
		WaveformResult result = null;
		
		int size = results.size();
		if (size > 0)
		{
			if (size == 1)
			{
				result = results.get(0);
			}
			else
			{
				int bestIndex = 0;
				WaveformResult base = results.get(0);
				double bestScore = base.score;
				for (int i = 1; i < size; i++)
				{
					WaveformResult other = results.get(i);
					// A negative best so far is replaced by whatever comes next, even another
					// negative score. A non-negative best is replaced only by a strictly lower
					// non-negative score.
					if (bestScore < 0 || (other.score >= 0 && bestScore > other.score))
					{
						bestScore = other.score;
						bestIndex = i;
					}
				}
				
				// Scores 0.5, 0.2 and -1 pick 0.2, while scores 0.4 and 0.35 give null.
				if (bestScore > 0.3 || bestScore < 0)
				{
					result = null;
				}
				else
				{
					result = results.get(bestIndex);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns only the newest result, and null if its score is above 0.13 or failed (negative).
	 */
	public static WaveformResult getLastResult() {
		WaveformResult result = null;
		
		int size = results.size();
		if (size > 0)
		{
			result = results.get(size - 1);
			if (result.score > 0.13 || result.score < 0)
			{
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Turns each sample into a two-level signal: positives become the largest sample, negatives
	 * the smallest and zeros stay 0. For example, [3, -2, 5, 0] gives [5, -2, 5, 0], and an empty
	 * array gives an empty one.
	 */
	public static short[] normalizeSamples(short[] samples)
	{
		int n = 0;
		int val = 0;
		int yMax = 0;
		int yMin = 0;
		short[] normalizedSamples = null;
		
		n = samples.length;
		normalizedSamples = new short[n];
		
		for (int i = 0; i < n; i++)
		{
			val = samples[i];
			
			if (val > yMax) {
				yMax = val;
			}
			if (val < yMin) {
				yMin = val;
			}
		}
		
		for (int i = 0; i < n; ++i) {		
			val = samples[i];
			if (val > 0) {
				normalizedSamples[i] = (short)yMax;
			} 
			else if (val < 0)
			{
				normalizedSamples[i] = (short)yMin;
			}
			else
				normalizedSamples[i] = 0;
		}
		
		return normalizedSamples;
	}
}
