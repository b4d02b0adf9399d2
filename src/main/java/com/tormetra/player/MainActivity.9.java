package com.tormetra.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private ApiClient api;
    private DeviceStore device;
    private ImageFetcher images;
    private String pageId = "setup";

    private String kind = "movie";
    private String categoryId = "";
    private String categoryName = "";
    private boolean adultUnlocked = false;
    private int catalogTotal = -1;

    private int catalogSession = 0;
    private boolean catalogLoading = false;
    private boolean catalogHasMore = false;

    private final ArrayList<JSONObject> catalogItems = new ArrayList<>();

    /**
     * TV layout of the screens, drawn in fixed pixel coordinates on the stage. It shares the
     * catalog state of the activity and keeps its own session marks to tell whether the grid it
     * built still shows the current catalog.
     */
    final class Tv {
        private FrameLayout stage;
        private String tvCategoryKind = "";

        private GridView tvCatalogGrid;
        private BaseAdapter tvCatalogAdapter;
        private ListView tvCategoryList;
        private TextView tvCatalogStatus;

        private final ArrayList<JSONObject> tvCategoryItems = new ArrayList<>();

        private int tvCategoryIndex = 0;

        /**
         * Starts at -1 so it never equals catalogSession, which starts at 0, until a grid has
         * actually been built.
         */
        private int tvCatalogSession = -1;

        /**
         * -1 means there is no grid position to return to; it is only used together with
         * tvReturnGridSession.
         */
        private int tvReturnGridPosition = -1;

        private int tvReturnGridSession = -1;

        /** Pressed/focused selector: the given fill with an outlined border. */
        private Drawable tvFocusSelector(int fill, int stroke) {
            StateListDrawable selector = new StateListDrawable();

            GradientDrawable pressed = new GradientDrawable();
            pressed.setColor(fill);
            pressed.setStroke(stroke, 0xFFF5F7FB);

            GradientDrawable focus = new GradientDrawable();
            focus.setColor(fill);
            focus.setStroke(stroke, 0xFFF5F7FB);

            // A StateListDrawable uses the first state that matches, so pressed wins over focused.
            // The empty state set must stay last, as the transparent fallback for every other
            // state.
            selector.addState(new int[]{android.R.attr.state_pressed}, pressed);
            selector.addState(new int[]{android.R.attr.state_focused}, focus);
            selector.addState(new int[]{}, new ColorDrawable(0x00000000));
            return selector;
        }

        /**
         * Sidebar row background: red while pressed or selected. Otherwise the current category
         * keeps a darker red, so it stays marked while focus is on the grid.
         */
        private Drawable tvCategoryRowBackground(boolean current) {
            StateListDrawable selector = new StateListDrawable();

            selector.addState(
                    new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(0xFFE10613)
            );

            selector.addState(
                    new int[]{android.R.attr.state_selected},
                    new ColorDrawable(0xFFE10613)
            );

            selector.addState(
                    new int[]{},
                    new ColorDrawable(current ? 0xFF7F1021 : 0xFF121A25)
            );

            return selector;
        }

        private void categories(JSONObject response) {
            tvCategoryItems.clear();
            tvCategoryKind = kind;

            JSONObject todos = new JSONObject();
            try {
                todos.put("id", "");
                todos.put("name", "TODOS");
            } catch (Exception ignored) { }
            tvCategoryItems.add(todos);

            String[][] virtualCategories = "live".equals(kind)
                    ? new String[][]{
                    {"__zyx_favorites__", "★ CANAIS FAVORITOS"}
            }
                    : new String[][]{
                    {"__zyx_favorites__", "★ FAVORITOS"},
                    {"__zyx_watched__",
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

                    // Entries that are not objects, and categories of another media kind, are
                    // dropped.
                    if (category == null || !correctMediaKind(category, kind)) {
                        continue;
                    }

                    String categoryName = ApiClient.field(category, "name", "title");
                    String categoryId = ApiClient.field(category, "id", "category_id");

                    // A category is only listed when it has both a name and an id, so every row
                    // can be shown and opened.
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

            openCatalog(
                    ApiClient.field(selected, "id", "category_id"),
                    ApiClient.field(selected, "name", "title")
            );
        }

        private void buttonInList(LinearLayout parent, String text, Runnable action) {
            TextView button = Ui.text(MainActivity.this, text, 25, 0xFFF5F7FB, false);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f);
            button.setPadding(20, 0, 10, 0);
            button.setFocusable(true);
            button.setClickable(true);
            button.setBackground(Ui.bg(0xFF151C28, 0, 0xFF293241));
            button.setOnFocusChangeListener((ignored, focused) ->
                    button.setBackground(Ui.bg(
                            focused ? 0xFFE10613 : 0xFF151C28,
                            0,
                            focused ? 0xFFF5F7FB : 0xFF293241
                    ))
            );
            button.setOnClickListener(view -> action.run());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    -1,
                    69
            );

            parent.addView(button, params);
        }

        /**
         * Live channels go to a separate layout. For other kinds the grid is rebuilt only when it
         * does not already show the current catalog session.
         */
        private void catalog(String message) {
            if ("live".equals(kind)) {
                ArrayList<JSONObject> safeChannels = new ArrayList<>();

                for (JSONObject channel : catalogItems) {
                    String category = ApiClient.field(channel, "category_name", "category_title", "group_title");
                    String title = ApiClient.field(channel, "title", "name", "stream_display_name");

                    // Channels whose category or title counts as adult are hidden until
                    // adultUnlocked is set.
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
            // Ties the grid being built to the current session. The refresh path above and the
            // deferred load-more check both compare against this value.
            tvCatalogSession = catalogSession;

            tvCategoryList = null;

            rect(stage, 48, 150, 1824, 840, 0xF20D121B);
            rect(stage, 66, 165, 405, 760, 0xF60C121C);
            rect(stage, 66, 165, 5, 760, 0xFFE10613);

            label(stage, "CATEGORIAS", 91, 181, 345, 51, 31, 0xFFF5F7FB, true);
            label(stage, kindLabel(kind), 91, 230, 320, 38, 22, 0xFFAEB7C7, false);

            tvCategoryList = new ListView(MainActivity.this);
            tvCategoryList.setBackgroundColor(0xFF0C121C);
            tvCategoryList.setCacheColorHint(Color.TRANSPARENT);
            tvCategoryList.setDivider(new ColorDrawable(0xFF27303B));
            tvCategoryList.setDividerHeight(2);
            tvCategoryList.setSelector(tvFocusSelector(0x00000000, 5));
            tvCategoryList.setDrawSelectorOnTop(true);
            tvCategoryList.setVerticalScrollBarEnabled(false);
            tvCategoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            BaseAdapter adapter = new BaseAdapter() {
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
                        row.setTextColor(0xFFF5F7FB);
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
                // Right moves from the sidebar to the grid, onto the grid's selected item or the
                // first one.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (tvCatalogGrid != null && !catalogItems.isEmpty()) {
                        int targetIndex = tvCatalogGrid.getSelectedItemPosition();

                        if (targetIndex < 0 || targetIndex >= catalogItems.size()) {
                            targetIndex = 0;
                        }

                        tvCatalogGrid.requestFocus();
                        tvCatalogGrid.setSelection(targetIndex);
                    }

                    // The key is consumed even when the grid is empty, so Right never moves focus
                    // anywhere else from the sidebar.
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
                    0xFFF5F7FB,
                    true
            );

            choice(1520, 179, 310, 60, "PESQUISAR", false, () -> searchPrompt());

            tvCatalogStatus = label(stage, "", 518, 250, 1260, 38, 22, 0xFFAEB7C7, false);

            tvCatalogGrid = new GridView(MainActivity.this);

            // The column count must match the "% 5" first-column test in the grid key listener. 5
            // columns of 244 px plus 4 gaps of 16 px give 1284 px, which fits the 1316 px grid
            // width.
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
                public int getCount() { return catalogItems.size(); }
                public Object getItem(int index) { return catalogItems.get(index); }
                public long getItemId(int index) { return index; }

                public View getView(int index, View view, ViewGroup parent) {
                    FrameLayout card;
                    ImageView poster;
                    TextView title;

                    // Recycled cards are read back by child index: poster at 0, title at 2,
                    // progress track at 3. The order in which the children are added below must
                    // therefore stay the same.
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

                        title = label(card, "", 10, 199, 224, 41, 20, 0xFFF5F7FB, false);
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

                        progress.setBackgroundColor(0xFFE10613);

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

                    title.setText(
                            (device.favorite(contentId) ? "★ " : "")
                                    + ApiClient.field(entry, "title", "name")
                    );

                    // Child 3 is the grey progress track, and its only child is the red fill.
                    FrameLayout progress = (FrameLayout) card.getChildAt(3);
                    int percent = device.progress(contentId);

                    // The track is shown only when some progress is stored for this content id.
                    progress.setVisibility(
                            percent > 0
                                    ? View.VISIBLE
                                    : View.GONE
                    );

                    if (progress.getChildCount() > 0) {
                        FrameLayout.LayoutParams fillParams =
                                (FrameLayout.LayoutParams)
                                        progress.getChildAt(0).getLayoutParams();

                        // The fill spans the 234 px track. For example, 50% gives 117 px and 1%
                        // gives 2 px, which is raised to 4 so it stays visible.
                        fillParams.width =
                                Math.max(4, percent * 234 / 100);

                        progress.getChildAt(0)
                                .setLayoutParams(fillParams);
                    }

                    // The card size matches the 244 px column width set on the grid.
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

                // Remembers the opened item and its session, so focus can come back to it when
                // this catalog is shown again.
                tvReturnGridPosition = position;
                tvReturnGridSession = catalogSession;
                openItem(catalogItems.get(position));
            });

            tvCatalogGrid.setOnKeyListener((view, keyCode, event) -> {
                // Left on a first-column item (position 0, 5, 10, ...) moves to the sidebar. With
                // no selection the position is -1, -1 % 5 is -1, and the key is left to the grid.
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
                    // An empty grid has no bottom to approach.
                    if (totalItemCount <= 0) {
                        return;
                    }

                    // Loading starts within 10 items of the end. For example, with 60 items, first
                    // 45 and 10 visible, 55 >= 50 is near the bottom.
                    boolean nearBottom = firstVisibleItem
                            + visibleItemCount
                            >= totalItemCount - 10;

                    if (nearBottom
                            && catalogHasMore
                            && !catalogLoading) {
                        // loadMore runs after this scroll callback. The page and session are
                        // checked again at that point, so a late callback cannot load into a
                        // catalog that has since been replaced.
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
            label(stage, "← CATEGORIAS    → CAPAS    OK SELECIONAR", 520, 940, 1260, 65, 21, 0xFFAEB7C7, false);

            refreshCatalogCounter();
            tvRestoreCatalogFocus();
        }

        /**
         * Puts focus back on the grid item opened last, if it belongs to the current session.
         * Otherwise focus goes to the category list.
         */
        private void tvRestoreCatalogFocus() {
            final ListView sidebar = tvCategoryList;
            final GridView grid = tvCatalogGrid;

            int restorePosition = tvReturnGridSession == catalogSession
                    ? tvReturnGridPosition
                    : -1;

            // The return position is used only once. A later rebuild of the same session therefore
            // lands on the sidebar.
            tvReturnGridPosition = -1;
            tvReturnGridSession = -1;

            if (grid != null
                    && restorePosition >= 0
                    && restorePosition < catalogItems.size()) {

                /* Return to the grid item that was opened last. */
                grid.setSelection(restorePosition);
                grid.requestFocus();

                final int finalRestorePosition = restorePosition;

                // Selection and focus are applied again on a later pass of the UI thread. The
                // attempt is dropped if the grid was detached or replaced, or if the page changed.
                grid.post(() -> {
                    if (grid.getParent() == null
                            || tvCatalogGrid != grid
                            || !"catalog".equals(pageId)) {
                        return;
                    }

                    if (finalRestorePosition < catalogItems.size()) {
                        grid.requestFocus();
                        grid.setSelection(finalRestorePosition);
                    }
                });

                return;
            }

            // The sidebar can be missing here only when no catalog layout has been built.
            if (sidebar == null) {
                return;
            }

            /* Otherwise focus the category list, again after its first layout. */
            sidebar.requestFocus();
            sidebar.setSelection(tvCategoryIndex);

            sidebar.post(() -> {
                if (sidebar.getParent() == null
                        || tvCategoryList != sidebar
                        || !"catalog".equals(pageId)) {
                    return;
                }

                // Focus is taken only when neither the sidebar nor the grid already holds it. A
                // move the user made in the meantime is kept.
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

            // For example "40 títulos de 120". A total of 0 or less, such as the initial -1, is
            // treated as unknown and left out.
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

            // Cells on the stage are made by clickFrame. Cells inside another frame wire up focus
            // and click here themselves.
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
                    0xFFF5F7FB,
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

            // Bar inside the cell above the title strip. For example, w = 244 at 30% gives (244 -
            // 10) * 30 / 100 = 70 px of red, with at least 5 px shown.
            if (percent > 0) {
                rect(cell, 5, h - 61, w - 10, 7, 0xFF303742);

                rect(
                        cell,
                        5,
                        h - 61,
                        Math.max(5, (w - 10) * percent / 100),
                        7,
                        0xFFE10613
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

                        // The term is trimmed first, so blank input and single letters are refused
                        // before any request is made.
                        if (term.length() < 2) {
                            notice("Digite pelo menos duas letras.");
                            return;
                        }

                        message("PESQUISA", "Buscando: " + term);

                        // Virtual categories such as favorites are not sent to the search.
                        // Searching from one of them covers the whole kind.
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

                                            // Results of another media kind are dropped, the same
                                            // as in the category list.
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
    }
}
