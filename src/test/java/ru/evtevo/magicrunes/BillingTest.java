/*
 * Tests the in-app purchase flow under Robolectric in three cases. An attempt in XtrasActivity
 * ends in the billing error. A purchase completes when the test calls the activity's
 * onProductPurchased callback directly. A premium purchase from MainActivity unlocks every
 * formula. Outcomes are read from adapter rows, the latest toast and the app database.
 */
package ru.evtevo.magicrunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.TransactionDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.models.Gallery;
import ru.evtevo.magicrunes.models.Photo;
import ru.evtevo.magicrunes.models.Premium;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @org.junit.After
    public void forgetPremium() {
        // Premium is a singleton that outlives the test's application
        Premium.getInstance().setPurchased(false);
    }

    /**
     * Builds row 0 with a null convertView and reads its price text, so it reflects the adapter's
     * current item state.
     */
    private static String priceText(ListView list) {
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.price)).getText().toString();
    }

    @Test
    public void aPurchaseOnTheStandInLeavesTheGalleryLocked() {
        // The looper is drained first so posted setup work has run; the price still reads as
        // loading afterwards.
        XtrasActivity activity = Robolectric.buildActivity(XtrasActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.loading), priceText(list));

        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the only row ends in the billing error toast. The gallery stays locked in the
        // adapter and, after restore, in the database.
        assertEquals(activity.getString(R.string.billing_error), ShadowToast.getTextOfLatestToast());
        assertTrue(((Gallery) list.getAdapter().getItem(0)).isNotVisibleBecauseNotPurchased());
        activity.findViewById(R.id.restore_button).performClick();
        assertTrue(App.db.getGalleryDao().getAllGalleries().get(1).isNotVisibleBecauseNotPurchased());
    }

    @Test
    public void aCompletedPurchaseUnlocksTheGalleryAndItsPhotos() {
        XtrasActivity activity = Robolectric.buildActivity(XtrasActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        Gallery gallery = (Gallery) list.getAdapter().getItem(0);
        // The click starts the purchase whose completion the next call reports.
        list.performItemClick(null, 0, 0);
        // the billing library's callback, as a paid store would call it (tests only)
        activity.onProductPurchased(gallery.getProductIdentifier(), new TransactionDetails());

        assertEquals(activity.getString(R.string.product_purchased), priceText(list));
        // Every wallpaper must be visible after the gallery purchase.
        for (Photo photo : App.db.getPhotoDao().getAllWallpapers()) {
            assertFalse(photo.isNotVisibleBecauseNotPurchased());
        }
        assertTrue(App.db.getGalleryDao().getAllGalleries().get(1).isPurchased());
    }

    @Test
    public void premiumUnlocksEveryProductAndHidesBuyAll() throws Exception {
        MainTest.signIn();
        MainTest.charm("Charm", new java.util.Date(), new java.util.Date(System.currentTimeMillis() + 100000));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_all).getVisibility());
        // Formula 2 starts locked, so the later check shows that premium opened it.
        Formula paid = App.db.getFormulaDao().getById(2);
        assertTrue(paid.isNotVisibleBecauseNotPurchased());

        activity.findViewById(R.id.buy_all).performClick();
        // The premium product's id is reported, then the looper is drained so posted updates
        // refresh the screen.
        activity.onProductPurchased(Premium.getInstance().getProductIdentifier(), new TransactionDetails());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Premium.getInstance().isPurchased());
        assertFalse(App.db.getFormulaDao().getById(2).isNotVisibleBecauseNotPurchased());
        View buyAll = activity.findViewById(R.id.buy_all);
        // The button may be removed from the layout or hidden, and either passes.
        assertTrue(buyAll == null || buyAll.getVisibility() == View.GONE);
    }
}
