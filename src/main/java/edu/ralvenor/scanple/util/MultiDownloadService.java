/*
 * As an IntentService, onHandleIntent runs on a worker thread, one intent at a time, and download
 * fetches each URL into its file in turn. The toast is posted to the main looper because this
 * worker thread has no looper for it.
 */
package edu.ralvenor.scanple.util;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import avision.com.miscan.R;
import edu.ralvenor.scanple.ui.ImageDetailActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the scanner URLs of the String[] extra "downloadFiles" into Utils.SCANPLE_FOLDER, each
 * under its URL's last path segment as it stands (the name the detail screen checks for).
 */
public class MultiDownloadService extends IntentService {
	private static final String TAG = "MultiDownloadService";

	public MultiDownloadService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String[] urls = intent.getStringArrayExtra("downloadFiles");
		// An intent without the extra downloads nothing and shows no toast.
		if (urls == null) {
			return;
		}
		Utils.makeScanpleFolder();
		for (String url : urls) {
			final String[] segments = url.split("/");
			download(url, new File(Utils.SCANPLE_FOLDER, segments[segments.length - 1]));
		}
		// Shown once after every URL has been tried, whether each download succeeded or not.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString(R.string.download_finish),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Replaces file with the URL's bytes; a failed download leaves no file behind.
	 */
	private void download(String urlString, File file) {
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream out = null;
		// Set only once the whole copy has finished; a failing close clears it again.
		boolean ok = false;
		try {
			urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
			// A non-200 reply returns before the file is opened, so an existing file is left as it
			// was.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "HTTP " + urlConnection.getResponseCode() + " for " + urlString);
				return;
			}
			in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
			out = new BufferedOutputStream(new FileOutputStream(file), 8192);
			ImageDetailActivity.copyStream(in, out);
			ok = true;
		} catch (IOException e) {
			Log.e(TAG, "Error downloading " + urlString + " - " + e);
		} finally {
			try {
				// The output is closed first so its buffered bytes are flushed while a failure can
				// still mark the download as failed.
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				ok = false;
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			// Deleting only when out was opened limits it to a file this call created or
			// truncated.
			if (!ok && out != null) {
				file.delete();
			}
		}
	}
}
