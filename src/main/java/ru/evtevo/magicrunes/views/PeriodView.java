/*
 * Shows a date range as a progress bar. The outlined rounded rectangle spans the whole view, and a
 * filled part covers the share of the range elapsed up to now, capped at the full width. The start
 * date is drawn at the left and the end date at the right. setDates stores the dates and requests
 * layout and a redraw. onLayout sizes both rectangles from getPart, and onDraw creates its paints
 * once and then draws. Nothing is drawn until both dates are set. The fill shows the time of the
 * last layout, not of each draw.
 */
package ru.evtevo.magicrunes.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;

import ru.evtevo.magicrunes.utils.Utils;
import ru.mobsandgeeks.ui.TypefaceTextView;

public class PeriodView extends View {

    /**
     * Joda pattern for month and day, so 27 March gives "03.27".
     */
    private static final String DATE_FORMAT = "MM.dd";
    private static final int PADDING = 5;
    /**
     * Corner radius passed directly to drawRoundRect, so it is in pixels.
     */
    private static final int RADIUS = 5;


    private Paint fillPaint, bezelPaint;
    private RectF fillRect, bezelRect;
    private Paint fromPaint, toPaint;
    private DateTime from, to;

    public PeriodView(Context context) {
        super(context);
    }

    public PeriodView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PeriodView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The fill width is recomputed in onLayout, so a layout is requested for the new dates.
     */
    public void setDates(Date from, Date to) {
        this.from = new DateTime(from);
        this.to = new DateTime(to);
        this.requestLayout();
        this.postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (from != null && to != null) {

            // The paints are built on the first draw with dates and then reused. The text size is
            // 14 dp converted to pixels.
            if (fromPaint == null) {

                final String fontName = "fonts/PTS55F.ttf";
                final int textSize = 14;

                fromPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fromPaint.setColor(Color.WHITE);
                fromPaint.setStyle(Paint.Style.FILL);
                fromPaint.setTypeface(TypefaceTextView.getTypeface(getContext(), fontName));
                fromPaint.setTextSize(Utils.pixels(getContext(), textSize));
                fromPaint.setTextAlign(Paint.Align.LEFT);

                toPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                toPaint.setColor(Color.WHITE);
                toPaint.setStyle(Paint.Style.FILL);
                toPaint.setTypeface(TypefaceTextView.getTypeface(getContext(), fontName));
                toPaint.setTextSize(Utils.pixels(getContext(), textSize));
                toPaint.setTextAlign(Paint.Align.RIGHT);

                bezelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                bezelPaint.setColor(Color.parseColor("#1D4191"));
                bezelPaint.setStyle(Paint.Style.STROKE);
                bezelPaint.setStrokeWidth(1);

                fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fillPaint.setStyle(Paint.Style.FILL);
                // The fill uses the outline's colour, so the elapsed part reads as solid and the
                // rest as outline only.
                fillPaint.setColor(bezelPaint.getColor());
            }

            canvas.drawRoundRect(bezelRect, RADIUS, RADIUS, bezelPaint);
            canvas.drawRoundRect(fillRect, RADIUS, RADIUS, fillPaint);

            final String fromText = from.toString(DATE_FORMAT);
            final String toText = to.toString(DATE_FORMAT);

            // Centres the text vertically. Ascent is negative and descent positive, so for height
            // 60, ascent −20 and descent 5: 30 − (−7.5) = 37.5, cast to 37, plus 1 gives 38.
            final int textBaseline = (int)((canvas.getHeight() / 2) - ((fromPaint.descent() + fromPaint.ascent()) / 2)) + 1;

            // The start date sits 5 dp inside the left padding.
            canvas.drawText(fromText, Utils.pixels(getContext(), 5) + getPaddingLeft(), textBaseline, fromPaint);
            // The end date is right-aligned, 5 dp inside the right padding, measured from the
            // outline's width.
            canvas.drawText(toText, (bezelRect.width() - getPaddingRight()) - Utils.pixels(getContext(), 5), textBaseline, toPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        this.bezelRect = new RectF(0, 0, getWidth(), getHeight());
        // The fill width is the view width times getPart, truncated to an int.
        this.fillRect = new RectF(0, 0, (int) (getWidth() * getPart()), getHeight());

    }

    /**
     * Elapsed fraction of the range: from 1 Jan to 11 Jan, with now at 6 Jan, gives 0.5. The
     * result is capped at 1 once the end has passed. Without dates it returns 0.1.
     */
    private float getPart() {
        float part;
        if (from != null && to != null) {
            final long fromMillis = from.getMillis();
            final long toMillis = to.getMillis();
            final long nowMillis = GregorianCalendar.getInstance().getTimeInMillis();

            part = Math.min(1.0f, (1.0f * nowMillis - fromMillis) / (toMillis - fromMillis));
        } else {
            part = 0.1f;
        }
        return part;
    }
}
