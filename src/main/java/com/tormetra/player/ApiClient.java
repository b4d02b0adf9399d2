/*
 * Builds HTTPS JSON requests for the app's backend and turns the replies into JSONObject results
 * or exceptions. Public endpoint methods assemble a path, plus an optional JSON body, and hand it
 * to request. request passes the path through ZyxServerRoute.rewrite and calls requestOnce, then
 * may retry once on a recovered route base. requestOnce rejects non-HTTPS URLs and redirects, caps
 * how much body it reads, and raises ServerAnswer for HTTP errors and for replies whose ok flag is
 * false. The static field, object and expiry helpers read loosely shaped responses by taking the
 * first usable key among several alternatives.
 */
package com.tormetra.player;

import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    /**
     * Carries the HTTP status of a failed reply so callers can tell server refusals from transport
     * or parsing failures; it is also thrown with a 2xx status when the body's ok flag is false.
     */
    public static final class ServerAnswer extends Exception {
        public final int status;

        public ServerAnswer(int status, String message) {
            super(message);
            this.status = status;
        }

        /**
         * True for any 5xx, 408 or 429, the statuses treated as worth trying again; for example a
         * 503 is temporary, while a 404 or a 200 refused through ok=false is not.
         */
        public boolean temporary() {
            return status >= 500 || status == 408 || status == 429;
        }
    }

    private final DeviceStore device;

    public ApiClient(DeviceStore device) {
        this.device = device;
    }

    /**
     * Form-encodes one query value as UTF-8; null becomes the empty string, and the checked
     * exception declared for the charset name also yields an empty string, so building a query
     * never throws here.
     */
    private static String encodeQuery(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception error) {
            return "";
        }
    }

    private static String cleanBase(String raw) {
        if (raw == null) return "";
        String value = raw.trim().replace("\"", "");
        if (value.startsWith("zyx-domain=")) value = value.substring("zyx-domain=".length());
        if (!value.startsWith("https://")) return "";
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        try {
            URL parsed = new URL(value);
            if (!"https".equalsIgnoreCase(parsed.getProtocol())
                    || parsed.getHost().isEmpty()
                    || !parsed.getPath().isEmpty()) return "";
        } catch (Exception error) {
            return "";
        }
        return value;
    }

    /**
     * Calls ZyxServerRoute.refreshAsync before reading ZyxServerRoute.base, so every base lookup
     * made through here also requests a route refresh.
     */
    public String resolveBase() {
        ZyxServerRoute.refreshAsync();
        return ZyxServerRoute.base();
    }

    /**
     * Performs a single HTTP exchange: a POST with a JSON body when payload is non-null, otherwise
     * a GET. Failures are split by kind: statuses of 400 and above become ServerAnswer, carrying
     * the server's error or message text when the body is JSON. Redirects, a missing body on a
     * non-error status, oversized bodies and invalid JSON on success are plain exceptions.
     */
    private JSONObject requestOnce(String path,
                                   JSONObject payload,
                                   boolean requireChannelSuccess) throws Exception {
        URL url = new URL(path);
        // Only HTTPS is accepted, and the check runs on the already rewritten URL before any
        // connection is opened.
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new Exception("A API deve usar HTTPS");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(14000);
            connection.setReadTimeout(24000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ZYXPlayer-Android/2.5");
            // Redirects are not followed, so a 3xx cannot move the request to another host; the
            // status check below turns them into an exception.
            connection.setInstanceFollowRedirects(false);
            if (payload != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body is written before getResponseCode, the call that completes the request
                // and waits for the status.
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                throw new Exception("API redirecionada: HTTP " + status);
            }
            // HttpURLConnection throws from getInputStream on error statuses, so 4xx and 5xx
            // bodies come from getErrorStream; that stream can be null, which the next check
            // handles.
            InputStream input = status < 400
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            if (input == null) {
                if (status >= 400) throw new ServerAnswer(status, "Sem resposta da API (" + status + ")");
                throw new Exception("Sem resposta da API (" + status + ")");
            }
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            try (InputStream source = input) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    collected.write(buffer, 0, read);
                    // Reading fails once more than 5,000,000 bytes are buffered; because the check
                    // runs after each 8192-byte read, the buffer can exceed the limit by at most
                    // one read before it fires.
                    if (collected.size() > 5000000) throw new Exception("Resposta muito grande");
                }
            }
            JSONObject response;
            try {
                // The body must be a JSON object. An HTML page returned with a 502, for instance,
                // fails parsing and is reported as ServerAnswer 502, so it still counts as
                // temporary.
                response = new JSONObject(collected.toString("UTF-8"));
            } catch (JSONException invalidJson) {
                if (status >= 400) throw new ServerAnswer(status, "Servidor indisponível (" + status + ")");
                throw invalidJson;
            }
            if (status >= 400) {
                throw new ServerAnswer(status, message(response, "Servidor indisponível (" + status + ")"));
            }
            // A 2xx reply can still refuse access: a body with ok set to false is raised as
            // ServerAnswer with the 2xx status, while a body with no ok key counts as success.
            if (requireChannelSuccess && !response.optBoolean("ok", true)) {
                throw new ServerAnswer(status, message(response, "Acesso não autorizado"));
            }
            return response;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Tries once through the current route. After a failure it retries only if the failure is
     * eligible, ZyxServerRoute.recover returns true and the base has actually changed; otherwise
     * the first failure is rethrown unchanged. The retry passes the original path through rewrite
     * again so that it targets the recovered base.
     */
    private JSONObject request(String path, JSONObject payload, boolean requireChannelSuccess) throws Exception {
        String firstAttemptPath = ZyxServerRoute.rewrite(path);
        try {
            return requestOnce(firstAttemptPath, payload, requireChannelSuccess);
        } catch (Exception firstFailure) {
            // Requests with a body are only retried after a connect failure.
            if (payload != null && !ZyxServerRoute.isConnectFailure(firstFailure)) {
                ZyxServerRoute.refreshAsync();
                throw firstFailure;
            }
            // The base is captured before recover so that a recovery landing on the same base does
            // not repeat an identical call.
            String beforeRecover = ZyxServerRoute.base();
            if (!ZyxServerRoute.recover() || beforeRecover.equals(ZyxServerRoute.base())) throw firstFailure;
            return requestOnce(ZyxServerRoute.rewrite(path), payload, requireChannelSuccess);
        }
    }

    /**
     * Prefers the error key, then message, then the fallback; an error key holding an empty string
     * is returned as is rather than falling through.
     */
    private static String message(JSONObject response, String fallback) {
        return response.optString("error", response.optString("message", fallback));
    }

    public JSONObject get(String path) throws Exception {
        return request(path, null, true);
    }

    public JSONObject post(String path, JSONObject body) throws Exception {
        return request(path, body, true);
    }

    /**
     * Registration payload identifying the device: the stored uid, a MAC derived from it by
     * DeviceStore.virtualMac, an empty IP, the build model and a fixed app version; a null mode is
     * sent as an empty string.
     */
    private JSONObject deviceBody(String mode) throws Exception {
        return new JSONObject()
                .put("device_uid", device.uid())
                .put("device_mac", device.virtualMac())
                .put("device_ip", "")
                .put("model", "Android " + Build.MODEL)
                .put("app_version", "2.5.0")
                .put("login_mode", mode != null ? mode : "");
    }

    /**
     * Playlist calls authenticate with the uid plus the stored device key; before a key is saved,
     * that key is the empty string and is sent as is.
     */
    public JSONObject playlists() throws Exception {
        return post("/api/v2/roku/device-playlists", new JSONObject()
                .put("device_uid", device.uid())
                .put("device_edit_key", device.deviceKey()));
    }

    /**
     * The id is validated first, so a bad id fails locally without a network call.
     */
    public JSONObject selectPlaylist(String id) throws Exception {
        int identifier = zyxPlaylistId(id);
        return post("/api/v2/roku/device-playlists/select", new JSONObject()
                .put("device_uid", device.uid())
                .put("device_edit_key", device.deviceKey())
                .put("playlist_id", identifier));
    }

    public JSONObject deletePlaylist(String id) throws Exception {
        int identifier = zyxPlaylistId(id);
        return post("/api/v2/roku/device-playlists/delete", new JSONObject()
                .put("device_uid", device.uid())
                .put("device_edit_key", device.deviceKey())
                .put("playlist_id", identifier));
    }

    /**
     * Accepts only a positive decimal integer after trimming: " 12 " gives 12, while "0", "-3",
     * "abc" or null (whose trim throws and is caught) all end in the same exception.
     */
    private static int zyxPlaylistId(String raw) throws Exception {
        try {
            int value = Integer.parseInt(raw.trim());
            if (value > 0) return value;
        } catch (Exception ignored) {
            // Fall through to one clean Portuguese error.
        }
        throw new Exception("ID de lista invalido no servidor");
    }

    /**
     * The MAC is URI-encoded into the path. The empty JSON object makes this a POST, so request
     * retries it only after a connect failure.
     */
    public JSONObject zyxRetailPix(String mac) throws Exception {
        return post("/license/" + Uri.encode(mac) + "/pix", new JSONObject());
    }

    /**
     * Unlike the other endpoints, this path is prefixed with device.base(), which returns
     * ZyxServerRoute.base(), before request rewrites it.
     */
    public JSONObject zyxRetailStatus(String mac) throws Exception {
        return request(device.base() + "/license/" + Uri.encode(mac) + "/status", null, true);
    }

    /**
     * Allows only the two plan names; the returned value is placed unencoded into a query string,
     * so nothing else may pass.
     */
    private String zyxPlan(String plan) throws Exception {
        if (!"annual".equals(plan) && !"lifetime".equals(plan)) {
            throw new Exception("Plano de licença inválido");
        }
        return plan;
    }

    public JSONObject zyxCheckoutPricing() throws Exception {
        return request("/api/v2/roku/android-checkout-r23/pricing", null, true);
    }

    /**
     * The empty JSON body makes the call a POST, while the plan travels in the query.
     */
    public JSONObject zyxCheckoutPix(String mac, String plan) throws Exception {
        String safePlan = zyxPlan(plan);
        String path = "/api/v2/roku/android-checkout-r23/"
                + Uri.encode(mac) + "/pix?plan=" + safePlan;
        return request(path, new JSONObject(), true);
    }

    public JSONObject zyxCheckoutStatus(String mac, String plan) throws Exception {
        String safePlan = zyxPlan(plan);
        String path = "/api/v2/roku/android-checkout-r23/"
                + Uri.encode(mac) + "/status?plan=" + safePlan;
        return request(path, null, true);
    }

    public JSONObject register(String mode) throws Exception {
        return post("/api/v2/roku/register", deviceBody(mode));
    }

    /**
     * Registers the device in partner mode first and discards that reply; if registration throws,
     * the login request is never sent.
     */
    public JSONObject partnerLogin(String code, String username, String password) throws Exception {
        register("partner");
        return post("/api/v2/roku/partner-login", new JSONObject()
                .put("device_uid", device.uid())
                .put("provider_code", code)
                .put("username", username)
                .put("password", password));
    }

    /**
     * Category counts are switched off for every kind except live, where the parameter is left
     * out.
     */
    public JSONObject categories(String kind) throws Exception {
        return get("/api/v2/roku/categories?device_uid=" + encodeQuery(device.uid())
                + "&kind=" + encodeQuery(kind)
                + ("live".equals(kind) ? "" : "&include_counts=0"));
    }

    public JSONObject catalog(String kind, String category, int offset, int limit) throws Exception {
        // Live catalogs ignore the caller's limit and request 10000 entries with EPG data. Other
        // kinds clamp it to 1..60, so 0 becomes 1 and 200 becomes 60. The offset is passed
        // unchanged.
        int requestedLimit = "live".equals(kind) ? 10000 : Math.max(1, Math.min(60, limit));
        return get("/api/v2/roku/catalog?device_uid=" + encodeQuery(device.uid())
                + "&kind=" + encodeQuery(kind)
                + "&category_id=" + encodeQuery(category)
                + "&limit=" + requestedLimit
                + "&offset=" + offset
                + ("live".equals(kind) ? "&include_epg=1" : ""));
    }

    public JSONObject epg(String streamId) throws Exception {
        return get("/api/v2/roku/epg?device_uid=" + encodeQuery(device.uid())
                + "&stream_id=" + encodeQuery(streamId) + "&limit=4");
    }

    public JSONObject series(String seriesId) throws Exception {
        return get("/api/v2/roku/series?device_uid=" + encodeQuery(device.uid())
                + "&series_id=" + encodeQuery(seriesId));
    }

    /**
     * Results are capped at 20 by the query, and every value from the caller is form-encoded.
     */
    public JSONObject search(String kind, String category, String query) throws Exception {
        return get("/api/v2/roku/search-fast?device_uid="
                + encodeQuery(device.uid())
                + "&kind=" + encodeQuery(kind)
                + "&category_id=" + encodeQuery(category)
                + "&q=" + encodeQuery(query)
                + "&limit=20");
    }

    /**
     * Returns the first named key whose value, as trimmed text, is non-empty and not the word null
     * in any letter case; numbers and booleans come back in string form, so 0 gives "0". A null
     * object or no match yields an empty string, never null.
     */
    public static String field(JSONObject object, String... names) {
        if (object == null) return "";
        for (String name : names) {
            Object value = object.opt(name);
            if (value == null || value == JSONObject.NULL) continue;
            String text = String.valueOf(value).trim();
            if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) return text;
        }
        return "";
    }

    /**
     * Returns the first nested object among the names, or a fresh empty JSONObject, so callers can
     * chain lookups without null checks; a key holding a non-object is skipped.
     */
    public static JSONObject object(JSONObject object, String... names) {
        if (object == null) return new JSONObject();
        for (String name : names) {
            JSONObject nested = object.optJSONObject(name);
            if (nested != null) return nested;
        }
        return new JSONObject();
    }

    /**
     * Searches the nested containers in order for any of the expiry names, skipping "0", which
     * stands for no date. Only when every container comes up empty does it fall back to the
     * top-level keys. The result always goes through formatExpiry.
     */
    public static String expiry(JSONObject response) {
        if (response == null) return "";
        String[] names = {"exp_date", "expiration", "expires_at", "expiry",
                "expiration_date", "valid_until", "due_date"};
        String[] containers = {"user_info", "user", "account", "provider"};
        for (String container : containers) {
            String value = field(response.optJSONObject(container), names);
            if (!value.isEmpty() && !value.equals("0")) return formatExpiry(value);
        }
        return formatExpiry(field(response, "user_exp_date", "account_expiry", "provider_expiry",
                "expiration", "expires_at", "expiry", "valid_until", "due_date"));
    }

    /**
     * Strings of 10 to 13 digits are Unix timestamps: 10 digits are seconds, so 1700000000 becomes
     * 1700000000000 ms, and longer ones are used as milliseconds, then formatted as day/month/year
     * in the default time zone. Strings starting yyyy-mm-dd are rearranged to dd/mm/yyyy, and
     * anything else is returned unchanged.
     */
    private static String formatExpiry(String value) {
        if (value == null || value.isEmpty() || value.equals("0")) return "";
        try {
            if (value.matches("^[0-9]{10,13}$")) {
                long timestamp = Long.parseLong(value);
                if (value.length() == 10) timestamp *= 1000L;
                return new SimpleDateFormat("dd/MM/yyyy", Locale.forLanguageTag("pt-BR"))
                        .format(new Date(timestamp));
            }
            if (value.matches("^[0-9]{4}-[0-9]{2}-[0-9]{2}.*")) {
                return value.substring(8, 10) + "/" + value.substring(5, 7)
                        + "/" + value.substring(0, 4);
            }
        } catch (Exception ignored) {
        }
        return value;
    }
}
