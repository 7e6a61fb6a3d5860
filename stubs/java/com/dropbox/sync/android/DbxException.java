// Stand-in for the Dropbox Sync SDK (not served): exception.
package com.dropbox.sync.android;

/**
 * Stand-in for the Dropbox Sync SDK's checked exception.
 */
public class DbxException extends Exception {

	public DbxException(String message) {
		super(message);
	}

	/** No account is linked. */
	public static class Unauthorized extends DbxException {
		public Unauthorized(String message) {
			super(message);
		}
	}
}
