/*
 * Builds the app's folder paths under external storage and manages them: createAllDirectories
 * makes the trace log and prefetched video folders if they are missing, dirSize adds up file sizes
 * below a folder, and getAvailableSpaceOfSdInMb reports free space on external storage. Each path
 * is rebuilt from the external storage root on every call.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.util;

import android.os.Environment;
import android.os.StatFs;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

import java.io.File;

public class Storage {

	private static String getRootStoragePath() {
		return Environment.getExternalStorageDirectory().toString();
	}

	public static String getPrefetchingAppDir() {
		return getRootStoragePath() + "/Social Prefetcher";
	}

	public static String getPrefetchedVideosDir() {
		return getPrefetchingAppDir() + "/PrefetchedVideos";
	}

	public static String getTraceLogsDir() {
		return getPrefetchingAppDir() + "/TraceLogs";
	}

	private static boolean checkAndCreateTraceLogsDir() {
		boolean success = true;
		File folder = new File(getTraceLogsDir());
		// An existing folder leaves success true; the mkdirs result only matters when the folder
		// has to be created.
		if (!folder.exists()) {
			Logger.log(Storage.class.getName(), LogLevel.INFO, "Prefetching TraceLogs Directory does not exist!");
			success = folder.mkdirs();
		}
		return success;
	}

	private static boolean checkAndCreatePrefetchedVideosDir() {
		boolean success = true;
		File folder = new File(getPrefetchedVideosDir());
		if (!folder.exists()) {
			Logger.log(Storage.class.getName(), LogLevel.INFO, "Prefetching Target Directory does not exist!");
			success = folder.mkdirs();
		}
		return success;
	}

	public static boolean createAllDirectories() {
		boolean success = true;

		// The || short-circuits, so if the trace logs folder fails, creating the video folder is
		// not attempted.
		if (!checkAndCreateTraceLogsDir()
				|| !checkAndCreatePrefetchedVideosDir()) {
			success = false;
			Logger.log(Storage.class.getName(), LogLevel.INFO, "Prefetching Directories could not be created!");
		} else {
			Logger.log(Storage.class.getName(), LogLevel.INFO, "Prefetching Directories created successfully!");
		}

		return success;
	}

	public static long dirSize(File dir) {

		// A missing path counts as 0 bytes.
		if (dir.exists()) {
			long result = 0;
			File[] fileList = dir.listFiles();
			// listFiles() is null for plain files and unreadable directories
			if (fileList == null) {
				return result;
			}
			for (int i = 0; i < fileList.length; i++) {
				// Recursive call if it's a directory
				if (fileList[i].isDirectory()) {
					// Subfolders are summed recursively, so the total covers every readable file
					// at any depth.
					result += dirSize(fileList[i]);
				} else {
					// Sum the file size in bytes
					result += fileList[i].length();
				}
			}
			return result; // return the file size
		} else {
			return 0;
		}
	}

	/**
	 * 
	 * @return the available space on the SD card in MBytes.
	 */
	public static long getAvailableSpaceOfSdInMb() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		// Both factors are cast to long before multiplying so that large cards do not overflow
		// int.
		long bytesAvailable = (long) stat.getBlockSize()
				* (long) stat.getAvailableBlocks();
		// Integer division truncates: 4096-byte blocks times 1000 free blocks is 4,096,000 bytes,
		// which gives 3 MB, not 3.9.
		long megAvailable = bytesAvailable / 1024 / 1024;
		return megAvailable;
	}

}
