/*
 * Models a rune formula stored in the formulas table: an ordered list of rune codes with a
 * parallel list of angles, plus placement (angle, center, size), a pad number and a category. The
 * two lists must stay the same length and aligned by index, and the rune-editing methods change
 * them together while synchronized on the formula; rune code 0 marks an empty slot. Static helpers
 * map a pad number to drawable ids and a color, with fixed pads 0 to 4 first and extra pads looked
 * up by name. Factory methods build blank, keyboard and single-rune formulas.
 */
package ru.evtevo.magicrunes.models;

import android.graphics.Color;
import android.os.AsyncTask;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.R;
import ru.evtevo.magicrunes.models.dao.FormulaDao;

@DatabaseTable(tableName = "formulas", daoClass = FormulaDao.class)
public class Formula extends DefaultProduct {

    /**
     * Pads 0 to 4 are built in; higher numbers pick extra images by their offset from PAD_STONE,
     * as in getPadBezel.
     */
    public final static int PAD_NONE = 0;
    public final static int PAD_GLASS = 1;
    public final static int PAD_METAL = 2;
    public final static int PAD_WOOD = 3;
    public final static int PAD_STONE = 4;

    /**
     * allowGeneratedIdInsert lets a row be inserted with an explicit id instead of a generated
     * one.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private Category category;
    @DatabaseField
    private String title;
    @DatabaseField
    private String desc;
    @DatabaseField
    private String text;
    /**
     * Serialized as whole Java objects; angles.get(i) belongs to runes.get(i), and the editing
     * methods here only ever write 0 or 180 into it.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Integer> runes;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Integer> angles;
    @DatabaseField
    private float angle;
    @DatabaseField
    private float centerX;
    @DatabaseField
    private float centerY;
    @DatabaseField
    private float size;
    @DatabaseField
    private boolean copy;
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private Type type;
    /**
     * Nullable; a null pad makes the pad helpers return id 0 and black.
     */
    @DatabaseField
    private Integer pad;

    @Override
    public boolean requiresPurchase() {
        // Locked only when a store product identifier is set; formulas without one are free.
        return StringUtils.isNotBlank(getProductIdentifier());
    }

    @Override
    public AsyncTask<Void, Void, Void> buy() {
        return null;
    }

    /**
     * Builds a copy with id left at its default 0 and copy set to true; purchased is taken from
     * isPurchased, so a premium purchase becomes the clone's own flag.
     */
    public Formula cloneFormula() {
        Formula formula = new Formula();
        formula.setProductIdentifier(getProductIdentifier());
        formula.setPurchased(isPurchased());
        formula.setCategory(getCategory());
        formula.setTitle(getTitle());
        formula.setDesc(getDesc());
        formula.setText(getText());
        // The clone gets copies of the runes and angles lists, so a change to it leaves the source
        // as it is. setAngles below replaces the zeroed angles; doing the two calls in the other
        // order would leave all angles at zero.
        formula.setRunesWithZeroAngles(new ArrayList<>(getRunes()));
        formula.setCopy(true);
        formula.setAngle(getAngle());
        formula.setAngles(new ArrayList<>(getAngles()));
        formula.setCenterX(getCenterX());
        formula.setCenterY(getCenterY());
        formula.setType(getType());
        formula.setSize(getSize());
        formula.setPad(getPad());
        return formula;
    }

    /**
     * Counts the five built-in pads plus each photo of every pad gallery that is not hidden for
     * lack of purchase, querying the database on each call. For example two visible pad galleries
     * of 3 and 4 photos give 5 + 3 + 4 = 12.
     */
    public static int getPadCount() {
        int result = 5;
        List<Gallery> padsGalleries = App.db.getGalleryDao().getPadsGalleries();
        for (Gallery gallery : padsGalleries) {
            if (!gallery.isNotVisibleBecauseNotPurchased()) {
                result += gallery.getPhotos().size();
            }
        }
        return result;
    }

    public int getPadBezel() {
        return getPadBezel(pad);
    }

    /**
     * Maps a pad number to a bezel drawable id, 0 meaning none: null and PAD_NONE give 0, pads 1
     * to 4 have fixed drawables, and any other number is looked up by name at run time, so pad 5
     * gives bezel_2 and pad 7 gives bezel_4. getIdentifier returns 0 when no drawable has that
     * name.
     */
    public static int getPadBezel(Integer pad) {
        int padId = 0;
        if (pad == null) {
            return padId;
        }
        switch (pad) {
            case PAD_NONE: {
                break;
            }
            case PAD_GLASS: {
                padId = R.drawable.pad_bezel_glass;
                break;
            }
            case PAD_METAL: {
                padId = R.drawable.pad_bezel_metal;
                break;
            }
            case PAD_WOOD: {
                padId = R.drawable.pad_bezel_wood;
                break;
            }
            case PAD_STONE: {
                padId = R.drawable.pad_bezel_stone;
                break;
            }
            default: {
                padId = App.getInstance().getResources().getIdentifier("bezel_" + (pad - PAD_STONE + 1), "drawable", App.getInstance().getPackageName());
                break;
            }
        }
        return padId;
    }

    public int getPadTexture() {
        return getPadTexture(pad);
    }

    /**
     * Same scheme as getPadBezel but for textures; PAD_GLASS yields 0 like PAD_NONE, and pad 6
     * looks up texture_3.
     */
    public static int getPadTexture(Integer pad) {
        int padId = 0;
        if (pad == null) {
            return padId;
        }
        switch (pad) {
            case PAD_NONE: {
                break;
            }
            case PAD_GLASS: {
                break;
            }
            case PAD_METAL: {
                padId = R.drawable.pad_texture_metal;
                break;
            }
            case PAD_WOOD: {
                padId = R.drawable.pad_texture_wood;
                break;
            }
            case PAD_STONE: {
                padId = R.drawable.pad_texture_stone;
                break;
            }
            default: {
                padId = App.getInstance().getResources().getIdentifier("texture_" + (pad - PAD_STONE + 1), "drawable", App.getInstance().getPackageName());
                break;
            }
        }
        return padId;
    }

    public int getColor() {
        return getColor(pad);
    }

    /**
     * Null and any number above PAD_STONE fall back to black, while PAD_NONE gives white;
     * parseColor reads these strings as #AARRGGBB with alpha first.
     */
    public static int getColor(Integer pad) {
        int color = Color.BLACK;
        if (pad == null) {
            return color;
        }
        switch (pad) {
            case PAD_NONE: {
                color = Color.WHITE;
                break;
            }
            case PAD_GLASS: {
                color = Color.parseColor("#BAFFFFFF");
                break;
            }
            case PAD_METAL: {
                color = Color.parseColor("#FF2B2C2E");
                break;
            }
            case PAD_WOOD: {
                color = Color.parseColor("#FF000000");
                break;
            }
            case PAD_STONE: {
                color = Color.parseColor("#FF222425");
                break;
            }
            default: {
                break;
            }
        }
        return color;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setCategoryFromString(String string) {
        this.category = categoryFromString(string);
    }

    /**
     * Matches a one-letter code ignoring case; null, blank or unknown letters give ANY. For
     * example "l" gives LOVE and "A" gives CUSTOM.
     */
    public static Category categoryFromString(String string) {
        Category result = Category.ANY;
        if (StringUtils.equalsIgnoreCase(string, "L")) {
            result = Category.LOVE;
        } else if (StringUtils.equalsIgnoreCase(string, "S")) {
            result = Category.SUCCESS;
        } else if (StringUtils.equalsIgnoreCase(string, "H")) {
            result = Category.HEALTH;
        } else if (StringUtils.equalsIgnoreCase(string, "P")) {
            result = Category.PROTECTION;
        } else if (StringUtils.equalsIgnoreCase(string, "C")) {
            result = Category.CAREER;
        } else if (StringUtils.equalsIgnoreCase(string, "A")) {
            result = Category.CUSTOM;
        }
        return result;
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

    public String getText() {
        return text;
    }

    public ArrayList<Integer> getRunes() {
        return runes;
    }

    public void setRunes(ArrayList<Integer> runes) {
        this.runes = runes;
    }

    public ArrayList<Integer> getAngles() {
        return angles;
    }

    public void setAngles(ArrayList<Integer> angles) {
        this.angles = angles;
    }

    public void setText(String text) {
        this.text = text;
    }


    public boolean isCopy() {
        return copy;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public Integer getPad() {
        return pad;
    }

    public void setPad(Integer pad) {
        this.pad = pad;
    }

    /**
     * Five empty slots with angle 0, pad PAD_NONE and size set to -1; category and type stay null.
     */
    public static Formula emptyFormulaForPad() {
        Formula formula = new Formula();
        formula.setInitialRunesWithZeroAngles();
        formula.setPad(PAD_NONE);
        formula.setSize(-1);
        return formula;
    }

    /**
     * A CUSTOM formula of type FORMULA with five empty slots and PAD_NONE; fields are assigned
     * directly, with the same effect as the setters.
     */
    public static Formula keyboardFormula() {
        Formula formula = new Formula();
        formula.pad = Formula.PAD_NONE;
        formula.category = Category.CUSTOM;
        formula.type = Type.FORMULA;
        formula.setInitialRunesWithZeroAngles();
        return formula;
    }

    /**
     * One rune at angle 0; category, type and pad stay null.
     */
    public static Formula runeTextFormula(int rune) {
        Formula formula = new Formula();
        formula.setRunesWithZeroAngles(rune);
        return formula;
    }

    public synchronized void setInitialRunesWithZeroAngles() {
        setRunesWithZeroAngles(0, 0, 0, 0, 0);
    }

    /**
     * Copies the varargs into a new ArrayList because Arrays.asList alone is fixed-size and later
     * add or remove calls would throw; angles get one 0 per rune. A null element makes the
     * unboxing loop throw NullPointerException.
     */
    public synchronized void setRunesWithZeroAngles(Integer... runes) {
        this.runes = new ArrayList<>(Arrays.asList(runes));
        this.angles = new ArrayList<>();
        for (int rune : runes) {
            angles.add(0);
        }
    }

    /**
     * Reads semicolon-separated rune codes, a trailing r marking a flipped rune: "3;12r;0" gives
     * runes [3, 12, 0] and angles [0, 180, 0]. split drops empty tokens, so ";;5" yields one rune;
     * a null string makes split return null and the loop throw, and a non-numeric token throws
     * NumberFormatException. Both lists are replaced first, so a failed parse leaves only the
     * runes read so far.
     */
    public synchronized void parseRunes(String runesString) {
        runes = new ArrayList<>();
        angles = new ArrayList<>();
        String[] numbers = StringUtils.split(runesString, ";");
        for (String number : numbers) {
            int angle = 0;
            int rune;
            if (number.endsWith("r")) {
                rune = Integer.parseInt(number.substring(0, number.length() - 1));
                angle = 180;
            } else {
                rune = Integer.parseInt(number);
            }
            this.runes.add(rune);
            angles.add(angle);
        }
    }

    /**
     * Keeps the given list itself rather than a copy, so callers must pass a list nobody else
     * edits, as cloneFormula does; angles are rebuilt as zeros.
     */
    private synchronized void setRunesWithZeroAngles(ArrayList<Integer> runes) {
        this.runes = runes;
        this.angles = new ArrayList<>();
        for (int rune : runes) {
            angles.add(0);
        }
    }

    /**
     * Also true for a formula with no runes, just as containsEmptyRunesOnly is, since 0 empty
     * slots equals size 0.
     */
    public boolean containsNoEmptyRunes() {
        return emptyRunesCount() == 0;
    }

    public boolean containsEmptyRunesOnly() {
        return emptyRunesCount() == getRunes().size();
    }

    /**
     * Needs runes to be non-null, which holds for formulas built by the factories and parsers
     * here.
     */
    public int emptyRunesCount() {
        int result = 0;
        for (int rune : getRunes()) {
            if (rune == 0) {
                result++;
            }
        }
        return result;
    }

    /**
     * Удаляет "пустые" руны - их коды равны нулю
     */
    public synchronized void removeEmptyRunes() {
        // Keeps each surviving rune's angle at the same position, so pairs stay aligned: runes [0,
        // 7, 0, 9] with angles [0, 180, 0, 0] become [7, 9] and [180, 0].
        ArrayList<Integer> neoRunes = new ArrayList<>();
        ArrayList<Integer> neoAngles = new ArrayList<>();
        for (int i = 0; i < getRunes().size(); i++) {
            int rune = getRunes().get(i);
            if (rune != 0) {
                neoRunes.add(rune);
                neoAngles.add(getAngles().get(i));
            }
        }
        setRunes(neoRunes);
        setAngles(neoAngles);
    }

    /**
     * An index past the end is clamped so the rune is appended; a negative index is not clamped
     * and add throws IndexOutOfBoundsException.
     */
    public synchronized void addRuneAtIndexSettingAngleToZero(int rune, int index) {
        if (index > getRunes().size()) {
            index = getRunes().size();
        }
        getRunes().add(index, rune);
        getAngles().add(index, 0);
    }

    /**
     * The index must exist; otherwise runes.set throws before either list changes.
     */
    public synchronized void replaceRuneAtIndexSettingAngleToZero(int index, int rune) {
        getRunes().set(index, rune);
        getAngles().set(index, 0);
    }

    /**
     * Заменяет первую найденную руну и возвращает её индекс, либо -1
     */
    public synchronized int replaceRuneSettingAngleToZero(int fromRune, int toRune) {
        // Only the first match changes: replacing 0 with 5 in [3, 0, 0] gives [3, 5, 0] and
        // returns 1.
        int index = -1;
        for (int i = 0; i < getRunes().size(); i++) {
            int rune = getRunes().get(i);
            if (rune == fromRune) {
                getRunes().set(i, toRune);
                getAngles().set(i, 0);
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Трансформация руны (перевернуть)
     */
    public synchronized void flipRuneAtIndex(int index) {
        // Any nonzero angle becomes 0, and 0 becomes 180.
        int angle = getAngles().get(index);
        angle = angle == 0 ? 180 : 0;
        getAngles().set(index, angle);
    }

    public synchronized void removeRuneAtIndex(int index) {
        // Indexes past the end are ignored, but a negative index still throws; since index is a
        // primitive int, remove works by position, not by value.
        if (index <= getRunes().size() - 1) {
            getRunes().remove(index);
            getAngles().remove(index);
        }
    }

    /**
     * Stored as ordinals through ENUM_INTEGER, so the constants must keep their order for saved
     * rows to read back.
     */
    public static enum Category {
        ANY, LOVE, SUCCESS, HEALTH, PROTECTION, CAREER, CUSTOM
    }

    public static enum Type {
        ANY, RUNE, FORMULA
    }
}
