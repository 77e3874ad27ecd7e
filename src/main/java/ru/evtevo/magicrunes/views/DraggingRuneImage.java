/*
 * Draws one rune bitmap centred on a movable point. After each direction change it animates over a
 * fixed time: it grows while fading in, or shrinks while fading out. The bitmap is rendered at
 * SCALE_EXTRA times the size and scaled down when drawn, so the enlarged state still has pixels to
 * show. The caller moves the point returned by getCenter, calls setUp to switch direction, and
 * keeps redrawing until animated returns true.
 */
package ru.evtevo.magicrunes.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

public class DraggingRuneImage {

    /**
     * 100,000,000 ns, which is 0.1 s.
     */
    private static final long SCALE_TIME = 100000000L;
    private static final float SCALE_SIZE = 0.3f;
    private static final float SCALE_SIZE_DOWN = 0.5f;
    private static final float SCALE_EXTRA = 4.0f;

    private Bitmap bitmap;
    private long start;
    private boolean up = true, disappearing = false;
    private static final String TAG = "DraggingRuneImage";
    private PointF center;
    private float scaleStart, scale;

    public DraggingRuneImage(Context context, int rune, int radius) {


        // Renders at four times the radius and bypasses the RuneImage cache when storing.
        bitmap = RuneImage.getBitmap(context, rune, radius * SCALE_EXTRA, Color.BLACK, false);
        start = System.nanoTime();
        center = new PointF();

    }

    public void draw(Canvas canvas) {

        long now = System.nanoTime();

        float sizeDif = up ? SCALE_SIZE : SCALE_SIZE_DOWN;
        float alphaCoef = up ? 1.0f : 2.0f;

        // Fraction of the animation elapsed, capped at 1. For example, 50 ms in gives 0.5.
        float part = now > start + SCALE_TIME ? 1.0f : (float) ((1.0 * now - start) / SCALE_TIME);

        float scale = up ? 1.0f + part * sizeDif : 1.0f - part * sizeDif;

        // At the end of an up animation the scale is 1.3 / 4 = 0.325 of the bitmap's size. At the
        // end of a down animation it is 0.5 / 4 = 0.125.
        scale /= SCALE_EXTRA;

        // Going down, the image is gone from half the time on.
        float alpha = 255 * (up ? part : Math.max(0f, 1.0f - part * alphaCoef));

        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;

        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAlpha((int) alpha);

        Log.d(TAG, "Part " + part + ", scale " + scale + ", alpha " + alpha);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        canvas.save();
        // Shifts by half the scaled size so that the image is centred on the point.
        canvas.translate(center.x - width / 2, center.y - height / 2);

        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();
    }

    /**
     * Restarts the clock so that each direction change animates from its beginning.
     */
    public void setUp(boolean up) {
        this.up = up;
        this.start = System.nanoTime();
    }

    public boolean isUp() {
        return up;
    }

    public void setDisappearing(boolean disappearing) {
        this.disappearing = disappearing;
    }

    /**
     * True once the full animation time has passed since the last setUp or construction.
     */
    public boolean animated() {

        final long now = System.nanoTime();

        return now > start + SCALE_TIME;
    }

    public PointF getCenter() {
        return center;
    }
}
