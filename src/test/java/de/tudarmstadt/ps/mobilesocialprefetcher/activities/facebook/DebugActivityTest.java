/*
 * Fills the Facebook data with the news feed that ChartActivitiesTest collects and opens
 * DebugActivity. It waits until the scroll view holds the table of prefetched videos, then checks
 * the row count and that the last row lies inside the visible window.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.widget.ScrollView;
import android.widget.TableLayout;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.ChartActivitiesTest;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

	@Test
	public void listsThePrefetchedVideosOfTheCollectedFeed() throws Exception {
		ChartActivitiesTest.collectNewsFeed();

		DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
		final ScrollView scrollView = (ScrollView) activity.findViewById(R.id.scrollView);
		// The table is added some time after setup, so waitFor polls until the scroll view has its
		// single child.
		ChartActivitiesTest.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return scrollView.getChildCount() == 1;
			}
		});
		// a header row and the feed's two videos
		TableLayout table = (TableLayout) scrollView.getChildAt(0);
		assertEquals(3, table.getChildCount());
		// The rows are laid out inside the visible window, not squeezed out by the empty video view.
		ShadowLooper.idleMainLooper();
		// getGlobalVisibleRect returns false when the row lies wholly outside the visible window.
		assertTrue(table.getChildAt(2).getGlobalVisibleRect(new Rect()));
	}
}
