/*
 * Covers the main screen: first launch, sign-in through each button with a stubbed account source,
 * a provider error, the charms list and the plus button's path to a new charm. The stub reads the
 * account from a JSON file whose path is in the stub.account system property; with the property
 * unset, the VK tests get a default account. signInTo writes such a file per button and sets the
 * property, and restoreAccount clears it after every test so no path carries over. signIn and
 * charm are shared helpers that the keyboard and share tests also call to prepare a saved profile
 * and charms.
 */
package ru.evtevo.magicrunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.evtevo.magicrunes.adapters.CharmsAdapter;
import ru.evtevo.magicrunes.fragments.MainSigninFragment;
import ru.evtevo.magicrunes.models.Charm;
import ru.evtevo.magicrunes.models.Feature;
import ru.evtevo.magicrunes.models.Profile;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Runs after each test, so a stub.account path set by one test cannot reach later tests in the
     * same JVM.
     */
    @After
    public void restoreAccount() {
        System.clearProperty("stub.account");
    }

    private MainActivity start() {
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void signIn() throws Exception {
        // Until this runs, the profile reports isNew, as providerErrorBringsTheButtonsBack shows.
        App.getProfile().saveNew();
    }

    /**
     * A charm is enchanted exactly when from is non-null; to is stored as given, and callers read
     * the charm's id after the save.
     */
    static Charm charm(String title, Date from, Date to) {
        Charm charm = new Charm();
        charm.setTitle(title);
        charm.setEnchanted(from != null);
        charm.setFrom(from);
        charm.setTo(to);
        App.db.getCharmDao().save(charm);
        return charm;
    }

    @Test
    public void firstStartShowsSignInChoices() {
        MainActivity activity = start();
        assertTrue(App.firstLaunch);
        // On a first start the database is seeded with ten formulas that are not copies.
        assertEquals(10, App.db.getFormulaDao().getAllNotCopiedFormulas().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginNoReg).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginVK).getVisibility());
    }

    @Test
    public void noRegistrationStoresProfileWithFeaturesAndShowsNoCharms() {
        final MainActivity activity = start();
        activity.findViewById(R.id.loginNoReg).performClick();
        // Waits until the sign-in screen is replaced: its no-registration button gone and the plus
        // button present.
        TestApp.waitFor(() -> activity.findViewById(R.id.loginNoReg) == null && activity.findViewById(R.id.imageButton) != null);

        Profile profile = App.getProfile();
        assertFalse(profile.isNew());
        // Signing in without registration grants two features, the tutorial one but not custom
        // formulas.
        assertEquals(2, profile.getFeatures().size());
        assertTrue(profile.hasFeatureType(Feature.Type.CUSTOM_FORMULAS_TUTORIAL));
        assertFalse(profile.hasFeatureType(Feature.Type.CUSTOM_FORMULAS));
        // No charms exist yet, so the list view is not in the hierarchy.
        assertNull(activity.findViewById(R.id.listView));
    }

    @Test
    public void vkSignInCopiesTheAccountOntoTheProfile() {
        final MainActivity activity = start();
        activity.findViewById(R.id.loginVK).performClick();
        // With stub.account unset, the stub's default account supplies the fields checked below.
        TestApp.waitFor(() -> activity.findViewById(R.id.imageButton) != null);

        Profile profile = App.getProfile();
        assertEquals("Anna", profile.getFirstname());
        assertEquals("Petrova", profile.getLastname());
        assertEquals("SEX_FEMALE", profile.getSex());
        // The birthday is compared as local midnight in the default time zone.
        assertEquals(new DateTime(1990, 5, 17, 0, 0).toDate(), profile.getBirthday());
    }

    @Test
    public void aSignInScreenTheSystemRecreatesStillSignsIn() {
        final MainActivity activity = start();
        // as the system restores it after a rotation, with no set() call
        MainSigninFragment restored = new MainSigninFragment();
        // commitNow attaches the fragment at once, so getView is non-null on the next line.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, restored).commitNow();
        restored.getView().findViewById(R.id.loginVK).performClick();
        TestApp.waitFor(() -> activity.findViewById(R.id.imageButton) != null);
        assertEquals("Anna", App.getProfile().getFirstname());
    }

    /**
     * Signs in with the given button to a local account made of the given fields.
     */
    private void signInTo(String account, int button) throws Exception {
        // Named after the button id, so each sign-in test writes its own file.
        File file = new File("target/account-" + button + ".json");
        Files.write(file.toPath(), account.getBytes(StandardCharsets.UTF_8));
        System.setProperty("stub.account", file.getPath());
        final MainActivity activity = start();
        activity.findViewById(button).performClick();
        // Returns once the plus button shows that sign-in finished.
        TestApp.waitFor(() -> activity.findViewById(R.id.imageButton) != null);
    }

    @Test
    public void aVkBirthdayWithoutItsYearSignsInWithNone() throws Exception {
        // A birthday with no year leaves the profile's birthday null, while "female" still maps to
        // SEX_FEMALE.
        signInTo("{\"first_name\": \"Olga\", \"sex\": \"female\", \"birthday\": \"--05-17\"}", R.id.loginVK);
        assertEquals("SEX_FEMALE", App.getProfile().getSex());
        assertNull(App.getProfile().getBirthday());
    }

    @Test
    public void anAccountWithoutBirthdaySignsInWithNone() throws Exception {
        // Same path through the loginFacebook button, with no birthday field in the account.
        signInTo("{\"first_name\": \"Ivan\", \"sex\": \"male\"}", R.id.loginFacebook);
        assertEquals("Ivan", App.getProfile().getFirstname());
        assertNull(App.getProfile().getBirthday());
    }

    @Test
    public void providerErrorBringsTheButtonsBack() {
        // Points the stub at a file that is absent, so sign-in fails.
        System.setProperty("stub.account", "stubs/no-such-account.json");
        final MainActivity activity = start();
        activity.findViewById(R.id.loginFacebook).performClick();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("No local account"));
        // After the failure the sign-in buttons stay and the profile is still unsaved.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginFacebook).getVisibility());
        assertTrue(App.getProfile().isNew());
    }

    @Test
    public void enchantedCharmsShowTheirEndOrRecharge() throws Exception {
        signIn();
        Date now = new Date();
        charm("Running", now, new DateTime(now).plusDays(3).toDate());
        charm("Ended", new DateTime(now).minusDays(40).toDate(), new DateTime(now).minusDays(10).toDate());
        // Three charms are saved: one running until three days ahead, one that ended ten days ago
        // and one unenchanted draft.
        charm("Draft", null, null);

        MainActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Starting the screen removed the draft, so both the list and the charm table hold two.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, App.db.getCharmDao().queryForAll().size());

        View running = list.getAdapter().getView(0, null, list);
        assertEquals("Running", ((TextView) running.findViewById(R.id.title)).getText().toString());
        // A running charm shows "before" and its end date as day and full month name, and hides
        // recharge.
        assertEquals("before " + new DateTime(now).plusDays(3).toString("dd MMMM"), ((TextView) running.findViewById(R.id.period)).getText().toString());
        assertEquals(View.INVISIBLE, running.findViewById(R.id.recharge).getVisibility());
        View ended = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, ended.findViewById(R.id.recharge).getVisibility());
        // An ended charm shows recharge and hides its period.
        assertEquals(View.INVISIBLE, ended.findViewById(R.id.periodHolder).getVisibility());
        final List<View> recharged = new ArrayList<>();
        ((CharmsAdapter) list.getAdapter()).setOnCharmRecharge(recharged::add);
        list.getAdapter().getView(1, null, list).findViewById(R.id.recharge).performClick();
        assertEquals(1, recharged.size());
    }

    @Test
    public void plusMakesACharmAndOpensItAfterCategories() throws Exception {
        signIn();
        MainActivity activity = start();
        activity.findViewById(R.id.imageButton).performClick();

        Intent categories = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CategoriesActivity.class.getName(), categories.getComponent().getClassName());
        // The plus button saves a new charm before starting categories with its id.
        int charmId = categories.getIntExtra("EXTRA_CHARM_ID", -1);
        assertNotNull(App.db.getCharmDao().getById(charmId));

        // Returning RESULT_OK with that id from categories must open CharmActivity for the same
        // charm.
        shadowOf(activity).receiveResult(categories, Activity.RESULT_OK, new Intent().putExtra("EXTRA_CHARM_ID", charmId));
        Intent charm = shadowOf(activity).getNextStartedActivity();
        assertEquals(CharmActivity.class.getName(), charm.getComponent().getClassName());
        assertEquals(charmId, charm.getIntExtra("EXTRA_CHARM_ID", -1));

        // The xtras menu item opens XtrasActivity.
        shadowOf(activity).clickMenuItem(R.id.xtras);
        assertEquals(XtrasActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
