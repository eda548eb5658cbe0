/*
 * Stand-in for the card reader device in the headset jack, for runs under Robolectric. A device
 * is not rebuilt here: this plugs and unplugs by the headset broadcast, feeds the microphone
 * through ShadowAudioRecord at the recording rate, answers the first tones it hears after a plug
 * once with its ID string, and plays a swiped card's bytes. It parses no commands. Bytes go out in
 * the line code that app.reader.AudioDataCallback decodes, at the bundled config's 48000 Hz and
 * 9600 baud (5-sample half-bit cells, levels of +/-12000).
 */
package com.valvonix.stubs;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ReaderDevice implements ShadowAudioRecord.AudioRecordSource,
        ShadowAudioTrack.OnAudioDataWrittenListener {
    public static final String ID = "TSPPMSR READER";
    private static final int SAMPLE_RATE = 48000;
    private static final int CELL = 5;
    private static final short LEVEL = 12000;

    private final Context context;
    private final ConcurrentLinkedQueue<short[]> bursts = new ConcurrentLinkedQueue<short[]>();
    private volatile boolean answered = true;
    private short[] current;
    private int position;

    public ReaderDevice(Context context) {
        this.context = context;
        ShadowAudioRecord.setSource(this);
        ShadowAudioTrack.addAudioDataListener(this);
    }

    public void close() {
        ShadowAudioTrack.removeAudioDataListener(this);
        ShadowAudioRecord.clearSource();
    }

    /**
     * A silent reader (answer false) never replies to the tones.
     */
    public void plug(boolean answer) {
        answered = !answer;
        sendPlug(1);
    }

    public void unplug() {
        sendPlug(0);
    }

    private void sendPlug(int state) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.putExtra("state", state);
        intent.putExtra("microphone", 1);
        context.sendBroadcast(intent);
    }

    /**
     * A card swipe: status byte 0 (ASCII track data), the track text and a CR.
     */
    public void swipe(String track) {
        send(("\0" + track + "\r").getBytes(StandardCharsets.ISO_8859_1));
    }

    public void send(byte[] data) {
        bursts.add(encode(data));
    }

    /**
     * One burst: silence, the preamble (repeats of 1100110010, then 1011010010, then low
     * cells), for each nibble, high first, a low and a high cell and bits 0..3 (1 = high,low,
     * 0 = low,high), a closing low cell and silence.
     */
    public static short[] encode(byte[] data) {
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            cells.append("1100110010");
        }
        cells.append("1011010010").append("0000000000");
        for (byte b : data) {
            for (int nibble : new int[] {(b >> 4) & 15, b & 15}) {
                cells.append("01");
                for (int bit = 0; bit < 4; bit++) {
                    cells.append(((nibble >> bit) & 1) == 1 ? "10" : "01");
                }
            }
        }
        cells.append('0');
        short[] samples = new short[(cells.length() + 80) * CELL];
        for (int i = 0; i < cells.length(); i++) {
            for (int k = 0; k < CELL; k++) {
                samples[(i + 40) * CELL + k] = cells.charAt(i) == '1' ? LEVEL : (short) -LEVEL;
            }
        }
        return samples;
    }

    @Override
    public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
        if (!answered) {
            answered = true;
            send(ID.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Fills the buffer with 16-bit little-endian samples, taking as long as they last at the
     * recording rate. A burst starts at the beginning of a buffer, and one buffer holds at most
     * the end of one burst.
     */
    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
            Thread.sleep(sizeInBytes / 2 * 1000L / SAMPLE_RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (current == null) {
            current = bursts.poll();
            position = 0;
        }
        for (int i = 0; i + 1 < sizeInBytes; i += 2) {
            short sample = 0;
            if (current != null && position < current.length) {
                sample = current[position++];
            }
            audioData[offsetInBytes + i] = (byte) sample;
            audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
        }
        if (current != null && position >= current.length) {
            current = null;
        }
        return sizeInBytes;
    }
}
