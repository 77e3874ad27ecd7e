/*
 * Central registry for the sharing providers, plus the shared types they use. A static table maps
 * each Type to one provider instance, created once when the class loads, so all callers share
 * those instances and their state. The hosting activity forwards its lifecycle and
 * onActivityResult calls through the static methods, which pass each call to every registered
 * provider. Each provider must therefore ignore request codes that are not its own. Profile,
 * ShareContent and the listener interfaces carry data and outcomes between providers and screens.
 */
package ru.evtevo.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import ru.evtevo.magicrunes.models.Photo;

public class Social {
	/**
	 * Name of the SharedPreferences file where providers keep state, such as the signed-in flag of
	 * TypeGooglePlus.
	 */
	public static final String PREFERENCE = "Social";
	
	/**
	 * MOY_MIR has no entry, so provider(MOY_MIR) returns null and the loops below never reach it.
	 */
	private static Map<Type, Interface> providers = new HashMap<Type, Interface>();
	
	static {
		providers.put(Type.FACEBOOK, new TypeFacebook());
		providers.put(Type.TWITTER, new TypeTwitter());
		providers.put(Type.ODNOKLASSNIKI, new TypeOdnoklassniki());
		providers.put(Type.VK, new TypeVK());
		providers.put(Type.EMAIL, new TypeEmail());
		providers.put(Type.GOOGLE_PLUS, new TypeGooglePlus());
        providers.put(Type.INSTAGRAM, new TypeInstagram());
	}
	
	public enum Type {
		VK,
		FACEBOOK,
		TWITTER,
		GOOGLE_PLUS,
		ODNOKLASSNIKI,
		MOY_MIR,
		EMAIL,
        INSTAGRAM
	}
	
	public enum Sex {
		SEX_UNDEFINED,
		SEX_FEMALE,
		SEX_MALE
	}
	
	public static Interface provider(Type type) {
		return providers.get(type);
	}

    /**
     * HashMap iteration order is unspecified, so providers must not depend on being called in any
     * particular order.
     */
    public static void initialize(Activity activity) {
        for (Interface provider: providers.values()) {
            provider.initialize(activity);
        }
    }

    public static void onResume(Activity activity) {
        for (Interface provider: providers.values()) {
            provider.onResume(activity);
        }
    }

    public static void onDestroy(Activity activity) {
        for (Interface provider: providers.values()) {
            provider.onDestroy(activity);
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (Interface provider: providers.values()) {
            provider.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
	
	public interface Interface {
        void initialize(Activity activity);

		boolean isAuthenticated(Activity activity);

		void authenticate(Activity activity, AuthListener listener);
		
		void share(Activity activity, ShareContent content, ShareListener listener);
		
		void loadPhotos(Activity activity, PhotoListener listener);

        void onResume(Activity activity);

        void onDestroy(Activity activity);

        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
	}
	
	public static class Profile {
		public String fullname;
		
		public String displayname;
		
		public String firstname;
		
		public String lastname;
		
		public Sex sex;
		
		public DateTime birthday;
		
		/**
		 * Returns the first non-blank value of fullname or displayname, and otherwise joins the
		 * first and last names. Example: with only lastname "Lee", n becomes " Lee", which is
		 * trimmed to "Lee". When every field is blank the result is an empty string.
		 */
		public String name() {
			String n = "";
		
			if (StringUtils.isNotBlank(fullname)) {
				n = fullname;
			} else if (StringUtils.isNotBlank(displayname)) {
				n = displayname;
			} else {
				if (StringUtils.isNotBlank(firstname)) {
					n += firstname;
				}
				
				if (StringUtils.isNotBlank(lastname)) {
					n += " " + lastname;
				}
				
				n = StringUtils.trim(n);
			}
			
			return n;
		}
	}
	
	public static class ShareContent {
		public String message;
		
		public Bitmap photo;
		
		/**
		 * Compresses the photo to JPEG at quality 40, writes it to email.jpg at the root of
		 * external storage, and returns a file Uri for it. Every call reuses that one path, so a
		 * Uri from an earlier call points at the latest photo. Returns null when there is no photo
		 * or the write fails.
		 */
		public Uri getStream() {
			Uri stream = null;
		
			if (photo != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 40, bytes);

				FileOutputStream fo = null;
				try {
					File f = new File(Environment.getExternalStorageDirectory() + File.separator + "email.jpg");
					if (f.exists()) {
						f.delete();
					} else {
						f.createNewFile();
					}

					fo = new FileOutputStream(f);
					fo.write(bytes.toByteArray());
					
					stream = Uri.fromFile(f);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fo != null) {
						try {
							fo.close();
						} catch (IOException e1) {}
					}
				}
			}
			
			return stream;
		}
	}
	
	/**
	 * Base for the outcome callbacks. Providers report a failure through onError with a message,
	 * and a user who backs out through onCancel.
	 */
	public interface Listener {
		
        void onError(String error);

        public void onCancel();
	}
	
	public interface AuthListener extends Listener {
		
        void onSuccess(Profile profile);
	}
	
	public interface ShareListener extends Listener {
		
        void onSuccess();
	}
	
	public interface PhotoListener extends Listener {
		
        void onPhotos(Type type, List<Photo> photos);
	}
}
