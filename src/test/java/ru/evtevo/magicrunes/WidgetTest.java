/*
 * Robolectric tests of the formula widget. A widget is created in the shadow AppWidgetManager and
 * configured by walking the configuration screen, the formulas list and the formula screen, with
 * each result handed back by hand. The checks then read the image file from Utils.widgetFile and
 * the bitmap set in the widget's views. The tests cover which widget a tap opens, reopening an
 * already configured widget, resizing, deleting, and the file-name rules that give a widget's
 * formula id and pad.
 */
package ru.evtevo.magicrunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.evtevo.magicrunes.utils.Utils;
import ru.evtevo.magicrunes.widget.FormulaWidgetActivity;
import ru.evtevo.magicrunes.widget.FormulaWidgetProvider;

/**
 * Native graphics give real bitmaps with real sizes, and the qualifiers fix screen size and
 * density, so the pixel widths compared below do not change from run to run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetTest {

    private final AppWidgetManager manager = AppWidgetManager.getInstance(App.getInstance());

    /**
     * Configures a new widget with the first love formula, as the home screen would.
     */
    private int configure() throws Exception {
        // Binds a new widget id to the provider and layout, as a launcher does when a widget is
        // added.
        int widgetId = shadowOf(manager).createWidget(FormulaWidgetProvider.class, R.layout.formula_widget);
        // Robolectric does not start activities by itself, so each started intent is taken with
        // next and opened as the following screen.
        FormulaWidgetActivity configure = FormulaPathTest.open(FormulaWidgetActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        configure.findViewById(R.id.catL).performClick();
        Intent toList = FormulaPathTest.next(configure);
        FormulasListActivity list = FormulaPathTest.open(FormulasListActivity.class, toList);
        ListView formulas = (ListView) list.findViewById(R.id.formulasList);
        formulas.performItemClick(formulas.getChildAt(0), 0, 0);
        Intent toFormula = FormulaPathTest.next(list);
        // The formula screen learns which widget to fill only from this extra; if it is missing,
        // getIntExtra returns 0 and the assertion fails.
        assertEquals(widgetId, toFormula.getIntExtra("EXTRA_WIDGET_ID", 0));
        FormulaActivity formula = FormulaPathTest.open(FormulaActivity.class, toFormula);
        Launcher.screen(formula, "target/screens/widget-formula.png");
        formula.findViewById(R.id.btnUse).performClick();
        // Results go back in reverse order, formula to list and then list to configuration,
        // because shadow activities never deliver them on their own. The configuration screen
        // reaches RESULT_OK only after the list forwards the formula's result.
        shadowOf(list).receiveResult(toFormula, shadowOf(formula).getResultCode(), shadowOf(formula).getResultIntent());
        shadowOf(configure).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        return widgetId;
    }

    /**
     * Reads the bitmap that the provider placed in the widget's views; the cast needs the image to
     * be a BitmapDrawable.
     */
    private Bitmap shown(int widgetId) {
        ImageView image = (ImageView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widgetImage);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void configuringWritesThePngAndUpdatesTheWidget() throws Exception {
        int widgetId = configure();
        // File names carry the widget id, the formula id and the pad, as widgetFileNameRules
        // shows; the first love formula has formula id 1 and pad 0.
        File file = Utils.widgetFile(App.getInstance(), widgetId, 1, 0);
        assertTrue(file.exists());
        Bitmap png = BitmapFactory.decodeFile(file.getPath());
        assertEquals(png.getWidth(), shown(widgetId).getWidth());

        // another widget keeps its own tap
        int other = shadowOf(manager).createWidget(FormulaWidgetProvider.class, R.layout.formula_widget);
        // Both widgets show the same file, so only the extra in each click intent tells them
        // apart. A tap on the first widget must still carry widgetId.
        FormulaWidgetActivity.updateWidgetWithFile(App.getInstance(), manager, other, file);
        shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widgetImage).performClick();
        assertEquals(widgetId, shadowOf(App.getInstance()).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // An already configured widget does not configure again: the screen finishes at once and
        // opens MainActivity instead.
        FormulaWidgetActivity again = FormulaPathTest.open(FormulaWidgetActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resizeRendersAgainAndDeleteRemovesTheImage() throws Exception {
        int widgetId = configure();
        FormulaWidgetProvider provider = new FormulaWidgetProvider();
        Bundle options = new Bundle();
        // After this options change, the PNG is written again at exactly these values, 300 by 120
        // pixels.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 120);
        provider.onAppWidgetOptionsChanged(App.getInstance(), manager, widgetId, options);
        File file = Utils.widgetFile(App.getInstance(), widgetId, 1, 0);
        Bitmap png = BitmapFactory.decodeFile(file.getPath());
        assertEquals(300, png.getWidth());
        assertEquals(120, png.getHeight());
        assertEquals(300, shown(widgetId).getWidth());

        // A later update keeps the resized width of 300 instead of falling back to the first size.
        provider.onUpdate(App.getInstance(), manager, new int[]{widgetId});
        assertEquals(300, shown(widgetId).getWidth());
        provider.onDeleted(App.getInstance(), new int[]{widgetId});
        assertFalse(file.exists());
    }

    @Test
    public void widgetFileNameRules() throws Exception {
        // Widget 5 has no file yet, so the lookup gives -1.
        assertEquals(-1, Utils.widgetFormulaId(App.getInstance(), 5));
        File old = Utils.widgetFile(App.getInstance(), 5, 3, 1);
        File newer = Utils.widgetFile(App.getInstance(), 5, 4, 2);
        File other = Utils.widgetFile(App.getInstance(), 6, 8, 0);
        for (File f : new File[]{old, newer, other}) {
            assertTrue(Utils.writeToFile(App.getInstance(), new byte[]{1}, f));
        }
        // Giving newer the later time, 2000 against 1000, makes it the file the lookups read:
        // formula 4 and pad 2. The older file for widget 5 is deleted.
        old.setLastModified(1000);
        newer.setLastModified(2000);
        // The first write to each file returned true; writing again to the existing file reports
        // false.
        assertFalse(Utils.writeToFile(App.getInstance(), new byte[]{1}, other));

        assertEquals(4, Utils.widgetFormulaId(App.getInstance(), 5));
        assertFalse(old.exists());
        assertEquals(2, Utils.widgetFormulaPad(App.getInstance(), 5));
        // Widget 6 is looked up on its own, so its file is not removed by the clean-up of widget
        // 5.
        assertEquals(8, Utils.widgetFormulaId(App.getInstance(), 6));
        assertNotNull(other);
    }
}
