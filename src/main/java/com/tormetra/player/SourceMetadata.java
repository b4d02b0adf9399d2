package com.tormetra.player;

import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Metadata recovered from both Player API and the provider's canonical Xtream data. */
final class SourceMetadata {
    private static final Pattern EP_TITLE = Pattern.compile(
            "(?i)S([0-9]{1,2})E([0-9]{1,3})");
    private static final int MAX_BYTES = 2_000_000;

    private SourceMetadata() {}

    private static String enc(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    private static String value(JSONObject source, String... keys) {
        return ApiClient.field(source, keys);
    }

    private static String first(JSONObject a, JSONObject b, String... keys) {
        String value = value(a, keys);
        return value.isEmpty() ? value(b, keys) : value;
    }

    private static String playUrl(JSONObject source) {
        return value(source, "direct_play_url", "play_url", "direct_url", "url", "stream_url");
    }

    private static Xtream fromUrl(String raw) {
        if (raw == null || raw.length() > 4096) return null;
        try {
            URL url = new URL(raw);
            String scheme = url.getProtocol().toLowerCase(Locale.ROOT);
            if (!"https".equals(scheme) && !"http".equals(scheme)) return null;
            if (url.getHost().isEmpty() || url.getUserInfo() != null) return null;
            String[] parts = url.getPath().split("/");
            int offset = parts.length > 1 && ("live".equalsIgnoreCase(parts[1])
                    || "movie".equalsIgnoreCase(parts[1])
                    || "series".equalsIgnoreCase(parts[1])) ? 2 : 1;
            if (parts.length != offset + 3) return null;
            String user = Uri.decode(parts[offset]);
            String password = Uri.decode(parts[offset + 1]);
            String id = parts[offset + 2];
            int dot = id.indexOf('.');
            if (dot >= 0) id = id.substring(0, dot);
            if (user.isEmpty() || password.isEmpty() || !id.matches("[0-9]{1,12}")) return null;
            return new Xtream(url.getProtocol() + "://" + url.getAuthority(), user, password, id);
        } catch (Exception ignored) { return null; }
    }

    private static JSONObject readJson(String urlValue) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlValue);
            if (!"https".equalsIgnoreCase(url.getProtocol())
                    && !"http".equalsIgnoreCase(url.getProtocol())) return null;
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(6500);
            connection.setReadTimeout(9000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ZYXPlayer-Android/2.7");
            if (connection.getResponseCode() != 200) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    if (out.size() > MAX_BYTES) return null;
                }
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static JSONObject copy(JSONObject source) {
        if (source == null) return new JSONObject();
        try { return new JSONObject(source.toString()); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    private static JSONObject details(JSONObject source) {
        if (source == null) return new JSONObject();
        String[] containers = {"info", "movie_data", "episode_info", "metadata", "tmdb_data", "tmdb_info"};
        for (String name : containers) {
            JSONObject nested = source.optJSONObject(name);
            if (nested != null) return nested;
        }
        return source;
    }

    private static void fill(JSONObject target, JSONObject source, String targetKey, String... keys) {
        if (!value(target, targetKey).isEmpty() || source == null) return;
        String found = value(source, keys);
        if (!found.isEmpty()) try { target.put(targetKey, found); } catch (Exception ignored) {}
    }

    static JSONObject movie(JSONObject source) {
        JSONObject result = copy(source);
        for (String nestedName : new String[]{"info", "movie_data", "metadata", "tmdb_data", "tmdb_info"}) {
            JSONObject nested = source == null ? null : source.optJSONObject(nestedName);
            fill(result, nested, "description", "plot", "description", "overview", "synopsis");
            fill(result, nested, "year", "year", "release_date", "releasedate");
            fill(result, nested, "duration", "duration", "runtime");
            fill(result, nested, "director", "director");
            fill(result, nested, "cast", "cast", "actors");
            fill(result, nested, "genre", "genre", "genres");
            fill(result, nested, "rating", "rating", "rating_5based", "imdb_rating");
            fill(result, nested, "tmdb_id", "tmdb_id");
        }
        Xtream account = fromUrl(playUrl(source));
        if (account == null) return result;

        JSONObject provider = readJson(account.endpoint("get_vod_info", "vod_id", account.id));
        if (provider == null || !provider.optBoolean("ok", true)) return result; /* graceful fallback */
        JSONObject info = provider.optJSONObject("info");
        if (info == null) info = provider;
        JSONObject movieData = provider.optJSONObject("movie_data");
        fill(result, info, "description", "plot", "description", "overview", "synopsis");
        fill(result, info, "year", "releasedate", "release_date", "year");
        fill(result, info, "rating", "rating", "rating_5based", "tmdb_rating", "imdb_rating");
        fill(result, info, "genre", "genre", "genres");
        fill(result, info, "duration", "duration", "runtime");
        fill(result, info, "director", "director");
        fill(result, info, "cast", "cast", "actors");
        fill(result, info, "poster", "movie_image", "cover_big", "poster", "cover");
        fill(result, movieData, "poster", "movie_image", "cover_big", "cover", "poster");
        fill(result, info, "tmdb_id", "tmdb_id");
        return result;
    }

    private static String normalizeNumber(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        try { return Integer.toString(Integer.parseInt(raw)); }
        catch (Exception ignored) { return ""; }
    }

    private static String matchKey(JSONObject episode, String fallbackSeason) {
        JSONObject info = episode.optJSONObject("info");
        String season = first(episode, info, "season", "season_number", "category");
        if (season.isEmpty()) season = fallbackSeason;
        String number = first(episode, info, "episode_num", "episode_number", "episode");
        if (number.isEmpty()) {
            Matcher m = EP_TITLE.matcher(value(episode, "title", "name"));
            if (m.find()) { season = m.group(1); number = m.group(2); }
        }
        season = normalizeNumber(season);
        number = normalizeNumber(number);
        /* Season-relative numbers are globally meaningful only with season context. */
        return season.isEmpty() || number.isEmpty() ? "" : "S" + season + "E" + number;
    }

    static JSONObject series(JSONObject source, String seriesId) {
        JSONObject result = copy(source);
        JSONArray existingEpisodes = result.optJSONArray("items");
        if (existingEpisodes == null || existingEpisodes.length() == 0) return result;
        Xtream account = null;
        for (int i = 0; i < existingEpisodes.length(); i++) {
            JSONObject episode = existingEpisodes.optJSONObject(i);
            if (episode == null) continue;
            account = fromUrl(playUrl(episode));
            if (account != null) break;
        }
        if (account == null || !seriesId.matches("[0-9]{1,12}")) return result;
        JSONObject provider = readJson(account.endpoint("get_series_info", "series_id", seriesId));
        if (provider == null) return result;

        JSONObject providerInfo = provider.optJSONObject("info");
        JSONObject info = copy(result.optJSONObject("info"));
        fill(info, providerInfo, "plot", "plot", "overview", "description", "synopsis");
        fill(info, providerInfo, "rating", "rating", "rating_5based", "tmdb_rating");
        fill(info, providerInfo, "genre", "genre", "genres");
        fill(info, providerInfo, "cover", "cover", "cover_big", "poster");
        try { result.put("info", info); } catch (Exception ignored) {}

        JSONObject groups = provider.optJSONObject("episodes");
        if (groups == null) return result;
        Map<String, JSONObject> byId = new HashMap<>();
        Map<String, JSONObject> bySeasonEpisode = new HashMap<>();
        Iterator<String> seasons = groups.keys();
        while (seasons.hasNext()) {
            String season = seasons.next();
            JSONArray list = groups.optJSONArray(season);
            if (list == null) continue;
            for (int i = 0; i < list.length(); i++) {
                JSONObject detail = list.optJSONObject(i);
                if (detail == null) continue;
                String id = value(detail, "id", "episode_id", "stream_id");
                if (!id.isEmpty()) byId.put(id, detail);
                String key = matchKey(detail, season);
                if (!key.isEmpty()) bySeasonEpisode.put(key, detail);
            }
        }
        for (int i = 0; i < existingEpisodes.length(); i++) {
            JSONObject episode = existingEpisodes.optJSONObject(i);
            if (episode == null) continue;
            String id = value(episode, "id", "episode_id", "stream_id");
            JSONObject detail = byId.get(id);
            if (detail == null) detail = bySeasonEpisode.get(matchKey(episode, ""));
            if (detail == null) continue;
            JSONObject detailInfo = detail.optJSONObject("info");
            fill(episode, detail, "description", "description", "plot", "overview", "synopsis", "episode_description");
            fill(episode, detailInfo, "description", "description", "plot", "overview", "synopsis", "episode_description");
            fill(episode, detail, "poster", "cover_big", "movie_image", "cover", "poster", "still_path");
            fill(episode, detailInfo, "poster", "cover_big", "movie_image", "cover", "poster", "still_path");
            fill(episode, detail, "duration", "duration", "runtime");
            fill(episode, detailInfo, "duration", "duration", "runtime");
            fill(episode, detail, "rating", "rating", "tmdb_rating", "imdb_rating");
            fill(episode, detailInfo, "rating", "rating", "tmdb_rating", "imdb_rating");
            fill(episode, detail, "episode_number", "episode_num", "episode", "episode_number");
            fill(episode, detailInfo, "episode_number", "episode_num", "episode", "episode_number");
        }
        return result;
    }

    private static String base64(String raw) {
        if (raw == null || raw.isEmpty() || raw.length() < 8
                || raw.length() % 4 != 0 || !raw.matches("[A-Za-z0-9+/]+={0,2}")) return raw == null ? "" : raw;
        try {
            String decoded = new String(Base64.decode(raw, Base64.DEFAULT),
                    StandardCharsets.UTF_8).trim();
            if (decoded.contains("\uFFFD") || decoded.indexOf('\u0000') >= 0
                    || decoded.isEmpty()) return raw;
            int printable = 0;
            for (int i = 0; i < decoded.length(); i++) {
                if (!Character.isISOControl(decoded.charAt(i))) printable++;
            }
            return printable >= decoded.length() * 0.90 && decoded.matches("(?s).*\\p{L}.*")
                    ? decoded : raw;
        } catch (Exception ignored) { return raw; }
    }

    private static long timestamp(JSONObject source, String... keys) {
        for (String key : keys) {
            String raw = value(source, key);
            if (raw.matches("[0-9]{10,13}")) try {
                long parsed = Long.parseLong(raw);
                return raw.length() == 13 ? parsed : parsed * 1000L;
            } catch (Exception ignored) {}
        }
        return 0;
    }

    private static String clock(long millis) {
        return new SimpleDateFormat("HH:mm", Locale.forLanguageTag("pt-BR")).format(new Date(millis));
    }

    private static JSONObject epgEntry(JSONObject source) {
        JSONObject item = new JSONObject();
        long start = timestamp(source, "start_timestamp", "start");
        long end = timestamp(source, "stop_timestamp", "end_timestamp", "end", "stop");
        try {
            item.put("title", base64(value(source, "title", "name")));
            item.put("description", base64(value(source, "description")));
            if (start > 0) item.put("start", clock(start));
            if (end > 0) item.put("end", clock(end));
        } catch (Exception ignored) {}
        return item;
    }

    static JSONObject epg(JSONObject channel) {
        JSONObject empty = new JSONObject();
        Xtream account = fromUrl(playUrl(channel));
        if (account == null) return empty;
        JSONObject result = readJson(account.endpoint("get_short_epg", "stream_id", account.id) + "&limit=8");
        if (result == null) return empty;
        JSONArray raw = result.optJSONArray("epg_listings");
        if (raw == null || raw.length() == 0) return empty;
        long now = System.currentTimeMillis();
        JSONObject current = null;
        JSONObject next = null;
        long best = Long.MAX_VALUE;
        for (int i = 0; i < raw.length(); i++) {
            JSONObject entry = raw.optJSONObject(i);
            if (entry == null) continue;
            long start = timestamp(entry, "start_timestamp", "start");
            long end = timestamp(entry, "stop_timestamp", "end_timestamp", "end", "stop");
            if (start <= 0 || end <= start) continue;
            if (start <= now && now < end) current = entry;
            if (start > now && start < best) { best = start; next = entry; }
        }
        if (current == null) return empty;
        JSONArray out = new JSONArray();
        out.put(epgEntry(current));
        if (next != null) out.put(epgEntry(next));
        try { empty.put("ok", true); empty.put("items", out); } catch (Exception ignored) {}
        return empty;
    }

    static final class Xtream {
        final String base;
        final String user;
        final String password;
        final String id;

        Xtream(String base, String user, String password, String id) {
            this.base = base;
            this.user = user;
            this.password = password;
            this.id = id;
        }

        String endpoint(String action, String idName, String idValue) {
            return base + "/player_api.php?username=" + enc(user)
                    + "&password=" + enc(password) + "&action=" + enc(action)
                    + "&" + idName + "=" + enc(idValue);
        }
    }
}
