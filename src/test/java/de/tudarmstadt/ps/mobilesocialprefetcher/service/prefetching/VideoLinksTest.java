/*
 * Covers two link helpers the prefetcher uses: BaseUrlBuilder.splitQuery, which turns a URL's
 * query into a name-to-value map, and FacebookLinkResolverTask, which reports through its listener
 * whether a Facebook video link could be resolved.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.prefetching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.FacebookLinkResolverTask;

import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The links the prefetcher reads and resolves. */
@RunWith(RobolectricTestRunner.class)
public class VideoLinksTest {

	@Test
	public void queryPartsWithoutAValueOrNoQueryAtAllAreSplit() throws Exception {
		Map<String, String> query = BaseUrlBuilder.splitQuery(new URL("http://v.example/watch?v=abc&autoplay"));
		assertEquals("abc", query.get("v"));
		// A query part without "=" maps to an empty string, not to null.
		assertEquals("", query.get("autoplay"));
		// A URL with no query at all gives an empty map rather than null.
		assertTrue(BaseUrlBuilder.splitQuery(new URL("http://v.example/watch")).isEmpty());
	}

	@Test
	public void aFacebookVideoThatCannotBeResolvedIsReportedAsAFailure() {
		// An array so the lambda can write the listener's success flag and URL back to the test.
		final Object[] result = new Object[2];
		// No session is open.
		FacebookLinkResolverTask task = new FacebookLinkResolverTask(null, "123", "https://www.facebook.com/video.php?v=123", null);
		task.setOnLinkResolvedListener((success, url, title) -> {
			result[0] = success;
			result[1] = url;
		});
		// run() is called directly on the test thread, so the listener has fired by the time it
		// returns.
		task.run();
		assertFalse((Boolean) result[0]);
		// A failure comes with a null URL.
		assertNull(result[1]);
	}
}
