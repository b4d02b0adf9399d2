package com.tormetra.player;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private ApiClient api;
    private DeviceStore device;
    private ZyxSessionStore zyxR34Session;
    /**
     * The page name is compared by the plan screens to tell a redraw from a fresh visit. It starts
     * at "setup".
     */
    private String pageId = "setup";
    private String partnerExpiry = "";
    private String deviceKey = "";
    private String selectedLicensePlan = "annual";
    /**
     * Prices in cents. Volatile, so a value written from another thread is seen by the next screen
     * that renders it.
     */
    private volatile int zyxAnnualCents = 1990;
    private volatile int zyxLifetimeCents = 9990;

    /**
     * Screen builders. Each one draws onto the shared stage frame using coordinates in the
     * 1920x1080 design space.
     */
    final class Tv {
    private FrameLayout stage;
  private void setup() {
            stage("setup");
            header(false);
            rect(stage, 72, 160, 1776, 820, -200865521);
            label(stage, "Como deseja entrar?", 120, 205, 760, 62, 44, -657413, true);
            label(stage, "Escolha como acessar o ZYX PLAYER.", 120, 278, 800, 50, 25, -5326905, false);
            choice(120, 395, 760, 80, "ENTRAR COM CÓDIGO", true, MainActivity.this::showPartnerLogin);
            choice(120, 495, 760, 80, "ATIVAR COM LISTA M3U", false, MainActivity.this::showM3u);
            FrameLayout partner = panel(980, 205, 760, 245, -234024421);
            rect(partner, 0, 0, 5, 245, -2030061);
            label(partner, "ENTRAR COM CÓDIGO", 40, 30, 660, 47, 31, -657413, true);
            TextView partnerText = label(partner, "Use o código do servidor, usuário e senha enviados pelo parceiro.", 40, 95, 675, 120, 27, -5326905, false);
            partnerText.setGravity(Gravity.TOP);
            partnerText.setMaxLines(3);
            FrameLayout m3u = panel(980, 480, 760, 245, -234024421);
            rect(m3u, 0, 0, 5, 245, -2030061);
            label(m3u, "ATIVAR COM LISTA M3U", 40, 28, 670, 47, 31, -657413, true);
            TextView m3uText = label(m3u, "Cadastre a lista no site usando MAC e Device Key. O acesso inicia com sete dias grátis.", 40, 90, 675, 120, 27, -5326905, false);
            m3uText.setGravity(Gravity.TOP);
            m3uText.setMaxLines(3);
            // When the device has no activation URL, the fixed portal address is shown instead of
            // a blank footer.
            footer("", device.activationUrl().isEmpty() ? "https://activation-portal.example/activate" : device.activationUrl(), "SITE DE ATIVAÇÃO:");
        }

        /**
         * Builds one 850x80 text field at x 25 in the given panel, prefilled with value. A secret
         * field masks the input as a password.
         */
        private EditText input(FrameLayout parent, String hint, String value, int y, boolean secret) {
            final EditText field = new EditText(MainActivity.this);
            field.setSingleLine(true);
            field.setTextColor(-657413);
            field.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
            field.setHintTextColor(-7431250);
            field.setHint(hint);
            field.setText(value);
            if (secret) field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            field.setPadding(26, 0, 26, 0);
            field.setBackground(Ui.bg(-15261651, 0, -13485499));
            parent.addView(field, fp(25, y, 850, 80));
            return field;
        }
private void offline(String message) {
        stage("offline");
        header(false);
        rect(stage, 78, 160, 1764, 745, -251131376);
        label(stage, "Sem conexão com o servidor", 115, 215, 1690, 66, 47, -657413, true);
        TextView description = label(stage, "Seu acesso continua salvo neste aparelho. Não é preciso digitar os dados de novo: assim que a internet voltar, o ZYX PLAYER entra sozinho.", 115, 305, 1690, 110, 28, -5326905, false);
        description.setGravity(Gravity.TOP);
        description.setMaxLines(3);
        label(stage, "Tentando reconectar automaticamente...", 115, 440, 1690, 50, 28, -657413, true);
        // A null message is treated as empty, and an empty message shows no "Detalhe" line at all.
        String clean = message == null ? "" : message.trim();
        // Long details are cut to 150 characters. A 200-character error shows only its first 150.
        if (clean.length() > 150) clean = clean.substring(0, 150);
        if (!clean.isEmpty()) label(stage, "Detalhe: " + clean, 115, 510, 1690, 46, 23, -5326905, false);
        FrameLayout retry = choice(115, 640, 620, 80, "TENTAR NOVAMENTE", true, () -> zyxR34RetryNow());
        choice(760, 640, 420, 80, "SAIR", false, MainActivity.this::finish);
        // Retry takes focus so the remote's OK button retries right away.
        retry.requestFocus();
    }
    private void rescale() {
            // Nothing to scale until a stage has been built.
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
        rect(left, 0, 0, 5, 620, -2030061);
        label(left, "Entrar com código do servidor", 40, 30, 860, 66, 37, -657413, true);
        label(left, "Informe o código, usuário e senha.", 40, 108, 810, 40, 25, -5326905, false);
        final EditText code = input(left, "Código do servidor", zyxR34Session.code(), 184, false);
        final EditText user = input(left, "Usuário", zyxR34Session.user(), 284, false);
        final EditText pass = input(left, "Senha", zyxR34Session.password(), 384, true);
        FrameLayout connect = clickFrame(150, 672, 850, 82, () -> {
            String servidorCodigo = code.getText().toString().trim();
            String usuario = user.getText().toString().trim();
            String senha = pass.getText().toString();
            // Code and user are trimmed but the password is not, so spaces in a password are sent
            // as typed. A password of only spaces passes this check.
            if (servidorCodigo.isEmpty() || usuario.isEmpty() || senha.isEmpty()) { notice("Informe código, usuário e senha."); return; }
            submit(
                () -> api.partnerLogin(servidorCodigo, usuario, senha),
                (response) -> {
                    // Meta from the login response is applied before authorization is checked, so
                    // it is set even if authorizePartner then rejects.
                    applyMeta(response);
                    authorizePartner(response, () -> {
                        // Credentials are stored only after authorizePartner accepts. A rejected
                        // login leaves the saved session untouched.
                        zyxR34Session.savePartner(servidorCodigo, usuario, senha);
                        device.mode("partner");
                        // The password is cleared from the field once it is saved, so a later
                        // visit to this screen does not leave it in the view.
                        pass.setText("");
                        showHome();
                        // Registration runs after the home screen is shown. Its meta is applied
                        // only when partnerSessionApproved accepts the status, and any other
                        // status is ignored.
                        fetch(() -> api.register("partner"), (status) -> { if (partnerSessionApproved(status)) applyMeta(status); });
                    });
                },
                (error) -> partnerFailure(error)
            );
        });
        // Retângulo interno com 6 px de borda
        rect(connect, 6, 6, 838, 70, -2030061);
        label(connect, "CONECTAR", 28, 8, 780, 60, 30, -657413, true);
        // Painel direito (banner com imagem)
        FrameLayout right = panel(1070, 245, 700, 470, -234024421);
        art(right, R.drawable.roku_access_bg, 0, 0, 700, 470, ImageView.ScaleType.CENTER_CROP);
        rect(right, 0, 0, 700, 470, -1694103539);
        rect(right, 0, 0, 700, 5, -2030061);
        label(right, "ACESSO DO SERVIDOR", 40, 33, 620, 46, 32, -657413, true);
        label(right, "1. Digite o código do parceiro.", 40, 145, 625, 48, 25, -657413, false);
        label(right, "2. Informe usuário e senha.", 40, 220, 625, 48, 25, -657413, false);
        label(right, "3. Selecione CONECTAR.", 40, 295, 625, 48, 25, -657413, false);
        label(right, "O acesso fica salvo neste aparelho.", 40, 370, 625, 48, 25, -5326905, false);
    }
    private void expired() {
        // If pageId already reads "expired", this call is a redraw of the same screen, so the
        // chosen plan is kept. Arriving from any other page resets the choice to annual.
        if (!"expired".equals(pageId)) selectedLicensePlan = "annual";
        stage("expired");
        header(false);
        rect(stage, 78, 160, 1764, 745, -251131376);
        label(stage, "ATIVE SEU ZYX PLAYER", 115, 185, 1610, 64, 49, -657413, true);
        label(stage, "Licença pendente ou vencida. Seu MAC e suas listas permanecem salvos.", 115, 266, 1650, 45, 28, -5326905, false);

        FrameLayout annual = panel(115, 352, 840, 155, -15393496);
        rect(annual, 0, 0, 7, 155, -2030061);
        label(annual, "PLANO ANUAL", 40, 20, 620, 45, 31, -657413, true);
        label(annual, zyxMoney(zyxAnnualCents), 40, 72, 380, 66, 52, -657413, true);
        label(annual, "12 meses de licença", 390, 83, 420, 42, 25, -5326905, false);
        planPanel(annual, "annual");

        FrameLayout lifetime = panel(115, 527, 840, 155, -15393496);
        rect(lifetime, 0, 0, 7, 155, -2030061);
        label(lifetime, "PLANO VITALÍCIO", 40, 20, 640, 45, 31, -657413, true);
        label(lifetime, zyxMoney(zyxLifetimeCents), 40, 72, 400, 66, 52, -657413, true);
        label(lifetime, "Pagamento único", 410, 83, 370, 42, 25, -5326905, false);
        planPanel(lifetime, "lifetime");

        TextView mac = label(stage, "MAC: " + device.virtualMac().toUpperCase(), 125, 702, 810, 37, 25, -657413, true);
        // The MAC is copied uppercased, the same form that is displayed.
        mac.setFocusable(true); mac.setClickable(true); mac.setOnClickListener(v -> copyText("MAC", device.virtualMac().toUpperCase()));
        TextView key = label(stage, "DEVICE KEY: " + device.deviceKey(), 125, 749, 820, 37, 23, -5326905, true);
        key.setFocusable(true); key.setClickable(true); key.setOnClickListener(v -> copyText("Device Key", device.deviceKey()));

        FrameLayout qrBox = panel(1000, 350, 795, 430, -15722461);
        rect(qrBox, 0, 0, 7, 430, -2030061);
        label(qrBox, "ESCANEIE PARA PAGAR", 55, 18, 700, 50, 34, -657413, true);
        label(qrBox, "Selecionado: " + licensePlanLabel(), 55, 76, 700, 42, 25, -5326905, false);
        final ImageView qr = new ImageView(MainActivity.this);
        qr.setBackgroundColor(Color.WHITE); qr.setPadding(13, 13, 13, 13); qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final TextView pixStatus = label(qrBox, "Carregando PIX Paggone...", 365, 255, 390, 95, 22, -5326905, false);
        qrBox.addView(qr, fp(50, 118, 300, 300));
        // Posted rather than called directly, so the PIX load runs after the image view has been
        // added to the panel.
        qr.post(() -> zyxShowPix(qr, pixStatus, 430));
        TextView siteButton = label(qrBox, ZyxServerRoute.base(), 365, 165, 410, 65, 26, -2030061, true);
        siteButton.setMaxLines(2);
        siteButton.setFocusable(true); siteButton.setClickable(true); siteButton.setOnClickListener(v -> openActivationUrl());

        choice(115, 817, 575, 76, "VERIFICAR PAGAMENTO", true, MainActivity.this::verifyPayment);
        choice(710, 817, 465, 76, "ABRIR SITE", false, MainActivity.this::openActivationUrl);
        // The stored access mode is cleared before setup is shown, so the next choice starts from
        // no mode.
        choice(1195, 817, 600, 76, "TROCAR ACESSO", false, () -> { device.clearMode(); showSetup(); });
        footer("", device.activationUrl(), "SITE DE ATIVAÇÃO:");
        // After a redraw, focus goes back to the panel of the plan that is still selected, so the
        // remote cursor stays where the user left it.
        if ("lifetime".equals(selectedLicensePlan)) lifetime.requestFocus(); else annual.requestFocus();
    }
    private void m3u() {
        // Same rule as the expired screen: a redraw of "m3u" keeps the chosen plan, and entering
        // from another page resets it to annual.
        if (!"m3u".equals(pageId)) selectedLicensePlan = "annual";
        stage("m3u");
        header(false);
        rect(stage, 78, 160, 1764, 820, -267908592);
        label(stage, "Ativar com lista M3U", 115, 193, 1580, 66, 47, -657413, true);
        label(stage, "Cadastre sua lista ou escolha a licença no site. Verificação automática a cada 12 segundos.", 115, 267, 1600, 53, 25, -5326905, false);
        FrameLayout mac = panel(115, 356, 785, 260, -234024421);
        TextView macTitle = label(mac, "MAC: (clique para copiar)", 35, 25, 710, 40, 25, -5326905, true);
        macTitle.setFocusable(true); macTitle.setClickable(true); macTitle.setOnClickListener(v -> copyText("MAC", device.virtualMac().toUpperCase()));
        copyLabel(mac, "MAC", device.virtualMac().toUpperCase(), 35, 76, 715, 57, 34, -657413);
        TextView macKeyTitle = label(mac, "DEVICE KEY: (clique para copiar)", 35, 144, 715, 40, 24, -5326905, true);
        macKeyTitle.setFocusable(true); macKeyTitle.setClickable(true); macKeyTitle.setOnClickListener(v -> copyText("Device Key", device.deviceKey()));
        copyLabel(mac, "Device Key", device.deviceKey(), 35, 188, 715, 52, 30, -657413);

        FrameLayout annual = planChoice(115, 643, 785, 70, "PLANO ANUAL     " + zyxMoney(zyxAnnualCents), "annual");
        FrameLayout liferime = planChoice(115, 729, 785, 70, "PLANO VITALÍCIO    " + zyxMoney(zyxLifetimeCents), "lifetime");

        FrameLayout paymentPanel = panel(948, 349, 850, 460, -234024421);
        rect(paymentPanel, 0, 0, 6, 460, -2030061);
        label(paymentPanel, "ESCANEIE PARA PAGAR", 33, 24, 780, 53, 33, -657413, true);
        label(paymentPanel, "Selecionado: " + licensePlanLabel(), 33, 86, 780, 43, 23, -5326905, false);
        final ImageView paymentQr = new ImageView(MainActivity.this);
        paymentQr.setBackgroundColor(Color.WHITE); paymentQr.setPadding(11, 11, 11, 11); paymentQr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final TextView paymentStatus = label(paymentPanel, "Carregando PIX Paggone...", 343, 246, 455, 90, 22, -5326905, false);
        paymentPanel.addView(paymentQr, fp(30, 145, 289, 289));
        // Deferred the same way as on the expired screen, so the QR view is already attached when
        // zyxShowPix runs.
        paymentQr.post(() -> zyxShowPix(paymentQr, paymentStatus, 380));
        TextView url = label(paymentPanel, ZyxServerRoute.base(), 343, 184, 470, 53, 29, -2030061, true);
        url.setFocusable(true); url.setClickable(true); url.setOnClickListener(v -> openActivationUrl());
        label(paymentPanel, "MAC e Device Key são preservados.", 343, 358, 470, 50, 23, -657413, false);

        choice(115, 843, 600, 78, "VERIFICAR ATIVAÇÃO", true, MainActivity.this::verifyPayment);
        choice(738, 843, 520, 78, "ABRIR SITE", false, MainActivity.this::openActivationUrl);
        choice(1280, 843, 520, 78, "VOLTAR", false, MainActivity.this::showSetup);
        footer("", ZyxServerRoute.rewrite("https://activation-portal.example/activate"), "SITE DE ATIVAÇÃO:");
        // Focus follows selectedLicensePlan, so after a plan is picked and the page is redrawn the
        // same row stays focused.
        if ("lifetime".equals(selectedLicensePlan)) liferime.requestFocus(); else annual.requestFocus();
    }
private void account() {
        stage("account");
        header(false);
        rect(stage, 140, 176, 1640, 766, -234024421);
        label(stage, "Minha conta", 210, 225, 1460, 65, 50, -657413, true);
        rect(stage, 210, 310, 1500, 2, -13617341);
        label(stage, "partner".equals(device.mode()) ? "Acesso pelo parceiro" : "Acesso por lista M3U", 220, 355, 1300, 55, 32, -657413, false);
        label(stage, "partner".equals(device.mode()) ? "APLICATIVO ATIVADO" : "ACESSO ATIVO", 220, 430, 1250, 52, 33, -657413, true);
        copyLabel(stage, "MAC", device.virtualMac().toUpperCase(), 220, 515, 1250, 52, 29, -657413);
        copyLabel(stage, "Device Key", device.deviceKey(), 220, 580, 1350, 52, 29, -657413);
        // In partner mode an empty partnerExpiry shows a "not informed" text instead of an empty
        // date.
        label(stage, "partner".equals(device.mode()) ? (partnerExpiry.isEmpty() ? "Validade da lista não informada" : "Vence: " + partnerExpiry) : "Ativação controlada pelo site", 220, 650, 1300, 58, 32, -2030061, true);
        choice(220, 765, 395, 80, "VOLTAR", true, MainActivity.this::showHome);
        choice(625, 765, 395, 80, "SITE", false, MainActivity.this::openActivationUrl);
        choice(1030, 765, 360, 80, "PIN ADULTOS", false, MainActivity.this::changeAdultPin);
        // A refresh that finds M3U access inactive sends the user to the expired screen. Partner
        // mode, or an active M3U, just redraws the account.
        choice(1400, 765, 310, 80, "ATUALIZAR", false, () -> fetch(() -> api.register(device.mode()), (response) -> { applyMeta(response); if ("m3u".equals(device.mode()) && !m3uAccessActive(response)) showExpired(); else showAccount(); }));
    }

    private void lists(final JSONObject response, final String fallbackError) {
        stage("lists");
        header(false);
        rect(stage, 72, 158, 1776, 835, -234024421);
        label(stage, "MINHAS LISTAS M3U", 115, 185, 1550, 65, 44, -657413, true);
        label(stage, "MAC: " + device.virtualMac().toUpperCase(), 115, 259, 1520, 44, 25, -5326905, false);
        label(stage, "Escolha a lista que deseja assistir. Você pode ter várias listas neste aparelho.", 115, 310, 1650, 44, 24, -5326905, false);
        // With no response, only the error text and the retry/back buttons are drawn. The list
        // area is never built.
        if (response == null) {
            label(stage, fallbackError, 135, 445, 1580, 100, 29, -657413, false);
            choice(115, 875, 470, 70, "TENTAR NOVAMENTE", true, MainActivity.this::showPlaylists);
            choice(605, 875, 390, 70, "VOLTAR", false, MainActivity.this::showHome);
            return;
        }
        // In fallback mode, picking a list only goes home and no delete button is added. The lists
        // come from the registration data, not from the list API.
        final boolean emergency = response.optBoolean("_zyx_fallback", false);
        if (emergency) label(stage, "Somente listas confirmadas no registro. API de listas retornou HTTP 422.", 115, 348, 1610, 35, 20, -5326905, false);
        final JSONArray playlists = extractM3uLists(response);
        ScrollView scroll = new ScrollView(MainActivity.this);
        LinearLayout content = Ui.vertical(MainActivity.this);
        content.setPadding(4, 4, 4, 4);
        scroll.addView(content);
        stage.addView(scroll, fp(115, 385, 1675, 465));
        String selected = ApiClient.field(response, "selected_playlist_id", "active_playlist_id", "playlist_id");
        // An empty list still gets the refresh and back buttons drawn below.
        if (playlists.length() == 0) {
            TextView empty = Ui.text(MainActivity.this, "O site não retornou listas para este MAC. Confira o cadastro e atualize.", 30, -5326905, false);
            content.addView(empty, new LinearLayout.LayoutParams(-1, 120));
        }
        for (int idx = 0; idx < playlists.length(); idx = idx + 1) {
            final JSONObject item = playlists.optJSONObject(idx);
            // Entries that are not JSON objects are skipped, but their index still counts toward
            // the default names.
            if (item == null) continue;
            final String id = ApiClient.field(item, "id", "playlist_id");
            String name = ApiClient.field(item, "name", "title", "playlist_name");
            // Default names are 1-based, so the entry at index 2 becomes "Lista 3".
            if (name.isEmpty()) name = "Lista " + (idx + 1);
            // A row is marked active when its id matches the selected id from the response, or
            // when its own flag reads "true" in any case.
            boolean current = id.equals(selected) || "true".equalsIgnoreCase(ApiClient.field(item, "selected", "active", "is_active"));
            String marker = current ? "✓ ATIVA  •  " : "";
            LinearLayout row = Ui.horizontal(MainActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            Button select = Ui.button(MainActivity.this, marker + name, true);
            select.setOnClickListener(v -> {
                if (emergency) showHome();
                else useM3uPlaylist(id);
            });
            // The select button has weight 1 and takes all width left after the fixed 240 px
            // delete button, or the full row in fallback mode.
            row.addView(select, new LinearLayout.LayoutParams(0, 77, 1.0F));
            Button delete = Ui.button(MainActivity.this, "EXCLUIR", false);
            delete.setOnClickListener(v -> deleteM3uPlaylist(id));
            if (!emergency) row.addView(delete, new LinearLayout.LayoutParams(240, 77));
            content.addView(row, new LinearLayout.LayoutParams(-1, 88));
        }
        choice(115, 875, 470, 70, "ATUALIZAR LISTAS", true, MainActivity.this::showPlaylists);
        choice(605, 875, 390, 70, "VOLTAR", false, MainActivity.this::showHome);
    }
private void message(String title, String body) {
        stage("categories");
        header(false);
        rect(stage, 75, 160, 1760, 820, -234024421);
        label(stage, title, 120, 220, 1600, 65, 42, -657413, true);
        label(stage, body, 120, 350, 1580, 75, 29, -5326905, false);
    }
}
}
