package stub;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in helper shared by the social network stand-ins (VK, socialauth, Odnoklassniki, Google
 * Plus): the one local account they grant access to, read from the file that the property
 * "stub.account" names (stubs/account.json by default), and the outbox folder ("stub.outbox",
 * target/outbox by default) where shares and posts are written instead of being sent.
 */
public class LocalAccount {

    private static int written;

    public static JSONObject read() throws IOException {
        File file = new File(System.getProperty("stub.account", "stubs/account.json"));
        if (!file.isFile()) {
            throw new IOException("No local account at " + file);
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Unreadable local account " + file, e);
        }
    }

    /**
     * The account's photos as urls on the image stand-in.
     */
    public static List<String> photoUrls(JSONObject account) {
        String base = System.getProperty("stub.images", ImageServer.DEFAULT_BASE);
        List<String> urls = new ArrayList<String>();
        JSONArray photos = account.optJSONArray("photos");
        for (int i = 0; photos != null && i < photos.length(); i++) {
            urls.add(base + photos.optString(i));
        }
        return urls;
    }

    /**
     * Writes the message and the image, when there is one, as name-N.txt and name-N.jpg; returns N.
     */
    public static synchronized int post(String name, String message, Bitmap image) throws IOException {
        File outbox = new File(System.getProperty("stub.outbox", "target/outbox"));
        outbox.mkdirs();
        int n = ++written;
        if (message != null) {
            Files.write(new File(outbox, name + "-" + n + ".txt").toPath(), message.getBytes(StandardCharsets.UTF_8));
        }
        if (image != null) {
            try (FileOutputStream out = new FileOutputStream(new File(outbox, name + "-" + n + ".jpg"))) {
                image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        return n;
    }
}
