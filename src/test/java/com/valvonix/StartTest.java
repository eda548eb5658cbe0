package com.valvonix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void unlistedPhoneGetsDeviceNotSupported() throws Exception {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 1");
        EventLog log = new EventLog();
        new ValvoNix(RuntimeEnvironment.getApplication(), "key", "token", log).destroy();
        assertTrue(log.await("notSupported", 10));
    }

    @Test
    public void listedPhoneStartsWithTheBundledConfig() throws Exception {
        ShadowBuild.setManufacturer("HTC");
        ShadowBuild.setModel("Nexus One");
        EventLog log = new EventLog();
        ValvoNix nix = new ValvoNix(RuntimeEnvironment.getApplication(), "key", "token", log);
        EventLog.awaitReaderStart();
        assertFalse(log.await("notSupported", 1));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "valvonix.xml").isFile());
        // The settings reached the reader: starting again finds the phone.
        assertTrue(nix.reader.start(false));
        nix.destroy();
    }
}
