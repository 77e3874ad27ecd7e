package ahoy.modules.jobs;

import ahoy.Ahoy;
import ahoy.modules.AhoyConfig;
import ahoy.modules.tasks.Listener;
import ahoy.modules.tasks.Res;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * start() must be called before any run call, because the executors and the handler are null until
 * then.
 */
public class JobsModule implements Jobs {

    /** Thread pool for all the heavy job to be done.
     *
     */
    private ExecutorService background;

    /** Internal background threads, like joining futures.
     *
     */
    private ExecutorService internalBackground;

    /** Handler for main screen tasks.
     *
     */
    private Handler main;

    /** Priority for the jobs.
     *
     */
    private int priority;



    @Override
    public void run(Runnable task, boolean onScreen) {
        if (onScreen) {
            // On the main thread the task runs inline and finishes before run returns. From any
            // other thread it is only queued.
            if (Looper.myLooper() == Looper.getMainLooper())
                task.run();
            else
                main.post(task);
        } else {
            background.submit(task);
        }
    }

    @Override
    public void run(final Runnable task, boolean onScreen, long delay) {
        if (onScreen) {
            main.postDelayed(task, delay);
        } else {
            // The delay is timed on the main handler and the task is submitted afterwards, so
            // waiting never occupies a pool thread.
            main.postDelayed(new Runnable() {
            @Override
            public void run() {
                background.submit(task);
            }
        }, delay);
        }
    }

    @Override
    public <T> Future<T> run(Job<T> job) {
        // Main-thread jobs skip the priority wrapper and keep the main thread's priority.
        if (job.requiresMainThread()) {
            return mainFuture(job);
        } else
            return background.submit(wrapWithPriority(priority, job));
    }

    /** Wraps any job with a priority wrapper. We use yield so that what we do should not affect other tasks we currently run.
     *
     * @param priority
     * @param job
     */
    private <T> Job<T> wrapWithPriority(final int priority, final Job<T> job)  {
        // The wrapper copies the wrapped job's requiresMainThread() flag.
        return new AbstractJob<T>(job.requiresMainThread()) {
            @Override
            public T perform() {
                Thread t = Thread.currentThread();
                int oldPriority = t.getPriority();
                t.setPriority(priority);
                Thread.yield();
                T result = job.perform();
                t.setPriority(oldPriority);
                return result;
            }
        };
    }

    @Override
    public <T> Future<T> transform(Transform<T> job) {
        return run(job);
    }

    @Override
    public <T, R> Future<R> translate(final Translate<T, R> task) {
        // Translate<T,R> is a Job<R>, so it is routed like any other job.
        return run(task);
    }


    @Override
    public <T> void on(final Future<T> future, final Listener<T> listener) {
        // The wait occupies one background pool thread until the future completes. The listener is
        // called on that thread, and gets a null result when get() fails.
        run(new AbstractJob<T>(false) {
            @Override
            public T perform() {
                T ret = null;
                try {
                    ret=future.get();
                } catch (Throwable t) {
                    Ahoy.logs.e("Ahoy:Jobs", "Exception while waiting for future to come: %s", t);
                }
                listener.done(new Res<T>(ret));
                return null;
            }
        });
    }

    @Override
    public void start(AhoyConfig config) {
        background = Executors.newFixedThreadPool(config.jobsThreadPoolSize);
        // A single thread, so futures of main-thread jobs are resolved one at a time.
        internalBackground = Executors.newSingleThreadExecutor();
        main = new Handler(Looper.getMainLooper());
        priority = config.jobsPriority;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {
        // start() makes new pools.
        background.shutdown();
        internalBackground.shutdown();
    }

    /** Executes the job on the main thread, while the returned future waits for it on an internal background thread.
     *
     * @param job
     */
    private <T> Future<T> mainFuture(final Job<T> job) {
        // The returned future completes only after the main thread has run the job.
        return internalBackground.submit(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // A job that waits on a future gets it resolved here first, so its get() on the
                // main thread returns at once; a failure shows again there.
                Future<?> pending = job instanceof FutureTransformJob ? ((FutureTransformJob<?>) job).future
                        : job instanceof FutureTranslateJob ? ((FutureTranslateJob<?, ?>) job).future : null;
                if (pending != null) {
                    try {
                        pending.get();
                    } catch (Throwable ignore) {
                    }
                }
                final CountDownLatch latch = new CountDownLatch(1);
                final List<T> results = new ArrayList<T>();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The latch is counted down on both paths, so await is released even
                            // when the job throws. A failed job is logged and yields null.
                            results.add(job.call());
                            latch.countDown();
                        } catch (Throwable e) {
                            Ahoy.logs.e("Ahoy:Jobs", "Exception in a job on the main thread: %s", e);
                            results.add(null);
                            latch.countDown();
                        }
                    }
                });
                try {
                    Log.d("Jobs", "Wating for main task to complete on main? " + (Looper.getMainLooper() == Looper.myLooper()));
                    latch.await();
                } catch (Throwable t) {
                    Ahoy.logs.e("Ahoy:Jobs", "Exception while waiting for job to be finished on main thread: %s", t);
                }
                // Once the latch opens, the list holds exactly one entry: the result or null.
                return results.get(0);
            }
        });

    }

}
