package ahoy.modules.jobs;

/** The simplest possible Job. It starts with given object mapped object and moves it through the transform() function
 * and then returns it. Useful for retrieving the object from database and modifying it before utilization in
 * program.
 *
 */
public abstract class TransformJob<T> extends AbstractJob<T> implements Transform<T> {

    protected T object;

    public TransformJob(boolean requiresMain, T input) {
        super(requiresMain);
        this.object = input;
    }

    @Override
    public T perform() {
        // A null object yields null without calling transform(). The result replaces object, so a
        // second perform() transforms the already transformed value.
        return object == null?null:(object = transform(object));
    }
}
