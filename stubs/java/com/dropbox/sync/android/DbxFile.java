// Stand-in for the Dropbox Sync SDK (not served): file.
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
		Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public void close() {
	}
}
