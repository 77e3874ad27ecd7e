package ahoy.modules.jobs;

/** A transform is a job that simply modifies the existing object by calling transform function upon it and returns the said object.
 *
 */
public interface Transform<T> extends Job<T> {

    /**
     * Returns the modified object, which TransformJob stores back in place of its input.
     */
    public T transform(T input);

}
