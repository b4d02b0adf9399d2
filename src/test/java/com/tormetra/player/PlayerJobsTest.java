/*
 * Drives PlayerActivity end to end on a TV-sized landscape screen under Robolectric. Each test
 * signs in through App.signIn and has MainActivity build the player intent by calling its private
 * openPlayer through reflection. It then starts PlayerActivity with that intent and advances time
 * with the App helpers. The assertions read what the player shows, the ExoPlayer held in its
 * private player field, its current index, and what DeviceStore recorded as watched state,
 * progress and resume position. One helper builds the intent for films, episodes and live channels
 * alike, so each test differs only in kind, series id and media ids.
 */
package com.tormetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The player, started the way MainActivity.openPlayer starts it, playing the stand-in's media. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlayerJobsTest {
    /**
     * Base of every episode URL; the episode test compares the ExoPlayer's current media URI with
     * this base plus the id and ".mp4".
     */
    private static final String EPISODES = "https://mediahub.example/series/demo/demo123/";

    /** The intent MainActivity builds for the given list, as ASSISTIR or an episode row does. */
    private static Intent intent(MainActivity activity, String kind, String seriesId, int index, String... ids) throws Exception {
        // Each id becomes a JSON item with id, title "Título <id>" and direct_play_url; the
        // countdown test later expects that title text on screen.
        ArrayList<org.json.JSONObject> items = new ArrayList<>();
        for (String id : ids) {
            // Ids starting with 4 (4001 to 4004 here) get a series URL and all others a movie URL,
            // so the live channel 1001 also gets a movie-style URL.
            String url = id.startsWith("4") ? EPISODES + id + ".mp4" : "https://mediahub.example/movie/demo/demo123/" + id + ".mp4";
            items.add(new org.json.JSONObject().put("id", id).put("title", "Título " + id).put("direct_play_url", url));
        }
        // The fields are set before openPlayer runs so the intent it builds reflects them; the
        // live test relies on kind "live" producing a true live extra.
        ReflectionHelpers.setField(activity, "kind", kind);
        ReflectionHelpers.setField(activity, "lastSeriesId", seriesId);
        ReflectionHelpers.callInstanceMethod(activity, "openPlayer",
                ReflectionHelpers.ClassParameter.from(ArrayList.class, items),
                ReflectionHelpers.ClassParameter.from(int.class, index),
                ReflectionHelpers.ClassParameter.from(String.class, "Série"));
        // The intent is taken from the shadow's queue of started activities; null here means
        // openPlayer started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static MainActivity home() throws Exception {
        return App.signIn("PARCEIRO1", "maria", "senha123");
    }

    private static PlayerActivity play(Intent intent) {
        // setup() runs create, start, resume and makes the activity visible, so playback can begin
        // before the first check.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    private static ExoPlayer player(PlayerActivity activity) {
        return ReflectionHelpers.getField(activity, "player");
    }

    /** Runs the player's clock until the text shows. */
    private static void playUntil(PlayerActivity activity, String text) {
        // The loop stops as soon as the text shows, or after at most 600 × 50 ms = 30 s;
        // App.expect then checks the text in either case.
        for (int i = 0; i < 600 && !App.shows(activity, text); i++) App.later(50);
        App.expect(activity, text, 0);
    }

    private static void key(PlayerActivity activity, int code) {
        // A full press, down then up: Back finishes only on ACTION_UP, as PlayerListsRulesTest
        // shows.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        App.settle();
    }

    @Test
    public void movieFromTheDetailPlaysToItsEndAndIsStoredAsWatched() throws Exception {
        MainActivity main = home();
        PlayerActivity player = play(intent(main, "movie", "", 0, "2001"));
        // Only after the finished panel shows are the 100 percent progress and the watched flag
        // read from a fresh DeviceStore.
        playUntil(player, "FIM DO CONTEÚDO");
        DeviceStore device = new DeviceStore(main);
        assertTrue(device.watched("2001"));
        assertEquals(100, device.progress("2001"));
        // On the finished panel, Back leaves at once, with no exit question such as the one a
        // playing film asks.
        key(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }

    @Test
    public void episodeEndCountsDownToTheNextAndOkPlaysItAtOnce() throws Exception {
        MainActivity main = home();
        PlayerActivity player = play(intent(main, "series", "3001", 0, "4001", "4002"));
        playUntil(player, "Início automático em 30 segundos");
        App.expect(player, "PRÓXIMO EPISÓDIO\nTítulo 4002\n\nInício automático em 30 segundos", 0);
        // One second of clock takes the text from 30 to 29, so the countdown ticks once a second.
        App.later(1_000);
        App.expect(player, "Início automático em 29 segundos", 0);
        // OK skips the rest of the countdown: the index moves from 0 to 1 and the ExoPlayer item
        // becomes the 4002 URL.
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, (int) ReflectionHelpers.getField(player, "current"));
        assertEquals(EPISODES + "4002.mp4", player(player).getCurrentMediaItem().localConfiguration.uri.toString());
        DeviceStore device = new DeviceStore(main);
        // Skipping ahead still records 4001 as watched and puts progress under the series id 3001
        // as well as under the episode.
        assertTrue(device.watched("4001"));
        assertTrue(device.progress("3001") >= 1);
        // The last episode ends on the finished panel; the countdown alone would have played it too.
        playUntil(player, "FIM DO CONTEÚDO");
    }

    @Test
    public void countdownPlaysTheNextEpisodeByItselfAndWaitsWhileTheAppIsAway() throws Exception {
        org.robolectric.android.controller.ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, intent(home(), "series", "3001", 0, "4001", "4002")).setup();
        PlayerActivity player = controller.get();
        playUntil(player, "Início automático em 30 segundos");
        // Paused for 31 s, longer than the 30 s countdown, the player must still be on index 0, so
        // the countdown does not advance while paused.
        controller.pause();
        App.later(31_000);
        assertEquals(0, (int) ReflectionHelpers.getField(player, "current"));
        controller.resume();
        // After resume, another 30 s is enough to reach the second episode.
        App.later(30_000);
        assertEquals(1, (int) ReflectionHelpers.getField(player, "current"));
    }

    @Test
    public void storedPositionAsksWhereToStart() throws Exception {
        MainActivity main = home();
        // 12 000 ms is stored, and the resume button shows it as 0:12.
        new DeviceStore(main).saveResume("2002", 12_000);
        PlayerActivity player = play(intent(main, "movie", "", 0, "2002"));
        App.expect(player, "CONTINUAR DE ONDE PAROU?", 0);
        App.expect(player, "▶  CONTINUAR DE 0:12", 0);
        // While the question shows, playback is held back; choosing to start over sets
        // playWhenReady and hides the question.
        assertFalse(player(player).getPlayWhenReady());
        App.click(player, "↺  COMEÇAR DO INÍCIO");
        assertTrue(player(player).getPlayWhenReady());
        assertFalse(App.shows(player, "CONTINUAR DE ONDE PAROU?"));
    }

    @Test
    public void backAsksBeforeLeavingAFilmAndLeavesLiveAtOnce() throws Exception {
        MainActivity main = home();
        PlayerActivity film = play(intent(main, "movie", "", 0, "2003"));
        // A film in progress answers Back with a question and stays open until "SAIR DO FILME" is
        // clicked.
        key(film, KeyEvent.KEYCODE_BACK);
        App.expect(film, "SAIR DO FILME?", 0);
        assertFalse(film.isFinishing());
        App.click(film, "SAIR DO FILME");
        assertTrue(film.isFinishing());

        // With kind "live" the intent carries live=true, and Back finishes the channel with no
        // question.
        Intent live = intent(main, "live", "", 0, "1001");
        assertTrue(live.getBooleanExtra("live", false));
        PlayerActivity channel = play(live);
        key(channel, KeyEvent.KEYCODE_BACK);
        assertTrue(channel.isFinishing());
    }

    @Test
    public void aStreamThatFailsShowsTheErrorPanel() throws Exception {
        // The test expects the stream for id 2999 to fail; the player then stays idle with the
        // error text shown.
        PlayerActivity player = play(intent(home(), "movie", "", 0, "2999"));
        playUntil(player, "Não foi possível reproduzir este conteúdo. Verifique a fonte ou escolha outro episódio.");
        assertEquals(Player.STATE_IDLE, player(player).getPlaybackState());
    }

    @Test
    public void positionIsSavedWhileWatchingAndOnLeaving() throws Exception {
        MainActivity main = home();
        org.robolectric.android.controller.ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, intent(main, "series", "3001", 0, "4003", "4004")).setup();
        PlayerActivity player = controller.get();
        // Lets up to 200 × 20 ms = 4 s of clock pass, stopping as soon as the position passes 1.2
        // s.
        for (int i = 0; i < 200 && player(player).getCurrentPosition() < 1_200; i++) App.later(20);
        // Pausing counts as leaving; the checks below read what was stored by then.
        controller.pause();
        DeviceStore device = new DeviceStore(main);
        // The resume point is at least 1 000 ms and progress at least 50 percent, and App.device()
        // links episode 4003 to series 3001 under parent_episode_4003.
        assertTrue(device.resume("4003") >= 1_000);
        assertTrue(device.progress("4003") >= 50);
        assertEquals("3001", App.device().getString("parent_episode_4003", ""));
    }
}
