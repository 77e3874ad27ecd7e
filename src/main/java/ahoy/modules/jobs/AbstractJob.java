package ahoy.modules.jobs;

/** Abstract implementation of the job interface that can be used to create job tasks.
 *
 */
public abstract class AbstractJob<T> implements Job<T> {

    private boolean requiresMainThread;

    public AbstractJob(boolean requiresMain) {
        requiresMainThread = requiresMain;
    }

    @Override
    public boolean requiresMainThread() {
        return requiresMainThread;
    }

    @Override
    public abstract T perform();

    /**
     * Delegates to perform(), so any job can be handed to an ExecutorService as a Callable.
     */
    @Override
    public T call() {
         return perform();
    }

}
