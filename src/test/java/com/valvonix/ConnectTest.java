package com.valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvonix.stubs.ReaderDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final EventLog log = new EventLog();
    private ReaderDevice device;
    private ValvoNix nix;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("GT-I9000");
        device = new ReaderDevice(RuntimeEnvironment.getApplication());
        nix = new ValvoNix(RuntimeEnvironment.getApplication(), "key", "token", log);
        EventLog.awaitReaderStart();
    }

    @After
    public void tearDown() {
        nix.destroy();
        device.close();
    }

    @Test
    public void plugConnectsAndUnplugDisconnects() throws Exception {
        device.plug(true);
        assertTrue(log.await("connected", 10));
        device.unplug();
        assertTrue(log.await("disconnected", 5));
        assertEquals(Arrays.asList("connecting", "connected", "disconnected"), log.events);
    }

    @Test
    public void silentReaderEndsInTimeout() throws Exception {
        device.plug(false);
        assertTrue(log.await("swipeTimeout", 30));
        assertEquals(Arrays.asList("connecting", "swipeTimeout"), log.events);
    }

    @Test
    public void swipeWithoutReaderReportsDisconnectedFirst() throws Exception {
        nix.beginSwipe();
        assertTrue(log.await("beginSwipe", 5));
        assertEquals(Arrays.asList("disconnected", "beginSwipe"), log.events);
    }
}
