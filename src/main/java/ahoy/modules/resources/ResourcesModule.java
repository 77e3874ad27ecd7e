/*
 * Loads resources through three tiers: an in-memory bitmap store, a tagged disk cache and an HTTP
 * download. For images it delivers the result into an ImageView through a BitmapTransform. start
 * must run first, since it creates the cache, the memory store and the queue that the loading
 * methods use. transformsInQueue holds the transforms of pending cache and download loads, guarded
 * by synchronizing on the list. A successful download that yields a bitmap stores the final,
 * scaled bitmap in memory and as PNG in the tagged cache, so later loads of that resource hit
 * those tiers.
 */
package ahoy.modules.resources;

import ahoy.Ahoy;
import ahoy.AhoyImpl;
import ahoy.modules.AhoyConfig;
import ahoy.modules.jobs.AbstractJob;
import ahoy.modules.resources.cache.Cache;
import ahoy.modules.resources.memory.Memory;
import ahoy.modules.resources.memory.MemoryRes;
import ahoy.modules.tasks.Callback;
import ahoy.modules.tasks.DataRes;
import ahoy.modules.tasks.Listener;
import ahoy.modules.tasks.Res;
import ahoy.modules.tasks.Task;
import ahoy.modules.tasks.TaskingModule;
import ahoy.modules.transport.AbstractListener;
import ahoy.utils.Drawables;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class ResourcesModule extends TaskingModule implements Resources {
    private static final String MODULE = "Ahoy:Resources";

    private Cache cache;
    private Memory memory;
    /**
     * Entries are added by queue and removed when a cache or download load finishes; every access
     * synchronizes on the list itself.
     */
    private List<BitmapTransform> transformsInQueue;

    @Override
    public void load(final ResourceDescriptor resource, Listener<DataRes.ByteArray> listener) {
        // A byte load with no view checks memory before the tagged disk cache, and a miss in both
        // hands off to HTTP with the wrapped listener. Memory and cache hits reach wrapper.done on
        // the calling thread.
        Ahoy.logs.d(MODULE, "Loading resource %s", resource.toString());

        final Callback<DataRes.ByteArray> wrapper = new Callback<DataRes.ByteArray>(listener);

        if (memory.has(resource)) {
            Ahoy.logs.d(MODULE, "Done loading resource %s from memory", resource.toString());

            // from memory
            wrapper.done(new MemoryRes(memory.get(resource)));
        } else if (cache.hasTagged(resource)) {
            Ahoy.logs.d(MODULE, "Done loading resource %s from cache", resource.toString());

            // from disk cache
            wrapper.done(new DataRes(new DataRes.ByteArray(cache.getTagged(resource))));
        } else {
            ((AhoyImpl) Ahoy.instance).http().loadResource(resource, cache, wrapper);
        }
    }

    @Override
    public void loadInto(ResourceDescriptor resource, ImageView view) {
        // The default transform center-crops and has no placeholder, animation or progress view.
        loadInto(resource, view, new BitmapTransform(view).scale(BitmapTransform.Scale.CROP), null);
    }

    @Override
    public void loadInto(ResourceDescriptor resource, ImageView view, BitmapTransform transform) {
        loadInto(resource, view, transform, null);
    }

    @Override
    public void loadInto(ResourceDescriptor resource, ImageView view, Listener<DataRes.ByteArray> listener) {
        // Same default transform as the two-argument form.
        loadInto(resource, view, new BitmapTransform(view).scale(BitmapTransform.Scale.CROP), listener);
    }

    @Override
    public void loadInto(final ResourceDescriptor resource, final ImageView view, final BitmapTransform transform, final Listener<DataRes.ByteArray> listener) {
        // The image goes to the view held by transform; the view argument is only passed on when
        // the cache path retries.
        Ahoy.logs.d(MODULE, "Loading image resource %s", resource.toString());

        // A memory hit applies the bitmap at once, with no placeholder, scaling or animation. The
        // listener is told synchronously. Older pending loads into the view are detached first, so
        // they cannot overwrite it later.
        if (memory.has(resource)) {
            Ahoy.logs.d(MODULE, "Done loading image resource %s from memory", resource.toString());

            detachOlderLoads(transform);

            // cached memory
            MemoryRes.Memorizable memorizable = memory.get(resource);
            transform.fromMemory(memorizable);

            if (listener != null) {
                listener.done(new MemoryRes(memorizable));
            }
        } else if (cache.hasTagged(resource)) {
            Ahoy.logs.d(MODULE, "Loading tagged resource %s from cache", resource.toString());

            // The placeholder is shown before the disk read starts as a task.
            transform.prepare();

            queue(transform);

            // The task identity is derived from the tagged cache file name, so two loads of the
            // same tagged resource give the same identity.
            run(new Task<Res<DataRes.ByteArray>>() {
                @Override
                public Res<DataRes.ByteArray> perform(Task.Progress progress) {
                    return new DataRes(cache.getTagged(resource));
                }

                @Override
                public String identity() {
                    return "cached-" + resource.cacheFileNameWithTag();
                }
            }, new AbstractListener<DataRes.ByteArray>() {
                @Override
                public void done(final Res<DataRes.ByteArray> result) {
                    DataRes.ByteArray array = result.getResult();

                    // A null array while the entry still exists is treated as an error. If the
                    // entry is gone by now, loadInto is called again and then takes the memory or
                    // HTTP path.
                    if (array == null) {
                        if (cache.hasTagged(resource)) {
                            throw new IllegalStateException("Could nog load tagged (null): " + resource.cacheFileNameWithTag());
                        }

                        // retry
                        loadInto(resource, view, transform, listener);
                    } else {
                        if (array.data != null) {
                            // The bytes are decoded here and applied in a foreground job without
                            // scaling or animation. Tagged entries written by the download path
                            // already hold the scaled bitmap.
                            final Bitmap bitmap = new MemoryRes.MemorizableByteArray(array.data).getBitmap();

                            Ahoy.jobs.run(new AbstractJob<Object>(true) {
                                @Override
                                public Object perform() {
                                    Ahoy.logs.d(MODULE, "Done loading tagged resource %s from cache", resource.toString());

                                    transform.fromFinalBitmap(bitmap);

                                    synchronized (transformsInQueue) {
                                        transformsInQueue.remove(transform);
                                    }

                                    if (listener != null) {
                                        listener.done(result);
                                    }

                                    return null;
                                }
                            });
                        } else {
                            throw new IllegalStateException("Could nog load tagged (null data)");
                        }
                    }
                }
            }, true);
        } else {
            // Listener callbacks are posted to the foreground so they may touch views. A load of
            // the same resource into another view joins the running download with its own
            // listener, so every view that asked gets the image.
            ((AhoyImpl) Ahoy.instance).http().loadResource(resource, cache, new Listener<DataRes.ByteArray>() {
                @Override
                public void started() {
                    if (listener != null) {
                        Ahoy.jobs.run(new Runnable() {
                            @Override
                            public void run() {
                                listener.started();
                            }
                        }, true);
                    }
                }

                @Override
                public void progress(final float part) {
                    if (listener != null) {
                        Ahoy.jobs.run(new Runnable() {
                            @Override
                            public void run() {
                                listener.progress(part);
                            }
                        }, true);
                    }
                }

                @Override
                public void done(final Res<DataRes.ByteArray> result) {
                    // The finished transform leaves the queue, with or without a listener, on
                    // either path.
                    final Runnable finish = new Runnable() {
                        @Override
                        public void run() {
                            synchronized (transformsInQueue) {
                                transformsInQueue.remove(transform);
                            }

                            if (listener != null) {
                                listener.done(result);
                            }
                        }
                    };

                    if (result.isOk()) {
                        // Wraps the already available result in a background job, because
                        // getFuture takes a Future as its input.
                        Future<DataRes.ByteArray> dummy = Ahoy.jobs.run(new AbstractJob<DataRes.ByteArray>(false) {
                            @Override
                            public DataRes.ByteArray perform() {
                                return result.getResult();
                            }
                        });

                        Ahoy.jobs.on(transform.getFuture(dummy), new AbstractListener<Bitmap>() {
                            @Override
                            public void done(Res<Bitmap> bitmapRes) {
                                // A load whose view was taken by a newer one ends with no bitmap.
                                if (bitmapRes.isOk() && bitmapRes.getResult() != null) {
                                    // Memory and the tagged cache receive the scaled bitmap, not
                                    // the downloaded bytes, encoded as PNG at quality 100, so
                                    // later hits can apply it without scaling again.
                                    memory.put(resource, bitmapRes.getResult());
                                    cache.putTagged(resource, Drawables.encode(bitmapRes.getResult(), Bitmap.CompressFormat.PNG, 100));
                                }

                                Ahoy.jobs.run(finish, true);
                            }
                        });
                    } else {
                        // On failure the view is left as prepare set it, with the placeholder and
                        // the progress view still showing.
                        Ahoy.jobs.run(finish, true);
                    }
                }
            }, false);

            // Shows the placeholder and, with a progress view, hides the image until the chain's
            // foreground step shows it again.
            transform.prepare();

            // As on the cache path, older loads into this view are detached and this one is queued
            // so that a newer load detaches it in turn.
            queue(transform);
        }
    }

    /**
     * Older pending loads into the views of this transform are detached, so they cannot overwrite
     * it later.
     */
    private void detachOlderLoads(BitmapTransform transform) {
        synchronized (transformsInQueue) {
            // Visits every queued transform, including those for other views; freeRefsFrom clears
            // only references to the same view objects.
            for (BitmapTransform prev: transformsInQueue) {
                prev.freeRefsFrom(transform);
            }
        }
    }

    /**
     * Detaches the older loads and queues this one under one lock, so a newer load detaches it in
     * turn.
     */
    private void queue(BitmapTransform transform) {
        synchronized (transformsInQueue) {
            // Java monitors are reentrant, so detachOlderLoads can take the same lock again inside
            // this block.
            detachOlderLoads(transform);
            transformsInQueue.add(transform);
        }
    }

    @Override
    public boolean isCached(ResourceDescriptor resource) {
        // Uses cache.has, not the hasTagged lookup that the load paths use.
        return cache.has(resource);
    }

    @Override
    public void store(final ResourceDescriptor resource, final byte[] bytes) {
        // The write runs as a job with false, the same flag the non-view jobs here use, so it can
        // still be pending when store returns.
        Ahoy.jobs.run(new Runnable() {
            @Override
            public void run() {
                cache.put(resource, bytes);
            }
        }, false);
    }

    @Override
    public void start(AhoyConfig config) {
        super.start(config);
        cache = new Cache(config.cachePicker, config.cacheSize);
        memory = new Memory(config.memoryPicker, config.memorySize);
        transformsInQueue = new ArrayList<BitmapTransform>();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void stop() {
    }
}
