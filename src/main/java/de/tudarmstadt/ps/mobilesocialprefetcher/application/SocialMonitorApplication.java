/*
 * Prepares the app each time its process starts: it records the first-launch time, removes an old
 * tutorial PDF from the prefetching app directory, opens and closes both database connections so
 * their schemas exist, then starts the prefetching service unless it is already running.
 * isMyServiceRunning is public and static, so other code can ask the same question about any
 * service class.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.Configuration;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.PrefetchingService;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Storage;

import java.io.File;
import java.util.Calendar;

public class SocialMonitorApplication extends Application {

  /**
   * Scans the services the ActivityManager reports as running and matches on the fully qualified
   * class name; Integer.MAX_VALUE asks for the whole list rather than a capped number. It returns
   * false when nothing matches, including when the list is empty.
   */
  public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  @Override public void onCreate() {
    super.onCreate();

    // These steps run in Application.onCreate on the main thread, so slow work here delays
    // startup; the databases are prepared before the service is launched.
    setInstallationTimeIfNotSetYet();
    deleteOldPdfOnExternalStorage();
    initDatabases();
    startPrefetchingService();
  }

  private void setInstallationTimeIfNotSetYet() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // A missing key reads back as 0, so only the first launch writes the current epoch
    // milliseconds and later launches keep that value; apply() saves asynchronously.
    if (prefs.getLong(getString(R.string.installation_time), 0 ) == 0) {
      Calendar c = Calendar.getInstance();
      prefs.edit().putLong(getString(R.string.installation_time), c.getTimeInMillis()).apply();
    }
  }

  private void deleteOldPdfOnExternalStorage() {
    File f = new File(Storage.getPrefetchingAppDir(), Configuration.TUTORIAL_PDF_FILENAME);
    if (null != f && f.exists()) {
      f.delete();
    }
  }

  private void initDatabases() {
    // Init FB database
    IDbConnection fbDb = FacebookDbConnection.getInstance(getApplicationContext());
    // Opening calls getWritableDatabase, which creates or upgrades the schema. Closing right away
    // brings the reference count back to zero, so no connection stays open.
    fbDb.openDatabase();
    fbDb.closeDatabase();

    // Init YouTube database
    IDbConnection ytDb = YouTubeDbConnection.getInstance(getApplicationContext());
    ytDb.openDatabase();
    ytDb.closeDatabase();
  }

  private void startPrefetchingService() {
    // The check avoids a second startService call while the service is already up.
    if (!isMyServiceRunning(getApplicationContext(), PrefetchingService.class)) {
      startService(new Intent(this, PrefetchingService.class));
    }
  }
}
