package ru.evtevo.magicrunes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.evtevo.magicrunes.models.DefaultProduct;
import ru.evtevo.magicrunes.models.Feature;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.models.Gallery;
import ru.evtevo.magicrunes.models.Photo;
import ru.evtevo.magicrunes.models.Premium;
import ru.evtevo.magicrunes.models.Purchasable;

/**
 * Base of the screens that sell something. Purchases, restores and prices go through the billing
 * library; the product being bought is kept until the library reports it.
 */
public abstract class BillableActivity extends ActionBarActivity implements BillingProcessor.IBillingHandler {

    private static final String LICENSE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    protected BillingProcessor billing;
    private Purchasable purchasing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billing = new BillingProcessor(this, LICENSE_KEY, this);
    }

    @Override
    protected void onDestroy() {
        billing.release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void purchase(Purchasable product) {
        purchasing = product;
        billing.purchase(this, product.getProductIdentifier());
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        if (purchasing != null && StringUtils.equals(productId, purchasing.getProductIdentifier())) {
            Purchasable product = purchasing;
            purchasing = null;
            onProductPurchased(product, details);
        }
    }

    /**
     * Marks the product purchased and stores it; screens override this to show the new state.
     */
    public void onProductPurchased(Purchasable product, TransactionDetails details) {
        product.setPurchased(true);
        save(product);
    }

    public void restoreHistory() {
        billing.loadOwnedPurchasesFromGoogle();
        onPurchaseHistoryRestored();
    }

    /**
     * Every stored product that the billing library lists as owned is marked purchased.
     */
    @Override
    public void onPurchaseHistoryRestored() {
        List<String> owned = billing.listOwnedProducts();
        for (DefaultProduct product : products()) {
            if (owned.contains(product.getProductIdentifier())) {
                product.setPurchased(true);
                save(product);
            }
        }
    }

    @Override
    public void onBillingInitialized() {
        for (DefaultProduct product : products()) {
            SkuDetails details = billing.getPurchaseListingDetails(product.getProductIdentifier());
            if (details != null) {
                product.setPrice(details.priceText);
                save(product);
            }
        }
        onProductsLoaded();
    }

    /**
     * Runs once the prices have been read.
     */
    public void onProductsLoaded() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        purchasing = null;
        App.toast(getString(R.string.billing_error));
    }

    private List<DefaultProduct> products() {
        List<DefaultProduct> all = new ArrayList<DefaultProduct>();
        all.addAll(App.db.getFormulaDao().getAllNotCopiedFormulas());
        all.addAll(App.db.getPhotoDao().getAllPhotos());
        all.addAll(App.db.getGalleryDao().getAllGalleries());
        all.addAll(App.db.getFeatureDao().getAllFeatures());
        all.add(Premium.getInstance());
        List<DefaultProduct> sold = new ArrayList<DefaultProduct>();
        for (DefaultProduct product : all) {
            if (StringUtils.isNotBlank(product.getProductIdentifier())) {
                sold.add(product);
            }
        }
        return sold;
    }

    /**
     * Premium keeps itself in preferences; the others are rows.
     */
    private void save(Purchasable product) {
        if (product instanceof Formula) {
            App.db.getFormulaDao().save((Formula) product);
        } else if (product instanceof Photo) {
            App.db.getPhotoDao().save((Photo) product);
        } else if (product instanceof Gallery) {
            App.db.getGalleryDao().save((Gallery) product);
        } else if (product instanceof Feature) {
            App.db.getFeatureDao().save((Feature) product);
        }
    }
}
