/*
 * Loads images from http or https URLs into ImageView widgets, first from an in-memory cache and
 * otherwise by downloading on a pool of four background threads. Each view is tagged with the URL
 * it last asked for, and a finished download is shown only if that tag still matches; shutdown
 * stops the pool.
 */
package com.tormetra.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageFetcher {
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    /**
     * The budget is counted in kilobytes through sizeOf, so it is about 16 MB; a 1000x800
     * ARGB_8888 bitmap costs 3,200,000 / 1024 = 3125 units.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    public void load(final ImageView view, final String url) {
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) return;
        view.setTag(url);
        Bitmap cached;
        synchronized (cache) { cached = cache.get(url); }
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        pool.execute(() -> {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(6500);
                con.setReadTimeout(8500);
                try (InputStream input = con.getInputStream()) {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // Decodes at half width and half height, so a 2000x1600 image becomes 1000x800
                    // and needs a quarter of the memory.
                    opt.inSampleSize = 2;
                    Bitmap img = BitmapFactory.decodeStream(input, null, opt);
                    if (img == null) return;
                    synchronized (cache) { cache.put(url, img); }
                    // A view may have been recycled for another URL meanwhile
                    view.post(() -> { if (url.equals(view.getTag())) view.setImageBitmap(img); });
                }
            } catch (Exception ignored) {
            } finally {
                if (con != null) con.disconnect();
            }
        });
    }

    public void shutdown() { pool.shutdownNow(); }
}
