/*
 * Answers from the local account file instead of calling the VK API over the network; only five
 * methods are known, and any other reaches onError.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.photo.VKUploadImage;

import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.MonthDay;
import org.json.JSONArray;
import org.json.JSONObject;

import stub.LocalAccount;

/**
 * Stand-in for the VK SDK (not served): grants access to the local account of stub.LocalAccount
 * and answers requests from it; see VKRequest.
 */
public class VKRequest {

    private final String method;
    private final VKParameters parameters;
    VKUploadImage image;

    public VKRequest(String method) {
        this(method, new VKParameters());
    }

    public VKRequest(String method, VKParameters parameters) {
        this.method = method;
        this.parameters = parameters;
    }

    /**
     * Answers on the main thread, as the SDK does.
     */
    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onComplete(new VKResponse(answer()));
                } catch (Exception e) {
                    listener.onError(new VKError(e.getMessage()));
                }
            }
        });
    }

    private JSONObject answer() throws Exception {
        // Only the presence of a token is checked; its value is never sent or validated as the VK
        // API would.
        if (VKSdk.getAccessToken() == null) {
            throw new IllegalStateException("User authorization failed: no access token passed.");
        }
        JSONObject account = LocalAccount.read();
        JSONObject response = new JSONObject();
        if (method.equals("users.get")) {
            // Id is always 1, and sex is 2 for any account not marked female, never the 0 VK uses
            // for an unset sex.
            JSONObject user = new JSONObject()
                    .put("id", 1)
                    .put("first_name", account.optString("first_name"))
                    .put("last_name", account.optString("last_name"))
                    .put("nickname", account.optString("nickname"))
                    .put("sex", "female".equals(account.optString("sex")) ? 1 : 2);
            // an account that hides its birthday gives no "bdate", one that hides its year ("--05-17") gives "17.5"
            if (account.has("birthday")) {
                String birthday = account.getString("birthday");
                user.put("bdate", birthday.startsWith("--") ? MonthDay.parse(birthday).toString("d.M") : LocalDate.parse(birthday).toString("dd.MM.yyyy"));
            }
            List<String> photos = LocalAccount.photoUrls(account);
            if (!photos.isEmpty()) {
                user.put("photo_100", photos.get(0));
            }
            response.put("response", new JSONArray().put(user));
        } else if (method.equals("photos.getAlbums")) {
            JSONArray items = new JSONArray().put(new JSONObject().put("id", 1).put("title", "Photos"));
            response.put("response", new JSONObject().put("count", items.length()).put("items", items));
        } else if (method.equals("photos.get")) {
            // The first photo is the profile photo, the others fill album 1.
            List<String> photos = LocalAccount.photoUrls(account);
            boolean profile = "profile".equals(String.valueOf(parameters.get("album_id")));
            List<String> album = profile ? photos.subList(0, Math.min(1, photos.size())) : photos.subList(Math.min(1, photos.size()), photos.size());
            int offset = Math.min(album.size(), Integer.parseInt(String.valueOf(parameters.containsKey("offset") ? parameters.get("offset") : 0)));
            JSONArray items = new JSONArray();
            for (int i = offset; i < album.size(); i++) {
                items.put(new JSONObject().put("id", i + 1).put("photo_604", album.get(i)));
            }
            response.put("response", new JSONObject().put("count", items.length()).put("items", items));
        } else if (method.equals("photos.saveWallPhoto")) {
            int id = LocalAccount.post("vk-photo", null, image.bitmap);
            response.put("response", new JSONArray().put(new JSONObject().put("id", id).put("owner_id", 1)));
        } else if (method.equals("wall.post")) {
            int id = LocalAccount.post("vk-post", parameters.get(VKApiConst.MESSAGE) + "\n" + parameters.get(VKApiConst.ATTACHMENTS), null);
            response.put("response", new JSONObject().put("post_id", id));
        } else {
            throw new IllegalArgumentException("Unknown method passed: " + method);
        }
        return response;
    }

    public static abstract class VKRequestListener {

        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
