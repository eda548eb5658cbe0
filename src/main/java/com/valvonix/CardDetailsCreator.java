package com.valvonix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds CardDetailsData from a parcel through its protected Parcel constructor.
 */
final class CardDetailsCreator implements Parcelable.Creator<CardDetailsData> {
    public final CardDetailsData[] newArray(int size) {
        return new CardDetailsData[size];
    }

    public final CardDetailsData createFromParcel(Parcel in) {
        return new CardDetailsData(in);
    }
}
