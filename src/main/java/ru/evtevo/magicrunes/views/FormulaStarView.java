/*
 * Moves a star bitmap once along a measured path over DURATION, while its rotation and size pulse.
 * setPath must be called before start, because onDraw uses the path and the star bitmap. start
 * records the time and returns the duration. Each onDraw then posts another invalidate to the
 * handler. Once the time is up, onDraw resets start to 0 and draws nothing further.
 */
package ru.evtevo.magicrunes.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PathMeasure;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import ru.evtevo.magicrunes.R;

public class FormulaStarView extends View {

    private static final String TAG = FormulaStarView.class.getSimpleName();

    private static final float SCALE_FROM = 0.7f;
    private static final float SCALE_TO = 1.4f;
    private static final float ANGLE_FROM = 0.0f;
    private static final float ANGLE_TO = 90.0f;

    private static final long REPEAT_COUNT = 1;
    /**
     * 3.2 billion ns, which is 3.2 s for one pass along the path.
     */
    private static final long DURATION = 2 * 1600000000L;
    private static final long REPEAT_DURATION = DURATION * REPEAT_COUNT;
    /**
     * One pulse lasts 1.6 s, so a pass contains two pulses.
     */
    private static final long SMALL_DURATION = DURATION / 2;
    private static final long SMALL_IN_REPEAT = REPEAT_DURATION / SMALL_DURATION;

    private PathMeasure path;
    private float pathLength;
    private Bitmap bitmap;

    public FormulaStarView(Context context) {
        super(context);
    }

    public FormulaStarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormulaStarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FormulaStarView setPath(PathMeasure path) {
        this.path = path;
        this.pathLength = path.getLength();
        // Decodes the star again on every setPath call.
        this.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star);
        return this;
    }

    private Handler handler = new Handler();

    private long start;

    public long start() {
        start = System.nanoTime();
        invalidate();
        return DURATION;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = System.nanoTime();
        // A start of 0 means idle. Resetting it also stops later frames from drawing.
        if (start == 0 || now - start > DURATION) {
            start = 0;
            return;
        }
        long timeInPeriod = (now - start) % DURATION;
        // Fraction of the path travelled. At 1.6 s into the pass, the star is at half the path
        // length.
        float part = 1.0f * timeInPeriod / DURATION;
        final float[] pos = new float[]{0, 0};
        final float[] tan = new float[]{0, 0};

        long timeInSmallPeriod = (now - start) % SMALL_DURATION;
        float smallPart = 1.0f * timeInSmallPeriod / SMALL_DURATION;
        float smallSin = (float) Math.sin(Math.PI * 2 * smallPart);
        // Maps the sine from −1..1 to 0..1. At 0.4 s the value is 1, giving 90° and scale 1.4. At
        // 1.2 s it is 0, giving 0° and scale 0.7. At the start it is 0.5, giving 45° and 1.05.
        float smallFixed = (1 + smallSin) / 2;

        path.getPosTan(pathLength * part, pos, tan);

        float angle = ANGLE_FROM + (ANGLE_TO - ANGLE_FROM) * smallFixed;
        float scale = SCALE_FROM + (SCALE_TO - SCALE_FROM) * smallFixed;

        canvas.save();
        canvas.translate(pos[0], pos[1]);
        canvas.rotate(angle);
        canvas.scale(scale, scale);
        // Drawing around the origin makes the rotation and scaling turn about the bitmap's centre.
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2, -bitmap.getHeight() / 2, null);
        canvas.restore();
        // Posting the invalidate schedules the next frame after this draw ends, which keeps the
        // animation running.
        handler.post(invalidator);
    }

    private Runnable invalidator = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

}
