/*
 * Opens the app's SQLite store and fills it when it is first created. onCreate builds six tables
 * and then seeds formulas and photo galleries from locale-specific CSV assets through the private
 * CSVContent reader; onUpgrade drops all six tables and rebuilds them the same way. The DAO
 * getters build each DAO on first use, cache it, and return null if it can't be built. Profile
 * features are seeded separately by importFeaturesIfRequired, and rune titles and texts are read
 * on demand from a CSV kept in a static cache.
 */
package ru.evtevo.magicrunes.models.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import au.com.bytecode.opencsv.CSVReader;

import org.apache.commons.lang3.StringUtils;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.models.Charm;
import ru.evtevo.magicrunes.models.Feature;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.models.Gallery;
import ru.evtevo.magicrunes.models.Photo;
import ru.evtevo.magicrunes.models.Profile;

public class Database extends OrmLiteSqliteOpenHelper {

    /**
     * Each DAO is built by its getter on first request and reused after that.
     */
    private CharmDao charmDao = null;
    private PhotoDao photoDao = null;
    private FormulaDao formulaDao = null;
    private ProfileDao profileDao = null;
    private FeatureDao featureDao = null;
    private GalleryDao galleryDao = null;

    private static final String DATABASE_NAME = "runico.db";
    /**
     * Raising this makes onUpgrade drop and recreate every table, so all stored rows, including
     * the profile and its features, are replaced by a fresh import.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TAG = Database.class.getSimpleName();

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // The tables must exist before importData runs, because the import inserts rows into
            // them.
            TableUtils.createTable(connectionSource, Charm.class);
            TableUtils.createTable(connectionSource, Photo.class);
            TableUtils.createTable(connectionSource, Formula.class);
            TableUtils.createTable(connectionSource, Profile.class);
            TableUtils.createTable(connectionSource, Feature.class);
            TableUtils.createTable(connectionSource, Gallery.class);
            importData(App.getInstance());
        } catch (SQLException e) {
            Log.e(TAG, "error creating DB " + DATABASE_NAME);
            // Rethrowing unchecked sends the failure to the code that opened the database instead
            // of hiding it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVer, int newVer) {
        try {
            // The true flag ignores errors, so a table that is already missing does not stop the
            // rebuild.
            TableUtils.dropTable(connectionSource, Charm.class, true);
            TableUtils.dropTable(connectionSource, Photo.class, true);
            TableUtils.dropTable(connectionSource, Formula.class, true);
            TableUtils.dropTable(connectionSource, Profile.class, true);
            TableUtils.dropTable(connectionSource, Feature.class, true);
            TableUtils.dropTable(connectionSource, Gallery.class, true);
            // Rebuilding goes through onCreate, so the CSV import runs again as on a first
            // install.
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, "error upgrading db " + DATABASE_NAME + "from ver " + oldVer);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the cached DAO, or null after App.handle when it can't be built; the getters below
     * follow the same pattern.
     */
    public CharmDao getCharmDao() {
        try {
            if (charmDao == null) {
                charmDao = new CharmDao(getConnectionSource(), Charm.class);
            }
            return charmDao;
        } catch (SQLException ex) {
            App.handle(ex);
            return null;
        }
    }

    public PhotoDao getPhotoDao() {
        try {
            if (photoDao == null) {
                photoDao = new PhotoDao(getConnectionSource(), Photo.class);
            }
            return photoDao;
        } catch (SQLException ex) {
            App.handle(ex);
            return null;
        }
    }

    public FormulaDao getFormulaDao() {
        try {
            if (formulaDao == null) {
                formulaDao = new FormulaDao(getConnectionSource(), Formula.class);
            }
            return formulaDao;
        } catch (SQLException ex) {
            App.handle(ex);
            return null;
        }
    }

    public ProfileDao getProfileDao() {
        try {
            if (profileDao == null) {
                profileDao = new ProfileDao(getConnectionSource(), Profile.class);
            }
            return profileDao;
        } catch (SQLException ex) {
            App.handle(ex);
            return null;
        }
    }

    public FeatureDao getFeatureDao() {
        try {
            if (featureDao == null) {
                featureDao = new FeatureDao(getConnectionSource(), Feature.class);
            }
            return featureDao;
        } catch (SQLException ex) {
            App.handle(ex);
            return null;
        }
    }

    public GalleryDao getGalleryDao() {
        try {
            if (galleryDao == null) {
                galleryDao = new GalleryDao(getConnectionSource(), Gallery.class);
            }
            return galleryDao;
        } catch (SQLException ex) {
            App.handle(ex);
            return null;
        }
    }

    @Override
    public void close() {
        // After the helper closes, the charm, photo and formula caches are cleared so their
        // getters build new DAOs on the next request.
        super.close();
        charmDao = null;
        photoDao = null;
        formulaDao = null;
    }

    private void importData(Context context) {
        try {
            // Set before any row is read, so the flag is on even when the import stops partway.
            App.firstLaunch = true;
            var photos = new CSVContent(context, "wallpapers.csv");
            var background = new CSVContent(context, "backgrounds.csv");
            var runes = new CSVContent(context, "runes.csv");
            // size() is 0 when the asset couldn't be read, so a missing file just skips the loop.
            for (int i = 0; i < runes.size(); i++) {
                Formula formula = new Formula();
                // getInteger gives 0 for a missing or non-numeric cell, so such a row gets id 0.
                formula.setId(runes.getInteger(i, "Номер"));
                // Product ids are rewritten and lowercased, e.g. "com.magic.Rune5" becomes
                // "ru.evtevo.magicrunes.rune5".
                formula.setProductIdentifier(runes.getString(i, "Продукт").replace("com.magic.", "ru.evtevo.magicrunes.").toLowerCase());
                formula.setTitle(runes.getString(i, "Наименование"));
                formula.setDesc(runes.getString(i, "Описание"));
                formula.setText(runes.getString(i, "Текст"));
                // The "Тип" cell is an ordinal: 0 picks the first Formula.Type constant and 2 the
                // third; a value past the last constant throws and ends the import through the
                // catch below.
                formula.setType(Formula.Type.values()[runes.getInteger(i, "Тип")]);
                formula.setCategoryFromString(runes.getString(i, "Категория"));
                String runesStr = runes.getString(i, "Состав");
                // Spaces become the ';' separator before parsing, so "1 5 7" reaches parseRunes as
                // "1;5;7".
                runesStr = StringUtils.replace(runesStr, " ", ";");
                formula.parseRunes(runesStr);
                formula.setPad(0);
                App.db.getFormulaDao().create(formula);
            }
            // Wallpapers and backgrounds go through the same grouping and differ only in the
            // source type stamped on their galleries and photos.
            galleriesFromCSV(photos, Photo.SourceType.WALLPAPERS);
            galleriesFromCSV(background, Photo.SourceType.BACKGROUNDS);
        } catch (Throwable ex) {
            App.handle(ex);
        }
    }

    public void importFeaturesIfRequired(Context context) {
        Profile profile = App.getProfile();
        // Seeding runs only while the profile's collection is empty.
        if (profile.getFeatures().size() <= 0) {
            try {
                // Sets a new empty features collection on the profile before the feature rows are
                // created.
                getProfileDao().assignEmptyForeignCollection(profile, "features");
                var features = new CSVContent(context, "features.csv");
                for (int i = 0; i < features.size(); i++) {
                    Feature feature = new Feature();
                    feature.setProfile(App.getProfile());
                    feature.setProductIdentifier(features.getString(i, "Продукт").replace("com.magic.", "ru.evtevo.magicrunes.").toLowerCase());
                    // The type is chosen by ordinal from the "Тип" cell, the same way formula
                    // types are chosen in importData.
                    feature.setTyp(Feature.Type.values()[features.getInteger(i, "Тип")]);
                    App.db.getFeatureDao().create(feature);
                }
                // After the CSV rows, one more feature of type CUSTOM_FORMULAS_TUTORIAL is added,
                // with no product identifier set.
                Feature feature = new Feature();
                feature.setProfile(App.getProfile());
                feature.setTyp(Feature.Type.CUSTOM_FORMULAS_TUTORIAL);
                App.db.getFeatureDao().create(feature);
                getProfileDao().save(profile);
            } catch (SQLException ex) {
                App.handle(ex);
            }
        }
    }

    /**
     * Groups rows by the "Номер галереи" column. The first row with a number creates the gallery
     * and its cover photo in the database, and each later row with that number becomes a photo
     * added to it. Example: numbers 3, 3, 5 give gallery 3 with one extra photo from the second
     * row, then gallery 5. The rows need not be adjacent, because each row searches every gallery
     * built so far.
     */
    private List<Gallery> galleriesFromCSV(CSVContent batch, Photo.SourceType sourceType) throws SQLException {
        List<Gallery> galleries = new ArrayList<>();
        for (int i = 0; i < batch.size(); i++) {
            Gallery gallery = null;
            for (Gallery g : galleries) {
                if (g.getNum() == batch.getInteger(i, "Номер галереи").intValue()) {
                    gallery = g;
                    break;
                }
            }
            if (gallery == null) {
                gallery = new Gallery();
                galleries.add(gallery);
            }
            // A new gallery still has number 0, which marks it as not yet filled from its first
            // row; that row's frame URL, colour and photo index are never read.
            if (gallery.getNum() == 0) {
                gallery.setNum(batch.getInteger(i, "Номер галереи"));
                gallery.setSourceType(sourceType);
                gallery.setTitle(batch.getString(i, "Название галереи"));
                gallery.setDesc(batch.getString(i, "Описание"));
                gallery.setProductIdentifier(batch.getString(i, "Продукт").replace("com.magic.", "ru.evtevo.magicrunes.").toLowerCase());
                Photo cover = new Photo();
                cover.setSourceType(sourceType);
                cover.setSource(batch.getString(i, "URL фото"));
                getPhotoDao().create(cover);
                gallery.setCover(cover);
                getGalleryDao().create(gallery);
            } else {
                Photo photo = new Photo();
                photo.setSourceType(sourceType);
                photo.setSource(batch.getString(i, "URL фото"));
                photo.setBezelSource(batch.getString(i, "URL рамки"));
                photo.setProductIdentifier(batch.getString(i, "Продукт").replace("com.magic.", "ru.evtevo.magicrunes.").toLowerCase());
                photo.setIndex(batch.getInteger(i, "Номер фото"));
                if (batch.has("Цвет")) {
                    String colorString = batch.getString(i, "Цвет");
                    if (StringUtils.isNotBlank(colorString)) {
                        // the last two characters, the alpha, are moved in front of the colour part
                        var alpha = colorString.substring(colorString.length() - 2);
                        // Starting at 1 drops the leading '#'. For "#FF000080" the alpha is "80",
                        // the middle is "FF0000", and the result "#80FF0000" is the ARGB form that
                        // Color.parseColor accepts.
                        colorString = colorString.substring(1, colorString.length() - 2);
                        colorString = "#" + alpha + colorString;
                        photo.setColor(Color.parseColor(colorString));
                    }
                }
                // Photos are linked to the gallery and added to it; unlike the cover, they are not
                // created through the photo DAO here.
                photo.setGallery(gallery);
                gallery.addPhoto(photo);
            }
        }
        return galleries;
    }

    /**
     * Static, so the file is read once per process and shared by all Database instances, in the
     * locale that is current at first use.
     */
    private static CSVContent runeTexts;

    private CSVContent getRuneTexts() {
        if (runeTexts == null) {
            runeTexts = new CSVContent(App.getInstance(), "runeTexts.csv");
        }
        return runeTexts;
    }

    /**
     * index is 1-based, so rune 1 reads data row 0. Columns are tried in order and the first
     * non-blank cell wins, so each locale's file needs only its own column; null when none has
     * text.
     */
    public String getRuneTitle(int index) {
        String[] columns = new String[]{"Название рус", "Name", "名前、日本語", "中文名称", "中文名稱"};
        String result = null;
        for (String column : columns) {
            result = getRuneTexts().getString(index - 1, column);
            if (StringUtils.isNotBlank(result)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Same lookup as getRuneTitle, over the English-title column names.
     */
    public String getRuneEnglishTitle(int index) {
        String[] columns = new String[]{"Название англ", "Name", "名前、英語", "英文名称", "英文名稱", "Nama"};
        String result = null;
        for (String column : columns) {
            result = getRuneTexts().getString(index - 1, column);
            if (StringUtils.isNotBlank(result)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Same lookup, for the description text.
     */
    public String getRuneText(int index) {
        String[] columns = new String[]{"Описание", "Description", "説明", "描写", "描寫", "Deskripsi"};
        String result = null;
        for (String column : columns) {
            result = getRuneTexts().getString(index - 1, column);
            if (StringUtils.isNotBlank(result)) {
                return result;
            }
        }
        return null;
    }

//    Язык и язык+страна в формате "en" и "en_US", "de" и "de_DE"

    private static class CSVContent {
        /**
         * Column names from the first CSV line; stays null when no locale folder exists, and
         * size() then reports 0 rows.
         */
        private List<String> header;
        /**
         * Data rows after the header, each an array of cells in header order.
         */
        private List<String[]> list = new ArrayList<>();

        CSVContent(Context context, String fileName) {
            try {
                var deviceLocale = Locale.getDefault();
                // Tried as language and then full locale, for example "en" and then "en_US",
                // matching the folder names in the note above.
                var locales = new String[]{deviceLocale.getLanguage(), Locale.getDefault().toString()};
                for (var locale : locales) {
                    // A folder is there when it lists files; listing "" is not relied on, since
                    // hosts differ in how deep it lists.
                    if (context.getResources().getAssets().list(locale).length > 0) {
                        // Fields are separated by ';' and quoted with '"', and no lines are
                        // skipped. The first line read is the header. The asset is closed on every path.
                        try (var reader = new CSVReader(new InputStreamReader(context.getAssets().open(locale + "/" + fileName)), ';', '"', 0)) {
                            header = Arrays.asList(reader.readNext());
                            String[] nextLine;
                            while ((nextLine = reader.readNext()) != null) {
                                list.add(nextLine);
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                // A read error, such as a folder that lacks this file, goes to App.handle and
                // keeps whatever was already loaded.
                App.handle(ex);
            }
        }

        /**
         * line counts data rows from 0, not counting the header; an unknown column gives null
         * instead of an error.
         */
        String getString(int line, String column) {
            int index = header.indexOf(column);
            if (index == -1) {
                return null;
            } else {
                return list.get(line)[index];
            }
        }

        /**
         * A missing column or a cell that isn't a plain integer gives 0: "12" parses to 12, while
         * "", " 7" and "7a" give 0.
         */
        Integer getInteger(int line, String column) {
            Integer result;
            int index = header.indexOf(column);
            if (index == -1) {
                result = 0;
            } else {
                try {
                    result = Integer.parseInt(list.get(line)[index]);
                } catch (NumberFormatException ex) {
                    result = 0;
                }
            }
            return result;
        }

        /**
         * Loops check this first, so an unread file gives no iterations instead of reaching a null
         * header.
         */
        Integer size() {
            if (header == null || header.size() == 0 || list == null) {
                return 0;
            } else {
                return list.size();
            }
        }

        /**
         * Needs a loaded header; galleriesFromCSV calls it only inside its row loop, where size()
         * was above zero.
         */
        Boolean has(String column) {
            return header.indexOf(column) != -1;
        }
    }

}
