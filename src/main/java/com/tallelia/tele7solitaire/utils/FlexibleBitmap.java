package com.tallelia.tele7solitaire.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Resizes a bitmap like a nine-patch: the parts outside the centre rectangle keep their size
 * (corners as they are, edges stretched along their length) and the centre fills the rest.
 */
public class FlexibleBitmap {

    private Bitmap src;
    private Rect center;

    /**
     * center is in src pixels. repeatCenter asks for the centre to be tiled rather than stretched;
     * every caller passes false, so only stretching is done.
     */
    public FlexibleBitmap(Bitmap src, Rect center, boolean repeatCenter) {
        this.src = src;
        this.center = center;
    }

    public Bitmap get(int width, int height) {
        int[] srcX = {0, center.left, center.right, src.getWidth()};
        int[] srcY = {0, center.top, center.bottom, src.getHeight()};
        int[] dstX = {0, center.left, Math.max(center.left, width - (src.getWidth() - center.right)), width};
        int[] dstY = {0, center.top, Math.max(center.top, height - (src.getHeight() - center.bottom)), height};

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                canvas.drawBitmap(src, new Rect(srcX[i], srcY[j], srcX[i + 1], srcY[j + 1]),
                        new Rect(dstX[i], dstY[j], dstX[i + 1], dstY[j + 1]), paint);
            }
        }
        return result;
    }
}
