package com.vk.sdk.dialogs;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK SDK (not served): grants access to the local account of stub.LocalAccount
 * and answers requests from it; see VKRequest.
 */
public class VKCaptchaDialog {

    private final VKError error;

    public VKCaptchaDialog(VKError error) {
        this.error = error;
    }

    /**
     * The local account asks no captcha, so there is nothing to show.
     */
    public void show() {
    }
}
