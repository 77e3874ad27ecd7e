package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' Plus sign-in and sharing (not served): connects to the local
 * account of stub.LocalAccount.
 */
public class ConnectionResult {

    /**
     * The local account needs no sign-in screen.
     */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution");
    }
}
