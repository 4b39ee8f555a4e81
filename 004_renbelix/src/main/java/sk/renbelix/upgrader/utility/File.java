package sk.renbelix.upgrader.utility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File copy helpers of the upgrader.
 */
public class File {

	/**
	 * Copies one file, replacing an existing target and keeping the modification time.
	 */
	public static void copyFile(java.io.File sourceFile, java.io.File destFile) throws IOException {
		// REPLACE_EXISTING overwrites an older target file. COPY_ATTRIBUTES keeps the modification
		// time.
		Files.copy(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.COPY_ATTRIBUTES);
	}

	/**
	 * Copies a directory with all its files and subdirectories; a missing source directory gives an
	 * IOException.
	 */
	public static void copyDirectory(java.io.File sourceLocation, java.io.File targetLocation) throws IOException {
		if (sourceLocation.isDirectory()) {
			// An existing target directory is merged into, not emptied. A failed mkdirs stops the
			// copy.
			if (!targetLocation.exists() && !targetLocation.mkdirs()) {
				throw new IOException("Cannot create directory " + targetLocation.getAbsolutePath());
			}
			String[] children = sourceLocation.list();
			// list() returns null on an I/O error rather than throwing.
			if (children == null) {
				throw new IOException("Cannot read directory " + sourceLocation.getAbsolutePath());
			}
			for (String child : children) {
				copyDirectory(new java.io.File(sourceLocation, child), new java.io.File(targetLocation, child));
			}
		} else {
			// A missing source ends up here too, and Files.copy throws an IOException for it.
			copyFile(sourceLocation, targetLocation);
		}
	}
}
