/*
 * Shows a tip and one button; pressing it closes the dialog and opens the system Wi-Fi network
 * picker from the given context.
 */
package myutils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import avision.com.miscan.R;

/**
 * Tells the user to join the scanner's Wi-Fi network and opens the system Wi-Fi picker.
 */
public class TipChoseWifiSetupDialog extends Dialog {

	public TipChoseWifiSetupDialog(final Context context) {
		super(context);
		LinearLayout layout = DialogViews.column(this, R.string.dialog_wifi_title);

		TextView tip = new TextView(getContext());
		tip.setText(R.string.dialog_wifi_tip);
		layout.addView(tip);
		Button open = new Button(getContext());
		open.setText(R.string.dialog_wifi_open);
		layout.addView(open);

		open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the picker starts. The intent carries no extras, so
				// whichever activity handles the system action decides what is shown.
				dismiss();
				context.startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
			}
		});
	}
}
