package ahoy.modules.tasks;

/**
 * A listener for tasks that will be executed in background.
 */
public interface Listener<R> {

    /**
     * Called when the work is started.
     */
    void started();

    /**
     * Called when progress is reported.
     *
     * @param part Fraction of task completion, between 0 and 1
     */
    void progress(float part);

    /**
     * Called when the work is done.
     *
     * @param result The result
     */
    void done(Res<R> result);

}
