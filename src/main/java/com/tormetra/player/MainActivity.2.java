package com.tormetra.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * All network work shares these three threads. They are shut down in onDestroy.
     */
    private final ExecutorService work = Executors.newFixedThreadPool(3);
    private DeviceStore device;
    private ApiClient api;
    private ImageFetcher images;
    private String pageId = "setup";
    private LinearLayout page;
    private String partnerExpiry = "";
    private String selectedLicensePlan = "annual";
    private volatile int zyxAnnualCents = 1990;
    private volatile int zyxLifetimeCents = 9990;
    private int catalogOffset = 0, catalogTotal = -1, catalogSession = 0;
    private boolean catalogLoading = false, catalogHasMore = false;
    private final ArrayList<JSONObject> catalogItems = new ArrayList<JSONObject>();
    private final HashSet<String> catalogSeenKeys = new HashSet<String>();

    private final Handler m3uHandler = new Handler(Looper.getMainLooper());
    private boolean m3uForeground = false;
    private boolean m3uChecking = false;
    private String m3uPlaylistFingerprint = "";
    private boolean m3uPlaylistFingerprintReady = false;

    private final Tv tv = new Tv();

    private void showExpired() {
        /* Entrando na tela pela primeira vez, sempre inicia no plano ANUAL. */
        if (!"expired".equals(pageId)) selectedLicensePlan = "annual";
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
        if (device == null) return;
        // Checkout status errors are ignored. The register answer alone decides whether access is
        // granted.
        fetch(() -> { try { api.zyxCheckoutStatus(device.virtualMac(), selectedLicensePlan); } catch (Exception ignored) {} return api.register("m3u"); }, r -> {
            applyMeta(r);
            // The fingerprint reference is cleared so the first list read after activation becomes
            // the baseline rather than a change.
            if (m3uAccessActive(r)) { device.mode("m3u"); m3uPlaylistFingerprintReady = false; showHome(); notice("Pagamento reconhecido e acesso liberado pelo servidor."); }
            else if ("expired".equals(pageId)) notice("Ainda aguardando a confirmação da ativação no site.");
        });
    }

    private TextView copyLabel(FrameLayout parent, String caption, String value, int x, int y, int w, int h, int size, int color) {
        TextView t = tv.label(parent, value, x, y, w, h, size, color, true);
        // Clicking the label copies the value under the given caption.
        t.setFocusable(true); t.setClickable(true); t.setOnClickListener(v -> copyText(caption, value));
        return t;
    }

    private void scheduleM3uSync() {
        // Pending syncs are removed first so at most one m3uSync post is queued.
        m3uHandler.removeCallbacks(m3uSync);
        if (!m3uForeground || device == null) return;

        // Nas telas M3U e de licenca expirada a consulta acontece a cada 12s;
        // nas demais, a cada 60s.
        boolean apiM3uExpiredMode = "m3u".equals(pageId) || "expired".equals(pageId);

        long delay = apiM3uExpiredMode ? 12_000L : 60_000L;

        m3uHandler.postDelayed(m3uSync, delay);
    }

    @Override protected void onResume() {
        super.onResume();
        if (tv != null) tv.resumeLivePreview();
        if (tv != null && "series".equals(pageId)) tv.refreshEnrichedEpisodes();
        if (tv != null && "catalog".equals(pageId) && tv.tvCatalogAdapter != null) {
            tv.tvCatalogAdapter.notifyDataSetChanged();
        }
        m3uForeground = true;
        m3uHandler.removeCallbacks(m3uSync);
        // The first sync after resuming runs after 1.5s, then the regular interval takes over.
        m3uHandler.postDelayed(m3uSync, 1_500L);
        /* Na tela offline, tenta reconectar logo apos voltar ao app. */
        if ("offline".equals(pageId)) {
            m3uHandler.removeCallbacks(zyxR34RetryTask);
            m3uHandler.postDelayed(zyxR34RetryTask, 1000L);
        }
    }

    @Override protected void onPause() {
        // The foreground flag is cleared before callbacks are removed. Results that are already
        // running check it and are dropped.
        m3uForeground = false;
        m3uHandler.removeCallbacks(m3uSync);
        m3uHandler.removeCallbacks(zyxR34RetryTask);
        tv.pauseLivePreview();
        super.onPause();
    }

    private void checkM3uAutomatically() {
        // This skips the check if one is already running, if the app is in the background, or if
        // the device store is not ready.
        if (m3uChecking || !m3uForeground || device == null) return;
        if (!"m3u".equals(pageId) && !"m3u".equals(device.mode())) return;

        // Nas telas M3U/expirada consulta tambem o checkout e, se a licenca
        // ja estiver ativa, baixa a lista M3U junto.
        boolean awaitingCheckout = "m3u".equals(pageId) || "expired".equals(pageId);

        m3uChecking = true;
        work.execute(() -> {
            JSONObject status = null;
            JSONObject lists = null;
            try {
                if (awaitingCheckout) {
                    try {
                        api.zyxCheckoutStatus(device.virtualMac(), selectedLicensePlan);
                    } catch (Exception ignored) {
                    }
                }
                status = api.register("m3u");
                // In m3u mode the lists are always fetched. While awaiting checkout they are
                // fetched only once the register answer already shows active access.
                boolean activeNow = "m3u".equals(device.mode()) || (awaitingCheckout && m3uAccessActive(status));
                if (activeNow) lists = api.playlists();
            } catch (Exception ignored) {
            }
            final JSONObject finalStatus = status, finalLists = lists;
            runOnUiThread(() -> {
            // The flag is cleared before any early return, otherwise a single discarded result
            // would block every later automatic check.
            m3uChecking = false;
            if (!m3uForeground || isFinishing() || finalStatus == null) return;
            // Mode and page are checked again on the UI thread because either may have changed
            // while the request was running.
            if (!"m3u".equals(device.mode()) && !"m3u".equals(pageId)) return;
            applyMeta(finalStatus);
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
            if (!m3uAccessActive(finalStatus)) {
                // The expired screen is built only when not already shown, so polling does not
                // rebuild it and its PIX QR on every cycle.
                if (!"expired".equals(pageId)) showExpired();
                return;
            }
            if ("expired".equals(pageId)) { showHome(); return; }
            if (finalLists == null || !rememberM3uLists(finalLists)) return;
            /* A lista mudou: redesenha a tela atual. */
            if ("catalog".equals(pageId)) {
                // All paging state is reset before reloading: offset back to 0, unknown total, new
                // session number, empty items and seen keys, and loading cleared with more pages
                // expected.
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
        JSONArray items = result.optJSONArray("items");
        if (items == null) items = extractM3uLists(result);
        if (items == null) return false;
        // The fingerprint is the selected playlist id followed by "|id:name:selected:date" for
        // each non-null item. Any change in order, name, selection or date counts as a new list.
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
        // The first read after the reference is cleared only stores the fingerprint and reports no
        // change. Setting m3uPlaylistFingerprintReady to false before calling this therefore keeps
        // a freshly activated list from raising the "list updated" notice.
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

        device = new DeviceStore(this);
        partnerExpiry = device.partnerExpiry();
        api = new ApiClient(device);
        images = new ImageFetcher();

        /* Persistencia local da sessao do parceiro. */
        zyxR34Session = new ZyxSessionStore(this);

        showSplash();

        zyxR34Start();
    }

    interface JsonReady { void result(JSONObject value); }

    interface ErrorReady { void error(String message); }

    private void submit(Callable<JSONObject> task, JsonReady ready, ErrorReady fail) {
        work.execute(() -> {
            // Results and errors are delivered on the UI thread and dropped once the activity is
            // finishing. A null message becomes "Falha de conexão".
            try { JSONObject r = task.call(); runOnUiThread(() -> { if (!isFinishing()) ready.result(r); }); }
            catch (Exception e) {
                String message = e.getMessage() == null ? "Falha de conexão" : e.getMessage();
                runOnUiThread(() -> { if (!isFinishing()) fail.error(message); });
            }
        });
    }

    private void fetch(Callable<JSONObject> task, JsonReady ready) { submit(task, ready, this::notice); }

    private void notice(String msg) { Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); }

    /* Inicializacao em segundo plano: falhas temporarias de rede levam a tela
       offline com nova tentativa automatica (espera exponencial de 10 a 60
       segundos), sem limpar a sessao local. */
    private ZyxSessionStore zyxR34Session;
    private boolean zyxR34Starting = false;
    private int zyxR34Fails = 0;
    private final Runnable zyxR34RetryTask = () -> {
        // The task can fire after the state has moved on, so it only restarts while still offline,
        // in the foreground and not finishing.
        if (!"offline".equals(pageId) || !m3uForeground || isFinishing()) return;
        zyxR34Start();
    };

    interface ZyxR34Failure { void error(Exception error); }

    private static String zyxR34Reason(Exception e) {
        // A null or blank message gets the default text. Otherwise the message is trimmed.
        String message = e == null ? null : e.getMessage();
        if (message == null || message.trim().isEmpty()) return "Falha de conexão";
        return message.trim();
    }

    /** Erros que nao sao respostas do servidor contam como temporarios. */
    private static boolean zyxR34Temporary(Exception e) {
        if (e instanceof ApiClient.ServerAnswer) {
            return ((ApiClient.ServerAnswer) e).temporary();
        }
        return true;
    }

    private void zyxR34Call(Callable<JSONObject> task,
                            JsonReady ready,
                            ZyxR34Failure fail) {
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
    private void zyxR34Start() {
        // This prevents overlapping starts. Every success and failure callback clears
        // zyxR34Starting, and so does the partner restore chain.
        if (zyxR34Starting || device == null) return;
        zyxR34Starting = true;
        m3uHandler.removeCallbacks(zyxR34RetryTask);
        // The mode is captured before the async call so the callbacks act on the mode that was
        // actually registered.
        final String mode = device.mode();
        zyxR34Call(() -> { api.resolveBase(); return api.register(mode); }, status -> {
            zyxR34Starting = false;
            zyxR34Fails = 0;
            applyMeta(status);
            if ("m3u".equals(mode)) {
                if (m3uAccessActive(status)) { showHome(); } else { showExpired(); }
                return;
            }
            if ("partner".equals(mode)) {
                if (partnerSessionApproved(status)) { showHome(); }
                else if (zyxR34Session.hasPartner()) { zyxR34RestorePartner(); }
                else { showPartnerLogin(); }
                return;
            }
            showSetup();
        }, e -> {
            zyxR34Starting = false;
            // A temporary error with a saved mode shows the offline screen and keeps the local
            // session. With no saved mode, meaning first launch, the user always goes to setup.
            if (!mode.isEmpty() && zyxR34Temporary(e)) { zyxR34Offline(zyxR34Reason(e)); return; }
            if ("partner".equals(mode) && zyxR34Session.hasPartner()) {
                zyxR34RestorePartner(); /* rede falhou mas sessao local existe */
            }
            else { showSetup(); notice("Servidor: " + zyxR34Reason(e)); }
        });
    }

    /** Reconecta o parceiro usando as credenciais salvas localmente. */
    private void zyxR34RestorePartner() {
        final String code = zyxR34Session.code();
        final String user = zyxR34Session.user();
        final String password = zyxR34Session.password();
        // If any saved credential is blank, the login form is shown without a network call.
        if (code.isEmpty() || user.isEmpty() || password.isEmpty()) {
            showPartnerLogin();
            return;
        }
        // The flag stays set across both partner calls, so a retry or resume cannot start another
        // flow until the restore ends.
        zyxR34Starting = true;
        zyxR34Call(() -> api.partnerLogin(code, user, password), result -> {
            applyMeta(result);
            if (partnerLoginApproved(result)) {
                zyxR34Starting = false;
                zyxR34PartnerReady();
                return;
            }
            if (partnerDeniedExplicit(result)) {
                zyxR34Starting = false;
                showPartnerLogin(); partnerDenied(result);
                return;
            }
            /* Resposta ambigua: confirma uma vez pela rota de registro. */
            zyxR34Call(() -> api.register("partner"), verify -> {
                zyxR34Starting = false;
                if (partnerSessionApproved(verify)) {
                    applyMeta(verify);
                    zyxR34PartnerReady();
                } else {
                    showPartnerLogin(); partnerDenied(result);
                }
            }, e -> {
                zyxR34Starting = false;
                if (zyxR34Temporary(e)) { zyxR34Offline(zyxR34Reason(e)); }
                else { showPartnerLogin(); partnerDenied(result); }
            });
        }, e -> {
            zyxR34Starting = false;
            if (zyxR34Temporary(e)) { zyxR34Offline(zyxR34Reason(e)); }
            else { showPartnerLogin(); partnerFailure(zyxR34Reason(e)); }
        });
    }

    private void zyxR34PartnerReady() {
        device.mode("partner");
        showHome();
        /* Revalida em segundo plano; falhas sao ignoradas. */
        submit(() -> api.register("partner"), status -> {
            if (partnerSessionApproved(status)) applyMeta(status);
        }, message -> {});
    }

    /** Mostra a tela offline e agenda nova tentativa com espera crescente. */
    private void zyxR34Offline(String reason) {
        // The offline screen is built only on the first failure. Later failures only reschedule
        // the retry with a longer delay.
        if (!"offline".equals(pageId)) {
            if (tvMode()) tv.offline(reason);
            else {
                startScreen("offline", "Sem conexão com o servidor");
                sectionTitle("SEM CONEXÃO COM O SERVIDOR");
                line("Seu acesso continua salvo neste aparelho. Assim que a internet voltar, o ZYX PLAYER entra sozinho.", Ui.MUTED, 16, false);
                line("Tentando reconectar automaticamente...", Ui.WHITE, 16, true);
                fullButton("TENTAR NOVAMENTE", true, this::zyxR34RetryNow);
                fullButton("SAIR", false, this::finish);
            }
        }
        // Backoff doubles from 10s per consecutive failure and is capped at 60s: fails 0, 1, 2 and
        // 3+ give 10s, 20s, 40s and min(80s, 60s) = 60s. The shift is capped at 3 so the value
        // stays small, and the counter resets only after a successful start.
        long delay = Math.min(60_000L, 10_000L << Math.min(zyxR34Fails, 3));
        zyxR34Fails++;
        m3uHandler.removeCallbacks(zyxR34RetryTask);
        m3uHandler.postDelayed(zyxR34RetryTask, delay);
    }

    private void zyxR34RetryNow() {
        notice("Conectando ao servidor...");
        zyxR34Start();
    }


    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); tv.rescale();
    }

    @Override public void onDestroy() {
        m3uForeground = false;
        m3uHandler.removeCallbacks(m3uSync);
        m3uHandler.removeCallbacks(zyxR34RetryTask);
        tv.releaseLivePreview();
        tv.epgHandler.removeCallbacksAndMessages(null);
        // Running tasks are interrupted. Any results they still post are dropped by the
        // isFinishing checks.
        work.shutdownNow();
        images.shutdown();
        super.onDestroy();
    }

    /* Cores do painel do parceiro (principal, fundo, destaque, cartoes, texto),
       lidas de forma tolerante das respostas do servidor, por varios nomes de
       campo e em containers aninhados. Sem cor valida recebida, preserva o
       tema atual. */
    private Integer zyxR29Primary = null;
    private Integer zyxR29Background = null;
    private Integer zyxR29Highlight = null;
    private Integer zyxR29Cards = null;
    private Integer zyxR29Text = null;

    /**
     * Examples: "ff8800" and "#f80" become "#ff8800", "0xFF112233" becomes "#FF112233". A bare
     * "f80", or 0x with seven digits, is rejected.
     */
    private Integer zyxR29ParseColor(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        String s = String.valueOf(v).trim();
        if (s.matches("(?i)^[0-9a-f]{6}$")) s = "#" + s;
        if (s.matches("(?i)^#[0-9a-f]{3}$"))
            s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
        if (s.matches("(?i)^0x[0-9a-f]{6,8}$")) s = "#" + s.substring(2);
        /* Aceita somente #RRGGBB ou #AARRGGBB. */
        if (!s.matches("(?i)^#[0-9a-f]{6}$|^#[0-9a-f]{8}$")) return null;
        try {
            return Color.parseColor(s);
        } catch (IllegalArgumentException e) { return null; }
    }

    /** Devolve a primeira cor valida entre os nomes de campo informados. */
    private Integer zyxR29ReadColor(JSONObject o, String... names) {
        if (o == null) return null;
        for (String name : names) {
            if (o.has(name)) {
                Integer c = zyxR29ParseColor(o.opt(name));
                if (c != null) return c;
            }
        }
        return null;
    }

    /* Procura as cores na resposta e nos containers aninhados onde a API pode
       guardar as cores: data, partner, partner_info, brand, theme, settings, etc. */
    private void zyxR29CapturePalette(JSONObject root) {
        if (root == null) return;
        try {
            ArrayList<JSONObject> candidates = new ArrayList<>();
            candidates.add(root);
            /* Cada item varre a proxima camada da arvore JSON, com limite de itens. */
            String[] containers = new String[]{"data", "partner", "partner_info", "user_info", "brand", "branding", "app_theme", "appearance", "settings", "style", "theme", "palette", "colors", "colour", "cores", "theme_colors", "theme_palette", "roku_theme", "app_colors", "ui_colors", "identity", "color_scheme", "customization"};
            // This is a breadth-first walk over nested containers. It scans at most 60 parents and
            // keeps at most 64 candidates, so deep or cyclic-looking data stays bounded.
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
            // Candidates are visited in breadth-first order and later hits overwrite earlier ones,
            // so deeper containers win over the root. Within one candidate, the first listed name
            // holding a valid color wins.
            for (JSONObject candidate: candidates) {
                /* principal */
                Integer v = zyxR29ReadColor(candidate, "primary", "primary_color", "color_primary", "cor_principal", "principal", "main_color", "main", "brand_primary", "primaryColor", "mainColor", "theme_primary", "colorPrincipal");
                if (v != null) primary = v;
                /* fundo */
                v = zyxR29ReadColor(candidate, "background", "background_color", "color_background", "bg_color", "bg", "fundo", "cor_fundo", "backgroundColor", "bgColor", "theme_background", "colorFundo");
                if (v != null) background = v;
                /* destaque */
                v = zyxR29ReadColor(candidate, "highlight", "highlight_color", "color_highlight", "accent", "accent_color", "focus", "focus_color", "destaque", "cor_destaque", "accentColor", "highlightColor", "theme_accent", "colorDestaque");
                if (v != null) highlight = v;
                /* cartoes */
                v = zyxR29ReadColor(candidate, "cards", "card", "cards_color", "card_color", "color_cards", "tile_color", "tile", "cor_cards", "cartoes", "cardsColor", "cardColor", "theme_cards", "colorCards");
                if (v != null) cards = v;
                /* texto */
                v = zyxR29ReadColor(candidate, "text", "text_color", "color_text", "font_color", "foreground", "texto", "cor_texto", "textColor", "fontColor", "theme_text", "colorTexto");
                if (v != null) text = v;
            }
            // With no color found, the current palette is kept. Otherwise all five fields are
            // replaced, and roles not found become null.
            if (primary == null && background == null && highlight == null && cards == null && text == null) return;
            zyxR29Primary = primary;
            zyxR29Background = background;
            zyxR29Highlight = highlight;
            zyxR29Cards = cards;
            zyxR29Text = text;
                        Log.i("ZYX_R29", "Cores do parceiro: principal=" + (primary != null)
                                + " fundo=" + (background != null)
                                + " destaque=" + (highlight != null)
                                + " cards=" + (cards != null)
                                + " texto=" + (text != null));
        } catch (Exception ignored) { Log.w("ZYX_R29", "Paleta nao encontrada/valida; preservando tema existente"); }
    }

}
