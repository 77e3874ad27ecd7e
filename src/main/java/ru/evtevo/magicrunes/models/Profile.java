/*
 * Holds the user profile and answers feature-access questions from its eagerly loaded feature
 * collection. Every lookup scans that collection in order and stops at the first match, so only
 * the first feature with a given identifier or type is looked at. Access is granted when that
 * feature is purchased or needs no purchase. saveNew writes the row, then has the database seed
 * features and the app check bonuses. save and removeFeatureType persist through the DAOs held by
 * App.db.
 */
package ru.evtevo.magicrunes.models;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import ru.evtevo.magicrunes.App;

@DatabaseTable(tableName = "profile")
public class Profile {

    /**
     * The key is set by code, not generated: 0 means unsaved, and saveNew gives the first save id
     * 1.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String firstname;
    @DatabaseField
    private String lastname;
    @DatabaseField
    private String fullname;
    @DatabaseField
    private String displayname;
    @DatabaseField
    private Date birthday;
    @DatabaseField
    private String sex;
    @DatabaseField
    private int launchCount;

    /**
     * Loaded together with the profile row; when it is null, every scan below behaves as if there
     * were no features.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<Feature> features;

    /**
     * Matches on product identifier only; if the first feature with that identifier is locked, the
     * result is false and later duplicates are not checked.
     */
    public boolean hasFeature(Feature feature) {
        boolean result = false;
        if (features != null) {
            for (Feature f : features) {
                if (f.getProductIdentifier().equals(feature.getProductIdentifier())) {
                    if (f.isPurchased() || !f.requiresPurchase()) result = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean hasFeatureType(Feature.Type type) {
        boolean result = false;
        if (features != null) {
            for (Feature f : features) {
                if (f.getTyp() == type) {
                    if (f.isPurchased() || !f.requiresPurchase()) result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Both the type and a case-insensitive suffix must match, so the suffix "RUNE5" matches an
     * identifier ending in "rune5".
     */
    public boolean hasFeatureTypeWithProductIDEndingWith(Feature.Type type, String str) {
        boolean result = false;
        if (features != null) {
            for (Feature f : features) {
                if (f.getTyp() == type && StringUtils.endsWithIgnoreCase(f.getProductIdentifier(), str)) {
                    if (f.isPurchased() || !f.requiresPurchase()) result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first feature of the type whether or not it is purchased, or null when there is
     * none.
     */
    public Feature getFeatureType(Feature.Type type) {
        Feature result = null;
        if (features != null) {
            for (Feature f : features) {
                if (f.getTyp() == type) {
                    result = f;
                    break;
                }
            }
        }
        return result;
    }

    public Feature getFeatureTypeWithProductIDEndingWith(Feature.Type type, String str) {
        Feature result = null;
        if (features != null) {
            for (Feature f : features) {
                if (f.getTyp() == type && StringUtils.endsWithIgnoreCase(f.getProductIdentifier(), str)) {
                    result = f;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Takes the feature out of the in-memory collection, saves the profile, then deletes the
     * feature row through the feature DAO; does nothing when no feature has the type.
     */
    public void removeFeatureType(Feature.Type type) {
        Feature f = getFeatureType(type);
        if (f != null) {
            features.remove(f);
            save();
            App.db.getFeatureDao().remove(f);
        }
    }

    public boolean isNew() {
        return this.id == 0;
    }

    /**
     * A profile that already has an id is updated rather than created; feature seeding runs only
     * after the row is written, because the seeded features point to the profile.
     */
    public void saveNew() throws SQLException {
        if (isNew()) {
            this.id = 1;
            App.db.getProfileDao().create(this);
        } else {
            App.db.getProfileDao().update(this);
        }
        App.db.importFeaturesIfRequired(App.getInstance());
        App.getInstance().checkBonuses();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public ForeignCollection<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(ForeignCollection<Feature> features) {
        this.features = features;
    }

    public int getLaunchCount() {
        return launchCount;
    }

    public void setLaunchCount(int launchCount) {
        this.launchCount = launchCount;
    }

    /**
     * Changes the field only; call save to store the new count.
     */
    public void incrementLaunchCount() {
        this.launchCount++;
    }

    public boolean save() {
        return App.db.getProfileDao().save(this);
    }
}
