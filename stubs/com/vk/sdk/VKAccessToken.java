package com.vk.sdk;

import android.content.Context;

/**
 * Stand-in for the VK SDK (not served): grants access to the local account of stub.LocalAccount
 * and answers requests from it; see VKRequest.
 */
public class VKAccessToken {

    public final String accessToken;

    VKAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Local tokens never expire.
     */
    public boolean isExpired() {
        return false;
    }

    public void saveTokenToSharedPreferences(Context context, String key) {
        context.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString("token", accessToken).commit();
    }

    public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
        String token = context.getSharedPreferences(key, Context.MODE_PRIVATE).getString("token", null);
        return token == null ? null : new VKAccessToken(token);
    }
}
