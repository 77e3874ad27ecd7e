/*
 * Shares a charm's photo, with a message the user types, to one of six destinations. onCreate
 * looks up the charm by EXTRA_CHARM_ID, shows its thumbnail and attaches one shared click listener
 * to every share button. That listener works out which network was tapped, loads the thumbnail
 * bytes asynchronously, decodes them and passes the content to that network's Social provider.
 * After a share starts, showHaveExtraCharm may show a one-time dialog, tracked in the "prefs"
 * preferences. Social and analytics lifecycle calls are forwarded as on the other screens.
 */
package ru.evtevo.magicrunes;

import ahoy.Ahoy;
import ahoy.modules.resources.ResourceDescriptor;
import ahoy.modules.tasks.DataRes;
import ahoy.modules.tasks.Listener;
import ahoy.modules.tasks.Res;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.devtodev.core.DevToDev;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

import ru.evtevo.magicrunes.models.Charm;
import ru.evtevo.magicrunes.models.Premium;
import ru.evtevo.magicrunes.utils.Utils;
import ru.evtevo.social.Social;

// экран "поделиться"
public class ShareActivity extends ActionBarActivity {

    /**
     * Preference key. When it is true, showHaveExtraCharm skips the dialog.
     */
    public static final String FREE_CHARM_KEY = "free_get";
    /**
     * Preference key set once the dialog has been shown, so it appears at most once.
     */
    public static final String CHARM_SHARED_KEY = "shared";

    private static final String TAG = ShareActivity.class.getSimpleName();

    /**
     * Maps each network to its share button. The click listener searches this map in reverse to
     * find which network the tapped view belongs to.
     */
    private Map<Social.Type, View> shares;
    private Map<Social.Type, Integer> colors;
    private Charm charm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        Utils.setUpBackButton(this);

        // заполняем коллекции
        shares = new HashMap<>();
        shares.put(Social.Type.VK, findViewById(R.id.shareVk));
        shares.put(Social.Type.TWITTER, findViewById(R.id.shareTwitter));
        shares.put(Social.Type.FACEBOOK, findViewById(R.id.shareFacebook));
        shares.put(Social.Type.MOY_MIR, findViewById(R.id.shareMoyMir));
        shares.put(Social.Type.ODNOKLASSNIKI, findViewById(R.id.shareOdnoklassniki));
        shares.put(Social.Type.EMAIL, findViewById(R.id.shareEmail));

        // цвета кнопок
        colors = new HashMap<>();
        colors.put(Social.Type.VK, Color.parseColor("#54769A"));
        colors.put(Social.Type.TWITTER, Color.parseColor("#00ACF7"));
        colors.put(Social.Type.FACEBOOK, Color.parseColor("#27579E"));
        colors.put(Social.Type.MOY_MIR, Color.parseColor("#2665A9"));
        colors.put(Social.Type.ODNOKLASSNIKI, Color.parseColor("#EE8E35"));
        colors.put(Social.Type.EMAIL, Color.parseColor("#507D2B"));

        // Falls back to id -1 when the extra is missing.
        charm = App.db.getCharmDao().getById(getIntent().getIntExtra("EXTRA_CHARM_ID", -1));

        // Any exception here, including one caused by a charm that was not found, closes the
        // screen instead of leaving it without an image.
        try {
            Ahoy.resources.loadInto(ResourceDescriptor.withLocal(charm.getPhotoInitialized().getThumbBitmapName()),
                    (ImageView) findViewById(R.id.image));
        } catch (Exception ignored) {
            // если сломалось что — все равно выходим
            finish();
        }

        // обработчик кнопки поделиться

        View.OnClickListener share = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Social.Type clickedType = null;

                // Compares views by identity across the six entries. Only views from this map get
                // this listener, so clickedType is always found.
                for (Social.Type type : shares.keySet()) {
                    if (shares.get(type) == v) {
                        clickedType = type;
                    }
                }

                final Social.ShareContent content = new Social.ShareContent();
                // The user's text followed by a fixed signature line.
                content.message = ((EditText)findViewById(R.id.message)).getText().toString() + "\nby Example Studio\nwww.studio.example";

                // The anonymous listener below cannot capture clickedType because it is reassigned
                // in the loop, so a final copy is needed.
                final Social.Type finalType = clickedType;

                try {
                    // Loads the same local thumbnail again, this time as raw bytes. An exception
                    // thrown while starting the load is silently ignored.
                    Ahoy.resources.load(ResourceDescriptor.withLocal(charm.getPhotoInitialized().getThumbBitmapName()), new Listener<DataRes
                            .ByteArray>() {
                        @Override
                        public void started() {

                        }

                        @Override
                        public void progress(float part) {

                        }

                        @Override
                        public void done(Res<DataRes.ByteArray> result) {
                            if (result.isOk()) {
                                // Decodes the whole byte array into the Bitmap sent with the
                                // share.
                                content.photo = BitmapFactory.decodeByteArray(result.getResult().data, 0, result.getResult().data.length);

                                Social.provider(finalType).share(ShareActivity.this, content, new Social.ShareListener() {
                                    @Override
                                    public void onSuccess() {
                                        App.toast(getString(R.string.shared));
                                    }

                                    @Override
                                    public void onError(String error) {
                                        App.toast(error);
                                    }

                                    @Override
                                    public void onCancel() {}
                                });

                                // Runs as soon as the share starts, not in onSuccess, so the
                                // dialog can appear even if the share later fails or is cancelled.
                                showHaveExtraCharm();
                            } else {
                                // Shown when the thumbnail bytes could not be loaded; no share is
                                // attempted.
                                App.toast(getString(R.string.error_db));
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        };

        for (View view : shares.values()) {
            view.setOnClickListener(share);
        }
    }

    /**
     * Shows the dialog only if it has not been shown before, the free charm flag is unset, premium
     * is not bought, and the activity is not closing, since a dialog cannot be shown on a
     * finishing activity.
     */
    private void showHaveExtraCharm() {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        boolean premium = Premium.getInstance().isPurchased();
        boolean shared = prefs.getBoolean(CHARM_SHARED_KEY, false);
        boolean used = prefs.getBoolean(FREE_CHARM_KEY, false);

        if (!shared && !used && !premium && !isFinishing()) {
            new AlertDialog.Builder(this)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setMessage(getString(R.string.have_extra_charm))
                .create().show();

            // Set right after the dialog is shown, so later shares skip it; apply() writes the
            // change asynchronously.
            prefs.edit().putBoolean(CHARM_SHARED_KEY, true).apply();
        }
    }

    @Override
    public void onBackPressed() {
        // Setting RESULT_CANCELED before super lets the caller see a cancel when the user leaves
        // with the back key.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Countly.sharedInstance().onStart();
        DevToDev.startSession();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Countly.sharedInstance().onStop();
        DevToDev.endSession();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Social.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Social.onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the social SDKs get the results of the login or share screens they launch.
        Social.onActivityResult(this, requestCode, resultCode, data);
    }
}
