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
 * Part of the walkthrough. This is the last dialog.
 */
public class WalkthroughPlayer extends AbsWalkthroughDialog {

	/**
	 * Kept as fields because setListeners wires them after onCreateDialog looks them up.
	 */
	private Button back;
	private Button next;

	public static WalkthroughPlayer createInstance(Bundle arguments) {
		WalkthroughPlayer pWalkthrough = new WalkthroughPlayer();
		pWalkthrough.setArguments(arguments);
		return pWalkthrough;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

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
		TextView descriptionView = (TextView) view.findViewById(R.id.walkthroughdescription);
		ImageView image = (ImageView) view.findViewById(R.id.walkthroughpicture);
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

			// In the first-step branch next opens another WalkthroughPlayer carrying the
			// intent-selection picture and text, not a WalkthroughIntent.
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
					WalkthroughPlayer pWalkthroughB = WalkthroughPlayer.createInstance(argtest);

					// show created dialog
					pWalkthroughB.show(getActivity().getSupportFragmentManager(), WalkthroughPlayer.class.getCanonicalName());

					// close current dialog
					finish();
				}
			});

		} else if (last) {
			// if it is the last element
			next.setText(this.getString(R.string.finish));
			// Finish only dismisses the dialog; nothing is stored.
			next.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// only closes the dialog
					finish();
				}
			});
			// Only the last-step branch wires back; it returns to WalkthroughIntent as a middle
			// step, which again offers next and back.
			back.setOnClickListener(new OnClickListener() {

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
		}

		// create dialog with alertDialog builder
		return builder.create();
	}

	/**
	 * sets the Listeners for the next and the back button
	 */
	private void setListeners() {
		// Middle-step next also opens a WalkthroughPlayer with intent-selection content, flagged
		// as a middle step again.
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
				WalkthroughPlayer pWalkthroughB = WalkthroughPlayer.createInstance(argtest);

				// show created dialog
				pWalkthroughB.show(getActivity().getSupportFragmentManager(), WalkthroughPlayer.class.getCanonicalName());

				// close current dialog
				finish();
			}
		});

		// Middle-step back opens a WalkthroughPlayer with the browser content flagged first, so
		// that step hides back.
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// new Bundle for arguments
				Bundle argtest = new Bundle();
				// set given informations
				argtest.putString(TITLE_KEY, getString(R.string.howto_walk_through));
				argtest.putInt(HOWTOPIC_KEY, R.drawable.browserfeed2);
				argtest.putString(DESCRIPTION_KEY, getString(R.string.howto_browsertext));
				argtest.putBoolean(ISFIRST_KEY, true);
				argtest.putBoolean(ISLAST_KEY, false);

				// create new WalkthroughDialog with given arguments
				WalkthroughPlayer pWalkthroughB = WalkthroughPlayer.createInstance(argtest);

				// show created dialog
				pWalkthroughB.show(getActivity().getSupportFragmentManager(), WalkthroughPlayer.class.getCanonicalName());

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

}
