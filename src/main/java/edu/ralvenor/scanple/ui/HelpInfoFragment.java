/*
 * Builds an alert with an OK button from the title and message that newInstance stores in the
 * arguments, which the fragment keeps when it is recreated.
 */
package edu.ralvenor.scanple.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import avision.com.miscan.R;

/**
 * The help dialog of the grids' menus: a title, a message and an OK button.
 */
public class HelpInfoFragment extends DialogFragment {

	public static HelpInfoFragment newInstance(String title, String message) {
		HelpInfoFragment f = new HelpInfoFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The OK button has no listener, so tapping it only dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(getString(R.string.ok), null)
				.create();
	}
}
