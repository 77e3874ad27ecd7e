/*
 * Lets the user pick a photo, either from a social network account or from wallpapers stored in
 * the local database, and shows the choices in a grid. onCreate reads the source type from the
 * launching intent. For social photos it wires the three network toggles and simulates a tap on
 * the VK one, which either starts an asynchronous load or shows the sign-in button. Results come
 * back through onPhotos, onError and onCancel, and each of these switches the visible view with
 * setState. Tapping a photo opens PhotoViewActivity for a result. When that returns OK, the chosen
 * id is handed back to this screen's caller and the screen closes.
 */
package ru.evtevo.magicrunes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.devtodev.core.DevToDev;

import java.util.List;

import ly.count.android.api.Countly;

import ru.evtevo.magicrunes.adapters.PhotosAdapter;
import ru.evtevo.magicrunes.models.Photo;
import ru.evtevo.magicrunes.utils.Utils;
import ru.evtevo.social.Social;

// экран выбора фотки
public class PhotoListActivity extends ActionBarActivity implements Social.PhotoListener, Social.AuthListener {

    /**
     * Intent extra holding a Photo.SourceType. If it is missing or is neither SOCIAL nor
     * WALLPAPERS, onCreate takes neither branch and the views keep their layout defaults.
     */
    public static final String EXTRA_PHOTO_SOURCE_TYPE = "EXTRA_PHOTO_SOURCE_TYPE";
    /**
     * Key for a photo's database id. It is used both to open PhotoViewActivity and in the result
     * returned to this screen's caller.
     */
    public static final String EXTRA_PHOTO_ID = "EXTRA_PHOTO_ID";
    /**
     * Request code that lets onActivityResult tell the photo viewer's result apart from results
     * the social SDKs receive.
     */
    public static final int REQUEST_VIEW_PHOTO = 401;

    /**
     * Ids of the network toggle buttons. getTypeByID maps each one to a Social.Type, and both
     * click handlers loop over this array.
     */
    private int[] sourceIds = new int[] { R.id.sourceIG, R.id.sourceFB, R.id.sourceVK };

    private PhotosAdapter adapter;
    private GridView grid;
    private Button auth;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setUpBackButton(this);

        setContentView(R.layout.activity_photo_list);

        adapter = new PhotosAdapter(this);
        grid = (GridView)findViewById(R.id.grid);
        auth = (Button)findViewById(R.id.authenticate);
        progress = (ProgressBar)findViewById(R.id.progressBar);

        grid.setAdapter(adapter);
        grid.setOnItemClickListener(onGridItemClick);

        sourceType = (Photo.SourceType)getIntent().getSerializableExtra(EXTRA_PHOTO_SOURCE_TYPE);
        if (sourceType == Photo.SourceType.SOCIAL) {
            findViewById(R.id.buttons).setVisibility(View.VISIBLE);

            auth.setOnClickListener(onSignin);

            // Gives activeType a value before the simulated click below, which sets it again.
            activeType = Social.Type.VK;

            for (int id : sourceIds) {
                findViewById(id).setOnClickListener(onNetworkSwitch);
            }

            // Calls the listener directly so VK becomes the default selection and its photos load
            // at once if the user is already signed in.
            onNetworkSwitch.onClick(findViewById(R.id.sourceVK));
        } else if (sourceType == Photo.SourceType.WALLPAPERS) {
            findViewById(R.id.buttons).setVisibility(View.GONE);

            // Wallpapers come straight from the database with no network step, so the grid is
            // shown right away.
            adapter.setPhotos(App.db.getPhotoDao().getAllWallpapers());

            setState(true, false);
        }
    }

    /**
     * Network whose results onPhotos accepts. Photo lists from any other network are dropped.
     */
    private Social.Type activeType;

    private View.OnClickListener onNetworkSwitch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Throws IllegalStateException if the view is not one of the three toggles.
            Social.Type type = getTypeByID(v.getId());

            // Deselects the other toggles so exactly one stays selected; onSignin relies on that.
            for (int id : sourceIds) {
                if (id != v.getId()) findViewById(id).setSelected(false);
            }

            v.setSelected(true);

            activeType = type;

            // пытаемся грузить фотки
            if (Social.provider(activeType).isAuthenticated(PhotoListActivity.this)) {
                setState(false, true); // загрузка

                Social.provider(activeType).loadPhotos(PhotoListActivity.this, PhotoListActivity.this);
            } else {
                setState(false, false);
            }
        }
    };

    private View.OnClickListener onSignin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the network from the selected toggle and starts loading for it. The progress
            // bar set below stays up until a listener callback replaces it.
            for (int id : sourceIds) {
                if (findViewById(id).isSelected()) {
                    activeType = getTypeByID(id);
                    Social.provider(activeType).loadPhotos(PhotoListActivity.this, PhotoListActivity.this);
                }
            }

            setState(false, true);
        }
    };

    /**
     * Only these combinations are used: (true, false) shows the grid alone, (false, true) the
     * progress bar alone, and (false, false) the sign-in button alone, because auth is visible
     * only when both flags are false.
     */
    private void setState(boolean grid, boolean progress) {
        this.grid.setVisibility(grid ? View.VISIBLE : View.GONE);
        this.auth.setVisibility(!grid && !progress ? View.VISIBLE : View.GONE);
        this.progress.setVisibility(!progress ? View.GONE : View.VISIBLE);
    }

    private Social.Type getTypeByID(int id) {
        Social.Type type;

        // Any id other than the three toggles throws, so callers must pass one of sourceIds.
        switch (id) {
            case R.id.sourceVK:
                type = Social.Type.VK;
                break;
            case R.id.sourceFB:
                type = Social.Type.FACEBOOK;
                break;
            case R.id.sourceIG:
                type = Social.Type.INSTAGRAM;
                break;
            default:
                throw new IllegalStateException("Wrong social share type");
        }

        return type;
    }

    private Photo.SourceType sourceType;

    private AdapterView.OnItemClickListener onGridItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Photo photo = adapter.getItem(position);

            // A photo fetched from a network has id 0 until it is stored. Saving it first gives
            // PhotoViewActivity an id it can look up in the database.
            if (photo.getId() == 0) {
                App.db.getPhotoDao().save(photo);
            }

            // переходим к просмотру фотки
            Intent intent = new Intent(PhotoListActivity.this, PhotoViewActivity.class);
            intent.putExtra(EXTRA_PHOTO_ID, photo.getId());
            startActivityForResult(intent, REQUEST_VIEW_PHOTO);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded on every result, not just REQUEST_VIEW_PHOTO, so social sign-in flows started
        // from this screen can finish.
        Social.onActivityResult(this, requestCode, resultCode, data);

        if (requestCode == REQUEST_VIEW_PHOTO && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            // Passes on the id chosen in PhotoViewActivity, or -1 if the extra is absent.
            intent.putExtra(EXTRA_PHOTO_ID, data.getIntExtra(EXTRA_PHOTO_ID, -1));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button counts as a cancel, just like leaving without a choice.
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
    public void onSuccess(Social.Profile profile) {}

    @Override
    public void onPhotos(Social.Type type, List<Photo> photos) {
        // Drops stale responses, for example a VK list arriving after the user has switched to
        // Instagram.
        if (type == activeType) {
            setState(true, false);
            adapter.setPhotos(photos);
        }
    }

    @Override
    public void onError(String error) {
        // After a failure the sign-in button comes back so the user can retry.
        App.toast(error);
        setState(false, false);
    }

    @Override
    public void onCancel() {
        setState(false, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts analytics sessions, which onStop ends again.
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

        // Social SDK lifecycle hooks, paired with onDestroy.
        Social.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Social.onDestroy(this);
    }
}
