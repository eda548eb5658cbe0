package com.valvonix;

import app.reader.CardDataCallback;

/**
 * Receives reader callbacks, which may arrive off the main thread, and forwards them to uiHandler
 * as message codes.
 */
final class ReaderCallback implements CardDataCallback {
    ReaderCallback(ValvoNix valvoNix) {
        this.valvoNix = valvoNix;
    }

    @Override
    public final void onCardData(byte status, byte[] data) {
        CardDetailsData cardDetails = null;
        
        cardDetails = ValvoNix.decodeSwipe(this.valvoNix, status, data);
        if (cardDetails == null) {
            this.valvoNix.uiHandler.sendMessage(this.valvoNix.uiHandler.obtainMessage(5));
        } else {
            this.valvoNix.uiHandler.sendMessage(this.valvoNix.uiHandler
                .obtainMessage(4, cardDetails));
        }
    }

    @Override
    public final void onConnected() {
        // The connected flag is set before the event is posted, and in onDisconnected it is
        // cleared only after the event is posted.
        this.valvoNix.connected = true;
        this.valvoNix.uiHandler.sendMessage(this.valvoNix.uiHandler.obtainMessage(1));
    }

    @Override
    public final void onDisconnected() {
        this.valvoNix.uiHandler.sendMessage(this.valvoNix.uiHandler.obtainMessage(2));
        this.valvoNix.connected = false;
    }

    @Override
    public final void onSwipeTimeout() {
        this.valvoNix.uiHandler.sendMessage(this.valvoNix.uiHandler.obtainMessage(6));
    }

    @Override
    public final void onConnecting() {
        this.valvoNix.uiHandler.sendMessage(this.valvoNix.uiHandler.obtainMessage(0));
    }

    @Override
    public final void onBeginSwipe() {
        this.valvoNix.uiHandler.sendMessage(this.valvoNix.uiHandler.obtainMessage(3));
    }

    @Override
    public final boolean isSupported(int deviceType) {
        boolean supported = false;
        // Device types 0, 1, 2 and 4 are reported as supported.
        switch (deviceType) {
        case 0:
        case 1:
        case 2:
        case 4:
            supported = true;
            break;
        default:
            supported = false;
            break;
        }
        
        return supported;
    }

    @Override
    public final void onNotSupported(int deviceType) {
        // Only device type 2 produces a deviceNotSupported event; other unsupported types are not
        // reported.
        if (deviceType == 2) {
            this.valvoNix.uiHandler.sendMessage(valvoNix.uiHandler
                .obtainMessage(7));
        }
    }

    private ValvoNix valvoNix;
}
