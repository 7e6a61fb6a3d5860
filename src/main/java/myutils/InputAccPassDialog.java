package myutils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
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
		setTitle(R.string.dialog_account_title);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		final EditText username = new EditText(context);
		username.setSingleLine();
		username.setHint(R.string.dialog_username);
		username.setText(Utils.loadSharedPreferencesData(context, "username"));
		layout.addView(username);

		final EditText password = new EditText(context);
		password.setSingleLine();
		password.setHint(R.string.dialog_password);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.setText(Utils.loadSharedPreferencesData(context, "password"));
		layout.addView(password);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(context);
		cancel.setText(R.string.cancel);
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button ok = new Button(context);
		ok.setText(R.string.ok);
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putString("username", username.getText().toString())
						.putString("password", password.getText().toString())
						.commit();
				dismiss();
				context.sendBroadcast(new Intent("avision.com.miscan.filter").putExtra("dataType", 10001));
			}
		});

		setContentView(layout);
	}
}
