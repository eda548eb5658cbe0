package com.valvonix.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts forms over HttpURLConnection on a background thread. The system property
 * valvonix.api.base, when set (for example to http://127.0.0.1:8080), replaces the scheme, host
 * and port of every URL.
 */
public final class ApiClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final void post(final String url, final RequestParams params, final JsonResponseHandler handler) {
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL target = new URL(url);
                    String base = System.getProperty("valvonix.api.base");
                    if (base != null) {
                        target = new URL(base + target.getFile());
                    }
                    connection = (HttpURLConnection) target.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(params.encode().getBytes("UTF-8"));
                    out.close();
                    int status = connection.getResponseCode();
                    if (status >= 200 && status < 300) {
                        deliver(handler, null, read(connection.getInputStream()));
                    } else {
                        deliver(handler, new IOException("HTTP " + status), read(connection.getErrorStream()));
                    }
                } catch (IOException e) {
                    deliver(handler, e, e.toString());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, "ApiClient").start();
    }

    private void deliver(final JsonResponseHandler handler, final Throwable error, final String content) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (error == null) {
                    handler.onSuccess(content);
                } else {
                    handler.onFailure(error, content);
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buff = new byte[4096];
        int n;
        while ((n = in.read(buff)) > 0) {
            body.write(buff, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
