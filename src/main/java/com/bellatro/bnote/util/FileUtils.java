package com.bellatro.bnote.util;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/**
	 * Deletes a file, or a folder with all it holds. A file that isn't there is no error.
	 */
	public static void delete(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		if (file.exists() && !file.delete()) {
			throw new IOException("can not delete " + file);
		}
	}
}
