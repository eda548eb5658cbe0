package com.valvonix.example;

import com.valvonix.CardDetailsData;
import com.valvonix.ManualEntryActivity;
import com.valvonix.ValvoNix;
import com.valvonix.ValvoNixDeviceHandler;
import com.valvonix.ValvoNixPaymentHandler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A merchant screen: it swipes a card once the reader connects and pays with it, or pays with
 * card details typed into ManualEntryActivity. Each event is printed and kept in events.
 */
public final class MerchantActivity extends Activity implements ValvoNixDeviceHandler, ValvoNixPaymentHandler {
    final List<String> events = new CopyOnWriteArrayList<String>();
    private ValvoNix valvoNix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        valvoNix = new ValvoNix(getApplicationContext(), "key_demo", "acct_demo", this);
    }

    @Override
    protected void onDestroy() {
        valvoNix.destroy();
        super.onDestroy();
    }

    public void enterCardManually() {
        startActivityForResult(new Intent(this, ManualEntryActivity.class), ManualEntryActivity.MANUAL_ENTRY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ManualEntryActivity.MANUAL_ENTRY_REQUEST_CODE && resultCode == RESULT_OK) {
            CardDetailsData card = data.getParcelableExtra(ManualEntryActivity.EXTRA_CARD_DETAILS);
            report("card entered: " + card.getCardNumber());
            pay(card);
        }
    }

    private void pay(CardDetailsData card) {
        valvoNix.processPayment(12.5f, "Coffee", "usd", card, this);
    }

    private void report(String event) {
        events.add(event);
        System.out.println("[merchant] " + event);
    }

    public void deviceConnecting() { report("reader connecting"); }

    public void deviceConnected() {
        report("reader connected");
        valvoNix.beginSwipe();
    }

    public void deviceDisconnected() { report("reader disconnected"); }

    public void deviceBeginSwipe() { report("swipe a card"); }

    public void deviceSwipeCompleted(CardDetailsData cardDetails) {
        report("swipe completed: " + cardDetails.getCardNumber() + ", " + cardDetails.getPersonName());
        pay(cardDetails);
    }

    public void deviceSwipeFailed() { report("swipe failed"); }

    public void deviceSwipeTimeout() { report("swipe timeout"); }

    public void deviceNotSupported() { report("phone not supported"); }

    public void transactionSuccessful(String message) { report("payment: " + message); }

    public void transactionFailed(String message) { report("payment failed: " + message); }
}
