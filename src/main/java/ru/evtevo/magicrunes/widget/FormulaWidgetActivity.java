/*
 * Widget setup screen built on the categories screen, plus the shared routine that draws a widget
 * from a rendered image file. onCreate marks the result as cancelled before anything else and
 * reads the widget id. A widget that already has a formula sends the user to MainActivity instead.
 * When a started activity returns RESULT_OK with a file path under EXTRA_WIDGET_FILE, the file is
 * drawn into the widget through updateWidgetWithFile and the id is returned as the result.
 * FormulaWidgetProvider calls the same static method to redraw widgets.
 */
package ru.evtevo.magicrunes.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.io.File;

import ru.evtevo.magicrunes.CategoriesActivity;
import ru.evtevo.magicrunes.MainActivity;
import ru.evtevo.magicrunes.R;
import ru.evtevo.magicrunes.utils.Utils;

public class FormulaWidgetActivity extends CategoriesActivity {
    /**
     * Id of the widget being set up. It stays 0 when the intent has no extras, and it is
     * INVALID_APPWIDGET_ID when the extras lack the key.
     */
    private int widgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cancelled result is set first so that leaving the screen by any other path tells the
        // host not to place the widget.
        setResult(RESULT_CANCELED);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            // A stored formula id of 0 or more means this widget was set up before, as when its
            // own click intent opens this screen. The main screen then opens and this one closes
            // without changing the widget.
            int formulaId = Utils.widgetFormulaId(this, widgetId);
            if (formulaId >= 0) {
                Intent main = new Intent(this, MainActivity.class);
                startActivity(main);
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            File file = new File(data.getStringExtra("EXTRA_WIDGET_FILE"));

            // Bail out when the rendered widget file is missing.
            if (file == null || !file.exists()) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            // The widget is drawn first, and then RESULT_OK with the id tells the host that setup
            // is done.
            updateWidgetWithFile(this, AppWidgetManager.getInstance(this), widgetId, file);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Decodes the file into a bitmap and shows it in widgetImage of the formula_widget layout. A
     * tap on the image reopens this activity for the same widget, and the views are then pushed to
     * the host. It needs only a Context, so the provider can call it as well as this activity.
     */
    public static void updateWidgetWithFile(Context context, AppWidgetManager appWidgetManager, int widgetId, File file) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.formula_widget);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        views.setImageViewBitmap(R.id.widgetImage, bitmap);

        // When user clicks on widget, select another formula
        Intent intent = new Intent(context, FormulaWidgetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK lets the intent start from a context that is not an activity, such as the
        // widget host. CLEAR_TOP drops any activities above an existing instance of this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The data holds the widget id, so each widget has its own PendingIntent. Request code 0
        // with FLAG_UPDATE_CURRENT means that widget's existing PendingIntent is kept and its extras
        // are replaced by these.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widgetImage, pendingIntent);

        // Replaces the whole view set the host shows for this widget with these views.
        appWidgetManager.updateAppWidget(widgetId, views);
    }
}
