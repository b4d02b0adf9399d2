/*
 * Static helpers that build the app's dark-themed Android views in code, sizing them in dp and
 * using larger text on television devices. button, lp, scroll, title and poster combine the
 * smaller helpers bg, text and dp, so all screens share one palette and one rounding rule.
 */
package com.tormetra.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class Ui {
    public static final int RED = Color.rgb(229, 9, 36);
    public static final int WHITE = Color.rgb(246, 247, 249);
    public static final int MUTED = Color.rgb(171, 181, 196);
    public static final int DARK = Color.rgb(8, 11, 17);

    /**
     * Rounds to the nearest pixel, so 10 dp at density 2.75 becomes 27.5 plus 0.5, truncated to
     * 28.
     */
    public static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + .5f);
    }

    public static boolean tv(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * The stroke width is always 2 pixels, and a stroke color of 0 means no border.
     */
    public static GradientDrawable bg(int color, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        if (stroke != 0) d.setStroke(2, stroke);
        return d;
    }

    public static TextView text(Context c, String value, int sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setIncludeFontPadding(true);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t.setGravity(Gravity.CENTER_VERTICAL);
        return t;
    }

    public static Button button(Context c, String label, boolean primary) {
        Button b = new Button(c);
        b.setText(label);
        b.setTextColor(WHITE);
        b.setTextSize(tv(c) ? 17 : 14);
        b.setAllCaps(false);
        b.setBackground(bg(primary ? RED : 0xFF1A2333, dp(c, 10), primary ? 0 : 0xFF303D51));
        b.setPadding(dp(c, 14), dp(c, 9), dp(c, 14), dp(c, 9));
        b.setFocusable(true);
        // Rebuilds the background on each focus change. A focused button gets a red fill, a white
        // border and a 1.5% enlargement, and losing focus restores its primary or secondary look.
        b.setOnFocusChangeListener((v, focus) -> {
            v.setBackground(bg(focus || primary ? RED : 0xFF1A2333, dp(c, 10), focus ? WHITE : (primary ? 0 : 0xFF303D51)));
            v.setScaleX(focus ? 1.015f : 1f); v.setScaleY(focus ? 1.015f : 1f);
        });
        return b;
    }

    public static LinearLayout vertical(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    public static LinearLayout horizontal(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL); return l; }
    public static LinearLayout.LayoutParams lp(Context c, int w, int h, int margin) {
        // Negative sizes such as -1 for match-parent or -2 for wrap-content pass through
        // unchanged, and other sizes are converted from dp. The same margin applies to all four
        // sides.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w < 0 ? w : dp(c, w), h < 0 ? h : dp(c, h));
        p.setMargins(dp(c, margin), dp(c, margin), dp(c, margin), dp(c, margin));
        return p;
    }
    /**
     * Adds the child at full parent width with the given height in dp.
     */
    public static void marginAdd(LinearLayout parent, View child, int height, int margin) { parent.addView(child, lp(parent.getContext(), -1, height, margin)); }
    /**
     * Stacks a dark base, the artwork at 22% opacity and a translucent dark overlay, which is
     * added last so it draws above the art.
     */
    public static FrameLayout background(Context c) {
        FrameLayout root = new FrameLayout(c);
        root.setBackgroundColor(DARK);
        ImageView art = new ImageView(c);
        art.setImageResource(R.drawable.zyx_background);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setAlpha(.22f);
        root.addView(art, new FrameLayout.LayoutParams(-1, -1));
        View overlay = new View(c);
        overlay.setBackgroundColor(0xBB070A10);
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        return root;
    }
    /**
     * Fill-viewport stretches short content to the scroll view's height.
     */
    public static ScrollView scroll(Context c, LinearLayout content) { ScrollView s = new ScrollView(c); s.setFillViewport(true); s.setVerticalScrollBarEnabled(true); s.addView(content); return s; }
    public static TextView title(Context c, String value) { return text(c, value, tv(c) ? 29 : 24, WHITE, true); }
    /**
     * Shows a rounded dark placeholder with 5 dp margins until an image is set.
     */
    public static ImageView poster(Context c, int w, int h) { ImageView image = new ImageView(c); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(bg(0xFF141B28, dp(c, 8), 0)); image.setLayoutParams(lp(c, w, h, 5)); return image; }
}
