package com.anjlab.android.iab.v3;

/**
 * Stand-in for the in-app billing library (not served): it answers unpaid. A purchase never
 * completes and is reported as not made, nothing is owned and no price is known.
 */
public class SkuDetails {

    public final String priceText;

    SkuDetails(String priceText) {
        this.priceText = priceText;
    }
}
