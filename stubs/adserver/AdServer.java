/*
 * Stand-in for the ad server (an outside ad service that cannot be had here). It serves, from the
 * inventory in inventory.json and the files beside it: the ad list (paged, filtered by ad type),
 * ad app info by order id, event reports (kept and listable), and the image and apk files (with
 * Range). Run on 127.0.0.1 by the tests and the start command.
 */
package adserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class AdServer {
    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final File dir;
    private final JsonObject inventory;
    private final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private AdServer(File dir, int port) throws IOException {
        this.dir = dir;
        this.inventory = GSON.fromJson(new String(Files.readAllBytes(new File(dir, "inventory.json").toPath()),
                StandardCharsets.UTF_8), JsonObject.class);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/adList", ex -> reply(ex, adList(form(ex))));
        http.createContext("/adAppInfo", ex -> reply(ex, adAppInfo(form(ex))));
        http.createContext("/eventReport", ex -> {
            events.add(form(ex));
            reply(ex, result(0, null));
        });
        http.createContext("/events", ex -> reply(ex, GSON.toJson(events)));
        http.createContext("/files/", this::file);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) over the inventory in the given folder. */
    public static AdServer start(File dir, int port) throws IOException {
        return new AdServer(dir, port);
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String fileUrl(String name) {
        return base() + "/files/" + name;
    }

    public List<Map<String, String>> events() {
        return events;
    }

    public String md5(String name) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(dir, "files/" + name).toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public long size(String name) {
        return new File(dir, "files/" + name).length();
    }

    public void stop() {
        http.stop(0);
    }

    private String adList(Map<String, String> form) throws IOException {
        if (!knownApp(form)) {
            return result(1, null);
        }
        int type = Integer.parseInt(form.get("channelAdType"));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement e : inventory.getAsJsonArray("orders")) {
            JsonObject entry = e.getAsJsonObject();
            for (JsonElement t : entry.getAsJsonArray("types")) {
                if (t.getAsInt() == type) {
                    matching.add(entry);
                }
            }
        }
        int pageSize = form.containsKey("pageSize") ? Integer.parseInt(form.get("pageSize")) : 10;
        int pageNum = form.containsKey("pageNum") ? Integer.parseInt(form.get("pageNum")) : 1;
        JsonArray page = new JsonArray();
        for (int i = (pageNum - 1) * pageSize; i < Math.min(matching.size(), pageNum * pageSize); i++) {
            page.add(order(matching.get(i)));
        }
        JsonObject data = new JsonObject();
        data.addProperty("flowId", "flow-" + form.get("channelAdId") + "-" + type + "-" + pageNum);
        data.add("adOrderInfos", page);
        return result(0, data);
    }

    private String adAppInfo(Map<String, String> form) throws IOException {
        if (!knownApp(form)) {
            return result(1, null);
        }
        for (JsonElement e : inventory.getAsJsonArray("orders")) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.getAsJsonObject("order").get("adOrderId").getAsString().equals(form.get("adOrderId"))) {
                return result(0, order(entry));
            }
        }
        return result(404, null);
    }

    private boolean knownApp(Map<String, String> form) {
        for (JsonElement id : inventory.getAsJsonArray("appIds")) {
            if (id.getAsString().equals(form.get("channelAppId"))) {
                return true;
            }
        }
        return false;
    }

    /** The order with "files/..." turned into full URLs and the apk's url, md5 and size filled in. */
    private JsonObject order(JsonObject entry) throws IOException {
        JsonObject order = GSON.fromJson(entry.get("order").toString().replace("\"files/", "\"" + base() + "/files/"),
                JsonObject.class);
        if (entry.has("apk")) {
            String apk = entry.get("apk").getAsString();
            JsonObject app = order.getAsJsonObject("adAppInfo");
            app.addProperty("downloadUrl", fileUrl(apk));
            app.addProperty("md5", entry.has("md5") ? entry.get("md5").getAsString() : md5(apk));
            app.addProperty("size", size(apk));
        }
        return order;
    }

    private static String result(int code, JsonElement data) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("msg", code == 0 ? "ok" : "error " + code);
        if (data != null) {
            result.add("data", data);
        }
        return result.toString();
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String query = ex.getRequestURI().getRawQuery();
        String all = query == null ? body : query + "&" + body;
        for (String pair : all.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void file(HttpExchange ex) throws IOException {
        File file = new File(dir, "files/" + new File(ex.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        long length = file.length();
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (from >= length) {
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", format.format(new Date(file.lastModified())));
        ex.getResponseHeaders().set("Content-Type", file.getName().endsWith(".png") ? "image/png"
                : file.getName().endsWith(".html") ? "text/html" : "application/vnd.android.package-archive");
        ex.sendResponseHeaders(range != null ? 206 : 200, length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // the client went away mid-transfer (a paused download)
        }
    }

    /** Runs the stand-in on its own: java adserver.AdServer [port]. */
    public static void main(String[] args) throws IOException {
        AdServer server = start(new File("stubs/adserver"), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("ad server stand-in at " + server.base());
    }
}
