package myutils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import avision.com.miscan.R;

import edu.ralvenor.scanple.ui.ImageDetailActivity;

import java.io.File;

/**
 * Renames the detail screen's current local file. The field holds the name without its extension;
 * the extension is kept. OK hands the new name to ImageDetailActivity.renameLocalFile, which copies
 * the file, deletes the old one and closes the screen. A name that is empty, holds a "/" or is
 * already taken in the folder is refused, since renameLocalFile would overwrite or lose a file.
 */
public class ReNameFileDialog extends Dialog {

	public ReNameFileDialog(final Context context, final String url, int position) {
		super(context);
		setTitle(R.string.dialog_rename_title);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

		final File oldFile = new File(url);
		String oldName = oldFile.getName();
		int dot = oldName.lastIndexOf('.');
		final String ext = dot > 0 ? oldName.substring(dot) : "";

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		final EditText name = new EditText(context);
		name.setSingleLine();
		name.setText(dot > 0 ? oldName.substring(0, dot) : oldName);
		layout.addView(name);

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
				String text = name.getText().toString().trim();
				if (text.length() == 0 || text.contains("/")) {
					Toast.makeText(context, R.string.please_input_filename, Toast.LENGTH_SHORT).show();
					return;
				}
				String newName = text + ext;
				if (new File(oldFile.getParentFile(), newName).exists()) {
					Toast.makeText(context, R.string.dialog_rename_exists, Toast.LENGTH_SHORT).show();
					return;
				}
				dismiss();
				((ImageDetailActivity) context).renameLocalFile(url, oldFile.getParent() + "/", newName);
			}
		});

		setContentView(layout);
	}
}
