package com.valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvonix.stubs.ReaderDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SwipeTest {
    static final String TRACK = "%B4111111111111234^DOE/JOHN^2512101000000000?";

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
        device.plug(true);
        assertTrue(log.await("connected", 10));
    }

    @After
    public void tearDown() {
        nix.destroy();
        device.close();
    }

    @Test
    public void goodSwipeCompletesWithCardDetails() throws Exception {
        nix.beginSwipe();
        assertTrue(log.await("beginSwipe", 5));
        device.swipe(TRACK);
        assertTrue(log.await("swipeCompleted", 10));
        assertEquals("**** **** ****1234", log.card.getCardNumber());
        assertEquals("JOHN DOE ", log.card.getPersonName());
        assertEquals("12", log.card.getExpireMonth());
        assertEquals("25", log.card.getExpireYear());
        assertEquals(TRACK + "\r", new String(log.card.trackData));
    }

    @Test
    public void malformedTrackFails() throws Exception {
        nix.beginSwipe();
        device.swipe("%B4111111111111234^DOE/JOHN?");
        assertTrue(log.await("swipeFailed", 10));
    }

    @Test
    public void noCardTimesOut() throws Exception {
        nix.reader.setTimeout(2);
        nix.beginSwipe();
        assertTrue(log.await("swipeTimeout", 10));
        assertFalse(log.events.contains("swipeCompleted"));
    }
}
