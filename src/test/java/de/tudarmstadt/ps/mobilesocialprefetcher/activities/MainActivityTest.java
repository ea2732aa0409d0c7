/*
 * Drives MainActivity through its navigation drawer, the back button and the survey start, with
 * StandInServer answering network calls and the rule giving every test fresh databases. setUp
 * provides an activity that is already running. select clicks a drawer entry by its shown label,
 * content reads the fragment in the container, and settle draws frames until the drawer animation
 * ends. The survey tests either poll real background work, or hold AsyncTask work to control when
 * its answer arrives.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import de.tudarmstadt.ps.mobilesocialprefetcher.DataLayerTestSupport;
import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.AboutActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs.RethinkDialog;
import de.tudarmstadt.ps.mobilesocialprefetcher.fragments.FacebookFragment;
import de.tudarmstadt.ps.mobilesocialprefetcher.fragments.YouTubeFragment;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.BasicMenuItem;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.UserData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A new activity is built for each test in setUp; the stop-and-restart test builds its own
     * controller instead.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Called only for its side effect, before the activity is built.
        StandInServer.shared();
        // No answers from an earlier survey in this process.
        UserData.getInstance().setNationality(null);
        // setupActivity runs through resume; idling afterwards runs the work posted during
        // startup, including the first content transaction.
        activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
    }

    @Rule
    public final TestRule databases = DataLayerTestSupport.freshDatabases();

    /** YouTube and Facebook switch the content; Tour, Settings and About open their screens; headers do nothing. */
    @Test
    public void drawerEntriesSwitchContentOrOpenScreens() {
        // YouTube is the default content. Entries are matched against the exact text of their
        // string resource, so item labels carry their three leading spaces, while the header
        // "Social networks" has none.
        assertTrue(content() instanceof YouTubeFragment);
        select("   Facebook");
        assertTrue(content() instanceof FacebookFragment);
        select("   YouTube");
        assertTrue(content() instanceof YouTubeFragment);

        select("Social networks");
        // A header click starts nothing. Each getNextStartedActivity below consumes the intent it
        // checks, so every assertion only sees its own click.
        assertNull(shadowOf(activity).getNextStartedActivity());
        select("   Tour");
        assertEquals(TourActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select("   Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select("   About");
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Back closes the open drawer, then pops the content, then exits only on a second press. */
    @Test
    public void backClosesDrawerThenPopsThenExitsOnSecondPress() {
        select("   Facebook");
        // Opening the drawer animates, so frames are drawn before isDrawerOpen is read.
        activity.navigationDrawerFragment.openDrawer();
        settle();
        assertTrue(activity.navigationDrawerFragment.isDrawerOpen());

        activity.onBackPressed();
        settle();
        assertFalse(activity.navigationDrawerFragment.isDrawerOpen());
        // Closing the drawer leaves in place the back-stack entry added by the switch to Facebook.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(content() instanceof YouTubeFragment);

        // At the root, the first Back only shows the toast and the second one finishes. The
        // presses come back to back, so any time limit between them is not exercised.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** When the server holds no data for this device, the survey starts and the answers count as incomplete. */
    @Test
    public void surveyStartsWhenServerHasNoDataForDevice() throws Exception {
        // Waits up to 250 × 20 ms, about 5 s, for the server's answer from a background thread.
        // The survey dialog is found by its canonical class name used as a tag.
        for (int i = 0; i < 250 && activity.getSupportFragmentManager().findFragmentByTag(RethinkDialog.class.getCanonicalName()) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(RethinkDialog.class.getCanonicalName()));
        assertFalse(UserData.getInstance().isComplete(activity));
    }

    /** An answer that comes while the screen is stopped starts the survey once the screen is back. */
    @Test
    public void surveyWaitsWhenTheAnswerComesWhileStopped() {
        List<Runnable> held = new ArrayList<Runnable>();
        // Tasks are held while the activity is set up, paused and stopped, so the answer only
        // arrives once the screen is stopped.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        for (Runnable task : held) {
            task.run();
        }
        ShadowLooper.idleMainLooper();
        String tag = RethinkDialog.class.getCanonicalName();
        // No survey dialog may appear while the activity is stopped.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(tag));
        // Once the activity is restarted and resumed, the pending survey has to open.
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag(tag));
    }

    /**
     * The label must equal the item's string exactly, including its leading spaces. The click
     * passes a null view and uses the position as the id. A label that is not found throws, so a
     * renamed entry fails clearly.
     */
    private void select(String label) {
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            BasicMenuItem item = (BasicMenuItem) drawer.getAdapter().getItem(i);
            if (activity.getString(item.getTextRes()).equals(label)) {
                drawer.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(label + " not in the drawer");
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs two seconds of frames, so the drawer's slide animation completes. */
    private void settle() {
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view, which therefore needs a nonzero laid-out size.
        // The loop draws 120 frames of 16 ms each, 1.92 s in all.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 120; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }
}
