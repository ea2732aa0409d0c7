/*
 * Runs a repeating cycle that collects Facebook and YouTube data, prefetches videos over Wi-Fi and
 * uploads the stored records to remote databases, with every cycle scheduled on a main-looper
 * Handler. onCreate builds the reinitiator, the system-event collector and the broadcast
 * receivers, then posts ServiceLogic. ServiceLogic records traffic counters, trims the cache,
 * checks the survey data and starts collection. When collection completes, the code either uploads
 * or reschedules directly, and the upload's completion also reschedules, so runService always
 * closes a cycle and asks the optional listener whether to continue. Static helpers keep the
 * YouTube OAuth tokens in default SharedPreferences and refresh them through a stored refresh
 * token or GoogleAuthUtil.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.Session;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.norlania.intellicache.db.Cache;
import com.norlania.intellicache.db.Database;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PostsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PrefetchedVideosDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.SystemEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.VideoSessionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.VideoTraceEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.PlaylistsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.PlaylistsStatusDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.SubscriptionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.SubscriptionsStatusDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.WatchHistoryDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.WatchLaterDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeVideoSessionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeVideoTraceEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.CustomExceptionHandler;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.UserData;
import de.tudarmstadt.ps.mobilesocialprefetcher.oauth.GetTokens;
import de.tudarmstadt.ps.mobilesocialprefetcher.oauth.Tokens;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.IDataCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.facebook.FacebookNewsFeedCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.facebook.FacebookUserIdCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.facebook.callbacks.OnFacebookFeedCollectedListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.facebook.callbacks.OnFacebookUserIdCollectedListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.UserPlaylistsCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.UserSubscriptionsCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.WatchHistoryCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.WatchLaterCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.YouTubeBuilder;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.callbacks.OnInvalidCredentialsListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.prefetching.VideoPrefetcher;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.refurbishing.Reinitiator;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.systemevents.BatteryStatusEventsReceiver;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.systemevents.NetworkStatusEventsReceiver;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.systemevents.ScreenEventsReceiver;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.systemevents.SystemEventsCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.collecting.AbsDataCollectorTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.collecting.DataCollectorTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.collecting.facebook.UserDataAvailableTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.synchronizer.AbsDataSynchronizerTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.synchronizer.DataSynchronizerTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.DataUploaderFactory;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.IDataUploader;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.facebook.UserDataUploader;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Constants;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Hashing;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Phone;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Storage;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.TaskUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefetchingServiceCpuCycle implements OnFacebookFeedCollectedListener, OnFacebookUserIdCollectedListener,
        OnInvalidCredentialsListener, AbsDataCollectorTask.OnCollectingCompletedListener, AbsDataSynchronizerTask.OnSynchronizationCompletedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Broadcast action carried by the PendingIntent that setNotificationAlarm hands to
     * AlarmManager.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "de.tudarmstadt.ps.mobilesocialprefetcher.ACTION_SHOW_NOTIFICATION";
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, the repeat interval given to setInexactRepeating.
     */
    private static final long REPEAT_IN_TWO_HOURS = 2 * 60 * 60 * 1000;
    /**
     * The one Runnable posted for every cycle, so onDestroy can remove any pending post with
     * removeCallbacks.
     */
    private ServiceLogic mServiceLogic;
    private Handler mHandler;
    /**
     * Zero means no cycle is in progress. collectData stamps the start time and runService reads
     * it and resets it to zero.
     */
    private long startedRoutineAtTimestamp = 0;
    private OnDataCycleCompletedListener dataCycleCompletedListener;
    private OnDataCollectedListener dataCollectedListener;
    private OnDataUploadListener dataUploadListener;
    /**
     * Delay in milliseconds between the end of one cycle and the next run, used by runService().
     */
    private long fetchingDelay = 0;
    /**
     * Set by onFacebookUserIdFetched, and null after a failed or empty fetch. It gates the
     * Facebook content uploaders and is hashed in uploadData.
     */
    private String facebookUserID;
    private NetworkStatusEventsReceiver networkStatusReceiver;
    private ScreenEventsReceiver screenStatusReceiver;
    private BatteryStatusEventsReceiver battStatusReceiver;
    private SystemEventsCollector sysEventsCollector;
    /**
     * Set only by onDestroy. It makes onDestroy run its cleanup once and stops runService from
     * scheduling again.
     */
    private boolean isDestroyed = false;
    private Reinitiator reinitiator;
    /**
     * Directory for prefetched videos. It must be set before onCreate, because createReinitiator
     * reads it there.
     */
    private String storage;
    /**
     * Monitor shared by onNewsFeedCompleted, which waits on it, and endDownloadSession, which
     * notifies it.
     */
    private final Object WAIT_OBJ = new Object();
    /**
     * Set under WAIT_OBJ when the download session ends, so an end before the wait is not lost.
     */
    private boolean downloadSessionEnded;
    private Context context;
    private ISessionRetriever sessionRetriever;
    /**
     * Both URLs must be set before onCreate, or checkRemoteDbUrls throws.
     */
    private String youtubeDbUrl;
    private String facebookDbUrl;

    /**
     * Either connection may be null. Every collector and uploader that needs a missing connection
     * is then left out.
     */
    protected IDbConnection fbDbConnection;
    protected IDbConnection ytDbConnection;

    /**
     * Only stores its arguments. No receiver, alarm or cycle starts until onCreate.
     */
    public PrefetchingServiceCpuCycle(Context context, ISessionRetriever sessionRetriever,
                                      IDbConnection fbDbConnection, IDbConnection ytDbConnection, long fetchingDelay) {
        this.context = context;
        this.sessionRetriever = sessionRetriever;
        this.fbDbConnection = fbDbConnection;
        this.ytDbConnection = ytDbConnection;
        this.fetchingDelay = fetchingDelay;
    }

    public PrefetchingServiceCpuCycle(Context context, ISessionRetriever sessionRetriever,
                                      IDbConnection fbDbConnection, IDbConnection ytDbConnection) {
        // Falls back to Configuration.SERVICE_INTERVAL as the delay between cycles.
        this(context, sessionRetriever, fbDbConnection, ytDbConnection, Configuration.SERVICE_INTERVAL);

    }

    /**
     * Stores the expiry as an absolute time, not as a lifetime. For example, expiresIn 3600 saved
     * at time T is stored as T + 3,600,000 ms.
     */
    public static void saveYouTubeToken(Context context, Tokens tokens) {
        Logger.log(PrefetchingService.class.getName(), LogLevel.INFO,
                context.getString(R.string.gathered_new_access_tokens));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(context.getString(R.string.received_token), tokens.getAccessToken());

        // A null refresh token leaves the stored one in place, so a response without one does not
        // erase what the next refresh needs.
        if (tokens.getRefreshToken() != null) {
            editor.putString(context.getString(R.string.refresh_token), tokens.getRefreshToken());
        }

        editor.putString(context.getString(R.string.token_type), tokens.getTokenType());
        editor.putLong(context.getString(R.string.token_expires_in), System.currentTimeMillis() + (tokens.getExpiresIn() * 1000));

        // commit writes synchronously, so a read from the same preferences right after this call
        // already sees the new token.
        editor.commit();

        // The token value itself is masked in the log.
        Logger.log(PrefetchingService.class.getName(), LogLevel.INFO,
                context.getString(R.string.new_access_tokens) + "***");
        Logger.log(PrefetchingService.class.getName(), LogLevel.INFO,
                context.getString(R.string.token_type_log) + tokens.getTokenType());
        Logger.log(PrefetchingService.class.getName(), LogLevel.INFO,
                context.getString(R.string.token_expires_log) + tokens.getExpiresIn());
    }

    /**
     * Synchronized on the class, so concurrent token requests refresh one at a time. A caller
     * whose invalid token has already been replaced gets the newer stored token back and no second
     * refresh happens.
     */
    public synchronized static String fetchNewYouTubeAccessToken(Context context, String invalidAccessToken) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String accessToken = sharedPref.getString(context.getString(R.string.received_token), null);

        // Refreshes only when no token is stored or the stored one is the one reported invalid.
        // Example: two collectors fail with token X; the first stores Y; the second then finds Y,
        // which differs from X, and returns Y directly.
        if (accessToken == null || invalidAccessToken.equals(accessToken)) {

            String refreshToken = sharedPref.getString(context.getString(R.string.refresh_token), null);

            // Without a refresh token there is no way to get a new access token, so the caller
            // receives null.
            if (refreshToken == null) {
                return null;
            }

            // This value marks tokens obtained through GoogleAuthUtil, and this branch saves it as
            // the refresh token so the next refresh comes back here.
            if (refreshToken.equals("accountManager")) {
                // Catch order matters: UserRecoverableAuthException is a subclass of
                // GoogleAuthException, so its clearing branch must come before the general one.
                // Every caught failure yields null.
                try {
                    String accName = sharedPref.getString(context.getString(R.string.key_youtube_acc_name), null);
                    // A missing account name throws a RuntimeException that none of the catches
                    // below handle, so it reaches the caller instead of producing null.
                    if (accName == null) throw new RuntimeException();

                    // The rejected token is invalidated and cleared from the local cache, so
                    // getToken fetches a fresh token rather than returning the cached rejected
                    // one.
                    GoogleAuthUtil.invalidateToken(context, invalidAccessToken);
                    GoogleAuthUtil.clearToken(context, invalidAccessToken);
                    String newAccessToken = GoogleAuthUtil.getToken(context, accName,
                            "oauth2:https://www.googleapis.com/auth/youtube.readonly");

                    // GoogleAuthUtil gives no lifetime here, so 3600 seconds is recorded.
                    Tokens tokens = new Tokens(newAccessToken, "accountManager", 3600, "bearer");
                    saveYouTubeToken(context, tokens);
                    accessToken = tokens.getAccessToken();
                } catch (IOException e) {
                    e.printStackTrace();
                    accessToken = null;
                } catch (UserRecoverableAuthException e) {
                    // Require user to allow access to his account again
                    clearYouTubeTokens(context);
                    accessToken = null;
                } catch (GoogleAuthException e) {
                    e.printStackTrace();
                    accessToken = null;
                }
            } else {
                try {
                    // Network or JSON failures yield null but leave the stored tokens untouched,
                    // so a later call can try the same refresh token again.
                    Tokens tokens = GetTokens.retrieveNewAccessToken(refreshToken);
                    saveYouTubeToken(context, tokens);
                    accessToken = tokens.getAccessToken();
                } catch (IOException e) {
                    Logger.log(PrefetchingService.class.getName(), LogLevel.ERROR, e.toString());
                    accessToken = null;
                } catch (JSONException e) {
                    Logger.log(PrefetchingService.class.getName(), LogLevel.ERROR, e.toString());
                    accessToken = null;
                }
            }
        }
        // Returns either the stored token unchanged, a newly obtained one, or null when no token
        // could be obtained.
        return accessToken;
    }

    /**
     * Setting authenticated to false makes collectData leave out all YouTube collectors until the
     * user signs in again. A null putString removes the key.
     */
    public static void clearYouTubeTokens(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.key_youtube_acc_name), null);
        editor.putString(context.getString(R.string.received_token), null);
        editor.putString(context.getString(R.string.refresh_token), null);
        editor.putString(context.getString(R.string.token_type), null);
        editor.putLong(context.getString(R.string.token_expires_in), 0);
        editor.putBoolean(context.getString(R.string.authenticated), false);
        editor.commit();
    }

    /**
     * Precondition for onCreate: both remote URLs must have been set through their setters.
     */
    private void checkRemoteDbUrls() {
        if (facebookDbUrl == null) {
            throw new RuntimeException("facebookDbUrl is not set!");
        }
        if (youtubeDbUrl == null) {
            throw new RuntimeException("youtubeDbUrl is not set!");
        }
    }

    /**
     * All three listeners are optional. A null listener simply gets no callbacks, and onDestroy
     * clears all three.
     */
    public void setDataCycleCompletedListener(OnDataCycleCompletedListener dataCycleCompletedListener) {
        this.dataCycleCompletedListener = dataCycleCompletedListener;
    }

    public void setDataCollectedListener(OnDataCollectedListener dataCollectedListener) {
        this.dataCollectedListener = dataCollectedListener;
    }

    public void setDataUploadListener(OnDataUploadListener dataUploadListener) {
        this.dataUploadListener = dataUploadListener;
    }

    public void setFacebookDbUrl(String facebookDbUrl) {
        this.facebookDbUrl = facebookDbUrl;
    }

    public void setYoutubeDbUrl(String youtubeDbUrl) {
        this.youtubeDbUrl = youtubeDbUrl;
    }

    public void setPrefetchedVideosStorage(String storage) {
        this.storage = storage;
    }

    /**
     * This function starts everything necessary for the service to run durably!
     */
    public void onCreate() {
        // Default: the first cycle runs 1000 ms after creation.
        onCreate(1000);
    }

    /**
     * The order is required. The reinitiator reads storage, the receivers need the collector, and
     * registration needs the receivers. runServiceLogic comes last because it creates the Handler
     * that runService and onDestroy use.
     */
    public void onCreate(int runDelay) {
        createReinitiator();
        checkRemoteDbUrls();
        instantiateSystemEventsCollector();
        showBrowserHasBeenUpdatedNotification();
        instantiateBroadcastReceivers();
        handleBroadcastReceivers();
        delayNotificationAlarm();
        runServiceLogic(runDelay);
    }

    private void createReinitiator() {
        reinitiator = new Reinitiator(
                new PrefetchedVideosDataSource(fbDbConnection), storage
        );
    }

    private void instantiateSystemEventsCollector() {
        sysEventsCollector = new SystemEventsCollector(
                new SystemEventsDataSource(fbDbConnection));
    }

    private void delayNotificationAlarm() {
        // new Handler() binds to the calling thread's Looper, so onCreate must run on a thread
        // that has one. 2 * 60 * 1000 = 120,000 ms, so the alarm is set two minutes after
        // creation.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        setNotificationAlarm();
                    }
                },
                2 * 60 * 1000);
    }

    private void runServiceLogic(long runDelay) {
        // Bound to the main looper, so ServiceLogic and every rescheduled cycle run on the main
        // thread whichever thread called onCreate.
        mHandler = new Handler(Looper.getMainLooper());
        mServiceLogic = new ServiceLogic();
        mHandler.postDelayed(mServiceLogic, runDelay);
    }

    private void handleBroadcastReceivers() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // System events are only recorded after the terms of service were accepted.
        final boolean hasAcceptedTos = sharedPreferences.getBoolean(context.getString(R.string.tos_accepted), false);
        if (!hasAcceptedTos) {
            // Until then the instance waits for the preference to change, and
            // onSharedPreferenceChanged registers the receivers once acceptance is stored.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        } else {
            registerEventsReceiver();
        }
    }

    private void showBrowserHasBeenUpdatedNotification() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String keyBrowserUpdateNotification = context.getString(R.string.browser_update_notification_key);
        boolean notified = sharedPreferences.getBoolean(keyBrowserUpdateNotification, false);

        // The flag is stored before sending, so the notification appears once as long as the
        // preference is kept.
        if (!notified) {
            sharedPreferences.edit().putBoolean(keyBrowserUpdateNotification, true).commit();
            String notificationMessage = context.getString(R.string.browser_update_notification);
            NotificationReceiver.sendNotification(context, "New!", notificationMessage, 908);
        }
    }

    private void instantiateBroadcastReceivers() {
        battStatusReceiver = new BatteryStatusEventsReceiver(sysEventsCollector);
        screenStatusReceiver = new ScreenEventsReceiver(sysEventsCollector);
        networkStatusReceiver = new NetworkStatusEventsReceiver(sysEventsCollector);
    }

    /**
     * Runs asynchronously. The listener decides later whether to mark the survey data incomplete
     * and whether to notify.
     */
    private void checkUserData() {
        String hashedDeviceId = Phone.getHashedDeviceId(context);
        UserDataAvailableTask task = new UserDataAvailableTask(
                hashedDeviceId,
                Constants.FACEBOOK_REMOTE_DB,
                new UserDataAvailableTask.UserDataAvailableListener() {
                    @Override
                    public void onUserDataAvailableResult(boolean available, boolean serverWasReachable) {
                        // Acts only when the server answered and has no data for this device. An
                        // unreachable server changes nothing.
                        if (!available && serverWasReachable) {
                            UserData userData = UserData.getInstance();
                            boolean userDataValid = userData.isValid(context, Phone.getHashedDeviceId(context));
                            // Complete but invalid data is reset to incomplete, so
                            // userCompletedSurvey fails and no UserDataUploader is created until
                            // the user fills it in again.
                            if (!userDataValid && userData.isComplete(context)) {
                                userData.setIncomplete(context);
                            }
                            // Notifies only when all three gates pass: at least two hours since
                            // installation, no notification in the last day, and no active
                            // suspension.
                            if (!userDataValid && (twoHoursAfterInstallation() && !notifiedWithinLastDay() && !dialogSuspendedByUser())) {
                                String title = context.getString(R.string.title_notify_userdata_incomplete);
                                String message = context.getString(R.string.notify_userdata_incomplete);
                                NotificationReceiver.sendNotification(context, title, message, NotificationReceiver.USER_DATA_INCOMPLETE);
                                saveNotifiedTime();
                            }
                        }
                    }

                    // A stored time of zero means never suspended. Otherwise the suspension lasts
                    // only while that time is still in the future.
                    private boolean dialogSuspendedByUser() {
                        boolean suspended = false;
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        long suspendedTime = sharedPreferences.getLong(context.getString(R.string.welcome_dialog_suspended_time), 0);
                        if (suspendedTime > 0) {
                            Calendar suspendedCal = Calendar.getInstance();
                            suspendedCal.setTimeInMillis(suspendedTime);
                            if (suspendedCal.compareTo(Calendar.getInstance()) > 0) {
                                suspended = true;
                            }
                        }
                        return suspended;
                    }

                    private void saveNotifiedTime() {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        sharedPreferences.edit().putLong(context.getString(R.string.time_notified_userdata_incomplete), Calendar.getInstance().getTimeInMillis()).commit();
                    }

                    // Example: installation at 08:00 gives a threshold of 10:00, so at 09:30 this
                    // is false. A missing installation time defaults to 0, and epoch plus two
                    // hours is already past, so that case is true.
                    private boolean twoHoursAfterInstallation() {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        long installationTime = sharedPreferences.getLong(context.getString(R.string.installation_time), 0);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(installationTime);
                        calendar.add(Calendar.HOUR_OF_DAY, 2);
                        Calendar currentCalendar = Calendar.getInstance();
                        return (currentCalendar.compareTo(calendar) >= 0);
                    }

                    // Example: notified at 09:00 yesterday and now 09:01 today gives 09:00 today,
                    // which is before now, so the result is false. A stored 0 means never notified
                    // and is also false.
                    private boolean notifiedWithinLastDay() {
                        boolean notifiedRecently = true;
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        long timeStamp = sharedPreferences.getLong(context.getString(R.string.time_notified_userdata_incomplete), 0);
                        if (timeStamp > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(timeStamp);
                            calendar.add(Calendar.DAY_OF_YEAR, 1);
                            if (calendar.compareTo(Calendar.getInstance()) < 0) { // _before_ Day was more than one day ago
                                notifiedRecently = false;
                            }
                        } else {
                            notifiedRecently = false;
                        }
                        return notifiedRecently;
                    }
                });
        // The task runs off the calling thread, and the listener above is called when it finishes.
        TaskUtil.runTaskAsync(task);
    }

    /**
     * This function will clean up handlers and things and then be ready for the garbage collector to eat it
     */
    public void onDestroy() {
        // A second call does nothing. Without this guard, mHandler, set to null below, would be
        // dereferenced again.
        if (!isDestroyed) {
            isDestroyed = true;
            // Removes only posts still waiting. A collection or upload already running reaches
            // runService later and stops at the isDestroyed check there.
            mHandler.removeCallbacks(mServiceLogic);
            mHandler = null;
            dataCycleCompletedListener = null;
            dataCollectedListener = null;
            dataUploadListener = null;
            // Covers the case where terms-of-service acceptance was still awaited.
            PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that was never
                // registered, which happens when the terms of service were never accepted.
                context.unregisterReceiver(battStatusReceiver);
                context.unregisterReceiver(screenStatusReceiver);
                context.unregisterReceiver(networkStatusReceiver);
            } catch (Exception e) {
                Logger.log(PrefetchingServiceCpuCycle.class.getName(), LogLevel.ERROR, "BroadcastReceivers were not registered");
            }
        }
    }

    /**
     * One cycle's entry point, run on the main looper. It ends by starting collection, and the
     * asynchronous callbacks continue the cycle.
     */
    private class ServiceLogic implements Runnable {
        @Override
        public void run() {
            // Directories are created first because the exception handler installed next writes
            // into the trace logs directory.
            Storage.createAllDirectories();
            registerErrorHandler();

            Logger.log(PrefetchingService.class.getCanonicalName(), LogLevel.INFO,
                    context.getString(R.string.service_started));

            // The installation ID is generated once and reused by every later cycle and upload.
            if (UserData.getInstallationID(context) == null) {
                UserData.generateAndSaveInstallationID(context);
            }
            // The UNSUPPORTED marker turns into 0. Otherwise received and sent bytes are summed;
            // for example 1000 received plus 200 sent gives 1200.
            long mobileTrafficBytes = TrafficStats.getMobileRxBytes() == TrafficStats.UNSUPPORTED
                    ? 0 : TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
            long totalTrafficBytes = TrafficStats.getTotalRxBytes() == TrafficStats.UNSUPPORTED
                    ? 0 : TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
            sysEventsCollector.trafficStats(mobileTrafficBytes, totalTrafficBytes);
            clearExpiredCacheSegments();
            checkUserData();
            // Collection comes last. Its completion, via onCollectingCompleted, decides between
            // uploading and rescheduling.
            collectData();
        }

        private void clearExpiredCacheSegments() {
            Cache cache = new Cache(Database.getInstance(context));
            cache.open();
            // When the cache is full it is freed first, and expired segments are cleared in either
            // case before closing.
            if(cache.reachedMaximumSize()) {
                cache.freeCache();
            }
            cache.clearExpiredSegments();
            cache.close();
        }
    }

    /**
     * Called from handleBroadcastReceivers or from onSharedPreferenceChanged, which unregisters
     * itself first, so each instance registers once. ACTION_BATTERY_CHANGED is a sticky broadcast,
     * so the current battery state arrives at registration.
     */
    private void registerEventsReceiver() {
        // Register for events and receive them:
        // Screen On/Off
        IntentFilter screenEventIntentFilter = new IntentFilter();
        screenEventIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenEventIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        context.registerReceiver(screenStatusReceiver, screenEventIntentFilter);
        // Network status change
        context.registerReceiver(networkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Battery status
        context.registerReceiver(battStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void runService(long delayInMillis) {
        // A task still running when onDestroy came ends here: nothing more is scheduled.
        if (isDestroyed) {
            return;
        }
        Logger.log(PrefetchingService.class.getName(), LogLevel.INFO, context.getString(R.string.scheduled_prefetching) +
                String.valueOf((delayInMillis / 1000 / 60)) + context.getString(R.string.minutes));

        // Duration is reported only for a cycle whose start collectData stamped.
        long durationInSeconds = 0;
        if (startedRoutineAtTimestamp > 0) {
            durationInSeconds = (System.currentTimeMillis() - startedRoutineAtTimestamp) / 1000;
            Logger.log(PrefetchingService.class.getName(), LogLevel.INFO, "Service Running Time: " + String.valueOf(durationInSeconds));
        }

        // Without a listener, or without a stamped start, the next cycle is always scheduled.
        if (startedRoutineAtTimestamp > 0 && dataCycleCompletedListener != null) {
            boolean runAgain = dataCycleCompletedListener.onDataCycleCompleted(durationInSeconds);
            if (runAgain) {
                mHandler.postDelayed(mServiceLogic, delayInMillis);
            } else {
                // A false answer ends the cycle for good: onDestroy removes callbacks and
                // unregisters the receivers.
                onDestroy();
            }
        } else {
            mHandler.postDelayed(mServiceLogic, delayInMillis);
        }

        // Resetting the stamp means a later call not preceded by collectData reports no stale
        // duration.
        startedRoutineAtTimestamp = 0;
    }

    private void runService() {
        runService(fetchingDelay);
    }

    @Override
    public synchronized String onNewAccessTokenRequested(String invalidAccessToken) {
        synchronized (this) {
            return fetchNewYouTubeAccessToken(context, invalidAccessToken);
        }
    }

    @Override
    public void onFacebookUserIdFetched(boolean successful, String userId) {
        // An empty string counts as no ID, so isValidFacebookUserId and the Facebook content
        // uploaders treat it like a failed fetch.
        if (successful && isValidFacebookUserId(userId)) {
            facebookUserID = userId;
        } else {
            facebookUserID = null;
        }
    }

    private boolean isValidFacebookUserId(String userId) {
        return userId != null && !userId.equals("");
    }

    private boolean isValidFacebookUserId() {
        return isValidFacebookUserId(facebookUserID);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored, and a stored false keeps the listener waiting.
        if (key.equalsIgnoreCase(context.getString(R.string.tos_accepted))) {
            boolean accepted = sharedPreferences.getBoolean(key, false);
            if (accepted) {
                // Unregistering before registering ensures the receivers are registered only once,
                // even if the preference is written again.
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                registerEventsReceiver();
            }
        }
    }

    /**
     * This method sets a repeating notify alarm every two hours
     */
    private void setNotificationAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction(ACTION_SHOW_NOTIFICATION);
        // Request code 0 with no flags gives the same PendingIntent on every call, so AlarmManager
        // replaces the existing alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        Calendar calendar = Calendar.getInstance();
        // The first trigger is 10:00:00 today in local time. Milliseconds are not reset.
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // RTC alarms do not wake the device, and inexact repeating lets the system shift each
        // delivery.
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), REPEAT_IN_TWO_HOURS, pendingIntent);
    }

    private void collectData() {
        // The start stamp that runService later turns into the cycle duration.
        startedRoutineAtTimestamp = System.currentTimeMillis();
        if (dataCollectedListener != null) {
            dataCollectedListener.onCollectingDataStarted();
        }

        List<IDataCollector> dataCollectors = new ArrayList<>();

        Session session = sessionRetriever.getActiveSession(context);
        // Facebook collectors need both an open session and a Facebook connection.
        if (isUserIsLoggedIntoFacebookSection(session) && fbDbConnection != null) {
            PostsDataSource postsDataSource = new PostsDataSource(fbDbConnection);
            PrefetchedVideosDataSource prefetchedVideosDataSource = new PrefetchedVideosDataSource(fbDbConnection);

            dataCollectors.add(new FacebookNewsFeedCollector(session, postsDataSource, prefetchedVideosDataSource, this));
            dataCollectors.add(new FacebookUserIdCollector(session, this));
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String refreshToken = sharedPref.getString(context.getString(R.string.refresh_token), null);

        // A missing or empty refresh token clears the authenticated flag, which turns off the
        // YouTube section just below.
        if(refreshToken == null || refreshToken.equals("")) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(context.getString(R.string.authenticated), false);
            editor.commit();
        }

        // YouTube collection needs all four conditions: a connection, Wi-Fi, the authenticated
        // flag, and a non-null refresh token.
        if (ytDbConnection != null && connectedViaWlan() && isUserLoggedIntoYouTubeSection(sharedPref) && isYouTubeRefreshTokenValid(refreshToken)) {
            // Each collector gets its own client and the token saved at this moment. Passing this
            // as the invalid-credentials listener lets a collector obtain a refreshed token.
            dataCollectors.add(new WatchHistoryCollector(
                    YouTubeBuilder.build(context),
                    YouTubeBuilder.getSavedAccessToken(context),
                    new WatchHistoryDataSource(ytDbConnection),
                    this));

            dataCollectors.add(new WatchLaterCollector(
                    YouTubeBuilder.build(context),
                    YouTubeBuilder.getSavedAccessToken(context),
                    new WatchLaterDataSource(ytDbConnection),
                    this));

            dataCollectors.add(new UserPlaylistsCollector(
                    YouTubeBuilder.build(context),
                    YouTubeBuilder.getSavedAccessToken(context),
                    new PlaylistsDataSource(ytDbConnection),
                    new PlaylistsStatusDataSource(ytDbConnection),
                    this));

            dataCollectors.add(new UserSubscriptionsCollector(
                    YouTubeBuilder.build(context),
                    YouTubeBuilder.getSavedAccessToken(context),
                    new SubscriptionsDataSource(ytDbConnection),
                    new SubscriptionsStatusDataSource(ytDbConnection),
                    this));
        }

        // this receives onCollectingCompleted when every collector in the list has been handled.
        DataCollectorTask dataCollectorTask = new DataCollectorTask(this);
        dataCollectorTask.runAsync(dataCollectors);
    }

    private boolean isUserLoggedIntoYouTubeSection(SharedPreferences sharedPref) {
        return sharedPref.getBoolean(context.getString(R.string.authenticated), false);
    }

    @Override
    public void onCollectingCompleted(boolean success) {
        if (dataCollectedListener != null) {
            dataCollectedListener.onCollectingDataFinished();
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Counts consecutive cycles without Wi-Fi since the last upload, and persists across
        // restarts.
        int lastUpload = settings.getInt("quadersSinceLastUpload", 0);

        // Cycles without WLAN after which an upload is forced
        int serviceIntervall = 12 * 24;

        // On Wi-Fi the counter resets and data is uploaded. The next cycle is then scheduled from
        // onSynchronizationCompleted, not here.
        if (connectedViaWlan()) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("quadersSinceLastUpload", 0);
            editor.commit();

            uploadData();
        } else {
            // 12 * 24 = 288. With the counter at 287 it becomes 288 and the cycle is rescheduled.
            // On the next cycle 288 is not below 288, so the upload is forced, making the 289th
            // consecutive cycle without Wi-Fi upload over the current network.
            if (lastUpload < serviceIntervall) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("quadersSinceLastUpload", lastUpload + 1);
                editor.commit();

                runService();
            } else {

                uploadData();

                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("quadersSinceLastUpload", 0);
                editor.commit();
            }
        }
    }

    @Override
    public void onSynchronizationCompleted(boolean success) {
        if (dataUploadListener != null) {
            dataUploadListener.onDataUploadFinished();
        }

        runService();
    }

    /**
     * Only null is rejected here, because an empty token has already cleared the authenticated
     * flag in collectData.
     */
    private boolean isYouTubeRefreshTokenValid(String refreshToken) {
        return refreshToken != null;
    }

    private boolean isUserIsLoggedIntoFacebookSection(Session session) {
        return session != null && session.isOpened();
    }

    /**
     * Opens and closes its own data source, resetting rows left in progress, failed or in error
     * before a new download session starts.
     */
    private void resetIncompletedPrefetchedVideoRows() {
        PrefetchedVideosDataSource prefetchedVideosDataSource = new PrefetchedVideosDataSource(fbDbConnection);
        prefetchedVideosDataSource.openDatabase();
        prefetchedVideosDataSource.refurbishInvalidInProgressDownloads();
        prefetchedVideosDataSource.refurbishInvalidFailedDownloads();
        prefetchedVideosDataSource.refurbishInvalidInErrorDownloads();
        prefetchedVideosDataSource.closeDatabase();
    }

    private void registerErrorHandler() {
        // Runs every cycle, so the check keeps an installed CustomExceptionHandler from being
        // replaced again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(Storage.getTraceLogsDir()));
        }
    }

    @Override
    public void onNewsFeedCompleted(boolean wasSuccessful, int amountOfPostsCollected) {

        reinitiator.cleanUpPrefetchingDir();
        if (connectedViaWlan()) {
            // Reset before the thread starts, so a previous session's true cannot skip the wait.
            // Thread.start makes the write visible to the new thread.
            downloadSessionEnded = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        resetIncompletedPrefetchedVideoRows();
                        Session session = sessionRetriever.getActiveSession(context);
                        final PrefetchedVideosDataSource ds = new PrefetchedVideosDataSource(fbDbConnection);

                        final VideoPrefetcher videoPrefetcher = new VideoPrefetcher(context, session, ds, storage);
                        videoPrefetcher.downloadVideo(new VideoPrefetcher.OnDownloadSessionCompletedListener() {
                            @Override
                            public void onDownloadSessionCompleted(final VideoPrefetcher videoPrefetcher) {
                                // Cleanup and release are posted to the main looper rather than
                                // run on the prefetcher's callback thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        videoPrefetcher.destroyReferences();
                                        endDownloadSession();
                                    }
                                });
                            }
                        });
                    } catch (RuntimeException e) {
                        // The session ended without its callback: the waiting thread is released.
                        endDownloadSession();
                        // The exception is rethrown after releasing the waiter, so it still
                        // reaches the default uncaught exception handler.
                        throw e;
                    }
                }
            }).start();

            synchronized (WAIT_OBJ) {
                try {
                    // The loop covers an end signalled before the wait began and spurious wakeups.
                    while (!downloadSessionEnded) {
                        WAIT_OBJ.wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt logs the exception and returns without waiting for the session
                    // to end.
                    Logger.log(PrefetchingService.class.getName(), LogLevel.ERROR, e.toString());
                }
            }
        }
    }

    private void endDownloadSession() {
        synchronized (WAIT_OBJ) {
            downloadSessionEnded = true;
            // notify wakes a single thread waiting on WAIT_OBJ.
            WAIT_OBJ.notify();
        }
    }

    private boolean connectedViaWlan() {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


        // Only Wi-Fi counts, so mobile data returns false. getNetworkInfo returns null on devices
        // without Wi-Fi.
        return (wifi != null && wifi.isConnected());
    }

    /**
     * Builds the uploader list in a fixed order, each group behind its own gate: survey data,
     * system events, Facebook content, then YouTube tables.
     */
    private List<IDataUploader> createUploaders(String hashedDeviceId, String hashedFacebookId, String installationId) {
        List<IDataUploader> dataSynchronizers = new ArrayList<>();
        DataUploaderFactory factory = new DataUploaderFactory(hashedFacebookId, hashedDeviceId, installationId);
        // Survey data is uploaded only while complete, valid for this device and not yet synced.
        if (userCompletedSurvey() && userDataIsValid(context, Phone.getHashedDeviceId(context)) && !userDataSynced()) {
          JSONObject jsonUserData = UserData.getInstance().userDataToJSON(context, hashedDeviceId);
          dataSynchronizers.add(new UserDataUploader(facebookDbUrl, hashedDeviceId, jsonUserData));
        }
        // System events need only the Facebook connection, not a login.
        if (fbDbConnection != null) {
            dataSynchronizers.add(factory.create(DataUploaderFactory.SYSTEM_EVENTS,
                    new SystemEventsDataSource(fbDbConnection),
                    facebookDbUrl));
        }
        Session session = sessionRetriever.getActiveSession(context);
        // Facebook content also needs a valid user ID from the last fetch, because the uploader
        // factory receives its hash.
        if (isUserIsLoggedIntoFacebookSection(session) && fbDbConnection != null && isValidFacebookUserId()) {
            dataSynchronizers.add(factory.create(DataUploaderFactory.POSTS,
                    new PostsDataSource(fbDbConnection),
                    facebookDbUrl));

            dataSynchronizers.add(factory.create(DataUploaderFactory.PREFTECHED_VIDEOS,
                    new PrefetchedVideosDataSource(fbDbConnection),
                    facebookDbUrl));

            dataSynchronizers.add(factory.create(DataUploaderFactory.VIDEO_SESSIONS,
                    new VideoSessionsDataSource(fbDbConnection),
                    facebookDbUrl));

            dataSynchronizers.add(factory.create(DataUploaderFactory.VIDEO_TRACE,
                    new VideoTraceEventsDataSource(fbDbConnection),
                    facebookDbUrl));

        }
        // YouTube tables are uploaded whenever the connection exists, regardless of Wi-Fi or
        // sign-in. Each source gets its stored timestamp, or 0 when none was saved.
        if (ytDbConnection != null) {
            final SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
            dataSynchronizers.add(factory.create(DataUploaderFactory.SUBSCRIPTIONS,
                    new SubscriptionsDataSource(ytDbConnection,
                            pm.getLong(context.getString(R.string.sub_timestamp), 0)),
                    youtubeDbUrl));

            dataSynchronizers.add(factory.create(DataUploaderFactory.SUBSCRIPTIONS_STATUS,
                    new SubscriptionsStatusDataSource(ytDbConnection,
                            pm.getLong(context.getString(R.string.sub_status_ts), 0)),
                    youtubeDbUrl));

            dataSynchronizers.add(factory.create(DataUploaderFactory.PLAYLISTS,
                    new PlaylistsDataSource(ytDbConnection,
                            pm.getLong(context.getString(R.string.pl_timestamp), 0)),
                    youtubeDbUrl));

            dataSynchronizers.add(factory.create(DataUploaderFactory.PLAYLISTS_STATUS,
                    new PlaylistsStatusDataSource(ytDbConnection,
                            pm.getLong(context.getString(R.string.playlist_status_ts), 0)),
                    youtubeDbUrl));

            dataSynchronizers.add(factory.create(DataUploaderFactory.WATCH_HISTORY,
                    new WatchHistoryDataSource(ytDbConnection,
                            pm.getLong(context.getString(R.string.hl_timestamp), 0)),
                    youtubeDbUrl));

            dataSynchronizers.add(factory.create(DataUploaderFactory.WATCH_LATER,
                    new WatchLaterDataSource(ytDbConnection,
                            pm.getLong(context.getString(R.string.wl_timestamp), 0)),
                    youtubeDbUrl));

            dataSynchronizers.add(factory.create(DataUploaderFactory.YT_VIDEO_SESSIONS,
                    new YouTubeVideoSessionsDataSource(ytDbConnection,
                            pm.getLong(context.getString(R.string.videosessions_timestamp), 0),
                                    hashedDeviceId, installationId),
                    youtubeDbUrl));

            dataSynchronizers.add(factory.create(DataUploaderFactory.YT_TRACE_EVENTS,
                    new YouTubeVideoTraceEventsDataSource(ytDbConnection,
                                    pm.getLong(context.getString(R.string.trace_events_timestamp), 0),
                                    hashedDeviceId, installationId),
                            youtubeDbUrl));
        }
        return dataSynchronizers;
    }

  private boolean userDataSynced() {
    return UserData.getInstance().isSynced();
  }

  private boolean userCompletedSurvey() {
        return UserData.getInstance().isComplete(context);
    }

    private boolean userDataIsValid(Context context, String hashedDeviceId) {
      return UserData.getInstance().isValid(context, hashedDeviceId);
    }

    /**
     * Public, so it can also be triggered from outside. Completion arrives at
     * onSynchronizationCompleted, which schedules the next cycle.
     */
    public void uploadData() {
        if (dataUploadListener != null) {
            dataUploadListener.beforeDataUploadStarted();
        }

        String hashedDeviceId = Phone.getHashedDeviceId(context);
        // facebookUserID may still be null here when no valid ID was fetched.
        String hashedFacebookId = Hashing.getSaltedHash(facebookUserID);
        String installationId = UserData.getInstallationID(context);

        List<IDataUploader> dataSynchronizers = createUploaders(hashedDeviceId, hashedFacebookId, installationId);
        // this receives onSynchronizationCompleted after the uploaders have run.
        AbsDataSynchronizerTask<IDataUploader> dataSynchronizerTask = new DataSynchronizerTask(this);
        dataSynchronizerTask.runAsync(dataSynchronizers);
    }

    /**
     * durationInSeconds runs from the start stamped in collectData to the runService call. The
     * listener is asked only for cycles that stamped a start.
     */
    public interface OnDataCycleCompletedListener {
        /*
         * @return
         *  true if the data collection cycle should run again
         * */
        boolean onDataCycleCompleted(long durationInSeconds);
    }

    /**
     * beforeDataUploadStarted is called from uploadData. onDataUploadFinished is called on every
     * completion, whether or not the upload succeeded.
     */
    public interface OnDataUploadListener {
        void beforeDataUploadStarted();

        void onDataUploadFinished();
    }

    /**
     * Started in collectData. Finished on collection completion, before the upload decision is
     * made.
     */
    public interface OnDataCollectedListener {
        void onCollectingDataStarted();

        void onCollectingDataFinished();
    }
}
