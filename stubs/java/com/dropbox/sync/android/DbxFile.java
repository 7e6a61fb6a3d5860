// Stand-in for the Dropbox Sync SDK (not served): file.
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Dropbox Sync SDK's open file: a file in the stand-in's local store.
 */
public class DbxFile {

	private final File target;

	DbxFile(File target) {
		this.target = target;
	}

	/** Copies the local file into the store. The app always passes false (copy, keep the local file). */
	public void writeFromExistingFile(File file, boolean shouldSteal) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public void close() {
	}
}
