package ahoy.modules.tasks;

/**
 * A class that represents the result returned when a task is done.
 * The result can be successful or not, and as such the object returned by
 * {@link #getResult()} might be null is an error has occurred, or an instance
 * of {@link ahoy.modules.tasks.Res.Error} in case you want some details.
 *
 * This class is also used to deliver exceptions in multithreaded tasks.
 *
 * You can subclass this to provide more details for specific tasks.
 */
public class Res<T> {

    /**
     * Everything was fine.
     */
    public static final int OK = 0;

    /**
     * An error occurred, check details with {@link #getError()}.
     */
    public static final int ERROR = 1;

    /**
     * The task was cancelled.
     */
    public static final int CANCELLED = -1;

    /**
     * The code alone decides isOk(), isError() and isCancelled(); object and error are not checked
     * by them.
     */
    private T object;
    private Error error;
    private int code;

    /**
     * Leaves object and error null; a code other than OK, ERROR or CANCELLED makes all three
     * checks false.
     */
    public Res(int code) {
        this.code = code;
    }

    public Res(T object) {
        this.code = OK;
        this.object = object;
    }

    /**
     * Lets subclasses such as Cancelled pair a non-OK code with an object.
     */
    public Res(int code, T object) {
        this.code = code;
        this.object = object;
    }

    public Res(Error error) {
        this.code = ERROR;
        this.error = error;
    }

    /**
     * Package-private: turns an existing result into an error in place and drops its object, so
     * getResult() then returns null.
     */
    void addError(Error error) {
        this.code = ERROR;
        this.error = error;
        this.object = null;
    }

    public boolean isOk() {
        return this.code == OK;
    }

    public boolean isError() {
        return this.code == ERROR;
    }

    public boolean isCancelled() {
        return this.code == CANCELLED;
    }

    public T getResult() {
        return this.object;
    }

    public Error getError() {
        return this.error;
    }

    @Override
    public String toString() {
        // Any code other than OK and CANCELLED prints as ERROR, even when no Error is set.
        return isOk() ? "OK " + getResult() : isCancelled() ? "CANCELLED" : "ERROR " + getError();
    }

    /**
     * Creates a new Error.
     *
     * @param code Error code, possible values are defined inside Error class
     * @param msg  Error message
     * @return A new instance of Res
     */
    public static Res error(int code, String msg) {
        // Returns a raw Res; assigning it to a typed variable is an unchecked conversion.
        return new Res(new Error(code, msg));
    }

    /**
     * Creates a new Error.
     *
     * @param code Error code, possible values are defined inside Error class
     * @param msg  Error message
     * @param e    An exception
     * @return A new instance of Res
     */
    public static Res error(int code, String msg, Throwable e) {
        return new Res(new Error(code, msg, e));
    }

    /**
     * Creates a new Error.
     *
     * @param typ  Not used for information, only to infer the correct return type to prevent casting
     * @param code Error code, possible values are defined inside Error class
     * @param msg  Error message
     * @return A new instance of Res
     */
    public static <T, R extends Res<T>> Res<T> error(R typ, int code, String msg) {
        // typ is never read and may be null; only its static type fixes T.
        return new Res<T>(new Error(code, msg));
    }

    /**
     * Creates a new Error.
     *
     * @param typ  Not used for information, only to infer the correct return type to prevent casting
     * @param code Error code, possible values are defined inside Error class
     * @param msg  Error message
     * @param e    An exception
     * @return A new instance of Res
     */
    public static <T, R extends Res<T>> Res<T> error(R typ, int code, String msg, Throwable e) {
        return new Res<T>(new Error(code, msg, e));
    }

    /**
     * A catalog of error codes.
     */
    public static class Error {

        public static final int IS_NOT_RECOVERABLE = 0x2;

        /**
         * This error is due to some network issue, it might be retried afterwards.
         */
        public static final int IS_RECOVERABLE = 0x2;

        /**
         * This error might be retryed right away.
         */
        public static final int IS_RETRYABLE = 0x2;

        /**
         * This could not continue for some reason.
         */
        public static final int TYPE_INTERNAL = 0x2;

        /**
         * There was some network error.
         */
        public static final int TYPE_NETWORK = 0x1;

        /**
         * There was some parsing error.
         */
        public static final int TYPE_DATA = 0x2;

        /**
         * This error has to do with disk caching.
         */
        public static final int MODULE_CACHE = 0x2;

        /**
         * This error has to do with resource loading or parsing.
         */
        public static final int MODULE_RESOURCES = 0x2;

        /**
         * This error has to do with the HTTP transport layer.
         */
        public static final int MODULE_TRANSPORT = 0x2;

        /**
         * The constructors do not check code against the constants above; any int is stored.
         */
        public final int code;
        public final String message;
        public final Throwable exception;

        public Error(int code, String msg) {
            this(code, msg, null);
        }

        public Error(int code, String msg, Throwable e) {
            this.code = code;
            this.message = msg;
            this.exception = e;
        }

        @Override
        public String toString() {
            // A null exception prints as the text null.
            return "Error " + this.code + " (" + this.message + ") " + this.exception;
        }
    }

}
