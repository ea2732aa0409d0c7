/*
 * Builds the Facebook prefetch table and the YouTube subscriptions table from rows stored through
 * their data sources. It then reads every TextView of a TableRow back as text through cells to
 * check the header and data rows. Row 0 of each table is the header, and data rows follow from
 * index 1.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.tudarmstadt.ps.mobilesocialprefetcher.DataLayerTestSupport;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PrefetchedVideosDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.SubscriptionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Video;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.UserSubscriptionsObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.facebook.FacebookTable;
import de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.youtube.SubscriptionsTable;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.DateTimeUtil;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TableGeneratorsTest {

  @Rule public final TestRule databases = DataLayerTestSupport.freshDatabases();

  private final Application app = RuntimeEnvironment.getApplication();

  /** As the Facebook debug screen and the YouTube table screens show their stored rows. */
  @Test public void tablesAreBuiltFromStoredRows() {
    PrefetchedVideosDataSource videos = new PrefetchedVideosDataSource(FacebookDbConnection.getInstance(app));
    videos.openDatabase();
    // Priority 3 shows in the Priority column, and a new row's status is NOT_PREFETCHED.
    videos.saveNewVideoRow(new Video("https://www.facebook.com/video.php?v=200", null, null, 0), 3);
    List<Video> stored = videos.getVideos();
    videos.closeDatabase();
    FacebookTable demoTable = FacebookTableFactory.createInstance(app, true);
    demoTable.addRecords(stored);

    // One header row plus one record.
    assertEquals(2, demoTable.getChildCount());
    assertEquals(Arrays.asList("#", "Url", "Status", "Priority"), cells(demoTable, 0));
    // Longer than 30 characters without the scheme: the first and last 15 are kept.
    assertEquals(Arrays.asList(String.valueOf(stored.get(0).getId()), "www.facebook.co...video.php?v=200",
        "NOT_PREFETCHED", "3"), cells(demoTable, 1));

    SubscriptionsDataSource subscriptions = new SubscriptionsDataSource(YouTubeDbConnection.getInstance(app));
    subscriptions.openDatabase();
    // Publish times 1000 and 2000 are inserted oldest first.
    subscriptions.insertEntries(Arrays.asList(video("first", 1000), video("second", 2000)));
    List<UserSubscriptionsObject> rows = subscriptions.getSubscriptionsList();
    subscriptions.closeDatabase();
    SubscriptionsTable table = new SubscriptionsTable(app);
    table.addRecords(rows);

    // Header plus two records. The rows come out newest publish time first, numbered from 1, so
    // "second" (2000) precedes "first" (1000).
    assertEquals(3, table.getChildCount());
    assertEquals(Arrays.asList("1", "second", "Channel", DateTimeUtil.getDateTime(2000)), cells(table, 1));
    assertEquals(Arrays.asList("2", "first", "Channel", DateTimeUtil.getDateTime(1000)), cells(table, 2));
  }

  private static List<String> cells(TableLayout table, int row) {
    // Every cell is cast to TextView, so a row holding any other view type throws
    // ClassCastException.
    TableRow tableRow = (TableRow) table.getChildAt(row);
    String[] texts = new String[tableRow.getChildCount()];
    for (int i = 0; i < texts.length; i++) {
      texts[i] = ((TextView) tableRow.getChildAt(i)).getText().toString();
    }
    return Arrays.asList(texts);
  }

  private static UserSubscriptionsObject video(String videoId, long publishTime) {
    UserSubscriptionsObject o = new UserSubscriptionsObject();
    o.setVideo_id(videoId);
    o.setChannel_name("Channel");
    o.setPublish_time(publishTime);
    // The counts are set to zero instead of being left unset.
    o.setLikeCount(BigInteger.ZERO);
    o.setCommentCount(BigInteger.ZERO);
    o.setViewCount(BigInteger.ZERO);
    return o;
  }
}
