/*
 * Starts the survey: the participate button opens a country picker, stores the chosen country name
 * as nationality and then shows GenderDialog. Choosing no only closes the dialog, so nothing is
 * recorded.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.UserData;

public class RethinkDialog extends DialogFragment {


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.rethink_dialog).setPositiveButton(R.string.participate,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // this is yes
                // Taken now: this dialog is gone, and detached, by the time a country is picked.
                final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // The picker title is a localized question.
                CountryPicker picker = CountryPicker.newInstance(getString(R.string.where_are_you_from));
                picker.setListener(new CountryPickerListener() {
                    @Override
                    public void onSelectCountry(String name, String code) {
                        // Stores the country name, not the code, as the nationality.
                        UserData.getInstance().setNationality(name);
                        // Closes the picker before the gender dialog appears, so only one survey
                        // dialog is shown at a time.
                        picker.dismiss();
                        GenderDialog genderDialog = new GenderDialog();
                        // Uses the manager captured earlier, because getActivity may no longer be
                        // available from this callback.
                        genderDialog.show(fragmentManager, GenderDialog.class.getCanonicalName());
                    }
                });
                // Here getActivity is still valid, because this runs inside the click while the
                // dialog is attached.
                picker.show(getActivity().getSupportFragmentManager(), getString(R.string.countrypicker_tag));
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            // Declining writes nothing to UserData and opens no further dialog.
            public void onClick(DialogInterface dialog, int id) {
            // this is no
            }
        });

        return builder.create();
    }
}
