/*
 * Google+ sign-in and sharing. authenticate connects a GoogleApiClient built in initialize. A
 * connection failure that has a resolution starts the sign-in screen, whose result returns through
 * onActivityResult and reconnects. Once connected, the current person becomes a Social.Profile for
 * the auth listener. Sharing needs no connection: it starts the Google+ share screen and reports
 * the result. A flag in SharedPreferences records the last outcome.
 */
package ru.evtevo.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import ru.evtevo.magicrunes.R;

public class TypeGooglePlus implements Social.Interface, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = "TypeGooglePlus";
    private static final int RC_SIGN_IN = 1832;
	
	private static final int RC_SHARE = 1833;

    /**
     * Set while the sign-in resolution screen is showing, so further connection failures do not
     * start it again. It is cleared when that screen's result arrives.
     */
    private boolean resolutionIntentInProgress;

    private GoogleApiClient googleApiClient;
	
	/**
	 * Holds the last listener given to authenticate or share. The callbacks cast it to the type
	 * they expect, so a share result must arrive while a ShareListener is stored.
	 */
	private Social.Listener listener;
	
	/**
	 * Activity from the last authenticate or share call. The connection callbacks use it to start
	 * the resolution, read strings and post to the UI thread.
	 */
	private Activity activity;

	/**
	 * Reads only the stored flag under key TAG, defaulting to false. It does not check the live
	 * connection.
	 */
	@Override
	public boolean isAuthenticated(Activity activity) {
		return activity.getSharedPreferences(Social.PREFERENCE, Context.MODE_PRIVATE).getBoolean(TAG, false);
	}
	
	/**
	 * commit writes the flag before returning.
	 */
	private synchronized void setAuthenticated(Activity activity, boolean auth) {
		activity.getSharedPreferences(Social.PREFERENCE, Context.MODE_PRIVATE).edit().putBoolean(TAG, auth).commit();
	}
	
	/**
	 * Must run before authenticate and onDestroy, because they use the client without a null
	 * check.
	 */
	@Override
	public void initialize(Activity activity) {
        googleApiClient = new GoogleApiClient.Builder(activity)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(Plus.API, Plus.PlusOptions.builder().build())
			.addScope(Plus.SCOPE_PLUS_PROFILE)
			.build();
	}
	
	/**
	 * Only one resolution runs at a time, and its result comes back through onActivityResult with
	 * RC_SIGN_IN. If the resolution cannot be started, the client simply connects again. Without a
	 * resolution, the flag is cleared and an error is reported.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
        if (!resolutionIntentInProgress && result.hasResolution()) {
			try {
                resolutionIntentInProgress = true;
				result.startResolutionForResult(activity, RC_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
                resolutionIntentInProgress = false;
                googleApiClient.connect();
			}
		} else {
            if (listener != null) {
				setAuthenticated(activity, false);
				listener.onError(activity.getString(R.string.auth_error));
			}
		}
	}
	
	/**
	 * Reports only to an AuthListener. A connection made while a ShareListener is stored produces
	 * no callback.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		if (listener != null) {
			if (listener instanceof Social.AuthListener) {
				if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
					Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleApiClient);
					
					final Social.Profile profile = new Social.Profile();
					if (currentPerson.hasDisplayName()) {
						profile.fullname = currentPerson.getDisplayName();
					}
					if (currentPerson.hasGender()) {
						if (currentPerson.getGender() == Person.Gender.FEMALE) {
							profile.sex = Social.Sex.SEX_FEMALE;
						} else if (currentPerson.getGender() == Person.Gender.MALE) {
							profile.sex = Social.Sex.SEX_MALE;
						} else {
							profile.sex = Social.Sex.SEX_UNDEFINED;
						}
					}
					if (currentPerson.hasBirthday()) {
						// Example: a birthday of "1990-05-17" parses to midnight of that day in
						// the default time zone.
						profile.birthday = DateTime.parse(currentPerson.getBirthday(), DateTimeFormat.forPattern("yyyy-MM-dd"));
					}
					
					Log.i(TAG, "gp got profile");
					
					setAuthenticated(activity, true);
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							((Social.AuthListener) listener).onSuccess(profile);
						}
					});
				} else {
					setAuthenticated(activity, false);
					listener.onError(activity.getString(R.string.auth_error));
				}
			}
		}
	}
	
	/**
	 * Reconnects at once after any suspension.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		googleApiClient.connect();
	}
	
	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void authenticate(Activity activity, Social.AuthListener listener) {
		this.listener = listener;
		this.activity = activity;
		
		googleApiClient.connect();
	}

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * For a sign-in result, RESULT_OK reconnects and onConnected then delivers the profile, while
     * a cancel or any other code clears the flag and reports. Share results also set the flag:
     * true on success and false otherwise.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            resolutionIntentInProgress = false;

            if (listener != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // Skipping connect while a connection is already under way avoids a second
                    // attempt.
                    if (!googleApiClient.isConnecting()) {
                        googleApiClient.connect();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    setAuthenticated(activity, false);
                    listener.onCancel();
                } else {
                    setAuthenticated(activity, false);
                    listener.onError(activity.getString(R.string.auth_error));
                }
            }
        } else if (requestCode == RC_SHARE) {
            if (listener != null) {
                if (resultCode == Activity.RESULT_OK) {
                    setAuthenticated(activity, true);
                    ((Social.ShareListener) listener).onSuccess();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    setAuthenticated(activity, false);
                    ((Social.ShareListener) listener).onCancel();
                } else {
                    setAuthenticated(activity, false);
                    ((Social.ShareListener) listener).onError(activity.getString(R.string.share_error));
                }
            }
        }
    }


    @Override
	public void share(Activity activity, Social.ShareContent content, Social.ShareListener listener) {
		this.listener = listener;
		this.activity = activity;
		
	    Intent shareIntent = new PlusShare.Builder(activity)
        	.setType("text/plain")
        	.setText(content.message)
                .setStream(content.getStream())
                .getIntent();

	    activity.startActivityForResult(shareIntent, RC_SHARE);
	}

	/**
	 * Does nothing for this provider, so no listener callback ever fires.
	 */
	@Override
	public void loadPhotos(Activity activity, Social.PhotoListener listener) {
		
	}
}
