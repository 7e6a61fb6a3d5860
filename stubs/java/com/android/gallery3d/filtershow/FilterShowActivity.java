// Stand-in for the gallery's photo editor (not served).
package com.android.gallery3d.filtershow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import edu.ralvenor.scanple.ui.FileUtils;
import edu.ralvenor.scanple.util.Utils;

import java.io.File;

/**
 * Stand-in for the gallery's photo editor: it saves the image given as the intent's file Uri
 * as a new file in the edit folder and returns that file's Uri with RESULT_OK.
 */
public class FilterShowActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File source = new File(getIntent().getData().getPath());
		String name = source.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		File folder = new File(Utils.EDIT_FOLDER);
		folder.mkdirs();
		File edited = new File(folder, base + "_edit_" + System.currentTimeMillis() + ".jpg");
		FileUtils.myCopyFile(source.getPath(), edited.getPath());
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(edited)));
		finish();
	}
}
