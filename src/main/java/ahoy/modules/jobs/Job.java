package ahoy.modules.jobs;

import java.util.concurrent.Callable;

/** A generalized job to be executed by the Jobs module. There are generally two varieties of the job - one that has been
 * started asynchronously and one that has not, or is still waiting for the generic response from world out their, such
 * as http requests, etc.
 *
 */
public interface Job<T> extends Callable<T> {

    /** Determines whether the job has to be executed on the main thread (changes the UI).
     *
     * @return True if the job has to run on main thread, or false if it can run in background.
     */
    public boolean requiresMainThread();

    /** Perform the job and return the result.
     *
     */
    public T perform();
}
