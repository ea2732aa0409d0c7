package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs.walkthrough;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 *         All Dialogfragments of the WalkthroughActivity extend this class.
 *         Bundle-identifier are given, which helps for read or write
 *         information
 * 
 *         Therefore there are 5 Bundle entries, which will store 2 strings, 1 int and
 *         2 booleans: title, howToPic, description,isFirst, isLast.
 * 
 *         Everytime an AbsWalkthroughDialog will be started, a Bundle has to be
 *         created and these information needs to be stored into it.
 * 
 *         Afterwards the Fragment, that loads these information has to read
 *         them with: Bundle arguments = getArguments(); and "arguments.get...("
 *         identifier);". get(), store() and use() of this data only happens on
 *         the fragment.
 */
public class AbsWalkthroughDialog extends DialogFragment {

    /**
     * Filled in onCreate, which runs before onCreateDialog, so subclasses can read these when
     * building the dialog.
     */
    protected String title;
    protected int howtoPic;
    protected String description;
    protected boolean first;
    protected boolean last;

    /**
     * Keys shared by every walkthrough step; a bundle built with them can be handed to any
     * subclass.
     */
    public static final String TITLE_KEY = "title";
    public static final String HOWTOPIC_KEY = "howToPic";
    public static final String DESCRIPTION_KEY = "description";
    public static final String ISFIRST_KEY = "isfirst";
    public static final String ISLAST_KEY = "islast";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // store the Arguments from the Bundle
        Bundle arguments = getArguments();
        // Without arguments all fields keep null, 0 or false, and the step then behaves as a
        // middle step.
        if (arguments != null) {
            title = arguments.getString(TITLE_KEY);
            // Bundle getters return 0, null or false for missing keys, so a bundle without the
            // flag keys yields a middle step.
            howtoPic = arguments.getInt(HOWTOPIC_KEY);
            description = arguments.getString(DESCRIPTION_KEY);
            first = arguments.getBoolean(ISFIRST_KEY);
            last = arguments.getBoolean(ISLAST_KEY);
        }
    }
}
