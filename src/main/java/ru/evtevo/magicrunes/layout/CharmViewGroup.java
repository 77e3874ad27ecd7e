/*
 * Lays a pannable, zoomable photo under any number of draggable formula images, in a square area
 * or a fixed size. setPhoto and addFormula add children. layoutChildren stretches every child over
 * the padded area and, on the first pass after construction or clean(), centres formulas that have
 * no stored position. The touch listener keeps controls on the formula last touched and mirrors
 * its pad in padSelector. enchant() saves formulas and the photo matrix, renders the view to a
 * JPEG thumbnail and marks the charm enchanted. It then plays a sound, particles and a star along
 * each formula's bezel path before calling back. setCharm, setPadSelector and setPhoto must
 * precede addFormula, saving or enchanting.
 */
package ru.evtevo.magicrunes.layout;

import ahoy.Ahoy;
import ahoy.modules.resources.ResourceDescriptor;
import ahoy.modules.tasks.DataRes;
import ahoy.modules.tasks.Res;
import ahoy.modules.transport.AbstractListener;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.plattysoft.leonids.ParticleSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.R;
import ru.evtevo.magicrunes.models.Charm;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.models.Photo;
import ru.evtevo.magicrunes.views.FormulaImage;
import ru.evtevo.magicrunes.views.FormulaStarView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class CharmViewGroup extends ViewGroup {

    /**
     * Created lazily by setPhoto and dropped by clean().
     */
    private ImageView photo;

    /**
     * Mirrors the FormulaImage children. It is null until the first addFormula or clean(), and
     * methods such as setActiveFormulaPad and saveAllFormulas iterate it without a check.
     */
    private List<FormulaImage> formulas;

    /**
     * When null, onMeasure makes the view square on its measured width. Otherwise this exact size
     * is used.
     */
    private Point size;

    /**
     * Handles pan and zoom on the photo. Its display matrix is what saveAllFormulas stores and
     * setPhoto restores.
     */
    private PhotoViewAttacher attacher;

    /**
     * An external FormulaImage that shows the active formula's pad. It is dereferenced on every
     * add, tap and close, so it must be set first.
     */
    private FormulaImage padSelector;

    public CharmViewGroup(Context context) {
        super(context);
    }

    public CharmViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CharmViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Charm charm;

    public void setCharm(Charm charm) {
        this.charm = charm;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Ignores the given bounds and works from the measured size and padding.
        layoutChildren();
    }

    public void addFormula(Formula formula) {
        if (formulas == null) {
            formulas = new ArrayList<FormulaImage>();
        }

        FormulaImage formulaImage = new FormulaImage(getContext(), formula);
        // The same flags are reapplied by setControlsAndPadForLastFormula right below, with the
        // second one true only when more than one formula exists.
        formulaImage.setParameters(false, false, true, false);
        formulaImage.setShowKeyboard(false);
        formulaImage.setListener(formulaImageListener);
        formulaImage.setPad(formula.getPad());

        addView(formulaImage);
        formulas.add(formulaImage);

        // The newly added formula becomes the active one and takes the pad selector.
        setControlsAndPadForLastFormula();
    }

    public void removeFormulaImage(FormulaImage formula) {
        removeView(formula);
        // Unlike removeFormula, this leaves the charm's list and the database untouched.
        formulas.remove(formula);
    }

    public void removeFormula(Formula formula) {
        for (int i = 0; i < formulas.size(); i++) {
            FormulaImage f = formulas.get(i);
            // Matches by id, not by instance. Removing index i from charm.getFormulas() as well
            // relies on that list holding the formulas in the same order as this one.
            if (f.getFormula().getId() == formula.getId()) {
                removeView(f);
                formulas.remove(i);
                charm.getFormulas().remove(i);
                App.db.getFormulaDao().remove(f.getFormula());
            }
        }
    }

    public void clean() {
        if (formulas != null) {
            for (FormulaImage formula : formulas) {
                removeView(formula);
            }
        }
        if (photo != null) {
            removeView(photo);
        }
        // Reset so the next layout again centres formulas that have no stored centre.
        initialFormulaLayoutDone = false;
        // An empty list rather than null, so later loops over formulas do not fail.
        formulas = new ArrayList<FormulaImage>();
        photo = null;
    }

    public void setPhoto(final Photo photo, final OnPhotoSetListener listener) {

        // The ImageView and attacher are built once. Later calls only load a new image into them.
        if (this.photo == null) {
            this.photo = new ImageView(getContext(), null);
            this.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);

            attacher = new PhotoViewAttacher(this.photo);
            attacher.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(RectF rectF) {
                    Ahoy.logs.i("CharmViewGroup", "Matrix changed: %s", rectF.toString());
                }
            });

            addView(this.photo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        try {
            // With no remote source, the local full-size bitmap name is loaded. Otherwise the URL
            // is.
            Ahoy.resources.loadInto((photo.getSource() == null
                            ? ResourceDescriptor.withLocal(photo.getFullBitmapName())
                            : ResourceDescriptor.withUrl(photo.getSource())),
                    this.photo, new AbstractListener<DataRes.ByteArray>() {
                        @Override
                        public void done(Res<DataRes.ByteArray> res) {
                            if (res.isOk()) {
                                // A saved 3x3 matrix restores the earlier pan and zoom, with scale
                                // then limited to 1 through 10. Without one, update() refits the
                                // attacher to the new drawable.
                                if (photo.getMatrix() != null) {
                                    Matrix matrix = new Matrix();
                                    matrix.setValues(photo.getMatrixFloat());

                                    attacher.setDisplayMatrix(matrix);
                                    attacher.setMinimumScale(1);
                                    attacher.setMaximumScale(10);
                                } else {
                                    attacher.update();
                                }
                            } else {
                                attacher.update();
                            }
                            // The listener runs after both successful and failed loads.
                            if (listener != null) {
                                listener.onPhotoLoaded();
                            }
                        }
                    });
        } catch (Exception e) {
            // no-op
        }
    }

    private void setBitmap(Bitmap bitmap) {
    }

    void layoutChildren() {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int right = width - paddingRight;
        int bottom = height - paddingBottom;
        // For example, a 600x600 view with padding 10 on each side gives innerWidth 580, and each
        // child is laid out at (10,10)-(590,590).
        int innerHeight = height - paddingBottom - paddingTop;
        int innerWidth = width - paddingRight - paddingLeft;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child instanceof FormulaImage) {
                FormulaImage childFormula = (FormulaImage) child;
                if (child.getVisibility() != GONE) {
                    child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST));
                    // Only on the first pass: a formula with no Formula or with centreX 0 goes to
                    // the view centre, for example (300,300) in a 600-wide view, by integer
                    // division.
                    if (!initialFormulaLayoutDone && (childFormula.getFormula() == null || childFormula.getFormula().getCenterX() == 0)) {
                        childFormula.setCenter(new PointF(getWidth() / 2, getHeight() / 2));
                    }
                    // Each formula covers the whole inner area whatever it measured, so its own
                    // drawing places it by its centre.
                    child.layout(paddingLeft, paddingTop, right, bottom);
                }
            } else if (child instanceof FormulaStarView) {
                child.layout(paddingLeft, paddingTop, right, bottom);
            } else if (child instanceof ImageView) {
                ImageView imageView = (ImageView) child;
                // The photo gets a minimum size equal to the inner area as well as being laid out
                // over it.
                imageView.setMinimumWidth(right - paddingLeft);
                imageView.setMinimumHeight(bottom - paddingTop);
                imageView.layout(paddingLeft, paddingTop, right, bottom);
            }
        }
        // From now on, layouts keep the formulas' existing centres.
        initialFormulaLayoutDone = true;
    }

    private boolean initialFormulaLayoutDone;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (size == null) {
            int width = getMeasuredWidth();
            // For example, a width spec resolving to 720 gives 720x720 whatever the height spec
            // asked for.
            setMeasuredDimension(width, width);
        } else {
            setMeasuredDimension(size.x, size.y);
        }
    }

    private void setControlsAndPadForLastFormula() {
        if (formulas == null || formulas.size() == 0) {
            return;
        }

        // The last-added formula gets the controls and the pad selector. All others lose their
        // controls.
        FormulaImage imageToShowControls = formulas.get(formulas.size() - 1);
        for (FormulaImage formula : formulas) {
            if (formula != imageToShowControls) {
                formula.setParameters(false, false, false, false);
            }
        }
        imageToShowControls.setParameters(false, formulas.size() > 1, true, false);
        padSelector.setPad(imageToShowControls.getPad());
    }

    public void setActiveFormulaPad(Integer pad) {
        // A single formula is active whatever its close control shows.
        if (formulas.size() == 1) {
            formulas.get(0).setPad(pad);
        } else  {
            // the active formula is the first one showing its close control
            for (FormulaImage formula : formulas) {
                if (formula.isShowClose()) {
                    formula.setPad(pad);
                    break;
                }
            }
        }
    }

    public void hideAllControlsOnFormulas() {
        for (FormulaImage formula : formulas) {
            formula.setParameters(false, false, false, false);
        }
    }

    public void setPadSelector(FormulaImage padSelector) {
        this.padSelector = padSelector;
    }

    public void saveAllFormulas() {
        for (FormulaImage formula : formulas) {
            // Copies the on-screen position and state into the Formula before it is written.
            formula.putValuesIntoFormula();
            App.db.getFormulaDao().save(formula.getFormula());
        }

        float[] values = new float[9];
        // The nine values of the 3x3 display matrix, in the form setPhoto later restores with
        // setValues.
        attacher.getDisplayMatrix().getValues(values);

        // Reloads the photo row by id so only the matrix is changed on the stored copy.
        charm.setPhoto(App.db.getPhotoDao().getById(charm.getPhoto().getId()));
        charm.getPhoto().setMatrixFloat(values);
        App.db.getPhotoDao().save(charm.getPhoto());
    }

    public byte[] getCharmImage() throws IOException {
        // Captures the view as currently drawn, so controls hidden beforehand do not appear in the
        // JPEG, written at quality 95.
        setDrawingCacheEnabled(true);
        Bitmap b = getDrawingCache();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, bos);
        bos.flush();

        return bos.toByteArray();
    }

    public void enchant(final Activity activity, final OnEnchantListener listener) {
        // Controls are hidden and data saved before the capture so the thumbnail shows the charm
        // without handles.
        hideAllControlsOnFormulas();
        saveAllFormulas();

        try {
            byte[] bytes = getCharmImage();

            Ahoy.resources.store(ResourceDescriptor.withLocal(charm.getPhoto().getThumbBitmapName()), bytes);

            App.db.getPhotoDao().save(charm.getPhoto());

            charm.setEnchanted(true);

            App.db.getCharmDao().save(charm);
        } catch (IOException e) {
            // On failure the charm is not marked enchanted, nothing animates and the listener is
            // not called.
            App.handle(e);
            return;
        }

        Ahoy.jobs.run(new Runnable() {
            @Override
            public void run() {
                mediaPlayer = MediaPlayer.create(getContext(), R.raw.enchant);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The player frees itself once the sound finishes.
                        mp.release();
                    }
                });
                mediaPlayer.start();

                // Up to 100 star particles with a 1000 ms lifetime, emitted at 100 per second for
                // 6000 ms from this view.
                ParticleSystem ps = new ParticleSystem(activity, 100, R.drawable.star_animated, 1000);
                ps.setScaleRange(0.7f, 1.3f);
                ps.setSpeedModuleAndAngleRange(0.002f, 0.005f, 0, 360);
                ps.setRotationSpeedRange(0, 100);
                ps.setAccelerationModuleAndAndAngleRange(0.00002f, 0.00005f, 0, 360);
                ps.setFadeOut(500, new AccelerateInterpolator());
                ps.emit(CharmViewGroup.this, 100, 6000, true);

                long lastFormulaDuration = 0;
                for (FormulaImage formulaImage : formulas) {
                    FormulaStarView formulaStar = new FormulaStarView(activity);
                    // One star per formula travels that formula's bezel path.
                    formulaStar.setPath(new PathMeasure(formulaImage.getBezelPath(), false));
                    addView(formulaStar);
                    // Overwritten on each pass, so only the last formula's value sets the delay.
                    // For example, a start() of 2,500,000,000 gives 2500, and no formulas give 0.
                    lastFormulaDuration = formulaStar.start() / 1000000;
                }

                Ahoy.jobs.run(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the delay taken from the last formula's star.
                        listener.onEnchant(charm);
                    }
                }, true, lastFormulaDuration);
            }
        }, true, 100);
    }

    private MediaPlayer mediaPlayer;

    public Point getSize() {
        return size;
    }

    public void setSize(Point size) {
        this.size = size;
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return false;
        }
    };

    private FormulaImage.FormulaImageListener formulaImageListener = new FormulaImage.FormulaImageListener() {
        @Override
        public void onTap(FormulaImage formulaImage) {
            // The tapped formula moves to the top of the drawing order, takes the controls and
            // shows its pad in the selector.
            bringChildToFront(formulaImage);
            for (FormulaImage formula : formulas) {
                if (formula != formulaImage) {
                    formula.setParameters(false, false, false, false);
                }
            }
            formulaImage.setParameters(false, formulas.size() > 1, true, false);
            padSelector.setPad(formulaImage.getPad());
        }

        @Override
        public void onMove(FormulaImage formulaImage) {
            for (FormulaImage formula : formulas) {
                if (formula != formulaImage) {
                    formula.setParameters(false, false, false, false);
                }
            }
            formulaImage.setParameters(false, formulas.size() > 1, true, false);
        }

        @Override
        public void onScale(FormulaImage formulaImage) {
            for (FormulaImage formula : formulas) {
                if (formula != formulaImage) {
                    formula.setParameters(false, false, false, false);
                }
            }
            formulaImage.setParameters(false, formulas.size() > 1, true, false);
        }

        @Override
        public void onRotate(FormulaImage formulaImage) {
            for (FormulaImage formula : formulas) {
                if (formula != formulaImage) {
                    formula.setParameters(false, false, false, false);
                }
            }
            formulaImage.setParameters(false, formulas.size() > 1, true, false);
        }

        @Override
        public void onClose(FormulaImage formulaImage) {
            // Also deletes the formula from the charm and the database. The last remaining formula
            // then takes the selector and shows its close control only if others remain.
            removeFormula(formulaImage.getFormula());
            if (!formulas.isEmpty()) {
                FormulaImage formula = formulas.get(formulas.size() - 1);
                formula.setShowClose(formulas.size() > 1);
                padSelector.setPad(formula.getPad());
            }
        }

        @Override
        public void onPadChange(FormulaImage formulaImage, Integer pad) {
        }
    };

    public interface OnPhotoSetListener {
        void onPhotoLoaded();
    }

    public interface OnEnchantListener {
        void onEnchant(Charm charm);
    }
}
