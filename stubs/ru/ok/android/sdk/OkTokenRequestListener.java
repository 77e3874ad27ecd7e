package ru.ok.android.sdk;

/**
 * Stand-in for the Odnoklassniki SDK (not served): authorizes the local account of
 * stub.LocalAccount, answers users.getCurrentUser from it and writes users.setStatus to the outbox.
 */
public interface OkTokenRequestListener {

    void onSuccess(String token);

    void onError();

    void onCancel();
}
