/*
 * Binds the shared socialauth flow to the Twitter provider, which also keys its stored sign-in
 * flag.
 */
package ru.evtevo.social;

import org.brickred.socialauth.android.SocialAuthAdapter;

public class TypeTwitter extends TypeSocialShare {

    protected static final String TAG = "TypeTwitter";
    @Override
    protected SocialAuthAdapter.Provider getSocialShareProvider() {
        return SocialAuthAdapter.Provider.TWITTER;
    }
}
