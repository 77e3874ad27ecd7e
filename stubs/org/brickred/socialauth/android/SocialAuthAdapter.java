/*
 * Nothing goes over the network: each call posts its work to the main looper and answers from the
 * local account file, and current, set by a successful authorize, names the provider in later
 * callbacks, giving "null" before one.
 */
package org.brickred.socialauth.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brickred.socialauth.Album;
import org.brickred.socialauth.Photo;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.util.BirthDate;
import org.brickred.socialauth.util.Response;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

import stub.LocalAccount;

/**
 * Stand-in for socialauth's Android adapter (not served): every provider signs in to the local
 * account of stub.LocalAccount; profile, albums and Instagram media come from it, and uploads go
 * to the outbox.
 */
public class SocialAuthAdapter {

    public enum Provider {
        FACEBOOK, TWITTER, GOOGLEPLUS, EMAIL, INSTAGRAM
    }

    private DialogListener listener;
    private Provider current;
    private final Map<Provider, Integer> providers = new HashMap<Provider, Integer>();

    public SocialAuthAdapter(DialogListener listener) {
        this.listener = listener;
    }

    public void addProvider(Provider provider, int iconResource) {
        providers.put(provider, iconResource);
    }

    /**
     * Only checks that the provider was added; key, secret and permissions are ignored.
     */
    public void addConfig(Provider provider, String key, String secret, String permissions) throws Exception {
        if (!providers.containsKey(provider)) {
            throw new IllegalStateException("Provider " + provider + " was not added");
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Signs in to the local account; without one the listener gets an error.
     */
    public void authorize(Context context, final Provider provider) {
        // No login dialog opens for any provider; an existing account file is enough, and
        // onComplete gets an empty Bundle.
        final DialogListener target = listener;
        onMain(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalAccount.read();
                    current = provider;
                    target.onComplete(new Bundle());
                } catch (IOException e) {
                    target.onError(new SocialAuthError(e.getMessage(), e));
                }
            }
        });
    }

    public void getUserProfileAsync(final SocialAuthListener<Profile> listener) {
        onMain(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject account = LocalAccount.read();
                    Profile profile = new Profile();
                    profile.setFirstName(account.optString("first_name"));
                    profile.setLastName(account.optString("last_name"));
                    profile.setFullName(account.optString("first_name") + " " + account.optString("last_name"));
                    profile.setDisplayName(account.optString("nickname"));
                    profile.setGender(account.optString("sex"));
                    if (account.has("birthday")) {
                        LocalDate date = LocalDate.parse(account.getString("birthday"));
                        BirthDate birthday = new BirthDate();
                        birthday.setDay(date.getDayOfMonth());
                        birthday.setMonth(date.getMonthOfYear());
                        birthday.setYear(date.getYear());
                        profile.setDob(birthday);
                    }
                    profile.setProviderId(String.valueOf(current));
                    listener.onExecute(String.valueOf(current), profile);
                } catch (Exception e) {
                    listener.onError(new SocialAuthError(e.getMessage(), e));
                }
            }
        });
    }

    /**
     * The file name and quality are ignored, the post lands in the outbox under the provider's
     * lower-case name, and 200 is reported without any request.
     */
    public void uploadImageAsync(final String message, String fileName, final Bitmap bitmap, int quality, final SocialAuthListener<Integer> listener) throws Exception {
        onMain(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalAccount.post(String.valueOf(current).toLowerCase(), message, bitmap);
                    listener.onExecute(String.valueOf(current), 200);
                } catch (IOException e) {
                    listener.onError(new SocialAuthError(e.getMessage(), e));
                }
            }
        });
    }

    public void getAlbumsAsync(final SocialAuthListener<List<Album>> listener) {
        onMain(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Photo> photos = new ArrayList<Photo>();
                    for (String url : LocalAccount.photoUrls(LocalAccount.read())) {
                        Photo photo = new Photo();
                        photo.setLargeImage(url);
                        photos.add(photo);
                    }
                    Album album = new Album();
                    album.setName("Photos");
                    album.setPhotos(photos);
                    album.setPhotosCount(photos.size());
                    List<Album> albums = new ArrayList<Album>();
                    albums.add(album);
                    listener.onExecute(String.valueOf(current), albums);
                } catch (IOException e) {
                    listener.onError(new SocialAuthError(e.getMessage(), e));
                }
            }
        });
    }

    /**
     * Knows Instagram's recent media of the local account; any other url answers 404.
     */
    public Response api(String url, String method, Map<String, String> params, Map<String, String> headers, String body) throws Exception {
        // Method, params, headers and body are ignored, and the Response wraps a LocalConnection
        // built by reflection rather than a real request.
        int status = 404;
        JSONObject answer = new JSONObject();
        if (url.endsWith("/users/self/media/recent")) {
            JSONArray data = new JSONArray();
            for (String photo : LocalAccount.photoUrls(LocalAccount.read())) {
                data.put(new JSONObject().put("type", "image")
                        .put("images", new JSONObject().put("standard_resolution", new JSONObject().put("url", photo))));
            }
            answer.put("data", data);
            status = 200;
        }
        Constructor<Response> constructor = Response.class.getDeclaredConstructor(HttpURLConnection.class);
        constructor.setAccessible(true);
        return constructor.newInstance(new LocalConnection(new URL(url), status, answer.toString()));
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * A connection whose answer is already known.
     */
    private static class LocalConnection extends HttpURLConnection {
        private final byte[] body;

        LocalConnection(URL url, int status, String body) {
            super(url);
            this.responseCode = status;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public int getResponseCode() {
            return responseCode;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(body);
        }

        @Override
        public InputStream getErrorStream() {
            return new ByteArrayInputStream(body);
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
