/*
 * Drives the rune keyboard screen under Robolectric by sending synthetic touches to its
 * FormulaImage, at points taken from the view's private rectangle lists read by reflection.
 * openKeyboard signs a profile in, walks from a categories screen (opened for a charm or as a
 * widget's configure screen) to KeyboardActivity, and sets the four fields that rect, field,
 * touch, drag and draw then rely on. After each gesture the main looper is advanced and the window
 * is drawn, so pending work has run before the next assertion. The tests cover building, naming,
 * saving, listing and removing a custom formula after a simulated purchase, the rune text dialog
 * (after recreation and under Russian), and the Formula operations the keyboard uses.
 */
package ru.evtevo.magicrunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.TransactionDetails;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.evtevo.magicrunes.models.Feature;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.views.FormulaImage;
import ru.evtevo.magicrunes.widget.FormulaWidgetActivity;
import ru.evtevo.magicrunes.widget.FormulaWidgetProvider;

/**
 * Native graphics mode makes the screenshots hold real pixels, and the fixed size and density
 * qualifiers give the view the same geometry in every run, so the rectangles read below land on
 * the same points.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class KeyboardTest {

    /**
     * Kept so the keyboard's result can be delivered back to it and its finishing checked.
     */
    private CategoriesActivity categories;
    /**
     * Reused both to return the keyboard's result to categories and to build a second keyboard for
     * the recreation check.
     */
    private Intent toKeyboard;
    private KeyboardActivity keyboard;
    /**
     * Target of every touch and the object whose private fields rect and field read.
     */
    private FormulaImage view;

    /**
     * The keyboard as the custom tile opens it for a profile without the feature, from a charm's
     * categories or from a widget's configure screen.
     */
    private void openKeyboard(boolean fromWidget) throws Exception {
        // Stores App's current profile, so the screens that follow find a saved one.
        MainTest.signIn();
        if (fromWidget) {
            // The AppWidgetManager shadow registers a widget of the provider class and returns the
            // id that the configure screen reads from the extra.
            int widgetId = shadowOf(AppWidgetManager.getInstance(App.getInstance())).createWidget(FormulaWidgetProvider.class, R.layout.formula_widget);
            categories = FormulaPathTest.open(FormulaWidgetActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        } else {
            // charm(null, null, null) saves an untitled charm that is not enchanted; only its id
            // is passed on.
            categories = FormulaPathTest.open(CategoriesActivity.class, new Intent().putExtra("EXTRA_CHARM_ID", MainTest.charm(null, null, null).getId()));
        }
        // The click must make categories start KeyboardActivity; next captures that intent and the
        // assertion checks its target.
        categories.findViewById(R.id.catF).performClick();
        toKeyboard = FormulaPathTest.next(categories);
        assertEquals(KeyboardActivity.class.getName(), toKeyboard.getComponent().getClassName());
        keyboard = FormulaPathTest.open(KeyboardActivity.class, toKeyboard);
        view = (FormulaImage) keyboard.findViewById(R.id.formula);
        // Drawing once here means the view has been laid out and drawn before any of its
        // rectangles are read.
        draw();
    }

    private void draw() throws Exception {
        // Advances the main looper's clock by 300 ms, running callbacks and animation frames due
        // in that span, so the screenshot and later assertions see the settled state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Every call writes the same path, so the PNG holds the last drawn state.
        Launcher.screen(keyboard, "target/screens/keyboard.png");
    }

    /**
     * Returns element index of the private List<RectF> field named field; a wrong name throws
     * NoSuchFieldException and a bad index IndexOutOfBoundsException.
     */
    @SuppressWarnings("unchecked")
    private RectF rect(String field, int index) throws Exception {
        java.lang.reflect.Field f = FormulaImage.class.getDeclaredField(field);
        f.setAccessible(true);
        return ((List<RectF>) f.get(view)).get(index);
    }

    /**
     * Down and event times are both 0 and meta state is 0; the event goes straight to the view, so
     * coordinates are in its own space, which is why the rectangle centres can be used as they
     * are.
     */
    private void touch(int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * key is 1-based: key 15 reads kbRuneRects[14]. The first draw captures the drag while the
     * finger is still down; the second runs once the drop has been handled.
     */
    private void drag(int key, RectF onto) throws Exception {
        RectF from = rect("kbRuneRects", key - 1);
        touch(MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
        touch(MotionEvent.ACTION_MOVE, onto.centerX(), onto.centerY());
        draw();
        touch(MotionEvent.ACTION_UP, onto.centerX(), onto.centerY());
        draw();
    }

    @Test
    public void aFormulaBuiltByDraggingIsNamedSavedAndListed() throws Exception {
        openKeyboard(true);
        Button button = (Button) keyboard.findViewById(R.id.btn);
        // Before the purchase the button shows this literal, and after it the proceed label.
        assertEquals("...P", button.getText().toString());
        button.performClick();
        // the billing library's callback, as a paid store would call it (tests only)
        keyboard.onProductPurchased(App.getProfile().getFeatureType(Feature.Type.CUSTOM_FORMULAS).getProductIdentifier(), new TransactionDetails());
        assertTrue(App.getProfile().hasFeatureType(Feature.Type.CUSTOM_FORMULAS));
        assertEquals(keyboard.getString(R.string.proceed), button.getText().toString());

        // a rune let go beside the folded formula is discarded, and a later tap on erase does not place it
        drag(15, rect("formulaRuneRects", 4));
        // The five zero entries of the starting formula are unchanged by the drop.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0), view.getFormula().getRunes());
        // field returns Object, so the erase rectangle is cast here.
        RectF erase = (RectF) field("eraseRect");
        touch(MotionEvent.ACTION_DOWN, erase.centerX(), erase.centerY());
        touch(MotionEvent.ACTION_UP, erase.centerX(), erase.centerY());
        draw();
        // The erase tap took the formula from five empty entries to four instead of inserting rune
        // 15.
        assertEquals(Arrays.asList(0, 0, 0, 0), view.getFormula().getRunes());

        // Traced: from four empty entries, dropping key 3 on the third slot leaves only [3], since
        // the empty entries are no longer listed.
        drag(3, rect("formulaRuneRects", 2));
        assertEquals(Arrays.asList(3), view.getFormula().getRunes());
        // Slot rectangles are read again after the last draw; dropping key 7 on slot 0 puts it
        // before 3, giving [7, 3].
        drag(7, rect("formulaRuneRects", 0));
        assertEquals(Arrays.asList(7, 3), view.getFormula().getRunes());

        // A tap (down then up) on the second slot, which holds rune 3, selects it; the draw lets
        // the flip control appear.
        RectF second = rect("formulaRuneRects", 1);
        touch(MotionEvent.ACTION_DOWN, second.centerX(), second.centerY());
        touch(MotionEvent.ACTION_UP, second.centerX(), second.centerY());
        draw();
        // A 10 px square centred on (second.right, second.top - 12), just above the slot's top
        // right corner, where the flip control is tapped.
        RectF flip = new RectF(second.right - 5, second.top - 17, second.right + 5, second.top - 7);
        touch(MotionEvent.ACTION_DOWN, flip.centerX(), flip.centerY());
        // The angle changes on ACTION_DOWN alone; only the second rune is turned, to 180.
        assertEquals(Arrays.asList(0, 180), view.getFormula().getAngles());
        // Prints the texts shown on screen after the flip, next to the saved PNG.
        System.out.println(Launcher.screen(keyboard, "target/screens/keyboard.png"));

        button.performClick();
        // With the feature bought, the button now starts FormulaTitleActivity for a result.
        Intent toTitle = shadowOf(keyboard).getNextStartedActivityForResult().intent;
        FormulaTitleActivity title = FormulaPathTest.open(FormulaTitleActivity.class, toTitle);
        ((EditText) title.findViewById(R.id.title)).setText("Mine");
        title.findViewById(R.id.btn).performClick();
        // The title screen's result code goes back to the keyboard with no data, after which the
        // keyboard finishes.
        shadowOf(keyboard).receiveResult(toTitle, shadowOf(title).getResultCode(), null);
        assertTrue(keyboard.isFinishing());
        // the widget's configure screen ends, unconfigured
        shadowOf(categories).receiveResult(toKeyboard, shadowOf(keyboard).getResultCode(), shadowOf(keyboard).getResultIntent());
        assertTrue(categories.isFinishing());

        // The custom list shows what the keyboard saved; its plus button must lead to the keyboard
        // again.
        FormulasListActivity list = FormulaPathTest.open(FormulasListActivity.class, new Intent().putExtra("EXTRA_CATEGORY", Formula.Category.CUSTOM));
        list.findViewById(R.id.plus).performClick();
        assertEquals(KeyboardActivity.class.getName(), FormulaPathTest.next(list).getComponent().getClassName());
        ListView formulas = (ListView) list.findViewById(R.id.formulasList);
        assertEquals(1, formulas.getAdapter().getCount());
        Formula saved = (Formula) formulas.getAdapter().getItem(0);
        assertEquals("Mine", saved.getTitle());
        // Runes come back in the order built; angles are not checked here.
        assertEquals(Arrays.asList(7, 3), saved.getRunes());

        formulas.performItemClick(formulas.getChildAt(0), 0, 0);
        FormulaActivity formula = FormulaPathTest.open(FormulaActivity.class, FormulaPathTest.next(list));
        // The remove menu item on the formula screen deletes the row, so getById returns null.
        shadowOf(formula).clickMenuItem(R.id.remove);
        assertNull(App.db.getFormulaDao().getById(saved.getId()));
    }

    @Test
    public void aTapOnAKeyOpensTheRuneText() throws Exception {
        // Opened from a charm's categories rather than from a widget.
        openKeyboard(false);
        // kbRuneRects[0] is key 1, so the dialog below must show rune 1.
        RectF key = rect("kbRuneRects", 0);
        touch(MotionEvent.ACTION_DOWN, key.centerX(), key.centerY());
        touch(MotionEvent.ACTION_UP, key.centerX(), key.centerY());
        // Showing the dialog is posted, so the looper is idled before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Fehu", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("The rune of wealth.", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        // The dialog holds its own FormulaImage whose formula is the single tapped rune.
        assertEquals(Arrays.asList(1), ((FormulaImage) dialog.findViewById(R.id.formula)).getFormula().getRunes());

        RectF erase = (RectF) field("eraseRect");
        // The touch goes straight to the keyboard view, so erase still acts while the dialog is
        // open, leaving four entries.
        touch(MotionEvent.ACTION_DOWN, erase.centerX(), erase.centerY());
        assertEquals(4, view.getFormula().getRunes().size());

        // a dialog that the system recreates, after a rotation, shows the same rune
        ActivityController<KeyboardActivity> rotated = Robolectric.buildActivity(KeyboardActivity.class, toKeyboard).setup();
        // setRune(2) selects the rune the dialog shows; recreate then destroys and rebuilds the
        // activity, so the restored fragment must still show rune 2, whose title is Uruz.
        new ru.evtevo.magicrunes.fragments.RuneTextDialogFragment().setRune(2).show(rotated.get().getSupportFragmentManager(), "rune");
        shadowOf(Looper.getMainLooper()).idle();
        rotated.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Uruz", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    @Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
    public void theRuneTextShowsTheLocalizedTitleUnderRussian() throws Exception {
        // rune texts are read once per process, in the language it started with
        java.lang.reflect.Field texts = ru.evtevo.magicrunes.models.dao.Database.class.getDeclaredField("runeTexts");
        texts.setAccessible(true);
        // Static field, so null is set on no instance; clearing it makes the texts load again
        // under the ru locale.
        texts.set(null, null);
        openKeyboard(false);
        // The dialog is shown directly for rune 2 rather than through a tap.
        new ru.evtevo.magicrunes.fragments.RuneTextDialogFragment().setRune(2).show(keyboard.getSupportFragmentManager(), "rune");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Uruz", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The title stays in Latin letters while the description is the localized one.
        assertEquals("Уруз", ((TextView) dialog.findViewById(R.id.desc)).getText().toString());
        // Cleared again so later tests in the same process load the texts in their own locale.
        texts.set(null, null);
    }

    /**
     * Like rect, but returns the raw value of any private field, such as the single eraseRect.
     */
    private Object field(String name) throws Exception {
        java.lang.reflect.Field f = FormulaImage.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }

    /**
     * Needs no screen: only the Formula model is exercised.
     */
    @Test
    public void formulaRulesTheKeyboardRestsOn() {
        Formula formula = new Formula();
        // Runes [0, 4, 0, 9] with all angles 0; flipping index 1 turns rune 4 to 180.
        formula.setRunesWithZeroAngles(0, 4, 0, 9);
        formula.flipRuneAtIndex(1);
        // Dropping the zero runes keeps each angle with its rune: [4, 9] with [180, 0].
        formula.removeEmptyRunes();
        assertEquals(Arrays.asList(4, 9), formula.getRunes());
        assertEquals(Arrays.asList(180, 0), formula.getAngles());

        // Arguments are rune then position: rune 0 at position 10, past the end, is appended,
        // giving [4, 9, 0].
        formula.addRuneAtIndexSettingAngleToZero(0, 10);
        assertEquals(Arrays.asList(4, 9, 0), formula.getRunes());
        formula.addRuneAtIndexSettingAngleToZero(0, 0);
        // Returns 0, the position that now holds 5, which yields [5, 4, 9, 0]; the second call
        // returns -1.
        assertEquals(0, formula.replaceRuneSettingAngleToZero(0, 5));
        assertEquals(Arrays.asList(5, 4, 9, 0), formula.getRunes());
        assertEquals(-1, formula.replaceRuneSettingAngleToZero(6, 1));

        formula.flipRuneAtIndex(1);
        // Angles were [0, 180, 0, 0] after the two inserts, so this second flip of rune 4 turns it
        // back to 0.
        assertEquals(Arrays.asList(0, 0, 0, 0), formula.getAngles());
        // Position 9 is past the end, and the size stays 4.
        formula.removeRuneAtIndex(9);
        assertEquals(4, formula.getRunes().size());

        Formula clone = formula.cloneFormula();
        clone.flipRuneAtIndex(0);
        clone.addRuneAtIndexSettingAngleToZero(0, 0);
        // Flipping and inserting on the clone leave the original's runes and angles as they were,
        // so its lists are not shared.
        assertEquals(Arrays.asList(5, 4, 9, 0), formula.getRunes());
        assertEquals(Arrays.asList(0, 0, 0, 0), formula.getAngles());
        // The keyboard's starting formula holds only empty runes.
        assertTrue(Formula.keyboardFormula().containsEmptyRunesOnly());
    }
}
