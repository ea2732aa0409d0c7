/*
 * Drives the Facebook screen of MainActivity under Robolectric. Each test builds the activity,
 * opens the Facebook entry from the navigation drawer and clicks buttons, running the main looper
 * after every step so that posted work and fragment changes finish before the asserts. The first
 * test follows sign-in, the one-time welcome walkthrough and sign-out. The second fills the
 * prefetch table and folder, then checks that the reset button empties both. The login and logout
 * buttons replace each other, so presence is tested by looking up their view ids.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.facebook.Session;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.MainActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs.walkthrough.WelcomeWalkThrough;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PrefetchedVideosDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Video;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.SessionRetriever;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.refurbishing.ReinitiatorTest;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Storage;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The Facebook entry: sign-in, the home screen's reset button and sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookFragmentTest {

	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		ReinitiatorTest.resetDbConnection();
		// Clearing the active session makes every test start signed out, which the first test's
		// check for a missing logout button relies on.
		Session.setActiveSession(null);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// the drawer's Facebook entry
		shadowOf((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(2);
		// The drawer click changes fragments through posted work, so the looper must run before
		// FacebookFragment can be found.
		idle();
	}

	private static void idle() {
		// Runs every task queued on the main looper that is due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		View view = activity.findViewById(id);
		// Gives a clear failure when the button is absent, such as the login button after sign-in,
		// instead of a NullPointerException.
		assertNotNull(view);
		view.performClick();
		idle();
	}

	private DialogFragment walkthrough() {
		// The walkthrough is looked up with its class's canonical name as the fragment tag; null
		// means it is not shown.
		return (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(WelcomeWalkThrough.class.getCanonicalName());
	}

	@Test
	public void signInShowsHomeAndWalkthroughOnceThenSignOutShowsLogin() {
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(FacebookFragment.TAG));
		assertNull(activity.findViewById(R.id.logout_button));

		click(R.id.login_button);

		assertTrue(new SessionRetriever().getActiveSession(activity).isOpened());
		assertNull(activity.findViewById(R.id.login_button));
		assertNotNull(activity.findViewById(R.id.logout_button));
		assertNotNull(walkthrough());
		// Dismissing and then idling removes the dialog, so the next click reaches the activity's
		// own view.
		walkthrough().dismiss();
		idle();

		click(R.id.logout_button);

		assertFalse(Session.getActiveSession().isOpened());
		assertNotNull(activity.findViewById(R.id.login_button));

		// the walkthrough is shown at the first sign-in only
		click(R.id.login_button);
		assertNotNull(activity.findViewById(R.id.logout_button));
		assertNull(walkthrough());
	}

	@Test
	public void resetButtonEmptiesTablesAndPrefetchFolder() throws Exception {
		click(R.id.login_button);
		// The row is written through a separate data-source instance and closed again before the
		// click, so the test holds no open use during the reset.
		PrefetchedVideosDataSource videos = new PrefetchedVideosDataSource(FacebookDbConnection.getInstance(activity));
		videos.openDatabase();
		videos.saveNewVideoRow(new Video("http://v/1", null, null, 1), 1);
		videos.closeDatabase();
		File dir = new File(Storage.getPrefetchedVideosDir());
		dir.mkdirs();
		File file = new File(dir, "1.mp4");
		// createNewFile returns true only for a file that did not exist yet, so its removal after
		// the click comes from the reset.
		assertTrue(file.createNewFile());

		click(R.id.reinit_button);

		assertFalse(file.exists());
		videos.openDatabase();
		assertEquals(0, videos.getVideos().size());
		videos.closeDatabase();
		// The toast text confirms that the reset ran to its end.
		assertEquals(activity.getString(R.string.directory_and_db_reinitiated), ShadowToast.getTextOfLatestToast());
	}
}
