package com.vk.sdk.api;

/**
 * Stand-in for the VK SDK (not served): grants access to the local account of stub.LocalAccount
 * and answers requests from it; see VKRequest.
 */
public class VKError {

    public final String errorMessage;

    public VKError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
