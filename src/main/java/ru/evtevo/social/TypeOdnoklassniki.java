/*
 * Connects the app to Odnoklassniki through its Android SDK: it builds the client, runs
 * authorization, loads the current user's profile and sets a status message. authenticate and
 * share both set an SDK token listener and then request authorization. authenticate goes on to
 * GetCurrentUserTask, which calls users.getCurrentUser. share goes on to PostMessageTask, which
 * calls users.setStatus, and it skips authorization when a token is already held. The activity,
 * listener and content fields are set by the latest public call and read later by the background
 * tasks. initialize must run first, since every other call uses ok.
 */
package ru.evtevo.social;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

import ru.evtevo.magicrunes.R;
import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class TypeOdnoklassniki implements Social.Interface {

    private static final String TAG = "TypeOdnoklassniki";
    /**
     * Set by the latest authenticate or share call. The background tasks read these fields when
     * they run, not when they are created.
     */
    private Activity activity;
    private Social.Listener listener;
    private Social.ShareContent content;

    private static final String APP_ID = "YOUR_OK_APP_ID";
    private static final String APP_PUBLIC_KEY = "YOUR_OK_APP_PUBLIC_KEY";
    private static final String APP_SECRET_KEY = "YOUR_OK_APP_SECRET_KEY";
    private Odnoklassniki ok;

    @Override
    public void initialize(final Activity activity) {
        // authenticate and share dereference ok, so this must run before them. Each call builds a
        // new client.
        ok = Odnoklassniki.createInstance(activity, APP_ID, APP_SECRET_KEY, APP_PUBLIC_KEY);
    }

    @Override
    public boolean isAuthenticated(Activity activity) {
        // Reads only the flag stored under TAG in Social.PREFERENCE and does not ask the SDK. It
        // is false until some sign-in attempt succeeds.
        return activity.getSharedPreferences(Social.PREFERENCE, Activity.MODE_PRIVATE).getBoolean(TAG, false);
    }

    private synchronized void setAuthenticated(Activity activity, boolean auth) {
        // commit writes synchronously. synchronized keeps the UI-thread callbacks and the
        // background tasks from writing at the same time.
        activity.getSharedPreferences(Social.PREFERENCE, Activity.MODE_PRIVATE).edit().putBoolean(TAG, auth).commit();
    }

    @Override
    public void authenticate(final Activity activity, final Social.AuthListener listener) {
        // Stored before the request so that the token callbacks and GetCurrentUserTask report to
        // this listener.
        this.listener = listener;
        this.activity = activity;

        // authenticate and share both call setTokenRequestListener, so the callbacks set by the
        // most recent caller are the ones in place.
        ok.setTokenRequestListener(new OkTokenRequestListener() {
            @Override
            public void onSuccess(String token) {
                // The profile task sets the flag and tells the listener, on the UI thread, of the
                // profile or of the failure.
                new GetCurrentUserTask().execute();
            }

            @Override
            public void onError() {
                setAuthenticated(activity, false);
                listener.onError(activity.getString(R.string.auth_error));
            }

            @Override
            public void onCancel() {
                setAuthenticated(activity, false);
                listener.onCancel();
            }
        });
        // Starts SDK authorization with the SET STATUS scope. The outcome arrives through the
        // listener set above.
        ok.requestAuthorization(activity, false, "SET STATUS");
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

        // With a token already held, the post goes out at once with no authorization screen.
        // Otherwise the callbacks below start the post once a token arrives.
        if (ok.hasAccessToken()) {
            new PostMessageTask().execute();
        } else {
            ok.setTokenRequestListener(new OkTokenRequestListener() {
                @Override
                public void onSuccess(String token) {
                    // The flag is set as soon as the token arrives, and PostMessageTask sets it
                    // again after a successful post.
                    setAuthenticated(activity, true);
                    new PostMessageTask().execute();
                }

                @Override
                public void onError() {
                    setAuthenticated(activity, false);
                    listener.onError(activity.getString(R.string.auth_error));
                }

                @Override
                public void onCancel() {
                    setAuthenticated(activity, false);
                    listener.onCancel();
                }
            });
            ok.requestAuthorization(activity, false, "SET STATUS");
        }
    }

    @Override
    public void loadPhotos(Activity activity, Social.PhotoListener listener) {

    }

    /**
     * Tells the listener of the failure on the UI thread, with the generic auth_error text when the
     * exception carries no message.
     */
    private void postError(Exception e) {
        final String error = StringUtils.isBlank(e.getLocalizedMessage()) ? activity.getString(R.string.auth_error) : e.getLocalizedMessage();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * Runs users.setStatus on a background thread and reports the outcome to the listener, cast to
     * ShareListener, from inside doInBackground via runOnUiThread.
     */
    protected final class PostMessageTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            try {
                final Map<String, String> attachment = new HashMap<String, String>();
                // content must have been set by share. If it is null, the NullPointerException
                // lands in the catch and is reported as an error.
                attachment.put("status", content.message);
                response = ok.request("users.setStatus", attachment, "POST");
                Log.i(TAG, "ok posted: " + response);

                // A successful post shows the token works, so the flag is set before the listener
                // hears of success.
                setAuthenticated(activity, true);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((Social.ShareListener)listener).onSuccess();
                    }
                });
            } catch (Exception e) {
                Log.e("Odnoklassniki", "Failed to post a message", e);
                // Any failure, whether network or response, clears the flag so isAuthenticated
                // reports false afterwards.
                setAuthenticated(activity, false);
                postError(e);
            }

            return response;
        }
    }

    /**
     * Maps the JSON user object to Social.Profile. Absent keys leave those profile fields at their
     * defaults.
     */
    protected final class GetCurrentUserTask extends AsyncTask<Void, Void, Social.Profile> {

        @Override
        protected Social.Profile doInBackground(Void... params) {
            Social.Profile profile = null;
            try {
                final String response = ok.request("users.getCurrentUser", null, "get");

                final JSONObject user = new JSONObject(response);
                profile = new Social.Profile();

                if (user.has("first_name")) {
                    profile.firstname = user.getString("first_name");
                }
                if (user.has("last_name")) {
                    profile.lastname = user.getString("last_name");
                }
                if (user.has("name")) {
                    profile.fullname = user.getString("name");
                }

                // The match ignores case: "f", "Female" and "FEMALE" all give SEX_FEMALE. Any
                // other value, such as "x", gives SEX_UNDEFINED, and an absent key leaves sex
                // unset.
                if (user.has("gender")) {
                    if (StringUtils.equalsIgnoreCase(user.getString("gender"), "F") || StringUtils.equalsIgnoreCase(user.getString("gender"), "Female")) {
                        profile.sex = Social.Sex.SEX_FEMALE;
                    } else if (StringUtils.equalsIgnoreCase(user.getString("gender"), "M") || StringUtils.equalsIgnoreCase(user.getString("gender"), "Male")) {
                        profile.sex = Social.Sex.SEX_MALE;
                    } else {
                        profile.sex = Social.Sex.SEX_UNDEFINED;
                    }
                }

                if (user.has("birthday")) {
                    // Expects yyyy-MM-dd, so "1990-05-17" becomes midnight of that day in the
                    // default zone. A differently shaped string throws, and the catch treats the
                    // whole fetch as failed.
                    profile.birthday = DateTime.parse(user.getString("birthday"), DateTimeFormat.forPattern("yyyy-MM-dd"));
                }

                Log.i(TAG, "ok got profile");

                setAuthenticated(activity, true);

                // Copied into a final local because profile is reassigned, and the anonymous
                // Runnable can capture only effectively final variables.
                final Social.Profile finalProfile = profile;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((Social.AuthListener)listener).onSuccess(finalProfile);
                    }
                });

            } catch (Exception e) {
                Log.e("Odnoklassniki", "Failed to get current user info", e);
                setAuthenticated(activity, false);
                postError(e);
                // No onPostExecute is defined, so this return value goes unread. Callers learn the
                // result only through the listener.
                profile = null;
            }

            return profile;
        }
    }
}
