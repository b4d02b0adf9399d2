/*
 * Keeps the device's identity and local viewing state in one private SharedPreferences file and
 * connects that identity to the network layer. The constructor must run first: it resets stored
 * server addresses when the install marker differs, creates and saves a stable uid once, and
 * initializes ZyxServerRoute. The other methods read and write keys by prefix: resume_, progress_
 * and watched_ per title, started_series_ and parent_episode_ for series, saved_ snapshots and
 * fav_ flags for lists, plus mode, key, activation and PIN values. ApiClient reads uid, virtualMac
 * and deviceKey to identify its requests.
 */
package com.tormetra.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceStore {
    /**
     * Name of the preferences file; every key below lives in it, so renaming it would lose all
     * stored state.
     */
    private static final String PREFERENCES = "zyx_device_v1";
    private final SharedPreferences prefs;
    private final Context appContext;
    /**
     * Device identifier fixed for the life of this object; virtualMac derives from it.
     */
    private final String id;

    public DeviceStore(Context context) {
        appContext = context.getApplicationContext();
        prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String trustedInstallMarker = "https://tvservice.example";
        // This block runs on first launch and whenever the built-in marker changes, overwriting
        // base and activation; commit is synchronous, so the values are in place before anything
        // below reads them.
        if (!trustedInstallMarker.equals(prefs.getString("zyx_installed_public_site", ""))) {
            // Reset the stored server addresses once per installed site marker.
            prefs.edit()
                    .putString("zyx_installed_public_site", trustedInstallMarker)
                    .putString("base", trustedInstallMarker)
                    .putString("activation", "https://tvservice.example/activate")
                    .commit();
        }
        String stored = prefs.getString("uid", "");
        if (stored.isEmpty()) {
            // The ANDROID_ID is hashed with a fixed prefix rather than stored directly. The result
            // is deterministic, so a device keeps the same uid after its data is cleared for as
            // long as its ANDROID_ID is unchanged. A null ID, one shorter than 8 characters, or
            // one equal to the single excluded value falls back to a random UUID.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && androidId.length() >= 8 && !"9774d56d682e549c".equals(androidId)) {
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] hash = digest.digest(("ZYX-PLAYER-ANDROID-" + androidId).getBytes(StandardCharsets.UTF_8));
                    StringBuilder result = new StringBuilder("AND");
                    for (byte value : hash) {
                        result.append(String.format(Locale.US, "%02X", value & 0xFF));
                    }
                    // AND plus 64 hex characters of SHA-256 is 67 characters; keeping the first 35
                    // gives AND plus 32 hex digits, the same length as the UUID fallback.
                    stored = result.substring(0, 35);
                } catch (Exception ignored) {
                    stored = "AND" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
                }
            } else {
                stored = "AND" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
            }
            // Committed synchronously so the uid is saved before construction finishes; later runs
            // skip this branch.
            prefs.edit().putString("uid", stored).commit();
        }
        id = stored;
        // Route setup happens after the uid exists; base and activationUrl read from
        // ZyxServerRoute, so they depend on this call.
        ZyxServerRoute.init(context.getApplicationContext());
    }

    public String uid() {
        return id;
    }

    /**
     * Builds a MAC-shaped string from 02 followed by the first five SHA-256 bytes of the uid, so
     * the same uid always yields the same address; the constant is returned only if SHA-256 is
     * unavailable.
     */
    public String virtualMac() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(id.getBytes(StandardCharsets.UTF_8));
            return String.format(Locale.US, "02:%02X:%02X:%02X:%02X:%02X",
                    hash[0] & 0xFF, hash[1] & 0xFF, hash[2] & 0xFF, hash[3] & 0xFF, hash[4] & 0xFF);
        } catch (Exception ignored) {
            return "02:00:00:00:00:01";
        }
    }

    public String mode() {
        return prefs.getString("mode", "");
    }

    public void mode(String value) {
        prefs.edit().putString("mode", value).commit();
    }
    public String defaultBase() {
        return "https://tvservice.example";
    }
    public String base() {
        return ZyxServerRoute.base();
    }

    public void base(String value) {
        // The given value is ignored; the current route base is stored instead.
        prefs.edit().putString("base", ZyxServerRoute.base()).apply();
    }

    /**
     * Returns the stored activation address only if it is HTTPS on the built-in site's host, on
     * the default port or 443, with path /activate or /activate/. Anything else, including an
     * empty or malformed value, yields the built-in activation address.
     */
    public String storedActivationUrl() {
        String stored = prefs.getString("activation", "");
        try {
            Uri trusted = Uri.parse("https://tvservice.example");
            Uri candidate = Uri.parse(stored);
            if ("https".equalsIgnoreCase(candidate.getScheme())
                    && trusted.getHost() != null
                    && trusted.getHost().equalsIgnoreCase(candidate.getHost())
                    && (candidate.getPort() == -1 || candidate.getPort() == 443)
                    && ("/activate".equals(candidate.getPath()) || "/activate/".equals(candidate.getPath()))) {
                return stored;
            }
        } catch (Exception ignored) {
        }
        return "https://tvservice.example/activate";
    }
    /**
     * The checked address is passed through ZyxServerRoute.rewrite.
     */
    public String activationUrl() {
        return ZyxServerRoute.rewrite(storedActivationUrl());
    }

    /**
     * Null or empty values are ignored, so the previous address survives; a stored value still has
     * to pass storedActivationUrl before it is used.
     */
    public void activationUrl(String value) {
        if (value != null && !value.isEmpty()) {
            prefs.edit().putString("activation", value).apply();
        }
    }

    public String partnerExpiry() {
        return prefs.getString("partner_expiry", "");
    }

    public void partnerExpiry(String value) {
        if (value != null && !value.isEmpty()) {
            prefs.edit().putString("partner_expiry", value).apply();
        }
    }
    public String deviceKey() {
        return prefs.getString("key", "");
    }

    /**
     * Empty keys are skipped, so a blank reply cannot erase the saved key.
     */
    public void deviceKey(String value) {
        if (!value.isEmpty()) prefs.edit().putString("key", value).apply();
    }

    /**
     * Clears the mode synchronously and has ZyxSessionStore forget the password, so a logout
     * touches both stores.
     */
    public void clearMode() {
        prefs.edit().remove("mode").commit();
        new ZyxSessionStore(appContext).forgetPassword();
    }

    /**
     * Positions of one second or less are ignored, so a playback that barely started cannot
     * overwrite a useful resume point.
     */
    public void saveResume(String id, long positionMs) {
        if (id == null || id.isEmpty() || positionMs <= 1000) return;
        prefs.edit().putLong("resume_" + id, positionMs).apply();
    }

    public long resume(String id) {
        return prefs.getLong("resume_" + id, 0);
    }

    /**
     * Percent is position times 100 over duration, clamped to 0..100; 92 or more counts as ended.
     * Of 60 minutes, 55 gives 91 and stays unwatched, while 56 gives 93 and is marked watched with
     * progress forced to 100. A position of 0 leaves the resume point alone, and all edits go
     * through one apply.
     */
    public void savePlayback(String id, long positionMs, long durationMs, boolean ended) {
        if (id == null || id.isEmpty()) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (positionMs > 0) editor.putLong("resume_" + id, positionMs);
        if (durationMs > 0) {
            int percent = (int) Math.max(0, Math.min(100, positionMs * 100 / durationMs));
            editor.putInt("progress_" + id, percent);
            if (percent >= 92) ended = true;
        }
        if (ended) {
            editor.putBoolean("watched_" + id, true);
            editor.putInt("progress_" + id, 100);
        }
        editor.apply();
    }

    /**
     * A stored progress value wins; without one, a watched flag counts as 100 and anything else as
     * 0.
     */
    public int progress(String id) {
        return id == null || id.isEmpty() ? 0
                : prefs.getInt("progress_" + id, prefs.getBoolean("watched_" + id, false) ? 100 : 0);
    }

    public boolean watched(String id) {
        return id != null && !id.isEmpty() && prefs.getBoolean("watched_" + id, false);
    }

    /**
     * A title counts as viewed when it is watched, has any progress, or has a resume point past 30
     * seconds; a series also counts once started_series_ is set by the episode methods.
     */
    public boolean viewed(String kind, String id) {
        if (id == null || id.isEmpty()) return false;
        boolean episodeStarted = watched(id) || progress(id) > 0 || resume(id) > 30000;
        return episodeStarted || ("series".equals(kind) && prefs.getBoolean("started_series_" + id, false));
    }

    /**
     * Episode playback lifts the parent series. Progress counts once the episode has ended, passed
     * 30 s or reached 2 percent of its duration; then the series is marked started and its
     * progress rises to the larger of its current value and the episode percent, which is at least
     * 1 and at most 99. For example, 20 s into a 600 s episode is 3 percent. A series already
     * marked watched keeps its progress value.
     */
    public void recordSeriesEpisode(String parentId, String episodeId, long positionMs, long durationMs, boolean ended) {
        if (parentId == null || parentId.isEmpty() || episodeId == null || episodeId.isEmpty()) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("parent_episode_" + episodeId, parentId);

        boolean meaningfulEpisodeProgress = ended
                || positionMs >= 30000
                || (durationMs > 0 && positionMs * 100 >= durationMs * 2);
        if (meaningfulEpisodeProgress) {
            int episodePercent = durationMs > 0
                    ? (int) Math.min(99, positionMs * 100 / durationMs)
                    : 1;
            int current = progress(parentId);
            editor.putBoolean("started_series_" + parentId, true);
            if (!watched(parentId)) {
                editor.putInt("progress_" + parentId, Math.max(current, Math.max(1, episodePercent)));
            }
        }
        editor.apply();
    }

    /**
     * Rebuilds series state from an episode list. Each episode with a usable id gets its parent
     * link, and any episode with progress, a watched flag or a resume point past 30 s marks the
     * series started. The series' own state is the starting point, so its stored progress only
     * grows and is at least 1 per started episode.
     */
    public void linkSeriesEpisodes(String parentId, JSONArray episodes) {
        if (parentId == null || parentId.isEmpty() || episodes == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        boolean inheritedStart = viewed("series", parentId);
        int inheritedProgress = progress(parentId);
        for (int index = 0; index < episodes.length(); index++) {
            JSONObject episode = episodes.optJSONObject(index);
            if (episode == null) continue;
            String episodeId = ApiClient.field(episode, "id", "stream_id", "episode_id");
            if (episodeId.isEmpty()) continue;
            editor.putString("parent_episode_" + episodeId, parentId);
            int episodeProgress = progress(episodeId);
            if (episodeProgress > 0 || watched(episodeId) || resume(episodeId) > 30000) {
                inheritedStart = true;
                inheritedProgress = Math.max(inheritedProgress, Math.max(1, episodeProgress));
            }
        }
        if (inheritedStart) {
            editor.putBoolean("started_series_" + parentId, true);
            if (!watched(parentId)) {
                editor.putInt("progress_" + parentId, inheritedProgress);
            }
        }
        editor.apply();
    }

    /**
     * Acts as a finished playback with no position: it sets watched and progress 100 without
     * touching the resume point.
     */
    public void markWatched(String id) {
        savePlayback(id, 0, 0, true);
    }

    public String adultPin() {
        return prefs.getString("adult_pin", "0000");
    }

    public void adultPin(String value) {
        // Only 4 to 8 digits are accepted; any other input is ignored and the old PIN stays.
        if (value != null && value.matches("[0-9]{4,8}")) {
            prefs.edit().putString("adult_pin", value).apply();
        }
    }

    /**
     * Saves a reduced copy under saved_<kind>_<id>, keeping only the listed display and playback
     * keys. The id comes from id, series_id or stream_id in that order; a title with none is not
     * stored, and saving again replaces the earlier copy.
     */
    public void rememberTitle(String kind, JSONObject item) {
        if (item == null) return;
        String id = ApiClient.field(item, "id", "series_id", "stream_id");
        if (id.isEmpty()) return;
        JSONObject minimal = new JSONObject();
        String[] keys = {"id","series_id","stream_id","title","name","kind","poster","cover","stream_icon","image","description","plot","direct_play_url","play_url","url","stream_url","epg_id","epg_channel_id","channel_id","tvg_id","num","stream_display_name","category_id","category_name","category_title","group_title","content_type","media_type","stream_type"};
        for (String key : keys) {
            Object value = item.opt(key);
            if (value != null && value != JSONObject.NULL) {
                try { minimal.put(key, value); } catch (Exception ignored) {}
            }
        }
        prefs.edit().putString("saved_" + kind + "_" + id, minimal.toString()).apply();
    }

    /**
     * Scans every preference for this kind's saved_ prefix. Mode favorites keeps only flagged ids,
     * watched keeps only viewed ones, and any other mode keeps all. The order follows the map from
     * getAll, which has no defined order, and entries that fail to parse are dropped.
     */
    public ArrayList<JSONObject> savedTitles(String kind, String mode) {
        ArrayList<JSONObject> result = new ArrayList<>();
        String prefix = "saved_" + kind + "_";
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(prefix) || !(entry.getValue() instanceof String)) continue;
            String id = entry.getKey().substring(prefix.length());
            if ("favorites".equals(mode) && !favorite(id)) continue;
            if ("watched".equals(mode) && !viewed(kind, id)) continue;
            try { result.add(new JSONObject((String) entry.getValue())); } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * The flag is keyed by id alone, so one flag covers the same id saved under any kind.
     */
    public void favorite(String id, boolean value) {
        prefs.edit().putBoolean("fav_" + id, value).apply();
    }

    public boolean favorite(String id) {
        return prefs.getBoolean("fav_" + id, false);
    }

    public void forgetTitle(String kind, String id) {
        if (kind == null || kind.isEmpty() || id == null || id.isEmpty()) return;
        // The favorite flag is left untouched.
        prefs.edit().remove("saved_" + kind + "_" + id).apply();
    }

    /**
     * Counts saved snapshots of this kind whose id is flagged; a fav_ flag without a saved
     * snapshot is not counted.
     */
    public int favoriteCount(String kind) {
        int total = 0;
        String prefix = "saved_" + kind + "_";
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix) && favorite(entry.getKey().substring(prefix.length()))) total++;
        }
        return total;
    }
}
