/*
 * Tests sharing an enchanted charm and picking photos from social networks, with the providers
 * stubbed. Where stub.outbox names a directory, shares are written into it as files whose name
 * prefixes the test counts. shareEnchantedCharm signs in, starts MainActivity to set up the
 * networks, saves a charm with a wallpaper photo whose thumbnail is placed in the Ahoy resource
 * cache, and then starts ShareActivity through controller. The first test also checks the one-time
 * notice, later sign-ins and the free formula given after sharing. The email test drives the
 * storage permission round trip, and the last test switches photo sources while results arrive.
 */
package ru.evtevo.magicrunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ahoy.Ahoy;
import ahoy.modules.resources.ResourceDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.evtevo.magicrunes.models.Charm;
import ru.evtevo.magicrunes.models.Photo;
import ru.evtevo.social.Social;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Kept so the email test can pause and resume the share screen.
     */
    private ActivityController<ShareActivity> controller;

    private ShareActivity shareEnchantedCharm() throws Exception {
        MainTest.signIn();
        // the app starts on the main screen, which initializes the social networks
        Robolectric.buildActivity(MainActivity.class).setup();
        // Both dates are now, so the charm is saved as enchanted.
        Charm charm = MainTest.charm("Shared charm", new java.util.Date(), new java.util.Date());
        Photo photo = App.db.getPhotoDao().getAllWallpapers().get(0);
        charm.setPhoto(photo);
        App.db.getCharmDao().save(charm);
        // A 20 by 20 bitmap is compressed to JPEG and stored under the photo's thumbnail name, so
        // sharing finds the image in the cache.
        Bitmap thumb = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(0xFF884422);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
        Ahoy.resources.store(ResourceDescriptor.withLocal(photo.getThumbBitmapName()), bytes.toByteArray());
        // Waits until the cache reports the thumbnail stored before the share screen starts.
        TestApp.waitFor(() -> Ahoy.resources.isCached(ResourceDescriptor.withLocal(photo.getThumbBitmapName())));
        controller = Robolectric.buildActivity(ShareActivity.class,
                new Intent(App.getInstance(), ShareActivity.class).putExtra("EXTRA_CHARM_ID", charm.getId())).setup();
        return controller.get();
    }

    @Test
    public void vkShareWritesTheOutboxAndShowsTheNoticeOnce() throws Exception {
        // A fresh temporary directory per run, so files from earlier runs cannot change the
        // counts; finally clears the property again.
        File outbox = Files.createTempDirectory("outbox").toFile();
        System.setProperty("stub.outbox", outbox.getPath());
        try {
            final ShareActivity activity = shareEnchantedCharm();
            // That share button is hidden on this screen.
            assertEquals(View.GONE, activity.findViewById(R.id.shareMoyMir).getVisibility());
            ((EditText) activity.findViewById(R.id.message)).setText("My charm");
            activity.findViewById(R.id.shareVk).performClick();
            TestApp.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.shared)));

            // Exactly one post file, whose text starts with the typed message followed by a line
            // beginning "by ".
            File[] posts = outbox.listFiles((dir, name) -> name.startsWith("vk-post"));
            assertEquals(1, posts.length);
            assertTrue(new String(Files.readAllBytes(posts[0].toPath()), "UTF-8").startsWith("My charm\nby "));
            assertEquals(1, outbox.listFiles((dir, name) -> name.startsWith("vk-photo") && name.endsWith(".jpg")).length);
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.have_extra_charm), shadowOf(notice).getMessage().toString());
            // The notice sets CHARM_SHARED_KEY in the "prefs" preferences.
            assertTrue(activity.getSharedPreferences("prefs", 0).getBoolean(ShareActivity.CHARM_SHARED_KEY, false));

            // Cleared so that a second notice would show up in the null check below.
            ShadowAlertDialog.reset();
            activity.findViewById(R.id.shareTwitter).performClick();
            // One share through this button writes two files into the outbox.
            TestApp.waitFor(() -> outbox.listFiles((dir, name) -> name.startsWith("twitter")).length == 2);
            activity.findViewById(R.id.shareOdnoklassniki).performClick();
            TestApp.waitFor(() -> outbox.listFiles((dir, name) -> name.startsWith("ok-status")).length == 1);
            // No dialog appeared for the later shares, so the notice was shown only once.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            // later sign-ins tell of the profile once each and run no share left from before
            final List<Social.Profile> profiles = new ArrayList<>();
            // Collects every profile reported on success; errors and cancels are ignored.
            Social.AuthListener signedIn = new Social.AuthListener() {
                @Override
                public void onSuccess(Social.Profile profile) {
                    profiles.add(profile);
                }

                @Override
                public void onError(String error) {
                }

                @Override
                public void onCancel() {
                }
            };
            Social.provider(Social.Type.VK).authenticate(activity, signedIn);
            TestApp.waitFor(() -> profiles.size() == 1);
            Social.provider(Social.Type.ODNOKLASSNIKI).authenticate(activity, signedIn);
            TestApp.waitFor(() -> profiles.size() >= 2);
            // After waiting for at least two profiles, idling lets any extra callback run, so a
            // duplicate report would fail the exact count.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, profiles.size());
            assertEquals("Anna", profiles.get(1).firstname);
            // Still one post file, so no earlier share ran again on sign-in.
            assertEquals(1, outbox.listFiles((dir, name) -> name.startsWith("vk-post")).length);

            // after sharing, one locked formula can be taken free, once
            FormulaActivity locked = openFormula(2);
            // After sharing, locked formula 2 shows the free price.
            assertEquals(activity.getString(R.string.free), ((TextView) locked.findViewById(R.id.price)).getText().toString());
            locked.findViewById(R.id.btnBuy).performClick();
            assertEquals(View.VISIBLE, locked.findViewById(R.id.btnUse).getVisibility());
            // Taking it shows the use button and marks formula 2 purchased in the database.
            assertTrue(App.db.getFormulaDao().getById(2).isPurchased());
            // Formula 4 no longer shows the free price, so only one formula was given.
            assertEquals("...P", ((TextView) openFormula(4).findViewById(R.id.price)).getText().toString());
        } finally {
            System.clearProperty("stub.outbox");
        }
    }

    /**
     * Each call saves a new untitled charm and opens the formula screen for it.
     */
    private static FormulaActivity openFormula(int formulaId) {
        return FormulaPathTest.open(FormulaActivity.class, new Intent().putExtra("EXTRA_FORMULA_ID", formulaId)
                .putExtra("EXTRA_CHARM_ID", MainTest.charm(null, null, null).getId()));
    }

    @Test
    public void emailSendsTheChooserWithMessageAndImage() throws Exception {
        final ShareActivity activity = shareEnchantedCharm();
        activity.findViewById(R.id.shareEmail).performClick();
        // the email waits for the answer to the storage permission request, which the screen resumes from
        TestApp.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // The only started activity is the permission request; the email chooser has not been
        // started yet.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage permission is granted, then pause and resume let the screen carry on with
        // the email.
        controller.pause().resume();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the email intent under EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("by "));
        assertNotNull(email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void socialPhotosFillTheGridAfterSignIn() {
        // The main screen is started first to set up the social networks.
        Robolectric.buildActivity(MainActivity.class).setup();
        final PhotoListActivity activity = Robolectric.buildActivity(PhotoListActivity.class,
                new Intent(App.getInstance(), PhotoListActivity.class).putExtra(PhotoListActivity.EXTRA_PHOTO_SOURCE_TYPE, Photo.SourceType.SOCIAL)).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.grid);
        assertTrue(activity.findViewById(R.id.sourceVK).isSelected());
        // The first source is selected and, with no sign-in yet, the authenticate button is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.authenticate).getVisibility());

        activity.findViewById(R.id.authenticate).performClick();
        // Signing in must fill the grid with three photos.
        TestApp.waitFor(() -> grid.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Waits until the first cell's image has been loaded.
        TestApp.waitFor(() -> grid.getChildAt(0) != null && ((ImageView) grid.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);

        activity.findViewById(R.id.sourceIG).performClick();
        // A VK result arriving after switching to another source does not replace the grid's three
        // photos.
        activity.onPhotos(Social.Type.VK, new java.util.ArrayList<Photo>());
        assertEquals(3, grid.getAdapter().getCount());
        activity.findViewById(R.id.authenticate).performClick();
        TestApp.waitFor(() -> grid.getVisibility() == View.VISIBLE);
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(grid.getAdapter().getItem(0) instanceof Photo);
        // Signing in under the new source shows three Photo items with the first source no longer
        // selected.
        assertFalse(activity.findViewById(R.id.sourceVK).isSelected());
    }
}
