package ahoy.modules.tasks;

import java.util.List;

/**
 * Forwards the progress of a running task to all the callbacks registered for its identity.
 */
class ProgressPoster implements Task.Progress {

    final String identity;
    final TaskingModule instance;

    ProgressPoster(TaskingModule instance, String identity) {
        this.identity = identity;
        this.instance = instance;
    }

    @Override
    public void post(float percent) {
        // Runs on the worker thread during perform(); listeners get progress() there, and a
        // Callback reposts it to its main thread.
        for (Listener cb : (List<Listener>) instance.callbacks.get(this.identity)) {
            cb.progress(percent);
        }
    }
}
