/*
 * Shows the pre-login screen and sets up its Facebook login button so that it asks for the three
 * read permissions in readPermissions. The layout is inflated in onCreateView. The button is
 * looked up and set up only in onActivityCreated, because getView() returns the inflated view only
 * from that point on.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.widget.LoginButton;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;

import java.util.Arrays;

public class AuthFragment extends BaseFragment {

    private final String[] readPermissions = {"user_likes", "user_status", "read_stream"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.preauth, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LoginButton authButton = (LoginButton) getView().findViewById(R.id.login_button);
        // Clearing first means the button ends up asking for exactly the permissions in the array,
        // not for those plus any set earlier.
        authButton.clearPermissions();
        authButton.setReadPermissions(Arrays.asList(readPermissions));

        // move button text to the middle
        authButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

    }
}
