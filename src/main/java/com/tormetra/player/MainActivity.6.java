package com.tormetra.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private ApiClient api;
    private DeviceStore device;
    private String pageId = "setup";
    private String categoryId = "";
    private String categoryName = "";
    private boolean m3uPlaylistFingerprintReady = false;
    private final Tv tv = new Tv();

    /**
     * Top-level keys are checked before "data", in this order, and the first array found wins even
     * if it is empty. The result is never null.
     */
    private JSONArray extractM3uLists(JSONObject res) {
        if (res == null) return new JSONArray();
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
        return new JSONArray();
    }

    private void useM3uPlaylist(String id) {
        // An empty id is rejected before any request is sent.
        if (id.isEmpty()) { notice("Lista sem identificador. Atualize o site."); return; }
        submit(() -> {
            JSONObject selected = api.selectPlaylist(id);
            // A response without "ok" counts as success; only an explicit false aborts before
            // registering.
            if (!selected.optBoolean("ok", true)) throw new Exception(ApiClient.field(selected, "error", "message"));
            return api.register("m3u");
        }, res -> {
            applyMeta(res);
            // The fingerprint is marked stale after switching lists so it is worked out again for
            // the new playlist.
            m3uPlaylistFingerprintReady = false;
            // An inactive access after selecting shows the expired screen instead of home, and the
            // mode is left unchanged.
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


    /**
     * The fallback applies only when the playlist call fails with a message containing "422". It
     * re-registers in m3u mode and builds a list from the returned arrays, then a selected or
     * active playlist object, then a bare id. Any other failure, or an empty result, rethrows the
     * original exception.
     */
    private JSONObject loadM3uPlaylistsSafely() throws Exception {
        try {
            return api.playlists();
        } catch (Exception first) {
            String msg = first.getMessage() == null ? "" : first.getMessage();
            if (!msg.contains("422")) throw first;

            JSONObject register = api.register("m3u");
            // A null or inactive register response gives the caller the original 422 error, not a
            // new one.
            if (register == null || !m3uAccessActive(register)) throw first;

            JSONArray items = extractM3uLists(register);
            if (items.length() == 0) {
                JSONObject data = register.optJSONObject("data");
                JSONObject selected = register.optJSONObject("selected_playlist");
                if (selected == null) selected = register.optJSONObject("active_playlist");
                if (selected == null && data != null) selected = data.optJSONObject("selected_playlist");
                if (selected == null && data != null) selected = data.optJSONObject("active_playlist");
                // A selected playlist without any id is not added, because its buttons would have
                // nothing to act on.
                if (selected != null && !ApiClient.field(selected, "id", "playlist_id").isEmpty()) items.put(selected);
            }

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
            // The marker tells onPlaylistsLoaded to show only the watch action, since these
            // entries came from the register response.
            recovered.put("_zyx_fallback", true);
            return recovered;
        }
    }

    private void showPlaylists() {
        // Playlists exist only in m3u mode; other modes are sent home with a notice.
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
        submit(() -> loadM3uPlaylistsSafely(), this::onPlaylistsLoaded, this::onPlaylistsFailed);
    }

    private void onPlaylistsLoaded(JSONObject res) {
        // Results that arrive after the user has left the lists page are dropped so they cannot
        // redraw another screen.
        if (!"lists".equals(pageId)) return;
        if (tvMode()) { tv.lists(res, ""); return; }
        startScreen("lists", "Listas M3U cadastradas");
        sectionTitle("MINHAS LISTAS");
        JSONArray items = extractM3uLists(res);
        boolean recovered = res.optBoolean("_zyx_fallback", false);
        if (recovered) line("Mostrando somente listas confirmadas no cadastro. API de gerenciamento retornou 422.", Ui.MUTED, 14, false);
        if (items.length() == 0) line("Nenhuma lista vinculada a este MAC foi retornada pelo site.", Ui.MUTED, 16, false);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String id = ApiClient.field(item, "id", "playlist_id");
            String name = ApiClient.field(item, "name", "title", "playlist_name");
            // A list with no name is shown by its id.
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
        // Same guard as onPlaylistsLoaded: a late failure must not replace the current page.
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

    private boolean tvMode() {
        // Always uses the TV layout and remote-control handling.
        return true;
    }

    final class Tv {
        private static final int favGold = 0xffffd166;
        private final int red = 0xffe10613;
        private final int white = 0xfff5f7fb;
        private final int muted = 0xffaeb7c7;
        private final int plate = 0xf20d121b;
        private FrameLayout root;
        private FrameLayout stage;
        private ListView tvLiveChannelList;
        private TextView headerDate;
        private ArrayList<JSONObject> liveChannels;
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
        private Runnable pendingEpg;
        private Runnable pendingPreview;
        private Runnable pendingZap;
        private BaseAdapter tvCatalogAdapter;
        private GridView tvCatalogGrid;
        private TextView tvCatalogStatus;
        private ListView tvCategoryList;
        private LinearLayout visibleEpisodeColumn;
        private String previewChannelId;
        private boolean liveScreen;
        private boolean liveFullscreen;
        private int liveFullscreenIndex;
        private final Runnable hideLiveInfo;
        private final ArrayList<FrameLayout> homeCards;
        private String homePalette;
        private final ArrayList<JSONObject> tvCategoryItems;
        private String tvCategoryKind;
        private int tvCategoryIndex;
        private int tvCatalogSession;
        private int tvReturnGridPosition;
        private int tvReturnGridSession;
        private final Handler epgHandler;
        private int epgGeneration;
        private final Map<String, JSONObject> epgCache;
        private int detailKeep;

        private Tv() {
            previewChannelId = "";
            liveScreen = false;
            liveFullscreen = false;
            // -1 means no fullscreen channel; every index use checks the range.
            liveFullscreenIndex = -1;
            hideLiveInfo = () -> {
                if (liveFullscreenInfo != null) liveFullscreenInfo.setVisibility(View.GONE);
            };
            homeCards = new ArrayList<>();
            homePalette = "";
            tvCategoryItems = new ArrayList<>();
            tvCategoryKind = "";
            tvCategoryIndex = 0;
            // -1 marks no catalog session or saved grid position yet.
            tvCatalogSession = -1;
            tvReturnGridPosition = -1;
            tvReturnGridSession = -1;
            epgHandler = new Handler(Looper.getMainLooper());
            epgGeneration = 0;
            epgCache = new HashMap<>();
            detailKeep = 0;
        }

        private String liveId(JSONObject channel) {
            if (channel == null) return "";
            String id = ApiClient.field(channel, "id", "series_id", "stream_id");
            if (!id.isEmpty()) return id;
            String direct = ApiClient.field(channel, "direct_play_url", "play_url", "url", "stream_url");
            if (direct.isEmpty()) return "";
            // Channels without an id get one derived from the hex hash of their play URL, and it
            // is written back into the object so later calls and favorites use the same key. If
            // the put fails, the derived id is still returned.
            id = "livelink" + Integer.toHexString(direct.hashCode());
            try { channel.put("id", id); } catch (Exception ignored) { }
            return id;
        }

        private boolean liveFavorite(JSONObject channel) {
            String id = liveId(channel);
            // A channel with no usable id is never reported as a favorite.
            return !id.isEmpty() && device.favorite(id);
        }

        private String liveName(JSONObject channel) {
            String name = ApiClient.field(channel, "title", "name", "stream_display_name");
            return name.isEmpty() ? "Canal" : name;
        }

        private void toggleLiveFavorite(JSONObject channel) {
            String id = liveId(channel);
            if (id.isEmpty()) { notice("Este canal nao tem identificacao; nao da para favoritar."); return; }
            boolean on = !device.favorite(id);
            device.favorite(id, on);
            // The title is stored only while favorited so the favorites list can show it;
            // unfavoriting forgets it by id.
            if (on) device.rememberTitle("live", channel); else device.forgetTitle("live", id);
            notice(on ? "\u2605 " + liveName(channel) + " entrou nos favoritos"
                      : "\u2606 " + liveName(channel) + " saiu dos favoritos");
        }

        private boolean isFavoriteKey(int k) {
            return k == KeyEvent.KEYCODE_MENU || k == KeyEvent.KEYCODE_BOOKMARK
                || k == KeyEvent.KEYCODE_PROG_RED || k == KeyEvent.KEYCODE_BUTTON_Y || k == KeyEvent.KEYCODE_STAR;
        }

        private void refreshLiveList() {
            ListView l = tvLiveChannelList;
            if (l != null && l.getAdapter() instanceof BaseAdapter)
                ((BaseAdapter) l.getAdapter()).notifyDataSetChanged();
        }

        private void updateLiveFavButton() {
            if (liveFavLabel == null) return;
            // The channel under the cursor takes priority over the one playing in the preview.
            JSONObject ch = liveCursorChannel != null ? liveCursorChannel : livePreviewChannel;
            boolean fav = liveFavorite(ch);
            liveFavLabel.setText(fav ? "\u2605 FAVORITO" : "\u2606 FAVORITAR");
            liveFavLabel.setTextColor(fav ? favGold : white);
        }

        /**
         * Out-of-range positions and a null list are ignored without a notice.
         */
        private void favoriteFromList(ArrayList<JSONObject> list, boolean inModal, int pos) {
            if (list == null || pos < 0 || pos >= list.size()) return;
            JSONObject ch = list.get(pos);
            liveCursorChannel = ch;
            toggleLiveFavorite(ch);
            updateLiveFavButton();
            refreshLiveList();
            // In the favorites category the grid is reopened so a removed channel disappears at
            // once; inside a modal the list is only refreshed.
            if (!inModal && "__zyx_favorites__".equals(categoryId)) openCatalog(categoryId, categoryName);
        }

        private void enterLiveFullscreen(int index) {
            if (liveChannels == null || liveVideoSlot == null || livePreviewView == null || livePlaybackStatus == null) return;
            if (index < 0 || index >= liveChannels.size()) return;
            // Pending preview and zap loads are cancelled first so a delayed load cannot replace
            // the channel chosen here.
            if (pendingPreview != null) epgHandler.removeCallbacks(pendingPreview);
            if (pendingZap != null) { epgHandler.removeCallbacks(pendingZap); pendingZap = null; }
            liveFullscreenIndex = index;
            JSONObject ch = liveChannels.get(index); liveCursorChannel = ch; updateLiveFavButton();
            if (ApiClient.field(ch, "direct_play_url", "play_url", "url", "stream_url").isEmpty()) {
                notice("Este canal não informou link de reprodução."); return;
            }
            // Se o player travou em canal anterior, força uma nova carga no canal escolhido.
            if (livePreviewPlayer != null && livePreviewPlayer.getPlayerError() != null) previewChannelId = "";
            playLivePreview(ch, livePlaybackStatus);
            if (livePreviewPlayer != null) livePreviewPlayer.play();
            // Only the first entry resizes the slot and turns keep-screen-on on; calling again
            // while already fullscreen just switches the channel.
            if (!liveFullscreen) {
                liveFullscreen = true;
                liveVideoSlot.setLayoutParams(fp(0, 0, 1920, 1080));
                liveVideoSlot.bringToFront();
                livePreviewView.setKeepScreenOn(true);
            }
            showLiveInfo(null);
        }

        private boolean exitLiveFullscreen() {
            if (!liveFullscreen) return false;
            // A zap still waiting for its delay is run now rather than dropped, so leaving
            // fullscreen keeps the channel the user last moved to.
            if (pendingZap != null) { epgHandler.removeCallbacks(pendingZap); Runnable z = pendingZap; pendingZap = null; z.run(); }
            liveFullscreen = false;
            epgHandler.removeCallbacks(hideLiveInfo);
            if (liveFullscreenInfo != null) liveFullscreenInfo.setVisibility(View.GONE);
            if (liveVideoSlot != null) liveVideoSlot.setLayoutParams(fp(1059, 239, 758, 405));
            if (livePreviewView != null) livePreviewView.setKeepScreenOn(false);
            ListView list = tvLiveChannelList;
            // The list cursor moves to the channel reached by zapping, not the one fullscreen was
            // entered from.
            if (list != null && liveChannels != null && liveFullscreenIndex >= 0 && liveFullscreenIndex < liveChannels.size()) {
                list.setItemChecked(liveFullscreenIndex, true);
                list.requestFocus();
                list.setSelection(liveFullscreenIndex);
            }
            return true;
        }

        private boolean liveFullscreenKey(KeyEvent event) {
            if (!liveFullscreen) return false;
            int k = event.getKeyCode();
            if (isFavoriteKey(k)) {
                // The favorite toggles only on key down, but both down and up are consumed so MENU
                // does not also open anything.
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
            if (!nav) return false;
            // Key-up events for navigation keys are consumed too, so the list behind the
            // fullscreen video never receives half of a key press.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            // Up and channel-down both step to the previous index; down and channel-up step to the
            // next.
            if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_CHANNEL_DOWN) zapLive(-1);
            else if (k == KeyEvent.KEYCODE_DPAD_DOWN || k == KeyEvent.KEYCODE_CHANNEL_UP) zapLive(1);
            else showLiveInfo(null);
            return true;
        }

        private void zapLive(int delta) {
            if (liveChannels == null || liveChannels.isEmpty()) return;
            int n = liveChannels.size();
            // Java's % keeps the sign of the left operand, so n is added back before the second
            // modulo to wrap both ways: with n = 5, index 0 and delta -1 give ((-1 % 5) + 5) % 5 =
            // 4, and index 4 with delta +1 gives 0.
            int target = ((liveFullscreenIndex + delta) % n + n) % n;
            liveFullscreenIndex = target;
            showLiveInfo(null);
            if (pendingZap != null) epgHandler.removeCallbacks(pendingZap);
            // Only the newest zap survives: each press cancels the previous runnable, so fast
            // presses move the index and the info banner but load just the channel where the user
            // stops.
            pendingZap = () -> {
                pendingZap = null;
                // The target index was captured when the key was pressed; the channel list may
                // have been replaced or shrunk since, or fullscreen left, so it is checked again
                // before use.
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
            if (!liveFullscreen || liveFullscreenInfo == null || liveChannels == null) return;
            String name = "";
            if (liveFullscreenIndex >= 0 && liveFullscreenIndex < liveChannels.size())
                name = ApiClient.field(liveChannels.get(liveFullscreenIndex), "title", "name", "stream_display_name");
            String head = name.isEmpty() ? "Canal" : name;
            JSONObject cur = (liveFullscreenIndex >= 0 && liveFullscreenIndex < liveChannels.size())
                ? liveChannels.get(liveFullscreenIndex) : null;
            boolean fav = liveFavorite(cur);
            if (fav) head = "\u2605 " + head;
            String info = extra != null ? extra
                    : "▲ ▼ troca de canal     •     MENU " + (fav ? "tira dos favoritos" : "favorita") + "     •     VOLTAR sai da tela cheia";
            liveFullscreenInfo.setText(head + "\n" + info);
            liveFullscreenInfo.setVisibility(View.VISIBLE);
            liveFullscreenInfo.bringToFront();
            epgHandler.removeCallbacks(hideLiveInfo);
            // A message passed in stays up for 8 seconds, the default key hints for 3.5; each call
            // restarts the timer.
            epgHandler.postDelayed(hideLiveInfo, extra != null ? 8000 : 3500);
        }

        private void releaseLivePreview() {
            // Delayed callbacks are cancelled before the fields they read are cleared. The player
            // is released before its view is detached and dropped.
            if (pendingZap != null) { epgHandler.removeCallbacks(pendingZap); pendingZap = null; }
            epgHandler.removeCallbacks(hideLiveInfo);
            liveFullscreen = false; liveFullscreenIndex = -1; liveVideoSlot = null; liveFullscreenInfo = null;
            livePlaybackStatus = null;
            liveChannels = null;
            livePreviewChannel = null;
            liveFavLabel = null; liveCursorChannel = null;
            if (livePreviewPlayer != null) { livePreviewPlayer.release(); livePreviewPlayer = null; }
            if (livePreviewView != null) { livePreviewView.setKeepScreenOn(false); livePreviewView.setPlayer(null); livePreviewView = null; }
            previewChannelId = "";
        }

        private void pauseLivePreview() { if (livePreviewPlayer != null) livePreviewPlayer.pause(); }
        /**
         * Playback resumes only while the live screen is showing.
         */
        private void resumeLivePreview() { if (liveScreen && livePreviewPlayer != null) livePreviewPlayer.play(); }

    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Fullscreen live video gets every key first; back keys pass through it because they are
        // not among its handled keys.
        if (tv.liveFullscreenKey(event)) return true;
        int key = event.getKeyCode();
        if (key != KeyEvent.KEYCODE_BACK && key != KeyEvent.KEYCODE_ESCAPE && key != KeyEvent.KEYCODE_BUTTON_B)
            return super.dispatchKeyEvent(event);
        // BACK, ESC e o botão B só voltam ao soltar a tecla; as demais ações dessas teclas são consumidas.
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen video and does nothing more on that press.
        if (tv.exitLiveFullscreen()) return;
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

    /**
     * Static entry point that forwards to the given activity's playFromMovieDetail.
     */
    public static void showMovieDetailCallback(MainActivity activity, String id, JSONObject item, String title, String url) {
        activity.playFromMovieDetail(id, item, title, url);
    }


    interface ZyxR34Failure { void error(Exception e) ; }
}
