/*
 * Fans a task's events out to two groups of listeners. Listeners in main are invoked through a
 * Handler on the Looper of the thread that built the callback, and those in background are called
 * directly on whichever thread reports the event. Each event method posts one Runnable that walks
 * the main list, then at once walks the background list. Background listeners can therefore run
 * before, or alongside, the main ones for the same event. Null listeners are dropped when added.
 */
package ahoy.modules.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A listener that can call multiple other listeners. Those added with {@link #addMain(Listener)} will be called
 * on the thread that created this callback, while those added with {@link #addBackground(Listener)} will be called
 * directly on the thread that reports the event.
 */
public class Callback<T> implements Listener<T> {

    protected final List<Listener<T>> main;
    protected final List<Listener<T>> background;
    protected final Handler currentThreadRunner;

    public Callback(Listener<T> main) {
        this.main = new ArrayList<Listener<T>>();
        this.background = new ArrayList<Listener<T>>();
        // Binds delivery to the constructing thread's Looper, so the callback must be built on a
        // thread that has one, such as the UI thread.
        this.currentThreadRunner = new Handler(Looper.myLooper());
        // A null main listener is skipped by addMain, leaving the main list empty.
        this.addMain(main);
    }

    public void addMain(Listener<T> listener) {
        if (listener != null) this.main.add(listener);
    }

    public void addBackground(Listener<T> listener) {
        if (listener != null) this.background.add(listener);
    }

    @Override
    public void started() {
        // The main group sees the event only when the Looper processes this post, later than the
        // synchronous background loop below.
        this.currentThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                for (Listener<T> listener : main) {
                    listener.started();
                }
            }
        });
        for (Listener<T> listener : background) listener.started();
    }

    @Override
    public void progress(final float part) {
        this.currentThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                for (Listener<T> listener : main) {
                    listener.progress(part);
                }
            }
        });
        for (Listener<T> listener : background) listener.progress(part);
    }

    @Override
    public void done(final Res<T> result) {
        this.currentThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                for (Listener<T> listener : main) {
                    listener.done(result);
                }
            }
        });
        for (Listener<T> listener : background) listener.done(result);
    }
}
