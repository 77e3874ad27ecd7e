package ahoy.modules.tasks;

/**
 * A task specifies a unit of work to be run on a background thread
 * by a {@link ahoy.modules.tasks.TaskingModule}.
 * <p/>
 * Tasks with the same {@link #identity()} are considered equal, so only one
 * of them runs at a time.
 *
 * @param <T> The type of the result to be returned
 */
public abstract class Task<T extends Res> {

    private static final String MODULE = "Ahoy:Task";

    /**
     * Only a flag: nothing interrupts perform(), which has to poll isCancelled() to stop early.
     */
    private volatile boolean cancelled;

    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Marks this task as cancelled, so that
     * {@link ahoy.modules.tasks.TaskingModule} will
     * stop working on it.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Returns a unique identifier for this task.
     *
     * @return A String
     */
    public abstract String identity();

    /**
     * Does the work; called on a background thread.
     */
    public abstract T perform(Progress progress);

    /**
     * Used by an executor to report progress.
     * <p/>
     * Usually implementation just propagates the progress to listeners.
     */
    public interface Progress {

        void post(float percent);

    }
}
