/*
 * Final survey step: shows a fixed list of data plan sizes, records the chosen label in UserData,
 * and then marks the user data complete using the hashed device id.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.UserData;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Phone;

public class DataPlanDialog extends DialogFragment {

    /**
     * These texts are stored verbatim as the data plan value, so editing one changes what is
     * recorded.
     */
    private CharSequence[] charArray = new CharSequence[]{"0 to 100 MB", "101 to 500 MB", "501 MB to 1GB", "1GB to 5GB", "more than 5GB", "pay-per-use", "don't know"};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.data_plan).setItems(charArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Stores the label text rather than the index, so the value does not depend on the
                // list order.
                UserData.getInstance().setDataPlan(charArray[which].toString());
                // Runs only after the data plan is set, which makes it the last write in the
                // survey chain.
                UserData.getInstance().setComplete(getActivity().getApplicationContext(), Phone.getHashedDeviceId(getActivity()));
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }


}
