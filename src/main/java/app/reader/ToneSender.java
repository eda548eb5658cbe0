/*
 * Owns the playback thread and builds the PCM waves it plays. play and playWithPolarity first stop
 * any current playback, then start a new SendThread with the command, looping or once. That thread
 * calls buildSymbolWave for each symbol, which reads the shared polarity field and picks a table
 * by sample rate: a fixed table for 24000 and buildTone for every other rate. Each wave is
 * unsigned 8-bit stereo, so every two-byte pair is one frame holding a left and a right sample.
 */
package app.reader;

import app.config.ReaderConfig;

public final class ToneSender {
    /**
     * A value of 1 swaps the two channel levels in every wave; any other value keeps them. Only
     * playWithPolarity sets it, so a later play reuses the last value.
     */
    private short polarity = 0;
    /**
     * The most recently started SendThread; stop sets it back to null.
     */
    private Thread thread = null;
    /**
     * Package-private so SendThread can read the sample rate; null until setConnection.
     */
    ReaderConfig connection = null;

    public final void setConnection(ReaderConfig configuration) {
        this.connection = configuration;
    }

    /**
     * Plays once, with no loop points. Polarity is stored before the thread starts because the
     * thread reads it while building waves.
     */
    public final void playWithPolarity(String cmd, boolean repeat, short signalPolarity) {
        this.polarity = signalPolarity;
        // stop leaves thread null, so the else branch below creates the new SendThread.
        stop();
        if (this.thread != null) {
            while (this.thread.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.thread = new SendThread(this, cmd, false);
            }
        } else {
            this.thread = new SendThread(this, cmd, false);
        }
        this.thread.start();
    }

    public final void play(String cmd, boolean repeat) {
        // Works like playWithPolarity, but the new thread loops and polarity keeps its last value.
        stop();
        if (this.thread != null) {
            while (this.thread.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.thread = new SendThread(this, cmd, true);
            }
        } else {
            this.thread = new SendThread(this, cmd, true);
        }
        this.thread.start();
    }

    /**
     * Interrupting wakes the thread's 10 ms sleep, and clearing the flag ends its poll loop;
     * either way run stops and releases its AudioTrack itself.
     */
    public final void stop() {
        try {
            if (this.thread != null) {
                this.thread.interrupt();
            }
            PlaybackFlag.clearPlaying();
            this.thread = null;
        } catch (Exception e) {
            PlaybackFlag.clearPlaying();
            this.thread = null;
            e.printStackTrace();
        }
        this.thread = null;
    }

    /**
     * Returns one symbol's wave, or null for any code other than 0 to 3, 7 or 15. SendThread only
     * passes those codes. A wave is a block of a midpoint frame, a run of one frame kind, a
     * midpoint frame and a run of the opposite kind, repeated ten times. Code 2 at 24000 has no
     * leading midpoint frame.
     */
    byte[] buildSymbolWave(byte symbolCode, int sampleRate) {
        byte[] buffer;
        switch (sampleRate) {
            case 24000:
                // In unsigned 8-bit PCM, -128 is 0x80, the midpoint. {-1, 1} is 0xFF left and 0x01
                // right, and {1, -1} is the reverse, so each run drives the two channels in
                // opposite directions.
                byte[] _kkSeq = {-128, -128};
                byte[] _pnSeq = {-1, 1};
                byte[] _npSeq = {1, -1};

                // Polarity 1 swaps the two frame kinds, so the runs keep their lengths but their
                // phase is inverted.
                if (this.polarity == 1) {
                    _pnSeq[0] = 1;
                    _pnSeq[1] = -1;

                    _npSeq[0] = -1;
                    _npSeq[1] = 1;
                }

                byte[] content;
                int position;
                // Run lengths per code at 24000: code 0 gives 4 frames of each kind, codes 1 and 2
                // give 3, code 3 gives 2, code 7 gives 6 and code 15 gives 5.
                switch (symbolCode) {
                    case 0:
                        content = new byte[(_kkSeq.length * 2) + (_pnSeq.length * 4) + (_npSeq.length * 4)];
                        position = 0;
                        System.arraycopy(_kkSeq, 0, content, position, _kkSeq.length);
                        position += _kkSeq.length;
                        for (int i = 0; i < 4; i++) {
                            System.arraycopy(_pnSeq, 0, content, position, _pnSeq.length);
                            position += _pnSeq.length;
                        }
                        System.arraycopy(_kkSeq, 0, content, position, _kkSeq.length);
                        position += _kkSeq.length;
                        for (int i = 0; i < 4; i++) {
                            System.arraycopy(_npSeq, 0, content, position, _npSeq.length);
                            position += _npSeq.length;
                        }
                        break;
                    case 1:
                        content = new byte[(_kkSeq.length * 2) + (_pnSeq.length * 3) + (_npSeq.length * 3)];
                        position = 0;
                        System.arraycopy(_kkSeq, 0, content, position, _kkSeq.length);
                        position += _kkSeq.length;
                        for (int i = 0; i < 3; i++) {
                            System.arraycopy(_pnSeq, 0, content, position, _pnSeq.length);
                            position += _pnSeq.length;
                        }
                        System.arraycopy(_kkSeq, 0, content, position, _kkSeq.length);
                        position += _kkSeq.length;
                        for (int i = 0; i < 3; i++) {
                            System.arraycopy(_npSeq, 0, content, position, _npSeq.length);
                            position += _npSeq.length;
                        }
                        break;
                    case 2:
                        // only one separator, between the two cycle runs
                        content = new byte[_kkSeq.length + (_pnSeq.length * 3) + (_npSeq.length * 3)];
                        position = 0;
                        for (int i = 0; i < 3; i++) {
                            System.arraycopy(_pnSeq, 0, content, position, _pnSeq.length);
                            position += _pnSeq.length;
                        }
                        System.arraycopy(_kkSeq, 0, content, position, _kkSeq.length);
                        position += _kkSeq.length;
                        for (int i = 0; i < 3; i++) {
                            System.arraycopy(_npSeq, 0, content, position, _npSeq.length);
                            position += _npSeq.length;
                        }
                        break;
                    case 3:
                        content = new byte[(_kkSeq.length * 2) + (_pnSeq.length * 2) + (_npSeq.length * 2)];
                        position = 0;
                        System.arraycopy(_kkSeq, 0, content, position, _kkSeq.length);
                        position += _kkSeq.length;
                        for (int i = 0; i < 2; i++) {
                            System.arraycopy(_pnSeq, 0, content, position, _pnSeq.length);
                            position += _pnSeq.length;
                        }
                        System.arraycopy(_kkSeq, 0, content, position, _kkSeq.length);
                        position += _kkSeq.length;
                        for (int i = 0; i < 2; i++) {
                            System.arraycopy(_npSeq, 0, content, position, _npSeq.length);
                            position += _npSeq.length;
                        }
                        break;
                    case 7:
                        content = new byte[(_kkSeq.length * 2) + (_pnSeq.length * 6) + (_npSeq.length * 6)];
                        position = 0;
                        System.arraycopy(_kkSeq, 0, content, position, _kkSeq.length);
                        position += _kkSeq.length;
                        for (int i = 0; i < 6; i++) {
                            System.arraycopy(_pnSeq, 0, content, position, _pnSeq.length);
                            position += _pnSeq.length;
                        }
                        System.arraycopy(_kkSeq, 0, content, position, _kkSeq.length);
                        position += _kkSeq.length;
                        for (int i = 0; i < 6; i++) {
                            System.arraycopy(_npSeq, 0, content, position, _npSeq.length);
                            position += _npSeq.length;
                        }
                        break;
                    case 15:
                        content = new byte[(_kkSeq.length * 2) + (_pnSeq.length * 5) + (_npSeq.length * 5)];
                        position = 0;
                        System.arraycopy(_kkSeq, 0, content, position, _kkSeq.length);
                        position += _kkSeq.length;
                        for (int i = 0; i < 5; i++) {
                            System.arraycopy(_pnSeq, 0, content, position, _pnSeq.length);
                            position += _pnSeq.length;
                        }
                        System.arraycopy(_kkSeq, 0, content, position, _kkSeq.length);
                        position += _kkSeq.length;
                        for (int i = 0; i < 5; i++) {
                            System.arraycopy(_npSeq, 0, content, position, _npSeq.length);
                            position += _npSeq.length;
                        }
                        break;
                    default:
                        return null;
                }
                // Ten copies: code 0 is 2 + 8 + 2 + 8 = 20 bytes, so the wave is 200 bytes, or 100
                // frames, about 4.2 ms at 24000.
                buffer = new byte[content.length * 10];
                position = 0;
                for (int i2 = 0; i2 < 10; i2++) {
                    System.arraycopy(content, 0, buffer, position, content.length);
                    position += content.length;
                }
                return buffer;
            // 48000 and every other rate share buildTone, whose run lengths differ from the 24000
            // table.
            case 48000:
                return buildTone(symbolCode);
            default:
                return buildTone(symbolCode);
        }
    }

    /**
     * Same layout as the 24000 table, with runs of 9, 7, 6, 5 and 11 frames for codes 0, 1, 2, 3
     * and 15; code 7 is built separately. Other codes return null.
     */
    private byte[] buildTone(byte symbolCode) {
        byte[] content;
        byte[] buffer;
        byte[] _kkSeq = {-128, -128};
        byte[] _pnSeq = {-1, 1};
        byte[] _npSeq = {1, -1};
        if (this.polarity == 1) {
            _pnSeq[0] = 1;
            _pnSeq[1] = -1;
            _npSeq[0] = -1;
            _npSeq[1] = 1;
        }
        int cycleCount;
        int pos;
        switch (symbolCode) {
            case 0:
                cycleCount = 9;
                break;
            case 1:
                cycleCount = 7;
                break;
            case 2:
                cycleCount = 6;
                break;
            case 3:
                cycleCount = 5;
                break;
            case 7:
                // only one separator, between the two cycle runs
                content = new byte[_kkSeq.length + (_pnSeq.length * 7) + (_npSeq.length * 7)];
                pos = 0;
                for (int i = 0; i < 7; i++) {
                    System.arraycopy(_pnSeq, 0, content, pos, _pnSeq.length);
                    pos += _pnSeq.length;
                }
                System.arraycopy(_kkSeq, 0, content, pos, _kkSeq.length);
                pos += _kkSeq.length;
                for (int i = 0; i < 7; i++) {
                    System.arraycopy(_npSeq, 0, content, pos, _npSeq.length);
                    pos += _npSeq.length;
                }
                // Code 7 is 2 + 14 + 14 = 30 bytes, so 300 bytes after ten copies.
                buffer = new byte[10 * content.length];
                pos = 0;
                for (int i = 0; i < 10; i++) {
                    System.arraycopy(content, 0, buffer, pos, content.length);
                    pos += content.length;
                }
                return buffer;
            case 15:
                cycleCount = 11;
                break;
            default:
                return null;
        }
        // Example for code 0: 2 + 18 + 2 + 18 = 40 bytes per block.
        content = new byte[(_kkSeq.length * 2) + (_pnSeq.length * cycleCount) + (_npSeq.length * cycleCount)];
        pos = 0;
        System.arraycopy(_kkSeq, 0, content, pos, _kkSeq.length);
        pos += _kkSeq.length;
        for (int i = 0; i < cycleCount; i++) {
            System.arraycopy(_pnSeq, 0, content, pos, _pnSeq.length);
            pos += _pnSeq.length;
        }
        System.arraycopy(_kkSeq, 0, content, pos, _kkSeq.length);
        pos += _kkSeq.length;
        for (int i = 0; i < cycleCount; i++) {
            System.arraycopy(_npSeq, 0, content, pos, _npSeq.length);
            pos += _npSeq.length;
        }
        // For code 0, ten copies give 400 bytes, which is 200 stereo frames, about 4.2 ms at
        // 48000.
        buffer = new byte[10 * content.length];
        pos = 0;
        for (int i = 0; i < 10; i++) {
            System.arraycopy(content, 0, buffer, pos, content.length);
            pos += content.length;
        }
        return buffer;
    }
}
