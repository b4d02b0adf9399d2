/*
 * Unit-level Robolectric tests of the rules behind browsing, each calling one method directly,
 * often a private one reached by reflection. The rules covered are: catalogue paging and duplicate
 * skipping in MainActivity, media-kind and adult-name checks, the preference for TMDB fields,
 * parsing provider stream URLs in SourceMetadata, filling items and episodes from provider
 * metadata and EPG, TMDB title matching and season reading, EPG captions, and the title, favourite
 * and progress records DeviceStore keeps. Tests that talk to a server start stub.StubServer first;
 * the rest work on in-memory JSON and the application context only.
 */
package com.tormetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules that the browsing jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {
    private static final String MOVIE_URL = "https://mediahub.example/movie/demo/demo123/2001.mp4";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each parameter type is the argument's runtime class, so the target method must declare
     * exactly those types (JSONObject, String and so on), not a supertype or a primitive; a null
     * argument would throw here.
     */
    private static Object call(Object target, String method, Object... arguments) {
        ClassParameter<?>[] parameters = new ClassParameter<?>[arguments.length];
        for (int i = 0; i < arguments.length; i++) parameters[i] = ClassParameter.from(arguments[i].getClass(), arguments[i]);
        return ReflectionHelpers.callInstanceMethod(target, method, parameters);
    }

    /**
     * The key list is passed as one String[] parameter, matching a varargs or array signature of
     * preferredMetadata.
     */
    private static String preferred(String json, String... keys) throws Exception {
        return ReflectionHelpers.callStaticMethod(MainActivity.class, "preferredMetadata",
                ClassParameter.from(JSONObject.class, new JSONObject(json)), ClassParameter.from(String[].class, keys));
    }

    /**
     * fromUrl returns null for URLs it does not accept, as the last test below relies on.
     */
    private static SourceMetadata.Xtream xtream(String url) {
        return ReflectionHelpers.callStaticMethod(SourceMetadata.class, "fromUrl", ClassParameter.from(String.class, url));
    }

    @Test
    public void catalogPagesSkipSeenTitlesButAdvanceByTheServerPage() throws Exception {
        stub.StubServer.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        new ApiClient(new DeviceStore(a)).partnerLogin("PARCEIRO1", "maria", "senha123");
        // These fields set up the state loadMore reads: kind, an empty category meaning all
        // titles, and more pages still expected.
        ReflectionHelpers.setField(a, "kind", "movie");
        ReflectionHelpers.setField(a, "categoryId", "");
        ReflectionHelpers.setField(a, "catalogHasMore", true);
        // Marking 2001 as already seen makes the first server page of three yield only two new
        // items.
        ReflectionHelpers.<HashSet<String>>getField(a, "catalogSeenKeys").add("2001");
        call(a, "loadMore");
        App.settle();
        ArrayList<JSONObject> items = ReflectionHelpers.getField(a, "catalogItems");
        assertEquals(2, items.size());
        // The offset advances by the three rows the server returned, not by the two kept, so the
        // next request does not ask for 2001's page again.
        assertEquals(3, (int) ReflectionHelpers.getField(a, "catalogOffset"));
        assertTrue(ReflectionHelpers.getField(a, "catalogHasMore"));
        call(a, "loadMore");
        App.settle();
        // The second call appends 2004 as the third item. The server total of 4 is now reached, so
        // catalogHasMore turns false.
        assertEquals("2004", ApiClient.field(items.get(2), "id"));
        assertEquals(4, (int) ReflectionHelpers.getField(a, "catalogTotal"));
        assertFalse(ReflectionHelpers.getField(a, "catalogHasMore"));
    }

    @Test
    public void mediaKindAndAdultNamesAreRecognised() throws Exception {
        // The activity is built without setup because these checks do not need its lifecycle to
        // have run.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        // Each row holds a content_type, the kind being asked for, and whether the item counts as
        // that kind; for example "filme" is not a series, and an empty content_type is accepted as
        // live.
        String[][] kinds = {{"VOD", "movie", "true"}, {"filme", "series", "false"}, {"tv_series", "series", "true"},
            {"live_stream", "live", "true"}, {"channel", "movie", "false"}, {"radio", "movie", "true"}, {"", "live", "true"}};
        for (String[] k : kinds) {
            assertEquals(k[0], Boolean.parseBoolean(k[2]), call(a, "correctMediaKind", new JSONObject().put("content_type", k[0]), k[1]));
        }
        for (String adult : new String[]{"Adultos", "XXX Night", "Canal 18+", "Adult Swim", "PORNÔ"}) assertTrue(adult, (Boolean) call(a, "isAdultName", adult));
        // "Adulterado" starts with "Adult" yet is not adult, so the check matches whole words or
        // markers, not prefixes.
        for (String plain : new String[]{"Adulterado", "Esportes", "Notícias"}) assertFalse(plain, (Boolean) call(a, "isAdultName", plain));
    }

    @Test
    public void preferredMetadataPutsTmdbFirstAndCompletesImagePaths() throws Exception {
        // Top-level tmdb_ keys win over the item's own keys, and a tmdb_data object is read when
        // there is no flat key.
        assertEquals("tmdb", preferred("{\"plot\":\"own\",\"tmdb_plot\":\"tmdb\"}", "description", "plot"));
        assertEquals("nested", preferred("{\"plot\":\"own\",\"tmdb_data\":{\"overview\":\"nested\"}}", "description", "plot"));
        assertEquals("own", preferred("{\"plot\":\"own\"}", "description", "plot"));
        // A TMDB path starting with "/" is completed with the w500 image base, so "/p.png" becomes
        // the full image URL.
        assertEquals("https://image.tmdb.org/t/p/w500/p.png", preferred("{\"poster\":\"x.png\",\"poster_path\":\"/p.png\"}", "poster", "cover"));
        // A numeric vote_average of 8.1 comes back as the string "8.1", and release_date is
        // returned whole in place of year.
        assertEquals("8.1", preferred("{\"rating\":\"5\",\"vote_average\":8.1}", "rating"));
        assertEquals("2001-04-25", preferred("{\"year\":\"1999\",\"release_date\":\"2001-04-25\"}", "year"));
        // A TMDB key for another field does not displace an own genre when TMDB gives no genre.
        assertEquals("Drama", preferred("{\"genre\":\"Drama\",\"tmdb_plot\":\"x\"}", "genre"));
    }

    @Test
    public void providerUrlsNameTheAccountAndTheStream() {
        // The URL splits into base (scheme, host and port), user, password and a numeric id taken
        // before the extension; the optional "movie/" segment is skipped.
        SourceMetadata.Xtream movie = xtream("https://h.example:8080/movie/u1/p1/123.mp4");
        assertEquals("https://h.example:8080", movie.base);
        assertEquals("u1", movie.user);
        assertEquals("123", movie.id);
        assertEquals("https://h.example:8080/player_api.php?username=u1&password=p1&action=get_vod_info&vod_id=123",
                movie.endpoint("get_vod_info", "vod_id", movie.id));
        assertEquals("9", xtream("http://h.example/u/p/9.ts").id);
        // These are all rejected: a non-numeric id, a scheme other than http(s), user info before
        // the host, an extra path segment, and an empty user.
        for (String bad : new String[]{"https://h.example/movie/u/p/abc.mp4", "ftp://h.example/u/p/1.ts", "https://x@h.example/u/p/1.ts",
                "https://h.example/movie/u/p/extra/1.ts", "https://h.example/movie//p/1.ts"}) assertNull(bad, xtream(bad));
    }

    @Test
    public void providerMetadataFillsOnlyWhatTheItemLacks() throws Exception {
        stub.StubServer.start();
        // The item already has a genre and an info.director, so only description, year and
        // duration may come from the provider.
        JSONObject movie = SourceMetadata.movie(new JSONObject().put("id", "2001").put("genre", "Aventura").put("direct_play_url", MOVIE_URL)
                .put("info", new JSONObject().put("director", "Own Director")));
        assertEquals("Um piloto aposentado volta às pistas para salvar a oficina da família.", movie.getString("description"));
        assertEquals("2019", movie.getString("year"));
        assertEquals("Aventura", movie.getString("genre"));
        assertEquals("Own Director", movie.getString("director"));
        assertEquals("01:48:00", movie.getString("duration"));
        // Id 1 is unknown to the provider, and nothing is added.
        JSONObject unknown = SourceMetadata.movie(new JSONObject().put("direct_play_url", "https://mediahub.example/movie/x/y/1.mp4"));
        assertFalse(unknown.has("description"));

        // Episodes are matched by id, else by season and number (from the fields or an SxxEyy title).
        JSONArray episodes = new JSONArray()
                .put(new JSONObject().put("id", "9002").put("title", "Capítulo S01E02").put("direct_play_url", "https://mediahub.example/series/demo/demo123/4002.mp4"))
                .put(new JSONObject().put("id", "4003").put("title", "Outro"))
                .put(new JSONObject().put("id", "9999").put("season", "3").put("episode_num", "1"));
        // Episode 0 has an id the provider does not know, but its S01E02 title still matches.
        // Episode 1 matches by id 4003, and episode 2, season 3 number 1, matches nothing.
        JSONObject series = SourceMetadata.series(new JSONObject().put("items", episodes), "3001");
        assertEquals("Três irmãos herdam uma casa antiga e descobrem os segredos da família.", series.getJSONObject("info").getString("plot"));
        JSONArray filled = series.getJSONArray("items");
        assertEquals("Um barulho no porão leva a uma descoberta.", filled.getJSONObject(0).getString("description"));
        assertEquals("Um ano depois, um visitante bate à porta.", filled.getJSONObject(1).getString("description"));
        assertFalse(filled.getJSONObject(2).has("description"));
        // A non-numeric series id gives no "info" at all.
        assertFalse(SourceMetadata.series(new JSONObject().put("items", episodes), "abc").has("info"));
    }

    @Test
    public void providerEpgGivesTheProgrammeOnAirThenTheNextWithDecodedTitles() throws Exception {
        stub.StubServer.start();
        // For live stream 1003 the provider EPG yields the programme on air first, then the next,
        // with start times as HH:mm and Base64 titles already decoded.
        JSONObject epg = SourceMetadata.epg(new JSONObject().put("direct_play_url", "https://mediahub.example/live/demo/demo123/1003.ts"));
        JSONArray items = epg.getJSONArray("items");
        assertEquals(2, items.length());
        assertTrue(items.getJSONObject(0).getString("title").matches("Concerto Clássico|Documentário Cultural"));
        assertTrue(items.getJSONObject(0).getString("start").matches("[0-9]{2}:[0-9]{2}"));
        assertFalse(items.getJSONObject(0).getString("title").equals(items.getJSONObject(1).getString("title")));
        // length() here counts the keys of the returned object, so 0 means not even an "items" key
        // is present.
        assertEquals(0, SourceMetadata.epg(new JSONObject().put("direct_play_url", "https://mediahub.example/live/demo/demo123/9.ts")).length());
    }

    @Test
    public void tmdbMatchesExactTitlesRetriesWithoutTheYearAndReadsSeasons() throws Exception {
        stub.StubServer.start();
        // normalize folds accents, drops a trailing year in parentheses, turns punctuation into
        // spaces and lower-cases.
        assertEquals("amelie", ReflectionHelpers.callStaticMethod(TmdbEnrichment.class, "normalize", ClassParameter.from(String.class, "Amélie (2001)")));
        assertEquals("spider man far", ReflectionHelpers.callStaticMethod(TmdbEnrichment.class, "normalize", ClassParameter.from(String.class, "Spider-Man: Far")));
        // The title carries a year and still matches TMDB id 501. The item's own duration "1:48"
        // is kept, while the genre, which it lacks, is filled with the names joined by commas.
        JSONObject found = TmdbEnrichment.movie(new JSONObject().put("title", "Velozes na Estrada (2017)").put("duration", "1:48"));
        assertEquals("501", found.getString("tmdb_id"));
        assertEquals("Um ex-piloto arrisca tudo numa última corrida.", found.getString("tmdb_plot"));
        assertEquals("https://image.tmdb.org/t/p/w500/tmdb501.png", found.getString("tmdb_poster"));
        assertEquals("1:48", found.getString("duration"));
        assertEquals("Ação, Aventura", found.getString("genre"));
        // "Velozes" alone finds nothing, because matching is on the whole normalised title, not a
        // prefix.
        assertFalse(TmdbEnrichment.movie(new JSONObject().put("title", "Velozes")).has("tmdb_id"));

        JSONArray episodes = new JSONArray()
                .put(new JSONObject().put("title", "S01E02"))
                .put(new JSONObject().put("season", "02").put("episode_num", "1").put("poster", "own.png"))
                .put(new JSONObject().put("season", "1").put("episode_num", "1").put("tmdb_plot", "kept"));
        // The items passed in are enriched in place, which is why the assertions below read the
        // episodes array and not the returned object.
        JSONObject show = TmdbEnrichment.series(new JSONObject().put("items", episodes), "A Casa da Colina");
        assertEquals("Uma casa guarda os segredos de três gerações.", show.getJSONObject("info").getString("plot"));
        // Episode 0 is placed as S01E02 from its title alone and gets plot and still; episode 1's
        // season "02" is read as season 2.
        assertEquals("O porão esconde uma porta trancada.", episodes.getJSONObject(0).getString("tmdb_plot"));
        assertEquals("https://image.tmdb.org/t/p/w500/still6012.png", episodes.getJSONObject(0).getString("tmdb_still"));
        assertEquals("Um estranho conhece a história da família.", episodes.getJSONObject(1).getString("tmdb_plot"));
        // Episode 1 keeps its own poster and gets no tmdb_still, and episode 2's existing
        // tmdb_plot is not overwritten.
        assertFalse(episodes.getJSONObject(1).has("tmdb_still"));
        assertEquals("kept", episodes.getJSONObject(2).getString("tmdb_plot"));
    }

    @Test
    public void epgCaptionsShowTheTimesAndDecodeBase64Titles() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        Object tv = ReflectionHelpers.getField(a, "tv");
        java.text.SimpleDateFormat hour = new java.text.SimpleDateFormat("HH:mm");
        // The start is in seconds and the end in milliseconds: 1700000000 s equals 1700000000000
        // ms, so both format to times one hour apart, followed by three spaces and the decoded
        // title.
        String times = hour.format(new java.util.Date(1700000000000L)) + " - " + hour.format(new java.util.Date(1700003600000L)) + "   ";
        assertEquals(times + "Jornal da Manhã", call(tv, "epgCaption", new JSONObject()
                .put("title", "Sm9ybmFsIGRhIE1hbmjDow==").put("start", "1700000000").put("end", "1700003600000")));
        // Start and end already in HH:mm are used as given, and a start that is not a time, such
        // as "agora", leaves only the title.
        assertEquals("20:00 - 21:00   Filme", call(tv, "epgCaption", new JSONObject().put("title", "Filme").put("start", "20:00").put("end", "21:00")));
        assertEquals("Filme", call(tv, "epgCaption", new JSONObject().put("title", "Filme").put("start", "agora")));
        // With no title the caption is empty, even when a start is present, and plain text passes
        // through decodeEpgText unchanged.
        assertEquals("", call(tv, "epgCaption", new JSONObject().put("start", "20:00")));
        assertEquals("Novela das 8", call(tv, "decodeEpgText", "Novela das 8"));
    }

    @Test
    public void deviceKeepsTitlesFavouritesAndSeriesProgress() throws Exception {
        DeviceStore d = new DeviceStore(app);
        // Only known fields are kept, so "secret" does not come back from savedTitles.
        d.rememberTitle("movie", new JSONObject().put("id", "1").put("title", "Um").put("secret", "x"));
        d.rememberTitle("movie", new JSONObject().put("id", "2").put("title", "Dois"));
        d.rememberTitle("series", new JSONObject().put("series_id", "3").put("title", "Três"));
        d.favorite("1", true);
        // Id 9 has no remembered title, so its favourite does not count toward the movie
        // favourites, which stay at 1.
        d.favorite("9", true);
        assertEquals(1, d.favoriteCount("movie"));
        assertEquals(1, d.savedTitles("movie", "favorites").size());
        assertFalse(d.savedTitles("movie", "favorites").get(0).has("secret"));
        assertEquals(2, d.savedTitles("movie", "all").size());
        // Forgetting a title drops it from the counts but leaves its favourite flag set.
        d.forgetTitle("movie", "1");
        assertEquals(0, d.favoriteCount("movie"));
        assertTrue(d.favorite("1"));

        // Series progress: meaningful from 30 s or 2 %, capped at 99 per episode, and it only rises.
        d.recordSeriesEpisode("3", "31", 20_000, 3_600_000, false);
        assertEquals(0, d.progress("3"));
        d.recordSeriesEpisode("3", "31", 1_800_000, 3_600_000, false);
        assertEquals(50, d.progress("3"));
        // With a duration of 0 no percentage can be formed, and since progress only rises it stays
        // 50.
        d.recordSeriesEpisode("3", "32", 40_000, 0, false);
        assertEquals(50, d.progress("3"));
        // A completed episode is capped at 99, which already marks the series as viewed; only
        // markWatched lifts it to 100, and later episodes cannot lower it.
        d.recordSeriesEpisode("3", "33", 3_600_000, 3_600_000, true);
        assertEquals(99, d.progress("3"));
        assertTrue(d.viewed("series", "3"));
        assertEquals(1, d.savedTitles("series", "watched").size());
        d.markWatched("3");
        d.recordSeriesEpisode("3", "34", 60_000, 3_600_000, false);
        assertEquals(100, d.progress("3"));

        // Older progress kept on an episode is linked to its series.
        d.savePlayback("41", 45_000, 60_000, false);
        d.linkSeriesEpisodes("4", new JSONArray().put(new JSONObject().put("id", "41")).put(new JSONObject().put("id", "42")));
        assertEquals(75, d.progress("4"));
        assertTrue(d.viewed("series", "4"));
    }
}
