package ahoy.modules;

/** Basic module for the ahoy framework.
 *
 *
 */
public interface Module {

    /** Start method that is called once upon the application startup and should be used to start the basic module
     * functionality.
     *
     * @param configs Ahoy configuration.
     */
    void start(AhoyConfig configs);

    /** Pause method that is called when application is paused.
     *
     */
    void pause();

    /** Resume method called when application is resumed.
     *
     */
    void resume();

    /** Stop method that is called when application is closed.
     *
     */
    void stop();


}
