package ahoy.modules.tasks;

/**
 * A version of the {@link ahoy.modules.tasks.Callback} that allows
 * to transform the data downloaded as bytes into some typed information.
 */
public abstract class TransformingCallback<T, X, XR extends Res<X>> extends Callback<T> {

    private Listener<X> transformedListener;

    public TransformingCallback(Listener<T> main, Listener<X> transformedListener) {
        super(main);
        this.transformedListener = transformedListener;
    }

    @Override
    public void done(Res<T> result) {
        // The transformed listener is called only for OK results with a non-null transform,
        // directly on the reporting thread and before the main and background listeners.
        if (result.isOk()) {
            X src = transform(result.getResult());
            if (src != null) {
                XR data = wrap(src);
                if (data.getResult() == null) {
                    // An empty wrapped result is turned into a TYPE_DATA error instead of skipping
                    // the listener.
                    data.addError(new Res.Error(Res.Error.TYPE_DATA, "Cannot transform resource data"));
                }
                if (transformedListener != null) {
                    transformedListener.done(data);
                }
            }
        }
        // The untransformed result is always forwarded, even when transforming failed.
        super.done(result);
    }

    /**
     * Implement in order to transform the data types.
     */
    public abstract X transform(T in);

    /**
     * Wraps the transformed data in a Result object.
     */
    public abstract XR wrap(X data);

}
