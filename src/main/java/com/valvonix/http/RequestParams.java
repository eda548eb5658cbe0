package com.valvonix.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields of a request, kept in the order they were put.
 */
public final class RequestParams {
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public final void put(String name, String value) {
        fields.put(name, value);
    }

    /**
     * The fields as an application/x-www-form-urlencoded body; a null value is sent empty.
     */
    final String encode() throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=');
            if (field.getValue() != null) {
                body.append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
        }
        return body.toString();
    }
}
