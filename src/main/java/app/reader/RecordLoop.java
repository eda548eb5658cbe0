/*
 * Runs on the recording thread for one session. It holds the owner's lock throughout, starts the
 * AudioRecord, reads chunks of bufferSize bytes while the flag is set, converts them to 16-bit
 * samples and appends them to the owner's queue. At the end it stops and releases the recorder and
 * unlocks, which is what stop() waits for.
 */
package app.reader;

import android.content.Intent;
import android.os.Build;

final class RecordLoop implements Runnable {
	private AudioRecorder owner;
	
	RecordLoop(AudioRecorder creator) {
		owner = creator;
	}
	
	public final void run() {
		// Holding the lock for the whole run is what lets stop() block until recording has ended.
		owner.lock.lock();
		
		byte[] header = new byte[44];
		header[0] = 82;
		header[1] = 73;
		header[2] = 70;
		header[3] = 70;
		
		header[4] = 48;
		header[5] = 0;
		header[6] = 0;
		header[7] = 0;

		header[8] = 87;
		header[9] = 65;
		header[10] = 86;
		header[11] = 69;

		header[12] = 102;
		header[13] = 109;
		header[14] = 116;
		header[15] = 32;

		header[16] = 16;
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;

		header[20] = 1;
		header[21] = 0;
				
		header[22] = 1;
		header[23] = 0;

		header[24] = ((byte) 128);
		header[25] = ((byte) 187);
		header[26] = 0;
		header[27] = 0;

		header[28] = 0;
		header[29] = 119;
		header[30] = 1;
		header[31] = 0;

		header[32] = 2;
		header[33] = 0;

		header[34] = 16;
		header[35] = 0;

		header[36] = 100;
		header[37] = 97;
		header[38] = 116;
		header[39] = 97;
		try {
			owner.recorder.startRecording();
			// When headset mode is 1 and the platform release string begins "2.2", a headset-plug
			// intent with state 1 and microphone 1 is sent to registered receivers only.
			if ((owner.config.getHeadsetMode() == 1) && (Build.VERSION.RELEASE.startsWith("2.2"))) {
				Intent intent = new Intent(
					  "android.intent.action.HEADSET_PLUG");
					  intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
					  intent.putExtra("state", 1);
					  intent.putExtra("microphone", 1);
				owner.context.sendBroadcast(intent);
			}
		} catch (Exception e) {
			// On a start failure the lock is released so stop() does not block; no samples are
			// produced.
			owner.recorder = null;
			e.printStackTrace();
			owner.lock.unlock();
			return;
		}
		byte[] buffer = new byte[owner.bufferSize];
		
		while (RecordingState.isRecording()) {
			try {
				int bufferReadResult;
				bufferReadResult = owner.recorder.read(buffer, 0, owner.bufferSize);

				// A read can return fewer bytes than requested, so only that many are copied. A
				// negative error result makes this allocation throw; the exception is caught below
				// and the loop keeps going.
				byte[] tmpBuf = new byte[bufferReadResult];
				System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);

				// Little-endian 16-bit PCM samples
				short[] temp = new short[tmpBuf.length / 2];
				for (int i = 0; i < tmpBuf.length / 2; i++) {
					// Joins the bytes low byte first: 0x34 then 0x12 gives 0x1234, and 0xFF, 0xFF
					// gives -1. An odd trailing byte is dropped by the division by two.
					temp[i] = (short) ((tmpBuf[i * 2] & 0x000000FF) | (tmpBuf[(i * 2 + 1)] << 8 & 0x0000FF00));
				}
				
				owner.buffer.appendSamples(temp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			owner.recorder.stop();
			owner.recorder.release();
			owner.recorder = null;
		} catch (Exception e) {
			owner.recorder = null;
			e.printStackTrace();
		}
		owner.recorder = null;
		owner.lock.unlock();
	}
}
