/*
 * Switches the Facebook drawer screen between login and home according to the session state.
 * onResume gets or creates the active session, registers the callback field and shows the view
 * that matches the current state. While the screen is resumed, state changes flow through the
 * callback into onSessionStateChange and updateView, which replaces the child fragment in the
 * frame layout from onCreateView. onPause unregisters the callback.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.Session;
import com.facebook.SessionState;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.menu.BasicMenuItem;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.SessionRetriever;

/**
 * Content of the drawer's Facebook entry. It shows the login screen (AuthFragment) while the
 * Facebook session is closed and the home screen (PostAuthFragment) once it is open, and switches
 * between them whenever the session reports a new state.
 */
public class FacebookFragment extends ContentViewFragment {

    public static final String TAG = FacebookFragment.class.getName();

    /**
     * A single instance is kept, so removeCallback in onPause removes exactly the object that
     * onResume added.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        // Given this id so that child fragments can be placed into it and found again by
        // updateView.
        layout.setId(R.id.facebook_container);
        return layout;
    }

    @Override
    protected int defineId() {
        return BasicMenuItem.FACEBOOK;
    }

    @Override
    protected String setSubtitle() {
        return getString(R.string.facebook);
    }

    @Override
    public void onResume() {
        super.onResume();
        Session session = new SessionRetriever().getActiveSession(getActivity().getApplicationContext());
        // Nobody signed in yet: the login button opens this session.
        if (session == null) {
            session = new Session(getActivity());
            // Made the active session so that onPause can find it through
            // Session.getActiveSession.
            Session.setActiveSession(session);
        }
        session.addCallback(callback);
        // The session may have changed while this screen was not shown.
        updateView(session.isOpened());
    }

    @Override
    public void onPause() {
        super.onPause();
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(callback);
        }
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // An error is only logged; the reported state is still applied below.
        if (exception != null) {
            Logger.log(FacebookFragment.class.getName(), LogLevel.ERROR, exception.toString());
        }
        // Fragments can only be replaced while this one is shown.
        if (isResumed()) {
            // States that are neither opened nor closed, such as one that is still opening, leave
            // the current screen as it is.
            if (state.isOpened()) {
                updateView(true);
            } else if (state.isClosed()) {
                updateView(false);
            }
        }
    }

    /**
     * Shows the home screen when logged in, else the login screen. A screen already shown is kept.
     */
    private void updateView(boolean loggedIn) {
        Fragment current = getChildFragmentManager().findFragmentById(R.id.facebook_container);
        // On first show the container is empty, so current is null and matches neither type, and a
        // fragment is added. A repeated report of the same state finds the matching fragment
        // already in place and changes nothing.
        if (loggedIn && !(current instanceof PostAuthFragment)) {
            Logger.log(FacebookFragment.class.getName(), LogLevel.INFO, getString(R.string.user_gave_access));
            showFragment(new PostAuthFragment());
        } else if (!loggedIn && !(current instanceof AuthFragment)) {
            showFragment(new AuthFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        // Not added to the back stack, so back does not return to the replaced screen.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.facebook_container, fragment)
                .commit();
    }
}
