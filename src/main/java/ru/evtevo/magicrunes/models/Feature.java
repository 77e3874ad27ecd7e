/*
 * Stores a feature row in the features table, linked to a Profile through a foreign key and tagged
 * with a Type. Every feature reports that it requires purchase, so it stays hidden until its own
 * flag or the premium purchase is set.
 */
package ru.evtevo.magicrunes.models;

import android.os.AsyncTask;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "features")
public class Feature extends DefaultProduct {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private Type typ;
    @DatabaseField(foreign = true)
    private Profile profile;

    @Override
    public boolean requiresPurchase() {
        return true;
    }

    @Override
    public AsyncTask<Void, Void, Void> buy() {
        return null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Type getTyp() {
        return typ;
    }

    public void setTyp(Type typ) {
        this.typ = typ;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * Stored as ordinals through ENUM_INTEGER, so reordering these constants changes what saved
     * rows mean.
     */
    public static enum Type {
        CUSTOM_FORMULAS_TUTORIAL,
        CUSTOM_FORMULAS,
        CATEGORY
    }
}
