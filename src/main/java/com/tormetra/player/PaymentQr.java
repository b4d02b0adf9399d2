/*
 * Renders text as a QR code bitmap, using UTF-8 text, a two-module quiet zone and medium error
 * correction. The requested size is clamped to 180–900 pixels, and each matrix cell becomes one
 * opaque black or white pixel. If encoding throws, a white square of the clamped size with a red
 * cross is returned instead, so a failure still yields an image.
 */
package com.tormetra.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public final class PaymentQr {
    private PaymentQr() {}

    public static Bitmap generate(String content, int size) {
        // For example, 100 becomes 180, 1200 becomes 900, and 400 stays 400.
        int px = Math.max(180, Math.min(900, size));
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 2);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, px, px, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Pixels are filled row by row into one array and written with a single setPixels
            // call; w and h come from the matrix rather than from px.
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) pixels[y * w + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception ignored) {
            // Encoding failed: white square with a red cross
            Bitmap fallback = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            fallback.eraseColor(0xFFFFFFFF);
            Canvas canvas = new Canvas(fallback);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setColor(0xFFFF0000);
            paint.setStrokeWidth(12);
            canvas.drawLine(35, 35, px - 35, px - 35, paint);
            canvas.drawLine(px - 35, 35, 35, px - 35, paint);
            return fallback;
        }
    }
}
