/*
 * Walks the formula-choosing screens as separate Robolectric activities: categories, the formula
 * list, a formula, then the photo sources. next reads the intent one activity started for result,
 * and open builds the next activity from it, so each step runs on the real intents. Results are
 * handed back up the chain with receiveResult, from the last screen to the first. The static
 * fields keep the activities and intents of the most recent chooseFormula call so a test can feed
 * results back through them. The remaining tests check camera and gallery photos, backing out of
 * the photo panel, and rules of the formula and photo models.
 */
package ru.evtevo.magicrunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import ru.evtevo.magicrunes.models.Charm;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.models.Photo;

@RunWith(RobolectricTestRunner.class)
public class FormulaPathTest {

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass sets the component to the given type, so any intent, even an empty one, opens
        // that activity with its extras.
        return Robolectric.buildActivity(type, intent.setClass(App.getInstance(), type)).setup().get();
    }

    static Intent next(Activity activity) {
        // Reads the next intent the activity started for result. Each call consumes one, and it
        // throws a NullPointerException if nothing was started.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Categories, love, the first formula, use: the charm holds a copy and the photo panel opens.
     */
    private static CategoriesActivity categories;
    /**
     * Every chooseFormula call overwrites these, including a second call within one test, so they
     * always refer to the most recent chain.
     */
    private static FormulasListActivity list;
    private static Intent toList, toFormula;

    static FormulaActivity chooseFirstLoveFormula(Charm charm) {
        return chooseFormula(charm, R.id.catL);
    }

    /**
     * Categories, the given tile, the first formula, use.
     */
    static FormulaActivity chooseFormula(Charm charm, int category) {
        // Each screen is opened from the intent the previous one started; only the first gets the
        // charm id directly.
        categories = open(CategoriesActivity.class, new Intent().putExtra("EXTRA_CHARM_ID", charm.getId()));
        categories.findViewById(category).performClick();
        toList = next(categories);
        list = open(FormulasListActivity.class, toList);
        ListView formulas = (ListView) list.findViewById(R.id.formulasList);
        // Row 0's child view is passed, so the list must have laid out at least one row during
        // setup.
        formulas.performItemClick(formulas.getChildAt(0), 0, 0);
        toFormula = next(list);
        FormulaActivity formula = open(FormulaActivity.class, toFormula);
        // Pressing use adds a copy of the formula to the charm and opens the photo panel, as the
        // test below checks.
        formula.findViewById(R.id.btnUse).performClick();
        return formula;
    }

    @Test
    public void formulaIsChosenIntoACharm() throws Exception {
        MainTest.signIn();
        Charm charm = MainTest.charm(null, null, null);
        FormulaActivity formula = chooseFirstLoveFormula(charm);

        assertEquals("LOVE", formula.getTitle().toString());
        assertEquals("Love formula 1", ((TextView) formula.findViewById(R.id.title)).getText().toString());
        // The hidden photo panel becomes visible after use.
        assertEquals(View.VISIBLE, formula.findViewById(R.id.hidden_panel).getVisibility());
        charm = App.db.getCharmDao().getById(charm.getId());
        assertEquals("Love formula 1", charm.getTitle());
        Formula copy = App.db.getFormulaDao().getById(charm.getFormulas().get(0));
        // The charm holds a copy, not the original formula, and the copy keeps the original's
        // category.
        assertTrue(copy.isCopy());
        assertEquals(Formula.Category.LOVE, copy.getCategory());
    }

    @Test
    public void wallpaperIsChosenThroughTheGrid() throws Exception {
        MainTest.signIn();
        Charm charm = MainTest.charm(null, null, null);
        FormulaActivity formula = chooseFirstLoveFormula(charm);
        formula.findViewById(R.id.btnWallpaper).performClick();
        Intent toPhotos = next(formula);
        final PhotoListActivity photos = open(PhotoListActivity.class, toPhotos);
        final GridView grid = (GridView) photos.findViewById(R.id.grid);
        // Four wallpapers: the first loads its image and hides its progress bar, and the third
        // carries a lock.
        assertEquals(4, grid.getAdapter().getCount());
        TestApp.waitFor(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.lock).getVisibility());

        // Opening the locked third wallpaper shows the lock and a buy button.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        Intent toLocked = next(photos);
        PhotoViewActivity locked = open(PhotoViewActivity.class, toLocked);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock).getVisibility());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.btnBuy).getVisibility());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent toView = next(photos);
        PhotoViewActivity view = open(PhotoViewActivity.class, toView);
        // Using the free first wallpaper sets RESULT_OK on the viewer.
        view.findViewById(R.id.btnUse).performClick();
        ShadowActivity viewed = shadowOf(view);
        assertEquals(Activity.RESULT_OK, viewed.getResultCode());

        // Each result is fed back up the chain by hand, from viewer to photos, formula, list and
        // categories. Each screen gets the result intent of the screen below.
        shadowOf(photos).receiveResult(toView, viewed.getResultCode(), viewed.getResultIntent());
        shadowOf(formula).receiveResult(toPhotos, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(formula).getResultCode());
        shadowOf(list).receiveResult(toFormula, Activity.RESULT_OK, shadowOf(formula).getResultIntent());
        shadowOf(categories).receiveResult(toList, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(categories).getResultCode());
        // Categories finishes with the charm's id in its result.
        assertEquals(charm.getId(), shadowOf(categories).getResultIntent().getIntExtra("EXTRA_CHARM_ID", -1));
        Photo photo = App.db.getCharmDao().getById(charm.getId()).getPhotoInitialized();
        // The charm's photo is the first wallpaper, and reading its stored path adds the server
        // url.
        assertEquals(Photo.SERVER_URL + "/wallpapers/w1.png", photo.getSource());
    }

    @Test
    public void cameraResultIsStoredAndShown() throws Exception {
        MainTest.signIn();
        Charm charm = MainTest.charm(null, null, null);
        FormulaActivity formula = chooseFirstLoveFormula(charm);
        // External storage is mounted and MediaScanner is registered under the MediaStore
        // authority, so the camera request can resolve a file uri.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        formula.findViewById(R.id.btnCamera).performClick();
        Intent capture = next(formula);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xFF336699);
        // The capture's EXTRA_OUTPUT names a file. A 40 by 30 PNG of one colour is written there
        // as the camera would, and the result comes back with no data intent.
        android.net.Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(target.getPath())) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(formula).receiveResult(capture, Activity.RESULT_OK, null);

        Intent toView = next(formula);
        final PhotoViewActivity view = open(PhotoViewActivity.class, toView);
        TestApp.waitFor(() -> ((ImageView) view.findViewById(R.id.image)).getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.image)).getDrawable()).getBitmap();
        // PNG is lossless, so the shown pixel must equal the written colour.
        assertEquals(0xFF336699, shown.getPixel(0, 0));
        view.findViewById(R.id.btnUse).performClick();
        shadowOf(formula).receiveResult(toView, Activity.RESULT_OK, shadowOf(view).getResultIntent());
        // Using the shot stores the photo on the charm as a camera source.
        assertEquals(Photo.SourceType.CAMERA, App.db.getCharmDao().getById(charm.getId()).getPhotoInitialized().getSourceType());

        // A second charm and a new chain, which replaces the static chain fields.
        FormulaActivity again = chooseFirstLoveFormula(MainTest.charm(null, null, null));
        again.findViewById(R.id.btnPhone).performClick();
        Intent pick = next(again);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/7");
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // The content resolver serves the PNG bytes for the picked uri, which the activity reads
        // when it gets the pick result.
        shadowOf(again.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(bytes.toByteArray()));
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The next started intent carries the stored photo's id, and that photo is recorded as a
        // gallery source.
        Photo stored = App.db.getPhotoDao().getById(next(again).getIntExtra(PhotoListActivity.EXTRA_PHOTO_ID, -1));
        assertEquals(Photo.SourceType.GALLERY, stored.getSourceType());
    }

    /**
     * The host's media scanner, which the platform asks when a file uri is handed to the camera.
     */
    public static class MediaScanner extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new java.io.File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The other overrides return null or 0, so the provider serves nothing besides call.
         */
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void backingOutOfThePhotoPanelDropsTheNewFormula() throws Exception {
        MainTest.signIn();
        Charm charm = MainTest.charm(null, null, null);
        FormulaActivity formula = chooseFirstLoveFormula(charm);
        formula.findViewById(R.id.btnWallpaper).performClick();
        // The photo panel's request is answered with RESULT_CANCELED.
        shadowOf(formula).receiveResult(next(formula), Activity.RESULT_CANCELED, null);
        // the removal is made on the screen's charm; saving it is left to the next choice
        formula.findViewById(R.id.btnUse).performClick();
        // One formula remains, so the cancelled one did not stay beside the one added by the
        // second use.
        assertEquals(1, App.db.getCharmDao().getById(charm.getId()).getFormulas().size());
    }

    @Test
    public void formulaRules() {
        List<Formula> love = App.db.getFormulaDao().getAllNotCopiedFormulas(Formula.Type.ANY, Formula.Category.LOVE);
        assertEquals(2, love.size());
        // Of the two original love formulas, the one that requires purchase gets a price of 1.99,
        // and the other is saved as it is.
        Formula paid = love.get(0).requiresPurchase() ? love.get(0) : love.get(1);
        paid.setPrice("1.99");
        App.db.getFormulaDao().save(paid);
        Formula free = love.get(0) == paid ? love.get(1) : love.get(0);
        App.db.getFormulaDao().save(free);
        List<Formula> freeFirst = App.db.getFormulaDao().getAllNotCopiedFormulasFreeFirst(Formula.Type.ANY, Formula.Category.LOVE);
        // Free-first ordering puts the free formula ahead of the priced one.
        assertEquals(free.getId(), freeFirst.get(0).getId());
        // There are ten original formulas of type FORMULA across all categories, and no runes.
        assertEquals(10, App.db.getFormulaDao().getAllNotCopiedFormulasFreeFirst(Formula.Type.FORMULA, Formula.Category.ANY).size());
        assertEquals(0, App.db.getFormulaDao().getAllNotCopiedFormulas(Formula.Type.RUNE, Formula.Category.ANY).size());

        // categoryFromString maps a to CUSTOM, while null and X both fall back to ANY.
        assertEquals(Formula.Category.CUSTOM, Formula.categoryFromString("a"));
        assertEquals(Formula.Category.ANY, Formula.categoryFromString(null));
        assertEquals(Formula.Category.ANY, Formula.categoryFromString("X"));

        Formula parsed = new Formula();
        // Entries are split on semicolons, a trailing r sets the angle to 180, and the empty entry
        // is skipped: 3;5r;;0 gives runes 3, 5, 0 with angles 0, 180, 0.
        parsed.parseRunes("3;5r;;0");
        assertEquals(java.util.Arrays.asList(3, 5, 0), parsed.getRunes());
        assertEquals(java.util.Arrays.asList(0, 180, 0), parsed.getAngles());

        Photo wallpaper = new Photo();
        wallpaper.setSource("/w.png");
        wallpaper.setSourceType(Photo.SourceType.WALLPAPERS);
        // A wallpaper source gets the server url prefixed when read, while a social source is
        // returned as stored.
        assertEquals(Photo.SERVER_URL + "/w.png", wallpaper.getSource());
        wallpaper.setSourceType(Photo.SourceType.SOCIAL);
        assertEquals("/w.png", wallpaper.getSource());
    }
}
