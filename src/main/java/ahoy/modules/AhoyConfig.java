package ahoy.modules;

import ahoy.modules.resources.ResourceDescriptor;
import ahoy.modules.resources.cache.ResourcePicker;

/** Contains the basic configuration necessary for ahoy module to work. If you need your own, create one and set it as
 * the configuration to be used.
 *
 */
public class AhoyConfig {

    /** How many threads for executing the tasks should there be placed in the thredpool. This is how many tasks in parallel
     * we can handle without blocking.
     */
    public int tasksThreadPoolSize;

    /** Size of the thread pool for the jobs module.
     */
    public int jobsThreadPoolSize;

    /** Priority for the jobs module, see Thread.setPriority() for details.
     */
    public int jobsPriority;

    /** Maximum size of a cache file in bytes.
     */
    public int cacheSize;

    /** Picker for resources that are to be putted in cache.
     */
    public ResourcePicker cachePicker;

    /** Maximum size of the memory cache in bytes.
     */
    public long memorySize;

    /** Picker for resources that are to be putted in the memory cache.
     */
    public ResourcePicker memoryPicker;

    /**
     * Host where requests will be sent.
     */
    public String host;

    /**
     * Defaults and host are assigned before load(), so an overriding load() sees them and can
     * replace them. Fields declared with initializers in a subclass are set after load() returns.
     */
    public AhoyConfig(String host) {
        // prepare defaults
        tasksThreadPoolSize = 3;
        jobsThreadPoolSize = 3;
        // Passed to Thread.setPriority, which accepts 1 to 10. 3 is below the normal priority of
        // 5.
        jobsPriority = 3;
        // 50 * 1024 * 1024 = 52,428,800 bytes, which fits in an int.
        cacheSize = 50 * 1024 * 1024;
        // The default picker accepts every descriptor.
        cachePicker = new ResourcePicker() {
            @Override
            public boolean caches(ResourceDescriptor descriptor) {
                return true;
            }
        };
        // Computed as the int 10,485,760 and then widened to long.
        memorySize = 10 * 1024 * 1024;
        memoryPicker = new ResourcePicker() {
            @Override
            public boolean caches(ResourceDescriptor descriptor) {
                return true;
            }
        };
        this.host = host;
        // hook for load
        load();
    }

    /** This call should be overriden if you want to load the configuration from preferences etc.
     *
     */
    public void load() {

    }


}
