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
 * Asks for the scanner's address (host or host:port). OK points every scanner URL at it through
 * Utils.setScannerAddress and asks the Air grid to sync again.
 */
public class InputIpAddressDialog extends Dialog {

	public InputIpAddressDialog(final Context context) {
		super(context);
		setTitle(R.string.dialog_address_title);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		final EditText address = new EditText(context);
		address.setSingleLine();
		address.setHint(R.string.dialog_address_hint);
		address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		address.setText(PreferenceManager.getDefaultSharedPreferences(context).getString("scanner_address", "10.10.100.1"));
		layout.addView(address);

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
				String text = address.getText().toString().trim();
				if (text.length() == 0) {
					return;
				}
				Utils.setScannerAddress(context, text);
				dismiss();
				context.sendBroadcast(new Intent("avision.com.miscan.filter").putExtra("dataType", 10001));
			}
		});

		setContentView(layout);
	}
}
