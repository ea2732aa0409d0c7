/*
 * Asks the user's age as a list and, on a tap, stores it in the shared UserData singleton and then
 * opens DataPlanDialog as the next survey step.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.UserData;

public class AgeDialog extends DialogFragment {

    /**
     * Sized to hold exactly the 92 labels that initializeArray writes, indices 0 to 91.
     */
    private CharSequence[] charArray = new CharSequence[92];

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Fills the labels here, while the fragment is attached, because getString needs the
        // fragment's resources.
        initializeArray();
        builder.setTitle(getString(R.string.how_old_are_you)).setItems(charArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The list index is turned back into an age by adding 10: index 0 gives 10 and
                // index 89 gives 99, while the two extra options at index 90 and 91 store 100 and
                // 101.
                UserData.getInstance().setAge(which + 10);
                DataPlanDialog dataPlanDialog = new DataPlanDialog();
                dataPlanDialog.show(getActivity().getSupportFragmentManager(), DataPlanDialog.class.getCanonicalName());
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void initializeArray() {
        // 92 entries: the ages in the range 10-99, and then 2 other options
        for(int i = 10; i < 100; i++)
            charArray[i-10] = Integer.toString(i) + " " + getString(R.string.years);
        // These two indices follow directly after the 90 year entries, so they must stay at 90 and
        // 91.
        charArray[90] = getString(R.string.older_than_ninetynine);
        charArray[91] = getString(R.string.no_answer);
    }
}
