/*
 * Implements HTTP on top of TaskingModule. Each load wraps the descriptor in a buffer or file
 * download task and passes it to run. run starts the task on the background pool, or, when a task
 * with the same identity is still registered, attaches or replaces the listener and returns false.
 * The three-argument overloads never replace existing listeners.
 */
package ahoy.modules.transport;

import ahoy.modules.resources.ResourceDescriptor;
import ahoy.modules.resources.cache.Cache;
import ahoy.modules.tasks.Listener;
import ahoy.modules.tasks.TaskingModule;

/**
 * A module that can load resources by http.
 */
public class HTTPModule extends TaskingModule implements HTTP {

    @Override
    public boolean isLoading(ResourceDescriptor descriptor) {
        // The task is built only to get its identity; it is never run, so no cache is needed.
        return !willRun(new HTTPBufferDownloadTask(descriptor, null));
    }

    @Override
    public boolean loadResource(ResourceDescriptor descriptor, Cache cache, Listener listener) {
        return run(new HTTPBufferDownloadTask(descriptor, cache), listener, false);
    }

    @Override
    public boolean loadResourceSavingToPath(ResourceDescriptor descriptor, String path, Listener listener) {
        return run(new HTTPFileDownloadTask(descriptor, path), listener, false);
    }

    @Override
    public boolean loadResource(ResourceDescriptor descriptor, Cache cache, Listener listener, boolean replaceDuplicateCallbacks) {
        return run(new HTTPBufferDownloadTask(descriptor, cache), listener, replaceDuplicateCallbacks);
    }

    @Override
    public boolean loadResourceSavingToPath(ResourceDescriptor descriptor, String path, Listener listener, boolean replaceDuplicateCallbacks) {
        return run(new HTTPFileDownloadTask(descriptor, path), listener, replaceDuplicateCallbacks);
    }


}
