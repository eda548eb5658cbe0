package com.valvonix;

import app.reader.CardDataCallback;
import app.reader.sdk.CardReader;
import com.valvonix.http.ApiClient;
import com.valvonix.http.RequestParams;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Locale;

public final class ValvoNix {
    private String apiKey;
    private String accountToken;
    private Context context;
    
    CardReader reader = null;
    final Handler uiHandler = new DeviceMessageHandler(this, Looper.getMainLooper());
    private CardDataCallback readerCallback = new ReaderCallback(this);
    ValvoNixDeviceHandler deviceHandler;
    boolean connected;
    
    public ValvoNix(Context context, String apiKey, String accountToken, 
        ValvoNixDeviceHandler deviceHandler) {
        this.context = context;
        this.apiKey = apiKey;
        this.accountToken = accountToken;
        // The reader must exist before setTimeout and initialize are called on it.
        this.reader = new CardReader(this.readerCallback, this.context);
        this.deviceHandler = deviceHandler;
        
        this.reader.setTimeout(20);
        this.reader.initialize();
        
        // Config extraction runs on the calling thread; only loadConfig and start run in the
        // background task. If extraction fails, configPath is null and that null is passed on.
        String configPath = extractConfigFile();
        new ReaderInitTask(this, configPath).execute(new Integer[0]);
    }
    
    private String extractConfigFile() {
        String configPath = null;
        
        try {
            String path = "com/valvonix/valvonix.xml";
            String fileName = "valvonix.xml";
            
            InputStream ins = ValvoNix.class.getClassLoader().getResourceAsStream(path);
            // The buffer size comes from available(), and reads go on until it is full.
            byte[] buff = new byte[ins.available()];
            new DataInputStream(ins).readFully(buff);
            ins.close();
            
            // Any earlier copy is deleted so the file is always rewritten from the bundled
            // resource.
            context.deleteFile(fileName);
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(buff);
            fos.close();
            
            File dir = context.getFilesDir();
            configPath = dir.getParent() + File.separator + dir.getName() + File.separator + fileName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return configPath;
    }
    
    public final void destroy() {
        if (this.reader != null) {
            this.reader.stop();
            this.reader.release();
        }
    }
    
    public final void beginSwipe() {
        // When not connected, a disconnected event (what 2) is posted, but the swipe still starts.
        if (!connected) {
            uiHandler.sendMessage(uiHandler.obtainMessage(2));
        }
        
        this.reader.startSwipe();
    }
    
    public final void processPayment(float amount, String description, String currency, 
        CardDetailsData cardDetails, ValvoNixPaymentHandler handler) {
        if (cardDetails == null) {
            if (handler != null) {
                handler.transactionFailed("Card details not filled");
            }
            
            return;
        }
        
        RequestParams params = new RequestParams();
        // Raw track data, when present, is sent as the single "card" field instead of separate
        // number, expiry, CVV and name fields.
        if (cardDetails.getTrackDataHex() != null) {
            params.put("card", cardDetails.getTrackDataHex());
        } else {
            params.put("card[number]", cardDetails.cardNumber);
            params.put("card[exp_month]", cardDetails.expireMonth);
            params.put("card[exp_year]", cardDetails.expireYear);
            params.put("card[cvv]", cardDetails.cvvCode);
            params.put("name", cardDetails.personName);
        }
        
        params.put("key", apiKey);
        params.put("account_token", accountToken);
        
        // The amount is formatted in the US locale with exactly two decimals and its separators
        // stripped to give minor units. For example 1234.5f gives "1,234.50", which becomes
        // "123450".
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        String amountStr = nf.format(amount).replace(",", "").replace(".", "");
        
        params.put("amount", amountStr);
        params.put("description", description);
        params.put("currency", currency);
        
        ApiClient api = new ApiClient();
        api.post("https://developers.payments.example/api/charges", params, 
            new ChargeResponseCallback(this, handler));
    }
    
    static CardDetailsData decodeSwipe(ValvoNix valvoNix, byte responseByteStatus, byte[] data) {
        String asciiTrackData = null;
        byte[] rawTrackData = new byte[data.length];
        
        // Only bit 0x04 of the status is examined; both of its values decode the data the same
        // way.
        int statusByte = responseByteStatus & 0x04;
        if (statusByte == 0) {
            asciiTrackData = new String(data);
        }
        
        if (statusByte == 0x04) {
            asciiTrackData = new String(data);
        }
        
        System.arraycopy(data, 0, rawTrackData, 0, data.length);
        
        // Track text is split on '^' into account, name and expiry parts; fewer than three parts
        // is treated as a failed swipe.
        String[] trackDataArray = asciiTrackData.split("\\^");
        if (trackDataArray.length < 3) {
            return null;
        }
        
        String cardNum = "**** **** ****" + 
            trackDataArray[0].substring(trackDataArray[0].length() - 4, trackDataArray[0].length());
        // The name is stored as "LAST/FIRST" and is rebuilt in reverse order with a trailing
        // space. For example "DOE/JOHN" gives "JOHN DOE ".
        String[] personNameArray = trackDataArray[1].split("/");
        StringBuilder nameBuff = new StringBuilder(personNameArray.length);
        for (int i = personNameArray.length - 1; i >= 0; i--) {
            nameBuff.append(personNameArray[i]);
            nameBuff.append(" ");
        }
        
        // The first four characters of the third part are YYMM. For example "2512" gives month
        // "12" and year "25".
        String expires = trackDataArray[2].substring(0, 4);
        String expMonth = expires.substring(2, 4);
        String expYear = expires.substring(0, 2);
        
        CardDetailsData cardDetails = new CardDetailsData(nameBuff.toString(), 
            cardNum, "", expMonth, expYear);
        cardDetails.setTrackData(rawTrackData);

        return cardDetails;
    }
}
