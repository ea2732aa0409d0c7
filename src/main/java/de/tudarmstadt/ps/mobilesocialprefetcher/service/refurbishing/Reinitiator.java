/*
 * Keeps the prefetched videos folder and the database consistent and bounded. reinitTables and
 * purgePrefetchedVideosDir wipe the tables and the files for a fresh start. cleanUpPrefetchingDir
 * trims the folder in two passes over the same oldest-first list. The first pass drops everything
 * past the day limit, and the second drops more while the size or free-space limit is still
 * broken. Video times come from the data source, so the database must be reachable for the cleanup
 * to order files correctly.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.refurbishing;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PrefetchedVideosDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.Configuration;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resets the prefetching state (database tables and the folder of prefetched videos) and keeps that
 * folder within the day, size and free space limits of the {@link Configuration}.
 */
public class Reinitiator {

	/**
	 * 86,400,000 milliseconds, multiplied by the day limit to get the age cut-off.
	 */
	private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;
	/**
	 * Bytes per megabyte, used to compare the folder size in bytes with the limit in MB.
	 */
	private static final long MB = 1024L * 1024L;

	private PrefetchedVideosDataSource dataSource;
	/** The folder the prefetched videos are stored in, as "<row id>.mp4" files. */
	private String prefetchedVideosDir;

	public Reinitiator(PrefetchedVideosDataSource dataSource, String prefetchedVideosDir) {
		this.dataSource = dataSource;
		this.prefetchedVideosDir = prefetchedVideosDir;
	}

	/**
	 * Drops and recreates every table of the given connection.
	 */
	public static void reinitTables(IDbConnection dbConnection) {
		dbConnection.reinitDB();
		Logger.log(Reinitiator.class.getName(), LogLevel.INFO, "Tables reinitiated.");
	}

	/**
	 * Deletes every file in the prefetched videos folder. The folder itself stays.
	 */
	public void purgePrefetchedVideosDir() {
		// listFiles returns null when the folder does not exist or is not a directory, and then
		// there is nothing to purge.
		File[] files = new File(prefetchedVideosDir).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Subfolders are left alone. A failed delete is only logged, and the loop goes on with
			// the next file.
			if (file.isFile() && !file.delete()) {
				Logger.log(Reinitiator.class.getName(), LogLevel.WARNING, "Could not delete " + file.getPath());
			}
		}
		Logger.log(Reinitiator.class.getName(), LogLevel.INFO, "Prefetched videos directory purged: " + prefetchedVideosDir);
	}

	/**
	 * Deletes the videos older than {@link Configuration#PREFETCHING_DIR_DAY_LIMIT} days, then the
	 * oldest videos while the folder is larger than {@link Configuration#PREFETCHING_DIR_SIZE_LIMIT_MB}
	 * or the storage has less than {@link Configuration#FREE_DISK_SPACE_LIMIT_IN_MB} free. The rows
	 * of deleted videos are marked PREFETCHED_AND_DELETED.
	 */
	public void cleanUpPrefetchingDir() {
		File dir = new File(prefetchedVideosDir);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}

		// The database stays open for the whole cleanup because getLastModified and deleteVideo
		// both use it. finally closes it even when a step throws.
		dataSource.openDatabase();
		try {
			// Each file's time is read once up front, so the comparator never queries the database
			// and sees stable values during the sort.
			final Map<File, Long> lastModified = new HashMap<File, Long>();
			List<File> videos = new ArrayList<File>();
			for (File file : files) {
				if (file.isFile()) {
					lastModified.put(file, getLastModified(file));
					videos.add(file);
				}
			}
			// oldest first
			Collections.sort(videos, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return lastModified.get(a).compareTo(lastModified.get(b));
				}
			});

			// For example, with a day limit of 3, oldestAllowed is now minus 259,200,000 ms. A
			// video last modified four days ago falls below it and is deleted. The loop stops at
			// the first video young enough, since the list is sorted.
			long oldestAllowed = System.currentTimeMillis() - Configuration.PREFETCHING_DIR_DAY_LIMIT * DAY_IN_MILLIS;
			while (!videos.isEmpty() && lastModified.get(videos.get(0)) < oldestAllowed) {
				deleteVideo(videos.remove(0));
			}

			// The folder size and free space are measured again after every deletion. The oldest
			// remaining video goes until both limits hold or the list is empty.
			while (!videos.isEmpty()
					&& (Storage.dirSize(dir) > Configuration.PREFETCHING_DIR_SIZE_LIMIT_MB * MB
					|| Storage.getAvailableSpaceOfSdInMb() < Configuration.FREE_DISK_SPACE_LIMIT_IN_MB)) {
				deleteVideo(videos.remove(0));
			}
		} finally {
			dataSource.closeDatabase();
		}
	}

	/**
	 * The time of a video file as the data source reads it for the file's row; a file without a
	 * row uses its own time.
	 */
	private long getLastModified(File video) {
		long time = 0;
		String rowId = getRowId(video);
		if (rowId != null) {
			time = dataSource.getPrefetchedVideoFileLastModifiedTime(rowId);
		}
		// A time of 0 from the data source is treated as "no stored time", and the file's own
		// modification time is used instead.
		return time != 0 ? time : video.lastModified();
	}

	/**
	 * @return the row id of a "<row id>.mp4" file, else null
	 */
	private String getRowId(File video) {
		String name = video.getName();
		// For example, "42.mp4" gives "42", while "clip.mp4" or "42.MP4" give null, since the
		// match is exact and case-sensitive.
		return name.matches("\\d+\\.mp4") ? name.substring(0, name.length() - ".mp4".length()) : null;
	}

	private void deleteVideo(File video) {
		// The data source marks the row PREFETCHED_AND_DELETED, which removes the file as well.
		if (!dataSource.deleteVideo(video.getName(), prefetchedVideosDir)) {
			video.delete();
		}
		Logger.log(Reinitiator.class.getName(), LogLevel.INFO, "Deleted prefetched video " + video.getName());
	}
}
