/*
 * Robolectric tests for the M3U playlist screens, the background playlist sync, the signed
 * auto-update check, the install result broadcast and entry points that can be invoked from
 * outside the normal click flow. Some tests use the running server through App helpers; others
 * point the app at Answers, whose routes return fixed status and body per path and record every
 * path asked in Answers.asked. The launch mode is written to the device preferences before the
 * activity starts, because start-up reads it. Timing depends on App.later advancing the scheduler,
 * so sync and update work runs on demand.
 */
package com.tormetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** M3U lists, the auto-update and the public entry points. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ListsUpdateJobsTest {
    /**
     * A register answer that reports an active device and an edit key.
     */
    private static final String ACTIVE = "{\"ok\":true,\"active\":true,\"device_edit_key\":\"K1\"}";
    /**
     * The path the update check requests; its arrival in Answers.asked shows a check ran.
     */
    private static final String MANIFEST = "/static/downloads/ZYX_PLAYER_UPDATES.json";

    /** M3U mode, begun at home as if the licence server had granted it (the stand-in never does). */
    private static MainActivity m3uHome() throws Exception {
        // The mode must be written before launch, because the activation screen waits on it;
        // showHome is then called by reflection to skip the licence step and reach the home
        // screen.
        App.device().edit().putString("mode", "m3u").commit();
        MainActivity activity = App.launch().get();
        App.expect(activity, "ATIVE SEU ZYX PLAYER", 30_000);
        ReflectionHelpers.callInstanceMethod(activity, "showHome");
        App.expect(activity, "LISTAS", 0);
        return activity;
    }

    /** Starts the app in the mode with the server it remembers set to the test's own answers. */
    private static MainActivity atAnswers(String mode) throws Exception {
        // launchAt makes the remembered server Answers.BASE, so every request of this run reaches
        // the routes set up in Answers.
        App.device().edit().putString("mode", mode).commit();
        return App.launchAt(Answers.BASE).get();
    }

    /**
     * Only the name varies, so two bodies made with different names differ in content while
     * keeping the same ids.
     */
    private static String lists(String name) {
        return "{\"ok\":true,\"selected_playlist_id\":\"5\",\"items\":[{\"id\":\"5\",\"name\":\"" + name + "\",\"updated_at\":\"2026-12-01\"}]}";
    }

    @Test
    public void listsComeFromTheStandInAndAreUsedAndDeleted() throws Exception {
        MainActivity activity = m3uHome();
        App.click(activity, "LISTAS");
        App.expect(activity, "Lista Esportes", 30_000);
        App.expect(activity, "Lista Principal", 0);
        App.click(activity, "Lista Esportes");
        App.settle();
        // Using a list selects it at the server and registers again; the licence still refuses.
        ApiClient api = new ApiClient(new DeviceStore(activity));
        // Choosing a list makes the server select id 72. The register that follows still finds no
        // licence, so the app ends on the expired page.
        assertEquals("72", api.playlists().getString("selected_playlist_id"));
        assertEquals("expired", App.page(activity));

        ReflectionHelpers.callInstanceMethod(activity, "showHome");
        App.click(activity, "LISTAS");
        // The chosen list now heads the screen marked "✓ ATIVA".
        App.expect(activity, "✓ ATIVA  •  Lista Esportes", 30_000);
        // EXCLUIR asks for confirmation first. After the positive answer, Lista Principal
        // disappears both on screen and from the server, which keeps one item.
        App.click(activity, "EXCLUIR");
        assertEquals("Excluir esta lista?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        App.answer(AlertDialog.BUTTON_POSITIVE);
        App.settle();
        App.expect(activity, "✓ ATIVA  •  Lista Esportes", 30_000);
        assertFalse(App.shows(activity, "Lista Principal"));
        assertEquals(1, api.playlists().getJSONArray("items").length());
    }

    @Test
    public void aRefusedListApiFallsBackToTheListsOfTheRegisterAnswer() throws Exception {
        Answers.use();
        Answers.answer("/api/v2/roku/register", 200, "{\"ok\":true,\"active\":true,\"selected_playlist\":{\"id\":\"88\",\"name\":\"Lista do Cadastro\"}}");
        // With the list API refusing with 422, the screen names the status and shows only the
        // playlist taken from the register answer.
        Answers.answer("/api/v2/roku/device-playlists", 422, "{\"ok\":false,\"error\":\"HTTP 422: dados recusados\"}");
        MainActivity activity = atAnswers("m3u");
        App.expect(activity, "LISTAS", 30_000);
        App.click(activity, "LISTAS");
        App.expect(activity, "Somente listas confirmadas no registro. API de listas retornou HTTP 422.", 30_000);
        App.expect(activity, "Lista do Cadastro", 0);
        // Without EXCLUIR such lists cannot be deleted, and choosing one keeps the app on home.
        assertFalse(App.shows(activity, "EXCLUIR"));
        App.click(activity, "Lista do Cadastro");
        assertEquals("home", App.page(activity));
    }

    @Test
    public void theM3uSyncNoticesAChangedListAndRedraws() throws Exception {
        Answers.use();
        Answers.answer("/api/v2/roku/register", 200, ACTIVE);
        Answers.answer("/api/v2/roku/device-playlists", 200, lists("Lista A"));
        MainActivity activity = atAnswers("m3u");
        App.expect(activity, "LISTAS", 30_000);
        // The first sync only records the current list, so no toast appears.
        App.later(1_500);
        assertNull(ShadowToast.getTextOfLatestToast());
        Answers.answer("/api/v2/roku/device-playlists", 200, lists("Lista B"));
        // Once the answer carries another name, a sync within the next 60 s of scheduler time
        // notices the change, shows the toast and redraws without leaving home.
        App.later(60_000);
        App.settle();
        assertEquals("Sua lista M3U foi atualizada pelo site.", ShadowToast.getTextOfLatestToast());
        assertEquals("home", App.page(activity));
    }

    @Test
    public void updateCheckEndsSilentlyWithoutAManifestSignedWithTheAppsKey() throws Exception {
        Answers.use();
        MainActivity activity = atAnswers("partner");
        App.later(5_000);
        // The manifest request is polled for up to 100 settles because it is issued asynchronously
        // after launch.
        for (int i = 0; i < 100 && !Answers.asked.contains(MANIFEST); i++) App.settle();
        assertTrue(Answers.asked.contains(MANIFEST));

        // A manifest signed with another key is refused as well.
        KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        String payload = new JSONObject().put("android", new JSONObject().put("package", "com.tormetra.player").put("version_code", 99)
                .put("sha256", "ab".repeat(32)).put("size", 200_000).put("url", "https://answers.example/apk")).toString();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(other.getPrivate());
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        Answers.answer(MANIFEST, 200, new JSONObject().put("payload", payload)
                .put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)).toString());
        Answers.asked.clear();
        ZyxAutoUpdater.check(activity);
        for (int i = 0; i < 100 && !Answers.asked.contains(MANIFEST); i++) App.settle();
        assertTrue(Answers.asked.contains(MANIFEST));
        App.settle();
        // A refused manifest opens no dialog and leaves last_check at 0, so the next check runs
        // again instead of being skipped.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0L, activity.getSharedPreferences("zyx_update_r32", Context.MODE_PRIVATE).getLong("last_check", 0L));

        // Within half an hour of a passed check nothing is asked.
        activity.getSharedPreferences("zyx_update_r32", Context.MODE_PRIVATE).edit().putLong("last_check", System.currentTimeMillis()).commit();
        Answers.asked.clear();
        ZyxAutoUpdater.check(activity);
        App.settle();
        assertFalse(Answers.asked.contains(MANIFEST));
    }

    @Test
    public void installResultsOpenTheConfirmationOrTellTheFailure() {
        Context app = RuntimeEnvironment.getApplication();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // For pending user action, the confirmation intent from the installer is started with
        // FLAG_ACTIVITY_NEW_TASK, needed because it is started from outside any activity.
        app.sendBroadcast(new Intent("com.tormetra.player.UPDATE_RESULT").setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        App.settle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Success shows nothing and starts nothing.
        app.sendBroadcast(new Intent("com.tormetra.player.UPDATE_RESULT").setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        App.settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A failure shows a toast with the installer's status message appended.
        app.sendBroadcast(new Intent("com.tormetra.player.UPDATE_RESULT").setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sem espaço"));
        App.settle();
        assertEquals("Atualização não concluída: sem espaço", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publicEntryPointsPlayTheMovieAndLoadTheFirstChannel() throws Exception {
        MainActivity activity = App.signIn("PARCEIRO1", "maria", "senha123");
        JSONObject movie = new JSONObject().put("id", "2001").put("title", "Velozes na Estrada")
                .put("direct_play_url", "https://mediahub.example/movie/demo/demo123/2001.mp4");
        // The callback starts playback straight away with the movie's direct URL.
        MainActivity.showMovieDetailCallback(activity, "2001", movie, "Velozes na Estrada", "");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://mediahub.example/movie/demo/demo123/2001.mp4", play.getStringArrayListExtra("urls").get(0));
        // MainActivity$$ExternalSyntheticLambda81, run with the same arguments, also starts the
        // player, with the title passed as the "series" extra.
        new MainActivity$$ExternalSyntheticLambda81(activity, "2001", movie, "Velozes na Estrada", "").run();
        assertEquals("Velozes na Estrada", shadowOf(activity).getNextStartedActivity().getStringExtra("series"));

        App.click(activity, "AO VIVO");
        App.expect(activity, "Canal Notícias 24h", 30_000);
        Object tv = ReflectionHelpers.getField(activity, "tv");
        ListView channels = ReflectionHelpers.getField(tv, "tvLiveChannelList");
        ArrayList<JSONObject> rows = ReflectionHelpers.getField(tv, "liveChannels");
        TextView now = new TextView(activity), next = new TextView(activity), status = new TextView(activity);
        // Clearing previewChannelId first proves that the run below is what sets it.
        ReflectionHelpers.setField(tv, "previewChannelId", "");
        // With the channel list, its rows, three caption views and false,
        // MainActivity$Tv$$ExternalSyntheticLambda26 puts the cursor on the first row; after the
        // delay the "now" view fills with an "Agora: " caption and the preview channel becomes
        // noticias24.br.
        new MainActivity$Tv$$ExternalSyntheticLambda26((MainActivity.Tv) tv, channels, rows, now, next, status, false).run();
        assertEquals(rows.get(0), ReflectionHelpers.getField(tv, "liveCursorChannel"));
        App.later(700);
        for (int i = 0; i < 100 && now.getText().length() == 0; i++) App.settle();
        assertTrue(now.getText().toString(), now.getText().toString().startsWith("Agora: "));
        assertEquals("noticias24.br", ReflectionHelpers.getField(tv, "previewChannelId"));
    }
}
