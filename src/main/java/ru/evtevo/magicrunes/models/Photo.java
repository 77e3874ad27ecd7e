/*
 * Describes one image in the photos table: its source and source kind, an optional bezel, a color,
 * a nine-value matrix stored as text, and the gallery that owns it. getSource turns relative paths
 * of server-hosted kinds into full addresses, and getMatrixFloat and setMatrixFloat convert the
 * pipe-separated matrix string to and from a float array. Cached bitmap names are derived from the
 * row id, so they are distinct only once the photo has been saved and given an id.
 */
package ru.evtevo.magicrunes.models;

import android.os.AsyncTask;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang3.StringUtils;

import ru.evtevo.magicrunes.models.dao.PhotoDao;

@DatabaseTable(tableName = "photos", daoClass = PhotoDao.class)
public class Photo extends DefaultProduct {

    /**
     * Relative sources of WALLPAPERS and BACKGROUNDS photos are appended to this base. The
     * "magicrunes.server" property points it at another server.
     */
    public static final String SERVER_URL = System.getProperty("magicrunes.server", "http://appserver.example/mobile");

    /**
     * Stored by ordinal through ENUM_INTEGER here and in Gallery, so the constants must keep their
     * order.
     */
    public enum SourceType {
        GALLERY,
        CAMERA,
        WALLPAPERS,
        BACKGROUNDS,
        SOCIAL
    }

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int index;
    @DatabaseField
    private String source;
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private SourceType sourceType;
    @DatabaseField
    private String bezelSource;
    @DatabaseField
    private int color;
    @DatabaseField
    private String matrix;

    @DatabaseField(foreign = true)
    private Gallery gallery;

    @Override
    public boolean requiresPurchase() {
        return StringUtils.isNotBlank(getProductIdentifier());
    }

    @Override
    public AsyncTask<Void, Void, Void> buy() {
        return null;
    }

    public String getFullBitmapName() {
        return id + "_full";
    }

    public String getThumbBitmapName() {
        return id + "_thumb";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getSource() {
        // Only this getter adds the prefix; the field keeps the relative value, so passing
        // getSource back into setSource would store the prefixed one.
        return sourceType == SourceType.WALLPAPERS || sourceType == SourceType.BACKGROUNDS ? SERVER_URL + source : source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public String getBezelSource() {
        return bezelSource;
    }

    public void setBezelSource(String bezelSource) {
        this.bezelSource = bezelSource;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public Gallery getGallery() {
        return gallery;
    }

    public void setGallery(Gallery gallery) {
        this.gallery = gallery;
    }

    /**
     * Null for a blank matrix; otherwise fills a 9-element array in order, leaving trailing
     * entries at 0 when fewer parts are stored: "1.0|0.0|5.0" gives [1, 0, 5, 0, 0, 0, 0, 0, 0].
     */
    public float[] getMatrixFloat() {
        float[] matrix = null;
        if (StringUtils.isBlank(getMatrix())) {
            return matrix;
        }
        String[] comps = StringUtils.split(getMatrix(), "|");
        matrix = new float[9];
        for (int i = 0; i < comps.length; i++) {
            matrix[i] = Float.parseFloat(comps[i]);
        }

        return matrix;
    }

    /**
     * Joins with | and no trailing separator, using float decimal text so getMatrixFloat can read
     * it back: {1f, 2.5f} gives "1.0|2.5".
     */
    public void setMatrixFloat(float[] matrix) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < matrix.length; i++) {
            builder.append(matrix[i]).append(i == matrix.length - 1 ? "" : "|");
        }
        this.matrix = builder.toString();
    }

    public String getMatrix() {
        return matrix;
    }

    public void setMatrix(String matrix) {
        this.matrix = matrix;
    }
}
