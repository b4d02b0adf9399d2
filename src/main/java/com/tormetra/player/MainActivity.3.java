package com.tormetra.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.VectorDrawable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashSet;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private DeviceStore device;
    private ApiClient api;
    private ImageFetcher images;
    private String brandLogo = "";
    private Integer zyxR29Primary = null;
    private Integer zyxR29Background = null;
    private Integer zyxR29Highlight = null;
    private Integer zyxR29Cards = null;
    private Integer zyxR29Text = null;
    private final Tv tv = new Tv();

    private void zyxR29ClearPalette() {
        zyxR29Primary = null;
        zyxR29Background = null;
        zyxR29Highlight = null;
        zyxR29Cards = null;
        zyxR29Text = null;
    }

    /**
     * Rounds to the nearest pixel with a floor of 1, e.g. 90dp at density 2.0 gives 180px, and
     * 0.2dp at density 1.0 gives 1 rather than 0.
     */
    private int zyxR29Px(float dp) { return Math.max(1, (int) (dp * getResources().getDisplayMetrics().density + 0.5f)); }

    private boolean zyxR29HasText(View v, String text) {
        if (v instanceof TextView) {
            CharSequence value = ((TextView) v).getText();
            return value != null && text.equalsIgnoreCase(value.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) if (zyxR29HasText(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    private View zyxR29FindText(View v, String text) {
        if (v instanceof TextView) {
            CharSequence value = ((TextView) v).getText();
            if (value != null && text.equalsIgnoreCase(value.toString().trim())) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = zyxR29FindText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Walks at most 8 ancestors below root and keeps the outermost qualifying one. A qualifying
     * ancestor is a ViewGroup at least 90dp wide and 62dp tall, no wider than 66% of the screen,
     * e.g. 1267px on a 1920px screen.
     */
    private View zyxR29Tile(View label, View root, int width) {
        if (label == null) return null;
        View selected = null;
        int maxWidth = (int) (width * 0.66f);
        View current = label;
        for (int depth = 0; depth < 8 && current != null && current != root; depth++) {
            if (current instanceof ViewGroup
                    && current.getWidth() >= zyxR29Px(90)
                    && current.getWidth() <= maxWidth
                    && current.getHeight() >= zyxR29Px(62)) {
                int labels = 0;
                String[] all = {"AO VIVO", "FILMES", "SÉRIES", "CONTA", "ATUALIZAR", "MINHA CONTA", "ATUALIZAR CONTEÚDO"};
                for (String item : all) if (zyxR29HasText(current, item)) labels++;
                // Exactly one label keeps rows that hold several menu entries from being chosen.
                // Matching is on the whole trimmed text, so "MINHA CONTA" does not also count as
                // "CONTA".
                if (labels == 1) selected = current;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return selected;
    }

    private void zyxR29PaintText(View v, int color) {
        if (v instanceof TextView) ((TextView) v).setTextColor(color);
        if (v instanceof ImageView) {
            ImageView image = (ImageView) v;
            Drawable drawable = image.getDrawable();
            // Only non-bitmap, non-nine-patch drawables up to 190dp are tinted, so pictures keep
            // their colours. SRC_IN swaps the colour and keeps the alpha shape.
            if (drawable != null
                    && !(drawable instanceof BitmapDrawable)
                    && !(drawable instanceof NinePatchDrawable)
                    && image.getWidth() <= zyxR29Px(190)
                    && image.getHeight() <= zyxR29Px(190)) image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) zyxR29PaintText(group.getChildAt(i), color);
        }
    }

    /**
     * The root tile is skipped because its own card background was already set. Descendants get a
     * flat card colour unless they show a bitmap, vector or nine-patch image.
     */
    private void zyxR29PaintInner(View v, int color, boolean root) {
        if (v == null) return;
        if (!root) {
            Drawable background = v.getBackground();
            if (background != null) {
                boolean image = false;
                if (v instanceof ImageView) {
                    Drawable drawable = ((ImageView) v).getDrawable();
                    image = drawable instanceof BitmapDrawable || drawable instanceof VectorDrawable || drawable instanceof NinePatchDrawable;
                }
                if (!image) {
                    // Setting a background can change padding, so it is saved first and restored
                    // afterwards.
                    int left = v.getPaddingLeft(), top = v.getPaddingTop(), right = v.getPaddingRight(), bottom = v.getPaddingBottom();
                    v.setBackgroundColor(color);
                    v.setPadding(left, top, right, bottom);
                }
            }
            if (v instanceof ImageView) {
                ImageView image = (ImageView) v;
                Drawable drawable = image.getDrawable();
                if (drawable instanceof GradientDrawable || drawable instanceof ColorDrawable) image.setImageDrawable(new ColorDrawable(color));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) zyxR29PaintInner(group.getChildAt(i), color, false);
        }
    }

    private void zyxR29PaintTile(View tile, String kind) {
        if (tile == null) return;
        // A tile with a remote image for its kind keeps its background so the image stays visible;
        // its text is still tinted. Account and refresh tiles are never blocked.
        String image = "live".equals(kind) ? themeLive : "movie".equals(kind) ? themeMovie : "series".equals(kind) ? themeSeries : "";
        boolean blocked = image != null && !image.trim().isEmpty();
        if (zyxR29Cards != null && !blocked) {
            int l = tile.getPaddingLeft(), t = tile.getPaddingTop(), r = tile.getPaddingRight(), b = tile.getPaddingBottom();
            // A focused tile is stroked in highlight, then primary, then cards, and an unfocused
            // one in primary, then cards. The stroke is 3dp when focused and 1dp otherwise, fixed
            // at the time of painting.
            int stroke = tile.isFocused() || tile.hasFocus() ? (zyxR29Highlight != null ? zyxR29Highlight : zyxR29Primary != null ? zyxR29Primary : zyxR29Cards) : (zyxR29Primary != null ? zyxR29Primary : zyxR29Cards);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(zyxR29Cards);
            drawable.setCornerRadius(zyxR29Px(3));
            drawable.setStroke(zyxR29Px(tile.isFocused() || tile.hasFocus() ? 3f : 1f), stroke);
            tile.setBackground(drawable);
            tile.setPadding(l, t, r, b);
            zyxR29PaintInner(tile, zyxR29Cards, true);
        }
        if (zyxR29Text != null) zyxR29PaintText(tile, zyxR29Text);
    }

    private void zyxR29ApplyHomePalette() {
        if (zyxR29Primary == null && zyxR29Background == null && zyxR29Highlight == null && zyxR29Cards == null && zyxR29Text == null) return;
        if (getWindow() == null) return;
        View content = findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) content;
        if (group.getChildCount() == 0) return;
        View root = group.getChildAt(0);
        // Acts only when all three main labels are on screen, so other screens are left alone.
        if (!zyxR29HasText(root, "AO VIVO") || !zyxR29HasText(root, "FILMES") || !zyxR29HasText(root, "SÉRIES")) return;
        // A background image URL takes precedence over the background colour.
        if (zyxR29Background != null && (themeBackground == null || themeBackground.trim().isEmpty())) root.setBackgroundColor(zyxR29Background);
        int width = Math.max(1, getResources().getDisplayMetrics().widthPixels);
        String[][] items = {{"AO VIVO","live"},{"FILMES","movie"},{"SÉRIES","series"},{"CONTA","account"},{"MINHA CONTA","account"},{"ATUALIZAR","refresh"},{"ATUALIZAR CONTEÚDO","refresh"}};
        // Several labels can resolve to the same tile, and the set paints each tile once.
        HashSet<View> painted = new HashSet<View>();
        for (String[] item : items) {
            View tile = zyxR29Tile(zyxR29FindText(root, item[0]), root, width);
            if (tile != null && painted.add(tile)) zyxR29PaintTile(tile, item[1]);
        }
        Log.i("ZYX_R29", "Tema do parceiro aplicado ao menu Android");
    }

    private String zyxR39PaletteKey() {
        // Unset colours appear as "null", e.g. "null/null/null/null/null" when nothing is set.
        return zyxR29Primary + "/" + zyxR29Background + "/" + zyxR29Highlight + "/" + zyxR29Cards + "/" + zyxR29Text;
    }

    private void zyxR29QueueHomePalette() {
        if (zyxR29Primary == null && zyxR29Background == null && zyxR29Highlight == null && zyxR29Cards == null && zyxR29Text == null) return;
        if (getWindow() == null) return;
        View root = getWindow().getDecorView();
        // Tiles need a real size to be found, and they measure 0 before layout. These repeated
        // passes let a later one paint the home menu. Each pass rebuilds the drawables, so running
        // it again is harmless.
        root.postDelayed(() -> zyxR29ApplyHomePalette(), 100);
        root.postDelayed(() -> zyxR29ApplyHomePalette(), 650);
        root.postDelayed(() -> zyxR29ApplyHomePalette(), 1300);
    }

    private void applyMeta(JSONObject o) {
        zyxR29CapturePalette(o);
        String key = ApiClient.field(o, "device_edit_key", "device_key", "edit_key", "deviceKey");
        if (!key.isEmpty()) { device.deviceKey(key); deviceKey = key; }
        String retail = ApiClient.field(o, "retail_url", "activation_url", "site_url");
        JSONObject theme = o.optJSONObject("theme");
        if (theme != null) {
            // A root retail URL takes precedence over the one in the theme.
            if (retail.isEmpty()) retail = ApiClient.field(theme, "retail_url", "activation_url", "site_url");
            // Background and tile images are reassigned whenever a theme is present, while the
            // logo and name are kept unless the new value is non-empty.
            themeBackground = ApiClient.field(theme, "background_url", "app_background_url", "home_background_url");
            themeLive = ApiClient.field(theme, "live_image_url");
            themeMovie = ApiClient.field(theme, "movie_image_url");
            themeSeries = ApiClient.field(theme, "series_image_url");
            String remoteLogo = ApiClient.field(theme, "logo_url", "header_logo_url", "logo_original_url");
            if (!remoteLogo.isEmpty()) brandLogo = remoteLogo;
            String remoteName = ApiClient.field(theme, "app_name");
            if (!remoteName.isEmpty()) appName = remoteName;
        }
        device.activationUrl(retail);
        String exp = ApiClient.expiry(o);
        // The in-memory expiry always updates. It is stored on the device only in partner mode or
        // when the reply carries user_info.
        if (!exp.isEmpty()) { partnerExpiry = exp; if ("partner".equals(device.mode()) || o.optJSONObject("user_info") != null) device.partnerExpiry(exp); }
        if (tvMode()) tv.refreshHomePalette();
    }

    private FrameLayout screen; private LinearLayout page; private TextView banner; private String pageId = "setup";
    private String partnerExpiry = ""; private String appName = "ZYX PLAYER"; private String themeBackground = ""; private String themeLive = ""; private String themeMovie = ""; private String themeSeries = ""; private String deviceKey = "";
    private void startScreen(String id, String subtitle) {
        // Each screen replaces the whole content view, so page and banner always refer to the
        // newest screen.
        pageId = id; screen = Ui.background(this); setContentView(screen);
        page = Ui.vertical(this); page.setPadding(Ui.dp(this,24),Ui.dp(this,10),Ui.dp(this,24),Ui.dp(this,22));
        ScrollView scroll = Ui.scroll(this, page); scroll.setClipToPadding(false); screen.addView(scroll, new FrameLayout.LayoutParams(-1,-1));
        LinearLayout head = Ui.horizontal(this); head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.zyx_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); head.addView(logo, Ui.lp(this,156,65,2));
        // The bundled logo shows first and is replaced only when a remote logo URL is known.
        if (!brandLogo.isEmpty()) images.load(logo, brandLogo);
        LinearLayout meta = Ui.vertical(this); TextView name=Ui.text(this,appName,Ui.tv(this)?22:17,Ui.WHITE,true); meta.addView(name);
        TextView sub=Ui.text(this,subtitle,Ui.tv(this)?14:12,Ui.MUTED,false); sub.setMaxLines(2); meta.addView(sub);
        LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(0,-2,1); mp.leftMargin=Ui.dp(this,14); head.addView(meta,mp);
        page.addView(head, Ui.lp(this,-1,80,0));
        View bar=new View(this); bar.setBackgroundColor(0xFFB01025); page.addView(bar, Ui.lp(this,-1,2,3));
        banner = Ui.text(this,"",13,Ui.MUTED,false);
    }

    private void showSplash() { if (tvMode()) { tv.loading(); return; } startScreen("loading", "Conectando ao servidor..."); line("Preparando ZYX PLAYER", Ui.WHITE, 22, true); }
    private void line(String text,int color,int sp,boolean bold){ page.addView(Ui.text(this,text,sp,color,bold), Ui.lp(this,-1,-2,8)); }
    private void sectionTitle(String text){ TextView t=Ui.title(this,text); page.addView(t, Ui.lp(this,-1,-2,14)); }
    private void fullButton(String text, boolean red, Runnable r){ Button b=Ui.button(this,text,red); b.setOnClickListener(v->r.run()); page.addView(b, Ui.lp(this,-1,54,6)); }
    private void rowButton(LinearLayout row, String text, boolean red, Runnable r){ Button b=Ui.button(this,text,red); b.setOnClickListener(v->r.run()); row.addView(b, Ui.lp(this,-2,48,4)); }

    private void showSetup() { if (tvMode()) { tv.setup(); return; } startScreen("setup", "Acesso pelo parceiro ou lista M3U"); sectionTitle("Como deseja entrar?"); line("Selecione uma forma de acesso para continuar.", Ui.MUTED, 16,false); fullButton("ENTRAR COM CÓDIGO", true, this::showPartnerLogin); fullButton("ATIVAR COM LISTA M3U", false, this::showM3u); sectionTitle("ENTRAR COM CÓDIGO"); line("Informe o código do servidor, usuário e senha recebidos do parceiro.", Ui.MUTED,15,false); sectionTitle("ATIVAR COM LISTA M3U"); line("Cadastre sua lista no site usando o MAC virtual e o Device Key. O acesso ao aplicativo segue as regras do site.", Ui.MUTED,15,false); deviceCard(); }
    private void deviceCard(){ sectionTitle("IDENTIFICAÇÃO DESTE APARELHO"); mobileCopyLine("MAC", device.virtualMac().toUpperCase(), Ui.WHITE,16); mobileCopyLine("Device Key", device.deviceKey().isEmpty()?"Aguardando servidor":device.deviceKey(), Ui.MUTED,14); line("Este MAC é virtual e permanece fixo nesta instalação, mesmo após reiniciar o app. Uma reinstalação pode gerar outro.", Ui.MUTED,12,false); }
    private EditText edit(String hint, boolean password){ EditText e=new EditText(this); e.setSingleLine(true); e.setTextColor(Ui.WHITE); e.setHintTextColor(0xFF8897AB); e.setHint(hint); e.setTextSize(18); e.setPadding(Ui.dp(this,16),0,Ui.dp(this,16),0); e.setBackground(Ui.bg(0xFF151E2C, Ui.dp(this,9), 0xFF384456)); if(password) e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); e.setImeOptions(EditorInfo.IME_ACTION_NEXT); page.addView(e, Ui.lp(this,-1,56,6)); return e; }
    private void partnerDenied(JSONObject o) {
        String message = ApiClient.field(o, "message", "detail", "reason", "error_description", "error");
        if (message.isEmpty()) message = "O servidor informou que este parceiro não tem acesso ativo. Confira o status no painel.";
        // Server messages are cut to 320 characters to keep the dialog bounded.
        if (message.length() > 320) message = message.substring(0, 320);
        new AlertDialog.Builder(this).setTitle("Acesso do parceiro não autorizado").setMessage(message + "\n\nA licença M3U do aplicativo é independente da autorização do parceiro.").setPositiveButton("OK", null).show();
    }

    private void partnerFailure(String reason) {
        String text = reason == null ? "Resposta desconhecida da API" : reason;
        // A null reason falls back to a fixed message, and long text is cut to 360 characters.
        if (text.length() > 360) text = text.substring(0, 360);
        new AlertDialog.Builder(this).setTitle("Falha no login do parceiro").setMessage(text).setPositiveButton("OK", null).show();
    }

    private boolean partnerDeniedExplicit(JSONObject o) {
        if (o == null) return false;
        String[] fields = {"partner_authorized", "partner_authenticated", "partner_valid", "partner_active", "is_partner_active", "partner_allowed", "partner_enabled"};
        // Any present, non-null value that optBoolean cannot read as true counts as a denial, so a
        // string like "yes" denies as well.
        for (String name : fields) if (o.has(name) && !o.isNull(name) && !o.optBoolean(name, false)) return true;
        String status = ApiClient.field(o, "partner_status", "partner_state");
        return status.equalsIgnoreCase("inactive") || status.equalsIgnoreCase("blocked") || status.equalsIgnoreCase("disabled") || status.equalsIgnoreCase("banned") || status.equalsIgnoreCase("expired") || status.equalsIgnoreCase("suspended") || status.equalsIgnoreCase("revoked");
    }

    /**
     * A denial in the root, data, partner or partner_info object vetoes first. After that, one
     * true flag, an accepting status, or an authenticated user_info is enough.
     */
    private boolean partnerServerProof(JSONObject o) {
        if (o == null) return false;
        JSONObject data = o.optJSONObject("data"), partner = o.optJSONObject("partner"), info = o.optJSONObject("partner_info");
        // Qualquer negação explícita vence; a ausência de campos não é tratada como negação.
        if (partnerDeniedExplicit(o) || partnerDeniedExplicit(data) || partnerDeniedExplicit(partner) || partnerDeniedExplicit(info)) return false;
        boolean proofFound = false;
        for (JSONObject source : new JSONObject[]{o, data, partner, info}) {
            if (source == null) continue;
            String[] fields = {"partner_authorized", "partner_authenticated", "partner_valid", "partner_active", "is_partner_active", "partner_allowed", "partner_enabled"};
            for (String name : fields) if (source.has(name) && !source.isNull(name) && source.optBoolean(name, false)) proofFound = true;
            String status = ApiClient.field(source, "partner_status", "partner_state");
            if (status.equalsIgnoreCase("active") || status.equalsIgnoreCase("authorized") || status.equalsIgnoreCase("enabled")) proofFound = true;
        }
        JSONObject user = o.optJSONObject("user_info");
        if (user == null && data != null) user = data.optJSONObject("user_info");
        if (user != null) {
            String auth = ApiClient.field(user,"auth"), status = ApiClient.field(user,"status");
            // user_info só prova a sessão com auth=1/true, status válido e validade não vencida.
            if (user.has("auth") && !"1".equals(auth) && !"true".equalsIgnoreCase(auth)) return false;
            if (status.equalsIgnoreCase("disabled") || status.equalsIgnoreCase("banned") || status.equalsIgnoreCase("expired") || status.equalsIgnoreCase("inactive") || status.equalsIgnoreCase("blocked")) return false;
            String exp = ApiClient.field(user,"exp_date");
            // exp_date is read only when it is 9 to 13 digits; other formats are skipped, not
            // rejected. Values above 100000000000 are taken as milliseconds, e.g. 1700000000000
            // becomes 1700000000 seconds. A date already past, or a parse failure, rejects the
            // session.
            if (!exp.isEmpty() && exp.matches("[0-9]{9,13}")) { try { long t=Long.parseLong(exp); if(t>100000000000L)t/=1000; if(t>0&&t<System.currentTimeMillis()/1000L) return false; } catch(Exception ignored){return false;} }
            // With no auth key, user_info neither vetoes nor proves; proof must then come from the
            // flags or the status.
            if (("1".equals(auth)||"true".equalsIgnoreCase(auth)) && (status.isEmpty()||status.equalsIgnoreCase("active")||status.equalsIgnoreCase("enabled"))) proofFound = true;
        }
        return proofFound;
    }

    private boolean partnerLoginApproved(JSONObject o) {
        if (partnerServerProof(o)) return true;
        JSONObject data = o==null?null:o.optJSONObject("data");
        if (partnerDeniedExplicit(o) || partnerDeniedExplicit(data)) return false;
        // Login alone also accepts a true root "active", once no proof was found and neither root
        // nor data denies explicitly. Sessions do not get this fallback.
        return o!=null && o.optBoolean("active", false);
    }

    private boolean partnerSessionApproved(JSONObject o) {
        // Aceita somente a prova explícita do servidor; o campo raiz "active" não é considerado.
        return partnerServerProof(o);
    }

    private void authorizePartner(JSONObject loginResult, Runnable open) {
        // An approved login opens at once. A null or explicitly denied result shows the denial
        // dialog without calling the server.
        if (partnerLoginApproved(loginResult)) { open.run(); return; }
        if (loginResult == null || partnerDeniedExplicit(loginResult)) { partnerDenied(loginResult); return; }
        // Sem prova no login, confirma a sessão do parceiro pelo registro antes de abrir.
        submit(() -> api.register("partner"), r -> {
            // applyMeta runs before open so the key, expiry and theme from the reply are stored
            // before the next screen reads them.
            if (partnerSessionApproved(r)) { applyMeta(r); open.run(); }
            else partnerDenied(loginResult);
        }, e -> partnerDenied(loginResult));
    }

}
