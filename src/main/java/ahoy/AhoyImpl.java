package ahoy;

import ahoy.modules.AhoyConfig;
import ahoy.modules.Module;
import ahoy.modules.jobs.Jobs;
import ahoy.modules.jobs.JobsModule;
import ahoy.modules.logs.LogsModule;
import ahoy.modules.resources.ResourcesModule;
import ahoy.modules.transport.HTTP;
import ahoy.modules.transport.HTTPModule;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AhoyImpl extends Ahoy {

    protected AhoyConfig ahoyConfig;
    private HTTP http;

    private Context context;
    protected List<Module> modules = new ArrayList<Module>();

    /**
     * Runs while Ahoy's static initializer builds the instance, so the static module fields are
     * set as soon as Ahoy loads. List order is the order in which start() reaches each module.
     */
    protected AhoyImpl() {
        // boot all modules... and add them to list so that they can be hooked into the application's lifecycle
        logs = new LogsModule();
        http = new HTTPModule();
        resources = new ResourcesModule();
        jobs = new JobsModule();

        modules.add(logs);
        modules.add(http);
        modules.add(resources);
        modules.add(jobs);
    }

    @Override
    public Ahoy start(String server, Context withApplicationContext) {
        // Holds only the application context, never the passed object itself, so a passed Activity
        // is not kept alive.
        this.context = withApplicationContext.getApplicationContext();
        ahoyConfig = new AhoyConfig(server);
        for (Module m : modules)
            m.start(ahoyConfig);
        return this;
    }

    public HTTP http() {
        return http;
    }

    public Jobs jobs() {
        return jobs;
    }

    public AhoyConfig config() {
        return ahoyConfig;
    }

    /** Returns the application's context. Notice that in classes that do not inherit from Ahoy, you must import Ahoy
     * specifically.
     *
     * @return the application context passed to start()
     */
    public static Context context() {
        // Null until start() runs, and throws ClassCastException if instance is not an AhoyImpl.
        return ((AhoyImpl) instance).context;
    }


}
