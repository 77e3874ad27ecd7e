package ahoy.modules.jobs;

import ahoy.Ahoy;

import java.util.concurrent.Future;

/** Translate that involves future as it's main object to work on. Even though you could simply use a future transform
 * job for this, it is more efficient way when you are actually translating the result to something completely
 * different.
 *
 */
public abstract class FutureTranslateJob<T,R> extends AbstractJob<R> implements Translate<T,R> {

    protected Future<T> future;

    public FutureTranslateJob(boolean requiresMain, Future<T> future) {
        super(requiresMain);
        this.future = future;
    }

    /**
     * Blocks the calling thread until the future completes. A null future, or any failure in get()
     * or translate(), yields null. The input is never returned as a fallback, because T and R
     * differ.
     */
    @Override
    public R perform() {
        if (future != null)
            try {
                T val = future.get();
                return translate(val);
            } catch (Throwable t) {
                Ahoy.logs.e("Ahoy:Jobs:FutureTranslateJob", "Exception while translating: %s", t);
            }
        return null;
    }
}
