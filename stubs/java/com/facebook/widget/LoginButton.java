/*
 * Stand-in for the Facebook Android SDK 3 (com.facebook:facebook-android-sdk). The SDK signs in
 * only through Facebook and talks only to Facebook's https servers; it is a sign-in service, so
 * this plain stand-in takes its place. It holds only the members the project calls.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The Facebook login button. A click while no session is open signs in: it opens the active
 * session with a new access token and keeps the token in the session's token cache (see
 * {@link Session#openActiveSession}). A click while the session is open signs out.
 */
public class LoginButton extends Button {

	private final List<String> readPermissions = new ArrayList<String>();

	public LoginButton(Context context) {
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		updateText();
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					// Signs out at once, whereas the SDK's button asks the user to confirm first.
					session.closeAndClearTokenInformation();
				} else {
					Session.openActiveSession(getContext(), true, null);
				}
				updateText();
			}
		});
	}

	private void updateText() {
		Session session = Session.getActiveSession();
		setText(session != null && session.isOpened() ? "Log out" : "Log in with Facebook");
	}

	/**
	 * The read permissions the sign-in asks for.
	 */
	public void setReadPermissions(List<String> permissions) {
		readPermissions.clear();
		// The permissions are only kept; the click's sign-in never passes them on, so no
		// permission is asked for.
		readPermissions.addAll(permissions);
	}

	public void clearPermissions() {
		readPermissions.clear();
	}
}
