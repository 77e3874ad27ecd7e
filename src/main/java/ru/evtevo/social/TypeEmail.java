package ru.evtevo.social;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import ru.evtevo.magicrunes.R;

/**
 * Shares through any app that accepts message/rfc822. Authentication and photo loading do nothing.
 */
public class TypeEmail implements Social.Interface {
    private static final int REQUEST_SEND_EMAIL = 123;
    private Social.ShareListener listener;
    /**
     * A share that waits for the answer to the storage permission request.
     */
    private Social.ShareContent pending;

    @Override
    public void initialize(Activity activity) {
    }

    @Override
    public boolean isAuthenticated(Activity activity) {
        return false;
    }

    @Override
    public void authenticate(Activity activity, Social.AuthListener listener) {

    }

    @Override
    public void share(Activity activity, Social.ShareContent content, Social.ShareListener listener) {
        this.listener = listener;

        // Asks for storage write permission, which getStream needs to write the attachment file.
        // The answer comes later, so the share waits until the activity resumes from the request.
        if (content.photo != null && pending == null && externalStoragePermission(activity)) {
            pending = content;
            return;
        }
        pending = null;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.share_title));
        emailIntent.putExtra(Intent.EXTRA_TEXT, content.message);
        // The message/rfc822 type narrows the chooser to email apps.
        emailIntent.setType("message/rfc822");
        if (content.photo != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, content.getStream());
        }

        // The result returns through Social.onActivityResult under REQUEST_SEND_EMAIL.
        activity.startActivityForResult(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.share_title)), REQUEST_SEND_EMAIL);
    }

    /**
     * Returns true when the permission is asked for.
     */
    private boolean externalStoragePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
            return true;
        }
        return false;
    }

    @Override
    public void loadPhotos(Activity activity, Social.PhotoListener listener) {

    }

    @Override
    public void onResume(Activity activity) {
        // The waiting share goes on once the request is answered, with the photo when it was granted.
        if (pending != null) {
            share(activity, pending, listener);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored. Any code other than OK or CANCELED is reported as an
        // error with an empty message, and the listener stays set afterwards.
        if (listener != null) {
            if (requestCode == REQUEST_SEND_EMAIL) {
                if (resultCode == Activity.RESULT_OK) {
                    listener.onSuccess();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    listener.onCancel();
                } else {
                    listener.onError("");
                }
            }
        }
    }
}
