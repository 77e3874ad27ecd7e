package ru.evtevo.magicrunes;

import ahoy.Ahoy;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import ru.evtevo.magicrunes.models.Feature;
import ru.evtevo.magicrunes.models.Photo;
import ru.evtevo.magicrunes.models.Profile;
import ru.evtevo.magicrunes.models.dao.Database;

public class App extends Application {

    private static final String TAG = "App";

    public static Database db;
    /**
     * Set while the database is created, that is on the first start.
     */
    public static boolean firstLaunch;

    private static App instance;
    /**
     * The profile being filled in before it is stored; ORMLite gives it no features collection.
     */
    private static Profile newProfile;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        newProfile = null;
        Ahoy.instance.start(Photo.SERVER_URL, this);
        db = new Database(this);
        // Creates the tables and imports the CSV data on the first start.
        db.getWritableDatabase();
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * The stored profile, read again on each call so its features are current. While none is
     * stored, the same new profile is returned every time.
     */
    public static Profile getProfile() {
        Profile stored = db.getProfileDao().getProfile();
        if (!stored.isNew()) {
            return stored;
        }
        if (newProfile == null) {
            newProfile = stored;
        }
        return newProfile;
    }

    /**
     * Features without a product identifier are free, so they count as purchased.
     */
    public void checkBonuses() {
        Profile profile = getProfile();
        if (profile.getFeatures() != null) {
            for (Feature feature : profile.getFeatures()) {
                if (StringUtils.isBlank(feature.getProductIdentifier()) && !feature.isPurchased()) {
                    feature.setPurchased(true);
                    db.getFeatureDao().save(feature);
                }
            }
        }
    }

    public static void handle(Throwable throwable) {
        Log.e(TAG, "Error", throwable);
    }

    public static void toast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(instance, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
