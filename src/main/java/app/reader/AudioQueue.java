/*
 * Buffers chunks of audio samples and hands them back joined into one array. Each method locks
 * both the instance and a private lock object, so appends, drains and clears run one at a time.
 */
package app.reader;

import java.util.ArrayList;
import java.util.List;

final class AudioQueue
{
	private List<short[]> chunks = null;
	private Object lock = null;

	public AudioQueue()
	{
		chunks = new ArrayList<>();
		lock = new Object();
	}
	
	public final synchronized short[] drainSamples()
	{
		short[] rawSamples = null;
		
		synchronized (lock)
		{
			int i = 0;
			int capacity = 0;
			int pos = 0;
			for (i = 0; i < chunks.size(); i++)
				capacity += chunks.get(i).length;	
				
			// With no chunks, or only empty ones, capacity stays 0, so the method returns null and
			// leaves the list as it is.
			if (capacity > 0) {
				rawSamples = new short[capacity]; 
				for (i = 0; i < chunks.size(); i++)
				{
					System.arraycopy(chunks.get(i), 0, rawSamples, pos, chunks.get(i).length);
					pos += chunks.get(i).length;
				}
				this.chunks.clear();
			}
		}
		
		return rawSamples;
	}
	
	public final synchronized void appendSamples(short[] samples)
    {
		synchronized(lock)
		{
			this.chunks.add(samples);
		}
    }
	
	public final synchronized void clearSamples()
	{
		synchronized(this.lock)
		{
			this.chunks.clear();
		}
	}
}
