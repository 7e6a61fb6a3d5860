package myutils;

import android.util.Log;

/**
 * Debug logging under one fixed tag.
 */
public class MyLog {

	private static final String TAG = "MyLog";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
