/*
 * Exercises PostsDataSource on the Facebook database: storing a Post built from news-feed JSON,
 * the per-day and per-actor counts, the queue of unsynced rows for upload, and deletion by video
 * id. Each test opens the data source on the shared FacebookDbConnection before it runs and closes
 * it after. The post helper builds the same post every time and varies only the like count, so a
 * test can save it twice to see how a repeat is handled. Post ids are stored as salted hashes, so
 * checks pass Hashing.getSaltedHash of the raw feed id.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;

import de.tudarmstadt.ps.mobilesocialprefetcher.DataLayerTestSupport;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Post;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.SimplePost;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.VideoPublisherStatistic;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.VideoStatistic;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Hashing;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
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
public class PostsDataSourceTest {

  @Rule public final TestRule databases = DataLayerTestSupport.freshDatabases();

  /** 2024-05-01 and 2024-05-02, 00:00 UTC. */
  private static final long MAY_1 = 1714521600000L;
  /**
   * One day later: 24 × 3600 × 1000 = 86,400,000 ms after MAY_1.
   */
  private static final long MAY_2 = MAY_1 + 24 * 3600 * 1000L;

  private PostsDataSource posts;

  @Before public void setUp() {
    posts = new PostsDataSource(FacebookDbConnection.getInstance(RuntimeEnvironment.getApplication()));
    posts.openDatabase();
  }

  @After public void tearDown() {
    posts.closeDatabase();
  }

  @Test public void savedPostIsCountedPerDayAndPerActorAndWaitsForUpload() throws Exception {
    posts.savePost(post(3));

    // The days are passed newest first, yet the result comes back oldest first, and a day without
    // posts is listed with a count of 0 rather than left out.
    List<VideoStatistic> perDay = posts.getPostCountPerDay(new long[] { MAY_2, MAY_1 });
    assertEquals("01-05-2024", perDay.get(0).getDate());
    assertEquals(1, perDay.get(0).getNumberOfVideos());
    assertEquals("02-05-2024", perDay.get(1).getDate());
    assertEquals(0, perDay.get(1).getNumberOfVideos());

    List<VideoPublisherStatistic> actors = posts.getNumberOfVideosGroupedByActorId();
    assertEquals(1, actors.size());
    // The actor id is the numeric from.id of the feed JSON, read back as a string.
    assertEquals("42", actors.get(0).getActorId());
    assertEquals(1, actors.get(0).getNumberOfVideos());

    JSONArray unsynced = posts.getUnsyncedRows().getJSONArray("POSTS");
    assertEquals(1, unsynced.length());
    // The row is keyed by the hash of the feed id, not the raw id. Its created column holds the
    // feed time at its own UTC offset, while getCreated_time formats in the device zone.
    assertEquals(Hashing.getSaltedHash("100_200"), unsynced.getJSONObject(0).getString("post_id"));
    assertEquals("2024-05-01 10:00:00", unsynced.getJSONObject(0).getString("created"));
  }

  /** A post seen again is rewritten, and queued for upload again, only when its counts changed. */
  @Test public void postSeenAgainIsUpdatedOnlyWhenItsCountsChanged() throws Exception {
    posts.savePost(post(3));
    // Marks the row as uploaded, so the next saves show whether they queue it again.
    posts.setDataSynced(Hashing.getSaltedHash("100_200"));

    // Same like count, so nothing changed and the row stays synced.
    posts.savePost(post(3));
    assertTrue(posts.allEntriesSynced());

    // Likes go from 3 to 4, so the row is rewritten and queued again, and the upload row shows the
    // new count as a string.
    posts.savePost(post(4));
    assertFalse(posts.allEntriesSynced());
    JSONArray unsynced = posts.getUnsyncedRows().getJSONArray("POSTS");
    assertEquals(1, unsynced.length());
    assertEquals("4", unsynced.getJSONObject(0).getString("likes"));
  }

  /** The row id found for a video id deletes that post. */
  @Test public void postFoundByItsVideoIdIsDeleted() {
    posts.savePost(post(3));

    // No post has video id 201, so the lookup returns -1; deletePost then gets the id found for
    // video 200.
    assertEquals(-1, posts.getPostIdFromVideoId("201"));
    assertTrue(posts.deletePost(posts.getPostIdFromVideoId("200")));
    assertFalse(posts.idExists(Hashing.getSaltedHash("100_200")));
  }

  /** Feed times carry a UTC offset, which holds on a device in another time zone. */
  @Test public void feedTimesAreReadWithTheirOffset() {
    TimeZone zone = TimeZone.getDefault();
    // Under this zone the local time on that day runs two hours ahead of UTC, as the 12:00 below
    // shows, so parsing that ignored the offset would give a wrong instant. The finally block
    // restores the zone for later tests.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    try {
      SimplePost feedPost = new Gson().fromJson("{\"id\":\"100_200\","
          + "\"updated_time\":\"2024-05-01T10:00:00+0000\"}", SimplePost.class);
      // 10:00 at offset +0000 is MAY_1 plus 10 × 3,600,000 ms, whatever the device zone.
      assertEquals(MAY_1 + 10 * 3600 * 1000L, feedPost.getUpdatedTimeInMillis());
      // getCreated_time renders the same instant in the device zone, so it reads two hours later.
      assertEquals("2024-05-01 12:00:00", post(3).getCreated_time());
      // The copy has no updated time.
      assertEquals(0, post(3).getUpdatedTimeInMillis());
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  /** A news-feed post as Gson reads it, completed the way FacebookNewsFeedCollector does. */
  private static Post post(int likes) {
    // The JSON carries no updated_time, and from.id is a JSON number, not a string.
    SimplePost feedPost = new Gson().fromJson("{\"id\":\"100_200\",\"message\":\"look\","
        + "\"created_time\":\"2024-05-01T10:00:00+0000\",\"type\":\"video\",\"from\":{\"id\":42}}",
        SimplePost.class);
    Post post = new Post(feedPost);
    post.setVideoId("200");
    post.setUrl("https://www.facebook.com/video.php?v=200");
    post.setLikes(likes);
    post.setComments(1);
    post.setFriendLikes(-1);
    post.setFriendComments(-1);
    return post;
  }
}
