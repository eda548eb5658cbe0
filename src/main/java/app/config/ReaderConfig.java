package app.config;

/**
 * Audio settings for one phone, as ConfigLoader takes them from the config file. Several getters
 * read a value under the name its reader part uses: getCount and getBaudRate the baud rate,
 * getSize the preamble factor, getPolarity the wave direction, getSampleRate the input frequency
 * (recording and tones run at one rate), and the buffer sizes. Values with no setter keep 0.
 */
public final class ReaderConfig {
	private int inputFrequency = 0;
	private int outputFrequency = 0;
	private int recordBufferSize = 0;
	private int readBufferSize = 0;
	private int waveDirection = 0;
	private int highThreshold = 0;
	private int lowThreshold = 0;
	private int minLevel = 0;
	private int maxLevel = 0;
	private int baudRate = 0;
	private int preambleFactor = 0;
	private int apmBase = 0;
	private int shuttleChannel = 0;
	private int powerUpWhenSwipe = 0;
	private int powerUpBeforeCommand = 0;
	private int volumeAdjust = 0;
	private int reverseAudioEvents = 0;
	private short readerType = 0;
	private int micSource = 0;
	private int headsetMode = 0;
	private int mode = 0;

	public final void setInputFrequency(int value) {
		inputFrequency = value;
	}

	public final void setOutputFrequency(int value) {
		outputFrequency = value;
	}

	public final void setRecordBufferSize(int value) {
		recordBufferSize = value;
	}

	public final void setReadBufferSize(int value) {
		readBufferSize = value;
	}

	public final void setWaveDirection(int value) {
		waveDirection = value;
	}

	public final void setHighThreshold(int value) {
		highThreshold = value;
	}

	public final void setLowThreshold(int value) {
		lowThreshold = value;
	}

	public final void setMinLevel(int value) {
		minLevel = value;
	}

	public final void setMaxLevel(int value) {
		maxLevel = value;
	}

	public final void setBaudRate(int value) {
		baudRate = value;
	}

	public final void setPreambleFactor(int value) {
		preambleFactor = value;
	}

	public final void setApmBase(int value) {
		apmBase = value;
	}

	public final void setShuttleChannel(int value) {
		shuttleChannel = value;
	}

	public final void setPowerUpWhenSwipe(int value) {
		powerUpWhenSwipe = value;
	}

	public final void setPowerUpBeforeCommand(int value) {
		powerUpBeforeCommand = value;
	}

	public final void setVolumeAdjust(int value) {
		volumeAdjust = value;
	}

	public final void setReaderType(short value) {
		readerType = value;
	}

	public final void setReverseAudioEvents(int value) {
		reverseAudioEvents = value;
	}

	public final int getSampleRate() {
		return inputFrequency;
	}

	public final int getOutputFrequency() {
		return outputFrequency;
	}

	/**
	 * Bytes read from the recorder at a time; 0 means four times the minimum buffer.
	 */
	public final int getFixedBufferSize() {
		return readBufferSize;
	}

	/**
	 * The recorder's own buffer in bytes; 0 means four times the read size.
	 */
	public final int getCustomBufferSize() {
		return recordBufferSize;
	}

	public final short getPolarity() {
		return (short) waveDirection;
	}

	public final int getHighThreshold() {
		return highThreshold;
	}

	public final int getLowThreshold() {
		return lowThreshold;
	}

	public final int getMinLevel() {
		return minLevel;
	}

	public final int getMaxLevel() {
		return maxLevel;
	}

	public final int getBaudRate() {
		return baudRate;
	}

	public final int getCount() {
		return baudRate;
	}

	public final int getSize() {
		return preambleFactor;
	}

	public final boolean getPowerUpWhenSwipe() {
		return powerUpWhenSwipe != 0;
	}

	public final short getReaderType() {
		return readerType;
	}

	public final int getMicSource() {
		return micSource;
	}

	public final int getHeadsetMode() {
		return headsetMode;
	}

	public final int getMode() {
		return mode;
	}
}
