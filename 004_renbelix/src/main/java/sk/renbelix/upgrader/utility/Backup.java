/*
 * Packs a file or directory tree into one tar archive, and unpacks such an archive back into a
 * folder, using the jtar streams. backup and restore open a stream on the archive file given to
 * the constructor and pass it to tarFolder or untar. Those methods walk the entries and report
 * each name through the message interface. setMessageInterface must be called first, because both
 * walkers call processMessage on that field without a null check.
 */
package sk.renbelix.upgrader.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;
import org.kamranzafar.jtar.TarOutputStream;

import sk.renbelix.upgrader.ui.UpgradeStateInterface;

public class Backup {

	/**
	 * Size in bytes of the copy buffer used for each entry's data, both when writing and when
	 * reading.
	 */
	static final int BUFFER = 2048;

	private File backupFile;

	private UpgradeStateInterface msgInterface = null;
	
	public Backup(File backupFile) {
		super();
		this.backupFile = backupFile;
	}

	public void setMessageInterface (UpgradeStateInterface msgInterface) {
		this.msgInterface = msgInterface;
	}
	
	public void backup(File sourceDir) throws FileNotFoundException, IOException {
		backup(sourceDir, null);
	}
	
	public void backup(File sourceDir, FilenameFilter filter) throws FileNotFoundException, IOException {
		FileOutputStream dest = new FileOutputStream(backupFile);
		TarOutputStream tos = new TarOutputStream(new BufferedOutputStream(dest));

		// A null parent makes tarFolder store names relative to sourceDir, without sourceDir's own
		// name as a prefix.
		tarFolder(null, sourceDir.getAbsolutePath(), tos, filter);

		tos.close();
		dest.close();
	}
	
	public void restore(File destDir) throws FileNotFoundException, IOException {
		restore(destDir, null);
	}

	public void restore(File destDir, FilenameFilter filter) throws FileNotFoundException, IOException {
		FileInputStream source = new FileInputStream(backupFile);
		TarInputStream tis = new TarInputStream(new BufferedInputStream(source));

		untar(tis, destDir.getAbsolutePath(), filter);

		tis.close();
		source.close();
	}
	
	/**
	 * A directory is listed through filter, and each child becomes an entry named parent plus the
	 * child's name. A plain file, for which list returns null, becomes one entry under its own
	 * name. Example: for /app holding lib/a.jar, the first call turns parent null into "", and the
	 * recursion into lib turns it into "lib/", giving the entry lib/a.jar.
	 */
	public void tarFolder(String parent, String path, TarOutputStream out, FilenameFilter filter) throws IOException {
		BufferedInputStream origin = null;
		File f = new File(path);
		String files[] = f.list(filter);
		
		// is file
		if(files == null) {
			files = new String[1];
			files[0] = f.getName();
		}

		parent = ((parent == null) ? "" : parent + f.getName() + "/");

		for(int i = 0; i < files.length; i++) {
			msgInterface.processMessage(".. " + files[i]);

			// proper path for directories
			File fe = f;
			byte data[] = new byte[BUFFER];

			if(f.isDirectory()) {
				fe = new File(f, files[i]);
			}

			if(!fe.isDirectory()) {
				FileInputStream fi = new FileInputStream(fe);
				origin = new BufferedInputStream(fi);
				TarEntry entry = new TarEntry(fe, parent+files[i]);

				out.putNextEntry(entry);
				int count;
				while((count = origin.read(data)) != -1) {
					out.write(data, 0, count);
				}
				out.flush();
				origin.close();
			}
			else {
				String[] fl = fe.list();
				// A directory with no children, counted without the filter, is stored as its own
				// entry ending in a slash, so restore recreates it as a directory.
				if(fl == null || fl.length == 0) {
					TarEntry entry = new TarEntry(fe, parent+files[i]+"/");
					out.putNextEntry(entry);
				}
				else {
					tarFolder(parent, fe.getPath(), out, filter);
				}
			}
		}
	}

	private void untar(TarInputStream tis, String destFolder, FilenameFilter filter) throws IOException {
		BufferedOutputStream dest = null;

		TarEntry entry;
		while((entry = tis.getNextEntry()) != null) {
			msgInterface.processMessage(".. " + entry.getName());

			// Each entry is checked before anything is created for it, so a name that resolves
			// outside destFolder stops the restore with an IOException.
			checkEntryInside(destFolder, entry.getName());

			byte data[] = new byte[BUFFER];

			if(entry.isDirectory()) {
				new File(destFolder + "/" + entry.getName()).mkdirs();
				continue;
			}
			else {
				// Parent folders are created even for entries that the filter rejects further
				// down.
				int di = entry.getName().lastIndexOf('/');
				if(di != -1) {
					new File(destFolder + "/" + entry.getName().substring(0, di)).mkdirs();
				}
			}

			File destFile = new File(destFolder + "/" + entry.getName());
			boolean untar = true;
			if(filter != null) {
				untar = filter.accept(destFile.getParentFile(), destFile.getName());
			}

			if(untar) {
				FileOutputStream fos = new FileOutputStream(destFile);
				dest = new BufferedOutputStream(fos);

				int count;
				while((count = tis.read(data)) != -1) {
					dest.write(data, 0, count);
				}

				dest.flush();
				dest.close();
			}
		}
	}

	/**
	 * Compares canonical paths, in which .. and symbolic links are resolved. The separator is
	 * appended to the prefix so that, for destination /tmp/out, an entry resolving to /tmp/outer
	 * is rejected while /tmp/out/a passes. The destination folder itself is also accepted.
	 */
	private void checkEntryInside(String destFolder, String entryName) throws IOException {
		File base = new File(destFolder).getCanonicalFile();
		File target = new File(destFolder + "/" + entryName).getCanonicalFile();
		String basePath = base.getPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if(!target.equals(base) && !target.getPath().startsWith(prefix)) {
			throw new IOException("tar entry is outside of the destination folder: " + entryName);
		}
	}
}
