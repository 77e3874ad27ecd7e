/*
 * Lets the user sign in either without registration (the EMAIL type, which skips authentication)
 * or through one of two social providers handled by the Social library. A social sign-in first
 * authenticates against the provider and copies the returned name, sex and birthday into the
 * shared App.getProfile(). Both paths then show the progress view and run a SaveThread that
 * persists that profile. The SaveThread reports success through callback.onSignin or passes a
 * SQLException to App.handle on the UI thread. Provider errors and cancellations go straight to
 * the callback. The callback and activity fields must be filled, by set() or onAttach, before any
 * click.
 */
package ru.evtevo.magicrunes.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.sql.SQLException;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.R;
import ru.evtevo.magicrunes.models.Profile;
import ru.evtevo.social.Social;
import ru.evtevo.social.Social.Type;

/**
 * Sign-in screen offering a no-registration option plus two social providers. The click handlers
 * use the activity and callback given to set(), or, in a fragment the system recreates, its
 * activity.
 */
public class MainSigninFragment extends Fragment {

    /**
     * Not null-checked anywhere, so a fragment whose callback was never set and whose activity is
     * not a SigninCallback would fail on the first reported outcome.
     */
    private SigninCallback callback;

    /**
     * Passed to the social provider for authentication. SaveThread uses getActivity() instead, so
     * the two can differ.
     */
    private Activity activity;

    private View noRegLoginView, facebookLoginView, vkLoginView, loadingProgressView;

    public interface SigninCallback {
        void onSignin();
        void onError(String error);
        void onCancel();
    }

    /**
     * Returns this so it can be chained right after construction.
     */
    public MainSigninFragment set(Activity activity, SigninCallback callback) {
        this.callback = callback;
        this.activity = activity;
        return this;
    }

    /**
     * A fragment the system recreates, after a rotation, gets its activity, the callback, here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fills in only when nothing was set, so a callback given explicitly through set() is kept
        // across attach.
        if (callback == null && activity instanceof SigninCallback) {
            set(activity, (SigninCallback) activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_signin, container, false);

        noRegLoginView = view.findViewById(R.id.loginNoReg);
        noRegLoginView.setOnClickListener(new SigninOnClick(Type.EMAIL));

        facebookLoginView = view.findViewById(R.id.loginFacebook);
        facebookLoginView.setOnClickListener(new SigninOnClick(Type.FACEBOOK));

        vkLoginView = view.findViewById(R.id.loginVK);
        vkLoginView.setOnClickListener(new SigninOnClick(Type.VK));

        loadingProgressView = view.findViewById(R.id.login_progress);
        // Starts hidden, so the first setLoaderEnabled(true) passes its guard and swaps the
        // buttons for the progress view.
        loadingProgressView.setVisibility(View.GONE);

        return view;
    }

    private class SigninOnClick implements View.OnClickListener {

        private Type type;

        private SigninOnClick(Type type) {
            this.type = type;
        }

        @Override
        public void onClick(View view) {
            // The no-registration path saves the current profile as it stands, with no provider
            // round trip.
            if (type == Type.EMAIL) {
                setLoaderEnabled(true);
                (new SaveThread()).start();
            } else {
                // The progress view stays hidden while the provider authenticates and is shown
                // only once a profile comes back.
                Social.provider(type).authenticate(activity, new Social.AuthListener() {
                    @Override
                    public void onSuccess(ru.evtevo.social.Social.Profile profile) {
                        Profile p = App.getProfile();
                        p.setFirstname(profile.firstname);
                        p.setLastname(profile.lastname);
                        p.setFullname(profile.fullname);
                        p.setDisplayname(profile.displayname);
                        // A missing sex or birthday clears the stored value rather than leaving
                        // the previous one.
                        p.setSex(profile.sex == null ? null : profile.sex.toString());
                        p.setBirthday(profile.birthday == null ? null : profile.birthday.toDate());

                        setLoaderEnabled(true);
                        (new SaveThread()).start();
                    }

                    @Override
                    public void onError(String error) {
                        // The progress view is normally still hidden here, so this call usually
                        // returns early at the guard.
                        setLoaderEnabled(false);
                        callback.onError(error);
                    }

                    @Override
                    public void onCancel() {
                        setLoaderEnabled(false);
                        callback.onCancel();
                    }
                });
            }
        }
    }

    /**
     * Runs saveNew() off the UI thread. Both outcomes are posted back with runOnUiThread because
     * the callback and setLoaderEnabled touch views; a fragment left or rotated away meanwhile has
     * no activity to report to.
     */
    private class SaveThread extends Thread {

        public void run() {
            try {
                // The database write runs on this worker thread, never on the UI thread.
                App.getProfile().saveNew();

                // The activity is read only after the save, since the user may have left the
                // screen while it ran.
                Activity current = getActivity();
                if (current != null) current.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSignin();
                    }
                });
            } catch (final SQLException e) {
                e.printStackTrace();

                Activity current = getActivity();
                if (current != null) current.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Buttons come back only on failure. On success they stay hidden and the
                        // callback decides what follows.
                        setLoaderEnabled(false);
                        App.handle(e);
                    }
                });
            }
        }
    }

    private void setLoaderEnabled(boolean isEnabled) {
        // The guard makes repeated calls harmless: enabling while the progress is visible, or
        // disabling while it is not, changes nothing.
        if ((isEnabled && loadingProgressView.getVisibility() == View.VISIBLE)
                || (!isEnabled && loadingProgressView.getVisibility() != View.VISIBLE)) {
            return;
        }

        // For example, true gives progress VISIBLE and all three buttons GONE, and false gives the
        // reverse.
        loadingProgressView.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        noRegLoginView.setVisibility(!isEnabled ? View.VISIBLE : View.GONE);
        facebookLoginView.setVisibility(!isEnabled ? View.VISIBLE : View.GONE);
        vkLoginView.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
    }
}
