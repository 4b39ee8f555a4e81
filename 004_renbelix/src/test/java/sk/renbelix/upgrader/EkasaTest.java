package sk.renbelix.upgrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

/**
 * Runs the upgrader's console actions (-noservice, as on a machine without the Windows service) on
 * install folders made here: lib/EKasaCore_obf.jar with an installed core of a given version,
 * lib/EKasaFm.jar and the launchers.
 */
public class EkasaTest {

	private static final String COMPANY = "Example Vendor Ltd.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** UPGRADE.DAT packs a release folder, UPGRADE installs it over an older install. */
	@Test
	public void upgradeBundleIsBuiltAndInstalledOverAnOlderInstall() throws Exception {
		File release = tmp.newFolder("release");
		writeJar(new File(release, "lib/EKasaCore2_obf_release.jar"), "sk/renbelix/ekasask/PPEKKInfo.class", compileInfo("2.9"));
		writeJar(new File(release, "lib/EKasaFm.jar"), "sk/renbelix/ekasask/fm/Constant.class", compileFmConstant());
		write(new File(release, "EKasaPPEKK.bat"), "rem new launcher\n");
		write(new File(release, "register_service.bat"), "rem new service script\n");
		write(new File(release, "EKasaTools.bat"), "rem new tool\n");
		write(new File(release, "Templates/receipt.txt"), "new template\n");
		write(new File(release, "Templates/invoice.txt"), "new invoice template\n");
		write(new File(release, "_local.tmp"), "not for the bundle\n");

		Ekasa.main(new String[] { "-dir", release.getPath(), "-action", "UPGRADE.DAT" });
		File bundle = new File(release, "_upgrade.dat");
		List<String> entries = tarEntries(bundle);
		assertTrue(entries.toString(), entries.contains("lib/EKasaCore2_obf_release.jar"));
		assertFalse(entries.toString(), entries.contains("_local.tmp"));

		File install = installFolder("2.8");
		Files.copy(bundle.toPath(), new File(install, "_upgrade.dat").toPath());
		write(new File(install, "register_service.bat"), "rem old service script\n");
		write(new File(install, "Templates/receipt.txt"), "own template\n");

		Ekasa.main(new String[] { "-dir", install.getPath(), "-action", "UPGRADE", "-noservice", "-silent" });

		// the backup holds the old install, the release core replaced the old one
		assertTrue(tarEntries(new File(install, "_backup.dat")).contains("lib/EKasaCore_obf.jar"));
		assertFalse(new File(install, "lib/EKasaCore2_obf_release.jar").exists());
		Ekasa.main(new String[] { "-dir", install.getPath(), "-action", "PPEKK_VERSION" });
		assertEquals("2.9", read(new File(install, "_ppekk.version")).trim());
		// existing launchers and templates are kept, service scripts and new files are taken
		assertEquals("rem new service script\n", read(new File(install, "register_service.bat")));
		assertEquals("rem new tool\n", read(new File(install, "EKasaTools.bat")));
		assertEquals("own template\n", read(new File(install, "Templates/receipt.txt")));
		assertEquals("new invoice template\n", read(new File(install, "Templates/invoice.txt")));
		// the kept launchers get the new class path and pass their arguments on
		String daemonLine = read(new File(install, "EKasaPPEKK.bat"));
		assertTrue(daemonLine, daemonLine.startsWith("java -cp lib" + File.separator + "bowa_license.jar;"));
		assertTrue(daemonLine, daemonLine.contains(" sk.renbelix.ekasask.fm.Daemon -port:30000 %* "));
		String clientLine = read(new File(install, "EKasaFMUI.bat"));
		assertTrue(clientLine, clientLine.startsWith("start javaw -cp lib" + File.separator + "commons-net-3.6.jar;"));
		assertTrue(clientLine, clientLine.contains("\"C:\\Program Files\\x\" %* "));
		// FM version 124 >= 121: the daemon's firmware upgrade ran with its arguments and its
		// result file was read and removed; the stop files are gone again
		assertEquals("-upgrade -log:A", read(new File(install, "_fmupgrade.args")).trim());
		assertFalse(new File(install, "_fmupgrade.result").exists());
		assertFalse(new File(install, "_ui.command").exists());
		assertFalse(new File(install, "_fm.command").exists());
	}

	/** BACKUP tars the install folder without JRE folders, the upgrader's own _ files and itself. */
	@Test
	public void backupLeavesOutJreAndWorkFiles() throws Exception {
		File install = installFolder("2.8");
		write(new File(install, "jre1.8/bin/java"), "x");
		write(new File(install, "DB/ppekk.db"), "db");
		write(new File(install, "_ui.pid"), "");
		new File(install, "Graphic").mkdirs();

		Ekasa.main(new String[] { "-dir", install.getPath(), "-action", "BACKUP", "-noservice", "-bf", "mybackup.dat" });

		List<String> entries = tarEntries(new File(install, "mybackup.dat"));
		assertTrue(entries.toString(), entries.containsAll(Arrays.asList("lib/EKasaCore_obf.jar", "DB/ppekk.db", "EKasaPPEKK.bat", "Graphic/")));
		for (String entry : entries) {
			assertFalse(entry, entry.startsWith("jre") || entry.startsWith("_") || entry.equals("mybackup.dat"));
		}
	}

	/** A core older than 2.6 is refused before any file of the install is touched. */
	@Test
	public void upgradeOfACoreOlderThan26ChangesNothing() throws Exception {
		File install = installFolder("2.5");
		write(new File(install, "_upgrade.dat"), "");

		Ekasa.main(new String[] { "-dir", install.getPath(), "-action", "UPGRADE", "-noservice", "-silent" });

		assertFalse(new File(install, "_backup.dat").exists());
		assertFalse(new File(install, "_ui.command").exists());
		assertTrue(new File(install, "lib/EKasaCore_obf.jar").exists());
		assertEquals("java -cp old.jar sk.renbelix.ekasask.fm.Daemon -port:30000\n", read(new File(install, "EKasaPPEKK.bat")));
	}

	/**
	 * A core 2.10 is newer than 2.6 and goes on to the backup; a bundle without the released core
	 * leaves the installed core in place.
	 */
	@Test
	public void upgradeOfCore210WithoutReleasedCoreKeepsTheCore() throws Exception {
		File install = installFolder("2.10");
		write(new File(install, "_upgrade.dat"), "");

		Ekasa.main(new String[] { "-dir", install.getPath(), "-action", "UPGRADE", "-noservice", "-silent" });

		assertTrue(new File(install, "_backup.dat").exists());
		assertTrue(new File(install, "lib/EKasaCore_obf.jar").exists());
	}

	/**
	 * An install whose core jar holds a PPEKKInfo of the given version and whose FM jar holds the FM
	 * version (both compiled here), with two launchers (the client's ends with a remark holding an
	 * apostrophe, which is not a java line); the daemon launcher script records the
	 * arguments of the firmware upgrade and reports success.
	 */
	private File installFolder(String coreVersion) throws Exception {
		File install = tmp.newFolder();
		writeJar(new File(install, "lib/EKasaCore_obf.jar"), "sk/renbelix/ekasask/PPEKKInfo.class", compileInfo(coreVersion));
		writeJar(new File(install, "lib/EKasaFm.jar"), "sk/renbelix/ekasask/fm/Constant.class", compileFmConstant());
		write(new File(install, "EKasaPPEKK.bat"), "java -cp old.jar sk.renbelix.ekasask.fm.Daemon -port:30000\n");
		write(new File(install, "EKasaFMUI.bat"), "start javaw -cp old.jar sk.renbelix.ekasask.client.application.Controller \"C:\\Program Files\\x\"\nrem don't close this window\n");
		write(new File(install, "EKasaPPEKK.sh"), "echo \"$@\" > _fmupgrade.args\nprintf '1\\nDev 1 CHDU 123 Upgrade OK\\n' > _fmupgrade.result\n");
		return install;
	}

	private byte[] compileInfo(String version) throws Exception {
		return compile("sk.renbelix.ekasask.PPEKKInfo", "package sk.renbelix.ekasask; public class PPEKKInfo {"
				+ " public static String getVersion() { return \"" + version + "\"; }"
				+ " public static String getCompany() { return \"" + COMPANY + "\"; } }");
	}

	/** FM version 124 (0x7c), as the daemon has it: the firmware upgrade step runs. */
	private byte[] compileFmConstant() throws Exception {
		return compile("sk.renbelix.ekasask.fm.Constant",
				"package sk.renbelix.ekasask.fm; public class Constant { public static final int fmVersion = 0x7c; }");
	}

	private byte[] compile(String className, final String source) throws Exception {
		String path = className.replace('.', '/');
		File dir = tmp.newFolder();
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///" + path + ".java"), JavaFileObject.Kind.SOURCE) {
			@Override
			public CharSequence getCharContent(boolean ignoreEncodingErrors) {
				return source;
			}
		};
		assertTrue(compiler.getTask(null, null, null, Arrays.asList("-d", dir.getPath()), null, Arrays.asList(file)).call());
		return Files.readAllBytes(new File(dir, path + ".class").toPath());
	}

	private static void writeJar(File jar, String entry, byte[] data) throws Exception {
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry(entry));
			out.write(data);
			out.closeEntry();
		}
	}

	private static List<String> tarEntries(File tar) throws Exception {
		List<String> names = new ArrayList<>();
		try (TarInputStream in = new TarInputStream(new FileInputStream(tar))) {
			TarEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				names.add(entry.getName());
			}
		}
		return names;
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
