package ahoy.modules.jobs;

/** To allow for more transparent cache but to support more types of caches, this expresses a job that translates between the type T which will
 * be stored in database and the type R which will be retrieved from the stored object. This is used to allow storing JSON objects directly in the
 * database, but also mappping them to model objects and vice versa. Also when the object is first retrieved, we can lazy load only a portion of
 * it until we need the real object that we passed in as the type R.
 *
 */
public interface Translate<T, R> extends Job<R> {

    /**
     * Converts the stored type T into the retrieved type R. As a Job<R>, it yields an R when run
     * through Jobs.
     */
    public R translate(T input);

}
