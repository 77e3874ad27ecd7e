package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

import java.io.IOException;

import stub.LocalAccount;

/**
 * Stand-in for the VK SDK (not served): grants access to the local account of stub.LocalAccount
 * and answers requests from it; see VKRequest.
 */
public class VKSdk {

    private static VKSdkListener listener;
    private static VKAccessToken accessToken;

    public static void initialize(VKSdkListener sdkListener, String appId, VKAccessToken token) {
        listener = sdkListener;
        accessToken = token;
    }

    public static VKAccessToken getAccessToken() {
        return accessToken;
    }

    /**
     * Grants a token for the local account on the main thread, or denies access without one.
     */
    public static void authorize(String... scope) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalAccount.read();
                    accessToken = new VKAccessToken("local-" + System.currentTimeMillis());
                    listener.onReceiveNewToken(accessToken);
                } catch (IOException e) {
                    accessToken = null;
                    listener.onAccessDenied(new VKError(e.getMessage()));
                }
            }
        });
    }
}
