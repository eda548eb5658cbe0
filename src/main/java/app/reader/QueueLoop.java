/*
 * While the recording flag is set, drains the shared AudioQueue every 20 ms and passes each
 * non-null sample array and its length to the owner's callback.
 */
package app.reader;

final class QueueLoop implements Runnable {
	private AudioRecorder owner;
	
	QueueLoop(AudioRecorder creator) {
		owner = creator;
	}
	
	public final void run() {
		while (RecordingState.isRecording()) {
			try {
				short[] temp = owner.buffer.drainSamples();
				if ((temp != null) && (owner.callback != null)) {
					owner.callback.processAudio(temp, temp.length);
				}
				Thread.sleep(20L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
