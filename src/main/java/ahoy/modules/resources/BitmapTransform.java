/*
 * Puts one image into an ImageView, with an optional placeholder, scaling mode, entrance animation
 * and progress view that is swapped out when the image arrives. Callers set options through the
 * chaining setters. The resources module then calls prepare to show the placeholder, and then
 * either getFuture for bytes that still need decoding or fromFinalBitmap or fromMemory for a ready
 * bitmap. getFuture chains background jobs that decode and scale, then a foreground job that sets
 * the bitmap, swaps visibility and starts the animation. Views are held weakly, and freeRefsFrom
 * can clear them so an older transform stops writing to a view that a newer one targets.
 */
package ahoy.modules.resources;

import ahoy.Ahoy;
import ahoy.modules.jobs.FutureTransformJob;
import ahoy.modules.jobs.FutureTranslateJob;
import ahoy.modules.resources.memory.MemoryRes;
import ahoy.modules.tasks.DataRes;
import ahoy.utils.Drawables;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

public class BitmapTransform {
    private static final String MODULE = "Ahoy:Resources:BitmapTransform";
    /**
     * Duration in milliseconds, as taken by Animation.setDuration, used by the one-argument
     * animate.
     */
    private static final long ANIMATION_DEFAULT_DURATION = 300;

    /**
     * NO keeps the decoded bitmap as it is, while FIT and CROP resize it to the view's current
     * size; a null scale skips the scaling job entirely.
     */
    public enum Scale {
        NO,
        FIT,
        CROP
    };

    /**
     * Played only at the end of the getFuture chain; a null value plays nothing, and
     * fromFinalBitmap never animates.
     */
    public enum Animation {
        SCALE_UP,
        SCALE_DOWN,
        FADE_IN
    };

    /**
     * Weak references do not keep the views from being collected; freeRefsFrom may also clear
     * them, after which get returns null and the view steps skip the view.
     */
    private WeakReference<View> progressRef;
    private WeakReference<ImageView> imageRef;

    /**
     * When both placeholders are set, prepare uses this drawable and ignores loadingBitmap.
     */
    private Drawable loading;
    private Bitmap loadingBitmap;
    private Scale scale;
    private Animation animation;
    private long animationDuration;

    public BitmapTransform(ImageView view) {
        imageRef = new WeakReference<ImageView>(view);
    }

    public BitmapTransform loading(Drawable drawable) {
        loading = drawable;
        return this;
    }

    public BitmapTransform loading(Bitmap bitmap) {
        loadingBitmap = bitmap;
        return this;
    }

    public BitmapTransform scale(Scale method) {
        this.scale = method;
        return this;
    }

    public BitmapTransform animate(Animation animation) {
        return animate(animation, ANIMATION_DEFAULT_DURATION);
    }

    public BitmapTransform animate(Animation animation, long duration) {
        this.animation = animation;
        this.animationDuration = duration;
        return this;
    }

    public BitmapTransform hideWhenDone(View view) {
        progressRef = new WeakReference<View>(view);
        return this;
    }

    /**
     * Clears only a reference that points at the very same live view object as the other
     * transform's reference. The module calls this on each queued transform when a newer one
     * arrives, so the older load no longer reaches that view.
     */
    void freeRefsFrom(BitmapTransform other) {
        if (imageRef != null && other.imageRef != null) {
            if (other.imageRef.get() != null) {
                if (imageRef.get() == other.imageRef.get()) {
                    imageRef.clear();
                }
            }
        }

        if (progressRef != null && other.progressRef != null) {
            if (other.progressRef.get() != null) {
                if (progressRef.get() == other.progressRef.get()) {
                    progressRef.clear();
                }
            }
        }
    }

    /**
     * With no placeholder the image is cleared, so the view does not keep its previous picture
     * during the load. With a live progress view, the image is hidden and the progress shown until
     * fromFinalBitmap or the last step of getFuture reverses it.
     */
    void prepare() {
        ImageView view = imageRef.get();
        if (view != null) {
            if (loading != null) {
                view.setImageDrawable(loading);
            } else if (loadingBitmap != null) {
                view.setImageBitmap(loadingBitmap);
            } else {
                view.setImageDrawable(null);
            }

            if (progressRef != null) {
                View progress = progressRef.get();
                if (progress != null) {
                    view.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Each stage returns null when it cannot produce a bitmap, so a failed decode or a cleared
     * view ends the chain with a null result. The first job argument is false for the two work
     * stages and true for the last, which the code's own comment marks as the foreground one.
     */
    Future<Bitmap> getFuture(Future<DataRes.ByteArray> result) {
        Future<Bitmap> future;

        future = Ahoy.jobs.run(new FutureTranslateJob<DataRes.ByteArray, Bitmap>(false, result) {
            @Override
            public Bitmap translate(DataRes.ByteArray value) {
                return value != null && value.data != null ? Drawables.decode(value.data) : null;
            }
        });

        if (scale != null) {
            future = Ahoy.jobs.run(new FutureTransformJob<Bitmap>(false, future) {
                @Override
                public Bitmap transform(Bitmap value) {
                    if (value != null) {
                        ImageView view = imageRef.get();
                        if (view != null) {
                            // Uses the view's size when this job runs. A view not laid out yet
                            // reports 0, so for example a 200x0 view keeps the bitmap unscaled
                            // even with CROP.
                            if (scale == Scale.NO || view.getWidth() == 0 || view.getHeight() == 0) {
                                return value;
                            } else if (scale == Scale.CROP) {
                                return Drawables.scaleCenterCrop(value, view.getWidth(), view.getHeight());
                            } else if (scale == Scale.FIT) {
                                return Drawables.scaleFit(value, view.getWidth(), view.getHeight());
                            } else {
                                // Logs the unexpected mode and falls through to the null result
                                // below.
                                Ahoy.logs.wtf(MODULE, "How we ended up here? %s / %d / %d", scale, view.getWidth(), view.getHeight());
                            }
                        }
                    }

                    // fallback fail
                    return null;
                }
            });
        }

        // run in foreground
        return Ahoy.jobs.run(new FutureTransformJob<Bitmap>(true, future) {
            @Override
            public Bitmap transform(Bitmap value) {
                if (value != null) {
                    ImageView view = imageRef.get();
                    if (view != null) {
                        view.setImageBitmap(value);

                        // Without a progress view, visibility is left untouched. With one, the
                        // image is made visible first; if the progress view was collected, the
                        // early return skips hiding it and also skips the animation.
                        if (progressRef != null) {
                            view.setVisibility(View.VISIBLE);
                            View progress = progressRef.get();
                            if (progress == null) {
                                return value;
                            }
                            progress.setVisibility(View.INVISIBLE);
                        }

                        animate(view);

                        return value;
                    }
                }

                // fallback fail
                return null;
            }
        });
    }

    /**
     * Applies a ready bitmap without scaling or animation. Unlike getFuture, it also sets a null
     * bitmap, and it still hides the progress view when the image view is gone.
     */
    void fromFinalBitmap(final Bitmap bitmap) {
        ImageView view = imageRef.get();
        if (view != null) {
            view.setImageBitmap(bitmap);
        }


        if (progressRef != null) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }

            View progress = progressRef.get();
            if (progress != null) {
                progress.setVisibility(View.INVISIBLE);
            }
        }
    }

    void fromMemory(MemoryRes.Memorizable memorizable) {
        fromFinalBitmap(memorizable.getBitmap());
    }

    /**
     * True until the image reference has been cleared by freeRefsFrom or its view collected.
     */
    boolean stillNotFreed() {
        return imageRef.get() != null;
    }

    /**
     * SCALE_UP grows from zero to full size and SCALE_DOWN shrinks from 120% to full size, both
     * around the view's centre (0.5 relative to itself). FADE_IN goes from transparent to opaque.
     * Any other value, including null, starts nothing.
     */
    private void animate(ImageView view) {
        if (animation == Animation.SCALE_UP) {
            ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(animationDuration);
            view.startAnimation(animation);
        } else if (animation == Animation.SCALE_DOWN) {
            ScaleAnimation animation = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(animationDuration);
            view.startAnimation(animation);
        } else if (animation == Animation.FADE_IN) {
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(animationDuration);
            view.startAnimation(animation);
        }
    }
}
