/*
 * Stand-in for the payments API, which is a billing service and not rebuilt: the JDK's HTTP server
 * on 127.0.0.1 answering POST /api/charges. It reads the form and answers JSON computed from it:
 * {"error": ...} naming a missing or malformed field; otherwise it declines the charge, unless a
 * test's own call to setApproving(true) lets it approve, and then answers with a charge id, the
 * amount and the currency. Point ApiClient at it with the valvonix.api.base system property.
 */
package com.valvonix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class PaymentsApi implements HttpHandler {
    private final HttpServer server;
    private volatile boolean approving = false;
    private volatile Map<String, String> lastForm;
    private int charges = 0;

    public PaymentsApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/charges", this);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setApproving(boolean approving) {
        this.approving = approving;
    }

    /**
     * The form fields of the last charge posted.
     */
    public Map<String, String> lastForm() {
        return lastForm;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = parse(read(exchange.getRequestBody()));
        lastForm = form;
        JSONObject answer = new JSONObject();
        try {
            String error = check(form);
            if (error == null && !approving) {
                error = "Card declined";
            }
            if (error != null) {
                answer.put("error", error);
            } else {
                synchronized (this) {
                    answer.put("id", "ch_" + (++charges));
                }
                answer.put("amount", Long.parseLong(form.get("amount")));
                answer.put("currency", form.get("currency"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String check(Map<String, String> form) {
        for (String field : new String[] {"key", "account_token", "currency"}) {
            if (isEmpty(form.get(field))) {
                return "Missing " + field;
            }
        }
        if (isEmpty(form.get("amount"))) {
            return "Missing amount";
        }
        if (!form.get("amount").matches("[0-9]+")) {
            return "Malformed amount";
        }
        if (!isEmpty(form.get("card"))) {
            return null;
        }
        for (String field : new String[] {"card[number]", "card[exp_month]", "card[exp_year]", "card[cvv]"}) {
            if (isEmpty(form.get(field))) {
                return "Missing " + field;
            }
            if (!form.get(field).matches("[0-9]+")) {
                return "Malformed " + field;
            }
        }
        return null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static Map<String, String> parse(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buff = new byte[4096];
        int n;
        while ((n = in.read(buff)) > 0) {
            body.write(buff, 0, n);
        }
        return body.toString("UTF-8");
    }
}
