package myutils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import avision.com.miscan.R;

import edu.ralvenor.scanple.ui.ImageDetailActivity;

import java.io.File;

/**
 * Renames the detail screen's current local file. The field holds the name without its extension;
 * the extension is kept. OK hands the new name to ImageDetailActivity.renameLocalFile, which copies
 * the file, deletes the old one and closes the screen; an empty name only shows a toast.
 */
public class ReNameFileDialog extends Dialog {

	public ReNameFileDialog(final Context context, final String url, int position) {
		super(context);
		LinearLayout layout = DialogViews.column(this, R.string.dialog_rename_title);

		final File oldFile = new File(url);
		String oldName = oldFile.getName();
		int dot = oldName.lastIndexOf('.');
		final String ext = dot > 0 ? oldName.substring(dot) : "";

		final EditText name = new EditText(getContext());
		name.setSingleLine();
		name.setText(dot > 0 ? oldName.substring(0, dot) : oldName);
		layout.addView(name);

		DialogViews.okCancel(this, layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = name.getText().toString().trim();
				if (text.length() == 0) {
					Toast.makeText(context, R.string.please_input_filename, Toast.LENGTH_SHORT).show();
					return;
				}
				dismiss();
				((ImageDetailActivity) context).renameLocalFile(url, oldFile.getParent() + "/", text + ext);
			}
		});
	}
}
