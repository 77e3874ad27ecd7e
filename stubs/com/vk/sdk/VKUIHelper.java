package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the VK SDK (not served): grants access to the local account of stub.LocalAccount
 * and answers requests from it; see VKRequest.
 */
public class VKUIHelper {

    /**
     * The stand-in opens no screens of its own, so there is nothing to follow.
     */
    public static void onResume(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
