/*
 * Drives a repeating java.util.Timer that fires a TimeoutTask. That task reads and changes the
 * count, maximum and timer fields here, and acts through the command manager and the callback.
 * start resets the count and replaces any running timer, stop cancels it, and pause and resume
 * toggle the paused flag.
 */
package app.reader;

import java.util.Timer;

public final class CommandTimer {

	CommandManager reader;
	CardDataCallback callback;

	public CommandTimer(CommandManager reader, CardDataCallback callback) {
		this.reader = reader;
		this.callback = callback;
	}

	String timerName = "Timer";
	Timer timer = null;
	
	boolean paused = false;
	int elapsedCount = 0;
	/**
	 * TimeoutTask handles ticks as early ticks while the count is below this value and takes its
	 * final-timeout branch once the count reaches it; each start call overwrites it.
	 */
	int maxCount = 2;
	
	String noReaderMessage = "Timeout error. Can't detect UniMag reader, please check the device connection.";
	
	String swipeAgainMessage = "Timeout error. Please swipe card again.";
	
	String autoConfigTimeoutMessage = "Auto config command timeout.";
	
	public final void start(int timeoutcount)
	{
		maxCount = timeoutcount;
		// The first tick comes after 4 seconds and the rest every 5 seconds, so with a count of 2
		// the third tick, about 14 seconds in, reaches the final branch, provided no early tick
		// resets the count.
		schedule(4000, 5000);
	}
	
	public final void start(int timeoutcount, int duration)
	{
		maxCount = timeoutcount;
		schedule(duration, duration);
	}
		
	public final void stop()
	{
		elapsedCount = 0;		
		if (timer != null)
		{
			timer.cancel();
			timer = null;	
		}
	}
	
	private void schedule(int delay, int period)
	{
		elapsedCount = 0;
		
		if (timer == null)
		{
			timer = new Timer(timerName);
			timer.schedule(new TimeoutTask(this), delay, period);
		}
		else		
		{
			// stop sets the timer to null, so the inner check passes and a new Timer replaces the
			// cancelled one, since a cancelled java.util.Timer takes no new tasks.
			stop();
			if (timer == null)
			{
				timer = new Timer(timerName);
				timer.schedule(new TimeoutTask(this), delay, period);
			}
		}
	}
	
	public final void pause()
	{
		paused = true;	
	}
	
	public final void resume()
	{
		paused = false;
	}
}
