package com.vk.sdk.api;

import com.vk.sdk.api.photo.VKUploadImage;

/**
 * Stand-in for the VK SDK (not served): grants access to the local account of stub.LocalAccount
 * and answers requests from it; see VKRequest.
 */
public class VKApi {

    public static Users users() {
        return new Users();
    }

    public static Wall wall() {
        return new Wall();
    }

    public static VKRequest uploadWallPhotoRequest(VKUploadImage image, long userId, int groupId) {
        VKRequest request = new VKRequest("photos.saveWallPhoto");
        request.image = image;
        return request;
    }

    public static class Users {
        public VKRequest get(VKParameters parameters) {
            return new VKRequest("users.get", parameters);
        }
    }

    public static class Wall {
        public VKRequest post(VKParameters parameters) {
            return new VKRequest("wall.post", parameters);
        }
    }
}
