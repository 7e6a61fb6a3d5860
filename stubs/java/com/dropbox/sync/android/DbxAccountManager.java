// Stand-in for the Dropbox Sync SDK (not served): account manager.
package com.dropbox.sync.android;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stand-in for the Dropbox Sync SDK's account manager. An account is linked only while the
 * default SharedPreferences hold "dropbox_standin_folder", naming a local folder that plays
 * the Dropbox store.
 */
public class DbxAccountManager {

	static final String FOLDER_KEY = "dropbox_standin_folder";

	private final Context context;

	private DbxAccountManager(Context context) {
		this.context = context;
	}

	/** The key and secret are not used by the stand-in. */
	public static DbxAccountManager getInstance(Context applicationContext, String appKey, String appSecret) {
		return new DbxAccountManager(applicationContext);
	}

	public boolean hasLinkedAccount() {
		return folder().length() > 0;
	}

	/** The linked account, or null when none is linked. */
	public DbxAccount getLinkedAccount() {
		String folder = folder();
		return folder.length() > 0 ? new DbxAccount(folder) : null;
	}

	private String folder() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(FOLDER_KEY, "");
	}
}
