/*
 * Builds a titled column with two single-line fields filled from the default preferences, then
 * wires the shared OK button to save both values and ask the Air grid to sync again. Cancel only
 * closes the dialog and stores nothing.
 */
package myutils;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import avision.com.miscan.R;

import edu.ralvenor.scanple.util.Utils;

/**
 * Asks for the scanner account. OK stores it under "username" and "password" in the default
 * preferences and asks the Air grid to sync again.
 */
public class InputAccPassDialog extends Dialog {

	public InputAccPassDialog(final Context context) {
		super(context);
		LinearLayout layout = DialogViews.column(this, R.string.dialog_account_title);

		final EditText username = new EditText(getContext());
		username.setSingleLine();
		username.setHint(R.string.dialog_username);
		// An unset key loads as "", so on first use the field is empty and shows its hint.
		username.setText(Utils.loadSharedPreferencesData(context, "username"));
		layout.addView(username);

		final EditText password = new EditText(getContext());
		password.setSingleLine();
		password.setHint(R.string.dialog_password);
		// A variation only takes effect together with the text class, so both flags are combined;
		// the typed characters are then masked.
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.setText(Utils.loadSharedPreferencesData(context, "password"));
		layout.addView(password);

		DialogViews.okCancel(this, layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty fields are stored as "" without any check. commit returns only after the
				// write, so the new account is saved before the sync broadcast goes out.
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putString("username", username.getText().toString())
						.putString("password", password.getText().toString())
						.commit();
				dismiss();
				DialogViews.requestSync(context);
			}
		});
	}
}
