package com.vk.sdk.api;

/**
 * Stand-in for the VK SDK (not served): grants access to the local account of stub.LocalAccount
 * and answers requests from it; see VKRequest.
 */
public class VKApiConst {
    public static final String FIELDS = "fields";
    public static final String MESSAGE = "message";
    public static final String ATTACHMENTS = "attachments";
}
