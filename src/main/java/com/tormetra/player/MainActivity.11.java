package com.tormetra.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private DeviceStore device;
    private ImageFetcher images;
    private String pageId = "setup";
    private String lastSeriesId = "";
    private String lastSeriesName = "";
    private final LinkedHashMap<String, ArrayList<JSONObject>> seasons = new LinkedHashMap<>();
    private String selectedSeason = "";
    private JSONObject currentSeriesCatalogItem = new JSONObject();

    interface JsonReady { void result(JSONObject response); }
    interface ErrorReady { void error(String message); }

    final class Tv {
        private ListView tvLiveChannelList;
        private LinearLayout visibleEpisodeColumn;
        private FrameLayout root, stage;
        private TextView movieMetaView, moviePlotView, movieCastView;
        private ImageView moviePosterView;
        private ArrayList<JSONObject> liveChannels;
        private JSONObject livePreviewChannel;
        private int detailKeep;
        private final Handler epgHandler = new Handler(Looper.getMainLooper());
        private Runnable pendingPreview;
        /**
         * Matches by reference, not equals(), so only the exact JSONObject held in liveChannels
         * counts. Returns -1 when either is null or the object is not in the list.
         */
        private int livePlayingIndex() { if (liveChannels == null || livePreviewChannel == null) return -1; for (int i = 0; i < liveChannels.size(); i++) if (liveChannels.get(i) == livePreviewChannel) return i; return -1; }

        /**
         * Returns false when the list is detached or empty, so the key listener does not consume
         * the key and default navigation still runs.
         */
        private boolean focusPlayingChannel() {
            if (tvLiveChannelList == null || !tvLiveChannelList.isAttachedToWindow() || tvLiveChannelList.getCount() <= 0) return false;
            int index = livePlayingIndex();
            // Fallback order is the playing channel, then the checked row, then the selected row,
            // then the first row if the index is still invalid.
            if (index < 0) index = tvLiveChannelList.getCheckedItemPosition();
            if (index < 0) index = tvLiveChannelList.getSelectedItemPosition();
            if (index < 0 || index >= tvLiveChannelList.getCount()) index = 0;
            // Cancels any queued preview before focus moves onto the list.
            if (pendingPreview != null) epgHandler.removeCallbacks(pendingPreview);
            tvLiveChannelList.requestFocus();
            if (tvLiveChannelList.getSelectedItemPosition() != index) tvLiveChannelList.setSelection(index);
            return true;
        }

        private void upToPlayingChannel(View button) {
            // Consumes only the DPAD_UP press (ACTION_DOWN), and only when focusPlayingChannel
            // succeeded. Any other key, or a failed refocus, goes on to normal handling.
            button.setOnKeyListener((v, code, e) -> code == KeyEvent.KEYCODE_DPAD_UP && e.getAction() == KeyEvent.ACTION_DOWN && focusPlayingChannel());
        }

        /**
         * Returns "" for a blank value, the literal text "null", or a value equal to the title
         * ignoring case. Kinds other than duration, year and rating only get these checks.
         */
        private String movieField(JSONObject item, String title, String kind, String... keys) {
            String raw = preferredMetadata(item, keys).trim();
            if (raw.isEmpty() || raw.equalsIgnoreCase(title) || raw.equalsIgnoreCase("null")) return "";
            // Accepted durations include "95", "95 min", "2h", "1:35" and "1:35:00". Anything
            // else, such as "95 minutes", is dropped.
            if ("duration".equals(kind) && !raw.matches("(?i)([0-9]{1,4}(\\s*(min|mins|minutos|h|horas))?|[0-9]{1,2}:[0-9]{2}(:[0-9]{2})?)")) return "";
            // A bare number is taken as minutes, so "95" becomes "95 min".
            if ("duration".equals(kind) && raw.matches("[0-9]{1,4}")) raw += " min";
            // Keeps only the first 19xx or 20xx run, so "2014-05-03" becomes "2014". A value with
            // no such year yields "".
            if ("year".equals(kind)) { Matcher m = Pattern.compile("(?:19|20)[0-9]{2}").matcher(raw); if (!m.find()) return ""; raw = m.group(); }
            // Accepts "7.5" or "8,25". "7.5/10" or "N/A" yield "".
            if ("rating".equals(kind) && !raw.matches("[0-9]{1,2}([.,][0-9]{1,3})?")) return "";
            return raw;
        }

        private void updateMovieDetails(JSONObject item) {
            // Runs only while the movie detail page is built. A late call after navigating away
            // does nothing.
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
            // The separator goes in only when an earlier field was written, so missing fields
            // leave no stray bullets.
            if (!rating.isEmpty()) { if (meta.length()>0) meta.append("     •     "); meta.append("NOTA: ").append(rating); }
            if (!duration.isEmpty()) { if (meta.length()>0) meta.append("     •     "); meta.append("DURAÇÃO: ").append(duration); }
            if (!genre.isEmpty()) { if (meta.length()>0) meta.append("     •     "); meta.append(genre); }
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
            rect(stage, 52, 155, 1815, 865, 0xf20d121b);
            moviePosterView = art(stage, R.drawable.roku_movies_bg, 85, 205, 385, 585, ImageView.ScaleType.CENTER_CROP);
            label(stage, title, 515, 190, 1260, 94, 48, 0xfff5f7fb, true);
            movieMetaView = label(stage, "", 520, 288, 1260, 95, 25, 0xfff5f7fb, false); movieMetaView.setMaxLines(2);
            label(stage, "SINOPSE", 520, 392, 850, 43, 27, 0xffe10613, true);
            moviePlotView = label(stage, "Carregando informações do filme...", 520, 442, 1190, 255, 27, 0xffaeb7c7, false); moviePlotView.setGravity(48); moviePlotView.setMaxLines(8);
            movieCastView = label(stage, "", 520, 719, 1180, 86, 23, 0xffaeb7c7, false); movieCastView.setMaxLines(2);
            updateMovieDetails(item);
            // This checks the raw keys, not movieField, and replaces the fallback text set just
            // above with a "searching" message.
            if (preferredMetadata(item, "description", "plot", "overview", "synopsis").isEmpty()) {
                moviePlotView.setText("Buscando sinopse na fonte e no TMDB...");
                TextView placeholder = moviePlotView;
                // After 14 s this gives up only if the same detail page is still shown, the view
                // was not rebuilt, and the text still starts with "Buscando sinopse" (no synopsis
                // arrived meanwhile).
                new Handler(Looper.getMainLooper()).postDelayed(() -> { if ("detail".equals(pageId) && moviePlotView == placeholder && placeholder.getText().toString().startsWith("Buscando sinopse")) placeholder.setText("Sinopse não encontrada no provedor nem no TMDB para este título."); }, 14000);
            }
            int progress = device.progress(id);
            // Bar width is progress * 990 / 100 with a 5 px minimum, so 50% gives 495 px. At 92%
            // or more the label shows the title as watched instead of a percentage.
            if (progress > 0) { rect(stage, 515, 800, 990, 7, 0xff29313f); rect(stage, 515, 800, Math.max(5, progress * 990 / 100), 7, 0xffe10613); label(stage, progress>=92?"JÁ ASSISTIDO":progress+"% assistido", 1515, 787, 295, 40, 21, 0xffe10613, true); }
            // detailKeep is read once and reset. The favorite and watched buttons set it to 1 or 2
            // before rebuilding the page, so focus comes back to the button pressed.
            int focus = detailKeep; detailKeep=0;
            FrameLayout watch=choice(515,820,310,78,"ASSISTIR",true,() -> { ArrayList<JSONObject> one=new ArrayList<>(); one.add(item); openPlayer(one,0,title); });
            // Toggling rebuilds the whole page so the label and focus reflect the new state.
            FrameLayout fav=choice(839,820,345,78,device.favorite(id)?"★ FAVORITO":"☆ FAVORITOS",false,() -> { device.favorite(id,!device.favorite(id)); device.rememberTitle("movie",item); detailKeep=1; movie(item,title,id,image); });
            FrameLayout watched=choice(1198,820,306,78,device.watched(id)?"✓ ASSISTIDO":"MARCAR ASSISTIDO",false,() -> { device.markWatched(id); device.rememberTitle("movie",item); detailKeep=2; movie(item,title,id,image); });
            choice(1518,820,280,78,"VOLTAR",false,() -> redrawCatalog(""));
            focusNow(focus==1?fav:focus==2?watched:watch,"detail");
        }

        private void seriesLanding(JSONObject item) {
            stage("series_detail"); header(false);
            rect(stage, 52, 155, 1815, 865, 0xf20d121b);
            moviePosterView = art(stage, R.drawable.roku_series_bg, 85, 205, 385, 585, ImageView.ScaleType.CENTER_CROP);
            label(stage, lastSeriesName, 515, 190, 1260, 94, 48, 0xfff5f7fb, true);
            movieMetaView = label(stage, "", 520, 288, 1260, 95, 25, 0xfff5f7fb, false); movieMetaView.setMaxLines(2);
            label(stage, "SINOPSE", 520, 392, 850, 43, 27, 0xffe10613, true);
            moviePlotView = label(stage, "Buscando dados da série...", 520, 442, 1190, 255, 27, 0xffaeb7c7, false); moviePlotView.setGravity(48); moviePlotView.setMaxLines(8);
            movieCastView = label(stage, "", 520, 719, 1180, 86, 23, 0xffaeb7c7, false); movieCastView.setMaxLines(2);
            updateSeriesLanding(item);
            int progress = device.progress(lastSeriesId);
            // Same bar math as the movie page, keyed by lastSeriesId instead of an item id.
            if (progress > 0) { rect(stage, 515, 800, 990, 7, 0xff29313f); rect(stage, 515, 800, Math.max(5, progress * 990 / 100), 7, 0xffe10613); label(stage, progress>=92?"JÁ ASSISTIDA":progress+"% assistido", 1515, 787, 295, 40, 21, 0xffe10613, true); }
            int focus=detailKeep; detailKeep=0;
            FrameLayout seasons=choice(515,820,395,78,"VER TEMPORADAS",true,MainActivity.this::openSeriesEpisodes);
            FrameLayout fav=choice(924,820,286,78,device.favorite(lastSeriesId)?"★ FAVORITO":"☆ FAVORITOS",false,() -> { device.favorite(lastSeriesId,!device.favorite(lastSeriesId)); device.rememberTitle("series",currentSeriesCatalogItem); detailKeep=1; seriesLanding(seriesLandingInfo()); });
            FrameLayout watched=choice(1224,820,285,78,device.watched(lastSeriesId)?"✓ ASSISTIDA":"MARCAR ASSISTIDA",false,() -> { device.markWatched(lastSeriesId); device.rememberTitle("series",currentSeriesCatalogItem); detailKeep=2; seriesLanding(seriesLandingInfo()); });
            choice(1523,820,275,78,"VOLTAR",false,() -> redrawCatalog(""));
            focusNow(focus==1?fav:focus==2?watched:seasons,"series_detail");
        }

        private void updateSeriesLanding(JSONObject item) {
            // Only applies while the series landing page is shown and its views exist.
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
            // Unlike the movie page, an empty meta line shows a "still searching" message rather
            // than "not sent".
            movieMetaView.setText(meta.length()>0?meta.toString():"Buscando ano, nota e gênero...");
            // "creator" and "created_by" are also read, but go through the "director" kind checks.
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
         * Focus is requested now and again after the next layout pass. The retry happens only if
         * the same page is still shown, the target is attached, and nothing inside root holds
         * focus.
         */
        private void focusNow(View target, String page) { if (target==null) return; target.requestFocus(); target.post(()->{ if(page.equals(pageId)&&target.isAttachedToWindow()&&root!=null){ View current=root.findFocus(); if(current==null||current==root) target.requestFocus(); } }); }

        /**
         * Rebuilds the episode rows in place and puts focus back on the same row index, if that
         * index still exists.
         */
        private void refreshEnrichedEpisodes() {
            if (!"series".equals(pageId) || visibleEpisodeColumn == null) return;
            int focused = -1;
            for (int i = 0; i < visibleEpisodeColumn.getChildCount(); i++) if (visibleEpisodeColumn.getChildAt(i).hasFocus()) focused = i;
            renderTvEpisodes(visibleEpisodeColumn);
            if (focused >= 0 && focused < visibleEpisodeColumn.getChildCount()) visibleEpisodeColumn.getChildAt(focused).requestFocus();
        }
        private void series() {
            stage("series"); header(false); rect(stage,0,126,1920,954,0xbd03060b);
            label(stage,"TEMPORADAS",85,168,300,50,35,0xfff5f7fb,true); label(stage,"EPISÓDIOS",420,168,850,50,35,0xfff5f7fb,true);
            // Same one-shot focus restore as the detail pages. Each toggle rebuilds this screen.
            int focusWant=detailKeep;detailKeep=0; FrameLayout fav=choice(1300,164,245,65,device.favorite(lastSeriesId)?"★ FAVORITO":"☆ FAVORITOS",false,() -> { device.favorite(lastSeriesId,!device.favorite(lastSeriesId)); device.rememberTitle("series",currentSeriesCatalogItem); detailKeep=1; series(); }); FrameLayout watched=choice(1560,164,305,65,device.watched(lastSeriesId)?"✓ JÁ ASSISTIDA":"MARCAR ASSISTIDA",false,() -> { device.markWatched(lastSeriesId); device.rememberTitle("series",currentSeriesCatalogItem); detailKeep=2; series(); });
            ScrollView seasonScroll=new ScrollView(MainActivity.this); LinearLayout seasonBox=Ui.vertical(MainActivity.this); seasonScroll.addView(seasonBox); stage.addView(seasonScroll,fp(85,230,305,755));
            ScrollView episodeScroll=new ScrollView(MainActivity.this); LinearLayout episodeBox=Ui.vertical(MainActivity.this); episodeScroll.addView(episodeBox); stage.addView(episodeScroll,fp(420,230,1415,755)); visibleEpisodeColumn=episodeBox;
            // The focus listener keeps the selected season red even when it loses focus. On click,
            // every season row is recolored, episodes are re-rendered for the new season, and
            // focus stays on the clicked row.
            int count=0; for(String season:seasons.keySet()){ String name=season; TextView b=Ui.text(MainActivity.this,season,25,0xfff5f7fb,selectedSeason.equals(season)); b.setTextSize(TypedValue.COMPLEX_UNIT_PX,25); b.setPadding(20,0,10,0); b.setFocusable(true); b.setClickable(true); b.setBackground(Ui.bg(selectedSeason.equals(season)?0xffe10613:0xff151c27,0,0)); b.setOnFocusChangeListener((v,f)-> b.setBackground(Ui.bg(f||selectedSeason.equals(season)?0xffe10613:0xff151c27,0,f?0xfff5f7fb:0))); b.setOnClickListener(v -> { selectedSeason=name; for(int i=0;i<seasonBox.getChildCount();i++) if(seasonBox.getChildAt(i) instanceof TextView) seasonBox.getChildAt(i).setBackground(Ui.bg(seasonBox.getChildAt(i)==v?0xffe10613:0xff151c27,0,0)); renderTvEpisodes(episodeBox); v.requestFocus();}); seasonBox.addView(b,new LinearLayout.LayoutParams(300,63)); count++; }
            // With no episodes, the first child is the placeholder row, so the isFocusable check
            // decides whether it gets default focus.
            renderTvEpisodes(episodeBox); choice(75,996,310,65,"VOLTAR",false,MainActivity.this::showSeriesLanding); View defaultFocus=episodeBox.getChildCount()>0?episodeBox.getChildAt(0):null; if(focusWant==1)focusNow(fav,"series"); else if(focusWant==2)focusNow(watched,"series"); else if(defaultFocus!=null&&defaultFocus.isFocusable())focusNow(defaultFocus,"series");
        }

        private void renderTvEpisodes(LinearLayout box) {
            // Always clears first. A missing or empty season shows one placeholder row with a
            // no-op action.
            box.removeAllViews(); ArrayList<JSONObject> episodes=seasons.get(selectedSeason);
            if(episodes==null||episodes.isEmpty()){ buttonInList(box,"Nenhum episódio encontrado",()->{}); return; }
            int i=0; for(JSONObject episode:episodes){ int index=i++; FrameLayout row=new FrameLayout(MainActivity.this); row.setBackground(Ui.bg(0xff192332,0,0)); row.setFocusable(true); row.setOnFocusChangeListener((v,f)-> row.setBackground(Ui.bg(f?0xff2a3547:0xff192332,0,f?0xfff5f7fb:0))); ImageView image=new ImageView(MainActivity.this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); row.addView(image,fp(15,6,315,214));
                // Bar width is ep * 315 / 100 with a 5 px minimum, so 40% gives 126 px. The bar is
                // drawn only when progress is above zero.
                String id=ApiClient.field(episode,"id","stream_id","episode_id"); int ep=device.progress(id); if(ep>0){ rect(row,15,211,315,9,0xff353b46); rect(row,15,211,Math.max(5,ep*315/100),9,0xffe10613); }
                String epImg=preferredMetadata(episode,"poster","cover","image","still_path"); if(!epImg.isEmpty()) images.load(image,epImg);
                // The click passes the whole season list together with this row's index, not a
                // single-item list.
                label(row,selectedSeason+"   •   "+ApiClient.field(episode,"title","name"),348,15,1035,58,30,0xfff5f7fb,true).setSingleLine(true); if(ep>0) label(row,ep>=92?"✓ JÁ ASSISTIDO":"▶ "+ep+"%",1175,177,190,33,20,0xffe10613,true); TextView desc=label(row,episodePlot(episode),348,82,1015,118,26,0xffaeb7c7,false); desc.setMaxLines(3); desc.setGravity(48); row.setOnClickListener(v -> openPlayer(episodes,index,lastSeriesName)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(1390,230); lp.bottomMargin=11; box.addView(row,lp); }
        }
    }

}
