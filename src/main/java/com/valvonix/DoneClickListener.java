package com.valvonix;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

final class DoneClickListener implements View.OnClickListener {
    DoneClickListener(ManualEntryActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {
        String name = this.activity.nameInput.getText().toString();
        // The spaces added by CardNumberWatcher are stripped before the number is stored.
        String cardNumber = this.activity.cardNumberInput.getText().toString().trim().replace(" ", "");
        String cvvCode = this.activity.cvvInput.getText().toString();
        String expiryDate = this.activity.expiryInput.getText().toString();
        
        // Fields are checked in order and only the first failing field gets an error.
        if (TextUtils.isEmpty(name)) {
            this.activity.nameInput.setError("Please fill name field ");
            return;
        }
        
        if (TextUtils.isEmpty(cardNumber)) {
            this.activity.cardNumberInput.setError("Please fill card number field");
            return;
        }
        
        if (TextUtils.isEmpty(cvvCode)) {
            this.activity.cvvInput.setError("Please fill CVV code field");
            return;
        }
        
        if (!ManualEntryActivity.isExpiryValid(this.activity, expiryDate)) {
            return;
        }
        
        // isExpiryValid has already confirmed the "MM/YYYY" shape, so both split parts exist.
        String expMonth = expiryDate.split("/")[0];
        String expYear = expiryDate.split("/")[1];
        CardDetailsData cardDetails = new CardDetailsData(name, cardNumber, cvvCode, expMonth, expYear);
        
        Intent intent = new Intent();
        intent.putExtra(ManualEntryActivity.EXTRA_CARD_DETAILS, cardDetails);
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }

    private ManualEntryActivity activity;
}
