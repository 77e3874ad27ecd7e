package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

/**
 * Stand-in for the VK SDK (not served): grants access to the local account of stub.LocalAccount
 * and answers requests from it; see VKRequest.
 */
public class VKUploadImage {

    public final Bitmap bitmap;
    public final VKImageParameters parameters;

    public VKUploadImage(Bitmap bitmap, VKImageParameters parameters) {
        this.bitmap = bitmap;
        this.parameters = parameters;
    }
}
