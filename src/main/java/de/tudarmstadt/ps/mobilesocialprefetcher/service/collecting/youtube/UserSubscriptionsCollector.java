/*
 * Collects the authorised user's subscribed channels and each channel's playlist items, and writes
 * them to two local tables. internalFetchData runs fetchSubscriptionsList, which pages through all
 * subscriptions, then for each channel pages its playlist, converts items newer than that
 * channel's stored latest time, adds like, comment and view counts in batches of 50, and inserts
 * them through subscriptionsDataSource. Afterwards updateSubscriptionsStatusTable compares the
 * current channel ids in sublist with the stored ones and appends subscribed or unsubscribed rows.
 * Each database access opens and closes its source around a single call.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoStatistics;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.SubscriptionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.SubscriptionsStatusDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.UserSubscriptionsObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.callbacks.OnInvalidCredentialsListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Hashing;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.StringJoinerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Uses the youtube client and getAccessToken inherited from YouTubeDataCollector; idToTitleMap
 * lives on the instance, so it keeps its entries across repeated fetches by the same collector.
 */
public class UserSubscriptionsCollector extends YouTubeDataCollector {

    /**
     * Replaced by a new list for every subscribed channel, so after the loop it holds only the
     * last channel's items, and that is what fetchSubscriptionsList returns.
     */
    private List<PlaylistItem> playlistItemList;
    /**
     * All subscription pages joined into one list; updateSubscriptionsStatusTable also reads it,
     * by index alongside sublist and for the snippet channel id of its first entry.
     */
    private List<Subscription> subscriptionList;
    private SubscriptionsDataSource subscriptionsDataSource;
    private SubscriptionsStatusDataSource subscriptionsStatusDataSource;
    /**
     * Maps a subscribed channel id to {title, subscribe time in milliseconds as a string, channel
     * id}; convertToSubscriptionsObject reads the three slots by these positions.
     */
    private Map<String, String[]> idToTitleMap = new HashMap<>();
    /**
     * Channel ids of the current subscriptions, refilled on each call;
     * updateSubscriptionsStatusTable compares it with the stored ids.
     */
    private ArrayList<String> sublist = new ArrayList<>();


    public UserSubscriptionsCollector(YouTube youTube, String accessToken,
                                      SubscriptionsDataSource subscriptionsDataSource,
                                      SubscriptionsStatusDataSource subscriptionsStatusDataSource,
                                      OnInvalidCredentialsListener invalidCredentialsListener) {
        super(youTube, accessToken, invalidCredentialsListener);
        this.subscriptionsDataSource = subscriptionsDataSource;
        this.subscriptionsStatusDataSource = subscriptionsStatusDataSource;
    }

    /**
     * Inserts the whole list in one call between opening and closing the subscriptions database.
     */
    private void writeUserSubscriptionsList(List<UserSubscriptionsObject> list) {
        Logger.log(UserSubscriptionsCollector.class.getName(), LogLevel.INFO, "Writing to database. List of Size: " + list.size());
        subscriptionsDataSource.openDatabase();
        subscriptionsDataSource.insertEntries(list);
        subscriptionsDataSource.closeDatabase();
    }

    private List<PlaylistItem> fetchSubscriptionsList() throws GoogleJsonResponseException, IOException {

        // Only the snippet part is requested, and setFields below trims the response to the listed
        // fields plus the paging data.
        YouTube.Subscriptions.List subscriptionRequest = youtube.subscriptions().list("snippet");
        subscriptionRequest.setOauthToken(getAccessToken());
        subscriptionRequest.setMine(true);
        // Every page of subscriptions is requested, following nextPageToken.
        subscriptionRequest.setFields("items(snippet/publishedAt,snippet/title,snippet/channelId," +
                "snippet/resourceId/channelId),nextPageToken,pageInfo");

        // Reset so the first page's item list becomes the accumulator and later pages are appended
        // to it; a page whose items are null leaves it null until a page with items arrives.
        subscriptionList = null;
        // A null token asks for the first page; the loop ends on the first response without a
        // nextPageToken.
        String subscriptionsToken = null;
        do {
            subscriptionRequest.setPageToken(subscriptionsToken);
            Logger.log(UserSubscriptionsCollector.class.getName(), LogLevel.INFO, "Executing SubscriptionsRequest");
            SubscriptionListResponse subscriptionResult = subscriptionRequest.execute();
            Logger.log(UserSubscriptionsCollector.class.getName(), LogLevel.INFO, "SubscriptionsRequest executed");

            if (subscriptionList == null) {
                subscriptionList = subscriptionResult.getItems();
            } else if (subscriptionResult.getItems() != null) {
                subscriptionList.addAll(subscriptionResult.getItems());
            }
            subscriptionsToken = subscriptionResult.getNextPageToken();
        } while (subscriptionsToken != null);

        // Rebuilt from scratch on every call so it holds only the subscriptions that exist now, in
        // the same order as subscriptionList.
        sublist.clear();
        if (subscriptionList != null) {
            for (int i = 0; i < subscriptionList.size(); i++) {
                sublist.add(subscriptionList.get(i).getSnippet().getResourceId().getChannelId());
            }
        }


        if (subscriptionList != null) {

            for (int i = 0; i < subscriptionList.size(); i++) {
                String channelId = subscriptionList.get(i).getSnippet().getResourceId().getChannelId();

                // Only the first sighting of a channel is recorded, so the title and subscribe
                // time kept are those seen first by this instance.
                if (!idToTitleMap.containsKey(channelId)) {
                    String title = subscriptionList.get(i).getSnippet().getTitle();
                    String publishedAt = Long.toString(subscriptionList.get(i).getSnippet().getPublishedAt().getValue());
                    String[] details = {title, publishedAt, channelId};
                    idToTitleMap.put(channelId, details);
                }

                // Get Uploaded ID from the Subscribed Channel
                String userSubscriptionID;
                userSubscriptionID = channelId;


                // Replaces the second character of the channel id with 'U' and uses the result as
                // the playlist id below; for example "XCabc" becomes "XUabc". The id must have at
                // least two characters.
                char[] userSubscriptionChars = userSubscriptionID.toCharArray();
                userSubscriptionChars[1] = 'U';
                userSubscriptionID = String.valueOf(userSubscriptionChars);

                // playlistItemsList request
                playlistItemList = new ArrayList<>();
                List<PlaylistItem> tempPlaylistItemList = new ArrayList<>();
                // Page size of 50 items; the early-stop check below compares its count with the
                // same 50.
                long maxResults = 50;
                YouTube.PlaylistItems.List playlistItemRequest = youtube.playlistItems().list("snippet,status");
                playlistItemRequest.setPlaylistId(userSubscriptionID);

                playlistItemRequest.setMaxResults(maxResults);
                playlistItemRequest.setOauthToken(getAccessToken());

                // filter only useful fields
                playlistItemRequest.setFields("items(snippet/channelId,snippet/publishedAt,snippet/resourceId/videoId," +
                        "status/privacyStatus),nextPageToken,pageInfo");

                // Get Last Refresh Time
                subscriptionsDataSource.openDatabase();
                // Newest stored publish time for this channel; 0 means no rows yet and selects the
                // full fetch in the else branch.
                long latestTime = subscriptionsDataSource.getLatestTime(channelId);
                subscriptionsDataSource.closeDatabase();

                // An empty token requests the first page of the playlist.
                String nextToken = "";
                // If the database already has records
                if (latestTime != 0) {
                    // Logic to Prevent the need for the update
                    int counter = 0;
                    do {
                        playlistItemRequest.setPageToken(nextToken);
                        Logger.log(UserSubscriptionsCollector.class.getName(), LogLevel.INFO, "Executing playlistItemRequest");
                        PlaylistItemListResponse playlistItemResult = playlistItemRequest.execute();
                        Logger.log(UserSubscriptionsCollector.class.getName(), LogLevel.INFO, "playlistItemRequest Executed");
                        playlistItemList.addAll(playlistItemResult.getItems());
                        tempPlaylistItemList.addAll(playlistItemResult.getItems());
                        nextToken = playlistItemResult.getNextPageToken();
                        Logger.log(UserSubscriptionsCollector.class.getName(), LogLevel.INFO, "nextPageToken: " + nextToken);

                        // Counts the items of the current page only (tempPlaylistItemList is
                        // cleared after each page) published at or after the stored latest time.
                        for(int j = 0 ; j < tempPlaylistItemList.size() ; j++) {
                            long publishedAt = tempPlaylistItemList.get(j).getSnippet().getPublishedAt().getValue();
                            if (latestTime <= publishedAt) {
                               counter++;
                            }
                        }

                        // Paging stops once a page holds some but not all 50 items at or after
                        // latestTime; a page with 0 or exactly 50 such items leads to the next
                        // page. For example 12 of 50 stops here, while 0 of 50 continues.
                        if(counter > 0 && counter != 50){
                           break;
                        }
                        // Reset for the next page so counts do not add up across pages.
                        counter = 0;
                        tempPlaylistItemList.clear();

                    } while (nextToken != null);
                }
                // First install: the db has no records
                else {
                    // With no stored rows every page is fetched until the response carries no
                    // nextPageToken.
                    do {
                        playlistItemRequest.setPageToken(nextToken);
                        Logger.log(UserSubscriptionsCollector.class.getName(), LogLevel.INFO, "Executing playlistItemRequest");
                        PlaylistItemListResponse playlistItemResult = playlistItemRequest.execute();
                        Logger.log(UserSubscriptionsCollector.class.getName(), LogLevel.INFO, "playlistItemRequest Executed");
                        playlistItemList.addAll(playlistItemResult.getItems());
                        nextToken = playlistItemResult.getNextPageToken();
                        Logger.log(UserSubscriptionsCollector.class.getName(), LogLevel.INFO, "nextPageToken: " + nextToken);
                    } while (nextToken != null);
                }


                // The list may still contain items already stored; convertToSubscriptionsObject
                // drops those by publish time.
                if (playlistItemList != null && !playlistItemList.isEmpty()) {
                    List<UserSubscriptionsObject> userSubscriptionsObjects = convertToSubscriptionsObject(playlistItemList.iterator(), channelId);
                    fetchVideoLikesCommentsAndViewCount(userSubscriptionsObjects);
                    writeUserSubscriptionsList(userSubscriptionsObjects);
                }
            }
            // Runs once, after every channel has been processed, using the sublist filled above.
            updateSubscriptionsStatusTable();
        }
        return playlistItemList;
    }

    /**
     * Turns playlist items into rows for the subscriptions table, keeping only items published
     * strictly after the stored latest time for subscriptionId; for latestTime 1000 an item at
     * 1000 is skipped and one at 1001 kept.
     */
    private List<UserSubscriptionsObject> convertToSubscriptionsObject(Iterator<PlaylistItem> iterator, String subscriptionId) {
        UserSubscriptionsObject object;

        ArrayList<UserSubscriptionsObject> list = new ArrayList<>();

        // Reads the latest time again rather than taking it from the caller, which fetched it
        // before the requests.
        subscriptionsDataSource.openDatabase();
        long latestTime = subscriptionsDataSource.getLatestTime(subscriptionId);
        subscriptionsDataSource.closeDatabase();

        while (iterator.hasNext()) {
            PlaylistItem playlistItem = iterator.next();
            long publishedAt = playlistItem.getSnippet().getPublishedAt().getValue();
            if (publishedAt > latestTime) {
                object = new UserSubscriptionsObject();


                object.setDevice_id(subscriptionsDataSource.getHashedDeviceId());

                // The below index -->0 is for subscription name -->1 for time -->2 for sub_id
                String[] subscription_details = idToTitleMap.get(playlistItem.getSnippet().getChannelId());

                // setting hashed ID of the subscribed channel
                object.setChannel_id(Hashing.getSaltedHash(subscription_details[2]));

                //setting video Id
                object.setVideo_id(playlistItem.getSnippet().getResourceId().getVideoId());


                // setting the channel ID in which the user has subscribed
                object.setSubscription_id(playlistItem.getSnippet().getChannelId());

                // setting the actual time when the new video is published
                object.setPublish_time(playlistItem.getSnippet().getPublishedAt().getValue());

                // Hashing Channel name when user has subscribed
                object.setChannel_name(Hashing.getSaltedHash(subscription_details[0]));

                // setting the time when user subscribed to that channel
                object.setSubscribe_time(Long.valueOf(subscription_details[1]));

                // Privacy status comes from the status part requested together with the snippet.
                object.setPrivacy_status(playlistItem.getStatus().getPrivacyStatus());

                list.add(object);
            }
        }
        return list;
    }

    /**
     * Requests statistics in batches of 50 video ids taken from userSubscriptionsObjects, and
     * assigns each returned video to the object of the batch with the same video id.
     */
    private void fetchVideoLikesCommentsAndViewCount(List<UserSubscriptionsObject> userSubscriptionsObjects) throws IOException {
        Video video;
        VideoStatistics videoStatistics;
        UserSubscriptionsObject userSubscriptionsObject;

        /**
         * Retrieving Video likes, comment count and view count
         */

        YouTube.Videos.List videoRequest = youtube.videos().list("id,statistics");
        videoRequest.setOauthToken(getAccessToken());
        videoRequest.setMaxResults(Long.valueOf(50)); // Maximum no of results per page
        videoRequest.setFields("items(id,statistics),nextPageToken,pageInfo");

        // offset is the index of the first object in the current batch; stop is set once a batch
        // reaches the end of the list.
        boolean stop = false;
        long offset = 0;

        do {
            ArrayList<String> ids = new ArrayList<String>();

            // Fills a batch of up to 50 ids; for 120 objects the batches start at 0, 50 and 100,
            // and the third holds 20 ids and sets stop.
            for (int i = 0; i < 50; i++) {
                if (i + offset >= userSubscriptionsObjects.size()) {
                    stop = true;
                    break;
                }
                ids.add(userSubscriptionsObjects.get((int) (i + offset)).getVideo_id());
            }
            // A count that is a multiple of 50 leaves a last batch without ids.
            if (ids.isEmpty()) {
                break;
            }

            // All ids of the batch go into one request as a comma-separated list.
            videoRequest.setId(StringJoinerUtil.joiner(ids, ","));
            VideoListResponse videoListResponse = videoRequest.execute();

            // A null response, or one with no fields set, ends the whole loop, so later batches
            // get no counts.
            if (videoListResponse != null && videoListResponse.size() > 0) {
                List<Video> videos = videoListResponse.getItems();

                // Extracting the likes, comment count and view count from the response
                for (int j = 0; j < videos.size(); j++) {
                    // Stops when positions run past the objects list.
                    if (j + offset >= userSubscriptionsObjects.size()) {
                        stop = true;
                        break;
                    }

                    video = videos.get(j);
                    videoStatistics = video.getStatistics();
                    // Private or deleted videos are missing from the response, so the video is
                    // matched by id, not by position.
                    int index = ids.indexOf(video.getId());
                    if (index < 0) {
                        continue;
                    }
                    // index is the position inside the batch, and offset turns it into a position
                    // in the full list.
                    userSubscriptionsObject = userSubscriptionsObjects.get((int) (index + offset));

                    // The counts are stored as returned by the statistics part.
                    userSubscriptionsObject.setLikeCount(videoStatistics.getLikeCount());
                    userSubscriptionsObject.setCommentCount(videoStatistics.getCommentCount());
                    userSubscriptionsObject.setViewCount(videoStatistics.getViewCount());
                }
            } else {
                break;
            }
            // Moves to the next batch of 50.
            offset += 50;
        } while (!stop);
    }

    /**
     * Appends status rows by comparing the current channel ids in sublist with the ids stored in
     * the subscriptions table and in the status table. On a first run (empty status table) every
     * current subscription gets a "subscribed" row; otherwise three passes add unsubscribed rows
     * for dropped channels, subscribed rows for new ones, and subscribed rows for channels whose
     * latest status was unsubscribed.
     */
    private void updateSubscriptionsStatusTable() {
        UserSubscriptionsObject user_sub_entry;
        ArrayList<UserSubscriptionsObject> list = new ArrayList<>();

        subscriptionsDataSource.openDatabase();
        subscriptionsStatusDataSource.openDatabase();

        // Both id lists are read while both sources are open, and the sources are closed before
        // any rows are built.
        ArrayList<String> sublist_sub = subscriptionsDataSource.getDistinctSubIDs();
        ArrayList<String> sublist_sub_status = subscriptionsStatusDataSource.getDistinctSubIDs();

        subscriptionsDataSource.closeDatabase();
        subscriptionsStatusDataSource.closeDatabase();

        if (sublist_sub_status.isEmpty() && !sublist.isEmpty()) {
            for (int i = 0; i < sublist.size(); i++) {
                user_sub_entry = new UserSubscriptionsObject();
                user_sub_entry.setDevice_id(subscriptionsDataSource.getHashedDeviceId());
                // Index i addresses subscriptionList and sublist alike because sublist was filled
                // from subscriptionList in order.
                user_sub_entry.setChannel_id(Hashing.getSaltedHash(subscriptionList.get(i).getSnippet().getChannelId()));
                user_sub_entry.setSubscription_id(subscriptionList.get(i).getSnippet().getResourceId().getChannelId());
                user_sub_entry.setSubscription_status("subscribed");
                list.add(user_sub_entry);
            }
            insertSubscriptionStatusEntries(list);
            list.clear();
        } else {
            //section 1
            for (int i = 0; i < sublist_sub.size(); i++) {
                String latestSubStatus = getLatestSubStatus(sublist_sub.get(i));
                // A stored channel that is no longer subscribed is marked unsubscribed only if its
                // latest status is still subscribed, so repeated runs do not add duplicate rows.
                if (!sublist.contains(sublist_sub.get(i))) {
                    if (latestSubStatus.equalsIgnoreCase("subscribed")) {
                        user_sub_entry = new UserSubscriptionsObject();
                        user_sub_entry.setDevice_id(subscriptionsStatusDataSource.getHashedDeviceId());
                        // With no subscription left, the user's channel id is not known.
                        user_sub_entry.setChannel_id(subscriptionList.isEmpty() ? null : Hashing.getSaltedHash(subscriptionList.get(0).getSnippet().getChannelId()));
                        user_sub_entry.setSubscription_id(sublist_sub.get(i));
                        user_sub_entry.setSubscription_status("unsubscribed");
                        list.add(user_sub_entry);
                    }
                }
            }
            if (!list.isEmpty()) {
                insertSubscriptionStatusEntries(list);
            }
            list.clear();

            //section2
            for (int i = 0; i < sublist.size(); i++) {
                // A current channel with no row in the status table gets a subscribed row.
                if (!sublist_sub_status.contains(sublist.get(i))) {
                    user_sub_entry = new UserSubscriptionsObject();
                    user_sub_entry.setDevice_id(subscriptionsStatusDataSource.getHashedDeviceId());
                    // The hashed channel id of every row is taken from the snippet channel id of
                    // the first subscription.
                    String channelId = subscriptionList.get(0).getSnippet().getChannelId();
                    user_sub_entry.setChannel_id(Hashing.getSaltedHash(channelId));
                    user_sub_entry.setSubscription_id(sublist.get(i));
                    user_sub_entry.setSubscription_status("subscribed");
                    list.add(user_sub_entry);
                }
            }
            if (!list.isEmpty()) {
                insertSubscriptionStatusEntries(list);
            }
            list.clear();

            //section3
            for (int i = 0; i < sublist.size(); i++) {
                String latestSubStatus = getLatestSubStatus(sublist.get(i));
                // A current channel already in the subscriptions table whose latest status is
                // unsubscribed gets a new subscribed row.
                if (sublist_sub.contains(sublist.get(i))) {
                    if (latestSubStatus.equalsIgnoreCase("unsubscribed")) {
                        user_sub_entry = new UserSubscriptionsObject();
                        user_sub_entry.setDevice_id(subscriptionsStatusDataSource.getHashedDeviceId());
                        user_sub_entry.setChannel_id(Hashing.getSaltedHash(subscriptionList.get(0).getSnippet().getChannelId()));
                        user_sub_entry.setSubscription_id(sublist.get(i));
                        user_sub_entry.setSubscription_status("subscribed");
                        list.add(user_sub_entry);

                    }
                }
            }
            if (!list.isEmpty()) {
                insertSubscriptionStatusEntries(list);
            }
            list.clear();
        }
    }

    /**
     * Opens and closes the status database for each lookup, so every id checked costs one open and
     * close.
     */
    private String getLatestSubStatus(String subscriptionId) {
        subscriptionsStatusDataSource.openDatabase();
        String latestSubStatus = subscriptionsStatusDataSource.getLatestSubStatus(subscriptionId);
        subscriptionsStatusDataSource.closeDatabase();
        return latestSubStatus;
    }

    /**
     * Inserts the whole list in one call between opening and closing the status database.
     */
    private void insertSubscriptionStatusEntries(ArrayList<UserSubscriptionsObject> list) {
        subscriptionsStatusDataSource.openDatabase();
        subscriptionsStatusDataSource.insertEntries(list);
        subscriptionsStatusDataSource.closeDatabase();
    }


    /**
     * The list returned by fetchSubscriptionsList is not used; request exceptions propagate to the
     * caller.
     */
    @Override
    public void internalFetchData() throws Exception {
        fetchSubscriptionsList();
    }
}
