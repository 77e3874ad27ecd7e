package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the in-app billing library (not served): it answers unpaid. A purchase never
 * completes and is reported as not made, nothing is owned and no price is known.
 */
public class BillingProcessor {

    /**
     * The code the library reports for a purchase that was not made.
     */
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private IBillingHandler handler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler billingHandler) {
        handler = billingHandler;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onBillingInitialized();
                }
            }
        });
    }

    public boolean purchase(Activity activity, String productId) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
                }
            }
        });
        return false;
    }

    public boolean loadOwnedPurchasesFromGoogle() {
        return false;
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<String>();
    }

    public SkuDetails getPurchaseListingDetails(String productId) {
        return null;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        handler = null;
    }

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }
}
