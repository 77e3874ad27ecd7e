package ru.ok.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import stub.LocalAccount;

/**
 * Stand-in for the Odnoklassniki SDK (not served): authorizes the local account of
 * stub.LocalAccount, answers users.getCurrentUser from it and writes users.setStatus to the outbox.
 */
public class Odnoklassniki {

    private static Odnoklassniki instance;

    private OkTokenRequestListener listener;
    private String token;

    public static Odnoklassniki createInstance(Context context, String appId, String secretKey, String publicKey) {
        if (instance == null) {
            instance = new Odnoklassniki();
        }
        return instance;
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        this.listener = listener;
    }

    public boolean hasAccessToken() {
        return token != null;
    }

    /**
     * No Odnoklassniki login opens; any existing account file grants a token, and context,
     * oauthOnly and permissions are ignored.
     */
    public void requestAuthorization(Context context, boolean oauthOnly, String... permissions) {
        final OkTokenRequestListener target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalAccount.read();
                    token = "local-" + System.currentTimeMillis();
                    target.onSuccess(token);
                } catch (IOException e) {
                    token = null;
                    target.onError();
                }
            }
        });
    }

    /**
     * Runs on the calling thread, as the SDK's request does.
     */
    public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
        // Only the token's presence is checked and httpMethod is ignored; the two known methods
        // are answered locally, not by the OK API.
        if (token == null) {
            throw new IOException("No access token");
        }
        JSONObject account = LocalAccount.read();
        try {
            if (method.equals("users.getCurrentUser")) {
                return new JSONObject()
                        .put("uid", "1")
                        .put("first_name", account.optString("first_name"))
                        .put("last_name", account.optString("last_name"))
                        .put("name", account.optString("first_name") + " " + account.optString("last_name"))
                        .put("gender", account.optString("sex"))
                        .putOpt("birthday", account.opt("birthday"))
                        .toString();
            } else if (method.equals("users.setStatus")) {
                LocalAccount.post("ok-status", params.get("status"), null);
                return "true";
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        throw new IOException("Unknown method " + method);
    }
}
