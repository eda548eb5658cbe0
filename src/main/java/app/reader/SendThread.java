/*
 * Plays one command string as audio on its own thread. run maps each character to a nibble and
 * splits every character pair into four two-bit symbols, or four mark symbols. It asks the owning
 * ToneSender for each symbol's wave, joins the waves into one static AudioTrack and plays it. It
 * then polls PlaybackFlag every 10 ms. Once the flag is cleared or the thread is interrupted, both
 * of which ToneSender.stop does, it stops and releases the track.
 */
package app.reader;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

final class SendThread extends Thread {
    private String cmd = null;
    /**
     * When true, the whole track repeats until stopped. When false, it plays once, but the thread
     * still waits for stop before releasing it.
     */
    private boolean loop = false;
    private ToneSender parent;

    SendThread(ToneSender toneSender, String requestCode, boolean loop) {
        super();
        this.parent = toneSender;
        this.cmd = requestCode;
        this.loop = loop;
        setName("SendCommand");
    }

    @Override
    public final void run() {
        PlaybackFlag.setPlaying();
        // The sample rate decides which wave table ToneSender uses, so the connection must already
        // be set.
        int sampleRate = this.parent.connection.getSampleRate();
        if (this.cmd == null) {
            throw new IllegalArgumentException("this hexString must not be empty");
        }
        String hexHandle = this.cmd.toLowerCase();
        byte[] bytesBuffer = new byte[hexHandle.length()];
        char[] hexChar = hexHandle.toCharArray();
        int k = 0;
        // Lowercasing first makes 'K' and 'P' behave like 'k' and 'p'.
        for (int i = 0; i < bytesBuffer.length; i++) {
            bytesBuffer[i] = (byte) (Character.digit(hexChar[k], 16) & 15);
            // non-hex characters mark special symbols in the high nibble; 'p' gets its own marker
            if ((hexChar[k] < '0' || hexChar[k] > '9') && (hexChar[k] < 'a' || hexChar[k] > 'f')) {
                if (hexChar[k] == 'p') {
                    // 'p' ends as 0x7F, whose high nibble is 7; any other non-hex character ends
                    // as 0xFF, whose high nibble is 15.
                    bytesBuffer[i] = (byte) (bytesBuffer[i] | 112);
                } else {
                    bytesBuffer[i] = (byte) (bytesBuffer[i] | 240);
                }
            }
            k++;
        }
        List<byte[]> list = new ArrayList<>();
        if (bytesBuffer != null) {
            // Characters are taken in pairs, so an odd last character is ignored.
            for (int k2 = 0; k2 < bytesBuffer.length / 2; k2++) {
                byte h = bytesBuffer[2 * k2];
                byte l = bytesBuffer[(2 * k2) + 1];
                byte hLow = (byte) (h & 3);
                byte hHigh = (byte) ((h >> 2) & 3);
                byte lLow = (byte) (l & 3);
                byte lHigh = (byte) ((l >> 2) & 3);
                byte hMark = (byte) ((h >> 4) & 15);
                byte lMark = (byte) ((l >> 4) & 15);
                // Example "1b": h=1 and l=0b1011, so the waves go out as 3, 2, 1, 0. The second
                // character goes first, and within each nibble the lower two bits go first.
                if (lMark == 0 && hMark == 0) {
                    byte[] hLowWave = this.parent.buildSymbolWave(hLow, sampleRate);
                    byte[] hHighWave = this.parent.buildSymbolWave(hHigh, sampleRate);
                    byte[] lLowWave = this.parent.buildSymbolWave(lLow, sampleRate);
                    byte[] lHighWave = this.parent.buildSymbolWave(lHigh, sampleRate);
                    list.add(lLowWave);
                    list.add(lHighWave);
                    list.add(hLowWave);
                    list.add(hHighWave);
                } else {
                    // A pair with any mark becomes four copies of one mark wave, 7 or 15 (15 wins
                    // when both appear), so every pair yields four waves.
                    byte[] markWave = this.parent.buildSymbolWave((byte) (lMark | hMark), sampleRate);
                    list.add(markWave);
                    list.add(markWave);
                    list.add(markWave);
                    list.add(markWave);
                }
            }
            int bufferLen = 0;
            byte[] finalWaveform = null;
            // An empty or one-character command adds no waves, so no track is created.
            if (list.size() > 0) {
                for (int i2 = 0; i2 < list.size(); i2++) {
                    bufferLen += list.get(i2).length;
                }
                finalWaveform = new byte[bufferLen];
                int offset = 0;
                for (int i3 = 0; i3 < list.size(); i3++) {
                    System.arraycopy(list.get(i3), 0, finalWaveform, offset, list.get(i3).length);
                    offset += list.get(i3).length;
                }
                list.clear();
                // The static buffer holds the whole waveform.
                AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_8BIT, finalWaveform.length, AudioTrack.MODE_STATIC);
                if (this.loop) {
                    // Loop points are in frames, and with 8-bit stereo a frame is two bytes, hence
                    // length / 2. A count of -1 repeats without end.
                    audioTrack.setLoopPoints(0, finalWaveform.length / 2, -1);
                }
                audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
                audioTrack.write(finalWaveform, 0, finalWaveform.length);
                audioTrack.play();
                boolean isPlaying = PlaybackFlag.isPlaying();
                // Blocks this thread until ToneSender.stop clears the flag or interrupts the
                // sleep.
                while (isPlaying) {
                    try {
                        Thread.sleep(10);
                        isPlaying = PlaybackFlag.isPlaying();
                    } catch (InterruptedException e) {
                        isPlaying = false;
                    }
                }
                audioTrack.stop();
                // Frees the native player, so that repeated sends do not run out of players.
                audioTrack.release();
            }
        }
    }
}
