package ahoy.modules.tasks;

/**
 * A result returned when a task was cancelled.
 */
public class Cancelled extends Res<Integer> {

    public Cancelled() {
        // Code -1 equals Res.CANCELLED, so isCancelled() is true; the object is 0.
        super(-1, 0);
    }

}
