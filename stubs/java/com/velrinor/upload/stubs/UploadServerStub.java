package com.velrinor.upload.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the upload server, on the JDK's HTTP server on loopback. It keeps the documents
 * that each device sends per data type. POST /plm/upload?device=D&amp;type=T&amp;sync=S&amp;part=P
 * carries one message: {"docs":[...]}, or for type 50 the sync file's content. Every message,
 * full (sync 0) or delta, is written document by document: each written document gets a new
 * revision and overwrites the one held, and one marked _deleted is removed when its _rev
 * matches. The answer is {"plm_id":..., "results":[{"_id":..,"_rev":..} or
 * {"_id":..,"error":..}]}, where plm_id names the data that the server holds for the device.
 * GET /plm/list?device=D lists what it holds.
 */
public class UploadServerStub {

    private final HttpServer server;
    private final Map<String, Map<Integer, LinkedHashMap<String, JSONObject>>> store = new HashMap<>();
    private final Map<String, Integer> generation = new HashMap<>();

    public UploadServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/plm/upload", this::upload);
        server.createContext("/plm/list", this::list);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The devices that have sent anything. */
    public synchronized List<String> devices() {
        return new ArrayList<>(store.keySet());
    }

    /** The documents held for a device and data type, in the order they were first written. */
    public synchronized List<JSONObject> documents(String device, int type) {
        Map<Integer, LinkedHashMap<String, JSONObject>> types = store.get(device);
        if (types == null || !types.containsKey(type)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(types.get(type).values());
    }

    /** The PLM id that the server hands out for the data that it holds of a device. */
    public synchronized String plmId(String device) {
        return "plm-" + device + "-" + generation.getOrDefault(device, 0);
    }

    /** What the server holds: each device, each data type with its documents. */
    public synchronized String listing() {
        try {
            JSONObject all = new JSONObject();
            for (String device : store.keySet()) {
                JSONObject types = new JSONObject();
                for (Map.Entry<Integer, LinkedHashMap<String, JSONObject>> e : new TreeMap<>(store.get(device)).entrySet()) {
                    types.put(String.valueOf(e.getKey()), new JSONArray(e.getValue().values()));
                }
                all.put(device, types);
            }
            return all.toString(2);
        } catch (JSONException e) {
            return e.toString();
        }
    }

    private void list(HttpExchange exchange) throws IOException {
        String device = query(exchange).get("device");
        String body;
        synchronized (this) {
            try {
                JSONObject types = new JSONObject();
                Map<Integer, LinkedHashMap<String, JSONObject>> held = store.get(device);
                if (held != null) {
                    for (Map.Entry<Integer, LinkedHashMap<String, JSONObject>> e : held.entrySet()) {
                        types.put(String.valueOf(e.getKey()), new JSONArray(e.getValue().values()));
                    }
                }
                body = new JSONObject().put("plm_id", plmId(device)).put("types", types).toString();
            } catch (JSONException e) {
                body = null;
            }
        }
        answer(exchange, body == null ? 500 : 200, body == null ? "{}" : body);
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String device = q.get("device");
        String answer;
        try {
            int type = Integer.parseInt(q.get("type"));
            answer = write(device, type, body);
        } catch (JSONException | NumberFormatException | NullPointerException e) {
            answer(exchange, 400, "{\"error\":\"bad request\"}");
            return;
        }
        answer(exchange, 200, answer);
    }

    private synchronized String write(String device, int type, String body) throws JSONException {
        Map<Integer, LinkedHashMap<String, JSONObject>> types = store.computeIfAbsent(device, d -> new HashMap<>());
        LinkedHashMap<String, JSONObject> docs = types.computeIfAbsent(type, t -> new LinkedHashMap<>());
        JSONArray results = new JSONArray();
        if (type == 50) {
            docs.put("sync_file", new JSONObject().put("_id", "sync_file").put("content", body));
        } else {
            JSONArray sent = new JSONObject(body).getJSONArray("docs");
            for (int i = 0; i < sent.length(); i++) {
                JSONObject doc = sent.getJSONObject(i);
                String id = doc.getString("_id");
                JSONObject held = docs.get(id);
                String rev = doc.optString("_rev", "");
                JSONObject result = new JSONObject().put("_id", id);
                if (doc.optBoolean("_deleted")) {
                    if (held == null) {
                        result.put("error", "not_found");
                    } else if (!held.getString("_rev").equals(rev)) {
                        result.put("error", "conflict");
                    } else {
                        docs.remove(id);
                        result.put("_rev", rev).put("_deleted", true);
                    }
                } else if (held != null && !rev.isEmpty() && !held.getString("_rev").equals(rev)) {
                    result.put("error", "conflict");
                } else {
                    int number = held == null ? 1 : Integer.parseInt(held.getString("_rev").split("-")[0]) + 1;
                    String newRev = number + "-" + Integer.toHexString(doc.toString().hashCode());
                    doc.put("_rev", newRev);
                    docs.put(id, doc);
                    result.put("_rev", newRev);
                }
                results.put(result);
            }
        }
        generation.merge(device, 1, Integer::sum);
        return new JSONObject().put("plm_id", plmId(device)).put("results", results).toString();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
