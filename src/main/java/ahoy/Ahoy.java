package ahoy;

import ahoy.modules.jobs.Jobs;
import ahoy.modules.logs.Logs;
import ahoy.modules.resources.Resources;

import android.content.Context;

/**
 * Ahoy public entry point. You should only interact with these methods, and the current implementation is hidden
 * behind this interface.
 *
 */
public abstract class Ahoy {

    /**
     * Logs module handler, static.
     */
    public static Logs logs;

    /**
     * Resources module, static for easier access.
     */
    public static Resources resources;

    /**
     * Jobs module, static for easier access.
     */
    public static Jobs jobs;

    /**
     * Singleton instance. Should be hard-overriden with other implementation.
     */
    public static Ahoy instance = new AhoyImpl();

    /**
     * boots up Ahoy, initializing the necessary modules for use.
     *
     * @param server            server that should be used as it's network module's endpoint.
     * @param withApplicationContext application context, for example for caches to be initialised or network connections to be set up
     * @return ahoy instance for method chaining
     */
    public abstract Ahoy start(String server,Context withApplicationContext);

 }
