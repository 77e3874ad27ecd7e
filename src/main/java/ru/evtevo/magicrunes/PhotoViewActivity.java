/*
 * Shows one stored photo, found by the id that PhotoListActivity passes in, and offers either to
 * use it or, if it is locked, to buy it. setFromPurchased sets the lock overlay, the buttons and
 * the image. It runs in onCreate and again from the purchase callback, so a bought photo unlocks
 * without reopening the screen. Using the photo returns its id with RESULT_OK, which
 * PhotoListActivity forwards to its own caller.
 */
package ru.evtevo.magicrunes;

import ahoy.Ahoy;
import ahoy.modules.resources.BitmapTransform;
import ahoy.modules.resources.ResourceDescriptor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.devtodev.core.DevToDev;

import org.apache.commons.lang3.StringUtils;

import ru.evtevo.magicrunes.models.Photo;
import ru.evtevo.magicrunes.models.Purchasable;
import ru.evtevo.magicrunes.utils.Utils;

// экран просмотра и выбора фотки
public class PhotoViewActivity extends BillableActivity {

    private Photo photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setUpBackButton(this);

        setContentView(R.layout.activity_photo_view);

        // Read from the database by id, so a photo the list screen has just saved is found here
        // under its new id; -1 is used if the extra is missing.
        photo = App.db.getPhotoDao().getById(getIntent().getIntExtra(PhotoListActivity.EXTRA_PHOTO_ID, -1));

        setFromPurchased();

        TextView viewText = (TextView)findViewById(R.id.text);
        viewText.setText(R.string.sL_bS_7a3_normalTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DevToDev.startSession();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DevToDev.endSession();
    }

    private void setFromPurchased() {
        // A locked photo shows the lock overlay and only the buy button. The button starts a
        // purchase through BillableActivity, which later calls onProductPurchased.
        if (photo.isNotVisibleBecauseNotPurchased()) {
            findViewById(R.id.lock).setVisibility(View.VISIBLE);

            findViewById(R.id.btnUse).setVisibility(View.GONE);
            findViewById(R.id.btnBuy).setVisibility(View.VISIBLE);

            findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchase(photo);
                }
            });
        } else {
            findViewById(R.id.lock).setVisibility(View.GONE);

            findViewById(R.id.btnUse).setVisibility(View.VISIBLE);
            findViewById(R.id.btnBuy).setVisibility(View.GONE);

            // Each call sets new listeners, so running this again after a purchase replaces the
            // old handlers instead of adding to them.
            findViewById(R.id.btnUse).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra(PhotoListActivity.EXTRA_PHOTO_ID, photo.getId());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        ImageView image = (ImageView)findViewById(R.id.image);

        // грузим фото по ссылке, если она есть, иначе локальное
        if (StringUtils.isNotBlank(photo.getSource())) {
            try {
                Ahoy.resources.loadInto(ResourceDescriptor.withUrl(photo.getSource()), image, new BitmapTransform(image)
                        .scale(BitmapTransform.Scale.CROP).animate(BitmapTransform.Animation.FADE_IN));
            } catch (Exception ignored) {}
        } else {
            try{
                Ahoy.resources.loadInto(ResourceDescriptor.withLocal(photo.getFullBitmapName()), image, new BitmapTransform(image)
                        .scale(BitmapTransform.Scale.CROP).animate(BitmapTransform.Animation.FADE_IN));
            } catch (Exception ignored) {}
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // The up button returns RESULT_CANCELED, so PhotoListActivity stays open.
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
    public void onProductPurchased(Purchasable product, TransactionDetails details) {
        // The purchase flag is saved before the screen is redrawn, so the photo stays unlocked
        // when opened again.
        photo.setPurchased(true);
        App.db.getPhotoDao().save(photo);

        setFromPurchased();
    }
}
