/*
 * Keeps the single all-items purchase as a process-wide singleton whose purchased flag and price
 * live in private SharedPreferences, read once at construction and written through by setPurchased
 * and setPrice with a synchronous commit. Its isPurchased returns only the stored flag, since the
 * DefaultProduct version would consult this same instance.
 */
package ru.evtevo.magicrunes.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import ru.evtevo.magicrunes.App;

public class Premium extends DefaultProduct {

    private static final String PURCHASE_ALL = "buy_all";
    private static final String PURCHASE_PRICE = "buy_all_price";

    /**
     * Created when the class loads, so App.getInstance must already be usable at that point.
     */
    private static Premium instance = new Premium();

    private Premium() {
        if (getPreferences().getBoolean(PURCHASE_ALL, false)) {
            super.setPurchased(true);
        }
        setPrice(getPreferences().getString(PURCHASE_PRICE, ""));
    }

    public static Premium getInstance() {
        return instance;
    }

    @Override
    public boolean requiresPurchase() {
        return true;
    }

    @Override
    public void setPurchased(boolean purchase) {
        super.setPurchased(purchase);
        getPreferences().edit().putBoolean(PURCHASE_ALL, purchase).commit();
    }

    @Override
    public boolean isPurchased() {
        return purchased;
    }

    @Override
    public void setPrice(String price) {
        super.setPrice(price);
        getPreferences().edit().putString(PURCHASE_PRICE, price).commit();
    }

    @Override
    public AsyncTask<Void, Void, Void> buy() {
        return null;
    }

    @Override
    public String getProductIdentifier() {
        return "all";
    }

    private SharedPreferences getPreferences() {
        return App.getInstance().getSharedPreferences(Premium.class.getName(), Context.MODE_PRIVATE);
    }
}
