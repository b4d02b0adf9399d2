/*
 * Helpers that launch MainActivity from the launcher intent, seed its preferences and drive or
 * read the view tree by visible text. Waiting pairs idling of the Robolectric main looper with
 * real sleeps, because the app's worker threads post their results back to that looper. later()
 * moves the looper clock on so scheduled retries and polls fall due. click, type and find match
 * whole text or an empty field's hint on visible views, while shows and expect match a substring
 * of any visible text.
 */
package com.tormetra.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test host: starts MainActivity the way the launcher does and reads what the screen shows. */
final class App {
    private App() {}

    /** Starts the stand-in (stubs/) and then the app. */
    static ActivityController<MainActivity> launch() throws Exception {
        stub.StubServer.start();
        return launchAlone();
    }

    /** Starts the app with its remembered server on a name that nothing resolves. */
    static ActivityController<MainActivity> launchUnreachable() {
        return launchAt("https://unreachable.example");
    }

    /** Starts the app with the server it remembers set to the given origin. */
    static ActivityController<MainActivity> launchAt(String server) {
        // Committed before launch so the activity reads this origin when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("zyx_r25_endpoint_only", Context.MODE_PRIVATE)
                .edit().putString("server", server).commit();
        return launchAlone();
    }

    static ActivityController<MainActivity> launchAlone() {
        // A TV is driven by the D-pad, never in touch mode.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup drives the activity through create, start and resume, as a launch would.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** The app's own device preferences, to begin a test from a saved state. */
    static android.content.SharedPreferences device() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("zyx_device_v1", Context.MODE_PRIVATE);
    }

    /** Signs in from the setup screen as a user does and waits for home. */
    static MainActivity signIn(String code, String user, String password) throws Exception {
        MainActivity activity = launch().get();
        if (!waitFor(activity, "Como deseja entrar?", 30_000)) throw new AssertionError(texts(activity));
        click(activity, "ENTRAR COM CÓDIGO");
        type(activity, "Código do servidor", code);
        type(activity, "Usuário", user);
        type(activity, "Senha", password);
        click(activity, "CONECTAR");
        // The result is ignored; callers check the page or the text themselves.
        waitFor(activity, "AO VIVO", 30_000);
        return activity;
    }

    /** Presses a button of the dialog on screen. */
    static void answer(int which) {
        // Throws if no dialog was shown. The looper is idled so the click's effects run before the
        // caller checks.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String page(Activity activity) {
        return org.robolectric.util.ReflectionHelpers.getField(activity, "pageId");
    }

    /** Moves the app's clock on, running what falls due, then waits for the worker threads. */
    static void later(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
    }

    /** Lets the worker threads answer and runs their results on the main looper. */
    static void settle() {
        // Twenty rounds of 25 ms give worker threads about half a second of real time; a slower
        // answer is not waited for.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(25); } catch (InterruptedException e) { return; }
        }
    }

    /** Runs the main looper (and lets the app's worker threads answer) until text shows. */
    static boolean waitFor(Activity activity, String text, long millis) {
        // The deadline is real time. With millis 0 the loop never runs, so expect(..., 0) only
        // checks the screen as it stands, without idling the looper.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (shows(activity, text)) return true;
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
        return shows(activity, text);
    }

    /** Clicks the nearest clickable view that holds the text, as OK on the remote does. */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("not on screen: " + text + " in " + texts(activity));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the field whose hint is the given text. */
    static void type(Activity activity, String hint, String value) {
        View view = find(activity.getWindow().getDecorView(), hint);
        if (!(view instanceof android.widget.EditText)) throw new AssertionError("no field: " + hint);
        ((android.widget.EditText) view).setText(value);
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped, and a hint matches only while the field is empty. The first
        // match in depth-first order wins.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (text.contentEquals(t.getText()) || (t.getText().length() == 0 && t.getHint() != null && text.contentEquals(t.getHint()))) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Fails with what the screen shows when the text does not show within the time. */
    static void expect(Activity activity, String text, long millis) {
        if (!waitFor(activity, text, millis)) throw new AssertionError("\"" + text + "\" not in " + texts(activity));
    }

    static boolean shows(Activity activity, String text) {
        // Substring match, so a short text like "Sem conexão" matches a longer line that contains
        // it.
        for (String shown : texts(activity)) if (shown.contains(text)) return true;
        return false;
    }

    static List<String> texts(Activity activity) {
        return textsOf(activity.getWindow().getDecorView());
    }

    static List<String> textsOf(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts and hints are not collected, so a field showing only its hint does not count
        // as shown.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    static void savePng(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The root must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
