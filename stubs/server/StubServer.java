// Local stand-in for the remote servers the app talks to (the swap API, its geo endpoint, Tenor and
// the media host): one HTTP server on 127.0.0.1 serving them all by path from a data folder.
// Face detection and face swapping can't be had: one face is the image's central square, and a
// swap's result is the requested video's own file.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class StubServer {
    private static final Gson GSON = new Gson();
    private static final List<String> FACE_VERSIONS = List.of("v1", "v2");
    private static final long RECOVERY_MILLIS = 24 * 3600 * 1000L, SWAP_MILLIS = 1000;

    private final File dataDir;
    private final JsonObject catalog;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });
    private final String publicKey;
    private final Set<String> signed = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Registered faces and videos: id → {owner instance, upload name}. */
    private final Map<String, String[]> faces = new ConcurrentHashMap<>(), videoOwners = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> videos = new ConcurrentHashMap<>();
    private final Map<String, Swap> swaps = new ConcurrentHashMap<>();
    private final Map<String, JsonArray> purchases = new ConcurrentHashMap<>();
    private final Map<String, Deque<Long>> swapTimes = new ConcurrentHashMap<>();
    private final AtomicLong promoResults = new AtomicLong();

    private static class Swap {
        long readyAt;
        Map<String, Object> response, videoInfo;
    }

    /** An answer other than 200: a String body goes as text, anything else as JSON. */
    private static class Fail extends RuntimeException {
        final int code;
        final Object body;

        Fail(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    private StubServer(File dataDir) throws IOException, NoSuchAlgorithmException {
        this.dataDir = dataDir.getCanonicalFile();
        catalog = JsonParser.parseString(Files.readString(new File(dataDir, "catalog.json").toPath())).getAsJsonObject();
        publicKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic().getEncoded());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static StubServer start(File dataDir) {
        try {
            StubServer s = new StubServer(dataDir);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex);
            if (path.equals("/geolocale-out")) json(ex, map("country", System.getProperty("stubserver.country", "US")));
            else if (path.startsWith("/data/")) media(ex, path.substring(6));
            else if (path.startsWith("/v1/")) tenor(ex, path.substring(4), q);
            else if (path.startsWith("/api/swap/")) swap(ex, path.substring(10), q);
            else throw new Fail(404, "not found");
        } catch (Fail f) {
            byte[] b = (f.body instanceof String ? (String) f.body : GSON.toJson(f.body)).getBytes(StandardCharsets.UTF_8);
            send(ex, f.code, f.body instanceof String ? "text/plain" : "application/json", b);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- media host: /data/inputs/* from the data folder, /data/uploads/* stored by signed PUTs

    private void media(HttpExchange ex, String p) throws IOException {
        String name = p.substring(p.lastIndexOf('/') + 1);
        if (p.startsWith("uploads/") && ex.getRequestMethod().equals("PUT")) {
            if (!signed.remove(name)) throw new Fail(403, "not a signed url");
            uploads.put(name, ex.getRequestBody().readAllBytes());
            send(ex, 200, "text/plain", new byte[0]);
            return;
        }
        byte[] b = p.startsWith("uploads/") ? uploads.get(name) : null;
        File f = new File(dataDir, p).getCanonicalFile();
        if (b == null && f.isFile() && f.getPath().startsWith(new File(dataDir, "inputs").getPath() + File.separator)) b = Files.readAllBytes(f.toPath());
        if (b == null) throw new Fail(404, "not found");
        String ext = name.substring(name.lastIndexOf('.') + 1);
        send(ex, 200, Map.of("mp4", "video/mp4", "webm", "video/webm", "gif", "image/gif", "webp", "image/webp", "jpg", "image/jpeg", "jpeg", "image/jpeg")
                .getOrDefault(ext, "application/octet-stream"), b);
    }

    private String input(String file) {
        return origin() + "/data/inputs/" + file;
    }

    private String uploadUrl(String name) {
        return origin() + "/data/uploads/" + name;
    }

    /** The stored upload a URL handed out here points at, or null. */
    private String uploadName(String url) {
        if (url == null) return null;
        String name = url.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        return uploads.containsKey(name) ? name : null;
    }

    // ---- Tenor: /v1/search_suggestions, /v1/trending, /v1/trending_terms

    private void tenor(HttpExchange ex, String p, Map<String, String> q) throws IOException {
        List<JsonObject> items = objects(catalog.getAsJsonArray("tenor"));
        switch (p) {
            case "trending": json(ex, tenorPage(items, q)); break;
            case "trending_terms": json(ex, map("results", tagsByUse(items, ""))); break;
            case "search_suggestions": {
                List<String> terms = tagsByUse(items, q.getOrDefault("q", "").toLowerCase().trim());
                json(ex, map("results", terms.subList(0, Math.min(terms.size(), intOf(q.get("limit"), 20)))));
                break;
            }
            default: throw new Fail(404, "not found");
        }
    }

    /** Tenor tags containing the text, most used first. */
    private static List<String> tagsByUse(List<JsonObject> items, String text) {
        Map<String, Integer> uses = new LinkedHashMap<>();
        for (JsonObject i : items) for (String t : strings(i.getAsJsonArray("tags"))) if (t.contains(text)) uses.merge(t, 1, Integer::sum);
        return uses.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    private Map<String, Object> tenorPage(List<JsonObject> items, Map<String, String> q) {
        int pos = Math.min(intOf(q.get("pos"), 0), items.size()), end = Math.min(pos + intOf(q.get("limit"), 20), items.size());
        List<Object> results = new ArrayList<>();
        for (JsonObject i : items.subList(pos, end)) {
            String file = i.get("file").getAsString();
            Map<String, Object> formats = new LinkedHashMap<>();
            for (String f : List.of("gif", "mediumgif", "tinygif", "nanogif", "mp4", "loopedmp4", "tinymp4", "nanomp4", "webm", "tinywebm", "nanowebm")) {
                String name = file + "." + f.replaceAll("^(medium|tiny|nano|looped)", "");
                formats.put(f, map("preview", input(file + ".jpg"), "url", input(name), "dims", List.of(i.get("width"), i.get("height")),
                        "duration", i.get("duration"), "size", new File(dataDir, "inputs/" + name).length()));
            }
            results.add(map("created", i.get("created"), "hasaudio", false, "id", i.get("id"), "media", List.of(formats), "tags", i.get("tags"),
                    "title", i.get("title"), "itemurl", input(file + ".gif"), "hascaption", false, "url", input(file + ".gif")));
        }
        return map("next", end < items.size() ? String.valueOf(end) : "0", "results", results);
    }

    // ---- swap API: /api/swap/{version}/...

    private void swap(HttpExchange ex, String p, Map<String, String> q) throws IOException {
        String version = p.substring(0, Math.max(p.indexOf('/'), 0)), r = p.substring(p.indexOf('/') + 1);
        boolean needsAuth = List.of("addimage", "addvideo", "tenor/addvideo", "swapvideo", "promo/who-am-i", "remove-user-data", "mobileHello", "account-status")
                .contains(r) || r.startsWith("checkstatus/");
        String instance = needsAuth ? auth(ex.getRequestHeaders()) : null;
        JsonObject body = ex.getRequestMethod().equals("POST") ? JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        switch (r) {
            case "getsignedurl": {
                String ext = q.getOrDefault("extension", "");
                if (!ext.matches("[a-z0-9]{1,5}")) throw new Fail(400, "bad extension");
                String name = UUID.randomUUID() + "." + ext;
                signed.add(name);
                send(ex, 200, "text/plain", uploadUrl(name).getBytes(StandardCharsets.UTF_8));
                break;
            }
            case "get-public-key": send(ex, 200, "text/plain", publicKey.getBytes(StandardCharsets.UTF_8)); break;
            case "addimage": json(ex, addImage(instance, uploadName(str(body, "image_url")))); break;
            case "addvideo": json(ex, map("success", true, "videoInfo", addVideo(instance, uploadName(str(body, "video_url"))))); break;
            case "tenor/addvideo": {
                String url = str(body, "video_url"), name = "tenor-" + String.valueOf(str(body, "tenor_id")).replaceAll("\\W", "") + "-" + UUID.randomUUID() + ".mp4";
                if (url == null || !url.startsWith(origin() + "/")) throw new Fail(451, "unable to fetch the video");
                try (InputStream in = new URL(url).openStream()) {
                    uploads.put(name, in.readAllBytes());
                } catch (IOException e) {
                    throw new Fail(451, "unable to fetch the video");
                }
                json(ex, map("success", true, "videoInfo", addVideo(instance, name)));
                break;
            }
            case "swapvideo": json(ex, swapVideo(instance, body)); break;
            case "promo/who-am-i": json(ex, promo(instance, body)); break;
            case "mobileHello": {
                String id = body.has("instance_user_id") ? str(body, "instance_user_id") : instance;
                JsonArray bought = body.has("purchase_ids") ? body.getAsJsonArray("purchase_ids") : new JsonArray();
                for (String k : new String[]{id, instance}) purchases.put(k, bought);
                json(ex, map("instance_user_id", id, "customer_user_id",
                        bought.size() == 0 ? null : UUID.nameUUIDFromBytes(bought.toString().getBytes(StandardCharsets.UTF_8)).toString()));
                break;
            }
            case "account-status": json(ex, map("allow_swap", isBro(instance) || swapsUsed(instance).size() < freeSwaps(), "is_bro", isBro(instance))); break;
            case "remove-user-data": {
                for (Map<String, String[]> owned : List.of(faces, videoOwners))
                    owned.entrySet().removeIf(e -> {
                        if (!e.getValue()[0].equals(instance)) return false;
                        if (e.getValue()[1] != null) uploads.remove(e.getValue()[1]);
                        videos.remove(e.getKey());
                        return true;
                    });
                json(ex, map("success", true));
                break;
            }
            case "faceversions": {
                Map<String, Object> versions = new LinkedHashMap<>();
                for (String id : strings(body.getAsJsonArray("face_ids"))) if (faces.containsKey(id)) versions.put(id, FACE_VERSIONS);
                json(ex, versions);
                break;
            }
            case "tag-list": json(ex, catalog.get("tags")); break;
            case "tenor/search": {
                String tag = q.getOrDefault("q", "").toLowerCase();
                json(ex, tenorPage(objects(catalog.getAsJsonArray("tenor")).stream()
                        .filter(i -> strings(i.getAsJsonArray("tags")).contains(tag) || i.get("title").getAsString().toLowerCase().contains(tag))
                        .collect(Collectors.toList()), q));
                break;
            }
            case "index/layout": json(ex, layout(q.get("locale"))); break;
            default:
                if (r.startsWith("checkstatus/")) {
                    Swap s = swaps.get(r.substring(12));
                    if (s == null) throw new Fail(451, "unknown swap id");
                    json(ex, swapResponse(s));
                } else if (r.startsWith("videos/")) {
                    String tag = r.substring(7).toLowerCase();
                    json(ex, apiGifs(gifs().stream().filter(g -> strings(g.getAsJsonArray("tags")).contains(tag)).collect(Collectors.toList())));
                } else if (r.startsWith("index/")) {
                    json(ex, categoryPage(byId("categories", r.substring(6)), intOf(q.get("p"), 1)));
                } else if (version.equals("v1") && !r.contains("/")) {
                    String keyword = r.toLowerCase();
                    json(ex, apiGifs(gifs().stream().filter(g -> g.get("title").getAsString().toLowerCase().contains(keyword)
                            || strings(g.getAsJsonArray("tags")).contains(keyword)).collect(Collectors.toList())));
                } else throw new Fail(404, "not found");
        }
    }

    /** The caller's instance id, taken from the nonce ("android:5:ssaid:time:instanceId"); 403 without the auth headers. */
    private static String auth(Headers h) {
        String nonce = h.getFirst("X-SafetyNet-Nonce");
        for (String v : new String[]{h.getFirst("X-SafetyNet-JWS"), nonce, h.getFirst("X-Public-Key")})
            if (v == null || v.isBlank()) throw new Fail(403, map("error", "SafetyNet attestation required"));
        if (!nonce.contains(":")) try {
            nonce = new String(Base64.getDecoder().decode(nonce), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
        }
        return nonce.substring(nonce.lastIndexOf(':') + 1);
    }

    private Map<String, Object> addImage(String instance, String name) {
        BufferedImage img = null;
        try {
            if (name != null) img = ImageIO.read(new ByteArrayInputStream(uploads.get(name)));
        } catch (IOException ignored) {
        }
        if (img == null) throw new Fail(412, map("error", map("code", 0, "message", "no face found")));
        int w = img.getWidth(), h = img.getHeight(), s = Math.min(w, h), x = (w - s) / 2, y = (h - s) / 2;
        String imageId = UUID.randomUUID().toString(), faceId = UUID.randomUUID().toString();
        faces.put(faceId, new String[]{instance, name});
        Map<String, Object> face = map("id", faceId, "face_versions", FACE_VERSIONS, "parrent_id", imageId, "bbox", List.of(List.of(x, y), List.of(x + s, y + s)));
        return map("id", imageId, "image_path", uploadUrl(name), "imageInfo", map("width", w, "height", h, "faces", map(faceId, face)), "success", true);
    }

    /** Registers an uploaded mp4 as a video with one person. */
    private Map<String, Object> addVideo(String instance, String name) {
        byte[] b = name == null ? null : uploads.get(name);
        if (b == null || b.length == 0) throw new Fail(452, "no video");
        if (b.length > 50_000_000) throw new Fail(456, "video file is too large");
        int[] whd = mp4Info(b);
        if (whd == null) throw new Fail(451, "unable to decode the video");
        if (whd[2] <= 0 || whd[0] <= 0) throw new Fail(452, "the video has no frames");
        String id = UUID.randomUUID().toString();
        Map<String, Object> info = map("id", id, "path", uploadUrl(name),
                "persons", List.of(map("person_id", UUID.randomUUID().toString(), "preview_url", input("person.jpg"))),
                "status", 1, "width", whd[0], "height", whd[1]);
        videos.put(id, info);
        videoOwners.put(id, new String[]{instance, name});
        return info;
    }

    /** {width, height, duration ms} read from the mp4's tkhd and mvhd boxes, or null for a body that isn't an mp4. */
    private static int[] mp4Info(byte[] b) {
        String s = new String(b, StandardCharsets.ISO_8859_1);
        if (b.length < 12 || !s.startsWith("ftyp", 4)) return null;
        ByteBuffer bb = ByteBuffer.wrap(b);
        try {
            int w = 0, h = 0, i = s.indexOf("mvhd");
            if (i < 0) return null;
            boolean v1 = b[i + 4] == 1;
            long scale = bb.getInt(i + (v1 ? 24 : 16)), duration = v1 ? bb.getLong(i + 28) : bb.getInt(i + 20) & 0xffffffffL;
            for (int t = s.indexOf("tkhd"); t >= 0; t = s.indexOf("tkhd", t + 4)) {
                int o = t + (b[t + 4] == 1 ? 92 : 80);
                w = Math.max(w, bb.getInt(o) >> 16);
                h = Math.max(h, bb.getInt(o + 4) >> 16);
            }
            return new int[]{w, h, scale > 0 ? (int) (duration * 1000 / scale) : 0};
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    private Map<String, Object> swapVideo(String instance, JsonObject body) {
        String videoId = str(body, "video_id");
        JsonObject gif = gifs().stream().filter(g -> g.get("video_id").getAsString().equals(videoId)).findFirst().orElse(null);
        Map<String, Object> video = videos.get(videoId == null ? "" : videoId);
        if (gif == null && video == null) throw new Fail(451, "unknown video id");
        JsonObject mapping = body.has("facemapping") ? body.getAsJsonObject("facemapping") : new JsonObject();
        String firstFace = null;
        for (Map.Entry<String, JsonElement> e : mapping.entrySet())
            for (String face : strings(e.getValue().getAsJsonArray())) {
                if (!faces.containsKey(face)) throw new Fail(457, "unknown face id, add a new face");
                if (firstFace == null) firstFace = face;
            }
        useSwap(instance);
        boolean async = body.has("async") && body.get("async").getAsBoolean();
        Swap s = new Swap();
        String swapId = UUID.randomUUID().toString();
        s.readyAt = System.currentTimeMillis() + (async ? SWAP_MILLIS : 0);
        s.videoInfo = map("id", swapId, "video_path", gif != null ? input(gif.get("file").getAsString() + ".mp4") : video.get("path"),
                "original_video_id", videoId, "facemapping", mapping, "has_watermark", body.has("has_watermark") && body.get("has_watermark").getAsBoolean(),
                "processing_time", SWAP_MILLIS / 1000f, "status", 1, "status_description", "ready");
        s.response = map("success", true, "video_id", videoId, "facemapping", mapping, "swap_image_id", firstFace, "swapped_video_id", swapId);
        swaps.put(swapId, s);
        return swapResponse(s);
    }

    /** Processing (no videoInfo, time_to_wait in seconds) until the swap's time is up, then Ready. */
    private static Map<String, Object> swapResponse(Swap s) {
        long left = s.readyAt - System.currentTimeMillis();
        Map<String, Object> r = new LinkedHashMap<>(s.response);
        r.put("videoInfo", left > 0 ? null : s.videoInfo);
        r.put("time_to_wait", left > 0 ? (int) ((left + 999) / 1000) : 0);
        return r;
    }

    private Map<String, Object> promo(String instance, JsonObject body) {
        if (!faces.containsKey(String.valueOf(str(body, "face_id")))) throw new Fail(457, "unknown face id, add a new face");
        JsonObject p = byId("promos", String.valueOf(body.has("promo_id") ? body.get("promo_id").getAsLong() : -1));
        useSwap(instance);
        return map("face_params", p.get("face_params"), "video_params", p.get("video_params"), "id", promoResults.incrementAndGet(),
                "frame_url", input(p.get("frame").getAsString()), "swapped_path", input(p.get("video").getAsString()));
    }

    // ---- per-instance purchases and free-swap quota

    private boolean isBro(String instance) {
        JsonArray bought = purchases.get(instance);
        return bought != null && bought.size() > 0;
    }

    private static int freeSwaps() {
        return Integer.getInteger("stubserver.freeSwaps", 1000);
    }

    /** The instance's swaps within the recovery period, oldest first. */
    private Deque<Long> swapsUsed(String instance) {
        Deque<Long> d = swapTimes.computeIfAbsent(instance, k -> new ArrayDeque<>());
        synchronized (d) {
            while (!d.isEmpty() && d.peekFirst() <= System.currentTimeMillis() - RECOVERY_MILLIS) d.pollFirst();
        }
        return d;
    }

    /** Counts one swap, or answers 460 when a free user's quota is spent (recoveries in seconds from now). */
    private void useSwap(String instance) {
        if (isBro(instance)) return;
        Deque<Long> d = swapsUsed(instance);
        long now = System.currentTimeMillis();
        synchronized (d) {
            if (d.size() >= freeSwaps())
                throw new Fail(460, map("is_bro", false, "next_recovery", ((d.isEmpty() ? now : d.peekFirst()) + RECOVERY_MILLIS - now) / 1000,
                        "full_recovery", ((d.isEmpty() ? now : d.peekLast()) + RECOVERY_MILLIS - now) / 1000));
            d.addLast(now);
        }
    }

    // ---- catalog: home layout, categories, gifs

    private List<Object> layout(String locale) {
        List<Object> modules = new ArrayList<>();
        for (JsonObject m : objects(catalog.getAsJsonArray("layout"))) {
            if (m.has("countries") && (locale == null || !strings(m.getAsJsonArray("countries")).contains(locale.toLowerCase()))) continue;
            String type = m.get("type").getAsString(), id = m.get("id").getAsString();
            Object content;
            if (type.equals("promo")) {
                JsonObject p = byId("promos", id);
                content = map("id", p.get("id"), "title", p.get("title"), "banner_url", input(p.get("banner").getAsString()), "colors", p.get("colors"),
                        "description", p.get("description"));
            } else {
                JsonObject c = byId("categories", id);
                int size = catalog.get("pageSize").getAsInt();
                content = map("id", c.get("id"), "title", c.get("title"), "page_count", (c.getAsJsonArray("gifs").size() + size - 1) / size, "gifs", categoryPage(c, 1));
            }
            modules.add(map("type", type, "id", m.get("id"), "content", content));
        }
        return modules;
    }

    /** Page p (from 1) of a category's gifs. */
    private List<Object> categoryPage(JsonObject category, int p) {
        int size = catalog.get("pageSize").getAsInt();
        List<JsonObject> page = new ArrayList<>();
        List<String> ids = strings(category.getAsJsonArray("gifs"));
        for (int i = Math.max(p - 1, 0) * size; i < Math.min(p * size, ids.size()); i++) page.add(byId("gifs", ids.get(i)));
        return apiGifs(page);
    }

    private List<Object> apiGifs(List<JsonObject> gifs) {
        List<Object> out = new ArrayList<>();
        for (JsonObject g : gifs) {
            String file = g.get("file").getAsString();
            List<Object> persons = new ArrayList<>();
            for (JsonObject p : objects(g.getAsJsonArray("persons"))) persons.add(map("person_id", p.get("person_id"), "preview_url", input(p.get("preview").getAsString())));
            out.add(map("id", g.get("id"), "persons", persons, "video_id", g.get("video_id"), "video_preview", input(file + ".gif"),
                    "path", input(file + ".mp4"), "webp_path", input(file + ".webp"), "width", g.get("width"), "height", g.get("height")));
        }
        return out;
    }

    private List<JsonObject> gifs() {
        return objects(catalog.getAsJsonArray("gifs"));
    }

    /** The catalog entry of that id; 404 when there is none. */
    private JsonObject byId(String list, String id) {
        for (JsonObject o : objects(catalog.getAsJsonArray(list))) if (o.get("id").getAsString().equals(id)) return o;
        throw new Fail(list.equals("promos") ? 451 : 404, "unknown id " + id);
    }

    // ---- helpers

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }

    private static List<String> strings(JsonArray a) {
        List<String> l = new ArrayList<>();
        if (a != null) for (JsonElement e : a) l.add(e.getAsString().toLowerCase());
        return l;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int intOf(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }
}
