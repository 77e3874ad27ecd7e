package org.brickred.socialauth.android;

/**
 * Stand-in for socialauth's Android adapter (not served): every provider signs in to the local
 * account of stub.LocalAccount; profile, albums and Instagram media come from it, and uploads go
 * to the outbox.
 */
public interface SocialAuthListener<T> {

    void onExecute(String provider, T t);

    void onError(SocialAuthError error);
}
