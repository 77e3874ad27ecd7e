package ahoy.modules.jobs;

/** To allow for more transparent cache but to support more types of caches, this expresses a job that translates between the type T which will
 * be stored in database and the type R which will be retrieved from the stored object. This is used to allow storing JSON objects directly in the
 * database, but also mappping them to model objects and vice versa. Also when the object is first retrieved, we can lazy load only a portion of
 * it until we need the real object that we passed in as the type R.
 *
 */
public abstract class TranslateJob<T, R> extends AbstractJob<R> implements Translate<T, R> {

    protected T object;

    public TranslateJob(boolean requiresMain, T object) {
        super(requiresMain);
        this.object = object;
    }

    @Override
    public R perform() {
        // A null object yields null without calling translate(). object is never replaced, unlike
        // in TransformJob, so a repeated perform() translates the same input again.
        return object == null ? null : translate(object);
    }
}
