/*
 * Connects the app to VK through the VK SDK: it signs the user in, posts a photo with a message to
 * the user's wall, and collects the user's photos. Every public call first stores the activity,
 * application context and caller's listener in fields, which the asynchronous callbacks read
 * later. When no live token exists, share and loadPhotos park a follow-up listener in
 * addVKListener and start authorization. authListener, registered in initialize, passes new or
 * accepted tokens on to that parked listener, so initialize must run before the other calls. A
 * boolean in the shared Social preference file, keyed by TAG, holds the last known sign-in state.
 */
package ru.evtevo.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKCaptchaDialog;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.evtevo.magicrunes.models.Photo;

public class TypeVK implements Social.Interface {

	/**
	 * TAG doubles as the preference key for the sign-in flag.
	 */
	private static String TAG = "TypeVK";
	/**
	 * Key under which the token is saved and from which initVK reads it back.
	 */
	private static String PREFERENCE_TOKEN = "com.runico.app.social.vk.token";
	private static String APP_ID = "YOUR_VK_APP_ID";
	/**
	 * Permissions requested on every authorize call: wall for posting, photos for upload and
	 * listing.
	 */
	private static String[] scope = {"wall", "photos"};

	private Context appContext;
	private Activity activity;
	private Social.Listener listener;
	private Social.ShareContent content;
	/**
	 * Callbacks to run after the sign-in now in progress; null means only the sign-in's own
	 * profile fetch follows.
	 */
	private BaseVKListener addVKListener;
	/**
	 * Cache of parsed photos; once it is non-empty, getPhotos returns it without any request, and
	 * album responses keep appending to it.
	 */
	private List<Photo> photos = new ArrayList<Photo>();

	private void initVK(VKSdkListener vkListener) {
		// Restores any saved token so an earlier sign-in survives restarts; vkListener receives
		// all later SDK auth events.
		VKSdk.initialize(vkListener, APP_ID, VKAccessToken.tokenFromSharedPreferences(appContext, PREFERENCE_TOKEN));
	}

	@Override
	public void initialize(Activity activity) {
		this.activity = activity;
		this.appContext = activity.getApplicationContext();
		// Logs the first signing-certificate fingerprint for this package at debug level; index 0
		// is assumed to exist.
		String[] fingerprints = VKUtil.getCertificateFingerprint(activity,
				activity.getPackageName());
		Log.d(TAG, fingerprints[0]);
		// authListener remains the SDK listener from here on; per-call follow-ups go through
		// addVKListener instead.
		initVK(authListener);
	}

	@Override
	public void authenticate(Activity activity, Social.AuthListener listener) {
		this.appContext = activity.getApplicationContext();
		this.activity = activity;
		this.listener = listener;
		// A sign-in runs no share or photo load parked by an earlier call.
		addVKListener = null;
		VKSdk.authorize(scope);
	}
	/**
	 * Page size for photos.get; each album request asks for at most this many photos.
	 */
	private static final int BATCH_SIZE = 100;

	@Override
	public boolean isAuthenticated(Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences(Social.PREFERENCE, Context.MODE_PRIVATE);
		// Reads the stored flag, not the SDK token, so the result reflects the last recorded
		// outcome; it defaults to false.
		return preferences.getBoolean(TAG, false);
	}

	private synchronized void setAuthenticated(Activity activity, boolean flag){
		// commit writes synchronously, and synchronized serialises concurrent callbacks writing
		// the flag.
		activity.getSharedPreferences(Social.PREFERENCE, Context.MODE_PRIVATE).edit().putBoolean(TAG, flag).commit();
	}

	@Override
	public void share(Activity activity, Social.ShareContent content, Social.ShareListener listener) {
		this.appContext = activity.getApplicationContext();
		this.activity = activity;
		this.listener = listener;
		this.content = content;
		// With a missing or expired token, sign-in runs first and the upload later starts from
		// shareListener once authListener passes the token on.
		if (VKSdk.getAccessToken() == null || VKSdk.getAccessToken().isExpired()) {
			addVKListener = shareListener;
			VKSdk.authorize(scope);
		} else {
			share();
		}
	}

	@Override
	public void loadPhotos(Activity activity, Social.PhotoListener listener) {
		this.appContext = activity.getApplicationContext();
		this.activity = activity;
		this.listener = listener;
		if (VKSdk.getAccessToken() == null || VKSdk.getAccessToken().isExpired()) {
			addVKListener = getPhotosListener;
			VKSdk.authorize(scope);
		} else {
			getPhotos();
		}
	}

	private void getPhotos(){
		// A non-empty cache skips the whole album walk; the listener receives the same list
		// instance.
		if(photos.size() > 0) {
			((Social.PhotoListener) listener).onPhotos(Social.Type.VK, photos);
		} else {
			getAlbums();
		}
	}

	private void getAlbums(){
		VKRequest request = new VKRequest("photos.getAlbums");
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				// The expected shape is {"response":{"count":N,"items":[...]}}; any other shape
				// ends here without calling the listener.
				JSONObject jsonObject = response.json.optJSONObject("response");
				if(jsonObject != null) {
					int count = jsonObject.optInt("count", 0);
					JSONArray jsonArray = jsonObject.optJSONArray("items");
					if(jsonArray != null) {
						List<VKAlbum> albums = new ArrayList<VKAlbum>();
						// Iterates up to count; optJSONObject returns null for indices past the
						// array end, and those are skipped.
						for(int i = 0; i < count; i++) {
							JSONObject item = jsonArray.optJSONObject(i);
							if(item != null) {
								int id = item.optInt("id");
								// optInt yields 0 when id is missing, so such entries are dropped.
								if(id != 0) {
									VKAlbum album = new VKAlbum();
									album.id = id;
									albums.add(album);
								}
							}
						}
						// Reached whenever items is present, even when no album passed the checks.
						getPhotosForAlbums(albums);
					}
				}
			}

			@Override
			public void onError(VKError error) {
				// A failed request clears the stored sign-in flag before the listener hears of it.
				setAuthenticated(activity, false);
				if (listener != null) {
					listener.onError(error.errorMessage);
				}
			}
		});
	}

	private void getPhotosForAlbums(List<VKAlbum> albums) {
		// The profile album is queried in addition to the listed albums.
		getPhotosForAlbum("profile");
		for(int i = 0; i < albums.size(); i++) {
			// VKAlbum.toString gives the id as text, so id 12345 becomes "12345".
			String albumId = albums.get(i).toString();
			// Requests are fired without waiting; each completes on its own and calls onPhotos
			// with the list as it stands then.
			getPhotosForAlbum(albumId);
		}
	}

	private void getPhotosForAlbum(String albumId) {
		// offset is the cache size when the request is built: with 30 photos already cached, the
		// request asks for this album's photos from 30 onward, at most 100.
		VKRequest request = new VKRequest("photos.get", VKParameters.from("album_id", albumId, "count", BATCH_SIZE, "offset", photos.size()));
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				JSONObject jsonObject = response.json.optJSONObject("response");
				if (jsonObject != null) {
					int count = jsonObject.optInt("count", 0);
					JSONArray jsonArray = jsonObject.optJSONArray("items");
					if (jsonArray != null) {
						for (int i = 0; i < count; i++) {
							JSONObject item = jsonArray.optJSONObject(i);
							if (item != null) {
								// Only the photo_604 URL is kept; entries lacking it are skipped.
								String url = item.optString("photo_604");
								// optString yields "" for a missing key
								if (url != null && !url.isEmpty()) {
									Photo photo = new Photo();
									photo.setSourceType(Photo.SourceType.SOCIAL);
									photo.setSource(url);
									photos.add(photo);
								}
							}
						}
					}
				}
				// A completed listing marks the user signed in even when nothing was parsed.
				setAuthenticated(activity, true);
				((Social.PhotoListener) (listener)).onPhotos(Social.Type.VK, photos);
			}

			@Override
			public void onError(VKError error) {
				setAuthenticated(activity, false);
				if (listener != null) {
					listener.onError(error.errorMessage);
				}
			}
		});
	}

	@Override
	public void onResume(Activity activity) {
		VKUIHelper.onResume(activity);
	}

	@Override
	public void onDestroy(Activity activity) {
		VKUIHelper.onDestroy(activity);
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		// Passes the authorization screen's result to the SDK, which then fires the VKSdkListener
		// callbacks.
		VKUIHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Default handling of SDK auth events; the subclasses below add what runs once a token
	 * arrives.
	 */
	private class BaseVKListener extends VKSdkListener {

		@Override
		public void onCaptchaError(VKError captchaError) {
			// Shows the SDK's captcha dialog so the user can solve it.
			new VKCaptchaDialog(captchaError).show();
		}

		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
			// Expiry starts a new authorization with the same scope.
			VKSdk.authorize(scope);
		}

		@Override
		public void onAccessDenied(VKError authorizationError) {
			setAuthenticated(activity, false);
			// A null error is reported as a cancel rather than an error.
			if (listener != null) {
				if (authorizationError != null) {
					listener.onError(authorizationError.errorMessage);
				} else {
					listener.onCancel();
				}
			}
		}

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			setAuthenticated(activity, true);
			// Saves the token under PREFERENCE_TOKEN so initVK can restore it.
			newToken.saveTokenToSharedPreferences(appContext, PREFERENCE_TOKEN);
		}

		@Override
		public void onAcceptUserToken(VKAccessToken token) {
			setAuthenticated(activity, true);
			token.saveTokenToSharedPreferences(appContext, PREFERENCE_TOKEN);
		}
	}

	/**
	 * On a token it loads the profile, then forwards the event to the parked follow-up listener,
	 * if any.
	 */
	private BaseVKListener authListener = new BaseVKListener() {

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			super.onReceiveNewToken(newToken);
			setAuthenticated(activity, true);
			// getUser hands the profile only to a Social.AuthListener, so after share or
			// loadPhotos it just refreshes the flag.
			getUser();
			if(addVKListener != null) {
				addVKListener.onReceiveNewToken(newToken);
			}
		}

		@Override
		public void onAcceptUserToken(VKAccessToken token) {
			super.onAcceptUserToken(token);
			setAuthenticated(activity, true);
			getUser();
			if(addVKListener != null) {
				addVKListener.onAcceptUserToken(token);
			}
		}

		@Override
		public void onAccessDenied(VKError authorizationError) {
			super.onAccessDenied(authorizationError);
		}

		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
			super.onTokenExpired(expiredToken);
		}
	};

	/**
	 * Follow-up for share(): after the base token handling it starts the upload.
	 */
	private BaseVKListener shareListener = new BaseVKListener() {

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			super.onReceiveNewToken(newToken);
			setAuthenticated(activity, true);
			share();
		}

		@Override
		public void onAcceptUserToken(VKAccessToken token) {
			super.onAcceptUserToken(token);
			setAuthenticated(activity, true);
			share();
		}
	};

	/**
	 * Follow-up for loadPhotos(): after the base token handling it starts the photo listing.
	 */
	private BaseVKListener getPhotosListener = new BaseVKListener() {

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			super.onReceiveNewToken(newToken);
			setAuthenticated(activity, true);
			getPhotos();
		}

		@Override
		public void onAcceptUserToken(VKAccessToken token) {
			super.onAcceptUserToken(token);
			setAuthenticated(activity, true);
			getPhotos();
		}

		@Override
		public void onAccessDenied(VKError authorizationError) {
			super.onAccessDenied(authorizationError);

			setAuthenticated(activity, false);
			if (listener != null) {
				listener.onError(authorizationError.errorMessage);
			}
		}
	};

	private void getUser() {
		// Asks users.get for the signed-in user with these profile fields.
		VKRequest request = VKApi.users().get(VKParameters.from(VKApiConst.FIELDS, "first_name,last_name,nickname,sex,bdate,photo_100"));
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				super.onComplete(response);
				JSONObject jsonObject = response.json;
				final Social.Profile profile = new Social.Profile();
				try {
					// Requires "response" to be an array of exactly one user; otherwise it reports
					// a parse error on the UI thread and returns without touching the flag.
					if (!jsonObject.has("response") || !(jsonObject.get("response") instanceof JSONArray)
                            || jsonObject.getJSONArray("response").length() != 1) {
						if (listener != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onError("Cannot parse response");
								}
							});
						}
						return;
					}
					jsonObject = jsonObject.getJSONArray("response").getJSONObject(0);

					if(jsonObject.has("first_name")) {
						profile.firstname = jsonObject.getString("first_name");
					}
					if(jsonObject.has("last_name")) {
						profile.lastname = jsonObject.getString("last_name");
					}
					if(jsonObject.has("nickname")) {
						profile.displayname = jsonObject.getString("nickname");
					}
					// Expects a full date such as "21.07.1990"; one shown without a year, "21.7", gives
					// no birthday.
					if(jsonObject.has("bdate") && StringUtils.countMatches(jsonObject.getString("bdate"), '.') == 2) {
						DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy");
						profile.birthday =  formatter.parseDateTime(jsonObject.getString("bdate"));
					}
					if(jsonObject.has("sex")) {
						// sex may arrive as a string or a number; 1 maps to female and any other
						// value to male, so 2 and 0 both give male.
						if(jsonObject.get("sex") instanceof String) {
							profile.sex = StringUtils.equals(jsonObject.getString("sex"), "1") ? Social.Sex.SEX_FEMALE : Social.Sex.SEX_MALE;
						} else if (jsonObject.get("sex") instanceof Integer) {
							profile.sex = (jsonObject.getInt("sex") == 1) ? Social.Sex.SEX_FEMALE : Social.Sex.SEX_MALE;
						}
					}
				} catch (JSONException e) {
					// A JSON error mid-parse keeps the fields already read, and the partial
					// profile is still delivered.
					e.printStackTrace();
				}

				setAuthenticated(activity, true);
				// Only an auth flow receives the profile, on the UI thread.
				if(listener != null && (listener instanceof Social.AuthListener)) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((Social.AuthListener)(listener)).onSuccess(profile);
						}
					});
				}
			}

			@Override
			public void onError(final VKError error) {
				super.onError(error);
				setAuthenticated(activity, false);
				postError(error);
			}
		});
	}

	/**
	 * Request callbacks may arrive off the UI thread, so the error is told to the listener there.
	 */
	private void postError(final VKError error) {
		if(listener != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onError(error.errorMessage);
				}
			});
		}
	}

	private void share() {
		VKRequest request = VKApi.uploadWallPhotoRequest(new VKUploadImage(content.photo, VKImageParameters.jpgImage(0.9f)), 0, 0);
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				super.onComplete(response);
				setAuthenticated(activity, true);
				// The upload response feeds wallPost, so the post is made only after the photo is
				// stored.
				wallPost(response.json);
			}

			@Override
			public void onError(final VKError error) {
				super.onError(error);
				// An upload failure clears the flag; a failed wall post leaves it unchanged.
				setAuthenticated(activity, false);
				postError(error);
			}
		});
	}

	private void wallPost(JSONObject json) {
		try {
			// Takes the saved photo's id and owner_id from {"response":[{...}]}.
			JSONObject response = json.getJSONArray("response").getJSONObject(0);
			String id = response.getString("id");
			String ownerId = response.getString("owner_id");

			VKRequest request = VKApi.wall().post(VKParameters.from(
					"owner_id", ownerId,
					VKApiConst.MESSAGE, content.message,
					VKApiConst.ATTACHMENTS, "photo" + ownerId + "_" + id
			));
			request.executeWithListener(new VKRequest.VKRequestListener() {
				@Override
				public void onComplete(VKResponse response) {
					super.onComplete(response);
					if(listener != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((Social.ShareListener)listener).onSuccess();
							}
						});
					}
				}

				@Override
				public void onError(final VKError error) {
					super.onError(error);
					postError(error);
				}
			});
		} catch (JSONException e) {
			// A malformed upload response is only logged; the listener is not called.
			e.printStackTrace();
		}
	}

}
