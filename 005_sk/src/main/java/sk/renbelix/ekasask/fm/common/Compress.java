/*
 * Unpacks every entry of zipFile under the directory location, creating directories as needed and
 * overwriting existing files.
 */
package sk.renbelix.ekasask.fm.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip archive into a directory.
 */
public class Compress {

	private final File zipFile;
	private final String location;

	public Compress(File zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() throws IOException {
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File target = new File(location, entry.getName());
				// Both paths are canonical, so ".." parts are resolved before the check. With
				// location /tmp/x, the entry "../a.txt" resolves to /tmp/a.txt and stops the
				// unzip. Files written before that point stay on disk. The added separator keeps
				// /tmp/xy from passing as inside /tmp/x.
				String base = new File(location).getCanonicalPath();
				String path = target.getCanonicalPath();
				if (!path.equals(base) && !path.startsWith(base + File.separator)) {
					throw new IOException("Entry is outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parents are created for file entries because an archive may list a file
					// before its directory entry.
					if (target.getParentFile() != null) {
						target.getParentFile().mkdirs();
					}
					try (OutputStream out = new FileOutputStream(target)) {
						// transferTo copies only the current entry's bytes.
						zin.transferTo(out);
					}
				}
				zin.closeEntry();
			}
		}
	}
}
