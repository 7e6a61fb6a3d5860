package myutils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import avision.com.miscan.R;

/**
 * The plain views the dialogs of this package are built from, and the request they send for a new
 * sync of the Air grid.
 */
final class DialogViews {

	private DialogViews() {
	}

	/**
	 * Titles the dialog and gives it a padded column as its content.
	 */
	static LinearLayout column(Dialog dialog, int title) {
		dialog.setTitle(title);
		Context context = dialog.getContext();
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		dialog.setContentView(layout);
		return layout;
	}

	/**
	 * Adds a Cancel button, which closes the dialog, and an OK button to the column; returns OK.
	 */
	static Button okCancel(final Dialog dialog, LinearLayout column) {
		LinearLayout buttons = new LinearLayout(dialog.getContext());
		Button cancel = new Button(dialog.getContext());
		cancel.setText(R.string.cancel);
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button ok = new Button(dialog.getContext());
		ok.setText(R.string.ok);
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		column.addView(buttons);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return ok;
	}

	/**
	 * Asks the Air grid to sync again (the broadcast that AirImageGridFragment.MsgReceiver handles).
	 */
	static void requestSync(Context context) {
		context.sendBroadcast(new Intent("avision.com.miscan.filter").putExtra("dataType", 10001));
	}
}
