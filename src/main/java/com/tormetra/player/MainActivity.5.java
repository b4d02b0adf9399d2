package com.tormetra.player;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private ApiClient api; private DeviceStore device; private ImageFetcher images;
    private LinearLayout page;
    private String pageId = "setup", kind = "movie";
    private ImageView seriesMobilePoster; private TextView seriesMobileMeta; private TextView seriesMobilePlot;
    private JSONObject currentSeriesCatalogItem = new JSONObject();
    private String activeMovieDetailsId = ""; private int sourceMetadataGeneration = 0;
    private final LinkedHashMap<String, ArrayList<JSONObject>> seasons = new LinkedHashMap<>();
    private LinearLayout episodeContainer; private JSONObject lastSeries = new JSONObject();
    private boolean seriesEpisodesReady = false, seriesOpenWhenReady = false;
    private String lastSeriesName = "", lastSeriesId = "", selectedSeason = "";
    private final Tv tv = new Tv();

    private void renderPosterGrid(ArrayList<JSONObject> items) {
        // Columns: 5 on TV, 4 when the screen is wider than 760dp, otherwise 2. posterWidth is in
        // dp and sized to fit those columns.
        int columns = Ui.tv(this) ? 5 : (getResources().getDisplayMetrics().widthPixels > Ui.dp(this, 760) ? 4 : 2);
        int posterWidth = Ui.tv(this) ? 170 : (columns == 2 ? 144 : 168);
        GridLayout grid = new GridLayout(this); grid.setColumnCount(columns); grid.setAlignmentMode(0); grid.setUseDefaultMargins(true);
        int limit = items.size();
        for (int i = 0; i < limit; i++) {
            JSONObject item = items.get(i);
            String title = ApiClient.field(item, "title", "name", "stream_display_name");
            String image = preferredMetadata(item, "poster", "cover", "stream_icon", "image", "movie_image");
            LinearLayout card = Ui.vertical(this); card.setGravity(49);
            card.setBackground(Ui.bg(-15525596, Ui.dp(this, 8), -14077115)); card.setFocusable(true);
            card.setPadding(Ui.dp(this, 5), Ui.dp(this, 5), Ui.dp(this, 5), Ui.dp(this, 5));
            ImageView cover = Ui.poster(this, posterWidth - 12, Ui.tv(this) ? 182 : 165);
            if (!image.isEmpty()) images.load(cover, image);
            card.addView(cover);
            TextView name = Ui.text(this, title, Ui.tv(this) ? 14 : 12, Ui.WHITE, false);
            name.setGravity(1); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(name, Ui.lp(this, posterWidth - 12, 42, 2));
            // The border turns red on focus so D-pad navigation shows the current card.
            card.setOnFocusChangeListener((v, f) -> v.setBackground(Ui.bg(-15525596, Ui.dp(this, 8), f ? Ui.RED : -14077115)));
            card.setOnClickListener(v -> openItem(item));
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
            // The cell is the card's outer size, and the poster and title use posterWidth minus 12
            // to leave room for the card padding.
            gp.width = Ui.dp(this, posterWidth); gp.height = Ui.dp(this, Ui.tv(this) ? 242 : 230);
            gp.setMargins(Ui.dp(this, 5), Ui.dp(this, 8), Ui.dp(this, 5), Ui.dp(this, 8));
            grid.addView(card, gp);
        }
        ScrollView wrapper = new ScrollView(this); wrapper.setFillViewport(false); wrapper.addView(grid);
        page.addView(wrapper, Ui.lp(this, -1, -2, 10));
        if (items.size() > limit) line("Exibindo " + limit + " itens. Use a busca para localizar outros.", Ui.MUTED, 13, false);
    }

    private static String playUrl(JSONObject o){ return ApiClient.field(o,"direct_play_url","direct_url","play_url","url","stream_url"); }
    private void openItem(JSONObject item) {
        String id = ApiClient.field(item, "id", "series_id", "stream_id"), name = ApiClient.field(item, "title", "name");
        if ("series".equals(kind)) {
            currentSeriesCatalogItem = item; device.rememberTitle("series", item);
            if (id.isEmpty()) { notice("Série sem identificação."); return; }
            // the generation counter discards responses that belong to an earlier request
            lastSeriesName = name; lastSeriesId = id; int generation = ++sourceMetadataGeneration; selectedSeason = "";
            // Reset before the landing renders, so the previous series' episodes can never be
            // opened for this id.
            lastSeries = new JSONObject(); seriesEpisodesReady = false; seriesOpenWhenReady = false;
            showSeriesLanding();
            submit(() -> api.series(id), response -> {
                // Drop this response if another title was opened since this request started,
                // because that bumps the generation, or if the series id has changed.
                if (generation != sourceMetadataGeneration || !id.equals(lastSeriesId)) return;
                lastSeries = response; seriesEpisodesReady = true;
                if ("series_detail".equals(pageId)) { updateSeriesLanding(); if (seriesOpenWhenReady) { seriesOpenWhenReady = false; showSeriesDetail(); } }
                // Enrichment runs only after the episode list has arrived, so the enriched result
                // can take over the loaded episode items.
                submit(() -> TmdbEnrichment.series(SourceMetadata.series(response, id), name), details -> {
                    if (generation != sourceMetadataGeneration || !id.equals(lastSeriesId)) return;
                    if (details != null) {
                        JSONArray episodes = lastSeries.optJSONArray("items");
                        // If the enrichment result has no episode list, the loaded one is copied
                        // into it so that replacing lastSeries keeps the episodes.
                        if (details.optJSONArray("items") == null && episodes != null) try { details.put("items", episodes); } catch (Exception ignored) {}
                        lastSeries = details;
                    }
                    // The landing screen refreshes its metadata, and an episode screen that is
                    // already open rebuilds its season map from the enriched items.
                    if ("series_detail".equals(pageId)) updateSeriesLanding();
                    else if ("series".equals(pageId)) refreshSeriesEpisodesAfterEnrichment();
                }, error -> {});
            }, error -> {
                // The same staleness check as the success path, so an old failure cannot clear a
                // newer pending open.
                if (generation != sourceMetadataGeneration || !id.equals(lastSeriesId)) return;
                // Clears the deferred open request, and the error is shown only while the landing
                // screen is still up.
                seriesOpenWhenReady = false; if ("series_detail".equals(pageId)) notice("Não foi possível carregar as temporadas: " + error);
            });
            return;
        }
        // Opening a movie also bumps the shared generation, which makes any series response still
        // in flight be ignored.
        device.rememberTitle("movie", item); String url = playUrl(item); activeMovieDetailsId = id; int generation = ++sourceMetadataGeneration;
        showMovieDetail(item, name, id, url);
        submit(() -> TmdbEnrichment.movie(SourceMetadata.movie(item)), details -> {
            // Details apply only while the detail screen for this same movie is still shown.
            if (!"detail".equals(pageId) || generation != sourceMetadataGeneration || !id.equals(activeMovieDetailsId)) return;
            if (tvMode()) tv.updateMovieDetails(details);
        }, error -> {
            // If enrichment fails, the TV detail falls back to the catalog item's own fields.
            if ("detail".equals(pageId) && generation == sourceMetadataGeneration && tvMode()) tv.updateMovieDetails(item);
        });
    }

    private void showMovieDetail(JSONObject item,String name,String id,String url){
        if(tvMode()){ tv.movie(item,name,id,url); return; }
        startScreen("detail",kindLabel(kind)); sectionTitle(name); String image=preferredMetadata(item,"poster","cover","stream_icon","image"); ImageView p=Ui.poster(this,200,260); if(!image.isEmpty()) images.load(p,image); page.addView(p,Ui.lp(this,200,260,8));
        line(ApiClient.field(item,"description","plot","overview","synopsis"),Ui.MUTED,15,false);
        if(url.isEmpty()) line("Fonte de reprodução não informada pelo servidor.",Ui.RED,16,false); else fullButton("▶ ASSISTIR",true,()->{ArrayList<JSONObject> list=new ArrayList<>();list.add(item);openPlayer(list,0,name);});
        // Toggling a favourite redraws the whole detail screen so the button label matches the
        // stored state.
        boolean fav=device.favorite(id); fullButton(fav?"★ REMOVER DOS FAVORITOS":"☆ ADICIONAR AOS FAVORITOS",false,()->{device.favorite(id,!device.favorite(id));showMovieDetail(item,name,id,url);}); fullButton("VOLTAR",false,()->redrawCatalog(""));
    }

    /**
     * Merges three sources in order: the catalog item, then the loaded "info" object, then the
     * whole loaded series. A later non-empty value overwrites an earlier one, while null, JSON
     * null and blank strings never overwrite. "items" is skipped, and "title" is always forced to
     * lastSeriesName.
     */
    private JSONObject seriesLandingInfo() {
        JSONObject result = new JSONObject(),
                currentInfo = currentSeriesCatalogItem,
                loadedInfo = ApiClient.object(lastSeries, "info"),
                loadedSeries = lastSeries;
        // lastSeries has no "info" object until the series loads, so loadedInfo may be null here.
        for (JSONObject source : new JSONObject[]{currentInfo, loadedInfo, loadedSeries}) {
            if (source == null) continue;
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next(); if ("items".equals(key)) continue;
                Object value = source.opt(key);
                if (value != null && !JSONObject.NULL.equals(value)
                        && !(value instanceof String && ((String) value).trim().isEmpty())) {
                    try { result.put(key, value); } catch (Exception ignored) {}
                }
            }
        }
        try { result.put("title", lastSeriesName); } catch (Exception ignored) {}
        return result;
    }

    private void openSeriesEpisodes() {
        if (!"series_detail".equals(pageId)) return;
        // Before the episodes load, the tap is remembered, and the success callback opens the
        // episode screen if the landing is still shown.
        if (!seriesEpisodesReady) { seriesOpenWhenReady = true; notice("Carregando temporadas e episódios..."); return; }
        seriesOpenWhenReady = false; showSeriesDetail();
    }

    private void showSeriesLanding() {
        JSONObject item = seriesLandingInfo();
        if (tvMode()) { tv.seriesLanding(item); return; }
        startScreen("series_detail", "SÉRIES"); sectionTitle(lastSeriesName);
        seriesMobilePoster = Ui.poster(this, 200, 270); page.addView(seriesMobilePoster, Ui.lp(this, 200, 270, 10));
        seriesMobileMeta = Ui.text(this, "", 17, Ui.WHITE, false); page.addView(seriesMobileMeta, Ui.lp(this, -1, -2, 8));
        line("SINOPSE", Ui.RED, 20, true); seriesMobilePlot = Ui.text(this, "", 15, Ui.MUTED, false);
        page.addView(seriesMobilePlot, Ui.lp(this, -1, -2, 9)); updateSeriesLanding(); fullButton("▶ VER TEMPORADAS E EPISÓDIOS", true, this::openSeriesEpisodes);
        // The id is captured now, so the toggle acts on this series even if another one is opened
        // later.
        String id = lastSeriesId; fullButton(device.favorite(id) ? "★ REMOVER DOS FAVORITOS" : "☆ ADICIONAR AOS FAVORITOS", false, () -> { device.favorite(id, !device.favorite(id)); device.rememberTitle("series", currentSeriesCatalogItem); showSeriesLanding(); });
        fullButton(device.watched(id) ? "✓ SÉRIE ASSISTIDA" : "MARCAR COMO ASSISTIDA", false, () -> { device.markWatched(id); device.rememberTitle("series", currentSeriesCatalogItem); showSeriesLanding(); });
        fullButton("VOLTAR ÀS SÉRIES", false, () -> redrawCatalog(""));
    }

    private void updateSeriesLanding() {
        if (!"series_detail".equals(pageId)) return; JSONObject item = seriesLandingInfo();
        if (tvMode()) { tv.updateSeriesLanding(item); return; }
        if (seriesMobilePoster != null) { String image = preferredMetadata(item, "poster", "cover", "stream_icon", "image", "movie_image"); if (!image.isEmpty()) images.load(seriesMobilePoster, image); }
        String name = lastSeriesName, year = preferredMetadata(item, "year", "first_air_date", "release_date", "tmdb_year");
        // Keeps only the first 19xx or 20xx year. For example, "2019-05-03" gives "2019", and a
        // value with no such year gives an empty string and no year label.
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
        device.linkSeriesEpisodes(lastSeriesId, episodes);
        seasons.clear();
        // LinkedHashMap keeps seasons in the order they first appear in the episode list, and that
        // order drives the buttons and the default season.
        if(episodes!=null)for(int i=0;i<episodes.length();i++){JSONObject ep=episodes.optJSONObject(i);if(ep==null)continue;String season=seasonLabel(ep);if(!seasons.containsKey(season))seasons.put(season,new ArrayList<>());seasons.get(season).add(ep);}
        if(seasons.isEmpty()){ if(tvMode()){tv.message("EPISÓDIOS","Nenhum episódio encontrado nesta série.");return;} startScreen("series","Temporadas e episódios"); line("Nenhum episódio encontrado nesta série.",Ui.MUTED,16,false); fullButton("VOLTAR",false,()->redrawCatalog("")); return;}
        // A previously chosen season survives redraws. Otherwise, or when that season no longer
        // exists, the first season is selected.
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
        // Choosing a season rebuilds the whole episode screen rather than only the episode column.
        for(String season:seasons.keySet()){Button b=Ui.button(this,season,season.equals(selectedSeason));b.setOnClickListener(v->{selectedSeason=season;showSeriesDetail();});seasonColumn.addView(b,Ui.lp(this,-1,51,3));}
        renderEpisodes(); fullButton("VOLTAR ÀS SÉRIES",false,()->redrawCatalog(""));
    }

    private void refreshSeriesEpisodesAfterEnrichment() {
        JSONArray episodes = lastSeries.optJSONArray("items"); if (episodes == null) return;
        // The selection is saved before the map is cleared and restored when the rebuilt map still
        // has that season.
        String currentSeason = selectedSeason; seasons.clear();
        for (int i=0; i<episodes.length(); i++) { JSONObject ep=episodes.optJSONObject(i); if (ep==null) continue; String season=seasonLabel(ep); if (!seasons.containsKey(season)) seasons.put(season,new ArrayList<>()); seasons.get(season).add(ep); }
        if (seasons.isEmpty()) return; if (seasons.containsKey(currentSeason)) selectedSeason=currentSeason; else selectedSeason=seasons.keySet().iterator().next();
        if (tvMode()) tv.refreshEnrichedEpisodes(); else if (episodeContainer!=null) renderEpisodes();
    }
    /**
     * Looks for a synopsis in the episode's top-level keys first, then in each nested container in
     * the listed order, and uses a fixed message when none is found.
     */
    private static String episodePlot(JSONObject episode){ String plot=preferredMetadata(episode,"description","plot","overview","synopsis","episode_description"); if(!plot.isEmpty()) return plot; String[] containers={"episode_info","info","metadata","tmdb_data","tmdb_info"}; for(String key:containers){JSONObject sub=episode.optJSONObject(key); plot=preferredMetadata(sub,"description","plot","overview","synopsis","episode_description"); if(!plot.isEmpty()) return plot;} return "Sinopse deste episódio não disponibilizada pela fonte."; }
    /**
     * Examples: category_name "Temporada 2" is returned as is. season "3" with any other
     * category_name gives "Temporada 3", and no season field defaults to "Temporada 1". A raw name
     * is used only when the season id is present but not purely digits.
     */
    private String seasonLabel(JSONObject ep){String raw=ApiClient.field(ep,"category_name","season_name"),sid=ApiClient.field(ep,"category","season","season_number");if(sid.isEmpty())sid="1";if(raw.toLowerCase(Locale.ROOT).startsWith("temporada"))return raw;if(sid.matches("^[0-9]+$"))return"Temporada "+sid;return raw.isEmpty()?"Temporada 1":raw;}
    /**
     * index is the position within the selected season. It gives the 1-based fallback title and
     * the starting index handed to the player.
     */
    private void renderEpisodes(){episodeContainer.removeAllViews();ArrayList<JSONObject> list=seasons.get(selectedSeason);if(list==null)return;int number=0;for(JSONObject ep:list){final int index=number++;LinearLayout row=Ui.horizontal(this);row.setGravity(16);row.setPadding(Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8));row.setBackground(Ui.bg(-15261650,Ui.dp(this,6),-13615536));row.setFocusable(true);ImageView thumb=Ui.poster(this,Ui.tv(this)?160:100,Ui.tv(this)?105:85);images.load(thumb,ApiClient.field(ep,"poster","cover","image","still_path"));row.addView(thumb);LinearLayout text=Ui.vertical(this);String title=ApiClient.field(ep,"title","name");if(title.isEmpty())title="Episódio "+(index+1);text.addView(Ui.text(this,title,Ui.tv(this)?17:14,Ui.WHITE,true));TextView plot=Ui.text(this,episodePlot(ep),Ui.tv(this)?13:12,Ui.MUTED,false);plot.setMaxLines(3);text.addView(plot);row.addView(text,new LinearLayout.LayoutParams(0,-2,1));row.setOnClickListener(v->openPlayer(list,index,lastSeriesName));row.setOnFocusChangeListener((v,h)->v.setBackground(Ui.bg(-15261650,Ui.dp(this,6),h?Ui.RED:-13615536)));episodeContainer.addView(row,Ui.lp(this,-1,-2,4));}}

    /**
     * The three lists stay parallel, with one entry per episode in the same order, so the player
     * can step to neighbouring episodes. Entries with an empty URL are kept to hold those
     * positions.
     */
    private void openPlayer(ArrayList<JSONObject> episodes,int index,String title){
        ArrayList<String> urls=new ArrayList<>(),titles=new ArrayList<>(),ids=new ArrayList<>();
        for(JSONObject item:episodes){urls.add(playUrl(item));titles.add(ApiClient.field(item,"title","name"));ids.add(ApiClient.field(item,"id","stream_id","episode_id"));}
        // Only the starting entry must have a URL. An out-of-range index is refused as well.
        if(index<0||index>=urls.size()||urls.get(index).isEmpty()){notice("Sem endereço de reprodução válido.");return;}
        Intent i=new Intent(this,PlayerActivity.class);i.putStringArrayListExtra("urls",urls);i.putStringArrayListExtra("titles",titles);
        // series_id is sent only in series mode, and for movies and live items it is an empty
        // string.
        i.putStringArrayListExtra("ids",ids);i.putExtra("index",index);i.putExtra("series",title);i.putExtra("series_id","series".equals(kind)?lastSeriesId:"");
        i.putExtra("live","live".equals(kind));startActivity(i);
    }

}
