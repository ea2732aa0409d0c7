/*
 * Base fragment that asks the hosting activity to play its transition animation after each
 * startActivity or startActivityForResult call. It also offers subclasses a way to open the
 * welcome walkthrough dialog. The host must be a BaseActivity, or the cast in
 * applyActivityAnimation throws.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;

import de.tudarmstadt.ps.mobilesocialprefetcher.activities.BaseActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs.walkthrough.WelcomeWalkThrough;

public class BaseFragment extends Fragment {

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

        // The animation is applied right after the launch is requested, so it goes with the
        // transition to the new activity.
        applyActivityAnimation();
    }

    protected void startTourWithWelcome() {
        WelcomeWalkThrough walkThrougDialog = new WelcomeWalkThrough();
        // The dialog is shown through the activity's support fragment manager, with the class's
        // canonical name as its fragment tag.
        walkThrougDialog.show(getActivity().getSupportFragmentManager(), WelcomeWalkThrough.class.getCanonicalName());
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);

        applyActivityAnimation();
    }

    private void applyActivityAnimation(){
        // get base activity and apply animation stored at base activitiy
        ((BaseActivity)getActivity()).applyActivityAnimation();
    }
}
