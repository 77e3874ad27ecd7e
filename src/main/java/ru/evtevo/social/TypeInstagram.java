/*
 * Instagram provider built on TypeSocialShare, with photo loading added. loadPhotos fetches the
 * user's recent media through the inherited SocialAuth adapter on a background thread. It keeps
 * the standard-resolution URL of each image item as a Photo marked as social. The list is handed
 * to the stored PhotoListener on the UI thread, and any failure is reported through onError
 * instead.
 */
package ru.evtevo.social;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.exception.SocialAuthException;
import org.brickred.socialauth.util.Response;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.evtevo.magicrunes.R;
import ru.evtevo.magicrunes.models.Photo;

public class TypeInstagram extends TypeSocialShare {
    protected static final String TAG = "TypeInstagram";

    @Override
    protected SocialAuthAdapter.Provider getSocialShareProvider() {
        return SocialAuthAdapter.Provider.INSTAGRAM;
    }

    /**
     * Uses the adapter, activity and listener fields inherited from TypeSocialShare. The listener
     * must be a PhotoListener for the success path to work.
     */
    @Override
    protected void loadPhotos() {
        final List<Photo> photos = new ArrayList<Photo>();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Response serviceResponse;
                    try {
                        // Any failure of the call is rewrapped, so the outer catch reports a
                        // single message.
                        serviceResponse = adapter.api("https://api.instagram.com/v1/users/self/media/recent", "GET", null, null, null);
                    } catch (Exception e) {
                        throw new SocialAuthException("Error : " + e.getMessage()+ " - while getting photos from ", e);
                    }

                    // Any status other than 200 counts as an error, even when a body came back.
                    if (serviceResponse.getStatus() != HttpURLConnection.HTTP_OK) {
                        throw new SocialAuthException("Error while getting photos with status : " + serviceResponse.getStatus());
                    }

                    String respStr = serviceResponse.getResponseBodyAsString("UTF-8");
                    JSONObject jobj = new JSONObject(respStr);
                    // A response with no data array yields an empty list, which is still delivered
                    // as success.
                    JSONArray data = jobj.optJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject obj = data.getJSONObject(i);

                            if (obj.has("type") && obj.getString("type").equals("image")) {
                                Photo photo = new Photo();
                                photo.setSourceType(Photo.SourceType.SOCIAL);
                                // A missing images or standard_resolution key throws, which fails
                                // the whole load, not just this item.
                                photo.setSource(obj.getJSONObject("images").getJSONObject("standard_resolution").getString("url"));
                                photos.add(photo);
                            }
                        }
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((Social.PhotoListener) listener).onPhotos(Social.Type.INSTAGRAM, photos);
                        }
                    });
                } catch (final Throwable t) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: an exception with a blank message shows the auth_error
                            // string instead.
                            listener.onError(StringUtils.isBlank(t.getLocalizedMessage()) ? activity.getString(R.string.auth_error) : t.getLocalizedMessage());
                        }
                    });
                }

                // Results are delivered through the listener, so the task itself returns nothing.
                return null;
            }
        }.execute();
    }
}
