/*
 * Exercises TourActivity's two buttons under a plain Application. The full tour is a chain of
 * walkthrough dialog fragments, each found by its canonical class name used as a tag and advanced
 * by its next button. The tutorial needs a PDF viewer to open. checkActivities(true) makes
 * startActivity fail when nothing resolves the intent, so the two tutorial tests differ in whether
 * a viewer is registered. One test overrides the class-level Application with
 * SocialMonitorApplication.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs.walkthrough.WalkthroughBrowser;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs.walkthrough.WalkthroughIntent;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs.walkthrough.WalkthroughPlayer;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs.walkthrough.WalkthroughSelectFacebookFeed;
import de.tudarmstadt.ps.mobilesocialprefetcher.application.SocialMonitorApplication;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Storage;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TourActivityTest {

    private TourActivity activity;

    @Before
    public void setUp() {
        // The activity is built before any per-test package manager setup, which is then added
        // against the running activity.
        activity = Robolectric.setupActivity(TourActivity.class);
    }

    /** The full tour leads from the Facebook feed step through browser and intent steps to the player, whose Finish ends it. */
    @Test
    public void fullTourWalksThroughAllStepsToFinish() {
        activity.findViewById(R.id.full_tour_button).performClick();
        // These are the steps in the order they must appear; each step's next button opens the
        // following one.
        Class<?>[] steps = {WalkthroughSelectFacebookFeed.class, WalkthroughBrowser.class, WalkthroughIntent.class, WalkthroughPlayer.class};
        DialogFragment step = null;
        for (Class<?> stepClass : steps) {
            // Fragment transactions commit asynchronously, so the looper is idled before each
            // lookup.
            ShadowLooper.idleMainLooper();
            step = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(stepClass.getCanonicalName());
            assertTrue(stepClass.getSimpleName() + " shown", step != null && step.getDialog().isShowing());
            if (stepClass == WalkthroughPlayer.class) {
                // Only on the last step does the next button read Finish.
                assertEquals("Finish", next(step.getDialog()).getText().toString());
            }
            next(step.getDialog()).performClick();
        }
        ShadowLooper.idleMainLooper();
        // After Finish, idling lets the removal commit, after which the player fragment is gone.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(WalkthroughPlayer.class.getCanonicalName()));
    }

    /** Right after the app starts, the tutorial is copied out of the assets and handed to a PDF viewer. */
    @Test @Config(application = SocialMonitorApplication.class)
    public void tutorialOpensPdfViewer() throws Exception {
        // This filter matches a VIEW intent with the default category, a PDF type and a file
        // scheme. It is registered on one component so the tutorial's intent resolves.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        filter.addDataScheme("file");
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Once checking is on, an intent nothing resolves throws instead of being recorded, which
        // the viewer above prevents.
        shadowOf(activity.getApplication()).checkActivities(true);

        activity.findViewById(R.id.tutorial_button).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());
        // The data URI must point at the copy in the app directory, and the copy must equal the
        // asset byte for byte.
        File copy = new File(Storage.getPrefetchingAppDir(), "tutorial.pdf");
        assertEquals(Uri.fromFile(copy), started.getData());
        try (InputStream asset = activity.getAssets().open("tutorial.pdf")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    /** Without a PDF viewer the user is told so. */
    @Test
    public void tutorialWithoutViewerShowsToast() {
        // Checking is on but no viewer is registered, so the start fails and the activity shows
        // the pdf_app_missing toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.tutorial_button).performClick();
        assertEquals(activity.getString(R.string.pdf_app_missing), ShadowToast.getTextOfLatestToast());
    }

    private static Button next(Dialog dialog) {
        // findViewById returns null when a step has no next_button, and the click in the tour test
        // would then throw.
        return (Button) dialog.findViewById(R.id.next_button);
    }
}
