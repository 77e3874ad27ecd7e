/*
 * Provides shared sign-in, image sharing and album photo loading through the socialauth Android
 * adapter; subclasses choose only the provider. One static adapter, built once by initialize with
 * the providers and their keys, serves every instance. Each public call stores the activity,
 * listener and content, points the adapter at one of three DialogListener fields, then calls
 * authorize. On completion that listener sets the provider's flag and runs getProfile, share or
 * loadPhotos. BaseDialogListener handles errors, cancels and back presses: it clears the flag and
 * reports to the listener on the UI thread. Flags live in the "TypeSocialShare" preferences file,
 * one per provider.
 */
package ru.evtevo.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.brickred.socialauth.Album;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.brickred.socialauth.exception.UserDeniedPermissionException;
import org.joda.time.DateTime;

import ru.evtevo.magicrunes.R;
import ru.evtevo.magicrunes.models.Photo;

public abstract class TypeSocialShare implements Social.Interface{
    protected static final String TAG = "TypeSocialShare";
    /**
     * Static, so every subclass instance shares it. Each call sets the adapter's listener, so a
     * call made while another is pending replaces that call's listener.
     */
    protected static SocialAuthAdapter adapter = null;
    protected Activity activity;
    protected Social.Listener listener;
    protected Social.ShareContent content;
    // default adapter listener; only logs the events
    private static final DialogListener defaultListener = new DialogListener() {

        @Override
        public void onComplete(Bundle values) {
            Log.w(TAG, "DefaultListener onComplete " + values);
        }

        @Override
        public void onError(SocialAuthError error) {
            Log.w(TAG, "DefaultListener onError " + error);
        }

        @Override
        public void onCancel() {
            Log.w(TAG, "DefaultListener onCancel");
        }

        @Override
        public void onBack() {
            Log.w(TAG, "DefaultListener onBack");
        }
    };

    @Override
    public void initialize(final Activity activity) {
        // Only the first call in the process builds the adapter. Later calls from any subclass
        // reuse it and ignore the activity passed in.
        if (adapter == null) {
            adapter = new SocialAuthAdapter(defaultListener);

            adapter.addProvider(SocialAuthAdapter.Provider.FACEBOOK, R.drawable.facebook);
            adapter.addProvider(SocialAuthAdapter.Provider.GOOGLEPLUS, R.drawable.googleplus);
            adapter.addProvider(SocialAuthAdapter.Provider.TWITTER, R.drawable.twitter);
            adapter.addProvider(SocialAuthAdapter.Provider.EMAIL, R.drawable.email);
            adapter.addProvider(SocialAuthAdapter.Provider.INSTAGRAM, R.drawable.instagram);

            // If one addConfig throws, the calls after it are skipped and the error is only
            // printed. initialize still returns normally.
            try {
                adapter.addConfig(SocialAuthAdapter.Provider.FACEBOOK, "YOUR_FACEBOOK_APP_ID", "YOUR_FACEBOOK_APP_SECRET",
                        "publish_actions");
                adapter.addConfig(SocialAuthAdapter.Provider.GOOGLEPLUS, "YOUR_GOOGLE_CLIENT_ID", "", "");
                adapter.addConfig(SocialAuthAdapter.Provider.TWITTER, "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET", "");
                adapter.addConfig(SocialAuthAdapter.Provider.INSTAGRAM, "YOUR_INSTAGRAM_CLIENT_ID", "YOUR_INSTAGRAM_CLIENT_SECRET", "basic");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void authenticate(final Activity activity, final Social.AuthListener listener) {
        this.listener = listener;
        this.activity = activity;
        // Setting the listener before authorize sends completion to onAuthenticated, which then
        // fetches the profile.
        adapter.setListener(onAuthenticated);
        adapter.authorize(activity, getSocialShareProvider());
    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void share(final Activity activity, final Social.ShareContent content, final Social.ShareListener listener) {
        this.listener = listener;
        this.activity = activity;
        this.content = content;
        // The content saved above is read by share() only after authorization completes.
        adapter.setListener(onAuthenticatedBeforeShare);
        adapter.authorize(activity, getSocialShareProvider());
    }

    @Override
    public void loadPhotos(Activity activity, Social.PhotoListener listener) {
        this.listener = listener;
        this.activity = activity;
        // Photos are loaded only after authorize completes, through
        // onAuthenticatedBeforeGetPhotos.
        adapter.setListener(onAuthenticatedBeforeGetPhotos);
        adapter.authorize(activity, getSocialShareProvider());
    }

    /**
     * Sets the flag, then fetches the profile. The AuthListener receives that profile, not the
     * authorization result itself.
     */
    protected DialogListener onAuthenticated = new BaseDialogListener() {
        @Override
        public void onComplete(Bundle values) {
            Log.i(TAG, "Authenticated ");
            setAuthenticated(activity, true);
            getProfile();
        }
    };
    protected DialogListener onAuthenticatedBeforeShare = new BaseDialogListener() {
        @Override
        public void onComplete(Bundle values) {
            Log.i(TAG, "Authenticated ");
            setAuthenticated(activity, true);
            share();
        }
    };
    protected DialogListener onAuthenticatedBeforeGetPhotos = new BaseDialogListener() {
        @Override
        public void onComplete(Bundle values) {
            Log.i(TAG, "Authenticated ");
            setAuthenticated(activity, true);
            loadPhotos();
        }
    };

    /**
     * Casts listener to AuthListener, so this must only follow authenticate, which stores one.
     */
    protected void getProfile(){
        adapter.getUserProfileAsync(new SocialAuthListener<org.brickred.socialauth.Profile>() {
            @Override
            public void onExecute(String provider, org.brickred.socialauth.Profile profile) {
                Log.i(TAG, "Got a profile: " + provider + " / " + profile);
                final Social.Profile p = new Social.Profile();
                p.firstname = profile.getFirstName();
                p.lastname = profile.getLastName();
                p.fullname = profile.getFullName();
                p.displayname = profile.getDisplayName();
                // Passes the year, month and day from Dob unchanged to build midnight of that date
                // in the default zone. A null Dob leaves birthday null.
                p.birthday = profile.getDob() == null ? null : new DateTime(profile.getDob().getYear(), profile.getDob().getMonth(), profile.getDob().getDay(), 0, 0, 0);
                // StringUtils.equalsIgnoreCase treats null safely, so a null or unmatched gender
                // such as "x" gives SEX_UNDEFINED.
                if (StringUtils.equalsIgnoreCase(profile.getGender(), "F") || StringUtils.equalsIgnoreCase(profile.getGender(), "Female")) {
                    p.sex = Social.Sex.SEX_FEMALE;
                } else if (StringUtils.equalsIgnoreCase(profile.getGender(), "M") || StringUtils.equalsIgnoreCase(profile.getGender(), "Male")) {
                    p.sex = Social.Sex.SEX_MALE;
                } else {
                    p.sex = Social.Sex.SEX_UNDEFINED;
                }

                ((Social.AuthListener)listener).onSuccess(p);
            }

            @Override
            public void onError(SocialAuthError socialAuthError) {
                Log.i(TAG, "Error when getting profile: " + socialAuthError);
                // A blank message falls back to the auth_error string, as in the other adapter
                // error callbacks.
                listener.onError(StringUtils.isBlank(socialAuthError.getLocalizedMessage()) ? activity.getString(R.string.auth_error) : socialAuthError.getLocalizedMessage());
            }
        });
    }

    protected void share(){
        try {
        // Uploads content.photo under the name "runico.jpg" with content.message as its text; 100
        // is passed through to the adapter as given. An exception thrown while starting the upload
        // is reported with the generic auth_error text, whatever its message.
        adapter.uploadImageAsync(this.content.message, "runico.jpg", this.content.photo, 100, new SocialAuthListener<Integer>() {
            @Override
            public void onError(SocialAuthError socialAuthError) {
                listener.onError(StringUtils.isBlank(socialAuthError.getLocalizedMessage()) ? activity.getString(R.string.auth_error) : socialAuthError.getLocalizedMessage());
            }

            @Override
            public void onExecute(String s, Integer integer) {
                ((Social.ShareListener)listener).onSuccess();
            }
        });
        } catch (Exception e) {
            listener.onError(activity.getString(R.string.auth_error));
        }
    }

    protected void loadPhotos(){
        try {
        // Flattens every photo of every album into one list. A null album list yields an empty
        // list.
        adapter.getAlbumsAsync(new SocialAuthListener<List<Album>>() {
            @Override
            public void onError(SocialAuthError socialAuthError) {
                listener.onError(StringUtils.isBlank(socialAuthError.getLocalizedMessage()) ? activity.getString(R.string.auth_error) : socialAuthError.getLocalizedMessage());
            }

            @Override
            public void onExecute(String s, List<Album> albums) {
                List<Photo> photos = new ArrayList<Photo>();
                if (albums != null) {
                    for (Album album : albums) {
                        for(org.brickred.socialauth.Photo p : album.getPhotos()){
                            Photo photo = new Photo();
                            photo.setSourceType(Photo.SourceType.SOCIAL);
                            // Prefers the large image URL, then the medium one. A photo with
                            // neither hits continue and is never added.
                            if (StringUtils.isNotBlank(p.getLargeImage())) {
                                photo.setSource(p.getLargeImage());
                            } else if (StringUtils.isNotBlank(p.getMediumImage())) {
                                photo.setSource(p.getMediumImage());
                            } else if (StringUtils.isNotBlank(p.getLargeImage())) {
                                photo.setSource(p.getLargeImage());
                            } else {
                                continue;
                            }
                            photos.add(photo);
                        }
                    }
                }
                ((Social.PhotoListener)listener).onPhotos(Social.Type.FACEBOOK, photos);
            }
        });
        } catch (Throwable e) {
            // Catching Throwable means errors, not only exceptions, raised while starting the
            // request also reach the listener.
            listener.onError(StringUtils.isBlank(e.getLocalizedMessage()) ? activity.getString(R.string.auth_error) : e.getLocalizedMessage());
        }
    }

    /**
     * The provider chosen here decides which network authorize opens, and its string form is the
     * key of the sign-in flag.
     */
    protected abstract SocialAuthAdapter.Provider getSocialShareProvider();

    /**
     * Failure handling shared by the three completion listeners, which differ only in onComplete.
     */
    protected abstract class BaseDialogListener implements DialogListener {
        @Override
        public void onError(final SocialAuthError socialAuthError) {
            setAuthenticated(activity, false);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A denied permission is passed to the listener as onCancel rather than
                    // onError.
                    if (socialAuthError.getInnerException() != null && socialAuthError.getInnerException() instanceof UserDeniedPermissionException) {
                        listener.onCancel();
                    } else {
                        listener.onError(StringUtils.isBlank(socialAuthError.getLocalizedMessage()) ? activity.getString(R.string.auth_error) : socialAuthError.getLocalizedMessage());
                    }
                }

            });
        }

        @Override
        public void onCancel() {
            setAuthenticated(activity, false);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onCancel();
                }
            });
        }

        @Override
        public void onBack() {
            // Backing out of the dialog is reported the same way as a cancel.
            setAuthenticated(activity, false);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onCancel();
                }
            });
        }
    }

    @Override
    public boolean isAuthenticated(Activity activity) {
        // Keyed by the provider's string form, so each provider keeps its own flag in the same
        // file.
        return activity.getSharedPreferences("TypeSocialShare", Activity.MODE_PRIVATE).getBoolean(getSocialShareProvider().toString(), false);
    }

    private synchronized void setAuthenticated(Activity activity, boolean auth) {
        // commit writes synchronously; synchronized keeps concurrent writers from interleaving.
        activity.getSharedPreferences("TypeSocialShare", Activity.MODE_PRIVATE).edit().putBoolean(getSocialShareProvider().toString(), auth).commit();
    }
}
