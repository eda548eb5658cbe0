package com.valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.reader.ByteUtil;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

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

    @Test
    public void firstLaunchUpdateKeepsANewerLocalConfig() throws Exception {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ValvoNix nix = new ValvoNix(RuntimeEnvironment.getApplication(), "key", "token", new EventLog());
        EventLog.awaitReaderStart();
        // The first update check installs the bundled config as the local one.
        assertFalse(nix.reader.start(true));
        File[] local = new File(ByteUtil.getExternalDir()).listFiles((dir, name) -> name.endsWith(".xml"));
        assertEquals(1, local.length);
        String newer = new String(Files.readAllBytes(local[0].toPath())).replace("version=\"1.0.0\"", "version=\"2.0.0\"");
        Files.write(local[0].toPath(), newer.getBytes());
        assertFalse(nix.reader.start(true));
        assertEquals(newer, new String(Files.readAllBytes(local[0].toPath())));
        nix.destroy();
    }
}
