package com.tormetra.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String VIRTUAL_FAV = "__zyx_favorites__";
    private static final String VIRTUAL_WATCHED = "__zyx_watched__";
    private static final int CATALOG_PAGE_SIZE = 60;

    private final ExecutorService work = Executors.newFixedThreadPool(3);
    private final Handler m3uHandler = new Handler(Looper.getMainLooper());
    private final Tv tv = new Tv();

    private DeviceStore device;
    private ApiClient api;
    private ImageFetcher images;
    private LinearLayout page;
    private FrameLayout screen;
    private TextView banner;

    private String pageId = "setup";
    private String kind = "movie";
    private String categoryId = "";
    private String categoryName = "";
    private String partnerExpiry = "";
    private String appName = "ZYX PLAYER";
    private String brandLogo = "";
    private String deviceKey = "";
    private String themeBackground = "";
    private String themeLive = "";
    private String themeMovie = "";
    private String themeSeries = "";

    private boolean adultUnlocked = false;
    private String selectedLicensePlan = "annual";
    private volatile int zyxAnnualCents = 1990;
    private volatile int zyxLifetimeCents = 9990;
    private String activeMovieDetailsId = "";
    private String lastContentTitle = "";
    private JSONObject currentSeriesCatalogItem = new JSONObject();
    private ImageView seriesMobilePoster;
    private TextView seriesMobilePlot;
    private TextView seriesMobileMeta;
    private int sourceMetadataGeneration = 0;

    private int catalogOffset = 0;
    private int catalogTotal = -1;
    private int catalogSession = 0;
    private int catalogConsecutiveEmptyPages = 0;
    private boolean catalogLoading = false;
    private boolean catalogHasMore = false;
    private final ArrayList<JSONObject> catalogItems = new ArrayList<>();
    private final HashSet<String> catalogSeenKeys = new HashSet<>();

    private final LinkedHashMap<String, ArrayList<JSONObject>> seasons = new LinkedHashMap<>();
    private JSONObject lastSeries = new JSONObject();
    private boolean seriesEpisodesReady = false;
    private boolean seriesOpenWhenReady = false;
    private String lastSeriesName = "";
    private String lastSeriesId = "";
    private String selectedSeason = "";
    private LinearLayout episodeContainer;
    private String lastSearchQuery = "";
    private boolean m3uForeground = false;
    private boolean m3uChecking = false;
    private String m3uPlaylistFingerprint = "";
    private boolean m3uPlaylistFingerprintReady = false;
    private final Runnable m3uSync = new Runnable() {
        @Override
        public void run() {
            // Returning before rescheduling ends the loop once the activity leaves the foreground.
            if (!m3uForeground) return;
            if ("m3u".equals(pageId) || "m3u".equals(device.mode())) checkM3uAutomatically();
            scheduleM3uSync();
        }
    };

    private ImageView zyxR28CurrentQr;
    private ZyxSessionStore zyxR34Session;
    private boolean zyxR34Starting = false;
    private int zyxR34Fails = 0;
    private final Runnable zyxR34RetryTask = new Runnable() {
        @Override public void run() {
            // The retry is dropped if the user has left the offline page, the activity is in the
            // background or finishing.
            if ("offline".equals(pageId) && m3uForeground && !isFinishing()) zyxR34Start();
        }
    };
    private Integer zyxR29Primary = null;
    private Integer zyxR29Background = null;
    private Integer zyxR29Highlight = null;
    private Integer zyxR29Cards = null;
    private Integer zyxR29Text = null;
    private boolean restoringLegacyProgress = false;
    private final HashSet<String> legacySeriesChecked = new HashSet<>();

    private boolean isVirtualCategory(String id) {
        return VIRTUAL_FAV.equals(id) || VIRTUAL_WATCHED.equals(id);
    }

    private boolean isAdultName(String text) {
        if (text == null) return false;
        String v = text.toLowerCase(Locale.ROOT);
        // The match is on lowercase substrings; "adult " keeps its trailing space, so "adulto" is
        // listed on its own.
        return v.contains("adulto") || v.contains("adult ") || v.contains("xxx") || v.contains("18+") || v.contains("pornô") || v.contains("porno");
    }

    private void requireAdultPin(Runnable allowed) {
        if (adultUnlocked) {
            allowed.run();
            return;
        }
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint("PIN (padrão 0000)");
        input.setTextColor(Color.WHITE);
        new AlertDialog.Builder(this)
            .setTitle("🔒 CATEGORIA ADULTOS")
            .setMessage("Digite o PIN para liberar a categoria.")
            .setView(input)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("LIBERAR", (d, w) -> {
                // The unlock lasts only as long as this activity instance, because adultUnlocked
                // is a plain field.
                if (device.adultPin().equals(input.getText().toString())) {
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
        new AlertDialog.Builder(this)
            .setTitle("Proteção de adultos")
            .setView(current)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Continuar", (d, w) -> {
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
                        if (!pin.matches("[0-9]{4,8}")) notice("Use de 4 a 8 números.");
                        else {
                            device.adultPin(pin);
                            // A new PIN locks the category again until it is entered.
                            adultUnlocked = false;
                            notice("PIN atualizado.");
                        }
                    })
                    .show();
            })
            .show();
    }

    private void copyText(String label, String value) {
        if (value == null || value.isEmpty()) {
            notice(label + " indisponível.");
            return;
        }
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText(label, value));
            notice(label + " copiado.");
        }
    }

    private String paymentUrl() {
        return paymentUrl(selectedLicensePlan);
    }

    private String paymentUrl(String plan) {
        Uri.Builder builder = Uri.parse("https://player-activation.example/activate").buildUpon();
        builder.appendQueryParameter("mac", device.virtualMac());
        // The device_key parameter is added only when a key is stored.
        if (!device.deviceKey().isEmpty()) builder.appendQueryParameter("device_key", device.deviceKey());
        // Any plan other than "lifetime" is sent as annual.
        builder.appendQueryParameter("plan", "lifetime".equals(plan) ? "lifetime" : "annual");
        return builder.build().toString();
    }

    private void chooseLicensePlan(String plan) {
        selectedLicensePlan = "lifetime".equals(plan) ? "lifetime" : "annual";
        if ("expired".equals(pageId)) showExpired();
        else if ("m3u".equals(pageId)) showM3u();
    }

    private String licensePlanLabel() {
        return "lifetime".equals(selectedLicensePlan)
            ? ("VITALÍCIO  •  " + zyxMoney(zyxLifetimeCents))
            : ("ANUAL  •  " + zyxMoney(zyxAnnualCents));
    }

    private void mobileCopyLine(String label, String value, int color, int textSize) {
        TextView tv = Ui.text(this, label + ": " + value, textSize, color, true);
        tv.setClickable(true);
        tv.setFocusable(true);
        tv.setOnClickListener(v -> copyText(label, value));
        page.addView(tv, Ui.lp(this, -1, -2, 8));
    }

    private String zyxMoney(int cents) {
        // Brazilian formatting uses a dot for thousands and a comma for decimals, for example
        // 123456 cents gives "R$ 1.234,56".
        return String.format(Locale.forLanguageTag("pt-BR"), "R$ %,.2f", cents / 100.0);
    }

    private int zyxExpected(String plan) {
        return "lifetime".equals(plan) ? zyxLifetimeCents : zyxAnnualCents;
    }

    /**
     * The walk replaces the exact old price strings in every TextView under the view; text is
     * reset only when it actually changed.
     */
    private void zyxReplacePriceText(View view, String oldAnnual, String oldLifetime) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String old = textView.getText().toString();
            String updated = old
                    .replace(oldAnnual, zyxMoney(zyxAnnualCents))
                    .replace(oldLifetime, zyxMoney(zyxLifetimeCents));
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
        // The site_ keys that zyxShowPix copies from the pricing call win over the plain keys; a
        // missing value becomes -1 and is rejected.
        int annual = data.optInt("site_annual_price_cents", data.optInt("annual_price_cents", -1));
        int lifetime = data.optInt("site_lifetime_price_cents", data.optInt("lifetime_price_cents", -1));
        // Both prices must lie between 100 and 1000000 cents (R$ 1,00 to R$ 10.000,00), or the
        // whole update is ignored and the cached prices stay.
        if (annual < 100 || lifetime < 100 || annual > 1000000 || lifetime > 1000000) return;
        // The old labels are formatted before the fields change so the view walk can find them,
        // for example "R$ 19,90" for 1990 cents.
        String oldAnnual = zyxMoney(zyxAnnualCents);
        String oldLifetime = zyxMoney(zyxLifetimeCents);
        zyxAnnualCents = annual;
        zyxLifetimeCents = lifetime;
        if (getWindow() != null && getWindow().getDecorView() != null) {
            zyxReplacePriceText(getWindow().getDecorView(), oldAnnual, oldLifetime);
        }
    }

    /**
     * A reply counts only while its plan is still selected, the page is still m3u or expired, and
     * its ImageView is the most recent one handed to zyxShowPix; otherwise an outdated PIX could
     * replace the current one.
     */
    private boolean zyxPixScreenValid(String plan, ImageView qr) {
        return plan.equals(selectedLicensePlan)
                && ("m3u".equals(pageId) || "expired".equals(pageId))
                && qr != null
                && qr == zyxR28CurrentQr;
    }

    private void zyxR26SiteQr(ImageView qr, TextView status, int size, String prefix) {
        if (qr == null) return;
        try {
            String base = device.base();
            // The base must be https with only a host made of letters, digits, dots and hyphens,
            // with no port, path or trailing slash, so that appending "/activate" yields a
            // well-formed link.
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

    private void zyxR28AlignSiteFooter() {
        if (getWindow() == null) return;
        final View root = getWindow().getDecorView();
        if (root == null) return;
        // Posting defers the search until after the current layout pass, when the footer label is
        // in the hierarchy.
        root.post(() -> zyxR28FindActivationLabel(root));
    }

    private void zyxR28FindActivationLabel(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = text.getText() == null ? "" : text.getText().toString().trim();
            if (value.toUpperCase(Locale.ROOT).startsWith("SITE DE ATIVA")) {
                float density = getResources().getDisplayMetrics().density;
                float requested = 68f * density;
                // The shift is 68 dp capped at 6% of the screen width, for example 136 px at
                // density 2 on a 1280 px screen is cut to 76.8 px.
                float max = Math.max(0f, getResources().getDisplayMetrics().widthPixels * 0.06f);
                text.setTranslationX(-Math.min(requested, max));
                return;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) zyxR28FindActivationLabel(group.getChildAt(i));
        }
    }

    private void zyxShowPix(ImageView qr, TextView status, int size) {
        String plan = selectedLicensePlan;
        // Recording this view as current makes callbacks from earlier requests fail
        // zyxPixScreenValid and be dropped.
        zyxR28CurrentQr = qr;
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        zyxR28AlignSiteFooter();
        qr.setImageDrawable(null);
        status.setText("Gerando PIX bancário para pagamento no próprio aplicativo...");
        status.setText("lifetime".equals(plan)
                ? "Solicitando Pix vitalício " + zyxMoney(zyxLifetimeCents) + " ao Paggone..."
                : "Solicitando Pix anual " + zyxMoney(zyxAnnualCents) + " ao Paggone...");

        submit(() -> {
            JSONObject pricing = api.zyxCheckoutPricing();
            int annual = pricing.optInt("annual_price_cents", -1);
            int lifetime = pricing.optInt("lifetime_price_cents", -1);
            // No charge is requested without valid site prices; the error path only polls the
            // status of an existing charge.
            if (annual < 100 || lifetime < 100) throw new Exception("Preços do site indisponíveis");
            JSONObject response = api.zyxCheckoutPix(device.virtualMac(), plan);
            // The pricing values are copied into the charge reply so that zyxUpdateSitePrices
            // applies them on success.
            response.put("site_annual_price_cents", annual);
            response.put("site_lifetime_price_cents", lifetime);
            return response;
        }, data -> {
            if (!zyxPixScreenValid(plan, qr)) return;
            zyxUpdateSitePrices(data);
            zyxRenderCharge(qr, status, size, data, true);
        }, message -> {
            if (!zyxPixScreenValid(plan, qr)) return;
            qr.setImageDrawable(null);
            status.setText("PIX bancário não recebido: " + message + ". Consultando cobrança existente sem criar outra...");
            zyxPixRetry(qr, status, size, plan, 1);
        });
    }

    // Prefers a QR built from a valid PIX EMV code; falls back to a bank-verified data-URI image.
    private Bitmap zyxPixmap(JSONObject data, int size) {
        String pix = data.optString("pix", "").trim();
        String qr = data.optString("qr", "").trim();
        // A code is built into a QR only when it has at least 60 characters, starts with "000201"
        // and names the PIX domain.
        boolean valid = pix.length() >= 60
                && pix.startsWith("000201")
                && pix.toUpperCase(Locale.ROOT).contains("BR.GOV.BCB.PIX");
        Bitmap result = valid ? PaymentQr.generate(pix, size) : null;
        // The data-URI image is a fallback used only when no code QR was built and the server
        // marks the image as bank-verified.
        if (result == null
                && data.optBoolean("qr_bank_verified", false)
                && (qr.startsWith("data:image/png;base64,") || qr.startsWith("data:image/jpeg;base64,"))) {
            try {
                // Everything up to the first comma is the data-URI header and is skipped before
                // decoding.
                byte[] image = Base64.decode(
                        qr.substring(qr.indexOf(',') + 1),
                        Base64.DEFAULT
                );
                // Decoded images must be between 101 bytes and 1 MiB (1048576 bytes) before they
                // are turned into a bitmap.
                if (image.length > 100 && image.length < 1048576) {
                    result = BitmapFactory.decodeByteArray(image, 0, image.length);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    private void zyxRenderCharge(ImageView qr, TextView status, int size, JSONObject data, boolean autoCheck) {
        String plan = selectedLicensePlan;
        if (!zyxPixScreenValid(plan, qr)) return;

        // The plan check comes before the paid check, so a paid reply for the other plan never
        // triggers verifyPayment.
        if (!plan.equals(data.optString("plan", ""))) {
            qr.setImageDrawable(null);
            status.setText("Plano incorreto no servidor. Nenhum PIX exibido por segurança.");
            return;
        }
        if (data.optBoolean("paid", false)) {
            qr.setImageDrawable(null);
            status.setText("Licença já ativa no servidor: liberando acesso, sem cobrar novamente.");
            verifyPayment();
            return;
        }
        // zyxUpdateSitePrices runs before this in every caller, so the expected amount reflects
        // the latest server prices; any difference hides the QR.
        int expected = zyxExpected(plan);
        int actual = data.optInt("amount_cents", -1);
        if (actual != expected) {
            qr.setImageDrawable(null);
            status.setText("Valor PIX divergente do plano. Nenhum QR exibido por segurança.");
            return;
        }

        Bitmap image = zyxPixmap(data, size);
        if (image != null) {
            qr.setImageBitmap(image);
            String code = data.optString("pix", "").trim();
            // Tapping copies only codes that pass the prefix and domain check; an image shown from
            // the data-URI fallback alone copies nothing.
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

        // Only the first render passes autoCheck as true; polling calls pass false, so each charge
        // runs a single polling chain instead of starting a new one on every refresh.
        if (autoCheck) zyxPixRetry(qr, status, size, plan, 1);
    }

    // Polls the charge status: every 3 s for the first 12 attempts, then every 8 s, up to 90 attempts.
    private void zyxPixRetry(ImageView qr, TextView status, int size, String plan, int attempt) {
        if (attempt > 90) return;
        // Attempts 1 to 12 wait 3 s each (36 s), attempts 13 to 90 wait 8 s each (624 s), so
        // polling stops after about 660 s.
        long delay = attempt <= 12 ? 3000L : 8000L;
        m3uHandler.postDelayed(() -> {
            if (!zyxPixScreenValid(plan, qr)) return;
            submit(() -> api.zyxCheckoutStatus(device.virtualMac(), plan), data -> {
                if (!zyxPixScreenValid(plan, qr)) return;
                zyxUpdateSitePrices(data);
                if (data.optBoolean("paid", false)) {
                    zyxRenderCharge(qr, status, size, data, false);
                    return;
                }
                int expected = zyxExpected(plan);
                // A matching plan and amount renders only when a QR can be built; a positive
                // amount that does not match goes to zyxRenderCharge, which shows the mismatch
                // message, and polling stops.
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
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            copyText("Site de ativação", url);
        }
    }

    private boolean m3uAccessActive(JSONObject data) {
        if (data == null) return false;
        // Any of these flags being true denies access regardless of the other fields.
        for (String key : new String[]{"payment_required", "license_expired", "trial_expired", "expired"}) {
            if (data.optBoolean(key, false)) return false;
        }
        String status = ApiClient.field(data, "license_status", "activation_status", "subscription_status");
        if (status.equalsIgnoreCase("expired")
                || status.equalsIgnoreCase("pending_payment")
                || status.equalsIgnoreCase("payment_required")
                || status.equalsIgnoreCase("inactive")) return false;
        JSONObject license = data.optJSONObject("license");
        if (license != null) {
            if (license.optBoolean("expired", false) || license.optBoolean("payment_required", false)) return false;
            String nestedStatus = ApiClient.field(license, "status");
            if (nestedStatus.equalsIgnoreCase("expired") || nestedStatus.equalsIgnoreCase("pending_payment")) return false;
        }
        // With nothing denying access, the reply still needs an explicit active true; a missing
        // key means no access.
        return data.optBoolean("active", false);
    }

}
