package ru.evtevo.magicrunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsSignInAndImportedFormulas() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(App.firstLaunch);
        assertEquals(10, App.db.getFormulaDao().getAllNotCopiedFormulas().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginNoReg).getVisibility());
    }
}
