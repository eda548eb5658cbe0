package com.valvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ManualEntryTest {
    private ManualEntryActivity activity;
    private Button done;
    private Button cancel;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ManualEntryActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        ViewGroup buttons = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        done = (Button) buttons.getChildAt(0);
        cancel = (Button) buttons.getChildAt(1);
    }

    private void fill(String name, String number, String cvv, String expiry) {
        activity.nameInput.setText(name);
        activity.cardNumberInput.setText(number);
        activity.cvvInput.setText(cvv);
        activity.expiryInput.setText(expiry);
    }

    @Test
    public void doneReturnsTypedCardDetails() {
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        fill("JOHN DOE", "4111111111111111", "123", "12" + year);
        assertEquals("4111 1111 1111 1111", activity.cardNumberInput.getText().toString());
        assertEquals("12/" + year, activity.expiryInput.getText().toString());

        done.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CardDetailsData card = shadowOf(activity).getResultIntent()
            .getParcelableExtra(ManualEntryActivity.EXTRA_CARD_DETAILS);
        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CardDetailsData copy = CardDetailsData.CREATOR.createFromParcel(parcel);
        assertEquals("JOHN DOE", copy.getPersonName());
        assertEquals("4111111111111111", copy.cardNumber);
        assertEquals("**** **** **** 1111", copy.getCardNumber());
        assertEquals("123", copy.getCVVCode());
        assertEquals("12", copy.getExpireMonth());
        assertEquals(String.valueOf(year), copy.getExpireYear());
        assertNull(copy.getTrackDataHex());
    }

    @Test
    public void doneMarksTheFirstBadFieldAndReturnsNothing() {
        fill("", "4111111111111111", "123", "122030");
        done.performClick();
        assertEquals("Please fill name field ", activity.nameInput.getError().toString());
        assertFalse(activity.isFinishing());

        fill("JOHN DOE", "4111111111111111", "123", "12" + (Calendar.getInstance().get(Calendar.YEAR) - 1));
        done.performClick();
        assertEquals("Invalid expire date", activity.expiryInput.getError().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelReturnsCanceled() {
        cancel.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
