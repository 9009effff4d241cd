/*
 * Stand-in for the shop's web server, used by the tests and the start command: serves the web
 * app's files from stubs/webapp, answers /up, stores posted offline sales and customers per
 * client_id and answers each item, and serves the device notification feed with a cursor.
 * Bound to 127.0.0.1 only.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShopServer {
    public static final int DEFAULT_PORT = 18380;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Map<String, String> TYPES = Map.of(
            "html", "text/html; charset=utf-8", "js", "text/javascript; charset=utf-8",
            "css", "text/css; charset=utf-8", "json", "application/json; charset=utf-8",
            "svg", "image/svg+xml; charset=utf-8", "png", "image/png", "ico", "image/x-icon",
            "woff2", "font/woff2", "webmanifest", "application/manifest+json; charset=utf-8");
    /** Paths answered with a 302 to another page (a moved page, and the site root). */
    private static final Map<String, String> REDIRECTS = Map.of("/m/old", "/login", "/", "/m/dashboard");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path root;
    private volatile int failStatus;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> rejects = new ConcurrentHashMap<>();
    private final List<String> log = new ArrayList<>();
    // Guarded by this: stored items, their server ids, and the feed.
    private final Map<String, String> sales = new LinkedHashMap<>(), customers = new LinkedHashMap<>();
    private final Map<String, Long> invoiceIds = new HashMap<>(), customerIds = new HashMap<>();
    private final List<JsonObject> feed = new ArrayList<>();
    private long nextInvoice = 1001, nextCustomer = 501;

    private ShopServer(int port) throws IOException {
        root = Paths.get(System.getProperty("stubs.webapp", "stubs/webapp")).toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "shop-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1:[port]; 0 picks a free port. */
    public static ShopServer start(int port) {
        try { return new ShopServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    /** Stops at once, so the server looks down; the port can be bound again right after. */
    public void stop() { http.stop(0); pool.shutdownNow(); }
    /** While non-zero, every request is answered with this status (an outage). */
    public void setFailStatus(int status) { failStatus = status; }
    public void addToken(String token) { tokens.add(token); }
    /** The next sale or customer carrying [clientId] is rejected with [code] (once). */
    public void rejectNext(String clientId, String code) { rejects.put(clientId, code); }
    public synchronized Map<String, String> sales() { return new LinkedHashMap<>(sales); }
    public synchronized Map<String, String> customers() { return new LinkedHashMap<>(customers); }
    public synchronized List<String> requestLog() { return new ArrayList<>(log); }

    /** Queues a feed item (a JSON object); its cursor is its position, and it gets that as id unless it has one. */
    public synchronized void queueNotification(String json) {
        JsonObject item = JsonParser.parseString(json).getAsJsonObject();
        if (!item.has("id")) item.addProperty("id", String.valueOf(feed.size() + 1));
        feed.add(item);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
            String method = ex.getRequestMethod();
            synchronized (this) { log.add(method + " " + ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query)); }
            byte[] in = ex.getRequestBody().readAllBytes();
            if (failStatus != 0) { send(ex, failStatus, "text/plain; charset=utf-8", "outage"); return; }
            String api = switch (path) {
                case "/offline/device/sync", "/offline/device/customers/sync" -> "POST";
                case "/notifications/device/feed" -> "GET";
                default -> null;
            };
            if (api != null && !api.equals(method)) { json(ex, 405, error("METHOD_NOT_ALLOWED", method)); return; }
            if (api != null && !authorized(ex)) { json(ex, 401, error("AUTH_REQUIRED", "invalid or missing bearer token")); return; }
            switch (path) {
                case "/up" -> json(ex, 200, "{\"ok\":true}");
                case "/offline/device/sync" -> items(ex, in, sales, invoiceIds, true);
                case "/offline/device/customers/sync" -> items(ex, in, customers, customerIds, false);
                case "/notifications/device/feed" -> feed(ex, query);
                default -> {
                    if (REDIRECTS.containsKey(path)) {
                        ex.getResponseHeaders().set("Location", REDIRECTS.get(path));
                        send(ex, 302, "text/plain; charset=utf-8", "moved");
                    } else if (!method.equals("GET")) {
                        send(ex, 405, "text/plain; charset=utf-8", "method not allowed");
                    } else {
                        file(ex, path);
                    }
                }
            }
        }
    }

    private boolean authorized(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") && tokens.contains(h.substring(7).trim());
    }

    /**
     * Sales: {device_id, schema_version, app_version, items:[{client_id, ...}]};
     * customers: {items:[{client_id, ...}]}. Answers {ok, data:{results:[...]}} with one result per item.
     */
    private void items(HttpExchange ex, byte[] in, Map<String, String> store, Map<String, Long> ids, boolean sale) throws IOException {
        JsonArray items;
        try {
            JsonElement body = JsonParser.parseString(new String(in, StandardCharsets.UTF_8));
            items = body.isJsonObject() && body.getAsJsonObject().get("items") instanceof JsonArray a ? a : null;
        } catch (RuntimeException e) { items = null; }
        if (items == null) { json(ex, 422, error("VALIDATION", "body must be a JSON object with an items array")); return; }
        String idField = sale ? "invoice_id" : "customer_id";
        JsonArray results = new JsonArray();
        synchronized (this) {
            for (JsonElement el : items) {
                JsonObject item = el.isJsonObject() ? el.getAsJsonObject() : null;
                JsonElement cidEl = item == null ? null : item.get("client_id");
                String cid = cidEl != null && cidEl.isJsonPrimitive() ? cidEl.getAsString() : "";
                JsonObject r = new JsonObject();
                r.addProperty("client_id", cid);
                String code = cid.isBlank() ? "MISSING_CLIENT_ID" : rejects.remove(cid);
                if (code != null) {
                    r.addProperty("status", "rejected");
                    r.addProperty("error_code", code);
                    r.addProperty("message", "rejected: " + code);
                } else if (store.containsKey(cid)) {
                    r.addProperty("status", sale ? "duplicate" : "exists");
                    r.addProperty(idField, ids.get(cid));
                } else {
                    long id = sale ? nextInvoice++ : nextCustomer++;
                    store.put(cid, GSON.toJson(item));
                    ids.put(cid, id);
                    r.addProperty("status", sale ? "accepted" : "created");
                    r.addProperty(idField, id);
                }
                if (sale && r.has("invoice_id")) r.addProperty("invoice_number", "INV-" + r.get("invoice_id").getAsLong());
                results.add(r);
            }
        }
        JsonObject data = new JsonObject();
        data.add("results", results);
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("data", data);
        json(ex, 200, GSON.toJson(out));
    }

    /** GET ?after=<cursor>: {items:[...after the cursor], cursor:"<last position>"} (cursor null while the feed is empty). */
    private void feed(HttpExchange ex, String query) throws IOException {
        String after = null;
        for (String kv : query == null ? new String[0] : query.split("&")) {
            if (kv.startsWith("after=")) after = java.net.URLDecoder.decode(kv.substring(6), StandardCharsets.UTF_8);
        }
        int from;
        try { from = after == null || after.isEmpty() ? 0 : Integer.parseInt(after); }
        catch (NumberFormatException e) { json(ex, 400, error("BAD_CURSOR", after)); return; }
        JsonObject out = new JsonObject();
        JsonArray items = new JsonArray();
        synchronized (this) {
            for (int i = Math.max(0, from); i < feed.size(); i++) items.add(feed.get(i).deepCopy());
            int last = Math.max(from, feed.size());
            out.add("items", items);
            out.addProperty("cursor", last == 0 ? null : String.valueOf(last));
        }
        json(ex, 200, GSON.toJson(out));
    }

    private void file(HttpExchange ex, String path) throws IOException {
        String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        for (String candidate : new String[] {p, p + ".html", (p.equals("/") ? "" : p) + "/index.html"}) {
            Path f = root.resolve(candidate.substring(1)).normalize();
            if (f.startsWith(root) && Files.isRegularFile(f)) {
                String name = f.getFileName().toString(), ext = name.substring(name.lastIndexOf('.') + 1);
                send(ex, 200, TYPES.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(f));
                return;
            }
        }
        send(ex, 404, "text/plain; charset=utf-8", "not found");
    }

    private static String error(String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("ok", false);
        e.addProperty("error_code", code);
        e.addProperty("message", message);
        return GSON.toJson(e);
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Start command: runs on [port] (default DEFAULT_PORT) accepting the given bearer tokens until killed. */
    public static void main(String[] args) throws InterruptedException {
        ShopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        for (int i = 1; i < args.length; i++) s.addToken(args[i]);
        System.out.println("shop server at " + s.baseUrl() + " serving " + s.root);
        Thread.currentThread().join();
    }
}
