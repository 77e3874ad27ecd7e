package com.vk.sdk.api.photo;

/**
 * Stand-in for the VK SDK (not served): grants access to the local account of stub.LocalAccount
 * and answers requests from it; see VKRequest.
 */
public class VKImageParameters {

    public final float quality;

    private VKImageParameters(float quality) {
        this.quality = quality;
    }

    public static VKImageParameters jpgImage(float quality) {
        return new VKImageParameters(quality);
    }
}
