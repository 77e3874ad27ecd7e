package com.vk.sdk.api;

import java.util.HashMap;

/**
 * Stand-in for the VK SDK (not served): grants access to the local account of stub.LocalAccount
 * and answers requests from it; see VKRequest.
 */
public class VKParameters extends HashMap<String, Object> {

    /**
     * Alternating keys and values.
     */
    public static VKParameters from(Object... keysAndValues) {
        VKParameters parameters = new VKParameters();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            parameters.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return parameters;
    }
}
