/*
 * Holds in-memory resources as a DataRes whose result is a Memorizable, which is either raw bytes
 * or a decoded Bitmap. Each Memorizable reports a length for memory accounting and converts
 * between the two forms on demand: bytes decode to a Bitmap and a Bitmap encodes to PNG bytes.
 */
package ahoy.modules.resources.memory;

import ahoy.modules.tasks.DataRes;
import ahoy.utils.Drawables;

import android.graphics.Bitmap;
import android.os.Build;

public class MemoryRes extends DataRes {

  public MemoryRes(byte[] data) {
    super(data);
    // This constructor always throws after super, so instances are built only from a Memorizable,
    // which keeps the cast in getResult valid.
    throw new IllegalStateException("Wrong usage of MemoryRes");
  }

  public MemoryRes(Memorizable memorizable) {
    super(memorizable);
  }

  @Override
  public Memorizable getResult() {
    return (Memorizable) super.getResult();
  }

  @Override
  public byte[] getData() {
    return getResult().getData();
  }

  public static abstract class Memorizable extends ByteArray {

    public Memorizable(ByteArray bytes) {
      // A null argument passes null data, as BitmapByteArray does, so no byte array is kept beside
      // the bitmap.
      super(bytes == null ? null : bytes.data);
    }

    public abstract long length();

    public abstract byte[] getData();

    public abstract Bitmap getBitmap();
  }

  public static class MemorizableByteArray extends Memorizable {


    public MemorizableByteArray(byte[] data) {
      super(new ByteArray(data));
    }

    @Override
    public long length() {
      return data.length;
    }

    /**
     * @return this byte array as bytes to cache
     */
    @Override
    public byte[] getData() {
      return data;
    }

    @Override
    public Bitmap getBitmap() {
      return Drawables.decode(data);
    }
  }

  public static class BitmapByteArray extends Memorizable {

    private final Bitmap bitmap;
    private final long length;

    public BitmapByteArray(Bitmap bitmap) {
      super(null);
      this.bitmap = bitmap;
      // Counts pixel memory, not encoded size: below API 12, 400 row bytes times 50 rows gives
      // 20000; from API 12 on, getByteCount supplies the value.
      this.length = (Build.VERSION.SDK_INT < 12) ? (bitmap.getRowBytes() * bitmap.getHeight()) : bitmap.getByteCount();
    }

    public BitmapByteArray(Bitmap bitmap, long length) {
      super(null);
      this.bitmap = bitmap;
      this.length = length;
    }

    @Override
    public long length() {
      return this.length;
    }

    @Override
    public byte[] getData() {
      // Encodes at PNG quality 100 on every call without storing the result, so its size generally
      // differs from length().
      return Drawables.encode(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    @Override
    public Bitmap getBitmap() {
      return bitmap;
    }
  }

}
