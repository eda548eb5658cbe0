package com.valvonix;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Allows to collect card details manually.
 */
public final class ManualEntryActivity extends Activity {
    /** 
     * Checks whether the entered expire date is valid and shows an error on the field if not.
     * @param activity the activity
     * @param expiryDate the expire date
     * @return whether the expire date is valid
     */
    static boolean isExpiryValid(ManualEntryActivity activity, String expiryDate) {
        // Seven characters matches the "MM/YYYY" text produced by ExpiryDateWatcher, and the input
        // filter allows no more than seven.
        if (expiryDate.length() < 7) {
            activity.expiryInput.setError("Please fill expire date field");
            return false;
        }
        
        String month = expiryDate.split("/")[0];
        String year = expiryDate.split("/")[1];
        
        Calendar c = Calendar.getInstance();
        int curYear = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based.
        int curMonth = c.get(Calendar.MONTH);
        
        if (!TextUtils.isDigitsOnly(month) || !TextUtils.isDigitsOnly(year)) {
            activity.expiryInput.setError("Invalid expire date");
            return false;
        }
        
        // A month outside 1..12, a past year or a past month of the current year is rejected.
        if (Integer.parseInt(month) > 12 || Integer.parseInt(month) < 1 || Integer.parseInt(year) < curYear
            || (Integer.parseInt(year) == curYear && Integer.parseInt(month) < curMonth + 1)) {
            activity.expiryInput.setError("Invalid expire date");
            return false;
        }
        
        return true;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // The UI is built in code rather than from a layout resource.
        rootLayout = new LinearLayout(this.getApplicationContext());
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(Color.LTGRAY);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(10);
        rootLayout.setPadding(padding, padding, padding, padding);
        setContentView(rootLayout);
        
        nameLabel = new TextView(this.getApplicationContext());
        nameLabel.setText("Person name:");
        nameLabel.setTextColor(Color.BLACK);
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        rootLayout.addView(nameLabel, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        nameInput = new EditText(this.getApplicationContext());
        nameInput.setHint("NAME");
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        nameInput.setTextColor(Color.BLACK);
        rootLayout.addView(nameInput, LayoutParams.MATCH_PARENT, dpToPx(40));
        
        cardNumberLabel = new TextView(this.getApplicationContext());
        cardNumberLabel.setText("Card number:");
        cardNumberLabel.setTextColor(Color.BLACK);
        cardNumberLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        rootLayout.addView(cardNumberLabel, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        cardNumberInput = new EditText(this.getApplicationContext());
        // A phone keypad lets users type digits plus the spaces that CardNumberWatcher inserts; 19
        // characters fits 16 digits and 3 spaces.
        cardNumberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        cardNumberInput.setHint("1234 5678 1234 5678");
        cardNumberInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(19)});
        cardNumberInput.setTextColor(Color.BLACK);
        rootLayout.addView(cardNumberInput, LayoutParams.MATCH_PARENT, dpToPx(40));
        
        cvvLabel = new TextView(this.getApplicationContext());
        cvvLabel.setText("CVV code:");
        cvvLabel.setTextColor(Color.BLACK);
        cvvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        rootLayout.addView(cvvLabel, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        cvvInput = new EditText(this.getApplicationContext());
        cvvInput.setHint("1234");
        cvvInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        cvvInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        cvvInput.setTextColor(Color.BLACK);
        rootLayout.addView(cvvInput, LayoutParams.MATCH_PARENT, dpToPx(40));
        
        expiresLabel = new TextView(this.getApplicationContext());
        expiresLabel.setText("Expires:");
        expiresLabel.setTextColor(Color.BLACK);
        expiresLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        rootLayout.addView(expiresLabel, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        expiryInput = new EditText(this.getApplicationContext());
        expiryInput.setHint("MM / YYYY");
        expiryInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(7)});
        expiryInput.setInputType(InputType.TYPE_CLASS_DATETIME);
        expiryInput.setTextColor(Color.BLACK);
        rootLayout.addView(expiryInput, LayoutParams.MATCH_PARENT, dpToPx(40));
        
        LinearLayout buttonsLayout = new LinearLayout(getApplicationContext());
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.setWeightSum(2);
        
        doneButton = new Button(getApplicationContext());
        doneButton.setText("DONE");
        doneButton.setTextColor(Color.BLACK);
        doneButton.setOnClickListener(doneListener);
        buttonsLayout.addView(doneButton, new LinearLayout.LayoutParams(0, dpToPx(40), 1f));
        
        cancelButton = new Button(getApplicationContext());
        cancelButton.setText("CANCEL");
        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setOnClickListener(cancelListener);
        buttonsLayout.addView(cancelButton, new LinearLayout.LayoutParams(0, dpToPx(40), 1f));
        
        rootLayout.addView(buttonsLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        // The watchers are attached only while the activity is resumed and are removed in onPause
        // so they are never attached twice.
        cardNumberInput.addTextChangedListener(cardNumberWatcher);
        expiryInput.addTextChangedListener(expiryWatcher);
    }
    
    @Override
    public final void onPause() {
        super.onPause();
        cardNumberInput.removeTextChangedListener(cardNumberWatcher);
        expiryInput.removeTextChangedListener(expiryWatcher);
    }
    
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Adding 0.5 rounds to the nearest pixel. For example 10dp at density 1.5 gives 15px.
        int px = (int)(dp * displayMetrics.density + 0.5f);
        return px;
    }
    
    /** The extra card details key. */
    public static final String EXTRA_CARD_DETAILS = "extraCard";
    
    /** The manual entry request code. */
    public static final int MANUAL_ENTRY_REQUEST_CODE = 1270;
    
    EditText nameInput;
    EditText cardNumberInput;
    EditText cvvInput;
    EditText expiryInput;
    private Button doneButton;
    private Button cancelButton;
    
    private LinearLayout rootLayout;
    private TextView nameLabel;
    private TextView cardNumberLabel;
    private TextView cvvLabel;
    private TextView expiresLabel;

    /**
     * This buffer is shared by both text watchers, and each one clears it after use.
     */
    final StringBuilder formatBuffer = new StringBuilder(19);
    private OnClickListener cancelListener = new CancelClickListener(this);
    private OnClickListener doneListener = new DoneClickListener(this);
    private TextWatcher cardNumberWatcher = new CardNumberWatcher(this);
    private TextWatcher expiryWatcher = new ExpiryDateWatcher(this);
}
