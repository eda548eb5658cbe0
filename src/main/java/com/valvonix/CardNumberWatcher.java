package com.valvonix;

import android.text.Editable;
import android.text.TextWatcher;

final class CardNumberWatcher implements TextWatcher {
    CardNumberWatcher(ManualEntryActivity activity) {
        this.activity = activity;
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
    
    public final void beforeTextChanged(CharSequence s, int start, int before, int count) {}
    
    public final void afterTextChanged(Editable s) {
        // The watcher detaches itself while it rewrites the text, so its own edit does not trigger
        // it again.
        this.activity.cardNumberInput.removeTextChangedListener(this);
        
        StringBuilder buff = this.activity.formatBuffer;
        String originalString = s.toString().replace(" ", "");
        String string;

        // Existing spaces are removed and a space is reinserted every four digits. For example
        // "41111111" becomes "4111 1111".
        for (int i = 0; i < originalString.length(); i++) {
            if (i % 4 == 0 && i > 0) {
                buff.append(' ');
            }
            
           buff.append(originalString.charAt(i));
        }

        string =  buff.toString();
        s.replace(0, s.length(), string);
        buff.setLength(0);
        this.activity.cardNumberInput.addTextChangedListener(this);
    }
    
    private ManualEntryActivity activity;
}
