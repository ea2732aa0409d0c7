/*
 * Checks that Phone.getHashedDeviceId hashes the telephony device id when the phone permission
 * allows reading it, and otherwise hashes ANDROID_ID. It also checks that the begin time stored
 * for a new video session has a date form SQLite's date() reads. getSessionCountPerDay must then
 * count that session on its UTC day.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import de.tudarmstadt.ps.mobilesocialprefetcher.DataLayerTestSupport;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.VideoSessionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.VideoStatistic;

import java.time.LocalDate;
import java.time.ZoneOffset;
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
public class PhoneAndTimeTest {

  @Rule public final TestRule databases = DataLayerTestSupport.freshDatabases();

  private final Application app = RuntimeEnvironment.getApplication();

  @Test public void hashedDeviceIdIsStableAndFallsBackToTheAndroidId() {
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    // Without the phone permission the telephony device id can't be read.
    String id = Phone.getHashedDeviceId(app);
    // The value equals the salted hash of ANDROID_ID, which shows the fallback was taken.
    assertEquals(Hashing.getSaltedHash("a1b2c3d4"), id);
    // A second call gives the same value, so the id is stable between calls.
    assertEquals(id, Phone.getHashedDeviceId(app));
    assertTrue(id.length() >= 6);

    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
    // After the permission is granted and a device id is set, the hash switches to that id's.
    assertEquals(Hashing.getSaltedHash("356938035643809"), Phone.getHashedDeviceId(app));
  }

  /** SQLite's date() reads the begin time Time wrote, so the session counts on its day. */
  @Test public void sessionBegunNowIsCountedOnItsDay() {
    VideoSessionsDataSource sessions = new VideoSessionsDataSource(FacebookDbConnection.getInstance(app));
    sessions.openDatabase();
    Cursor session = sessions.getVideoSessionById(sessions.insertNewSession("https://vimeo.com/1"));
    String begin = session.getString(session.getColumnIndex("timestamp_begin"));
    session.close();
    // The message is the stored value itself, so a format mismatch shows what was written.
    assertTrue(begin, begin.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

    // The first 10 characters are the yyyy-MM-dd date.
    LocalDate day = LocalDate.parse(begin.substring(0, 10));
    // Midnight of that date in UTC, in epoch milliseconds.
    long dayStart = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    // Asks for the session's day and the day before it (86,400,000 ms earlier). The assertions
    // expect the session's count at index 1 of the result and the earlier day's at index 0.
    List<VideoStatistic> counts = sessions.getSessionCountPerDay(new long[] { dayStart, dayStart - 86400000L });
    sessions.closeDatabase();
    assertEquals(1, counts.get(1).getNumberOfVideos());
    assertEquals(0, counts.get(0).getNumberOfVideos());
  }
}
