/*
 * A fragment with one button that opens the Facebook SDK's active session and, only if it is
 * already open, hands its user id to Google.login with source "2" and record file "facebook". A
 * session that is not open goes to Google.loginFailed.
 */
package com.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.Session;
import com.renvirio.wolnew.R;

/**
 * 臉書登入
 * A press on authButton opens a Facebook session and logs its user in as Google does, keeping the
 * record file "facebook".
 */
public class Facebook extends Fragment {
	/**
	 * The source code sent to the platform and stored as the third line of the record.
	 */
	static final String USERFROM = "2";
	Button authButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.facebook_button, container, false);
		authButton = (Button) view.findViewById(R.id.authButton);
		authButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.openActiveSession(getActivity());
				// Only a session that is open when openActiveSession returns logs in; any other
				// state shows the failure toast at once.
				if (session.isOpened()) Google.login(getActivity(), session.getUserId(), USERFROM, "facebook");
				else Google.loginFailed(getActivity());
			}
		});
		return view;
	}
}
