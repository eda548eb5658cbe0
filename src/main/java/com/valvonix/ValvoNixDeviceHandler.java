package com.valvonix;

/**
 * Device event handler interface.
 */
public interface ValvoNixDeviceHandler {
    /** 
     * Called when device is connecting.
     */
    void deviceConnecting();

    /** 
     * Called when device connected.
     */
    void deviceConnected();

    /** 
     * Called when device disconnected.
     */
    void deviceDisconnected();

    /** 
     * Called when swipe begins.
     */
    void deviceBeginSwipe();

    /** 
     * Called when swipe successfully completed.
     * @param cardDetails the card details
     */
    void deviceSwipeCompleted(CardDetailsData cardDetails);

    /** 
     * Called when swipe failed.
     */
    void deviceSwipeFailed();

    /** 
     * Called when swipe timeout.
     */
    void deviceSwipeTimeout();

    /** 
     * Called when non-supported payment device connected.
     */
    void deviceNotSupported();
}
