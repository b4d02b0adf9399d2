/*
 * STAND-IN, not the real servers. ZYX PLAYER talks to its own backend (mediahub.example), to the
 * content provider's Xtream player_api.php and media files, and to TMDB (api.themoviedb.org and
 * image.tmdb.org); none of them can be had here. This one small HTTPS server answers the paths the
 * app calls, computing every answer from the request and the plain data files in stubs/data.
 * Sign-in accepts the partner accounts of accounts.tsv. The M3U licence always refuses (register in
 * m3u mode never answers active) and PIX charges stay unpaid; only a test's own Java call,
 * markPaid, marks a charge paid. Media is a short WAV tone, sent at the pace it plays; images are
 * small solid PNGs.
 * Start: StubServer.start() from a test, or `java -cp target/test-classes stub.StubServer`.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final Path DATA = Paths.get(System.getProperty("stub.data", "stubs/data"));
    private static final String KEYSTORE = System.getProperty("stub.keystore", "target/stub-key.p12");
    private static final Pattern MEDIA = Pattern.compile("^/(live|movie|series)/([^/]+)/([^/]+)/([0-9]+)\\.[A-Za-z0-9]+$");
    private static final Pattern CHECKOUT = Pattern.compile("^/api/v2/roku/android-checkout-r23/([^/]+)/(pix|status)$");
    private static final Pattern LICENSE = Pattern.compile("^/license/([^/]+)/(pix|status)$");

    private static HttpsServer server;
    /** device_uid -> the partner account it signed in with. */
    private static final Map<String, Map<String, String>> partners = new ConcurrentHashMap<>();
    /** device_uid -> its M3U lists, copied from playlists.tsv on first use. */
    private static final Map<String, List<Map<String, Object>>> lists = new ConcurrentHashMap<>();
    private static final Map<String, String> selectedList = new ConcurrentHashMap<>();
    /** "mac|plan" -> charge. */
    private static final Map<String, Map<String, Object>> charges = new ConcurrentHashMap<>();

    private StubServer() {}

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in serving https://127.0.0.1:443 from " + DATA.toAbsolutePath());
        Thread.currentThread().join();
    }

    /** Starts the server once; a server that another process already runs on 443 is used as it is. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        SSLContext tls = tls();
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (BindException alreadyServed) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", StubServer::handle);
        server.start();
    }

    /** TLS with the stand-in's own certificate (made by keytool during the build). */
    public static SSLContext tls() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    /** Test hook: marks the device's charge for the plan paid. No request or file can do this. */
    public static void markPaid(String mac, String plan) {
        Map<String, Object> charge = charges.get(mac.toUpperCase(Locale.ROOT) + "|" + plan);
        if (charge != null) charge.put("paid", true);
    }

    // ---- data ----

    static List<Map<String, String>> table(String name) {
        List<Map<String, String>> rows = new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(DATA.resolve(name + ".tsv"), StandardCharsets.UTF_8);
            String[] head = lines.get(0).split("\t", -1);
            for (String line : lines.subList(1, lines.size())) {
                if (line.isEmpty()) continue;
                String[] cells = line.split("\t", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < head.length; i++) row.put(head[i], i < cells.length ? cells[i] : "");
                rows.add(row);
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data " + name, e);
        }
        return rows;
    }

    private static Map<String, String> find(String table, String column, String value) {
        for (Map<String, String> row : table(table)) if (row.get(column).equals(value)) return row;
        return null;
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Map<String, String> in = body(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Matcher m;
            if (path.startsWith("/api/v2/")) backend(ex, path.substring("/api/v2".length()), q, in);
            else if ((m = LICENSE.matcher(path)).matches()) charge(ex, m.group(1), "annual", "pix".equals(m.group(2)));
            else if (path.equals("/player_api.php")) provider(ex, q);
            else if (path.startsWith("/3/")) tmdb(ex, path.substring(2), q);
            else if (path.startsWith("/t/p/")) send(ex, 200, "image/png", png(path));
            else if ((m = MEDIA.matcher(path)).matches() && media(m)) stream(ex, wav());
            else json(ex, 404, map("ok", false, "error", "Não encontrado"));
        } catch (Exception error) {
            json(ex, 500, map("ok", false, "error", String.valueOf(error)));
        } finally {
            ex.close();
        }
    }

    private static void backend(HttpExchange ex, String path, Map<String, String> q, Map<String, String> in) throws IOException {
        Matcher m = CHECKOUT.matcher("/api/v2" + path);
        if (path.equals("/health")) { json(ex, 200, map("ok", true)); return; }
        if (path.equals("/bootstrap")) {
            json(ex, 200, map("ok", true, "api_base", "https://" + ex.getRequestHeaders().getFirst("Host").replaceAll(":443$", "")));
            return;
        }
        if (path.equals("/roku/register")) { json(ex, 200, register(in)); return; }
        if (path.equals("/roku/partner-login")) { json(ex, 200, partnerLogin(in)); return; }
        if (path.equals("/roku/android-checkout-r23/pricing")) {
            json(ex, 200, map("ok", true, "annual_price_cents", price("annual"), "lifetime_price_cents", price("lifetime")));
            return;
        }
        if (m.matches()) {
            String plan = q.getOrDefault("plan", "");
            if (price(plan) < 0) { json(ex, 400, map("ok", false, "error", "Plano inválido")); return; }
            charge(ex, m.group(1), plan, "pix".equals(m.group(2)));
            return;
        }
        if (path.startsWith("/roku/device-playlists")) { playlists(ex, path, in); return; }
        String uid = q.getOrDefault("device_uid", "");
        if (!partners.containsKey(uid)) { json(ex, 403, map("ok", false, "error", "Aparelho sem acesso ao catálogo")); return; }
        switch (path) {
            case "/roku/categories": json(ex, 200, categories(q.get("kind"))); return;
            case "/roku/catalog": json(ex, 200, catalog(q)); return;
            case "/roku/search-fast": json(ex, 200, search(q)); return;
            case "/roku/series": json(ex, 200, series(q.getOrDefault("series_id", ""))); return;
            case "/roku/epg": json(ex, 200, map("ok", true, "items", epg(q.getOrDefault("stream_id", ""), "epg_channel_id", parse(q.get("limit"), 4), false))); return;
            default: json(ex, 404, map("ok", false, "error", "Rota desconhecida"));
        }
    }

    // ---- backend: device, partner, licence ----

    static String editKey(String uid) {
        return "DK" + hex(sha256("device-key:" + uid)).substring(0, 10).toUpperCase(Locale.ROOT);
    }

    private static Map<String, Object> register(Map<String, String> in) {
        String uid = in.getOrDefault("device_uid", "");
        String mode = in.getOrDefault("login_mode", "");
        Map<String, Object> out = map("ok", true, "device_uid", uid, "device_edit_key", editKey(uid), "login_mode", mode);
        if ("m3u".equals(mode)) {
            // The licence stand-in never grants access.
            out.put("active", false);
            out.put("license_status", "pending_payment");
            out.put("payment_required", true);
            out.put("message", "Licença pendente de pagamento.");
        } else if ("partner".equals(mode) && partners.containsKey(uid)) {
            out.putAll(partnerProof(partners.get(uid)));
        }
        return out;
    }

    private static Map<String, Object> partnerLogin(Map<String, String> in) {
        String uid = in.getOrDefault("device_uid", "");
        for (Map<String, String> account : table("accounts")) {
            if (account.get("provider_code").equalsIgnoreCase(in.getOrDefault("provider_code", ""))
                    && account.get("username").equals(in.get("username"))
                    && account.get("password").equals(in.get("password"))) {
                partners.put(uid, account);
                Map<String, Object> out = map("ok", true, "device_edit_key", editKey(uid));
                out.putAll(partnerProof(account));
                return out;
            }
        }
        partners.remove(uid);
        return map("partner_authorized", false, "message", "Código, usuário ou senha não conferem.");
    }

    private static Map<String, Object> partnerProof(Map<String, String> account) {
        Map<String, Object> out = map("partner_authorized", true, "partner_status", "active",
                "user_info", map("auth", 1, "status", account.get("status"), "username", account.get("username"), "exp_date", account.get("exp_date")));
        if (!account.get("primary").isEmpty()) {
            out.put("theme", map("app_name", account.get("app_name"), "primary", account.get("primary"), "background", account.get("background"),
                    "highlight", account.get("highlight"), "cards", account.get("cards"), "text", account.get("text")));
        }
        return out;
    }

    private static int price(String plan) {
        Map<String, String> row = find("pricing", "plan", plan);
        return row == null ? -1 : Integer.parseInt(row.get("price_cents"));
    }

    private static void charge(HttpExchange ex, String mac, String plan, boolean create) throws IOException {
        String key = mac.toUpperCase(Locale.ROOT) + "|" + plan;
        Map<String, Object> charge = charges.get(key);
        if (charge == null && create) {
            String txid = "ZYX" + hex(sha256(key)).substring(0, 20).toUpperCase(Locale.ROOT);
            charge = new ConcurrentHashMap<>(map("ok", true, "plan", plan, "amount_cents", price(plan), "paid", false,
                    "charge_id", txid, "pix", pix(price(plan), txid)));
            charges.put(key, charge);
        }
        json(ex, 200, charge != null ? charge : map("ok", true, "plan", plan, "paid", false, "message", "Nenhuma cobrança criada."));
    }

    /** A PIX copy-and-paste code in the BR Code (EMV) layout, with its CRC16. */
    static String pix(int cents, String txid) {
        String account = field("00", "BR.GOV.BCB.PIX") + field("01", "pagamentos@mediahub.example");
        String code = field("00", "01") + field("26", account) + field("52", "0000") + field("53", "986")
                + field("54", String.format(Locale.US, "%d.%02d", cents / 100, cents % 100)) + field("58", "BR")
                + field("59", "ZYX PLAYER") + field("60", "SAO PAULO") + field("62", field("05", txid)) + "6304";
        int crc = 0xFFFF;
        for (byte b : code.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return code + String.format(Locale.US, "%04X", crc & 0xFFFF);
    }

    private static String field(String id, String value) {
        return id + String.format(Locale.US, "%02d", value.length()) + value;
    }

    private static void playlists(HttpExchange ex, String path, Map<String, String> in) throws IOException {
        String uid = in.getOrDefault("device_uid", "");
        if (uid.isEmpty() || !editKey(uid).equals(in.get("device_edit_key"))) {
            json(ex, 403, map("ok", false, "error", "Device Key não confere"));
            return;
        }
        List<Map<String, Object>> own = lists.computeIfAbsent(uid, u -> {
            List<Map<String, Object>> copy = new ArrayList<>();
            for (Map<String, String> row : table("playlists")) copy.add(new LinkedHashMap<>(row));
            return java.util.Collections.synchronizedList(copy);
        });
        String id = in.getOrDefault("playlist_id", "");
        if (!path.equals("/roku/device-playlists")) {
            Map<String, Object> target = null;
            for (Map<String, Object> list : own) if (list.get("id").equals(id)) target = list;
            if (target == null) { json(ex, 404, map("ok", false, "error", "Lista não encontrada")); return; }
            if (path.endsWith("/select")) selectedList.put(uid, id);
            else if (path.endsWith("/delete")) { own.remove(target); selectedList.remove(uid, id); }
        }
        String selected = selectedList.getOrDefault(uid, "");
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> list : own) {
            Map<String, Object> item = new LinkedHashMap<>(list);
            item.put("selected", list.get("id").equals(selected));
            items.add(item);
        }
        json(ex, 200, map("ok", true, "selected_playlist_id", selected, "items", items));
    }

    // ---- backend: catalog ----

    private static Map<String, Object> categories(String kind) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> row : table("categories")) if (row.get("kind").equals(kind)) out.add(map("id", row.get("id"), "name", row.get("name")));
        return map("ok", true, "categories", out);
    }

    private static Map<String, Object> item(Map<String, String> row) {
        Map<String, String> category = find("categories", "id", row.get("category_id"));
        Map<String, Object> item = map("id", row.get("id"), "kind", row.get("kind"), "title", row.get("title"),
                "category_id", row.get("category_id"), "category_name", category == null ? "" : category.get("name"));
        if (!row.get("poster").isEmpty()) item.put("poster", row.get("poster"));
        if (!row.get("play_url").isEmpty()) item.put("direct_play_url", row.get("play_url"));
        if ("live".equals(row.get("kind"))) {
            item.put("stream_id", row.get("id"));
            if (!row.get("epg_channel_id").isEmpty()) item.put("epg_channel_id", row.get("epg_channel_id"));
        }
        if ("series".equals(row.get("kind"))) item.put("series_id", row.get("id"));
        return item;
    }

    private static List<Map<String, String>> listing(String kind, String category) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : table("catalog")) {
            if (row.get("kind").equals(kind) && (category == null || category.isEmpty() || row.get("category_id").equals(category))) rows.add(row);
        }
        return rows;
    }

    private static Map<String, Object> catalog(Map<String, String> q) {
        List<Map<String, String>> rows = listing(q.get("kind"), q.get("category_id"));
        // Like a real server it caps the page, here at 3 titles, so that paging shows with small data.
        int offset = Math.max(0, parse(q.get("offset"), 0)), limit = Math.max(1, parse(q.get("limit"), 60));
        if (!"live".equals(q.get("kind"))) limit = Math.min(limit, 3);
        List<Object> items = new ArrayList<>();
        for (int i = offset; i < rows.size() && items.size() < limit; i++) items.add(item(rows.get(i)));
        return map("ok", true, "kind", q.get("kind"), "category_id", q.getOrDefault("category_id", ""), "offset", offset, "limit", limit,
                "total", rows.size(), "has_more", offset + items.size() < rows.size(), "items", items);
    }

    private static Map<String, Object> search(Map<String, String> q) {
        String wanted = plain(q.getOrDefault("q", ""));
        int limit = Math.max(1, parse(q.get("limit"), 20));
        List<Object> items = new ArrayList<>();
        for (Map<String, String> row : listing(q.get("kind"), q.get("category_id"))) {
            if (items.size() < limit && !wanted.isEmpty() && plain(row.get("title")).contains(wanted)) items.add(item(row));
        }
        return map("ok", true, "q", q.getOrDefault("q", ""), "items", items);
    }

    private static Map<String, Object> series(String id) {
        Map<String, String> row = find("catalog", "id", id);
        if (row == null || !"series".equals(row.get("kind"))) return map("ok", false, "error", "Série não encontrada");
        List<Object> items = new ArrayList<>();
        for (Map<String, String> episode : table("episodes")) {
            if (!episode.get("series_id").equals(id)) continue;
            items.add(map("id", episode.get("id"), "title", episode.get("title"), "season", episode.get("season"),
                    "episode_num", episode.get("episode"), "container_extension", "mp4",
                    "direct_play_url", "https://mediahub.example/series/demo/demo123/" + episode.get("id") + ".mp4"));
        }
        return map("ok", true, "series_id", id, "info", map("name", row.get("title")), "items", items);
    }

    /**
     * The schedule of a channel repeats its programmes (epg.tsv, in order) from midnight UTC; the
     * answer is the programme on air now and those after it.
     */
    static List<Object> epg(String channel, String column, int limit, boolean base64) {
        List<Map<String, String>> programmes = new ArrayList<>();
        for (Map<String, String> row : table("epg")) if (!channel.isEmpty() && row.get(column).equals(channel)) programmes.add(row);
        List<Object> out = new ArrayList<>();
        if (programmes.isEmpty()) return out;
        long cycle = 0;
        for (Map<String, String> p : programmes) cycle += Long.parseLong(p.get("minutes")) * 60;
        long now = System.currentTimeMillis() / 1000, start = now - now % 86400;
        start += (now - start) / cycle * cycle;
        for (int i = 0; out.size() < limit && i < programmes.size() * 3; i++) {
            Map<String, String> p = programmes.get(i % programmes.size());
            long end = start + Long.parseLong(p.get("minutes")) * 60;
            if (end > now) {
                String title = p.get("title");
                out.add(base64
                        ? map("title", b64(title), "description", b64(title + " na programação."), "start_timestamp", String.valueOf(start), "stop_timestamp", String.valueOf(end))
                        : map("title", title, "start", start, "end", end));
            }
            start = end;
        }
        return out;
    }

    // ---- provider (Xtream player_api.php and media) ----

    private static boolean account(String user, String password) {
        for (Map<String, String> row : table("catalog")) {
            if (row.get("play_url").contains("/" + user + "/" + password + "/")) return true;
        }
        return false;
    }

    private static boolean media(Matcher m) {
        if (!account(m.group(2), m.group(3))) return false;
        return find("catalog", "id", m.group(4)) != null || find("episodes", "id", m.group(4)) != null;
    }

    private static void provider(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!account(q.getOrDefault("username", ""), q.getOrDefault("password", ""))) {
            json(ex, 200, map("user_info", map("auth", 0)));
            return;
        }
        String action = q.getOrDefault("action", "");
        if (action.equals("get_vod_info")) {
            Map<String, String> vod = find("provider_vod", "stream_id", q.getOrDefault("vod_id", ""));
            Map<String, String> row = find("catalog", "id", q.getOrDefault("vod_id", ""));
            if (vod == null || row == null) { json(ex, 200, map("info", new LinkedHashMap<>(), "movie_data", new LinkedHashMap<>())); return; }
            json(ex, 200, map("info", map("plot", vod.get("plot"), "releasedate", vod.get("year"), "rating", vod.get("rating"),
                    "genre", vod.get("genre"), "duration", vod.get("duration"), "director", vod.get("director"), "cast", vod.get("cast"),
                    "movie_image", row.get("poster")), "movie_data", map("stream_id", row.get("id"), "name", row.get("title"))));
        } else if (action.equals("get_series_info")) {
            String id = q.getOrDefault("series_id", "");
            Map<String, String> info = find("provider_series", "series_id", id);
            Map<String, Object> seasons = new LinkedHashMap<>();
            for (Map<String, String> e : table("episodes")) {
                if (!e.get("series_id").equals(id)) continue;
                @SuppressWarnings("unchecked")
                List<Object> season = (List<Object>) seasons.computeIfAbsent(e.get("season"), s -> new ArrayList<>());
                season.add(map("id", e.get("id"), "episode_num", e.get("episode"), "season", e.get("season"), "title", e.get("title"),
                        "info", map("plot", e.get("plot"), "duration", e.get("duration"))));
            }
            json(ex, 200, map("info", info == null ? new LinkedHashMap<>() : map("plot", info.get("plot"), "rating", info.get("rating"),
                    "genre", info.get("genre"), "cover", info.get("cover")), "episodes", seasons));
        } else if (action.equals("get_short_epg")) {
            json(ex, 200, map("epg_listings", epg(q.getOrDefault("stream_id", ""), "stream_id", parse(q.get("limit"), 4), true)));
        } else {
            json(ex, 200, map("user_info", map("auth", 1, "status", "Active")));
        }
    }

    // ---- TMDB ----

    private static void tmdb(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        // Any non-empty api_key is accepted, and a bearer token in the Authorization header is not
        // looked at; TMDB checks the key and also accepts that token.
        if (q.getOrDefault("api_key", "").isEmpty()) { json(ex, 401, map("status_code", 7, "status_message", "Invalid API key")); return; }
        String[] parts = path.substring(1).split("/");
        if (parts.length == 2 && parts[0].equals("search")) {
            String type = parts[1].equals("tv") ? "tv" : "movie";
            String year = q.getOrDefault("movie".equals(type) ? "year" : "first_air_date_year", "");
            String wanted = plain(q.getOrDefault("query", ""));
            List<Object> results = new ArrayList<>();
            for (Map<String, String> row : table("tmdb")) {
                if (row.get("kind").equals(type) && !wanted.isEmpty() && plain(row.get("title")).contains(wanted)
                        && (year.isEmpty() || row.get("date").startsWith(year))) results.add(tmdbRecord(row, false));
            }
            // page is always 1 and a page parameter is ignored, with every match in one answer and
            // no total_pages; TMDB pages its search results and reports total_pages.
            json(ex, 200, map("page", 1, "results", results, "total_results", results.size()));
            return;
        }
        Map<String, String> row = parts.length >= 2 ? find("tmdb", "id", parts[1]) : null;
        if (row == null || !row.get("kind").equals(parts[0])) { json(ex, 404, map("status_code", 34, "status_message", "Not found")); return; }
        if (parts.length == 2) { json(ex, 200, tmdbRecord(row, true)); return; }
        if (parts.length == 4 && parts[2].equals("season")) {
            List<Object> episodes = new ArrayList<>();
            for (Map<String, String> e : table("tmdb_episodes")) {
                if (e.get("tv_id").equals(row.get("id")) && e.get("season").equals(parts[3])) {
                    episodes.add(map("episode_number", Integer.parseInt(e.get("episode_number")), "season_number", Integer.parseInt(e.get("season")),
                            "overview", e.get("overview"), "still_path", e.get("still_path"), "vote_average", Double.parseDouble(e.get("vote_average")),
                            "runtime", Integer.parseInt(e.get("runtime"))));
                }
            }
            if (episodes.isEmpty()) { json(ex, 404, map("status_code", 34, "status_message", "Not found")); return; }
            // Only season_number and the episode list are returned; TMDB's season answer also
            // carries fields such as the season's name, air date and overview.
            json(ex, 200, map("season_number", Integer.parseInt(parts[3]), "episodes", episodes));
            return;
        }
        json(ex, 404, map("status_code", 34, "status_message", "Not found"));
    }

    private static Map<String, Object> tmdbRecord(Map<String, String> row, boolean details) {
        boolean movie = row.get("kind").equals("movie");
        Map<String, Object> out = map("id", Integer.parseInt(row.get("id")), movie ? "title" : "name", row.get("title"),
                movie ? "release_date" : "first_air_date", row.get("date"), "overview", row.get("overview"),
                "vote_average", Double.parseDouble(row.get("vote_average")), "poster_path", row.get("poster_path"));
        if (details) {
            List<Object> genres = new ArrayList<>();
            // Genre ids are numbered 1, 2, 3 in the order the genres are listed, unlike TMDB,
            // whose genre ids are fixed per genre.
            for (String genre : row.get("genres").split(",\\s*")) if (!genre.isEmpty()) genres.add(map("id", genres.size() + 1, "name", genre));
            out.put("genres", genres);
            if (!row.get("runtime").isEmpty()) out.put("runtime", Integer.parseInt(row.get("runtime")));
        }
        return out;
    }

    // ---- media ----

    /** Two seconds of a 440 Hz tone, 8 kHz mono 16-bit PCM. */
    static byte[] wav() {
        int rate = 8000, samples = rate * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        return b.array();
    }

    /** A 40x60 PNG of one colour, taken from the image path, so different images look different. */
    static byte[] png(String path) throws IOException {
        // The size segment of the image path changes only the colour, through the hash; TMDB's
        // image service returns the image at the size the path asks for.
        byte[] hash = sha256(path);
        int w = 40, h = 60;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int at = y * (1 + w * 3) + 1 + x * 3;
                raw[at] = (byte) (40 + (hash[0] & 0x7F));
                raw[at + 1] = (byte) (40 + (hash[1] & 0x7F));
                raw[at + 2] = (byte) (40 + (hash[2] & 0x7F));
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        java.nio.ByteBuffer head = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", head.array());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- helpers ----

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    private static int parse(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (Exception e) { return fallback; }
    }

    /** Lower case without accents or symbols, for title matching. */
    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(String text) {
        try { return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xFF));
        return out.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The app posts flat JSON objects; each value is kept as text. */
    static Map<String, String> body(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(text);
        while (m.find()) out.put(unescape(m.group(1)), m.group(3) != null ? unescape(m.group(3)) : m.group(2));
        return out;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) { out.append(c); continue; }
            char n = s.charAt(++i);
            if (n == 'u') { out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else out.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n == 'b' ? '\b' : n == 'f' ? '\f' : n);
        }
        return out.toString();
    }

    static String toJson(Object value) {
        if (value == null) return "null";
        if (value instanceof Boolean || value instanceof Number) return String.valueOf(value);
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (out.length() > 1) out.append(',');
                out.append(toJson(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) out.append(out.length() > 1 ? "," : "").append(toJson(item));
            return out.append(']').toString();
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format(Locale.US, "\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static void json(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /** Media goes out at the pace it plays, as from a streaming server: 0.1 s of sound each 0.1 s. */
    private static void stream(HttpExchange ex, byte[] body) throws IOException {
        // Every media path gets the same WAV tone labelled audio/wav, whatever id or extension it
        // names, where a media server sends the file asked for.
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int at = 0; at < body.length; at += 1600) {
                out.write(body, at, Math.min(1600, body.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
