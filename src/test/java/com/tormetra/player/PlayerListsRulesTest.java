/*
 * Checks the rules beneath the player and the home screen one private method at a time, reaching
 * them through Robolectric's ReflectionHelpers. The tests cover when PlayerActivity offers to
 * resume, how its clock text looks, and where keys go while a question is shown. They also cover
 * how DeviceStore turns positions into progress and watched state, how MainActivity fingerprints,
 * extracts and falls back when loading M3U lists, how ZyxAutoUpdater rejects update manifests, and
 * how PaymentQr sizes its bitmap. Tests that need the network either start stub.StubServer or
 * register canned replies with Answers before calling the code.
 */
package com.tormetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules under the player, the M3U lists and the auto-update. */
@RunWith(RobolectricTestRunner.class)
public class PlayerListsRulesTest {
    /**
     * The argument is typed by its runtime class, so the target must declare exactly that class
     * (String, JSONObject), not a supertype or a primitive.
     */
    private static Object call(Object target, String method, Object argument) {
        return ReflectionHelpers.callInstanceMethod(target, method, ClassParameter.from(argument.getClass(), argument));
    }

    /**
     * Each player starts with a resume point for m1 and, when progress is positive, writes
     * progress_m1 straight into App.device(); the 91 and 92 cases rely on DeviceStore seeing that
     * value.
     */
    private static PlayerActivity player(boolean live, long resume, int progress) {
        DeviceStore store = new DeviceStore(RuntimeEnvironment.getApplication());
        store.saveResume("m1", resume);
        if (progress > 0) App.device().edit().putInt("progress_m1", progress).commit();
        Intent intent = new Intent().putStringArrayListExtra("urls", new ArrayList<>(Arrays.asList("https://mediahub.example/movie/demo/demo123/2001.mp4")))
                .putStringArrayListExtra("ids", new ArrayList<>(Arrays.asList("m1"))).putExtra("live", live);
        // Leaves touch mode so key events can move focus between buttons, which the focus checks
        // in keysWhileAQuestionShowsStayWithTheQuestion need.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    private static long resumePoint(PlayerActivity activity) {
        return (Long) call(activity, "resumePoint", "m1");
    }

    @Test
    public void resumeIsOfferedFromTenSecondsUntilAlmostWatchedAndNeverLive() throws Exception {
        stub.StubServer.start();
        // A resume point is offered from 10 000 ms (9 999 gives 0); stored progress of 92
        // suppresses it while 91 keeps it, and live content never resumes.
        assertEquals(10_000, resumePoint(player(false, 10_000, 0)));
        assertEquals(0, resumePoint(player(false, 9_999, 0)));
        assertEquals(0, resumePoint(player(false, 50_000, 92)));
        assertEquals(50_000, resumePoint(player(false, 50_000, 91)));
        assertEquals(0, resumePoint(player(true, 50_000, 0)));
        // clock truncates to m:ss or h:mm:ss: 3 725 000 ms is 1 h 2 min 5 s, giving 1:02:05; 999
        // ms gives 0:00, and a negative value also shows 0:00.
        String[][] clocks = {{"3725000", "1:02:05"}, {"65000", "1:05"}, {"-5", "0:00"}, {"999", "0:00"}};
        for (String[] c : clocks) {
            assertEquals(c[1], ReflectionHelpers.callStaticMethod(PlayerActivity.class, "clock", ClassParameter.from(long.class, Long.parseLong(c[0]))));
        }
    }

    @Test
    public void keysWhileAQuestionShowsStayWithTheQuestion() throws Exception {
        stub.StubServer.start();
        // 30 000 ms is above the 10 s threshold, so the resume question is up from the start.
        PlayerActivity activity = player(false, 30_000, 0);
        assertTrue(ReflectionHelpers.getField(activity, "askVisible"));
        android.widget.Button first = ReflectionHelpers.getField(activity, "askFirst");
        android.widget.Button second = ReflectionHelpers.getField(activity, "askSecond");
        // Down moves focus from the first answer to the second, and the key counts as handled.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(second.hasFocus());
        // Media Play is consumed as well, yet the question stays, as the askVisible check below
        // confirms.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(first.hasFocus());
        assertTrue(ReflectionHelpers.getField(activity, "askVisible"));
        // Back on the resume question leaves; a held, cancelled Back does nothing.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_CANCELED));
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playbackIsWatchedFromNinetyTwoPercent() {
        DeviceStore d = new DeviceStore(RuntimeEnvironment.getApplication());
        // 45 000 of 60 000 ms is 75 percent, below the watched mark; 55 200 of 60 000 is exactly
        // 92 percent, which marks it watched, raises progress to 100 and still keeps 55 200 as the
        // resume point.
        d.savePlayback("a", 45_000, 60_000, false);
        assertEquals(75, d.progress("a"));
        assertFalse(d.watched("a"));
        d.savePlayback("a", 55_200, 60_000, false);
        assertTrue(d.watched("a"));
        assertEquals(100, d.progress("a"));
        assertEquals(55_200, d.resume("a"));
        // A zero duration with the finished flag set still gives progress 100.
        d.savePlayback("b", 0, 0, true);
        assertEquals(100, d.progress("b"));
        // A 1 000 ms position reads back as 0, so very short positions are not kept for resuming.
        d.saveResume("c", 1_000);
        assertEquals(0, d.resume("c"));
    }

    @Test
    public void listFingerprintChangesOnlyWithTheLists() throws Exception {
        // The activity is only built, not created; the test calls its helpers directly.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        JSONObject one = new JSONObject("{\"selected_playlist_id\":\"1\",\"items\":[{\"id\":\"1\",\"name\":\"A\",\"updated_at\":\"d1\"}]}");
        // rememberM3uLists gives true only when the lists differ from the last ones seen. The
        // first sighting and an identical copy give false, and d1 changed to d2 gives true once.
        // The data.playlists shape, which has no selected_playlist_id, gives true again.
        assertFalse((Boolean) call(a, "rememberM3uLists", one));
        assertFalse((Boolean) call(a, "rememberM3uLists", new JSONObject(one.toString())));
        assertTrue((Boolean) call(a, "rememberM3uLists", new JSONObject(one.toString().replace("d1", "d2"))));
        assertFalse((Boolean) call(a, "rememberM3uLists", new JSONObject(one.toString().replace("d1", "d2"))));
        assertTrue((Boolean) call(a, "rememberM3uLists", new JSONObject("{\"data\":{\"playlists\":[{\"id\":\"1\",\"name\":\"A\",\"updated_at\":\"d2\"}]}}")));

        // Here playlists is chosen over an empty lists and over data.items. data.device_playlists
        // is also read, and an object, not an array, under items gives an empty result.
        assertEquals("p", ((JSONArray) call(a, "extractM3uLists", new JSONObject("{\"lists\":[],\"data\":{\"items\":[1]},\"playlists\":[\"p\"]}"))).get(0));
        assertEquals(1, ((JSONArray) call(a, "extractM3uLists", new JSONObject("{\"data\":{\"device_playlists\":[1]}}"))).length());
        assertEquals(0, ((JSONArray) call(a, "extractM3uLists", new JSONObject("{\"items\":{}}"))).length());
    }

    @Test
    public void listLoadFallsBackOnlyOnA422WithActiveAccess() throws Exception {
        Answers.use();
        App.device().edit().putString("mode", "m3u").commit();
        MainActivity a = App.launchAt(Answers.BASE).get();
        App.settle();
        // Both replies are set before the call: device-playlists refuses with 422, and register
        // reports active access with active_playlist_id 12.
        Answers.answer("/api/v2/roku/device-playlists", 422, "{\"ok\":false}");
        Answers.answer("/api/v2/roku/register", 200, "{\"ok\":true,\"active\":true,\"data\":{\"active_playlist_id\":\"12\"}}");
        // Under those replies the result is a one-item list for id 12, marked with the
        // _zyx_fallback flag.
        JSONObject synthetic = ReflectionHelpers.callInstanceMethod(a, "loadM3uPlaylistsSafely");
        assertTrue(synthetic.getBoolean("_zyx_fallback"));
        assertEquals("12", synthetic.getJSONArray("items").getJSONObject(0).getString("id"));

        // Same 422, but with inactive access there is no fallback; the reflective call wraps the
        // thrown error, whose message carries the status.
        Answers.answer("/api/v2/roku/register", 200, "{\"ok\":true,\"active\":false,\"items\":[{\"id\":\"3\"}]}");
        try { ReflectionHelpers.callInstanceMethod(a, "loadM3uPlaylistsSafely"); fail(); }
        catch (RuntimeException e) { assertEquals("Servidor indisponível (422)", e.getCause().getMessage()); }
        // A 500 does not fall back even with active access; the error field of its body becomes
        // the message.
        Answers.answer("/api/v2/roku/device-playlists", 500, "{\"error\":\"falha\"}");
        Answers.answer("/api/v2/roku/register", 200, "{\"ok\":true,\"active\":true,\"items\":[{\"id\":\"3\"}]}");
        try { ReflectionHelpers.callInstanceMethod(a, "loadM3uPlaylistsSafely"); fail(); }
        catch (RuntimeException e) { assertEquals("falha", e.getCause().getMessage()); }
    }

    @Test
    public void updateManifestMustBeSmallAndSignedWithTheAppsKey() throws Exception {
        Answers.use();
        // Each row gives the status, the body and the expected message: 404 for a missing
        // manifest, a payload over 17 000 characters for one too large, and an 88-character base64
        // signature that must fail verification.
        String[][] cases = {
            {"404", "{}", "Sem manifesto"},
            {"200", "{\"payload\":\"" + "x".repeat(17_000) + "\",\"signature\":\"\"}", "Manifesto grande"},
            {"200", "{\"payload\":\"{}\",\"signature\":\"" + "A".repeat(86) + "==\"}", "Assinatura do manifesto invalida"},
        };
        for (String[] c : cases) {
            Answers.answer("/static/downloads/ZYX_PLAYER_UPDATES.json", Integer.parseInt(c[0]), c[1]);
            try {
                ReflectionHelpers.callStaticMethod(ZyxAutoUpdater.class, "requestManifest", ClassParameter.from(String.class, Answers.BASE));
                fail();
            } catch (RuntimeException e) {
                // The message sits on the cause when the reflective call wrapped the exception,
                // and on the exception itself otherwise.
                assertEquals(c[2], (e.getCause() != null ? e.getCause() : e).getMessage());
            }
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void paymentQrIsASquareWithinItsBoundsEvenWhenEncodingFails() {
        // NATIVE graphics make getPixel return drawn colours. A 100 px request still gives a
        // square at least 180 px wide, and 2 000 px is capped at 900.
        Bitmap small = PaymentQr.generate("00020126", 100);
        assertEquals(small.getWidth(), small.getHeight());
        assertTrue(small.getWidth() >= 180);
        Bitmap large = PaymentQr.generate("00020126", 2_000);
        assertEquals(900, large.getWidth());
        // A 5 000-character payload that the test expects not to encode still gives a 300 px
        // bitmap, red at (40, 40) and white at (150, 10).
        Bitmap failed = PaymentQr.generate("x".repeat(5_000), 300);
        assertNotNull(failed);
        assertEquals(300, failed.getWidth());
        assertEquals(0xFFFF0000, failed.getPixel(40, 40));
        assertEquals(0xFFFFFFFF, failed.getPixel(150, 10));
    }
}
