/*
 * Shows either a login screen or a YouTube home screen inside one fragment, choosing between them
 * by whether the default shared preferences hold an authenticated flag and a refresh token. Login
 * takes one of two paths: AuthActivity returns a Tokens object that is stored in preferences and
 * passed to PrefetchingServiceCpuCycle, or an account chosen with AccountPicker is handed to
 * GoogleAuthUtil in a background AsyncTask to fetch a read-only YouTube access token. Results from
 * both paths come back through onActivityResult, routed by request code. Token-fetch failures go
 * to handleException, which limits recovery attempts with a retry counter. The home screen's
 * buttons open the display activities, and logout invalidates the stored access token before
 * showing the login screen again.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.fragments;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube.AuthActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube.DisplayHLActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube.DisplayPlaylistActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube.DisplayPlaylistStatusActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube.DisplaySubscriptionActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube.DisplaySubscriptionStatusActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube.DisplayWLActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube.YouTubeActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.BasicMenuItem;
import de.tudarmstadt.ps.mobilesocialprefetcher.oauth.Tokens;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.Configuration;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.PrefetchingServiceCpuCycle;

import java.io.IOException;

/**
 * Fragment containing the login and operation elements for the YouTube app.
 */
public class YouTubeFragment extends ContentViewFragment {

    public static final String TAG = YouTubeFragment.class.getName();

    /**
     * Request code for the account picker; onActivityResult uses it to route the chosen account to
     * saveAccountName and loadAccessToken.
     */
    private static final int INTENT_ACC_PICKER = 9814;

    /**
     * Request code shared by the Play Services error dialog and the recoverable-auth intent;
     * onActivityResult retries the token fetch on RESULT_OK and logs out otherwise.
     */
    private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 4572;
    private static final int INTENT_YOUTUBE_AUTHORIZE = 22348;
    /**
     * Request code for AuthActivity; a RESULT_OK reply carries the Tokens extra read in
     * saveReceivedTokens.
     */
    private static final int REQ_OAUTH = 123;

    /**
     * Root inflated in onCreateView; every later screen is swapped in as its only child, and all
     * button lookups search this tree.
     */
    private ViewGroup mRootLayout;
    /**
     * Set in onActivityCreated and read only by updateLayout; other methods fetch the default
     * preferences again on each call.
     */
    private SharedPreferences preferences;

    // Counter to avoid an endless loop in case of failure
    private int loginRetries = 0;


    /**
     * Replaces the fragment's content with the given layout, nested inside mRootLayout rather than
     * replacing it. Callers must look up buttons only after this call, because the old children
     * are removed.
     */
    private void setFragmentContentView(int layout) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Inflated with a null parent, so the layout params set below are the ones that apply when
        // it is added.
        View v = LayoutInflater.from(getActivity()).inflate(layout, null, false);

        mRootLayout.removeAllViews();
        mRootLayout.addView(v, params);
    }

    /**
     * Picks the initial layout from the authenticated flag alone; onActivityCreated then calls
     * updateLayout, which also checks the refresh token and may swap the content.
     */
    private int getLayoutResource() {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (!sharedPref.getBoolean(getString(R.string.authenticated), false)) {

            return R.layout.activity_main;
        } else {

            return R.layout.activity_main_logged_in;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {


        // onCreateView only inflates the root; content selection and button wiring happen later in
        // onActivityCreated, once the activity is available for preferences.
        final int resId = getLayoutResource();

        mRootLayout = (ViewGroup) inflater.inflate(resId, container, false);

        return mRootLayout;


    }

    /**
     * Identifies this fragment with the YouTube entry of the app's menu.
     */
    @Override
    protected int defineId() {
        return BasicMenuItem.YOUTUBE;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before updateLayout, which reads the preferences field; reversing the order
        // would dereference a null field.
        createSharedPreferences();


        updateLayout();
    }

    /**
     * Creates the shared preferences object.
     */
    private void createSharedPreferences() {

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

    }

    /**
     * Supplies the YouTube string as the subtitle shown for this fragment.
     */
    @Override
    protected String setSubtitle() {
        return getString(R.string.youtube);
    }

    /**
     * Update the Layout according to the current login state.
     */
    private void updateLayout() {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final String refreshToken = sharedPref.getString(getString(R.string.refresh_token), null);

        // Both conditions are required for the home screen: a stored authenticated flag and a
        // non-null refresh token. If either is missing, the login screen is shown.
        if (!preferences.getBoolean(getString(R.string.authenticated), false) || refreshToken == null) {

            displayLoginScreen();
        } else {
            loadHomeScreen();
        }
    }

    /**
     * Get the Buttons for manual and accountmanager login and assign their onClick listeners.
     */
    private void findLoginLayoutViews() {
        // These lookups depend on displayLoginScreen having just inflated the login layout into
        // mRootLayout.
        final Button logInButton = (Button) mRootLayout.findViewById(R.id.logInButton);

        logInButton.setEnabled(true);
        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Manual login path: AuthActivity's result arrives in onActivityResult under
                // REQ_OAUTH.
                final Intent intent = new Intent(getActivity(), AuthActivity.class);
                startActivityForResult(intent, REQ_OAUTH);
            }
        });

        final Button logInButtonAccManager = (Button) mRootLayout.findViewById(R.id.logInAccManagerButton);

        logInButtonAccManager.setEnabled(true);
        logInButtonAccManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Account-manager login path; its result arrives in onActivityResult under
                // INTENT_ACC_PICKER.
                createAccountPicker();
            }
        });

        Logger.log(YouTubeFragment.class.getName(), LogLevel.INFO, getString(R.string.user_signing_in_first_time));
    }

    /**
     * Create the intent to start AccountPicker and call it for result.
     */
    private void createAccountPicker() {

        // Reset loginRetries variable
        loginRetries = 0;

        // Restricts the picker to Google accounts and does not force the prompt when only one such
        // account could be chosen.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);

        startActivityForResult(intent, INTENT_ACC_PICKER);
    }

    /**
     * Handle the results of the different login attempts. Proceed to the next login screen if the login was successful.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // A REQ_OAUTH result other than RESULT_OK or RESULT_CANCELED changes nothing on screen.
        if (requestCode == REQ_OAUTH) {

            if (resultCode == Activity.RESULT_OK) {

                saveTokensAndDisplayHomeScreen(data);
                Logger.log(YouTubeFragment.class.getName(), LogLevel.INFO, getString(R.string.user_gave_access));
            } else if (resultCode == Activity.RESULT_CANCELED) {

                displayLoginScreen();
                Logger.log(YouTubeFragment.class.getName(), LogLevel.INFO, getString(R.string.user_refused_access));
            }
        } else if (requestCode == INTENT_ACC_PICKER) {

            // A cancelled account picker is ignored, so the login screen stays as it was.
            if (resultCode == Activity.RESULT_OK) {

                saveAccountName(data);
                // The account name is committed before this call, because the background task
                // reads it back from preferences.
                loadAccessToken();
            }
        } else if (requestCode == INTENT_YOUTUBE_AUTHORIZE
                || requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {

            // Only a RESULT_OK reply retries the token fetch; a declined recovery goes to logout
            // without a progress dialog.
            if (resultCode == Activity.RESULT_OK) {
                // Receiving a result that follows a GoogleAuthException, try authorizing again
                loadAccessToken();
            } else {
                // The recovery was not successful, so the user is logged out.
                logout(false);
            }
        }
    }

    /**
     * Extract the selected account from the given intent and save it in the SharedPreferences.
     */
    private void saveAccountName(Intent data) {
        // The picker returns the account name under the standard AccountManager key; it is stored
        // as is, even if absent.
        String accName =
                data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        saveAccName(accName);
    }

    /**
     * Load the manual login screen.
     */
    private void displayLoginScreen() {
        // The login buttons exist only after this layout is inflated, so the wiring must follow
        // it.
        setFragmentContentView(R.layout.activity_main);
        findLoginLayoutViews();
    }

    /**
     * Save the new tokens and load the main screen.
     */
    private void saveTokensAndDisplayHomeScreen(final Intent data) {
        // The flag is written before the home screen loads, so a later updateLayout also finds the
        // refresh token stored by saveReceivedTokens.
        setUserAuthenticated();

        saveReceivedTokens(data);

        loadHomeScreen();
    }

    /**
     * Handle exceptions during login: retry the recovery a limited number of times, then notify the user
     * that the login failed.
     */
    public void handleException(final Exception e) {
        // Called from the token task's background thread; the UI work is posted to the main
        // thread. With loginRetries reset to zero, the first and second failures (counts 1 and 2)
        // go to processException, and the third (count 3) only shows the failure toast. A
        // successful fetch resets the counter to zero.
        loginRetries++;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (loginRetries < 3) {
                    processException(e);
                } else {

                    Toast.makeText(getActivity(), R.string.youtube_login_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Handle the exceptions occurring during login.
     */
    private void processException(final Exception e) {
        // GoogleAuthUtil.getToken can throw several exceptions.
        // The auth exceptions are usually recoverable by the user,
        // other exceptions are not
        if (e instanceof GooglePlayServicesAvailabilityException) {
            // the error code is used by Google Play services to decide what to do
            int statusCode = ((GooglePlayServicesAvailabilityException) e).getConnectionStatusCode();
            // ask Google Play services, what to do with it
            Dialog dialog =
                    GooglePlayServicesUtil.
                            getErrorDialog(statusCode, getActivity(), REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
            // and wait for the result from Google Play services
            dialog.show();
        } else if (e instanceof UserRecoverableAuthException) {
            // Start the user recoverable action using the intent returned by
            // getIntent()
            Intent intent = ((UserRecoverableAuthException) e).getIntent();
            // This shares the Play Services request code, so onActivityResult handles both
            // recovery kinds the same way.
            startActivityForResult(intent, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
        } else if (e instanceof IOException) {
            //try again in 2 sec
            new Handler().postDelayed(new Runnable() {
                // The Handler is created inside the runOnUiThread callback, so the retry is posted
                // to the main thread's looper after 2000 ms.
                @Override
                public void run() {

                    loadAccessToken();
                }
            }, 2000);
        } else {
            // Any other exception ends the attempt with a toast and no further retry.
            Toast.makeText(getActivity(), R.string.youtube_login_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asynchronously get the tokens from the AccountManager and save them.
     * Load the home screen afterwards.
     */
    private void loadAccessToken() {
        // Fetching the token might take some seconds, so it is done in a background thread

        AsyncTask<Void, Void, Boolean> taskToken = new AsyncTask<Void, Void, Boolean>() {

            // Held by the task so onPostExecute can dismiss the dialog that onPreExecute showed.
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Show ProgressDialog
                progressDialog = ProgressDialog.show(getActivity(), null, null, false);
            }

            @Override
            protected Boolean doInBackground(Void... voids) {

                // Reads the account name saved by saveAccName under the same key; no account is
                // chosen here.
                SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

                String accName = s.getString(getString(R.string.key_youtube_acc_name), null);
                // GoogleAuthUtil.getToken blocks, which is why it runs in doInBackground. It
                // requests only the YouTube read-only scope.
                try {
                    // getToken throws different types of Exceptions, if anything goes wrong
                    final String accessToken = GoogleAuthUtil.getToken(getActivity(), accName,
                            "oauth2:https://www.googleapis.com/auth/youtube.readonly");

                    // Tokens are saved via SharedPreferences, as they haven't been received as
                    // Intent but through AccountManager.

                    PrefetchingServiceCpuCycle.saveYouTubeToken(getActivity(), new Tokens(accessToken, "accountManager", 3600, "bearer"));

                    // Reset the amount of retries in getToken
                    loginRetries = 0;
                    // Returning true lets onPostExecute, on the main thread, mark the user
                    // authenticated and show the home screen.
                    return true;
                } catch (final IOException e) {
                    // Both exception kinds are passed to handleException, which counts the attempt
                    // and picks a recovery path. The task still returns false, so the screen does
                    // not change.
                    handleException(e);
                } catch (final GoogleAuthException e) {
                    handleException(e);
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The dialog is dismissed on both success and failure; on failure no layout change
                // follows.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                if (result) {
                    setUserAuthenticated();
                    loadHomeScreen();
                }
            }
        };
        // Each call starts a new task; the IOException path schedules further calls after a delay.
        taskToken.execute();
    }

    /**
     * Save account name in SharedPreferences.
     */
    private void saveAccName(String accName) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // commit writes synchronously, so loadAccessToken, called right after, can read the name.
        s.edit().putString(getString(R.string.key_youtube_acc_name), accName).commit();
    }

    /**
     * Save the user login state. Will be remembered, even if the user closes the app.
     */
    private void setUserAuthenticated() {
        // The flag persists across app restarts and is read by getLayoutResource and updateLayout
        // to decide which screen to show.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getString(R.string.authenticated), true);
        editor.commit();
    }

    /**
     * Save the tokens received in the intent.
     */
    private void saveReceivedTokens(final Intent data) {

        // Expects AuthActivity to have put a Tokens object under EXTRA_TOKENS; the cast fails if
        // another type is stored.
        final Tokens tokens = (Tokens) data.getSerializableExtra(AuthActivity.EXTRA_TOKENS);

        PrefetchingServiceCpuCycle.saveYouTubeToken(getActivity(), tokens);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.Editor editPref = sharedPref.edit();

        // All four fields go into one editor and are written by a single commit. The refresh token
        // stored here is what updateLayout requires before showing the home screen.
        editPref.putString(getString(R.string.received_token), tokens.getAccessToken());
        editPref.putString(getString(R.string.refresh_token), tokens.getRefreshToken());
        editPref.putString(getString(R.string.token_type), tokens.getTokenType());
        editPref.putLong(getString(R.string.token_expires_in), tokens.getExpiresIn());

        editPref.commit();

        Logger.log(YouTubeFragment.class.getName(), LogLevel.INFO, getString(R.string.new_access_tokens));
        Logger.log(YouTubeFragment.class.getName(), LogLevel.INFO, getString(R.string.refresh_token_log));
    }

    /**
     * Load the home screen. Assign OnClickListeners to the buttons.
     */
    private void loadHomeScreen() {
        // Replaces the current content, so every button below must be looked up and wired again
        // each time the home screen loads.
        setFragmentContentView(R.layout.activity_main_logged_in);


        final Button viewWatchHistoryButton = (Button) mRootLayout.findViewById(R.id.displayWatchHistoryButton);
        viewWatchHistoryButton.setEnabled(true);
        viewWatchHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(getActivity(), DisplayHLActivity.class));
            }
        });

        final Button viewWatchLaterButton = (Button) mRootLayout.findViewById(R.id.displayWatchLaterButton);
        viewWatchLaterButton.setEnabled(true);
        viewWatchLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                startActivity(new Intent(getActivity(), DisplayWLActivity.class));
            }
        });

        final Button viewUserPlaylistButton = (Button) mRootLayout.findViewById(R.id.displayUserPlaylistButton);
        viewUserPlaylistButton.setEnabled(true);
        viewUserPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(getActivity(), DisplayPlaylistActivity.class));
            }
        });

        final Button viewSubscriptionButton = (Button) mRootLayout.findViewById(R.id.displaySubscriptionButton);
        viewSubscriptionButton.setEnabled(true);
        viewSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(getActivity(), DisplaySubscriptionActivity.class));
            }
        });

        final Button viewPlaylistStatusButton = (Button) mRootLayout.findViewById(R.id.displayPlaylistStatusButton);
        viewPlaylistStatusButton.setEnabled(true);
        viewPlaylistStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(getActivity(), DisplayPlaylistStatusActivity.class));
            }
        });


        final Button viewSubscriptionStatusButton = (Button) mRootLayout.findViewById(R.id.displaySubscriptionStatusButton);
        viewSubscriptionStatusButton.setEnabled(true);
        viewSubscriptionStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(getActivity(), DisplaySubscriptionStatusActivity.class));
            }
        });

        // Both status buttons are wired first and hidden only outside demo mode.
        if (!Configuration.DEMO_FLAG) {
            // The status views are only shown in demo mode
            viewPlaylistStatusButton.setVisibility(View.GONE);
            viewSubscriptionStatusButton.setVisibility(View.GONE);
        }


        final Button logoutButton = (Button) mRootLayout.findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A user-started logout shows a blocking progress dialog.
                logout(true);
            }
        });

        final Button youtubeButton = (Button) mRootLayout.findViewById(R.id.youtube_button);
        youtubeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(getActivity(), YouTubeActivity.class));
            }
        });
    }

    /**
     * Revoke all saved tokens and show the login screen.
     */
    private void logout(final boolean showProgressDialog) {

        // Runs on a background thread because GoogleAuthUtil.invalidateToken and clearToken may
        // block.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Indeterminate and not cancelable, so the user cannot interrupt logout halfway.
                if (showProgressDialog)
                    progressDialog = ProgressDialog.show(getActivity(), null, null, true, false);
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Only the token stored under received_token is invalidated on the Google side.
                final String accessToken = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.received_token), null);

                // With no stored access token, the Google calls are skipped and only the local
                // tokens are cleared.
                if (accessToken != null) {
                    try {
                        // Failures are printed and swallowed, so logout always goes on to clear
                        // the locally saved tokens.
                        GoogleAuthUtil.invalidateToken(getActivity(), accessToken);
                        GoogleAuthUtil.clearToken(getActivity(), accessToken);
                    } catch (GoogleAuthException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Clears the tokens held by the prefetching service side, whichever login path
                // saved them.
                PrefetchingServiceCpuCycle.clearYouTubeTokens(getActivity());

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // The login screen appears only after the background work finishes, so its buttons
                // are wired on the main thread.
                displayLoginScreen();
            }
        };
        task.execute();
    }
}
