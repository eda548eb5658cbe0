package com.valvonix.http;

/**
 * Receives the answer to an ApiClient request on the main looper.
 */
public abstract class JsonResponseHandler {
    /**
     * A 2xx answer, with its body.
     */
    public abstract void onSuccess(String content);

    /**
     * An error status, with the body the server sent, or an I/O failure, with its message.
     */
    public abstract void onFailure(Throwable error, String content);
}
