/*
 * Draws a formula as a row of rune bitmaps on a textured, bezeled pad, and lets the user move,
 * rotate, scale, close and recolor it and flip single runes, or, in keyboard mode, drag runes from
 * a 24-rune grid into the row. onDraw fills in size and center when they are unset, rebuilds the
 * per-rune rectangles through layoutRunes whenever formulaRuneRects is empty, and then draws the
 * pad, runes and controls on a canvas rotated by angle. The touch listener hit-tests against those
 * same rectangles, so every change to geometry clears formulaRuneRects to force a new layout on
 * the next frame. The drag fields are static, so every instance shares one drag in progress.
 * putValuesIntoFormula writes the edited pad, size, angle and center back into the Formula, and
 * getWidgetPNG renders the same pad and runes off screen into PNG bytes.
 */
package ru.evtevo.magicrunes.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.evtevo.magicrunes.R;
import ru.evtevo.magicrunes.fragments.RuneTextDialogFragment;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.utils.Utils;

public class FormulaImage extends View {

    /**
     * Default rune height passed to Utils.pixels, both when the formula stores no size and when
     * keyboard mode starts with size unset.
     */
    private static final int DEFAULT_RUNE_SIZE = 45;
    /**
     * Lower bound on rune height: setSize clamps to it, a scale gesture clamps scaleFactor so that
     * size times factor stays at or above it, and arrow fitting in onDraw stops shrinking once
     * size reaches it.
     */
    private static final int MIN_RUNE_SIZE = 40;
    private static final int CONTROLS_SIZE = 23;
    /**
     * Gap in pixels between the rune row and each bezel edge; control icons are also centred this
     * far outside the corners of formulaRect.
     */
    private static final int PADDING = 12;
    /**
     * Extra gap between the bezel and each pad-switch arrow, on top of PADDING.
     */
    private static final int ARROW_PADDING = 26;
    private static final int MIN_FORMULA_HEIGHT = 40;
    /**
     * Stroke width of the plain white bezel, and the horizontal inset of formulaRect inside the
     * rune row.
     */
    private static final int BORDER = 1;
    private static final String TAG = "FormulaImage";
    /**
     * Delay in milliseconds passed to postDelayed before the redraw that follows a gesture step.
     */
    private static final int REDRAW_DELAY = 3;
    /**
     * 500 ms expressed in nanoseconds so it can be compared with System.nanoTime differences; a
     * keyboard press released sooner than this, on the same key, opens the rune text dialog.
     */
    private static final long RUNE_TEXT_MAX_TAP_DURATION = 500L * 1000000;
    /**
     * 200 ms in nanoseconds; a press on a formula rune that is held longer than this, checked on
     * ACTION_MOVE, turns into a drag instead of a flip selection.
     */
    private static final long RUNE_FLIP_MAX_TAP_DURATION = 200L * 1000000;
    /**
     * Used as the millisecond delay between animation redraws while a rune is being dragged; 30 ms
     * gives about 33 redraws per second.
     */
    private static final int FRAME_RATE = 30;

    /**
     * Icons are decoded lazily on first use and kept static, so all instances reuse the same
     * decoded bitmaps.
     */
    private static Bitmap removeFormulaImage, rotateFormulaImage, scaleImage, arrowRight, arrowLeft, lockImage, flipImage, eraseImage;
    private RectF arrowLeftRect = new RectF();
    private RectF arrowRightRect = new RectF();
    private RectF removeFormulaRect = new RectF();
    private RectF rotateFormulaRect = new RectF();
    private RectF flipRuneRect = new RectF();
    private RectF scaleFormulaRect = new RectF();
    /**
     * Sum of the scaled bitmap widths of all runes, computed by layoutRunes; formulaRect and
     * bezelRect take their widths from it.
     */
    private float allRunesWidth;
    /**
     * Positioned above the keyboard, and made visible, by drawKeyboard.
     */
    private RelativeLayout buyButtonHolder;
    private RectF eraseRect = new RectF();
    /**
     * Keyboard metrics computed in drawKeyboard; kbRuneWidth starts at -1 to mark them as not yet
     * computed.
     */
    private float kbRunePadding;
    private float kbRuneHeight;
    /**
     * Hit rectangles of the 24 keyboard keys; the entry at index n belongs to rune n + 1.
     */
    private List<RectF> kbRuneRects = new ArrayList<RectF>();
    /**
     * One rectangle per formula rune, in formula order and in the unrotated frame; an empty list
     * means the layout is stale, and onDraw then rebuilds it.
     */
    private List<RectF> formulaRuneRects = new ArrayList<RectF>();
    /**
     * When true, the touch listener returns false for every event, so the view reacts to no
     * gesture.
     */
    private boolean disableInteractions;
    private float kbRuneWidth = -1;
    private float kbAllRunesWidth;
    private RectF kbRunesRect;
    private boolean showKeyboard;
    /**
     * Centre of the formula in view coordinates; onDraw treats x == 0 as unset and replaces it.
     */
    private PointF center = new PointF();
    /**
     * Index into the Formula pad tables; null makes drawPad draw nothing at all.
     */
    private Integer pad = 0;
    /**
     * Corner radius for pad textures, read once from resources into this static field; it stays -1
     * until the first setFormula.
     */
    private static int TEXTURE_RADIUS = -1;
    /**
     * Rune selected for flipping, or -1 for none; drawFlip places the flip icon at the right edge
     * of this rune.
     */
    private int lastRuneIndex = -1;
    /**
     * Rune number being dragged, 1 to 24 for a keyboard key, or 0 when there is none; 0 is also
     * the placeholder rune inserted into the formula while dragging.
     */
    private static int draggingRune;
    /**
     * Tint passed to RuneImage.getBitmap; changePad resets it from Formula.getColor(pad).
     */
    private int color;
    private static Paint whiteBorderBezelPaint = new Paint(Paint.ANTI_ALIAS_FLAG), semiblackPaint, whiteLinePaint, scalingPaint;
    /**
     * Rotation of the whole formula in degrees about center.
     */
    private float angle;
    /**
     * Rune height before scaleFactor is applied; -1 means onDraw must compute it.
     */
    private float size = -1;
    /**
     * Pending multiplier while a scale gesture is in progress; ACTION_UP folds it into size and
     * resets it to 1.
     */
    private float scaleFactor = 1;
    /**
     * Created in setFormula and used to post every delayed redraw and drop action.
     */
    private Handler handler;
    private boolean showFlip;
    /**
     * formulaRect bounds the rune row, inset by BORDER; bezelRect is the rune row grown by PADDING
     * on each side. layoutRunes sets both.
     */
    private RectF formulaRect = new RectF();
    private RectF bezelRect = new RectF();
    private Formula formula;
    private FormulaImageListener listener;
    /**
     * A non-null start point marks the gesture that is in progress; ACTION_UP clears all of them.
     */
    private PointF moveStart = null;
    private PointF movePrev = null;
    private PointF rotateStart = null;
    private PointF scaleStart = null;
    private PointF closeStart = null;
    /**
     * Set when a scale step is scheduled and cleared at the end of onDraw, so ACTION_MOVE computes
     * at most one new scale factor per drawn frame.
     */
    private boolean scaling;
    private boolean showArrows;
    private boolean showClose;
    private boolean showControls;
    private FragmentManager fragmentManager;
    /**
     * Static drag state: dragFromKeyboardStart is the nanoTime of a keyboard press, and
     * dragFromFormulaStart, when nonzero, marks a pending press on a formula rune at the recorded
     * index and point.
     */
    private static DraggingRuneImage dragging;
    private static long dragFromKeyboardStart;
    private static int dragFromFormulaRuneIndex;
    private static PointF dragFromFormulaRuneCenter;
    private static long dragFromFormulaStart;

    static {
        // The shared paints are configured once per class load; semiblackPaint gets its color on
        // each keyboard draw.
        whiteBorderBezelPaint.setColor(Color.WHITE);
        whiteBorderBezelPaint.setStyle(Paint.Style.STROKE);
        whiteBorderBezelPaint.setStrokeWidth(BORDER);

        semiblackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        semiblackPaint.setStyle(Paint.Style.FILL);

        whiteLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteLinePaint.setStyle(Paint.Style.FILL);
        whiteLinePaint.setColor(Color.WHITE);

        scalingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scalingPaint.setFilterBitmap(true);
        scalingPaint.setDither(true);
    }

    /**
     * Posted through handler so that invalidate runs on the handler thread after the requested
     * delay.
     */
    private Runnable redrawRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
    /**
     * Routes each touch to one gesture, testing in a fixed priority order on ACTION_DOWN and then
     * using whichever start field or drag state is set to interpret ACTION_MOVE and ACTION_UP.
     */
    private View.OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (disableInteractions) {
                return false;
            }
            // Maps the finger into the unrotated frame of formulaRect, bezelRect and the control
            // rectangles by rotating it -angle about center; with angle 90 and center (100,100), a
            // touch at (100,150) maps to (150,100).
            PointF currentPoint = new PointF(motionEvent.getX(), motionEvent.getY());
            PointF currentPointInRotation = new PointF(currentPoint.x, currentPoint.y);
            if (angle != 0) {
                Matrix matrix = new Matrix();
                matrix.setTranslate(center.x, center.y);
                matrix.preRotate(-angle);
                matrix.preTranslate(-center.x, -center.y);
                float[] pts = new float[2];
                pts[0] = currentPoint.x;
                pts[1] = currentPoint.y;
                matrix.mapPoints(pts);
                currentPointInRotation.x = pts[0];
                currentPointInRotation.y = pts[1];
            }
            // Masking drops the pointer-index bits, so the action switches cleanly on its base
            // type.
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The finger lifted before a pending formula-rune press turned into a drag, so
                    // the press counts as a tap that selects that rune for flipping.
                    if (dragFromFormulaStart != 0) {

                        setLastRuneIndex(dragFromFormulaRuneIndex);
                        dragFromFormulaStart = 0;
                        dragFromFormulaRuneCenter = null;
                        dragFromFormulaRuneIndex = -1;
                        postInvalidate();
                        return true;
                    }
                    if (showKeyboard && dragging != null) {
                        dragging.setUp(false);
                        // A drop within 24 px of formulaRect hands the placeholder rune 0 and
                        // draggingRune to replaceRuneSettingAngleToZero after 200 ms, and its
                        // result becomes the selected rune; dragging stays non-null until then, so
                        // onDraw keeps drawing it.
                        if (Utils.rectContainsPointWithExtra(formulaRect, dragging.getCenter(), 24)) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setLastRuneIndex(formula.replaceRuneSettingAngleToZero(0, draggingRune));
                                    formulaRuneRects.clear();
                                    dragging = null;
                                    draggingRune = 0;
                                    invalidate();
                                }
                            }, 200);
                        } else if (draggingRune != 0 && System.nanoTime() - dragFromKeyboardStart < RUNE_TEXT_MAX_TAP_DURATION && Utils.rectContainsPoint(kbRuneRects.get(draggingRune - 1), currentPoint)) {
                            new RuneTextDialogFragment().setRune(draggingRune).show(fragmentManager, TAG);
                            dragging = null;
                            draggingRune = 0;
                            postInvalidate();
                        } else {
                            // A drop outside the formula discards the dragged rune and the
                            // placeholder. An emptied formula is refilled, because onDraw draws
                            // nothing for an empty rune list.
                            dragging = null;
                            draggingRune = 0;
                            formula.removeEmptyRunes();
                            if (formula.getRunes().isEmpty()) {
                                formula.setInitialRunesWithZeroAngles();
                            }
                            formulaRuneRects.clear();
                        }
                        // The redraw is posted and the event consumed for all three drop outcomes.
                        handler.post(redrawRunnable);
                        return true;
                    }
                    // A close press fires onClose only when the finger lifts inside the close
                    // icon; if it had left the icon, ACTION_MOVE already cleared closeStart.
                    if (closeStart != null) {
                        if (Utils.rectContainsPointWithExtra(removeFormulaRect, currentPointInRotation, 0)) {
                            if (listener != null) {
                                listener.onClose(FormulaImage.this);
                            }
                            closeStart = null;
                            formulaRuneRects.clear();
                            handler.post(redrawRunnable);
                            return true;
                        }
                    } else if (moveStart != null) {
                        // Movement of at most 3 px between press and release counts as a tap on
                        // the bezel; a press at (10,10) released at (12,12) moves about 2.83 px
                        // and fires onTap.
                        if (Math.hypot(moveStart.x - currentPoint.x, moveStart.y - currentPoint.y) <= 3) {
                            if (Utils.rectContainsPointWithExtra(bezelRect, currentPointInRotation, 0)) {
                                if (listener != null) {
                                    listener.onTap(FormulaImage.this);
                                }
                                moveStart = movePrev = null;
                                formulaRuneRects.clear();
                                handler.post(redrawRunnable);
                                return true;
                            }
                        }
                    } else {
                        // A release on the flip icon returns early, so the selection and its icon
                        // survive the reset below.
                        if (showFlip && getLastRuneIndex() != -1) {
                            if (Utils.rectContainsPointWithExtra(flipRuneRect, currentPoint, 0)) {
                                return true;
                            }
                        }
                        // Ends a scale gesture by folding the pending factor into size, for
                        // example size 60 with factor 1.5 becomes 90, so later layouts use the new
                        // size directly.
                        if (scaleFactor != 1) {
                            size = size * scaleFactor;
                            scaleFactor = 1;
                            formulaRuneRects.clear();
                            scaling = true;
                            handler.post(redrawRunnable);
                            if (listener != null) {
                                listener.onScale(FormulaImage.this);
                            }

                        }
                    }
                    // Every gesture that did not return above ends here with all start points
                    // cleared and no rune selected.
                    rotateStart = scaleStart = closeStart = moveStart = movePrev = null;
                    setLastRuneIndex(-1);
                    break;
                case MotionEvent.ACTION_DOWN:
                    // The arrows are tested with the unrotated finger point and cycle pads
                    // backward or forward.
                    if (Utils.rectContainsPointWithExtra(arrowLeftRect, currentPoint, 0)) {
                        changePad(-1);
                        return true;
                    }
                    if (Utils.rectContainsPointWithExtra(arrowRightRect, currentPoint, 0)) {
                        changePad(1);
                        return true;
                    }
                    // A tap on the flip icon flips the selected rune and keeps it selected, so
                    // repeated taps keep flipping it.
                    if (showFlip && getLastRuneIndex() != -1) {
                        if (Utils.rectContainsPointWithExtra(flipRuneRect, currentPoint, 0)) {
                            formula.flipRuneAtIndex(getLastRuneIndex());
                            postInvalidate();
                            return true;
                        }
                    }
                    // requestDisallowInterceptTouchEvent keeps the parent from taking over the
                    // rest of this gesture; the same call follows every press that starts a
                    // gesture.
                    if (showControls && Utils.rectContainsPointWithExtra(rotateFormulaRect, currentPointInRotation, 0)) {
                        rotateStart = currentPointInRotation;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                    if (showControls && Utils.rectContainsPointWithExtra(scaleFormulaRect, currentPointInRotation, 0)) {
                        // The scale distance is measured from formulaRect's centre, which equals
                        // center, so it is the same in the rotated and unrotated frames.
                        scaleStart = currentPoint;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                    if (showClose && Utils.rectContainsPointWithExtra(removeFormulaRect, currentPointInRotation, 0)) {
                        closeStart = currentPointInRotation;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                    // Moving the formula by its bezel is only possible outside keyboard and arrow
                    // modes.
                    if (!showKeyboard &&
                            !showArrows && Utils.rectContainsPointWithExtra(bezelRect, currentPointInRotation, 0)) {
                        moveStart = currentPoint;
                        movePrev = currentPoint;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                    // The erase button removes the last rune and selects the new last one; a
                    // formula emptied this way is refilled, because onDraw draws nothing for an
                    // empty rune list.
                    if (showKeyboard && Utils.rectContainsPointWithExtra(eraseRect, currentPoint, 0)) {
                        if (formula.getRunes().size() > 0) {
                            formula.removeRuneAtIndex(formula.getRunes().size() - 1);
                            setLastRuneIndex(formula.getRunes().size() - 1);
                            if (formula.getRunes().size() == 0) {
                                formula.setInitialRunesWithZeroAngles();
                            }
                            formulaRuneRects.clear();
                            handler.post(redrawRunnable);
                        }
                        return true;
                    }
                    // A press on key n starts dragging rune n + 1 from that key's centre and
                    // records the time for the tap test on release.
                    if (showKeyboard && Utils.rectContainsPoint(kbRunesRect, currentPoint)) {
                        for (int n = 0; n < kbRuneRects.size(); n++) {
                            RectF rect = kbRuneRects.get(n);
                            if (Utils.rectContainsPoint(rect, currentPoint)) {

                                dragFromKeyboardStart = System.nanoTime();
                                draggingRune = n + 1;
                                dragging = new DraggingRuneImage(getContext(), draggingRune, (int) kbRuneHeight);
                                dragging.getCenter().x = rect.centerX();
                                dragging.getCenter().y = rect.centerY();
                                handler.postDelayed(redrawRunnable, FRAME_RATE);
                                getParent().requestDisallowInterceptTouchEvent(true);
                                return true;
                            }
                        }
                    } else if (showKeyboard && Utils.rectContainsPointWithExtra(formulaRect, currentPoint, 0)) {
                        for (int i = 0; i < formulaRuneRects.size(); i++) {
                            RectF formulaRuneRect = formulaRuneRects.get(i);
                            if (Utils.rectContainsPointWithExtra(formulaRuneRect, currentPoint, 0)) {

                                dragFromFormulaStart = System.nanoTime();
                                dragFromFormulaRuneIndex = i;
                                dragFromFormulaRuneCenter = currentPoint;
                                getParent().requestDisallowInterceptTouchEvent(true);
                                return true;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A pending press becomes a drag once the finger moves more than 10 px or 200
                    // ms have passed: the rune is lifted out, its slot becomes placeholder 0, and
                    // the drag image starts at the press point.
                    if (dragFromFormulaStart != 0) {
                        if (Math.hypot(dragFromFormulaRuneCenter.x - currentPoint.x, dragFromFormulaRuneCenter.y - currentPoint.y) > 10 || System.nanoTime()- dragFromFormulaStart > RUNE_FLIP_MAX_TAP_DURATION) {
                            setLastRuneIndex(-1);
                            draggingRune = formula.getRunes().get(dragFromFormulaRuneIndex);
                            dragging = new DraggingRuneImage(getContext(), draggingRune, (int) kbRuneHeight);
                            dragging.getCenter().x = dragFromFormulaRuneCenter.x;
                            dragging.getCenter().y = dragFromFormulaRuneCenter.y;
                            formula.replaceRuneAtIndexSettingAngleToZero(dragFromFormulaRuneIndex, 0);
                            formulaRuneRects.clear();
                            dragFromFormulaStart = 0;
                            dragFromFormulaRuneCenter = null;
                            dragFromFormulaRuneIndex = -1;
                            postInvalidate();
                            return true;
                        }
                        return true;
                    } else if (showKeyboard && dragging != null) {
                        dragging.getCenter().x = currentPoint.x;
                        dragging.getCenter().y = currentPoint.y;
                        if (Utils.rectContainsPointWithExtra(formulaRect, currentPoint, 24)) {
                            List<Integer> old = new ArrayList<Integer>(formula.getRunes());
                            formula.removeEmptyRunes();
                            setLastRuneIndex(-1);
                            if (!formula.getRunes().isEmpty()) {
                                for (int i = 0; i < formulaRuneRects.size(); i++) {
                                    RectF formulaRuneRect = formulaRuneRects.get(i);
                                    if (dragging.getCenter().x < formulaRuneRect.right) {
                                        formula.addRuneAtIndexSettingAngleToZero(0, i);

                                        // Rectangles are cleared only when the rune list changed,
                                        // so a finger resting over one slot does not cause a new
                                        // layout on every event.
                                        if (!old.equals(formula.getRunes())) {
                                            formulaRuneRects.clear();
                                        }
                                        break;
                                    }
                                }
                            } else {
                                // When removing empty runes leaves no runes at all, the formula is
                                // set to the single rune 0.
                                formula.setRunesWithZeroAngles(0);
                                if (!old.equals(formula.getRunes())) {
                                    formulaRuneRects.clear();
                                }
                            }
                        } else if (formula.containsEmptyRunesOnly() && formula.getRunes().size() == 1) {
                            formulaRuneRects.clear();
                        }
                        handler.postDelayed(redrawRunnable, REDRAW_DELAY);
                    } else if (rotateStart != null) {
                        // The angle is replaced, not accumulated: it is the difference between the
                        // bearings of the press point and the current point as seen from the
                        // formula centre.
                        angle = pointAngleATan2(new PointF(formulaRect.centerX(), formulaRect.centerY()), rotateStart, currentPoint);
                        formulaRuneRects.clear();
                        handler.postDelayed(redrawRunnable, REDRAW_DELAY);
                        if (listener != null) {
                            listener.onRotate(FormulaImage.this);
                        }
                        return true;
                    } else if (scaleStart != null) {
                        // The factor is the current distance from the centre divided by the
                        // starting one: 50 px growing to 75 px gives 1.5. With size 50, a factor
                        // of 0.6 would give 30 px, so it is clamped to 40 / 50 = 0.8.
                        if (!scaling) {
                            double start = Math.hypot(scaleStart.x - formulaRect.centerX(), scaleStart.y - formulaRect.centerY());
                            double end = Math.hypot(currentPoint.x - formulaRect.centerX(), currentPoint.y - formulaRect.centerY());
                            scaleFactor = (float) (end / start);
                            if (scaleFactor * size < MIN_RUNE_SIZE) {
                                scaleFactor = (float) MIN_RUNE_SIZE / size;
                            }
                            formulaRuneRects.clear();
                            scaling = true;
                            handler.postDelayed(redrawRunnable, REDRAW_DELAY);
                            if (listener != null) {
                                listener.onScale(FormulaImage.this);
                            }
                        }
                        return true;
                    } else if (closeStart != null) {
                        if (!Utils.rectContainsPointWithExtra(removeFormulaRect, currentPointInRotation, 0)) {
                            closeStart = null;
                        }
                        return true;
                    } else if (moveStart != null) {
                        // The centre shifts by the delta since the previous event, and updating
                        // movePrev keeps each delta incremental.
                        center.offset(currentPoint.x - movePrev.x, currentPoint.y - movePrev.y);
                        formulaRuneRects.clear();
                        handler.postDelayed(redrawRunnable, REDRAW_DELAY);
                        movePrev = currentPoint;
                        if (listener != null) {
                            listener.onMove(FormulaImage.this);
                        }
                        return true;
                    } else if (showControls && Utils.rectContainsPointWithExtra(scaleFormulaRect, currentPointInRotation, 0)) {
                        moveStart = movePrev = currentPoint;
                        return true;
                    }

                    break;
            }
            // Events no branch consumed return false so other handlers can process them.
            return false;
        }
    };

    /**
     * These constructors do not call setFormula, so the handler and touch listener stay unset
     * until it is called; onDraw returns early while formula is null.
     */
    public FormulaImage(Context context) {
        super(context);
    }

    public FormulaImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormulaImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FormulaImage(Context context, Formula formula) {
        super(context);
        setFormula(context, formula);
    }

    /**
     * Copies the stored geometry into the view; a stored size of 0 gets the default size written
     * into the formula and leaves this view's size as it is, so an unset -1 is still computed by
     * onDraw. It creates the handler and installs the touch listener, and returns this for
     * chaining.
     */
    public FormulaImage setFormula(Context context, Formula formula) {
        this.formula = formula;
        if (formula.getSize() == 0) {
            formula.setSize(Utils.pixels(context, DEFAULT_RUNE_SIZE));
        } else {
            size = formula.getSize();
        }
        angle = formula.getAngle();
        pad = formula.getPad();
        color = formula.getColor();
        center = new PointF(formula.getCenterX(), formula.getCenterY());
        setOnTouchListener(onTouchListener);
        handler = new Handler();
        if (TEXTURE_RADIUS == -1) {
            TEXTURE_RADIUS = getResources().getDimensionPixelSize(R.dimen.texture_radius);
        }
        return this;
    }

    /**
     * Keeps the current size and changes only the visibility flags.
     */
    public FormulaImage setParameters(boolean showArrows, boolean showClose, boolean showControls, boolean showFlip) {
        return setParameters(size, showArrows, showClose, showControls, showFlip);
    }

    /**
     * A size of -1 may be passed, and onDraw then computes the size from the view or keyboard
     * mode.
     */
    public FormulaImage setParameters(float size, boolean showArrows, boolean showClose, boolean showControls, boolean showFlip) {
        this.size = size;
        this.showArrows = showArrows;
        this.showClose = showClose;
        this.showControls = showControls;
        this.showFlip = showFlip;
        postInvalidate();
        return this;
    }

    /**
     * Width 0 means crop to the current bezelRect using the existing layout; otherwise the formula
     * is centred in width by height and size starts at the height minus padding and border, 100 -
     * 24 - 2 = 74 for a height of 100, shrinking by 1 until the bezel fits past the left edge.
     * Either path overwrites this view's center and size.
     */
    public byte[] getWidgetPNG(int width, int height) throws IOException {
        boolean crop = width == 0;
        float scale = 1;
        if (crop) {
            width = (int) Math.ceil(bezelRect.width());
            height = (int) Math.ceil(bezelRect.height());
        } else {
            center = new PointF(width / 2, height / 2);
            size = height - PADDING * 2 - BORDER * 2;
            layoutRunes(width, height);
            while (bezelRect.left < 0) { // bezel out of space
                size--;
                layoutRunes(width, height);
            }
        }

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        if (crop) {
            // The translation moves the bezel centre, which equals center, to the middle of the
            // cropped bitmap.
            canvas.translate(-center.x + bezelRect.width() / 2, -center.y + bezelRect.height() / 2);
        }

        drawPad(canvas);
        drawFormula(canvas);

        if (scale != 1) {
            bmp = Bitmap.createScaledBitmap(bmp, (int) (width / scale), (int) (height / scale), false);
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        bos.flush();
        byte[] result = bos.toByteArray();
        bos.close();

        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (formula == null || formula.getRunes().isEmpty()) {
            return;
        }

        // Decoded here because the size computation below uses its height.
        if (removeFormulaImage == null) {
            removeFormulaImage = BitmapFactory.decodeResource(getResources(), R.drawable.ico_btn_rune_delete);
        }
        // center.x of 0 counts as unset; keyboard mode puts the formula in the upper third to
        // leave room for the keyboard.
        if (center.x == 0) {
            if (showKeyboard) {
                center = new PointF(getWidth() / 2, getHeight() / 3);
            } else {
                center = new PointF(getWidth() / 2, getHeight() / 2);
            }
        }
        // Outside keyboard mode, size fills the view height minus the control icon height if any
        // control shows, minus padding and border: a height of 200 with 40 px icons gives 200 - 40
        // - 24 - 2 = 134.
        if (size == -1) {
            if (showKeyboard) {
                size = Utils.pixels(getContext(), DEFAULT_RUNE_SIZE);
            } else {
                size = getHeight() - (!showControls && !showFlip && !showClose ? 0 : removeFormulaImage.getHeight()) - PADDING * 2 - BORDER * 2;
            }
        }
        if (size > getHeight()) {
            size = getHeight() - (!showControls && !showFlip && !showClose ? 0 : removeFormulaImage.getHeight()) - PADDING * 2 - BORDER * 2;
        }

        if (showKeyboard) {
            drawKeyboard(canvas);
        }

        // Layout runs only when the rectangles were cleared. With arrows shown, size shrinks 1 px
        // at a time until the left arrow starts at x 0 or more: formulaRect.left 50 with a 30 px
        // arrow gives 50 - 12 - 30 - 26 = -18, so the loop shrinks.
        if (formulaRuneRects.isEmpty()) {
            layoutRunes(getWidth(), getHeight());
            if (showArrows) {
                if (arrowLeft == null) {
                    arrowLeft = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left);
                    arrowRight = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right);
                }

                float arrowLeftEdge = formulaRect.left - PADDING - arrowLeft.getWidth() - ARROW_PADDING;
                while (arrowLeftEdge < 0 && size > MIN_RUNE_SIZE) {
                    size--;
                    layoutRunes(getWidth(), getHeight());
                    arrowLeftEdge = formulaRect.left - PADDING - arrowLeft.getWidth() - ARROW_PADDING;
                }
            }
        }

        // Everything up to the restore is drawn in the formula frame, rotated about center.
        if (angle != 0.f) {
            canvas.save();
            canvas.rotate(angle, center.x, center.y);
        }
        drawPad(canvas);
        drawFormula(canvas);
        if (showArrows) {
            drawArrows(canvas);
        }
        if (showClose) {
            drawClose(canvas);
        }
        if (showControls) {
            drawControls(canvas);
        }
        if (showFlip && lastRuneIndex != -1) {
            drawFlip(canvas);
        }

        if (angle != 0.f) {
            canvas.restore();
        }


        if (dragging != null) {
            dragging.draw(canvas);

            // Redraws keep being posted at FRAME_RATE while dragging.animated() returns false.
            if (!dragging.animated()) {
                handler.postDelayed(redrawRunnable, FRAME_RATE);
            }
        }

        // Clearing the flag lets the next ACTION_MOVE compute another scale factor.
        scaling = false;
    }

    /**
     * Centres the row on center and lays the runes out left to right, each as wide as its bitmap
     * at size times scaleFactor. Two runes 30 and 40 px wide with center.x 100 give allRunesWidth
     * 70, formulaRect.left 66, rune rectangles 66 to 96 and 96 to 136, and bezel left 53.
     */
    private void layoutRunes(float viewWidth, float viewHeight) {
        allRunesWidth = 0;
        for (Integer rune : formula.getRunes()) {
            allRunesWidth += RuneImage.getBitmap(getContext(), rune, size, color).getWidth() * scaleFactor;
        }

        formulaRect.top = center.y - size * scaleFactor / 2;
        formulaRect.left = center.x - allRunesWidth / 2 + BORDER;
        formulaRect.right = center.x + allRunesWidth / 2 - BORDER;
        formulaRect.bottom = center.y + size * scaleFactor / 2;
        bezelRect.top = center.y - (size * scaleFactor + PADDING * 2) / 2;
        bezelRect.left = center.x - (allRunesWidth + PADDING * 2) / 2;
        bezelRect.right = center.x + (allRunesWidth + PADDING * 2) / 2;
        bezelRect.bottom = center.y + (size * scaleFactor + PADDING * 2) / 2;

        float left = formulaRect.left;
        formulaRuneRects.clear();
        for (int i = 0; i < formula.getRunes().size(); i++) {
            Integer rune = formula.getRunes().get(i);
            Bitmap bitmap = RuneImage.getBitmap(getContext(), rune, size, color);
            formulaRuneRects.add(new RectF(left, formulaRect.top, left + bitmap.getWidth() * scaleFactor, formulaRect.top + size * scaleFactor));
            left += bitmap.getWidth() * scaleFactor;
        }
    }

    /**
     * Builds the layout with nominal dimensions if none exists, then returns a rectangle whose
     * top-left corner is center, spanning the arrows or the bezel plus one scale-icon width when
     * controls show.
     */
    public RectF getTotalRect() {
        if (formulaRuneRects.isEmpty()) {
            layoutRunes(1000, 1000);
        }
        int width;
        int height;
        if (showArrows) {
            width = (int) (arrowRightRect.right - arrowLeftRect.left);
            height = (int) bezelRect.height();
        } else {
            width = (int) bezelRect.width();
            height = (int) bezelRect.height();
        }
        if (showClose || showControls || showFlip) {
            if (scaleImage == null) {
                scaleImage = BitmapFactory.decodeResource(getResources(), R.drawable.ico_btn_rune_scale);
            }
            width += scaleImage.getWidth();
            height += scaleImage.getWidth();
        }
        RectF rect = new RectF();
        rect.offset(center.x, center.y);
        rect.right += width;
        rect.bottom += height;
        return rect;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (showKeyboard) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (showClose || showControls || showFlip) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else if ((size == -1 || formulaRuneRects.isEmpty() || !showControls) && (widthMeasureSpec > 0 || heightMeasureSpec > 0)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int width;
            int height;
            if (showArrows) {
                width = (int) (arrowRightRect.right - arrowLeftRect.left);
                height = (int) bezelRect.height();
            } else {
                width = (int) bezelRect.width();
                height = (int) bezelRect.height();
            }
            if (showClose || showControls || showFlip) {
                width += scaleImage.getWidth(); // add extra space for control buttons
                height += scaleImage.getWidth();
            }
            setMeasuredDimension(width, height);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Sizes this view to bezelRect, rounded up, at the origin without a parent layout pass.
     */
    public void layoutWithCalculatedDimensions() {
        layout(0, 0, (int) Math.ceil(bezelRect.width()), (int) Math.ceil(bezelRect.height()));
    }

    private void drawKeyboard(Canvas canvas) {
        // Metrics are computed when kbRuneWidth is -1 or out of step with kbAllRunesWidth / 8 by
        // more than 2 px. The loop widens the runes from 20 px until the padding falls to 2/5 of
        // the width or the keyboard top passes half the view height, then steps back one; a 360 px
        // view settles on a width of 31 and padding of about 12.4.
        if (kbRuneWidth == -1 || Math.abs(kbRuneWidth - kbAllRunesWidth / 8) > 2) {
            kbRuneWidth = 20;
            kbRunePadding = 0;
            float width[] = new float[24];
            float height[] = new float[24];
            float ratio = 0;
            for (int i = 1; i <= 24; i++) {
                Bitmap bitmap = RuneImage.getBitmap(getContext(), i, kbRuneWidth, Color.WHITE, false);
                width[i - 1] = bitmap.getWidth();
                height[i - 1] = bitmap.getHeight();
                // Averages the width to height ratio of all 24 rune bitmaps so that one row height
                // suits every key.
                ratio += width[i - 1] / height[i - 1];
            }
            ratio = ratio / 24;

            float top;
            do {
                kbAllRunesWidth = kbRuneWidth * 8;
                kbRunePadding = (getWidth() - kbAllRunesWidth) / 9;
                kbRuneHeight = (int) ((1f * kbAllRunesWidth / 8) / ratio);
                // The keyboard is a header strip one rune tall, holding the erase button, above
                // three rows of eight keys with padding above, between and below them.
                float keyboardHeight = kbRuneHeight * 3 + kbRunePadding * 4 + kbRuneHeight;
                top = getHeight() - keyboardHeight;
                kbRuneWidth++;
            } while (kbRunePadding > kbRuneWidth * 2 / 5 && top > getHeight() / 2);
            kbRuneWidth--;
            kbRunePadding = (getWidth() - kbAllRunesWidth) / 9;
            kbRuneHeight = (int) ((1f * kbAllRunesWidth / 8) / ratio);
        }
        float keyboardHeight = kbRuneHeight * 3 + kbRunePadding * 4 + kbRuneHeight;
        float top = getHeight() - keyboardHeight;

        semiblackPaint.setColor(getResources().getColor(R.color.semiblack));
        Rect rect = new Rect(0, (int) top, getWidth(), getHeight());
        canvas.drawRect(rect, semiblackPaint);

        // A white line separates the header strip from the key grid.
        canvas.drawLine(0, top + kbRuneHeight, getWidth(), top + kbRuneHeight, whiteLinePaint);

        if (eraseImage == null) {
            eraseImage = BitmapFactory.decodeResource(getResources(), R.drawable.btn_erase);
        }
        // The erase button is centred vertically in the header strip and right-aligned with the
        // padding.
        eraseRect.top = top + kbRuneHeight / 2 - (eraseImage.getHeight() / 2);
        eraseRect.left = getWidth() - eraseImage.getWidth() - kbRunePadding;
        eraseRect.bottom = top + kbRuneHeight / 2 + (eraseImage.getHeight() / 2);
        eraseRect.right = getWidth() - kbRunePadding;
        canvas.drawBitmap(eraseImage, eraseRect.left, eraseRect.top, scalingPaint);

        // Key i sits at row (i - 1) / 8 and column (i - 1) % 8, centred in its column cell; key 10
        // lands in row 1, column 1.
        for (int i = 1; i <= 24; i++) {
            Bitmap bitmap = RuneImage.getBitmap(getContext(), i, kbRuneHeight, Color.WHITE);
            int row = (i - 1) / 8;
            int column = (i - 1) % 8;
            float y = top + kbRuneHeight + kbRunePadding + row * (kbRuneHeight + kbRunePadding);
            float x = column * kbRuneWidth + (column + 1) * kbRunePadding + kbRuneWidth / 2 - bitmap.getWidth() / 2;
            // Key rectangles are recorded on the first pass only; later passes reuse them.
            if (kbRuneRects.size() < 24) {
                RectF kbRuneRect = new RectF(x, y, x + bitmap.getWidth(), y + bitmap.getHeight());
                kbRuneRects.add(kbRuneRect);

            }
            canvas.drawBitmap(bitmap, x, y, scalingPaint);
        }

        // kbRunesRect is set once and covers the grid below the header; ACTION_DOWN tests it
        // before searching the individual keys.
        if (kbRunesRect == null) {
            kbRunesRect = new RectF();
            kbRunesRect.left = 0;
            kbRunesRect.top = top + kbRuneHeight;
            kbRunesRect.right = getWidth();
            kbRunesRect.bottom = getHeight();
        }

        if (buyButtonHolder != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) buyButtonHolder.getLayoutParams();
            // While its top margin is 0, the buy button's bottom margin is set to the keyboard
            // height plus two paddings, and the formula is recentred vertically in the space above
            // it.
            if (params.topMargin == 0) {
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, (int) (getHeight() - top + PADDING * 2));
                center.y = (getHeight() - params.bottomMargin - PADDING - buyButtonHolder.getHeight()) / 2;
                buyButtonHolder.setLayoutParams(params);
            }
            // A hidden buy button is revealed 100 ms later, followed by a redraw.
            if (buyButtonHolder.getVisibility() != VISIBLE) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buyButtonHolder.setVisibility(VISIBLE);
                        postInvalidate();
                    }
                }, 100);
            }
        }
    }

    /**
     * Puts the flip icon on the right edge of the selected rune, found by summing scaled widths
     * through lastRuneIndex; widths 30 and 40 with index 0 place it at formulaRect.left + 30,
     * PADDING above the row.
     */
    private void drawFlip(Canvas canvas) {
        float left = formulaRect.left;
        for (int i = 0; i <= lastRuneIndex; i++) {
            Integer rune = formula.getRunes().get(i);
            left += RuneImage.getBitmap(getContext(), rune, size, color).getWidth() * scaleFactor;
        }

        if (flipImage == null) {
            flipImage = BitmapFactory.decodeResource(getResources(), R.drawable.ico_btn_rune_rotate);
        }

        flipRuneRect.left = left - flipImage.getWidth() / 2;
        flipRuneRect.right = left + flipImage.getWidth() / 2;
        flipRuneRect.top = formulaRect.top - PADDING - flipImage.getHeight() / 2;
        flipRuneRect.bottom = formulaRect.top - PADDING + flipImage.getHeight() / 2;
        canvas.drawBitmap(flipImage, flipRuneRect.left, flipRuneRect.top, scalingPaint);
    }

    /**
     * Centres the rotate icon PADDING outside the bottom-left corner of formulaRect and the scale
     * icon outside the bottom-right; the rectangles stored here are what ACTION_DOWN hit-tests.
     */
    private void drawControls(Canvas canvas) {
        if (rotateFormulaImage == null) {
            removeFormulaImage = BitmapFactory.decodeResource(getResources(), R.drawable.ico_btn_rune_delete);
            rotateFormulaImage = BitmapFactory.decodeResource(getResources(), R.drawable.ico_btn_rune_rotate);
            scaleImage = BitmapFactory.decodeResource(getResources(), R.drawable.ico_btn_rune_scale);
        }

        rotateFormulaRect.left = formulaRect.left - PADDING - rotateFormulaImage.getWidth() / 2;
        rotateFormulaRect.right = formulaRect.left - PADDING + rotateFormulaImage.getWidth() / 2;
        rotateFormulaRect.top = formulaRect.bottom + PADDING - rotateFormulaImage.getHeight() / 2;
        rotateFormulaRect.bottom = formulaRect.bottom + PADDING + rotateFormulaImage.getHeight() / 2;
        canvas.drawBitmap(rotateFormulaImage, rotateFormulaRect.left, rotateFormulaRect.top, scalingPaint);

        scaleFormulaRect.left = formulaRect.right + PADDING - scaleImage.getWidth() / 2;
        scaleFormulaRect.right = formulaRect.right + PADDING + scaleImage.getWidth() / 2;
        scaleFormulaRect.top = formulaRect.bottom + PADDING - scaleImage.getHeight() / 2;
        scaleFormulaRect.bottom = formulaRect.bottom + PADDING + scaleImage.getHeight() / 2;
        canvas.drawBitmap(scaleImage, scaleFormulaRect.left, scaleFormulaRect.top, scalingPaint);
    }

    /**
     * The close icon sits PADDING outside the top-right corner, directly above the scale icon.
     */
    private void drawClose(Canvas canvas) {
        if (removeFormulaImage == null) {
            removeFormulaImage = BitmapFactory.decodeResource(getResources(), R.drawable.ico_btn_rune_delete);
        }
        removeFormulaRect.left = formulaRect.right + PADDING - removeFormulaImage.getWidth() / 2;
        removeFormulaRect.right = formulaRect.right + PADDING + removeFormulaImage.getWidth() / 2;
        removeFormulaRect.top = formulaRect.top - PADDING - removeFormulaImage.getHeight() / 2;
        removeFormulaRect.bottom = formulaRect.top - PADDING + removeFormulaImage.getHeight() / 2;
        canvas.drawBitmap(removeFormulaImage, removeFormulaRect.left, removeFormulaRect.top, scalingPaint);
    }

    /**
     * The arrows lie outside the bezel, vertically centred on center; both rectangles take the
     * left arrow's width.
     */
    private void drawArrows(Canvas canvas) {
        if (arrowLeft == null) {
            arrowLeft = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left);
            arrowRight = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right);
        }
        arrowLeftRect.left = formulaRect.left - PADDING - arrowLeft.getWidth() - ARROW_PADDING;
        arrowLeftRect.right = arrowLeftRect.left + arrowLeft.getWidth();
        arrowRightRect.left = formulaRect.right + PADDING + ARROW_PADDING;
        arrowRightRect.right = arrowRightRect.left + arrowLeft.getWidth();
        arrowLeftRect.top = arrowRightRect.top = center.y - arrowLeft.getHeight() / 2;
        arrowLeftRect.bottom = arrowRightRect.bottom = arrowLeftRect.top + arrowLeft.getHeight();
        canvas.drawBitmap(arrowLeft, arrowLeftRect.left, arrowLeftRect.top, null);
        canvas.drawBitmap(arrowRight, arrowRightRect.left, arrowRightRect.top, null);
    }

    /**
     * A formula locked by purchase shows only a centred lock icon. Otherwise each rune is rotated
     * by its own angle about its rectangle's centre, drawn at natural size when scaleFactor is 1
     * and stretched into its rectangle otherwise, so formulaRuneRects must already hold one
     * rectangle per rune.
     */
    private void drawFormula(Canvas canvas) {
        if (formula.isNotVisibleBecauseNotPurchased()) {
            if (lockImage == null) {
                lockImage = BitmapFactory.decodeResource(getResources(), R.drawable.ico_locked);
            }
            canvas.drawBitmap(lockImage, formulaRect.centerX() - lockImage.getWidth() / 2, formulaRect.centerY() - lockImage.getHeight() / 2, null);
        } else {
            Rect rect = new Rect();
            for (int i = 0; i < formula.getRunes().size(); i++) {
                Integer rune = formula.getRunes().get(i);
                Integer angle = formula.getAngles().get(i);
                RectF dst = formulaRuneRects.get(i);
                if (angle != 0) {
                    canvas.save();
                    canvas.rotate(angle, dst.centerX(), dst.centerY());
                }
                Bitmap bitmap = RuneImage.getBitmap(getContext(), rune, size, color);
                if (scaleFactor == 1) {
                    canvas.drawBitmap(bitmap, dst.left, dst.top, scalingPaint);
                } else {
                    rect.set(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1);
                    canvas.drawBitmap(bitmap, rect, dst, scalingPaint);
                }
                if (angle != 0) {
                    canvas.restore();
                }
            }
        }
    }

    /**
     * The texture is drawn to bezel size, then masked with DST_IN against an opaque rounded
     * rectangle, which keeps texture pixels only inside it, giving rounded corners of
     * TEXTURE_RADIUS. The bezel drawable is then drawn around it, or a white stroke rectangle when
     * the pad has no bezel.
     */
    private void drawPad(Canvas canvas) {
        if (pad != null) {
            int texture = Formula.getPadTexture(pad);
            int bezel = Formula.getPadBezel(pad);

            if (texture != 0) {
                int borderForRotate = 0;
                Drawable drawable = getResources().getDrawable(texture);
                Bitmap bmp = Bitmap.createBitmap((int) (bezelRect.right - bezelRect.left) + borderForRotate, (int) (bezelRect.bottom - bezelRect.top) + borderForRotate - 1, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
                drawable.draw(c);

                Bitmap overlay = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas overlayC = new Canvas(overlay);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.RED);
                overlayC.drawRoundRect(new RectF(0, 1, bmp.getWidth() - 1, bmp.getHeight() - 1), TEXTURE_RADIUS, TEXTURE_RADIUS, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                Bitmap roundedTextureBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas roundedTextureCanvas = new Canvas(roundedTextureBitmap);
                roundedTextureCanvas.drawBitmap(bmp, 0, 0, scalingPaint);
                roundedTextureCanvas.drawBitmap(overlay, 0, 0, paint);

                canvas.drawBitmap(roundedTextureBitmap, bezelRect.left + borderForRotate, bezelRect.top + borderForRotate, scalingPaint);
            }

            if (bezel != 0) {
                int extra = getPadPadding();
                float minHeight = Utils.pixels(getContext(), 45);
                // A bezel shorter than Utils.pixels(getContext(), 45) is drawn first at that
                // height with the same aspect ratio and then scaled down, so the drawable is never
                // rendered smaller than that.
                if (bezelRect.height() + extra * 2 > minHeight) {
                    Drawable drawable = getResources().getDrawable(bezel);
                    drawable.setBounds((int) bezelRect.left - extra, (int) bezelRect.top - extra, (int) bezelRect.right + extra, (int) bezelRect.bottom + extra);
                    drawable.draw(canvas);
                } else {
                    int w = (int) (bezelRect.width() + extra * 4);
                    int h = (int) (bezelRect.height() + extra * 4);
                    Bitmap src = Bitmap.createBitmap(Math.round(w * minHeight / h), Math.round(minHeight), Bitmap.Config.ARGB_8888);
                    Canvas srcC = new Canvas(src);
                    srcC.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, 0));
                    Drawable drawable = getResources().getDrawable(bezel);
                    drawable.setBounds(0, 0, src.getWidth(), src.getHeight());
                    drawable.setFilterBitmap(true);
                    drawable.draw(srcC);
                    src = Bitmap.createScaledBitmap(src, (int) Math.ceil(w), (int) Math.ceil(h), false);
                    canvas.drawBitmap(src, bezelRect.left - extra * 2, bezelRect.top - extra * 2, scalingPaint);
                }
            } else {
                canvas.drawRect(bezelRect, whiteBorderBezelPaint);
            }
        }
    }

    private int getPadPadding() {
        // Pads numbered above PAD_STONE get an extra margin of Utils.pixels(11). Others get none.
        return pad != null && pad > Formula.PAD_STONE ? (int) Utils.pixels(getContext(), 11) : 0;
    }

    /**
     * Signed angle in degrees at mp from sp to p. With mp (0,0), sp (1,0) and p (0,1) the bearings
     * are 0 and 90, giving 90, which is clockwise on screen because y grows downward; results can
     * lie anywhere between -360 and 360.
     */
    private static float pointAngleATan2(PointF mp, PointF sp, PointF p) {
        double sAngle = Math.atan2(sp.y - mp.y, sp.x - mp.x);
        double pAngle = Math.atan2(p.y - mp.y, p.x - mp.x);
        return (float) Math.toDegrees(pAngle - sAngle);
    }

    /**
     * Wraps the pad index around the pad count: with 5 pads, 4 + 1 becomes 0 and 0 - 1 becomes 4.
     * It then resets the color, forces a new layout and notifies the listener.
     */
    private void changePad(int change) {
        int count = Formula.getPadCount();
        int newPad = pad + change;
        if (newPad >= count) {
            newPad = 0;
        }
        if (newPad < 0) {
            newPad = count - 1;
        }
        pad = newPad;
        color = Formula.getColor(pad);
        formulaRuneRects.clear();
        if (listener != null) {
            listener.onPadChange(this, pad);
        }
        postInvalidate();
    }

    public PointF getCenter() {
        return center;
    }

    public void setCenter(PointF center) {
        this.center = center;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
        postInvalidate();
    }

    /**
     * Includes any pending scale factor, so during a scale gesture it reports the height being
     * shown.
     */
    public float getSize() {
        return size * scaleFactor;
    }

    /**
     * Clamps to MIN_RUNE_SIZE and schedules a redraw.
     */
    public void setSize(float size) {
        this.size = Math.max(size, MIN_RUNE_SIZE);
        postInvalidate();
    }

    public Integer getPad() {
        return pad;
    }

    /**
     * changePad(0) wraps an out-of-range value and applies the color, new layout and listener
     * notification.
     */
    public void setPad(Integer pad) {
        this.pad = pad;
        changePad(0);
    }

    public Formula getFormula() {
        return formula;
    }

    public int getLastRuneIndex() {
        return lastRuneIndex;
    }

    /**
     * Does not redraw; callers needing the flip icon to update must invalidate.
     */
    public void setLastRuneIndex(int lastRuneIndex) {
        this.lastRuneIndex = lastRuneIndex;
    }

    public boolean isShowFlip() {
        return showFlip;
    }

    public void setShowFlip(boolean showFlip) {
        this.showFlip = showFlip;
    }

    public void setBuyButtonHolder(RelativeLayout buyButtonHolder) {
        this.buyButtonHolder = buyButtonHolder;
    }

    public boolean isShowKeyboard() {
        return showKeyboard;
    }

    public void setShowKeyboard(boolean showKeyboard) {
        this.showKeyboard = showKeyboard;
    }

    public FormulaImage setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public FormulaImageListener getListener() {
        return listener;
    }

    public void setListener(FormulaImageListener listener) {
        this.listener = listener;
    }

    public boolean isShowClose() {
        return showClose;
    }

    /**
     * Builds a rounded rectangle from bezelRect with TEXTURE_RADIUS corners for any nonzero pad,
     * shifted 2 px at the top and right when rounded; Matrix.setRotate without a pivot turns the
     * path about (0,0).
     */
    public Path getBezelPath() {
        int roundRectRadius = 0;
        if (pad != null && pad != 0) {
            roundRectRadius = TEXTURE_RADIUS;
        }
        Path bezelPath = Utils.roundedRectPath(new Rect((int) bezelRect.left, (int) bezelRect.top + (roundRectRadius > 0 ? 2 : 0), (int) bezelRect.right + (roundRectRadius > 0 ? 2 : 0), (int) bezelRect.bottom), roundRectRadius, roundRectRadius);
        if (angle != 0) {
            Matrix rotation = new Matrix();
            rotation.setRotate(angle);
            bezelPath.transform(rotation);
        }
        return bezelPath;
    }

    public boolean isDisableInteractions() {
        return disableInteractions;
    }

    public void setDisableInteractions(boolean disableInteractions) {
        this.disableInteractions = disableInteractions;
    }

    /**
     * Writes size without scaleFactor, so it reflects a scale gesture only after ACTION_UP has
     * folded the factor in; color and runes are not written here.
     */
    public void putValuesIntoFormula() {
        formula.setPad(pad);
        formula.setSize(size);
        formula.setAngle(angle);
        formula.setCenterX(center.x);
        formula.setCenterY(center.y);
    }

    /**
     * Callbacks raised from the touch listener and changePad; onMove, onRotate and onScale fire on
     * each gesture step, not once per gesture.
     */
    public interface FormulaImageListener {
        void onTap(FormulaImage image);

        void onMove(FormulaImage image);

        void onScale(FormulaImage image);

        void onRotate(FormulaImage image);

        void onClose(FormulaImage formulaImage);

        void onPadChange(FormulaImage image, Integer pad);
    }

    /**
     * Empty implementations of every callback, so a listener overrides only the events it needs.
     */
    public static abstract class FormulaImageListenerAbstract implements FormulaImageListener {
        @Override
        public void onTap(FormulaImage image) {
        }

        @Override
        public void onMove(FormulaImage image) {
        }

        @Override
        public void onScale(FormulaImage image) {
        }

        @Override
        public void onRotate(FormulaImage image) {
        }

        @Override
        public void onClose(FormulaImage formulaImage) {
        }

        @Override
        public void onPadChange(FormulaImage image, Integer pad) {
        }
    }
}
