/*
 * Holds the purchase state, store product identifier and price shared by the purchasable models,
 * and derives visibility from them. Subclasses decide through requiresPurchase whether an item is
 * locked. Unless a subclass overrides it, isPurchased also counts an item as bought once the
 * Premium singleton is purchased. hasNoPriceButRequires flags a locked item whose price is blank.
 */
package ru.evtevo.magicrunes.models;

import com.j256.ormlite.field.DatabaseField;

import org.apache.commons.lang3.StringUtils;

public abstract class DefaultProduct implements Purchasable {

    /**
     * Protected so Premium can read the stored flag directly, bypassing the premium check in
     * isPurchased.
     */
    @DatabaseField
    protected boolean purchased;

    @DatabaseField
    private String productIdentifier;
    @DatabaseField
    private String price;

    public boolean isPurchased() {
        return purchased || Premium.getInstance().isPurchased();
    }

    public boolean isNotVisibleBecauseNotPurchased() {
        return requiresPurchase() && !isPurchased();
    }

    public boolean hasNoPriceButRequires() {
        return isNotVisibleBecauseNotPurchased() && StringUtils.isBlank(price);
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceOrDefault() {
        // With one argument isNoneBlank acts as isNotBlank, so a null, empty or whitespace price
        // yields the fixed fallback text.
        return StringUtils.isNoneBlank(price) ? price : "...P";
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
