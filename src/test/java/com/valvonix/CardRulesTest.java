package com.valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {
    @Test
    public void decodeSwipeRules() {
        CardDetailsData card = ValvoNix.decodeSwipe(null, (byte) 4, "%B5500000000009876^SMITH/ANNA/MS^3007101?".getBytes());
        assertEquals("**** **** ****9876", card.getCardNumber());
        assertEquals("MS ANNA SMITH ", card.getPersonName());
        assertEquals("07", card.getExpireMonth());
        assertEquals("30", card.getExpireYear());
        assertEquals("", card.getCVVCode());
        assertNull(ValvoNix.decodeSwipe(null, (byte) 0, "%B5500000000009876^SMITH/ANNA?".getBytes()));
    }

    @Test
    public void trackDataHexAndMasking() {
        CardDetailsData card = new CardDetailsData("A", "4111111111111111", "1", "01", "2030");
        assertEquals("**** **** **** 1111", card.getCardNumber());
        assertNull(card.getTrackDataHex());
        card.setTrackData(new byte[] {0x0A, (byte) 0xFF, 0x01, 0x02, 0x03});
        assertEquals("0aff0102 03", card.getTrackDataHex());
        assertEquals("", new CardDetailsData("A", null, "1", "01", "2030").getCardNumber());
    }
}
