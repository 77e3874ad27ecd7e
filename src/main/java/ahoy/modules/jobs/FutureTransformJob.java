package ahoy.modules.jobs;

import ahoy.Ahoy;

import java.util.concurrent.Future;

/** A transform job that takes the results from a future and modifies them.
 *
 */
public abstract class FutureTransformJob<T> extends AbstractJob<T> implements Transform<T> {

    protected Future<T> future;

    public FutureTransformJob(boolean requiresMain, Future<T> future) {
        super(requiresMain);
        this.future = future;
    }

    /**
     * Blocks the calling thread on future.get(); a main-thread job's future is resolved before it
     * runs. A null future yields null.
     */
    @Override
    public T perform() {
        if (future == null)
            return null;
        // if transform fails, the untransformed value is returned
        T val = null;
        // If get() fails, val stays null. If transform() throws, the fetched value is returned
        // untransformed. Errors are logged and never rethrown.
        try {
            val = future.get();
            val = transform(val);
        } catch (Throwable t) {
            Ahoy.logs.e("Ahoy:Jobs:FutureTransformJob", "Exception while transforming: %s", t);
        }
        return val;
    }

}
