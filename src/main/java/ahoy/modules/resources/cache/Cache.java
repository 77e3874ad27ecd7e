/*
 * Stores resource bytes as files in the app's private cache directory, named by the descriptor's
 * cache file name with or without its tag. Writes go through put/putTagged, or through a raw
 * stream from openCachingStream, and the ResourcePicker decides whether each resource is written
 * at all. Reads go through get/getTagged or open/openTagged, which return null when no file
 * exists. has/hasTagged do not consult the picker. Writes, stream opens and byte reads first call
 * ensureSpace, which at most every 30 seconds deletes the oldest-modified files until the total
 * fits the byte limit. Every path resolves the directory through AhoyImpl.context().
 */
package ahoy.modules.resources.cache;

import ahoy.Ahoy;
import ahoy.AhoyImpl;
import ahoy.modules.resources.ResourceDescriptor;
import ahoy.utils.IO;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Cache {

  public static final String CACHE_DIRECTORY = "ahoy_cache";
  public static final String CACHE_FILE_EXTENSION = "res";
  private static final String MODULE = "Ahoy:Cache";
  private static final String SEPARATOR = "/";
  private final ResourcePicker resourcePicker;
  private final long cacheSize;
  /**
   * Time of the last eviction pass in milliseconds; starting at 0 makes the first ensureSpace call
   * run a pass.
   */
  private long lastEnsureSpace = 0;

  public Cache(ResourcePicker resourcePicker, long bytesToCache) {
    this.resourcePicker = resourcePicker;
    this.cacheSize = bytesToCache;
  }

  public boolean caches(ResourceDescriptor res) {
    return resourcePicker.caches(res);
  }

  /**
   * Returns null without creating a file when the picker declines the resource; otherwise the
   * caller owns and closes the returned stream.
   */
  public OutputStream openCachingStream(ResourceDescriptor res) throws FileNotFoundException {
    ensureSpace();
    FileOutputStream outputStream = null;
    if(resourcePicker.caches(res)) {
      File destination = file(res.cacheFileName(), AhoyImpl.context());
      outputStream = new FileOutputStream(destination);
    }
    return outputStream;
  }

  public boolean put(ResourceDescriptor res, byte[] data) {
    // A declined resource writes nothing and returns false, the same result as a failed write.
    return resourcePicker.caches(res) && put(file(res.cacheFileName(), AhoyImpl.context()), data);
  }

  public boolean putTagged(ResourceDescriptor res, byte[] data) {
    return resourcePicker.caches(res) && put(file(res.cacheFileNameWithTag(), AhoyImpl.context()), data);
  }

  /**
   * Overwrites any existing file of that name and returns true only after every byte is piped; on
   * any I/O error it logs and returns false, closing the stream in both cases.
   */
  private boolean put(File dest, byte[] data) {
    ensureSpace();
    Ahoy.logs.d(MODULE, "Putting %d bytes of %s into cache", data.length, dest.getName());
    InputStream inputStream = new ByteArrayInputStream(data);
    OutputStream outputStream = null;
    try {
      outputStream = new FileOutputStream(dest);
      IO.pipe(inputStream, outputStream);
      return true;
    } catch (FileNotFoundException e) {
      Ahoy.logs.e(MODULE, "Couldn't find opened caching stream: %s", e);
    } catch (IOException e) {
      Ahoy.logs.e(MODULE, "Couldn't save data to opened caching stream: %s", e);
    } finally {
      try {
        if (outputStream != null) outputStream.close();
      } catch (Throwable ignore) {
      }
    }
    return false;
  }

  /**
   * Returns null when the file is absent or reading fails; a failed read is only logged.
   */
  private byte[] get(ResourceDescriptor res, boolean tagged) {
    ensureSpace();
    Ahoy.logs.d(MODULE, "Getting" + (tagged ? " tagged" : "") + " %s from cache", res.toString());
    InputStream inputStream = null;
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try {
      inputStream = tagged ? openTagged(res) : open(res);
      // An absent file gives a null stream, so a miss returns null without logging an error.
      if (inputStream == null) return null;
      IO.pipe(inputStream, outputStream);
      return outputStream.toByteArray();
    } catch (FileNotFoundException e) {
      Ahoy.logs.e(MODULE, "Couldn't find opened caching stream: %s", e);
    } catch (IOException e) {
      Ahoy.logs.e(MODULE, "Couldn't save data to opened caching stream: %s", e);
    } finally {
      try {
        if (inputStream != null) inputStream.close();
        if (outputStream != null) outputStream.close();
      } catch (Throwable ignore) {
      }
    }
    return null;
  }

  public byte[] get(ResourceDescriptor res) {
    return get(res, false);
  }

  public byte[] getTagged(ResourceDescriptor res) {
    return get(res, true);
  }

  public boolean has(ResourceDescriptor res) {
    File cacheItem = file(res.cacheFileName(), AhoyImpl.context());
    boolean ok = cacheItem.exists();
    // Refreshing the modification time marks the item as recently used, so ensureSpace, which
    // evicts the oldest lastModified first, keeps it longer.
    if (ok) cacheItem.setLastModified(System.currentTimeMillis());
    return ok;
  }

  public boolean hasTagged(ResourceDescriptor res) {
    File cacheItem = file(res.cacheFileNameWithTag(), AhoyImpl.context());
    boolean ok = cacheItem.exists();
    if (ok) cacheItem.setLastModified(System.currentTimeMillis());
    return ok;
  }

  public FileInputStream open(ResourceDescriptor res) {
    File cacheItem = file(res.cacheFileName(), AhoyImpl.context());
    FileInputStream inputStream = null;
    try {
      // A missing file is swallowed and yields null.
      inputStream = new FileInputStream(cacheItem);
    } catch (FileNotFoundException ignore) {
    }
    return inputStream;
  }

  public FileInputStream openTagged(ResourceDescriptor res) {
    File cacheItem = file(res.cacheFileNameWithTag(), AhoyImpl.context());
    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(cacheItem);
    } catch (FileNotFoundException ignore) {
    }
    return inputStream;
  }

  private File directory(Context context) {
    // getDir creates the directory when needed and returns the same app-private path on each call.
    return context.getDir(CACHE_DIRECTORY, Context.MODE_PRIVATE);
  }

  private File file(String file, Context context) {
    File dir = directory(context);
    String path = dir.getAbsolutePath();
    file = path + SEPARATOR + file;
    return new File(file);
  }

  // Runs at most every 30 seconds; evicts least recently modified files until the cache fits its limit.
  private void ensureSpace() {
    // abs makes a clock moved back by 30 seconds or more also start a pass.
    if (Math.abs(lastEnsureSpace - System.currentTimeMillis()) >= 30000) {
      Context context = AhoyImpl.context();
      File dir = directory(context);
      // The mkdir result is ignored; if the directory can't be listed, listFiles returns null and
      // the pass skips eviction.
      dir.mkdir();
      File[] files = dir.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
          // Only names ending in CACHE_FILE_EXTENSION count toward the total and can be evicted.
          return filename.endsWith(CACHE_FILE_EXTENSION);
        }
      });
      if (files != null) {
        long totalSize = 0;
        for (File file : files) {
          totalSize += file.length();
        }
        List<File> cache = new ArrayList<File>(Arrays.asList(files));
        Collections.sort(cache, new Comparator<File>() {
          @Override
          public int compare(File file1, File file2) {
            long modified1 = file1.lastModified();
            long modified2 = file2.lastModified();
            // Ascending by lastModified, so index 0 is the file least recently written or touched
            // by has.
            return modified1 < modified2 ? -1 : (modified1 == modified2 ? 0 : 1);
          }
        });
        // E.g. with a limit of 100 and files of 60, 50 and 30 bytes, oldest first: the total is
        // 140, deleting the 60 leaves 80, and the loop stops.
        while (totalSize > cacheSize && cache.size() > 0) {
          File toDelete = cache.remove(0);
          Ahoy.logs.i(MODULE, "Removing %s because %d bytes cache limit is exceeded by %d",
              toDelete.getName(), cacheSize, totalSize - cacheSize);
          long deletedSize = toDelete.length();
          // A failed delete still drops the file from the list, so the loop ends, but its bytes
          // stay in the total.
          if (toDelete.delete()) totalSize -= deletedSize;
        }
      }
      // Stamped after the pass, so the next 30-second window counts from the end of this one.
      lastEnsureSpace = System.currentTimeMillis();
    }
  }

}
