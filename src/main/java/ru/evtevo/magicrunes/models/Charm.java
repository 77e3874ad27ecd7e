package ru.evtevo.magicrunes.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.models.dao.CharmDao;

/**
 * A photo with formulas laid on it. The formula ids are stored like Formula.runes, and their order
 * matches the formula images of CharmViewGroup.
 */
@DatabaseTable(tableName = "charms", daoClass = CharmDao.class)
public class Charm {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String desc;
    @DatabaseField(foreign = true)
    private Photo photo;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Integer> formulas = new ArrayList<>();
    @DatabaseField(columnName = "enchanted")
    private boolean enchanted;
    @DatabaseField(columnName = "fromDate")
    private Date from;
    @DatabaseField(columnName = "toDate")
    private Date to;

    public void addFormulaId(int formulaId) {
        formulas.add(formulaId);
    }

    /**
     * The stored list itself, so removing from it changes the charm.
     */
    public ArrayList<Integer> getFormulas() {
        return formulas;
    }

    /**
     * Only the photo's id is read with the charm; this loads the rest of its row.
     */
    public Photo getPhotoInitialized() {
        return App.db.getPhotoDao().refreshPhoto(photo);
    }

    public int getId() {
        return id;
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

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public boolean isEnchanted() {
        return enchanted;
    }

    public void setEnchanted(boolean enchanted) {
        this.enchanted = enchanted;
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }
}
