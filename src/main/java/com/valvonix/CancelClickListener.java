package com.valvonix;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    CancelClickListener(ManualEntryActivity activity) {
        this.activity = activity;
    }

    /**
     * Finishing without setting a result leaves the caller with RESULT_CANCELED.
     */
    public final void onClick(View v) {
        this.activity.finish();
    }

    private ManualEntryActivity activity;
}
