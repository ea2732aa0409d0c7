/*
 * Syncable store of videos queued for prefetching. Callers save a Video row with a priority and
 * update its folder, title and status after a download. They can also look up local copies by URL
 * or video id and list rows as Video objects or as Cursors split by prefetched state. The three
 * refurbish methods deal with rows left in failed, in-progress or error download states.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook;

import android.database.Cursor;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.SyncableDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Video;

import java.util.LinkedList;
import java.util.Map;

public interface IPrefetchedVideosDataSource extends SyncableDataSource {

  public LinkedList<Video> getVideos();

  public void removeVideoRow(String clause, String[] whereArgs);

  public boolean videoExists(String url);

  public boolean deleteVideo(String fileName, String storageDirectory);

  public void deleteTable();

  public Cursor queryAllVideos();

  public Cursor queryAllPrefetchedVideos();

  public Cursor queryAllNotPrefetchedVideos();

  public Video queryPrefetchedVideo(String link);

  public Map<String, String> getLocalVideoCopy(String url);

  public String getPrefetchedVideoUri(String videoId);

  public boolean isVideoStatusSuccessful(String rowId);

  public boolean saveNewVideoRow(final Video video, final int priority);

  public void updatePrefetchedVideo(String rowId, String folderPath, String videoTitle, String status);

  public void refurbishInvalidFailedDownloads();

  public void refurbishInvalidInProgressDownloads();

  public void refurbishInvalidInErrorDownloads();
}
