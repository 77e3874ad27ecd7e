package ahoy.modules.tasks;

/**
 * Forwards the progress of a running task to all the callbacks registered for its identity.
 */
class ProgressPoster implements Task.Progress {

    final String identity;
    final TaskingModule module;

    ProgressPoster(TaskingModule module, String identity) {
        this.identity = identity;
        this.module = module;
    }

    @Override
    public void post(float percent) {
        // Runs on the worker thread during perform(); listeners get progress() there, and a
        // Callback reposts it to its main thread. The list is read under the lock that guards its
        // changes, as a second load of the same resource may attach a listener meanwhile.
        synchronized (module.callbacks) {
            for (Listener cb : module.callbacks.get(this.identity)) {
                cb.progress(percent);
            }
        }
    }
}
