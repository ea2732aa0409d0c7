/*
 * Tests Reinitiator.cleanUpPrefetchingDir against a real folder and database under Robolectric.
 * Each test records SUCCESSFUL video rows with matching .mp4 files of set length and modification
 * time, sets the free space Robolectric reports for external storage, runs the cleanup, then
 * checks which files remain and what status each row now has. setUp resets the connection
 * singleton first so the data source is bound to the current test's application. It also reports
 * 4000 MB free, which the first two tests keep, so their deletions come from age or folder size
 * alone.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.refurbishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PrefetchedVideosDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Video;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Storage;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The rules cleanUpPrefetchingDir keeps the prefetch folder in. */
@RunWith(RobolectricTestRunner.class)
public class ReinitiatorTest {

	/**
	 * Milliseconds in one day, used to backdate file modification times.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Bytes in one megabyte, used both for file lengths and for converting free space into blocks.
	 */
	private static final long MB = 1024L * 1024;

	private PrefetchedVideosDataSource ds;
	private File dir;
	private Reinitiator reinitiator;

	@Before
	public void setUp() throws Exception {
		// Must run before getInstance on the next line, or the data source would get a connection
		// created for an earlier test's application.
		resetDbConnection();
		ds = new PrefetchedVideosDataSource(FacebookDbConnection.getInstance(RuntimeEnvironment.getApplication()));
		dir = new File(Storage.getPrefetchedVideosDir());
		dir.mkdirs();
		// The reinitiator shares this data source and folder, so the files it deletes and the rows
		// it updates are the ones video() creates.
		reinitiator = new Reinitiator(ds, dir.getPath());
		freeSpaceInMb(4000);
	}

	/** FacebookDbConnection is a process-wide singleton; each test gets its own application. */
	public static void resetDbConnection() throws Exception {
		Field instance = FacebookDbConnection.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static void freeSpaceInMb(int mb) {
		// Converts megabytes into ShadowStatFs blocks by dividing the byte count by BLOCK_SIZE.
		int blocks = (int) (mb * MB / ShadowStatFs.BLOCK_SIZE);
		// Total is twice the free count, and free and available are equal. The stats are
		// registered for the external storage directory path, and they stay fixed while files are
		// deleted.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
	}

	/** A successfully prefetched video: its row and its (sparse) file of the given age and size. */
	private File video(String link, long ageInDays, long sizeInMb) throws Exception {
		ds.openDatabase();
		// saveNewVideoRow's result is not used here, so the loop below finds the generated id by
		// link. The id stays 0 if no row matches, and with duplicate links the last match wins.
		ds.saveNewVideoRow(new Video(link, null, null, 1), 1);
		int id = 0;
		for (Video v : ds.getVideos()) {
			if (v.getLink().equals(link)) {
				id = v.getId();
			}
		}
		// Marks the row SUCCESSFUL with this folder as its location; the status assertions compare
		// against this value.
		ds.updatePrefetchedVideo(String.valueOf(id), dir.getPath(), link, "SUCCESSFUL");
		ds.closeDatabase();
		// The file is named after the row id, which lets the cleanup's status change be checked
		// per link.
		File file = new File(dir, id + ".mp4");
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// setLength gives the file its full reported length without writing any bytes, so 1200 MB
		// costs no real disk.
		raf.setLength(sizeInMb * MB);
		raf.close();
		// Backdates the file by ageInDays. For example, 15 days means now minus 15 × 86,400,000
		// ms.
		file.setLastModified(System.currentTimeMillis() - ageInDays * DAY);
		return file;
	}

	private String status(String link) {
		ds.openDatabase();
		String status = null;
		for (Video v : ds.getVideos()) {
			if (v.getLink().equals(link)) {
				status = v.getStatus();
			}
		}
		ds.closeDatabase();
		return status;
	}

	@Test
	public void videosOlderThanTheDayLimitAreDeleted() throws Exception {
		// The ages 15 and 13 sit on either side of the day limit; each file is only 1 MB, so the
		// size limit plays no part.
		File old = video("http://v/old", 15, 1);
		File recent = video("http://v/recent", 13, 1);

		reinitiator.cleanUpPrefetchingDir();

		assertFalse(old.exists());
		assertEquals("PREFETCHED_AND_DELETED", status("http://v/old"));
		assertTrue(recent.exists());
		assertEquals("SUCCESSFUL", status("http://v/recent"));
	}

	@Test
	public void oldestVideosGoWhileTheFolderIsOverTheSizeLimit() throws Exception {
		// Ages 5, 3 and 1 days fix the deletion order, oldest first.
		File oldest = video("http://v/1", 5, 1200);
		File older = video("http://v/2", 3, 700);
		File newest = video("http://v/3", 1, 200);

		reinitiator.cleanUpPrefetchingDir();

		// 2100 MB > 2000 MB: removing the oldest is enough
		assertFalse(oldest.exists());
		assertTrue(older.exists());
		assertTrue(newest.exists());
	}

	@Test
	public void videosGoWhileFreeSpaceIsBelowTheLimit() throws Exception {
		File a = video("http://v/a", 2, 1);
		File b = video("http://v/b", 1, 1);
		// Free space drops to 50 MB after the files exist. The registered stats never rise as
		// files go, so cleanup keeps deleting until the folder is empty.
		freeSpaceInMb(50);

		reinitiator.cleanUpPrefetchingDir();

		assertFalse(a.exists());
		assertFalse(b.exists());
		assertEquals("PREFETCHED_AND_DELETED", status("http://v/b"));
	}
}
