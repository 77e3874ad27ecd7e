/*
 * Represents a purchasable collection of photos in the galleries table, with a cover photo and a
 * list of photos. ORMLite loads the photos eagerly through the foreign collection, while the cover
 * arrives as a foreign reference holding only its id until loadCover or getCoverInitialized
 * refreshes it through the photo DAO. Database errors during a refresh or when creating the
 * collection go to App.handle instead of being thrown. Photos added before any collection exists
 * go into an empty foreign collection obtained from the gallery DAO.
 */
package ru.evtevo.magicrunes.models;

import android.os.AsyncTask;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

import ru.evtevo.magicrunes.App;

@DatabaseTable(tableName = "galleries")
public class Gallery extends DefaultProduct {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String title;
    @DatabaseField
    private String desc;

    @DatabaseField(foreign = true)
    private Photo cover;
    @DatabaseField
    private int num;

    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private Photo.SourceType sourceType;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<Photo> photos;

    public Photo loadCover() {
        try {
            // refresh fills the cover's other fields in place from its row; the same object is
            // returned whether or not it succeeded.
            App.db.getPhotoDao().refresh(cover);
        } catch (SQLException e) {
            App.handle(e);
        }
        return cover;
    }

    public Collection<Photo> loadPhotos() {
        // Returns a fixed-size snapshot, so later changes to the gallery's photos do not show up
        // in it.
        return Arrays.asList(photos.toArray(new Photo[0]));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Photo getCover() {
        return cover;
    }

    public Photo getCoverInitialized() {
        try {
            App.db.getPhotoDao().refresh(cover);
        } catch (SQLException e) {
            App.handle(e);
        }
        return cover;
    }

    public void setCover(Photo cover) {
        this.cover = cover;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public Photo.SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(Photo.SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public ForeignCollection<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(ForeignCollection<Photo> photos) {
        this.photos = photos;
    }

    @Override
    public boolean requiresPurchase() {
        return StringUtils.isNotBlank(getProductIdentifier());
    }

    @Override
    public AsyncTask<Void, Void, Void> buy() {
        return null;
    }

    public void addPhoto(Photo photo) {
        // A gallery built in code has no collection until one is created here; if creation fails
        // the error is handled and the add below throws NullPointerException. Adding to an ORMLite
        // foreign collection also writes the photo to the database.
        if (photos == null) {
            try {
                photos = App.db.getGalleryDao().getEmptyForeignCollection("photos");
            } catch (SQLException e) {
                App.handle(e);
            }
        }
        photos.add(photo);
    }
}
