/*
 * Signs a player in through a Google Play services PlusClient and hands the account id to login.
 * login is shared with Facebook. It sends the id to the platform through Interface_SDK. When the
 * reply code is "1", it writes an encrypted five-line record to a private file named after the
 * provider, then starts CommonSetting.INTENT_TO_CLASS with the uid and its SHA-1. Every other
 * outcome, including any exception, ends in loginFailed. loginFailed resets Login9388.buttomClick
 * and shows the error toast.
 */
package com.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.plus.PlusClient;
import com.interface_sdk.Interface_SDK;
import com.renvirio.wolnew.R;

import java.io.FileOutputStream;

/**
 * Google登入
 * A press signs in with Google, logs the account in to the platform, keeps the record file
 * "google" for verificateLogin and starts the game. MainActivity routes RC_SIGN_IN results here.
 */
public class Google extends Fragment implements View.OnClickListener {
	/**
	 * Requests with any other code are ignored by onActivityResult.
	 */
	private static final int RC_SIGN_IN = 0;
	static final String USERFROM = "3";
	private PlusClient mPlusClient;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.google_button, container, false);
		view.findViewById(R.id.google_button).setOnClickListener(this);
		mPlusClient = new PlusClient(getActivity());
		return view;
	}

	@Override
	public void onClick(View v) {
		mPlusClient.connect();
		// signedIn reads isConnected straight after connect. The login goes ahead only if the
		// client is connected by then; otherwise loginFailed runs.
		signedIn();
	}

	// The sign-in screen's answer: signed in, or given up.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_SIGN_IN) return;
		// A cancelled sign-in skips connect, so signedIn then finds no connection and reports the
		// failure.
		if (resultCode == Activity.RESULT_OK) mPlusClient.connect();
		signedIn();
	}

	private void signedIn() {
		if (mPlusClient.isConnected()) login(getActivity(), mPlusClient.getAccountId(), USERFROM, "google");
		else loginFailed(getActivity());
	}

	// Logs a provider's account in to the platform as the device login does, then writes the
	// record (uid, key, userfrom, game, sid) that verificateLogin reads and starts the game.
	// Facebook logs in here too.
	static void login(Activity activity, String accountId, String userfrom, String fileName) {
		try {
			Interface_SDK mLogin = new Interface_SDK();
			// The reply is raw text, or "error" when the call fails. getCode, getUid and getKey
			// parse it only after that check.
			String Result_9388 = mLogin.connect(activity, false, accountId, "", userfrom, "", "wol", MainActivity.game_version, "1", "1", "YOUR_SDK_SECRET", 3000);
			Log.v("test", "登入結果: " + Result_9388);
			// Only code "1" writes the record and starts the game. Any other code, an "error"
			// reply or an exception falls through to loginFailed.
			if (!Result_9388.equals("error") && mLogin.getCode(Result_9388).equals("1")) {
				String uid = mLogin.getUid(Result_9388);
				String key = mLogin.getKey(Result_9388);
				// The fields are joined with "\n" in the order uid, key, userfrom, "wol", "1".
				// Changing the order or separator changes what the record's reader gets.
				String contentString = Device.encryptDES(uid + "\n" + key + "\n" + userfrom + "\n" + "wol" + "\n" + "1", "12345678");
				// MODE_PRIVATE replaces any earlier file of the same name, so each provider's file
				// holds only its latest login.
				FileOutputStream writer = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
				// The Base64 text is plain ASCII, so the platform's default charset gives the same
				// bytes.
				writer.write(contentString.getBytes());
				writer.close();

				// 進入遊戲
				Intent intent = new Intent();
				Bundle data = new Bundle();
				intent.setClass(activity, CommonSetting.INTENT_TO_CLASS);
				data.putString("uid", uid);
				data.putString("uid_sha1", Device.sha1(uid));
				data.putString("isTest", "false");
				intent.putExtras(data);
				activity.startActivity(intent);
				// Finishing the login screen keeps Back in the game from returning to it.
				activity.finish();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		loginFailed(activity);
	}

	static void loginFailed(Activity activity) {
		// Every failure path comes here, so buttomClick is always false after a failed login.
		Login9388.buttomClick = false;
		Toast.makeText(activity, activity.getResources().getString(R.string.loginError), Toast.LENGTH_SHORT).show();
	}
}
