package de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;

import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.callbacks.OnInvalidCredentialsListener;

import java.io.IOException;
import java.util.List;

/**
 * Collects the Channel-Id and the Channel Name for an existing YouTube account
 * and YouTube-Access-Token and provides those information via its OnComplete
 * listener.
 */
public class ChannelInfoCollector extends YouTubeDataCollector {

    /**
     * An OnCompleteListener, that will be called from the ChannelInfoCollector only if a YouTube-Channel
     * for the user was fetched successful.
     */
    public interface OnCompletedListener {
        /**
         * Receives the id and title of the first channel returned for the authenticated account.
         */
        void onCompleted(String channelId, String channelName);
    }
    private OnCompletedListener onCompletedListener;

    /**
     * Creates a new instance of the ChannelInfoCollector that will fetch the
     * Channel-Info for an existing account.
     * @param youtube
     *        An authenticated YouTube instance for the account
     * @param accessToken
     *        A valid YouTube-Acess-Token
     * @param listener
     *        Listener for invalid credentials
     */
    public ChannelInfoCollector(YouTube youtube, String accessToken, OnInvalidCredentialsListener listener) {
        super(youtube, accessToken, listener);
    }

    /**
     * This method will be called from the parent abstract class to do the actual work.
     * @throws Exception
     *         if the channel request fails
     */
    @Override
    public void internalFetchData() throws Exception {
        ChannelListResponse channelResults = buildChannelRequest();

        List<Channel> channelsList = channelResults.getItems();
        // The request uses mine=true, so the first item is taken as the user's channel. An empty
        // items list makes get(0) throw out of internalFetchData.
        String channelId = channelsList.get(0).getId();
        String channelName = channelsList.get(0).getSnippet().getTitle();

        // This listener is separate from the invalid-credentials listener given to the
        // constructor. It stays null until setOnCompletedListener is called, and until then the
        // result is dropped.
        if (onCompletedListener != null) {
            onCompletedListener.onCompleted(channelId, channelName);
        }
    }

    private ChannelListResponse buildChannelRequest() throws IOException {
        // Define the API request for retrieving the channel of the authenticated user.
        YouTube.Channels.List channelRequest = youtube.channels().list("snippet,contentDetails");
        channelRequest.setOauthToken(getAccessToken());
        channelRequest.setMine(true);
        // The field mask limits the response to the channel id and title, the only values read
        // above.
        channelRequest.setFields("items(id,snippet/title)");
        return channelRequest.execute();
    }

    public void setOnCompletedListener(OnCompletedListener listener) {
        this.onCompletedListener = listener;
    }

}
