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
		setTitle(R.string.dialog_connect_title);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		Button wifi = new Button(context);
		wifi.setText(R.string.dialog_connect_wifi);
		layout.addView(wifi);
		Button address = new Button(context);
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

		setContentView(layout);
	}
}
