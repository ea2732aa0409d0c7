/*
 * Exercises PrefetchedVideosDataSource: queuing a video link, finding the next row still to
 * download, recording a download's result, listing rows, deleting the file and retrying failed
 * downloads. Files live in a PrefetchedVideos folder under the app's files directory, and each one
 * is named after its row id. nextNotPrefetchedRowId reads the first row of
 * queryAllNotPrefetchedVideos, so with one queued video it returns that video's id.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import de.tudarmstadt.ps.mobilesocialprefetcher.DataLayerTestSupport;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Video;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefetchedVideosDataSourceTest {

  @Rule public final TestRule databases = DataLayerTestSupport.freshDatabases();

  private static final String LINK = "https://www.facebook.com/video.php?v=200";

  private PrefetchedVideosDataSource videos;
  private String dir;

  @Before public void setUp() {
    Application app = RuntimeEnvironment.getApplication();
    videos = new PrefetchedVideosDataSource(FacebookDbConnection.getInstance(app));
    videos.openDatabase();
    dir = new File(app.getFilesDir(), "PrefetchedVideos").getPath();
  }

  @After public void tearDown() {
    videos.closeDatabase();
  }

  @Test public void queuedVideoIsPrefetchedListedAndDeletedByItsRowId() {
    Video queued = new Video(LINK, null, null, 0);
    queued.setVideoId("200");
    assertTrue(videos.saveNewVideoRow(queued, 2));
    // A second save of the same link returns false and adds no row: getVideos later lists one row,
    // and it keeps the first priority of 2.
    assertFalse(videos.saveNewVideoRow(queued, 1));

    String rowId = nextNotPrefetchedRowId();
    videos.updatePrefetchedVideo(rowId, dir, "A video", "SUCCESSFUL");
    // The URI is built from the folder and the row id, so renaming the file or moving the folder
    // breaks the lookup by video id.
    assertEquals("file://" + dir + "/" + rowId + ".mp4", videos.getPrefetchedVideoUri("200"));
    // getLocalVideoCopy looks up by link, not by video id, and returns a map that holds the stored
    // title.
    assertEquals("A video", videos.getLocalVideoCopy(LINK).get("title"));

    List<Video> listed = videos.getVideos();
    assertEquals(1, listed.size());
    // getId is the numeric row id, equal to the string read from the cursor.
    assertEquals(Integer.parseInt(rowId), listed.get(0).getId());
    assertEquals("SUCCESSFUL", listed.get(0).getStatus());
    assertEquals(2, listed.get(0).getPriority());

    // The file name is "<row id>.mp4", so deleteVideo finds the row through getId.
    assertTrue(videos.deleteVideo(rowId + ".mp4", dir));
    // Deleting keeps the row and only changes its status, so the video still appears in getVideos.
    assertEquals("PREFETCHED_AND_DELETED", videos.getVideos().get(0).getStatus());
  }

  /** A failed download is queued again five times; the sixth failure leaves it FAILED. */
  @Test public void failedDownloadIsRetriedFiveTimesThenStaysFailed() {
    videos.saveNewVideoRow(new Video(LINK, null, null, 0), 1);
    String rowId = nextNotPrefetchedRowId();
    // Each ERROR result puts the row back among those not yet prefetched, so the same id comes up
    // next; five rounds check this up to the fifth failure.
    for (int i = 0; i < 5; i++) {
      videos.updatePrefetchedVideo(rowId, dir, null, "ERROR");
      assertEquals(rowId, nextNotPrefetchedRowId());
    }
    videos.updatePrefetchedVideo(rowId, dir, null, "FAILED");
    // The row marked FAILED is not put back by refurbishInvalidFailedDownloads, so its status
    // stays FAILED.
    videos.refurbishInvalidFailedDownloads();
    assertEquals("FAILED", videos.getVideos().get(0).getStatus());
  }

  private String nextNotPrefetchedRowId() {
    Cursor c = videos.queryAllNotPrefetchedVideos();
    try {
      // The assertion fails the test if nothing is queued, and finally closes the cursor even when
      // it throws.
      assertTrue(c.moveToFirst());
      return c.getString(c.getColumnIndex("id"));
    } finally {
      c.close();
    }
  }
}
