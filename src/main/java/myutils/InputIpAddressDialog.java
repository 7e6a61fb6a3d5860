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
 * Asks for the scanner's address (host or host:port). OK points every scanner URL at it through
 * Utils.setScannerAddress and asks the Air grid to sync again.
 */
public class InputIpAddressDialog extends Dialog {

	public InputIpAddressDialog(final Context context) {
		super(context);
		LinearLayout layout = DialogViews.column(this, R.string.dialog_address_title);

		final EditText address = new EditText(getContext());
		address.setSingleLine();
		address.setHint(R.string.dialog_address_hint);
		address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		address.setText(PreferenceManager.getDefaultSharedPreferences(context).getString("scanner_address", "10.10.100.1"));
		layout.addView(address);

		DialogViews.okCancel(this, layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.setScannerAddress(context, address.getText().toString().trim());
				dismiss();
				DialogViews.requestSync(context);
			}
		});
	}
}
