package com.valvonix;

import com.valvonix.http.JsonResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response carrying an "error" key, or one that is not JSON, counts as a failure even though
 * the HTTP call succeeded.
 */
final class ChargeResponseCallback extends JsonResponseHandler {
    ChargeResponseCallback(ValvoNix valvoNix, ValvoNixPaymentHandler handler) {
        super();
        this.handler = handler;
    }

    @Override
    public final void onSuccess(String content) {
        JSONObject response = null;
        try {
            response = new JSONObject(content);
            if (!response.has("error")) {
                if (this.handler != null) {
                    this.handler.transactionSuccessful("Transaction successful");
                }
            } else {
                if (this.handler != null) {
                    this.handler.transactionFailed(response.getString("error"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A body that is not JSON is reported as a failure with what the server sent.
            onFailure(e, content);
        }
    }

    @Override
    public final void onFailure(Throwable error, String content) {
        if (this.handler != null) {
            this.handler.transactionFailed(content);
        }
    }

    private ValvoNixPaymentHandler handler;
}
