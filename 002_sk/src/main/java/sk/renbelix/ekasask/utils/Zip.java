/*
 * Reads and writes UTF-8 text entries in a ZIP archive on disk. Adding entries rebuilds the
 * archive: the current file is copied to a temp file and deleted. Its entries that are not being
 * replaced are streamed into a new archive at the original path, and then the new entries are
 * appended. saveToFile wraps one string in a FileHolder for addFiles, and loadFromFile reads one
 * entry back as a string.
 */
package sk.renbelix.ekasask.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {

	private File file;

	public Zip(File file) {
		super();
		this.file = file;
	}

	public void addFiles(FileHolder[] entries) throws IOException {
		File cFile = null;
		ZipInputStream zin = null;
		if (file.exists()) {
			cFile = File.createTempFile(file.getName(), null);
			copyFile(file, cFile);
			// The original must be gone before a new output stream opens at its path; a failed
			// delete throws an IOException with no message.
			if (file.exists() && !file.delete()) {
				throw new IOException();
			}
			zin = new ZipInputStream(new FileInputStream(cFile));
		}

		byte[] buffer = new byte[1024];
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));

		if (zin != null) {
			ZipEntry entry = null;
			while ((entry = zin.getNextEntry()) != null) {
				String name = entry.getName();
				boolean notInFiles = true;
				for (FileHolder f : entries) {
					if (f.getName().equals(name)) {
						notInFiles = false;
						break;
					}
				}
				// Old entries whose names match a new FileHolder are dropped, so the new content
				// replaces them. Only names and data are copied, not other entry metadata.
				if (notInFiles) {
					// Add ZIP entry to output stream.
					out.putNextEntry(new ZipEntry(name));
					int len;
					while ((len = zin.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				}
			}
			zin.close();
		}

		for (FileHolder fileHolder : entries) {
			// Each holder's stream is read to its end and closed here, so callers hand ownership
			// of it to addFiles.
			InputStream in = fileHolder.getIn();
			// Add ZIP entry to output stream.
			out.putNextEntry(new ZipEntry(fileHolder.getName()));
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			// Complete the entry
			out.closeEntry();
			in.close();
		}

		out.close();
		if (cFile != null) {
			cFile.delete();
		}

	}

	private static void copyFile(File sourceFile, File destFile) throws IOException {
		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}

		}
	}

	/**
	 * Non-static inner class, so each instance needs an enclosing Zip, as in zip.new FileHolder.
	 */
	public class FileHolder {

		public FileHolder(String fileName, InputStream in) {
			super();
			this.fileName = fileName;
			this.stream = in;
		}

		public InputStream getIn() {
			return stream;
		}

		public String getName() {
			return fileName;
		}

		private String fileName;
		private InputStream stream;

	}

	/**
	 * Scans the entries for an exact name match and decodes the whole entry as UTF-8; returns null
	 * when no entry matches.
	 */
	public static String loadFromFile(File zipFile, String name) throws Exception {
		ZipFile zf = null;
		try {
			zf = new ZipFile(zipFile);
			Enumeration<? extends ZipEntry> e = zf.entries();
			while (e.hasMoreElements()) {
				ZipEntry ze = e.nextElement();
				if (ze.getName().equals(name)) {
					final InputStream is = zf.getInputStream(ze);
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					final byte[] buf = new byte[1024];
					int size;
					while (true) {
						size = is.read(buf);
						if (size == -1) {
							break;
						}
						baos.write(buf, 0, size);
					}
					return new String(baos.toByteArray(), "UTF-8");
				}
			}
		} finally {
			if (zf != null) {
				zf.close();
			}
		}
		return null;
	}

	public static void saveToFile(File zipFile, String name, String data) throws Exception {
		Zip zip = new Zip(zipFile);
		Zip.FileHolder[] files = { zip.new FileHolder(name, new ByteArrayInputStream(data.getBytes("UTF-8"))) };
		zip.addFiles(files);
	}
}
