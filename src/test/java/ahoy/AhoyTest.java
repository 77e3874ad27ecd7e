/*
 * Checks the Ahoy library's resource loading, job running, disk cache, memory store, task
 * deduplication and result codes under Robolectric. The load tests share the static Ahoy.resources
 * and Ahoy.jobs modules and load files under Photo.SERVER_URL, so cached files and memory entries
 * carry from one step to the next within a test. Listeners put asynchronous outcomes into atomic
 * references or latches, and the test waits for them with TestApp.waitFor. The cache, memory and
 * tasking tests build their own instances with small limits, so eviction can be traced by byte
 * counts.
 */
package ahoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ahoy.modules.AhoyConfig;
import ahoy.modules.jobs.AbstractJob;
import ahoy.modules.jobs.FutureTransformJob;
import ahoy.modules.resources.BitmapTransform;
import ahoy.modules.resources.ResourceDescriptor;
import ahoy.modules.resources.ResourcesModule;
import ahoy.modules.resources.cache.Cache;
import ahoy.modules.resources.memory.Memory;
import ahoy.modules.tasks.Cancelled;
import ahoy.modules.tasks.DataRes;
import ahoy.modules.tasks.Listener;
import ahoy.modules.tasks.Res;
import ahoy.modules.tasks.Task;
import ahoy.modules.tasks.TaskingModule;
import ahoy.modules.transport.AbstractListener;
import ahoy.utils.Drawables;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.TestApp;
import ru.evtevo.magicrunes.models.Photo;

@RunWith(RobolectricTestRunner.class)
public class AhoyTest {

    /**
     * Calling layout directly gives the view bounds of size by size pixels without attaching it to
     * a window; with 32, the CROP load below is expected to yield a bitmap exactly 32 wide.
     */
    private static ImageView laidOut(int size) {
        ImageView view = new ImageView(App.getInstance());
        view.layout(0, 0, size, size);
        return view;
    }

    @Test
    public void loadsIntoAViewOverHttpThenFromCacheAndMemory() throws Exception {
        // The pending-transform list is private, so it is read by reflection. Later waits on its
        // emptiness show that every view load, including failed and listener-less ones, removes
        // its transform. Renaming that field breaks this test at runtime, not at compile time.
        java.lang.reflect.Field queued = ResourcesModule.class.getDeclaredField("transformsInQueue");
        queued.setAccessible(true);
        final List<?> queue = (List<?>) queued.get(Ahoy.resources);
        // The same descriptor is reused for the cache, memory and load checks below, so each of
        // them must resolve to the entry this download fills.
        ResourceDescriptor url = ResourceDescriptor.withUrl(Photo.SERVER_URL + "/wallpapers/w1.png").setTag("thumb");
        final ImageView first = laidOut(32);
        final ProgressBar progress = new ProgressBar(App.getInstance());
        final AtomicReference<Res<DataRes.ByteArray>> loaded = new AtomicReference<>();
        // The progress bar handed to hideWhenDone must stay visible while the download runs and
        // become INVISIBLE once the image is shown, as the next assertion and the wait check.
        Ahoy.resources.loadInto(url, first, new BitmapTransform(first).scale(BitmapTransform.Scale.CROP).hideWhenDone(progress), new AbstractListener<DataRes.ByteArray>() {
            @Override
            public void done(Res<DataRes.ByteArray> result) {
                loaded.set(result);
            }
        });
        // the same image into a second view before its download ends, and then another image into that view
        final ImageView twin = laidOut(32);
        Ahoy.resources.loadInto(url, twin);
        // The later request for the twin must win: the twin must end with the second image's
        // pixel, even though the first image was also requested for it while the first view's
        // download of that image was still running.
        Ahoy.resources.loadInto(ResourceDescriptor.withUrl(Photo.SERVER_URL + "/wallpapers/w2.png"), twin);
        // Checked right after the calls return, while the downloads can still be pending.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // All four conditions are awaited together because the listener, the two views and the
        // hidden bar can finish in any order.
        TestApp.waitFor(() -> loaded.get() != null && first.getDrawable() != null && twin.getDrawable() != null && progress.getVisibility() == View.INVISIBLE);
        Bitmap shown = ((BitmapDrawable) first.getDrawable()).getBitmap();
        assertEquals(32, shown.getWidth());
        // Pixel values are compared exactly, so any change to decoding or scaling that alters a
        // colour fails these checks.
        assertEquals(0xFF66BB6A, shown.getPixel(5, 5));
        assertEquals(0xFF1B5E20, ((BitmapDrawable) twin.getDrawable()).getBitmap().getPixel(5, 5));
        // After a network load, the bytes must be on disk for this descriptor.
        assertTrue(Ahoy.resources.isCached(url));

        ImageView second = laidOut(32);
        // No wait comes before the next assertion, so a descriptor already in memory must put its
        // drawable into the view before loadInto returns.
        Ahoy.resources.loadInto(url, second);
        assertNotNull(second.getDrawable());
        final AtomicReference<Res<DataRes.ByteArray>> fromMemory = new AtomicReference<>();
        Ahoy.resources.load(url, new AbstractListener<DataRes.ByteArray>() {
            @Override
            public void done(Res<DataRes.ByteArray> result) {
                fromMemory.set(result);
            }
        });
        // A plain load still answers through its listener, so it is awaited even though the bytes
        // are already in memory.
        TestApp.waitFor(() -> fromMemory.get() != null);
        // The bytes served for this tagged descriptor must decode to a bitmap 32 wide, the width
        // the CROP load produced.
        assertEquals(32, Drawables.decode(((DataRes) fromMemory.get()).getData()).getWidth());

        // a memory hit into a view whose older load is still downloading keeps the view
        final ImageView third = laidOut(32);
        final AtomicReference<Res<DataRes.ByteArray>> older = new AtomicReference<>();
        Ahoy.resources.loadInto(ResourceDescriptor.withUrl(Photo.SERVER_URL + "/wallpapers/w3.png"), third, new AbstractListener<DataRes.ByteArray>() {
            @Override
            public void done(Res<DataRes.ByteArray> result) {
                older.set(result);
            }
        });
        // The memory hit for the first image comes after the slower download of the third. Waiting
        // until that download has reported and the transform list is empty gives the late result
        // its chance to land, and the view must still show the first image's pixel.
        Ahoy.resources.loadInto(url, third);
        TestApp.waitFor(() -> older.get() != null && queue.isEmpty());
        assertEquals(0xFF66BB6A, ((BitmapDrawable) third.getDrawable()).getBitmap().getPixel(5, 5));

        final AtomicReference<Res<DataRes.ByteArray>> failed = new AtomicReference<>();
        // A path the server does not have yields an error result whose message includes the HTTP
        // status 404.
        Ahoy.resources.load(ResourceDescriptor.withUrl(Photo.SERVER_URL + "/missing.png"), new AbstractListener<DataRes.ByteArray>() {
            @Override
            public void done(Res<DataRes.ByteArray> result) {
                failed.set(result);
            }
        });
        TestApp.waitFor(() -> failed.get() != null);
        assertTrue(failed.get().isError());
        assertTrue(failed.get().getError().message.contains("404"));
        // loads without a listener, and failed ones, leave no transform behind
        Ahoy.resources.loadInto(ResourceDescriptor.withUrl(Photo.SERVER_URL + "/missing.png"), laidOut(32));
        // This wait only returns if the failed, listener-less load also dropped its transform.
        TestApp.waitFor(queue::isEmpty);
    }

    @Test
    public void storedBytesLoadBackAndJobsRunWhereAsked() throws Exception {
        final ResourceDescriptor local = ResourceDescriptor.withLocal("12_thumb");
        final byte[] bytes = {1, 2, 3, 4};
        // store writes asynchronously, so the test waits for isCached before reading the bytes
        // back.
        Ahoy.resources.store(local, bytes);
        TestApp.waitFor(() -> Ahoy.resources.isCached(local));
        final AtomicReference<byte[]> loaded = new AtomicReference<>();
        Ahoy.resources.load(local, new AbstractListener<DataRes.ByteArray>() {
            @Override
            public void done(Res<DataRes.ByteArray> result) {
                loaded.set(result.getResult().data);
            }
        });
        TestApp.waitFor(() -> loaded.get() != null);
        // The four bytes must come back unchanged, so a local descriptor is stored and returned
        // raw.
        assertArrayEquals(bytes, loaded.get());

        final List<Boolean> onMain = new ArrayList<>();
        // The second argument picks the thread: true runs the job on the main looper. Its result
        // is asserted only at the end, after later waits, since the job need not have run when run
        // returns.
        Ahoy.jobs.run(() -> onMain.add(Looper.myLooper() == Looper.getMainLooper()), true);
        final CountDownLatch background = new CountDownLatch(1);
        Ahoy.jobs.run(() -> {
            // The latch is counted down only off the main looper, so the five-second await fails
            // if a job asked for the background runs on the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) background.countDown();
        }, false);
        assertTrue(background.await(5, TimeUnit.SECONDS));
        // a main-thread job on a future that is still running does not hold the main thread
        final CountDownLatch release = new CountDownLatch(1);
        Future<Integer> slow = Ahoy.jobs.run(new AbstractJob<Integer>(false) {
            @Override
            public Integer perform() {
                try {
                    // Returns 20 once released, or -1 if three seconds pass or the wait is
                    // interrupted.
                    return release.await(3, TimeUnit.SECONDS) ? 20 : -1;
                } catch (InterruptedException e) {
                    return -1;
                }
            }
        });
        // Runs transform on the main thread with the slow job's value, so 20 gives 40.
        Future<Integer> doubled = Ahoy.jobs.run(new FutureTransformJob<Integer>(true, slow) {
            @Override
            public Integer transform(Integer value) {
                return value * 2;
            }
        });
        Thread.sleep(200);
        // The main looper is drained while the slow job is still blocked. If a main-thread job
        // waited on its future here, idle would not return until the slow job timed out after
        // three seconds and returned -1, and the result would be -2 instead of 40.
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        TestApp.waitFor(doubled::isDone);
        assertEquals(Integer.valueOf(40), doubled.get());

        Future<Integer> answer = Ahoy.jobs.run(new AbstractJob<Integer>(false) {
            @Override
            public Integer perform() {
                return 42;
            }
        });
        final AtomicReference<Integer> delivered = new AtomicReference<>();
        // on hands a finished future's value to a listener; here that is 42 from a background job.
        Ahoy.jobs.on(answer, new AbstractListener<Integer>() {
            @Override
            public void done(Res<Integer> result) {
                delivered.set(result.getResult());
            }
        });
        TestApp.waitFor(() -> delivered.get() != null);
        assertEquals(Integer.valueOf(42), delivered.get());
        // Exactly one entry shows the main-thread job ran once, and its value shows it ran on the
        // main looper.
        assertEquals(1, onMain.size());
        assertTrue(onMain.get(0));
    }

    @Test
    public void descriptorNamesAndTags() {
        ResourceDescriptor a = ResourceDescriptor.withId("a");
        // Cache file names are a hex string followed by .res, pinned here for the id a.
        assertEquals("0cc175b9c0f1b6a831c399e269772661.res", a.cacheFileName());
        // A tag goes before the extension after a hyphen, so tag v2 turns name.res into
        // name-v2.res.
        assertEquals("0cc175b9c0f1b6a831c399e269772661-v2.res", ResourceDescriptor.withId("a").setTag("v2").cacheFileNameWithTag());
        // A local descriptor with no tag and the same key maps to the same file name as an id
        // descriptor, so the two share one cache entry.
        assertEquals(a.cacheFileName(), ResourceDescriptor.withLocal("a").cacheFileNameWithTag());
        // Only a url descriptor counts as external; a local one does not.
        assertTrue(ResourceDescriptor.withUrl("http://h/x").isExternalResource());
        assertFalse(ResourceDescriptor.withLocal("x").isExternalResource());
    }

    @Test
    public void cacheEvictsTheOldestPastItsSize() {
        // Limit 10 with two 6-byte entries: 12 exceeds it, and dropping the older one leaves 6,
        // which fits.
        Cache cache = new Cache(descriptor -> true, 10);
        ResourceDescriptor older = ResourceDescriptor.withLocal("older");
        ResourceDescriptor newer = ResourceDescriptor.withLocal("newer");
        assertTrue(cache.put(older, new byte[6]));
        assertTrue(cache.put(newer, new byte[6]));
        // Backdating the older file's modification time to 1000 ms makes it the oldest by that
        // time, which eviction is expected to pick.
        new File(App.getInstance().getDir(Cache.CACHE_DIRECTORY, 0), older.cacheFileName()).setLastModified(1000);
        // a cache checks its space at most every 30 s, and first on its first use
        cache = new Cache(descriptor -> true, 10);
        // The new instance's first use runs the space check, which must remove the older file
        // before the lookups below.
        assertNotNull(cache.get(newer));
        assertFalse(cache.has(older));
        assertNull(cache.get(older));
        assertTrue(cache.has(newer));
        // A filter that rejects every descriptor makes put refuse and return false.
        assertFalse(new Cache(descriptor -> false, 10).put(older, new byte[1]));
    }

    @Test
    public void memoryKeepsTheRecentlyUsedWithinItsLimit() {
        // Limit 10, with entries of 4 bytes.
        Memory memory = new Memory(descriptor -> true, 10);
        ResourceDescriptor a = ResourceDescriptor.withLocal("a");
        ResourceDescriptor b = ResourceDescriptor.withLocal("b");
        ResourceDescriptor c = ResourceDescriptor.withLocal("c");
        memory.put(a, new byte[4]);
        memory.put(b, new byte[4]);
        // Reading a marks it as recently used, so when c brings the total to 12, b is the one
        // evicted, leaving 8.
        memory.get(a);
        memory.put(c, new byte[4]);
        assertTrue(memory.has(a));
        assertFalse(memory.has(b));
        // b at 2 bytes brings the total to exactly 10, which fits, so all three stay.
        memory.put(b, new byte[2]);
        assertTrue(memory.has(a) && memory.has(b) && memory.has(c));

        // replacing or forgetting an entry gives back its length; forgetting an absent one does nothing
        memory = new Memory(descriptor -> true, 10);
        memory.put(a, new byte[4]);
        // Storing a again replaces it and gives back its old length, so the total stays 4 rather
        // than 8; otherwise adding b would reach 12 and evict.
        memory.put(a, new byte[4]);
        // Forgetting c, which is absent, must not change the total.
        memory.forget(c);
        memory.put(b, new byte[4]);
        assertTrue(memory.has(a) && memory.has(b));
        memory.forget(b);
        // After b is forgotten the total falls back to 4, so c fits beside a at 8.
        memory.put(c, new byte[4]);
        assertTrue(memory.has(a) && memory.has(c));
    }

    @Test
    public void aDuplicateTaskAttachesItsListenerInsteadOfRunningTwice() throws Exception {
        // The module is started in its instance initializer, and go exposes the protected run with
        // a fixed false third argument.
        TaskingModule module = new TaskingModule() {
            {
                start(new AhoyConfig("http://localhost"));
            }

            boolean go(Task<Res<String>> task, Listener<String> listener) {
                return run(task, listener, false);
            }
        };
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicInteger performed = new AtomicInteger();
        // Every Slow returns the same identity, so two instances count as one task; perform blocks
        // until release or five seconds.
        class Slow extends Task<Res<String>> {
            @Override
            public Res<String> perform(Progress progress) {
                performed.incrementAndGet();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return new Res<String>(Res.CANCELLED);
                }
                return new Res<String>("done");
            }

            @Override
            public String identity() {
                return "same";
            }
        }
        final List<String> results = new ArrayList<>();
        final CountDownLatch both = new CountDownLatch(2);
        AbstractListener<String> listener = new AbstractListener<String>() {
            @Override
            public void done(Res<String> result) {
                results.add(result.getResult());
                both.countDown();
            }
        };
        // go is declared only on the anonymous subclass, so it can't be called through the
        // TaskingModule type and is reached by reflection.
        java.lang.reflect.Method go = module.getClass().getDeclaredMethod("go", Task.class, Listener.class);
        go.setAccessible(true);
        // The first run starts the task and returns true; the duplicate returns false and only
        // attaches its listener.
        assertTrue((Boolean) go.invoke(module, new Slow(), listener));
        assertFalse((Boolean) go.invoke(module, new Slow(), new AbstractListener<String>() {
            @Override
            public void done(Res<String> result) {
                results.add(result.getResult());
                both.countDown();
            }
        }));
        release.countDown();
        assertTrue(both.await(5, TimeUnit.SECONDS));
        // perform ran once, while both listeners received the result.
        assertEquals(1, performed.get());
        assertEquals(2, results.size());

        // a task that throws reports an error and frees its identity
        final AtomicReference<Res<String>> failed = new AtomicReference<>();
        // A Slow whose perform throws still uses the same identity; it must report an error to its
        // listener.
        assertTrue((Boolean) go.invoke(module, new Slow() {
            @Override
            public Res<String> perform(Progress progress) {
                throw new IllegalStateException("broken");
            }
        }, new AbstractListener<String>() {
            @Override
            public void done(Res<String> result) {
                failed.set(result);
            }
        }));
        TestApp.waitFor(() -> failed.get() != null);
        assertTrue(failed.get().isError());
        // true here shows that the failed task freed the identity, so a new task with it starts
        // again.
        assertTrue((Boolean) go.invoke(module, new Slow(), listener));
    }

    @Test
    public void resultCodes() {
        assertTrue(new Res<String>("x").isOk());
        Res<?> error = Res.error(Res.Error.TYPE_NETWORK, "down");
        assertTrue(error.isError());
        assertNull(error.getResult());
        assertTrue(new Cancelled().isCancelled());
        // A code that is none of ok, error or cancelled answers false to all three checks, and its
        // toString reads ERROR null.
        Res<String> other = new Res<String>(5);
        assertFalse(other.isOk() || other.isError() || other.isCancelled());
        assertEquals("ERROR null", other.toString());
    }
}
