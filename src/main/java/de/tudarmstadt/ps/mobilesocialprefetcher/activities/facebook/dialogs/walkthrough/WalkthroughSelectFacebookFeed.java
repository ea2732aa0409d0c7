/*
 * Runs one step of a walkthrough that opens with the Facebook feed screen. It fills an inflated
 * layout from the inherited title, howtoPic, description, first and last values. Which navigation
 * buttons it wires depends on whether the step is the first, a middle or the last one. Each button
 * builds an argument Bundle and shows the neighbouring walkthrough dialog through the activity's
 * support fragment manager, then dismisses this one, so only one step is on screen at a time.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs.walkthrough;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;

public class WalkthroughSelectFacebookFeed extends AbsWalkthroughDialog {

    private TextView descriptionView;
    private ImageView image;
    private Button next;
    private Button back;
    /**
     * Stores the given Bundle as the fragment arguments, which keeps the values across recreation
     * because the fragment is built through its no-argument constructor.
     */
    public static WalkthroughSelectFacebookFeed createInstance(Bundle arguments) {
        WalkthroughSelectFacebookFeed walkthroughSelectFacebookFeed = new WalkthroughSelectFacebookFeed();
        walkthroughSelectFacebookFeed.setArguments(arguments);
        return walkthroughSelectFacebookFeed;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null parent is passed because the AlertDialog owns the view's container, which is set
        // in the next line.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.walkthrough_dialg, null);
        builder.setView(view);
        builder.setTitle(title);
        descriptionView = (TextView)view.findViewById(R.id.walkthroughdescription);
        image = (ImageView)view.findViewById(R.id.walkthroughpicture);
        back = (Button)view.findViewById(R.id.back_button);
        next = (Button)view.findViewById(R.id.next_button);
        // The howtoPic, description and title values are inherited fields. The keys this
        // walkthrough writes into its Bundles are "howToPic", "description", "isfirst" and
        // "islast".
        image.setImageResource(howtoPic);
        descriptionView.setText(description);
        // The first step takes precedence: if both first and last are true, the first branch runs
        // and the finish button is never set up.
        if(!first && !last) {
            setListeners();
        } else if(first) {
            // The first step has nothing before it, so the back button is removed from the layout
            // rather than just hidden.
            back.setVisibility(View.GONE);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // create the next abstractwalkthrough instance
                    final Bundle arguments = new Bundle();
                    arguments.putString("title", getString(R.string.howto_walk_through));
                    // From the first step, next leads to the browser step showing browserfeed2.
                    // From a middle step, back leads to the same dialog class but with
                    // browserfeed.
                    arguments.putInt("howToPic", R.drawable.browserfeed2);
                    arguments.putString("description",getString(R.string.howto_browsertext));
                    arguments.putBoolean("isfirst",false);
                    arguments.putBoolean("islast",false);
                    WalkthroughBrowser walkthroughB = WalkthroughBrowser.createInstance(arguments);
                    walkthroughB.show(getActivity().getSupportFragmentManager(), WalkthroughBrowser.class.getCanonicalName());
                    // The next dialog is shown before this one is dismissed, so there is no gap in
                    // which neither dialog is visible.
                    finish();
                }
            });
        } else if(last) {
            // On the last step, next is relabelled as finish and only closes the dialog. In this
            // branch the back button gets no listener.
            next.setText(getString(R.string.finish));
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        return builder.create();
    }

    /**
     * set onclicklistener for back and next button which create the correct walkthroughfragment which will
     * be shown
     */
    private void setListeners() {
        // A middle step goes forward to the intent selection step and back to the browser step.
        // Both new steps are built with isfirst and islast set to false.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // create the next abstractwalkthrough instance
                final Bundle arguments = new Bundle();
                arguments.putString("title", getString(R.string.howto_walk_through));
                arguments.putInt("howToPic", R.drawable.intent_selection);
                arguments.putString("description",getString(R.string.howto_intenthandlertext));
                arguments.putBoolean("isfirst",false);
                arguments.putBoolean("islast",false);
                WalkthroughIntent walkthroughB = WalkthroughIntent.createInstance(arguments);
                walkthroughB.show(getActivity().getSupportFragmentManager(), WalkthroughIntent.class.getCanonicalName());
                finish();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // create the previous abstractwalkthrough instance
                final Bundle arguments = new Bundle();
                arguments.putString("title", getString(R.string.howto_walk_through));
                arguments.putInt("howToPic", R.drawable.browserfeed);
                arguments.putString("description",getString(R.string.howto_browsertext));
                arguments.putBoolean("isfirst",false);
                arguments.putBoolean("islast",false);
                WalkthroughBrowser walkthroughDialog = WalkthroughBrowser.createInstance(arguments);
                walkthroughDialog.show(getActivity().getSupportFragmentManager(), WalkthroughBrowser.class.getCanonicalName());
                finish();
            }
        });
    }
    private void finish() {
       dismiss();
    }

    /**
     * For position 0 the view changes in place: back is hidden and the text and image switch to
     * the intent selection content. Any other position changes nothing.
     */
    private void onPressNext(int position) {
        switch(position) {
            case 0:
                back.setVisibility(View.GONE);
                descriptionView.setText(R.string.howto_intenthandlertext);
                image.setImageResource(R.drawable.intent_selection);
                break;
        }
    }

    private void onPressBack(int position) {

    }
}
