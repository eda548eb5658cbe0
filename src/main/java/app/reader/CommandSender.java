/*
 * Turns reader commands into framed, hex-like strings and hands them to a ToneSender for audio
 * playback. send chooses a frame layout from the static ReaderState.commandId. The frame builders
 * add XOR checksums from checksum, and some layouts also add a two-digit code from encodeBaudRate
 * that mixes a count with the connection's mode bits. The "K" pairs that pad each frame are not
 * hex digits, so SendThread plays them as mark tones rather than data. setConnection must run
 * before anything is played, because both the frame builders and the sending thread read the
 * shared ReaderConfig.
 */
package app.reader;

import app.config.ReaderConfig;

public final class CommandSender {
    /**
     * Null until setConnection; send reads size, count, polarity and mode from it.
     */
    private ReaderConfig connection = null;
    private ToneSender sender = null;

    /**
     * sender is always null at this point, so each CommandSender gets its own ToneSender.
     */
    public CommandSender() {
        if (sender == null) {
            this.sender = new ToneSender();
        }
    }

    /**
     * "KKKK" is two non-hex pairs, and each pair plays as four symbol-15 waves; play loops the
     * result until stop or the next send.
     */
    public final void sendWakeup() {
        this.sender.play("KKKK", true);
    }

    /**
     * "0000" is two zero bytes, and each byte plays as four symbol-0 waves, looped like the
     * wakeup.
     */
    public final void sendIdle() {
        this.sender.play("0000", true);
    }

    /**
     * Commands starting with "0000" skip framing and loop as they are. Every other command is
     * framed by ReaderState.commandId and played once with the connection polarity.
     */
    public final void send(String Command) {
        String Command_str;
        if (Command.startsWith("0000")) {
            this.sender.play(Command, true);
            return;
        }
        // Layout 2 uses the connection size for the lead-in and places the count, encoded by
        // encodeBaudRate, inside the frame.
        if (2 == ReaderState.commandId) {
            int count = this.connection.getCount();
            Command_str = buildRepeatFrame(this.connection.getSize(), Command, Integer.toString(count), 2800);
        } else if (9 == ReaderState.commandId || 25 == ReaderState.commandId) {
            // Ids 9 and 25 ignore Command and send 200 zero bytes, written as 400 '0' characters.
            Command_str = "";
            for (int i = 0; i < 200; i++) {
                Command_str += "00";
            }
        } else if (22 == ReaderState.commandId) {
            Command_str = buildPaddedFrame(200, Command, Integer.toString(this.connection.getCount()), 5000);
        } else if (24 == ReaderState.commandId) {
            Command_str = buildLongFrame(200, Command, Integer.toString(this.connection.getCount()), 5000);
        } else {
            // buildFrame and buildRepeatFrame return null when getSize() is below 20; that null
            // reaches SendThread.run, which throws IllegalArgumentException.
            Command_str = buildFrame(this.connection.getSize(), Command, 6000);
        }
        // Plays once, with no loop points. ToneSender keeps the polarity, so later play calls also
        // use it.
        this.sender.playWithPolarity(Command_str, false, this.connection.getPolarity());
    }

    public final void stop() {
        this.sender.stop();
    }

    /**
     * Forwarding keeps both objects on the same config; SendThread reads the sample rate from the
     * ToneSender's copy.
     */
    public final void setConnection(ReaderConfig config) {
        this.connection = config;
        if (this.sender != null) {
            this.sender.setConnection(config);
        }
    }

    /**
     * The lead-in is size/20 "KK" pairs (size 400 gives 20). Then come the marker block, command
     * and checksum, a 100-pair gap, the same block again, and a 150-pair tail.
     */
    private String buildFrame(int size, String Command, int duration) {
        String wake_zero = "";
        String Tail_zero = "";
        String middle_zero = "";
        String Command_str = "";
        int intwake = size / 20;
        if (intwake <= 0) {
            return null;
        }
        for (int i = 0; i < intwake; i++) {
            wake_zero += "KK";
        }
        for (int i2 = 0; i2 < 100; i2++) {
            middle_zero += "KK";
        }
        for (int i3 = 0; i3 < 150; i3++) {
            Tail_zero += "KK";
        }
        String checksum = checksum(Command);
        Command_str = wake_zero + "FF00FF00FF00FF00" + Command + checksum + middle_zero + "FF00FF00FF00FF00" + Command + checksum + Tail_zero;
        return Command_str;
    }

    private String buildLongFrame(int size, String Command, String baud, int duration) {
        String wake_zero = "";
        String Tail_zero = "";
        String middle_zero = "";
        for (int i = 0; i < 10; i++) {
            wake_zero += "KK";
        }
        for (int i2 = 0; i2 < 100; i2++) {
            middle_zero += "KK";
        }
        for (int i3 = 0; i3 < 125; i3++) {
            Tail_zero += "KK";
        }
        // The body is Command, the encoded count and "03", checksummed together. Two fixed
        // commands with their own checksums follow, each placed after 25 "KK" pairs and the marker
        // block.
        String baudrateCommand = Command + encodeBaudRate(baud);
        String tmp = baudrateCommand + "03";
        String checksum_end = checksum(tmp);
        String Command_str = tmp + checksum_end;
        String clear_zero = "";
        for (int i4 = 0; i4 < 25; i4++) {
            clear_zero += "KK";
        }
        String Command_str2 = Command_str + clear_zero + "FF00FF00FF00FF00" + "02522203";
        String checksum_end2 = checksum("02522203");
        String Command_str3 = Command_str2 + checksum_end2;
        String clear_zero2 = "";
        for (int i5 = 0; i5 < 25; i5++) {
            clear_zero2 += "KK";
        }
        String Command_str4 = Command_str3 + clear_zero2 + "FF00FF00FF00FF00" + "02521f03";
        String checksum_end3 = checksum("02521f03");
        String Command_str5 = Command_str4 + checksum_end3;
        // The whole body is sent twice, with a 10-pair lead-in, a 100-pair gap between copies and
        // a 125-pair tail.
        return wake_zero + "FF00FF00FF00FF00" + Command_str5 + middle_zero + "FF00FF00FF00FF00" + Command_str5 + Tail_zero;
    }

    private String buildPaddedFrame(int size, String Command, String baud, int duration) {
        String wake_zero = "";
        String Tail_zero = "";
        for (int i = 0; i < 10; i++) {
            wake_zero += "KK";
        }
        for (int i2 = 0; i2 < 125; i2++) {
            Tail_zero += "KK";
        }
        String wake_zero2 = "";
        for (int i3 = 0; i3 < 10; i3++) {
            wake_zero2 += "KK";
        }
        // Holds two blocks: Command with its checksum, then, after 10 pairs and the marker block,
        // a fixed prefix with the encoded count and "03" plus their own checksum.
        String checksum = checksum(Command);
        String Command_str2 = Command + checksum + wake_zero2 + "FF00FF00FF00FF00";
        String baudrateCommand = "02534101" + encodeBaudRate(baud) + "03";
        return wake_zero + "FF00FF00FF00FF00" + Command_str2 + baudrateCommand + checksum(baudrateCommand) + Tail_zero;
    }

    private String buildRepeatFrame(int size, String Command, String baud, int duration) {
        String wake_zero = "";
        String middle_zero = "";
        String Tail_zero = "";
        int intwake = size / 20;
        if (intwake <= 0) {
            return null;
        }
        for (int i = 0; i < intwake; i++) {
            wake_zero += "KK";
        }
        for (int i2 = 0; i2 < 50; i2++) {
            middle_zero += "KK";
        }
        // With the 2800 that send passes, 2800/20 = 140, and half of that gives 70 tail pairs.
        int i3 = duration / 20;
        for (int i4 = 0; i4 < i3 / 2; i4++) {
            Tail_zero += "KK";
        }
        String baudrateCommand = Command + encodeBaudRate(baud);
        String Command_str2 = baudrateCommand + "03";
        // The checksum covers Command, the count code and the trailing "03" together.
        String checksum = checksum(Command_str2);
        return wake_zero + "FF00FF00FF00FF00" + Command_str2 + checksum + middle_zero + "FF00FF00FF00FF00" + Command_str2 + checksum + Tail_zero;
    }

    // XOR of all bytes encoded in the hex string, returned as a one-byte hex string
    private String checksum(String hexString) {
        if (hexString == null) {
            throw new IllegalArgumentException("this hexString must not be empty");
        }
        // Non-hex characters such as 'k' give -1 from digit, which masks to 15, so they count as
        // nibble F.
        String hexString2 = hexString.toLowerCase();
        byte[] hexByteArr = new byte[hexString2.length()];
        char[] hexCharArr = hexString2.toCharArray();
        int k = 0;
        for (int i = 0; i < hexByteArr.length; i++) {
            hexByteArr[i] = (byte) (Character.digit(hexCharArr[k], 16) & 15);
            k++;
        }
        // Packs pairs into the first half in place. Writing index i2 only reads 2*i2 and 2*i2+1,
        // which are never below i2, so no nibble is overwritten before it is read. A trailing odd
        // character is dropped.
        for (int i2 = 0; i2 < hexByteArr.length / 2; i2++) {
            hexByteArr[i2] = (byte) (((hexByteArr[2 * i2] & 15) << 4 & 240) | (hexByteArr[(2 * i2) + 1] & 15));
        }
        byte[] byteArray = new byte[1];
        // Example "0a0c": bytes 0a and 0c XOR to 06. An empty string has no index 0 and throws
        // ArrayIndexOutOfBoundsException.
        byteArray[0] = hexByteArr[0];
        for (int i3 = 1; i3 < hexByteArr.length / 2; i3++) {
            byteArray[0] ^= hexByteArr[i3];
        }
        return ByteUtil.toHex(byteArray);
    }

    // Baud rate code combined with the connection mode bits, as two hex digits
    private String encodeBaudRate(String baudrateString) {
        int baudrate = 5;
        baudrateString.compareTo("38400");
        // Only "19200", "4800" and "2400" change the code, to 6, 4 and 3; "9600", "38400" and any
        // other string keep 5.
        if (baudrateString.compareTo("19200") == 0) {
            baudrate = 6;
        } else if (baudrateString.compareTo("9600") != 0) {
            if (baudrateString.compareTo("4800") == 0) {
                baudrate = 4;
            } else if (baudrateString.compareTo("2400") == 0) {
                baudrate = 3;
            }
        }
        // The code is ORed with the mode before formatting; for example "4800" with mode 0x10
        // gives 0x14, printed as "14".
        return String.format("%02x", (byte) (baudrate | this.connection.getMode()));
    }
}
