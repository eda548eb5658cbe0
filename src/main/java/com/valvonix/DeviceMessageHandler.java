package com.valvonix;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs reader events on the main looper and maps each message code to a ValvoNixDeviceHandler
 * callback. Codes 0 to 7 correspond to the order of the interface methods.
 */
final class DeviceMessageHandler extends Handler {
    DeviceMessageHandler(ValvoNix valvoNix, Looper mainLooper) {
        super(mainLooper);
        this.valvoNix = valvoNix;
    }

    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 0: {
            if (this.valvoNix.deviceHandler != null) {
                this.valvoNix.deviceHandler.deviceConnecting();
            }
            break;
        }
        case 1: {
            if (this.valvoNix.deviceHandler != null) {
                this.valvoNix.deviceHandler.deviceConnected();
            }
            break;
        }
        case 2: {
            if (this.valvoNix.deviceHandler != null) {
                this.valvoNix.deviceHandler.deviceDisconnected();
            }
            break;
        }
        case 3: {
            if (this.valvoNix.deviceHandler != null) {
                this.valvoNix.deviceHandler.deviceBeginSwipe();
            }
            break;
        }
        case 4: {
            CardDetailsData data = (CardDetailsData) msg.obj;
            if (this.valvoNix.deviceHandler != null) {
                this.valvoNix.deviceHandler.deviceSwipeCompleted(data);
            }
            break;
        }
        case 5: {
            if (this.valvoNix.deviceHandler != null) {
                this.valvoNix.deviceHandler.deviceSwipeFailed();
            }
            break;
        }
        case 6: {
            if (this.valvoNix.deviceHandler != null) {
                this.valvoNix.deviceHandler.deviceSwipeTimeout();
            }
            break;
        }
        case 7: {
            if (this.valvoNix.deviceHandler != null) {
                this.valvoNix.deviceHandler.deviceNotSupported();
            }
            break;
        }
        default: {
            // Any code outside 0..7 is treated as a programming error.
            throw new AssertionError("Unknown handler message received: " + msg.what);
        }
        }
    }

    private ValvoNix valvoNix;
}
