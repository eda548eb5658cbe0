package app.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.config.ReaderConfig;
import com.valvonix.stubs.ReaderDevice;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The library parts a caller uses directly: the file log, the decoder's wave capture and the
 * waveform analyzer.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderPartsTest {
    private static final byte[] DATA = "\0;4111^DOE/JOHN^2512\r".getBytes();

    private static AudioDataCallback decoder() {
        ReaderState.commandId = 0;
        AudioDataCallback decoder = new AudioDataCallback();
        decoder.setUpperThreshold((short) 4000);
        decoder.setLowerThreshold((short) -4000);
        decoder.setMinPeriod((short) 3);
        decoder.setMaxPeriod((short) 8);
        decoder.setInputSampleRate(48000);
        decoder.setOutputSampleRate(48000);
        decoder.setBitRate(9600);
        return decoder;
    }

    @Test
    public void fileLogWritesLinesIntoTheLogDirectory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DebugLogger logger = new DebugLogger(false, false, context);
        logger.logToFile("dropped");
        logger.setFileLogEnabled(true);
        logger.logToFile("stamped");
        logger.logToFileRaw("raw");
        File[] logs = new File(ByteUtil.getLogDirectory(context)).listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches(".*_Log_Txt_\\d+_\\d+_\\d+_\\d+\\.txt"));
        String text = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(text, text.matches("T_\\d+_\\d+_\\d+_\\d+:stamped\r\nraw\r\n"));
    }

    @Test
    public void decoderSavesOneWaveLogPerBurst() throws Exception {
        File dir = Files.createTempDirectory("waves").toFile();
        File old = new File(dir, "X_Old_Log_Wave_1_2_3_4_48000_0.wav");
        File other = new File(dir, "notes.txt");
        old.createNewFile();
        other.createNewFile();
        AudioDataCallback decoder = decoder();
        decoder.setSaveWave(true);
        decoder.setSaveDirectory(dir.getPath());
        short[] burst = ReaderDevice.encode(DATA);

        assertArrayEquals(DATA, decoder.processAudio(burst, burst.length));
        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertEquals("notes.txt", names[1]);
        assertTrue(names[0], names[0].matches("[^X].*_Log_Wave_.*_48000_0\\.wav"));
        assertTrue(new File(dir, names[0]).length() > 44);
    }

    @Test
    public void decoderDropsABurstThatEndsRightAfterItsPreamble() {
        short[] burst = ReaderDevice.encode(new byte[0]);
        Arrays.fill(burst, 880, burst.length, (short) 0);
        assertNull(decoder().processAudio(burst, burst.length));
    }

    @Test
    public void analyzerScoresCapturedBursts() {
        WaveformAnalyzer.clearResults();
        ReaderConfig config = new ReaderConfig();
        config.setBaudRate(9600);
        WaveformAnalyzer.setConfig(config);
        assertEquals(-1, WaveformAnalyzer.analyze(), 0);

        WaveformAnalyzer.setRequestedId(7);
        short[] burst = ReaderDevice.encode(DATA);
        decoder().processAudio(burst, burst.length);
        assertEquals(0, WaveformAnalyzer.analyze(), 1e-9);
        assertEquals(7, WaveformAnalyzer.getLastResult().id);

        // A rounded capture scores worse, and the last result is then rejected.
        WaveformAnalyzer.setRequestedId(8);
        WaveformAnalyzer.captureSamples(new short[] {100, 10, -200, -20});
        assertEquals(0.405, WaveformAnalyzer.analyze(), 1e-9);
        assertNull(WaveformAnalyzer.getLastResult());
        assertEquals(7, WaveformAnalyzer.getBestResult().id);

        // A capture with no negative sample fails with -1: neither the last nor the best result.
        WaveformAnalyzer.setRequestedId(9);
        WaveformAnalyzer.captureSamples(new short[] {100, 10, 200});
        assertEquals(-1, WaveformAnalyzer.analyze(), 0);
        assertNull(WaveformAnalyzer.getLastResult());
        assertEquals(7, WaveformAnalyzer.getBestResult().id);
    }
}
