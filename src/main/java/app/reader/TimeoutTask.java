/*
 * Runs on each tick of a CommandTimer and decides what a timeout means for the command in
 * ReaderState.commandId. While the owner's count is below its maximum, an early tick retries,
 * resends or stops, and then the count goes up. Once the count reaches the maximum, the final
 * branch mostly resets commands, stops the timer and reports a timeout. The task reads and writes
 * the owner's fields directly and acts through the owner's command manager and callback.
 */
package app.reader;

import android.util.Log;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask  {
	
	private CommandTimer owner;
	
	TimeoutTask(CommandTimer commandtimer)
	{
		owner = commandtimer;
	}
	
	@Override
	public final void run() {

		// Ticks count from 0, so with maxCount 2 the first two ticks take this branch and the
		// third takes the final one, unless a case resets the count.
		if (owner.elapsedCount < owner.maxCount)
		{
			// stop sets the timer to null, so a tick that runs after a stop does nothing.
			if (owner.timer != null)
			{
				switch (ReaderState.commandId)
				{
                // Until auto config is done, each early tick cancels pending commands and
                // reconnects.
                case 1:
                    if (!ReaderState.autoConfigDone) {
						owner.reader.cancelCommands(true);
						owner.reader.connectReader(false);
					}
					break;
                case 2:
                    // Before the config is sent, the baud-rate command is resent. Once it is sent,
                    // the commands end and the timer stops.
                    if (!ReaderState.configSent) {
						owner.reader.resetCommands();
						owner.reader.sendBaudRateCommand(false); 
					} else {
						if (owner.timer != null)
						{
							owner.reader.resetCommands();
							owner.stop();
							owner.elapsedCount = 0;
							owner.reader.finishCommands(false);
						}
					}
					break;
				case 25:
					{
						try {
							owner.reader.resetCommands();
							// The sleep runs on the timer's own thread, so it delays the next tick
							// by a second.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						owner.reader.resendIfIdle();
					}
					break;
				case 23:
					Log.d("****~~~~****", "cmdTestSwipeCard 2 ");
					if (owner.timer != null)
					{
						owner.reader.stopTestSwipeCard();
					}
					// Error code 6 suppresses the swipe-timeout callback. The reset here, followed
					// by the increment below, leaves the count at 1.
					if (6 != ReaderState.errorCode)
					{
                        owner.callback.onSwipeTimeout();
					}
					owner.elapsedCount = 0;
					break;
				case 8:
					if (owner.timer != null)
					{
						owner.reader.stopSwipeCard();
					}
					if (6 != ReaderState.errorCode)
					{
                        owner.callback.onSwipeTimeout();
					}
					owner.elapsedCount = 0;
					break;
				case 10:
					if (owner.timer != null)
					{
						owner.reader.restartCommands(false);
					}
					break;
				case 3:
				case 4:
				case 6:
				case 7:
				case 9:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 22:
				case 24:
				case 30:
					{
						Log.d("****~~~~****", "Timeout id = " + ReaderState.commandId);
						
						// With the device detected, only commands 7, 9 and 30 report a timeout,
						// with codes 4, 3 and 5; the other ids just reset and stop.
						if (owner.reader.getReader().isDeviceDetected())
						{
							if (7 == ReaderState.commandId)
							{
								owner.reader.getReader().reportCommandTimeout(4, owner.autoConfigTimeoutMessage);
							}
							if (9 == ReaderState.commandId)
							{
								owner.reader.getReader().reportCommandTimeout(3, owner.autoConfigTimeoutMessage);
							}
							if (30 == ReaderState.commandId)
							{
								owner.reader.getReader().reportCommandTimeout(5, owner.autoConfigTimeoutMessage);
							}
							
							if (owner.timer != null)
							{
								owner.reader.resetCommands();
								owner.stop();
							}
							break;
						}
						
						if (owner.timer != null)
						{
							owner.reader.resetCommands();
							owner.stop();
						}
						owner.elapsedCount = 0;
						
						if (!owner.reader.getReader().isDeviceDetected())
						{
							owner.reader.finishCommands(false);
						}
					}
					break;
				// Ids with no early case, including 0, 5 and 19 to 21, end the commands and stop
				// the timer on the first tick.
				default:
					{
						if (owner.timer != null)
						{
							owner.reader.resetCommands();
							owner.stop();
						}
						owner.elapsedCount = 0;
						owner.reader.finishCommands(false);
					}
			    	break;
				}
				
				// Runs after every case, so a case that sets the count to 0 leaves it at 1.
				owner.elapsedCount++;
			}
		}
		else if (owner.elapsedCount >= owner.maxCount)
		{
			if (owner.timer != null)
			{
				switch (ReaderState.commandId)
				{
				case 25:
					{
						// The reader never told which type is attached: the commands end and the
						// timeout is reported.
						if (owner.timer != null)
						{
							owner.reader.resetCommands();
							owner.stop();
						}
						owner.elapsedCount = 0;
						
						owner.reader.finishCommands(false);
						owner.callback.onSwipeTimeout();
					}
					break;
				case 23:
					Log.d("****~~~~****", "cmdTestSwipeCard 1 ");
					if (owner.timer != null)
					{
						owner.reader.stopTestSwipeCard();
					}
					if (6 != ReaderState.errorCode)
					{
                        owner.callback.onSwipeTimeout();
					}
					owner.elapsedCount = 0;
					break;
				case 8:
					if (owner.timer != null)
					{
						owner.reader.stopSwipeCard();
					}
					if (6 != ReaderState.errorCode)
					{
                        owner.callback.onSwipeTimeout();
					}
					owner.elapsedCount = 0;
					break;
                case 1:
                    // The first final tick for command 1 cancels, marks a retry as pending and
                    // resends the baud-rate command. A later final tick with the retry pending
                    // either reports a swipe timeout, when the config is still unsent, or records
                    // auto config as done and pauses the reader.
                    if (!ReaderState.retryPending) {
						owner.stop();
						owner.reader.cancelCommands(true);
						owner.elapsedCount = 0;
						ReaderState.configSent = false;
						ReaderState.retryPending = true;
						owner.reader.sendBaudRateCommand(true); 
					} else {
						ReaderState.retryPending = false;
						if (!ReaderState.configSent)
						{
							owner.stop();
							owner.reader.cancelCommands(true);
							owner.elapsedCount = 0;
							if (owner.timer != null)
							{
								owner.reader.resetCommands();
								owner.stop();
							}
							owner.elapsedCount = 0;
							owner.callback.onSwipeTimeout();
						}
						else
						{
							ReaderState.errorCode = 0;
							ReaderState.configSent = true;
							ReaderState.retryCount = 2;
							ReaderState.autoConfigDone = true;
							ReaderState.commandId = 0;
							owner.reader.pauseReader();
						}
					}
					break;
				case 2:
					{
						if (owner.timer != null)
						{
							owner.reader.resetCommands();
							owner.stop();
						}
						owner.elapsedCount = 0;
						owner.callback.onSwipeTimeout();
					}
					break;
				case 3:
				case 4:
				case 6:
				case 7:
				case 9:
				// Unlike the early branch, 10 and 19 to 21 take the shared stop-and-report steps
				// here.
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 24:
				case 30:
					{
						if (owner.timer != null)
						{
							owner.reader.resetCommands();
							owner.stop();
						}
						owner.elapsedCount = 0;
						
						// Detection is checked after the stop, so a detected device with an id
						// other than 7, 9 or 30 ends without a report and without finishCommands.
						if (owner.reader.getReader().isDeviceDetected())
						{
							if (7 == ReaderState.commandId)
							{
								owner.reader.getReader().reportCommandTimeout(4, owner.autoConfigTimeoutMessage);
							}
							if (9 == ReaderState.commandId)
							{
								owner.reader.getReader().reportCommandTimeout(3, owner.autoConfigTimeoutMessage);
							}
							if (30 == ReaderState.commandId)
							{
								owner.reader.getReader().reportCommandTimeout(5, owner.autoConfigTimeoutMessage);
							}
						}
						else
						{
                            Log.d("****~~~~****", "Timeout id = " + ReaderState.commandId);
							owner.reader.finishCommands(false);
						}
					}
			    	break;
				// Ids with no case here, such as 0 and 5, leave the timer running and the count at
				// its maximum, so each later tick lands here again.
				default:
					break;
				}
			}
		}
   }
}
