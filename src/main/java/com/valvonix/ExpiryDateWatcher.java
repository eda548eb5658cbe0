package com.valvonix;

import android.text.Editable;
import android.text.TextWatcher;

final class ExpiryDateWatcher implements TextWatcher {
    ExpiryDateWatcher(ManualEntryActivity activity) {
        this.activity = activity;
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
    
    public final void beforeTextChanged(CharSequence s, int start, int before, int count) {}
    
    public final void afterTextChanged(Editable s) {
        // The watcher detaches itself while it rewrites the text, so its own edit does not trigger
        // it again.
        this.activity.expiryInput.removeTextChangedListener(this);
        
        StringBuilder buff = this.activity.formatBuffer;
        // Slashes are removed and a single '/' is reinserted after two characters. For example
        // "122025" becomes "12/2025".
        String originalString = s.toString().replace("/", "");
        String string;
        
        for (int i = 0; i < originalString.length(); i++) {
            if (i == 2) {
                buff.append('/');
            }
            
            buff.append(originalString.charAt(i));
        }

        string =  buff.toString();
        s.replace(0, s.length(), string);
        buff.setLength(0);
        this.activity.expiryInput.addTextChangedListener(this);
    }
    
    private ManualEntryActivity activity;
}
