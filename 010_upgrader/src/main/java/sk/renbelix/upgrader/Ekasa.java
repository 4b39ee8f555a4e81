/*
 * Runs maintenance on an installation directory from the command line. main loads the Slovak
 * message bundle, recognizeParams fills the instance settings, and process runs the one action
 * named by the action string. The fuller actions ask a service script to stop, signal running
 * programs through stop files and wait on their pid file locks, archive the directory, restore an
 * upgrade archive over it, rewrite launcher batch classpaths, and may run the FM upgrade script.
 * Installed versions are read by reflection from temporary copies of jars under lib. Progress,
 * questions and errors go through one UpgradeStateInterface: a Swing frame with -gui, the console
 * otherwise.
 */
package sk.renbelix.upgrader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.UIManager;

import sk.renbelix.upgrader.localization.Localization;
import sk.renbelix.upgrader.ui.ConsoleUpgradeStateInterface;
import sk.renbelix.upgrader.ui.ProcessFrame;
import sk.renbelix.upgrader.ui.UpgradeStateInterface;
import sk.renbelix.upgrader.utility.Backup;
import sk.renbelix.upgrader.utility.BatchFile;
import sk.renbelix.upgrader.utility.BatchFileParameter;

public class Ekasa {

	/**
	 * Platform path separator, used for lib paths and classpath entries, e.g. lib\EKasaFm.jar on
	 * Windows and lib/EKasaFm.jar elsewhere.
	 */
	private static final String SEPARATOR = FileSystems.getDefault().getSeparator();

	/**
	 * Lower-cased os.name, read once when the class loads; the is... helpers at the end test it by
	 * substring.
	 */
	private static String OS = System.getProperty("os.name").toLowerCase();
	private static Map<Object, Object> test = new HashMap<>();

	public static void main(String[] args) {
		// Requests the sk variant of the bundle. It must be set before process sends its first
		// message, since every message goes through Localization.
		Locale currentLocale = new Locale("sk");
		Localization.setBundle(ResourceBundle.getBundle("sk.renbelix.upgrader.localization.upgrader", currentLocale));

		// Arguments are parsed before process, because process reads win, action, currentDirectory
		// and the other settings as they stand then.
		Ekasa ekasa = new Ekasa();
		ekasa.recognizeParams(args);
		ekasa.process();
	}

	/**
	 * Base for the archives, the pid, command and result files, the lib jars and the working
	 * directory of the started scripts. Defaults to the JVM's working directory; -dir replaces it.
	 */
	private File currentDirectory = new File("").getAbsoluteFile();
	/**
	 * Archive written by runBackup when no name is passed; -bf overrides it. The leading
	 * underscore keeps it out of its own backup, because the backup filter skips such names.
	 */
	private String backupFilename = "_backup.dat";
	/**
	 * Archive that installUpgrade restores from. No parameter changes it, and the UPGRADE.DAT
	 * action writes a new archive under this same name.
	 */
	private String upgradeFilename = "_upgrade.dat";

	/**
	 * Set by -gui. Selects the Swing ProcessFrame with the Windows look and feel instead of
	 * console output.
	 */
	private boolean win = false;
	/**
	 * A value that matches no branch in process makes the run end without doing anything.
	 */
	private String action = "UPGRADE"; //PPEKK_VERSION, INSTALL, BACKUP, UPGRADE, UPGRADE.DAT, UPGRADEFM
	/**
	 * Cleared by -noservice, which makes actionService a no-op.
	 */
	private boolean controlService = true;
	/**
	 * When blank or whitespace-only, actionService builds the service name from the major version.
	 */
	private String serviceName = "";
	/**
	 * Set by -silent. The FM upgrade then runs without confirmation, the success dialog is
	 * skipped, and a failed FM upgrade is not retried.
	 */
	private boolean silent = false;

	/**
	 * Holds the two strings returned reflectively by the core jar's info class. The first
	 * character of version selects major version 1 or 2.
	 */
	private class PpekkVersion {
		private String version;
		private String company;
	}

	/**
	 * Every branch except PPEKK_VERSION creates the state interface, sets CAN_STOP, and ends with
	 * a finished message and FINISHED. Any exception jumps to the single catch, which reports it
	 * only if an interface exists.
	 */
	private void process() {
		UpgradeStateInterface upgradeStateInterface = null;

		try {

			// Writes the core version string as the only line of _ppekk.version, in the platform
			// default charset. No interface is created here, so a failure in this branch is
			// reported nowhere.
			if(action.equals("PPEKK_VERSION")) {
				PpekkVersion ppekkVersion = getVersionPPEKK("lib" + SEPARATOR + "EKasaCore_obf.jar", upgradeStateInterface);

				File ppekkVersionFileTemp = new File(currentDirectory, "_ppekk.version");
				Path ppekkVersionFilePath = ppekkVersionFileTemp.toPath();
				Charset charset = Charset.defaultCharset();
				List<String> data = new ArrayList<>();
				data.add(ppekkVersion.version);
				// Files.write without options creates the file or truncates an existing one.
				Files.write(ppekkVersionFilePath, data, charset);
			}
			else if(action.equals("UPGRADE")) {
				//Vytvorenie nastroja na zobrazovanie
				if(win) {
					try {
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
					} catch (Exception e) {
						//ignorujeme toto
					}
					// The frame is shown before any step runs, so messages appear as the steps
					// send them.
					ProcessFrame frame = new ProcessFrame();
					upgradeStateInterface = frame;
					frame.setVisible(true);
				}
				else {
					upgradeStateInterface = new ConsoleUpgradeStateInterface();
				}
				// CAN_STOP holds during the preparatory steps. Only the FM upgrade switches to
				// RUNNING, just before the external upgrade starts.
				upgradeStateInterface.setProcessState(UpgradeStateInterface.State.CAN_STOP);

				//Zisti aktualne fiskalki verziu
				int fmVersion = getVersionFM(upgradeStateInterface);
				// Versions are read before anything changes. The later steps stop the service,
				// wait for the programs, archive the directory, and only then overwrite files, so
				// the backup holds the state from before the upgrade.
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_fm_version", new String[]{"%version%"}, new String[]{"" + fmVersion}));

				//Zisti aktualne PPEKK verziu
				PpekkVersion ppekkVersion = getVersionPPEKK("lib" + SEPARATOR + "EKasaCore_obf.jar", upgradeStateInterface);
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_ppekk_version", new String[]{"%version%", "%company%"}, new String[]{ppekkVersion.version, ppekkVersion.company}));

				// The major version comes from the first character, e.g. "2.1.4" gives 2. Any
				// other leading character, or an empty version whose charAt throws, ends the
				// action in the catch before the service is touched.
				int version = 0;
				switch(ppekkVersion.version.charAt(0)) {
				case '1':
					version = 1;
					break;
				case '2':
					version = 2;
					break;
				default:
					throw new Exception("Usupported PPEKK version");
				}

				//Vypni sluzbu
				actionService(upgradeStateInterface, "stop", version);
				//Kontrola vypnutia
				checkAppRunning(upgradeStateInterface);

				//Backup
				runBackup(upgradeStateInterface);

				//Instalacia upgradu
				installUpgrade(upgradeStateInterface, version, ppekkVersion.company);

				//Aktualizacia batchovych suborov
				updateBatches(upgradeStateInterface);

				//Zisti aktualne fiskalki verziu
				fmVersion = getVersionFM(upgradeStateInterface);
				// Both versions are read again after the install so the messages show what was
				// installed. The FM check below uses this new FM version, not the one read at the
				// start.
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_fm_version", new String[]{"%version%"}, new String[]{"" + fmVersion}));

				//Zisti aktualne PPEKK verziu
				ppekkVersion = getVersionPPEKK("lib" + SEPARATOR + "EKasaCore_obf.jar", upgradeStateInterface);
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_ppekk_version", new String[]{"%version%", "%company%"}, new String[]{ppekkVersion.version, ppekkVersion.company}));

				//Upgrade fiskalky az od verzie 121, po potvrdeni alebo v tichom rezime
				if(fmVersion >= 121 && (silent || upgradeStateInterface.confirm(Localization.getString("msg.upgrade.really_automatic_fm_update")))) {
					// Reached only when the new FM version is at least 121 and the run is silent
					// or the user confirms. Short-circuit evaluation means confirm is never called
					// in silent mode.
					upgradeStateInterface.setProcessState(UpgradeStateInterface.State.RUNNING);

					//Vykonanie upgradeFM - povytahuj aplikaciu fiskalky
					upgradeFM(upgradeStateInterface);
				}

				//Sport sluzby
				actionService(upgradeStateInterface, "start", version);

				// Reached only when every step succeeded. An exception from any earlier step skips
				// both the service start above and this message.
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.finished"));
				upgradeStateInterface.setProcessState(UpgradeStateInterface.State.FINISHED);
			}
			else if(action.equals("INSTALL")) {
				if(win) {
					try {
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
					} catch (Exception e) {
						//ignorujeme toto
					}
					ProcessFrame frame = new ProcessFrame();
					upgradeStateInterface = frame;
					frame.setVisible(true);
				}
				else {
					upgradeStateInterface = new ConsoleUpgradeStateInterface();
				}
				// INSTALL repeats the UPGRADE steps but passes no company to installUpgrade, so
				// the core jar is swapped without the company check, and it never runs the FM
				// upgrade.
				upgradeStateInterface.setProcessState(UpgradeStateInterface.State.CAN_STOP);

				//Zisti aktualne PPEKK verziu
				PpekkVersion ppekkVersion = getVersionPPEKK("lib" + SEPARATOR + "EKasaCore_obf.jar", upgradeStateInterface);
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_ppekk_version", new String[]{"%version%", "%company%"}, new String[]{ppekkVersion.version, ppekkVersion.company}));

				int version = 0;
				switch(ppekkVersion.version.charAt(0)) {
				case '1':
					version = 1;
					break;
				case '2':
					version = 2;
					break;
				default:
					throw new Exception("Usupported PPEKK version");
				}

				//Vypni sluzbu
				actionService(upgradeStateInterface, "stop", version);
				//Kontrola vypnutia
				checkAppRunning(upgradeStateInterface);

				//Backup
				runBackup(upgradeStateInterface);

				//Instalacia upgradu
				installUpgrade(upgradeStateInterface, version, null);

				//Aktualizacia batchovych suborov
				updateBatches(upgradeStateInterface);

				//Zisti aktualne fiskalki verziu
				int fmVersion = getVersionFM(upgradeStateInterface);
				// Here the FM version is read only after the install, and only for the message.
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_fm_version", new String[]{"%version%"}, new String[]{"" + fmVersion}));

				//Zisti aktualne PPEKK verziu
				ppekkVersion = getVersionPPEKK("lib" + SEPARATOR + "EKasaCore_obf.jar", upgradeStateInterface);
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_ppekk_version", new String[]{"%version%", "%company%"}, new String[]{ppekkVersion.version, ppekkVersion.company}));

				//Sport sluzby
				actionService(upgradeStateInterface, "start", version);

				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.finished"));
				upgradeStateInterface.setProcessState(UpgradeStateInterface.State.FINISHED);
			}
			else if(action.equals("BACKUP")) {
				//Vytvorenie nastroja na zobrazovanie
				if(win) {
					try {
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
					} catch (Exception e) {
						//ignorujeme toto
					}
					ProcessFrame frame = new ProcessFrame();
					upgradeStateInterface = frame;
					frame.setVisible(true);
				}
				else {
					upgradeStateInterface = new ConsoleUpgradeStateInterface();
				}
				// BACKUP stops the service, waits for the programs, writes the archive and
				// restarts the service. Nothing is restored or moved.
				upgradeStateInterface.setProcessState(UpgradeStateInterface.State.CAN_STOP);

				//Zisti aktualne PPEKK verziu
				PpekkVersion ppekkVersion = getVersionPPEKK("lib" + SEPARATOR + "EKasaCore_obf.jar", upgradeStateInterface);
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_ppekk_version", new String[]{"%version%", "%company%"}, new String[]{ppekkVersion.version, ppekkVersion.company}));

				int version = 0;
				switch(ppekkVersion.version.charAt(0)) {
				case '1':
					version = 1;
					break;
				case '2':
					version = 2;
					break;
				default:
					throw new Exception("Usupported PPEKK version");
				}

				//Vypni sluzbu
				actionService(upgradeStateInterface, "stop", version);
				//Kontrola vypnutia
				checkAppRunning(upgradeStateInterface);

				//Backup
				runBackup(upgradeStateInterface);

				//Sport sluzby
				actionService(upgradeStateInterface, "start", version);

				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.finished"));
				upgradeStateInterface.setProcessState(UpgradeStateInterface.State.FINISHED);
			}
			else if(action.equals("UPGRADE.DAT")) {
				//Vytvorenie nastroja na zobrazovanie
				if(win) {
					try {
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
					} catch (Exception e) {
						//ignorujeme toto
					}
					ProcessFrame frame = new ProcessFrame();
					upgradeStateInterface = frame;
					frame.setVisible(true);
				}
				else {
					upgradeStateInterface = new ConsoleUpgradeStateInterface();
				}
				// UPGRADE.DAT only archives the directory, under the upgrade archive name rather
				// than backupFilename. It does not stop the service or wait for the programs.
				upgradeStateInterface.setProcessState(UpgradeStateInterface.State.CAN_STOP);

				//Backup
				runBackup(upgradeStateInterface, "_upgrade.dat");

				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.finished"));
				upgradeStateInterface.setProcessState(UpgradeStateInterface.State.FINISHED);
			}
			else if(action.equals("UPGRADEFM")) {
				//Vytvorenie nastroja na zobrazovanie
				if(win) {
					try {
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
					} catch (Exception e) {
						//ignorujeme toto
					}
					ProcessFrame frame = new ProcessFrame();
					upgradeStateInterface = frame;
					frame.setVisible(true);
				}
				else {
					upgradeStateInterface = new ConsoleUpgradeStateInterface();
				}
				// UPGRADEFM runs the FM upgrade on the installed files without service control,
				// backup or install. The 121 threshold and the confirmation rule match UPGRADE.
				upgradeStateInterface.setProcessState(UpgradeStateInterface.State.CAN_STOP);

				//Zisti aktualne fiskalki verziu
				int fmVersion = getVersionFM(upgradeStateInterface);
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_fm_version", new String[]{"%version%"}, new String[]{"" + fmVersion}));

				//Zisti aktualne PPEKK verziu
				PpekkVersion ppekkVersion = getVersionPPEKK("lib" + SEPARATOR + "EKasaCore_obf.jar", upgradeStateInterface);
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_ppekk_version", new String[]{"%version%", "%company%"}, new String[]{ppekkVersion.version, ppekkVersion.company}));

				//Vykonanie upgradeFM - povytahuj aplikaciu fiskalky
				if(fmVersion >= 121 && (silent || upgradeStateInterface.confirm(Localization.getString("msg.upgrade.really_automatic_fm_update")))) {
					upgradeStateInterface.setProcessState(UpgradeStateInterface.State.RUNNING);

					//Vykonanie upgradeFM - povytahuj aplikaciu fiskalky
					upgradeFM(upgradeStateInterface);
				}

				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.finished"));
				upgradeStateInterface.setProcessState(UpgradeStateInterface.State.FINISHED);
			}
		}
		catch(Exception e) {
			// Null when the exception came from the PPEKK_VERSION branch, which never creates an
			// interface; such failures end the program without a message.
			if(upgradeStateInterface != null) {
				upgradeStateInterface.sendException(e);
				upgradeStateInterface.setProcessState(UpgradeStateInterface.State.ERROR);
			}
		}
	}

	/**
	 * Repeats until upgradeFinished is set. Each pass runs the launcher script with -upgrade,
	 * waits for the process and then for the _fm.pid lock, and judges the outcome from
	 * _fmupgrade.result. A pass repeats only when, outside silent mode, the user confirms another
	 * try after a failure.
	 */
	private void upgradeFM(UpgradeStateInterface upgradeStateInterface) throws IOException {
		boolean upgradeFinished = false;
		while(!upgradeFinished) {
			//Spustit EKasaFM UPgarde
			String path = currentDirectory.getAbsolutePath();
			String currentDrive = path.substring(0, 1) + ":";
			//Cesta s medzerou do uvodzoviek
			if(path.contains(" ")) {
				path = "\"" + path + "\"";
			}

			ProcessBuilder processBuilder;
			if(isWindows()) {
				processBuilder = new ProcessBuilder("cmd.exe", "/c", "EKasaPPEKK.bat", "-upgrade", "-log:A");
			}
			else {
				processBuilder = new ProcessBuilder("cmd.exe", "/c", "EKasaPPEKK.sh", "-upgrade", "-log:A");
			}
			// The child runs in currentDirectory, where the script name is resolved and where the
			// pid and result files are looked for afterwards.
			processBuilder = processBuilder.directory(currentDirectory);

			// The loop below polls isAlive once a second and appends one dot per poll, so a
			// process lasting about five seconds prints about five dots.
			Process process = processBuilder.start();

			upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.fm") + " ");
			while(process.isAlive()) {
				upgradeStateInterface.appendMessage(".");
				try {
					Thread.sleep(1000);
				}
				catch(Exception ex) {
				}
			}

			// Kontrola PID suboru
			FileLock lock = null;
			File f = new File(currentDirectory, "_fm.pid");
			// Opening in rw mode creates _fm.pid if it is absent, so the exists test below holds
			// whenever the open succeeds.
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			// tryLock returns null while another process holds the lock. Once it succeeds, the
			// lock is released at once, because it is only probed to see that the holder has let
			// go.
			while(f.exists() && lock == null) {
				lock = raf.getChannel().tryLock();
				if(lock == null) {
					upgradeStateInterface.appendMessage(".");
					try {
						Thread.sleep(1000);
					}
					catch(Exception ex) {
					}
				}
				else {
					lock.release();
					lock.close();
					break;
				}
			}

			// The channel and the file are closed before the result file is read.
			raf.getChannel().close();
			raf.close();

			//Kontrola result suboru
			File upgradeResult = new File(currentDirectory, "_fmupgrade.result");
			if(upgradeResult.exists()) {
				// The result file is deleted right after reading, so a later pass cannot pick up a
				// stale result.
				List<String> results = Files.readAllLines(upgradeResult.toPath(), Charset.forName("UTF-8"));
				upgradeResult.delete();

				//Sprava uzivatelovi
				try {
					StringBuilder sb = new StringBuilder();
					// Detail lines start at index 1. Blank ones are dropped from the dialog text,
					// but the list passed to processMessage from index 1 is not filtered. E.g.
					// ["0", "no link", "", "timeout"] gives "no link\ntimeout\n" followed by the
					// retry question.
					for(int i = 1; i < results.size(); i++) {
						String text = results.get(i);
						if(!text.trim().equals("")) {
							sb.append(text);
							sb.append("\n");
						}
					}
					// Set before results.get(0), so an empty result file, whose get(0) throws, is
					// reported through the catch and ends the loop.
					upgradeFinished = true;
					// Only a first line equal to exactly "1" counts as success; anything else,
					// including " 1", is a failure.
					if(results.get(0).equals("1")) {
						upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.fm_success"));
						upgradeStateInterface.processMessage(results, 1);
						if(!silent) {
							upgradeStateInterface.info(sb.toString());
						}
					}
					else {
						upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.fm_error"));
						upgradeStateInterface.processMessage(results, 1);

						sb.append(Localization.getString("msg.upgrade.fm_again"));
						// A retry needs both non-silent mode and a yes. In silent mode a failure
						// ends the loop after one pass.
						if(!silent && upgradeStateInterface.confirm(sb.toString())) {
							upgradeFinished = false;
						}
					}
				}
				catch(Exception ex) {
					upgradeStateInterface.sendException(ex);
					upgradeFinished = true;
				}
			}
			else {
				//No vypis to
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.fm_unknown_error"));

				// With no result file the outcome is unknown. The user may still choose to retry;
				// silent mode gives up.
				StringBuilder sb = new StringBuilder();
				sb.append(Localization.getString("msg.upgrade.fm_again"));
				upgradeFinished = true;
				try {
					if(!silent && upgradeStateInterface.confirm(sb.toString())) {
						upgradeFinished = false;
					}
				}
				catch(Exception ex) {
					upgradeStateInterface.sendException(ex);
					upgradeFinished = true;
				}
			}
		}
	}

	/**
	 * Restores the upgrade archive over currentDirectory through a filter that keeps some existing
	 * files, then moves the release core jar of the given major version onto the core jar's name.
	 * company is the installed core's company, or null to skip the company match.
	 */
	private void installUpgrade(UpgradeStateInterface upgradeStateInterface, int version, String company) throws IOException {
		//Instalacia upgradu
		File upgradeFile = new File(currentDirectory, upgradeFilename);
		Backup upgrade = new Backup(upgradeFile);
		upgrade.setMessageInterface(upgradeStateInterface);

		upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.install", new String[]{"%source%", "%dest%"}, new String[]{upgradeFile.getAbsolutePath(), currentDirectory.getAbsolutePath()}));

		// The filter returns false to keep an entry: names ending in .bat or nssm.exe, and paths
		// whose second-to-last element is Templates (any case), are skipped when f already exists.
		// Everything else is restored.
		upgrade.restore(currentDirectory, new FilenameFilter() {
			@Override
			public boolean accept(File f, String filename) {
				//Existujuce batche sa neprepisuju
				if(filename.endsWith(".bat") && f.exists())
					return false;

				//Nastroj nssm.exe sa nesmie prepisat
				if(filename.endsWith("nssm.exe") && f.exists())
					return false;

				//Reporty sa nesmu prepisat - ale ak neexistuju tak ich treba nahodit
				String pattern = Pattern.quote(File.separator);
				// The separator is quoted so a backslash is not read as a regex escape. E.g.
				// C:\app\Templates\bill.jasper splits into [C:, app, Templates, bill.jasper],
				// whose second-to-last part is Templates.
				String[] pathParts = f.getAbsolutePath().split(pattern);
				if(pathParts.length > 1 && pathParts[pathParts.length-2].equalsIgnoreCase("Templates") && f.exists()) {
					return false;
				}

				return true;
			}
		});


		//Kontrola ci sme nahodili spravnu verziu CORE
		File ppekkFile = new File(currentDirectory, "lib" + SEPARATOR + "EKasaCore_obf.jar");
		File ppekkFileV1 = new File(currentDirectory, "lib" + SEPARATOR + "EKasaCore1_obf_release.jar");
		File ppekkFileV2 = new File(currentDirectory, "lib" + SEPARATOR + "EKasaCore2_obf_release.jar");

		// The release jar for the detected major version replaces the current core jar only after
		// the check passes, so a failed check or move leaves the core jar in place, and the
		// IOException raised here ends the action.
		try {
			// The release jar whose name carries the major version is read first. E.g. installed
			// company A against release company B throws before anything is moved, and a version
			// other than 1 or 2 moves nothing.
			if(version == 1) {
				PpekkVersion newPpekkVersion = getVersionPPEKK("lib" + SEPARATOR + "EKasaCore1_obf_release.jar", upgradeStateInterface);
				if(company != null) {
					if(!newPpekkVersion.company.equals(company)) {
						throw new IOException("Cannot copy correct ppekk version.");
					}
				}
				Files.move(ppekkFileV1.toPath(), ppekkFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			else if(version == 2) {
				PpekkVersion newPpekkVersion = getVersionPPEKK("lib" + SEPARATOR + "EKasaCore2_obf_release.jar", upgradeStateInterface);
				if(company != null) {
					if(!newPpekkVersion.company.equals(company)) {
						throw new IOException("Cannot copy correct ppekk version.");
					}
				}
				Files.move(ppekkFileV2.toPath(), ppekkFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch(InvocationTargetException e) {
			// Each reflective failure from reading the release jar becomes the same IOException,
			// so callers handle one checked type and process reports it like any file error.
			throw new IOException("Cannot copy correct ppekk version.");
		}
		catch (ClassNotFoundException e) {
			throw new IOException("Cannot copy correct ppekk version.");
		}
		catch (NoSuchMethodException e) {
			throw new IOException("Cannot copy correct ppekk version.");
		}
		catch (SecurityException e) {
			throw new IOException("Cannot copy correct ppekk version.");
		}
		catch (IllegalAccessException e) {
			throw new IOException("Cannot copy correct ppekk version.");
		}
		catch (IllegalArgumentException e) {
			throw new IOException("Cannot copy correct ppekk version.");
		}
	}

	/**
	 * Archives into the configured backupFilename.
	 */
	private void runBackup(UpgradeStateInterface upgradeStateInterface) throws IOException {
		runBackup(upgradeStateInterface, this.backupFilename);
	}

	/**
	 * Packs currentDirectory into the named archive through Backup. The filter decides which
	 * entries are included.
	 */
	private void runBackup(UpgradeStateInterface upgradeStateInterface, String backupFilename) throws IOException {
		//Backup
		File backupFile = new File(currentDirectory, backupFilename);
		Backup backup = new Backup(backupFile);
		backup.setMessageInterface(upgradeStateInterface);

		upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.backup", new String[]{"%source%", "%dest%"}, new String[]{currentDirectory.getAbsolutePath(), backupFile.getAbsolutePath()}));
		backup.backup(currentDirectory, new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				//Ignoruj java adresar
				if(dir.isDirectory() && name.toLowerCase().startsWith("jre")) {
					// The name is lower-cased first, so JRE, jre8 or Jre-17 all match, but only
					// when the File argument is a directory.
					return false;
				}

				// Underscore names cover the default archives and the tool's own pid, command,
				// result and version files, e.g. _fm.pid and _ui.command.
				if(name.startsWith("_")) {
					return false;
				}

				//Ignoruj sam seba
				if(dir.getAbsolutePath().equals(backupFile.getAbsolutePath())) {
					// Comparing against the archive's path also excludes it when -bf gives a name
					// without a leading underscore.
					return false;
				}

				return true;
			}
		});
	}

	/**
	 * Rewrites the two launcher batch files through BatchFile, each bound to its main class,
	 * giving a -cp value and a %* argument. The .bat names are used on every platform.
	 */
	private void updateBatches(UpgradeStateInterface upgradeStateInterface) throws Exception {
		//Parametrizovat batchove suobr EKasaPPEKK.bat
		File batchFile = new File(currentDirectory, "EKasaPPEKK.bat");
		upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.update_batch", new String[]{"%filename%"}, new String[]{batchFile.getAbsolutePath()}));

		BatchFile bf = new BatchFile(batchFile, "sk.renbelix.ekasask.fm.Daemon");
		// Entries are joined with ';', each prefixed by lib and SEPARATOR. The core jar is
		// referenced under its fixed name, which installUpgrade has just filled with the release
		// jar.
		bf.addParameter(new BatchFileParameter("-cp", BatchFileParameter.ParameterType.PAIRED, BatchFileParameter.ParameterAction.ADD, "lib" + SEPARATOR + "bowa_license.jar;" +
				"lib" + SEPARATOR + "bcpkix-jdk15on-1.61.jar;" +
				"lib" + SEPARATOR + "bcprov-jdk15on-1.61.jar;" +
				"lib" + SEPARATOR + "commons-logging-1.1.1.jar;" +
				"lib" + SEPARATOR + "EKasaDriver.jar;" +
				"lib" + SEPARATOR + "EKasaClient.jar;" +
				"lib" + SEPARATOR + "EKasaCore_obf.jar;" +
				"lib" + SEPARATOR + "EKasaFmLib.jar;" +
				"lib" + SEPARATOR + "EKasaFm.jar;" +
				"lib" + SEPARATOR + "jdic_stub.jar;" +
				"lib" + SEPARATOR + "jSerialComm-2.2.2.jar;" +
				"lib" + SEPARATOR + "sqlite-jdbc-3.23.1.jar;" +
				"lib" + SEPARATOR + "wss4j-1.6.18.jar;" +
				"lib" + SEPARATOR + "xmlsec-1.5.8.jar;" +
				"lib" + SEPARATOR + "zxing-core-java6-3.2.0.jar;" +
				"lib" + SEPARATOR + "zxing-javase-java6-3.2.0.jar;" +
				"lib" + SEPARATOR + "gson-2.8.6.jar;" +
				"lib" + SEPARATOR + "TorviroRestApi.jar;" +
				"lib" + SEPARATOR + "commons-email-1.5.jar;" +
				"lib" + SEPARATOR + "javax.mail.jar;" +
				"lib" + SEPARATOR + "log4j-1.2.12.jar", false));
		// In cmd.exe, %* stands for all arguments passed to the batch file.
		bf.addParameter(new BatchFileParameter("%*", BatchFileParameter.ParameterType.SINGLE, BatchFileParameter.ParameterAction.ADD_NOEXIST, "", false));
		bf.update();

		batchFile = new File(currentDirectory, "EKasaFMUI.bat");
		upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.update_batch", new String[]{"%filename%"}, new String[]{batchFile.getAbsolutePath()}));

		// The UI launcher gets its own main class and a different, shorter classpath list.
		bf = new BatchFile(batchFile, "sk.renbelix.ekasask.client.application.Controller");
		bf.addParameter(new BatchFileParameter("-cp", BatchFileParameter.ParameterType.PAIRED, BatchFileParameter.ParameterAction.ADD, "lib" + SEPARATOR + "commons-net-3.6.jar;" +
				"lib" + SEPARATOR + "swinglabs-0.8.0.jar;" +
				"lib" + SEPARATOR + "bcpkix-jdk15on-1.61.jar;" +
				"lib" + SEPARATOR + "bcprov-jdk15on-1.61.jar;" +
				"lib" + SEPARATOR + "commons-logging-1.1.1.jar;" +
				"lib" + SEPARATOR + "EKasaClient.jar;" +
				"lib" + SEPARATOR + "EKasaDriver.jar;" +
				"lib" + SEPARATOR + "EKasaFm.jar;" +
				"lib" + SEPARATOR + "EKasaCore_obf.jar;" +
				"lib" + SEPARATOR + "jSerialComm-2.2.2.jar;" +
				"lib" + SEPARATOR + "sqlite-jdbc-3.23.1.jar;" +
				"lib" + SEPARATOR + "wss4j-1.6.18.jar;" +
				"lib" + SEPARATOR + "xmlsec-1.5.8.jar;" +
				"lib" + SEPARATOR + "zxing-core-java6-3.2.0.jar;" +
				"lib" + SEPARATOR + "zxing-javase-java6-3.2.0.jar;" +
				"lib" + SEPARATOR + "EKasaFmLib.jar;", false));
		bf.addParameter(new BatchFileParameter("%*", BatchFileParameter.ParameterType.SINGLE, BatchFileParameter.ParameterAction.ADD_NOEXIST, "", false));
		bf.update();
	}

	/**
	 * Loads the info class from a temporary copy of the named jar and calls its static getVersion
	 * and getCompany. Used on the installed core jar and, in installUpgrade, on a release jar
	 * before it is moved.
	 */
	private PpekkVersion getVersionPPEKK(String filename, UpgradeStateInterface msgInterface) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException {
		//Vykopiruj jar do temp adresara
		File tempJar = File.createTempFile("upgrade", "");
		// createTempFile leaves an empty file behind. It is deleted so that Files.copy, called
		// without REPLACE_EXISTING, does not fail with FileAlreadyExistsException.
		tempJar.delete();
		File ekasaCoreJarFile = new File(currentDirectory, filename);

		Files.copy(ekasaCoreJarFile.toPath(), tempJar.toPath());
		//Nacitaj metodu
		ClassLoader loader = URLClassLoader.newInstance(new URL[] { tempJar.toURI().toURL() }, getClass().getClassLoader());
		// With parent-first delegation, a class of this name visible to the upgrader's own loader
		// would be used instead of the copy's. initialize=true runs the class's static
		// initializers before the methods are called.
		Class<?> clazz = Class.forName("sk.renbelix.ekasask.PPEKKInfo", true, loader);
		Method getVersionMethod = clazz.getMethod("getVersion");
		Method getCompanyMethod = clazz.getMethod("getCompany");

		PpekkVersion version = new PpekkVersion();
		// invoke(null) works only for static methods. A result that is not a String throws
		// ClassCastException, which propagates to the caller.
		version.version = (String) getVersionMethod.invoke(null);
		version.company = (String) getCompanyMethod.invoke(null);
		return  version;
	}

	/**
	 * Uses the same temp-copy technique on lib's FM jar and reads the static int field fmVersion.
	 */
	private int getVersionFM(UpgradeStateInterface msgInterface) throws ClassNotFoundException, NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, IOException {
		//Vykopiruj EKasaFm.jar do temp adresara
		File tempJar = File.createTempFile("upgrade", "");
		tempJar.delete();
		File ekasaFmJarFile = new File(currentDirectory, "lib" + SEPARATOR + "EKasaFm.jar");

		Files.copy(ekasaFmJarFile.toPath(), tempJar.toPath());
		//Nacitaj atribut
		ClassLoader loader = URLClassLoader.newInstance(new URL[] { tempJar.toURI().toURL() }, getClass().getClassLoader());
		Class<?> clazz = Class.forName("sk.renbelix.ekasask.fm.Constant", true, loader);
		// getDeclaredField finds only fields declared by that class itself. Without setAccessible,
		// get throws IllegalAccessException for an inaccessible field. The Integer result is
		// unboxed.
		Field myField = clazz.getDeclaredField("fmVersion");
		int version = (Integer) myField.get(null);
		return version;
	}

	/**
	 * Starts register_service with the action ("stop" or "start") and the service name, unless
	 * -noservice was given. The process is started but not awaited; on the stop path the caller
	 * then runs checkAppRunning, which waits on the pid locks.
	 */
	private void actionService(UpgradeStateInterface msgInterface, String action, int version) throws IOException {
		if(controlService) {
			String winServiceName;

			if(this.serviceName != null && !this.serviceName.trim().equals("")) {
				winServiceName = this.serviceName;
			}
			else {
				// E.g. with no -servicename and major version 2, the name is the fixed prefix
				// followed by 2.
				winServiceName = "BOWA EKasaSK" + version;
			}

			// The message key embeds the action, so each action passed in needs its own entry in
			// the bundle.
			msgInterface.processMessage(Localization.getString("msg.upgrade.ekasask_" + action + "_service", new String[]{"%service_name%"}, new String[]{winServiceName}));

			ProcessBuilder processBuilder;
			if(isWindows()) {
				processBuilder = new ProcessBuilder("cmd.exe", "/c", "register_service.bat", action, winServiceName);
			}
			else {
				processBuilder = new ProcessBuilder("cmd.exe", "/c", "register_service.sh", action, winServiceName);
			}
			processBuilder = processBuilder.directory(currentDirectory);

			processBuilder.start();
		}
	}

	/**
	 * Signals the UI and then the FM program by writing a stop command file for each. It waits
	 * until each existing pid file, with and without a leading underscore, can be locked, then
	 * deletes that command file. A missing pid file means no wait, and an IOException while
	 * waiting is shown but does not end the sequence.
	 */
	private void checkAppRunning(UpgradeStateInterface msgInterface) throws IOException {
		msgInterface.processMessage(Localization.getString("msg.upgrade.ekasask_stop_ui"));

		// create stop file
		File uiStopFile = createStopFile(currentDirectory, "_ui.command");

		//Cakaj na ukoncenie pocessu
		FileLock lock = null;

		String filename = "_ui.pid";
		File f = new File(currentDirectory, filename);
		if(f.exists()) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(f, "rw");
				// A null lock means another process holds it, so the loop polls every second. The
				// first miss prints the waiting message, later misses add a dot, and once taken
				// the lock is released straight away.
				lock = raf.getChannel().tryLock();
				boolean stillRunning = false;
				while(lock == null) {
					if(stillRunning) {
						msgInterface.appendMessage(".");
					}
					else {
						msgInterface.processMessage(Localization.getString("msg.upgrade.ekasask_waiting_stop_ui"));
					}
					stillRunning = true;
					try {
						Thread.sleep(1000);
					}
					catch(Exception ex) {
					}
					lock = raf.getChannel().tryLock();
				}
				lock.close();
			}
			catch (IOException e) {
				msgInterface.sendException(e);
			}
			finally {
				if(raf != null) {
					raf.close();
				}
			}
		}

		// The same wait, for the pid file name without the underscore.
		filename = "ui.pid";
		f = new File(currentDirectory, filename);
		if(f.exists()) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(f, "rw");
				lock = raf.getChannel().tryLock();
				boolean stillRunning = false;
				while(lock == null) {
					if(stillRunning) {
						msgInterface.appendMessage(".");
					}
					else {
						msgInterface.processMessage(Localization.getString("msg.upgrade.ekasask_waiting_stop_ui"));
					}
					stillRunning = true;
					try {
						Thread.sleep(1000);
					}
					catch(Exception ex) {
					}
					lock = raf.getChannel().tryLock();
				}
				lock.close();
			}
			catch (IOException e) {
				msgInterface.sendException(e);
			}
			finally {
				if(raf != null) {
					raf.close();
				}
			}
		}

		//Daj st info o zastavenici
		uiStopFile.delete();

		//Vyber aplikaciu

		msgInterface.processMessage(Localization.getString("msg.upgrade.ekasask_stop_fm"));

		// create stop file
		File fmStopFile = createStopFile(currentDirectory, "_fm.command");

		//Cakaj na ukoncenie pocessu

		filename = "_fm.pid";
		// The same sequence for the FM program, begun only after the UI command file has been
		// deleted.
		f = new File(currentDirectory, filename);
		if(f.exists()) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(f, "rw");
				lock = raf.getChannel().tryLock();
				boolean stillRunning = false;
				while(lock == null) {
					if(stillRunning) {
						msgInterface.appendMessage(".");
					}
					else {
						msgInterface.processMessage(Localization.getString("msg.upgrade.ekasask_waiting_stop_fm"));
					}
					stillRunning = true;
					try {
						Thread.sleep(1000);
					}
					catch(Exception ex) {
					}
					lock = raf.getChannel().tryLock();
				}
				lock.close();
			}
			catch (IOException e) {
				msgInterface.sendException(e);
			}
			finally {
				if(raf != null) {
					raf.close();
				}
			}
		}

		filename = "fm.pid";
		f = new File(currentDirectory, filename);
		if(f.exists()) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(f, "rw");
				lock = raf.getChannel().tryLock();
				boolean stillRunning = false;
				while(lock == null) {
					if(stillRunning) {
						msgInterface.appendMessage(".");
					}
					else {
						msgInterface.processMessage(Localization.getString("msg.upgrade.ekasask_waiting_stop_fm"));
					}
					stillRunning = true;
					try {
						Thread.sleep(1000);
					}
					catch(Exception ex) {
					}
					lock = raf.getChannel().tryLock();
				}
				lock.close();
			}
			catch (IOException e) {
				msgInterface.sendException(e);
			}
			finally {
				if(raf != null) {
					raf.close();
				}
			}
		}

		// Reached after both FM waits; the command file stays on disk if an exception escapes
		// before this line.
		fmStopFile.delete();
	}

	/**
	 * Writes "STOP" into the name plus "_" first and then renames it, so the final name appears
	 * with its content already written. If renameTo returns false, the temporary file remains and
	 * an IOException names the file.
	 */
	private File createStopFile(File directory, String filename) throws IOException {
		File uiStopFileTemp = new File(currentDirectory, filename + "_");
		Path uiStopFilePath = uiStopFileTemp.toPath();
		Charset charset = Charset.defaultCharset();
		List<String> data = new ArrayList<>();
		data.add("STOP");
		Files.write(uiStopFilePath, data, charset);
		File uiStopFile = new File(currentDirectory, filename);
		if(uiStopFileTemp.renameTo(uiStopFile)) {
			return uiStopFile;
		}
		throw new IOException("Cannot create stop file '" + filename + "'");
	}

	/**
	 * Spracuj zadane parametre
	 */
	private void recognizeParams(String[] args) {
		// Options match exactly and case-sensitively. Value options consume the next argument, and
		// one at the end with no value is ignored. Unknown arguments are only echoed. E.g. "-gui
		// -action BACKUP -bf my.dat" sets win, action BACKUP and backupFilename my.dat.
		for(int i = 0; i < args.length; i++) {
			// Each argument is printed to standard output as it is examined.
			System.out.println(" == " + args[i]);

			if(args[i].equals("-dir")) {
				i++;
				if(args.length > i) {
					// A relative path resolves against the JVM's working directory.
					this.currentDirectory = new File(args[i]).getAbsoluteFile();
				}
			}
			else if(args[i].equals("-bf")) {
				i++;
				if(args.length > i) {
					this.backupFilename = args[i];
				}
			}
			else if(args[i].equals("-gui")) {
				this.win = true;
			}
			else if(args[i].equals("-action")) {
				i++;
				if(args.length > i) {
					this.action = args[i];
				}
			}
			else if(args[i].equals("-noservice")) {
				this.controlService = false;
			}
			else if(args[i].equals("-silent")) {
				this.silent = true;
			}
			else if(args[i].equals("-servicename")) {
				i++;
				if(args.length > i) {
					this.serviceName = args[i];
				}
			}
		}
	}

	/**
	 * Substring tests on the lower-cased os.name, e.g. "windows 11" contains "win". Only isWindows
	 * is called in this class.
	 */
	public static boolean isWindows() {
		return (OS.contains("win"));
	}

	public static boolean isMac() {
		return (OS.contains("mac"));
	}

	/**
	 * E.g. "linux" matches through "nux".
	 */
	public static boolean isUnix() {
		return (OS.contains("nix") || OS.contains("nux") || OS.contains("aix"));
	}

	public static boolean isSolaris() {
		return (OS.contains("sunos"));
	}
}
