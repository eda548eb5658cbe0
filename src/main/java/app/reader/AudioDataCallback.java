/*
 * Turns buffers of 16-bit audio samples into bytes by isolating a burst of samples outside a quiet
 * band, locating a preamble built from zero-crossing runs, and decoding the run lengths that
 * follow into nibbles. processAudio is the entry point: it finds the burst in each buffer, holds
 * bursts that reach the buffer end in pendingChunks until a later buffer completes them, and
 * passes data longer than 50 samples to findPreambleAndDecode. That method finds where the data
 * starts, optionally writes a WAV copy, retunes the thresholds from measured peaks, and decodes
 * with decodeNormal or decodeInverted according to parserMode. Decoded bytes go to the listener,
 * and a rejected result is retried on normalized samples. State carries between calls: the
 * thresholds, the held pieces with their start and end flags, and the byte positions that each
 * decoder sets and findPreambleAndDecode reads right after.
 */
package app.reader;

import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public final class AudioDataCallback {
	/**
	 * Index in the decoded buffer where the first byte was completed, or -1 if none; reset by each
	 * decoder run and read straight afterwards to cut the section given to WaveformAnalyzer.
	 */
	private int firstBytePosition = -1;
	/**
	 * Index where the most recent byte after the first was completed; stays -1 when only one byte
	 * was decoded.
	 */
	private int lastBytePosition = -1;
	/**
	 * 0 selects decodeNormal and positive half-bits read as 1; 1 selects decodeInverted and
	 * positive half-bits read as 0; any other value decodes nothing.
	 */
	private int parserMode = 0;
	/**
	 * Samples strictly inside the band between the two thresholds count as quiet;
	 * findPreambleAndDecode may overwrite both with half the measured peaks, which changes every
	 * later call.
	 */
	private short upperThreshold = 4000;
	private short lowerThreshold = -4000;
	/**
	 * signalAtStart is set when a burst begins within the first 10 samples, signalAtEnd when it
	 * reaches within 15 samples of the buffer end; together they decide whether pieces are held or
	 * joined.
	 */
	private boolean signalAtStart = false;
	private boolean signalAtEnd = false;
	/**
	 * True while pendingChunks holds burst pieces still waiting for a buffer that finishes the
	 * burst.
	 */
	private boolean hasPendingChunks = false;
	/**
	 * minPeriod and maxPeriod are exclusive bounds for a short run; any other run length counts as
	 * long, so with both left at 0 no run is ever short.
	 */
	private int minPeriod = 0;
	private int maxPeriod = 0;
	/**
	 * inputSampleRate sets the sample counts per bit; sampleRate, set by setOutputSampleRate, sets
	 * the preamble offsets and the rate written into WAV files.
	 */
	private int inputSampleRate = 48000;
	private int bitRate = 9600;
	private int sampleRate = 32000;
	/**
	 * Maximum and minimum of the most recently probed preamble window, used to retune the
	 * thresholds.
	 */
	private short peakHigh = 0;
	private short peakLow = 0;
	/**
	 * Counter appended to WAV file names; it wraps to 0 once it exceeds 1000.
	 */
	private int waveFileIndex = 0;
	private String saveDirectory = null;
	private boolean saveWave = false;
	private List<short[]> pendingChunks = new ArrayList<>();
	private ReaderController listener = null;

	public final void setUpperThreshold(short threshold) {
		this.upperThreshold = threshold;
	}

	public final void setLowerThreshold(short threshold) {
		this.lowerThreshold = threshold;
	}

	public final void setMinPeriod(short minPeriod) {
		this.minPeriod = minPeriod;
	}

	public final void setMaxPeriod(short maxPeriod) {
		this.maxPeriod = maxPeriod;
	}

	public final void setInputSampleRate(int inputSampleRate) {
		this.inputSampleRate = inputSampleRate;
	}

	public final void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public final void setSaveWave(boolean saveWave) {
		this.saveWave = saveWave;
	}

	/**
	 * Decodes a buffer that begins after the preamble. point counts half-bit slots within a frame:
	 * the start bit, then slot pairs 1–2, 3–4, 5–6 and 7–8 for four data bits, then the stop bit.
	 * Each run that ends moves point by 1 when short and by 2 when long, and sets or clears the
	 * bit whose slot it ends in. A short high run ending at point 2 sets bit0 and moves to 3, as
	 * does a long high run ending at point 1. Two completed frames make one byte.
	 */
	private byte[] decodeNormal(short[] arrData, int size) {
		this.firstBytePosition = -1;
		this.lastBytePosition = -1;
		// Works on a copy so that zeroing its final sample leaves the caller's buffer untouched;
		// callers here always pass at least one sample.
		short[] tmpArr = new short[size];
		System.arraycopy(arrData, 0, tmpArr, 0, size);
		List<Byte> bytes = new ArrayList<>();
		tmpArr[size - 1] = 0;

		int start;
		// Finds the first sample above the upper threshold; if none exists, the loop below starts
		// at size and the method returns null.
		for(start = 0; start < size && tmpArr[start] <= this.upperThreshold; ++start) {
		}

		if(--start >= size) {
			return null;
		}

		// The first high run is taken as part of the start bit, so decoding begins at slot 1 with
		// startBit already set.
		boolean startBit = true;
		int point = 1;
		int runLength = -1;
		boolean state = true;
		boolean bit0 = false;
		boolean bit1 = false;
		boolean bit2 = false;
		boolean bit3 = false;
		boolean stopBit = false;
		int highNibble = 0;
		boolean expectHighNibble = true;

		for(int idx = start + 1; idx < size; ++idx) {
			++runLength;
			// Past slot 10 the frame has overrun and decoding stops; the default cases below that
			// set idx to size end it the same way.
			if(point > 10) {
				break;
			}

			short sample = tmpArr[idx];
			if(state) {
				if(sample < this.lowerThreshold) {
					state = false;
					// A high run ends at the first sample below the lower threshold; samples
					// inside the band only lengthen the current run.
					if(runLength > this.minPeriod && runLength < this.maxPeriod) {
						switch(point) {
						case 0:
							startBit = false;
							break;
						case 2:
							bit0 = true;
							break;
						case 4:
							bit1 = true;
							break;
						case 6:
							bit2 = true;
							break;
						// At the last data slot the stop bit is also looked for directly: of the
						// next maxPeriod + 2 samples, at least maxPeriod must be low. With
						// maxPeriod 8, ten samples are checked, and if 9 are low idx skips 4 of
						// them and the frame completes here.
						case 8: {
							bit3 = true;
							int count = 0;

							for(int j = 0; j < this.maxPeriod + 2; ++j) {
								if(j + idx < size && tmpArr[j + idx] < this.lowerThreshold) {
									++count;
								}
							}

							if(count >= this.maxPeriod) {
								idx += count / 2;
								stopBit = true;
								++point;
							}
							break;
						}
						case 9:
							stopBit = true;
							break;
						default:
							break;
						}

						++point;
						runLength = 0;
					} else {
						// A long run covers two slots, so it both decides the bit and moves past
						// the following slot.
						switch(point) {
						case 0:
							startBit = true;
							break;
						case 1:
							bit0 = true;
							break;
						case 2:
							bit0 = false;
							break;
						case 3:
							bit1 = true;
							break;
						case 4:
							bit1 = false;
							break;
						case 5:
							bit2 = true;
							break;
						case 6:
							bit2 = false;
							break;
						case 7: {
							bit3 = true;
							int count = 0;

							for(int j = 0; j < this.maxPeriod + 2; ++j) {
								if(j + idx < size && tmpArr[j + idx] < this.lowerThreshold) {
									++count;
								}
							}

							if(count >= this.maxPeriod) {
								idx += count / 2;
								stopBit = true;
								++point;
							}
							break;
						}
						case 8:
							bit3 = false;
							stopBit = true;
							break;
						default:
							idx = size;
							break;
						}

						point += 2;
						runLength = 0;
					}

					// A frame is complete once both the start and stop bits are set. Bits of the
					// first frame weigh 16 to 128, those of the second weigh 1 to 8: bit0 and bit2
					// in the first frame (16 + 64) with bit3 in the second (8) give byte 88.
					if(startBit && stopBit) {
						// The first nibble of each pair is the high one
						if(expectHighNibble) {
							highNibble = 0;
							expectHighNibble = false;
							if(bit0) {
								highNibble += 16;
							}

							if(bit1) {
								highNibble += 32;
							}

							if(bit2) {
								highNibble += 64;
							}

							if(bit3) {
								highNibble += 128;
							}

							startBit = false;
							bit0 = false;
							bit1 = false;
							bit2 = false;
							bit3 = false;
							stopBit = false;
							// Resetting to the low state with point 0 makes the next rising edge
							// close the low run that forms the next start bit.
							state = false;
							runLength = 0;
							point = 0;
						} else {
							expectHighNibble = true;
							int lowNibble = 0;
							if(bit0) {
								++lowNibble;
							}

							if(bit1) {
								lowNibble += 2;
							}

							if(bit2) {
								lowNibble += 4;
							}

							if(bit3) {
								lowNibble += 8;
							}

							bytes.add((byte) (lowNibble + highNibble));
							// Records where the byte was completed so the span from the first byte
							// to the last can be cut out of the buffer later.
							if(bytes.size() == 1) {
								this.firstBytePosition = idx;
							} else {
								this.lastBytePosition = idx;
							}

							startBit = false;
							bit0 = false;
							bit1 = false;
							bit2 = false;
							bit3 = false;
							stopBit = false;
							state = false;
							runLength = 0;
							point = 0;
						}
					}
				}
			} else if(sample > this.upperThreshold) {
				// A rising edge closes a low run; short low runs at even slots clear the bit of
				// that slot.
				state = true;
				if(runLength > this.minPeriod && runLength < this.maxPeriod) {
					switch(point) {
					case 0:
						startBit = true;
						break;
					case 1:
					case 3:
					case 5:
					case 7:
						break;
					case 2:
						bit0 = false;
						break;
					case 4:
						bit1 = false;
						break;
					case 6:
						bit2 = false;
						break;
					case 8:
						bit3 = false;
						break;
					default:
						idx = size;
						break;
					}

					++point;
					runLength = 0;
				} else {
					switch(point) {
					case 0:
						startBit = false;
					case 1:
						bit0 = false;
						break;
					case 2:
						bit0 = true;
						break;
					case 3:
						bit1 = false;
						break;
					case 4:
						bit1 = true;
						break;
					case 5:
						bit2 = false;
						break;
					case 6:
						bit2 = true;
						break;
					case 7:
						bit3 = false;
						break;
					default:
						idx = size;
						break;
					}

					point += 2;
					runLength = 0;
				}
			}
		}

		// The collected bytes are copied into an array; when no byte was completed the result is
		// null rather than an empty array.
		int count = bytes.size();
		if(count > 0) {
			byte[] result = new byte[count];

			for(int n = 0; n < count; ++n) {
				result[n] = bytes.get(n);
			}

			bytes.clear();
			return result;
		}

		return null;
	}

	/**
	 * Same frame decoder as decodeNormal with the polarity swapped: it waits for the first sample
	 * below the lower threshold, and low runs play the part that high runs play there.
	 */
	private byte[] decodeInverted(short[] arrData, int size) {
		this.firstBytePosition = -1;
		this.lastBytePosition = -1;
		short[] tmpArr = new short[size];
		System.arraycopy(arrData, 0, tmpArr, 0, size);
		List<Byte> bytes = new ArrayList<>();
		tmpArr[size - 1] = 0;

		int start;
		for(start = 0; start < size && tmpArr[start] >= this.lowerThreshold; ++start) {
		}

		if(--start >= size) {
			return null;
		}

		boolean startBit = true;
		int point = 1;
		int runLength = -1;
		boolean state = true;
		boolean bit0 = false;
		boolean bit1 = false;
		boolean bit2 = false;
		boolean bit3 = false;
		boolean stopBit = false;
		int highNibble = 0;
		boolean expectHighNibble = true;

		for(int idx = start + 1; idx < size; ++idx) {
			++runLength;
			if(point > 10) {
				break;
			}

			short sample = tmpArr[idx];
			if(state) {
				if(sample > this.upperThreshold) {
					state = false;
					if(runLength > this.minPeriod && runLength < this.maxPeriod) {
						switch(point) {
						case 0:
							startBit = false;
							break;
						case 2:
							bit0 = true;
							break;
						case 4:
							bit1 = true;
							break;
						case 6:
							bit2 = true;
							break;
						case 8: {
							bit3 = true;
							int count = 0;

							for(int j = 0; j < this.maxPeriod + 2; ++j) {
								// The stop-bit look-ahead counts samples above the upper
								// threshold, mirroring decodeNormal.
								if(j + idx < size && tmpArr[j + idx] > this.upperThreshold) {
									++count;
								}
							}

							if(count >= this.maxPeriod) {
								idx += count / 2;
								stopBit = true;
								++point;
							}
							break;
						}
						case 9:
							stopBit = true;
							break;
						default:
							break;
						}

						++point;
						runLength = 0;
					} else {
						switch(point) {
						case 0:
							startBit = true;
							break;
						case 1:
							bit0 = true;
							break;
						case 2:
							bit0 = false;
							break;
						case 3:
							bit1 = true;
							break;
						case 4:
							bit1 = false;
							break;
						case 5:
							bit2 = true;
							break;
						case 6:
							bit2 = false;
							break;
						case 7: {
							bit3 = true;
							int count = 0;

							for(int j = 0; j < this.maxPeriod + 2; ++j) {
								if(j + idx < size && tmpArr[j + idx] > this.upperThreshold) {
									++count;
								}
							}

							if(count >= this.maxPeriod) {
								idx += count / 2;
								stopBit = true;
								++point;
							}
							break;
						}
						case 8:
							bit3 = false;
							stopBit = true;
							break;
						default:
							idx = size;
							break;
						}

						point += 2;
						runLength = 0;
					}

					if(startBit && stopBit) {
						// The first nibble of each pair is the high one
						if(expectHighNibble) {
							highNibble = 0;
							expectHighNibble = false;
							if(bit0) {
								highNibble += 16;
							}

							if(bit1) {
								highNibble += 32;
							}

							if(bit2) {
								highNibble += 64;
							}

							if(bit3) {
								highNibble += 128;
							}

							startBit = false;
							bit0 = false;
							bit1 = false;
							bit2 = false;
							bit3 = false;
							stopBit = false;
							state = false;
							runLength = 0;
							point = 0;
						} else {
							expectHighNibble = true;
							int lowNibble = 0;
							if(bit0) {
								++lowNibble;
							}

							if(bit1) {
								lowNibble += 2;
							}

							if(bit2) {
								lowNibble += 4;
							}

							if(bit3) {
								lowNibble += 8;
							}

							bytes.add((byte) (lowNibble + highNibble));
							if(bytes.size() == 1) {
								this.firstBytePosition = idx;
							} else {
								this.lastBytePosition = idx;
							}

							startBit = false;
							bit0 = false;
							bit1 = false;
							bit2 = false;
							bit3 = false;
							stopBit = false;
							state = false;
							runLength = 0;
							point = 0;
						}
					}
				}
			} else if(sample < this.lowerThreshold) {
				state = true;
				if(runLength > this.minPeriod && runLength < this.maxPeriod) {
					switch(point) {
					case 0:
						startBit = true;
						break;
					case 1:
					case 3:
					case 5:
					case 7:
						break;
					case 2:
						bit0 = false;
						break;
					case 4:
						bit1 = false;
						break;
					case 6:
						bit2 = false;
						break;
					case 8:
						bit3 = false;
						break;
					default:
						idx = size;
						break;
					}

					++point;
					runLength = 0;
				} else {
					switch(point) {
					case 0:
						startBit = false;
					case 1:
						bit0 = false;
						break;
					case 2:
						bit0 = true;
						break;
					case 3:
						bit1 = false;
						break;
					case 4:
						bit1 = true;
						break;
					case 5:
						bit2 = false;
						break;
					case 6:
						bit2 = true;
						break;
					case 7:
						bit3 = false;
						break;
					default:
						idx = size;
						break;
					}

					point += 2;
					runLength = 0;
				}
			}
		}

		int count = bytes.size();
		if(count > 0) {
			byte[] result = new byte[count];

			for(int n = 0; n < count; ++n) {
				result[n] = bytes.get(n);
			}

			bytes.clear();
			return result;
		}

		return null;
	}

	public final void setParserMode(int parserMode) {
		this.parserMode = parserMode;
	}

	/**
	 * Returns decoded bytes once a burst is complete, and null when the buffer is quiet, the burst
	 * is still being held, the data is 50 samples or shorter, or no preamble is found.
	 */
	public final byte[] processAudio(short[] arrData, int size) {
		byte[] result = null;
		boolean done = false;
		boolean noSignal = true;
		boolean tailFound = false;
		int pos = 0;
		int signalStart = 0;
		int signalLength = 0;

		// Find the first sample outside the quiet band, then the next run of 8 quiet samples after it
		while(!done) {
			// pos is incremented before its first use, so sample 0 is never examined, and the scan
			// stops once fewer than 10 samples remain: with size 1000 the last position checked is
			// 990.
			++pos;
			if(pos + 10 > size) {
				done = true;
				noSignal = true;
				continue;
			}

			if(arrData[pos] >= this.lowerThreshold && arrData[pos] <= this.upperThreshold) {
				continue;
			}

			// When the shared command id equals 8, the first loud sample marks a swipe on the
			// listener once.
			if(ReaderState.commandId == 8 && !this.listener.isSwipeDetected()) {
				this.listener.markSwipeDetected();
			}

			signalStart = pos - 1;
			boolean found = false;
			// The search for the burst end starts 28 samples past signalStart and steps by 8,
			// looking for eight quiet samples in a row; with signalStart 100 the windows begin at
			// 128, 136 and so on. If none fits before the end, the burst runs to the end of the
			// buffer.
			int probe = signalStart + 20;

			while(!found) {
				probe += 8;
				if(probe + 10 > size) {
					found = true;
					noSignal = false;
					signalLength = size - signalStart;
					continue;
				}

				if(arrData[probe] < this.upperThreshold && arrData[probe] > this.lowerThreshold && arrData[probe + 1] < this.upperThreshold && arrData[probe + 1] > this.lowerThreshold && arrData[probe + 2] < this.upperThreshold && arrData[probe + 2] > this.lowerThreshold && arrData[probe + 3] < this.upperThreshold && arrData[probe + 3] > this.lowerThreshold && arrData[probe + 4] < this.upperThreshold && arrData[probe + 4] > this.lowerThreshold && arrData[probe + 5] < this.upperThreshold && arrData[probe + 5] > this.lowerThreshold && arrData[probe + 6] < this.upperThreshold && arrData[probe + 6] > this.lowerThreshold && arrData[probe + 7] < this.upperThreshold && arrData[probe + 7] > this.lowerThreshold) {
					signalLength = probe - signalStart;
					found = true;
					noSignal = false;
				}
			}

			done = true;
		}

		// A signal that runs into the end of the buffer is kept and joined with the following buffers
		short[] data;
		if(!noSignal) {
			int tail;
			// Scans back from the end for the last loud sample; if it lies past the first quiet
			// gap, the span is stretched to it, so bursts separated by gaps within one buffer are
			// kept together. With signalStart 100, a gap at 300 and a last loud sample at 900,
			// signalLength grows from 200 to 800.
			for(tail = size - 1; tail > signalStart; --tail) {
				if(arrData[tail] < this.lowerThreshold || arrData[tail] > this.upperThreshold) {
					tailFound = true;
					break;
				}
			}

			if(tailFound && tail > signalStart + signalLength) {
				signalLength = tail - signalStart;
			}

			if(signalStart < 10) {
				this.signalAtStart = true;
			} else {
				this.signalAtStart = false;
			}

			// With size 1024 a burst ending after sample 1009 counts as reaching the end, and its
			// length is stretched to cover the rest of the buffer.
			if(signalLength + signalStart > size - 15) {
				signalLength = size - signalStart;
				this.signalAtEnd = true;
			} else {
				this.signalAtEnd = false;
			}

			// Held pieces continue only with a burst that touches the buffer start: if it also
			// reaches the end it is held as well, otherwise it closes the burst and all pieces are
			// joined in order.
			if(this.hasPendingChunks) {
				if(this.signalAtStart) {
					if(this.signalAtEnd) {
						short[] chunk = new short[signalLength];
						System.arraycopy(arrData, signalStart, chunk, 0, signalLength);
						this.pendingChunks.add(chunk);
						this.hasPendingChunks = true;
						data = null;
					} else {
						short[] chunk = new short[signalLength];
						System.arraycopy(arrData, signalStart, chunk, 0, signalLength);
						this.pendingChunks.add(chunk);
						int total = 0;

						for(int n = 0; n < this.pendingChunks.size(); ++n) {
							total += this.pendingChunks.get(n).length;
						}

						this.hasPendingChunks = false;
						if(total > 0) {
							short[] joined = new short[total];
							int offset = 0;

							for(int n = 0; n < this.pendingChunks.size(); ++n) {
								System.arraycopy(this.pendingChunks.get(n), 0, joined, offset, this.pendingChunks.get(n).length);
								offset += this.pendingChunks.get(n).length;
							}

							this.pendingChunks.clear();
							data = joined;
						} else {
							data = null;
						}
					}
				} else {
					// A new burst that does not touch the start means the held pieces belong to an
					// earlier burst. They are decoded alone with current false, and their bytes
					// reach only the listener.
					this.hasPendingChunks = false;
					int total = 0;

					for(int n = 0; n < this.pendingChunks.size(); ++n) {
						total += this.pendingChunks.get(n).length;
					}

					if(total > 0) {
						short[] joined = new short[total];
						int offset = 0;

						for(int n = 0; n < this.pendingChunks.size(); ++n) {
							System.arraycopy(this.pendingChunks.get(n), 0, joined, offset, this.pendingChunks.get(n).length);
							offset += this.pendingChunks.get(n).length;
						}

						// This decode of the older pieces has no minimum length, unlike the
						// 50-sample check applied to data below.
						this.findPreambleAndDecode(joined, false);
						this.pendingChunks.clear();
					}

					if(!this.signalAtEnd) {
						short[] chunk = new short[signalLength];
						System.arraycopy(arrData, signalStart, chunk, 0, signalLength);
						this.hasPendingChunks = false;
						data = chunk;
					} else {
						short[] chunk = new short[signalLength];
						System.arraycopy(arrData, signalStart, chunk, 0, signalLength);
						this.pendingChunks.add(chunk);
						this.hasPendingChunks = true;
						data = null;
					}
				}
			} else if(!this.signalAtEnd) {
				short[] chunk = new short[signalLength];
				System.arraycopy(arrData, signalStart, chunk, 0, signalLength);
				this.hasPendingChunks = false;
				data = chunk;
			} else {
				short[] chunk = new short[signalLength];
				System.arraycopy(arrData, signalStart, chunk, 0, signalLength);
				this.pendingChunks.add(chunk);
				this.hasPendingChunks = true;
				data = null;
			}
		} else if(this.pendingChunks.size() > 0) {
			int total = 0;

			for(int n = 0; n < this.pendingChunks.size(); ++n) {
				total += this.pendingChunks.get(n).length;
			}

			if(total > 0) {
				short[] oldData = new short[total];
				int offset = 0;

				for(int n = 0; n < this.pendingChunks.size(); ++n) {
					System.arraycopy(this.pendingChunks.get(n), 0, oldData, offset, this.pendingChunks.get(n).length);
					offset += this.pendingChunks.get(n).length;
				}

				this.hasPendingChunks = false;
				if(this.listener != null) {
					ReaderController.logDebug("No string: old data return= " + this.pendingChunks.size());
				}

				this.pendingChunks.clear();
				data = oldData;
			} else {
				data = null;
			}
		} else {
			data = null;
		}

		// Data of 50 samples or fewer is dropped without decoding.
		if(data != null && data.length > 50) {
			if(this.listener != null) {
				ReaderController.logDebug("Get the data, length = " + data.length);
			}

			result = this.findPreambleAndDecode(data, true);
		}

		return result;
	}

	/**
	 * Scans for a loud sample, checks that the window after it holds both high and low levels,
	 * steps back to the zero crossing where the preamble starts, and compares the sign runs there
	 * with two ten-half-bit patterns. It returns the decoded bytes or null; current only selects
	 * the WAV file name.
	 */
	private byte[] findPreambleAndDecode(short[] arrData, boolean current) {
		byte[] decoded = null;
		short[] wavBuffer = null;
		String wavFileName = null;
		int totalLength = arrData.length;
		// The float ratio is cut to an int before multiplying: with sampleRate 32000 and bitRate
		// 9600 it is 3, giving preambleStart 900 (a 180-sample probe offset) and indexEnd 30.
		int preambleStart = (int)((float)this.sampleRate / this.bitRate) * 15 * 20;
		// With the defaults 48000/9600 this is 5 and tenBitSpan is 50. The step-back search then
		// spans 2*tenBitSpan = 100 samples and the sign balance looks at 2*samplesPerBit = 10
		// samples.
		int samplesPerBit = this.inputSampleRate / this.bitRate;
		int tenBitSpan = 10 * this.inputSampleRate / this.bitRate;
		int pos = 0;
		int lastStart = 0;
		int indexEnd = (int)((float)this.sampleRate / this.bitRate) * 10;
		// The first pattern is 1100110010; it must match exactly and may repeat several times
		// before the second pattern.
		short[] preamble = new short[10];
		preamble[0] = 1;
		preamble[1] = 1;
		preamble[4] = 1;
		preamble[5] = 1;
		preamble[8] = 1;
		short[] halfBits = new short[10];
		short[] secondPreamble = new short[10];
		secondPreamble[0] = 1;
		secondPreamble[2] = 1;
		secondPreamble[3] = 1;
		secondPreamble[5] = 1;
		secondPreamble[8] = 1;
		boolean preambleStartFound = false;
		int indexPreambleStart;

		search:
		while(true) {
			if(arrData[pos] > this.upperThreshold || arrData[pos] < this.lowerThreshold) {
				int idx;
				// The probe window of indexEnd samples starts preambleStart / 5 samples after the
				// loud sample; a window running past the data ends the search with -1.
				int candidate = idx = pos + preambleStart / 5;
				if(idx + indexEnd >= totalLength) {
					indexPreambleStart = -1;
					break;
				}

				int highCounter = 0;
				int lowCounter = 0;
				int unknownCounter = 0;
				short min;
				short max = min = arrData[idx];

				for(int k = idx; k < idx + indexEnd; ++k) {
					short sample = arrData[k];
					if(sample > max) {
						max = sample;
					}

					if(sample < min) {
						min = sample;
					}
				}

				this.peakHigh = max;
				this.peakLow = min;
				// Levels are the peaks divided by 1.4 and moved 5 away from zero, and each band
				// spans 0.6 to 1.4 times its level. A max of 10000 gives highLevel 7147 and a band
				// of about 4288 to 10006; a min of -10000 gives about -10006 to -4288.
				short highLevel = (short)((int)((float)max / 1.4D + 5.0D));
				short lowLevel = (short)((int)((float)min / 1.4D - 5.0D));
				double highUpper;
				double highLower;
				if(highLevel > 0) {
					highUpper = highLevel * 1.4D;
					highLower = highLevel * 0.6D;
				} else {
					highLower = highLevel * 1.4D;
					highUpper = highLevel * 0.6D;
				}

				double lowUpper;
				double lowLower;
				if(lowLevel > 0) {
					lowUpper = lowLevel * 1.4D;
					lowLower = lowLevel * 0.6D;
				} else {
					lowLower = lowLevel * 1.4D;
					lowUpper = lowLevel * 0.6D;
				}

				for(int k = idx; k < idx + indexEnd; ++k) {
					if(arrData[k] > highLower && arrData[k] < highUpper) {
						++highCounter;
					} else if(arrData[k] > lowLower && arrData[k] < lowUpper) {
						++lowCounter;
					} else {
						++unknownCounter;
					}
				}

				// The window qualifies when at least a fifth of its samples fall in each band and
				// at most a fifth in neither; with indexEnd 30 that is at least 6 high, at least 6
				// low and at most 6 others. Otherwise the scan skips past the probe window.
				if(highCounter >= 0.2D * indexEnd && lowCounter >= 0.2D * indexEnd && unknownCounter <= 0.2D * indexEnd) {
					while(true) {
						// Step back to the zero crossing where the preamble begins
						int balance = 0;
						// Takes the nearest crossing within 2*tenBitSpan samples whose previous
						// 2*samplesPerBit samples are not mostly on the leading sign (negative for
						// mode 0, positive for mode 1).
						int searchSpan = 2 * tenBitSpan;
						if(idx - searchSpan < 0) {
							searchSpan = idx;
						}

						for(int k = idx - 1; k >= idx - searchSpan; --k) {
							if(this.parserMode == 0) {
								if(arrData[k] < 0 && arrData[k + 1] > 0) {
									for(int m = k; m > k - 2 * samplesPerBit; --m) {
										if(arrData[m] < 0) {
											++balance;
										} else {
											--balance;
										}
									}

									if(balance <= samplesPerBit) {
										idx = k + 1;
										break;
									}
								}
							} else if(arrData[k] > 0 && arrData[k + 1] < 0) {
								for(int m = k; m > k - 2 * samplesPerBit; --m) {
									if(arrData[m] > 0) {
										++balance;
									} else {
										--balance;
									}
								}

								if(balance < samplesPerBit) {
									idx = k + 1;
									break;
								}
							}

							balance = 0;
						}

						// Landing on the same crossing as the last attempt ends this inner loop,
						// and the outer scan resumes after the original loud sample.
						if(idx == lastStart) {
							break;
						}

						lastStart = idx;
						int bitCount = 0;
						if(idx + tenBitSpan + samplesPerBit >= totalLength) {
							indexPreambleStart = -1;
							break search;
						}

						// Turn the runs of equal sign into ten half-bit values
						int cursor = idx;
						while(cursor < idx + tenBitSpan + samplesPerBit) {
							int runLength = 0;
							int sign;
							if(arrData[cursor] > 0) {
								sign = 1;
							} else {
								sign = -1;
							}

							int scan = cursor;
							// Zero samples are skipped without breaking a run; a short run yields
							// one half-bit of its sign and any other run yields two, or one when
							// only a single slot is left.
							while(scan <= arrData.length - 1) {
								if(arrData[scan] == 0) {
									++scan;
									continue;
								}

								if(arrData[scan] * sign > 0) {
									++runLength;
									++scan;
									continue;
								}

								if(runLength > this.minPeriod && runLength < this.maxPeriod) {
									halfBits[bitCount] = (short)sign;
									++bitCount;
								} else {
									halfBits[bitCount] = (short)sign;
									if(bitCount + 2 < 10) {
										halfBits[bitCount + 1] = (short)sign;
										bitCount += 2;
									} else {
										++bitCount;
									}
								}

								cursor = scan - 1;
								break;
							}

							if(bitCount >= 10) {
								// Signs become bits by parserMode: in mode 0 positive reads as 1
								// and negative as 0, in mode 1 the reverse.
								for(int n = 9; n >= 0; --n) {
									if(halfBits[n] == 1) {
										halfBits[n] = (short)(this.parserMode == 0 ? 1 : 0);
									} else {
										halfBits[n] = (short)(this.parserMode == 0 ? 0 : 1);
									}
								}
								break;
							}

							++cursor;
						}

						int mismatches = 0;

						for(int n = 0; n < 10; ++n) {
							mismatches = (preamble[n] ^ halfBits[n]) + mismatches;
						}

						// An exact match moves past the matched runs, records that position as
						// candidate and repeats the step-back there, so repeated copies of the
						// first pattern are consumed one by one.
						if(mismatches < 1.0D) {
							candidate = idx = cursor + 1;
							Arrays.fill(halfBits, (short)0);
							preambleStartFound = true;
							continue;
						}

						mismatches = 0;

						// The second pattern is 1011010010 and may differ in one half-bit.
						// Decoding starts 2*tenBitSpan samples (100 by default) after the last exact
						// match, and only if at least one exact match came first.
						for(int n = 0; n < 10; ++n) {
							mismatches = (secondPreamble[n] ^ halfBits[n]) + mismatches;
						}

						indexPreambleStart = mismatches > 1.0D ? -1 : preambleStartFound ? candidate + 2 * tenBitSpan : -1;
						break search;
					}
				} else {
					pos = idx;
					Arrays.fill(halfBits, (short)0);
				}
			}

			if(++pos >= totalLength) {
				indexPreambleStart = -1;
				break;
			}
		}

		int preambleEnd = indexPreambleStart;
		// The WAV copy is written before the result is checked, so buffers without a preamble are
		// saved too.
		if(this.saveWave) {
			wavFileName = this.saveWaveFile(arrData, arrData.length, current);
		}

		if(this.listener != null) {
			ReaderController.logDebug("preAmbleEndPnt is " + preambleEnd + ", total length is " + totalLength + ", iParserSwithch is " + this.parserMode + ", file is " + wavFileName);
		}

		if(preambleEnd == -1) {
			return null;
		}

		// Except on devices whose lowercased model name starts with the given prefix, thresholds
		// still between 1000 and 20000 in magnitude are replaced by half the last measured peaks:
		// peakHigh 12000 makes the upper threshold 6000 for this and every later call.
		if(!Build.MODEL.toLowerCase().startsWith("adr63")) {
			if(this.upperThreshold < 20000 && this.lowerThreshold > -20000 && this.upperThreshold > 1000 && this.lowerThreshold < -1000) {
				this.upperThreshold = (short)(this.peakHigh / 2);
				this.lowerThreshold = (short)(this.peakLow / 2);
			}
		}

		int remaining;
		if((remaining = totalLength - preambleEnd) > 0) {
			wavBuffer = new short[remaining];
			System.arraycopy(arrData, preambleEnd, wavBuffer, 0, remaining);
		} else {
			// The burst ends before the data would start, so nothing is decoded.
			return null;
		}

		switch(this.parserMode) {
		case 0:
			decoded = this.decodeNormal(wavBuffer, wavBuffer.length);
			break;
		case 1:
			decoded = this.decodeInverted(wavBuffer, wavBuffer.length);
			break;
		default:
			break;
		}

		if(decoded != null && decoded.length > 0) {
			// The byte positions index wavBuffer, so the section from the first to the last
			// completed byte is cut from it; with fewer than two bytes the whole buffer is passed.
			if(this.firstBytePosition != -1 && this.lastBytePosition != -1 && this.lastBytePosition > this.firstBytePosition) {
				short[] section = new short[this.lastBytePosition - this.firstBytePosition + 1];
				System.arraycopy(wavBuffer, this.firstBytePosition, section, 0, this.lastBytePosition - this.firstBytePosition + 1);
				WaveformAnalyzer.captureSamples(section);
			} else {
				WaveformAnalyzer.captureSamples(wavBuffer);
			}

			// A rejection by the listener triggers one retry on normalized samples; the retried
			// bytes are delivered and returned whatever the listener answers, and with no listener
			// no retry happens.
			if(this.listener != null && !this.listener.processBytes(decoded, true)) {
				short[] normalized = WaveformAnalyzer.normalizeSamples(wavBuffer);
				switch(this.parserMode) {
				case 0:
					decoded = this.decodeNormal(normalized, normalized.length);
					break;
				case 1:
					decoded = this.decodeInverted(normalized, normalized.length);
					break;
				default:
					break;
				}

				if(decoded != null && decoded.length > 0 && this.listener != null) {
					this.listener.processBytes(decoded, true);
				}
			}
		}

		return decoded;
	}

	public final void setOutputSampleRate(int outputSampleRate) {
		this.sampleRate = outputSampleRate;
	}

	/**
	 * Writes the samples as a WAV file and returns its name, not its path, including when writing
	 * fails. Before writing, every file in saveDirectory that WaveLogFilter accepts is deleted, so
	 * earlier captures are removed first.
	 */
	private String saveWaveFile(short[] samples, int count, boolean current) {
		if(this.saveDirectory != null) {
			try {
				File directory;
				if((directory = new File(this.saveDirectory)).isDirectory()) {
					File[] files = directory.listFiles(new WaveLogFilter(this));

					for(int n = 0; n < files.length; ++n) {
						files[n].delete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		// The name combines day, hour, minute, second, sampleRate and the wrapping counter, so
		// files written within the same second differ only by the counter.
		String fileName = String.format("IDT_UniMag_Log_Wave_%d_%d_%d_%d_%d_%d.wav", day, hour, minute, second, this.sampleRate, this.waveFileIndex);
		if(this.listener != null) {
			ReaderController.logDebug("FileName=" + fileName);
		}

		++this.waveFileIndex;
		if(this.waveFileIndex > 1000) {
			this.waveFileIndex = 0;
		}

		String path;
		if(current) {
			path = this.saveDirectory + File.separator + fileName;
		} else {
			// Buffers decoded alone from held pieces (current false) get an X_ prefix.
			path = this.saveDirectory + File.separator + "X_" + fileName;
		}

		RandomAccessFile file;
		try {
			file = new RandomAccessFile(path, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return fileName;
		}

		// 44-byte RIFF/WAVE header; the sizes and rates are patched after the samples are written
		byte[] wavHeader = new byte[]{82, 73, 70, 70, 48, 0, 0, 0, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, 1, 0, -128, -69, 0, 0, 0, 119, 1, 0, 2, 0, 16, 0, 100, 97, 116, 97, 0, 0, 0, 0};

		try {
			file.write(wavHeader);
		} catch (IOException e) {
			e.printStackTrace();
			return fileName;
		}

		// Samples are stored little-endian, low byte first, two bytes per sample.
		byte[] sampleBytes = new byte[count << 1];

		for(int n = 0; n < count; ++n) {
			sampleBytes[n << 1] = (byte)samples[n];
			sampleBytes[(n << 1) + 1] = (byte)(samples[n] >> 8);
		}

		int dataSize = count << 1;

		try {
			file.write(sampleBytes);
		} catch (IOException e) {
			e.printStackTrace();
			return fileName;
		}

		try {
			Thread.sleep(10L);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return fileName;
		}

		try {
			file.seek(4L);
			// The patched RIFF size is the header plus data minus 8: 1000 samples give 2000 data
			// bytes and a RIFF size of 2036.
			long riffSize = wavHeader.length + dataSize - 8;
			byte[] field = new byte[4];
			field[0] = (byte)(riffSize & 255L);
			field[1] = (byte)(riffSize >> 8 & 255L);
			field[2] = (byte)(riffSize >> 16 & 255L);
			field[3] = (byte)(riffSize >> 24 & 255L);
			file.write(field);
			file.seek(24L);
			field[0] = (byte)this.sampleRate;
			field[1] = (byte)(this.sampleRate >> 8);
			field[2] = (byte)(this.sampleRate >> 16);
			field[3] = (byte)(this.sampleRate >>> 24);
			file.write(field);
			// The byte rate is two bytes per sample times sampleRate, matching the 16-bit samples
			// written above.
			int byteRate = this.sampleRate << 1;
			file.seek(28L);
			field[0] = (byte)byteRate;
			field[1] = (byte)(byteRate >> 8);
			field[2] = (byte)(byteRate >> 16);
			field[3] = (byte)(byteRate >>> 24);
			file.write(field);
			file.seek(40L);
			field[0] = (byte)dataSize;
			field[1] = (byte)(dataSize >> 8);
			field[2] = (byte)(dataSize >> 16);
			field[3] = (byte)(dataSize >>> 24);
			file.write(field);
			file.close();
			return fileName;
		} catch (IOException e) {
			e.printStackTrace();
			return fileName;
		}
	}

	/**
	 * The listener receives decoded bytes and swipe marks, and its presence also gates the debug
	 * logging.
	 */
	public final void setListener(ReaderController listener) {
		this.listener = listener;
	}

	public final void setSaveDirectory(String directory) {
		this.saveDirectory = directory;
	}

	public final ReaderController getListener() {
		return this.listener;
	}
}
