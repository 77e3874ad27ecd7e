package ahoy.modules.resources;

import ahoy.modules.Module;
import ahoy.modules.tasks.DataRes;
import ahoy.modules.tasks.Listener;

import android.widget.ImageView;

/**
 * Loading API for resources named by descriptors. In ResourcesModule a lookup tries decoded
 * bitmaps in memory, then the tagged disk cache, then the network. The loadInto variants without a
 * transform use a centre-crop transform on the target view. Listener callbacks may arrive
 * synchronously on a memory hit.
 */
public interface Resources extends Module {
    /**
     * Loads a resource.
     * 
     * @param resource Resource representation
     * @param listener Listener to get informed about progress and errors
     */
    void load(ResourceDescriptor resource, Listener<DataRes.ByteArray> listener);

    /**
     * Loads an image resource into <code>view</code>.
     * 
     * @param resource Resource representation
     * @param view View to put the data into
     */
    void loadInto(ResourceDescriptor resource, ImageView view);

    /**
     * Loads an image resource into <code>view</code>.
     * 
     * @param resource Resource representation
     * @param view View to put the data into
     * @param transform Configuration to use
     */
    void loadInto(ResourceDescriptor resource, ImageView view, BitmapTransform transform);

    /**
     * Loads an image resource into <code>view</code>.
     * 
     * @param resource Resource representation
     * @param view View to put the data into
     * @param listener Listener to get informed about progress and errors. Image will be
     *            delivered even if listener is null.
     */
    void loadInto(ResourceDescriptor resource, ImageView view, Listener<DataRes.ByteArray> listener);

    /**
     * Loads an image resource into <code>view</code>.
     * 
     * @param resource Resource representation
     * @param view View to put the data into
     * @param transform Configuration to use
     * @param listener Listener to get informed about progress and errors. Image will be
     *            delivered even if listener is null.
     */
    void loadInto(ResourceDescriptor resource, ImageView view, BitmapTransform transform, Listener<DataRes.ByteArray> listener);

    /**
     * Checks whether the resource is cached
     * 
     * @param resource Resource representation
     * @return true if the cache has the resource
     */
    boolean isCached(ResourceDescriptor resource);

    /**
     * Put specific bytes into cache
     * 
     * @param resource Resource representation
     * @param bytes Data to store
     */
    void store(ResourceDescriptor resource, byte[] bytes);
}
