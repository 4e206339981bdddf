/*
 * Stand-in for the event's back office (the server behind services.BackOffice), and for the
 * outside services the app also calls: the Facebook Graph page feed, OpenWeatherMap and the
 * YouTube Data API v3 list calls. A small HTTP/1.1 server (JDK sockets + Gson) over an in-memory
 * store loaded from a JSON data file at start; writes change the store, so later reads see them.
 * Requests are routed by path only (the app keeps its own hosts and a setting rewrites the base).
 * The request line is read as sent, so the app's unencoded "|" and UTF-8 in URLs are accepted.
 *
 * Store conventions: a string "png:RRGGBB" is sent as a Base64 PNG of that colour, a string
 * "/files/<name>" as an absolute link to this server, and keys starting with "_" stay private
 * ("_updt" is the row's change time; "_ago" in the data file sets it to that many minutes ago).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

public class BackendServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=utf-8";
    private static final Function<JsonObject, JsonElement> SAME = r -> r;

    /** Plain content syncs: route, collection. */
    private static final String[] SYNCS = {
            "agenda/getupdatesanddeletes", "agenda", "point/getupdatesanddeletes", "points",
            "beacons/getupdatesanddeletes", "beacons", "publicity/getupdates", "publicity",
            "classificacoes/getupdatesanddeletestrials", "trials",
            "classificacoes/getupdatesanddeletescategoriesv2", "categories",
            "classificacoes/getupdatesanddeletesparticipants", "participants",
            "classificacoes/getupdatesanddeletesteams", "teams",
            "classificacoes/getupdatesanddeletesclassifications", "classifications",
            "classificacoes/getupdatesanddeletescountries", "countries"};

    /** Single items by id: route, collection, fields sent ("" = the whole row). */
    private static final String[] ITEMS = {
            "news/getnewsbyid", "news", "", "agenda/getagendabyid", "agenda", "",
            "eventinfo/geteventinfobyid", "infos", "", "file/getfilebyid", "files360", "",
            "point/getpointbyid", "points", "", "classificacoes/getimagestrialbyid", "trials", "ROW_ID,IMAGE,IMAGE_2",
            "classificacoes/getimageparticipantbyid", "participants", "ROW_ID,IMAGE",
            "classificacoes/getimageteambyid", "teams", "ROW_ID,IMAGE"};

    private final ServerSocket socket;
    private final ExecutorService executor;
    private final JsonObject store;
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private long clock;
    private boolean log;

    /** One answer: status, content type and body. */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private BackendServer(int port, File dataFile) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            store = new JsonParser().parse(in).getAsJsonObject();
        }
        clock = System.currentTimeMillis();
        for (Map.Entry<String, JsonElement> e : store.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            for (JsonElement r : e.getValue().getAsJsonArray()) {
                if (!r.isJsonObject()) continue;
                JsonObject row = r.getAsJsonObject();
                long ago = row.has("_ago") ? row.remove("_ago").getAsLong() : 0;
                row.addProperty("_updt", clock - ago * 60000L);
            }
        }
        for (Map.Entry<String, JsonElement> e : obj(store, "deleted").entrySet()) {
            for (JsonElement r : e.getValue().getAsJsonArray()) r.getAsJsonObject().addProperty("_updt", parseDate(str(r, "date")));
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        executor.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket c = socket.accept();
                    executor.execute(() -> serve(c));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public static BackendServer start(int port, File dataFile) throws IOException {
        return new BackendServer(port, dataFile);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        BackendServer s = start(args.length > 1 ? Integer.parseInt(args[1]) : 8080,
                new File(args.length > 0 ? args[0] : "stubs/backend/data.json"));
        s.log = true;
        System.out.println("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.port());
        Thread.currentThread().join(); // serves until killed
    }

    // ---------------------------------------------------------------- HTTP

    /** One request per connection: request line, headers, Content-Length body; answers "Connection: close". */
    private void serve(Socket c) {
        try (Socket s = c) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] line = readLine(in).split(" ");
            Map<String, String> h = new HashMap<>();
            for (String l; !(l = readLine(in)).isEmpty(); ) {
                int i = l.indexOf(':');
                if (i > 0) h.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
            }
            byte[] body = readN(in, num(h.get("content-length"), 0));
            String target = line.length > 1 ? line[1] : "/", path = target.split("\\?", 2)[0];
            List<String> seg = new ArrayList<>();
            for (String p : path.split("/")) if (!p.isEmpty()) seg.add(decode(p));
            Reply r;
            try {
                synchronized (this) {
                    r = route(line[0].toUpperCase(Locale.ROOT), seg, query(target.contains("?") ? target.split("\\?", 2)[1] : null),
                            new String(body, StandardCharsets.UTF_8), "http://" + h.getOrDefault("host", "127.0.0.1:" + port()),
                            h.get("authorization"));
                }
            } catch (Exception e) {
                r = error(500, String.valueOf(e));
            }
            if (log) System.err.println(line[0] + " " + target + " -> " + r.status);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + r.status + " " + (r.status < 300 ? "OK" : "Error"));
            if (r.type != null) head.append("\r\nContent-Type: ").append(r.type);
            head.append("\r\nContent-Length: ").append(r.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(r.body);
            out.flush();
        } catch (Exception e) {
            // a broken or empty connection: nothing to answer
        }
    }

    /** A header line; its bytes are taken as UTF-8, so a raw "Bragança" arrives whole. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch; (ch = in.read()) != '\n'; ) {
            if (ch < 0) throw new IOException("end of stream");
            if (ch != '\r') b.write(ch);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readN(InputStream in, int length) throws IOException {
        byte[] b = new byte[length];
        for (int n = 0, r; n < length; n += r) if ((r = in.read(b, n, length - n)) < 0) throw new IOException("end of stream");
        return b;
    }

    /** Query keys are lower-cased. */
    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (!p.isEmpty()) m.put(decode(i < 0 ? p : p.substring(0, i)).toLowerCase(Locale.ROOT), decode(i < 0 ? "" : p.substring(i + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private Reply json(int status, JsonElement e, String base) {
        return new Reply(status, JSON, GSON.toJson(render(e, base)).getBytes(StandardCharsets.UTF_8));
    }

    private Reply json(JsonElement e, String base) {
        return json(200, e, base);
    }

    private static Reply error(int status, String message) {
        return new Reply(status, JSON, GSON.toJson(jo("Message", message)).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply empty() {
        return new Reply(200, null, new byte[0]);
    }

    /** Copies e for sending: private keys dropped, "png:" colours and "/files/" links expanded. */
    private JsonElement render(JsonElement e, String base) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                if (!m.getKey().startsWith("_")) o.add(m.getKey(), render(m.getValue(), base));
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(render(x, base));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (s.startsWith("png:")) return new JsonPrimitive(Base64.getEncoder().encodeToString(png(s.substring(4), 32)));
            if (s.startsWith("/files/")) return new JsonPrimitive(base + s);
        }
        return e;
    }

    private static byte[] png(String hex, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode("#" + hex.replace("#", "")).getRGB();
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- JSON and store helpers

    /** An object from key, value pairs; values may be JsonElements, strings, numbers, booleans or null. */
    private static JsonObject jo(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    /** The named fields of r, JSON null where absent. */
    private static JsonObject pick(JsonObject r, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.add(k, r != null && r.has(k) ? r.get(k) : JsonNull.INSTANCE);
        return o;
    }

    private static JsonObject obj(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    private JsonArray rows(String name) {
        if (!store.has(name) || !store.get(name).isJsonArray()) store.add(name, new JsonArray());
        return store.getAsJsonArray(name);
    }

    private static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    private static String str(JsonElement o, String key) {
        if (o == null || !o.isJsonObject() || !o.getAsJsonObject().has(key) || o.getAsJsonObject().get(key).isJsonNull()) return null;
        JsonElement e = o.getAsJsonObject().get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(String s, int dflt) {
        try {
            return (int) Double.parseDouble(s);
        } catch (Exception e) {
            return dflt;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.isEmpty() || s.equals("null");
    }

    private List<JsonObject> filter(String coll, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : rows(coll)) if (p.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        return out;
    }

    private static JsonArray array(List<JsonObject> rows, Function<JsonObject, JsonElement> view) {
        JsonArray a = new JsonArray();
        for (JsonObject r : rows) a.add(view.apply(r));
        return a;
    }

    private JsonObject find(String coll, String key, String value) {
        List<JsonObject> l = filter(coll, r -> value != null && value.equalsIgnoreCase(str(r, key)));
        return l.isEmpty() ? null : l.get(0);
    }

    private JsonObject byId(String coll, String id) {
        return find(coll, "ROW_ID", id);
    }

    /** A change time after every date already handed out, so a later sync never misses it. */
    private long tick() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    private static long stamp(JsonObject r) {
        return r.has("_updt") ? r.get("_updt").getAsLong() : 0;
    }

    private JsonObject touch(JsonObject row) {
        row.addProperty("_updt", tick());
        return row;
    }

    private JsonObject insert(String coll, JsonObject row) {
        int max = 0; // ids of deleted rows are not given again
        for (JsonElement r : rows(coll)) max = Math.max(max, num(str(r, "ROW_ID"), 0));
        for (JsonElement r : arr(obj(store, "deleted"), coll)) max = Math.max(max, num(str(r, "ROW_ID"), 0));
        if (!row.has("ROW_ID")) row.addProperty("ROW_ID", max + 1);
        rows(coll).add(row);
        return touch(row);
    }

    private boolean remove(String coll, JsonObject row) {
        for (Iterator<JsonElement> it = rows(coll).iterator(); it.hasNext(); ) {
            if (it.next() != row) continue;
            it.remove();
            arr(obj(store, "deleted"), coll).add(touch(row.deepCopy()));
            return true;
        }
        return false;
    }

    private static boolean forEvent(JsonObject row, String event) {
        String e = str(row, "EVENT_ID");
        return e == null || event == null || e.equals(event);
    }

    private static JsonObject parse(String body) {
        JsonElement e = body == null || body.trim().isEmpty() ? null : new JsonParser().parse(body);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    // ---------------------------------------------------------------- dates (UTC)

    private static String fmt(String pattern, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static String day(long millis) {
        return fmt("yyyy-MM-dd'T'HH:mm:ss", millis);
    }

    /** Reads the app's date forms ("…T…[.SSS][Z]", "… HH:mm:ss", "yyyy-MM-dd") as UTC; anything else is 0. */
    private static long parseDate(String s) {
        if (blank(s)) return 0;
        s = s.trim().replace(' ', 'T');
        if (s.endsWith("Z")) s = s.substring(0, s.length() - 1);
        long millis = 0;
        if (s.indexOf('.') > 0) {
            millis = num((s.substring(s.indexOf('.') + 1) + "000").substring(0, 3), 0);
            s = s.substring(0, s.indexOf('.'));
        }
        for (String p : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"}) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                if (s.length() == p.replace("'", "").length()) return f.parse(s).getTime() + millis;
            } catch (Exception ignored) {
                // try the next form
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- routing

    private Reply route(String method, List<String> s, Map<String, String> q, String body, String base, String auth) {
        String first = s.isEmpty() ? "" : s.get(0).toLowerCase(Locale.ROOT);
        switch (first) {
            case "":
                return error(404, "Not found");
            case "token":
                return method.equals("POST") ? token(base) : error(405, "The requested resource does not support http method '" + method + "'.");
            case "files":
                return s.size() == 2 ? file(s.get(1)) : error(404, "Not found");
            case "admin":
                return admin(method, s, body, base);
            case "api":
                if (!authorised(auth)) return error(401, "Authorization has been denied for this request.");
                if (s.size() < 3) return error(404, "No HTTP resource was found that matches the request URI.");
                String id = s.size() > 3 ? s.get(3) : null;
                return api((s.get(1) + "/" + s.get(2)).toLowerCase(Locale.ROOT), id, q.getOrDefault("event_id", q.getOrDefault("eventid", id)),
                        q, parse(body), base);
            case "youtube":
                return youtube(s, q, base);
            case "data":
                return weather(s, q, base);
            default:
                return graph(s, q, base);
        }
    }

    // ---------------------------------------------------------------- token

    private Reply token(String base) {
        long seconds = store.has("tokenSeconds") ? store.get("tokenSeconds").getAsLong() : 1800, now = System.currentTimeMillis();
        String tok = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        // The app keeps a token for 30 minutes from when it arrives; a minute of grace covers
        // the time the answer takes to get there.
        tokens.put(tok, now + (seconds + 60) * 1000L);
        return json(jo("access_token", tok), base);
    }

    private boolean authorised(String header) {
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return false;
        Long until = tokens.get(header.substring(7).trim());
        return until != null && until >= System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- back office (/api/…)

    private Reply api(String route, String id, String ev, Map<String, String> q, JsonObject b, String base) {
        for (int i = 0; i < SYNCS.length; i += 2) if (SYNCS[i].equals(route)) return sync(SYNCS[i + 1], q, ev, r -> true, SAME, base);
        for (int i = 0; i < ITEMS.length; i += 3) {
            if (!ITEMS[i].equals(route)) continue;
            JsonObject r = byId(ITEMS[i + 1], id);
            return r == null ? error(404, "Item not found") : json(ITEMS[i + 2].isEmpty() ? r : pick(r, ITEMS[i + 2].split(",")), base);
        }
        switch (route) {
            case "news/getupdatesanddeletes":
                return sync("news", q, ev, r -> true, r -> without(r, "IMAGES"), base);
            case "eventinfo/getupdatesanddeletes": {
                boolean thumbs = "true".equalsIgnoreCase(q.get("thumbnailsonly"));
                return sync("infos", q, ev, theme(q.get("category")), r -> thumbs ? with(r, "IMAGES", "") : r, base);
            }
            case "eventinfo/getupdatesanddeletesgallery":
                return sync("infos", q, ev, theme(q.get("category")).and(r -> !blank(str(r, "IMAGES"))), SAME, base);
            case "eventinfo/getupdatesanddeletessubcategory": {
                String cat = String.valueOf(q.get("category"));
                while (cat.endsWith("SUBCATS")) cat = cat.substring(0, cat.length() - 7);
                return sync("subcategories", q, ev, theme(cat), r -> jo("subcat", r), base);
            }
            case "file/getfilebytheme":
                return sync("files360", q, ev, r -> q.get("theme") == null || q.get("theme").equals(str(r, "THEME")), r -> without(r, "FILE"), base);
            case "eventinfo/geteventinfobypageandtheme":
                return json(page(array(filter("infos", theme(q.get("theme")).and(r -> forEvent(r, ev))), SAME), q), base);
            case "backgrounds/getbackground": {
                JsonObject r = byId("backgrounds", id);
                return r == null ? error(404, "Background not found") : json(jo("id_image", r.get("ROW_ID"), "image", r.get("IMAGE")), base);
            }
            case "param/getparamsbyevent":
                return json(array(filter("params", r -> forEvent(r, ev)), SAME), base);
            case "param/getparambyid":
                return json(array(filter("params", r -> forEvent(r, ev) && str(r, "PARAM_ID").equals(q.get("paramid"))), SAME), base);
            case "feed/feedbyevent":
                return timeline(ev, q, base);
            case "code/postcode": {
                if (blank(str(b, "CODE"))) return error(400, "CODE is required");
                code(b, "CODE", "USER_ID", "PLATFORM");
                return empty();
            }
            case "code/getcodesbyuser":
                return json(array(filter("codes", r -> String.valueOf(id).equals(str(r, "USER_ID"))
                        && (q.get("platform") == null || q.get("platform").equalsIgnoreCase(str(r, "PLATFORM")))), SAME), base);
            case "publicity/countclicksandimpressions": {
                int prints = 0, clicks = 0;
                for (JsonElement e : arr(b, "ADDS")) {
                    JsonObject p = byId("publicity", str(e, "ROW_ID"));
                    int pr = num(str(e, "PRINTS"), 0), cl = num(str(e, "CLICKS"), 0);
                    if (p == null) continue;
                    // counters are not content: the row's change time stays, so no sync re-sends it
                    p.addProperty("PRINTS", num(str(p, "PRINTS"), 0) + pr);
                    p.addProperty("CLICKS", num(str(p, "CLICKS"), 0) + cl);
                    prints += pr;
                    clicks += cl;
                }
                return json(jo("PRINTS", prints, "CLICKS", clicks), base);
            }
            case "eventinfo/postanswer":
            case "eventinfo/posttestimony": {
                boolean answer = route.endsWith("postanswer");
                if (blank(str(b, answer ? "answer" : "testimony")) || (answer && blank(str(b, "question_id")))) return error(400, "The request is invalid.");
                b.addProperty("CATEGORY", q.get("category"));
                return json(pick(insert(answer ? "answers" : "testimonies", b), "ROW_ID"), base);
            }
            case "eventinfo/postinfo": {
                if (blank(str(b, "Title"))) return error(400, "Title is required");
                insert("postedInfos", b);
                return empty();
            }
            case "file/postimage":
                return blank(str(b, "image")) ? error(400, "image is required") : json(jo("image", upload("user" + q.get("name"), str(b, "image"))), base);
            default:
                return route.startsWith("feed/") ? feed(route, ev, q, b, base) : users(route, id, ev, q, b, base);
        }
    }

    /** The device code row for b's CODE (new, or touched), with b's values of those keys. */
    private JsonObject code(JsonObject b, String... keys) {
        JsonObject c = find("codes", "CODE", str(b, "CODE"));
        c = c == null ? insert("codes", new JsonObject()) : touch(c);
        for (String k : keys) if (b.has(k)) c.add(k, b.get(k));
        return c;
    }

    private static Predicate<JsonObject> theme(String category) {
        return r -> category == null || category.equalsIgnoreCase(str(r, "THEME"));
    }

    private static JsonObject without(JsonObject r, String key) {
        JsonObject o = r.deepCopy();
        o.remove(key);
        return o;
    }

    private static JsonObject with(JsonObject r, String key, String value) {
        JsonObject o = r.deepCopy();
        o.addProperty(key, value);
        return o;
    }

    /** Slices a by the "page" (from 0) and "records" query values; all of it without "records". */
    private static JsonArray page(JsonArray a, Map<String, String> q) {
        if (!q.containsKey("records")) return a;
        int records = num(q.get("records"), 20), from = Math.max(0, num(q.get("page"), 0) * records);
        JsonArray out = new JsonArray();
        for (int i = from; i < a.size() && i < from + records; i++) out.add(a.get(i));
        return out;
    }

    /** Rows changed after "date" (paged by "page"/"records") and ids removed after it. */
    private Reply sync(String coll, Map<String, String> q, String ev, Predicate<JsonObject> p, Function<JsonObject, JsonElement> view, String base) {
        long since = parseDate(q.get("date"));
        Predicate<JsonObject> keep = p.and(r -> forEvent(r, ev) && stamp(r) > since);
        List<JsonObject> changed = filter(coll, keep);
        changed.sort((a, b) -> {
            int x = num(str(a, "ROW_ID"), Integer.MIN_VALUE), y = num(str(b, "ROW_ID"), Integer.MIN_VALUE);
            return x != y ? Integer.compare(x, y) : String.valueOf(str(a, "ROW_ID")).compareTo(String.valueOf(str(b, "ROW_ID")));
        });
        JsonArray updates = new JsonArray(), deletes = new JsonArray();
        for (JsonElement e : page(array(changed, SAME), q)) updates.add(view.apply(e.getAsJsonObject()));
        for (JsonElement e : arr(obj(store, "deleted"), coll)) {
            if (!keep.test(e.getAsJsonObject())) continue;
            JsonObject d = jo("DELETED_ROW_ID", e.getAsJsonObject().get("ROW_ID"));
            for (String k : new String[]{"UUID", "MINOR", "MAJOR"}) if (str(e, k) != null) d.addProperty(k, str(e, k));
            deletes.add(d);
        }
        long now = System.currentTimeMillis();
        clock = Math.max(clock, now);
        return json(jo("updates", updates, "deletes", deletes, "date", fmt("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", now)), base);
    }

    /** Feed/FeedByEvent: news, agenda, infos and points changed after "date", newest first, numbered by row_num. */
    private Reply timeline(String ev, Map<String, String> q, String base) {
        long since = parseDate(q.get("date"));
        List<JsonObject> items = new ArrayList<>();
        String[][] kinds = {{"news", "News"}, {"agenda", "Calendar"}, {"infos", "Info"}, {"points", "Map"}};
        for (String[] k : kinds) {
            for (JsonObject r : filter(k[0], r -> forEvent(r, ev) && stamp(r) > since)) {
                String data = String.valueOf(str(r, "DATA"));
                JsonObject o = jo("row_id", r.get("ROW_ID"), "event_id", ev, "type", k[1], "language_id", "pt", "tag", r.get("TAG"),
                        "last_updt", fmt("yyyy-MM-dd'T'HH:mm:ss.SSS", stamp(r)), "_updt", stamp(r),
                        "title", r.get("TITLE"), "description", r.get("TEXT_DESCRIPTION"), "url", r.get("URL"), "images", r.get("IMAGES_MINI"));
                if (k[1].equals("News")) o.add("news_sub_title", r.get("SUB_TITLE"));
                if (k[1].equals("Calendar")) {
                    for (Map.Entry<String, JsonElement> e : jo("url", r.get("LINK"), "images", r.get("IMAGE_THUMB"),
                            "agenda_data", data.length() >= 10 ? data.substring(0, 10) : data, "agenda_horario", data.length() >= 16 ? data.substring(11, 16) : "",
                            "agenda_map_local", r.get("LOCAL"), "agenda_map_description_3", r.get("DESCRIPTION_2")).entrySet()) o.add(e.getKey(), e.getValue());
                }
                if (k[1].equals("Info")) {
                    o.add("info_theme", r.get("THEME"));
                    for (int i = 1; i <= 4; i++) o.add("info_option_" + i, r.get("OPTION_" + i));
                }
                if (k[1].equals("Map")) {
                    for (Map.Entry<String, JsonElement> e : jo("title", r.get("NOME"), "description", r.get("DESCRIPTION"), "url", r.get("LINK"),
                            "images", r.get("IMAGE_THUMB"), "map_nome", r.get("NOME"), "agenda_map_local", r.get("LOCATION"),
                            "agenda_map_description_3", r.get("DESCRIPTION_3"), "map_description_4", r.get("DESCRIPTION_4")).entrySet()) o.add(e.getKey(), e.getValue());
                }
                items.add(o);
            }
        }
        items.sort((a, b) -> Long.compare(stamp(b), stamp(a)));
        int last = num(q.get("last"), 0), records = num(q.get("records"), 20);
        JsonArray out = new JsonArray();
        for (int i = last; i < items.size() && out.size() < records; i++) {
            items.get(i).addProperty("row_num", i + 1);
            out.add(items.get(i));
        }
        return json(out, base);
    }

    // ---------------------------------------------------------------- users, friends, positions

    private JsonObject user(String id) {
        return byId("users", id);
    }

    private static JsonObject userView(JsonObject u) {
        return pick(u, "ROW_ID", "NAME", "EMAIL", "TRACED", "PICTURE", "FRONTAL", "X_VARCHAR_1", "X_VARCHAR_2", "X_VARCHAR_3", "EVENT_ID");
    }

    private JsonObject newUser(JsonObject b, String pass) {
        JsonObject u = pick(b, "NAME", "EMAIL", "EVENT_ID", "PICTURE", "FRONTAL", "X_VARCHAR_1", "X_VARCHAR_2", "X_VARCHAR_3");
        u.addProperty("PASS", pass);
        u.addProperty("TRACED", num(str(b, "TRACED"), 2));
        return insert("users", u);
    }

    private static String relative(String url, String base) {
        return url != null && url.startsWith(base + "/files/") ? url.substring(base.length()) : url;
    }

    private JsonObject lastCoordinate(String userId) {
        JsonObject best = null;
        for (JsonObject c : filter("coordinates", r -> String.valueOf(userId).equals(str(r, "USERS_ID")))) if (best == null || stamp(c) >= stamp(best)) best = c;
        return best;
    }

    /** A user's last position; FLAG 1 while sharing (TRACED 0) and seen in the last activeMinutes. */
    private JsonObject position(JsonObject u, JsonObject c) {
        int minutes = store.has("activeMinutes") ? store.get("activeMinutes").getAsInt() : 60;
        boolean active = num(str(u, "TRACED"), 2) == 0 && System.currentTimeMillis() - stamp(c) <= minutes * 60000L;
        return jo("USERNAME", u.get("NAME"), "LATITUDE", c.get("LATITUDE"), "LONGITUDE", c.get("LONGITUDE"),
                "LAST_UPDT", day(stamp(c)), "FLAG", active ? 1 : 0);
    }

    private Reply users(String route, String id, String ev, Map<String, String> q, JsonObject b, String base) {
        Predicate<JsonObject> shown = r -> forEvent(r, ev) && num(str(r, "TRACED"), 2) == 0;
        switch (route) {
            case "user/loginuser": {
                JsonObject u = find("users", "EMAIL", str(b, "EMAIL"));
                boolean ok = u != null && !blank(str(u, "PASS")) && str(u, "PASS").equals(str(b, "PASSWORD"));
                return ok ? json(userView(u), base) : error(400, "Invalid email or password");
            }
            case "user/getuserbyregister":
                if (blank(str(b, "EMAIL"))) return error(400, "EMAIL is required");
                if (find("users", "EMAIL", str(b, "EMAIL")) != null) return error(400, "Email already exist");
                return json(userView(newUser(b, str(b, "PASS"))), base);
            case "user/postuser":
            case "user/postusersn": {
                if (blank(str(b, "EMAIL"))) return error(400, "EMAIL is required");
                JsonObject u = find("users", "EMAIL", str(b, "EMAIL"));
                if (u == null) u = newUser(b, null);
                else if (!blank(str(b, "PICTURE"))) touch(u).add("PICTURE", b.get("PICTURE"));
                if (!blank(str(b, "CODE"))) code(b, "CODE", "PLATFORM").add("USER_ID", u.get("ROW_ID"));
                return json(userView(u), base);
            }
            case "user/putuserv2": {
                JsonObject u = user(id), other = find("users", "EMAIL", str(b, "EMAIL"));
                if (u == null) return error(404, "User not found");
                if (other != null && other != u) return error(400, "Email already exist");
                for (String k : new String[]{"NAME", "EMAIL", "TRACED", "X_VARCHAR_1", "X_VARCHAR_2", "X_VARCHAR_3"}) if (b.has(k)) u.add(k, b.get(k));
                if (b.has("PICTURE")) u.addProperty("PICTURE", relative(str(b, "PICTURE"), base));
                touch(u);
                return empty();
            }
            case "user/changepassword": {
                JsonObject u = user(str(b, "userId"));
                if (u == null || blank(str(b, "pass"))) return error(u == null ? 404 : 400, u == null ? "User not found" : "pass is required");
                touch(u).add("PASS", b.get("pass"));
                return json(userView(u), base);
            }
            case "user/getuserbyidv2":
            case "user/getuserbyemail":
            case "user/gettraceuser": {
                JsonObject u = route.endsWith("email") ? find("users", "EMAIL", q.get("email")) : user(id);
                if (u == null) return error(404, "User not found");
                return json(route.endsWith("traceuser") ? jo("result", num(str(u, "TRACED"), 2)) : userView(u), base);
            }
            case "user/getpublicusersv2":
                return json(array(filter("users", shown), BackendServer::userView), base);
            case "user/getpublicuserscoordsv2": {
                JsonArray a = new JsonArray();
                for (JsonObject u : filter("users", shown)) {
                    JsonObject c = lastCoordinate(str(u, "ROW_ID")), o = c == null ? null : position(u, c);
                    if (o == null) continue;
                    o.add("ROW_ID", u.get("ROW_ID"));
                    o.add("PICTURE", u.get("PICTURE"));
                    a.add(o);
                }
                return json(a, base);
            }
            case "user/getuseretlpage":
                return json(page(array(filter("users", r -> forEvent(r, ev)), BackendServer::userView), q), base);
            case "user/getuseretlident":
                return json(array(filter("users", r -> forEvent(r, ev) && String.valueOf(q.get("valor"))
                        .equalsIgnoreCase(str(r, String.valueOf(q.get("parameter")).toUpperCase(Locale.ROOT)))), BackendServer::userView), base);
            case "statistic/getstatistics": {
                Map<String, Integer> count = new HashMap<>();
                List<JsonObject> all = filter("users", r -> forEvent(r, ev));
                for (JsonObject u : all) count.merge(blank(str(u, "DISTRICT")) ? "Outro" : str(u, "DISTRICT"), 1, Integer::sum);
                List<String> names = new ArrayList<>(count.keySet());
                Collections.sort(names);
                JsonArray a = new JsonArray();
                for (String d : names) a.add(jo("DISTRICT", d, "PERCENTAGE", Math.round(count.get(d) * 1000.0 / all.size()) / 10.0));
                return json(a, base);
            }
            case "time/posttime": {
                if (!b.has("LATITUDE") || !b.has("LONGITUDE")) return error(400, "LATITUDE and LONGITUDE are required");
                JsonObject c = insert("coordinates", pick(b, "USERS_ID", "LATITUDE", "LONGITUDE"));
                return json(jo("ROW_ID", c.get("ROW_ID"), "LAST_UPDT", day(stamp(c))), base);
            }
            case "friend/putfriends": {
                if (user(id) == null) return error(404, "User not found");
                for (JsonElement e : arr(b, "friends")) {
                    String fid = str(e, "friend_id");
                    List<JsonObject> l = filter("friends", r -> id.equals(str(r, "OWNER_ID")) && String.valueOf(fid).equals(str(r, "FRIEND_ID")));
                    JsonObject row = l.isEmpty() ? insert("friends", jo("OWNER_ID", num(id, -1), "FRIEND_ID", num(fid, -1))) : touch(l.get(0));
                    row.addProperty("PICTURE", str(e, "PICTURE") == null ? "null" : relative(str(e, "PICTURE"), base));
                    row.addProperty("COLOUR", str(e, "colour") == null ? "null" : str(e, "colour"));
                }
                return json(jo("OWNER_ID", num(id, -1), "friends", arr(b, "friends").size()), base);
            }
            case "friend/getfriendsv2":
            case "friend/getfriendswithcoordv2": {
                JsonArray a = new JsonArray();
                for (JsonObject f : filter("friends", r -> String.valueOf(id).equals(str(r, "OWNER_ID")))) {
                    JsonObject u = user(str(f, "FRIEND_ID")), c = u == null ? null : lastCoordinate(str(u, "ROW_ID"));
                    if (u == null || (c == null && route.endsWith("coordv2"))) continue;
                    JsonObject o = c != null ? position(u, c) : jo("USERNAME", u.get("NAME"));
                    o.add("FRIEND_ID", f.get("FRIEND_ID"));
                    o.addProperty("PICTURE", !blank(str(u, "PICTURE")) ? str(u, "PICTURE") : String.valueOf(str(f, "PICTURE")));
                    o.addProperty("COLOUR", String.valueOf(str(f, "COLOUR")));
                    a.add(o);
                }
                return json(a, base);
            }
            default:
                return error(404, "No HTTP resource was found that matches the request URI '" + route + "'.");
        }
    }

    // ---------------------------------------------------------------- social wall

    /** Saves Base64 image data under a new name and gives its /files/ path. */
    private String upload(String prefix, String b64) {
        byte[] data = Base64.getMimeDecoder().decode(b64);
        String name = prefix + "_" + (uploads.size() + 1) + (data.length > 3 && (data[0] & 0xff) == 0x89 ? ".png" : ".jpg");
        uploads.put(name, data);
        return "/files/" + name;
    }

    private JsonObject postView(JsonObject p, String viewer) {
        JsonObject u = user(str(p, "user_id"));
        JsonArray likes = arr(p, "likes"), comments = new JsonArray();
        for (JsonElement c : arr(p, "comments")) {
            JsonObject cu = user(str(c, "user_id"));
            comments.add(jo("user_id", c.getAsJsonObject().get("user_id"), "user_name", str(cu, "NAME"), "user_photo", str(cu, "PICTURE"),
                    "text", str(c, "text"), "created", str(c, "created")));
        }
        return jo("post_id", p.get("ROW_ID"), "user_id", p.get("user_id"), "user_name", str(u, "NAME"), "user_photo", str(u, "PICTURE"),
                "text", str(p, "text"), "photo", str(p, "photo"), "created", str(p, "created"), "likes", likes.size(),
                "liked", viewer != null && likes.contains(new JsonPrimitive(num(viewer, -1))), "comments", comments);
    }

    private Reply feed(String route, String ev, Map<String, String> q, JsonObject b, String base) {
        String viewer = q.get("user_id");
        JsonObject p = byId("feed", q.get("post_id"));
        switch (route) {
            case "feed/getfeed":
            case "feed/getfeedfromuser": {
                boolean mine = route.endsWith("fromuser"), approved = "true".equalsIgnoreCase(q.get("aproved"));
                List<JsonObject> posts = filter("feed", r -> forEvent(r, ev) && (mine ? String.valueOf(viewer).equals(str(r, "user_id"))
                        : !approved || "true".equals(str(r, "approved"))));
                posts.sort((x, y) -> Long.compare(parseDate(str(y, "created")), parseDate(str(x, "created"))));
                return json(array(posts, r -> postView(r, viewer)), base);
            }
            case "feed/postfeedpost": {
                if (blank(str(b, "text"))) return error(400, "text is required");
                p = insert("feed", jo("user_id", num(str(b, "user_id"), -1), "EVENT_ID", ev, "text", b.get("text"), "photo", null,
                        "created", day(tick()), "approved", true, "likes", new JsonArray(), "comments", new JsonArray()));
                if (!blank(str(b, "photo"))) p.addProperty("photo", upload("post" + str(p, "ROW_ID"), str(b, "photo")));
                return empty();
            }
            default:
                if (p == null) return error(404, "Post not found");
        }
        switch (route) {
            case "feed/editfeedpost":
            case "feed/deletefeedpost":
                if (viewer == null || !viewer.equals(str(p, "user_id"))) return error(403, "Only the author can change this post");
                if (route.endsWith("deletefeedpost")) return remove("feed", p) ? empty() : error(404, "Post not found");
                if (!blank(str(b, "text"))) p.add("text", b.get("text"));
                if (!blank(str(b, "photo"))) p.addProperty("photo", upload("post" + str(p, "ROW_ID"), str(b, "photo")));
                touch(p);
                return empty();
            case "feed/postfeedlike":
            case "feed/postfeeddislike": {
                if (user(viewer) == null) return error(400, "Unknown user");
                JsonPrimitive who = new JsonPrimitive(num(viewer, -1));
                arr(p, "likes").remove(who);
                if (route.endsWith("postfeedlike")) arr(p, "likes").add(who);
                touch(p);
                return empty();
            }
            case "feed/postfeedcomment":
                if (blank(str(b, "text"))) return error(400, "text is required");
                arr(p, "comments").add(jo("user_id", num(str(b, "user_id"), -1), "text", b.get("text"), "created", day(tick())));
                touch(p);
                return empty();
            default:
                return error(404, "No HTTP resource was found that matches the request URI '" + route + "'.");
        }
    }

    // ---------------------------------------------------------------- files and admin

    private Reply file(String name) {
        byte[] data = uploads.get(name);
        if (data != null) return new Reply(200, name.endsWith(".png") ? "image/png" : "image/jpeg", data);
        // Any other name is a solid square whose colour comes from the name.
        return new Reply(200, "image/png", png(String.format("%06x", name.hashCode() & 0xffffff), 64));
    }

    /** GET /admin/<collection>, POST /admin/<collection> (upsert by ROW_ID), DELETE /admin/<collection>/<id>. */
    private Reply admin(String method, List<String> s, String body, String base) {
        String coll = s.size() > 1 ? s.get(1) : "";
        if (method.equals("GET")) return json(store.has(coll) ? store.get(coll) : new JsonArray(), base);
        if (method.equals("DELETE")) {
            JsonObject r = s.size() == 3 ? byId(coll, s.get(2)) : null;
            return r != null && remove(coll, r) ? empty() : error(404, "Item not found");
        }
        if (!method.equals("POST")) return error(405, "Method not allowed");
        JsonObject row = parse(body), old = byId(coll, str(row, "ROW_ID"));
        if (old == null) return json(insert(coll, row), base);
        for (Map.Entry<String, JsonElement> e : row.entrySet()) old.add(e.getKey(), e.getValue());
        return json(touch(old), base);
    }

    // ---------------------------------------------------------------- Facebook Graph API

    private static long fbTime(JsonObject post) {
        return parseDate(String.valueOf(str(post, "created_time")).replaceAll("[+-]\\d{4}$", ""));
    }

    /** /<page name>/feed, /<page name>/picture (redirect=false) and /<object id> (its source). */
    private Reply graph(List<String> s, Map<String, String> q, String base) {
        // Graph calls ignore "access_token" and "fields". The Graph API requires a token and sends
        // only the requested fields. Here a page is matched by its "username", case-insensitively,
        // and the whole stored post is sent.
        JsonObject page = null; // the last page of that name, so one a test adds wins
        for (JsonObject p : filter("facebook", r -> s.get(0).equalsIgnoreCase(str(r, "username")))) page = p;
        String edge = s.size() == 2 && page != null ? s.get(1) : "";
        // "picture" is always answered as with redirect=false, and the data holds only "url". The
        // Graph API by default redirects to the image itself, and with redirect=false it also
        // sends is_silhouette, height and width.
        if (edge.equals("picture")) return json(jo("data", jo("url", page.get("picture"))), base);
        if (edge.equals("feed")) {
            long since = q.containsKey("since") ? num(q.get("since"), 0) * 1000L : -1;
            List<JsonObject> posts = new ArrayList<>();
            for (JsonElement e : arr(page, "posts")) if (fbTime(e.getAsJsonObject()) > since) posts.add(e.getAsJsonObject());
            posts.sort((x, y) -> Long.compare(fbTime(y), fbTime(x)));
            int limit = num(q.get("limit"), 25), offset = num(q.get("offset"), 0);
            JsonArray data = new JsonArray();
            for (int i = offset; i < posts.size() && i < offset + limit; i++) {
                data.add(with(posts.get(i), "id", str(page, "id") + "_" + str(posts.get(i), "id")));
                data.get(data.size() - 1).getAsJsonObject().add("from", jo("name", page.get("name"), "id", page.get("id")));
            }
            JsonObject o = jo("data", data);
            String feed = base + "/" + s.get(0) + "/feed?limit=" + limit;
            if (data.size() > 0) {
                o.add("paging", jo("previous", feed + "&since=" + fbTime(posts.get(offset)) / 1000,
                        "next", offset + limit < posts.size() ? feed + "&offset=" + (offset + limit) : null));
            }
            return json(o, base);
        }
        for (JsonObject pg : filter("facebook", r -> s.size() == 1)) {
            for (JsonElement e : arr(pg, "posts")) {
                // The stored source is sent whether or not "fields=source" was asked for. Only
                // pages that are the single path segment reach this loop, so "/<object id>" works
                // but deeper paths fall through to the error.
                if (s.get(0).equals(str(e, "object_id"))) return json(jo("source", str(e, "source")), base);
            }
        }
        // The Graph API answers an unknown object with status 400 and an "error" object holding
        // message, type and code. This stub sends 404 with a {"Message": ...} body.
        return error(404, "Unsupported get request. Object with ID '" + s.get(0) + "' does not exist");
    }

    // ---------------------------------------------------------------- OpenWeatherMap

    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The "appid" and "units" parameters of OpenWeatherMap are ignored. The real service requires
     * appid and gives temperatures in kelvin unless units is set. Here the stored day values plus
     * the city offset are sent unconverted.
     */
    private Reply weather(List<String> s, Map<String, String> q, String base) {
        // Only the text before the first comma of "q" is used, compared without accents or case,
        // so "Bragança,PT" and "braganca" find the same city. The country code is never checked.
        String path = String.join("/", s.subList(1, s.size())), wanted = plain(String.valueOf(q.get("q")).split(",")[0]);
        JsonObject w = obj(store, "weather"), city = null;
        for (JsonElement e : arr(w, "cities")) if (plain(String.valueOf(str(e, "name"))).equals(wanted)) city = e.getAsJsonObject();
        JsonArray days = arr(w, "days");
        boolean current = path.equals("2.5/weather");
        // OpenWeatherMap answers an unknown city with a 404 body of "cod" and "message". This stub
        // sends its own {"Message": ...} body. It also sends that body for any path other than
        // current weather and the daily forecast.
        if (city == null || days.size() == 0 || !(current || path.equals("2.5/forecast/daily"))) return error(404, "city not found");
        double off = city.get("offset").getAsDouble();
        int cnt = current ? 1 : Math.max(1, Math.min(16, num(q.get("cnt"), 7)));
        JsonArray list = new JsonArray();
        for (int i = 0; i < cnt; i++) {
            JsonObject d = days.get(i % days.size()).getAsJsonObject();
            double temp = round(d.get("temp").getAsDouble() + off), min = round(d.get("min").getAsDouble() + off), max = round(d.get("max").getAsDouble() + off);
            JsonArray cond = new JsonArray();
            // Each condition carries only "id". The OpenWeatherMap weather entries also give main,
            // description and icon, so code that reads those gets nothing from this server.
            cond.add(pick(d, "id"));
            JsonElement rain = d.get("rain").getAsDouble() > 0 ? d.get("rain") : null;
            if (current) {
                // The current weather answer holds only weather, main, wind, clouds and rain.
                // OpenWeatherMap also sends coord, name, dt, sys and other fields that are left
                // out here.
                JsonObject o = jo("weather", cond, "main", jo("temp", temp, "temp_min", min, "temp_max", max, "humidity", d.get("humidity")),
                        "wind", jo("speed", d.get("speed")), "clouds", jo("all", d.get("clouds")));
                if (rain != null) o.add("rain", jo("3h", rain));
                return json(o, base);
            }
            JsonObject e = jo("temp", jo("min", min, "max", max), "humidity", d.get("humidity"), "weather", cond, "speed", d.get("speed"), "clouds", d.get("clouds"));
            if (rain != null) e.add("rain", rain);
            list.add(e);
        }
        return json(jo("list", list), base);
    }

    private static double round(double v) {
        return Math.round(v * 10) / 10.0;
    }

    // ---------------------------------------------------------------- YouTube Data API v3

    private Reply youtube(List<String> s, Map<String, String> q, String base) {
        // The YouTube routes ignore the "key" and "part" parameters. The YouTube Data API requires
        // both and rejects a call that lacks them. Here every call gets the same answer whatever
        // is sent for them.
        String what = s.size() == 3 && s.get(1).equals("v3") ? s.get(2) : "", playlist = q.get("playlistid"), channel = q.get("channelid");
        boolean search = what.equals("search");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : arr(obj(store, "youtube"), "videos")) {
            JsonObject v = e.getAsJsonObject();
            if (search ? channel == null || channel.equals(str(v, "channelId")) : arr(v, "playlists").contains(new JsonPrimitive(String.valueOf(playlist)))) found.add(v);
        }
        if (search) found.sort((x, y) -> String.valueOf(str(y, "publishedAt")).compareTo(String.valueOf(str(x, "publishedAt"))));
        if (!search && !what.equals("playlistItems")) return error(404, "Not found");
        if (!search && found.isEmpty()) return error(404, "The playlist identified with the request's playlistId parameter cannot be found.");
        int max = Math.max(0, Math.min(50, num(q.get("maxresults"), 5))), from = 0;
        // The YouTube Data API hands out opaque page tokens. This stub's tokens are "P" followed
        // by the index of the first item, for example "P5" starts at the sixth video. Any token
        // that does not start with "P" restarts at 0 instead of being refused.
        if (q.get("pagetoken") != null && q.get("pagetoken").startsWith("P")) from = num(q.get("pagetoken").substring(1), 0);
        JsonArray items = new JsonArray();
        for (int i = from; i < found.size() && i < from + max; i++) {
            // The same "id" object holding only videoId is sent for search and for playlistItems.
            // In the YouTube Data API a playlistItems entry has a string id of its own, and its
            // snippet.resourceId also carries "kind".
            JsonObject v = found.get(i), id = jo("videoId", v.get("videoId"));
            // Only the "default" thumbnail is given, and it is a "/files/" link that render
            // expands to this server, so it arrives as a solid colour square. The YouTube Data API
            // returns several thumbnail sizes with their width and height.
            JsonObject thumbs = jo("default", jo("url", "/files/yt_" + str(v, "videoId") + "_default.png"));
            items.add(jo("id", id, "snippet", jo("title", v.get("title"), "description", v.get("description"), "thumbnails", thumbs, "resourceId", id)));
        }
        JsonObject o = jo("items", items);
        if (from + max < found.size()) o.addProperty("nextPageToken", "P" + (from + max));
        return json(o, base);
    }
}
