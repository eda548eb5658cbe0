package app.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.config.ReaderConfig;
import com.valvonix.stubs.ReaderDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rules the reader jobs rest on: config lookup, command frames, the reader's replies and the
 * timeouts of unanswered commands.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
    static final class Events implements CardDataCallback {
        final List<String> events = new CopyOnWriteArrayList<String>();
        byte[] card;

        public void onCardData(byte status, byte[] data) { card = data; events.add("card"); }
        public void onConnected() { events.add("connected"); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onSwipeTimeout() { events.add("timeout"); }
        public void onConnecting() { events.add("connecting"); }
        public void onBeginSwipe() { events.add("beginSwipe"); }
        public boolean isSupported(int deviceType) { events.add("check " + deviceType); return false; }
        public void onNotSupported(int deviceType) { events.add("progress " + deviceType); }
    }

    private final Events events = new Events();
    private ReaderController controller;

    static String bundledConfig() throws Exception {
        File file = File.createTempFile("valvonix", ".xml");
        ByteUtil.copy(ReaderRulesTest.class.getClassLoader().getResourceAsStream("com/valvonix/valvonix.xml"), file.getPath());
        return file.getPath();
    }

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setManufacturer("Samsung");
        ShadowBuild.setModel("GT-I9000");
        ReaderState.commandId = 0;
        ReaderState.commandRequireType = 0;
        ReaderState.ready = false;
        ReaderState.autoConfigDone = false;
        ReaderState.configSent = false;
        ReaderState.retryPending = false;
        ReaderState.readerType = 0;
        controller = new ReaderController(events, RuntimeEnvironment.getApplication());
        controller.setConfigPath(bundledConfig());
        assertTrue(controller.loadSettings(false));
    }

    @After
    public void tearDown() {
        controller.stop();
    }

    @Test
    public void configLookup() throws Exception {
        ConfigLoader loader = new ConfigLoader(events, RuntimeEnvironment.getApplication());
        loader.setConfigPath(bundledConfig());
        assertTrue(loader.loadConfig(false));
        // The prefixed entry wins over the plain one for the same phone.
        assertEquals(1, loader.getSettings().getReaderType());
        assertEquals(48000, loader.getSettings().getSampleRate());
        assertEquals(9600, loader.getSettings().getCount());

        ShadowBuild.setManufacturer("HTC");
        ShadowBuild.setModel("Nexus One");
        loader = new ConfigLoader(events, RuntimeEnvironment.getApplication());
        loader.setConfigPath(bundledConfig());
        assertTrue(loader.loadConfig(false));
        assertEquals(0, loader.getSettings().getReaderType());

        loader.setConfigPath("/no/such/valvonix.xml");
        assertFalse(loader.loadConfig(false));
        loader.setConfigPath(null);
        assertFalse(loader.loadConfig(false));
        assertEquals("[progress 4, progress 3]", events.events.toString());
    }

    @Test
    public void commandFramesCarryTheirChecksum() throws Exception {
        CommandSender sender = new CommandSender();
        ReaderConfig config = new ReaderConfig();
        config.setBaudRate(9600);
        sender.setConnection(config);
        Method buildFrame = CommandSender.class.getDeclaredMethod("buildFrame", int.class, String.class, int.class);
        Method buildRepeatFrame = CommandSender.class.getDeclaredMethod("buildRepeatFrame", int.class, String.class, String.class, int.class);
        buildFrame.setAccessible(true);
        buildRepeatFrame.setAccessible(true);

        String frame = (String) buildFrame.invoke(sender, 200, "02534101", 6000);
        assertEquals(repeat("KK", 10) + "FF00FF00FF00FF00" + "0253410111" + repeat("KK", 100)
            + "FF00FF00FF00FF00" + "0253410111" + repeat("KK", 150), frame);
        assertNull(buildFrame.invoke(sender, 19, "02534101", 6000));
        // Baud 9600 is code 05; the checksum covers it and the closing 03.
        String repeatFrame = (String) buildRepeatFrame.invoke(sender, 200, "02534101", "9600", 2800);
        assertEquals(repeat("KK", 10) + "FF00FF00FF00FF00" + "02534101050317" + repeat("KK", 50)
            + "FF00FF00FF00FF00" + "02534101050317" + repeat("KK", 70), repeatFrame);
    }

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(s);
        }
        return b.toString();
    }

    @Test
    public void commandOneAcceptsOnlyAnIdReply() {
        ReaderResponseHandler handler = new ReaderResponseHandler(controller, events);
        ReaderState.commandId = 1;
        ReaderState.commandRequireType = 5;
        assertFalse(handler.processResult("HELLO".getBytes(), true));
        assertFalse(ReaderState.ready);
        assertTrue(handler.processResult(ReaderDevice.ID.getBytes(), true));
        assertTrue(ReaderState.ready);
        assertEquals(2, ReaderState.readerType);
        assertEquals(0, ReaderState.commandId);
        assertEquals("[connected]", events.events.toString());
    }

    @Test
    public void commandTwoAck() {
        ReaderResponseHandler handler = new ReaderResponseHandler(controller, events);
        // Not yet configured: the ACK marks the config sent and asks for the attached reader.
        ReaderState.commandId = 2;
        ReaderState.commandRequireType = 2;
        assertTrue(handler.processResult(new byte[] {6}, true));
        assertTrue(ReaderState.configSent);
        assertEquals(25, ReaderState.commandId);
        assertFalse(ReaderState.ready);
        // Configured: the ACK connects.
        ReaderState.autoConfigDone = true;
        ReaderState.commandId = 2;
        ReaderState.commandRequireType = 2;
        assertTrue(handler.processResult(new byte[] {6}, true));
        assertTrue(ReaderState.ready);
        assertEquals("[connected]", events.events.toString());
    }

    @Test
    public void cardDataChecks() {
        ReaderResponseHandler handler = new ReaderResponseHandler(controller, events);
        ReaderState.ready = true;
        ReaderState.commandId = 8;
        ReaderState.commandRequireType = 4;
        assertFalse(handler.processResult("\0;4111^DOE/JOHN^2512".getBytes(), true));
        assertFalse(handler.processResult("\4\2;4111^DOE/JOHN^2512".getBytes(), true));
        assertFalse(handler.processResult(("\0" + ReaderDevice.ID).getBytes(), true));
        assertTrue(events.events.isEmpty());
        assertTrue(handler.processResult("\4\2;4111^DOE/JOHN^2512\3".getBytes(), true));
        assertArrayEquals("\2;4111^DOE/JOHN^2512\3".getBytes(), events.card);

        // Card data that arrives with no command pending is taken as a swipe.
        ReaderState.commandId = 0;
        ReaderState.commandRequireType = 0;
        assertTrue(handler.processResult("\0;4111^DOE/JOHN^2512\r".getBytes(), true));
        assertArrayEquals(";4111^DOE/JOHN^2512\r".getBytes(), events.card);
        assertEquals("[card, card]", events.events.toString());
    }

    @Test
    public void unansweredCommandsTimeOut() {
        CommandManager manager = new CommandManager(controller, events);
        ReaderConfig config = new ReaderConfig();
        config.setInputFrequency(48000);
        config.setBaudRate(9600);
        config.setPreambleFactor(200);
        manager.setConnection(config);
        CommandTimer timer = new CommandTimer(manager, events);
        TimeoutTask task = new TimeoutTask(timer);
        try {
            // First expiry: the baud rate command is sent once.
            ReaderState.commandId = 1;
            timer.start(1);
            timer.elapsedCount = 1;
            task.run();
            assertTrue(ReaderState.retryPending);
            assertFalse(ReaderState.configSent);
            assertEquals(2, ReaderState.commandId);
            assertTrue(events.events.isEmpty());

            // Next expiry with the config acknowledged: auto config is done.
            ReaderState.commandId = 1;
            ReaderState.configSent = true;
            timer.start(1);
            timer.elapsedCount = 1;
            task.run();
            assertTrue(ReaderState.autoConfigDone);
            assertEquals(0, ReaderState.commandId);

            // Next expiry without it: the timeout callback.
            ReaderState.commandId = 1;
            ReaderState.configSent = false;
            ReaderState.retryPending = true;
            timer.start(1);
            timer.elapsedCount = 1;
            task.run();
            assertEquals("[timeout]", events.events.toString());

            // Command 25 unanswered to its limit: the timeout callback, and the timer stops.
            ReaderState.commandId = 25;
            timer.start(1);
            timer.elapsedCount = 1;
            task.run();
            assertEquals("[timeout, timeout]", events.events.toString());
            assertEquals(0, ReaderState.commandId);
            assertNull(timer.timer);
        } finally {
            timer.stop();
            manager.stop();
        }
    }
}
