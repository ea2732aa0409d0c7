/*
 * Plays one video from an intent and, for social-network or externally linked videos, records a
 * session with trace events in the Facebook or YouTube database. processIntent picks one of three
 * paths: intent extras with a known network, asynchronous link resolution, or playback with no
 * session for .m3u streams and local files. The socialNetwork value chosen there selects the data
 * sources for the trace collector and session manager, so it is set before they are built. The
 * session id feeds the view and network tracing and is closed on stop or finish, and YouTube
 * playback also adds a watch-history row.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.services.youtube.YouTube;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.videoview.TraceableVideoView;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IVideoSessionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IVideoTraceEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.VideoSessionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.VideoTraceEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.WatchHistoryDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeVideoSessionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeVideoTraceEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.WatchHistoryObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.PrefetchingServiceCpuCycle;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.ChannelInfoCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.YouTubeBuilder;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.callbacks.OnInvalidCredentialsListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.prefetching.BaseUrlBuilder;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.collecting.AsyncDataCollectorTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.ExternalLinkResolverTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.LinkResolverTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.OnLinkResolvedListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.SocialNetworkLinkResolver;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.videosession.VideoSessionManager;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.videosession.VideoSessionTraceCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.ConnectivityStatus;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Constants;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.DateTimeUtil;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Hashing;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Phone;

import java.util.List;

public class VideoPlayerActivity extends Activity {

    private static final String TAG = "VideoPlayer";
    private TraceableVideoView videoView;
    private TextView titleText;

    /**
     * Set through setOnPlayStartedListener and called from both videoStarted and notifyError; when
     * null, nobody is told.
     */
    private OnVideoStateChangedListener stateChangedListener;

    /**
     * Facebook and YouTube database connections, taken from the singletons in onCreate or supplied
     * through the public setters when the test extra skips that step.
     */
    private IDbConnection fbDbHelper;
    private IDbConnection ytDbHelper;
    /**
     * Null for local files, .m3u streams and networks other than Facebook or YouTube; every use
     * checks for null first.
     */
    private VideoSessionManager videoSessionManager;
    /**
     * Null on the path with no session, which also keeps network-change tracing off.
     */
    private VideoSessionTraceCollector traceCollector;
    private ProgressBar mProgress;
    // Social network id: 601 = Facebook, 744 = YouTube, -1 = none
    private int socialNetwork;

    // Receiver that will react on network state changes:
    BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity of device has changed, so add a trace entry for that.
            traceNetworkStatusChanged();
        }
    };

    /**
     * Stays -1 until createSession stores the manager's id; isValidVideoSessionId accepts only
     * values above zero.
     */
    private int videoSessionId = -1;
    /**
     * Cleared on every onResume; endSession does its work only while it is false.
     */
    private boolean sessionEnded = false;
    /**
     * Keeps the receiver from being registered twice or unregistered when it was never registered,
     * which Android rejects with an exception.
     */
    private boolean isNetworkStateReceiverRegistered = false;
    /**
     * Set in onPause; onResume finishes the activity when it is set, so the player does not
     * survive a trip to the background.
     */
    private boolean mIsPaused = false;

    public TraceableVideoView getVideoView() {
        return videoView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.log(TAG, LogLevel.INFO, getString(R.string.videoplayer_created));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // The following code can only be executed when not doing testing.
        Intent ourIntent = getIntent();
        // With the test extra set to true, no database connection is taken and processIntent is
        // not run, so a caller can inject connections with the setters and start processing
        // itself.
        if (!ourIntent.getBooleanExtra(getString(R.string.activity_under_test), false)) {
            fbDbHelper = FacebookDbConnection.getInstance(getApplicationContext());
            ytDbHelper = YouTubeDbConnection.getInstance(getApplicationContext());
            processIntent();
        }
    }

    // Performs all necessary steps to playback a video upon the given intent.
    @SuppressWarnings("deprecation")
    public void processIntent() {

        // Views are looked up first because every branch below, including notifyError, uses them.
        findViews();

        Intent ourIntent = getIntent();
        // The intent's data URI is the video address; without it nothing plays and only the error
        // is shown.
        String videoURL = ourIntent.getDataString();

        videoView.setMediaController(createMediaController());

        if (videoURL != null) {

            // Defaults to VIDEO_FROM_UNKNOWN when the caller names no network, which sends a
            // non-stream, non-local URL to the external-link branch.
            socialNetwork = ourIntent.getIntExtra(Constants.VIDEO_FROM_SN_KEY, Constants.VIDEO_FROM_UNKNOWN);

            // A URL containing ".m3u" never gets session logging on any branch and is played
            // directly.
            if (isVideoFromSocialNetwork(socialNetwork) &&
                    isNotAm3uStream(videoURL)) {
                // Creation of a new video session:
                addVideoLogDependencies();
                processVideoFromSocialNetwork(ourIntent);
            } else if (isNotAm3uStream(videoURL) && !isLocalVideoFile(videoURL)) {

                // Creation of a new video session:
                setFacebookAsDefaultSocialNetwork();
                // Built only after socialNetwork is forced to Facebook, because both factories
                // switch on it: left unknown, the collector would use the YouTube trace source and
                // no session manager would be created.
                addVideoLogDependencies();
                processVideoFromExternalApplication(videoURL);
            } else {
                // Playback of normal videos, e.g. live streams (without any caching):
                requestVideoStart(videoURL, videoURL);
            }
        } else {
            notifyError();
        }
    }

    private boolean isLocalVideoFile(String videoURL) {
        // Matches file URIs and absolute paths under /storage/; such videos play without a
        // session.
        return videoURL.startsWith("file:///") || videoURL.startsWith ("/storage/");
    }

    private void setFacebookAsDefaultSocialNetwork() {
        socialNetwork = Constants.VIDEO_FROM_FACEBOOK;
    }

    // Prepare the components responsible for logging a video session.
    private void addVideoLogDependencies() {
        // The collector is given to the view before the manager is built, so the view holds it
        // before any playback starts.
        traceCollector = createTraceCollector();
        videoView.setTraceCollector(traceCollector);
        videoSessionManager = createVideoSessionManager();
    }

    private MediaController createMediaController() {
        return new MediaController(this);
    }

    private void findViews() {
        videoView = (TraceableVideoView) findViewById(R.id.videoView);
        mProgress = (ProgressBar) findViewById(R.id.progressBar);
        titleText = (TextView) findViewById(R.id.titleView);
    }

    private void requestVideoStart(String baseUrl, String videoURL) {
        // The view receives the base URL together with the full URI; on the path with no session,
        // both are the same string.
        videoView.setVideoURI(baseUrl, Uri.parse(videoURL));
        videoView.requestFocus();
        videoView.start();
        // The progress bar is hidden as soon as start is requested, not when the player is
        // prepared.
        mProgress.setVisibility(View.INVISIBLE);
    }

    private void processVideoFromExternalApplication(String videoURL) {

        // Resolvers are built from the external URL; runAsync runs them and reports the outcome
        // through onLinkResolved.
        List<SocialNetworkLinkResolver> resolvers =
                ExternalLinkResolverTask.createDefaultLinkResolvers(videoURL);

        LinkResolverTask linkResolverTask =
                new LinkResolverTask(new OnLinkResolvedListener() {
                    @Override
                    public void onLinkResolved(final boolean success, final String url, final String title) {

                        // The result is moved to the UI thread because processVideo and
                        // notifyError change views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // A resolver success is not enough: the URL must also pass
                                // urlSeemsValid, and the session's base URL is derived from it.
                                if (success && BaseUrlBuilder.urlSeemsValid(url)) {
                                    processVideo(BaseUrlBuilder.getBaseUrl(url), url, title);
                                } else {
                                    notifyError();
                                }
                            }
                        });
                    }
                });

        linkResolverTask.runAsync(resolvers);
    }

    private void processVideoFromSocialNetwork(Intent ourIntent) {

        // All three extras, baseURL, uri and title, must be present; a missing one throws an
        // unchecked exception instead of showing the error toast.
        if (!hasAdditionalInformationAboutVideo(ourIntent)) {
            throw new RuntimeException("missing additional information about video from intent!");
        }

        // The session gets the base URL derived from the baseURL extra, while playback uses the
        // uri extra as given.
        String baseUrl = BaseUrlBuilder.getBaseUrl(ourIntent.getStringExtra("baseURL"));
        String uri = ourIntent.getStringExtra("uri");
        String title = ourIntent.getStringExtra("title");

        processVideo(baseUrl, uri, title);
    }

    private boolean hasAdditionalInformationAboutVideo(Intent ourIntent) {
        return
                ourIntent.hasExtra("baseURL") &&
                        ourIntent.hasExtra("uri") &&
                        ourIntent.hasExtra("title");
    }

    private boolean isValidVideoSessionId() {
        // Zero or below, including the initial -1, means no session exists.
        return videoSessionId > 0;
    }

    private VideoSessionManager createVideoSessionManager() {

        // Stays null when socialNetwork is neither Facebook nor YouTube, since no data source pair
        // is built then.
        VideoSessionManager videoSessionManager = null;
        IVideoSessionsDataSource videoSessionsDataSource = null;
        IVideoTraceEventsDataSource videoTraceEventsDataSource = null;

        if (socialNetwork == Constants.VIDEO_FROM_FACEBOOK) {
            videoSessionsDataSource = new VideoSessionsDataSource(fbDbHelper);
            videoTraceEventsDataSource = new VideoTraceEventsDataSource(fbDbHelper);

        } else if (socialNetwork == Constants.VIDEO_FROM_YOUTUBE) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The YouTube sources take timestamps stored in default shared preferences, 0 when
            // none was saved.
            long traceEventsTs = sharedPreferences.getLong(getString(R.string.trace_events_timestamp), 0);
            long videoSessionsTs = sharedPreferences.getLong(getString(R.string.videosessions_timestamp), 0);

            videoSessionsDataSource = new YouTubeVideoSessionsDataSource(ytDbHelper, videoSessionsTs, null, null);
            videoTraceEventsDataSource = new YouTubeVideoTraceEventsDataSource(ytDbHelper, traceEventsTs, null, null);
        }

        if (videoSessionsDataSource != null && videoTraceEventsDataSource != null) {
            videoSessionManager = new VideoSessionManager(videoSessionsDataSource, videoTraceEventsDataSource);
        }

        return videoSessionManager;
    }

    private VideoSessionTraceCollector createTraceCollector() {

        VideoSessionTraceCollector traceCollector;

        // Any value other than Facebook, including unknown, gets the YouTube trace source, whereas
        // createVideoSessionManager returns null in that case.
        if (socialNetwork == Constants.VIDEO_FROM_FACEBOOK) {
            traceCollector = new VideoSessionTraceCollector(new VideoTraceEventsDataSource(fbDbHelper));
        } else {
            long traceEventsTs = PreferenceManager.getDefaultSharedPreferences(this).getLong(getString(R.string.trace_events_timestamp), 0);
            YouTubeVideoTraceEventsDataSource dataSource = new YouTubeVideoTraceEventsDataSource(ytDbHelper, traceEventsTs, null, null);
            traceCollector = new VideoSessionTraceCollector(dataSource);
        }

        return traceCollector;
    }

    private boolean isVideoFromSocialNetwork(int socialNetwork) {
        return socialNetwork != Constants.VIDEO_FROM_UNKNOWN;
    }

    private boolean isNotAm3uStream(String videoUrl) {
        // A plain substring test, so both "list.m3u8" and "a.m3u?x=1" count as streams.
        return !videoUrl.contains(".m3u");
    }

    private void traceNetworkStatusChanged() {

        // The status is read even without a session, so the log line below always records the
        // change.
        String status = getConnectivityStatus();

        // The event is stored at the current playback position, and only when both a collector and
        // a valid session id exist.
        if (traceCollector != null && isValidVideoSessionId()) {
            traceCollector.networkStatusChanged(videoSessionId, videoView.getCurrentPosition(), status);
        }

        String networkTypeChanged = getString(R.string.networktype_changed);
        Logger.log(VideoPlayerActivity.class.getName(), LogLevel.INFO, networkTypeChanged + status);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared so that endSession can do its work again after the activity returns.
        sessionEnded = false;

        // Register BroadcastReceiver to track network connection changes:
        registerNetworkStateReceiverIfNotAlreadyRegistered();

        // An earlier onPause closes the player on its return; finish calls endSession, which
        // releases the receiver registered just above.
        if (mIsPaused) {
            finish();
        }
    }

    private void registerNetworkStateReceiverIfNotAlreadyRegistered() {
        if (!isNetworkStateReceiverRegistered) {
            // Each CONNECTIVITY_ACTION broadcast reaches networkStateReceiver, which adds a trace
            // entry.
            registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            isNetworkStateReceiverRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    protected void onStop() {

        // onStop and finish both call endSession; whichever runs first closes the session, and the
        // cleared manager keeps the other from closing it again.
        endSession();
        Logger.log(VideoPlayerActivity.class.getName(), LogLevel.INFO, getString(R.string.activity_stopped));
        super.onStop();
    }

    private void endSession() {

        if (!sessionEnded) {

            // The receiver is removed first, so no network event is traced against a session that
            // is being closed.
            unregisterNetworkStateReceiver();

            if (videoSessionManager != null && isValidVideoSessionId()) {
                // The close records the final playback position and the connectivity status at
                // that moment.
                videoSessionManager.closeSession(videoSessionId, videoView.getCurrentPosition(), getConnectivityStatus());
            }

            // Clearing the manager makes later endSession calls skip the close even while the id
            // is still valid.
            videoSessionManager = null;
        }
    }

    private void unregisterNetworkStateReceiver() {

        if (isNetworkStateReceiverRegistered) {
            // The flag is cleared before unregistering, so a failing unregister is logged once and
            // never retried.
            isNetworkStateReceiverRegistered = false;

            try {
                unregisterReceiver(networkStateReceiver);
            } catch (Exception e) {
                Logger.log(VideoPlayerActivity.class.getName(), LogLevel.ERROR, e.toString());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape hides the title; every change also records a rotation trace on the view, true
        // for landscape and false otherwise.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            titleText.setVisibility(View.INVISIBLE);
            videoView.traceRotate(true);
        } else {

            titleText.setVisibility(View.VISIBLE);
            videoView.traceRotate(false);
        }
    }

    public void setOnPlayStartedListener(OnVideoStateChangedListener stateChangedListener) {
        this.stateChangedListener = stateChangedListener;
    }

    public void setFacebookDbConnection(IDbConnection fbDbHelper) {
        this.fbDbHelper = fbDbHelper;
    }

    public void setYouTubeDbConnection(IDbConnection ytDbHelper) {
        this.ytDbHelper = ytDbHelper;
    }

    /**
     * Process the videos and check if the videos is available check the condition then play the video
     * otherwise notify the error to the user.
     *
     * @param baseUrl Server url of the content provider
     * @param uri     Url information of the video
     * @param title   Title of the Video
     */
    @SuppressWarnings("deprecation")
    private void processVideo(String baseUrl, String uri, String title) {

        // The size listener is removed so that a later size change cannot report a start after the
        // error; returning true marks the error as handled, so MediaPlayer does not go on to call
        // a completion listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.setOnVideoSizeChangedListener(null);
                notifyError();
                return true;
            }
        });

        // Connectivity is read once here and stored with the new session.
        final String status = getConnectivityStatus();

        // The session is created before the listeners are set and playback starts, so the view
        // already holds the session id when the video begins.
        createSession(baseUrl, status);

        // This listener will be fired when the mediaplayer is ready to start the video.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A 0x0 size at prepare time means the size is still unknown. videoStarted is
                // deferred to the first size change, and the listener removes itself so it fires
                // once. It goes on the view: IntelliVideoView puts its own size listener on the
                // MediaPlayer after this returns and forwards size changes to the view's listener.
                if (mp.getVideoHeight() == 0 && mp.getVideoWidth() == 0) {

                    // Instructs the mediaplayer to start playing the video when ready.
                    videoView.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

                            videoView.setOnVideoSizeChangedListener(null);
                            videoStarted();
                        }
                    });
                } else {

                    // A size known at prepare time counts as started right away.
                    videoStarted();
                }
            }
        });

        // The Video information would like to show in the View
        String playingStatus = uri.contains("file:///") ?
                getString(R.string.playing_local_copy) : getString(R.string.streaming);

        // A title longer than 40 characters is cut to its first 40 and "... " is appended, so a
        // 50-character title shows as 44 characters; a null title passes through unchanged.
        if (title != null && title.length() > 40) {
            title = title.substring(0, 40) + "... ";
        }

        if (de.tudarmstadt.ps.mobilesocialprefetcher.service.Configuration.DEMO_FLAG) {
            titleText.setText(title + " (" + playingStatus + ")");
        } else {
            titleText.setText(title);
        }

        requestVideoStart(baseUrl, uri);
    }

    private String getConnectivityStatus() {
        return ConnectivityStatus.getStatus(getApplicationContext());
    }

    private void createSession(String baseUrl, String status) {
        // Without a manager, no id is stored, so videoSessionId stays -1 and the view gets no
        // session id.
        if (videoSessionManager != null) {
            videoSessionId = videoSessionManager.createSession(baseUrl, status);
            videoView.setVideoSessionId(videoSessionId);
        }
    }

    private void videoStarted() {

        // Only YouTube playback adds a watch-history entry, which is fetched and stored in the
        // background.
        if (socialNetwork == Constants.VIDEO_FROM_YOUTUBE) {
            insertWatchHistoryEntry();
        }

        if (stateChangedListener != null) {
            stateChangedListener.onVideoStateChanged();
        }
    }

    private void notifyError() {

        String errorMsg = getString(R.string.video_cannot_be_played);
        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
        titleText.setText(errorMsg);

        Logger.log(VideoPlayerActivity.class.getName(), LogLevel.ERROR, getString(R.string.video_couldnot_be_played));

        // The listener fires on errors too, so anything waiting on the player is notified whether
        // or not the video started.
        if (stateChangedListener != null) {
            stateChangedListener.onVideoStateChanged();
        }
    }

    private void insertWatchHistoryEntry() {
        // The client and saved access token come from YouTubeBuilder; if the token is rejected,
        // the collector asks for a new one through the prefetching service helper.
        YouTube youTube = YouTubeBuilder.build(getApplicationContext());
        String accessToken = YouTubeBuilder.getSavedAccessToken(getApplicationContext());

        ChannelInfoCollector channelInfoCollector = new ChannelInfoCollector(youTube, accessToken, new OnInvalidCredentialsListener() {
            @Override
            public String onNewAccessTokenRequested(String invalidAccessToken) {
                return PrefetchingServiceCpuCycle.fetchNewYouTubeAccessToken(getApplicationContext(), invalidAccessToken);
            }
        });

        channelInfoCollector.setOnCompletedListener(new ChannelInfoCollector.OnCompletedListener() {
            @Override
            public void onCompleted(String channelId, String channelTitle) {
                // Runs once the channel id and title are known; any failure while building or
                // storing the entry is only logged.
                try {

                    // The video id comes from the "youtubevideoid" extra and is null if the caller
                    // did not set it.
                    String youtubeVideoId = getIntent().getStringExtra("youtubevideoid");
                    WatchHistoryObject o = buildWatchHistoryObject(channelId, channelTitle, youtubeVideoId);
                    // The stored watch-history timestamp, 0 if none was saved, is handed to the
                    // data source.
                    long latestWatchHistoryTimestamp = getLatestWatchHistoryTimestamp();
                    insertWatchHistoryObjectInDatabase(o, latestWatchHistoryTimestamp);

                } catch (Exception e) {
                    Logger.log(VideoPlayerActivity.class.getName(), LogLevel.ERROR, e.toString());
                }
            }
        });

        new AsyncDataCollectorTask().runAsync(channelInfoCollector);
    }

    private long getLatestWatchHistoryTimestamp() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getLong
                (getString(R.string.hl_timestamp), 0);
    }

    private void insertWatchHistoryObjectInDatabase(WatchHistoryObject o, long ts) {
        WatchHistoryDataSource watchHistoryDataSource = new WatchHistoryDataSource(ytDbHelper, ts);
        // Each insert opens and closes its own database handle.
        watchHistoryDataSource.openDatabase();
        watchHistoryDataSource.insertEntry(o);
        watchHistoryDataSource.closeDatabase();
    }

    private WatchHistoryObject buildWatchHistoryObject(String channelId, String channelTitle, String youtubeVideoId) {
        WatchHistoryObject o = new WatchHistoryObject();
        // The device id and channel id are stored hashed and the channel title as is; viewed_on
        // and timestamp come from two separate getTimestamp calls.
        o.setDevice_id(Phone.getHashedDeviceId(getApplicationContext()));
        o.setChannel_id(Hashing.getSaltedHash(channelId));
        o.setChannel_title(channelTitle);
        o.setViewed_on(DateTimeUtil.getTimestamp());
        o.setTimestamp(DateTimeUtil.getTimestamp());
        o.setVideo_id(youtubeVideoId);
        return o;
    }

    @Override
    public void finish() {
        // The session is ended before the activity finishes, then the slide-out animation replaces
        // the default transition.
        endSession();
        super.finish();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    /**
     * A single callback used both for the start of playback and for a playback error.
     */
    public interface OnVideoStateChangedListener {
        void onVideoStateChanged();
    }
}
