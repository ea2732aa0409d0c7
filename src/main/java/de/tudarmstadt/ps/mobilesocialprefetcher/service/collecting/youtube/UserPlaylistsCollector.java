/*
 * Syncs the signed-in user's YouTube playlists into two local stores. The fetch step pages through
 * the user's playlists and each playlist's items, and fills the shared fields `playlistsList`,
 * `playlist_ids`, `idToTitleMap` and `playlistItemList`. It then updates the status table with
 * "created" and "deleted" rows by comparing the stored playlist ids with the current ones. After
 * that, `internalFetchData` writes only the items added after the newest stored one. Saving reads
 * the title map and item list that the fetch built, so fetching must run first.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube;

import android.database.Cursor;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.PlaylistListResponse;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.PlaylistsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.PlaylistsStatusDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.UserPlaylistsObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.callbacks.OnInvalidCredentialsListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Hashing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each `internalFetchData` call runs one full sync. The shared fields carry state from the fetch
 * step into the save and status steps.
 */
public class UserPlaylistsCollector extends YouTubeDataCollector {

	private PlaylistsDataSource playlistsDataSource;
	private PlaylistsStatusDataSource playlistsStatusDataSource;
	private List<Playlist> playlistsList;
	/**
	 * Maps a playlist id to {title, creation time in epoch milliseconds as a decimal string}. It
	 * is never cleared, so the first title seen for an id is kept across runs.
	 */
	private Map<String, String[]> idToTitleMap = new HashMap<String, String[]>();
	/**
	 * Cleared at the start of each fetch and then filled with the items of every playlist. The
	 * fetch returns this same list and `internalFetchData` saves it.
	 */
	private List<PlaylistItem> playlistItemList = new ArrayList<PlaylistItem>();
	/**
	 * Built in the same order as `playlistsList`, so index i in both refers to the same playlist.
	 * The fresh-install branch relies on that.
	 */
	private ArrayList<String> playlist_ids = new ArrayList<String>();

	public UserPlaylistsCollector(YouTube youtube, String accessToken, PlaylistsDataSource playlistsDataSource, PlaylistsStatusDataSource playlistsstatusDataSource, OnInvalidCredentialsListener listener) {
		super(youtube, accessToken, listener);
		this.playlistsDataSource = playlistsDataSource;
		this.playlistsStatusDataSource = playlistsstatusDataSource;
	}

	@Override
	public void internalFetchData() throws Exception {

		List<PlaylistItem> pliList = fetchUserPlaylistsList();

		// `pliList` is the `playlistItemList` field itself. It is empty when no playlist has any
		// item, and then no item rows are written, although the status table may already have been
		// updated.
		if(pliList != null && !pliList.isEmpty()) {
		    saveUserPlaylists(playlistItemList.iterator());
		}
	}

    /**
     * Reads the user's playlists and every item of each playlist, page by page, and records title
     * and creation time per playlist id. It updates the status table only after all items are
     * loaded, and only when the playlist response has items.
     */
    private List<PlaylistItem> fetchUserPlaylistsList() throws GoogleJsonResponseException, IOException {

        // Define the API request for retrieving playlists Metadata
        YouTube.Playlists.List playlistRequest = youtube.playlists().list(
                "snippet");
        playlistRequest.setOauthToken(getAccessToken());
        playlistRequest.setMine(true);
        playlistRequest
                .setFields("items(id,snippet/publishedAt,snippet/title,snippet/channelId),nextPageToken,pageInfo");

        // Call the API page by page
        playlistsList = null;
        // A null page token asks for the first page. The loop ends when a response has no
        // next-page token.
        String playlistsToken = null;
        do {
            playlistRequest.setPageToken(playlistsToken);
            Logger.log(UserPlaylistsCollector.class.getName(), LogLevel.INFO,
                    "Executing PlaylistsRequest");
            PlaylistListResponse playlistsListResponse = playlistRequest.execute();
            Logger.log(UserPlaylistsCollector.class.getName(), LogLevel.INFO,
                    "PlaylistsRequest executed");
            // The first page's item list becomes the accumulator, and later pages are appended to
            // it. If the first page has no items, the next non-null page takes its place.
            if (playlistsList == null) {
                playlistsList = playlistsListResponse.getItems();
            } else if (playlistsListResponse.getItems() != null) {
                playlistsList.addAll(playlistsListResponse.getItems());
            }
            playlistsToken = playlistsListResponse.getNextPageToken();
        } while (playlistsToken != null);

        // Resets the per-run lists so that ids and items from an earlier call don't leak into this
        // one.
        playlist_ids.clear();
        playlistItemList.clear();
        // Assign Playlist-Ids
        for (int i = 0; playlistsList != null && i < playlistsList.size(); i++) {
            playlist_ids.add(playlistsList.get(i).getId());
        }

        if (playlistsList != null) {

            int listSize = playlistsList.size();

            for (int i = 0; i < listSize; i++) {
                Playlist playlist = playlistsList.get(i);
                String playlist_id = playlist.getId();

                // Only the first title and creation time stored for an id are kept. Later runs
                // don't overwrite them even if the playlist was renamed.
                if (!idToTitleMap.containsKey(playlist_id)) {
                    String playlist_title = playlist.getSnippet().getTitle();
                    String playlist_createtime = Long.toString(playlist
                            .getSnippet().getPublishedAt().getValue());
                    String[] values = { playlist_title, playlist_createtime };

                    idToTitleMap.put(playlist_id, values);
                }

                // Asks for up to 50 items per page, and the inner loop pages through the rest.
                long playlistItemsLimit = 50;

                // Define the API request for retrieving playlistItems list
                YouTube.PlaylistItems.List playlistItemRequest = youtube
                        .playlistItems().list("snippet,status");

                playlistItemRequest.setPlaylistId(playlist_id);
                playlistItemRequest.setMaxResults(playlistItemsLimit);
                playlistItemRequest.setOauthToken(getAccessToken());
                playlistItemRequest
                        .setFields("items(snippet/playlistId,snippet/channelId,snippet/publishedAt,snippet/resourceId/videoId,status/privacyStatus),nextPageToken,pageInfo");

                // Call the API page by page
                String nextToken = "";
                // `nextToken` starts empty for the first page of each playlist, and the loop stops
                // when the response gives no next-page token.
                do {
                    playlistItemRequest.setPageToken(nextToken);

                    Logger.log(UserPlaylistsCollector.class.getName(),
                            LogLevel.INFO, "Executing playlistItemRequest");
                    PlaylistItemListResponse playlistItemResponse = playlistItemRequest
                            .execute();
                    Logger.log(UserPlaylistsCollector.class.getName(),
                            LogLevel.INFO, "playlistItemRequest Executed");

                    // Get List of Playlist Items
                    playlistItemList.addAll(playlistItemResponse.getItems());

                    // Set next token
                    nextToken = playlistItemResponse.getNextPageToken();

                    Logger.log(UserPlaylistsCollector.class.getName(),
                            LogLevel.INFO, "nextPageToken: " + nextToken);

                } while (nextToken != null);
            }

            // Runs after every playlist's items are loaded and only when the playlist list is
            // non-null. It uses `playlist_ids` and `playlistsList`, which are filled above.
            updatePlaylistsStatusTable();
        }
        // Returns the shared field, not a copy.
        return playlistItemList;
    }

    private void saveUserPlaylists(Iterator<PlaylistItem> playlistItems) {

        ArrayList<UserPlaylistsObject> userPlaylistsList = new ArrayList<UserPlaylistsObject>();

        playlistsDataSource.openDatabase();
        // The newest add time already stored is the cutoff. An item is saved only if its
        // `publishedAt` is strictly later, so an item with the same timestamp is skipped.
        long latest_time_db = playlistsDataSource.getLatestTime();
        playlistsDataSource.closeDatabase();

        while (playlistItems.hasNext()) {
            PlaylistItem playlistItem = playlistItems.next();
            PlaylistItemSnippet snippet = playlistItem.getSnippet();

            long snippet_publishedAt = snippet.getPublishedAt().getValue();

            // Only items added after the latest stored entry
            if (snippet_publishedAt > latest_time_db) {

                UserPlaylistsObject userPlaylistsObj = new UserPlaylistsObject();
                userPlaylistsObj.setDevice_id(playlistsDataSource.getHashedDeviceId());
                userPlaylistsObj.setPlayList_id(snippet.getPlaylistId());
                userPlaylistsObj.setVideo_id(snippet.getResourceId().getVideoId());
                // The channel id is stored as a salted hash rather than in plain form.
                userPlaylistsObj.setChannel_id(Hashing.getSaltedHash(snippet.getChannelId()));
                userPlaylistsObj.setAdd_time(snippet_publishedAt);
                // This lookup always finds the playlist, because the fetch put every fetched
                // playlist id into the map before loading its items.
                String[] playlist_idToTitleMap = idToTitleMap.get(snippet
                        .getPlaylistId());
                userPlaylistsObj.setPlayList_title(playlist_idToTitleMap[0]);
                userPlaylistsObj.setCreate_time(Long
                        .valueOf(playlist_idToTitleMap[1]));
                userPlaylistsObj.setPrivacy_status(playlistItem.getStatus()
                        .getPrivacyStatus());

                // Add Object to List
                userPlaylistsList.add(userPlaylistsObj);
            }
        }

        Logger.log(UserPlaylistsCollector.class.getName(), LogLevel.INFO,
                "Writing to database. List of Size: " + userPlaylistsList.size());

        // Save to Database
        playlistsDataSource.openDatabase();
        // Inserts the list even when it is empty, since the log line above reports its size either
        // way.
        playlistsDataSource.insertEntries(userPlaylistsList);
        playlistsDataSource.closeDatabase();

    }

    private void updatePlaylistsStatusTable() {

        ArrayList<UserPlaylistsObject> userPlaylistsList = new ArrayList<UserPlaylistsObject>();

        playlistsStatusDataSource.openDatabase();
        // Playlist ids that appear at least once in the status table, whatever their latest
        // status.
        ArrayList<String> playlist_status_table = playlistsStatusDataSource.getDistinctPlaylistIDs();
        playlistsStatusDataSource.closeDatabase();

        // The diff branch runs when the table already has ids, or when there are no current
        // playlists (in that case it does nothing). Only an empty table together with current
        // playlists goes to the fresh-install branch. Example: stored {A,B}, current {B,C} gives a
        // diff that writes "A deleted" (if A's latest status is "created") and "C created", and
        // leaves B alone.
        if (!playlist_status_table.isEmpty() || playlist_ids.isEmpty()) {

            playlistsStatusDataSource.openDatabase();

            // for all playlistids in playlist_Status table
            for (int i = 0; i < playlist_status_table.size(); i++) {

                // Check for playlist-id that is already deleted
                if (!playlist_ids.contains(playlist_status_table.get(i))) {

                    // Check last playlist_id-status status
                    Cursor mCursor = playlistsStatusDataSource
                            .getLatestPlaylistStatus(playlist_status_table.get(i));

                    // A missing cursor or an empty result keeps "none", so no "deleted" row is
                    // written for that id.
                    String status = "none";
                    if (mCursor != null && mCursor.moveToFirst()) {
                        status = mCursor.getString(mCursor
                                .getColumnIndex("playliststatus"));
                    }

                    // A "deleted" row is added only when the latest status is "created", so an id
                    // already marked deleted doesn't get a second one.
                    if (status.equalsIgnoreCase("created")) {
                        // The channel id is copied from the stored row as it is and isn't hashed
                        // again.
                        String channel_id = mCursor.getString(mCursor
                                .getColumnIndex("channelid"));

                        UserPlaylistsObject userPlaylistsObj = new UserPlaylistsObject();
                        userPlaylistsObj.setDevice_id(playlistsStatusDataSource.getHashedDeviceId());
                        userPlaylistsObj.setChannel_id(channel_id);
                        userPlaylistsObj
                                .setPlayList_id(playlist_status_table.get(i));
                        userPlaylistsObj.setPlaylist_status("deleted");

                        userPlaylistsList.add(userPlaylistsObj);
                    }

                    if (mCursor != null)
                        mCursor.close();
                }
            }

            // Inserted while the database opened above is still open. The "created" rows below
            // reuse the same open connection.
            if(!userPlaylistsList.isEmpty())
                playlistsStatusDataSource.insertEntries(userPlaylistsList);

            userPlaylistsList.clear();

            // for all playlistids in playlists
            for (int i = 0; i < playlist_ids.size(); i++) {

                // Check new playlist-id that is not yet created
                if (!playlist_status_table.contains(playlist_ids.get(i))) {

                    UserPlaylistsObject userPlaylistsObj = new UserPlaylistsObject();
                    userPlaylistsObj.setDevice_id(playlistsStatusDataSource.getHashedDeviceId());
                    // Every new row takes the channel id of the first playlist. This code is
                    // reached only when `playlist_ids` is non-empty, so `playlistsList` has at
                    // least one element.
                    userPlaylistsObj.setChannel_id(Hashing.getSaltedHash(playlistsList.get(0).getSnippet().getChannelId()));
                    userPlaylistsObj.setPlayList_id(playlist_ids.get(i));
                    userPlaylistsObj.setPlaylist_status("created");

                    userPlaylistsList.add(userPlaylistsObj);
                }
            }

            if(!userPlaylistsList.isEmpty())
                playlistsStatusDataSource.insertEntries(userPlaylistsList);

            userPlaylistsList.clear();
            playlistsStatusDataSource.closeDatabase();
        }

		// Fresh-Install, database is empty
		else {
			// Fresh install: every current playlist gets a "created" row. The index i points to
			// the same playlist in `playlist_ids` and `playlistsList`.
			for (int i = 0; i < playlist_ids.size(); i++) {
				// create new record
				UserPlaylistsObject userPlaylistsObj = new UserPlaylistsObject();
				userPlaylistsObj.setDevice_id(playlistsStatusDataSource.getHashedDeviceId());
				userPlaylistsObj.setChannel_id(Hashing.getSaltedHash(playlistsList
                        .get(i).getSnippet().getChannelId()));
				userPlaylistsObj.setPlayList_id(playlist_ids.get(i));
				userPlaylistsObj.setPlaylist_status("created");

				// Insert into playlist_status table
				userPlaylistsList.add(userPlaylistsObj);
			}
			// Goes through the helper because the status database isn't open in this branch.
			insertEntries(userPlaylistsList);
			userPlaylistsList.clear();
		}
    }

    /**
     * Opens the status database, inserts the rows and closes it again, for callers that don't
     * already have it open.
     */
    private void insertEntries(ArrayList<UserPlaylistsObject> userPlaylistsList) {
        playlistsStatusDataSource.openDatabase();
        playlistsStatusDataSource.insertEntries(userPlaylistsList);
        playlistsStatusDataSource.closeDatabase();
    }
}
