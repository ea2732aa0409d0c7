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
 *         Part of the walkthrough. This is the second last dialog.
 */
public class WalkthroughIntent extends AbsWalkthroughDialog {

	/**
	 * Kept as fields because setListeners wires them after onCreateDialog looks them up.
	 */
	private Button back;
	private Button next;

	public static WalkthroughIntent createInstance(Bundle bundle)
	{
		WalkthroughIntent pWalkthrough = new WalkthroughIntent();
		pWalkthrough.setArguments(bundle);
		return pWalkthrough;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Title, picture and text come from the arguments read in onCreate, so createInstance must
		// have received a filled bundle.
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

			// create new listener, which don't relate on "first" or "last"
			next.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// new Bundle for arguments
					Bundle argtest = new Bundle();
					// set given informations
					argtest.putString(TITLE_KEY, getString(R.string.howto_walk_through));

					// From the first-step branch next opens WalkthroughPlayer as a middle step
					// with isLast false, unlike the middle branch, which flags it last.
					argtest.putInt(HOWTOPIC_KEY, R.drawable.player);
					argtest.putString(DESCRIPTION_KEY, getString(R.string.howto_playertext));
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
				argtest.putInt(HOWTOPIC_KEY, R.drawable.player);
				argtest.putString(DESCRIPTION_KEY, getString(R.string.howto_playertext));
				argtest.putBoolean(ISFIRST_KEY, false);
				// Flagged last, so WalkthroughPlayer shows the finish button and wires back to
				// this step.
				argtest.putBoolean(ISLAST_KEY, true);

				// create new WalkthroughDialog with given arguments
				WalkthroughPlayer pWalkthroughB = WalkthroughPlayer.createInstance(argtest);

				// show created dialog
				pWalkthroughB.show(getActivity().getSupportFragmentManager(), WalkthroughPlayer.class.getCanonicalName());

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
				// Back reopens WalkthroughBrowser with both flags false, so it gets both next and
				// back listeners.
				argtest.putInt(HOWTOPIC_KEY, R.drawable.browserfeed2);
				argtest.putString(DESCRIPTION_KEY, getString(R.string.howto_browsertext));
				argtest.putBoolean(ISFIRST_KEY, false);
				argtest.putBoolean(ISLAST_KEY, false);

				// create new WalkthroughDialog with given arguments
				WalkthroughBrowser pWalkthroughB = WalkthroughBrowser.createInstance(argtest);

				// show created dialog
				pWalkthroughB.show(getActivity().getSupportFragmentManager(), WalkthroughBrowser.class.getCanonicalName());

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
