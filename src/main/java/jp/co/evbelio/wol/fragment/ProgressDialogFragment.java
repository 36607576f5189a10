/*
 * Shows a non-cancellable horizontal progress dialog set up from the arguments, and lets the
 * caller push progress, maximum and message into it while it is showing. Progress and message sent
 * before the dialog exists are kept in fields and applied by onCreateDialog.
 */
package jp.co.evbelio.wol.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

	public static final String PARAM_TITLE = "title";
	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_MAX = "max";
	
	private int mStoredProgress = 0;
	private String mStoredMessage = "";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.incrementProgressBy(0);
		
		// The fragment applies its own cancelable flag to its dialog after creating it, so setting
		// the flag only on the dialog would be overridden.
		setCancelable(false);
		
		Bundle bundle = getArguments();
		if (bundle.containsKey(PARAM_TITLE)) {
			dialog.setTitle(bundle.getString(PARAM_TITLE));
		}
		if (bundle.containsKey(PARAM_MESSAGE)) {
			mStoredMessage = getArguments().getString(PARAM_MESSAGE);
		}
		dialog.setMessage(mStoredMessage);
		// Without a max argument, getInt yields 0.
		dialog.setMax(bundle.getInt(PARAM_MAX));
		dialog.setProgress(mStoredProgress);
		
		return dialog;
		
	}
	
	/**
	 * Unlike the two methods below, a value sent before the dialog exists is dropped, not stored.
	 */
	public void maxProgress(int max)
	{
		Dialog dlg = getDialog();
		if (dlg != null) {
			((ProgressDialog)dlg).setMax(max);
		}
		
	}
	
	public void updateProgress(int progress) {
		Dialog dlg = getDialog();
		if (dlg != null)
			((ProgressDialog)dlg).setProgress(progress);
		else
			mStoredProgress = progress;
	}
	
	public void updateMessage(String message) {
		Dialog dlg = getDialog();
		if (dlg != null)
			((ProgressDialog)dlg).setMessage(message);
		else
			mStoredMessage = message;
	}
	
}
