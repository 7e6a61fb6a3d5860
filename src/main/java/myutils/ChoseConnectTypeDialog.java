package myutils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import avision.com.miscan.R;

import edu.ralvenor.scanple.ui.StartUpActivity;

/**
 * Shown when no scanner answers: choose between the Wi-Fi setup tip and entering the scanner's
 * address. The context is the StartUpActivity that shows the chosen dialog.
 */
public class ChoseConnectTypeDialog extends Dialog {

	public ChoseConnectTypeDialog(final Context context) {
		super(context);
		LinearLayout layout = DialogViews.column(this, R.string.dialog_connect_title);

		Button wifi = new Button(getContext());
		wifi.setText(R.string.dialog_connect_wifi);
		layout.addView(wifi);
		Button address = new Button(getContext());
		address.setText(R.string.dialog_connect_address);
		layout.addView(address);

		wifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				((StartUpActivity) context).showTipChoseWifiSetupDialog();
			}
		});
		address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				((StartUpActivity) context).showInputIpDialog();
			}
		});
	}
}
