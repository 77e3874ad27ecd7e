package ahoy.modules.tasks;

import ahoy.Ahoy;
import ahoy.modules.AhoyConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import needle.BackgroundThreadExecutor;
import needle.Needle;

/**
 * A module to do background operations.
 */
public class TaskingModule implements ahoy.modules.Module {

    private static final String MODULE = "Ahoy:TaskingModule";

    /**
     * Keyed by task identity; a key exists exactly while that identity's task is running, and its
     * list holds every listener waiting for the result. Guarded by synchronizing on this map.
     */
    Map<String, List<Listener>> callbacks;
    /**
     * Tasks currently executing; used only to cancel them in stop().
     */
    List<Task> running;
    private BackgroundThreadExecutor background;

    @Override
    public void start(AhoyConfig configuration) {
        this.running = new ArrayList<Task>();
        this.callbacks = new HashMap<String, List<Listener>>();
        // start() must run before run() or willRun(), which use these fields.
        this.background = Needle.onBackgroundThread().withThreadPoolSize(configuration.tasksThreadPoolSize);
    }

    /**
     * Checks if the given task will actually be run as soon as you call {@link #run(Task, Listener, boolean)}, or
     * it will just be attached to the already running task callback.
     */
    protected <T, R extends Res<T>> boolean willRun(Task<R> task) {
        synchronized (this.callbacks) {
            // A task counts as running while its identity is a key, whichever instance started it.
            for (String tid : this.callbacks.keySet()) if (tid.equals(task.identity())) return false;
        }
        return true;
    }

    /**
     * Runs the task only if an equal task is not already running, in that case the callback
     * will be attached.
     *
     * @param task     Task instance to run, any other equal instance already running will cause this one
     *                 to be discarded, leaving the already running task (it's your fault you didn't check before!)
     * @param callback Callback for progress
     * @return True if the task was executed, false if it was skipped
     */
    protected <T, R extends Res<T>> boolean run(Task<R> task, Listener<T> callback, boolean replaceDuplicateCallbacks) {
        final String identity = task.identity();
        synchronized (this.callbacks) {
            final Set<String> identities = this.callbacks.keySet();
            final String[] tasks = identities.toArray(new String[identities.size()]);
            for (int i = 0; i < tasks.length; i++) {
                final String tid = tasks[i];
                if (tid.equals(identity)) {
                    if (replaceDuplicateCallbacks) {
                        Ahoy.logs.d(MODULE, "Replacing old callback with new one because the same task is already running (%s)", identity);

                        // Replace old callbacks
                        final List<Listener> list = this.callbacks.get(tid);
                        // Replacing drops every listener attached so far, including the one passed
                        // by the call that started the task.
                        list.clear();
                        list.add(callback);
                    } else {
                        Ahoy.logs.d(MODULE, "Skipping task execution because the same task is already running, just attaching callback to it (%s)", identity);
                        final List<Listener> list = this.callbacks.get(tid);
                        // A listener already attached is not added twice.
                        if (list != null && !list.contains(callback)) list.add(callback);
                    }
                    // Nothing is scheduled for a duplicate; the existing run delivers its result
                    // to the attached listeners.
                    return false;
                }
            }
            // Registering under the lock before executing means a second call with the same
            // identity attaches instead of running twice, even before the first task starts.
            this.running.add(task);
            List<Listener> list = this.callbacks.get(identity);
            if (list == null) {
                list = new ArrayList<Listener>();
                this.callbacks.put(identity, list);
            }
            list.add(callback);
        }
        // Handed to the pool outside the lock, so the map is not held while scheduling.
        this.background.execute(new Runnable() {
            @Override
            public void run() {
                TaskingModule.this.doBackground(identity, task);
            }
        });
        return true;
    }

    private <R extends Res> void doBackground(String identity, Task<R> task) {
        // Run the task; one that throws is reported to its listeners as an error.
        Res result;
        try {
            result = task.perform(new ProgressPoster(this, identity));
        } catch (RuntimeException e) {
            result = Res.error(Res.Error.TYPE_INTERNAL, "Task failed", e);
        }

        synchronized (this.callbacks) {
            // Listeners are notified and the identity removed under one lock, so a concurrent
            // run() either attaches before done() is delivered or starts a fresh task.
            this.running.remove(task);
            List<Listener> waiting = this.callbacks.get(identity);
            if (waiting != null) {
                // done() is called on the pool thread, and started() is never called by this
                // module; a Callback is what moves events to another thread.
                for (Listener cb : waiting) {
                    //noinspection unchecked
                    cb.done(result);
                }
            }
            this.callbacks.remove(identity);
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void stop() {
        // Only marks tasks; running ones stop when they next check isCancelled(), and their
        // listeners still receive done() with whatever perform() returns. The list is read under
        // the lock that guards its changes.
        synchronized (this.callbacks) {
            for (Task task : this.running) {
                task.cancel();
            }
        }
    }

}
