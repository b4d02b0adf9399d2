/*
 * Fills movie and series JSON objects in place with details fetched from the TMDB web API. movie
 * and series first look for a numeric TMDB id in the object or its nested info-like sections, and
 * otherwise search by title and year through find, which accepts only a result whose normalized
 * title matches exactly. Once they have an id, they fetch the detail record, and series also
 * fetches season records to annotate its episode items. All HTTP goes through request, which
 * shares one process-wide cache of parsed responses keyed by path and guarded by synchronizing on
 * the map.
 */
package com.tormetra.player;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class TmdbEnrichment {
    private static final String KEY = "YOUR_TMDB_API_KEY";
    private static final String API = "https://api.themoviedb.org/3";
    /**
     * Keyed by the request path without the API key or the added language parameter.
     */
    private static final Map<String, JSONObject> cache = new HashMap<>();

    private TmdbEnrichment() {}

    private static String encodeQuery(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the parsed JSON body of a GET, or null on an empty key, a non-200 status, an
     * oversized body or any exception. Only successes are cached, so failures are retried on the
     * next call.
     */
    private static JSONObject request(String path) {
        if (KEY.isEmpty()) return null;
        // The lock is released before the network call, so a slow fetch does not block cache
        // lookups from other threads.
        synchronized (cache) {
            if (cache.containsKey(path)) return cache.get(path);
        }
        HttpURLConnection connection = null;
        JSONObject result = null;
        try {
            // Brazilian Portuguese is requested unless the path already names a language, so
            // '/movie/550?language=en-US' gets no extra parameter.
            String language = path.contains("language=") ? "" : "&language=pt-BR";
            URL url = new URL(API + path + (path.contains("?") ? "&" : "?") + "api_key=" + encodeQuery(KEY) + language);
            connection = (HttpURLConnection) url.openConnection();
            // A redirect is treated as a non-200 status and yields null.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(6500);
            if (connection.getResponseCode() == 200) {
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        // Oversized responses are discarded
                        if (output.size() > 1_500_000) return null;
                    }
                    result = new JSONObject(output.toString("UTF-8"));
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Also runs after the early null return for an oversized body.
            if (connection != null) connection.disconnect();
        }
        if (result != null) {
            synchronized (cache) {
                // The map is cleared when it holds 101 entries, so it never holds more than 101
                // paths and the next insert starts again from one.
                if (cache.size() > 100) cache.clear();
                cache.put(path, result);
            }
        }
        return result;
    }

    private static String value(JSONObject object, String... keys) {
        return ApiClient.field(object, keys);
    }

    /**
     * Checks the object itself first, then each nested section in the listed order, and returns
     * the first non-empty value or an empty string.
     */
    private static String meta(JSONObject object, String... keys) {
        String direct = value(object, keys);
        if (!direct.isEmpty()) return direct;
        for (String section : new String[]{"info", "tmdb_data", "metadata", "series_info"}) {
            JSONObject child = object == null ? null : object.optJSONObject(section);
            String result = value(child, keys);
            if (!result.isEmpty()) return result;
        }
        return "";
    }

    /**
     * Builds a comparison key by dropping trailing '(YYYY)' groups, stripping accents through NFD,
     * lowercasing, and collapsing other characters into single spaces. For example, 'Amélie
     * (2001)' becomes 'amelie'.
     */
    private static String normalize(String value) {
        if (value == null) return "";
        String text = value.replaceAll("(?i)(?:\\s*\\((?:19|20)[0-9]{2}\\))+$", "").trim();
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    /**
     * Searches first with a year filter when date is a 19xx/20xx year, then again without it if
     * nothing matches exactly. For 'Dune (2021)' with '2021', the first path is
     * '/search/movie?query=Dune&year=2021'. date must be non-null.
     */
    private static JSONObject find(String type, String title, String date) {
        String query = title == null ? "" : title.replaceAll("(?i)(?:\\s*\\((?:19|20)[0-9]{2}\\))+$", "").trim();
        if (query.isEmpty()) return null;
        String path = "/search/" + type + "?query=" + encodeQuery(query);
        if (date.matches("(?:19|20)[0-9]{2}")) {
            path += "&" + ("movie".equals(type) ? "year" : "first_air_date_year") + "=" + date;
        }
        JSONObject result = findExactResult(request(path), normalize(query));
        if (result == null && date.matches("(?:19|20)[0-9]{2}")) {
            result = findExactResult(request("/search/" + type + "?query=" + encodeQuery(query)), normalize(query));
        }
        return result;
    }

    /**
     * Only the first 12 results are scanned, and the first whose title or name, original or not,
     * normalizes to exactly the expected text wins.
     */
    private static JSONObject findExactResult(JSONObject payload, String expected) {
        JSONArray results = payload == null ? null : payload.optJSONArray("results");
        if (results == null) return null;
        for (int index = 0; index < Math.min(results.length(), 12); index++) {
            JSONObject item = results.optJSONObject(index);
            if (item == null) continue;
            for (String key : new String[]{"title", "name", "original_title", "original_name"}) {
                String candidate = normalize(value(item, key));
                if (!candidate.isEmpty() && candidate.equals(expected)) return item;
            }
        }
        return null;
    }

    /**
     * Returns the first 19xx or 20xx run, so '2019-05-03' gives '2019' and text with no such run
     * gives an empty string.
     */
    private static String year(String value) {
        if (value == null) return "";
        Matcher matcher = Pattern.compile("(?:19|20)[0-9]{2}").matcher(value);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * Empty values are skipped, so existing fields are never blanked; value must not be null.
     */
    private static void put(JSONObject object, String key, String value) {
        if (!value.isEmpty()) {
            try { object.put(key, value); } catch (Exception ignored) {}
        }
    }

    private static String poster(String path) {
        // Relative paths get the w500 image base prepended, while absolute URLs and empty strings
        // pass through.
        return path.isEmpty() ? "" : path.startsWith("http") ? path : "https://image.tmdb.org/t/p/w500" + path;
    }

    /**
     * Returns the same object, unchanged if no id resolves or the details fail to load. The tmdb_
     * fields are overwritten whenever TMDB has a value, but year, duration and genre are only
     * filled when missing.
     */
    static JSONObject movie(JSONObject movie) {
        String id = meta(movie, "tmdb_id", "tmdb");
        // Ids must be 1 to 12 digits. Otherwise a title search runs, and its year may come from
        // the title itself, as in 'Dune (2021)'.
        if (!id.matches("[0-9]{1,12}")) {
            JSONObject found = find("movie",
                    meta(movie, "title", "name", "movie_name"),
                    year(meta(movie, "year", "release_date", "title", "name")));
            id = value(found, "id");
        }
        if (!id.matches("[0-9]{1,12}")) return movie;
        JSONObject detail = request("/movie/" + encodeQuery(id));
        if (detail == null) return movie;
        put(movie, "tmdb_id", id);
        String plot = value(detail, "overview");
        // Falls back to the English overview, a separately cached path.
        if (plot.isEmpty()) plot = value(request("/movie/" + encodeQuery(id) + "?language=en-US"), "overview");
        put(movie, "tmdb_plot", plot);
        put(movie, "tmdb_poster", poster(value(detail, "poster_path")));
        put(movie, "tmdb_rating", value(detail, "vote_average"));
        if (value(movie, "year").isEmpty()) put(movie, "year", year(value(detail, "release_date")));
        if (value(movie, "duration").isEmpty() && !value(detail, "runtime").isEmpty()) put(movie, "duration", value(detail, "runtime") + " min");
        // Joins genre names with commas, so Drama and Crime give 'Drama, Crime'.
        if (value(movie, "genre").isEmpty()) {
            JSONArray genres = detail.optJSONArray("genres");
            StringBuilder names = new StringBuilder();
            if (genres != null) for (int i = 0; i < genres.length(); i++) {
                String name = value(genres.optJSONObject(i), "name");
                if (!name.isEmpty()) names.append(names.length() > 0 ? ", " : "").append(name);
            }
            put(movie, "genre", names.toString());
        }
        return movie;
    }

    /**
     * Uses an explicit 1-3 digit season field, or else the S number of an SxxEyy tag in the title
     * or name. Leading zeros are dropped, so '02' and 'S02E05' both give '2'.
     */
    private static String seasonNo(JSONObject item) {
        String value = meta(item, "season", "season_number", "category");
        if (value.matches("[0-9]{1,3}")) return Integer.toString(Integer.parseInt(value));
        Matcher matcher = Pattern.compile("(?i)S([0-9]{1,2})E[0-9]{1,3}").matcher(value(item,"title","name"));
        return matcher.find() ? Integer.toString(Integer.parseInt(matcher.group(1))) : "";
    }

    private static String episodeNo(JSONObject item) {
        String value = meta(item, "episode_num", "episode_number", "episode");
        if (value.matches("[0-9]{1,3}")) return Integer.toString(Integer.parseInt(value));
        Matcher matcher = Pattern.compile("(?i)S[0-9]{1,2}E([0-9]{1,3})").matcher(value(item,"title","name"));
        return matcher.find() ? Integer.toString(Integer.parseInt(matcher.group(1))) : "";
    }

    /**
     * Resolves the id as movie does, falling back to requestedTitle, then fills a missing plot and
     * cover in info and annotates the items from the season records.
     */
    static JSONObject series(JSONObject show, String requestedTitle) {
        JSONObject info = show.optJSONObject("info");
        String id = meta(show, "tmdb_id", "tmdb");
        if (!id.matches("[0-9]{1,12}")) {
            String title = meta(show, "title", "name", "series_name");
            if (title.isEmpty()) title = requestedTitle;
            id = value(find("tv", title, year(meta(show, "year", "release_date", "name"))), "id");
        }
        if (!id.matches("[0-9]{1,12}")) return show;
        JSONObject detail = request("/tv/" + encodeQuery(id));
        if (detail == null) return show;
        put(show, "tmdb_id", id);
        if (info == null) { info = new JSONObject(); try { show.put("info", info); } catch (Exception ignored) {} }
        if (value(info, "plot", "description", "overview").isEmpty()) put(info, "plot", value(detail, "overview"));
        if (value(info, "cover", "poster").isEmpty()) put(info, "cover", poster(value(detail, "poster_path")));
        JSONArray episodes = show.optJSONArray("items");
        if (episodes == null) return show;
        // Season records for this call, keyed by season number. A failed or skipped fetch is
        // stored as null and is not retried for later episodes.
        Map<String, JSONObject> loaded = new HashMap<>();
        int newSeasonQueries = 0;
        for (int index = 0; index < episodes.length(); index++) {
            JSONObject episode = episodes.optJSONObject(index);
            if (episode == null) continue;
            // Already enriched episodes are skipped, so repeated calls avoid refetching their
            // seasons.
            String has = meta(episode, "tmdb_plot", "tmdb_overview");
            if (!has.isEmpty()) continue;
            String season = seasonNo(episode), number = episodeNo(episode);
            if (season.isEmpty() || number.isEmpty()) continue;
            if (!loaded.containsKey(season)) {
                // At most six distinct seasons are fetched per call, because the counter passes 0
                // through 5. A seventh season maps to null, so its episodes stay unannotated.
                loaded.put(season, newSeasonQueries++ < 6 ? request("/tv/" + encodeQuery(id) + "/season/" + encodeQuery(season)) : null);
            }
            JSONObject data = loaded.get(season);
            JSONArray list = data == null ? null : data.optJSONArray("episodes");
            if (list == null) continue;
            for (int i = 0; i < list.length(); i++) {
                JSONObject tmdbEpisode = list.optJSONObject(i);
                // The text comparison relies on leading zeros already being stripped from number.
                if (tmdbEpisode == null || !number.equals(value(tmdbEpisode, "episode_number"))) continue;
                put(episode, "tmdb_plot", value(tmdbEpisode, "overview"));
                if (meta(episode, "poster", "cover", "image", "still_path").isEmpty()) {
                    put(episode, "tmdb_still", poster(value(tmdbEpisode, "still_path")));
                }
                put(episode, "tmdb_rating", value(tmdbEpisode, "vote_average"));
                if (value(episode, "duration", "runtime").isEmpty() && !value(tmdbEpisode, "runtime").isEmpty()) {
                    put(episode, "duration", value(tmdbEpisode, "runtime") + " min");
                }
                break;
            }
        }
        return show;
    }
}
