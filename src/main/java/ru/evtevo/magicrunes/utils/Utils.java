/*
 * Static helpers shared across the app: parsing semicolon-separated numbers, reading streams and
 * files into strings or bytes, touch-point and rectangle checks, bitmap scaling, action bar setup,
 * dp-to-pixel conversion and splitting the screen width into equal items, and creating image files
 * on external storage. The display size is cached in static fields the first time widthPart runs,
 * and screenRatio depends on that cache. Widget images live in the app's files directory, named
 * "widget.<widgetId>.<formulaId>.<pad>.png" by widgetFileName. widgetFormulaId and
 * widgetFormulaPad read the formula id and pad back out of those names.
 */
package ru.evtevo.magicrunes.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.R;

public class Utils {

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * A fully transparent drawable, reused on every setUpBackButton call as the action bar icon so
     * that no icon shows.
     */
    private static ColorDrawable transparentDrawable = new ColorDrawable(Color.argb(0, 0, 0, 0));
    /**
     * Display size in pixels, read on the first widthPart call and reused after that. Zero means
     * not yet read, and screenRatio checks for that.
     */
    private static int width, height;

    /**
     * Parses text such as "3;12;7" into [3, 12, 7]. StringUtils.split merges adjacent separators,
     * so "3;;7" gives [3, 7]. Blank or null text gives an empty ArrayList. Otherwise the result is
     * the fixed-size list from Arrays.asList, so adding to it throws. A non-numeric piece throws
     * NumberFormatException.
     */
    public static List<Integer> csvIntoInts(String csv) {

        List<Integer> ints;

        if (StringUtils.isBlank(csv))
            ints = new ArrayList<Integer>();

        else {

            final String[] split = StringUtils.split(csv, ";");

            Integer[] integers = new Integer[split.length];

            for (int i = 0; i < integers.length; i++) {
                integers[i] = Integer.parseInt(split[i]);
            }

            ints = Arrays.asList(integers);
        }

        return ints;
    }

    /**
     * Reads the whole stream line by line with the platform charset and puts "\n" after every
     * line. A non-empty result therefore always ends with a newline, and "\r\n" endings become
     * "\n". Read errors go to App.handle. The reader, and with it the given stream, is closed in
     * every case.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            App.handle(e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                App.handle(e);
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when the file cannot be opened, because FileNotFoundException is an IOException
     * and is caught here.
     */
    public static String getStringFromFile(String filePath) {
        String ret = null;
        FileInputStream fl = null;
        try {
            fl = new FileInputStream(new File(filePath));
            ret = convertStreamToString(fl);
        } catch (IOException e) {
            App.handle(e);
        } finally {
            if (fl != null) {
                try {
                    fl.close();
                } catch (IOException e) {
                    App.handle(e);
                }
            }
        }
        return ret;
    }

    public static String htmlColor(int color) {
        // The mask drops the alpha byte, so 0x80FF8000 gives "#FF8000": always six uppercase hex
        // digits.
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static PointF getRelativePoint(View view, MotionEvent event) {
        // Subtracts the view's left and top, which are offsets within its parent, from the raw
        // screen coordinates of the event.
        return new PointF(event.getRawX() - view.getLeft(), event.getRawY() - view.getTop());
    }

    public static boolean rectContainsPoint(RectF rect, PointF point) {
        return rectContainsPointWithExtra(rect, point, 0);
    }

    /**
     * Grows the rectangle by extra on each side, with edges inclusive. For a rect spanning x
     * 10..20 with extra 5, x = 25 counts as inside and x = 26 does not.
     */
    public static boolean rectContainsPointWithExtra(RectF rect, PointF point, int extra) {
        return rect.left - extra <= point.x  && rect.right + extra>= point.x && rect.top - extra <= point.y  && rect.bottom + extra >= point.y;
    }

    /**
     * Takes the height before the width. For example, 100x50 scaled to newWidth 200 and newHeight
     * 25 gives scale factors 2 and 0.5. Passing false for the filter flag means no smoothing is
     * applied when scaling.
     */
    public static Bitmap resizeBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    /**
     * Shows the up arrow with a custom back icon and keeps the title. The logo is switched off and
     * the icon is replaced by the transparent drawable. The activity must have a support action
     * bar, or getSupportActionBar returns null here.
     */
    public static void setUpBackButton(ActionBarActivity activity) {
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ico_btn_back);
        activity.getSupportActionBar().setIcon(transparentDrawable);
    }

    /**
     * Copies the stream in 16 KB chunks. It returns null when reading fails. It also closes the
     * caller's input stream.
     */
    public static byte[] toByteArray(InputStream input) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] bytes = null;
        try {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, n);
            }
            output.flush();
            bytes = output.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                output.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    /**
     * Converts dp to pixels and adds 0.5 so that a later int cast rounds rather than truncates. At
     * density 1.5, 3 dp gives 4.5 + 0.5 = 5.0.
     */
    public static float pixels(Context context, float dps) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (dps * scale + 0.5f);
    }

    /**
     * Width of one item when itemsCountInline items and the gaps between them fill the screen
     * width, minus the side padding on both edges. For example, width 1080, density 3, padding 10
     * dp gives 30.5 px and gap 5 dp gives 15.5 px. With 3 items: 1080 − 61 − 31 = 988, and 988 / 3
     * rounds to 329.
     */
    public static int widthPart(int scrollPaddingDps, int itemsCountInline, int betweenItemsPaddingDps) {
        // The size is read only once, so later calls keep the first measured width and height.
        if (width == 0) {
            WindowManager wm = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();
        }

        return Math.round((width - 2 * pixels(App.getInstance(), scrollPaddingDps) - (itemsCountInline - 1) * pixels(App.getInstance(), betweenItemsPaddingDps)) / itemsCountInline);
    }

    /**
     * Width divided by height. The widthPart call exists only to fill the size cache, so its
     * arguments do not matter.
     */
    public static float screenRatio() {
        if (width == 0)
            widthPart(10, 10, 10);

        return 1.0f * width / height;
    }

    /** Create a file Uri for saving an image */
    public static Uri getOutputImageFileUri() {

        final File file = getOutputImageFile();

        // Null is passed through when getOutputImageFile could not make a file.
        return file == null ? null : Uri.fromFile(file);
    }

    /** Create a File for saving an image */
    public static File getOutputImageFile() {

        // Returns null after a toast if external storage is not mounted, and null if the pictures
        // subdirectory cannot be created. Otherwise it returns a File named
        // IMG_<yyyyMMdd_HHmmss>.jpg. The file itself is not created, and two calls within the same
        // second return the same name.
        File mediaStorageDir = null;
        File mediaFile = null;

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            App.toast("Cannot access SD card");
        } else {

            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "RUNICO");
            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.d("MyCameraApp", "failed to create directory");
                    return null;
                }
            }

            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }

        return mediaFile;
    }

    /**
     * Traces the outline clockwise from the top centre. A positive tr ends the right side with a
     * half-ellipse that is tr wide and as tall as the rect. A positive tl does the same on the
     * left. Zero gives square corners. For rect (0,0,100,40) with tr 20, the line runs to (80,0),
     * and the arc on oval (60,0,100,40) starts at its top (270°) and sweeps 180° down to (80,40).
     */
    public static Path roundedRectPath(Rect rect, int tl, int tr) {

        Path path = new Path();

        path.moveTo(rect.centerX(), rect.top);

        if (tr > 0) {
            path.lineTo(rect.right - tr, rect.top);
            path.arcTo(new RectF(rect.right - tr * 2, rect.top, rect.right, rect.bottom), 270, 180);
        }
        else {
            path.lineTo(rect.right, rect.top);
            path.lineTo(rect.right, rect.bottom);
        }

        if (tl > 0) {
            path.lineTo(rect.left + tl, rect.bottom);
            path.arcTo(new RectF(rect.left, rect.top, rect.left + tl * 2, rect.bottom), 90, 180);
        }
        else {
            path.lineTo(rect.left, rect.bottom);
            path.lineTo(rect.left, rect.top);
        }

        path.close();


        return path;
    }

    /**
     * Finds files whose names split on "." into exactly five pieces starting with "widget" and
     * this widget id. It keeps the newest by lastModified and deletes the others. It returns the
     * third piece as the formula id, or -1 when no file matches. If two files have the same time,
     * the first one listed is kept.
     */
    public static int widgetFormulaId(Context context, int widgetId) {

        int result = -1;
        File newestFile = null;
        File[] files = context.getFilesDir().listFiles();
        List<File> matches = new ArrayList<File>();
        long lastModified = 0;

        for (File f : files) {

            final String[] pieces = StringUtils.split(f.getName(), ".");

            // Five pieces match widgetFileName: "widget.7.12.3.png" splits into [widget, 7, 12, 3,
            // png].
            if (pieces == null || pieces.length != 5 || !StringUtils.equals(pieces[0], "widget") || !StringUtils.equals(pieces[1], "" + widgetId)) continue;

            if (newestFile == null || lastModified < f.lastModified()) {
                newestFile = f;
                lastModified = f.lastModified();
            }

            matches.add(f);
        }

        // Older duplicates are removed, so only one image file remains per widget.
        if (matches.size() > 1) {
            for (File file: matches) {
                if (file != newestFile) {
                    file.delete();
                }
            }
        }

        if (newestFile != null) {
            String[] parts = StringUtils.split(newestFile.getName(), ".");
            // A non-numeric third piece throws NumberFormatException here.
            result = Integer.parseInt(parts[2]);
        }

        return result;
    }

    /**
     * Returns the fourth piece, the pad, from the first matching file in listing order. It has no
     * newest-file check, so it agrees with widgetFormulaId once that method has removed older
     * duplicates. It returns -1 when nothing matches.
     */
    public static int widgetFormulaPad(Context context, int widgetId) {
        int result = -1;
        File[] files = context.getFilesDir().listFiles();
        for (File f : files) {
            final String[] pieces = StringUtils.split(f.getName(), ".");
            if (pieces != null && pieces.length == 5 && StringUtils.equals(pieces[0], "widget") && StringUtils.equals(pieces[1], widgetId + "")) {
                result = Integer.parseInt(pieces[3]);
                break;
            }
        }
        return result;
    }

    /**
     * Only builds the path; nothing is written to disk.
     */
    public static File widgetFile(Context context, int widgetId, int formulaId, int pad) {
        String name = widgetFileName(widgetId, formulaId, pad);
        return new File(context.getFilesDir(), name);
    }

    /**
     * Creates the subdirectory on external storage if needed and returns <fileName>.jpg inside it.
     * Any existing file at that path is deleted first so that writeToFile's createNewFile can
     * succeed.
     */
    public static File exportFile(String fileName) throws IOException {

        final File publicDir =  new File(Environment.getExternalStorageDirectory() + File.separator + "RUNICO");

        if (!publicDir.exists()) {
            publicDir.mkdir();
        }

        File file = new File(publicDir.getPath() + File.separator + fileName + ".jpg");

        if (file.exists()) {
            file.delete();
        }

        return file;
    }

    private static String widgetFileName(int widgetId, int formulaId, int pad) {
        return "widget." + widgetId + "." + formulaId + "." + pad +".png";
    }

    /**
     * Writes only when createNewFile actually creates the file. For a file that already exists, it
     * returns false and writes nothing. Any exception goes to App.handle and the result is false.
     */
    public static boolean writeToFile(Context context, byte[] data, File file) {

        boolean ok = false;

        try {

            if (file.createNewFile()) {
                FileOutputStream fOut = new FileOutputStream(file);
                fOut.write(data);
                fOut.close();
                ok = true;
            }

        } catch (Exception e) {
            App.handle(e);
        }

        return ok;
    }
}
