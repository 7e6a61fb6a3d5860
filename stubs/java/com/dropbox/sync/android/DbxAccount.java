// Stand-in for the Dropbox Sync SDK (not served): linked account.
package com.dropbox.sync.android;

/**
 * Stand-in for the Dropbox Sync SDK's linked account: the local folder that plays its store.
 */
public class DbxAccount {

	final String folder;

	DbxAccount(String folder) {
		this.folder = folder;
	}
}
