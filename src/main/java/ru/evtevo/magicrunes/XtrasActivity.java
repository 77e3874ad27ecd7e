/*
 * Lists the extra photo galleries and lets the user buy locked ones or restore earlier purchases.
 * Tapping a locked gallery starts a purchase through BillableActivity, and the restore button
 * calls restoreHistory. Billing callbacks then update the list. A purchase marks the gallery and
 * each of its photos as purchased in the database, while restored history and loaded product data
 * only redraw the adapter.
 */
package ru.evtevo.magicrunes;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.devtodev.core.DevToDev;

import java.sql.SQLException;

import ly.count.android.api.Countly;

import ru.evtevo.magicrunes.adapters.XtrasAdapter;
import ru.evtevo.magicrunes.models.Gallery;
import ru.evtevo.magicrunes.models.Photo;
import ru.evtevo.magicrunes.models.Purchasable;
import ru.evtevo.magicrunes.utils.Utils;

// список доп наборов
public class XtrasActivity extends BillableActivity {
    
    private ListView list;
    private XtrasAdapter adapter;
    private Button restoreButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setUpBackButton(this);
        
        setTitle(R.string.ZFj_bd_FrA_title);
        
        setContentView(R.layout.activity_xtras);

        adapter = new XtrasAdapter(this);

        list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(onItemClickListener);

        restoreButton = (Button)findViewById(R.id.restore_button);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreHistory();
            }
        });
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Gallery gallery = adapter.getItem(position);

            // Tapping a gallery that is already unlocked does nothing.
            if (gallery.isNotVisibleBecauseNotPurchased()) {
                purchase(gallery);
            }
        }
    };
    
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
    public void onProductPurchased(Purchasable product, TransactionDetails details) {
        // The cast assumes every product bought from this screen is a Gallery, which holds because
        // purchase is only called with galleries here.
        Gallery gallery = (Gallery)product;

        gallery.setPurchased(true);

        for (Photo photo : gallery.getPhotos()) {
            // сохраняем в локальной бд
            // выставляемм каждому фото флаг, что куплена вся галлерея и ее тоже сохраняем
            try {
                // Reloads the photo's stored row before flagging it, so the save does not
                // overwrite fields with the gallery's stale copy. Each SQLException is handled per
                // photo, so one failure does not stop the rest.
                App.db.getPhotoDao().refresh(photo);
                photo.setPurchased(true);
                App.db.getPhotoDao().save(photo);
            } catch (SQLException e) {
                App.handle(e);
            }
        }

        // The gallery is saved after its photos, so its purchased flag is stored along with
        // theirs.
        App.db.getGalleryDao().save(gallery);
        
        // Redraws the rows so the bought gallery no longer shows as locked.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // The base class handles the restored purchases first, and the list is redrawn afterwards.
        super.onPurchaseHistoryRestored();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onProductsLoaded() {
        // Redraws once product data has loaded.
        adapter.notifyDataSetChanged();
    }
}
