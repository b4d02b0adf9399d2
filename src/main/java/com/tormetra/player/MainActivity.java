/*
 * Runs the player from one activity. It registers the device with the server in a saved access
 * mode, either partner code or M3U list, and routes to home, license checkout, partner login,
 * setup or an offline retry screen. From home it browses categories, catalogs, movie and series
 * details and live channels, then starts PlayerActivity. Network calls run on a three-thread pool
 * through submit and zyxCall, and their results come back on the main thread. The pageId field
 * names the screen on display, and counters such as catalogSession, sourceMetadataGeneration and
 * epgGeneration let late responses discard themselves. Every screen method hands off to the inner
 * Tv class, which draws on a fixed 1920x1080 stage scaled to the display.
 */
package com.tormetra.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Sentinel category ids that the server never sends. When one of them is opened, openCatalog
     * and redrawCatalog fill the catalog from the titles saved on the device instead of calling
     * the catalog API, and paging is switched off.
     */
    private static final String VIRTUAL_FAV = "__zyx_favorites__";
    private static final String VIRTUAL_WATCHED = "__zyx_watched__";
    /**
     * Page size for movie and series catalog requests. loadMore asks for 10000 items at once for
     * live channels, so this value only shapes paging on the non-live catalogs.
     */
    private static final int CATALOG_PAGE_SIZE = 60;
    /**
     * Worker pool shared by every background request: submit, zyxCall, the M3U check and the EPG
     * lookups. onDestroy calls shutdownNow on it, and callbacks are only delivered while the
     * activity is not finishing.
     */
    private final ExecutorService work = Executors.newFixedThreadPool(3);
    /**
     * Main-thread handler that carries the periodic M3U/license check, the offline reconnect task
     * and the chained PIX status polls. Each of these is removed by reference before it is posted
     * again, so at most one of each is pending.
     */
    private final Handler m3uHandler = new Handler(Looper.getMainLooper());
    /**
     * Created while the activity object is built, before onCreate runs. The Tv constructor only
     * initialises Tv's own fields and a main-looper handler, so it does not depend on device, api
     * or any view existing yet.
     */
    private final Tv tv = new Tv();

    private DeviceStore device;
    private ApiClient api;
    private ImageFetcher images;
    private LinearLayout page;
    private FrameLayout screen;
    private TextView banner;
    /**
     * Id of the screen on display, such as home, catalog, detail, series_detail, series, expired,
     * m3u, lists or offline. Both startScreen and Tv.stage set it before building views. Async
     * callbacks compare against it before touching the screen, and onBackPressed switches on it.
     */
    private String pageId = "setup";
    /**
     * Content kind: live, movie or series. openCategories sets it. kindLabel maps any value other
     * than live and movie to the series label.
     */
    private String kind = "movie";
    /**
     * Id of the opened category. An empty id means all titles, and a VIRTUAL_* id means the
     * locally saved favorites or watched list.
     */
    private String categoryId = "";
    private String categoryName = "";
    /**
     * Loaded from the device store in onCreate and replaced by applyMeta whenever a response
     * carries an expiry. Home, account and the header show it only in partner mode.
     */
    private String partnerExpiry = "";
    private String appName = "ZYX PLAYER";
    private String brandLogo = "";
    private String deviceKey = "";
    /**
     * Theme image URLs taken from the server theme in applyMeta. An empty value keeps the bundled
     * artwork. A non-empty one replaces the artwork, and palette painting then leaves those home
     * tiles' backgrounds alone.
     */
    private String themeBackground = "";
    private String themeLive = "";
    private String themeMovie = "";
    private String themeSeries = "";

    /**
     * Kept only in memory for this activity instance. Entering the correct PIN sets it, and
     * changing the PIN clears it, so the new PIN is required at the next adult category.
     */
    private boolean adultUnlocked = false;
    /**
     * Always either annual or lifetime, because chooseLicensePlan normalises any other value to
     * annual. Opening the M3U or expired screen from a different screen resets it to annual. It is
     * also part of the check that discards PIX results for a plan that is no longer selected.
     */
    private String selectedLicensePlan = "annual";
    /**
     * Plan prices in cents, shown through zyxMoney. For example, 1990 is shown as R$ 19,90.
     * zyxUpdateSitePrices replaces both values only when the server sends a plausible pair.
     */
    private volatile int zyxAnnualCents = 1990;
    private volatile int zyxLifetimeCents = 9990;
    /**
     * Id of the movie whose detail screen was opened last. TMDB enrichment results for any other
     * id are dropped.
     */
    private String activeMovieDetailsId = "";
    private String lastContentTitle = "";
    /**
     * The catalog entry the current series was opened from. It is the first and lowest-priority
     * source in seriesLandingInfo, and the favorite and watched buttons save it to the device
     * store.
     */
    private JSONObject currentSeriesCatalogItem = new JSONObject();
    private ImageView seriesMobilePoster;
    private TextView seriesMobilePlot;
    private TextView seriesMobileMeta;
    /**
     * Incremented by every openItem call. Series, episode and movie metadata callbacks compare
     * their captured value with it and return early when the user has opened something else since.
     */
    private int sourceMetadataGeneration = 0;

    /**
     * Number of raw items received so far, duplicates and wrong-kind items included, so the next
     * request asks the server for the page that follows the last one it sent.
     */
    private int catalogOffset = 0;
    /**
     * Total reported by the server, or -1 when no page has reported one. loadMore uses it to
     * decide whether more pages exist when the response has no has_more flag.
     */
    private int catalogTotal = -1;
    /**
     * Bumped whenever a new category is opened or the list is reset. Page responses and TV grid
     * state tagged with an older value are ignored.
     */
    private int catalogSession = 0;
    /**
     * Counts pages in a row that added no new item. The third such page stops paging even if the
     * server still reports more.
     */
    private int catalogConsecutiveEmptyPages = 0;
    private boolean catalogLoading = false;
    private boolean catalogHasMore = false;
    /**
     * Items of the current category, in arrival order with duplicates removed. The TV grid adapter
     * reads this list directly, so it must only change on the main thread.
     */
    private final ArrayList<JSONObject> catalogItems = new ArrayList<>();
    /**
     * Keys already added to catalogItems: the id, or title|poster when the item has no id. A
     * repeat of a key is not added a second time.
     */
    private final HashSet<String> catalogSeenKeys = new HashSet<>();

    /**
     * Episodes grouped by season label in insertion order, so the first season met in the server
     * list becomes the default selection.
     */
    private final LinkedHashMap<String, ArrayList<JSONObject>> seasons = new LinkedHashMap<>();
    private JSONObject lastSeries = new JSONObject();
    /**
     * False until the episode list for lastSeriesId arrives. openSeriesEpisodes uses it together
     * with seriesOpenWhenReady to defer opening the season screen until the data is there.
     */
    private boolean seriesEpisodesReady = false;
    private boolean seriesOpenWhenReady = false;
    private String lastSeriesName = "";
    private String lastSeriesId = "";
    private String selectedSeason = "";
    private LinearLayout episodeContainer;
    private String lastSearchQuery = "";
    /**
     * True between onResume and onPause. The periodic M3U check and the offline reconnect only act
     * while it is set.
     */
    private boolean m3uForeground = false;
    /**
     * Set while a checkM3uAutomatically request is in flight, so a timer tick during a slow
     * network call does not start a second one.
     */
    private boolean m3uChecking = false;
    /**
     * Summary string of the last playlist response. rememberM3uLists compares new responses with
     * it to detect a changed list.
     */
    private String m3uPlaylistFingerprint = "";
    /**
     * False means the next playlist response only records a baseline and reports no change. It is
     * cleared after activation and playlist selection so the switch itself is not announced as an
     * update.
     */
    private boolean m3uPlaylistFingerprintReady = false;
    /**
     * Self-rescheduling poll. Each run checks the license and lists when the M3U screen is shown
     * or the mode is m3u, then posts itself again through scheduleM3uSync. It stops once
     * m3uForeground goes false.
     */
    private final Runnable m3uSync = new Runnable() {
        @Override
        public void run() {
            if (!m3uForeground) return;
            if ("m3u".equals(pageId) || "m3u".equals(device.mode())) checkM3uAutomatically();
            scheduleM3uSync();
        }
    };

    /**
     * The QR view of the latest zyxShowPix call. PIX results and polls that belong to an older QR
     * view fail zyxPixScreenValid and stop.
     */
    private ImageView zyxCurrentQr;
    /* Inicializacao em segundo plano: falhas temporarias de rede levam a tela
       offline com nova tentativa automatica (espera exponencial de 10 a 60
       segundos), sem limpar a sessao local. */
    private ZyxSessionStore zyxSession;
    /**
     * Prevents overlapping startups. zyxStart returns at once while it is set, and every success
     * or failure path of the startup and partner-restore chains clears it.
     */
    private boolean zyxStarting = false;
    /**
     * Consecutive offline failures. zyxOffline turns it into the retry delay, and a successful
     * startup resets it to zero.
     */
    private int zyxFails = 0;
    /**
     * Scheduled reconnect. It only restarts the startup sequence when the offline screen is still
     * shown, the app is in the foreground and the activity is not finishing, so a reconnect that
     * already succeeded makes the stale task do nothing.
     */
    private final Runnable zyxRetryTask = new Runnable() {
        @Override public void run() {
            if ("offline".equals(pageId) && m3uForeground && !isFinishing()) zyxStart();
        }
    };
    /* Cores do painel do parceiro (principal, fundo, destaque, cartoes, texto),
       lidas de forma tolerante das respostas do servidor, por varios nomes de
       campo e em containers aninhados. Sem cor valida recebida, preserva o
       tema atual. */
    private Integer zyxPrimary = null;
    /**
     * Null means the server sent no valid value for that role. The painting code then keeps the
     * built-in colors for that role.
     */
    private Integer zyxBackground = null;
    private Integer zyxHighlight = null;
    private Integer zyxCards = null;
    private Integer zyxText = null;
    /**
     * Set while restoreLegacySeriesProgress has a background batch running, so reopening the
     * watched list does not start a second batch.
     */
    private boolean restoringLegacyProgress = false;
    /**
     * Series ids already tried this activity instance. Each id is fetched at most once by the
     * legacy progress restore, even if the fetch failed.
     */
    private final HashSet<String> legacySeriesChecked = new HashSet<>();

    private boolean isVirtualCategory(String id) {
        // True only for the two sentinel ids. Server category ids are never compared against
        // anything else here.
        return VIRTUAL_FAV.equals(id) || VIRTUAL_WATCHED.equals(id);
    }

    private boolean isAdultName(String text) {
        if (text == null) return false;
        // Lower-cases with Locale.ROOT so the check does not depend on the device language.
        String v = text.toLowerCase(Locale.ROOT);
        // Plain substring test. For example, "Canais Adultos" matches through adulto. A name
        // ending in the English word adult with nothing after it matches only if another listed
        // term is present.
        return v.contains("adulto") || v.contains("adult ") || v.contains("xxx") || v.contains("18+") || v.contains("pornô") || v.contains("porno");
    }

    private void requireAdultPin(Runnable allowed) {
        // Once unlocked, the protected action runs immediately with no dialog.
        if (adultUnlocked) {
            allowed.run();
            return;
        }
        EditText input = new EditText(this);
        input.setSingleLine(true);
        // Numeric password input, so the typed PIN is masked on screen.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint("PIN (padrão 0000)");
        input.setTextColor(Color.WHITE);
        new AlertDialog.Builder(this)
            .setTitle("🔒 CATEGORIA ADULTOS")
            .setMessage("Digite o PIN para liberar a categoria.")
            .setView(input)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("LIBERAR", (d, w) -> {
                // Exact string comparison with the stored PIN. On a mismatch the protected action
                // is not run; only a toast is shown.
                if (device.adultPin().equals(input.getText().toString())) {
                    // Unlocks every adult category for the rest of this activity instance, not
                    // just the one that was opened.
                    adultUnlocked = true;
                    allowed.run();
                } else {
                    notice("PIN incorreto. Categoria bloqueada.");
                }
            })
            .show();
    }

    private void changeAdultPin() {
        EditText current = new EditText(this);
        current.setSingleLine(true);
        current.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        current.setHint("PIN atual");
        // Two dialogs in a row: the current PIN is checked first, and only then is the new-PIN
        // dialog built.
        new AlertDialog.Builder(this)
            .setTitle("Proteção de adultos")
            .setView(current)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Continuar", (d, w) -> {
                // A wrong current PIN ends the flow before the second dialog is shown.
                if (!device.adultPin().equals(current.getText().toString())) {
                    notice("PIN atual incorreto.");
                    return;
                }
                EditText next = new EditText(this);
                next.setSingleLine(true);
                next.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                next.setHint("Novo PIN de 4 a 8 dígitos");
                new AlertDialog.Builder(this)
                    .setTitle("Definir PIN")
                    .setView(next)
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Salvar", (d2, w2) -> {
                        String pin = next.getText().toString();
                        // Accepts 4 to 8 ASCII digits only. For example, "123" and "12a4" are
                        // rejected and "123456" is saved.
                        if (!pin.matches("[0-9]{4,8}")) notice("Use de 4 a 8 números.");
                        else {
                            device.adultPin(pin);
                            // Locks again after the change, so the next adult category asks for
                            // the new PIN.
                            adultUnlocked = false;
                            notice("PIN atualizado.");
                        }
                    })
                    .show();
            })
            .show();
    }

    private void copyText(String label, String value) {
        // A null or empty value is never put on the clipboard; the user is told it is unavailable
        // instead.
        if (value == null || value.isEmpty()) {
            notice(label + " indisponível.");
            return;
        }
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // When the system returns no clipboard service, nothing is copied and no toast is shown.
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText(label, value));
            notice(label + " copiado.");
        }
    }

    private String paymentUrl() {
        // Builds the activation link for the plan currently selected on screen.
        return paymentUrl(selectedLicensePlan);
    }

    private String paymentUrl(String plan) {
        Uri.Builder builder = Uri.parse("https://player-activation.example/activate").buildUpon();
        // The virtual MAC is always sent. The device key is appended only after the server has
        // assigned one.
        builder.appendQueryParameter("mac", device.virtualMac());
        if (!device.deviceKey().isEmpty()) builder.appendQueryParameter("device_key", device.deviceKey());
        // Any plan value other than lifetime is sent as annual, matching the normalisation in
        // chooseLicensePlan.
        builder.appendQueryParameter("plan", "lifetime".equals(plan) ? "lifetime" : "annual");
        return builder.build().toString();
    }

    private void chooseLicensePlan(String plan) {
        // Stores the normalised plan, then rebuilds the current checkout screen so the plan
        // buttons, the price label and the QR request all follow the new choice. On any other
        // screen the plan is only stored.
        selectedLicensePlan = "lifetime".equals(plan) ? "lifetime" : "annual";
        if ("expired".equals(pageId)) showExpired();
        else if ("m3u".equals(pageId)) showM3u();
    }

    private String licensePlanLabel() {
        // Label for the selected plan, built from the live cent values so it follows price updates
        // from the server.
        return "lifetime".equals(selectedLicensePlan)
            ? ("VITALÍCIO  •  " + zyxMoney(zyxLifetimeCents))
            : ("ANUAL  •  " + zyxMoney(zyxAnnualCents));
    }

    private void mobileCopyLine(String label, String value, int color, int textSize) {
        // The whole line is clickable and copies only the value, without the label and colon
        // prefix.
        TextView tv = Ui.text(this, label + ": " + value, textSize, color, true);
        tv.setClickable(true);
        tv.setFocusable(true);
        tv.setOnClickListener(v -> copyText(label, value));
        page.addView(tv, Ui.lp(this, -1, -2, 8));
    }

    private String zyxMoney(int cents) {
        // Brazilian currency format with thousands separators. For example, 1990 cents gives "R$
        // 19,90" and 123456 cents gives "R$ 1.234,56".
        return String.format(Locale.forLanguageTag("pt-BR"), "R$ %,.2f", cents / 100.0);
    }

    private int zyxExpected(String plan) {
        // The amount a charge for the plan must carry. zyxRenderCharge refuses to show a QR when
        // the server amount differs from it.
        return "lifetime".equals(plan) ? zyxLifetimeCents : zyxAnnualCents;
    }

    private void zyxReplacePriceText(View view, String oldAnnual, String oldLifetime) {
        // Walks the whole view tree and swaps old price strings for new ones in place, so a screen
        // that is already drawn shows server prices without being rebuilt. Only text that matches
        // the exact zyxMoney output is changed.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String old = textView.getText().toString();
            String updated = old
                    .replace(oldAnnual, zyxMoney(zyxAnnualCents))
                    .replace(oldLifetime, zyxMoney(zyxLifetimeCents));
            // setText is called only when something was replaced, so views without prices are not
            // touched.
            if (!updated.equals(old)) textView.setText(updated);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                zyxReplacePriceText(group.getChildAt(i), oldAnnual, oldLifetime);
            }
        }
    }

    private void zyxUpdateSitePrices(JSONObject data) {
        // Prefers the site_* keys that zyxShowPix adds to the charge response, then the plain keys
        // that status responses carry.
        int annual = data.optInt("site_annual_price_cents", data.optInt("annual_price_cents", -1));
        int lifetime = data.optInt("site_lifetime_price_cents", data.optInt("lifetime_price_cents", -1));
        // Both prices must lie between 100 and 1000000 cents, which is R$ 1,00 to R$ 10.000,00. If
        // either is missing or out of range, neither is changed.
        if (annual < 100 || lifetime < 100 || annual > 1000000 || lifetime > 1000000) return;
        // The old strings are captured before the fields change, because zyxReplacePriceText has
        // to find the text exactly as it is currently displayed.
        String oldAnnual = zyxMoney(zyxAnnualCents);
        String oldLifetime = zyxMoney(zyxLifetimeCents);
        zyxAnnualCents = annual;
        zyxLifetimeCents = lifetime;
        if (getWindow() != null && getWindow().getDecorView() != null) {
            zyxReplacePriceText(getWindow().getDecorView(), oldAnnual, oldLifetime);
        }
    }

    private boolean zyxPixScreenValid(String plan, ImageView qr) {
        // A PIX result still applies only if the same plan is selected, a checkout screen is shown
        // and the view is the latest QR. For example, switching from annual to lifetime changes
        // selectedLicensePlan, so annual results still in flight return false and are dropped.
        return plan.equals(selectedLicensePlan)
                && ("m3u".equals(pageId) || "expired".equals(pageId))
                && qr != null
                && qr == zyxCurrentQr;
    }

    private void zyxSiteQr(ImageView qr, TextView status, int size, String prefix) {
        // Renders a QR that opens the activation page on the resolved server base. It is not a
        // bank payment code.
        if (qr == null) return;
        try {
            String base = device.base();
            // Only a bare https host, made of letters, digits, dots and hyphens with no path or
            // port, is put in a QR. Anything else falls back to telling the user to open the site
            // by button.
            if (base == null || !base.matches("https://[a-zA-Z0-9.-]+")) {
                status.setText(prefix + " Use o botão ABRIR SITE.");
                return;
            }
            String url = base + "/activate?mac=" + Uri.encode(device.virtualMac());
            Bitmap bitmap = PaymentQr.generate(url, size);
            if (bitmap != null) {
                qr.setImageBitmap(bitmap);
                status.setText(prefix + " QR para abrir o SITE de ativação (não é PIX bancário).");
            } else {
                status.setText(prefix + " Abra o site pelo botão ABRIR SITE.");
            }
        } catch (Exception ignored) {
            status.setText(prefix + " Use o botão ABRIR SITE.");
        }
    }

    private void zyxAlignSiteFooter() {
        // Defers the label search to a post on the decor view, so it runs after the new screen has
        // been attached and laid out.
        if (getWindow() == null) return;
        final View root = getWindow().getDecorView();
        if (root == null) return;
        root.post(() -> zyxFindActivationLabel(root));
    }

    private void zyxFindActivationLabel(View view) {
        // Every text view whose trimmed text starts with the activation-site prefix, ignoring
        // case, is shifted left. The search still continues into sibling branches after a match.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = text.getText() == null ? "" : text.getText().toString().trim();
            if (value.toUpperCase(Locale.ROOT).startsWith("SITE DE ATIVA")) {
                float density = getResources().getDisplayMetrics().density;
                float requested = 68f * density;
                float max = Math.max(0f, getResources().getDisplayMetrics().widthPixels * 0.06f);
                // Shifts left by the smaller of 68dp and 6% of the screen width. For example, at
                // density 2 on a 1920-pixel-wide screen, 136px is requested, the cap is 115.2px,
                // and the label moves left by 115.2px.
                text.setTranslationX(-Math.min(requested, max));
                return;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) zyxFindActivationLabel(group.getChildAt(i));
        }
    }

    private void zyxShowPix(ImageView qr, TextView status, int size) {
        // The plan is captured now. Every callback below compares it with the current selection
        // through zyxPixScreenValid.
        String plan = selectedLicensePlan;
        // Makes this view the current QR, which invalidates callbacks from any earlier QR view.
        zyxCurrentQr = qr;
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        zyxAlignSiteFooter();
        // Clears any QR from an earlier plan so a stale code is never shown while a new one is
        // requested.
        qr.setImageDrawable(null);
        status.setText("Gerando PIX bancário para pagamento no próprio aplicativo...");
        status.setText("lifetime".equals(plan)
                ? "Solicitando Pix vitalício " + zyxMoney(zyxLifetimeCents) + " ao Paggone..."
                : "Solicitando Pix anual " + zyxMoney(zyxAnnualCents) + " ao Paggone...");

        submit(() -> {
            // Fetches current prices before creating the charge. If either price is below 100
            // cents the task throws and no charge is requested.
            JSONObject pricing = api.zyxCheckoutPricing();
            int annual = pricing.optInt("annual_price_cents", -1);
            int lifetime = pricing.optInt("lifetime_price_cents", -1);
            if (annual < 100 || lifetime < 100) throw new Exception("Preços do site indisponíveis");
            // Requests the PIX charge for the captured plan, then copies the fresh prices into the
            // response under the site_* keys that zyxUpdateSitePrices reads first.
            JSONObject response = api.zyxCheckoutPix(device.virtualMac(), plan);
            response.put("site_annual_price_cents", annual);
            response.put("site_lifetime_price_cents", lifetime);
            return response;
        }, data -> {
            // The user may have switched plan or screen while the request was running; in that
            // case the result is dropped.
            if (!zyxPixScreenValid(plan, qr)) return;
            // Prices are updated before rendering, because zyxRenderCharge compares the charge
            // amount with the now-current expected price.
            zyxUpdateSitePrices(data);
            zyxRenderCharge(qr, status, size, data, true);
        }, message -> {
            if (!zyxPixScreenValid(plan, qr)) return;
            // On failure the QR stays empty and the status polling below is started at attempt 1.
            // The poll only queries the charge status and does not request a new charge.
            qr.setImageDrawable(null);
            status.setText("PIX bancário não recebido: " + message + ". Consultando cobrança existente sem criar outra...");
            zyxPixRetry(qr, status, size, plan, 1);
        });
    }

    // Prefers a QR built from a valid PIX EMV code; falls back to a bank-verified data-URI image.
    private Bitmap zyxPixmap(JSONObject data, int size) {
        // Both candidate payloads are trimmed, so surrounding whitespace in the response does not
        // fail the checks below.
        String pix = data.optString("pix", "").trim();
        String qr = data.optString("qr", "").trim();
        // The text code is used only if it has at least 60 characters, begins with the expected
        // prefix and carries the PIX domain identifier, ignoring case. Otherwise no QR is built
        // from it.
        boolean valid = pix.length() >= 60
                && pix.startsWith("000201")
                && pix.toUpperCase(Locale.ROOT).contains("BR.GOV.BCB.PIX");
        Bitmap result = valid ? PaymentQr.generate(pix, size) : null;
        // The server's prebuilt image is the fallback. It is used only when no QR could be built
        // from the code, the server marks it bank-verified, and it is a PNG or JPEG data URI.
        if (result == null
                && data.optBoolean("qr_bank_verified", false)
                && (qr.startsWith("data:image/png;base64,") || qr.startsWith("data:image/jpeg;base64,"))) {
            try {
                // Decodes everything after the first comma of the data URI as Base64.
                byte[] image = Base64.decode(
                        qr.substring(qr.indexOf(',') + 1),
                        Base64.DEFAULT
                );
                // Images of 100 bytes or less, or of 1 MiB or more, are not decoded. A decode
                // failure leaves the result null.
                if (image.length > 100 && image.length < 1048576) {
                    result = BitmapFactory.decodeByteArray(image, 0, image.length);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    private void zyxRenderCharge(ImageView qr, TextView status, int size, JSONObject data, boolean autoCheck) {
        // The plan is re-read from the current selection, so a charge for an older plan fails the
        // checks below.
        String plan = selectedLicensePlan;
        if (!zyxPixScreenValid(plan, qr)) return;

        // The response must name the same plan. If it does not, the QR is cleared and nothing can
        // be paid from this screen.
        if (!plan.equals(data.optString("plan", ""))) {
            qr.setImageDrawable(null);
            status.setText("Plano incorreto no servidor. Nenhum PIX exibido por segurança.");
            return;
        }
        // Checked before the amount. A charge the server reports as already paid goes straight to
        // verifyPayment, which activates M3U mode, whatever its amount.
        if (data.optBoolean("paid", false)) {
            qr.setImageDrawable(null);
            status.setText("Licença já ativa no servidor: liberando acesso, sem cobrar novamente.");
            verifyPayment();
            return;
        }
        // Exact match in cents. For example, with the annual price at 1990, a response carrying
        // 1999 clears the QR and shows the mismatch message.
        int expected = zyxExpected(plan);
        int actual = data.optInt("amount_cents", -1);
        if (actual != expected) {
            qr.setImageDrawable(null);
            status.setText("Valor PIX divergente do plano. Nenhum QR exibido por segurança.");
            return;
        }

        // An image is shown only after the plan and amount checks passed. If both sources fail, a
        // QR already on screen is kept and only the status text changes.
        Bitmap image = zyxPixmap(data, size);
        if (image != null) {
            qr.setImageBitmap(image);
            String code = data.optString("pix", "").trim();
            // Tapping the QR copies the text code, but only when the code passes the same prefix
            // and identifier checks. An image-only charge copies nothing.
            qr.setOnClickListener(v -> {
                if (code.startsWith("000201")
                        && code.toUpperCase(Locale.ROOT).contains("BR.GOV.BCB.PIX")) {
                    ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (manager != null) manager.setPrimaryClip(ClipData.newPlainText("PIX ZYX PLAYER", code));
                    Toast.makeText(this, "PIX copia e cola copiado", Toast.LENGTH_SHORT).show();
                }
            });
            status.setText("lifetime".equals(plan)
                    ? "PIX PAGGONE • " + zyxMoney(zyxLifetimeCents) + " • VITALÍCIO — confira no banco antes de pagar."
                    : "PIX PAGGONE • " + zyxMoney(zyxAnnualCents) + " • ANUAL — confira no banco antes de pagar.");
        } else if (qr.getDrawable() == null) {
            status.setText(data.optString("message", "Aguardando QR PIX bancário do Paggone..."));
        }

        // Only the first render starts polling. Renders that come from a poll pass false, so a
        // single chain of polls runs per QR.
        if (autoCheck) zyxPixRetry(qr, status, size, plan, 1);
    }

    // Polls the charge status: every 3 s for the first 12 attempts, then every 8 s, up to 90 attempts.
    private void zyxPixRetry(ImageView qr, TextView status, int size, String plan, int attempt) {
        // Stops after attempt 90. Attempts 1 to 12 wait 3 s each (36 s) and attempts 13 to 90 wait
        // 8 s each (624 s), about 11 minutes in total.
        if (attempt > 90) return;
        long delay = attempt <= 12 ? 3000L : 8000L;
        m3uHandler.postDelayed(() -> {
            // Checked again after the delay, so no request is made for a QR the user has left.
            if (!zyxPixScreenValid(plan, qr)) return;
            // Queries the existing charge for the captured plan; this call does not request a new
            // charge.
            submit(() -> api.zyxCheckoutStatus(device.virtualMac(), plan), data -> {
                if (!zyxPixScreenValid(plan, qr)) return;
                // Status responses may carry new prices, and they are applied before the amount
                // comparison below.
                zyxUpdateSitePrices(data);
                // A paid charge is rendered once more so zyxRenderCharge can run verifyPayment,
                // and the polling ends.
                if (data.optBoolean("paid", false)) {
                    zyxRenderCharge(qr, status, size, data, false);
                    return;
                }
                int expected = zyxExpected(plan);
                // A charge with matching plan and amount is re-rendered only when an image can now
                // be built. Otherwise a waiting message is shown while no QR is on screen, and
                // polling continues.
                if (plan.equals(data.optString("plan", ""))
                        && expected == data.optInt("amount_cents", -1)) {
                    if (zyxPixmap(data, size) != null) zyxRenderCharge(qr, status, size, data, false);
                    else if (qr.getDrawable() == null) {
                        status.setText("Aguardando QR PIX bancário do Paggone... A cobrança está sendo consultada automaticamente.");
                    }
                } else if (data.has("amount_cents") && data.optInt("amount_cents", -1) > 0) {
                    zyxRenderCharge(qr, status, size, data, false);
                    return;
                }
                if (attempt < 90) zyxPixRetry(qr, status, size, plan, attempt + 1);
            }, ignored -> {
                if (!zyxPixScreenValid(plan, qr)) return;
                if (qr.getDrawable() == null) {
                    status.setText("Aguardando o QR bancário; conexão temporariamente indisponível. Tentando novamente...");
                }
                if (attempt < 90) zyxPixRetry(qr, status, size, plan, attempt + 1);
            });
        }, delay);
    }

    private void openActivationUrl() {
        String url = paymentUrl();
        try {
            // Opens the activation link in whatever app handles web links. If no activity can
            // handle it, the link is copied to the clipboard instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            copyText("Site de ativação", url);
        }
    }

    private boolean m3uAccessActive(JSONObject data) {
        // A null response counts as no access.
        if (data == null) return false;
        // Any one of these flags set to true denies access, whatever other fields say.
        for (String key : new String[]{"payment_required", "license_expired", "trial_expired", "expired"}) {
            if (data.optBoolean(key, false)) return false;
        }
        String status = ApiClient.field(data, "license_status", "activation_status", "subscription_status");
        // Status values that deny access, compared ignoring case. An empty or unknown status does
        // not deny on its own.
        if (status.equalsIgnoreCase("expired")
                || status.equalsIgnoreCase("pending_payment")
                || status.equalsIgnoreCase("payment_required")
                || status.equalsIgnoreCase("inactive")) return false;
        // A nested license object can deny access too, through its own flags or its own status.
        JSONObject license = data.optJSONObject("license");
        if (license != null) {
            if (license.optBoolean("expired", false) || license.optBoolean("payment_required", false)) return false;
            String nestedStatus = ApiClient.field(license, "status");
            if (nestedStatus.equalsIgnoreCase("expired") || nestedStatus.equalsIgnoreCase("pending_payment")) return false;
        }
        // Nothing denied access, but the root active flag must still be true. For example, an
        // empty object gives false, and active:true with license_status EXPIRED also gives false.
        return data.optBoolean("active", false);
    }

    private void showExpired() {
        /* Entrando na tela pela primeira vez, sempre inicia no plano ANUAL. */
        if (!"expired".equals(pageId)) selectedLicensePlan = "annual";
        // Returns after Tv.expired builds the stage. The rest of the method is the non-TV layout.
        if (tvMode()) { tv.expired(); return; }

        startScreen("expired", "Ativação da licença");
        sectionTitle("ATIVE SEU ZYX PLAYER");
        line("Licença pendente ou vencida. MAC e M3U continuam salvos.", Ui.MUTED, 18, false);
        line("Escolha o plano para atualizar o QR Code:", Ui.WHITE, 18, true);

        fullButton("ANUAL  •  " + zyxMoney(zyxAnnualCents)
                + ("annual".equals(selectedLicensePlan) ? "  ✓" : ""),
                "annual".equals(selectedLicensePlan),
                () -> chooseLicensePlan("annual"));
        fullButton("VITALÍCIO  •  " + zyxMoney(zyxLifetimeCents)
                + ("lifetime".equals(selectedLicensePlan) ? "  ✓" : ""),
                "lifetime".equals(selectedLicensePlan),
                () -> chooseLicensePlan("lifetime"));

        line("QR do plano: " + licensePlanLabel(), Ui.WHITE, 18, true);
        ImageView qr = new ImageView(this);
        qr.setBackgroundColor(Color.WHITE); qr.setPadding(9,9,9,9); qr.setScaleType(ImageView.ScaleType.FIT_CENTER);

        /* O PIX e gerado depois que a tela termina o layout. */
        TextView pixStatus = Ui.text(this,"Preparando PIX Paggone...",15,Ui.MUTED,false);
        page.addView(pixStatus,Ui.lp(this,-1,-2,8));
        page.addView(qr,Ui.lp(this,360,360,10));
        // Posted so the QR request starts after the view has been added and laid out.
        qr.post(()->zyxShowPix(qr,pixStatus,360));
        line("QR somente de cobrança Paggone validada pelo servidor.", Ui.MUTED,15,false);

        deviceCard();
        TextView site = Ui.text(this,ZyxServerRoute.base(),18,Ui.RED,true);
        site.setClickable(true); site.setFocusable(true); site.setOnClickListener(v -> openActivationUrl());
        page.addView(site,Ui.lp(this,-1,-2,8));

        fullButton("VERIFICAR PAGAMENTO", true, this::verifyPayment);
        fullButton("ABRIR SITE", false, this::openActivationUrl);
        fullButton("TROCAR TIPO DE ACESSO", false, () -> { device.clearMode(); showSetup(); });
    }

    private void verifyPayment() {
        // Can be reached from a UI callback before onCreate finished setting up the store; it
        // returns in that case.
        if (device == null) return;
        // The status query lets the server see the charge again before registering; its result and
        // errors are ignored. Only the register response decides whether access is now active.
        fetch(() -> { try { api.zyxCheckoutStatus(device.virtualMac(), selectedLicensePlan); } catch (Exception ignored) {} return api.register("m3u"); }, r -> {
            applyMeta(r);
            // On success the playlist fingerprint is reset, so the first list read after
            // activation becomes the baseline and is not announced as a list change.
            if (m3uAccessActive(r)) { device.mode("m3u"); m3uPlaylistFingerprintReady = false; showHome(); notice("Pagamento reconhecido e acesso liberado pelo servidor."); }
            else if ("expired".equals(pageId)) notice("Ainda aguardando a confirmação da ativação no site.");
        });
    }

    private TextView copyLabel(FrameLayout parent, String caption, String value, int x, int y, int w, int h, int size, int color) {
        // Clicking the label copies the value under the given caption, and it can take focus so a
        // remote can reach it.
        TextView t = tv.label(parent, value, x, y, w, h, size, color, true);
        t.setFocusable(true); t.setClickable(true); t.setOnClickListener(v -> copyText(caption, value));
        return t;
    }

    private void scheduleM3uSync() {
        // Removes any pending run first, so repeated calls never leave two polls queued.
        m3uHandler.removeCallbacks(m3uSync);
        // Returns after the removal, so leaving the foreground also cancels the poll.
        if (!m3uForeground || device == null) return;

        // Nas telas M3U e de licenca expirada a consulta acontece a cada 12s;
        // nas demais, a cada 60s.
        boolean apiM3uExpiredMode = "m3u".equals(pageId) || "expired".equals(pageId);

        // For example, on the M3U screen the next check runs in 12 s; on home it runs in 60 s.
        long delay = apiM3uExpiredMode ? 12_000L : 60_000L;

        m3uHandler.postDelayed(m3uSync, delay);
    }

    @Override protected void onResume() {
        super.onResume();
        // Restarts the live preview if the live screen is still up.
        if (tv != null) tv.resumeLivePreview();
        // Redraws the season episodes, so watch progress saved while PlayerActivity was open
        // appears on return.
        if (tv != null && "series".equals(pageId)) tv.refreshEnrichedEpisodes();
        if (tv != null && "catalog".equals(pageId) && tv.tvCatalogAdapter != null) {
            // Rebinds the catalog grid so progress bars and favorite stars reflect what changed
            // while away.
            tv.tvCatalogAdapter.notifyDataSetChanged();
        }
        // Set before posting, because the poll and the reconnect task both return early when it is
        // false.
        m3uForeground = true;
        m3uHandler.removeCallbacks(m3uSync);
        // The first check after returning runs in 1.5 s rather than a full interval.
        m3uHandler.postDelayed(m3uSync, 1_500L);
        /* Na tela offline, tenta reconectar logo apos voltar ao app. */
        if ("offline".equals(pageId)) {
            // Replaces any longer backoff delay with a 1 s reconnect when the app returns to the
            // offline screen.
            m3uHandler.removeCallbacks(zyxRetryTask);
            m3uHandler.postDelayed(zyxRetryTask, 1000L);
        }
    }

    @Override protected void onPause() {
        // Cleared before the handlers are emptied, so a task that runs regardless returns early.
        m3uForeground = false;
        m3uHandler.removeCallbacks(m3uSync);
        m3uHandler.removeCallbacks(zyxRetryTask);
        // Pauses the live preview without releasing it, so onResume can continue the same channel.
        tv.pauseLivePreview();
        super.onPause();
    }

    private void checkM3uAutomatically() {
        // Skips when a check is already running, the app is in the background or the device store
        // is not yet created.
        if (m3uChecking || !m3uForeground || device == null) return;
        // Only relevant on the M3U screen or in M3U mode; partner users are never checked here.
        if (!"m3u".equals(pageId) && !"m3u".equals(device.mode())) return;

        // Nas telas M3U/expirada consulta tambem o checkout e, se a licenca
        // ja estiver ativa, baixa a lista M3U junto.
        boolean awaitingCheckout = "m3u".equals(pageId) || "expired".equals(pageId);

        // Set on the main thread before the background work starts and cleared on the main thread
        // in the callback, so checks never overlap.
        m3uChecking = true;
        work.execute(() -> {
            JSONObject status = null;
            JSONObject lists = null;
            try {
                // The checkout status is queried only on the checkout screens. Its result and
                // errors are ignored; the register response below is what decides.
                if (awaitingCheckout) {
                    try {
                        api.zyxCheckoutStatus(device.virtualMac(), selectedLicensePlan);
                    } catch (Exception ignored) {
                    }
                }
                status = api.register("m3u");
                // The lists are fetched only when the device is already in M3U mode or the
                // register response just showed an active license on a checkout screen.
                boolean activeNow = "m3u".equals(device.mode()) || (awaitingCheckout && m3uAccessActive(status));
                if (activeNow) lists = api.playlists();
            } catch (Exception ignored) {
            }
            final JSONObject finalStatus = status, finalLists = lists;
            runOnUiThread(() -> {
            // Cleared first, so every early return below still allows the next check.
            m3uChecking = false;
            if (!m3uForeground || isFinishing() || finalStatus == null) return;
            // The mode or screen may have changed during the request; in that case the result is
            // ignored.
            if (!"m3u".equals(device.mode()) && !"m3u".equals(pageId)) return;
            applyMeta(finalStatus);
            // A checkout that has just been paid switches to M3U mode, seeds the fingerprint with
            // the fetched lists, opens home and restarts the poll at the home interval.
            if (awaitingCheckout && m3uAccessActive(finalStatus)) {
                device.mode("m3u");
                m3uPlaylistFingerprintReady = false;
                if (finalLists != null) rememberM3uLists(finalLists);
                showHome();
                notice("Acesso confirmado pelo servidor. Conteúdo atualizado.");
                scheduleM3uSync();
                return;
            }
            if (!"m3u".equals(device.mode())) return;
            // In M3U mode with an inactive license, the expired screen is shown once; later checks
            // see pageId expired and do not rebuild it.
            if (!m3uAccessActive(finalStatus)) {
                if (!"expired".equals(pageId)) showExpired();
                return;
            }
            // The license became active while the expired screen was shown, so home is opened.
            if ("expired".equals(pageId)) { showHome(); return; }
            // Only a changed playlist summary goes further. The first read after a reset just
            // records the baseline.
            if (finalLists == null || !rememberM3uLists(finalLists)) return;
            /* A lista mudou: redesenha a tela atual. */
            if ("catalog".equals(pageId)) {
                // Same reset as openCatalog for the current category. The bumped session makes
                // page responses still in flight for the old list be ignored.
                catalogOffset = 0; catalogTotal = -1; catalogSession++;
                catalogItems.clear(); catalogSeenKeys.clear();
                catalogLoading = false; catalogHasMore = true;
                redrawCatalog("Lista atualizada. Carregando catálogo...");
                loadMore();
            } else if ("home".equals(pageId)) {
                showHome();
            } else if ("lists".equals(pageId)) {
                showPlaylists();
            }
            notice("Sua lista M3U foi atualizada pelo site.");
            });
        });
    }

    private boolean rememberM3uLists(JSONObject result) {
        // Prefers a root items array and otherwise asks extractM3uLists for one of its known array
        // keys.
        JSONArray items = result.optJSONArray("items");
        if (items == null) items = extractM3uLists(result);
        if (items == null) return false;
        // The summary is the selected playlist id followed, for each list, by its id, name,
        // selected flag and date joined with separators. A rename, switch, update or deletion
        // therefore changes the string.
        StringBuilder fp = new StringBuilder();
        fp.append(ApiClient.field(result, "selected_playlist_id", "active_playlist_id", "playlist_id"));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            fp.append('|').append(ApiClient.field(item, "id", "playlist_id"));
            fp.append(':').append(ApiClient.field(item, "name", "title", "playlist_name"));
            fp.append(':').append(ApiClient.field(item, "selected", "active", "is_active"));
            fp.append(':').append(ApiClient.field(item, "updated_at", "expires_at", "exp_date", "valid_until"));
        }
        String next = fp.toString();
        // The first summary only becomes the reference and reports no change, so a fresh start or
        // mode switch does not announce an update.
        if (!m3uPlaylistFingerprintReady) {
            m3uPlaylistFingerprintReady = true;
            m3uPlaylistFingerprint = next;
            return false; // primeira leitura apenas estabelece referencia
        }
        if (next.equals(m3uPlaylistFingerprint)) return false;
        m3uPlaylistFingerprint = next;
        return true;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        /* Checagem de atualizacao 5s depois de abrir. */
        new Handler(Looper.getMainLooper()).postDelayed(() -> ZyxAutoUpdater.check(this), 5000L);
        /* Forca horizontal. */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Created before ApiClient, which receives the store. onCreate's remaining steps also
        // depend on it.
        device = new DeviceStore(this);
        partnerExpiry = device.partnerExpiry();
        api = new ApiClient(device);
        images = new ImageFetcher();

        /* Persistencia local da sessao do parceiro. */
        zyxSession = new ZyxSessionStore(this);

        // A loading screen is up before the first network call, since the startup result arrives
        // asynchronously.
        showSplash();

        zyxStart();
    }

    interface JsonReady { void result(JSONObject value); }

    interface ErrorReady { void error(String message); }

    private void submit(Callable<JSONObject> task, JsonReady ready, ErrorReady fail) {
        work.execute(() -> {
            // Result and error are delivered on the main thread and only while the activity is not
            // finishing.
            try { JSONObject r = task.call(); runOnUiThread(() -> { if (!isFinishing()) ready.result(r); }); }
            catch (Exception e) {
                // Exceptions without a message are reported with a generic connection-failure
                // text.
                String message = e.getMessage() == null ? "Falha de conexão" : e.getMessage();
                runOnUiThread(() -> { if (!isFinishing()) fail.error(message); });
            }
        });
    }

    /**
     * Same as submit, but errors are shown as a long toast.
     */
    private void fetch(Callable<JSONObject> task, JsonReady ready) { submit(task, ready, this::notice); }

    private void notice(String msg) { Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); }

    interface ZyxFailure { void error(Exception error); }

    private static String zyxReason(Exception e) {
        String message = e == null ? null : e.getMessage();
        // Null or blank messages become a generic connection-failure text; everything else is
        // trimmed.
        if (message == null || message.trim().isEmpty()) return "Falha de conexão";
        return message.trim();
    }

    /** Erros que nao sao respostas do servidor contam como temporarios. */
    private static boolean zyxTemporary(Exception e) {
        // A server answer decides for itself whether it is temporary. Any other exception, such as
        // an I/O or JSON error, counts as temporary.
        if (e instanceof ApiClient.ServerAnswer) {
            return ((ApiClient.ServerAnswer) e).temporary();
        }
        return true;
    }

    private void zyxCall(Callable<JSONObject> task,
                         JsonReady ready,
                         ZyxFailure fail) {
        // Like submit, but it hands the exception itself to the failure callback, so zyxTemporary
        // can tell server answers from network errors.
        work.execute(() -> {
            try {
                JSONObject value = task.call();
                runOnUiThread(() -> { if (!isFinishing()) ready.result(value); });
            } catch (Exception e) {
                runOnUiThread(() -> { if (!isFinishing()) fail.error(e); });
            }
        });
    }

    /*  FLUXO DE ABERTURA:
        1) resolve a rota do servidor; 2) registra no modo salvo;
        3) monta a tela conforme o modo e o estado da licenca;
        4) parceiro com sessao local salva reconecta sozinho;
        5) sem modo salvo: continua para tipo de acesso.        */
    private void zyxStart() {
        // This prevents overlapping starts. Every success and failure callback clears
        // zyxStarting, and so does the partner restore chain.
        if (zyxStarting || device == null) return;
        zyxStarting = true;
        // A pending backoff retry is cancelled, so a manual retry and the scheduled one do not
        // both start.
        m3uHandler.removeCallbacks(zyxRetryTask);
        // The mode is captured before the request, so both callbacks route by the mode the
        // registration was made for.
        final String mode = device.mode();
        // The server base is resolved first, on the same worker task, because registration goes to
        // the resolved route.
        zyxCall(() -> { api.resolveBase(); return api.register(mode); }, status -> {
            zyxStarting = false;
            // A successful registration resets the backoff, so the next outage starts again at 10
            // s.
            zyxFails = 0;
            applyMeta(status);
            if ("m3u".equals(mode)) {
                // M3U mode: an active license opens home, anything else opens the expired checkout
                // screen.
                if (m3uAccessActive(status)) { showHome(); } else { showExpired(); }
                return;
            }
            if ("partner".equals(mode)) {
                // Partner mode: server proof opens home. Without proof, saved credentials are used
                // to log in again, and with none the login form is shown.
                if (partnerSessionApproved(status)) { showHome(); }
                else if (zyxSession.hasPartner()) { zyxRestorePartner(); }
                else { showPartnerLogin(); }
                return;
            }
            // No saved mode yet, so the access-type choice is shown.
            showSetup();
        }, e -> {
            zyxStarting = false;
            // A saved mode plus a temporary error goes to the offline screen. With no saved mode
            // the user cannot be routed anyway, so setup is shown.
            if (!mode.isEmpty() && zyxTemporary(e)) { zyxOffline(zyxReason(e)); return; }
            // A definite server error in partner mode still tries the saved credentials before
            // falling back to the login form.
            if ("partner".equals(mode) && zyxSession.hasPartner()) {
                zyxRestorePartner(); /* rede falhou mas sessao local existe */
            }
            else { showSetup(); notice("Servidor: " + zyxReason(e)); }
        });
    }

    /** Reconecta o parceiro usando as credenciais salvas localmente. */
    private void zyxRestorePartner() {
        final String code = zyxSession.code();
        final String user = zyxSession.user();
        final String password = zyxSession.password();
        // All three saved values are required; any empty one leads straight to the login form.
        if (code.isEmpty() || user.isEmpty() || password.isEmpty()) {
            showPartnerLogin();
            return;
        }
        // Set again because this chain may start from a zyxStart callback that has already cleared
        // it.
        zyxStarting = true;
        zyxCall(() -> api.partnerLogin(code, user, password), result -> {
            applyMeta(result);
            // partnerLoginApproved also accepts a root active flag, which the session check does
            // not.
            if (partnerLoginApproved(result)) {
                zyxStarting = false;
                zyxPartnerReady();
                return;
            }
            // An explicit denial shows the login form with the server's reason, and no second
            // check is made.
            if (partnerDeniedExplicit(result)) {
                zyxStarting = false;
                showPartnerLogin(); partnerDenied(result);
                return;
            }
            /* Resposta ambigua: confirma uma vez pela rota de registro. */
            zyxCall(() -> api.register("partner"), verify -> {
                zyxStarting = false;
                if (partnerSessionApproved(verify)) {
                    applyMeta(verify);
                    zyxPartnerReady();
                } else {
                    // The denial dialog reads its text from the login response, not from the
                    // registration response.
                    showPartnerLogin(); partnerDenied(result);
                }
            }, e -> {
                zyxStarting = false;
                // A temporary failure of the confirming registration goes to the offline screen,
                // so the saved credentials are kept for the next try.
                if (zyxTemporary(e)) { zyxOffline(zyxReason(e)); }
                else { showPartnerLogin(); partnerDenied(result); }
            });
        }, e -> {
            zyxStarting = false;
            if (zyxTemporary(e)) { zyxOffline(zyxReason(e)); }
            else { showPartnerLogin(); partnerFailure(zyxReason(e)); }
        });
    }

    private void zyxPartnerReady() {
        // The mode is saved before home is drawn, so home reads partner mode.
        device.mode("partner");
        showHome();
        /* Revalida em segundo plano; falhas sao ignoradas. */
        submit(() -> api.register("partner"), status -> {
            // The revalidation only applies metadata when the server proves the session; on
            // failure it does nothing and leaves home as it is.
            if (partnerSessionApproved(status)) applyMeta(status);
        }, message -> {});
    }

    /** Mostra a tela offline e agenda nova tentativa com espera crescente. */
    private void zyxOffline(String reason) {
        // The offline screen is built only when not already shown, so repeated failures just
        // reschedule without redrawing.
        if (!"offline".equals(pageId)) {
            if (tvMode()) tv.offline(reason);
            else {
                startScreen("offline", "Sem conexão com o servidor");
                sectionTitle("SEM CONEXÃO COM O SERVIDOR");
                line("Seu acesso continua salvo neste aparelho. Assim que a internet voltar, o ZYX PLAYER entra sozinho.", Ui.MUTED, 16, false);
                line("Tentando reconectar automaticamente...", Ui.WHITE, 16, true);
                fullButton("TENTAR NOVAMENTE", true, this::zyxRetryNow);
                fullButton("SAIR", false, this::finish);
            }
        }
        // The delay doubles from 10 s and is capped at 60 s. zyxFails 0, 1, 2 and 3 or more give
        // 10 s, 20 s, 40 s and 60 s; the uncapped value at 3 would be 80 s.
        long delay = Math.min(60_000L, 10_000L << Math.min(zyxFails, 3));
        // Incremented after the delay is computed, so the first retry waits 10 s.
        zyxFails++;
        m3uHandler.removeCallbacks(zyxRetryTask);
        m3uHandler.postDelayed(zyxRetryTask, delay);
    }

    private void zyxRetryNow() {
        notice("Conectando ao servidor...");
        // Starts the sequence directly. zyxStart itself returns early when a start is already in
        // progress.
        zyxStart();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the stage scale, because the 1920x1080 layout is scaled to the current
        // display size.
        super.onConfigurationChanged(newConfig); tv.rescale();
    }

    @Override public void onDestroy() {
        // Cleared first, so any runnable that still fires returns early.
        m3uForeground = false;
        m3uHandler.removeCallbacks(m3uSync);
        m3uHandler.removeCallbacks(zyxRetryTask);
        // Releases the preview player and drops its view references.
        tv.releaseLivePreview();
        // Empties the Tv handler, which also carries the preview, zap, hide-info and EPG delays.
        tv.epgHandler.removeCallbacksAndMessages(null);
        // Interrupts running background tasks; their callbacks check isFinishing before touching
        // views.
        work.shutdownNow();
        images.shutdown();
        super.onDestroy();
    }

    private Integer zyxParseColor(Object v) {
        // Accepts any JSON value; a missing value or JSON null gives no color.
        if (v == null || v == JSONObject.NULL) return null;
        String s = String.valueOf(v).trim();
        // Normalises common spellings to #RRGGBB or #AARRGGBB. For example, "ff0000" becomes
        // "#ff0000", "#f0a" becomes "#ff00aa" and "0x80ff0000" becomes "#80ff0000".
        if (s.matches("(?i)^[0-9a-f]{6}$")) s = "#" + s;
        if (s.matches("(?i)^#[0-9a-f]{3}$"))
            s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
        // A 0x form with 7 hex digits passes this test but fails the final pattern, so it is
        // rejected.
        if (s.matches("(?i)^0x[0-9a-f]{6,8}$")) s = "#" + s.substring(2);
        /* Aceita somente #RRGGBB ou #AARRGGBB. */
        if (!s.matches("(?i)^#[0-9a-f]{6}$|^#[0-9a-f]{8}$")) return null;
        try {
            // The final pattern has already restricted the input, so the catch only guards against
            // parser edge cases. For example, "red" and a plain integer such as 16711680 never
            // reach this line and give null.
            return Color.parseColor(s);
        } catch (IllegalArgumentException e) { return null; }
    }

    /** Devolve a primeira cor valida entre os nomes de campo informados. */
    private Integer zyxReadColor(JSONObject o, String... names) {
        // Names are tried in order; a present but invalid value does not stop the search.
        if (o == null) return null;
        for (String name : names) {
            if (o.has(name)) {
                Integer c = zyxParseColor(o.opt(name));
                if (c != null) return c;
            }
        }
        return null;
    }

    /* Procura as cores na resposta e nos containers aninhados onde a API pode
       guardar as cores: data, partner, partner_info, brand, theme, settings, etc. */
    private void zyxCapturePalette(JSONObject root) {
        if (root == null) return;
        try {
            // Breadth-first list of objects to scan for colors: the response first, then nested
            // containers as they are found.
            ArrayList<JSONObject> candidates = new ArrayList<>();
            candidates.add(root);
            /* Cada item varre a proxima camada da arvore JSON, com limite de itens. */
            String[] containers = new String[]{"data", "partner", "partner_info", "user_info", "brand", "branding", "app_theme", "appearance", "settings", "style", "theme", "palette", "colors", "colour", "cores", "theme_colors", "theme_palette", "roku_theme", "app_colors", "ui_colors", "identity", "color_scheme", "customization"};
            // The list grows while it is being read. At most the first 60 objects are expanded and
            // the list is capped at 64 entries, which bounds deeply or oddly nested responses.
            for (int i = 0; i < candidates.size() && i < 60; i++) {
                JSONObject parent = candidates.get(i);
                for (String container : containers) {
                    Object value = parent.opt(container);
                    JSONObject child = null;
                    if (value instanceof JSONObject) child = (JSONObject) value;
                    else if (value instanceof String && ((String) value).trim().startsWith("{")) {
                                                try { child = new JSONObject((String) value); } catch (Exception ignored) {}
                                            }
                    if (child != null && !candidates.contains(child) && candidates.size() < 64) candidates.add(child);
                }
            }

            Integer primary = null, background = null, highlight = null, cards = null, text = null;
            // Every candidate is read and a later hit replaces an earlier one. Nested containers
            // come after their parent, so, for example, a primary in data.theme overrides a
            // primary at the root.
            for (JSONObject candidate: candidates) {
                /* principal */
                Integer v = zyxReadColor(candidate, "primary", "primary_color", "color_primary", "cor_principal", "principal", "main_color", "main", "brand_primary", "primaryColor", "mainColor", "theme_primary", "colorPrincipal");
                if (v != null) primary = v;
                /* fundo */
                v = zyxReadColor(candidate, "background", "background_color", "color_background", "bg_color", "bg", "fundo", "cor_fundo", "backgroundColor", "bgColor", "theme_background", "colorFundo");
                if (v != null) background = v;
                /* destaque */
                v = zyxReadColor(candidate, "highlight", "highlight_color", "color_highlight", "accent", "accent_color", "focus", "focus_color", "destaque", "cor_destaque", "accentColor", "highlightColor", "theme_accent", "colorDestaque");
                if (v != null) highlight = v;
                /* cartoes */
                v = zyxReadColor(candidate, "cards", "card", "cards_color", "card_color", "color_cards", "tile_color", "tile", "cor_cards", "cartoes", "cardsColor", "cardColor", "theme_cards", "colorCards");
                if (v != null) cards = v;
                /* texto */
                v = zyxReadColor(candidate, "text", "text_color", "color_text", "font_color", "foreground", "texto", "cor_texto", "textColor", "fontColor", "theme_text", "colorTexto");
                if (v != null) text = v;
            }
            // No valid color anywhere keeps the previous palette unchanged.
            if (primary == null && background == null && highlight == null && cards == null && text == null) return;
            // Otherwise all five roles are replaced together. A role the response does not provide
            // becomes null even if an earlier response had set it.
            zyxPrimary = primary;
            zyxBackground = background;
            zyxHighlight = highlight;
            zyxCards = cards;
            zyxText = text;
                        Log.i("ZYX_THEME", "Cores do parceiro: principal=" + (primary != null)
                                + " fundo=" + (background != null)
                                + " destaque=" + (highlight != null)
                                + " cards=" + (cards != null)
                                + " texto=" + (text != null));
        } catch (Exception ignored) { Log.w("ZYX_THEME", "Paleta nao encontrada/valida; preservando tema existente"); }
    }

    private void zyxClearPalette() {
        // Resets all roles to the built-in look; the partner login screen calls this so a previous
        // partner's colors do not carry over.
        zyxPrimary = null;
        zyxBackground = null;
        zyxHighlight = null;
        zyxCards = null;
        zyxText = null;
    }

    /**
     * Converts dp to pixels with rounding and a minimum of 1. For example, 3dp at density 2.75
     * gives 8.25 + 0.5, truncated to 8.
     */
    private int zyxPx(float dp) { return Math.max(1, (int) (dp * getResources().getDisplayMetrics().density + 0.5f)); }

    private boolean zyxHasText(View v, String text) {
        if (v instanceof TextView) {
            CharSequence value = ((TextView) v).getText();
            // Whole-text match after trimming, ignoring case. "CONTA" therefore does not match a
            // view showing "MINHA CONTA".
            return value != null && text.equalsIgnoreCase(value.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) if (zyxHasText(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Depth-first search that returns the first text view with exactly that text.
     */
    private View zyxFindText(View v, String text) {
        if (v instanceof TextView) {
            CharSequence value = ((TextView) v).getText();
            if (value != null && text.equalsIgnoreCase(value.toString().trim())) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = zyxFindText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View zyxTile(View label, View root, int width) {
        // No label found means no tile.
        if (label == null) return null;
        View selected = null;
        // Tiles wider than two thirds of the screen are skipped. For example, on a 1920-pixel-wide
        // screen the limit is 1267px, so full-width rows are not mistaken for tiles.
        int maxWidth = (int) (width * 0.66f);
        View current = label;
        // Climbs at most 8 ancestors and stops at the root.
        for (int depth = 0; depth < 8 && current != null && current != root; depth++) {
            if (current instanceof ViewGroup
                    && current.getWidth() >= zyxPx(90)
                    && current.getWidth() <= maxWidth
                    && current.getHeight() >= zyxPx(62)) {
                int labels = 0;
                String[] all = {"AO VIVO", "FILMES", "SÉRIES", "CONTA", "ATUALIZAR", "MINHA CONTA", "ATUALIZAR CONTEÚDO"};
                for (String item : all) if (zyxHasText(current, item)) labels++;
                // A candidate must contain exactly one menu label. selected keeps being
                // overwritten, so the outermost qualifying ancestor wins.
                if (labels == 1) selected = current;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return selected;
    }

    private void zyxPaintText(View v, int color) {
        // Recolors every text view under the tile.
        if (v instanceof TextView) ((TextView) v).setTextColor(color);
        if (v instanceof ImageView) {
            ImageView image = (ImageView) v;
            Drawable drawable = image.getDrawable();
            // Image views are tinted only for non-bitmap drawables no larger than 190dp, so icons
            // take the text color while photos and nine-patch art keep their own colors.
            if (drawable != null
                    && !(drawable instanceof BitmapDrawable)
                    && !(drawable instanceof NinePatchDrawable)
                    && image.getWidth() <= zyxPx(190)
                    && image.getHeight() <= zyxPx(190)) image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) zyxPaintText(group.getChildAt(i), color);
        }
    }

    private void zyxPaintInner(View v, int color, boolean root) {
        if (v == null) return;
        // The tile itself is skipped; its outline is set by the caller.
        if (!root) {
            Drawable background = v.getBackground();
            if (background != null) {
                boolean image = false;
                if (v instanceof ImageView) {
                    Drawable drawable = ((ImageView) v).getDrawable();
                    image = drawable instanceof BitmapDrawable || drawable instanceof VectorDrawable || drawable instanceof NinePatchDrawable;
                }
                // Backgrounds of inner views become the flat card color, except image views
                // showing a bitmap, vector or nine-patch picture.
                if (!image) {
                    int left = v.getPaddingLeft(), top = v.getPaddingTop(), right = v.getPaddingRight(), bottom = v.getPaddingBottom();
                    v.setBackgroundColor(color);
                    // Padding is saved and put back after the background change, so the inner
                    // layout stays where it was.
                    v.setPadding(left, top, right, bottom);
                }
            }
            if (v instanceof ImageView) {
                ImageView image = (ImageView) v;
                Drawable drawable = image.getDrawable();
                // Color and gradient drawables shown inside image views are also replaced by the
                // card color.
                if (drawable instanceof GradientDrawable || drawable instanceof ColorDrawable) image.setImageDrawable(new ColorDrawable(color));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) zyxPaintInner(group.getChildAt(i), color, false);
        }
    }

    private void zyxPaintTile(View tile, String kind) {
        if (tile == null) return;
        // Picks the theme photo URL for the tile kind; account and refresh tiles have none.
        String image = "live".equals(kind) ? themeLive : "movie".equals(kind) ? themeMovie : "series".equals(kind) ? themeSeries : "";
        // A tile with a theme photo keeps its background and only gets the text color below.
        boolean blocked = image != null && !image.trim().isEmpty();
        if (zyxCards != null && !blocked) {
            int l = tile.getPaddingLeft(), t = tile.getPaddingTop(), r = tile.getPaddingRight(), b = tile.getPaddingBottom();
            // Outline color: when focused, highlight, then primary, then cards; otherwise primary,
            // then cards. The outline is 3dp when focused and 1dp otherwise.
            int stroke = tile.isFocused() || tile.hasFocus() ? (zyxHighlight != null ? zyxHighlight : zyxPrimary != null ? zyxPrimary : zyxCards) : (zyxPrimary != null ? zyxPrimary : zyxCards);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(zyxCards);
            drawable.setCornerRadius(zyxPx(3));
            drawable.setStroke(zyxPx(tile.isFocused() || tile.hasFocus() ? 3f : 1f), stroke);
            tile.setBackground(drawable);
            tile.setPadding(l, t, r, b);
            zyxPaintInner(tile, zyxCards, true);
        }
        if (zyxText != null) zyxPaintText(tile, zyxText);
    }

    private void zyxApplyHomePalette() {
        // Does nothing when the server gave no palette.
        if (zyxPrimary == null && zyxBackground == null && zyxHighlight == null && zyxCards == null && zyxText == null) return;
        if (getWindow() == null) return;
        View content = findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) content;
        if (group.getChildCount() == 0) return;
        View root = group.getChildAt(0);
        // Acts only when the three main menu labels are present, which identifies the home menu
        // among the other screens.
        if (!zyxHasText(root, "AO VIVO") || !zyxHasText(root, "FILMES") || !zyxHasText(root, "SÉRIES")) return;
        // The background color is used only when no theme background image was configured.
        if (zyxBackground != null && (themeBackground == null || themeBackground.trim().isEmpty())) root.setBackgroundColor(zyxBackground);
        int width = Math.max(1, getResources().getDisplayMetrics().widthPixels);
        String[][] items = {{"AO VIVO","live"},{"FILMES","movie"},{"SÉRIES","series"},{"CONTA","account"},{"MINHA CONTA","account"},{"ATUALIZAR","refresh"},{"ATUALIZAR CONTEÚDO","refresh"}};
        // CONTA and MINHA CONTA, or the two refresh labels, may resolve to the same tile; the set
        // paints each tile once.
        HashSet<View> painted = new HashSet<View>();
        for (String[] item : items) {
            View tile = zyxTile(zyxFindText(root, item[0]), root, width);
            if (tile != null && painted.add(tile)) zyxPaintTile(tile, item[1]);
        }
        Log.i("ZYX_THEME", "Tema do parceiro aplicado ao menu Android");
    }

    private String zyxPaletteKey() {
        // Concatenated palette; an unset role appears as null. Tv.refreshHomePalette compares it
        // with the key stored when home was drawn.
        return zyxPrimary + "/" + zyxBackground + "/" + zyxHighlight + "/" + zyxCards + "/" + zyxText;
    }

    private void zyxQueueHomePalette() {
        if (zyxPrimary == null && zyxBackground == null && zyxHighlight == null && zyxCards == null && zyxText == null) return;
        if (getWindow() == null) return;
        View root = getWindow().getDecorView();
        // Three passes at 100, 650 and 1300 ms, because zyxTile needs measured widths and heights
        // and the new screen may not be laid out on the first pass.
        root.postDelayed(() -> zyxApplyHomePalette(), 100);
        root.postDelayed(() -> zyxApplyHomePalette(), 650);
        root.postDelayed(() -> zyxApplyHomePalette(), 1300);
    }

    private void applyMeta(JSONObject o) {
        // The palette is read first, so the Tv refresh at the end sees it.
        zyxCapturePalette(o);
        String key = ApiClient.field(o, "device_edit_key", "device_key", "edit_key", "deviceKey");
        // A device key is stored only when the response carries one; otherwise the stored key
        // stays.
        if (!key.isEmpty()) { device.deviceKey(key); deviceKey = key; }
        String retail = ApiClient.field(o, "retail_url", "activation_url", "site_url");
        JSONObject theme = o.optJSONObject("theme");
        if (theme != null) {
            // The retail link from the root wins; the theme's link is used only when the root has
            // none.
            if (retail.isEmpty()) retail = ApiClient.field(theme, "retail_url", "activation_url", "site_url");
            // Theme image URLs are overwritten on every response that has a theme, with empty
            // meaning the bundled art. The logo and app name change only when the theme sends a
            // non-empty value.
            themeBackground = ApiClient.field(theme, "background_url", "app_background_url", "home_background_url");
            themeLive = ApiClient.field(theme, "live_image_url");
            themeMovie = ApiClient.field(theme, "movie_image_url");
            themeSeries = ApiClient.field(theme, "series_image_url");
            String remoteLogo = ApiClient.field(theme, "logo_url", "header_logo_url", "logo_original_url");
            if (!remoteLogo.isEmpty()) brandLogo = remoteLogo;
            String remoteName = ApiClient.field(theme, "app_name");
            if (!remoteName.isEmpty()) appName = remoteName;
        }
        // Written on every call, including an empty value when neither the root nor the theme sent
        // one.
        device.activationUrl(retail);
        String exp = ApiClient.expiry(o);
        // The expiry is always kept in memory, but saved on the device only in partner mode or
        // when the response has user_info.
        if (!exp.isEmpty()) { partnerExpiry = exp; if ("partner".equals(device.mode()) || o.optJSONObject("user_info") != null) device.partnerExpiry(exp); }
        // Lets the Tv home rebuild itself if the palette changed.
        if (tvMode()) tv.refreshHomePalette();
    }
    private void startScreen(String id, String subtitle) {
        // Sets pageId before building, so callbacks that compare pageId see the new screen at
        // once.
        pageId = id; screen = Ui.background(this); setContentView(screen);
        page = Ui.vertical(this); page.setPadding(Ui.dp(this,24),Ui.dp(this,10),Ui.dp(this,24),Ui.dp(this,22));
        ScrollView scroll = Ui.scroll(this, page); scroll.setClipToPadding(false); screen.addView(scroll, new FrameLayout.LayoutParams(-1,-1));
        LinearLayout head = Ui.horizontal(this); head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.zyx_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); head.addView(logo, Ui.lp(this,156,65,2));
        // The bundled logo shows until the remote brand logo loads.
        if (!brandLogo.isEmpty()) images.load(logo, brandLogo);
        LinearLayout meta = Ui.vertical(this); TextView name=Ui.text(this,appName,Ui.tv(this)?22:17,Ui.WHITE,true); meta.addView(name);
        TextView sub=Ui.text(this,subtitle,Ui.tv(this)?14:12,Ui.MUTED,false); sub.setMaxLines(2); meta.addView(sub);
        LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(0,-2,1); mp.leftMargin=Ui.dp(this,14); head.addView(meta,mp);
        page.addView(head, Ui.lp(this,-1,80,0));
        View bar=new View(this); bar.setBackgroundColor(0xFFB01025); page.addView(bar, Ui.lp(this,-1,2,3));
        banner = Ui.text(this,"",13,Ui.MUTED,false);
    }

    /**
     * Loading screen shown while the first registration runs.
     */
    private void showSplash() { if (tvMode()) { tv.loading(); return; } startScreen("loading", "Conectando ao servidor..."); line("Preparando ZYX PLAYER", Ui.WHITE, 22, true); }
    private void line(String text,int color,int sp,boolean bold){ page.addView(Ui.text(this,text,sp,color,bold), Ui.lp(this,-1,-2,8)); }
    private void sectionTitle(String text){ TextView t=Ui.title(this,text); page.addView(t, Ui.lp(this,-1,-2,14)); }
    /**
     * Full-width button whose click runs the given action.
     */
    private void fullButton(String text, boolean red, Runnable r){ Button b=Ui.button(this,text,red); b.setOnClickListener(v->r.run()); page.addView(b, Ui.lp(this,-1,54,6)); }
    private void rowButton(LinearLayout row, String text, boolean red, Runnable r){ Button b=Ui.button(this,text,red); b.setOnClickListener(v->r.run()); row.addView(b, Ui.lp(this,-2,48,4)); }

    /**
     * Access-type screen. On the TV path it is Tv.setup.
     */
    private void showSetup() { if (tvMode()) { tv.setup(); return; } startScreen("setup", "Acesso pelo parceiro ou lista M3U"); sectionTitle("Como deseja entrar?"); line("Selecione uma forma de acesso para continuar.", Ui.MUTED, 16,false); fullButton("ENTRAR COM CÓDIGO", true, this::showPartnerLogin); fullButton("ATIVAR COM LISTA M3U", false, this::showM3u); sectionTitle("ENTRAR COM CÓDIGO"); line("Informe o código do servidor, usuário e senha recebidos do parceiro.", Ui.MUTED,15,false); sectionTitle("ATIVAR COM LISTA M3U"); line("Cadastre sua lista no site usando o MAC virtual e o Device Key. O acesso ao aplicativo segue as regras do site.", Ui.MUTED,15,false); deviceCard(); }
    /**
     * Shows the virtual MAC and the device key as tap-to-copy lines, with a placeholder until the
     * server has assigned a key.
     */
    private void deviceCard(){ sectionTitle("IDENTIFICAÇÃO DESTE APARELHO"); mobileCopyLine("MAC", device.virtualMac().toUpperCase(), Ui.WHITE,16); mobileCopyLine("Device Key", device.deviceKey().isEmpty()?"Aguardando servidor":device.deviceKey(), Ui.MUTED,14); line("Este MAC é virtual e permanece fixo nesta instalação, mesmo após reiniciar o app. Uma reinstalação pode gerar outro.", Ui.MUTED,12,false); }
    /**
     * Adds a single-line input to the page. Password fields are masked, and the keyboard action
     * moves to the next field.
     */
    private EditText edit(String hint, boolean password){ EditText e=new EditText(this); e.setSingleLine(true); e.setTextColor(Ui.WHITE); e.setHintTextColor(0xFF8897AB); e.setHint(hint); e.setTextSize(18); e.setPadding(Ui.dp(this,16),0,Ui.dp(this,16),0); e.setBackground(Ui.bg(0xFF151E2C, Ui.dp(this,9), 0xFF384456)); if(password) e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); e.setImeOptions(EditorInfo.IME_ACTION_NEXT); page.addView(e, Ui.lp(this,-1,56,6)); return e; }
    private void partnerDenied(JSONObject o) {
        // The server's reason is taken from the first non-empty field among the usual error keys.
        String message = ApiClient.field(o, "message", "detail", "reason", "error_description", "error");
        if (message.isEmpty()) message = "O servidor informou que este parceiro não tem acesso ativo. Confira o status no painel.";
        // Long server messages are cut to 320 characters, so the dialog stays readable.
        if (message.length() > 320) message = message.substring(0, 320);
        new AlertDialog.Builder(this).setTitle("Acesso do parceiro não autorizado").setMessage(message + "\n\nA licença M3U do aplicativo é independente da autorização do parceiro.").setPositiveButton("OK", null).show();
    }

    private void partnerFailure(String reason) {
        String text = reason == null ? "Resposta desconhecida da API" : reason;
        // Cut to 360 characters for the same reason.
        if (text.length() > 360) text = text.substring(0, 360);
        new AlertDialog.Builder(this).setTitle("Falha no login do parceiro").setMessage(text).setPositiveButton("OK", null).show();
    }

    private boolean partnerDeniedExplicit(JSONObject o) {
        if (o == null) return false;
        String[] fields = {"partner_authorized", "partner_authenticated", "partner_valid", "partner_active", "is_partner_active", "partner_allowed", "partner_enabled"};
        // A listed flag that is present, not null and not true counts as an explicit denial. A
        // missing flag does not. For example, partner_active "false" denies, while a response
        // without these keys does not.
        for (String name : fields) if (o.has(name) && !o.isNull(name) && !o.optBoolean(name, false)) return true;
        String status = ApiClient.field(o, "partner_status", "partner_state");
        // A partner status in the denial list, compared ignoring case, also denies.
        return status.equalsIgnoreCase("inactive") || status.equalsIgnoreCase("blocked") || status.equalsIgnoreCase("disabled") || status.equalsIgnoreCase("banned") || status.equalsIgnoreCase("expired") || status.equalsIgnoreCase("suspended") || status.equalsIgnoreCase("revoked");
    }

    private boolean partnerServerProof(JSONObject o) {
        if (o == null) return false;
        // Proof is looked for at the root and in the three usual wrappers; any of them may be
        // missing.
        JSONObject data = o.optJSONObject("data"), partner = o.optJSONObject("partner"), info = o.optJSONObject("partner_info");
        // Qualquer negação explícita vence; a ausência de campos não é tratada como negação.
        if (partnerDeniedExplicit(o) || partnerDeniedExplicit(data) || partnerDeniedExplicit(partner) || partnerDeniedExplicit(info)) return false;
        // Requires positive evidence: a response with no partner fields at all returns false.
        boolean proofFound = false;
        for (JSONObject source : new JSONObject[]{o, data, partner, info}) {
            if (source == null) continue;
            String[] fields = {"partner_authorized", "partner_authenticated", "partner_valid", "partner_active", "is_partner_active", "partner_allowed", "partner_enabled"};
            // Any true flag, or an active, authorized or enabled status, in any of the four
            // objects is proof.
            for (String name : fields) if (source.has(name) && !source.isNull(name) && source.optBoolean(name, false)) proofFound = true;
            String status = ApiClient.field(source, "partner_status", "partner_state");
            if (status.equalsIgnoreCase("active") || status.equalsIgnoreCase("authorized") || status.equalsIgnoreCase("enabled")) proofFound = true;
        }
        // user_info may sit at the root or inside data, and it can both veto and prove the
        // session.
        JSONObject user = o.optJSONObject("user_info");
        if (user == null && data != null) user = data.optJSONObject("user_info");
        if (user != null) {
            String auth = ApiClient.field(user,"auth"), status = ApiClient.field(user,"status");
            // user_info só prova a sessão com auth=1/true, status válido e validade não vencida.
            if (user.has("auth") && !"1".equals(auth) && !"true".equalsIgnoreCase(auth)) return false;
            if (status.equalsIgnoreCase("disabled") || status.equalsIgnoreCase("banned") || status.equalsIgnoreCase("expired") || status.equalsIgnoreCase("inactive") || status.equalsIgnoreCase("blocked")) return false;
            String exp = ApiClient.field(user,"exp_date");
            // An exp_date of 9 to 13 digits is read as epoch time. Values above 1e11 are treated
            // as milliseconds and divided by 1000. A time in the past, or a number that cannot be
            // parsed, rejects the session.
            if (!exp.isEmpty() && exp.matches("[0-9]{9,13}")) { try { long t=Long.parseLong(exp); if(t>100000000000L)t/=1000; if(t>0&&t<System.currentTimeMillis()/1000L) return false; } catch(Exception ignored){return false;} }
            // auth equal to 1 or true, together with an empty, active or enabled status, proves
            // the session.
            if (("1".equals(auth)||"true".equalsIgnoreCase(auth)) && (status.isEmpty()||status.equalsIgnoreCase("active")||status.equalsIgnoreCase("enabled"))) proofFound = true;
        }
        return proofFound;
    }

    private boolean partnerLoginApproved(JSONObject o) {
        // Server proof is enough on its own.
        if (partnerServerProof(o)) return true;
        JSONObject data = o==null?null:o.optJSONObject("data");
        if (partnerDeniedExplicit(o) || partnerDeniedExplicit(data)) return false;
        // Without proof, the login response can still pass through its root active flag, as long
        // as neither the root nor data explicitly denies the partner.
        return o!=null && o.optBoolean("active", false);
    }

    private boolean partnerSessionApproved(JSONObject o) {
        // Aceita somente a prova explícita do servidor; o campo raiz "active" não é considerado.
        return partnerServerProof(o);
    }

    private void authorizePartner(JSONObject loginResult, Runnable open) {
        // Opens immediately when the login response already approves.
        if (partnerLoginApproved(loginResult)) { open.run(); return; }
        // An explicit denial, or no response at all, shows the denial dialog and skips the
        // confirming registration.
        if (loginResult == null || partnerDeniedExplicit(loginResult)) { partnerDenied(loginResult); return; }
        // Sem prova no login, confirma a sessão do parceiro pelo registro antes de abrir.
        submit(() -> api.register("partner"), r -> {
            // Opens only when the partner registration proves the session; a failed or unproven
            // check shows the login response's denial reason.
            if (partnerSessionApproved(r)) { applyMeta(r); open.run(); }
            else partnerDenied(loginResult);
        }, e -> partnerDenied(loginResult));
    }

    private void showPartnerLogin() {
        // Clears the palette before drawing, so the login screen never shows a previous partner's
        // colors.
        zyxClearPalette();
        if (tvMode()) { tv.login(); return; }
        startScreen("login", "Acesso do servidor");
        sectionTitle("Entrar com código");
        line("Informe os dados enviados pelo seu parceiro.", Ui.MUTED, 16, false);
        EditText code = edit("Código do servidor", false);
        EditText user = edit("Usuário", false);
        EditText pass = edit("Senha", true);
        // The fields are prefilled from the saved session so a returning partner can reconnect in
        // one click.
        code.setText(zyxSession.code());
        user.setText(zyxSession.user());
        pass.setText(zyxSession.password());
        pass.setImeOptions(EditorInfo.IME_ACTION_DONE);
        fullButton("CONECTAR", true, () -> {
            String c = code.getText().toString().trim(), u = user.getText().toString().trim(), p = pass.getText().toString();
            if (c.isEmpty() || u.isEmpty() || p.isEmpty()) { notice("Informe código, usuário e senha."); return; }
            notice("Conectando...");
            submit(() -> api.partnerLogin(c,u,p), result -> {
                applyMeta(result);
                authorizePartner(result, () -> {
                    // Credentials are saved only after authorization succeeded, so a rejected
                    // login does not overwrite the stored ones.
                    zyxSession.savePartner(c,u,p);
                    device.mode("partner");
                    pass.setText("");
                    showHome();
                    fetch(()->api.register("partner"), r-> { if(partnerSessionApproved(r)) applyMeta(r); });
                });
            }, msg -> partnerFailure(msg));
        });
        fullButton("VOLTAR", false, this::showSetup);
    }

    private void showM3u() {
        // Opening this screen from elsewhere always starts on the annual plan.
        if (!"m3u".equals(pageId)) selectedLicensePlan = "annual";
        if (tvMode()) { tv.m3u(); return; }
        startScreen("m3u", "Ativação por lista M3U");
        sectionTitle("ATIVAR O ZYX PLAYER");
        line("Cadastre a lista ou escolha sua licença no site.", Ui.MUTED, 17, false);
        line("Selecione o plano para trocar o QR Code:", Ui.WHITE, 17, true);
        fullButton("ANUAL  •  " + zyxMoney(zyxAnnualCents) + ("annual".equals(selectedLicensePlan) ? "  ✓" : ""), "annual".equals(selectedLicensePlan), () -> chooseLicensePlan("annual"));
        fullButton("VITALÍCIO  •  " + zyxMoney(zyxLifetimeCents) + ("lifetime".equals(selectedLicensePlan) ? "  ✓" : ""), "lifetime".equals(selectedLicensePlan), () -> chooseLicensePlan("lifetime"));
        line("QR do plano: " + licensePlanLabel(), Ui.WHITE, 17, true);
        ImageView qr = new ImageView(this);
        qr.setBackgroundColor(Color.WHITE);
        qr.setPadding(9, 9, 9, 9);
        TextView pixStatus = Ui.text(this, "Preparando PIX Paggone...", 15, Ui.MUTED, false);
        page.addView(pixStatus, Ui.lp(this, -1, -2, 8));
        page.addView(qr, Ui.lp(this, 300, 300, 12));
        // Posted so the QR request starts after the view is laid out.
        qr.post(() -> zyxShowPix(qr, pixStatus, 300));
        line("QR somente de cobrança Paggone validada pelo servidor.", Ui.MUTED, 15, false);
        deviceCard();
        TextView site = Ui.text(this, ZyxServerRoute.base(), 18, Ui.RED, true);
        site.setClickable(true); site.setFocusable(true); site.setOnClickListener(v -> openActivationUrl());
        page.addView(site, Ui.lp(this, -1, -2, 8));
        fullButton("ABRIR SITE E GERAR PIX", true, this::openActivationUrl);
        fullButton("VERIFICAR ATIVAÇÃO", false, this::verifyPayment);
        fullButton("VOLTAR", false, this::showSetup);
    }

    private void showHome() {
        if (tvMode()) { tv.home(); return; }
        // Palette passes are queued before the screen is built; they run after the new views
        // exist.
        zyxQueueHomePalette();
        String subtitle = "partner".equals(device.mode()) && !partnerExpiry.isEmpty()
                ? "Vence: " + partnerExpiry : "Escolha o que deseja assistir";
        startScreen("home", subtitle);
        sectionTitle("INÍCIO");
        LinearLayout menu = Ui.vertical(this);
        menu.setBackground(Ui.bg(0x660D121B, Ui.dp(this, 16), 0));
        menu.setPadding(Ui.dp(this,6), Ui.dp(this,6), Ui.dp(this,6), Ui.dp(this,6));
        page.addView(menu, Ui.lp(this, -1, -2, 5));
        String[][] buttons = {{"AO VIVO","live"},{"FILMES","movie"},{"SÉRIES","series"}};
        for (String[] b : buttons) { Button btn = Ui.button(this, b[0], true); btn.setOnClickListener(v -> openCategories(b[1])); menu.addView(btn, Ui.lp(this, -1, 62, 6)); }
        fullButton("MINHA CONTA", false, this::showAccount);
        // Re-registers in the current mode. In M3U mode an inactive license goes to the expired
        // screen; otherwise home is redrawn.
        fullButton("ATUALIZAR CONTEÚDO", false, () -> fetch(()->api.register(device.mode()), r -> { applyMeta(r); if ("m3u".equals(device.mode()) && !m3uAccessActive(r)) showExpired(); else { showHome(); notice("Dados atualizados."); } }));
        // The list manager is offered only in M3U mode.
        if ("m3u".equals(device.mode())) fullButton("MINHAS LISTAS", false, this::showPlaylists);
        fullButton("TROCAR TIPO DE ACESSO", false, () -> new AlertDialog.Builder(this).setTitle("Trocar acesso?").setMessage("Os dados do servidor são preservados. O próximo login dependerá do cadastro.").setNegativeButton("Cancelar", null).setPositiveButton("Trocar", (d,w)->{device.clearMode();showSetup();}).show());
    }

    private void showAccount() {
        if (tvMode()) { tv.account(); return; }
        startScreen("account", "Minha conta");
        sectionTitle("MINHA CONTA");
        line(("partner".equals(device.mode()) ? "ATIVADO POR PARCERIA" : "ACESSO POR LISTA M3U"), Ui.WHITE, 19, true);
        if ("partner".equals(device.mode())) line(partnerExpiry.isEmpty() ? "Vencimento da lista: não informado" : "Vence: " + partnerExpiry, Ui.RED, 18, true);
        deviceCard();
        // Same refresh as on home, but it stays on the account screen.
        fullButton("ATUALIZAR STATUS", true, () -> fetch(()->api.register(device.mode()), r -> { applyMeta(r); if ("m3u".equals(device.mode()) && !m3uAccessActive(r)) showExpired(); else showAccount(); }));
        fullButton("VOLTAR AO INÍCIO", false, this::showHome);
    }

    private void openCategories(String type) {
        // The category id is cleared, so nothing from the previous kind is reused.
        kind = type; categoryId = "";
        // TV path: Tv.message sets pageId to categories while loading. The result is used only if
        // the kind and that page are unchanged, and Tv.categories then opens a catalog right away.
        if (tvMode()) { tv.message("CATEGORIAS", "Carregando categorias de " + kindLabel(type) + "..."); submit(()->api.categories(type), result -> { if (type.equals(kind) && "categories".equals(pageId)) tv.categories(result); }, err -> { if (type.equals(kind) && "categories".equals(pageId)) tv.message("CATEGORIAS", "Erro ao buscar categorias: " + err); }); return; }
        startScreen("categories", "Navegue por " + kindLabel(kind));
        sectionTitle(kindLabel(kind));
        line("Carregando categorias...", Ui.MUTED, 15, false);
        fetch(()->api.categories(kind), result -> {
            // A late result for a kind the user has left is ignored.
            if (!type.equals(kind) || !"categories".equals(pageId)) return;
            startScreen("categories", kindLabel(kind)); sectionTitle("CATEGORIAS");
            fullButton("TODOS", true, () -> openCatalog("", "Todos"));
            JSONArray cats = result.optJSONArray("categories");
            if (cats == null || cats.length() == 0) line("Nenhuma categoria encontrada.", Ui.MUTED, 16, false);
            for (int i=0; cats!=null && i<cats.length(); i++) {
                JSONObject cat = cats.optJSONObject(i); if (cat==null) continue;
                String id = ApiClient.field(cat,"id","category_id"), name = ApiClient.field(cat,"name","title");
                fullButton(name.isEmpty() ? "Categoria" : name, false, () -> openCatalog(id,name));
            }
            fullButton("VOLTAR", false, this::showHome);
        });
    }

    private static String preferredMetadata(JSONObject item, String... keys) {
        if (item == null) return "";
        // Looks for a nested TMDB object under several names; it is one of the later fallbacks
        // below.
        JSONObject tmdb = ApiClient.object(item, "tmdb_data", "tmdb_info", "tmdb_metadata", "tmdb");
        String[] priority;
        String joined = "";
        // The requested key names are joined, so the family of the request can be recognised by
        // substrings.
        for (String key : keys) joined += key + "_";
        // Poster-like requests are checked first, so a request that lists movie_image is treated
        // as an image request.
        if (joined.contains("poster") || joined.contains("image") || joined.contains("cover")) {
            priority = new String[]{"tmdb_poster", "tmdb_still", "tmdb_image", "poster_path", "still_path"};
        } else if (joined.contains("plot") || joined.contains("description") || joined.contains("overview")) {
            priority = new String[]{"tmdb_plot", "tmdb_overview", "tmdb_description", "overview"};
        } else if (joined.contains("rating") || joined.contains("vote")) {
            priority = new String[]{"tmdb_rating", "vote_average"};
        } else if (joined.contains("year") || joined.contains("date")) {
            priority = new String[]{"tmdb_year", "first_air_date", "release_date"};
        } else {
            priority = new String[0];
        }
        // Lookup order: TMDB-prefixed keys on the item, the same keys in the TMDB object, the
        // requested keys in the TMDB object, and finally the requested keys on the item. For
        // example, a poster request with only tmdb.poster_path "/a.jpg" returns the full TMDB
        // image URL for that path.
        String value = ApiClient.field(item, priority);
        if (value.isEmpty()) value = ApiClient.field(tmdb, priority);
        if (value.isEmpty()) value = ApiClient.field(tmdb, keys);
        if (value.isEmpty()) value = ApiClient.field(item, keys);
        // Bare TMDB paths begin with a slash and are turned into full image URLs at the w500 size.
        if (value.startsWith("/")) value = "https://image.tmdb.org/t/p/w500" + value;
        return value;
    }
    /**
     * Any kind that is neither live nor movie is labelled as series.
     */
    private static String kindLabel(String type) { return "live".equals(type) ? "AO VIVO" : "movie".equals(type) ? "FILMES" : "SÉRIES"; }

    private void openCatalog(String id, String name) {
        // Only live categories are PIN-protected here. The method calls itself again after the PIN
        // is accepted, when adultUnlocked is true.
        if ("live".equals(kind) && isAdultName(name) && !adultUnlocked) {
            requireAdultPin(() -> openCatalog(id, name));
            return;
        }
        // A new category resets paging, deduplication and the empty-page counter, and bumps the
        // session so in-flight pages of the previous category are ignored.
        categoryId=id; categoryName=name; catalogOffset=0; catalogTotal=-1; catalogConsecutiveEmptyPages=0; catalogSession++; catalogItems.clear(); catalogSeenKeys.clear(); catalogHasMore=true; catalogLoading=false;
        if (isVirtualCategory(id)) {
            catalogHasMore=false;
            // Virtual categories come from titles saved on this device, with no network request
            // and no paging.
            catalogItems.addAll(device.savedTitles(kind, VIRTUAL_FAV.equals(id) ? "favorites" : "watched"));
            catalogTotal=catalogItems.size();
            redrawCatalog(catalogItems.isEmpty() ? "Nenhum título nesta lista." : "");
            // The watched series list also starts a background pass that links older saved series
            // to their episodes.
            if (VIRTUAL_WATCHED.equals(id) && "series".equals(kind)) restoreLegacySeriesProgress();
            return;
        }
        redrawCatalog("Carregando catálogo...");
        loadMore();
    }

    private void restoreLegacySeriesProgress() {
        // Only one batch runs at a time.
        if (restoringLegacyProgress) return;
        ArrayList<String> ids = new ArrayList<>();
        for (JSONObject item : device.savedTitles("series", "all")) {
            String id = ApiClient.field(item, "id", "series_id", "stream_id");
            // Considers saved series that the store does not report as viewed, and skips ids
            // already tried in this activity instance.
            if (!id.isEmpty() && !device.viewed("series", id) && legacySeriesChecked.add(id)) ids.add(id);
            // At most 15 series per batch, which bounds the number of detail requests.
            if (ids.size() >= 15) break;
        }
        if (ids.isEmpty()) return;
        restoringLegacyProgress = true;
        // Captured so the redraw is skipped if the user opened another category meanwhile.
        int session = catalogSession;
        submit(() -> {
            for (String id : ids) {
                // A failing series is skipped and the rest are still linked.
                try { JSONObject detail = api.series(id); device.linkSeriesEpisodes(id, detail.optJSONArray("items")); }
                catch (Exception ignored) {}
            }
            return new JSONObject();
        }, ignored -> {
            restoringLegacyProgress = false;
            // Redraws only when the watched series list of the same session is still open.
            if (session == catalogSession && "series".equals(kind) && VIRTUAL_WATCHED.equals(categoryId)) redrawCatalog("");
        }, err -> restoringLegacyProgress = false);
    }

    private boolean correctMediaKind(JSONObject item, String expectedKind) {
        String itemKind = ApiClient.field(item, "kind", "content_type", "media_type", "stream_type").toLowerCase(Locale.ROOT).trim();
        // Items with no declared kind are accepted.
        if (itemKind.isEmpty()) return true;
        // Synonyms are mapped to the three app kinds. For example, vod or filme count as movie,
        // show as series and channel as live.
        if (itemKind.equals("vod") || itemKind.equals("film") || itemKind.equals("filme") || itemKind.equals("movies")) itemKind = "movie";
        if (itemKind.equals("tvseries") || itemKind.equals("tv_series") || itemKind.equals("show") || itemKind.equals("serie")) itemKind = "series";
        if (itemKind.equals("channel") || itemKind.equals("live_stream")) itemKind = "live";
        // Only a recognised kind that differs from the expected one is rejected. For example,
        // channel under movie is rejected, while an unrecognised value such as radio is accepted.
        return !(itemKind.equals("movie") || itemKind.equals("series") || itemKind.equals("live")) || expectedKind.equals(itemKind);
    }

    private void loadMore() {
        // No request when the end was reached or a page is already loading.
        if (!catalogHasMore||catalogLoading) return;
        // Live channels load in a single large page.
        int requestSession=catalogSession,requestOffset=catalogOffset; String requestKind=kind,requestCategory=categoryId; int limit="live".equals(requestKind)?10000:CATALOG_PAGE_SIZE; catalogLoading=true;
        // Every request value is captured, because the page may arrive after the user has switched
        // category or kind.
        submit(()->api.catalog(requestKind,requestCategory,requestOffset,limit),page->{
            // A response for an older session, kind or category is ignored without clearing
            // catalogLoading, because the new session reset it.
            if(requestSession!=catalogSession||!requestKind.equals(kind)||!requestCategory.equals(categoryId)) return;
            JSONArray arr=page.optJSONArray("items"); int raw=arr==null?0:arr.length(),added=0;
            // Drops wrong-kind items. An item without an id is deduplicated by title plus poster,
            // and only unseen keys are added.
            for(int i=0;arr!=null&&i<arr.length();i++){ JSONObject item=arr.optJSONObject(i); if(item==null||!correctMediaKind(item,requestKind)) continue; String identifier=ApiClient.field(item,"id","stream_id","movie_id","series_id"); if(identifier.isEmpty()) identifier=ApiClient.field(item,"title","name") + "|" + ApiClient.field(item,"poster","cover"); if(catalogSeenKeys.add(identifier)) { catalogItems.add(item); added++; } }
            // The offset advances by the raw count, duplicates included, so the server's paging
            // stays aligned.
            catalogOffset+=raw;
            int reportedTotal=page.optInt("total",-1);
            if(reportedTotal>=0) catalogTotal=reportedTotal;
            // Counts pages that added nothing; such pages can happen when a server repeats items.
            if(added==0) catalogConsecutiveEmptyPages++; else catalogConsecutiveEmptyPages=0;
            // Live always loads in one request.
            if("live".equals(kind)) catalogHasMore=false;
            else catalogHasMore=raw!=0&&catalogConsecutiveEmptyPages<3&&(page.has("has_more")?page.optBoolean("has_more",false):(catalogTotal>=0?catalogOffset<catalogTotal:true));
            // Cleared only on the path that used the response, so a stale response cannot unlock a
            // newer session's load.
            catalogLoading=false;
            // The response is shown only while the catalog is still the active screen.
            if("catalog".equals(pageId)) redrawCatalog(catalogItems.isEmpty() ? "Sem conteúdo disponível" : "");
        }, err->{ if(requestSession!=catalogSession) return; catalogLoading=false; notice("Falha ao carregar catálogo: "+err); });
    }

    private void redrawCatalog(String status) {
        // Virtual categories are re-read from the store on every redraw, so a title removed from
        // favorites disappears at once.
        if (isVirtualCategory(categoryId)) {
            catalogItems.clear();
            catalogItems.addAll(device.savedTitles(kind, VIRTUAL_FAV.equals(categoryId) ? "favorites" : "watched"));
            catalogTotal=catalogItems.size();
            catalogHasMore=false;
        }
        // On the TV path Tv.catalog either rebinds the existing grid or builds a new one.
        if (tvMode()) { tv.catalog(status); return; }
        startScreen("catalog", kindLabel(kind)+" • "+categoryName);
        sectionTitle(categoryName.isEmpty() ? kindLabel(kind) : categoryName);
        // The search button requires at least two characters and filters the results by the
        // current kind before showing them.
        LinearLayout row=Ui.horizontal(this); EditText search=new EditText(this); search.setSingleLine(true); search.setTextColor(Ui.WHITE); search.setHintTextColor(Ui.MUTED); search.setHint("Pesquisar neste catálogo"); search.setBackground(Ui.bg(0xFF18202E,Ui.dp(this,8),0)); search.setPadding(Ui.dp(this,12),0,Ui.dp(this,12),0); row.addView(search,new LinearLayout.LayoutParams(0,Ui.dp(this,48),1)); rowButton(row,"BUSCAR",true,()->{ String q=search.getText().toString().trim(); if(q.length()<2){notice("Digite pelo menos duas letras."); return;} startScreen("search","Resultados para: "+q); sectionTitle("RESULTADOS"); line("Pesquisando...",Ui.MUTED,16,false); fetch(()->api.search(kind,categoryId,q),res->{ JSONArray arr=res.optJSONArray("items"); ArrayList<JSONObject> values=new ArrayList<>(); for(int i=0;arr!=null&&i<arr.length();i++){ JSONObject item=arr.optJSONObject(i); if(item!=null && correctMediaKind(item,kind)) values.add(item); } renderResults(q,values); }); });
        page.addView(row,Ui.lp(this,-1,55,4));
        if (!status.isEmpty()) line(status,Ui.MUTED,16,false);
        renderPosterGrid(catalogItems);
        if (catalogHasMore && !"live".equals(kind)) fullButton("CARREGAR MAIS", true, this::loadMore);
        fullButton("VOLTAR ÀS CATEGORIAS", false, () -> openCategories(kind));
    }
    /**
     * Search results are drawn with the same poster grid, and back returns to the current catalog.
     */
    private void renderResults(String query, ArrayList<JSONObject> items) { if(tvMode()){ tv.results(query,items); return; } startScreen("search","Resultados para: "+query); sectionTitle("RESULTADOS"); if(items.isEmpty()) line("Nenhum resultado encontrado.",Ui.MUTED,16,false); renderPosterGrid(items); fullButton("VOLTAR AO CATÁLOGO", false, () -> redrawCatalog("")); }

    private void renderPosterGrid(ArrayList<JSONObject> items) {
        // Columns: 5 on the TV layout, 4 when the screen is wider than 760dp, otherwise 2.
        int columns = Ui.tv(this) ? 5 : (getResources().getDisplayMetrics().widthPixels > Ui.dp(this, 760) ? 4 : 2);
        int posterWidth = Ui.tv(this) ? 170 : (columns == 2 ? 144 : 168);
        GridLayout grid = new GridLayout(this); grid.setColumnCount(columns); grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS); grid.setUseDefaultMargins(true);
        int limit = items.size();
        for (int i = 0; i < limit; i++) {
            JSONObject item = items.get(i);
            String title = ApiClient.field(item, "title", "name", "stream_display_name");
            String image = preferredMetadata(item, "poster", "cover", "stream_icon", "image", "movie_image");
            LinearLayout card = Ui.vertical(this); card.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            card.setBackground(Ui.bg(-15525596, Ui.dp(this, 8), -14077115)); card.setFocusable(true);
            card.setPadding(Ui.dp(this, 5), Ui.dp(this, 5), Ui.dp(this, 5), Ui.dp(this, 5));
            ImageView cover = Ui.poster(this, posterWidth - 12, Ui.tv(this) ? 182 : 165);
            if (!image.isEmpty()) images.load(cover, image);
            card.addView(cover);
            TextView name = Ui.text(this, title, Ui.tv(this) ? 14 : 12, Ui.WHITE, false);
            name.setGravity(Gravity.CENTER_HORIZONTAL); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(name, Ui.lp(this, posterWidth - 12, 42, 2));
            card.setOnFocusChangeListener((v, f) -> v.setBackground(Ui.bg(-15525596, Ui.dp(this, 8), f ? Ui.RED : -14077115)));
            card.setOnClickListener(v -> openItem(item));
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
            gp.width = Ui.dp(this, posterWidth); gp.height = Ui.dp(this, Ui.tv(this) ? 242 : 230);
            gp.setMargins(Ui.dp(this, 5), Ui.dp(this, 8), Ui.dp(this, 5), Ui.dp(this, 8));
            grid.addView(card, gp);
        }
        ScrollView wrapper = new ScrollView(this); wrapper.setFillViewport(false); wrapper.addView(grid);
        page.addView(wrapper, Ui.lp(this, -1, -2, 10));
        if (items.size() > limit) line("Exibindo " + limit + " itens. Use a busca para localizar outros.", Ui.MUTED, 13, false);
    }

    /**
     * First non-empty playback field, from direct URLs to generic ones.
     */
    private static String playUrl(JSONObject o){ return ApiClient.field(o,"direct_play_url","direct_url","play_url","url","stream_url"); }
    private void openItem(JSONObject item) {
        // Ids may come from different fields depending on the source.
        String id = ApiClient.field(item, "id", "series_id", "stream_id"), name = ApiClient.field(item, "title", "name");
        if ("series".equals(kind)) {
            // Remembered before the id check, so the title is saved even when the series cannot be
            // opened.
            currentSeriesCatalogItem = item; device.rememberTitle("series", item);
            if (id.isEmpty()) { notice("Série sem identificação."); return; }
            // the generation counter discards responses that belong to an earlier request
            lastSeriesName = name; lastSeriesId = id; int generation = ++sourceMetadataGeneration; selectedSeason = "";
            lastSeries = new JSONObject(); seriesEpisodesReady = false; seriesOpenWhenReady = false;
            // The landing page shows catalog data at once while episodes load.
            showSeriesLanding();
            submit(() -> api.series(id), response -> {
                if (generation != sourceMetadataGeneration || !id.equals(lastSeriesId)) return;
                lastSeries = response; seriesEpisodesReady = true;
                // If the user already pressed the seasons button, the season screen opens as soon
                // as the episodes arrive.
                if ("series_detail".equals(pageId)) { updateSeriesLanding(); if (seriesOpenWhenReady) { seriesOpenWhenReady = false; showSeriesDetail(); } }
                // A second background step adds TMDB data to the series metadata taken from the
                // server response.
                submit(() -> TmdbEnrichment.series(SourceMetadata.series(response, id), name), details -> {
                    if (generation != sourceMetadataGeneration || !id.equals(lastSeriesId)) return;
                    if (details != null) {
                        JSONArray episodes = lastSeries.optJSONArray("items");
                        // The enriched object replaces the series but inherits the server's
                        // episode list when it has none of its own.
                        if (details.optJSONArray("items") == null && episodes != null) try { details.put("items", episodes); } catch (Exception ignored) {}
                        lastSeries = details;
                    }
                    // Whichever series screen is shown picks up the enriched data.
                    if ("series_detail".equals(pageId)) updateSeriesLanding();
                    else if ("series".equals(pageId)) refreshSeriesEpisodesAfterEnrichment();
                }, error -> {});
            }, error -> {
                if (generation != sourceMetadataGeneration || !id.equals(lastSeriesId)) return;
                // A failed episode load cancels the deferred open; the user is told only when the
                // landing page is still shown.
                seriesOpenWhenReady = false; if ("series_detail".equals(pageId)) notice("Não foi possível carregar as temporadas: " + error);
            });
            return;
        }
        // Movies get their own generation, and the detail screen is drawn before enrichment
        // starts.
        device.rememberTitle("movie", item); String url = playUrl(item); activeMovieDetailsId = id; int generation = ++sourceMetadataGeneration;
        showMovieDetail(item, name, id, url);
        submit(() -> TmdbEnrichment.movie(SourceMetadata.movie(item)), details -> {
            // An enrichment result is used only if the same movie's detail screen is still shown.
            if (!"detail".equals(pageId) || generation != sourceMetadataGeneration || !id.equals(activeMovieDetailsId)) return;
            if (tvMode()) tv.updateMovieDetails(details);
        }, error -> {
            // When enrichment fails, the detail is redrawn with the catalog item's own fields.
            if ("detail".equals(pageId) && generation == sourceMetadataGeneration && tvMode()) tv.updateMovieDetails(item);
        });
    }

    private void showMovieDetail(JSONObject item,String name,String id,String url){
        if(tvMode()){ tv.movie(item,name,id,url); return; }
        startScreen("detail",kindLabel(kind)); sectionTitle(name); String image=preferredMetadata(item,"poster","cover","stream_icon","image"); ImageView p=Ui.poster(this,200,260); if(!image.isEmpty()) images.load(p,image); page.addView(p,Ui.lp(this,200,260,8));
        line(ApiClient.field(item,"description","plot","overview","synopsis"),Ui.MUTED,15,false);
        // Without a playback URL the play button is replaced by a notice.
        if(url.isEmpty()) line("Fonte de reprodução não informada pelo servidor.",Ui.RED,16,false); else fullButton("▶ ASSISTIR",true,()->{ArrayList<JSONObject> list=new ArrayList<>();list.add(item);openPlayer(list,0,name);});
        // Toggling favorite redraws the detail so the button label follows the stored state.
        boolean fav=device.favorite(id); fullButton(fav?"★ REMOVER DOS FAVORITOS":"☆ ADICIONAR AOS FAVORITOS",false,()->{device.favorite(id,!device.favorite(id));showMovieDetail(item,name,id,url);}); fullButton("VOLTAR",false,()->redrawCatalog(""));
    }

    private JSONObject seriesLandingInfo() {
        JSONObject result = new JSONObject(),
                currentInfo = currentSeriesCatalogItem,
                loadedInfo = ApiClient.object(lastSeries, "info"),
                loadedSeries = lastSeries;
        // Merges three sources in increasing priority: the catalog entry, the loaded info object,
        // then the loaded series root. A later non-empty value replaces an earlier one. For
        // example, catalog plot "", info plot "A" and root plot "B" give "B".
        for (JSONObject source : new JSONObject[]{currentInfo, loadedInfo, loadedSeries}) {
            if (source == null) continue;
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                // Episode lists are left out; only metadata is merged.
                String key = keys.next(); if ("items".equals(key)) continue;
                Object value = source.opt(key);
                // Null, JSON null and blank strings never overwrite a value from an earlier
                // source.
                if (value != null && !JSONObject.NULL.equals(value)
                        && !(value instanceof String && ((String) value).trim().isEmpty())) {
                    try { result.put(key, value); } catch (Exception ignored) {}
                }
            }
        }
        // The title always comes from the name the series was opened with.
        try { result.put("title", lastSeriesName); } catch (Exception ignored) {}
        return result;
    }

    private void openSeriesEpisodes() {
        // Acts only from the series landing page.
        if (!"series_detail".equals(pageId)) return;
        // Episodes not loaded yet: the request is remembered and fulfilled when the series
        // response arrives in openItem.
        if (!seriesEpisodesReady) { seriesOpenWhenReady = true; notice("Carregando temporadas e episódios..."); return; }
        seriesOpenWhenReady = false; showSeriesDetail();
    }

    private void showSeriesLanding() {
        JSONObject item = seriesLandingInfo();
        // TV path: Tv.seriesLanding draws the page.
        if (tvMode()) { tv.seriesLanding(item); return; }
        startScreen("series_detail", "SÉRIES"); sectionTitle(lastSeriesName);
        seriesMobilePoster = Ui.poster(this, 200, 270); page.addView(seriesMobilePoster, Ui.lp(this, 200, 270, 10));
        seriesMobileMeta = Ui.text(this, "", 17, Ui.WHITE, false); page.addView(seriesMobileMeta, Ui.lp(this, -1, -2, 8));
        line("SINOPSE", Ui.RED, 20, true); seriesMobilePlot = Ui.text(this, "", 15, Ui.MUTED, false);
        page.addView(seriesMobilePlot, Ui.lp(this, -1, -2, 9)); updateSeriesLanding(); fullButton("▶ VER TEMPORADAS E EPISÓDIOS", true, this::openSeriesEpisodes);
        // Favoriting also stores the catalog entry, so the series can be listed in the favorites
        // category.
        String id = lastSeriesId; fullButton(device.favorite(id) ? "★ REMOVER DOS FAVORITOS" : "☆ ADICIONAR AOS FAVORITOS", false, () -> { device.favorite(id, !device.favorite(id)); device.rememberTitle("series", currentSeriesCatalogItem); showSeriesLanding(); });
        fullButton(device.watched(id) ? "✓ SÉRIE ASSISTIDA" : "MARCAR COMO ASSISTIDA", false, () -> { device.markWatched(id); device.rememberTitle("series", currentSeriesCatalogItem); showSeriesLanding(); });
        fullButton("VOLTAR ÀS SÉRIES", false, () -> redrawCatalog(""));
    }

    private void updateSeriesLanding() {
        if (!"series_detail".equals(pageId)) return; JSONObject item = seriesLandingInfo();
        if (tvMode()) { tv.updateSeriesLanding(item); return; }
        if (seriesMobilePoster != null) { String image = preferredMetadata(item, "poster", "cover", "stream_icon", "image", "movie_image"); if (!image.isEmpty()) images.load(seriesMobilePoster, image); }
        String name = lastSeriesName, year = preferredMetadata(item, "year", "first_air_date", "release_date", "tmdb_year");
        // Keeps only the first 19xx or 20xx year. For example, "2019-05-01" becomes "2019", and a
        // field with no such year is left out.
        Matcher yearMatcher = Pattern.compile("(?:19|20)[0-9]{2}").matcher(year); year = yearMatcher.find() ? yearMatcher.group() : "";
        String rating = preferredMetadata(item, "rating", "tmdb_rating", "vote_average", "imdb_rating"), genre = preferredMetadata(item, "genre", "genres", "tmdb_genres");
        StringBuilder meta = new StringBuilder(); if (!year.isEmpty()) meta.append("ANO: ").append(year);
        if (!rating.isEmpty()) { if (meta.length() > 0) meta.append("  •  "); meta.append("NOTA: ").append(rating); }
        if (!genre.isEmpty()) { if (meta.length() > 0) meta.append("  •  "); meta.append(genre); }
        String cast = preferredMetadata(item, "cast", "actors"); if (!cast.isEmpty()) { if (meta.length() > 0) meta.append("\n"); meta.append("ELENCO: ").append(cast); }
        if (seriesMobileMeta != null) seriesMobileMeta.setText(meta.toString());
        String plot = preferredMetadata(item, "description", "plot", "overview", "synopsis");
        if (seriesMobilePlot != null) seriesMobilePlot.setText(plot.isEmpty() ? "Sinopse ainda não disponível para esta série." : plot);
    }
    private void showSeriesDetail(){
        JSONArray episodes=lastSeries.optJSONArray("items");
        // Links the series id with its episodes in the device store before grouping.
        device.linkSeriesEpisodes(lastSeriesId, episodes);
        seasons.clear();
        // Groups episodes by season label, in the order they arrive.
        if(episodes!=null)for(int i=0;i<episodes.length();i++){JSONObject ep=episodes.optJSONObject(i);if(ep==null)continue;String season=seasonLabel(ep);if(!seasons.containsKey(season))seasons.put(season,new ArrayList<>());seasons.get(season).add(ep);}
        if(seasons.isEmpty()){ if(tvMode()){tv.message("EPISÓDIOS","Nenhum episódio encontrado nesta série.");return;} startScreen("series","Temporadas e episódios"); line("Nenhum episódio encontrado nesta série.",Ui.MUTED,16,false); fullButton("VOLTAR",false,()->redrawCatalog("")); return;}
        // Keeps the chosen season if it still exists, otherwise selects the first one.
        if(selectedSeason.isEmpty()||!seasons.containsKey(selectedSeason)) selectedSeason=seasons.keySet().iterator().next();
        if(tvMode()){ tv.series(); return; }
        startScreen("series","Temporadas e episódios"); sectionTitle(lastSeriesName); line(ApiClient.field(ApiClient.object(lastSeries,"info"),"plot","overview","description"),Ui.MUTED,14,false);
        LinearLayout body=Ui.horizontal(this);
        LinearLayout seasonColumn=Ui.vertical(this);
        seasonColumn.setPadding(Ui.dp(this,3),Ui.dp(this,2),Ui.dp(this,3),Ui.dp(this,5));
        seasonColumn.addView(Ui.text(this,"TEMPORADAS",20,Ui.WHITE,true),Ui.lp(this,-1,47,2));
        ScrollView seasonScroll=Ui.scroll(this,seasonColumn);
        body.addView(seasonScroll,new LinearLayout.LayoutParams(Ui.dp(this,Ui.tv(this)?240:160),-2));
        LinearLayout episodeColumn=Ui.vertical(this); episodeColumn.setPadding(Ui.dp(this,9),0,Ui.dp(this,2),0);
        episodeColumn.addView(Ui.text(this,"EPISÓDIOS",20,Ui.WHITE,true),Ui.lp(this,-1,47,2));
        episodeContainer=Ui.vertical(this); ScrollView episodeScroll=Ui.scroll(this,episodeContainer); episodeColumn.addView(episodeScroll,new LinearLayout.LayoutParams(-1,0,1));
        body.addView(episodeColumn,new LinearLayout.LayoutParams(0,Ui.dp(this,Ui.tv(this)?630:520),1));
        page.addView(body,Ui.lp(this,-1,-2,4));
        for(String season:seasons.keySet()){Button b=Ui.button(this,season,season.equals(selectedSeason));b.setOnClickListener(v->{selectedSeason=season;showSeriesDetail();});seasonColumn.addView(b,Ui.lp(this,-1,51,3));}
        renderEpisodes(); fullButton("VOLTAR ÀS SÉRIES",false,()->redrawCatalog(""));
    }

    private void refreshSeriesEpisodesAfterEnrichment() {
        JSONArray episodes = lastSeries.optJSONArray("items"); if (episodes == null) return;
        // Remembers the selected season, so an enrichment rebuild does not jump back to the first
        // season.
        String currentSeason = selectedSeason; seasons.clear();
        for (int i=0; i<episodes.length(); i++) { JSONObject ep=episodes.optJSONObject(i); if (ep==null) continue; String season=seasonLabel(ep); if (!seasons.containsKey(season)) seasons.put(season,new ArrayList<>()); seasons.get(season).add(ep); }
        if (seasons.isEmpty()) return; if (seasons.containsKey(currentSeason)) selectedSeason=currentSeason; else selectedSeason=seasons.keySet().iterator().next();
        // Only the episode list is redrawn, not the whole screen.
        if (tvMode()) tv.refreshEnrichedEpisodes(); else if (episodeContainer!=null) renderEpisodes();
    }
    /**
     * Looks for a plot on the episode itself, then in its nested info or metadata objects, and
     * otherwise returns a fixed notice.
     */
    private static String episodePlot(JSONObject episode){ String plot=preferredMetadata(episode,"description","plot","overview","synopsis","episode_description"); if(!plot.isEmpty()) return plot; String[] containers={"episode_info","info","metadata","tmdb_data","tmdb_info"}; for(String key:containers){JSONObject sub=episode.optJSONObject(key); plot=preferredMetadata(sub,"description","plot","overview","synopsis","episode_description"); if(!plot.isEmpty()) return plot;} return "Sinopse deste episódio não disponibilizada pela fonte."; }
    /**
     * Season label rules: a name starting with "temporada" is kept, a numeric season becomes
     * "Temporada N", otherwise the name or "Temporada 1" is used. For example, season "2" gives
     * "Temporada 2", and an episode with no season fields gives "Temporada 1".
     */
    private String seasonLabel(JSONObject ep){String raw=ApiClient.field(ep,"category_name","season_name"),sid=ApiClient.field(ep,"category","season","season_number");if(sid.isEmpty())sid="1";if(raw.toLowerCase(Locale.ROOT).startsWith("temporada"))return raw;if(sid.matches("^[0-9]+$"))return"Temporada "+sid;return raw.isEmpty()?"Temporada 1":raw;}
    /**
     * One row per episode of the selected season. The row opens the player at that index with the
     * whole season as the list.
     */
    private void renderEpisodes(){episodeContainer.removeAllViews();ArrayList<JSONObject> list=seasons.get(selectedSeason);if(list==null)return;int number=0;for(JSONObject ep:list){final int index=number++;LinearLayout row=Ui.horizontal(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8));row.setBackground(Ui.bg(-15261650,Ui.dp(this,6),-13615536));row.setFocusable(true);ImageView thumb=Ui.poster(this,Ui.tv(this)?160:100,Ui.tv(this)?105:85);images.load(thumb,ApiClient.field(ep,"poster","cover","image","still_path"));row.addView(thumb);LinearLayout text=Ui.vertical(this);String title=ApiClient.field(ep,"title","name");if(title.isEmpty())title="Episódio "+(index+1);text.addView(Ui.text(this,title,Ui.tv(this)?17:14,Ui.WHITE,true));TextView plot=Ui.text(this,episodePlot(ep),Ui.tv(this)?13:12,Ui.MUTED,false);plot.setMaxLines(3);text.addView(plot);row.addView(text,new LinearLayout.LayoutParams(0,-2,1));row.setOnClickListener(v->openPlayer(list,index,lastSeriesName));row.setOnFocusChangeListener((v,h)->v.setBackground(Ui.bg(-15261650,Ui.dp(this,6),h?Ui.RED:-13615536)));episodeContainer.addView(row,Ui.lp(this,-1,-2,4));}}

    private void openPlayer(ArrayList<JSONObject> episodes,int index,String title){
        // Parallel lists for the whole list of items, so PlayerActivity can move to the next
        // episode by index.
        ArrayList<String> urls=new ArrayList<>(),titles=new ArrayList<>(),ids=new ArrayList<>();
        for(JSONObject item:episodes){urls.add(playUrl(item));titles.add(ApiClient.field(item,"title","name"));ids.add(ApiClient.field(item,"id","stream_id","episode_id"));}
        // Refuses an out-of-range index or an empty URL for the chosen item.
        if(index<0||index>=urls.size()||urls.get(index).isEmpty()){notice("Sem endereço de reprodução válido.");return;}
        Intent i=new Intent(this,PlayerActivity.class);i.putStringArrayListExtra("urls",urls);i.putStringArrayListExtra("titles",titles);
        // The series id is passed only for series, so other kinds send an empty value.
        i.putStringArrayListExtra("ids",ids);i.putExtra("index",index);i.putExtra("series",title);i.putExtra("series_id","series".equals(kind)?lastSeriesId:"");
        // The live flag tells the player whether the stream is a channel.
        i.putExtra("live","live".equals(kind));startActivity(i);
    }

    private JSONArray extractM3uLists(JSONObject res) {
        if (res == null) return new JSONArray();
        // The first array found under these keys wins, first at the root and then under data.
        String[] keys = {"items", "playlists", "lists", "device_playlists"};
        for (String key : keys) {
            JSONArray arr = res.optJSONArray(key);
            if (arr != null) return arr;
        }
        JSONObject data = res.optJSONObject("data");
        if (data != null) {
            for (String key : keys) {
                JSONArray arr = data.optJSONArray(key);
                if (arr != null) return arr;
            }
        }
        // Never returns null; a response without lists gives an empty array.
        return new JSONArray();
    }

    private void useM3uPlaylist(String id) {
        if (id.isEmpty()) { notice("Lista sem identificador. Atualize o site."); return; }
        submit(() -> {
            JSONObject selected = api.selectPlaylist(id);
            // A missing ok flag counts as success; an explicit false fails with the server's error
            // text.
            if (!selected.optBoolean("ok", true)) throw new Exception(ApiClient.field(selected, "error", "message"));
            // After selecting, registration confirms that the license still allows access.
            return api.register("m3u");
        }, res -> {
            applyMeta(res);
            // The selection itself must not be reported as a list update by the next poll.
            m3uPlaylistFingerprintReady = false;
            if (!m3uAccessActive(res)) showExpired();
            else { device.mode("m3u"); showHome(); notice("Lista selecionada com sucesso."); }
        }, e -> { notice("Não foi possível selecionar a lista: " + e); showPlaylists(); });
    }

    private void deleteM3uPlaylist(String id) {
        new AlertDialog.Builder(this)
                .setTitle("Excluir esta lista?")
                .setMessage("Somente exclua se não for mais utilizar essa lista.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Excluir", (d, w) -> submit(() -> api.deletePlaylist(id), r -> showPlaylists(), e -> notice("Falha ao excluir: " + e)))
                .show();
    }

    private JSONObject loadM3uPlaylistsSafely() throws Exception {
        try {
            return api.playlists();
        } catch (Exception first) {
            String msg = first.getMessage() == null ? "" : first.getMessage();
            // Only failures whose message mentions HTTP 422 are recovered; every other error is
            // rethrown unchanged.
            if (!msg.contains("422")) throw first;

            JSONObject register = api.register("m3u");
            // Recovery also needs an active license; otherwise the original error is thrown.
            if (register == null || !m3uAccessActive(register)) throw first;

            JSONArray items = extractM3uLists(register);
            // No list array: falls back to the selected or active playlist object, at the root or
            // under data, if it has an id.
            if (items.length() == 0) {
                JSONObject data = register.optJSONObject("data");
                JSONObject selected = register.optJSONObject("selected_playlist");
                if (selected == null) selected = register.optJSONObject("active_playlist");
                if (selected == null && data != null) selected = data.optJSONObject("selected_playlist");
                if (selected == null && data != null) selected = data.optJSONObject("active_playlist");
                if (selected != null && !ApiClient.field(selected, "id", "playlist_id").isEmpty()) items.put(selected);
            }

            // Still nothing: an entry is built from the selected playlist id alone, so the user
            // can at least go back to watching.
            if (items.length() == 0) {
                JSONObject data = register.optJSONObject("data");
                String selectedId = ApiClient.field(register, "selected_playlist_id", "active_playlist_id", "playlist_id");
                if (selectedId.isEmpty() && data != null) selectedId = ApiClient.field(data, "selected_playlist_id", "active_playlist_id", "playlist_id");
                if (!selectedId.isEmpty()) {
                    JSONObject synthetic = new JSONObject();
                    synthetic.put("id", selectedId);
                    synthetic.put("name", "Lista ativa no servidor");
                    synthetic.put("selected", true);
                    items.put(synthetic);
                }
            }

            if (items.length() == 0) throw first;
            JSONObject recovered = new JSONObject();
            recovered.put("items", items);
            // Marks the result as recovered, so the screens offer only watching, without selecting
            // or deleting.
            recovered.put("_zyx_fallback", true);
            return recovered;
        }
    }

    private void showPlaylists() {
        // Playlists exist only in M3U mode; other modes are sent home.
        if (!"m3u".equals(device.mode())) {
            notice("As listas M3U estão disponíveis no acesso por lista.");
            showHome();
            return;
        }
        if (tvMode()) tv.lists(null, "Consultando listas vinculadas ao MAC...");
        else {
            startScreen("lists", "Listas M3U cadastradas");
            sectionTitle("MINHAS LISTAS");
            line("Consultando site...", Ui.MUTED, 16, false);
        }
        // Loads through the recovery path; the callbacks check that the lists screen is still
        // shown.
        submit(() -> loadM3uPlaylistsSafely(), this::onPlaylistsLoaded, this::onPlaylistsFailed);
    }

    private void onPlaylistsLoaded(JSONObject res) {
        // A result that arrives after the user left the lists screen is ignored.
        if (!"lists".equals(pageId)) return;
        if (tvMode()) { tv.lists(res, ""); return; }
        startScreen("lists", "Listas M3U cadastradas");
        sectionTitle("MINHAS LISTAS");
        JSONArray items = extractM3uLists(res);
        boolean recovered = res.optBoolean("_zyx_fallback", false);
        // Recovered results get an explanation line, and the buttons below only go home.
        if (recovered) line("Mostrando somente listas confirmadas no cadastro. API de gerenciamento retornou 422.", Ui.MUTED, 14, false);
        if (items.length() == 0) line("Nenhuma lista vinculada a este MAC foi retornada pelo site.", Ui.MUTED, 16, false);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String id = ApiClient.field(item, "id", "playlist_id");
            String name = ApiClient.field(item, "name", "title", "playlist_name");
            String shown = name.isEmpty() ? id : name;
            // Listas recuperadas do cadastro só permitem assistir, sem selecionar ou excluir.
            if (recovered) fullButton("ASSISTIR: " + shown, true, this::showHome);
            else {
                fullButton("USAR: " + shown, true, () -> useM3uPlaylist(id));
                fullButton("EXCLUIR: " + shown, false, () -> deleteM3uPlaylist(id));
            }
        }
        fullButton("ATUALIZAR LISTAS", false, this::showPlaylists);
        fullButton("VOLTAR", false, this::showHome);
    }

    private void onPlaylistsFailed(String error) {
        // Errors are ignored when the lists screen is no longer shown.
        if (!"lists".equals(pageId)) return;
        if (tvMode()) {
            tv.lists(null, error.contains("422")
                    ? "API de listas rejeitou os dados (HTTP 422). A lista ativa segue preservada."
                    : "Não foi possível carregar as listas: " + error);
        } else {
            startScreen("lists", "Falha ao carregar as listas");
            line(error, Ui.MUTED, 17, false);
            fullButton("TENTAR NOVAMENTE", true, this::showPlaylists);
            fullButton("VOLTAR", false, this::showHome);
        }
    }

    /**
     * Every screen method checks this first and returns after handing off to the Tv class, so the
     * Tv stage layouts are the ones built.
     */
    private boolean tvMode() {
        // Always uses the TV layout and remote-control handling.
        return true;
    }

    /**
     * Draws each TV screen on a 1920x1080 stage scaled to the display, with remote-control focus
     * handling. Each screen starts with stage(), which cancels pending preview and EPG work,
     * releases the live player and records the new pageId. Tv also owns the live preview player,
     * the fullscreen and zapping state, the catalog grid and its adapter, the category sidebar
     * items and an EPG cache, all driven through epgHandler.
     */
    final class Tv {
        /**
         * Gold used for favorite channel names and the favorite label.
         */
        private static final int favGold = 0xffffd166;
        private final int red = 0xffe10613;
        private final int white = 0xfff5f7fb;
        private final int muted = 0xffaeb7c7;
        private final int plate = 0xf20d121b;
        /**
         * Root view passed to setContentView; stage is its scaled child.
         */
        private FrameLayout root;
        /**
         * Every stage coordinate is in 1920x1080 design pixels, and the stage's scale maps them to
         * the real screen.
         */
        private FrameLayout stage;
        /**
         * Channel list of the live screen; other methods refresh or focus it.
         */
        private ListView tvLiveChannelList;
        private TextView headerDate;
        /**
         * Channels on the live screen. Fullscreen and zapping index into it.
         */
        private ArrayList<JSONObject> liveChannels;
        /**
         * Channel under the list cursor, which may differ from livePreviewChannel, the one
         * actually playing. The favorite button acts on the cursor first.
         */
        private JSONObject liveCursorChannel;
        private TextView liveFavLabel;
        private TextView liveFullscreenInfo;
        private TextView livePlaybackStatus;
        private JSONObject livePreviewChannel;
        private ExoPlayer livePreviewPlayer;
        private PlayerView livePreviewView;
        private FrameLayout liveVideoSlot;
        private TextView movieCastView;
        private TextView movieMetaView;
        private TextView moviePlotView;
        private ImageView moviePosterView;
        /**
         * Delayed runnables kept by reference, so each new request can cancel the one still
         * waiting.
         */
        private Runnable pendingEpg;
        private Runnable pendingPreview;
        private Runnable pendingZap;
        private BaseAdapter tvCatalogAdapter;
        private GridView tvCatalogGrid;
        private TextView tvCatalogStatus;
        private ListView tvCategoryList;
        private LinearLayout visibleEpisodeColumn;
        /**
         * Key of the channel loaded in the player: its EPG id, or its URL. The same key with an
         * existing player skips reloading.
         */
        private String previewChannelId;
        /**
         * True only while the live channel screen is up; resumeLivePreview and the preview
         * runnable check it.
         */
        private boolean liveScreen;
        private boolean liveFullscreen;
        private int liveFullscreenIndex;
        /**
         * Hides the fullscreen info overlay; showLiveInfo schedules it.
         */
        private final Runnable hideLiveInfo;
        /**
         * Home tiles in creation order, so refreshHomePalette can restore focus by index after
         * rebuilding.
         */
        private final ArrayList<FrameLayout> homeCards;
        /**
         * Palette key that home was drawn with; home is rebuilt only when it changes.
         */
        private String homePalette;
        private final ArrayList<JSONObject> tvCategoryItems;
        private String tvCategoryKind;
        private int tvCategoryIndex;
        /**
         * catalogSession the current grid was built for. A matching value means a redraw only
         * rebinds data.
         */
        private int tvCatalogSession;
        /**
         * Grid position and session saved when an item is opened, so focus can return to that
         * poster once.
         */
        private int tvReturnGridPosition;
        private int tvReturnGridSession;
        /**
         * Main-thread handler for the preview, zap, info-hide and EPG delays; onDestroy empties
         * it.
         */
        private final Handler epgHandler;
        /**
         * Bumped for every EPG request and every new stage, so late EPG results are ignored.
         */
        private int epgGeneration;
        private final Map<String, JSONObject> epgCache;
        /**
         * Which button gets focus after a detail screen redraws: 0 the default, 1 favorite, 2
         * watched. Screens read it once and reset it.
         */
        private int detailKeep;

        private Tv() {
            previewChannelId = "";
            liveScreen = false;
            liveFullscreen = false;
            liveFullscreenIndex = -1;
            hideLiveInfo = () -> {
                if (liveFullscreenInfo != null) liveFullscreenInfo.setVisibility(View.GONE);
            };
            homeCards = new ArrayList<>();
            homePalette = "";
            tvCategoryItems = new ArrayList<>();
            tvCategoryKind = "";
            tvCategoryIndex = 0;
            tvCatalogSession = -1;
            tvReturnGridPosition = -1;
            tvReturnGridSession = -1;
            epgHandler = new Handler(Looper.getMainLooper());
            epgGeneration = 0;
            epgCache = new HashMap<>();
            detailKeep = 0;
        }

        private String liveId(JSONObject channel) {
            // A channel with neither an id nor a URL has no id and cannot be favorited.
            if (channel == null) return "";
            String id = ApiClient.field(channel, "id", "series_id", "stream_id");
            if (!id.isEmpty()) return id;
            String direct = ApiClient.field(channel, "direct_play_url", "play_url", "url", "stream_url");
            if (direct.isEmpty()) return "";
            // Derives a stable id from the URL hash when the channel has no id field, and writes
            // it into the channel object so later calls and the favorites store get the same
            // value.
            id = "livelink" + Integer.toHexString(direct.hashCode());
            try { channel.put("id", id); } catch (Exception ignored) { }
            return id;
        }

        private boolean liveFavorite(JSONObject channel) {
            String id = liveId(channel);
            // Channels without an id are never favorites.
            return !id.isEmpty() && device.favorite(id);
        }

        private String liveName(JSONObject channel) {
            String name = ApiClient.field(channel, "title", "name", "stream_display_name");
            return name.isEmpty() ? "Canal" : name;
        }

        private void toggleLiveFavorite(JSONObject channel) {
            String id = liveId(channel);
            if (id.isEmpty()) { notice("Este canal nao tem identificacao; nao da para favoritar."); return; }
            // Toggles the stored flag.
            boolean on = !device.favorite(id);
            device.favorite(id, on);
            // Adding also saves the channel so the favorites category can list it; removing
            // forgets it.
            if (on) device.rememberTitle("live", channel); else device.forgetTitle("live", id);
            notice(on ? "\u2605 " + liveName(channel) + " entrou nos favoritos"
                      : "\u2606 " + liveName(channel) + " saiu dos favoritos");
        }

        private boolean isFavoriteKey(int k) {
            // Any of these remote keys toggles a favorite: MENU, BOOKMARK, red, gamepad Y or STAR.
            return k == KeyEvent.KEYCODE_MENU || k == KeyEvent.KEYCODE_BOOKMARK
                || k == KeyEvent.KEYCODE_PROG_RED || k == KeyEvent.KEYCODE_BUTTON_Y || k == KeyEvent.KEYCODE_STAR;
        }

        private void refreshLiveList() {
            ListView l = tvLiveChannelList;
            // Rebinding lets the channel rows redraw their star and color.
            if (l != null && l.getAdapter() instanceof BaseAdapter)
                ((BaseAdapter) l.getAdapter()).notifyDataSetChanged();
        }

        private void updateLiveFavButton() {
            if (liveFavLabel == null) return;
            // The cursor channel wins over the playing one, so the button reflects the row the
            // user is on.
            JSONObject ch = liveCursorChannel != null ? liveCursorChannel : livePreviewChannel;
            boolean fav = liveFavorite(ch);
            liveFavLabel.setText(fav ? "\u2605 FAVORITO" : "\u2606 FAVORITAR");
            liveFavLabel.setTextColor(fav ? favGold : white);
        }

        private void favoriteFromList(ArrayList<JSONObject> list, boolean inModal, int pos) {
            // An invalid position does nothing.
            if (list == null || pos < 0 || pos >= list.size()) return;
            JSONObject ch = list.get(pos);
            liveCursorChannel = ch;
            toggleLiveFavorite(ch);
            updateLiveFavButton();
            refreshLiveList();
            // In the favorites category outside search, the catalog reopens so a removed channel
            // disappears from the list.
            if (!inModal && VIRTUAL_FAV.equals(categoryId)) openCatalog(categoryId, categoryName);
        }

        private void enterLiveFullscreen(int index) {
            // Needs a built live screen; otherwise nothing happens.
            if (liveChannels == null || liveVideoSlot == null || livePreviewView == null || livePlaybackStatus == null) return;
            if (index < 0 || index >= liveChannels.size()) return;
            // Cancels the pending preview and zap so they cannot switch channels after fullscreen
            // starts.
            if (pendingPreview != null) epgHandler.removeCallbacks(pendingPreview);
            if (pendingZap != null) { epgHandler.removeCallbacks(pendingZap); pendingZap = null; }
            liveFullscreenIndex = index;
            JSONObject ch = liveChannels.get(index); liveCursorChannel = ch; updateLiveFavButton();
            // A channel without a playback URL stays in the list view with a notice.
            if (ApiClient.field(ch, "direct_play_url", "play_url", "url", "stream_url").isEmpty()) {
                notice("Este canal não informou link de reprodução."); return;
            }
            // Se o player travou em canal anterior, força uma nova carga no canal escolhido.
            if (livePreviewPlayer != null && livePreviewPlayer.getPlayerError() != null) previewChannelId = "";
            // Loads the channel unless it is already the one playing, then makes sure playback
            // runs.
            playLivePreview(ch, livePlaybackStatus);
            if (livePreviewPlayer != null) livePreviewPlayer.play();
            if (!liveFullscreen) {
                liveFullscreen = true;
                // The video slot grows to the whole 1920x1080 stage and is brought in front of the
                // other views.
                liveVideoSlot.setLayoutParams(fp(0, 0, 1920, 1080));
                liveVideoSlot.bringToFront();
                livePreviewView.setKeepScreenOn(true);
            }
            // Shows the channel name and key hints, which hide after a delay.
            showLiveInfo(null);
        }

        private boolean exitLiveFullscreen() {
            // False lets the back handler continue when not in fullscreen.
            if (!liveFullscreen) return false;
            // A zap still waiting is run at once, so the channel the user landed on is loaded
            // before returning.
            if (pendingZap != null) { epgHandler.removeCallbacks(pendingZap); Runnable z = pendingZap; pendingZap = null; z.run(); }
            liveFullscreen = false;
            epgHandler.removeCallbacks(hideLiveInfo);
            if (liveFullscreenInfo != null) liveFullscreenInfo.setVisibility(View.GONE);
            // Puts the slot back at the preview position used by liveCatalog.
            if (liveVideoSlot != null) liveVideoSlot.setLayoutParams(fp(1059, 239, 758, 405));
            if (livePreviewView != null) livePreviewView.setKeepScreenOn(false);
            ListView list = tvLiveChannelList;
            // Selects the channel that was on screen in fullscreen, so the list cursor follows
            // zapping.
            if (list != null && liveChannels != null && liveFullscreenIndex >= 0 && liveFullscreenIndex < liveChannels.size()) {
                list.setItemChecked(liveFullscreenIndex, true);
                list.requestFocus();
                list.setSelection(liveFullscreenIndex);
            }
            return true;
        }

        private boolean liveFullscreenKey(KeyEvent event) {
            // Returns false outside fullscreen, so normal key dispatch continues.
            if (!liveFullscreen) return false;
            int k = event.getKeyCode();
            // Favorite keys are consumed on both press and release but toggle only on press.
            if (isFavoriteKey(k)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && liveChannels != null
                        && liveFullscreenIndex >= 0 && liveFullscreenIndex < liveChannels.size()) {
                    JSONObject ch = liveChannels.get(liveFullscreenIndex);
                    liveCursorChannel = ch;
                    toggleLiveFavorite(ch); updateLiveFavButton(); refreshLiveList(); showLiveInfo(null);
                }
                return true;
            }
            boolean nav = k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_CHANNEL_UP || k == KeyEvent.KEYCODE_DPAD_DOWN
                || k == KeyEvent.KEYCODE_CHANNEL_DOWN || k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT
                || k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_NUMPAD_ENTER;
            // Keys other than navigation and OK fall through to normal dispatch, which includes
            // BACK.
            if (!nav) return false;
            // Releases of navigation keys are consumed, so the views behind fullscreen do not
            // react.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            // UP and CHANNEL_DOWN go to the previous channel, DOWN and CHANNEL_UP to the next. OK,
            // LEFT and RIGHT only show the info overlay.
            if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_CHANNEL_DOWN) zapLive(-1);
            else if (k == KeyEvent.KEYCODE_DPAD_DOWN || k == KeyEvent.KEYCODE_CHANNEL_UP) zapLive(1);
            else showLiveInfo(null);
            return true;
        }

        private void zapLive(int delta) {
            if (liveChannels == null || liveChannels.isEmpty()) return;
            int n = liveChannels.size();
            // Wraps around both ends. For example, with 10 channels at index 0, a delta of -1
            // gives ((-1 % 10) + 10) % 10 = 9.
            int target = ((liveFullscreenIndex + delta) % n + n) % n;
            liveFullscreenIndex = target;
            // The overlay shows the target name at once, even though loading waits.
            showLiveInfo(null);
            // Each press replaces the pending load, so only the last channel is loaded.
            if (pendingZap != null) epgHandler.removeCallbacks(pendingZap);
            pendingZap = () -> {
                pendingZap = null;
                // The captured target is checked against the current list, which may have been
                // replaced or left.
                if (!liveFullscreen || liveChannels == null || target >= liveChannels.size() || livePlaybackStatus == null) return;
                JSONObject channel = liveChannels.get(target);
                if (ApiClient.field(channel, "direct_play_url", "play_url", "url", "stream_url").isEmpty()) {
                    showLiveInfo("Este canal não informou link de reprodução     •     ▲ ▼ troca de canal"); return;
                }
                playLivePreview(channel, livePlaybackStatus);
            };
            // O canal só carrega depois de uma parada curta. Assim, o aparelho não
            // inicializa um player a cada botão pressionado durante a navegação.
            epgHandler.postDelayed(pendingZap, 450);
        }

        private void showLiveInfo(String extra) {
            // Only in fullscreen with an overlay and a channel list.
            if (!liveFullscreen || liveFullscreenInfo == null || liveChannels == null) return;
            String name = "";
            if (liveFullscreenIndex >= 0 && liveFullscreenIndex < liveChannels.size())
                name = ApiClient.field(liveChannels.get(liveFullscreenIndex), "title", "name", "stream_display_name");
            String head = name.isEmpty() ? "Canal" : name;
            JSONObject cur = (liveFullscreenIndex >= 0 && liveFullscreenIndex < liveChannels.size())
                ? liveChannels.get(liveFullscreenIndex) : null;
            boolean fav = liveFavorite(cur);
            if (fav) head = "\u2605 " + head;
            // An explicit message replaces the key hints.
            String info = extra != null ? extra
                    : "▲ ▼ troca de canal     •     MENU " + (fav ? "tira dos favoritos" : "favorita") + "     •     VOLTAR sai da tela cheia";
            liveFullscreenInfo.setText(head + "\n" + info);
            liveFullscreenInfo.setVisibility(View.VISIBLE);
            liveFullscreenInfo.bringToFront();
            epgHandler.removeCallbacks(hideLiveInfo);
            // Key hints stay for 3.5 s and explicit messages for 8 s.
            epgHandler.postDelayed(hideLiveInfo, extra != null ? 8000 : 3500);
        }

        private void releaseLivePreview() {
            // Cancels the pending zap and overlay hide, so no callback touches released views.
            if (pendingZap != null) { epgHandler.removeCallbacks(pendingZap); pendingZap = null; }
            epgHandler.removeCallbacks(hideLiveInfo);
            // Drops all live-screen references, so callbacks that check them return early.
            liveFullscreen = false; liveFullscreenIndex = -1; liveVideoSlot = null; liveFullscreenInfo = null;
            livePlaybackStatus = null;
            liveChannels = null;
            livePreviewChannel = null;
            liveFavLabel = null; liveCursorChannel = null;
            // Releases the ExoPlayer, so its decoder resources are freed when the live screen is
            // left.
            if (livePreviewPlayer != null) { livePreviewPlayer.release(); livePreviewPlayer = null; }
            if (livePreviewView != null) { livePreviewView.setKeepScreenOn(false); livePreviewView.setPlayer(null); livePreviewView = null; }
            // Cleared, so the next preview always loads even for the same channel.
            previewChannelId = "";
        }

        private void pauseLivePreview() { if (livePreviewPlayer != null) livePreviewPlayer.pause(); }
        /**
         * Resumes only on the live screen with a player.
         */
        private void resumeLivePreview() { if (liveScreen && livePreviewPlayer != null) livePreviewPlayer.play(); }

        private void playLivePreview(JSONObject c, TextView status) {
            // Identifies the channel by its EPG id and falls back to the URL.
            String cid = epgChannelId(c);
            String url = ApiClient.field(c, "direct_play_url", "play_url", "url", "stream_url");
            if (url.isEmpty()) {
                status.setText("Este canal não informou link de reprodução.");
                return;
            }
            if (cid.isEmpty()) cid = url;
            // The same channel with an existing player is not reloaded.
            if (cid.equals(previewChannelId) && livePreviewPlayer != null) return;
            previewChannelId = cid;
            livePreviewChannel = c;
            try {
                if (livePreviewPlayer == null) {
                    // Buffer durations in ms: at least 50 s and at most 50 s buffered, with 1 s
                    // needed to start and 2.5 s after a rebuffer.
                    DefaultLoadControl loadControl =
                            new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(50000, 50000, 1000, 2500)
                            .build();
                    livePreviewPlayer = new ExoPlayer.Builder(MainActivity.this)
                            .setLoadControl(loadControl).build();
                    // The listener is added once when the player is created, and reports playback
                    // errors in the status line and the overlay.
                    livePreviewPlayer.addListener(new Player.Listener() {
                        @Override public void onPlayerError(PlaybackException e) {
                            if (livePlaybackStatus != null) livePlaybackStatus.setText("Canal indisponível agora. Escolha outro canal.");
                            showLiveInfo("Canal indisponível agora     •     ▲ ▼ troca de canal     •     VOLTAR sai");
                        }
                    });
                    // A player is attached to the preview view only when the view exists.
                    if (livePreviewView != null) livePreviewView.setPlayer(livePreviewPlayer);
                }
                MediaItem.Builder media = new MediaItem.Builder().setUri(Uri.parse(url));
                // The MIME type is chosen from the path with the query string removed. For
                // example, "live.m3u8?token=1" is set as HLS and a .mpd path as DASH.
                String low = url.toLowerCase(Locale.ROOT).split("\\?", 2)[0];
                if (low.endsWith(".m3u8")) media.setMimeType(MimeTypes.APPLICATION_M3U8);
                else if (low.endsWith(".mpd")) media.setMimeType(MimeTypes.APPLICATION_MPD);
                livePreviewPlayer.setMediaItem(media.build());
                livePreviewPlayer.prepare();
                livePreviewPlayer.play();
                // The status only says the load was started; errors arrive later through the
                // listener.
                status.setText("Reproduzindo • OK no canal para TELA CHEIA");
            } catch (Exception e) {
                status.setText("Reprodução indisponível: selecione outro canal.");
            }
        }

        /**
         * Stage units are already pixels, because the stage's scale handles density, so dp values
         * are only rounded.
         */
        private int px(float dp) { return Math.round(dp); }

        /**
         * Places a child at stage coordinates through margins inside a FrameLayout.
         */
        private FrameLayout.LayoutParams fp(int x, int y, int w, int h) {
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
            p.leftMargin = x; p.topMargin = y; return p;
        }
        private void rect(FrameLayout parent, int x, int y, int w, int h, int color) {
            View v = new View(MainActivity.this); v.setBackgroundColor(color);
            parent.addView(v, fp(x, y, w, h));
        }
        /**
         * Text size is in stage pixels so it scales with the stage.
         */
        private TextView label(FrameLayout parent, String text, int x, int y, int w, int h,
                               int textPx, int color, boolean bold) {
            // Text sizes are stage pixels, so they scale with the stage.
            TextView t = new TextView(MainActivity.this); t.setText(text); t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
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
            // Every panel is a child of the stage.
            FrameLayout f = new FrameLayout(MainActivity.this); f.setBackgroundColor(color);
            stage.addView(f, fp(x, y, w, h)); return f;
        }

        private FrameLayout stage(String nextPage) {
            // A new screen cancels the pending preview and EPG request.
            if (pendingPreview != null) epgHandler.removeCallbacks(pendingPreview);
            if (pendingEpg != null) epgHandler.removeCallbacks(pendingEpg);
            // Invalidates EPG requests already in flight.
            epgGeneration++;
            // The live player lives only on the live screen, so every other stage releases it.
            releaseLivePreview(); liveScreen = false;
            pageId = nextPage;
            // Full-screen immersive mode hides the status and navigation bars.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            root = new FrameLayout(MainActivity.this); root.setBackgroundColor(0xFF05070B);
            // Pivot at the top-left, so scaling keeps stage coordinates anchored at the screen's
            // origin.
            stage = new FrameLayout(MainActivity.this); stage.setPivotX(0); stage.setPivotY(0);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Layout fixo em 1920x1080, escalado para a tela real.
            stage.setScaleX(dm.widthPixels / 1920.0F); stage.setScaleY(dm.heightPixels / 1080.0F);
            root.addView(stage, new FrameLayout.LayoutParams(1920, 1080));
            ImageView background = art(stage, R.drawable.roku_bg, 0, 0, 1920, 1080, ImageView.ScaleType.FIT_XY);
            // Only home shows the theme background image; other screens keep the bundled one.
            if ("home".equals(nextPage) && !themeBackground.isEmpty()) images.load(background, themeBackground);
            // A dark overlay keeps text readable over any background.
            rect(stage, 0, 0, 1920, 1080, 0xD3070A10);
            setContentView(root); return stage;
        }

        private void header(boolean home) {
            // Home shows only a large centered logo; other screens get a header bar.
            if (home) {
                ImageView logo = art(stage, R.drawable.roku_header_logo, 710, 25, 500, 182, ImageView.ScaleType.FIT_CENTER);
                if (!brandLogo.isEmpty()) images.load(logo, brandLogo);
                return;
            }
            rect(stage, 0, 0, 1920, 126, 0xF505070A);
            ImageView logo = art(stage, R.drawable.roku_header_logo, 64, 4, 220, 120, ImageView.ScaleType.FIT_CENTER);
            if (!brandLogo.isEmpty()) images.load(logo, brandLogo);
            headerDate = label(stage, "", 305, 43, 670, 39, 22, muted, false);
            // The header line shows the expiry only for partners.
            if ("partner".equals(device.mode()) && !partnerExpiry.isEmpty()) {
                headerDate.setText("Vence: " + partnerExpiry);
            }
            // Clock captured when the header is drawn; it does not tick.
            String hour = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
            label(stage, hour, 1650, 38, 170, 50, 31, white, true).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }

        private void focus(FrameLayout tile, boolean on) {
            // Focused tiles get a 7px white outline, unfocused ones a 2px grey one.
            GradientDrawable bg = Ui.bg(0xFF111823, 0, on ? white : 0xFF29313B);
            bg.setStroke(on ? 7 : 2, on ? white : 0xFF29313B);
            tile.setBackground(bg);
        }
        private FrameLayout clickFrame(int x, int y, int w, int h, Runnable action) {
            FrameLayout f = panel(x, y, w, h, 0xFF111823); f.setFocusable(true); f.setClickable(true);
            // Unfocused look first; the listener switches it on focus changes.
            focus(f, false); f.setOnClickListener(v -> action.run());
            f.setOnFocusChangeListener((v, on) -> focus(f, on)); return f;
        }
        private FrameLayout choice(int x, int y, int w, int h, String text, boolean selected, Runnable action) {
            FrameLayout f = clickFrame(x, y, w, h, action);
            // Child 0 is the fill rectangle and child 1 the label. The focus listener below and
            // liveFavLabel rely on that order.
            rect(f, 5, 5, w-10, h-10, selected ? red : 0xFF171F2B);
            label(f, text, 24, 7, w-45, h-14, 23, white, selected);
            f.setOnFocusChangeListener((v,on)->{focus(f,on); f.getChildAt(0).setBackgroundColor(on||selected?red:0xFF171F2B);});
            return f;
        }
        private void planPanel(FrameLayout tile, String plan) {
            // The selected state is read once when the panel is built; chooseLicensePlan rebuilds
            // the screen on change.
            boolean on = plan.equals(selectedLicensePlan);
            tile.setFocusable(true); tile.setClickable(true);
            tile.setBackground(Ui.bg(on ? 0xFF26121A : 0xFF151D28, 0, on ? red : 0xFF303743));
            tile.setOnClickListener(v -> chooseLicensePlan(plan));
            tile.setOnFocusChangeListener((v, focused) -> {
                focus(tile, focused);
                tile.setBackground(Ui.bg(focused ? 0xFF371A24 : (on ? 0xFF26121A : 0xFF151D28),
                        0, focused ? white : (on ? red : 0xFF303743)));
                // Keeping focus on another plan for 100 ms selects it, but only if focus is still
                // there and a checkout screen is shown.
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
            // A red side bar and a filled bullet mark the selected plan.
            rect(tile, 0, 0, 7, h, on ? red : 0xFF303743);
            label(tile, (on ? "●  " : "○  ") + text, 29, 8, w - 56, h - 16,
                    31, white, true);
            return tile;
        }

        private void footer(String first, String second, String third) {
            rect(stage, 100, 918, 1720, 118, 0xF3090D13);
            rect(stage, 100, 918, 1720, 2, 0xFF2A303A);
            label(stage, "MAC:", 135, 932, 210, 31, 20, muted, true);
            // MAC and device key are tap-to-copy.
            copyLabel(stage, "MAC", device.virtualMac().toUpperCase(), 135, 967, 455, 46, 24, white);
            label(stage, "DEVICE KEY:", 590, 932, 320, 31, 20, muted, true);
            copyLabel(stage, "Device Key", device.deviceKey(), 590, 967, 455, 46, 24, white);
            label(stage, third, 1090, 935, 680, 36, 20, muted, true);
            TextView activation = label(stage, second, 1015, 970, 810, 52, 23, red, true);
            activation.setGravity(Gravity.CENTER);
            // Partners do not use the activation site, so the link is inert for them.
            if (!"partner".equals(device.mode())) {
                activation.setFocusable(true); activation.setClickable(true);
                activation.setOnClickListener(v -> openActivationUrl());
                // A long press copies the stored activation URL instead of opening it.
                activation.setOnLongClickListener(v -> { copyText("Site", device.activationUrl()); return true; });
            }
        }
        private FrameLayout tile(int x, int y, int w, int h, int bg, int icon, String title, String subtitle, Runnable action) {
            FrameLayout f = clickFrame(x, y, w, h, action);
            ImageView image = art(f, bg, 7, 7, w-14, h-14, ImageView.ScaleType.CENTER_CROP);
            String photo = "";
            // Theme photos replace only the live, movie and series backgrounds.
            if (bg == R.drawable.roku_live_bg) photo = themeLive;
            else if (bg == R.drawable.roku_movies_bg) photo = themeMovie;
            else if (bg == R.drawable.roku_series_bg) photo = themeSeries;
            if (!photo.isEmpty()) images.load(image, photo);
            rect(f, 7, 7, w-14, h-14, 0x30020409);
            // Large tiles, 400 or more tall, get a taller label band and a larger icon. For
            // example, the 470-tall live tile gets a 155 band and a 170 icon; the 226-tall tiles
            // get 92 and 88.
            int labelH = h >= 400 ? 155 : 92;
            rect(f, 7, h-labelH, w-14, labelH-7, 0xCF03050A);
            rect(f, 7, 7, w-14, 4, red);
            int iconSize = h >= 400 ? 170 : 88; art(f, icon, (w-iconSize)/2, h >= 400 ? 105 : 34, iconSize, iconSize, ImageView.ScaleType.FIT_CENTER);
            label(f, title, 25, h-(h >= 400 ? 142 : 84), w-50, h >= 400 ? 56 : 46,
                    h >= 400 ? 38 : 33, white, true).setGravity(Gravity.CENTER);
            TextView description = label(f, subtitle, 23, h-(h >= 400 ? 83 : 42),
                    w-46, 34, h >= 400 ? 23 : 22, muted, false);
            description.setGravity(Gravity.CENTER); description.setSingleLine(true);
            description.setEllipsize(TextUtils.TruncateAt.END);
            return f;
        }

        private void loading() {
            stage("loading"); header(false);
            label(stage, "Conectando ao servidor...", 180, 430, 1540, 80, 40, white, true).setGravity(Gravity.CENTER);
        }

        private void home() {
            stage("home"); header(true);
            // Cleared so refreshHomePalette indexes only the tiles of this build.
            homeCards.clear();
            FrameLayout live = tile(100, 238, 500, 470, R.drawable.roku_live_bg,
                    R.drawable.roku_live_icon, "AO VIVO", "Canais e programação", () -> openCategories("live"));
            // Each tile goes through homeCard, which applies the partner palette and focus
            // outline.
            homeCard(live, "live");
            homeCard(tile(625, 238, 350, 226, R.drawable.roku_movies_bg, R.drawable.roku_movies_icon, "FILMES", "Catálogo de filmes", () -> openCategories("movie")), "movie");
            homeCard(tile(993, 238, 350, 226, R.drawable.roku_series_bg, R.drawable.roku_series_icon, "SÉRIES", "", () -> openCategories("series")), "series");
            homeCard(tile(625, 482, 350, 226, R.drawable.roku_account_bg, R.drawable.roku_account_icon, "CONTA", partnerExpiry.isEmpty() ? "" : "Vence: " + partnerExpiry, MainActivity.this::showAccount), "account");
            homeCard(tile(993, 482, 350, 226, R.drawable.roku_refresh_bg, R.drawable.roku_refresh_icon, "ATUALIZAR", "Atualizar aplicativo", () -> fetch(() -> api.register(device.mode()), got -> {
                applyMeta(got);
                if ("m3u".equals(device.mode()) && !m3uAccessActive(got)) showExpired();
                else { home(); notice("Atualizado."); }
            })), "refresh");
            rect(stage, 1370, 238, 450, 470, 0xF50B0F16);
            rect(stage, 1370, 238, 5, 470, red);
            // The lists tile exists only in M3U mode.
            if ("m3u".equals(device.mode())) homeCard(tile(1390, 255, 410, 190, R.drawable.roku_series_bg, R.drawable.roku_series_icon, "LISTAS", "Gerenciar listas", MainActivity.this::showPlaylists), "lists");
            FrameLayout swap = choice(1405, 630, 370, 75, "TROCAR ACESSO", false, () -> new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Trocar o acesso?").setMessage("Este aparelho vai sair do acesso atual e será preciso digitar a senha novamente. Para apenas fechar o aplicativo, use o botão VOLTAR.")
                    .setNegativeButton("Cancelar", null).setPositiveButton("Trocar", (d, w) -> { device.clearMode(); showSetup(); }).show());
            // The access-swap button gets the palette focus styling.
            homeButton(swap);
            // Footer: codigos do aparelho antes do site.
            footer("", "partner".equals(device.mode()) ? "ATIVADO POR PARCERIA" : device.activationUrl(), "partner".equals(device.mode()) ? "ACESSO DO PARCEIRO" : "SITE DE ATIVAÇÃO:");
            // Cor de fundo do tema quando nao ha imagem de fundo.
            if (zyxBackground != null && (themeBackground == null || themeBackground.trim().isEmpty())) {
                // The color is used only without a theme background image, matching
                // zyxApplyHomePalette.
                root.setBackgroundColor(zyxBackground);
            }
            // Records the palette home was drawn with, for refreshHomePalette.
            homePalette = zyxPaletteKey();
            // The live tile starts focused.
            live.requestFocus();
            if ("partner".equals(device.mode()) && !partnerExpiry.isEmpty()) {
                label(stage, "Vence: " + partnerExpiry, 1310, 176, 530, 40,
                        23, muted, false).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        }
        private int homeAccent() {
            // Focus outline color: highlight, then primary, then the built-in red.
            return zyxHighlight != null ? zyxHighlight
                    : (zyxPrimary != null ? zyxPrimary : red);
        }
        private int homeEdge() {
            // Idle outline color: primary, then cards, then the built-in grey.
            return zyxPrimary != null ? zyxPrimary
                    : (zyxCards != null ? zyxCards : 0xFF29313B);
        }
        private void homeFrame(FrameLayout tile, int fill, boolean on) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(fill);
            // Rounded corners only when the partner sent a card color.
            if (zyxCards != null) bg.setCornerRadius(4f);
            int edge = on ? homeAccent() : homeEdge();
            // The outline is 8 wide when focused and 3 otherwise.
            bg.setStroke(on ? 8 : 3, edge); tile.setBackground(bg);
        }
        private void homeCard(FrameLayout tile, String kind) {
            // Tiles with a theme photo keep the photo and only get text colors.
            boolean realPhoto = ("live".equals(kind) && themeLive != null && !themeLive.trim().isEmpty()) ||
                    ("movie".equals(kind) && themeMovie != null && !themeMovie.trim().isEmpty()) ||
                    ("series".equals(kind) && themeSeries != null && !themeSeries.trim().isEmpty());
            boolean solid = false;
            if (zyxCards != null && !realPhoto) {
                zyxPaintInner(tile, zyxCards, true);
                solid = true;
            }
            if (zyxText != null) zyxPaintText(tile, zyxText);
            // The fill is captured for the focus listener, so focus changes keep the same fill.
            int fill = solid ? zyxCards : 0xFF111823;
            homeFrame(tile, fill, tile.hasFocus());
            tile.setOnFocusChangeListener((v, on) -> homeFrame(tile, fill, on));
            homeCards.add(tile);
        }
        private void homeButton(FrameLayout button) {
            View content = button.getChildAt(0);
            homeFrame(button, 0xFF111823, button.hasFocus());
            button.setOnFocusChangeListener((v, on) -> {
                homeFrame(button, 0xFF111823, on);
                // Also recolors the inner fill, which is child 0 of a choice.
                if (content != null) content.setBackgroundColor(on ? homeAccent() : 0xFF171F2B);
            });
        }
        private void refreshHomePalette() {
            // Acts only while home is on screen.
            if (!"home".equals(pageId) || root == null) return;
            String current = zyxPaletteKey();
            // An unchanged palette avoids a needless rebuild.
            if (current.equals(homePalette)) return;
            int selected = 0;
            // Remembers which tile had focus; with none, it falls back to the first.
            for (int i = 0; i < homeCards.size(); i++) if (homeCards.get(i).hasFocus()) selected = i;
            home();
            // Home rebuilt homeCards, so the index is checked against the new list.
            if (selected < homeCards.size()) homeCards.get(selected).requestFocus();
        }
  private void setup() {
            stage("setup");
            header(false);
            rect(stage, 72, 160, 1776, 820, -200865521);
            label(stage, "Como deseja entrar?", 120, 205, 760, 62, 44, white, true);
            label(stage, "Escolha como acessar o ZYX PLAYER.", 120, 278, 800, 50, 25, muted, false);
            choice(120, 395, 760, 80, "ENTRAR COM CÓDIGO", true, MainActivity.this::showPartnerLogin);
            choice(120, 495, 760, 80, "ATIVAR COM LISTA M3U", false, MainActivity.this::showM3u);
            FrameLayout partner = panel(980, 205, 760, 245, plate);
            rect(partner, 0, 0, 5, 245, red);
            label(partner, "ENTRAR COM CÓDIGO", 40, 30, 660, 47, 31, white, true);
            TextView partnerText = label(partner, "Use o código do servidor, usuário e senha enviados pelo parceiro.", 40, 95, 675, 120, 27, muted, false);
            partnerText.setGravity(Gravity.TOP);
            partnerText.setMaxLines(3);
            FrameLayout m3u = panel(980, 480, 760, 245, plate);
            rect(m3u, 0, 0, 5, 245, red);
            label(m3u, "ATIVAR COM LISTA M3U", 40, 28, 670, 47, 31, white, true);
            TextView m3uText = label(m3u, "Cadastre a lista no site usando MAC e Device Key. O acesso inicia com sete dias grátis.", 40, 90, 675, 120, 27, muted, false);
            m3uText.setGravity(Gravity.TOP);
            m3uText.setMaxLines(3);
            // An empty stored activation URL falls back to the built-in site.
            footer("", device.activationUrl().isEmpty() ? "https://activation-portal.example/activate" : device.activationUrl(), "SITE DE ATIVAÇÃO:");
        }

        private EditText input(FrameLayout parent, String hint, String value, int y, boolean secret) {
            final EditText field = new EditText(MainActivity.this);
            field.setSingleLine(true);
            field.setTextColor(white);
            field.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
            field.setHintTextColor(-7431250);
            field.setHint(hint);
            // Prefilled with the saved value.
            field.setText(value);
            if (secret) field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            field.setPadding(26, 0, 26, 0);
            field.setBackground(Ui.bg(-15261651, 0, -13485499));
            parent.addView(field, fp(25, y, 850, 80));
            return field;
        }
/**
 * Reconnect screen; retrying and the backoff schedule are handled by zyxOffline.
 */
private void offline(String message) {
        stage("offline");
        header(false);
        rect(stage, 78, 160, 1764, 745, -251131376);
        label(stage, "Sem conexão com o servidor", 115, 215, 1690, 66, 47, white, true);
        TextView description = label(stage, "Seu acesso continua salvo neste aparelho. Não é preciso digitar os dados de novo: assim que a internet voltar, o ZYX PLAYER entra sozinho.", 115, 305, 1690, 110, 28, muted, false);
        description.setGravity(Gravity.TOP);
        description.setMaxLines(3);
        label(stage, "Tentando reconectar automaticamente...", 115, 440, 1690, 50, 28, white, true);
        String clean = message == null ? "" : message.trim();
        // Shows at most 150 characters of the error detail.
        if (clean.length() > 150) clean = clean.substring(0, 150);
        if (!clean.isEmpty()) label(stage, "Detalhe: " + clean, 115, 510, 1690, 46, 23, muted, false);
        FrameLayout retry = choice(115, 640, 620, 80, "TENTAR NOVAMENTE", true, () -> zyxRetryNow());
        choice(760, 640, 420, 80, "SAIR", false, MainActivity.this::finish);
        // Retry starts focused, so OK retries at once.
        retry.requestFocus();
    }
    private void rescale() {
            // Nothing to scale before the first stage exists.
            if (stage == null) return;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Layout is designed for 1920x1080 and scaled to the real screen
            stage.setScaleX(dm.widthPixels / 1920.0F);
            stage.setScaleY(dm.heightPixels / 1080.0F);
        }
private void login() {
        stage("login");
        header(false);
        rect(stage, 78, 160, 1764, 820, -267908592);
        // Painel esquerdo (campos)
        FrameLayout left = panel(110, 188, 930, 620, -133426919);
        rect(left, 0, 0, 5, 620, red);
        label(left, "Entrar com código do servidor", 40, 30, 860, 66, 37, white, true);
        label(left, "Informe o código, usuário e senha.", 40, 108, 810, 40, 25, muted, false);
        // Fields are prefilled from the saved partner session.
        final EditText code = input(left, "Código do servidor", zyxSession.code(), 184, false);
        final EditText user = input(left, "Usuário", zyxSession.user(), 284, false);
        final EditText pass = input(left, "Senha", zyxSession.password(), 384, true);
        FrameLayout connect = clickFrame(150, 672, 850, 82, () -> {
            String servidorCodigo = code.getText().toString().trim();
            String usuario = user.getText().toString().trim();
            String senha = pass.getText().toString();
            // All three fields are required; the password is not trimmed.
            if (servidorCodigo.isEmpty() || usuario.isEmpty() || senha.isEmpty()) { notice("Informe código, usuário e senha."); return; }
            submit(
                () -> api.partnerLogin(servidorCodigo, usuario, senha),
                (response) -> {
                    applyMeta(response);
                    authorizePartner(response, () -> {
                        // Credentials are saved only after authorizePartner accepted the login.
                        zyxSession.savePartner(servidorCodigo, usuario, senha);
                        device.mode("partner");
                        pass.setText("");
                        showHome();
                        // Revalidates in the background; metadata is applied only with server
                        // proof.
                        fetch(() -> api.register("partner"), (status) -> { if (partnerSessionApproved(status)) applyMeta(status); });
                    });
                },
                (error) -> partnerFailure(error)
            );
        });
        // Retângulo interno com 6 px de borda
        rect(connect, 6, 6, 838, 70, red);
        label(connect, "CONECTAR", 28, 8, 780, 60, 30, white, true);
        // Painel direito (banner com imagem)
        FrameLayout right = panel(1070, 245, 700, 470, plate);
        art(right, R.drawable.roku_access_bg, 0, 0, 700, 470, ImageView.ScaleType.CENTER_CROP);
        rect(right, 0, 0, 700, 470, -1694103539);
        rect(right, 0, 0, 700, 5, red);
        label(right, "ACESSO DO SERVIDOR", 40, 33, 620, 46, 32, white, true);
        label(right, "1. Digite o código do parceiro.", 40, 145, 625, 48, 25, white, false);
        label(right, "2. Informe usuário e senha.", 40, 220, 625, 48, 25, white, false);
        label(right, "3. Selecione CONECTAR.", 40, 295, 625, 48, 25, white, false);
        label(right, "O acesso fica salvo neste aparelho.", 40, 370, 625, 48, 25, muted, false);
    }
    private void expired() {
        // Entering from another screen always starts on the annual plan.
        if (!"expired".equals(pageId)) selectedLicensePlan = "annual";
        stage("expired");
        header(false);
        rect(stage, 78, 160, 1764, 745, -251131376);
        label(stage, "ATIVE SEU ZYX PLAYER", 115, 185, 1610, 64, 49, white, true);
        label(stage, "Licença pendente ou vencida. Seu MAC e suas listas permanecem salvos.", 115, 266, 1650, 45, 28, muted, false);

        FrameLayout annual = panel(115, 352, 840, 155, -15393496);
        rect(annual, 0, 0, 7, 155, red);
        label(annual, "PLANO ANUAL", 40, 20, 620, 45, 31, white, true);
        label(annual, zyxMoney(zyxAnnualCents), 40, 72, 380, 66, 52, white, true);
        label(annual, "12 meses de licença", 390, 83, 420, 42, 25, muted, false);
        // The plan panels select their plan when focused or clicked.
        planPanel(annual, "annual");

        FrameLayout lifetime = panel(115, 527, 840, 155, -15393496);
        rect(lifetime, 0, 0, 7, 155, red);
        label(lifetime, "PLANO VITALÍCIO", 40, 20, 640, 45, 31, white, true);
        label(lifetime, zyxMoney(zyxLifetimeCents), 40, 72, 400, 66, 52, white, true);
        label(lifetime, "Pagamento único", 410, 83, 370, 42, 25, muted, false);
        planPanel(lifetime, "lifetime");

        TextView mac = label(stage, "MAC: " + device.virtualMac().toUpperCase(), 125, 702, 810, 37, 25, white, true);
        mac.setFocusable(true); mac.setClickable(true); mac.setOnClickListener(v -> copyText("MAC", device.virtualMac().toUpperCase()));
        TextView key = label(stage, "DEVICE KEY: " + device.deviceKey(), 125, 749, 820, 37, 23, muted, true);
        key.setFocusable(true); key.setClickable(true); key.setOnClickListener(v -> copyText("Device Key", device.deviceKey()));

        FrameLayout qrBox = panel(1000, 350, 795, 430, -15722461);
        rect(qrBox, 0, 0, 7, 430, red);
        label(qrBox, "ESCANEIE PARA PAGAR", 55, 18, 700, 50, 34, white, true);
        label(qrBox, "Selecionado: " + licensePlanLabel(), 55, 76, 700, 42, 25, muted, false);
        final ImageView qr = new ImageView(MainActivity.this);
        qr.setBackgroundColor(Color.WHITE); qr.setPadding(13, 13, 13, 13); qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final TextView pixStatus = label(qrBox, "Carregando PIX Paggone...", 365, 255, 390, 95, 22, muted, false);
        qrBox.addView(qr, fp(50, 118, 300, 300));
        // The QR bitmap is requested at 430 pixels and fitted into the 300 view.
        qr.post(() -> zyxShowPix(qr, pixStatus, 430));
        TextView siteButton = label(qrBox, ZyxServerRoute.base(), 365, 165, 410, 65, 26, red, true);
        siteButton.setMaxLines(2);
        siteButton.setFocusable(true); siteButton.setClickable(true); siteButton.setOnClickListener(v -> openActivationUrl());

        choice(115, 817, 575, 76, "VERIFICAR PAGAMENTO", true, MainActivity.this::verifyPayment);
        choice(710, 817, 465, 76, "ABRIR SITE", false, MainActivity.this::openActivationUrl);
        choice(1195, 817, 600, 76, "TROCAR ACESSO", false, () -> { device.clearMode(); showSetup(); });
        footer("", device.activationUrl(), "SITE DE ATIVAÇÃO:");
        // Focus starts on the selected plan, so no plan change fires.
        if ("lifetime".equals(selectedLicensePlan)) lifetime.requestFocus(); else annual.requestFocus();
    }
    private void m3u() {
        if (!"m3u".equals(pageId)) selectedLicensePlan = "annual";
        stage("m3u");
        header(false);
        rect(stage, 78, 160, 1764, 820, -267908592);
        label(stage, "Ativar com lista M3U", 115, 193, 1580, 66, 47, white, true);
        label(stage, "Cadastre sua lista ou escolha a licença no site. Verificação automática a cada 12 segundos.", 115, 267, 1600, 53, 25, muted, false);
        FrameLayout mac = panel(115, 356, 785, 260, plate);
        TextView macTitle = label(mac, "MAC: (clique para copiar)", 35, 25, 710, 40, 25, muted, true);
        macTitle.setFocusable(true); macTitle.setClickable(true); macTitle.setOnClickListener(v -> copyText("MAC", device.virtualMac().toUpperCase()));
        // Large tap-to-copy MAC and device key, for registering the list on the site.
        copyLabel(mac, "MAC", device.virtualMac().toUpperCase(), 35, 76, 715, 57, 34, white);
        TextView macKeyTitle = label(mac, "DEVICE KEY: (clique para copiar)", 35, 144, 715, 40, 24, muted, true);
        macKeyTitle.setFocusable(true); macKeyTitle.setClickable(true); macKeyTitle.setOnClickListener(v -> copyText("Device Key", device.deviceKey()));
        copyLabel(mac, "Device Key", device.deviceKey(), 35, 188, 715, 52, 30, white);

        FrameLayout annual = planChoice(115, 643, 785, 70, "PLANO ANUAL     " + zyxMoney(zyxAnnualCents), "annual");
        FrameLayout lifetime = planChoice(115, 729, 785, 70, "PLANO VITALÍCIO    " + zyxMoney(zyxLifetimeCents), "lifetime");

        FrameLayout paymentPanel = panel(948, 349, 850, 460, plate);
        rect(paymentPanel, 0, 0, 6, 460, red);
        label(paymentPanel, "ESCANEIE PARA PAGAR", 33, 24, 780, 53, 33, white, true);
        label(paymentPanel, "Selecionado: " + licensePlanLabel(), 33, 86, 780, 43, 23, muted, false);
        final ImageView paymentQr = new ImageView(MainActivity.this);
        paymentQr.setBackgroundColor(Color.WHITE); paymentQr.setPadding(11, 11, 11, 11); paymentQr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final TextView paymentStatus = label(paymentPanel, "Carregando PIX Paggone...", 343, 246, 455, 90, 22, muted, false);
        paymentPanel.addView(paymentQr, fp(30, 145, 289, 289));
        // The bitmap is requested at 380 pixels for the 289 view.
        paymentQr.post(() -> zyxShowPix(paymentQr, paymentStatus, 380));
        TextView url = label(paymentPanel, ZyxServerRoute.base(), 343, 184, 470, 53, 29, red, true);
        url.setFocusable(true); url.setClickable(true); url.setOnClickListener(v -> openActivationUrl());
        label(paymentPanel, "MAC e Device Key são preservados.", 343, 358, 470, 50, 23, white, false);

        choice(115, 843, 600, 78, "VERIFICAR ATIVAÇÃO", true, MainActivity.this::verifyPayment);
        choice(738, 843, 520, 78, "ABRIR SITE", false, MainActivity.this::openActivationUrl);
        choice(1280, 843, 520, 78, "VOLTAR", false, MainActivity.this::showSetup);
        // The built-in activation address, rewritten for the resolved server route, goes in the
        // footer.
        footer("", ZyxServerRoute.rewrite("https://activation-portal.example/activate"), "SITE DE ATIVAÇÃO:");
        if ("lifetime".equals(selectedLicensePlan)) lifetime.requestFocus(); else annual.requestFocus();
    }
private void account() {
        stage("account");
        header(false);
        rect(stage, 140, 176, 1640, 766, plate);
        label(stage, "Minha conta", 210, 225, 1460, 65, 50, white, true);
        rect(stage, 210, 310, 1500, 2, -13617341);
        label(stage, "partner".equals(device.mode()) ? "Acesso pelo parceiro" : "Acesso por lista M3U", 220, 355, 1300, 55, 32, white, false);
        label(stage, "partner".equals(device.mode()) ? "APLICATIVO ATIVADO" : "ACESSO ATIVO", 220, 430, 1250, 52, 33, white, true);
        copyLabel(stage, "MAC", device.virtualMac().toUpperCase(), 220, 515, 1250, 52, 29, white);
        copyLabel(stage, "Device Key", device.deviceKey(), 220, 580, 1350, 52, 29, white);
        // Partners see their list expiry; M3U users see that the site controls activation.
        label(stage, "partner".equals(device.mode()) ? (partnerExpiry.isEmpty() ? "Validade da lista não informada" : "Vence: " + partnerExpiry) : "Ativação controlada pelo site", 220, 650, 1300, 58, 32, red, true);
        choice(220, 765, 395, 80, "VOLTAR", true, MainActivity.this::showHome);
        choice(625, 765, 395, 80, "SITE", false, MainActivity.this::openActivationUrl);
        choice(1030, 765, 360, 80, "PIN ADULTOS", false, MainActivity.this::changeAdultPin);
        choice(1400, 765, 310, 80, "ATUALIZAR", false, () -> fetch(() -> api.register(device.mode()), (response) -> { applyMeta(response); if ("m3u".equals(device.mode()) && !m3uAccessActive(response)) showExpired(); else showAccount(); }));
    }

    private void lists(final JSONObject response, final String fallbackError) {
        stage("lists");
        header(false);
        rect(stage, 72, 158, 1776, 835, plate);
        label(stage, "MINHAS LISTAS M3U", 115, 185, 1550, 65, 44, white, true);
        label(stage, "MAC: " + device.virtualMac().toUpperCase(), 115, 259, 1520, 44, 25, muted, false);
        label(stage, "Escolha a lista que deseja assistir. Você pode ter várias listas neste aparelho.", 115, 310, 1650, 44, 24, muted, false);
        // Without a response, the screen shows only the error with retry and back.
        if (response == null) {
            label(stage, fallbackError, 135, 445, 1580, 100, 29, white, false);
            choice(115, 875, 470, 70, "TENTAR NOVAMENTE", true, MainActivity.this::showPlaylists);
            choice(605, 875, 390, 70, "VOLTAR", false, MainActivity.this::showHome);
            return;
        }
        // Recovered results came from registration and only allow watching.
        final boolean emergency = response.optBoolean("_zyx_fallback", false);
        if (emergency) label(stage, "Somente listas confirmadas no registro. API de listas retornou HTTP 422.", 115, 348, 1610, 35, 20, muted, false);
        final JSONArray playlists = extractM3uLists(response);
        ScrollView scroll = new ScrollView(MainActivity.this);
        LinearLayout content = Ui.vertical(MainActivity.this);
        content.setPadding(4, 4, 4, 4);
        scroll.addView(content);
        stage.addView(scroll, fp(115, 385, 1675, 465));
        // The selected id from the response marks the active list.
        String selected = ApiClient.field(response, "selected_playlist_id", "active_playlist_id", "playlist_id");
        if (playlists.length() == 0) {
            TextView empty = Ui.text(MainActivity.this, "O site não retornou listas para este MAC. Confira o cadastro e atualize.", 30, muted, false);
            content.addView(empty, new LinearLayout.LayoutParams(-1, 120));
        }
        for (int idx = 0; idx < playlists.length(); idx++) {
            final JSONObject item = playlists.optJSONObject(idx);
            if (item == null) continue;
            final String id = ApiClient.field(item, "id", "playlist_id");
            String name = ApiClient.field(item, "name", "title", "playlist_name");
            if (name.isEmpty()) name = "Lista " + (idx + 1);
            // Active if its id matches the selected one or it is flagged selected or active.
            boolean current = id.equals(selected) || "true".equalsIgnoreCase(ApiClient.field(item, "selected", "active", "is_active"));
            String marker = current ? "✓ ATIVA  •  " : "";
            LinearLayout row = Ui.horizontal(MainActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            Button select = Ui.button(MainActivity.this, marker + name, true);
            select.setOnClickListener(v -> {
                // In recovered mode selecting just returns home, since the list API is not
                // available.
                if (emergency) showHome();
                else useM3uPlaylist(id);
            });
            row.addView(select, new LinearLayout.LayoutParams(0, 77, 1.0F));
            Button delete = Ui.button(MainActivity.this, "EXCLUIR", false);
            delete.setOnClickListener(v -> deleteM3uPlaylist(id));
            // Delete is offered only outside recovered mode.
            if (!emergency) row.addView(delete, new LinearLayout.LayoutParams(240, 77));
            content.addView(row, new LinearLayout.LayoutParams(-1, 88));
        }
        choice(115, 875, 470, 70, "ATUALIZAR LISTAS", true, MainActivity.this::showPlaylists);
        choice(605, 875, 390, 70, "VOLTAR", false, MainActivity.this::showHome);
    }
private void message(String title, String body) {
        // Uses the categories page id, so a category response that follows is accepted and back
        // goes home.
        stage("categories");
        header(false);
        rect(stage, 75, 160, 1760, 820, plate);
        label(stage, title, 120, 220, 1600, 65, 42, white, true);
        label(stage, body, 120, 350, 1580, 75, 29, muted, false);
    }

        /** Pressed/focused selector: the given fill with an outlined border. */
        private Drawable tvFocusSelector(int fill, int stroke) {
            // Pressed and focused states share the same fill with a white outline; otherwise it is
            // transparent, so the row's own background shows.
            StateListDrawable selector = new StateListDrawable();

            GradientDrawable pressed = new GradientDrawable();
            pressed.setColor(fill);
            pressed.setStroke(stroke, white);

            GradientDrawable focus = new GradientDrawable();
            focus.setColor(fill);
            focus.setStroke(stroke, white);

            selector.addState(new int[]{android.R.attr.state_pressed}, pressed);
            selector.addState(new int[]{android.R.attr.state_focused}, focus);
            selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            return selector;
        }

        private Drawable tvCategoryRowBackground(boolean current) {
            // Pressed or selected rows are red; the current category is dark red and the others
            // dark blue.
            StateListDrawable selector = new StateListDrawable();

            selector.addState(
                    new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(red)
            );

            selector.addState(
                    new int[]{android.R.attr.state_selected},
                    new ColorDrawable(red)
            );

            selector.addState(
                    new int[]{},
                    new ColorDrawable(current ? 0xFF7F1021 : 0xFF121A25)
            );

            return selector;
        }

        private void categories(JSONObject response) {
            // Rebuilt from scratch for each response.
            tvCategoryItems.clear();
            tvCategoryKind = kind;

            JSONObject todos = new JSONObject();
            try {
                todos.put("id", "");
                todos.put("name", "TODOS");
            } catch (Exception ignored) { }
            tvCategoryItems.add(todos);

            // Live has only a favorites entry. Movies and series also get a watched entry, with a
            // label that agrees with the kind.
            String[][] virtualCategories = "live".equals(kind)
                    ? new String[][]{
                    {VIRTUAL_FAV, "★ CANAIS FAVORITOS"}
            }
                    : new String[][]{
                    {VIRTUAL_FAV, "★ FAVORITOS"},
                    {VIRTUAL_WATCHED,
                            "series".equals(kind) ? "✓ JÁ ASSISTIDAS" : "✓ JÁ ASSISTIDOS"}
            };

            for (String[] virtualCategory : virtualCategories) {
                JSONObject item = new JSONObject();
                try {
                    item.put("id", virtualCategory[0]);
                    item.put("name", virtualCategory[1]);
                } catch (Exception ignored) { }
                tvCategoryItems.add(item);
            }

            JSONArray cats = response.optJSONArray("categories");

            if (cats != null) {
                for (int i = 0; i < cats.length(); i++) {
                    JSONObject category = cats.optJSONObject(i);

                    // Categories of another declared kind are skipped.
                    if (category == null || !correctMediaKind(category, kind)) {
                        continue;
                    }

                    String categoryName = ApiClient.field(category, "name", "title");
                    String categoryId = ApiClient.field(category, "id", "category_id");

                    // Categories without a name or an id are left out.
                    if (!categoryName.isEmpty() && !categoryId.isEmpty()) {
                        tvCategoryItems.add(category);
                    }
                }
            }

            int firstRealCategory = "live".equals(kind) ? 2 : 3;

            tvCategoryIndex = tvCategoryItems.size() > firstRealCategory
                    ? firstRealCategory
                    : 0;

            JSONObject selected = tvCategoryItems.get(tvCategoryIndex);

            // Opens the chosen category at once, so the screen moves straight to its catalog.
            openCatalog(
                    ApiClient.field(selected, "id", "category_id"),
                    ApiClient.field(selected, "name", "title")
            );
        }

        private void buttonInList(LinearLayout parent, String text, Runnable action) {
            TextView button = Ui.text(MainActivity.this, text, 25, white, false);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f);
            button.setPadding(20, 0, 10, 0);
            button.setFocusable(true);
            button.setClickable(true);
            button.setBackground(Ui.bg(0xFF151C28, 0, 0xFF293241));
            // Red fill and white outline while focused.
            button.setOnFocusChangeListener((ignored, focused) ->
                    button.setBackground(Ui.bg(
                            focused ? red : 0xFF151C28,
                            0,
                            focused ? white : 0xFF293241
                    ))
            );
            button.setOnClickListener(view -> action.run());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    -1,
                    69
            );

            parent.addView(button, params);
        }

        private void catalog(String message) {
            if ("live".equals(kind)) {
                // Live channels in adult categories or with adult names are hidden until the PIN
                // was entered.
                ArrayList<JSONObject> safeChannels = new ArrayList<>();

                for (JSONObject channel : catalogItems) {
                    String category = ApiClient.field(channel, "category_name", "category_title", "group_title");
                    String title = ApiClient.field(channel, "title", "name", "stream_display_name");

                    if (!adultUnlocked && (isAdultName(category) || isAdultName(title))) {
                        continue;
                    }

                    safeChannels.add(channel);
                }

                liveCatalog(message, safeChannels, false);
                return;
            }

            /*
             * Same catalog session already on screen: refresh the existing grid
             * instead of rebuilding the sidebar and the GridView.
             */
            if ("catalog".equals(pageId)
                    && tvCatalogGrid != null
                    && tvCatalogAdapter != null
                    && tvCatalogSession == catalogSession) {
                tvCatalogAdapter.notifyDataSetChanged();
                refreshCatalogCounter();
                return;
            }

            stage("catalog");
            header(false);
            // Records the session this grid belongs to.
            tvCatalogSession = catalogSession;

            tvCategoryList = null;

            rect(stage, 48, 150, 1824, 840, plate);
            rect(stage, 66, 165, 405, 760, 0xF60C121C);
            rect(stage, 66, 165, 5, 760, red);

            label(stage, "CATEGORIAS", 91, 181, 345, 51, 31, white, true);
            label(stage, kindLabel(kind), 91, 230, 320, 38, 22, muted, false);

            tvCategoryList = new ListView(MainActivity.this);
            tvCategoryList.setBackgroundColor(0xFF0C121C);
            tvCategoryList.setCacheColorHint(Color.TRANSPARENT);
            tvCategoryList.setDivider(new ColorDrawable(0xFF27303B));
            tvCategoryList.setDividerHeight(2);
            tvCategoryList.setSelector(tvFocusSelector(Color.TRANSPARENT, 5));
            tvCategoryList.setDrawSelectorOnTop(true);
            tvCategoryList.setVerticalScrollBarEnabled(false);
            tvCategoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            BaseAdapter adapter = new BaseAdapter() {
                // Reads tvCategoryItems directly.
                public int getCount() { return tvCategoryItems.size(); }
                public Object getItem(int position) { return tvCategoryItems.get(position); }
                public long getItemId(int position) { return position; }

                public View getView(int position, View view, ViewGroup parent) {
                    TextView row;

                    if (view instanceof TextView) {
                        row = (TextView) view;
                    } else {
                        row = new TextView(MainActivity.this);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f);
                        row.setSingleLine(true);
                        row.setEllipsize(TextUtils.TruncateAt.END);
                        row.setPadding(16, 0, 10, 0);
                        row.setTextColor(white);
                        row.setLayoutParams(new AbsListView.LayoutParams(-1, 64));
                    }

                    JSONObject category = tvCategoryItems.get(position);
                    row.setText(ApiClient.field(category, "name", "title"));
                    row.setBackground(
                            tvCategoryRowBackground(position == tvCategoryIndex)
                    );

                    return row;
                }
            };

            tvCategoryList.setAdapter(adapter);
            stage.addView(tvCategoryList, fp(91, 285, 350, 604));

            // Choosing a category opens a new catalog session, which rebuilds this screen.
            tvCategoryList.setOnItemClickListener((parent, view, position, id) -> {
                if (position < 0 || position >= tvCategoryItems.size()) return;

                tvCategoryIndex = position;
                JSONObject category = tvCategoryItems.get(position);

                openCatalog(
                        ApiClient.field(category, "id", "category_id"),
                        ApiClient.field(category, "name", "title")
                );
            });

            tvCategoryList.setOnKeyListener((view, keyCode, event) -> {
                // RIGHT moves into the grid, to the selected poster or the first one.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (tvCatalogGrid != null && !catalogItems.isEmpty()) {
                        int targetIndex = tvCatalogGrid.getSelectedItemPosition();

                        if (targetIndex < 0 || targetIndex >= catalogItems.size()) {
                            targetIndex = 0;
                        }

                        tvCatalogGrid.requestFocus();
                        tvCatalogGrid.setSelection(targetIndex);
                    }

                    // RIGHT is consumed even with an empty grid, so focus stays in the sidebar.
                    return true;
                }

                return false;
            });

            tvCategoryList.setSelection(tvCategoryIndex);

            rect(stage, 486, 165, 1365, 760, 0xF50D1118);

            label(
                    stage,
                    categoryName.isEmpty()
                            ? kindLabel(kind)
                            : categoryName,
                    518,
                    181,
                    930,
                    56,
                    35,
                    white,
                    true
            );

            choice(1520, 179, 310, 60, "PESQUISAR", false, () -> searchPrompt());

            tvCatalogStatus = label(stage, "", 518, 250, 1260, 38, 22, muted, false);

            tvCatalogGrid = new GridView(MainActivity.this);

            // Five columns of 244 with spacing 16 fill the 1316-wide grid area.
            tvCatalogGrid.setNumColumns(5);
            tvCatalogGrid.setColumnWidth(244);
            tvCatalogGrid.setStretchMode(GridView.NO_STRETCH);

            tvCatalogGrid.setHorizontalSpacing(16);
            tvCatalogGrid.setVerticalSpacing(16);

            tvCatalogGrid.setClipToPadding(false);
            tvCatalogGrid.setVerticalScrollBarEnabled(false);
            tvCatalogGrid.setFocusable(true);

            tvCatalogGrid.setSelector(
                    tvFocusSelector(0x33E10613, 6)
            );

            tvCatalogGrid.setDrawSelectorOnTop(true);

            tvCatalogAdapter = new BaseAdapter() {
                // Reads catalogItems directly, so notifyDataSetChanged after paging shows the new
                // items.
                public int getCount() { return catalogItems.size(); }
                public Object getItem(int index) { return catalogItems.get(index); }
                public long getItemId(int index) { return index; }

                public View getView(int index, View view, ViewGroup parent) {
                    FrameLayout card;
                    ImageView poster;
                    TextView title;

                    // Recycles cards built here; they have 4 children: poster, title band, title
                    // and progress.
                    if (view instanceof FrameLayout && ((FrameLayout) view).getChildCount() >= 4) {
                        card = (FrameLayout) view;
                        poster = (ImageView) card.getChildAt(0);
                        title = (TextView) card.getChildAt(2);
                    } else {
                        card = new FrameLayout(MainActivity.this);
                        card.setBackgroundColor(0xFF111722);

                        poster = new ImageView(MainActivity.this);
                        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        card.addView(poster, fp(5, 5, 234, 193));

                        rect(card, 5, 198, 234, 44, 0xFF080D16);

                        title = label(card, "", 10, 199, 224, 41, 20, white, false);
                        title.setSingleLine(true);
                        title.setEllipsize(TextUtils.TruncateAt.END);

                        FrameLayout progressBG =
                                new FrameLayout(MainActivity.this);

                        progressBG.setBackgroundColor(0xFF303641);

                        card.addView(
                                progressBG,
                                fp(5, 190, 234, 7)
                        );

                        View progress =
                                new View(MainActivity.this);

                        progress.setBackgroundColor(red);

                        progressBG.addView(
                                progress,
                                new FrameLayout.LayoutParams(0, 7)
                        );
                    }

                    JSONObject entry = catalogItems.get(index);

                    /* Default artwork until the remote poster is loaded. */
                    poster.setImageResource(
                            "series".equals(kind)
                                    ? R.drawable.roku_series_bg
                                    : R.drawable.roku_movies_bg
                    );
                    String posterUrl = preferredMetadata(
                            entry,
                            "poster",
                            "cover",
                            "stream_icon",
                            "image",
                            "movie_image"
                    );
                    poster.setTag(posterUrl);

                    if (!posterUrl.isEmpty()) {
                        images.load(poster, posterUrl);
                    }

                    String contentId = ApiClient.field(entry, "id", "stream_id", "series_id");

                    // A star prefix marks favorites.
                    title.setText(
                            (device.favorite(contentId) ? "★ " : "")
                                    + ApiClient.field(entry, "title", "name")
                    );

                    FrameLayout progress = (FrameLayout) card.getChildAt(3);
                    // Watch progress in percent; the bar is hidden at 0.
                    int percent = device.progress(contentId);

                    progress.setVisibility(
                            percent > 0
                                    ? View.VISIBLE
                                    : View.GONE
                    );

                    if (progress.getChildCount() > 0) {
                        FrameLayout.LayoutParams fillParams =
                                (FrameLayout.LayoutParams)
                                        progress.getChildAt(0).getLayoutParams();

                        // Fill width is percent of 234, at least 4. For example, 50% gives 117.
                        fillParams.width =
                                Math.max(4, percent * 234 / 100);

                        progress.getChildAt(0)
                                .setLayoutParams(fillParams);
                    }

                    card.setLayoutParams(
                            new AbsListView.LayoutParams(
                                    244,
                                    246
                            )
                    );

                    return card;
                }
            };

            tvCatalogGrid.setAdapter(tvCatalogAdapter);

            tvCatalogGrid.setOnItemClickListener((parent, view, position, id) -> {
                if (position < 0 || position >= catalogItems.size()) return;

                // The opened position and session are stored, so returning to this catalog
                // restores focus there.
                tvReturnGridPosition = position;
                tvReturnGridSession = catalogSession;
                openItem(catalogItems.get(position));
            });

            tvCatalogGrid.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        && tvCatalogGrid.getSelectedItemPosition() % 5 == 0) {

                    if (tvCategoryList != null) {
                        tvCategoryList.requestFocus();
                        tvCategoryList.setSelection(tvCategoryIndex);
                    }

                    return true;
                }

                return false;
            });

            tvCatalogGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(
                        AbsListView view,
                        int scrollState
                ) {
                }

                public void onScroll(
                        AbsListView view,
                        int firstVisibleItem,
                        int visibleItemCount,
                        int totalItemCount
                ) {
                    if (totalItemCount <= 0) {
                        return;
                    }

                    // Within 10 items of the end counts as the bottom.
                    boolean nearBottom = firstVisibleItem
                            + visibleItemCount
                            >= totalItemCount - 10;

                    if (nearBottom
                            && catalogHasMore
                            && !catalogLoading) {
                        // Posted, so loading does not start inside the scroll callback, and it is
                        // checked again afterwards against the same session and screen.
                        view.post(() -> {
                            if ("catalog".equals(pageId)
                                    && tvCatalogSession == catalogSession) {
                                loadMore();
                            }
                        });
                    }
                }
            });

            stage.addView(
                    tvCatalogGrid,
                    fp(512, 302, 1316, 579)
            );

            choice(90, 944, 320, 65, "VOLTAR", false, () -> showHome());
            // Key hints for the remote.
            label(stage, "← CATEGORIAS    → CAPAS    OK SELECIONAR", 520, 940, 1260, 65, 21, muted, false);

            refreshCatalogCounter();
            tvRestoreCatalogFocus();
        }

        private void tvRestoreCatalogFocus() {
            final ListView sidebar = tvCategoryList;
            final GridView grid = tvCatalogGrid;

            // The saved grid position is used only for the same session, then cleared, so it
            // restores focus once.
            int restorePosition = tvReturnGridSession == catalogSession
                    ? tvReturnGridPosition
                    : -1;

            tvReturnGridPosition = -1;
            tvReturnGridSession = -1;

            if (grid != null
                    && restorePosition >= 0
                    && restorePosition < catalogItems.size()) {

                /* Return to the grid item that was opened last. */
                grid.setSelection(restorePosition);
                grid.requestFocus();

                // Repeated after layout, because focus and selection set before the grid is laid
                // out may not stick.
                grid.post(() -> {
                    if (grid.getParent() == null
                            || tvCatalogGrid != grid
                            || !"catalog".equals(pageId)) {
                        return;
                    }

                    if (restorePosition < catalogItems.size()) {
                        grid.requestFocus();
                        grid.setSelection(restorePosition);
                    }
                });

                return;
            }

            if (sidebar == null) {
                return;
            }

            /* Otherwise focus the category list, again after its first layout. */
            sidebar.requestFocus();
            sidebar.setSelection(tvCategoryIndex);

            // After layout, the sidebar takes focus again only if neither it nor the grid has
            // focus.
            sidebar.post(() -> {
                if (sidebar.getParent() == null
                        || tvCategoryList != sidebar
                        || !"catalog".equals(pageId)) {
                    return;
                }

                if (!sidebar.hasFocus()
                        && (tvCatalogGrid == null
                        || !tvCatalogGrid.hasFocus())) {
                    sidebar.requestFocus();
                    sidebar.setSelection(tvCategoryIndex);
                }
            });
        }

        private void refreshCatalogCounter() {
            if (tvCatalogStatus == null) return;

            // For example, "120 títulos de 130  •  Continue descendo para carregar mais".
            String text = catalogItems.size() + " títulos";

            if (catalogTotal > 0) {
                text += " de " + catalogTotal;
            }

            text += catalogHasMore
                    ? "  •  Continue descendo para carregar mais"
                    : "";

            tvCatalogStatus.setText(text);
        }

        private void poster(JSONObject item, int x, int y, int w, int h, Runnable action) {
            poster(stage, item, x, y, w, h, action);
        }

        private void poster(
                FrameLayout parent,
                JSONObject item,
                int x,
                int y,
                int w,
                int h,
                Runnable action
        ) {
            FrameLayout cell;

            // Cells on the stage use clickFrame, which adds them to the stage; other parents add
            // the cell themselves.
            if (parent == stage) {
                cell = clickFrame(x, y, w, h, action);
            } else {
                cell = new FrameLayout(MainActivity.this);
                parent.addView(cell, fp(x, y, w, h));
                cell.setFocusable(true);
                cell.setClickable(true);
                focus(cell, false);
                cell.setOnFocusChangeListener((ignored, focused) -> focus(cell, focused));
                cell.setOnClickListener(ignored -> action.run());
            }

            ImageView image = new ImageView(MainActivity.this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            cell.addView(
                    image,
                    fp(5, 5, w - 10, h - 50)
            );

            String imageUrl = preferredMetadata(
                    item,
                    "poster",
                    "cover",
                    "stream_icon",
                    "image",
                    "movie_image"
            );

            if (!imageUrl.isEmpty()) {
                images.load(image, imageUrl);
            }

            rect(cell, 5, h - 52, w - 10, 48, 0xFF0A0E16);

            TextView nameLabel = label(
                    cell,
                    ApiClient.field(item, "title", "name"),
                    13,
                    h - 50,
                    w - 26,
                    43,
                    22,
                    white,
                    false
            );

            nameLabel.setMaxLines(1);
            nameLabel.setEllipsize(TextUtils.TruncateAt.END);

            String contentId = ApiClient.field(
                    item,
                    "id",
                    "series_id",
                    "stream_id"
            );

            int percent = device.progress(contentId);

            // The progress bar sits above the title band and is at least 5 wide.
            if (percent > 0) {
                rect(cell, 5, h - 61, w - 10, 7, 0xFF303742);

                rect(
                        cell,
                        5,
                        h - 61,
                        Math.max(5, (w - 10) * percent / 100),
                        7,
                        red
                );
            }
        }

        private void searchPrompt() {
            EditText query = new EditText(MainActivity.this);
            query.setSingleLine(true);

            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("PESQUISAR " + kindLabel(kind))
                    .setMessage("Digite o nome do conteúdo.")
                    .setView(query)
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("BUSCAR", (ignored, worker) -> {
                        String term = query.getText().toString().trim();

                        if (term.length() < 2) {
                            notice("Digite pelo menos duas letras.");
                            return;
                        }

                        message("PESQUISA", "Buscando: " + term);

                        // Searches inside the current category, except in virtual categories,
                        // which search the whole kind.
                        String selectedCategory = isVirtualCategory(categoryId)
                                ? ""
                                : categoryId;

                        fetch(
                                () -> api.search(
                                        kind,
                                        selectedCategory,
                                        term
                                ),
                                data -> {
                                    JSONArray rows =
                                            data.optJSONArray("items");

                                    ArrayList<JSONObject> values =
                                            new ArrayList<>();

                                    if (rows != null) {
                                        for (int i = 0; i < rows.length(); i++) {
                                            JSONObject row =
                                                    rows.optJSONObject(i);

                                            // Results are filtered by the current kind, as in the
                                            // catalog.
                                            if (row != null
                                                    && correctMediaKind(row, kind)) {
                                                values.add(row);
                                            }
                                        }
                                    }

                                    results(term, values);
                                }
                        );
                    })
                    .show();
        }

        private void results(String q, ArrayList<JSONObject> v) {
            // Live results use the channel layout, after the same adult filter as the catalog.
            if ("live".equals(kind)) {
                ArrayList<JSONObject> allowed = new ArrayList<>();
                for (JSONObject item : v) {
                    if (!adultUnlocked && (isAdultName(ApiClient.field(item, "category_name", "group_title")) || isAdultName(ApiClient.field(item, "title", "name")))) continue;
                    allowed.add(item);
                }
                liveCatalog(q, allowed, true);
                return;
            }
            stage("search");
            header(false);
            rect(stage, 70, 145, 1780, 852, plate);
            label(stage, "RESULTADOS DA PESQUISA", 100, 180, 1260, 59, 41, red, true);
            label(stage, "Pesquisa: " + q + "  •  " + v.size() + " resultados", 100, 250, 1320, 42, 25, muted, false);
            ScrollView feed = new ScrollView(MainActivity.this);
            feed.setVerticalScrollBarEnabled(false);
            final FrameLayout cards = new FrameLayout(MainActivity.this);
            // At most 120 results in a six-column grid. The scroll content is at least 580 tall;
            // for example, 13 results give 3 rows, 522, raised to 580.
            int count = Math.min(120, v.size());
            cards.setLayoutParams(new FrameLayout.LayoutParams(1720, Math.max(580, (count + 5) / 6 * 174)));
            feed.addView(cards);
            stage.addView(feed, fp(95, 315, 1740, 600));
            for (int i = 0; i < count; i++) {
                final JSONObject item = v.get(i);
                final int card = i;
                int col = card % 6;
                int line = card / 6;
                poster(cards, item, col * 290, line * 174, 270, 145, () -> openItem(item));
            }
            if (v.isEmpty()) label(stage, "Nenhum resultado encontrado.", 100, 400, 1500, 70, 35, white, false);
            choice(95, 944, 390, 65, "VOLTAR", false, () -> redrawCatalog(""));
        }

        private void scheduleLivePreview(JSONObject ch, TextView status) {
            // Only the last selected channel starts playing, 650 ms after the cursor stops.
            if (pendingPreview != null) epgHandler.removeCallbacks(pendingPreview);
            pendingPreview = () -> {
                // Skips playback if the user left the live screen meanwhile.
                if (!liveScreen || !("catalog".equals(pageId) || "search".equals(pageId)) || !"live".equals(kind)) return;
                playLivePreview(ch, status);
            };
            epgHandler.postDelayed(pendingPreview, 650);
        }

        private String epgChannelId(JSONObject channel) {
            // The EPG id is preferred, then the stream id.
            return ApiClient.field(channel, "epg_id", "epg_channel_id", "stream_id", "id");
        }

        private String epgCaption(JSONObject item) {
            String title = decodeEpgText(ApiClient.field(item, "title", "name"));
            if (title.isEmpty()) return "";
            String start = ApiClient.field(item, "start", "start_timestamp");
            String end = ApiClient.field(item, "end", "stop_timestamp", "end_timestamp");
            try {
                // Numeric timestamps of 10 digits are seconds and 13 digits milliseconds,
                // formatted as HH:mm. Other strings are kept as they are.
                if (start.matches("[0-9]{10,13}")) {
                    long time = Long.parseLong(start);
                    if (start.length() == 10) time *= 1000;
                    start = new SimpleDateFormat("HH:mm", Locale.forLanguageTag("pt-BR")).format(new Date(time));
                }
            } catch (Exception ignored) {
            }
            try {
                if (end.matches("[0-9]{10,13}")) {
                    long time = Long.parseLong(end);
                    if (end.length() == 10) time *= 1000;
                    end = new SimpleDateFormat("HH:mm", Locale.forLanguageTag("pt-BR")).format(new Date(time));
                }
            } catch (Exception ignored) {
            }
            // The time range is prefixed only when one side looks like a clock time.
            String prefix = start.matches("[0-9]{1,2}:[0-9]{2}") || end.matches("[0-9]{1,2}:[0-9]{2}")
                ? start + (end.isEmpty() ? "" : " - " + end) + "   " : "";
            return prefix + title;
        }

        private String decodeEpgText(String raw) {
            if (raw == null || raw.isEmpty()) return "";
            // A value made only of Base64 characters with a length divisible by 4 is decoded. The
            // decoded text is used only if it is longer than one character and contains a letter
            // or digit; otherwise the raw text is shown.
            if (raw.matches("^[A-Za-z0-9+/]+={0,2}$") && raw.length() % 4 == 0) {
                try {
                    String decoded = new String(Base64.decode(raw, Base64.DEFAULT), "UTF-8").trim();
                    if (decoded.length() > 1 && decoded.matches("(?s).*[\\p{L}0-9].*")) return decoded;
                } catch (Exception ignored) {
                    // Se não for Base64 real, exibimos o texto original do provedor.
                }
            }
            return raw;
        }

        private void updateEpgProgram(JSONObject data, TextView now, TextView next) {
            JSONArray items = data.optJSONArray("items");
            // Accepts either item array name.
            if (items == null) items = data.optJSONArray("epg_listings");
            if (items == null || items.length() == 0) {
                now.setText("Programação indisponível nesta fonte.");
                next.setText("");
                return;
            }
            // The first two entries are shown as now and next.
            String cur = epgCaption(items.optJSONObject(0));
            String nxt = items.length() > 1 ? epgCaption(items.optJSONObject(1)) : "";
            now.setText(cur.isEmpty() ? "Programação sem título informado." : "Agora: " + cur);
            next.setText(nxt.isEmpty() ? "" : "A seguir: " + nxt);
        }

        private void requestLiveEpg(JSONObject channel, TextView now, TextView next) {
            final String id = epgChannelId(channel);
            // Cancels a pending EPG request for the previous channel.
            if (pendingEpg != null) epgHandler.removeCallbacks(pendingEpg);
            // Bumped before the cache check, so any in-flight request for another channel is
            // ignored.
            final int generation = ++epgGeneration;
            if (id.isEmpty()) return;
            JSONObject cached = epgCache.get(id);
            // A cached EPG is shown immediately, without a request.
            if (cached != null) {
                updateEpgProgram(cached, now, next);
                return;
            }
            pendingEpg = () -> submit(() -> {
                JSONObject server = null;
                try {
                    server = api.epg(id);
                } catch (Exception ignored) {
                    // Sem EPG do servidor, o fallback abaixo consulta o do próprio provedor.
                }
                JSONArray serverItems = server == null ? null : server.optJSONArray("items");
                // The server EPG is used when its first entry has a title; otherwise the
                // provider's EPG for the channel is tried.
                if (serverItems != null && serverItems.length() > 0
                    && !ApiClient.field(serverItems.optJSONObject(0), "title", "name").isEmpty()) {
                    return server;
                }
                JSONObject provider = SourceMetadata.epg(channel);
                JSONArray providerItems = provider.optJSONArray("items");
                return providerItems != null && providerItems.length() > 0
                    ? provider
                    : (server == null ? new JSONObject() : server);
            }, data -> {
                // Ignored if another channel was selected or the live screen was left.
                if (generation != epgGeneration || !("catalog".equals(pageId) || "search".equals(pageId)) || !"live".equals(kind)) return;
                JSONArray items = data.optJSONArray("items");
                if (items != null && items.length() > 0) {
                    epgCache.put(id, data);
                    // Only non-empty results are cached; the whole cache is cleared once it passes
                    // 100 channels.
                    if (epgCache.size() > 100) epgCache.clear();
                }
                updateEpgProgram(data, now, next);
                // Refreshes the list rows after an EPG arrives.
                if (tvLiveChannelList != null && tvLiveChannelList.getAdapter() instanceof BaseAdapter) {
                    ((BaseAdapter) tvLiveChannelList.getAdapter()).notifyDataSetChanged();
                }
            }, error -> {
                if (generation != epgGeneration) return;
                // The placeholder is replaced on failure only if it is still showing.
                if (now.getText().toString().contains("Consultando"))
                    now.setText("Programação não disponível para este canal.");
            });
            // Waits 350 ms, so quick scrolling does not request every channel passed.
            epgHandler.postDelayed(pendingEpg, 350);
        }

        private void liveCatalog(String message, ArrayList<JSONObject> v, boolean search) {
            stage(search ? "search" : "catalog");
            // Set after stage(), which cleared it; this makes the preview allowed on this screen.
            liveScreen = true;
            header(false);

            rect(stage, 48, 145, 1824, 845, plate);

            // Coluna esquerda: categorias
            rect(stage, 64, 165, 335, 753, 0xF50C131E);
            rect(stage, 64, 165, 5, 753, red);
            label(stage, "CATEGORIAS", 84, 183, 310, 48, 29, white, true);

            // Coluna central: canais ao vivo
            rect(stage, 411, 165, 605, 753, 0xF5101720);
            rect(stage, 411, 165, 4, 753, red);
            label(stage, "CANAIS AO VIVO", 435, 183, 545, 48, 30, white, true);
            String categoryTitle = search ? "RESULTADOS: " + message
                : (categoryName.isEmpty() ? "Todos os canais" : categoryName);
            TextView channelListTitle = label(stage, categoryTitle, 437, 238, 555, 45, 22, muted, false);
            channelListTitle.setSingleLine(true);
            channelListTitle.setEllipsize(TextUtils.TruncateAt.END);

            // Coluna direita: player e programação
            rect(stage, 1033, 165, 811, 753, 0xF5090D15);
            rect(stage, 1033, 165, 5, 753, red);
            label(stage, "PLAYER", 1058, 180, 695, 45, 30, white, true);

            // Preview position; exitLiveFullscreen restores these same coordinates.
            FrameLayout videoSlot = panel(1059, 239, 758, 405, 0xFF000000);
            livePreviewView = new PlayerView(MainActivity.this);
            livePreviewView.setBackgroundColor(0xFF000000);
            livePreviewView.setUseController(false);
            livePreviewView.setFocusable(false);
            livePreviewView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
            videoSlot.addView(livePreviewView, new FrameLayout.LayoutParams(-1, -1));
            final TextView playback = label(stage, "Escolha o canal e aperte OK para tela cheia.", 1061, 646, 750, 34, 20, muted, false);
            // These references let fullscreen, zapping and the favorite button reach this screen's
            // views.
            liveVideoSlot = videoSlot; livePlaybackStatus = playback; liveChannels = v; liveFullscreen = false; liveFullscreenIndex = -1;
            // Overlay at the bottom of the video slot, hidden until showLiveInfo.
            liveFullscreenInfo = new TextView(MainActivity.this); liveFullscreenInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34); liveFullscreenInfo.setTextColor(white); liveFullscreenInfo.setBackgroundColor(0xCC05070B); liveFullscreenInfo.setPadding(60, 26, 60, 30); liveFullscreenInfo.setVisibility(View.GONE); videoSlot.addView(liveFullscreenInfo, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            videoSlot.setOnClickListener(x -> {
                if (liveFullscreen) {
                    showLiveInfo(null);
                } else {
                    // Clicking the preview enters fullscreen on the channel that is playing.
                    int index = liveChannels != null && livePreviewChannel != null ? liveChannels.indexOf(livePreviewChannel) : -1;
                    if (index >= 0) enterLiveFullscreen(index);
                }
            });
            // Mantém o clique/OK na célula da lista para abrir tela cheia sem o PlayerView competir pelo foco.
            videoSlot.setFocusable(false);
            label(stage, "PROGRAMAÇÃO", 1059, 694, 712, 39, 26, red, true);
            final TextView now = label(stage, "Selecione um canal para consultar o EPG.", 1061, 740, 746, 64, 22, white, false);
            now.setMaxLines(2);
            final TextView next = label(stage, "", 1061, 808, 745, 62, 21, muted, false);
            next.setMaxLines(2);

            // The category sidebar exists only outside search.
            if (!search) {
                ListView cats = new ListView(MainActivity.this);
                cats.setBackgroundColor(0xFF0C131E);
                cats.setCacheColorHint(0);
                cats.setSelector(tvFocusSelector(Color.TRANSPARENT, 5));
                cats.setDrawSelectorOnTop(true);
                cats.setDivider(new ColorDrawable(0xFF26303D)); cats.setDividerHeight(2); cats.setVerticalScrollBarEnabled(false); cats.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                cats.setAdapter(new BaseAdapter() {
                    @Override public int getCount() { return tvCategoryItems.size(); }
                    @Override public Object getItem(int p) { return tvCategoryItems.get(p); }
                    @Override public long getItemId(int p) { return p; }
                    @Override public View getView(int p, View convert, ViewGroup parent) {
                        TextView t = convert instanceof TextView ? (TextView) convert : new TextView(MainActivity.this);
                        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23); t.setTextColor(white); t.setGravity(Gravity.CENTER_VERTICAL); t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END); t.setPadding(19, 0, 6, 0);
                        t.setText(ApiClient.field(tvCategoryItems.get(p), "name", "title"));
                        t.setBackground(tvCategoryRowBackground(p == tvCategoryIndex));
                        t.setLayoutParams(new AbsListView.LayoutParams(-1, 65));
                        return t;
                    }
                });
                stage.addView(cats, fp(80, 241, 306, 609));
                cats.setOnItemClickListener((a, view, p, id) -> {
                    if (p < 0 || p >= tvCategoryItems.size()) return;
                    tvCategoryIndex = p;
                    JSONObject category = tvCategoryItems.get(p);
                    final String selectedCategory = ApiClient.field(category, "id", "category_id");
                    // Choosing the current category moves focus to the channels instead of
                    // reloading.
                    if (!selectedCategory.equals(categoryId))
                        openCatalog(selectedCategory, ApiClient.field(category, "name", "title"));
                    else if (tvLiveChannelList != null) tvLiveChannelList.requestFocus();
                });
                cats.setOnKeyListener((kv, key, e) -> {
                    if (e.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (tvLiveChannelList != null) tvLiveChannelList.requestFocus();
                        return true;
                    }
                    return false;
                });
                tvCategoryList = cats; cats.setSelection(tvCategoryIndex);
                // Focus goes to the sidebar after layout.
                cats.post(() -> { if (cats.getParent() != null) { cats.requestFocus(); cats.setSelection(tvCategoryIndex); } });
            } else {
                label(stage, "BUSCA", 92, 246, 290, 50, 24, muted, false);
            }

            ListView channels = new ListView(MainActivity.this);
            tvLiveChannelList = channels;
            channels.setBackgroundColor(0xFF101720);
            channels.setCacheColorHint(0);
            channels.setDivider(new ColorDrawable(0xFF283443)); channels.setDividerHeight(2);
            channels.setSelector(tvFocusSelector(red, 5));
            channels.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            channels.setVerticalScrollBarEnabled(false);
            channels.setAdapter(new BaseAdapter() {
                @Override public int getCount() { return v.size(); }
                @Override public Object getItem(int p) { return v.get(p); }
                @Override public long getItemId(int p) { return p; }
                @Override public View getView(int p, View convert, ViewGroup parent) {
                    TextView t = convert instanceof TextView ? (TextView) convert : new TextView(MainActivity.this);
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
                    t.setTextColor(white); t.setGravity(Gravity.CENTER_VERTICAL);
                    t.setSingleLine(true);
                    t.setEllipsize(TextUtils.TruncateAt.END);
                    t.setPadding(15, 0, 12, 0);
                    t.setLayoutParams(new AbsListView.LayoutParams(-1, 74));
                    JSONObject item = v.get(p);
                    String channelName = liveName(item); boolean favorite = liveFavorite(item);
                    t.setText(favorite ? "★  " + channelName : channelName);
                    t.setTextColor(favorite ? favGold : white);
                    return t;
                }
            });
            stage.addView(channels, fp(432, 294, 560, 574));
            channels.setOnKeyListener((kv, key, e) -> {
                boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
                // LEFT goes to the category sidebar; only the press is consumed.
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (down && tvCategoryList != null) { tvCategoryList.requestFocus(); tvCategoryList.setSelection(tvCategoryIndex); }
                    return down;
                }
                // Favorite keys toggle the selected channel.
                if (isFavoriteKey(key)) { if (down) favoriteFromList(v, search, channels.getSelectedItemPosition()); return true; }
                return false;
            });
            // A long press on OK favorites that channel.
            channels.setOnItemLongClickListener((p, view, pos, id) -> { favoriteFromList(v, search, pos); return true; });
            channels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onNothingSelected(AdapterView<?> p) { }
                @Override public void onItemSelected(AdapterView<?> p, View s, int pos, long id) {
                    if (pos < 0 || pos >= v.size()) return;
                    JSONObject selectedChannel = v.get(pos);
                    liveCursorChannel = selectedChannel; updateLiveFavButton();
                    // EPG text already in the channel fields is shown immediately as a
                    // placeholder.
                    String np = ApiClient.field(selectedChannel, "epg_now_title", "epg_now", "now_title", "current_program", "program_title");
                    now.setText(np.isEmpty() ? "Consultando programação..." : "Agora: " + np);
                    String nx = ApiClient.field(selectedChannel, "epg_next_title", "epg_next", "next_title", "next_program");
                    next.setText(nx.isEmpty() ? "" : "A seguir: " + nx);
                    // Then the full EPG is requested and the preview is scheduled for the new
                    // cursor.
                    requestLiveEpg(selectedChannel, now, next);
                    scheduleLivePreview(selectedChannel, playback);
                }
            });
            // OK on a channel enters fullscreen.
            channels.setOnItemClickListener((a, view, pos, id) -> { if (pos >= 0 && pos < v.size()) enterLiveFullscreen(pos); });

            label(stage, v.size() + " canais", 437, 879, 550, 32, 21, muted, false);

            // Rodapé
            FrameLayout back = choice(87, 943, 330, 62, "VOLTAR", false, () -> { if (search) redrawCatalog(""); else showHome(); });
            FrameLayout searchTile = choice(438, 943, 340, 62, "PESQUISAR", false, this::searchPrompt);
            FrameLayout favTile = choice(792, 943, 300, 62, "☆ FAVORITAR", false, () -> {
                // Acts on the cursor channel, then the playing one. A channel not in this list is
                // toggled directly.
                JSONObject selected = liveCursorChannel != null ? liveCursorChannel : livePreviewChannel;
                if (selected == null) { notice("Escolha um canal na lista primeiro."); return; }
                int index = v.indexOf(selected);
                if (index >= 0) favoriteFromList(v, search, index);
                else { toggleLiveFavorite(selected); updateLiveFavButton(); refreshLiveList(); }
            });
            // The label of a choice is child 1; it is kept to update the star text.
            liveFavLabel = favTile.getChildAt(1) instanceof TextView ? (TextView) favTile.getChildAt(1) : null;
            label(stage, "Segure OK no canal ou aperte MENU para favoritar.", 1061, 879, 760, 32, 20, muted, false);
            // Fullscreen picks the playing channel, then the checked row, then the selected row.
            FrameLayout tv = choice(1104, 943, 566, 62, "TELA CHEIA", false, () -> { int p = livePlayingIndex(); if (p < 0) p = channels.getCheckedItemPosition(); if (p < 0) p = channels.getSelectedItemPosition(); if (p >= 0 && p < v.size()) enterLiveFullscreen(p); else notice("Escolha um canal e pressione OK."); });
            // UP from these buttons returns to the playing channel.
            upToPlayingChannel(searchTile); upToPlayingChannel(favTile); upToPlayingChannel(tv);
            updateLiveFavButton();
            // UP from back goes to the category sidebar, or in search to the playing channel.
            back.setOnKeyListener((kv, key, e) -> { if (key == KeyEvent.KEYCODE_DPAD_UP && e.getAction() == KeyEvent.ACTION_DOWN) { ListView cats = tvCategoryList; if (!search && cats != null && cats.isAttachedToWindow() && cats.getCount() > 0) { cats.requestFocus(); cats.setSelection(Math.max(0, Math.min(tvCategoryIndex, cats.getCount() - 1))); return true; } return focusPlayingChannel(); } return false; });

            if (v.isEmpty()) {
                now.setText("Nenhum canal encontrado nesta categoria.");
            } else {
                channels.setSelection(0);
                // Posted to run after the list has been laid out.
                channels.post(new MainActivity$Tv$$ExternalSyntheticLambda26(this, channels, v, now, next, playback, search));
            }
        }

        static void loadInitialChannel(Tv tv, ListView channels, ArrayList<JSONObject> v, TextView now, TextView next, TextView playback, boolean search) {
            // Ignored if the live screen was replaced before the post ran.
            if (!tv.liveScreen || tv.tvLiveChannelList != channels) return;
            int pos = channels.getSelectedItemPosition();
            // Falls back to the first channel when nothing is selected yet.
            if (pos < 0 || pos >= v.size()) pos = 0;
            JSONObject selected = v.get(pos);
            tv.liveCursorChannel = selected; tv.updateLiveFavButton();
            tv.requestLiveEpg(selected, now, next);
            tv.scheduleLivePreview(selected, playback);
            // In search the list takes focus, since there is no sidebar.
            if (search) { channels.requestFocus(); channels.setSelection(pos); }
        }
        /**
         * Finds the playing channel by identity in the current list, or -1.
         */
        private int livePlayingIndex() { if (liveChannels == null || livePreviewChannel == null) return -1; for (int i = 0; i < liveChannels.size(); i++) if (liveChannels.get(i) == livePreviewChannel) return i; return -1; }

        private boolean focusPlayingChannel() {
            // Focus cannot move to a list that is detached or empty.
            if (tvLiveChannelList == null || !tvLiveChannelList.isAttachedToWindow() || tvLiveChannelList.getCount() <= 0) return false;
            int index = livePlayingIndex();
            if (index < 0) index = tvLiveChannelList.getCheckedItemPosition();
            if (index < 0) index = tvLiveChannelList.getSelectedItemPosition();
            if (index < 0 || index >= tvLiveChannelList.getCount()) index = 0;
            // Cancels a pending preview, so moving focus does not switch channels.
            if (pendingPreview != null) epgHandler.removeCallbacks(pendingPreview);
            tvLiveChannelList.requestFocus();
            if (tvLiveChannelList.getSelectedItemPosition() != index) tvLiveChannelList.setSelection(index);
            return true;
        }

        private void upToPlayingChannel(View button) {
            // UP on press moves focus to the playing channel when possible.
            button.setOnKeyListener((v, code, e) -> code == KeyEvent.KEYCODE_DPAD_UP && e.getAction() == KeyEvent.ACTION_DOWN && focusPlayingChannel());
        }

        private String movieField(JSONObject item, String title, String kind, String... keys) {
            String raw = preferredMetadata(item, keys).trim();
            // Values equal to the title, or the text "null", are treated as missing.
            if (raw.isEmpty() || raw.equalsIgnoreCase(title) || raw.equalsIgnoreCase("null")) return "";
            // Durations must look like minutes, hours or a clock time, and a bare number gets "
            // min". For example, "95" becomes "95 min", "1:35:00" is kept, and "about 2h" is
            // dropped.
            if ("duration".equals(kind) && !raw.matches("(?i)([0-9]{1,4}(\\s*(min|mins|minutos|h|horas))?|[0-9]{1,2}:[0-9]{2}(:[0-9]{2})?)")) return "";
            if ("duration".equals(kind) && raw.matches("[0-9]{1,4}")) raw += " min";
            // Year fields keep only the first 19xx or 20xx year.
            if ("year".equals(kind)) { Matcher m = Pattern.compile("(?:19|20)[0-9]{2}").matcher(raw); if (!m.find()) return ""; raw = m.group(); }
            // Ratings must be a 1 to 2 digit number with up to 3 decimals, using a dot or a comma.
            // For example, "7.5" is kept and "N/A" is dropped.
            if ("rating".equals(kind) && !raw.matches("[0-9]{1,2}([.,][0-9]{1,3})?")) return "";
            return raw;
        }

        private void updateMovieDetails(JSONObject item) {
            // Only while a movie detail screen is shown.
            if (moviePlotView == null || !"detail".equals(pageId)) return;
            String title = ApiClient.field(item, "title", "name");
            String description = movieField(item, title, "synopsis", "description", "plot", "overview", "synopsis");
            if (description.isEmpty()) description = "Sinopse não encontrada no provedor nem no TMDB para este título.";
            moviePlotView.setText(description);
            String year = movieField(item, title, "year", "year", "release_date", "releasedate");
            String rating = movieField(item, title, "rating", "rating", "tmdb_rating", "vote_average", "imdb_rating");
            String duration = movieField(item, title, "duration", "duration", "runtime");
            String genre = movieField(item, title, "genre", "genre", "genres");
            StringBuilder meta = new StringBuilder();
            if (!year.isEmpty()) meta.append("ANO: ").append(year);
            if (!rating.isEmpty()) { if (meta.length()>0) meta.append("     •     "); meta.append("NOTA: ").append(rating); }
            if (!duration.isEmpty()) { if (meta.length()>0) meta.append("     •     "); meta.append("DURAÇÃO: ").append(duration); }
            if (!genre.isEmpty()) { if (meta.length()>0) meta.append("     •     "); meta.append(genre); }
            // A notice is shown when no year, rating, duration or genre is known.
            movieMetaView.setText(meta.length()==0 ? "Informações adicionais não enviadas pela fonte." : meta.toString());
            String director = movieField(item, title, "director", "director");
            String cast = movieField(item, title, "cast", "cast", "actors");
            StringBuilder crew = new StringBuilder();
            if (!director.isEmpty()) crew.append("Direção: ").append(director);
            if (!cast.isEmpty()) crew.append(crew.length()==0?"":"     •     ").append("Elenco: ").append(cast);
            movieCastView.setText(crew.toString());
            String image = preferredMetadata(item, "poster", "cover", "stream_icon", "image", "movie_image");
            if (moviePosterView != null && !image.isEmpty()) images.load(moviePosterView, image);
        }

        private void movie(JSONObject item, String title, String id, String image) {
            stage("detail"); header(false);
            rect(stage, 52, 155, 1815, 865, plate);
            moviePosterView = art(stage, R.drawable.roku_movies_bg, 85, 205, 385, 585, ImageView.ScaleType.CENTER_CROP);
            label(stage, title, 515, 190, 1260, 94, 48, white, true);
            movieMetaView = label(stage, "", 520, 288, 1260, 95, 25, white, false); movieMetaView.setMaxLines(2);
            label(stage, "SINOPSE", 520, 392, 850, 43, 27, red, true);
            moviePlotView = label(stage, "Carregando informações do filme...", 520, 442, 1190, 255, 27, muted, false); moviePlotView.setGravity(Gravity.TOP); moviePlotView.setMaxLines(8);
            movieCastView = label(stage, "", 520, 719, 1180, 86, 23, muted, false); movieCastView.setMaxLines(2);
            updateMovieDetails(item);
            // Without any plot a placeholder is shown. After 14 s it becomes "not found" unless
            // enrichment replaced it or the screen changed.
            if (preferredMetadata(item, "description", "plot", "overview", "synopsis").isEmpty()) {
                moviePlotView.setText("Buscando sinopse na fonte e no TMDB...");
                TextView placeholder = moviePlotView;
                new Handler(Looper.getMainLooper()).postDelayed(() -> { if ("detail".equals(pageId) && moviePlotView == placeholder && placeholder.getText().toString().startsWith("Buscando sinopse")) placeholder.setText("Sinopse não encontrada no provedor nem no TMDB para este título."); }, 14000);
            }
            int progress = device.progress(id);
            // The progress bar is 990 wide. For example, 40% fills 396, and 92% or more is
            // labelled as watched.
            if (progress > 0) { rect(stage, 515, 800, 990, 7, 0xff29313f); rect(stage, 515, 800, Math.max(5, progress * 990 / 100), 7, red); label(stage, progress>=92?"JÁ ASSISTIDO":progress+"% assistido", 1515, 787, 295, 40, 21, red, true); }
            // Reads and resets the focus hint set by the button that triggered this redraw.
            int focus = detailKeep; detailKeep=0;
            FrameLayout watch=choice(515,820,310,78,"ASSISTIR",true,new MainActivity$$ExternalSyntheticLambda81(MainActivity.this,id,item,title,image));
            // Favorite and watched redraw the screen and keep focus on the button pressed.
            FrameLayout fav=choice(839,820,345,78,device.favorite(id)?"★ FAVORITO":"☆ FAVORITOS",false,() -> { device.favorite(id,!device.favorite(id)); device.rememberTitle("movie",item); detailKeep=1; movie(item,title,id,image); });
            FrameLayout watched=choice(1198,820,306,78,device.watched(id)?"✓ ASSISTIDO":"MARCAR ASSISTIDO",false,() -> { device.markWatched(id); device.rememberTitle("movie",item); detailKeep=2; movie(item,title,id,image); });
            choice(1518,820,280,78,"VOLTAR",false,() -> redrawCatalog(""));
            focusNow(focus==1?fav:focus==2?watched:watch,"detail");
        }

        private void seriesLanding(JSONObject item) {
            stage("series_detail"); header(false);
            rect(stage, 52, 155, 1815, 865, plate);
            moviePosterView = art(stage, R.drawable.roku_series_bg, 85, 205, 385, 585, ImageView.ScaleType.CENTER_CROP);
            label(stage, lastSeriesName, 515, 190, 1260, 94, 48, white, true);
            movieMetaView = label(stage, "", 520, 288, 1260, 95, 25, white, false); movieMetaView.setMaxLines(2);
            label(stage, "SINOPSE", 520, 392, 850, 43, 27, red, true);
            moviePlotView = label(stage, "Buscando dados da série...", 520, 442, 1190, 255, 27, muted, false); moviePlotView.setGravity(Gravity.TOP); moviePlotView.setMaxLines(8);
            movieCastView = label(stage, "", 520, 719, 1180, 86, 23, muted, false); movieCastView.setMaxLines(2);
            updateSeriesLanding(item);
            // Series progress is read under the series id.
            int progress = device.progress(lastSeriesId);
            if (progress > 0) { rect(stage, 515, 800, 990, 7, 0xff29313f); rect(stage, 515, 800, Math.max(5, progress * 990 / 100), 7, red); label(stage, progress>=92?"JÁ ASSISTIDA":progress+"% assistido", 1515, 787, 295, 40, 21, red, true); }
            int focus=detailKeep; detailKeep=0;
            FrameLayout seasons=choice(515,820,395,78,"VER TEMPORADAS",true,MainActivity.this::openSeriesEpisodes);
            FrameLayout fav=choice(924,820,286,78,device.favorite(lastSeriesId)?"★ FAVORITO":"☆ FAVORITOS",false,() -> { device.favorite(lastSeriesId,!device.favorite(lastSeriesId)); device.rememberTitle("series",currentSeriesCatalogItem); detailKeep=1; seriesLanding(seriesLandingInfo()); });
            FrameLayout watched=choice(1224,820,285,78,device.watched(lastSeriesId)?"✓ ASSISTIDA":"MARCAR ASSISTIDA",false,() -> { device.markWatched(lastSeriesId); device.rememberTitle("series",currentSeriesCatalogItem); detailKeep=2; seriesLanding(seriesLandingInfo()); });
            choice(1523,820,275,78,"VOLTAR",false,() -> redrawCatalog(""));
            // Focus goes to the button that caused the redraw, otherwise to seasons.
            focusNow(focus==1?fav:focus==2?watched:seasons,"series_detail");
        }

        private void updateSeriesLanding(JSONObject item) {
            // Only on the series landing screen.
            if (!"series_detail".equals(pageId) || moviePlotView==null) return;
            String name = lastSeriesName;
            String description = movieField(item, name, "synopsis", "description", "plot", "overview", "synopsis");
            moviePlotView.setText(description.isEmpty()?"Sinopse não encontrada no provedor nem no TMDB.":description);
            String year = movieField(item, name, "year", "year", "first_air_date", "release_date", "releasedate");
            String rating = movieField(item, name, "rating", "rating", "tmdb_rating", "vote_average", "imdb_rating");
            String genre = movieField(item, name, "genre", "genre", "genres");
            StringBuilder meta = new StringBuilder();
            if (!year.isEmpty()) meta.append("ANO: ").append(year);
            if (!rating.isEmpty()) { if (meta.length()>0) meta.append("     •     "); meta.append("NOTA: ").append(rating); }
            if (!genre.isEmpty()) { if (meta.length()>0) meta.append("     •     "); meta.append(genre); }
            // While nothing is known, a "searching" message is shown.
            movieMetaView.setText(meta.length()>0?meta.toString():"Buscando ano, nota e gênero...");
            String creator = movieField(item, name, "director", "director", "creator", "created_by");
            String cast = movieField(item, name, "cast", "cast", "actors");
            StringBuilder crew = new StringBuilder();
            if (!creator.isEmpty()) crew.append("Criação: ").append(creator);
            if (!cast.isEmpty()) crew.append(crew.length()==0?"":"     •     ").append("Elenco: ").append(cast);
            movieCastView.setText(crew.toString());
            String image = preferredMetadata(item, "poster", "cover", "stream_icon", "image", "movie_image");
            if (moviePosterView != null && !image.isEmpty()) images.load(moviePosterView, image);
        }

        /**
         * Focus is asked for again after layout if nothing on the stage holds it.
         */
        private void focusNow(View target, String page) { if (target==null) return; target.requestFocus(); target.post(()->{ if(page.equals(pageId)&&target.isAttachedToWindow()&&root!=null){ View current=root.findFocus(); if(current==null||current==root) target.requestFocus(); } }); }

        private void refreshEnrichedEpisodes() {
            if (!"series".equals(pageId) || visibleEpisodeColumn == null) return;
            int focused = -1;
            // Remembers the focused episode row by index and restores it after the redraw.
            for (int i = 0; i < visibleEpisodeColumn.getChildCount(); i++) if (visibleEpisodeColumn.getChildAt(i).hasFocus()) focused = i;
            renderTvEpisodes(visibleEpisodeColumn);
            if (focused >= 0 && focused < visibleEpisodeColumn.getChildCount()) visibleEpisodeColumn.getChildAt(focused).requestFocus();
        }
        private void series() {
            stage("series"); header(false); rect(stage,0,126,1920,954,0xbd03060b);
            label(stage,"TEMPORADAS",85,168,300,50,35,white,true); label(stage,"EPISÓDIOS",420,168,850,50,35,white,true);
            // Favorite and watched redraw this screen and keep focus on the button pressed.
            int focusWant=detailKeep;detailKeep=0; FrameLayout fav=choice(1300,164,245,65,device.favorite(lastSeriesId)?"★ FAVORITO":"☆ FAVORITOS",false,() -> { device.favorite(lastSeriesId,!device.favorite(lastSeriesId)); device.rememberTitle("series",currentSeriesCatalogItem); detailKeep=1; series(); }); FrameLayout watched=choice(1560,164,305,65,device.watched(lastSeriesId)?"✓ JÁ ASSISTIDA":"MARCAR ASSISTIDA",false,() -> { device.markWatched(lastSeriesId); device.rememberTitle("series",currentSeriesCatalogItem); detailKeep=2; series(); });
            ScrollView seasonScroll=new ScrollView(MainActivity.this); LinearLayout seasonBox=Ui.vertical(MainActivity.this); seasonScroll.addView(seasonBox); stage.addView(seasonScroll,fp(85,230,305,755));
            ScrollView episodeScroll=new ScrollView(MainActivity.this); LinearLayout episodeBox=Ui.vertical(MainActivity.this); episodeScroll.addView(episodeBox); stage.addView(episodeScroll,fp(420,230,1415,755)); visibleEpisodeColumn=episodeBox;
            // Clicking a season recolors the buttons and redraws only the episodes, keeping focus
            // on the season.
            int count=0; for(String season:seasons.keySet()){ String name=season; TextView b=Ui.text(MainActivity.this,season,25,white,selectedSeason.equals(season)); b.setTextSize(TypedValue.COMPLEX_UNIT_PX,25); b.setPadding(20,0,10,0); b.setFocusable(true); b.setClickable(true); b.setBackground(Ui.bg(selectedSeason.equals(season)?red:0xff151c27,0,0)); b.setOnFocusChangeListener((v,f)-> b.setBackground(Ui.bg(f||selectedSeason.equals(season)?red:0xff151c27,0,f?white:0))); b.setOnClickListener(v -> { selectedSeason=name; for(int i=0;i<seasonBox.getChildCount();i++) if(seasonBox.getChildAt(i) instanceof TextView) seasonBox.getChildAt(i).setBackground(Ui.bg(seasonBox.getChildAt(i)==v?red:0xff151c27,0,0)); renderTvEpisodes(episodeBox); v.requestFocus();}); seasonBox.addView(b,new LinearLayout.LayoutParams(300,63)); count++; }
            // Focus goes to the first episode unless a button redraw asked for another.
            renderTvEpisodes(episodeBox); choice(75,996,310,65,"VOLTAR",false,MainActivity.this::showSeriesLanding); View defaultFocus=episodeBox.getChildCount()>0?episodeBox.getChildAt(0):null; if(focusWant==1)focusNow(fav,"series"); else if(focusWant==2)focusNow(watched,"series"); else if(defaultFocus!=null&&defaultFocus.isFocusable())focusNow(defaultFocus,"series");
        }

        private void renderTvEpisodes(LinearLayout box) {
            // Always rebuilds the whole column for the selected season.
            box.removeAllViews(); ArrayList<JSONObject> episodes=seasons.get(selectedSeason);
            // An empty season shows a non-acting row, so focus still has a target.
            if(episodes==null||episodes.isEmpty()){ buttonInList(box,"Nenhum episódio encontrado",()->{}); return; }
            int i=0; for(JSONObject episode:episodes){ int index=i++; FrameLayout row=new FrameLayout(MainActivity.this); row.setBackground(Ui.bg(0xff192332,0,0)); row.setFocusable(true); row.setOnFocusChangeListener((v,f)-> row.setBackground(Ui.bg(f?0xff2a3547:0xff192332,0,f?white:0))); ImageView image=new ImageView(MainActivity.this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); row.addView(image,fp(15,6,315,214));
                // Episode progress: a bar over the thumbnail and a percentage, or watched at 92%
                // or more.
                String id=ApiClient.field(episode,"id","stream_id","episode_id"); int ep=device.progress(id); if(ep>0){ rect(row,15,211,315,9,0xff353b46); rect(row,15,211,Math.max(5,ep*315/100),9,red); }
                String epImg=preferredMetadata(episode,"poster","cover","image","still_path"); if(!epImg.isEmpty()) images.load(image,epImg);
                // Clicking opens the player with the season's episodes and this index.
                label(row,selectedSeason+"   •   "+ApiClient.field(episode,"title","name"),348,15,1035,58,30,white,true).setSingleLine(true); if(ep>0) label(row,ep>=92?"✓ JÁ ASSISTIDO":"▶ "+ep+"%",1175,177,190,33,20,red,true); TextView desc=label(row,episodePlot(episode),348,82,1015,118,26,muted,false); desc.setMaxLines(3); desc.setGravity(48); row.setOnClickListener(v -> openPlayer(episodes,index,lastSeriesName)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(1390,230); lp.bottomMargin=11; box.addView(row,lp); }
        }
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Fullscreen live keys are handled first, so zapping does not reach the views behind.
        if (tv.liveFullscreenKey(event)) return true;
        int key = event.getKeyCode();
        // Keys other than back-like ones are dispatched normally.
        if (key != KeyEvent.KEYCODE_BACK && key != KeyEvent.KEYCODE_ESCAPE && key != KeyEvent.KEYCODE_BUTTON_B)
            return super.dispatchKeyEvent(event);
        // BACK, ESC e o botão B só voltam ao soltar a tecla; as demais ações dessas teclas são consumidas.
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) onBackPressed();
        // BACK, ESC and B are always consumed here.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves live fullscreen and goes no further.
        if (tv.exitLiveFullscreen()) return;
        // Each screen goes back to its parent; home asks before closing, and setup and offline
        // close the app.
        switch (pageId) {
            case "home":
                new AlertDialog.Builder(this)
                        .setTitle("Sair do ZYX PLAYER?")
                        .setNegativeButton("Continuar", null)
                        .setPositiveButton("Sair", (d, w) -> finish())
                        .show();
                break;
            case "series":
                showSeriesLanding();
                break;
            case "series_detail":
                // Voltar na página de episódios retorna ao mesmo grid da categoria.
                redrawCatalog("");
                break;
            case "detail":
            case "search":
                redrawCatalog("");
                break;
            case "catalog":
                showHome();
                break;
            case "categories":
            case "account":
            case "lists":
                showHome();
                break;
            case "login":
            case "m3u":
                showSetup();
                break;
            case "expired":
                showSetup();
                break;
            case "setup":
            case "offline":
                finish();
                break;
            default:
                showHome();
                break;
        }
    }

    public static void showMovieDetailCallback(MainActivity activity, String id, JSONObject item, String title, String url) {
        // Static bridge that plays the given movie through the activity's private method.
        activity.playFromMovieDetail(id, item, title, url);
    }

    private void playFromMovieDetail(String id, JSONObject item, String title, String url) {
        // Plays the single movie as a one-item list at index 0.
        ArrayList<JSONObject> one = new ArrayList<>(); one.add(item); openPlayer(one, 0, title);
    }
}
