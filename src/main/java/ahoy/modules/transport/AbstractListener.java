/*
 * A Listener whose every event does nothing, so a subclass overrides only the events it cares
 * about.
 */
package ahoy.modules.transport;

import ahoy.modules.tasks.Listener;
import ahoy.modules.tasks.Res;

public abstract class AbstractListener<T> implements Listener<T> {

    @Override
    public void started() {
    }

    @Override
    public void progress(float percent) {
    }

    @Override
    public void done(Res<T> result) {
    }
}
