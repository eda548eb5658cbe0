package com.valvonix;

import android.os.AsyncTask;

/**
 * Loads the reader config and starts the reader off the main thread.
 */
final class ReaderInitTask extends AsyncTask {
    ReaderInitTask(ValvoNix valvoNix, String configPath) {
        super();
        this.valvoNix = valvoNix;
        this.configPath = configPath;
    }

    protected final Object doInBackground(Object[] params) {
        this.valvoNix.reader.loadConfig(this.configPath);
        this.valvoNix.reader.start(false);
        return null;
    }

    private ValvoNix valvoNix;
    private String configPath;
}
