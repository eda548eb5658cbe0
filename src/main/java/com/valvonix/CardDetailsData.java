package com.valvonix;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Represents card details data.
 */
public final class CardDetailsData implements Parcelable {
    /**
     * Instantiates card details data.
     *
     * @param name the name of card holder
     * @param cardNumber the card number
     * @param cvvCode the CVV code
     * @param expireMonth the card expire month
     * @param expireYear the card expire year
     */
    public CardDetailsData(String name, String cardNumber, String cvvCode, 
        String expireMonth, String expireYear) {
        this.personName = name;
        this.cardNumber = cardNumber;
        this.cvvCode = cvvCode;
        this.expireMonth = expireMonth;
        this.expireYear = expireYear;
    }

    /**
     * Gets name of card holder.
     *
     * @return the name of card holder
     */
    public final String getPersonName() {
        return personName;
    }

    /**
     * Gets card number.
     *
     * @return the card number
     */
    public final String getCardNumber() {
        // Null and empty numbers both come back as "", so callers never receive null here.
        if (TextUtils.isEmpty(cardNumber)) {
            return "";
        } else if (!cardNumber.contains("*") && cardNumber.length() > 4) {
            return "**** **** **** " 
                + cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
        }
        
        return cardNumber;
    }

    /**
     * Gets CVV code.
     *
     * @return the CVV code
     */
    public final String getCVVCode() {
        return cvvCode;
    }

    /**
     * Gets expire month.
     *
     * @return the expire month
     */
    public final String getExpireMonth() {
        return expireMonth;
    }

    /**
     * Gets expire year.
     *
     * @return the expire year
     */
    public final String getExpireYear() {
        return expireYear;
    }

    /**
     * Sets the raw track data from card.
     * 
     * @param data the track data from card
     */
    protected final void setTrackData(byte[] data) {
        this.trackData = data;
    }

    /**
     * Gets the raw track data in hex string format.
     * 
     * @return the track data from card, or null if track data not present
     */
    protected final String getTrackDataHex() {
        if (trackData == null) {
            return null;
        }
        
        // Each byte becomes two lowercase hex digits, with a space after every fourth byte but not
        // after the last. For example {0x0A, 0xFF, 0x01, 0x02, 0x03} gives "0aff0102 03".
        StringBuffer buff =  new StringBuffer();
        String str = null;
        for (int i = 0; i < trackData.length; i++) {
            // The mask turns a signed byte into 0..255 so that negative bytes do not become
            // "ffffff.." strings.
            int argInt = (int) trackData[i] & 0xff;
            str = Integer.toHexString(argInt);
            // toHexString drops leading zeros, so a value under 0x10 is padded to keep two digits
            // per byte.
            if (str.length() == 1) {
                str = "0" + str;
            }

            buff.append(str);
            if (((i + 1) % 4) == 0 && (i != (trackData.length - 1))) {
                buff.append(' ');
            }
        }

        return buff.toString();
    }

    protected byte[] trackData;
    protected String personName;
    protected String cardNumber;
    protected String cvvCode;
    protected String expireMonth;
    protected String expireYear;

    // ***************** Parcelable implementation ************************** //
    public final int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the order read back in CardDetailsData(Parcel); a length of 0
     * stands for absent track data.
     */
    public final void writeToParcel(Parcel dest, int flags) {    
        dest.writeString(personName);
        dest.writeString(cardNumber);
        dest.writeString(cvvCode);
        dest.writeString(expireMonth);
        dest.writeString(expireYear);
        if (trackData != null) {
            dest.writeInt(trackData.length);
            dest.writeByteArray(trackData);
        } else {
            dest.writeInt(0);
        }
    }

    protected CardDetailsData(Parcel in) {
        personName = in.readString();
        cardNumber = in.readString();
        cvvCode = in.readString();
        expireMonth = in.readString();
        expireYear = in.readString();
        
        int trackDataSize = in.readInt();
        // A written length of 0 leaves trackData null, so an empty array comes back as null after
        // a round trip.
        if (trackDataSize > 0) {
            this.trackData = new byte[trackDataSize];
            in.readByteArray(this.trackData);
        }
    }

    public static final Parcelable.Creator<CardDetailsData> CREATOR = new CardDetailsCreator();
}
