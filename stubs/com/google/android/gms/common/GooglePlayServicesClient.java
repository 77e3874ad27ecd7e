package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Google Play services' Plus sign-in and sharing (not served): connects to the local
 * account of stub.LocalAccount.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
