/*
 * Captures mono 16-bit PCM audio for one session at a time and delivers it as short arrays to an
 * AudioDataCallback. start() ends any previous session, builds the AudioRecord from ReaderConfig
 * under the shared lock, sets the global recording flag, then starts two threads: RecordLoop fills
 * the AudioQueue and QueueLoop drains it to the callback. stop() clears the flag and then waits on
 * the lock, which RecordLoop holds until it has released the recorder.
 */
package app.reader;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.config.ReaderConfig;
import com.reader.sdk.errors.RecorderException;

public final class AudioRecorder {

	/**
	 * Size in bytes of each read in RecordLoop; prepareRecorder replaces it with the configured
	 * fixed size or with four times the platform minimum.
	 */
	int bufferSize = 1600;
	AudioRecord recorder = null;

	private Runnable recordTask = new RecordLoop(this);
	private Runnable queueTask = new QueueLoop(this);
	private int sampleRate = 0;

	/**
	 * Held by RecordLoop for its whole run and by prepareRecorder while it builds the recorder, so
	 * the two never work on recorder at the same time.
	 */
	Lock lock = new ReentrantLock();

	private String filePath = null;
	
	ReaderConfig config = null;
	
	Context context = null;
	
	AudioDataCallback callback = null;
	
	/**
	 * Hands samples between threads: RecordLoop appends converted samples and QueueLoop drains
	 * them.
	 */
	AudioQueue buffer = new AudioQueue();

	public AudioRecorder(Context context) {
		this.context = context;
	}
	
	/**
	 * Must be called before start, because start and prepareRecorder read the sample rate, buffer
	 * sizes and mic source from this config; with a null config start returns false.
	 */
	public final void setListener(ReaderConfig config) {
		this.config = config;
	}
	
	public final void setCallback(AudioDataCallback callback) {
		this.callback = callback;
	}

	public final void stop() {
		if (RecordingState.isRecording()) {
			RecordingState.stopRecording();
		}
		// Blocks until RecordLoop sees the cleared flag and has stopped the recorder and released
		// this lock; only then are leftover samples discarded.
		lock.lock();
		lock.unlock();
		buffer.clearSamples();
		System.gc();
	}

	private boolean prepareRecorder() {
		lock.lock();
		// A recorder left over from an earlier session is stopped and released first; a failure
		// there is only logged.
		if (recorder != null) {
			try {
				recorder.stop();
				recorder.release();
				recorder = null;
			} catch (Exception e) {
				recorder = null;
				e.printStackTrace();
			}
		}
		int customBufferSize = config.getFixedBufferSize();
		int dataSize = config.getCustomBufferSize();
		sampleRate = config.getSampleRate();
		if (!ByteUtil.isSupportedRate(sampleRate)) {
			Log.d("###~~~###", "*** Unsupported, AudioRecord.getMinBufferSize()=" + bufferSize);
			lock.unlock();
			return false;
		}

		Log.d("***~~~***", "frequencyInput=" + sampleRate);
		Log.d("***~~~***", "AudioRecord.getMinBufferSize()=" + bufferSize);
		try {
			// Example: a platform minimum of 1280 bytes gives bufferSize 5120, and the recorder
			// created below then gets 20480 bytes of internal buffer.
			if (customBufferSize == 0) {
				bufferSize = AudioRecord
						.getMinBufferSize(sampleRate,
								AudioFormat.CHANNEL_CONFIGURATION_MONO,
								AudioFormat.ENCODING_PCM_16BIT);
				bufferSize <<= 2;
			} else {
				bufferSize = customBufferSize;
			}
			int retry = 0;
			// Makes up to six attempts. A recorder that fails to initialise is released and
			// retried after retry*300 ms (0, 300, up to 1500 ms). After the sixth failure the
			// thrown exception reaches the catch below, which returns false.
			while (retry < 6) {
				if (recorder == null) {
					// A nonzero getCustomBufferSize sets the recorder's internal buffer size
					// directly; otherwise it is four times bufferSize. Mic source 1 selects
					// VOICE_RECOGNITION and any other value selects MIC.
					if (dataSize == 0) {
						if (1 == config.getMicSource()) {
							recorder = new AudioRecord( MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
									AudioFormat.CHANNEL_IN_MONO,
									AudioFormat.ENCODING_PCM_16BIT,
									bufferSize << 2);
						} else {
							recorder = new AudioRecord(
									MediaRecorder.AudioSource.MIC, sampleRate,
									AudioFormat.CHANNEL_IN_MONO,
									AudioFormat.ENCODING_PCM_16BIT,
									bufferSize << 2);
						}
					} else {
						if (1 == config.getMicSource()) {
							recorder = new AudioRecord(
									MediaRecorder.AudioSource.VOICE_RECOGNITION,
									sampleRate,
									AudioFormat.CHANNEL_IN_MONO,
									AudioFormat.ENCODING_PCM_16BIT, dataSize);
						} else {
							recorder = new AudioRecord(
									MediaRecorder.AudioSource.MIC, sampleRate,
									AudioFormat.CHANNEL_IN_MONO,
									AudioFormat.ENCODING_PCM_16BIT, dataSize);
						}
					}
				}
				
				if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
					break;
				}
				
				String errorStatus = "### DataRetrieve._mAudioRecorder.getState()="
						+ recorder.getState();
				if (callback != null) {
					ReaderController controller = callback.getListener();
					if (controller != null) {
						ReaderController.log(errorStatus);
					}
				}
				Log.d("###~~~###", "_mAudioRecorder.getState()="
						+ recorder.getState());
				recorder.release();
				Thread.sleep(retry * 300);
				recorder = null;
				
				if (retry >= 5) {
					throw new RecorderException(
							"Audio Record was not created properly");
				}
				retry++;
			}
		} catch (Exception e) {
			// The lock is released on every failure path so that RecordLoop and stop() are not
			// left blocked.
			recorder = null;
			e.printStackTrace();
			lock.unlock();
			return false;
		}
		lock.unlock();
		return true;
	}

	public final boolean start() {
		stop();
		try {
			Calendar c = Calendar.getInstance();
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			int second = c.get(Calendar.SECOND);
			// The file name combines the day, hour, minute, second and configured sample rate, and
			// the full path is kept in filePath.
			String currentTime = String.format("IDT_UniMag_Log_Wave_%d_%d_%d_%d_%d.wav",
					day, hour, minute, second, config.getSampleRate());
			filePath = ByteUtil.getStoragePath(context) + File.separator + currentTime;
			if (!prepareRecorder()) {
				return false;
			}
			// The flag must be set before the threads start, because both loops exit at once if
			// they find it false.
			RecordingState.startRecording();
			Thread recordAudio = new Thread(recordTask);
			recordAudio.setName("RecordAudio");
			recordAudio.start();
			Thread onDataReceiver = new Thread(queueTask);
			onDataReceiver.setName("AudioDataQueue");
			onDataReceiver.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
