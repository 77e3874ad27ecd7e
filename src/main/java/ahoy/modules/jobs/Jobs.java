package ahoy.modules.jobs;

import ahoy.modules.Module;
import ahoy.modules.tasks.Listener;

import java.util.concurrent.Future;

/**
 * Lifecycle module that schedules work on the main thread or in the background. Runnable overloads
 * return nothing. Job overloads return a Future, and the job's requiresMainThread() decides where
 * it runs. transform and translate are specialised forms of run(Job).
 */
public interface Jobs extends Module {

    /** Runs a generic task.
     *
     * @param runnable Runnable to be executed.
     * @param onScreen Determines whether the runnable has to run on main screen and synchronized with UI (true), or if it can
     *                 run in background (false).
     */
    public void run(Runnable runnable, boolean onScreen);

    /** Runs a generic task after specified delay.
     *
     * @param runnable Runnable to be executed.
     * @param onScreen Determines whether the runnable has to run on main screen and synchronized with UI (true), or if it can
     *                 run in background (false).
     * @param delay Delay for the task in milliseconds.
     */
    public void run(Runnable runnable, boolean onScreen, long delay);

    /** Runs the given job.
     *
     * @param job Job to run
     * @return Future for the job's result.
     */
    public <T> Future<T> run(Job<T> job);

    /** Transform the given data.
     *
     * @param job The transform to run.
     * @return Future for the transformed object.
     */
    public <T> Future<T> transform(Transform<T> job);

    /**
     * Translates the input to output. With respect to the Resource concept, the T is the stored type, while the R is the retrieved type.
     *
     * @return Future for the given calculation.
     */
    public <T, R> Future<R> translate(Translate<T, R> job);

    /** Ensures the given listener is notified when the given future task is complete.
     *
     * <code>
     * on (httpget, listener(new listener...
     * </code>
     *
     * @param future Future to wait for.
     * @param listener Listener to notify.
     * @param <T>
     */
    public <T> void on(Future<T> future, Listener<T> listener);

}
