/*
 * Walks the user survey dialogs in a bare FragmentActivity and checks the answers kept by the
 * UserData singleton. Each answer is a click on a dialog button or list item followed by idling
 * the main looper, which lets the next dialog fragment show. alert finds a dialog by its fragment
 * tag and asserts that it is showing, and click picks a list row by its label. The second test
 * calls UserData directly to check that completing the answers again replaces the stored data
 * plan.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import de.tudarmstadt.ps.mobilesocialprefetcher.DataLayerTestSupport;
import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.MainActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.UserData;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Phone;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    /** Participating leads through country, gender, age and data plan and stores the answers as complete. */
    @Test
    public void answersAreStoredAsComplete() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // The canonical class name is the fragment tag, the same tag alert looks up.
        new RethinkDialog().show(activity.getSupportFragmentManager(), RethinkDialog.class.getCanonicalName());
        ShadowLooper.idleMainLooper();

        // The positive answer leads on to the country picker, found under the countrypicker_tag
        // string.
        alert(activity, RethinkDialog.class.getCanonicalName()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.countrypicker_tag));
        click((ListView) picker.getView(), "Germany");

        // The gender dialog's negative button answers "Female", as the assertion below expects.
        alert(activity, GenderDialog.class.getCanonicalName()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        click(alert(activity, AgeDialog.class.getCanonicalName()).getListView(), "30 years");
        click(alert(activity, DataPlanDialog.class.getCanonicalName()).getListView(), "501 MB to 1GB");

        UserData userData = UserData.getInstance();
        assertEquals("Germany", userData.getNationality());
        assertEquals("Female", userData.getGender());
        assertEquals(30, userData.getAge());
        assertEquals("501 MB to 1GB", userData.getDataPlan());
        // The answers count as complete and as valid for the hashed device id.
        assertTrue(userData.isComplete(activity));
        assertTrue(userData.isValid(activity, Phone.getHashedDeviceId(activity)));
    }

    /** Answers changed and completed again replace the stored ones. */
    @Test
    public void answersCompletedAgainReplaceTheStoredOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserData userData = UserData.getInstance();
        // The answers are completed once with one plan, then completed again with a changed plan
        // for the same device id.
        userData.setDataPlan("0 to 100 MB");
        userData.setComplete(context, "device");
        userData.setDataPlan("1GB to 5GB");
        userData.setComplete(context, "device");

        // The first user_information entry in the JSON carries the later plan.
        assertEquals("1GB to 5GB", userData.userDataToJSON(context, "device")
                .getJSONArray("user_information").getJSONObject(0).getString("dataplan"));
    }

    private static AlertDialog alert(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A missing fragment or a dialog that is not showing fails here, with the tag in the
        // message.
        assertTrue(tag + " shown", fragment != null && fragment.getDialog().isShowing());
        return (AlertDialog) fragment.getDialog();
    }

    private static void click(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                // No row view is passed; both position and id are the row index.
                list.performItemClick(null, i, i);
                // Idling lets the click handler show the next dialog before it is looked up.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no row's text equals the label.
        throw new AssertionError(label + " not listed");
    }
}
