/*
 * Asks for gender with two buttons, writes the chosen label to UserData and then opens AgeDialog.
 * Leaving the dialog without pressing a button stores nothing and ends the chain.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.UserData;

public class GenderDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button means male and the negative button means female.
        builder.setMessage(R.string.gender_dialog).setPositiveButton(R.string.male, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // this is male pressed
                UserData.getInstance().setGender(getString(R.string.male));
                showAgeDialog();
            }
        }).setNegativeButton(R.string.female, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Stores the localized button text, so the saved value follows the device
                // language.
                UserData.getInstance().setGender(getString(R.string.female));
                showAgeDialog();
            }
        });

        return builder.create();
    }

    /**
     * Shared by both buttons so that either answer leads to the same next step.
     */
    private void showAgeDialog() {
        AgeDialog ageDialog = new AgeDialog();
        // Uses the class name as the tag, the same pattern every dialog in the chain follows.
        ageDialog.show(getActivity().getSupportFragmentManager(), AgeDialog.class.getCanonicalName());
    }
}
