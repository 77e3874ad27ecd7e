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
import java.util.Date;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.evtevo.magicrunes.models.Charm;
import ru.evtevo.magicrunes.models.Feature;
import ru.evtevo.magicrunes.models.Profile;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @After
    public void restoreAccount() {
        System.clearProperty("stub.account");
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void signIn() throws Exception {
        App.getProfile().saveNew();
    }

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
        assertEquals(10, App.db.getFormulaDao().getAllNotCopiedFormulas().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginNoReg).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginVK).getVisibility());
    }

    @Test
    public void noRegistrationStoresProfileWithFeaturesAndShowsNoCharms() {
        final MainActivity activity = start();
        activity.findViewById(R.id.loginNoReg).performClick();
        TestApp.waitFor(() -> activity.findViewById(R.id.loginNoReg) == null && activity.findViewById(R.id.imageButton) != null);

        Profile profile = App.getProfile();
        assertFalse(profile.isNew());
        assertEquals(2, profile.getFeatures().size());
        assertTrue(profile.hasFeatureType(Feature.Type.CUSTOM_FORMULAS_TUTORIAL));
        assertFalse(profile.hasFeatureType(Feature.Type.CUSTOM_FORMULAS));
        assertNull(activity.findViewById(R.id.listView));
    }

    @Test
    public void vkSignInCopiesTheAccountOntoTheProfile() {
        final MainActivity activity = start();
        activity.findViewById(R.id.loginVK).performClick();
        TestApp.waitFor(() -> activity.findViewById(R.id.imageButton) != null);

        Profile profile = App.getProfile();
        assertEquals("Anna", profile.getFirstname());
        assertEquals("Petrova", profile.getLastname());
        assertEquals("SEX_FEMALE", profile.getSex());
        assertEquals(new DateTime(1990, 5, 17, 0, 0).toDate(), profile.getBirthday());
    }

    @Test
    public void anAccountWithoutBirthdaySignsInWithNone() throws Exception {
        File account = new File("target/account-no-birthday.json");
        Files.write(account.toPath(), "{\"first_name\": \"Ivan\", \"sex\": \"male\"}".getBytes(StandardCharsets.UTF_8));
        System.setProperty("stub.account", account.getPath());
        final MainActivity activity = start();
        activity.findViewById(R.id.loginFacebook).performClick();
        TestApp.waitFor(() -> activity.findViewById(R.id.imageButton) != null);

        assertEquals("Ivan", App.getProfile().getFirstname());
        assertNull(App.getProfile().getBirthday());
    }

    @Test
    public void providerErrorBringsTheButtonsBack() {
        System.setProperty("stub.account", "stubs/no-such-account.json");
        final MainActivity activity = start();
        activity.findViewById(R.id.loginFacebook).performClick();
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("No local account"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginFacebook).getVisibility());
        assertTrue(App.getProfile().isNew());
    }

    @Test
    public void enchantedCharmsShowTheirEndOrRecharge() throws Exception {
        signIn();
        Date now = new Date();
        charm("Running", now, new DateTime(now).plusDays(3).toDate());
        charm("Ended", new DateTime(now).minusDays(40).toDate(), new DateTime(now).minusDays(10).toDate());
        charm("Draft", null, null);

        MainActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, App.db.getCharmDao().queryForAll().size());

        View running = list.getAdapter().getView(0, null, list);
        assertEquals("Running", ((TextView) running.findViewById(R.id.title)).getText().toString());
        assertEquals("before " + new DateTime(now).plusDays(3).toString("dd MMMM"), ((TextView) running.findViewById(R.id.period)).getText().toString());
        assertEquals(View.INVISIBLE, running.findViewById(R.id.recharge).getVisibility());
        View ended = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, ended.findViewById(R.id.recharge).getVisibility());
        assertEquals(View.INVISIBLE, ended.findViewById(R.id.periodHolder).getVisibility());
    }

    @Test
    public void plusMakesACharmAndOpensItAfterCategories() throws Exception {
        signIn();
        MainActivity activity = start();
        activity.findViewById(R.id.imageButton).performClick();

        Intent categories = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CategoriesActivity.class.getName(), categories.getComponent().getClassName());
        int charmId = categories.getIntExtra("EXTRA_CHARM_ID", -1);
        assertNotNull(App.db.getCharmDao().getById(charmId));

        shadowOf(activity).receiveResult(categories, Activity.RESULT_OK, new Intent().putExtra("EXTRA_CHARM_ID", charmId));
        Intent charm = shadowOf(activity).getNextStartedActivity();
        assertEquals(CharmActivity.class.getName(), charm.getComponent().getClassName());
        assertEquals(charmId, charm.getIntExtra("EXTRA_CHARM_ID", -1));

        shadowOf(activity).clickMenuItem(R.id.xtras);
        assertEquals(XtrasActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
