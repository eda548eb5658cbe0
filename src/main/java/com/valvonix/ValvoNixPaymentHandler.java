package com.valvonix;

/**
 * Payment result handler interface.
 */
public interface ValvoNixPaymentHandler {
    /** 
     * Called when transaction successful.
     * @param message the message
     */
    void transactionSuccessful(String message);

    /** 
     * Called when transaction failed.
     * @param message the message
     */
    void transactionFailed(String message);
}
