/*
 * Android service that hosts the background prefetching work in a PrefetchingServiceCpuCycle. On
 * creation it opens the PREFETCHER and MONITOR database connections, builds the core with a
 * SessionRetriever, and sets the two database URLs (from system properties, with defaults) and the
 * prefetched-videos directory. Only after that does it start the core with a one-minute delay. It
 * asks to be restarted if killed, gives bound clients a binder that returns the service itself,
 * and stops the core on destruction.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.DbConnectionFactory;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Storage;

public class PrefetchingService extends Service {
	/**
	 * 60000 milliseconds, one minute, passed to the core's onCreate.
	 */
	private static final int SERVICE_DELAY = 60000;
	private final IBinder mBinder = new MyBinder();

	private PrefetchingServiceCpuCycle serviceCore;
	/**
	 * Guards against building a second core for the same instance; it is set before any setup work
	 * begins.
	 */
	private boolean isRunning = false;

	public class MyBinder extends Binder {
		public PrefetchingService getService() {
			return PrefetchingService.this;
		}
	}

	@Override
	public void onCreate() {
		if(isRunning) {
			Logger.log(PrefetchingService.class.getName(), LogLevel.INFO, "service already running");
		} else {
			isRunning = true;

			DbConnectionFactory factory = new DbConnectionFactory();
			IDbConnection fbDbHelper = factory.create(DbConnectionFactory.PREFETCHER, getApplicationContext());
			IDbConnection ytDbHelper = factory.create(DbConnectionFactory.MONITOR, getApplicationContext());
			
			serviceCore = new PrefetchingServiceCpuCycle(getApplicationContext(), new SessionRetriever(), fbDbHelper, ytDbHelper);
			
			// The URLs and the storage directory are set before serviceCore.onCreate is called.
			serviceCore.setFacebookDbUrl(System.getProperty("msp.service.facebook.db.url", "https://203.0.113.11/db-script/index.php"));
			serviceCore.setYoutubeDbUrl(System.getProperty("msp.service.youtube.db.url", "https://db.example/ytmonitor/script/index.php"));
			serviceCore.setPrefetchedVideosStorage(Storage.getPrefetchedVideosDir());
			serviceCore.onCreate(SERVICE_DELAY);
			
			super.onCreate();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks Android to recreate the service after it is killed; the intent and the
		// start id are not used.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// serviceCore is assigned only in the first-run branch of onCreate.
		serviceCore.onDestroy();

		super.onDestroy();
	}
}
