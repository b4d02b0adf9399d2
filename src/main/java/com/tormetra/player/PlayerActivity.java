/*
 * Plays one entry from a list of media URLs full screen with ExoPlayer, taking the list, titles,
 * ids, start index, a live flag and a series id from the launching intent. Two overlays sit above
 * the player: one shows the next-episode countdown, the end message or errors, and the other asks
 * a two-choice question such as resuming or leaving. The playback position goes to DeviceStore
 * every 12 seconds, on pause, on leaving and on destroy, and is read back to offer resuming.
 * dispatchKeyEvent routes keys according to which overlay is visible, and handleBack decides what
 * back does.
 */
package com.tormetra.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Locale;

public class PlayerActivity extends Activity {
    /**
     * These are parallel lists indexed by current; titles and ids may be missing or shorter, which
     * titleAt, nameAt and idAt tolerate.
     */
    private ArrayList<String> urls;
    private ArrayList<String> titles;
    private ArrayList<String> ids;
    private int current;
    /**
     * Live items are never resumed, saved or advanced to a next item.
     */
    private boolean live;
    private FrameLayout frame;
    private PlayerView view;
    private ExoPlayer player;
    /**
     * Holds the pending countdown step so that onPause, onResume and hideOverlay can cancel or
     * re-post it.
     */
    private Runnable tick;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Seconds left in the countdown, reset to 30 by showNext.
     */
    private int secondsLeft = 30;
    private FrameLayout nextOverlay;
    private TextView nextText;
    private FrameLayout askOverlay;
    private TextView askTitle;
    private TextView askText;
    private Button askFirst;
    private Button askSecond;
    private DeviceStore store;
    /**
     * These flags decide how dispatchKeyEvent and handleBack treat keys; nextVisible is set for
     * the countdown, the end message and the error message alike.
     */
    private boolean nextVisible = false;
    private boolean askVisible = false;
    /**
     * Set only by begin, once play is requested; recordPlayback does nothing until then, so an
     * item still waiting on the resume question is not saved.
     */
    private boolean started = false;
    /**
     * Actions for the two question buttons and for back, cleared by hideAsk.
     */
    private Runnable askFirstAction;
    private Runnable askSecondAction;
    private Runnable askBackAction;
    /** Posição mínima a partir da qual se oferece continuar de onde parou. */
    private static final long RESUME_MIN_MS = 10_000L;
    /** Id da série do episódio atual; vazio fora de séries. */
    private String parentSeriesId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        store = new DeviceStore(this);
        urls = getIntent().getStringArrayListExtra("urls");
        titles = getIntent().getStringArrayListExtra("titles");
        ids = getIntent().getStringArrayListExtra("ids");
        current = getIntent().getIntExtra("index", 0);
        live = getIntent().getBooleanExtra("live", false);
        parentSeriesId = getIntent().getStringExtra("series_id");
        if (parentSeriesId == null) parentSeriesId = "";
        // Without a valid start index there is nothing to play, so the activity closes before
        // building any views or the player.
        if (urls == null || urls.isEmpty() || current < 0 || current >= urls.size()) { finish(); return; }
        frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF020409);
        setContentView(frame);
        player = new ExoPlayer.Builder(this).build();
        view = new PlayerView(this);
        view.setPlayer(player);
        view.setUseController(true);
        view.setControllerShowTimeoutMs(5000);
        frame.addView(view, new FrameLayout.LayoutParams(-1, -1));
        makeNextOverlay();
        makeAskOverlay();
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    // Recorded as completed before the overlay opens. savePosition skips
                    // STATE_ENDED, so showNext and the periodic save cannot overwrite this record.
                    recordPlayback(true);
                    // Reaching the end of the last item, or of any live stream, shows the end
                    // message instead of a countdown.
                    if (current + 1 < urls.size() && !live) showNext();
                    else showFinished();
                }
            }

            @Override public void onPlayerError(PlaybackException error) {
                // The error appears in the next overlay with nextVisible set, so OK then moves to
                // the next item, or closes after the last one, and back closes the screen.
                runOnUiThread(() -> {
                    hideAsk();
                    nextVisible = true;
                    nextOverlay.setVisibility(View.VISIBLE);
                    nextText.setText("Não foi possível reproduzir este conteúdo. Verifique a fonte ou escolha outro episódio.");
                });
            }
        });
        // Only the first item may ask whether to resume; items reached through playNext do not
        // ask.
        startVideo(current, true);
        // Periodically save the playback position
        handler.postDelayed(new Runnable() { @Override public void run() { savePosition(); if (player != null) handler.postDelayed(this, 12_000); } }, 12_000);
    }

    /**
     * Builds the hidden panel shared by the countdown, end and error messages, with one button to
     * play the next item and one to leave.
     */
    private void makeNextOverlay() {
        nextOverlay = new FrameLayout(this);
        nextOverlay.setVisibility(View.GONE);
        nextOverlay.setBackgroundColor(0xCC050910);
        frame.addView(nextOverlay, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout panel = Ui.vertical(this);
        panel.setPadding(Ui.dp(this, 30), Ui.dp(this, 24), Ui.dp(this, 30), Ui.dp(this, 24));
        panel.setBackground(Ui.bg(0xFF111927, Ui.dp(this, 20), Ui.RED));
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(Ui.dp(this, 540), -2, Gravity.CENTER);
        nextOverlay.addView(panel, p);
        nextText = Ui.text(this, "", 23, Ui.WHITE, true);
        nextText.setGravity(Gravity.CENTER);
        panel.addView(nextText, Ui.lp(this, -1, -2, 7));
        Button next = Ui.button(this, "▶ PRÓXIMO EPISÓDIO (OK)", true);
        next.setOnClickListener(v -> playNext());
        panel.addView(next, Ui.lp(this, -1, 62, 8));
        Button back = Ui.button(this, "VOLTAR PARA A LISTA", false);
        back.setOnClickListener(v -> finish()); panel.addView(back, Ui.lp(this, -1, 52, 8));
        nextOverlay.setFocusable(true);
    }

    /**
     * Builds the hidden question panel; its two buttons call answer, and setClickable makes the
     * overlay consume touches so they do not reach the player below.
     */
    private void makeAskOverlay() {
        askOverlay = new FrameLayout(this);
        askOverlay.setVisibility(View.GONE);
        askOverlay.setBackgroundColor(0xD9050910);
        askOverlay.setClickable(true);
        frame.addView(askOverlay, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout panel = Ui.vertical(this);
        panel.setPadding(Ui.dp(this, 28), Ui.dp(this, 20), Ui.dp(this, 28), Ui.dp(this, 20));
        panel.setBackground(Ui.bg(0xFF111927, Ui.dp(this, 20), Ui.RED));
        askOverlay.addView(panel, new FrameLayout.LayoutParams(Ui.dp(this, 560), -2, Gravity.CENTER));
        askTitle = Ui.text(this, "", 22, Ui.WHITE, true);
        askTitle.setGravity(Gravity.CENTER);
        panel.addView(askTitle, Ui.lp(this, -1, -2, 5));
        askText = Ui.text(this, "", 17, Ui.MUTED, false);
        askText.setGravity(Gravity.CENTER);
        panel.addView(askText, Ui.lp(this, -1, -2, 5));
        askFirst = Ui.button(this, "", false);
        askFirst.setOnClickListener(v -> answer(true));
        panel.addView(askFirst, Ui.lp(this, -1, 56, 6));
        askSecond = Ui.button(this, "", false);
        askSecond.setOnClickListener(v -> answer(false));
        panel.addView(askSecond, Ui.lp(this, -1, 56, 6));
    }

    /**
     * Resets both overlays and started, then loads the URL at index; a null or empty URL shows a
     * message and skips loading.
     */
    private void startVideo(final int index, boolean askResume) {
        hideOverlay(); hideAsk(); current = index; started = false;
        String url = urls.get(index);
        if (url == null || url.isEmpty()) { nextVisible = true; nextOverlay.setVisibility(View.VISIBLE); nextText.setText("Endereço de reprodução indisponível para este episódio."); return; }
        MediaItem.Builder builder = new MediaItem.Builder().setUri(url);
        String path = url.toLowerCase(Locale.ROOT).split("\\?", 2)[0];
        if (path.endsWith(".m3u8")) builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        else if (path.endsWith(".mpd")) builder.setMimeType(MimeTypes.APPLICATION_MPD);
        // The previous item is stopped and cleared before the new one is set, so the player holds
        // only the new item.
        player.stop(); player.clearMediaItems(); player.setMediaItem(builder.build()); player.prepare(); view.hideController();
        long resume = resumePoint(keyAt(current));
        // With a saved point and askResume set, playback stays paused until the question is
        // answered; without askResume, begin applies the saved point directly.
        if (resume > 0 && askResume) { player.setPlayWhenReady(false); askResume(resume); }
        else begin(resume);
    }

    /**
     * Only a positive position seeks; begin(0) plays from where the freshly prepared item already
     * stands, which is its start.
     */
    private void begin(long position) {
        if (player == null) return;
        if (position > 0) player.seekTo(position);
        started = true; player.play();
    }

    /**
     * Returns 0, meaning no resume, for live items, an empty key, a saved point under 10 seconds,
     * or progress of 92 or more; for example, 95_000 ms at progress 40 gives 95_000, while 8_000
     * ms gives 0.
     */
    private long resumePoint(String key) {
        if (live || key == null || key.isEmpty()) return 0;
        long position = store.resume(key);
        if (position < RESUME_MIN_MS) return 0;
        int progress = store.progress(key);
        if (progress >= 92) return 0;
        return position;
    }

    /**
     * Continue seeks to the saved point, start over plays from 0, and back closes the screen.
     */
    private void askResume(long position) {
        String name = nameAt(current);
        showAsk("CONTINUAR DE ONDE PAROU?", (name.isEmpty() ? "" : name + "\n") + "Você parou em " + clock(position) + ".",
                "▶  CONTINUAR DE " + clock(position), "↺  COMEÇAR DO INÍCIO", () -> begin(position), () -> begin(0), this::finish);
    }

    /**
     * wasPlaying is read before the pause below, so both continuing and back restart playback only
     * if it was running; leaving saves the position before finishing.
     */
    private void askExit() {
        if (player == null) { finish(); return; }
        boolean wasPlaying = player.getPlayWhenReady();
        boolean episode = !parentSeriesId.isEmpty();
        showAsk(episode ? "SAIR DO EPISÓDIO?" : "SAIR DO FILME?",
                "Tem certeza que deseja sair " + (episode ? "deste episódio" : "deste filme") + "?\nO ponto em que você parou fica salvo.",
                "▶  CONTINUAR ASSISTINDO", episode ? "SAIR DO EPISÓDIO" : "SAIR DO FILME", () -> { if (wasPlaying && player != null) player.play(); }, () -> { savePosition(); finish(); }, () -> { if (wasPlaying && player != null) player.play(); });
        player.pause();
    }

    /**
     * Stores the three actions and turns off the player controller so it stays hidden under the
     * question.
     */
    private void showAsk(String title, String text, String first, String second, Runnable onFirst, Runnable onSecond, Runnable onBack) {
        if (askOverlay == null) return;
        askTitle.setText(title); askText.setText(text); askFirst.setText(first); askSecond.setText(second);
        askFirstAction = onFirst; askSecondAction = onSecond; askBackAction = onBack; askVisible = true;
        if (view != null) { view.hideController(); view.setUseController(false); }
        askOverlay.setVisibility(View.VISIBLE); askOverlay.bringToFront(); askFirst.requestFocus();
        // Focus is requested again on a later pass of the message loop if neither button holds it
        // by then.
        askFirst.post(() -> { if (askVisible && !askFirst.hasFocus() && !askSecond.hasFocus()) askFirst.requestFocus(); });
    }
    private void answer(boolean first) {
        if (!askVisible) return;
        // The action is read before hideAsk, because hideAsk clears all three actions.
        Runnable action = first ? askFirstAction : askSecondAction; hideAsk();
        if (action != null) action.run();
    }
    private void hideAsk() {
        boolean wasVisible = askVisible; askVisible = false; askFirstAction = null; askSecondAction = null; askBackAction = null;
        if (askOverlay != null) askOverlay.setVisibility(View.GONE);
        // The controller is turned back on only when a question was actually open, so calls from
        // startVideo or onPlayerError leave it alone otherwise.
        if (wasVisible && view != null) view.setUseController(true);
    }

    /**
     * Back resolves in this order: an open question runs its back action, a shown message closes
     * the screen, a visible controller is hidden, and otherwise live content closes while other
     * content asks before leaving.
     */
    private void handleBack() {
        if (askVisible) { Runnable action = askBackAction; hideAsk(); if (action != null) action.run(); return; }
        if (nextVisible) { finish(); return; }
        if (view != null && view.isControllerFullyVisible()) { view.hideController(); return; }
        if (live) finish(); else askExit();
    }

    /**
     * For example, 3_725_000 ms gives 3725 s, printed 1:02:05; 65_000 ms gives 1:05; negative
     * input prints 0:00.
     */
    private static String clock(long ms) { long total = Math.max(0, ms / 1000); long h = total / 3600; long m = total % 3600 / 60; long s = total % 60; return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s); }

    private String idAt(int index) {
        if (ids == null || index < 0 || index >= ids.size()) return "";
        String id = ids.get(index); return id == null ? "" : id;
    }
    /**
     * Returns the item id when present, else "url_" plus the hex String.hashCode of the URL, which
     * is the same on every run for the same URL; it is empty when neither exists, and an empty key
     * disables resuming.
     */
    private String keyAt(int index) {
        String id = idAt(index); if (!id.isEmpty()) return id;
        String url = urls != null && index >= 0 && index < urls.size() ? urls.get(index) : null;
        return url == null || url.isEmpty() ? "" : "url_" + Integer.toHexString(url.hashCode());
    }
    /**
     * Out of range gives a generic label, whereas nameAt gives an empty string and also covers
     * null entries, trimming what it returns.
     */
    private String titleAt(int index) { return titles != null && index >= 0 && index < titles.size() ? titles.get(index) : "Próximo episódio"; }
    private String nameAt(int index) { return titles != null && index >= 0 && index < titles.size() && titles.get(index) != null ? titles.get(index).trim() : ""; }
    private void recordPlayback(boolean completed) {
        if (player == null || live || !started) return;
        // ExoPlayer reports an unknown duration as a negative value, and it is stored as 0.
        String id = keyAt(current); long position = Math.max(0, player.getCurrentPosition()); long duration = player.getDuration(); if (duration <= 0) duration = 0;
        store.savePlayback(id, position, duration, completed);
        // Series episodes are also recorded under their series id.
        if (!parentSeriesId.isEmpty()) store.recordSeriesEpisode(parentSeriesId, id, position, duration, completed);
    }

    private void savePosition() { if (player != null && !live && player.getPlaybackState() != Player.STATE_ENDED) recordPlayback(false); }

    /**
     * Starts a 30-second countdown that updates the text every second and plays the next item at
     * zero: after 30 ticks secondsLeft reaches 0 and playNext runs. The loop stops as soon as
     * nextVisible turns false.
     */
    private void showNext() {
        savePosition(); nextVisible = true; secondsLeft = 30; nextOverlay.setVisibility(View.VISIBLE); nextOverlay.requestFocus(); showCount();
        tick = new Runnable() { @Override public void run() { if (!nextVisible) return; secondsLeft--; if (secondsLeft <= 0) playNext(); else { showCount(); handler.postDelayed(this, 1000); } } };
        handler.postDelayed(tick, 1000);
    }

    private void showCount() { nextText.setText("PRÓXIMO EPISÓDIO\n" + titleAt(current + 1) + "\n\nInício automático em " + secondsLeft + " segundos"); }
    private void showFinished() { nextVisible = true; nextOverlay.setVisibility(View.VISIBLE); nextText.setText("FIM DO CONTEÚDO\nSelecione voltar para escolher outro episódio."); }
    /**
     * Past the last item there is nothing to play, so the screen closes; the next item starts
     * without asking to resume.
     */
    private void playNext() { if (current + 1 >= urls.size()) { finish(); return; } startVideo(current + 1, false); }
    /**
     * Cancels any pending countdown step so it cannot fire after the overlay is gone.
     */
    private void hideOverlay() { nextVisible = false; if (tick != null) handler.removeCallbacks(tick); tick = null; if (nextOverlay != null) nextOverlay.setVisibility(View.GONE); }
    private static boolean isBackKey(int code) { return code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE || code == KeyEvent.KEYCODE_BUTTON_B; }
    private static boolean isOkKey(int code) { return code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER; }
    /**
     * These are the keys passed to the player view when no view has focus: the arrows, OK and the
     * media transport keys.
     */
    private static boolean isPlayerKey(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return true;
            default: return false;
        }
    }

    /**
     * Back keys act only on an uncanceled release and swallow the press, so handleBack runs once
     * per press. While a question is open, up and down move between the two buttons, OK goes to
     * the focused button or else focuses the first, and all other keys are swallowed.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode(); boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (isBackKey(code)) { if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) handleBack(); return true; }
        if (askVisible) {
            if (code == KeyEvent.KEYCODE_DPAD_UP) { if (down) askFirst.requestFocus(); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) { if (down) askSecond.requestFocus(); return true; }
            if (isOkKey(code)) {
                if (askFirst.hasFocus() || askSecond.hasFocus()) return super.dispatchKeyEvent(event);
                if (down) askFirst.requestFocus(); return true;
            }
            return true;
        }
        // While a message is shown, OK plays the next item, or closes the screen after the last
        // one.
        if (down && nextVisible && isOkKey(code)) { playNext(); return true; }
        // With nothing focused, player keys go to the player view first so its controls respond,
        // and fall back to the default handling if the view declines them.
        if (down && !nextVisible && view != null && getCurrentFocus() == null && isPlayerKey(code)) return view.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed() { handleBack(); }
    /**
     * The position is saved before pausing so the stored value is current. A running next-episode
     * countdown stops too, and onResume carries it on.
     */
    @Override protected void onPause() { savePosition(); if (player != null) player.pause(); if (tick != null) handler.removeCallbacks(tick); super.onPause(); }
    /**
     * Resumes playback only for a started item with no overlay open, and re-posts any countdown
     * step that onPause cancelled.
     */
    @Override protected void onResume() { super.onResume(); if (player != null && started && !nextVisible && !askVisible) player.play(); if (tick != null) handler.postDelayed(tick, 1000); }
    /**
     * Removing every callback stops the periodic save and the countdown before the player is
     * released; the final save happens while the player still exists.
     */
    @Override protected void onDestroy() { hideOverlay(); handler.removeCallbacksAndMessages(null); if (player != null) { savePosition(); player.release(); player = null; } super.onDestroy(); }
}
