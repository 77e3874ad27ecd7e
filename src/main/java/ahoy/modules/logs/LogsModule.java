package ahoy.modules.logs;

import ahoy.modules.AhoyConfig;

import android.util.Log;

/** implementation of the Logs module that prints to android standard logging.
 *
 */
public class LogsModule implements Logs {



    /** Provides debug level message.
     *
     * @param module Name of module that issues the debug message.
     * @param message Message to be printed.
     * @param params String formatting params (optional).
     */
    public void d(String module, String message,Object... params) {
        // message is always a String.format pattern, even with no params. A literal '%' must be
        // written as '%%', or format throws.
        Log.d(module, String.format(message, params));
    }
    /** Provides info level message
     *
     * @param module Name of module that issues the debug message.
     * @param message Message to be printed.
     * @param params String formatting params (optional).
     */
    public void i(String module, String message,Object... params) {
        Log.i(module, String.format(message, params));
    }

    /** Provides warning level message.
     *
     * @param module Name of module that issues the debug message.
     * @param message Message to be printed.
     * @param params String formatting params (optional).
     */
    public void w(String module, String message,Object... params) {
        Log.w(module, String.format(message, params));
    }

    /** Provides an error level message.
     *
     * @param module Name of module that issues the debug message.
     * @param message Message to be printed.
     * @param params String formatting params (optional).
     */
    public void e(String module, String message,Object... params) {
        Log.e(module, String.format(message, params));
    }

    /** Provides an irrecoverable error level message.
     *
     * @param module Name of module that issues the debug message.
     * @param message Message to be printed.
     * @param params String formatting params (optional).
     */
    public void wtf(String module, String message,Object... params) {
        Log.wtf(module, String.format(message, params));
    }


    /**
     * Android Log needs no setup, so all lifecycle hooks are empty and logging works before
     * start() is called.
     */
    @Override
    public void start(AhoyConfig ahoyConfig) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {

    }
}
