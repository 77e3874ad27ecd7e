/*
 * Facebook sharing through the SocialAuth adapter. All login and sharing logic comes from
 * TypeSocialShare, and this class only names the provider it uses.
 */
package ru.evtevo.social;

import android.app.Activity;

import org.brickred.socialauth.android.SocialAuthAdapter;

public class TypeFacebook extends TypeSocialShare {
	
	protected static final String TAG = "TypeFacebook";
	
	private static String APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	@Override
	protected SocialAuthAdapter.Provider getSocialShareProvider() {
		return SocialAuthAdapter.Provider.FACEBOOK;
	}

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);
    }
}
