/*
 * Tests the charm screen under Robolectric with native graphics and fixed screen qualifiers, so
 * layout sizes, drawn paths and pixels are real and repeatable. A charm is built through the same
 * activity flow a user takes, from FormulaPathTest, and CharmActivity is opened on it. The tests
 * check enchanting, closing a formula and touch handling on a rotated formula, along with the
 * end-of-charm notification. Touches are sent only after the screen has been drawn once with
 * Launcher.screen, since the hit areas come from rects filled during drawing; private rects are
 * read by reflection.
 */
package ru.evtevo.magicrunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import ahoy.Ahoy;
import ahoy.modules.resources.ResourceDescriptor;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.evtevo.magicrunes.layout.CharmViewGroup;
import ru.evtevo.magicrunes.models.Charm;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.models.Photo;
import ru.evtevo.magicrunes.recievers.AlarmReciever;
import ru.evtevo.magicrunes.utils.Utils;
import ru.evtevo.magicrunes.views.FormulaImage;
import ru.evtevo.magicrunes.views.FormulaStarView;
import ru.evtevo.magicrunes.views.PeriodView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CharmTest {

    /**
     * A charm on the first wallpaper with the first love and the first success formula, chosen as a
     * user does.
     */
    static Charm charmWithTwoFormulas() throws Exception {
        MainTest.signIn();
        Charm charm = MainTest.charm(null, null, null);
        // The photo is set and saved before choosing, so the formula activities add their copies
        // to a charm that already has a wallpaper.
        charm.setPhoto(App.db.getPhotoDao().getAllWallpapers().get(0));
        App.db.getCharmDao().save(charm);
        FormulaPathTest.chooseFormula(charm, R.id.catL);
        FormulaPathTest.chooseFormula(charm, R.id.catS);
        // Reloaded so the returned charm holds the formula ids the activities wrote.
        return App.db.getCharmDao().getById(charm.getId());
    }

    static CharmActivity open(Charm charm) {
        CharmActivity activity = Robolectric.buildActivity(CharmActivity.class,
                new Intent(App.getInstance(), CharmActivity.class).putExtra("EXTRA_CHARM_ID", charm.getId())).setup().get();
        // Drains posted work so the activity's views are filled before tests touch them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void enchantingSavesTheCharmSchedulesItsEndAndOpensSharing() throws Exception {
        Charm charm = charmWithTwoFormulas();
        // Any sound the media player plays reports 300 ms and no preparation delay, so it finishes
        // inside the four seconds idled below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        final CharmActivity activity = open(charm);
        final CharmViewGroup group = (CharmViewGroup) activity.findViewById(R.id.charm);
        TestApp.waitFor(() -> group.getChildAt(0) != null && ((android.widget.ImageView) group.getChildAt(0)).getDrawable() != null);
        // Three children: the photo first, then the two formulas in the order chosen.
        assertEquals(3, group.getChildCount());
        // Writes a screenshot and prints what Launcher.screen returns.
        System.out.println(Launcher.screen(activity, "target/screens/charm.png"));

        activity.findViewById(R.id.enchant).performClick();
        // Four seconds of main-looper time are run through before the test waits for the share
        // screen to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        System.out.println(Launcher.screen(activity, "target/screens/enchanted.png"));

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        charm = App.db.getCharmDao().getById(charm.getId());
        assertTrue(charm.isEnchanted());
        // The period is CHARM_DAYS days in milliseconds. One day is 24 * 3600 * 1000 = 86 400 000,
        // and 24L keeps the product in long, since in int it would overflow from 25 days on.
        assertEquals(CharmActivity.CHARM_DAYS * 24L * 3600 * 1000, charm.getTo().getTime() - charm.getFrom().getTime());
        for (Formula formula : App.db.getFormulaDao().getFormulasByIds(charm.getFormulas())) {
            // Each formula's position is saved at enchanting, so its centre is no longer 0.
            assertTrue(formula.getCenterX() > 0);
        }
        Photo photo = charm.getPhotoInitialized();
        // The photo's matrix is stored as nine floats, a 3 by 3 transform.
        assertEquals(9, photo.getMatrixFloat().length);
        // The thumbnail is cached locally under the photo's thumb name.
        assertTrue(Ahoy.resources.isCached(ResourceDescriptor.withLocal(photo.getThumbBitmapName())));
        PeriodView period = (PeriodView) activity.findViewById(R.id.period);
        assertEquals(View.VISIBLE, period.getVisibility());
        // the period starts now, so its bar shows next to no fill
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // fillRect is private and read by reflection. 100 ms into a period of CHARM_DAYS days, its
        // width must be under a twentieth of the view.
        assertTrue(((RectF) field(period, "fillRect")).width() < period.getWidth() / 20);
        // a star started again on an idle view is drawn again
        FormulaStarView star = new FormulaStarView(activity).setPath(new PathMeasure(((FormulaImage) group.getChildAt(1)).getBezelPath(), false));
        shadowOf(star).clearWasInvalidated();
        star.start();
        assertTrue(shadowOf(star).wasInvalidated());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm fires at the charm's end, and its intent targets AlarmReciever with the
        // charm's id.
        assertEquals(charm.getTo().getTime(), alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReciever.class.getName(), fired.getComponent().getClassName());
        assertEquals(charm.getId(), fired.getIntExtra(AlarmReciever.EXTRA_CHARM_ID_KEY, 0));
    }

    @Test
    public void theAlarmPostsTheCharmsEndNotice() {
        Intent intent = new Intent(App.getInstance(), AlarmReciever.class)
                .putExtra(AlarmReciever.EXTRA_CHARM_TITLE_KEY, "Love formula 1")
                .putExtra(AlarmReciever.EXTRA_CHARM_ID_KEY, 7);
        // onReceive is called directly, and the notification is posted under the id passed as the
        // charm id extra, 7 here.
        new AlarmReciever().onReceive(App.getInstance(), intent);
        NotificationManager manager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertNotNull(notification);
        assertEquals("Love formula 1", shadowOf(notification).getContentTitle().toString());
    }

    @Test
    public void closingAFormulaRemovesItFromTheCharmAndTheDatabase() throws Exception {
        Charm charm = charmWithTwoFormulas();
        // Child 1 shows the first formula and child 2 the last; only the last shows the close
        // control.
        int first = charm.getFormulas().get(0);
        int last = charm.getFormulas().get(1);
        CharmActivity activity = open(charm);
        CharmViewGroup group = (CharmViewGroup) activity.findViewById(R.id.charm);
        FormulaImage closing = (FormulaImage) group.getChildAt(2);
        assertTrue(closing.isShowClose());

        // drawn once, as the screen is before a user can tap it
        Launcher.screen(activity, "target/screens/charm-two.png");
        android.graphics.RectF bezel = new android.graphics.RectF();
        closing.getBezelPath().computeBounds(bezel, true);
        // The close control is hit at the top right corner of the bezel's bounds, with a down and
        // an up at the same point.
        touch(closing, MotionEvent.ACTION_DOWN, bezel.right, bezel.top);
        touch(closing, MotionEvent.ACTION_UP, bezel.right, bezel.top);

        assertEquals(2, group.getChildCount());
        assertNull(App.db.getFormulaDao().getById(last));
        assertNotNull(App.db.getFormulaDao().getById(first));
        // With the last formula gone, the remaining one no longer shows its close control.
        assertFalse(((FormulaImage) group.getChildAt(1)).isShowClose());
    }

    @Test
    public void aFormulaAnswersWhereItIsShownWhenRotated() throws Exception {
        Charm charm = charmWithTwoFormulas();
        CharmActivity activity = open(charm);
        CharmViewGroup group = (CharmViewGroup) activity.findViewById(R.id.charm);
        // The last formula is the selected one with controls; the other starts without them.
        FormulaImage selected = (FormulaImage) group.getChildAt(2);
        FormulaImage other = (FormulaImage) group.getChildAt(1);
        Launcher.screen(activity, "target/screens/charm-two.png");

        // a press elsewhere that slides onto the scale button and on moves the formula
        RectF scale = (RectF) field(selected, "scaleFormulaRect");
        touch(selected, MotionEvent.ACTION_DOWN, 1, 1);
        touch(selected, MotionEvent.ACTION_MOVE, scale.centerX(), scale.centerY());
        touch(selected, MotionEvent.ACTION_MOVE, scale.centerX() + 5, scale.centerY());
        touch(selected, MotionEvent.ACTION_UP, scale.centerX() + 5, scale.centerY());

        // measured within a bound, a formula without controls takes its bezel's size
        RectF bezel = (RectF) field(other, "bezelRect");
        int atMost = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST);
        // Measured against an AT_MOST bound of 2000, the width must equal the bezel width
        // truncated to int.
        other.measure(atMost, atMost);
        assertEquals((int) bezel.width(), other.getMeasuredWidth());

        // tapped, it shows its controls; turned a quarter, it is closed from its turned close
        // button, though the finger moves a little
        touch(other, MotionEvent.ACTION_DOWN, bezel.centerX(), bezel.centerY());
        touch(other, MotionEvent.ACTION_UP, bezel.centerX(), bezel.centerY());
        assertTrue(other.isShowClose());
        // Turned by 90 degrees and drawn again, so its hit rects follow the new angle.
        other.setAngle(90);
        Launcher.screen(activity, "target/screens/charm-turned.png");
        RectF close = (RectF) field(other, "removeFormulaRect");
        // The close rect is in the formula's own frame, so its centre is mapped to where it shows
        // after the turn.
        PointF button = turned(other, close.centerX(), close.centerY());
        touch(other, MotionEvent.ACTION_DOWN, button.x, button.y);
        touch(other, MotionEvent.ACTION_MOVE, button.x + 1, button.y);
        // A one-pixel move between down and up still counts as a tap on close, which leaves two
        // children.
        touch(other, MotionEvent.ACTION_UP, button.x + 1, button.y);
        assertEquals(2, group.getChildCount());

        // the bezel's rounded right end
        Region shape = new Region();
        // The region is the path clipped to its 100 by 40 bounds. (90, 8) lies 10 from the right
        // edge and 8 from the top and must fall inside the rounded end.
        shape.setPath(Utils.roundedRectPath(new Rect(0, 0, 100, 40), 0, 20), new Region(0, 0, 100, 40));
        assertTrue(shape.contains(90, 8));
    }

    /**
     * Where a point of the formula's own frame shows on the screen once the formula is turned.
     */
    private static PointF turned(FormulaImage formula, float x, float y) {
        float[] point = {x, y};
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Matrix.setRotate takes degrees and turns about the given pivot, here the formula's
        // centre.
        matrix.setRotate(formula.getAngle(), formula.getCenter().x, formula.getCenter().y);
        matrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's exact class, not inherited
        // ones, so a superclass field fails with NoSuchFieldException.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0. Coordinates are in the view's own frame,
        // since the event goes straight to dispatchTouchEvent.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
