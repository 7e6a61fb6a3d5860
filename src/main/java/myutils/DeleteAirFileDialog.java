package myutils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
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
		LinearLayout layout = DialogViews.column(this, R.string.delete);

		TextView message = new TextView(getContext());
		message.setText(R.string.dialog_delete_air_message);
		layout.addView(message);

		DialogViews.okCancel(this, layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if ("list".equals(url)) {
					for (String u : list) {
						ScanpleHelper.deleteAirFile(u);
					}
				} else {
					// Deletes the file and closes the detail screen.
					((ImageDetailActivity) context).deleteAirFile(url);
				}
				DialogViews.requestSync(context);
			}
		});
	}
}
