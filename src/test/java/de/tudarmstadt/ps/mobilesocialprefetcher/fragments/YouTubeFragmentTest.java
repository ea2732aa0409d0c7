/*
 * Drives YouTubeFragment hosted in a small BaseActivity through several flows: sign-in through a
 * device account or through AuthActivity's web page, a refused authorization, sign-out, and the
 * screens that list stored YouTube tables. Account, tokens and the authenticated flag are read
 * back from the default SharedPreferences. Sign-in, sign-out and table loading finish on
 * background threads, so waitFor runs the main looper until the expected view appears. For the
 * table screens, the four collectors run directly before the host starts, so the fragment is
 * created with a signed-in user and filled tables.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import de.tudarmstadt.ps.mobilesocialprefetcher.DataLayerTestSupport;
import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.BaseActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube.AuthActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.PlaylistsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.PlaylistsStatusDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.SubscriptionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.SubscriptionsStatusDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.WatchHistoryDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.WatchLaterDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.oauth.Tokens;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.Configuration;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.PrefetchingServiceCpuCycle;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.UserPlaylistsCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.UserSubscriptionsCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.WatchHistoryCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.WatchLaterCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.YouTubeBuilder;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.callbacks.OnInvalidCredentialsListener;
import standin.StandInServer;
import sun.misc.Unsafe;

/**
 * YouTube sign-in, sign-out and the table screens, through YouTubeFragment as the drawer shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YouTubeFragmentTest {

    private static final String ACCOUNT = "alice@example.com";
    /**
     * The tests compare the fragment's stored token with the one getToken returns for this account
     * and scope.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/youtube.readonly";

    /** Hosts the fragment as MainActivity does, in a BaseActivity. */
    public static class Host extends BaseActivity {
        @Override
        protected String defineActionBarTitle() {
            return "YouTube";
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // commitNow adds the fragment synchronously, so its views exist as soon as setup
            // returns.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new YouTubeFragment(), YouTubeFragment.TAG).commitNow();
        }
    }

    private Host host;
    private SharedPreferences prefs;

    @Rule
    public final TestRule freshDatabases = DataLayerTestSupport.freshDatabases();

    @Before
    public void setUp() throws Exception {
        // Called before every test; the token prefixes checked after the AuthActivity sign-in are
        // what that sign-in receives.
        StandInServer.shared();
    }

    @After
    public void tearDown() {
        // Puts the demo flag back to false after every test, since setDemoFlag writes a static
        // field that later tests would otherwise see.
        setDemoFlag(false);
    }

    private Host startHost() {
        // setup runs create, start and resume, so the fragment's views exist when this returns.
        // prefs is bound only here, so pref must not be called before startHost.
        host = Robolectric.buildActivity(Host.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(host);
        return host;
    }

    private String pref(int key) {
        // Returns null when the key is absent, which the sign-out and refusal tests use to show
        // that a value was removed or never written.
        return prefs.getString(host.getString(key), null);
    }

    @Test
    public void signInWithDeviceAccount() throws Exception {
        addDeviceAccount();
        startHost();

        host.findViewById(R.id.logInAccManagerButton).performClick();
        // This login button starts the platform's account chooser for a result; the test answers
        // it as if the user had picked ACCOUNT.
        ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", picker.intent.getComponent().getClassName());

        // receiveResult hands the picked name to the activity's result handling, which requests
        // the token in the background.
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        waitFor(() -> host.findViewById(R.id.logout_button) != null);

        // "accountManager" as refresh token marks the device-account flow; signedIn writes the
        // same value.
        assertEquals(GoogleAuthUtil.getToken(host, ACCOUNT, SCOPE), pref(R.string.received_token));
        assertEquals("accountManager", pref(R.string.refresh_token));
        assertEquals(ACCOUNT, pref(R.string.key_youtube_acc_name));
        assertTrue(prefs.getBoolean(host.getString(R.string.authenticated), false));
    }

    /** An account the device does not hold gets no token, so the login screen stays. */
    @Test
    public void signInWithUnknownAccountStaysOnLoginScreen() throws Exception {
        startHost();
        host.findViewById(R.id.logInAccManagerButton).performClick();
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "mallory@example.com"));
        // The end of the attempt is taken as the moment the latest dialog stops showing; the login
        // button still being there then shows the attempt failed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(host.findViewById(R.id.logInButton));
        assertNull(pref(R.string.received_token));
        assertFalse(prefs.getBoolean(host.getString(R.string.authenticated), false));
    }

    @Test
    public void signInThroughAuthActivity() throws Exception {
        startHost();
        host.findViewById(R.id.logInButton).performClick();
        // This login button starts AuthActivity for a result, not the account chooser.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(AuthActivity.class.getName(), request.getComponent().getClassName());

        // The request intent is passed on, so AuthActivity sees exactly what the fragment sent.
        final AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, request).setup().get();
        WebView page = authPage(auth);
        String authUrl = shadowOf(page).getLastLoadedUrl();
        // The base address can be changed through the msp.google.auth.url system property; the
        // assertion reads the same property with the same default.
        assertTrue(authUrl, authUrl.startsWith(System.getProperty("msp.google.auth.url", "https://accounts.google.com/o/oauth2/auth") + "?"));
        assertTrue(authUrl, authUrl.contains("client_id=" + AuthActivity.CLIENT_ID));
        assertTrue(authUrl, authUrl.contains("response_type=code"));

        // Google sends the browser back to the redirect address with the code, which the
        // stand-in's token endpoint exchanges for tokens.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost/?code=4/the-code"));
        // The code is exchanged in the background, so the test waits until AuthActivity finishes
        // itself.
        waitFor(() -> auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // The two activities were built separately, so AuthActivity's result is handed to the host
        // by hand.
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, shadowOf(auth).getResultIntent());

        assertNotNull(host.findViewById(R.id.logout_button));
        // Only the prefixes are checked, since the rest of each token varies.
        assertTrue(pref(R.string.received_token).startsWith("ya29.standin-"));
        assertTrue(pref(R.string.refresh_token).startsWith("1/standin-"));
        assertTrue(prefs.getBoolean(host.getString(R.string.authenticated), false));
    }

    /** Denying access on Google's page cancels the sign-in and leaves the login screen. */
    @Test
    public void refusedAuthorizationCancels() {
        startHost();
        host.findViewById(R.id.logInButton).performClick();
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, request).setup().get();
        WebView page = authPage(auth);

        // An error parameter instead of a code makes AuthActivity finish at once with
        // RESULT_CANCELED, so no waiting is needed here.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost/?error=access_denied");

        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
        shadowOf(host).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(auth).getResultIntent());
        assertNotNull(host.findViewById(R.id.logInButton));
        assertNull(pref(R.string.refresh_token));
    }

    @Test
    public void signOut() throws Exception {
        addDeviceAccount();
        // The preferences are written before startHost, so the fragment opens signed in and shows
        // the logout button.
        final String token = signedIn();
        startHost();

        host.findViewById(R.id.logout_button).performClick();
        // Sign-out finishes in the background; the login button coming back marks its end.
        waitFor(() -> host.findViewById(R.id.logInButton) != null);

        assertNull(pref(R.string.received_token));
        assertNull(pref(R.string.refresh_token));
        assertNull(pref(R.string.key_youtube_acc_name));
        assertFalse(prefs.getBoolean(host.getString(R.string.authenticated), false));
        // The token was revoked, so the account gets a new one next time.
        assertNotEquals(token, GoogleAuthUtil.getToken(host, ACCOUNT, SCOPE));
    }

    @Test
    public void tableScreensShowCollectedData() throws Exception {
        collectYouTubeData();
        startHost();

        // Outside demo mode, only these four table buttons are visible and the two status buttons
        // stay hidden.
        int[] shown = {R.id.displayWatchHistoryButton, R.id.displayWatchLaterButton,
                R.id.displayUserPlaylistButton, R.id.displaySubscriptionButton};
        for (int button : shown) {
            assertEquals(View.VISIBLE, host.findViewById(button).getVisibility());
        }
        assertEquals(View.GONE, host.findViewById(R.id.displayPlaylistStatusButton).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.displaySubscriptionStatusButton).getVisibility());

        // Each table is checked against the screen its own button opens.
        assertScreenShowsTable(R.id.displayWatchHistoryButton, YouTubeDbConnection.TABLE_WATCH_HISTORY);
        assertScreenShowsTable(R.id.displayWatchLaterButton, YouTubeDbConnection.TABLE_WATCH_LATER);
        assertScreenShowsTable(R.id.displayUserPlaylistButton, YouTubeDbConnection.TABLE_PLAYLISTS);
        assertScreenShowsTable(R.id.displaySubscriptionButton, YouTubeDbConnection.TABLE_SUBSCRIPTIONS);
    }

    /** In demo mode the two status screens are offered as well. */
    @Test
    public void demoModeShowsStatusScreens() throws Exception {
        collectYouTubeData();
        // The flag must be set before the host starts, because the visibility is checked right
        // after the start.
        setDemoFlag(true);
        startHost();

        assertEquals(View.VISIBLE, host.findViewById(R.id.displayPlaylistStatusButton).getVisibility());
        assertScreenShowsTable(R.id.displayPlaylistStatusButton, YouTubeDbConnection.TABLE_PLAYLISTS_STATUS);
        assertScreenShowsTable(R.id.displaySubscriptionStatusButton, YouTubeDbConnection.TABLE_SUBSCRIPTIONS_STATUS);
    }

    /** The screen the button opens lists every stored row of the table. */
    private void assertScreenShowsTable(int button, String table) throws Exception {
        // The count is read straight from the database, and the connection is closed again right
        // after, so its open count is back where it was.
        YouTubeDbConnection db = YouTubeDbConnection.getInstance(host);
        int stored = (int) DatabaseUtils.queryNumEntries(db.openDatabase(), table);
        db.closeDatabase();
        // Requires at least one stored row, so an empty screen cannot pass by matching an empty
        // table.
        assertTrue(table, stored > 0);
        assertEquals(table, stored, rowsShownBy(button));
    }

    private static WebView authPage(Activity auth) {
        return (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void addDeviceAccount() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(ACCOUNT, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE));
    }

    /** Signs in as the device-account flow leaves it and returns the access token. */
    private String signedIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // Writes what the device-account flow leaves behind: the account name, a Tokens value with
        // "accountManager", 3600 and "bearer", and the authenticated flag.
        p.edit().putString(context.getString(R.string.key_youtube_acc_name), ACCOUNT).commit();
        String token = GoogleAuthUtil.getToken(context, ACCOUNT, SCOPE);
        PrefetchingServiceCpuCycle.saveYouTubeToken(context, new Tokens(token, "accountManager", 3600, "bearer"));
        p.edit().putBoolean(context.getString(R.string.authenticated), true).commit();
        return token;
    }

    /** Runs the four YouTube collectors against the stand-in API as the service cycle builds them. */
    private void collectYouTubeData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        addDeviceAccount();
        signedIn();

        // Returns null when a new token is requested, so a rejected token is not refreshed during
        // collection.
        OnInvalidCredentialsListener noRefresh = new OnInvalidCredentialsListener() {
            @Override
            public String onNewAccessTokenRequested(String invalidAccessToken) {
                return null;
            }
        };
        YouTubeDbConnection db = YouTubeDbConnection.getInstance(context);
        String accessToken = YouTubeBuilder.getSavedAccessToken(context);
        // Each collector gets its own YouTubeBuilder.build instance and the saved token; the
        // playlist and subscription collectors also fill their status tables.
        new WatchHistoryCollector(YouTubeBuilder.build(context), accessToken,
                new WatchHistoryDataSource(db), noRefresh).fetchData();
        new WatchLaterCollector(YouTubeBuilder.build(context), accessToken,
                new WatchLaterDataSource(db), noRefresh).fetchData();
        new UserPlaylistsCollector(YouTubeBuilder.build(context), accessToken,
                new PlaylistsDataSource(db), new PlaylistsStatusDataSource(db), noRefresh).fetchData();
        new UserSubscriptionsCollector(YouTubeBuilder.build(context), accessToken,
                new SubscriptionsDataSource(db), new SubscriptionsStatusDataSource(db), noRefresh).fetchData();
    }

    /** Clicks the button, opens the screen it starts and counts the table rows below the header. */
    private int rowsShownBy(int button) throws Exception {
        host.findViewById(button).performClick();
        // Takes the intent the click started, and loads the screen's class from its component
        // name, so the helper works for any of the table activities.
        Intent intent = shadowOf(host).getNextStartedActivity();
        final ActivityController<? extends Activity> screen =
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        final ScrollView scroll = (ScrollView) screen.get().findViewById(R.id.scrollView);
        // The table is placed into the scroll view after a background load, so the scroll view has
        // its single child only once loading is done.
        waitFor(() -> scroll.getChildCount() == 1);
        // The first child of the TableLayout is the header row, hence the minus one: a TableLayout
        // with 6 children shows 5 stored rows.
        int rows = ((TableLayout) scroll.getChildAt(0)).getChildCount() - 1;
        // Each screen is destroyed before the next button is clicked.
        screen.pause().stop().destroy();
        return rows;
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds. The condition is checked before each round, and each round
        // runs the main looper and then sleeps 10 ms, so background threads can post their
        // results.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Configuration.DEMO_FLAG is a static final Boolean; the test switches it without changing the code. */
    private static void setDemoFlag(boolean on) {
        try {
            // Reads the Unsafe singleton through its private theUnsafe field.
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            Field flag = Configuration.class.getField("DEMO_FLAG");
            // Writes the boxed value straight into the static field's storage at its offset, which
            // a plain Field.set refuses for a static final field. Boolean is an object, not a
            // compile-time constant, so code that reads the field sees the new value.
            unsafe.putObject(unsafe.staticFieldBase(flag), unsafe.staticFieldOffset(flag), Boolean.valueOf(on));
        } catch (ReflectiveOperationException e) {
            // Turns any reflection failure into an AssertionError, so the test stops instead of
            // running with the wrong flag.
            throw new AssertionError(e);
        }
    }
}
