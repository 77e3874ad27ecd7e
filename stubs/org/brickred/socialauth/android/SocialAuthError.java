package org.brickred.socialauth.android;

/**
 * Stand-in for socialauth's Android adapter (not served): every provider signs in to the local
 * account of stub.LocalAccount; profile, albums and Instagram media come from it, and uploads go
 * to the outbox.
 */
public class SocialAuthError extends Exception {

    private final Exception innerException;

    public SocialAuthError(String message, Exception innerException) {
        super(message);
        this.innerException = innerException;
    }

    public Exception getInnerException() {
        return innerException;
    }
}
