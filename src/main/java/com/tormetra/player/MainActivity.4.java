package com.tormetra.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private DeviceStore device;
    private ApiClient api;
    private LinearLayout page;
    private ZyxSessionStore zyxR34Session;
    private String pageId = "setup";
    private String kind = "movie";
    private String categoryId = "";
    private String categoryName = "";
    private String partnerExpiry = "";
    private boolean adultUnlocked = false;
    private String selectedLicensePlan = "annual";
    /**
     * Prices are held in cents, so 1990 is shown as 19.90. The field is volatile so a value
     * written on another thread is seen when the plan buttons are built.
     */
    private volatile int zyxAnnualCents = 1990;
    private volatile int zyxLifetimeCents = 9990;
    private int catalogOffset = 0;
    /**
     * -1 means the server has not reported a total yet.
     */
    private int catalogTotal = -1;
    /**
     * Bumped on every catalog reset. Callbacks compare their captured copy against it and drop
     * results that belong to an earlier listing.
     */
    private int catalogSession = 0;
    private int catalogConsecutiveEmptyPages = 0;
    private boolean catalogLoading = false;
    private boolean catalogHasMore = false;
    private boolean restoringLegacyProgress = false;
    private final HashSet<String> legacySeriesChecked =
            new HashSet<>();
    private final ArrayList<JSONObject> catalogItems = new ArrayList<>();
    private final HashSet<String> catalogSeenKeys = new HashSet<>();

    private void showPartnerLogin() {
        zyxR29ClearPalette();
        if (tvMode()) { tv.login(); return; }
        startScreen("login", "Acesso do servidor");
        sectionTitle("Entrar com código");
        line("Informe os dados enviados pelo seu parceiro.", Ui.MUTED, 16, false);
        EditText code = edit("Código do servidor", false);
        EditText user = edit("Usuário", false);
        EditText pass = edit("Senha", true);
        code.setText(zyxR34Session.code());
        user.setText(zyxR34Session.user());
        pass.setText(zyxR34Session.password());
        pass.setImeOptions(EditorInfo.IME_ACTION_DONE);
        fullButton("CONECTAR", true, () -> {
            // Code and user are trimmed but the password is not, so spaces inside the password are
            // kept.
            String c = code.getText().toString().trim(), u = user.getText().toString().trim(), p = pass.getText().toString();
            if (c.isEmpty() || u.isEmpty() || p.isEmpty()) { notice("Informe código, usuário e senha."); return; }
            notice("Conectando...");
            submit(() -> api.partnerLogin(c,u,p), result -> {
                applyMeta(result);
                authorizePartner(result, () -> {
                    // Credentials are saved and the mode switched only after authorizePartner
                    // accepts the result. The password field is then cleared.
                    zyxR34Session.savePartner(c,u,p);
                    device.mode("partner");
                    pass.setText("");
                    showHome();
                    // This background register applies its metadata only if the partner session is
                    // still approved.
                    fetch(()->api.register("partner"), r-> { if(partnerSessionApproved(r)) applyMeta(r); });
                });
            }, msg -> partnerFailure(msg));
        });
        fullButton("VOLTAR", false, this::showSetup);
    }

    private void showM3u() {
        // Only a fresh entry from another page resets the plan. A redraw while pageId is already
        // "m3u" keeps the current choice.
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
        // This is posted so it runs after the ImageView has been added. The size of 300 matches
        // the layout size given above.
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
        zyxR29QueueHomePalette();
        String subtitle = "partner".equals(device.mode()) && !partnerExpiry.isEmpty()
                ? "Vence: " + partnerExpiry : "Escolha o que deseja assistir";
        startScreen("home", subtitle);
        sectionTitle("INÍCIO");
        LinearLayout menu = Ui.vertical(this);
        menu.setBackground(Ui.bg(0x660D121B, Ui.dp(this, 16), 0));
        menu.setPadding(Ui.dp(this,6), Ui.dp(this,6), Ui.dp(this,6), Ui.dp(this,6));
        page.addView(menu, Ui.lp(this, -1, -2, 5));
        String[][] buttons = {{"AO VIVO","live"},{"FILMES","movie"},{"SÉRIES","series"}};
        // Each click lambda captures its own row, so every button opens its own type.
        for (String[] b : buttons) { Button btn = Ui.button(this, b[0], true); btn.setOnClickListener(v -> openCategories(b[1])); menu.addView(btn, Ui.lp(this, -1, 62, 6)); }
        fullButton("MINHA CONTA", false, this::showAccount);
        fullButton("ATUALIZAR CONTEÚDO", false, () -> fetch(()->api.register(device.mode()), r -> { applyMeta(r); if ("m3u".equals(device.mode()) && !m3uAccessActive(r)) showExpired(); else { showHome(); notice("Dados atualizados."); } }));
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
        fullButton("ATUALIZAR STATUS", true, () -> fetch(()->api.register(device.mode()), r -> { applyMeta(r); if ("m3u".equals(device.mode()) && !m3uAccessActive(r)) showExpired(); else showAccount(); }));
        fullButton("VOLTAR AO INÍCIO", false, this::showHome);
    }

    private void openCategories(String type) {
        kind = type; categoryId = "";
        // The user may leave before the reply arrives. Render only if the same type is still
        // selected and the categories page is still showing.
        if (tvMode()) { tv.message("CATEGORIAS", "Carregando categorias de " + kindLabel(type) + "..."); submit(()->api.categories(type), result -> { if (type.equals(kind) && "categories".equals(pageId)) tv.categories(result); }, err -> { if (type.equals(kind) && "categories".equals(pageId)) tv.message("CATEGORIAS", "Erro ao buscar categorias: " + err); }); return; }
        startScreen("categories", "Navegue por " + kindLabel(kind));
        sectionTitle(kindLabel(kind));
        line("Carregando categorias...", Ui.MUTED, 15, false);
        fetch(()->api.categories(kind), result -> {
            startScreen("categories", kindLabel(kind)); sectionTitle("CATEGORIAS");
            fullButton("TODOS", true, () -> openCatalog("", "Todos"));
            JSONArray cats = result.optJSONArray("categories");
            if (cats == null || cats.length() == 0) line("Nenhuma categoria encontrada.", Ui.MUTED, 16, false);
            for (int i=0; cats!=null && i<cats.length(); i++) {
                JSONObject cat = cats.optJSONObject(i); if (cat==null) continue;
                String id = ApiClient.field(cat,"id","category_id"), name = ApiClient.field(cat,"name","title");
                // A blank name gets the "Categoria" label, but openCatalog still receives the
                // original empty name.
                fullButton(name.isEmpty() ? "Categoria" : name, false, () -> openCatalog(id,name));
            }
            fullButton("VOLTAR", false, this::showHome);
        });
    }

    private static String preferredMetadata(JSONObject item, String... keys) {
        if (item == null) return "";
        JSONObject tmdb = ApiClient.object(item, "tmdb_data", "tmdb_info", "tmdb_metadata", "tmdb");
        String[] priority;
        String joined = "";
        // Keys are joined with "_" so the substring checks below see all of them. For example,
        // ("cover","poster") gives "cover_poster_", which selects the poster list.
        for (String key : keys) joined += key + "_";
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
        // Lookup order: item under the TMDB keys, then tmdb under those keys, then tmdb under the
        // caller's keys, then item under the caller's keys. The first non-empty value wins.
        String value = ApiClient.field(item, priority);
        if (value.isEmpty()) value = ApiClient.field(tmdb, priority);
        if (value.isEmpty()) value = ApiClient.field(tmdb, keys);
        if (value.isEmpty()) value = ApiClient.field(item, keys);
        // Any value starting with "/" gets the w500 image base, whichever key group produced it.
        if (value.startsWith("/")) value = "https://image.tmdb.org/t/p/w500" + value;
        return value;
    }
    private static String kindLabel(String type) { return "live".equals(type) ? "AO VIVO" : "movie".equals(type) ? "FILMES" : "SÉRIES"; }

    private void openCatalog(String id, String name) {
        // Adult live categories need the PIN first. The callback re-enters this method, so the
        // gate is checked again.
        if ("live".equals(kind) && isAdultName(name) && !adultUnlocked) {
            requireAdultPin(() -> openCatalog(id, name));
            return;
        }
        // Full reset before a new listing. Incrementing catalogSession makes any page request
        // still in flight ignore its reply.
        categoryId=id; categoryName=name; catalogOffset=0; catalogTotal=-1; catalogConsecutiveEmptyPages=0; catalogSession++; catalogItems.clear(); catalogSeenKeys.clear(); catalogHasMore=true; catalogLoading=false;
        // Favorites and watched lists come from local storage in one piece, so there is no paging.
        if (isVirtualCategory(id)) {
            catalogHasMore=false;
            catalogItems.addAll(device.savedTitles(kind, "__zyx_favorites__".equals(id) ? "favorites" : "watched"));
            catalogTotal=catalogItems.size();
            redrawCatalog(catalogItems.isEmpty() ? "Nenhum título nesta lista." : "");
            if ("__zyx_watched__".equals(id) && "series".equals(kind)) restoreLegacySeriesProgress();
            return;
        }
        redrawCatalog("Carregando catálogo...");
        loadMore();
    }

    private void restoreLegacySeriesProgress() {
        // Only one restore batch runs at a time.
        if (restoringLegacyProgress) return;
        ArrayList<String> ids = new ArrayList<>();
        for (JSONObject item : device.savedTitles("series", "all")) {
            String id = ApiClient.field(item, "id", "series_id", "stream_id");
            // legacySeriesChecked.add makes each id tried at most once while this activity lives,
            // even if its fetch failed.
            if (!id.isEmpty() && !device.viewed("series", id) && legacySeriesChecked.add(id)) ids.add(id);
            // At most 15 series are fetched per batch.
            if (ids.size() >= 15) break;
        }
        if (ids.isEmpty()) return;
        restoringLegacyProgress = true;
        int session = catalogSession;
        submit(() -> {
            for (String id : ids) {
                // A failure for one series is swallowed so the remaining ids still get linked.
                try { JSONObject detail = api.series(id); device.linkSeriesEpisodes(id, detail.optJSONArray("items")); }
                catch (Exception ignored) {}
            }
            return new JSONObject();
        }, ignored -> {
            // The flag is cleared on both the success and error paths, so a later call can start a
            // new batch.
            restoringLegacyProgress = false;
            // Redraw only if the user is still on the same watched-series listing.
            if (session == catalogSession && "series".equals(kind) && "__zyx_watched__".equals(categoryId)) redrawCatalog("");
        }, err -> restoringLegacyProgress = false);
    }

    private boolean correctMediaKind(JSONObject item, String expectedKind) {
        String itemKind = ApiClient.field(item, "kind", "content_type", "media_type", "stream_type").toLowerCase(Locale.ROOT).trim();
        // Items with no kind field are kept.
        if (itemKind.isEmpty()) return true;
        if (itemKind.equals("vod") || itemKind.equals("film") || itemKind.equals("filme") || itemKind.equals("movies")) itemKind = "movie";
        if (itemKind.equals("tvseries") || itemKind.equals("tv_series") || itemKind.equals("show") || itemKind.equals("serie")) itemKind = "series";
        if (itemKind.equals("channel") || itemKind.equals("live_stream")) itemKind = "live";
        // Aliases are normalized first, so "vod" counts as "movie". Kinds outside movie, series
        // and live are kept. Only a known kind that differs from the expected one is rejected.
        return !(itemKind.equals("movie") || itemKind.equals("series") || itemKind.equals("live")) || expectedKind.equals(itemKind);
    }

    private void loadMore() {
        if (!catalogHasMore||catalogLoading) return;
        // Live channels load in a single large page.
        int requestSession=catalogSession,requestOffset=catalogOffset; String requestKind=kind,requestCategory=categoryId; int limit="live".equals(requestKind)?10000:60; catalogLoading=true;
        submit(()->api.catalog(requestKind,requestCategory,requestOffset,limit),page->{
            // Drop the reply if the listing changed while the request ran.
            if(requestSession!=catalogSession||!requestKind.equals(kind)||!requestCategory.equals(categoryId)) return;
            JSONArray arr=page.optJSONArray("items"); int raw=arr==null?0:arr.length(),added=0;
            // Items are de-duplicated across pages by id. Without an id, "title|poster" is used as
            // the key.
            for(int i=0;arr!=null&&i<arr.length();i++){ JSONObject item=arr.optJSONObject(i); if(item==null||!correctMediaKind(item,requestKind)) continue; String identifier=ApiClient.field(item,"id","stream_id","movie_id","series_id"); if(identifier.isEmpty()) identifier=ApiClient.field(item,"title","name") + "|" + ApiClient.field(item,"poster","cover"); if(catalogSeenKeys.add(identifier)) { catalogItems.add(item); added++; } }
            // The offset advances by the raw count, including filtered and duplicate items, so the
            // next request starts right after this server page.
            catalogOffset+=raw;
            int reportedTotal=page.optInt("total",-1);
            if(reportedTotal>=0) catalogTotal=reportedTotal;
            // Three pages in a row with nothing new stop paging, even if the server still reports
            // more.
            if(added==0) catalogConsecutiveEmptyPages++; else catalogConsecutiveEmptyPages=0;
            if("live".equals(kind)) catalogHasMore=false;
            else catalogHasMore=raw!=0&&catalogConsecutiveEmptyPages<3&&(page.has("has_more")?page.optBoolean("has_more",false):(catalogTotal>=0?catalogOffset<catalogTotal:true));
            catalogLoading=false;
            if("catalog".equals(pageId)) redrawCatalog(catalogItems.isEmpty() ? "Sem conteúdo disponível" : "");
        }, err->{ if(requestSession!=catalogSession) return; catalogLoading=false; notice("Falha ao carregar catálogo: "+err); });
    }

    private void redrawCatalog(String status) {
        // Virtual lists are re-read from the device on every redraw, so favorites and watched
        // changes show up.
        if (isVirtualCategory(categoryId)) {
            catalogItems.clear();
            catalogItems.addAll(device.savedTitles(kind, "__zyx_favorites__".equals(categoryId) ? "favorites" : "watched"));
            catalogTotal=catalogItems.size();
            catalogHasMore=false;
        }
        if (tvMode()) { tv.catalog(status); return; }
        startScreen("catalog", kindLabel(kind)+" • "+categoryName);
        sectionTitle(categoryName.isEmpty() ? kindLabel(kind) : categoryName);
        // Search needs at least two characters, and its results are filtered to the current kind.
        LinearLayout row=Ui.horizontal(this); EditText search=new EditText(this); search.setSingleLine(true); search.setTextColor(Ui.WHITE); search.setHintTextColor(Ui.MUTED); search.setHint("Pesquisar neste catálogo"); search.setBackground(Ui.bg(0xFF18202E,Ui.dp(this,8),0)); search.setPadding(Ui.dp(this,12),0,Ui.dp(this,12),0); row.addView(search,new LinearLayout.LayoutParams(0,Ui.dp(this,48),1)); rowButton(row,"BUSCAR",true,()->{ String q=search.getText().toString().trim(); if(q.length()<2){notice("Digite pelo menos duas letras."); return;} startScreen("search","Resultados para: "+q); sectionTitle("RESULTADOS"); line("Pesquisando...",Ui.MUTED,16,false); fetch(()->api.search(kind,categoryId,q),res->{ JSONArray arr=res.optJSONArray("items"); ArrayList<JSONObject> values=new ArrayList<>(); for(int i=0;arr!=null&&i<arr.length();i++){ JSONObject item=arr.optJSONObject(i); if(item!=null && correctMediaKind(item,kind)) values.add(item); } renderResults(q,values); }); });
        page.addView(row,Ui.lp(this,-1,55,4));
        if (!status.isEmpty()) line(status,Ui.MUTED,16,false);
        renderPosterGrid(catalogItems);
        // Live has no "load more" button because it is fetched in one page.
        if (catalogHasMore && !"live".equals(kind)) fullButton("CARREGAR MAIS", true, this::loadMore);
        fullButton("VOLTAR ÀS CATEGORIAS", false, () -> openCategories(kind));
    }
    /**
     * Going back redraws the items already loaded without fetching them again.
     */
    private void renderResults(String query, ArrayList<JSONObject> items) { if(tvMode()){ tv.results(query,items); return; } startScreen("search","Resultados para: "+query); sectionTitle("RESULTADOS"); if(items.isEmpty()) line("Nenhum resultado encontrado.",Ui.MUTED,16,false); renderPosterGrid(items); fullButton("VOLTAR AO CATÁLOGO", false, () -> redrawCatalog("")); }

    private final Tv tv = new Tv();

}
