package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.dialogs.walkthrough;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;

/**
 * Walkthrough step about the browser feed; the first and last flags from the arguments decide
 * which buttons act and where they lead.
 */
public class WalkthroughBrowser extends AbsWalkthroughDialog {

	/**
	 * Kept as fields because setListeners and onPressNext use them after onCreateDialog returns.
	 */
	private TextView descriptionView;
	private ImageView image;
	private Button back;
	private Button next;

	/**
	 * The bundle should carry the AbsWalkthroughDialog keys; without them the step shows no title
	 * or text and acts as a middle step.
	 */
	public static WalkthroughBrowser createInstance(Bundle arguments)
	{
		WalkthroughBrowser pWalkthrough = new WalkthroughBrowser();
		pWalkthrough.setArguments(arguments);
		return pWalkthrough;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// No builder buttons are set; navigation uses the buttons of the custom layout, so every
		// listener closes the dialog itself.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// inflate view with layout
		View view = inflater.inflate(R.layout.walkthrough_dialg, null);

		// add created view to to the alertDialog builder
		builder.setView(view);

		// set title
		builder.setTitle(title);

		// set GUI elements
		descriptionView = (TextView) view.findViewById(R.id.walkthroughdescription);
		image = (ImageView) view.findViewById(R.id.walkthroughpicture);
		back = (Button) view.findViewById(R.id.back_button);
		next = (Button) view.findViewById(R.id.next_button);

		// set textview and graphic with given values
		image.setImageResource(howtoPic);
		// If both first and last are set, only the first-step branch below runs.
		descriptionView.setText(description);

		// if the given arguments says that it is not the first or the last
		// element, it is in the middle
		if (!first && !last) {
			// set all listeners, which are needed, to let it work with
			// intent handler
			setListeners();

		} else if (first) {
			// if it is the first element
			back.setVisibility(View.GONE);

			// create new listener, which don't relate on "first" or "last"
			next.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// new Bundle for arguments
					Bundle argtest = new Bundle();
					// set given informations
					argtest.putString(TITLE_KEY, getString(R.string.howto_walk_through));

					// Next opens WalkthroughIntent as a middle step, the same target as from the
					// middle branch.
					argtest.putInt(HOWTOPIC_KEY, R.drawable.intent_selection);
					argtest.putString(DESCRIPTION_KEY, getString(R.string.howto_intenthandlertext));
					argtest.putBoolean(ISFIRST_KEY, false);
					argtest.putBoolean(ISLAST_KEY, false);

					// create new WalkthroughDialog with given arguments
					WalkthroughIntent pWalkthroughB = WalkthroughIntent.createInstance(argtest);

					// show created dialog
					pWalkthroughB.show(getActivity().getSupportFragmentManager(), WalkthroughIntent.class.getCanonicalName());

					// close current dialog
					finish();
				}
			});

		} else if (last) {
			// if it is the last element
			next.setText(this.getString(R.string.finish));
			// In the last-step branch only next gets a listener; back keeps none here.
			next.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// only closes the dialog
					finish();
				}
			});
		}

		// create dialog with alertDialog builder
		return builder.create();
	}

	/**
	 * sets the Listeners for the next and the back button
	 */
	private void setListeners() {
		// Must run after the buttons are looked up in onCreateDialog, otherwise next and back are
		// null.
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// new Bundle for arguments
				Bundle argtest = new Bundle();
				// set given informations
				argtest.putString(TITLE_KEY, getString(R.string.howto_walk_through));
				
				argtest.putInt(HOWTOPIC_KEY, R.drawable.intent_selection);
				argtest.putString(DESCRIPTION_KEY, getString(R.string.howto_intenthandlertext));
				argtest.putBoolean(ISFIRST_KEY, false);
				argtest.putBoolean(ISLAST_KEY, false);

				// create new WalkthroughDialog with given arguments
				WalkthroughIntent pWalkthroughB = WalkthroughIntent.createInstance(argtest);

				// show created dialog
				pWalkthroughB.show(getActivity().getSupportFragmentManager(), WalkthroughIntent.class.getCanonicalName());

				// close current dialog
				finish();
			}
		});

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// new Bundle for arguments
				Bundle argtest = new Bundle();
				// set given informations
				argtest.putString(TITLE_KEY, getString(R.string.howto_walk_through));
				// Back returns to WalkthroughSelectFacebookFeed flagged as the first step.
				argtest.putInt(HOWTOPIC_KEY, R.drawable.facebook_feed);
				argtest.putString(DESCRIPTION_KEY, getString(R.string.howto_facebook_feed));
				argtest.putBoolean(ISFIRST_KEY, true);
				argtest.putBoolean(ISLAST_KEY, false);

				// create new WalkthroughDialog with given arguments
				WalkthroughSelectFacebookFeed pWalkthroughB = WalkthroughSelectFacebookFeed.createInstance(argtest);

				// show created dialog
				pWalkthroughB.show(getActivity().getSupportFragmentManager(), WalkthroughSelectFacebookFeed.class.getCanonicalName());

				// close current dialog
				finish();
			}
		});
	}

	/**
	 * "kills" WalkthroughDialog
	 */
	private void finish() {
		// Called after the following step has been shown, so each click swaps this step for the
		// next one.
		this.dismiss();
	}

	private void onPressNext(int position) {
		//going through some parameters and see what changes, if the events for next got triggered
		switch (position) {
		case 0:
			back.setVisibility(View.GONE);
			descriptionView.setText(R.string.howto_intenthandlertext);
			image.setImageResource(R.drawable.intent_selection);
			break;

		default:
			break;
		}
	}

	private void onPressBack(int position) {
		//going through some parameters and see what changes, if the events for back got triggered
		
	}
}
