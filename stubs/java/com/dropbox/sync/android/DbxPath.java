// Stand-in for the Dropbox Sync SDK (not served): path.
package com.dropbox.sync.android;

/**
 * Stand-in for the Dropbox Sync SDK's path: a path inside the store, relative to its root.
 */
public class DbxPath {

	/** Thrown for a path that is empty or climbs out of the store. */
	public static class InvalidPathException extends RuntimeException {
		public InvalidPathException(String message) {
			super(message);
		}
	}

	final String path;

	public DbxPath(String path) {
		String relative = path.replaceAll("^/+", "");
		if (relative.length() == 0 || ("/" + relative + "/").contains("/../")) {
			throw new InvalidPathException("invalid path: " + path);
		}
		this.path = relative;
	}
}
