package com.tormetra.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private DeviceStore device;
    private ApiClient api;
    private ImageFetcher images;
    private String pageId = "setup";
    private String partnerExpiry = "";
    private String brandLogo = "";
    private String deviceKey = "";
    private String themeBackground = "";
    private String themeLive = "";
    private String themeMovie = "";
    private String themeSeries = "";
    private String selectedLicensePlan = "annual";
    private Integer zyxR29Primary = null, zyxR29Background = null,
            zyxR29Highlight = null, zyxR29Cards = null, zyxR29Text = null;

    final class Tv {
        private FrameLayout root;
        private FrameLayout stage;
        private TextView headerDate;
        private PlayerView livePreviewView;
        private ExoPlayer livePreviewPlayer;
        private JSONObject livePreviewChannel;
        private String previewChannelId = "";
        private TextView livePlaybackStatus;
        private final Handler epgHandler = new Handler();
        private Runnable pendingPreview;
        private Runnable pendingEpg;
        private boolean liveScreen;
        private int epgGeneration;
        private final ArrayList<FrameLayout> homeCards = new ArrayList<>();
        private String homePalette = "";

        private void playLivePreview(JSONObject c, TextView status) {
            String cid = epgChannelId(c);
            String url = ApiClient.field(c, "direct_play_url", "play_url", "url", "stream_url");
            if (url.isEmpty()) {
                status.setText("Este canal não informou link de reprodução.");
                return;
            }
            // When there is no channel id, the URL stands in as the identity, so two id-less
            // channels with the same URL count as one.
            if (cid.isEmpty()) cid = url;
            // A repeat call for the channel already loaded returns early, so the stream is not
            // restarted. This applies only while a player exists. A channel without an id is
            // matched by its URL instead.
            if (cid.equals(previewChannelId) && livePreviewPlayer != null) return;
            // These are set before playback is attempted, so a failed start still records the
            // channel.
            previewChannelId = cid;
            livePreviewChannel = c;
            try {
                if (livePreviewPlayer == null) {
                    // Min and max buffer are both 50000 ms, so the player aims for a fixed 50 s
                    // buffer. Playback starts after 1000 ms are buffered and resumes after a stall
                    // once 2500 ms are buffered.
                    DefaultLoadControl loadControl =
                            new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(50000, 50000, 1000, 2500)
                            .build();
                    livePreviewPlayer = new ExoPlayer.Builder(MainActivity.this)
                            .setLoadControl(loadControl).build();
                    // The listener is attached only when the player is first built. Later channel
                    // switches reuse the same player and listener.
                    livePreviewPlayer.addListener(new Player.Listener() {
                        @Override public void onPlayerError(PlaybackException e) {
                            if (livePlaybackStatus != null) livePlaybackStatus.setText("Canal indisponível agora. Escolha outro canal.");
                            showLiveInfo("Canal indisponível agora     •     ▲ ▼ troca de canal     •     VOLTAR sai");
                        }
                    });
                    // The view is bound only here, when the player is created.
                    if (livePreviewView != null) livePreviewView.setPlayer(livePreviewPlayer);
                }
                MediaItem.Builder media = new MediaItem.Builder().setUri(Uri.parse(url));
                // The query is dropped before the extension check, so "a/b.M3U8?t=1" tests as
                // "a/b.m3u8". Other URLs get no MIME type, and the player detects the format
                // itself.
                String low = url.toLowerCase(Locale.ROOT).split("\\?", 2)[0];
                if (low.endsWith(".m3u8")) media.setMimeType("application/x-mpegURL");
                else if (low.endsWith(".mpd")) media.setMimeType("application/dash+xml");
                livePreviewPlayer.setMediaItem(media.build());
                livePreviewPlayer.prepare();
                livePreviewPlayer.play();
                status.setText("Reproduzindo • OK no canal para TELA CHEIA");
            } catch (Exception e) {
                status.setText("Reprodução indisponível: selecione outro canal.");
            }
        }

        /**
         * No density scaling is needed, because every coordinate is in the fixed 1920x1080 stage
         * that is scaled as a whole.
         */
        private int px(float dp) { return Math.round(dp); }

        /**
         * Children are placed absolutely through the left and top margins inside a FrameLayout.
         */
        private FrameLayout.LayoutParams fp(int x, int y, int w, int h) {
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
            p.leftMargin = x; p.topMargin = y; return p;
        }
        private void rect(FrameLayout parent, int x, int y, int w, int h, int color) {
            View v = new View(MainActivity.this); v.setBackgroundColor(color);
            parent.addView(v, fp(x, y, w, h));
        }
        private TextView label(FrameLayout parent, String text, int x, int y, int w, int h,
                               int textPx, int color, boolean bold) {
            // Unit 0 is pixels, so text sizes are stage pixels and scale with the stage.
            TextView t = new TextView(MainActivity.this); t.setText(text); t.setTextSize(0, textPx);
            t.setTextColor(color); t.setGravity(Gravity.CENTER_VERTICAL);
            t.setIncludeFontPadding(false); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            parent.addView(t, fp(x, y, w, h)); return t;
        }
        private ImageView art(FrameLayout parent, int res, int x, int y, int w, int h,
                              ImageView.ScaleType scale) {
            ImageView a = new ImageView(MainActivity.this); a.setImageResource(res); a.setScaleType(scale);
            parent.addView(a, fp(x, y, w, h)); return a;
        }
        private FrameLayout panel(int x, int y, int w, int h, int color) {
            FrameLayout f = new FrameLayout(MainActivity.this); f.setBackgroundColor(color);
            stage.addView(f, fp(x, y, w, h)); return f;
        }

        /**
         * Each page rebuild goes through here. It cancels queued preview and EPG work and bumps
         * the generation so that work captured earlier can tell a newer page replaced it.
         */
        private FrameLayout stage(String nextPage) {
            if (pendingPreview != null) epgHandler.removeCallbacks(pendingPreview);
            if (pendingEpg != null) epgHandler.removeCallbacks(pendingEpg);
            epgGeneration++;
            // Releasing the preview here keeps audio from continuing under the next page.
            releaseLivePreview(); liveScreen = false;
            // pageId changes before the views are built, so callbacks that check the page see the
            // new one.
            pageId = nextPage;
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            root = new FrameLayout(MainActivity.this); root.setBackgroundColor(0xFF05070B);
            // The pivot at 0,0 makes the scale grow from the top-left. On a 1280x720 screen both
            // scales are 0.6667.
            stage = new FrameLayout(MainActivity.this); stage.setPivotX(0); stage.setPivotY(0);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Layout fixo em 1920x1080, escalado para a tela real.
            stage.setScaleX(dm.widthPixels / 1920.0F); stage.setScaleY(dm.heightPixels / 1080.0F);
            root.addView(stage, new FrameLayout.LayoutParams(1920, 1080));
            ImageView background = art(stage, R.drawable.roku_bg, 0, 0, 1920, 1080, ImageView.ScaleType.FIT_XY);
            if ("home".equals(nextPage) && !themeBackground.isEmpty()) images.load(background, themeBackground);
            // A mostly opaque dark layer sits over the background image so text stays readable.
            rect(stage, 0, 0, 1920, 1080, 0xD3070A10);
            // The whole view tree is replaced, so views from the previous page are dropped.
            setContentView(root); return stage;
        }

        private void header(boolean home) {
            if (home) {
                ImageView logo = art(stage, R.drawable.roku_header_logo, 710, 25, 500, 182, ImageView.ScaleType.FIT_CENTER);
                if (!brandLogo.isEmpty()) images.load(logo, brandLogo);
                return;
            }
            rect(stage, 0, 0, 1920, 126, 0xF505070A);
            ImageView logo = art(stage, R.drawable.roku_header_logo, 64, 4, 220, 120, ImageView.ScaleType.FIT_CENTER);
            if (!brandLogo.isEmpty()) images.load(logo, brandLogo);
            headerDate = label(stage, "", 305, 43, 670, 39, 22, 0xFFAEB7C7, false);
            if ("partner".equals(device.mode()) && !partnerExpiry.isEmpty()) {
                headerDate.setText("Vence: " + partnerExpiry);
            }
            // The clock is read once when the header is built and does not tick.
            String hour = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
            label(stage, hour, 1650, 38, 170, 50, 31, 0xFFF5F7FB, true).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }

        private void focus(FrameLayout tile, boolean on) {
            GradientDrawable bg = Ui.bg(0xFF111823, 0, on ? 0xFFF5F7FB : 0xFF29313B);
            bg.setStroke(on ? 7 : 2, on ? 0xFFF5F7FB : 0xFF29313B);
            tile.setBackground(bg);
        }
        private FrameLayout clickFrame(int x, int y, int w, int h, Runnable action) {
            FrameLayout f = panel(x, y, w, h, 0xFF111823); f.setFocusable(true); f.setClickable(true);
            focus(f, false); f.setOnClickListener(v -> action.run());
            f.setOnFocusChangeListener((v, on) -> focus(f, on)); return f;
        }
        private FrameLayout choice(int x, int y, int w, int h, String text, boolean selected, Runnable action) {
            FrameLayout f = clickFrame(x, y, w, h, action);
            rect(f, 5, 5, w-10, h-10, selected ? 0xFFE10613 : 0xFF171F2B);
            label(f, text, 24, 7, w-45, h-14, 23, 0xFFF5F7FB, selected);
            // This replaces the listener set by clickFrame. Child 0 is the inner rect, which was
            // added first. A selected choice stays red even without focus.
            f.setOnFocusChangeListener((v,on)->{focus(f,on); f.getChildAt(0).setBackgroundColor(on||selected?0xFFE10613:0xFF171F2B);});
            return f;
        }
        private void planPanel(FrameLayout tile, String plan) {
            // This value is captured when the tile is wired and is not updated by later changes to
            // selectedLicensePlan.
            boolean on = plan.equals(selectedLicensePlan);
            tile.setFocusable(true); tile.setClickable(true);
            tile.setBackground(Ui.bg(on ? 0xFF26121A : 0xFF151D28, 0, on ? 0xFFE10613 : 0xFF303743));
            tile.setOnClickListener(v -> chooseLicensePlan(plan));
            tile.setOnFocusChangeListener((v, focused) -> {
                focus(tile, focused);
                tile.setBackground(Ui.bg(focused ? 0xFF371A24 : (on ? 0xFF26121A : 0xFF151D28),
                        0, focused ? 0xFFF5F7FB : (on ? 0xFFE10613 : 0xFF303743)));
                if (focused && !plan.equals(selectedLicensePlan)) {
                    // Focar um plano por um instante já o seleciona.
                    tile.postDelayed(() -> {
                        if (!tile.hasFocus() || plan.equals(selectedLicensePlan)) return;
                        if ("m3u".equals(pageId) || "expired".equals(pageId)) chooseLicensePlan(plan);
                    }, 100);
                }
            });
        }
        private FrameLayout planChoice(int x, int y, int w, int h, String text, String plan) {
            FrameLayout tile = panel(x, y, w, h, 0xFF151D28);
            planPanel(tile, plan);
            boolean on = plan.equals(selectedLicensePlan);
            rect(tile, 0, 0, 7, h, on ? 0xFFE10613 : 0xFF303743);
            label(tile, (on ? "●  " : "○  ") + text, 29, 8, w - 56, h - 16,
                    31, 0xFFF5F7FB, true);
            return tile;
        }

        private void footer(String first, String second, String third) {
            rect(stage, 100, 918, 1720, 118, 0xF3090D13);
            rect(stage, 100, 918, 1720, 2, 0xFF2A303A);
            label(stage, "MAC:", 135, 932, 210, 31, 20, 0xFFAEB7C7, true);
            // The MAC is upper-cased for display only.
            copyLabel(stage, "MAC", device.virtualMac().toUpperCase(), 135, 967, 455, 46, 24, 0xFFF5F7FB);
            label(stage, "DEVICE KEY:", 590, 932, 320, 31, 20, 0xFFAEB7C7, true);
            copyLabel(stage, "Device Key", device.deviceKey(), 590, 967, 455, 46, 24, 0xFFF5F7FB);
            label(stage, third, 1090, 935, 680, 36, 20, 0xFFAEB7C7, true);
            TextView activation = label(stage, second, 1015, 970, 810, 52, 23, 0xFFE10613, true);
            activation.setGravity(Gravity.CENTER);
            // In partner mode the activation text is not focusable or clickable.
            if (!"partner".equals(device.mode())) {
                activation.setFocusable(true); activation.setClickable(true);
                activation.setOnClickListener(v -> openActivationUrl());
                activation.setOnLongClickListener(v -> { copyText("Site", device.activationUrl()); return true; });
            }
        }
        private FrameLayout tile(int x, int y, int w, int h, int bg, int icon, String title, String subtitle, Runnable action) {
            FrameLayout f = clickFrame(x, y, w, h, action);
            ImageView image = art(f, bg, 7, 7, w-14, h-14, ImageView.ScaleType.CENTER_CROP);
            String photo = "";
            if (bg == R.drawable.roku_live_bg) photo = themeLive;
            else if (bg == R.drawable.roku_movies_bg) photo = themeMovie;
            else if (bg == R.drawable.roku_series_bg) photo = themeSeries;
            if (!photo.isEmpty()) images.load(image, photo);
            rect(f, 7, 7, w-14, h-14, 0x30020409);
            // Tiles 400 px or taller use the large layout. For the 470 px live tile, the 155 px
            // caption band starts at y 315.
            int labelH = h >= 400 ? 155 : 92;
            rect(f, 7, h-labelH, w-14, labelH-7, 0xCF03050A);
            rect(f, 7, 7, w-14, 4, 0xFFE10613);
            // The icon is centred horizontally, for example (500 - 170) / 2 = 165 on the live
            // tile.
            int iconSize = h >= 400 ? 170 : 88; art(f, icon, (w-iconSize)/2, h >= 400 ? 105 : 34, iconSize, iconSize, ImageView.ScaleType.FIT_CENTER);
            label(f, title, 25, h-(h >= 400 ? 142 : 84), w-50, h >= 400 ? 56 : 46,
                    h >= 400 ? 38 : 33, 0xFFF5F7FB, true).setGravity(Gravity.CENTER);
            TextView description = label(f, subtitle, 23, h-(h >= 400 ? 83 : 42),
                    w-46, 34, h >= 400 ? 23 : 22, 0xFFAEB7C7, false);
            description.setGravity(Gravity.CENTER); description.setSingleLine(true);
            description.setEllipsize(TextUtils.TruncateAt.END);
            return f;
        }

        private void loading() {
            stage("loading"); header(false);
            label(stage, "Conectando ao servidor...", 180, 430, 1540, 80, 40, 0xFFF5F7FB, true).setGravity(Gravity.CENTER);
        }

        private void home() {
            stage("home"); header(true);
            // The list is cleared first so its indices follow build order: live, movie, series,
            // account, refresh, and lists only in m3u mode.
            homeCards.clear();
            FrameLayout live = tile(100, 238, 500, 470, R.drawable.roku_live_bg,
                    R.drawable.roku_live_icon, "AO VIVO", "Canais e programação", () -> openCategories("live"));
            homeCard(live, "live");
            homeCard(tile(625, 238, 350, 226, R.drawable.roku_movies_bg, R.drawable.roku_movies_icon, "FILMES", "Catálogo de filmes", () -> openCategories("movie")), "movie");
            homeCard(tile(993, 238, 350, 226, R.drawable.roku_series_bg, R.drawable.roku_series_icon, "SÉRIES", "", () -> openCategories("series")), "series");
            homeCard(tile(625, 482, 350, 226, R.drawable.roku_account_bg, R.drawable.roku_account_icon, "CONTA", partnerExpiry.isEmpty() ? "" : "Vence: " + partnerExpiry, MainActivity.this::showAccount), "account");
            // A refresh re-registers the device. In m3u mode without active access it goes to the
            // expired screen instead of home.
            homeCard(tile(993, 482, 350, 226, R.drawable.roku_refresh_bg, R.drawable.roku_refresh_icon, "ATUALIZAR", "Atualizar aplicativo", () -> fetch(() -> api.register(device.mode()), got -> {
                applyMeta(got);
                if ("m3u".equals(device.mode()) && !m3uAccessActive(got)) showExpired();
                else { home(); notice("Atualizado."); }
            })), "refresh");
            rect(stage, 1370, 238, 450, 470, 0xF50B0F16);
            rect(stage, 1370, 238, 5, 470, 0xFFE10613);
            if ("m3u".equals(device.mode())) homeCard(tile(1390, 255, 410, 190, R.drawable.roku_series_bg, R.drawable.roku_series_icon, "LISTAS", "Gerenciar listas", MainActivity.this::showPlaylists), "lists");
            FrameLayout swap = choice(1405, 630, 370, 75, "TROCAR ACESSO", false, () -> new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Trocar o acesso?").setMessage("Este aparelho vai sair do acesso atual e será preciso digitar a senha novamente. Para apenas fechar o aplicativo, use o botão VOLTAR.")
                    .setNegativeButton("Cancelar", null).setPositiveButton("Trocar", (d, w) -> { device.clearMode(); showSetup(); }).show());
            homeButton(swap);
            // Footer: codigos do aparelho antes do site.
            footer("", "partner".equals(device.mode()) ? "ATIVADO POR PARCERIA" : device.activationUrl(), "partner".equals(device.mode()) ? "ACESSO DO PARCEIRO" : "SITE DE ATIVAÇÃO:");
            // Cor de fundo do tema quando nao ha imagem de fundo.
            if (zyxR29Background != null && (themeBackground == null || themeBackground.trim().isEmpty())) {
                root.setBackgroundColor(zyxR29Background);
            }
            // The key is saved so refreshHomePalette can skip a rebuild when the palette has not
            // changed.
            homePalette = zyxR39PaletteKey();
            // Live gets the initial focus on every rebuild.
            live.requestFocus();
            if ("partner".equals(device.mode()) && !partnerExpiry.isEmpty()) {
                label(stage, "Vence: " + partnerExpiry, 1310, 176, 530, 40,
                        23, 0xFFAEB7C7, false).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        }
        /**
         * Fallback order is highlight, then primary, then the default red.
         */
        private int homeAccent() {
            return zyxR29Highlight != null ? zyxR29Highlight
                    : (zyxR29Primary != null ? zyxR29Primary : 0xFFE10613);
        }
        /**
         * Fallback order is primary, then the card colour, then the default grey.
         */
        private int homeEdge() {
            return zyxR29Primary != null ? zyxR29Primary
                    : (zyxR29Cards != null ? zyxR29Cards : 0xFF29313B);
        }
        private void homeFrame(FrameLayout tile, int fill, boolean on) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(fill);
            // Corners are rounded only when a theme card colour is set.
            if (zyxR29Cards != null) bg.setCornerRadius(4f);
            int edge = on ? homeAccent() : homeEdge();
            bg.setStroke(on ? 8 : 3, edge); tile.setBackground(bg);
        }
        private void homeCard(FrameLayout tile, String kind) {
            // Cards that have a theme photo keep it and are not painted with the solid card
            // colour.
            boolean realPhoto = ("live".equals(kind) && themeLive != null && !themeLive.trim().isEmpty()) ||
                    ("movie".equals(kind) && themeMovie != null && !themeMovie.trim().isEmpty()) ||
                    ("series".equals(kind) && themeSeries != null && !themeSeries.trim().isEmpty());
            boolean solid = false;
            if (zyxR29Cards != null && !realPhoto) {
                zyxR29PaintInner(tile, zyxR29Cards, true);
                solid = true;
            }
            if (zyxR29Text != null) zyxR29PaintText(tile, zyxR29Text);
            int fill = solid ? zyxR29Cards : 0xFF111823;
            homeFrame(tile, fill, tile.hasFocus());
            // This is a final copy, because fill is reassigned above and cannot be captured by the
            // lambda.
            final int fillColor = fill;
            // This replaces the focus listener from clickFrame, so focus redraws use the theme
            // colours.
            tile.setOnFocusChangeListener((v, on) -> homeFrame(tile, fillColor, on));
            homeCards.add(tile);
        }
        private void homeButton(FrameLayout button) {
            // Child 0 is the inner rect added by choice().
            View content = button.getChildAt(0);
            homeFrame(button, 0xFF111823, button.hasFocus());
            // This replaces choice()'s listener, and the inner rect uses the theme accent on
            // focus.
            button.setOnFocusChangeListener((v, on) -> {
                homeFrame(button, 0xFF111823, on);
                if (content != null) content.setBackgroundColor(on ? homeAccent() : 0xFF171F2B);
            });
        }
        private void refreshHomePalette() {
            // This only acts on the home page after it has been built.
            if (!"home".equals(pageId) || root == null) return;
            String current = zyxR39PaletteKey();
            if (current.equals(homePalette)) return;
            int selected = 0;
            // This remembers the focused card, defaulting to index 0 when none has focus.
            for (int i = 0; i < homeCards.size(); i++) if (homeCards.get(i).hasFocus()) selected = i;
            home();
            // home() refocuses live, so focus is moved back. The bound check covers the lists card
            // being absent after the rebuild.
            if (selected < homeCards.size()) homeCards.get(selected).requestFocus();
        }

    }
}
