/*
 * Keeps the HTTPS base address that app requests are sent to, starting at a fixed primary host or
 * the one remembered at init, and rewrites request URLs to point at it. A background refresh asks
 * the current host for an advertised address. If none is usable, it keeps the current host while
 * its health check passes, and otherwise falls back to TXT records fetched from public
 * DNS-over-HTTPS resolvers. Every candidate passes through normalize before use, and update
 * changes and saves the address after init.
 */
package com.tormetra.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ZyxServerRoute {
    private static final String PRIMARY = "https://mediahub.example";
    private static final String[] DNS_QUERIES = new String[]{
        "https://dns.google/resolve?name=_bootstrap.mediahub.example&type=TXT",
        "https://dns.google/resolve?name=_bootstrap.mediahub-backup.example&type=TXT",
        "https://cloudflare-dns.com/dns-query?name=_bootstrap.mediahub.example&type=TXT",
        "https://cloudflare-dns.com/dns-query?name=_bootstrap.mediahub-backup.example&type=TXT"
    };

    /**
     * Lets refreshAsync start at most one refresh thread at a time; calls made while one runs are
     * dropped, not queued.
     */
    private static final AtomicBoolean REFRESHING = new AtomicBoolean(false);
    /**
     * Volatile so base and rewrite see the newest address without taking the lock update holds.
     */
    private static volatile String current = PRIMARY;
    /**
     * Null until init, so earlier updates change the address only in memory.
     */
    private static volatile SharedPreferences prefs;

    private ZyxServerRoute() {}

    /**
     * A null context leaves the primary address and skips the refresh; a stored value that fails
     * normalize is ignored.
     */
    public static void init(Context context) {
        if (context == null) return;
        prefs = context.getApplicationContext().getSharedPreferences("zyx_r25_endpoint_only", Context.MODE_PRIVATE);
        String remembered = normalize(prefs.getString("server", PRIMARY));
        if (remembered != null) current = remembered;
        refreshAsync();
    }

    public static String base() {
        return current;
    }

    private static String normalize(String raw) {
        try {
            if (raw == null) return null;
            String candidate = raw.trim().replace("\\\"", "\"");
            if (candidate.startsWith("\"") && candidate.endsWith("\"") && candidate.length() > 2) {
                candidate = candidate.substring(1, candidate.length() - 1);
            }
            if (candidate.startsWith("zyx-domain=")) candidate = candidate.substring(11);
            URI uri = new URI(candidate);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getUserInfo() != null
                || uri.getPort() != -1
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || (uri.getRawPath() != null && !uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath()))) {
                return null;
            }
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            // The host must be 4 to 253 characters with at least one dot, use only lowercase
            // letters, digits, dots and hyphens, not start with a hyphen, and have no empty label.
            if (host.length() < 4 || host.length() > 253 || host.indexOf('.') < 0
                || !host.matches("[a-z0-9.-]+") || host.startsWith("-") || host.contains("..")) return null;
            return "https://" + host;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Synchronized so the refresh thread and direct recover callers do not interleave the compare
     * and write; an invalid or unchanged address touches nothing.
     */
    private static synchronized void update(String server) {
        String clean = normalize(server);
        if (clean == null || clean.equals(current)) return;
        current = clean;
        SharedPreferences local = prefs;
        if (local != null) local.edit().putString("server", clean).apply();
    }

    public static String rewrite(String incoming) {
        if (incoming == null || incoming.isEmpty()) return incoming;
        String active = current;
        try {
            if (incoming.startsWith("/")) return active + incoming;
            URI original = new URI(incoming);
            if ("https".equalsIgnoreCase(original.getScheme())
                && original.getHost() != null
                && "mediahub.example".equalsIgnoreCase(original.getHost())) {
                // Cuts by the length of the original scheme, :// and raw authority, so a port on
                // the primary host is dropped as well.
                String rest = incoming.substring((original.getScheme() + "://" + original.getRawAuthority()).length());
                return active + rest;
            }
        } catch (Exception ignored) {}
        return incoming;
    }

    /**
     * Returns a 200 body as UTF-8 text and null for any other status, including redirects, which
     * are not followed. Network errors propagate to the caller.
     */
    private static String get(String fullUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(3500);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", fullUrl.startsWith("https://cloudflare-dns.com/") ? "application/dns-json" : "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != 200) return null;
            InputStream input = connection.getInputStream();
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int read;
                // Reading stops once 16384 bytes are buffered, so a body is capped at that size
                // plus at most one 2048-byte chunk.
                while ((read = input.read(buffer)) != -1 && output.size() < 16384) {
                    output.write(buffer, 0, read);
                }
                return output.toString("UTF-8");
            } finally {
                input.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static boolean live(String endpoint) {
        try {
            String body = get(endpoint + "/api/v2/health");
            // A JSON body counts as healthy unless it sets ok to false; a non-JSON body or any
            // error counts as down.
            return body != null && new JSONObject(body).optBoolean("ok", true);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Tries the paths in order and returns the first usable address, preferring api_base, then
     * apiBase, then the site URL, then the player URL. A body without ok set to true moves on to
     * the next path, and the result is not health-checked here.
     */
    private static String discoverFromSite(String endpoint) {
        String[] paths = new String[]{"/api/v2/bootstrap", "/.well-known/zyx-player-config.json", "/api/client-config"};
        for (String path : paths) {
            try {
                String body = get(endpoint + path);
                if (body == null) continue;
                JSONObject object = new JSONObject(body);
                if (!object.optBoolean("ok", false)) continue;
                String site = object.optString("site_url", "");
                String player = object.optString("player_url", "");
                // Skip configs whose site and player URLs differ.
                if (!site.isEmpty() && !player.isEmpty() && !site.equals(player)) continue;
                String advertised = object.optString("api_base", "");
                if (advertised.isEmpty()) advertised = object.optString("apiBase", "");
                if (advertised.isEmpty()) advertised = site.isEmpty() ? player : site;
                String clean = normalize(advertised);
                if (clean != null) return clean;
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Returns the first type 16 (TXT) answer that normalizes and passes live; failed queries and
     * answers move on to the next.
     */
    private static String discoverFromBootstrap() {
        for (String query : DNS_QUERIES) {
            try {
                String body = get(query);
                if (body == null) continue;
                JSONArray answers = new JSONObject(body).optJSONArray("Answer");
                if (answers == null) continue;
                for (int index = 0; index < answers.length(); index++) {
                    JSONObject answer = answers.optJSONObject(index);
                    if (answer == null || answer.optInt("type", 0) != 16) continue;
                    String clean = normalize(answer.optString("data", ""));
                    if (clean != null && live(clean)) return clean;
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    public static void refreshAsync() {
        if (!REFRESHING.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                refresh();
            } finally {
                // Cleared in finally so an exception inside refresh cannot block later refreshes.
                REFRESHING.set(false);
            }
        }, "zyx-dns-refresh").start();
    }

    /**
     * An advertised address equal to the active one is taken without another health check, while a
     * different one must pass live. Otherwise a live active host is kept, and only a dead one
     * leads to bootstrap recovery.
     */
    private static void refresh() {
        String active = current;
        String discovered = discoverFromSite(active);
        if (discovered != null && (discovered.equals(active) || live(discovered))) {
            update(discovered);
            return;
        }
        if (live(active)) return;
        recover();
    }

    /**
     * Runs its network calls on the caller's thread. Returns true once a bootstrap address is live
     * and stored, even if the follow-up site query finds nothing.
     */
    public static boolean recover() {
        String server = discoverFromBootstrap();
        if (server == null) return false;
        if (!live(server)) return false;
        update(server);
        String advertised = discoverFromSite(server);
        if (advertised != null && (advertised.equals(server) || live(advertised))) update(advertised);
        return true;
    }

    /**
     * Walks the cause chain so a wrapped DNS, connect or routing error still counts.
     */
    public static boolean isConnectFailure(Throwable error) {
        Throwable cursor = error;
        while (cursor != null) {
            if (cursor instanceof UnknownHostException
                || cursor instanceof ConnectException
                || cursor instanceof NoRouteToHostException) return true;
            cursor = cursor.getCause();
        }
        return false;
    }
}
