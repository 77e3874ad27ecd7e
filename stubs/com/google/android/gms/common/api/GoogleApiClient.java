package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.io.IOException;

import stub.LocalAccount;

/**
 * Stand-in for Google Play services' Plus sign-in and sharing (not served): connects to the local
 * account of stub.LocalAccount.
 */
public class GoogleApiClient {

    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private boolean connected;

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalAccount.read();
                    connected = true;
                    callbacks.onConnected(new Bundle());
                } catch (IOException e) {
                    connected = false;
                    failedListener.onConnectionFailed(new ConnectionResult());
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * This stub always answers false, while Play services reports true between connect() and the
     * connection result.
     */
    public boolean isConnecting() {
        return false;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListener = listener;
            return this;
        }

        /**
         * The API and its options are ignored in this stub; Play services adds them to the
         * connection.
         */
        public Builder addApi(Api api, Object options) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }
}
