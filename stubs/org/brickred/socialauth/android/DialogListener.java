package org.brickred.socialauth.android;

import android.os.Bundle;

/**
 * Stand-in for socialauth's Android adapter (not served): every provider signs in to the local
 * account of stub.LocalAccount; profile, albums and Instagram media come from it, and uploads go
 * to the outbox.
 */
public interface DialogListener {

    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
