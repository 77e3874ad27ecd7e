/*
 * Renders the rune SVG assets named "r<id>.svg" into bitmaps of a requested height and colour.
 * Results are kept in an LRU cache of up to 60 bitmaps keyed by id, height and colour. getSvg
 * loads the asset text and recolours it before parsing. getBitmap sizes the document to its aspect
 * ratio and renders it onto a new ARGB bitmap.
 */
package ru.evtevo.magicrunes.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.caverock.androidsvg.SVG;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang3.StringUtils;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.utils.Utils;

public class RuneImage {

    private static final int BITMAP_CACHE_SIZE = 60;

    private static LRUMap<String, Bitmap> bitmapCache = new LRUMap<String, Bitmap>(BITMAP_CACHE_SIZE);

    /**
     * Builds the cache key, for example "3:48.0:-16777216" for id 3, height 48 and black. The
     * height is printed as a float, so 48 and 48.0 give the same key.
     */
    private static String cacheKey(int id, float height, int color) {
        return "" + id + ":" + height + ":" + color;
    }

    private static SVG getSvg(Context context, int id, int color) {

        SVG svg = null;

        try {
            String svgContents = Utils.convertStreamToString(context.getAssets().open("r" + id + ".svg"));
            // Black is left as drawn. Otherwise, black stroke attributes are replaced when
            // present. If there are none, a fill attribute is added to every polygon and path
            // element instead.
            if (color != Color.BLACK) {
                if (svgContents.contains("stroke=\"#000000\"")) {
                    svgContents = StringUtils.replace(svgContents, "stroke=\"#000000\"", "stroke=\"" + Utils.htmlColor(color) + "\" ");
                } else {
                    svgContents = StringUtils.replace(svgContents, "<polygon ", "<polygon fill=\"" + Utils.htmlColor(color) + "\" ");
                    svgContents = StringUtils.replace(svgContents, "<path ", "<path fill=\"" + Utils.htmlColor(color) + "\" ");
                }
            }
            svg = SVG.getFromString(svgContents);
        } catch (Throwable e) {
            App.handle(e);
        }

        // Null when loading or parsing failed, after App.handle has run.
        return svg;
    }

    public static Bitmap getBitmap(Context context, int id, float h, int color) {
        return getBitmap(context, id, h, color, true);
    }

    public static Bitmap getBitmap(Context context, int id, float h, int color, boolean cache) {
        final String cacheKey = cacheKey(id, h, color);
        // The cache is checked even when cache is false, so an uncached call still returns a
        // bitmap cached earlier.
        Bitmap bitmap = bitmapCache.get(cacheKey);

        if (bitmap == null) {

            SVG svg = getSvg(context, id, color);

            float ratio = svg.getDocumentAspectRatio();
            svg.setDocumentHeight(h);
            svg.setDocumentWidth(h * ratio);

            // The width is the height times the SVG's aspect ratio, rounded up: height 100 with
            // ratio 0.6 gives a 60x100 bitmap.
            bitmap = Bitmap.createBitmap((int)Math.ceil(h * ratio), (int)Math.ceil(h), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            svg.renderToCanvas(canvas);

            // A cached bitmap is the same instance for every later caller with this key, so
            // drawing on it changes what they all get.
            if (cache) bitmapCache.put(cacheKey, bitmap);
        }

        return bitmap;
    }
}
