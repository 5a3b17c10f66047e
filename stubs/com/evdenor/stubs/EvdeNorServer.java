/*
 * Runs a local HTTPS and HTTP server that records each request, split into method, kind, API key,
 * query and body, and answers it from data put in beforehand: configs, in-app actions, inbox
 * messages, links, pages and images. Kinds set through fail get their given status for a set
 * number of requests, unmatched paths starting with a slash get 404, and other kinds get a plain
 * ok.
 */
package com.evdenor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the EvdeNor server, on 127.0.0.1 (HTTPS and HTTP, free ports). It keeps what the SDK
 * sends and answers what the SDK fetches from what a test or the example put into it. Paths are
 * the SDK's own: /v2/{accountToken}/{kind}/{apiKey} on the API host, or
 * /gr/{accountToken}/{apiKey}/{suffix} under a global routing URL of http://127.0.0.1:{port}/gr.
 * The HTTPS certificate is the keystore named by javax.net.ssl.trustStore (stubs/stub-keystore.sh).
 */
public class EvdeNorServer {

    /** One request the SDK made. */
    public static class Request {
        public final String method;
        public final String kind;
        public final String apiKey;
        public final Map<String, String> query;
        public final String body;

        Request(String method, String kind, String apiKey, Map<String, String> query, String body) {
            this.method = method;
            this.kind = kind;
            this.apiKey = apiKey;
            this.query = query;
            this.body = body;
        }

        /** The body read as a form (registration, engagement). */
        public Map<String, String> form() {
            return parseQuery(body);
        }

        @Override
        public String toString() {
            return method + " " + kind + " " + query + (body == null || body.isEmpty() ? "" : " " + body);
        }
    }

    private static final Map<String, String> ROUTING_SUFFIXES = new HashMap<>();

    static {
        String[] pairs = {"open", "e", "conv", "e", "ibox", "i", "rei", "events", "reg", "r", "del", "d",
                "inapp", "iam", "clog", "ce", "geo", "events", "bcnt", "ub", "iboxopened", "io", "iboxdisplayed", "id"};
        for (int i = 0; i < pairs.length; i += 2) {
            ROUTING_SUFFIXES.put(pairs[i], pairs[i + 1]);
        }
    }

    private final HttpsServer https;
    private final HttpServer http;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, String> configs = new HashMap<>();
    private final Map<String, String> pages = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String[]> links = new HashMap<>();
    private final List<JSONObject> eventActions = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private String nextRequestTime;

    public EvdeNorServer() throws Exception {
        this(0, 0);
    }

    /** On the given ports; 0 takes a free one. */
    public EvdeNorServer(int httpsPort, int httpPort) throws Exception {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        https.createContext("/", this::handle);
        http.createContext("/", this::handle);
        https.start();
        http.start();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** The API host to configure the SDK with: 127.0.0.1 and the HTTPS port. */
    public String apiHost() {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    /** A global routing URL on the HTTP port. */
    public String globalRoutingUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/gr";
    }

    /** An http URL of this server for the path (forms, images, links). */
    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    // What a test or the example puts in

    /** The config the fc/ fetch of this account's API key answers. */
    public void putConfig(String apiKey, String accountToken, String projectId, String apiHost) throws JSONException {
        JSONObject evdenor = new JSONObject().put("apiKey", apiKey).put("accountToken", accountToken).put("apiHost", apiHost);
        configs.put(apiKey, new JSONObject().put("evdenor", evdenor)
                .put("google", new JSONObject().put("projectId", projectId)).toString());
    }

    /** A page (form HTML, rich content) served at the path. */
    public void putPage(String path, String html) {
        pages.put(path, html);
    }

    public void putImage(String path, byte[] png) {
        images.put(path, png);
    }

    /** The links an email (/pub/acc) or web (/pub/pacc, /pub/pcc) link with this _ei_ resolves to. */
    public void putLink(String ei, String mobileDeepLinkUrl, String webLinkUrl) {
        links.put(ei, new String[]{mobileDeepLinkUrl, webLinkUrl});
    }

    /** An in-app event action that the iam/ fetch answers. */
    public void addEventAction(String ei, String eventType, String startTs, String expiryTs, String actionUri) throws JSONException {
        eventActions.add(new JSONObject().put("ei", ei).put("p_event_action", new JSONObject()
                .put("event_type", eventType).put("start_ts", startTs).put("expiry_ts", expiryTs).put("action_uri", actionUri)));
    }

    /** A message-center message; deviceId or userId say whose it is, sentTs when it changed. */
    public void addMessage(String id, String center, String deviceId, String userId, String subject,
                           String sentTs, String expiryTs, String formLink) throws JSONException {
        messages.add(new JSONObject().put("id", id).put("message_center_name", center).put("device_id", deviceId)
                .put("user_id", userId).put("subject", subject).put("message", subject).put("sent_ts", sentTs)
                .put("expiry_ts", expiryTs).put("form_link", formLink));
    }

    public void setNextRequestTime(String nextRequestTime) {
        this.nextRequestTime = nextRequestTime;
    }

    /** The next count requests of this kind are answered with the status code. */
    public void fail(String kind, int status, int count) {
        failures.put(kind, status * 1000 + count);
    }

    // What the SDK sent

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public List<Request> requests(String kind) {
        List<Request> result = new ArrayList<>();
        for (Request request : requests()) {
            if (request.kind.equals(kind)) {
                result.add(request);
            }
        }
        return result;
    }

    /** The last registration of each device, by device id ("di"). */
    public Map<String, Map<String, String>> registrations() {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        for (Request request : requests("r")) {
            Map<String, String> form = request.form();
            result.put(form.get("di"), form);
        }
        return result;
    }

    /** The events of every batch and region event received, in order. */
    public List<JSONObject> events() throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (Request request : requests("events")) {
            JSONArray events = new JSONObject(request.body).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                result.add(events.getJSONObject(i));
            }
        }
        return result;
    }

    /** The badge count last synced for each device. */
    public Map<String, Integer> badgeCounts() {
        Map<String, Integer> result = new HashMap<>();
        for (Request request : requests("ub")) {
            result.put(request.query.get("di"), Integer.parseInt(request.query.get("badgeCount")));
        }
        return result;
    }

    // Serving

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String[] parts = path.substring(1).split("/");
        String kind = path;
        String apiKey = null;
        if (parts.length == 4 && parts[0].equals("v2")) {
            kind = parts[2];
            apiKey = parts[3];
        } else if (parts.length == 4 && parts[0].equals("gr")) {
            kind = ROUTING_SUFFIXES.getOrDefault(parts[3], parts[3]);
            apiKey = parts[2];
        }
        requests.add(new Request(exchange.getRequestMethod(), kind, apiKey, query, body));
        try {
            Integer failure = failures.get(kind);
            if (failure != null) {
                failures.put(kind, failure % 1000 > 1 ? failure - 1 : null);
                send(exchange, failure / 1000, "{\"status\":\"failed\"}");
            } else {
                answer(exchange, kind, apiKey, query);
            }
        } catch (JSONException e) {
            send(exchange, 500, e.getMessage());
        }
    }

    private void answer(HttpExchange exchange, String kind, String apiKey, Map<String, String> query)
            throws IOException, JSONException {
        if (kind.equals("fc")) {
            String config = configs.get(apiKey);
            send(exchange, config == null ? 404 : 200, config == null ? "{}" : config);
        } else if (kind.equals("iam")) {
            JSONObject answer = new JSONObject().put("event_actions", new JSONArray(eventActions));
            send(exchange, 200, answer.putOpt("next_req_time", nextRequestTime).toString());
        } else if (kind.equals("i")) {
            send(exchange, 200, inbox(query).putOpt("next_req_time", nextRequestTime).toString());
        } else if (kind.startsWith("/pub/")) {
            String[] link = links.get(query.get("_ei_"));
            JSONObject answer = new JSONObject();
            if (kind.equals("/pub/acc")) {
                answer.put("_ei_", query.get("_ei_")).put("_ri_", query.get("_ri_")).put("max-age", 3600);
            }
            if (link != null) {
                answer.putOpt("mobileDeepLinkUrl", link[0]).putOpt("webLinkUrl", link[1]);
            }
            send(exchange, link == null ? 404 : 200, answer.toString());
        } else if (pages.containsKey(kind)) {
            send(exchange, 200, pages.get(kind));
        } else if (images.containsKey(kind)) {
            exchange.sendResponseHeaders(200, images.get(kind).length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(images.get(kind));
            }
        } else if (kind.startsWith("/")) {
            send(exchange, 404, "Not found");
        } else {
            send(exchange, 200, "{\"status\":\"ok\"}");
        }
    }

    /** The messages of the asking user (or, without one, of the device), changed after modifiedSince. */
    private JSONObject inbox(Map<String, String> query) throws JSONException {
        String userId = query.get("userID");
        String modifiedSince = query.get("modifiedSince");
        JSONArray result = new JSONArray();
        for (JSONObject message : messages) {
            boolean mine = userId == null || userId.isEmpty()
                    ? message.optString("user_id").isEmpty() && message.optString("device_id").equals(query.get("deviceId"))
                    : message.optString("user_id").equals(userId);
            if (mine && (modifiedSince == null || message.getString("sent_ts").compareTo(modifiedSince) > 0)) {
                result.put(message);
            }
        }
        return new JSONObject().put("messages", result);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return result;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }
}
