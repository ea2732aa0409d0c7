/*
 * Asks the user whether to take the walkthrough tour. Choosing start shows the first
 * WalkthroughSelectFacebookFeed step and then dismisses this prompt. Skip closes the prompt
 * without starting anything.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs.walkthrough;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;

public class WelcomeWalkThrough extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The negative button has a null listener, so pressing skip only closes the dialog.
        builder.setMessage(R.string.walkthrough_y_or_n)
                .setTitle(R.string.howto_walk_through)
                .setPositiveButton(R.string.howto_start_Tour, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // start tour / walk through
                        showTourDialog();
                    }
                })
                .setNegativeButton(R.string.howto_skip, null);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * shows the first dialog of the walkthrough
     */
    private void showTourDialog() {
     // create first instance of the walkthrough
        final Bundle arguments = new Bundle();
        arguments.putString("title", getString(R.string.howto_walk_through));
        arguments.putInt("howToPic", R.drawable.facebook_feed);
        arguments.putString("description",getString(R.string.howto_facebook_feed));
        // Setting isfirst to true makes the first step hide its back button and wire next toward
        // the browser step.
        arguments.putBoolean("isfirst",true);
        arguments.putBoolean("islast",false);
        WalkthroughSelectFacebookFeed walkThrougDialog = WalkthroughSelectFacebookFeed.createInstance(arguments);
        walkThrougDialog.show(getActivity().getSupportFragmentManager(), WalkthroughSelectFacebookFeed.class.getCanonicalName());
        // This prompt is dismissed only after the tour dialog has been shown.
        dismiss();
    }
}
