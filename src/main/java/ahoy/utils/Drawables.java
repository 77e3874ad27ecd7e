package ahoy.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class Drawables {

    /**
     * Null when the bytes are not an image.
     */
    public static Bitmap decode(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }

    /**
     * Scales to cover width x height keeping the aspect ratio, then cuts the overflow evenly from
     * both sides, so the result is exactly width x height.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int width, int height) {
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        int scaledWidth = Math.max(width, Math.round(source.getWidth() * scale));
        int scaledHeight = Math.max(height, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
        return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
    }

    /**
     * Scales to fit inside width x height keeping the aspect ratio.
     */
    public static Bitmap scaleFit(Bitmap source, int width, int height) {
        float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)), Math.max(1, Math.round(source.getHeight() * scale)), true);
    }
}
