package ahoy.modules.transport;

import ahoy.modules.resources.ResourceDescriptor;
import ahoy.modules.resources.cache.Cache;
import ahoy.modules.tasks.Listener;

/**
 * A module to perform network operations loading data by http and optionally persisting
 * them to disk.
 */
public interface HTTP extends ahoy.modules.Module {

    /**
     * Checks if a description is already being loaded by a previous call to one
     * of the loadResource methods.
     */
    boolean isLoading(ResourceDescriptor descriptor);

    /**
     * Loads a resource from its descriptor, or attaches the listener to a previous
     * loading of the same resource that is still running.
     *
     * @param descriptor Description of the resource to load
     * @param cache      An optional cache to save the resource
     * @param listener   An optional callback to know when the download is done
     * @return false if the execution was skipped because an equivalent task is already running
     */
    boolean loadResource(ResourceDescriptor descriptor, Cache cache, Listener listener);

    /**
     * Identical to {@link ahoy.modules.transport.HTTP#loadResource(ahoy.modules.resources.ResourceDescriptor, ahoy.modules.resources.cache.Cache, ahoy.modules.tasks.Listener)},
     * but will replace the callback from a previous call to {@link #loadResource(ahoy.modules.resources.ResourceDescriptor, ahoy.modules.resources.cache.Cache, ahoy.modules.tasks.Listener)} for the same
     * resource if needed.
     */
    boolean loadResource(ResourceDescriptor descriptor, Cache cache, Listener listener, boolean replaceDuplicateCallbacks);

    /**
     * Identical to {@link ahoy.modules.transport.HTTP#loadResource(ahoy.modules.resources.ResourceDescriptor, ahoy.modules.resources.cache.Cache, ahoy.modules.tasks.Listener)},
     * but writes the data to the given path instead of caching it.
     */
    boolean loadResourceSavingToPath(ResourceDescriptor descriptor, String path, Listener listener);

    /**
     * Identical to {@link ahoy.modules.transport.HTTP#loadResourceSavingToPath(ahoy.modules.resources.ResourceDescriptor, String, ahoy.modules.tasks.Listener)},
     * but will replace the callback from a previous call to {@link #loadResourceSavingToPath(ahoy.modules.resources.ResourceDescriptor, String, ahoy.modules.tasks.Listener)} for the same
     * resource if needed.
     */
    boolean loadResourceSavingToPath(ResourceDescriptor descriptor, String path, Listener listener, boolean replaceDuplicateCallbacks);

}
