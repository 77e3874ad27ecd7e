package com.vk.sdk.api;

import org.json.JSONObject;

/**
 * Stand-in for the VK SDK (not served): grants access to the local account of stub.LocalAccount
 * and answers requests from it; see VKRequest.
 */
public class VKResponse {

    public final JSONObject json;

    VKResponse(JSONObject json) {
        this.json = json;
    }
}
