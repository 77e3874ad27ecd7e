package ahoy.modules.tasks;

/**
 * A result returned when a task was cancelled.
 */
public class Cancelled extends Res<Integer> {

    public Cancelled() {
        super(CANCELLED, 0);
    }

}
