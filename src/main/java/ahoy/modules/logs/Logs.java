package ahoy.modules.logs;

import ahoy.modules.Module;

/** The log module is simple way for the ahoy to output things that it thinks it likes and are good to monitor. The
 * basic implementation transfer the messages to using Android's log, but you can hook specific handlers if you thing
 * you deserve it.
 *
 */
public interface Logs extends Module {

    /** Provides debug level message.
     *
     * @param module Name of module that issues the debug message.
     * @param message Message to be printed.
     * @param params String formatting params (optional).
     */
    void d(String module, String message,Object... params);

    /** Provides info level message
     *
     * @param module Name of module that issues the debug message.
     * @param message Message to be printed.
     * @param params String formatting params (optional).
     */
    void i(String module, String message,Object... params);

    /** Provides warning level message.
     *
     * @param module Name of module that issues the debug message.
     * @param message Message to be printed.
     * @param params String formatting params (optional).
     */
    void w(String module, String message,Object... params);

    /** Provides an error level message.
     *
     * @param module Name of module that issues the debug message.
     * @param message Message to be printed.
     * @param params String formatting params (optional).
     */
    void e(String module, String message,Object... params);

    /** Provides an irrecoverable error level message.
     *
     * @param module Name of module that issues the debug message.
     * @param message Message to be printed.
     * @param params String formatting params (optional).
     */
    void wtf(String module, String message,Object... params);


}
