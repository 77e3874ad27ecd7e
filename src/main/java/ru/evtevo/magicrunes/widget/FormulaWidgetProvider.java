/*
 * Keeps home screen formula widgets in step with cached PNG files. When the host reports a size
 * change, the widget's stored formula is loaded from the database and drawn at the new maximum
 * size. The image is written to a file named from the widget id, formula id and pad, and shown
 * through FormulaWidgetActivity.updateWidgetWithFile. Plain updates only reshow the cached file,
 * and deleting a widget removes its file. A stored formula id of -1 means the widget has no
 * formula, and every callback then skips it.
 */
package ru.evtevo.magicrunes.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.utils.Utils;
import ru.evtevo.magicrunes.views.FormulaImage;

public class FormulaWidgetProvider extends AppWidgetProvider {
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

        // Keys absent from the options bundle read as 0.
        int w = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int h = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        int formulaId = Utils.widgetFormulaId(context, appWidgetId);
        if (formulaId != -1) {
            // The stored pad is set on both the formula and the image. The formula's pad then
            // feeds the file name, so the name matches the one onUpdate and onDeleted rebuild from
            // the stored pad.
            Integer pad = Utils.widgetFormulaPad(context, appWidgetId);

            Formula formula = App.db.getFormulaDao().getById(formulaId);
            formula.setPad(pad);

            FormulaImage formulaImage = new FormulaImage(context);
            formulaImage.setFormula(context, formula);
            formulaImage.setPad(pad);

            try {
                byte[] imageData = formulaImage.getWidgetPNG(w, h);
                File file = Utils.widgetFile(context, appWidgetId, formula.getId(), formula.getPad());
                // Any earlier file at the same path is removed before the new render is written.
                file.delete();
                Utils.writeToFile(context, imageData, file);
                FormulaWidgetActivity.updateWidgetWithFile(context, appWidgetManager, appWidgetId, file);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Draws nothing new. A widget whose file has never been written is left untouched in this
     * pass.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {
            int formulaId = Utils.widgetFormulaId(context, appWidgetId);

            Log.i("FormulaWidgetProvider", "formulaId "+formulaId);
            if (formulaId != -1) {
                int pad = Utils.widgetFormulaPad(context, appWidgetId);

                File file = Utils.widgetFile(context, appWidgetId, formulaId, pad);
                if (file.exists()) {
                    FormulaWidgetActivity.updateWidgetWithFile(context, appWidgetManager, appWidgetId, file);
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * Only the image file is removed here. This method leaves the widget's stored formula id and
     * pad as they are.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            int formulaId = Utils.widgetFormulaId(context, widgetId);
            if (formulaId != -1) {
                int pad = Utils.widgetFormulaPad(context, widgetId);

                File file = Utils.widgetFile(context, widgetId, formulaId, pad);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }
}
