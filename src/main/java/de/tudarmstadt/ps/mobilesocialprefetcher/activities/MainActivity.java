package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.application.SocialMonitorApplication;
import de.tudarmstadt.ps.mobilesocialprefetcher.fragments.FacebookFragment;
import de.tudarmstadt.ps.mobilesocialprefetcher.fragments.YouTubeFragment;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.BasicMenuItem;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.items.AboutMenuItem;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.items.FacebookMenuItem;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.items.FurtherInfosMenuItem;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.items.SettingsItem;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.items.SocialNetworksMenuItem;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.items.TourMenuItem;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.items.YoutubeMenuItem;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.UserData;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.PrefetchingService;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.collecting.facebook.UserDataAvailableTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Constants;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Phone;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.TaskUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer activity that starts the prefetching service and shows the dialogs either when the
 * launching intent asks for them or when the server reports no data for this device.
 */
public class MainActivity extends NavigationDrawerActivity implements UserDataAvailableTask.UserDataAvailableListener {

    private boolean doubleBackToExitPressedOnce = false;
    /**
     * -1 means no content fragment has been shown yet. The first replace is then kept off the back
     * stack, so back on the first screen reaches the exit logic.
     */
    private int currentContentId = -1;
    /**
     * Ensures the server is asked at most once per activity instance.
     */
    private boolean dataChecked = false;
    /**
     * Set when the dialogs are due. They are shown at the next onResume, once the activity is in
     * the foreground.
     */
    private boolean mustShowDialogs = false;
    /**
     * True between onResume and onPause, while dialogs can be shown.
     */
    private boolean isResumed = false;

    @Override
    protected int defineContentView() {
        return R.layout.navigation_drawer_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startServiceIfNotRunning();

        // A requested survey skips the server check entirely. dataChecked is set so checkUserData
        // never runs later for this instance.
        if (showSurveyRequested(getIntent())) {
            dataChecked = true;
            mustShowDialogs = true;
        } else {
            /*
             * Asks the server whether it holds data for this user. The dialogs are only shown
             * if the server was reachable but has no data for this user.
             */
            checkUserData();
        }
    }

    private void startServiceIfNotRunning() {
        if (!SocialMonitorApplication.isMyServiceRunning(getApplicationContext(), PrefetchingService.class)) {
            startService(new Intent(this, PrefetchingService.class));
        }
    }

    private void checkUserData() {
        if (!dataChecked) {
            dataChecked = true;
            String hashedDeviceId = Phone.getHashedDeviceId(getApplicationContext());
            UserDataAvailableTask userDataAvailableTask = new UserDataAvailableTask(hashedDeviceId,
                    Constants.FACEBOOK_REMOTE_DB, this);
            TaskUtil.runTaskAsync(userDataAvailableTask);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        if (mustShowDialogs) {
            // Cleared before showing so that later resumes do not show the dialogs again.
            mustShowDialogs = false;
            showDialogs();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When a running instance is reused, onNewIntent comes before onResume, so the flag set
        // here is consumed by that onResume.
        if (showSurveyRequested(intent)) {
            mustShowDialogs = true;
        }
    }

    private boolean showSurveyRequested(Intent intent) {
        // A null intent or a missing extra counts as no request.
        return intent != null && intent.getBooleanExtra(getString(R.string.key_intent_show_dialog), false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only on a fresh start. After recreation the fragment manager restores the shown
        // fragment, which must not be replaced. Shows item YOUTUBE, then opens the drawer after 1000
        // ms.
        if (savedInstanceState == null) {
            onNavigationDrawerItemSelected(BasicMenuItem.YOUTUBE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigationDrawerFragment.openDrawer();
                }
            }, 1000);
        }
    }

    @Override
    public List<BasicMenuItem> onPopulateDrawerMenu() {
        // The order of adds is the order of the drawer entries.
        List<BasicMenuItem> listOfMenuItems = new ArrayList<BasicMenuItem>();
        listOfMenuItems.add(new SocialNetworksMenuItem());
        listOfMenuItems.add(new YoutubeMenuItem());
        listOfMenuItems.add(new FacebookMenuItem());
        listOfMenuItems.add(new FurtherInfosMenuItem());
        listOfMenuItems.add(new TourMenuItem());
        listOfMenuItems.add(new SettingsItem());
        listOfMenuItems.add(new AboutMenuItem());
        return listOfMenuItems;
    }

    @Override
    public void onNavigationDrawerItemSelected(int id) {
        // FACEBOOK and YOUTUBE swap the content fragment, and only if it is not already shown. The
        // other known ids start activities, and unknown ids are ignored.
        switch (id) {
            case BasicMenuItem.ABOUT:
                openAboutActivity();
                break;
            case BasicMenuItem.FACEBOOK:
                if (currentContentId != id) {
                    replaceFragment(R.id.container, new FacebookFragment(), FacebookFragment.TAG, currentContentId == -1 ? false : true);
                    currentContentId = id;
                }
                break;
            case BasicMenuItem.YOUTUBE:
                if (currentContentId != id) {
                    replaceFragment(R.id.container, new YouTubeFragment(), YouTubeFragment.TAG, currentContentId == -1 ? false : true);
                    currentContentId = id;
                }
                break;
            case BasicMenuItem.SETTINGS:
                openSettingsActivity();
                break;
            case BasicMenuItem.TOUR:
                openTourActivity();
                break;
            default:
                break;
        }
    }

    private void openSettingsActivity() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void openTourActivity() {
        startActivity(new Intent(this, TourActivity.class));
    }

    protected void replaceFragment(int id, Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Enter and exit animations, then the pair used when the back stack is popped.
        ft.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        ft.replace(id, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then pops a fragment, and only then asks for a second
        // press within 2000 ms to exit.
        if (navigationDrawerFragment.isDrawerOpen()) {
            navigationDrawerFragment.closeDrawer();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                overridePendingTransition(0, 0);
            } else {
                this.doubleBackToExitPressedOnce = true;

                Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();

                // Resets the flag after 2000 ms. A press after that shows the toast again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected String defineActionBarTitle() {
        return getString(R.string.app_name);
    }

    @Override
    public void onUpdateContentId(int id) {
        // Lets callers report the shown content id, so the duplicate check in
        // onNavigationDrawerItemSelected compares against it.
        currentContentId = id;
    }

    /**
     * Gets called after a check for user-data is finished.
     * See {@link de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.UserData} for details
     * about what results were fetched from the server.
     *
     * @param available           <code>true</code> means the server's dataset contains user data for this user, <code>false</code> means it does not
     * @param serverWasReachable  <code>true</code> means the http-request was successful.
     */
    @Override
    public void onUserDataAvailableResult(boolean available, boolean serverWasReachable) {
        // Synced state changes only on a real server answer. An unreachable server leaves the
        // previous value.
        if (serverWasReachable) {
            UserData.getInstance().setSynced(available);
        }

        /* Load user data */
        UserData userData = UserData.getInstance();
        boolean isValidData = userData.isValid(getApplicationContext(), Phone.getHashedDeviceId(getApplicationContext()));
        // Dialogs appear only if the server was reached, has no data, and the stored data is not
        // valid for this device's hashed id. An answer that comes while the activity is not in
        // the foreground leaves them to the next onResume.
        if (!available && serverWasReachable && !isValidData) {
            userData.setIncomplete(getApplicationContext());
            if (isResumed) {
                showDialogs();
            } else {
                mustShowDialogs = true;
            }
        }
    }
}
