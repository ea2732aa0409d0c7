/*
 * Collects the authenticated user's YouTube watch-later playlist and records changes to it in a
 * local store. fetchWatchLaterList looks up the user's channel, takes its watch-later playlist ID
 * and pages through the playlist items. writeWatchLaterList then inserts items published after the
 * newest stored time with status "entered", and inserts a "left" row for each stored video that is
 * gone from the playlist and whose latest status is "entered". Every database read or write is
 * wrapped in its own openDatabase/closeDatabase pair.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.WatchLaterDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.WatchLaterObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.callbacks.OnInvalidCredentialsListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Hashing;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WatchLaterCollector extends YouTubeDataCollector {

	/**
	 * Store for watch-later entries; it is opened and closed around each single read or write
	 * rather than held open.
	 */
	private WatchLaterDataSource watchLaterDataSource;

	public WatchLaterCollector(YouTube youTube, String accessToken, WatchLaterDataSource watchLaterDataSource,
			OnInvalidCredentialsListener listener) {
		super(youTube, accessToken, listener);
		this.watchLaterDataSource = watchLaterDataSource;
	}

	@Override
	public void internalFetchData() throws Exception {
		List<PlaylistItem> playlistItemList = fetchWatchLaterList();

		if (playlistItemList != null)
			writeWatchLaterList(playlistItemList);
	}

	/**
	 * Makes one channels request to find the playlist ID, then one playlistItems request per page
	 * of up to 50 items, reusing the same request object and only changing its page token.
	 */
	private List<PlaylistItem> fetchWatchLaterList() throws GoogleJsonResponseException, IOException {
		// Retrieve the contentDetails part of the channel resource for the
		// authenticated user's channel.
		YouTube.Channels.List channelRequest = youtube.channels().list("contentDetails");
		// The token is read from the parent on each call, so a token replaced after a 401 in
		// fetchData is used by the retried fetch.
		channelRequest.setOauthToken(getAccessToken());
		channelRequest.setMine(true);
		channelRequest.setFields("items/contentDetails,nextPageToken,pageInfo");
		Logger.log(WatchLaterCollector.class.getName(),LogLevel.INFO, "Executing channelRequest");
		ChannelListResponse channelResult = channelRequest.execute();
		Logger.log(WatchLaterCollector.class.getName(),LogLevel.INFO, "channelRequest executed");

		List<PlaylistItem> playlistItems = null;
		List<Channel> channelsList = channelResult.getItems();

		if (channelsList != null) {
			// From the API response, extract the playlist ID that identifies
			// the list
			// of "watch later" videos.
			String watchLaterPlaylistID = channelsList.get(0).getContentDetails().getRelatedPlaylists().getWatchLater();

			// Retrieve playlist of videos in the specified playlist.
			playlistItems = new ArrayList<PlaylistItem>();
			String nextToken = "";

			long maxResults = 50;
			YouTube.PlaylistItems.List playlistItemRequest = youtube.playlistItems().list("id,snippet");
			playlistItemRequest.setPlaylistId(watchLaterPlaylistID);
			playlistItemRequest.setMaxResults(maxResults);
			playlistItemRequest.setOauthToken(getAccessToken());
			playlistItemRequest.setFields("items(snippet/channelTitle,snippet/channelId,snippet/publishedAt,snippet/title,snippet/resourceId/videoId),nextPageToken,pageInfo");

			do {
				playlistItemRequest.setPageToken(nextToken);
				Logger.log(WatchLaterCollector.class.getName(),LogLevel.INFO, "Executing playlistItemRequest");
				PlaylistItemListResponse playlistItemResult = playlistItemRequest.execute();
				Logger.log(WatchLaterCollector.class.getName(),LogLevel.INFO, "playlistItemRequest Executed");
				playlistItems.addAll(playlistItemResult.getItems());
				// An empty token asks for the first page and a null token ends the loop; for
				// example 120 items take three requests returning 50, 50 and 20.
				nextToken = playlistItemResult.getNextPageToken();
				Logger.log(WatchLaterCollector.class.getName(),LogLevel.INFO, "nextPageToken: " + nextToken);
			} while (nextToken != null);

		}

		// Null when no channels were returned, otherwise every fetched item, possibly none.
		return playlistItems;
	}

	/**
	 * Builds two views of the fetched items: new_list holds all of them for the membership check
	 * below, while wlo holds only those newer than the stored latest time, which become "entered"
	 * rows.
	 */
	private void writeWatchLaterList(List<PlaylistItem> plil) {
		ArrayList<WatchLaterObject> wlo = new ArrayList<WatchLaterObject>();
		watchLaterDataSource.openDatabase();
		// Stored entries are read before any insert, so the "left" check compares against the
		// state from before this run.
		ArrayList<WatchLaterObject> wl_list = watchLaterDataSource.getWatchLaterList();
		watchLaterDataSource.closeDatabase();
		ArrayList<WatchLaterObject> new_list = new ArrayList<WatchLaterObject>();
		ArrayList<WatchLaterObject> temp_list = new ArrayList<WatchLaterObject>();

		Iterator<PlaylistItem> iterator = plil.iterator();
		for(Iterator<PlaylistItem> iter = plil.iterator(); iter.hasNext(); ) {
			PlaylistItem pli = iter.next();
			WatchLaterObject obj = new WatchLaterObject();
			obj.setDevice_id(watchLaterDataSource.getHashedDeviceId());
			// The playlist-id field holds a salted hash of the item's channel ID, not the raw ID.
			obj.setPlayList_id(Hashing.getSaltedHash(pli.getSnippet().getChannelId()));
			obj.setVideo_id(pli.getSnippet().getResourceId().getVideoId());
			obj.setChannel_title(pli.getSnippet().getChannelTitle());
			// checked_on takes the snippet's publishedAt value here; "left" rows take the current
			// time instead.
			obj.setChecked_on(pli.getSnippet().getPublishedAt().getValue());
			new_list.add(obj);
		}

		watchLaterDataSource.openDatabase();
		long latestTime = watchLaterDataSource.getLatestTime();
		watchLaterDataSource.closeDatabase();

		while (iterator.hasNext()) {
			PlaylistItem playlistItem = iterator.next();
			// Strict comparison: with latestTime 1000, an item published at 1200 is added, while
			// items at 1000 or 900 are skipped.
			if (playlistItem.getSnippet().getPublishedAt().getValue() > latestTime) {
				WatchLaterObject obj = new WatchLaterObject();
				obj.setDevice_id(watchLaterDataSource.getHashedDeviceId());
				obj.setPlayList_id(Hashing.getSaltedHash(playlistItem.getSnippet().getChannelId()));
				obj.setVideo_id(playlistItem.getSnippet().getResourceId().getVideoId());
				obj.setChannel_title(playlistItem.getSnippet().getChannelTitle());
				obj.setChecked_on(playlistItem.getSnippet().getPublishedAt().getValue());
				obj.setVideo_status("entered");
				wlo.add(obj);
			}
		}
		Logger.log(WatchLaterCollector.class.getName(),LogLevel.INFO, "Writing to database. List of Size: "+wlo.size());
		saveWatchLaterEntries(wlo);
        //if old entries are not in new entries, post video left event
		for(int i=0;i<wl_list.size();i++){
			boolean containsVideoId = false;
			for(int j=0;j<new_list.size();j++){
				String videoIdFromOldList = wl_list.get(i).getVideo_id();
				String videoIdFromNewList = new_list.get(j).getVideo_id();
				// Matching is by video ID alone; for example stored A and B with fetched B leaves
				// only A as a candidate for a "left" row.
				if(videoIdFromOldList.equals (videoIdFromNewList)) {
					containsVideoId = true;
					break;
				}
			}
			if(containsVideoId==false){
				String videoId = wl_list.get(i).getVideo_id();
				String video_status = getLatestVideoStatus(videoId);
				// Only a video whose newest stored status is "entered" gets a "left" row, so a
				// video already marked left is not recorded again on later runs.
				if(video_status.equalsIgnoreCase("entered")){
					WatchLaterObject obj = new WatchLaterObject();
					obj.setDevice_id(watchLaterDataSource.getHashedDeviceId());
					obj.setPlayList_id(wl_list.get(i).getPlayList_id());
					obj.setVideo_id(wl_list.get(i).getVideo_id());
					obj.setChannel_title(wl_list.get(i).getChannel_title());
					obj.setChecked_on(Time.currentTime());
					obj.setVideo_status("left");
					temp_list.add(obj);
				}
			}
		}
		saveWatchLaterEntries(temp_list);
	}

	/**
	 * Opens the store just for this lookup; called once per stored video missing from the
	 * playlist.
	 */
	private String getLatestVideoStatus(String videoId) {
		watchLaterDataSource.openDatabase();
		String video_status = watchLaterDataSource.getLatestWLVideoStatus(videoId);
		watchLaterDataSource.closeDatabase();
		return video_status;
	}
	/**
	 * Inserts the batch in one open/close cycle; may be called with an empty list when nothing
	 * changed.
	 */
	private void saveWatchLaterEntries(ArrayList<WatchLaterObject> entries) {
		watchLaterDataSource.openDatabase();
		watchLaterDataSource.insertEntries(entries);
		watchLaterDataSource.closeDatabase();
	
	}
}
