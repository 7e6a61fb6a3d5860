// Stand-in for the Dropbox Sync SDK (not served): file system.
package com.dropbox.sync.android;

import java.io.File;

/**
 * Stand-in for the Dropbox Sync SDK's file system of a linked account: files are created in
 * the account's local store folder.
 */
public class DbxFileSystem {

	private final File store;

	private DbxFileSystem(File store) {
		this.store = store;
	}

	/** Fails with Unauthorized when no account is linked (null). */
	public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
		if (account == null) {
			throw new DbxException.Unauthorized("no linked account");
		}
		return new DbxFileSystem(new File(account.folder));
	}

	/** A file at the given path of the store; it is written by writeFromExistingFile. */
	public DbxFile create(DbxPath path) throws DbxException {
		if (!store.isDirectory() && !store.mkdirs()) {
			throw new DbxException("cannot open the store " + store);
		}
		return new DbxFile(new File(store, path.path));
	}
}
