package com.valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvonix.stubs.PaymentsApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private final EventLog log = new EventLog();
    private PaymentsApi api;
    private ValvoNix nix;

    @Before
    public void setUp() throws Exception {
        api = new PaymentsApi();
        System.setProperty("valvonix.api.base", api.baseUrl());
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("GT-I9000");
        nix = new ValvoNix(RuntimeEnvironment.getApplication(), "key_1", "acct_1", null);
    }

    @After
    public void tearDown() {
        nix.destroy();
        api.stop();
        System.clearProperty("valvonix.api.base");
    }

    @Test
    public void approvedManualCardSucceedsWithFormFields() throws Exception {
        api.setApproving(true);
        // A locale that groups thousands with a space still sends plain minor units.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            nix.processPayment(1234.5f, "Coffee", "usd",
                new CardDetailsData("JOHN DOE", "4111111111111111", "123", "12", "2030"), log);
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(log.await("success: Transaction successful", 10));
        Map<String, String> form = api.lastForm();
        assertEquals("123450", form.get("amount"));
        assertEquals("4111111111111111", form.get("card[number]"));
        assertEquals("12", form.get("card[exp_month]"));
        assertEquals("2030", form.get("card[exp_year]"));
        assertEquals("123", form.get("card[cvv]"));
        assertEquals("JOHN DOE", form.get("name"));
        assertEquals("key_1", form.get("key"));
        assertEquals("acct_1", form.get("account_token"));
        assertEquals("usd", form.get("currency"));
    }

    @Test
    public void declinedSwipedCardFailsWithTheApiError() throws Exception {
        CardDetailsData card = ValvoNix.decodeSwipe(nix, (byte) 0, SwipeTest.TRACK.getBytes());
        nix.processPayment(5f, "Tea", "usd", card, log);
        assertTrue(log.await("failed: Card declined", 10));
        assertEquals(card.getTrackDataHex(), api.lastForm().get("card"));
        assertEquals(null, api.lastForm().get("card[number]"));
        assertEquals("500", api.lastForm().get("amount"));
    }

    @Test
    public void answerThatIsNotJsonFails() {
        new ChargeResponseCallback(nix, log).onSuccess("Service unavailable");
        assertEquals("[failed: Service unavailable]", log.events.toString());
    }

    @Test
    public void unreachableServerFails() throws Exception {
        api.stop();
        nix.processPayment(5f, "Tea", "usd",
            new CardDetailsData("JOHN DOE", "4111111111111111", "123", "12", "2030"), log);
        assertTrue(log.await("failed: java.net.ConnectException", 10));
    }

    @Test
    public void nullCardFailsAtOnce() {
        nix.processPayment(5f, "Tea", "usd", null, log);
        assertEquals("failed: Card details not filled", log.events.get(0));
    }
}
