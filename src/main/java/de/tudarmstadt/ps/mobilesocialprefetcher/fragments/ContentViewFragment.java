/*
 * Abstract base for content screens. On attach it keeps the host activity as an
 * OnUpdateContentIdListener. Once the activity is created, it reports the subclass's defineId() to
 * that listener and sets the action-bar subtitle from setSubtitle(). The host must be an
 * ActionBarActivity for the subtitle cast to work.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

public abstract class ContentViewFragment extends BaseFragment {

    private OnUpdateContentIdListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host does not implement the listener, the cast failure is caught and logged
            // and listener stays null.
            listener = (OnUpdateContentIdListener) getActivity();
        } catch (Exception e) {
            Logger.log(ContentViewFragment.class.getName(), LogLevel.ERROR, getString(R.string.activity_must_implement_listener));
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The null check skips the id callback for hosts that failed the cast in onAttach, while
        // the subtitle is still set.
        if (listener != null)
            listener.onUpdateContentId(defineId());

        ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(setSubtitle());
    }

    /**
     * Id handed to the host's onUpdateContentId each time the activity is created.
     */
    protected abstract int defineId();

    /**
     * Its return value becomes the action-bar subtitle; a null clears it.
     */
    protected abstract String setSubtitle();

    /**
     * Interface used to update the Id which is shown for the content, which gets loaded by the current fragment.
     */
    public interface OnUpdateContentIdListener {
        public void onUpdateContentId(int id);
    }
}
