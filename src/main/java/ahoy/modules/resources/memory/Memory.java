package ahoy.modules.resources.memory;

import ahoy.modules.resources.ResourceDescriptor;
import ahoy.modules.resources.cache.ResourcePicker;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entries are keyed by the tagged file name for both bytes and bitmaps, so a put of either kind
 * replaces the other.
 */
public class Memory {


  private final ResourcePicker picker;
  private final LRUCache<String, MemoryRes.Memorizable> storage;

  public Memory(ResourcePicker memoryPicker, long memory) {
    this.picker = memoryPicker;
    this.storage = new LRUCache<String, MemoryRes.Memorizable>(memory);
  }

  public boolean has(ResourceDescriptor resourceDescriptor) {
    return storage.containsKey(resourceDescriptor.cacheFileNameWithTag());
  }

  public MemoryRes.Memorizable get(ResourceDescriptor resourceDescriptor) {
    return storage.get(resourceDescriptor.cacheFileNameWithTag());
  }

  public byte[] getData(ResourceDescriptor resourceDescriptor) {
    return storage.get(resourceDescriptor.cacheFileNameWithTag()).getData();
  }

  public Bitmap getBitmap(ResourceDescriptor resourceDescriptor) {
    return storage.get(resourceDescriptor.cacheFileNameWithTag()).getBitmap();
  }

  /**
   * Silently does nothing when the picker rejects the resource.
   */
  public void put(ResourceDescriptor resourceDescriptor, byte[] data) {
    if (picker.caches(resourceDescriptor)) {
      storage.put(resourceDescriptor.cacheFileNameWithTag(), new MemoryRes.MemorizableByteArray(data));
    }
  }

  public void put(ResourceDescriptor resourceDescriptor, Bitmap data) {
    if (picker.caches(resourceDescriptor)) {
      storage.put(resourceDescriptor.cacheFileNameWithTag(), new MemoryRes.BitmapByteArray(data));
    }
  }


  public void forget(ResourceDescriptor resourceDescriptor) {
    storage.remove(resourceDescriptor.cacheFileNameWithTag());
  }

  public class LRUCache<K, V extends MemoryRes.Memorizable> extends LinkedHashMap<K, V> {

    private final long lengthLimit;
    private long length;

    public LRUCache(long limit) {
      // With access order true, reads move an entry to the end, so the eldest entry is the least
      // recently used.
      super(10, 1, true);
      this.lengthLimit = limit;
    }

    /**
     * Stores the specified mapping in this table.
     *
     * @param key   the key.
     * @param value the value.
     */
    @Override
    public synchronized V put(K key, V value) {
      // The length is added before super.put, so removeEldestEntry, which runs during the insert,
      // sees the new total. A replaced value's length leaves the total.
      length += value.length();
      V old = super.put(key, value);
      if (old != null) length -= old.length();
      return old;
    }

    /**
     * Removes the mapping with the specified key from this table.
     *
     * @param key the key of the mapping to remove.
     * @return the value of the removed mapping.
     */
    @Override
    public synchronized V remove(Object key) {
      // An absent key removes nothing and leaves the total as it is.
      V old = super.remove(key);
      if (old != null) length -= old.length();
      return old;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
      // Runs after each insertion; returning true drops only the single eldest entry, whose length
      // leaves the total with it.
      if (length > lengthLimit) {
        length -= eldest.getValue().length();
        return true;
      }
      return false;
    }
  }

}
