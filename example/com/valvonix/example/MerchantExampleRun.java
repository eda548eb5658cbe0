package com.valvonix.example;

import static org.robolectric.Shadows.shadowOf;

import com.valvonix.ManualEntryActivity;
import com.valvonix.stubs.PaymentsApi;
import com.valvonix.stubs.ReaderDevice;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.FutureTask;

/**
 * Runs MerchantActivity under Robolectric with the reader device and payments API stand-ins:
 * mvn -B -q test -Dtest=MerchantExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantExampleRun {
    @Test
    public void run() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("GT-I9000");
        PaymentsApi api = new PaymentsApi();
        api.setApproving(true);
        System.setProperty("valvonix.api.base", api.baseUrl());
        ReaderDevice device = new ReaderDevice(RuntimeEnvironment.getApplication());
        ActivityController<MerchantActivity> controller = Robolectric.buildActivity(MerchantActivity.class).setup();
        MerchantActivity merchant = controller.get();
        FutureTask<Object> started = new FutureTask<Object>(new Runnable() {
            public void run() {
            }
        }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(started);
        started.get();

        device.plug(true);
        await(merchant, "swipe a card");
        device.swipe("%B4111111111111234^DOE/JOHN^2512101000000000?");
        await(merchant, "payment");

        merchant.enterCardManually();
        Intent entry = shadowOf(merchant).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(ManualEntryActivity.class, entry).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(1)).setText("JANE ROE");
        ((EditText) root.getChildAt(3)).setText("5500000000005678");
        ((EditText) root.getChildAt(5)).setText("321");
        ((EditText) root.getChildAt(7)).setText("112099");
        ((ViewGroup) root.getChildAt(8)).getChildAt(0).performClick();
        merchant.events.clear();
        shadowOf(merchant).receiveResult(entry, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        await(merchant, "payment");

        controller.pause().stop().destroy();
        device.close();
        api.stop();
    }

    private static void await(MerchantActivity merchant, String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String received : merchant.events) {
                if (received.startsWith(event)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no event " + event + " in " + merchant.events);
    }
}
