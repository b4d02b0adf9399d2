/*
 * Robolectric tests that drive the TV screen of MainActivity end to end after a partner sign-in,
 * covering the movie and series catalogue, live TV with EPG and preview, the PIN-locked adult
 * category, search, detail pages and device-kept lists. The helpers at the top reach into the
 * activity's private "tv" object by reflection to find the sidebar, grid and channel lists. Each
 * test then clicks by visible text through App, and App.settle or App.later lets queued work and
 * delayed callbacks run before checking texts, fields, DeviceStore flags or the Intent sent to
 * PlayerActivity. Tests that need stored progress write it to DeviceStore before opening the
 * screen that reads it.
 */
package com.tormetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The browsing jobs, signed in with a partner account of the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class BrowseJobsTest {
    /**
     * Every widget lookup in these tests passes through this reflective read, so renaming the "tv"
     * field or the list fields breaks the tests only when they run, not when they compile.
     */
    private static Object tv(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "tv");
    }

    private static <T> T tvField(MainActivity activity, String name) {
        return ReflectionHelpers.getField(tv(activity), name);
    }

    /** OK on a row of one of the app's lists (sidebar, grid or channel list). */
    private static void pick(MainActivity activity, String list, int position) {
        AbsListView view = tvField(activity, list);
        // The position is passed as both position and id, with no row view, which is enough for
        // the list's item-click listener to act as if OK were pressed; settling afterwards lets
        // the load it starts finish before any assertion.
        view.performItemClick(null, position, position);
        App.settle();
    }

    /**
     * On timeout the AssertionError carries every text on screen, so a failing wait shows what was
     * displayed instead.
     */
    private static MainActivity open(String tile, String shown) throws Exception {
        MainActivity activity = App.signIn("PARCEIRO1", "maria", "senha123");
        App.click(activity, tile);
        if (!App.waitFor(activity, shown, 30_000)) throw new AssertionError(App.texts(activity));
        return activity;
    }

    private static void search(MainActivity activity, String term) {
        App.click(activity, "PESQUISAR");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(term);
        App.answer(AlertDialog.BUTTON_POSITIVE);
        App.settle();
    }

    @Test
    public void catalogShowsCategoriesPagesPostersAndProgress() throws Exception {
        MainActivity activity = App.signIn("PARCEIRO1", "maria", "senha123");
        // The save happens before FILMES is opened so the grid reads 30 s of 60 s for 2002 when it
        // first builds its cards.
        new DeviceStore(activity).savePlayback("2002", 30_000, 60_000, false);
        App.click(activity, "FILMES");
        App.expect(activity, "2 títulos de 2", 30_000);
        assertTrue(App.texts(activity).containsAll(Arrays.asList("TODOS", "★ FAVORITOS", "✓ JÁ ASSISTIDOS", "Ação", "Comédia")));
        App.expect(activity, "Velozes na Estrada", 0);
        // The stored progress of 2002 shows as a bar on its card.
        AbsListView grid = tvField(activity, "tvCatalogGrid");
        // Grid child 1 is the card for 2002 and child 0 the one with no progress; inside a card,
        // child 0 is the poster and child 3 the progress bar, so the card layout must keep that
        // order.
        FrameLayout card = (FrameLayout) grid.getChildAt(1);
        assertEquals(View.VISIBLE, card.getChildAt(3).getVisibility());
        assertEquals(View.GONE, ((FrameLayout) grid.getChildAt(0)).getChildAt(3).getVisibility());
        // The poster is loaded from its URL by ImageFetcher.
        ImageView poster = (ImageView) card.getChildAt(0);
        // This polls for up to 10 s of wall time, because the poster arrives asynchronously.
        // Checking the tag as well as the drawable makes sure the bitmap belongs to this URL and
        // not to an earlier one.
        long end = System.currentTimeMillis() + 10_000;
        while (!(poster.getDrawable() instanceof BitmapDrawable && "https://image.tmdb.org/t/p/w500/movie2002.png".equals(poster.getTag()))
                && System.currentTimeMillis() < end) App.settle();
        assertTrue(((BitmapDrawable) poster.getDrawable()).getBitmap().getWidth() > 0);
        // TODOS holds four titles; the server gives three a page, and the grid asks for the rest.
        pick(activity, "tvCategoryList", 0);
        App.expect(activity, "4 títulos de 4", 30_000);
        pick(activity, "tvCategoryList", 4);
        App.expect(activity, "2 títulos de 2", 30_000);
        App.expect(activity, "Férias em Família", 0);
    }

    @Test
    public void liveTvShowsEpgAndPreviewZapsAndKeepsFavourites() throws Exception {
        MainActivity activity = open("AO VIVO", "Canal Notícias 24h");
        // The adult channel must stay out of the default list; it appears only after the PIN test
        // unlocks its category.
        assertFalse(App.shows(activity, "Canal Adulto Noite"));
        // The clock is advanced so the delayed EPG load runs. Any of three titles is accepted
        // because which programme is on air depends on the current time.
        App.later(700);
        assertTrue(App.waitFor(activity, "Jornal da Manhã", 10_000) || App.shows(activity, "Boletim Econômico") || App.shows(activity, "Entrevista do Dia"));
        assertNotNull(tvField(activity, "livePreviewPlayer"));
        assertEquals("noticias24.br", tvField(activity, "previewChannelId"));
        // Canal Cultura has no EPG at the backend: the provider's short EPG (Base64 titles) is used.
        android.widget.ListView channels = tvField(activity, "tvLiveChannelList");
        // setSelection moves the cursor to the third row, Canal Cultura, without a click; moving
        // the cursor alone is what loads that channel's EPG.
        channels.setSelection(2);
        App.settle();
        App.later(700);
        assertTrue(App.texts(activity).toString(), App.waitFor(activity, "Concerto Clássico", 10_000) || App.shows(activity, "Documentário Cultural"));

        // Clicking row 0 opens it full screen and sets the fullscreen index to 0.
        pick(activity, "tvLiveChannelList", 0);
        assertTrue((Boolean) tvField(activity, "liveFullscreen"));
        // Up from index 0 wraps to 2, the last row listed here, and down from 2 wraps back to 0.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(2, (int) tvField(activity, "liveFullscreenIndex"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(0, (int) tvField(activity, "liveFullscreenIndex"));
        // MENU in full screen toggles the favourite flag of the playing channel, id 1001.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(new DeviceStore(activity).favorite("1001"));
        // BACK is handled on ACTION_UP. It leaves full screen but stays on the catalog page
        // instead of going home.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse((Boolean) tvField(activity, "liveFullscreen"));
        assertEquals("catalog", App.page(activity));

        // A long press on a row, and the FAVORITAR button, toggle too.
        channels = tvField(activity, "tvLiveChannelList");
        // A long press on row 1 turns on the favourite for 1002. The ★ FAVORITO button then acts
        // on that same channel and turns it back off.
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 1, 1);
        assertTrue(new DeviceStore(activity).favorite("1002"));
        App.click(activity, "★ FAVORITO");
        assertFalse(new DeviceStore(activity).favorite("1002"));
        // Category 1 lists favourites, so only 1001 remains, shown with a star and two spaces
        // before its name.
        pick(activity, "tvCategoryList", 1);
        App.expect(activity, "1 canais", 10_000);
        App.expect(activity, "★  Canal Notícias 24h", 0);
    }

    @Test
    public void adultCategoryOpensOnlyWithThePin() throws Exception {
        MainActivity activity = open("AO VIVO", "Canal Notícias 24h");
        // Category 3 is the adult one. A wrong PIN shows a toast and leaves its channels hidden,
        // while 0000, the PIN these tests use, opens it.
        pick(activity, "tvCategoryList", 3);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("1234");
        App.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("PIN incorreto. Categoria bloqueada.", ShadowToast.getTextOfLatestToast());
        assertFalse(App.shows(activity, "Canal Adulto Noite"));
        pick(activity, "tvCategoryList", 3);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("0000");
        App.answer(AlertDialog.BUTTON_POSITIVE);
        App.expect(activity, "Canal Adulto Noite", 10_000);
    }

    @Test
    public void searchNeedsTwoLettersAndListsMatchesOfTheKind() throws Exception {
        MainActivity activity = open("FILMES", "2 títulos de 2");
        // A one-letter term is refused with a toast before any search runs.
        search(activity, "v");
        assertEquals("Digite pelo menos duas letras.", ShadowToast.getTextOfLatestToast());
        search(activity, "vel");
        App.expect(activity, "Pesquisa: vel  •  1 resultados", 10_000);
        App.expect(activity, "Velozes na Estrada", 0);
        // VOLTAR leaves the results but stays on the catalog page.
        App.click(activity, "VOLTAR");
        assertEquals("catalog", App.page(activity));

        // Going back to home first makes the AO VIVO tile clickable again.
        activity.onBackPressed();
        App.click(activity, "AO VIVO");
        App.expect(activity, "Canal Notícias 24h", 30_000);
        // Live search uses its own header, "RESULTADOS:", and counts channels instead of titles.
        search(activity, "esporte");
        App.expect(activity, "RESULTADOS: esporte", 10_000);
        App.expect(activity, "Canal Esporte Ao Vivo", 0);
        App.expect(activity, "1 canais", 0);
    }

    @Test
    public void movieDetailMergesProviderAndTmdbAndPlays() throws Exception {
        MainActivity activity = open("FILMES", "2 títulos de 2");
        pick(activity, "tvCatalogGrid", 0);
        // The description shown is the TMDB overview, not the provider's plot, and the metadata
        // line is built from year, rating, duration and genre joined by bullets.
        App.expect(activity, "Um ex-piloto arrisca tudo numa última corrida.", 30_000);
        App.expect(activity, "ANO: 2019     •     NOTA: 7.3     •     DURAÇÃO: 01:48:00     •     Ação", 0);
        App.expect(activity, "Direção: Ana Ribeiro     •     Elenco: Carlos Lima, Joana Dias", 0);
        App.click(activity, "☆ FAVORITOS");
        App.expect(activity, "★ FAVORITO", 0);
        App.settle();
        // After the toggle, focus must stay on the favourite button, whose text is now "★
        // FAVORITO", so the D-pad does not jump elsewhere.
        assertEquals(Arrays.asList("★ FAVORITO"), App.textsOf(activity.getWindow().getDecorView().findFocus()));
        App.click(activity, "MARCAR ASSISTIDO");
        App.expect(activity, "✓ ASSISTIDO", 0);
        assertTrue(new DeviceStore(activity).watched("2001"));
        // ASSISTIR starts PlayerActivity with a one-entry "urls" list holding the movie's direct
        // URL.
        App.click(activity, "ASSISTIR");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Arrays.asList("https://mediahub.example/movie/demo/demo123/2001.mp4"), play.getStringArrayListExtra("urls"));
    }

    @Test
    public void seriesShowsSeasonsEpisodesAndPlaysWithTheSeason() throws Exception {
        MainActivity activity = App.signIn("PARCEIRO1", "maria", "senha123");
        // 20 s of 40 s is 50 %, which the episode row for 4002 shows as "▶ 50%".
        new DeviceStore(activity).savePlayback("4002", 20_000, 40_000, false);
        App.click(activity, "SÉRIES");
        App.expect(activity, "A Casa da Colina", 30_000);
        pick(activity, "tvCatalogGrid", 0);
        App.expect(activity, "Três irmãos herdam uma casa antiga e descobrem os segredos da família.", 30_000);
        App.expect(activity, "NOTA: 8.2     •     Drama", 30_000);
        App.click(activity, "VER TEMPORADAS");
        App.expect(activity, "Chegada à casa e o diário de 1950.", 30_000);
        App.expect(activity, "Temporada 2", 0);
        App.expect(activity, "▶ 50%", 0);
        App.click(activity, "Temporada 2");
        App.expect(activity, "Temporada 2   •   O retorno", 0);
        // Playing the second episode of season 2 hands the player only that season: two URLs,
        // index 1, their ids 4003 and 4004, and series id 3001 so progress can be credited to the
        // series.
        App.click(activity, "Temporada 2   •   A herança");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, play.getStringArrayListExtra("urls").size());
        assertEquals(1, play.getIntExtra("index", -1));
        assertEquals("3001", play.getStringExtra("series_id"));
        assertEquals(Arrays.asList("4003", "4004"), play.getStringArrayListExtra("ids"));
        App.click(activity, "☆ FAVORITOS");
        // The series favourite is keyed by the series id 3001, not by an episode id.
        assertTrue(new DeviceStore(activity).favorite("3001"));
        App.click(activity, "MARCAR ASSISTIDA");
        App.expect(activity, "✓ JÁ ASSISTIDA", 0);
    }

    @Test
    public void favouriteAndWatchedListsComeFromTheDeviceAndRestoreOldSeriesProgress() throws Exception {
        MainActivity activity = App.signIn("PARCEIRO1", "maria", "senha123");
        DeviceStore device = new DeviceStore(activity);
        // Remembered titles carry only id and title. The favourite and watched lists are built
        // from these device records, not from the server.
        device.rememberTitle("movie", new org.json.JSONObject("{\"id\":\"2003\",\"title\":\"Férias em Família\"}"));
        device.favorite("2003", true);
        device.rememberTitle("movie", new org.json.JSONObject("{\"id\":\"2004\",\"title\":\"O Vizinho Trapalhão\"}"));
        device.markWatched("2004");
        // An older version stored progress for an episode, but not for its series.
        device.rememberTitle("series", new org.json.JSONObject("{\"id\":\"3002\",\"title\":\"Estação Órbita\"}"));
        // This writes a raw per-episode key straight into the device preferences, bypassing
        // DeviceStore.
        App.device().edit().putInt("progress_4101", 40).commit();
        App.click(activity, "FILMES");
        App.expect(activity, "2 títulos de 2", 30_000);
        // Category 1 is the favourites list and 2 the watched list; their entries come from the
        // records saved above.
        pick(activity, "tvCategoryList", 1);
        App.expect(activity, "1 títulos de 1", 10_000);
        App.expect(activity, "★ Férias em Família", 0);
        pick(activity, "tvCategoryList", 2);
        App.expect(activity, "O Vizinho Trapalhão", 10_000);
        activity.onBackPressed();
        App.click(activity, "SÉRIES");
        App.expect(activity, "A Casa da Colina", 30_000);
        pick(activity, "tvCategoryList", 2);
        App.expect(activity, "Estação Órbita", 10_000);
        // Opening the series watched list is what carries episode 4101's stored 40 over to series
        // 3002.
        assertEquals(40, device.progress("3002"));
    }
}
