package edu.ralvenor.scanple.ui;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the grids and the detail screen: making a folder and copying a file.
 */
public class FileUtils {

	private static final String TAG = "FileUtils";

	/** Creates the folder and any missing parents. */
	public static void checkDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/** Copies the bytes of src to dst, replacing dst. A failure is logged. */
	public static void myCopyFile(String src, String dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			ImageDetailActivity.copyStream(in, out);
		} catch (IOException e) {
			Log.e(TAG, "copy " + src + " to " + dst + " failed", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
