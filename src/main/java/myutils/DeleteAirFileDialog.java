package myutils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import avision.com.miscan.R;

import edu.ralvenor.scanple.libs.ScanpleHelper;
import edu.ralvenor.scanple.ui.ImageDetailActivity;

/**
 * Confirms deleting files on the scanner. With url "list" every URL of list is deleted, otherwise
 * url alone (from the detail screen, which then closes). The Air grid is then asked to sync again
 * so it lists what is left.
 */
public class DeleteAirFileDialog extends Dialog {

	public DeleteAirFileDialog(final Context context, final String url, final String[] list) {
		super(context);
		setTitle(R.string.delete);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		TextView message = new TextView(context);
		message.setText(R.string.dialog_delete_air_message);
		layout.addView(message);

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
				dismiss();
				if ("list".equals(url)) {
					if (list != null) {
						for (String u : list) {
							ScanpleHelper.deleteAirFile(u);
						}
					}
				} else if (context instanceof ImageDetailActivity) {
					// Deletes the file and closes the detail screen.
					((ImageDetailActivity) context).deleteAirFile(url);
				} else {
					ScanpleHelper.deleteAirFile(url);
				}
				context.sendBroadcast(new Intent("avision.com.miscan.filter").putExtra("dataType", 10001));
			}
		});

		setContentView(layout);
	}
}
