package com.tormetra.player;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private ApiClient api;
    private String pageId = "setup";
    private String kind = "movie";
    private String categoryId = "";
    private String categoryName = "";
    private boolean adultUnlocked = false;

    final class Tv {
        private final ArrayList<JSONObject> tvCategoryItems = new ArrayList<>();
        private ListView tvCategoryList;
        private ListView tvLiveChannelList;

        private int tvCategoryIndex;
        private FrameLayout stage;
        private final Map<String, JSONObject> epgCache = new HashMap<>();
        private final Handler epgHandler = new Handler();
        private Runnable pendingEpg;
        private Runnable pendingPreview;
        private int epgGeneration;
        private PlayerView livePreviewView;
        private FrameLayout liveVideoSlot;
        private TextView livePlaybackStatus;
        private ArrayList<JSONObject> liveChannels;
        private JSONObject livePreviewChannel;
        private JSONObject liveCursorChannel;
        private TextView liveFavLabel;
        private boolean liveScreen;
        private boolean liveFullscreen;
        private int liveFullscreenIndex;
        private TextView liveFullscreenInfo;

        private void results(String q, ArrayList<JSONObject> v) {
            if ("live".equals(kind)) {
                ArrayList<JSONObject> allowed = new ArrayList<>();
                for (JSONObject item : v) {
                    // Unless unlocked, a channel is hidden when either its category name or its
                    // title is flagged as adult.
                    if (!adultUnlocked && (isAdultName(ApiClient.field(item, "category_name", "group_title")) || isAdultName(ApiClient.field(item, "title", "name")))) continue;
                    allowed.add(item);
                }
                liveCatalog(q, allowed, true);
                return;
            }
            stage("search");
            header(false);
            rect(stage, 70, 145, 1780, 852, 0xF20D121B);
            label(stage, "RESULTADOS DA PESQUISA", 100, 180, 1260, 59, 41, 0xFFE10613, true);
            label(stage, "Pesquisa: " + q + "  •  " + v.size() + " resultados", 100, 250, 1320, 42, 25, 0xFFAEB7C7, false);
            ScrollView feed = new ScrollView(MainActivity.this);
            feed.setVerticalScrollBarEnabled(false);
            final FrameLayout cards = new FrameLayout(MainActivity.this);
            // At most 120 cards are laid out. Height is whole rows of 174 px, with a 580 px
            // minimum: 13 results make 3 rows, or 522 px, raised to 580; 120 make 20 rows, or 3480
            // px.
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
            if (v.isEmpty()) label(stage, "Nenhum resultado encontrado.", 100, 400, 1500, 70, 35, 0xFFF5F7FB, false);
            choice(95, 944, 390, 65, "VOLTAR", false, () -> redrawCatalog(""));
        }

        private void scheduleLivePreview(JSONObject ch, TextView status) {
            // Debounces the preview like the EPG fetch. The delayed check repeats the screen test
            // because the user may have left the live view within the 650 ms.
            if (pendingPreview != null) epgHandler.removeCallbacks(pendingPreview);
            pendingPreview = () -> {
                if (!liveScreen || !("catalog".equals(pageId) || "search".equals(pageId)) || !"live".equals(kind)) return;
                playLivePreview(ch, status);
            };
            epgHandler.postDelayed(pendingPreview, 650);
        }

        private String epgChannelId(JSONObject channel) {
            return ApiClient.field(channel, "epg_id", "epg_channel_id", "stream_id", "id");
        }

        private String epgCaption(JSONObject item) {
            String title = decodeEpgText(ApiClient.field(item, "title", "name"));
            if (title.isEmpty()) return "";
            String start = ApiClient.field(item, "start", "start_timestamp");
            String end = ApiClient.field(item, "end", "stop_timestamp", "end_timestamp");
            try {
                // Ten digits are read as Unix seconds and scaled to milliseconds, so 1700000000
                // becomes 1700000000000. Thirteen digits are used as milliseconds, and 11 or 12
                // digits are treated as milliseconds too. Formatting uses the device's default
                // time zone.
                if (start.matches("[0-9]{10,13}")) {
                    long time = Long.parseLong(start);
                    if (start.length() == 10) time *= 1000;
                    start = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.forLanguageTag("pt-BR")).format(new java.util.Date(time));
                }
            } catch (Exception ignored) {
            }
            try {
                if (end.matches("[0-9]{10,13}")) {
                    long time = Long.parseLong(end);
                    if (end.length() == 10) time *= 1000;
                    end = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.forLanguageTag("pt-BR")).format(new java.util.Date(time));
                }
            } catch (Exception ignored) {
            }
            // A time prefix appears only if start or end ended up as H:mm or HH:mm. Other
            // non-numeric start or end strings are dropped instead of shown. If only the end
            // formatted, the caption starts with " - HH:mm".
            String prefix = start.matches("[0-9]{1,2}:[0-9]{2}") || end.matches("[0-9]{1,2}:[0-9]{2}")
                ? start + (end.isEmpty() ? "" : " - " + end) + "   " : "";
            return prefix + title;
        }

        private String decodeEpgText(String raw) {
            if (raw == null || raw.isEmpty()) return "";
            // Heuristic only: plain titles made of letters or digits whose length is a multiple of
            // 4 also match. The check on the decoded text (more than one character, at least one
            // letter or digit) is what keeps those as they are.
            if (raw.matches("^[A-Za-z0-9+/]+={0,2}$") && raw.length() % 4 == 0) {
                try {
                    String decoded = new String(android.util.Base64.decode(raw, android.util.Base64.DEFAULT), "UTF-8").trim();
                    if (decoded.length() > 1 && decoded.matches("(?s).*[\\p{L}0-9].*")) return decoded;
                } catch (Exception ignored) {
                    // Se não for Base64 real, exibimos o texto original do provedor.
                }
            }
            return raw;
        }

        private void updateEpgProgram(JSONObject data, TextView now, TextView next) {
            JSONArray items = data.optJSONArray("items");
            // Accepts either the "items" or the "epg_listings" key.
            if (items == null) items = data.optJSONArray("epg_listings");
            if (items == null || items.length() == 0) {
                now.setText("Programação indisponível nesta fonte.");
                next.setText("");
                return;
            }
            String cur = epgCaption(items.optJSONObject(0));
            String nxt = items.length() > 1 ? epgCaption(items.optJSONObject(1)) : "";
            now.setText(cur.isEmpty() ? "Programação sem título informado." : "Agora: " + cur);
            next.setText(nxt.isEmpty() ? "" : "A seguir: " + nxt);
        }

        private void requestLiveEpg(JSONObject channel, TextView now, TextView next) {
            final String id = epgChannelId(channel);
            // Debounces scrolling: each new selection cancels the queued fetch, so only a channel
            // that stays selected for 350 ms hits the network.
            if (pendingEpg != null) epgHandler.removeCallbacks(pendingEpg);
            // The generation is bumped before the empty-id check, so a fetch still in flight for
            // the previous channel is discarded even when the new channel has no EPG id and
            // nothing new is requested.
            final int generation = ++epgGeneration;
            if (id.isEmpty()) return;
            JSONObject cached = epgCache.get(id);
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
                // The server answer wins only when its first item has a title. Otherwise the
                // provider's EPG is used if it has items, then the untitled server answer, then an
                // empty object, which updateEpgProgram shows as unavailable.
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
                // Drops the result if another channel was selected since, or if the user left the
                // live catalog or search screen while the request ran.
                if (generation != epgGeneration || !("catalog".equals(pageId) || "search".equals(pageId)) || !"live".equals(kind)) return;
                JSONArray items = data.optJSONArray("items");
                if (items != null && items.length() > 0) {
                    // Only responses with items are cached, so an empty answer is retried next
                    // time. Once the map passes 100 entries it is emptied completely, so it never
                    // stays above 100.
                    epgCache.put(id, data);
                    if (epgCache.size() > 100) epgCache.clear();
                }
                updateEpgProgram(data, now, next);
                if (tvLiveChannelList != null && tvLiveChannelList.getAdapter() instanceof BaseAdapter) {
                    ((BaseAdapter) tvLiveChannelList.getAdapter()).notifyDataSetChanged();
                }
            }, error -> {
                if (generation != epgGeneration) return;
                // Only the "Consultando" placeholder set in onItemSelected is replaced, so a
                // programme title already read from the channel's own fields survives a failed
                // fetch. Changing that placeholder text breaks this check.
                if (now.getText().toString().contains("Consultando"))
                    now.setText("Programação não disponível para este canal.");
            });
            epgHandler.postDelayed(pendingEpg, 350);
        }

        private void liveCatalog(String message, ArrayList<JSONObject> v, boolean search) {
            stage(search ? "search" : "catalog");
            liveScreen = true;
            header(false);

            rect(stage, 48, 145, 1824, 845, 0xF20D121B);

            // Coluna esquerda: categorias
            rect(stage, 64, 165, 335, 753, 0xF50C131E);
            rect(stage, 64, 165, 5, 753, 0xFFE10613);
            label(stage, "CATEGORIAS", 84, 183, 310, 48, 29, 0xFFF5F7FB, true);

            // Coluna central: canais ao vivo
            rect(stage, 411, 165, 605, 753, 0xF5101720);
            rect(stage, 411, 165, 4, 753, 0xFFE10613);
            label(stage, "CANAIS AO VIVO", 435, 183, 545, 48, 30, 0xFFF5F7FB, true);
            String categoryTitle = search ? "RESULTADOS: " + message
                : (categoryName.isEmpty() ? "Todos os canais" : categoryName);
            TextView channelListTitle = label(stage, categoryTitle, 437, 238, 555, 45, 22, 0xFFAEB7C7, false);
            channelListTitle.setSingleLine(true);
            channelListTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);

            // Coluna direita: player e programação
            rect(stage, 1033, 165, 811, 753, 0xF5090D15);
            rect(stage, 1033, 165, 5, 753, 0xFFE10613);
            label(stage, "PLAYER", 1058, 180, 695, 45, 30, 0xFFF5F7FB, true);

            FrameLayout videoSlot = panel(1059, 239, 758, 405, 0xFF000000);
            livePreviewView = new PlayerView(MainActivity.this);
            livePreviewView.setBackgroundColor(0xFF000000);
            livePreviewView.setUseController(false);
            // Not focusable, so D-pad focus stays in the lists while the preview plays.
            livePreviewView.setFocusable(false);
            livePreviewView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
            videoSlot.addView(livePreviewView, new FrameLayout.LayoutParams(-1, -1));
            final TextView playback = label(stage, "Escolha o canal e aperte OK para tela cheia.", 1061, 646, 750, 34, 20, 0xFFAEB7C7, false);
            // Fullscreen state is reset on every rebuild so an old index never points into the new
            // channel list.
            liveVideoSlot = videoSlot; livePlaybackStatus = playback; liveChannels = v; liveFullscreen = false; liveFullscreenIndex = -1;
            liveFullscreenInfo = new TextView(MainActivity.this); liveFullscreenInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34); liveFullscreenInfo.setTextColor(0xFFF5F7FB); liveFullscreenInfo.setBackgroundColor(0xCC05070B); liveFullscreenInfo.setPadding(60, 26, 60, 30); liveFullscreenInfo.setVisibility(View.GONE); videoSlot.addView(liveFullscreenInfo, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            videoSlot.setOnClickListener(x -> {
                if (liveFullscreen) {
                    showLiveInfo(null);
                } else {
                    // JSONObject does not override equals, so indexOf matches by reference. The
                    // preview channel must be the same object held in liveChannels.
                    int index = liveChannels != null && livePreviewChannel != null ? liveChannels.indexOf(livePreviewChannel) : -1;
                    if (index >= 0) enterLiveFullscreen(index);
                }
            });
            // Mantém o clique/OK na célula da lista para abrir tela cheia sem o PlayerView competir pelo foco.
            videoSlot.setFocusable(false);
            label(stage, "PROGRAMAÇÃO", 1059, 694, 712, 39, 26, 0xFFE10613, true);
            final TextView now = label(stage, "Selecione um canal para consultar o EPG.", 1061, 740, 746, 64, 22, 0xFFF5F7FB, false);
            now.setMaxLines(2);
            final TextView next = label(stage, "", 1061, 808, 745, 62, 21, 0xFFAEB7C7, false);
            next.setMaxLines(2);

            if (!search) {
                ListView cats = new ListView(MainActivity.this);
                cats.setBackgroundColor(0xFF0C131E);
                cats.setCacheColorHint(0);
                cats.setSelector(tvFocusSelector(0x00000000, 5));
                cats.setDrawSelectorOnTop(true);
                cats.setDivider(new ColorDrawable(0xFF26303D)); cats.setDividerHeight(2); cats.setVerticalScrollBarEnabled(false); cats.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                cats.setAdapter(new BaseAdapter() {
                    @Override public int getCount() { return tvCategoryItems.size(); }
                    @Override public Object getItem(int p) { return tvCategoryItems.get(p); }
                    @Override public long getItemId(int p) { return p; }
                    @Override public View getView(int p, View convert, ViewGroup parent) {
                        TextView t = convert instanceof TextView ? (TextView) convert : new TextView(MainActivity.this);
                        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23); t.setTextColor(0xFFF5F7FB); t.setGravity(Gravity.CENTER_VERTICAL); t.setSingleLine(true); t.setEllipsize(android.text.TextUtils.TruncateAt.END); t.setPadding(19, 0, 6, 0);
                        t.setText(ApiClient.field(tvCategoryItems.get(p), "name", "title"));
                        // Draws the current category highlighted regardless of which row has
                        // focus.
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
                    // Choosing the category already shown only moves focus to the channels instead
                    // of reloading it.
                    if (!selectedCategory.equals(categoryId))
                        openCatalog(selectedCategory, ApiClient.field(category, "name", "title"));
                    else if (tvLiveChannelList != null) tvLiveChannelList.requestFocus();
                });
                cats.setOnKeyListener((kv, key, e) -> {
                    if (e.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (tvLiveChannelList != null) tvLiveChannelList.requestFocus();
                        // Right is consumed even when there is no channel list, so focus never
                        // leaves the category column sideways.
                        return true;
                    }
                    return false;
                });
                tvCategoryList = cats; cats.setSelection(tvCategoryIndex);
                // The selection is set again after the post, because a selection set before layout
                // may not take. The parent check skips the work if the list was already removed.
                cats.post(() -> { if (cats.getParent() != null) { cats.requestFocus(); cats.setSelection(tvCategoryIndex); } });
            } else {
                label(stage, "BUSCA", 92, 246, 290, 50, 24, 0xFFAEB7C7, false);
            }

            ListView channels = new ListView(MainActivity.this);
            tvLiveChannelList = channels;
            channels.setBackgroundColor(0xFF101720);
            channels.setCacheColorHint(0);
            channels.setDivider(new ColorDrawable(0xFF283443)); channels.setDividerHeight(2);
            channels.setSelector(tvFocusSelector(0xFFE10613, 5));
            channels.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            channels.setVerticalScrollBarEnabled(false);
            channels.setAdapter(new BaseAdapter() {
                @Override public int getCount() { return v.size(); }
                @Override public Object getItem(int p) { return v.get(p); }
                @Override public long getItemId(int p) { return p; }
                @Override public View getView(int p, View convert, ViewGroup parent) {
                    TextView t = convert instanceof TextView ? (TextView) convert : new TextView(MainActivity.this);
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
                    t.setTextColor(0xFFF5F7FB); t.setGravity(Gravity.CENTER_VERTICAL);
                    t.setSingleLine(true);
                    t.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    t.setPadding(15, 0, 12, 0);
                    t.setLayoutParams(new AbsListView.LayoutParams(-1, 74));
                    JSONObject item = v.get(p);
                    String channelName = liveName(item); boolean favorite = liveFavorite(item);
                    t.setText(favorite ? "★  " + channelName : channelName);
                    t.setTextColor(favorite ? 0xFFFFD166 : 0xFFF5F7FB);
                    return t;
                }
            });
            stage.addView(channels, fp(432, 294, 560, 574));
            channels.setOnKeyListener((kv, key, e) -> {
                boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (down && tvCategoryList != null) { tvCategoryList.requestFocus(); tvCategoryList.setSelection(tvCategoryIndex); }
                    // Consumes only the key-down, so the matching key-up still reaches other
                    // handlers.
                    return down;
                }
                // Both key edges are consumed so the favorite key does nothing else, but the
                // toggle runs only on key-down.
                if (isFavoriteKey(key)) { if (down) favoriteFromList(v, search, channels.getSelectedItemPosition()); return true; }
                return false;
            });
            channels.setOnItemLongClickListener((p, view, pos, id) -> { favoriteFromList(v, search, pos); return true; });
            channels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onNothingSelected(AdapterView<?> p) { }
                @Override public void onItemSelected(AdapterView<?> p, View s, int pos, long id) {
                    if (pos < 0 || pos >= v.size()) return;
                    JSONObject selectedChannel = v.get(pos);
                    liveCursorChannel = selectedChannel; updateLiveFavButton();
                    String np = ApiClient.field(selectedChannel, "epg_now_title", "epg_now", "now_title", "current_program", "program_title");
                    // This placeholder text is matched in requestLiveEpg's error handler.
                    now.setText(np.isEmpty() ? "Consultando programação..." : "Agora: " + np);
                    String nx = ApiClient.field(selectedChannel, "epg_next_title", "epg_next", "next_title", "next_program");
                    next.setText(nx.isEmpty() ? "" : "A seguir: " + nx);
                    requestLiveEpg(selectedChannel, now, next);
                    scheduleLivePreview(selectedChannel, playback);
                }
            });
            channels.setOnItemClickListener((a, view, pos, id) -> { if (pos >= 0 && pos < v.size()) enterLiveFullscreen(pos); });

            label(stage, v.size() + " canais", 437, 879, 550, 32, 21, 0xFFAEB7C7, false);

            // Rodapé
            FrameLayout back = choice(87, 943, 330, 62, "VOLTAR", false, () -> { if (search) redrawCatalog(""); else showHome(); });
            FrameLayout searchTile = choice(438, 943, 340, 62, "PESQUISAR", false, this::searchPrompt);
            FrameLayout favTile = choice(792, 943, 300, 62, "☆ FAVORITAR", false, () -> {
                JSONObject selected = liveCursorChannel != null ? liveCursorChannel : livePreviewChannel;
                if (selected == null) { notice("Escolha um canal na lista primeiro."); return; }
                // A channel that is not an element of the current list is toggled directly and the
                // list is redrawn, because there is no row index to pass.
                int index = v.indexOf(selected);
                if (index >= 0) favoriteFromList(v, search, index);
                else { toggleLiveFavorite(selected); updateLiveFavButton(); refreshLiveList(); }
            });
            // Relies on the tile built by choice() keeping its label at child index 1. Otherwise
            // the favorite label is not tracked.
            liveFavLabel = favTile.getChildAt(1) instanceof TextView ? (TextView) favTile.getChildAt(1) : null;
            label(stage, "Segure OK no canal ou aperte MENU para favoritar.", 1061, 879, 760, 32, 20, 0xFFAEB7C7, false);
            // Prefers the channel already playing, then the checked row, then the focused row.
            FrameLayout tv = choice(1104, 943, 566, 62, "TELA CHEIA", false, () -> { int p = livePlayingIndex(); if (p < 0) p = channels.getCheckedItemPosition(); if (p < 0) p = channels.getSelectedItemPosition(); if (p >= 0 && p < v.size()) enterLiveFullscreen(p); else notice("Escolha um canal e pressione OK."); });
            upToPlayingChannel(searchTile); upToPlayingChannel(favTile); upToPlayingChannel(tv);
            updateLiveFavButton();
            // Up from VOLTAR goes to the categories with the index clamped to the list size. In
            // search, or with an empty or detached list, it falls back to the playing channel.
            back.setOnKeyListener((kv, key, e) -> { if (key == KeyEvent.KEYCODE_DPAD_UP && e.getAction() == KeyEvent.ACTION_DOWN) { ListView cats = tvCategoryList; if (!search && cats != null && cats.isAttachedToWindow() && cats.getCount() > 0) { cats.requestFocus(); cats.setSelection(Math.max(0, Math.min(tvCategoryIndex, cats.getCount() - 1))); return true; } return focusPlayingChannel(); } return false; });

            if (v.isEmpty()) {
                now.setText("Nenhum canal encontrado nesta categoria.");
            } else {
                channels.setSelection(0);
                // Runs after layout. The identity check skips it if the screen was rebuilt in the
                // meantime. It loads EPG and preview for the initial row without waiting for a
                // selection event. In search there is no category list, so focus goes to the
                // channels.
                channels.post(() -> {
                    if (!liveScreen || tvLiveChannelList != channels) return;
                    int pos = channels.getSelectedItemPosition();
                    if (pos < 0 || pos >= v.size()) pos = 0;
                    JSONObject selected = v.get(pos);
                    liveCursorChannel = selected; updateLiveFavButton();
                    requestLiveEpg(selected, now, next);
                    scheduleLivePreview(selected, playback);
                    if (search) { channels.requestFocus(); channels.setSelection(pos); }
                });
            }
        }
    }

}
