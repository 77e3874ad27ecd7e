/*
 * Contract for items that can be bought: purchase state, whether purchase is needed, product
 * identifier and an asynchronous buy task.
 */
package ru.evtevo.magicrunes.models;

import android.os.AsyncTask;

public interface Purchasable {

    public boolean isPurchased();

    public void setPurchased(boolean purchased);

    public boolean requiresPurchase();

    public String getProductIdentifier();

    public AsyncTask<Void, Void, Void> buy();

}
