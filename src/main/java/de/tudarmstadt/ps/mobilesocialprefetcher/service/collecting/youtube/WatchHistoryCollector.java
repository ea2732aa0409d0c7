/*
 * Reads the authorised user's watch history playlist and stores the entries newer than the last
 * stored one. internalFetchData runs fetchWatchHistoryList, which asks the channels endpoint for
 * the user's own channel to find the watch history playlist id, then pages through that playlist
 * 50 items at a time. A non-empty result goes to saveWatchHistoryList, which filters by the stored
 * latest time and inserts the rest through watchHistoryDataSource, opening and closing it around
 * each access.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.WatchHistoryDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.WatchHistoryObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.callbacks.OnInvalidCredentialsListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Hashing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WatchHistoryCollector extends YouTubeDataCollector {

    private WatchHistoryDataSource watchHistoryDataSource;

    public WatchHistoryCollector(YouTube youTube, String accessToken,
                                 WatchHistoryDataSource watchHistoryDataSource,
                                 OnInvalidCredentialsListener invalidCredentialsListener) {
        super(youTube, accessToken, invalidCredentialsListener);
        this.watchHistoryDataSource = watchHistoryDataSource;
    }

    /**
     * Keeps only items published strictly after the stored latest time; for latestTime 1000 an
     * item at 1000 is skipped and one at 1001 kept.
     */
    private void saveWatchHistoryList(Iterator<PlaylistItem> iterator) {
        ArrayList<WatchHistoryObject> entries = new ArrayList<>();
        watchHistoryDataSource.openDatabase();
        long latestTime = watchHistoryDataSource.getLatestTime();
        watchHistoryDataSource.closeDatabase();
        while (iterator.hasNext()) {
            PlaylistItem playlistItem = iterator.next();
            long publishedAt = playlistItem.getSnippet().getPublishedAt().getValue();

            if (publishedAt > latestTime) {
                WatchHistoryObject watchHistoryObject = new WatchHistoryObject();
                watchHistoryObject.setDevice_id(watchHistoryDataSource.getHashedDeviceId());
                // The channel id is stored as a salted hash, while the channel title and video id
                // are stored plain.
                watchHistoryObject.setChannel_id(Hashing.getSaltedHash(playlistItem.getSnippet().getChannelId()));
                watchHistoryObject.setVideo_id(playlistItem.getSnippet().getResourceId().getVideoId());
                watchHistoryObject.setChannel_title(playlistItem.getSnippet().getChannelTitle());
                // The item's publish time is stored as the viewing time and is also the value the
                // next run's filter compares against.
                watchHistoryObject.setViewed_on(publishedAt);
                entries.add(watchHistoryObject);
            }
        }
        // The insert runs even when no item passed the filter, in which case the list is empty.
        Logger.log(WatchHistoryCollector.class.getName(), LogLevel.INFO, "Writing to database. List of Size: " + entries.size());
        watchHistoryDataSource.openDatabase();
        watchHistoryDataSource.insertEntries(entries);
        watchHistoryDataSource.closeDatabase();
    }

    private List<PlaylistItem> fetchWatchHistoryList() throws GoogleJsonResponseException, IOException {
        String nextToken;
        List<PlaylistItem> playlistItems;

        // Only contentDetails is requested, since it carries the related playlist ids.
        YouTube.Channels.List channelRequest = youtube.channels().list("contentDetails");
        channelRequest.setOauthToken(getAccessToken());
        channelRequest.setMine(true);
        channelRequest.setFields("items/contentDetails,nextPageToken,pageInfo");

        Logger.log(WatchHistoryCollector.class.getName(), LogLevel.INFO, "Executing channelRequest");
        ChannelListResponse channelResult = channelRequest.execute();
        Logger.log(WatchHistoryCollector.class.getName(), LogLevel.INFO, "channelRequest executed");

        List<Channel> channelsList = channelResult.getItems();

        // Only the first returned channel is used; a response whose items are null makes the
        // method return null.
        if (channelsList != null) {
            String watchHistoryPlaylistID = channelsList.get(0).getContentDetails().getRelatedPlaylists().getWatchHistory();

            playlistItems = new ArrayList<>();

            long maxResults = 50;
            YouTube.PlaylistItems.List playlistItemRequest = youtube.playlistItems().list("id,snippet");
            playlistItemRequest.setPlaylistId(watchHistoryPlaylistID);
            playlistItemRequest.setMaxResults(maxResults);
            playlistItemRequest.setOauthToken(getAccessToken());
            playlistItemRequest.setFields("items(snippet/channelTitle,snippet/channelId,snippet/publishedAt,snippet/title,snippet/resourceId/videoId)," +
                    "nextPageToken,pageInfo");

            // An empty token requests the first page; the loop ends on the first response without
            // a nextPageToken.
            nextToken = "";

            // Loop through the results if the number of results fetched are greater than 50
            do {
                playlistItemRequest.setPageToken(nextToken);
                Logger.log(WatchHistoryCollector.class.getName(), LogLevel.INFO, "Executing playlistItemRequest");
                PlaylistItemListResponse playlistItemResult = playlistItemRequest.execute();
                Logger.log(WatchHistoryCollector.class.getName(), LogLevel.INFO, "playlistItemRequest Executed");
                playlistItems.addAll(playlistItemResult.getItems());
                nextToken = playlistItemResult.getNextPageToken();
                Logger.log(WatchHistoryCollector.class.getName(), LogLevel.INFO, "nextPageToken: " + nextToken);
            } while (nextToken != null);
        } else {
            // null tells internalFetchData there is nothing to save.
            playlistItems = null;
        }
        return playlistItems;
    }

    @Override
    public void internalFetchData() throws Exception {
        List<PlaylistItem> playlistItemList = fetchWatchHistoryList();

        // Nothing is written when no playlist was found or it has no items.
        if (playlistItemList != null && !playlistItemList.isEmpty()) {
            saveWatchHistoryList(playlistItemList.iterator());
        }
    }
}
