/*
 * Drives an upgrade, install or backup of an application folder, chosen by the -action argument.
 * recognizeParams fills the instance fields, and process() then runs one fixed sequence for that
 * action. The usual order is: read the current versions from the jars, stop the service, wait for
 * the running programs to let go of their pid file locks, back up the folder, unpack the upgrade
 * archive, swap in the released core jar and rewrite the launch batch files. After that it reads
 * the versions again, can run the FM upgrade script, and starts the service. Progress,
 * confirmations and errors all go through one UpgradeStateInterface, which is either a Swing frame
 * or a console.
 */
package sk.renbelix.upgrader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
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
import sk.renbelix.upgrader.ui.UpgradeStateInterface.State;
import sk.renbelix.upgrader.utility.Backup;
import sk.renbelix.upgrader.utility.BatchFile;
import sk.renbelix.upgrader.utility.BatchFileParameter;
import sk.renbelix.upgrader.utility.BatchFileParameter.ParameterAction;
import sk.renbelix.upgrader.utility.BatchFileParameter.ParameterType;

/**
 * All state lives in fields set once by the constructor and recognizeParams, so an instance is
 * meant to run process() a single time.
 */
public class Ekasa {

	/**
	 * Lowest accepted core version. It is computed with the same versionNumber weighting as
	 * PpekkVersion, so a plain compareTo orders versions correctly.
	 */
	private static final BigDecimal FIRST_VERSION = versionNumber("2.6");
	private static final String SEPARATOR = FileSystems.getDefault().getSeparator();

	/**
	 * Lower-cased os.name. The isWindows family does substring tests on it, and Windows alone gets
	 * the cmd.exe service and batch calls.
	 */
	private static String OS = System.getProperty("os.name").toLowerCase();
	private static Map<Object, Object> test = new HashMap<Object, Object>();

	/**
	 * Every relative path is resolved against this folder: jars, pid and command files, backup and
	 * upgrade archives, and batch files. It defaults to the process working directory and can be
	 * changed with -dir.
	 */
	private File currentDirectory;
	/**
	 * Archive name for runBackup's default overload, changed with -bf. Its leading underscore
	 * keeps it out of its own backup.
	 */
	private String backupFilename;
	/**
	 * Archive unpacked by installUpgrade. No argument changes it.
	 */
	private String upgradeFilename;
	/**
	 * Set by -gui. It picks ProcessFrame over the console interface in every action that shows
	 * progress.
	 */
	private boolean win;
	/**
	 * Action name compared by exact, case-sensitive equals in process(). A value matching no
	 * branch makes the run do nothing.
	 */
	private String action;
	/**
	 * Cleared by -noservice, which makes actionService skip both stopping and starting the
	 * service.
	 */
	private boolean controlService;
	/**
	 * Empty unless -servicename is given. actionService then falls back to its built-in name.
	 */
	private String serviceName;
	/**
	 * With -silent, FM upgrade prompts and result dialogs are skipped, and a failed FM upgrade is
	 * not retried.
	 */
	private boolean silent;

	/**
	 * The resource bundle must be set before anything else, because every message is looked up
	 * through Localization. Arguments are parsed before process() reads the fields.
	 */
	public static void main(String args[]) {
		Locale currentLocale = new Locale("sk");
		Localization.setBundle(ResourceBundle.getBundle("sk.renbelix.upgrader.localization.upgrader", currentLocale));

		Ekasa ekasa = new Ekasa();
		ekasa.recognizeParams(args);
		ekasa.process();
	}

	/**
	 * Defaults give a console UPGRADE in the working directory that controls the service and asks
	 * before the FM upgrade.
	 */
	public Ekasa() {
		this.currentDirectory = new File("").getAbsoluteFile();
		this.backupFilename = "_backup.dat";
		this.upgradeFilename = "_upgrade.dat";
		this.win = false;
		this.action = "UPGRADE";
		this.controlService = true;
		this.serviceName = "";
		this.silent = false;
	}

	/**
	 * Dispatches on the action string. Any exception from a step goes to the catch at the end, so
	 * later steps are skipped; for example, the service is not restarted after a failed install.
	 * In PPEKK_VERSION mode no interface is created, so nothing reports an error there.
	 */
	private void process() {
		UpgradeStateInterface upgradeStateInterface = null;
		try {
			// Writes only the core version string, as one line, to _ppekk.version in the working
			// folder. The service and the files are not touched.
			if ( this.action.equals("PPEKK_VERSION") ) {
				// The null interface is fine here because getVersionPPEKK never uses its interface
				// argument.
				PpekkVersion ppekkVersion = this.getVersionPPEKK("lib" + SEPARATOR + "EKasaCore_obf.jar", upgradeStateInterface);
				File ppekkVersionFileTemp = new File(currentDirectory, "_ppekk.version");
				Path ppekkVersionFilePath = ppekkVersionFileTemp.toPath();
				Charset charset = Charset.defaultCharset();
				List<String> data = new ArrayList<String>();
				data.add(ppekkVersion.version);
				Files.write(ppekkVersionFilePath, data, charset);

			} else if ( this.action.equals("UPGRADE") ) {
				// This frame-or-console setup is repeated in each interactive branch. A failure to
				// set the Windows look and feel is ignored, so the frame falls back to the default
				// look.
				if ( win ) {
					try {
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
					} catch (Exception e) {
					}

					ProcessFrame frame = new ProcessFrame();
					upgradeStateInterface = frame;
					frame.setVisible(true);
				} else {
					upgradeStateInterface = new ConsoleUpgradeStateInterface();
				}
				// CAN_STOP is set before any step runs. RUNNING is set only just before upgradeFM.
				upgradeStateInterface.setProcessState(State.CAN_STOP);

				int fmVersion = this.getVersionFM(upgradeStateInterface);

				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_fm_version", new String[]{"%version%"}, new String[]{fmVersion + ""}));

				PpekkVersion ppekkVersion = this.getVersionPPEKK("lib" + SEPARATOR + "EKasaCore_obf.jar", upgradeStateInterface);
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_ppekk_version", new String[]{"%version%","%company%"}, new String[]{ppekkVersion.version, ppekkVersion.company}));

				// Refuses old installs before anything is stopped or changed. For example, "2.5"
				// weighs 2.000005, which is below 2.000006 for "2.6", so the branch throws.
				if ( ppekkVersion.getVersionNumber().compareTo(Ekasa.FIRST_VERSION) < 0 ) {
					throw new Exception("Usupported PPEKK version");
				}

				// Selects which released core jar installUpgrade moves into place. Only 1 and 2
				// trigger a swap.
				int version = 2;

				// actionService only launches the stop command. checkAppRunning then blocks until
				// the programs have released their pid locks, so no files are in use during backup
				// and unpack.
				this.actionService(upgradeStateInterface, "stop", version);

				// kontrola zamknutych suborov
				this.checkAppRunning(upgradeStateInterface);

				// Backup runs before the unpack, so the archive holds the folder as it was before
				// the upgrade. updateBatches runs after, so its edits are applied to the batch
				// files the unpack left in place.
				this.runBackup(upgradeStateInterface);
				this.installUpgrade(upgradeStateInterface, version, ppekkVersion.company);
				this.updateBatches(upgradeStateInterface);

				// The versions are read again from the just-replaced jars so the messages show the
				// installed result.
				fmVersion = this.getVersionFM(upgradeStateInterface);

				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_fm_version", new String[]{"%version%"}, new String[]{fmVersion + ""}));

				ppekkVersion = this.getVersionPPEKK("lib" + SEPARATOR + "EKasaCore_obf.jar", upgradeStateInterface);
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_ppekk_version", new String[]{"%version%","%company%"}, new String[]{ppekkVersion.version, ppekkVersion.company}));

				// The FM upgrade is offered only when the installed FM version is at least 121.
				// Silent mode runs it without asking; otherwise the user must confirm.
				if ( fmVersion >= 121 ) {
					if ( silent ) {
						upgradeStateInterface.setProcessState(State.RUNNING);
						this.upgradeFM(upgradeStateInterface);
					} else {
						if ( upgradeStateInterface.confirm(Localization.getString("msg.upgrade.really_automatic_fm_update")) ) {
							upgradeStateInterface.setProcessState(State.RUNNING);
							this.upgradeFM(upgradeStateInterface);
						}
					}
				}

				this.actionService(upgradeStateInterface, "start", version);

				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.finished"));
				upgradeStateInterface.setProcessState(State.FINISHED);

			} else if ( this.action.equals("INSTALL") ) {
				if ( win ) {
					try {
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
					} catch (Exception e) {
					}

					ProcessFrame frame = new ProcessFrame();
					upgradeStateInterface = frame;
					frame.setVisible(true);
				} else {
					upgradeStateInterface = new ConsoleUpgradeStateInterface();
				}
				upgradeStateInterface.setProcessState(State.CAN_STOP);

				PpekkVersion ppekkVersion = this.getVersionPPEKK("lib" + SEPARATOR + "EKasaCore_obf.jar", upgradeStateInterface);
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_ppekk_version", new String[]{"%version%","%company%"}, new String[]{ppekkVersion.version, ppekkVersion.company}));

				if ( ppekkVersion.getVersionNumber().compareTo(Ekasa.FIRST_VERSION) < 0 ) {
					throw new Exception("Usupported PPEKK version");
				}

				int version = 2;

				this.actionService(upgradeStateInterface, "stop", version);

				// kontrola zamknutych suborov
				this.checkAppRunning(upgradeStateInterface);

				this.runBackup(upgradeStateInterface);
				// A null company makes installUpgrade accept a released jar from any company.
				this.installUpgrade(upgradeStateInterface, version, null);
				this.updateBatches(upgradeStateInterface);

				int fmVersion = this.getVersionFM(upgradeStateInterface);

				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_fm_version", new String[]{"%version%"}, new String[]{fmVersion + ""}));

				ppekkVersion = this.getVersionPPEKK("lib" + SEPARATOR + "EKasaCore_obf.jar", upgradeStateInterface);
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_ppekk_version", new String[]{"%version%","%company%"}, new String[]{ppekkVersion.version, ppekkVersion.company}));

				// Returns an empty list on anything other than Windows, so the whole retirement
				// block is skipped there.
				List<OldPPEKK> ppekks = this.checkOldPpekkServices(upgradeStateInterface);

				if ( ppekks.size() > 0 ) {

					String label = "Našli sa nepodporované inštancie EKasaSK \n";
					for ( OldPPEKK x: ppekks ) {
						label += x.name + " - " + x.path + "\n";
					}
					label += "\nBudete ich preklápať na nové riešenie?";

					// Only the copy depends on the answer. The loop below stops and uninstalls
					// every listed service whether or not the user confirmed.
					if ( upgradeStateInterface.confirm(label) ) {
						this.copyOldSolutionFiles(upgradeStateInterface, ppekks);
					}

					// For each old service, the stop and uninstall commands run from the working
					// folder. If the old folder has uninstall.exe, it then runs inside that
					// folder. Each process is polled once a second, and a dot is printed each
					// time.
					for ( OldPPEKK x: ppekks ) {
						upgradeStateInterface.processMessage("Stopping service " + x.name + " ");
						ProcessBuilder processBuilder = new ProcessBuilder("cmd.exe", "/c", "register_service.bat", "stop", x.name);
						if ( processBuilder != null ) {
							processBuilder = processBuilder.directory(this.currentDirectory);
							Process process = processBuilder.start();
							while ( process.isAlive() ) {
								upgradeStateInterface.appendMessage(".");
								try {
									Thread.sleep(1000);
								} catch (Exception e) {
								}
							}
						}

						upgradeStateInterface.processMessage("Uninstall service " + x.name + " ");
						processBuilder = new ProcessBuilder("cmd.exe", "/c", "register_service.bat", "uninstall", x.name);
						if ( processBuilder != null ) {
							processBuilder = processBuilder.directory(this.currentDirectory);
							Process process = processBuilder.start();
							while ( process.isAlive() ) {
								upgradeStateInterface.appendMessage(".");
								try {
									Thread.sleep(1000);
								} catch (Exception e) {
								}
							}
						}

						File uninstallDir = new File(x.path);
						File uninstallFile = new File(uninstallDir, "uninstall.exe");
						if ( uninstallFile.exists() ) {
							upgradeStateInterface.processMessage("Uninstall old instance " + x.name + " ");
							processBuilder = new ProcessBuilder("cmd.exe", "/c", "uninstall.exe");
							if ( processBuilder != null ) {
								processBuilder = processBuilder.directory(uninstallDir);
								Process process = processBuilder.start();
								while ( process.isAlive() ) {
									upgradeStateInterface.appendMessage(".");
									try {
										Thread.sleep(1000);
									} catch (Exception e) {
									}
								}
							}
						}

					}

				}

				this.actionService(upgradeStateInterface, "start", version);

				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.finished"));
				upgradeStateInterface.setProcessState(State.FINISHED);


			} else if ( this.action.equals("BACKUP") ) {

				if ( win ) {
					try {
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
					} catch (Exception e) {
					}

					ProcessFrame frame = new ProcessFrame();
					upgradeStateInterface = frame;
					frame.setVisible(true);
				} else {
					upgradeStateInterface = new ConsoleUpgradeStateInterface();
				}
				upgradeStateInterface.setProcessState(State.CAN_STOP);

				PpekkVersion ppekkVersion = this.getVersionPPEKK("lib" + SEPARATOR + "EKasaCore_obf.jar", upgradeStateInterface);
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_ppekk_version", new String[]{"%version%","%company%"}, new String[]{ppekkVersion.version, ppekkVersion.company}));

				if ( ppekkVersion.getVersionNumber().compareTo(Ekasa.FIRST_VERSION) < 0 ) {
					throw new Exception("Usupported PPEKK version");
				}

				int version = 2;

				this.actionService(upgradeStateInterface, "stop", version);

				// kontrola zamknutych suborov
				this.checkAppRunning(upgradeStateInterface);

				this.runBackup(upgradeStateInterface);

				this.actionService(upgradeStateInterface, "start", version);

				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.finished"));
				upgradeStateInterface.setProcessState(State.FINISHED);

			} else if ( this.action.equals("UPGRADE.DAT") ) {

				if ( win ) {
					try {
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
					} catch (Exception e) {
					}

					ProcessFrame frame = new ProcessFrame();
					upgradeStateInterface = frame;
					frame.setVisible(true);
				} else {
					upgradeStateInterface = new ConsoleUpgradeStateInterface();
				}
				upgradeStateInterface.setProcessState(State.CAN_STOP);

				this.runBackup(upgradeStateInterface, "_upgrade.dat");

				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.finished"));
				upgradeStateInterface.setProcessState(State.FINISHED);

			} else if ( this.action.equals("UPGRADEFM") ) {

				if ( win ) {
					try {
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
					} catch (Exception e) {
					}

					ProcessFrame frame = new ProcessFrame();
					upgradeStateInterface = frame;
					frame.setVisible(true);
				} else {
					upgradeStateInterface = new ConsoleUpgradeStateInterface();
				}
				upgradeStateInterface.setProcessState(State.CAN_STOP);

				int fmVersion = this.getVersionFM(upgradeStateInterface);

				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_fm_version", new String[]{"%version%"}, new String[]{fmVersion + ""}));

				PpekkVersion ppekkVersion = this.getVersionPPEKK("lib" + SEPARATOR + "EKasaCore_obf.jar", upgradeStateInterface);
				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.actual_ppekk_version", new String[]{"%version%","%company%"}, new String[]{ppekkVersion.version, ppekkVersion.company}));

				if ( fmVersion >= 121 ) {
					if ( silent ) {
						upgradeStateInterface.setProcessState(State.RUNNING);
						this.upgradeFM(upgradeStateInterface);
					} else {
						if ( upgradeStateInterface.confirm(Localization.getString("msg.upgrade.really_automatic_fm_update")) ) {
							upgradeStateInterface.setProcessState(State.RUNNING);
							this.upgradeFM(upgradeStateInterface);
						}
					}
				}

				upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.finished"));
				upgradeStateInterface.setProcessState(State.FINISHED);

			}
		} catch (Exception e) {
			// No interface exists before a branch creates one, so an exception in PPEKK_VERSION is
			// dropped here.
			if ( upgradeStateInterface != null ) {
				upgradeStateInterface.sendException(e);
				upgradeStateInterface.setProcessState(State.ERROR);
			}
		}
	}



	/**
	 * Creates HistoryEKasa/<service name> for each old instance. It copies the PPEKK_*.INI files
	 * (matched without regard to case) and the DB folder there. Each failure is logged and
	 * skipped, so one bad file does not stop the rest.
	 */
	private void copyOldSolutionFiles(UpgradeStateInterface upgradeStateInterface, List<OldPPEKK> ppekks) {
		File historyDir = new File(this.currentDirectory, "HistoryEKasa");
		if ( !historyDir.exists() ) {
			historyDir.mkdirs();
		}

		for ( OldPPEKK x: ppekks ) {
			upgradeStateInterface.processMessage("Vytváram kopiu " + x.name + " - " + x.path);
			File dir = new File(historyDir, x.name);

			if ( !dir.exists() ) {
				dir.mkdirs();
			}

			File d1 = new File(x.path);
			// The name is upper-cased before the test, so ppekk_a.ini and PPEKK_A.INI both match.
			File[] files = d1.listFiles(new FilenameFilter() {
				public boolean accept(File folder, String name) {
					String filename = name.toUpperCase();
					if ( (filename.startsWith("PPEKK_") && filename.endsWith(".INI")) ) {
						return true;
					}

					return false;
				}
			});

			// listFiles returns null when the old path is not a readable folder, so the INI copy
			// is skipped and only the DB copy is tried.
			if ( files != null ) {
				for ( File file: files ) {
					File sourceFile = file;
					File destFile = new File(dir, sourceFile.getName());

					try {
						// The old copy is deleted first, so a second run overwrites the earlier
						// history copy.
						destFile.delete();
						sk.renbelix.upgrader.utility.File.copyFile(sourceFile, destFile);
						upgradeStateInterface.processMessage(sourceFile.getAbsolutePath() + " -> " + destFile.getAbsolutePath() + " ... OK");
					} catch (Exception e) {
						upgradeStateInterface.processMessage(sourceFile.getAbsolutePath() + " -> " + destFile.getAbsolutePath() + " ... ERROR (" + e.getMessage() + ")");
					}
				}
			}

			// A missing DB folder ends up as an ERROR line from copyDirectory, not as an aborted
			// method.
			File sourceLocation = new File(d1, "DB");
			File targetLocation = new File(dir, "DB");

			try {
				sk.renbelix.upgrader.utility.File.copyDirectory(sourceLocation, targetLocation);
				upgradeStateInterface.processMessage(sourceLocation.getAbsolutePath() + " -> " + targetLocation.getAbsolutePath() + " ... OK");
			} catch (Exception e) {
				upgradeStateInterface.processMessage(sourceLocation.getAbsolutePath() + " -> " + targetLocation.getAbsolutePath() + " ... ERROR (" + e.getMessage() + ")");
			}
		}
	}
	/**
	 * Substring test on the lower-cased name, so a value such as "Windows 10" becomes "windows 10"
	 * and matches.
	 */
	public static boolean isWindows() {
		return (OS.contains("win"));
	}

	public static boolean isMac() {
		return (OS.contains("mac"));
	}

	public static boolean isUnix() {
		// Any of the three fragments counts, so both Linux and AIX names return true.
		return (OS.contains("nix") || OS.contains("nux") || OS.contains("aix"));
	}

	public static boolean isSolaris() {
		return (OS.contains("sunos"));
	}


	/**
	 * Repeats until a result is accepted. Each pass runs the FM script with -upgrade, waits for it
	 * to exit, waits for the lock on _fm.pid, and then reads _fmupgrade.result. A missing or
	 * failed result is retried only when the user confirms. In silent mode a single attempt is
	 * made.
	 */
	private void upgradeFM(UpgradeStateInterface upgradeStateInterface) throws IOException {
		boolean upgradeFinished = false;
		while ( !upgradeFinished ) {
			String path = this.currentDirectory.getAbsolutePath();
			String disk = "" + path.substring(0, 1) + ":";
			if ( path.contains(" ") ) {
				path = "\"" + path + "\"";
			}
			ProcessBuilder processBuilder;

			// Windows uses the .bat script through cmd.exe; every other system runs the .sh script
			// with bash.
			if ( isWindows() ) {
				processBuilder = new ProcessBuilder("cmd.exe", "/c", "EKasaPPEKK.bat", "-upgrade", "-log:A");
			} else {
				processBuilder = new ProcessBuilder("bash", "EKasaPPEKK.sh", "-upgrade", "-log:A");
			}

			processBuilder = processBuilder.directory(this.currentDirectory);
			Process process = processBuilder.start();

			upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.fm") + " ");
			while ( process.isAlive() ) {
				upgradeStateInterface.appendMessage(".");
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}

			// kontrola zamknutych suborov
			FileLock lock = null;
			File f = new File(currentDirectory, "_fm.pid");
			// Opening in "rw" mode creates _fm.pid if it is missing, so the loop always has a file
			// to lock. It ends as soon as tryLock succeeds, meaning no other process still holds
			// the lock.
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			while (f.exists() && lock == null) {
				lock = raf.getChannel().tryLock();

				if ( lock != null ) {
					lock.release();
					lock.close();
					break;
				} else {
					upgradeStateInterface.appendMessage(".");

					// Wait 1 sec to next check
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			}
			// The channel and file are closed before the result is read, so this process keeps no
			// handle on _fm.pid.
			raf.getChannel().close();
			raf.close();

			File upgradeResult = new File(this.currentDirectory, "_fmupgrade.result");
			if ( upgradeResult.exists() ) {
				// The result file is deleted right after reading, so a retry never sees the
				// previous attempt's result.
				List<String> results = Files.readAllLines(upgradeResult.toPath(), Charset.forName("UTF-8"));
				upgradeResult.delete();
				try {
					StringBuilder sb = new StringBuilder();
					// The first line is the status; the non-blank lines after it make up the text
					// of the dialog.
					for ( int i = 1; i < results.size(); i++ ) {
						String text = results.get(i);
						if ( !text.trim().equals("") ) {
							sb.append(text);
							sb.append("\n");
						}
					}

					upgradeFinished = true;
					// Only a first line of exactly "1" counts as success. An empty file makes
					// get(0) throw, which the catch below reports before ending the loop.
					if ( results.get(0).equals("1") ) {
						upgradeStateInterface.processMessage( Localization.getString("msg.upgrade.fm_success") );
						upgradeStateInterface.processMessage(results, 1);
						if ( !silent ) {
							upgradeStateInterface.info(sb.toString());
						}
					} else {
						upgradeStateInterface.processMessage( Localization.getString("msg.upgrade.fm_error") );
						upgradeStateInterface.processMessage(results, 1);
						// On failure the retry question is appended to the details, so the user
						// sees both in one confirm dialog.
						sb.append( Localization.getString("msg.upgrade.fm_again") );
						if ( !silent ) {
							if ( upgradeStateInterface.confirm(sb.toString()) ) {
								upgradeFinished = false;
							}
						}
					}
				} catch (Exception e) {
					upgradeStateInterface.sendException(e);
					upgradeFinished = true;
				}
			} else {
				// With no result file there is nothing to show but the unknown-error message. The
				// user may still choose to run the script again.
				upgradeStateInterface.processMessage( Localization.getString("msg.upgrade.fm_unknown_error") );
				StringBuilder sb = new StringBuilder();
				sb.append( Localization.getString("msg.upgrade.fm_again") );

				upgradeFinished = true;
				try {
					if ( !silent ) {
						if ( upgradeStateInterface.confirm(sb.toString()) ) {
							upgradeFinished = false;
						}
					}
				} catch (Exception e) {
					upgradeStateInterface.sendException(e);
					upgradeFinished = true;
				}
			}
		}
	}

	/**
	 * Unpacks the upgrade archive over the working folder through the filter below, then replaces
	 * the core jar with the released jar for the given version. With a non-null company, the
	 * released jar must report the same company or an IOException is thrown.
	 */
	private void installUpgrade(UpgradeStateInterface upgradeStateInterface, int version, final String company) throws IOException {
		final File upgradeFile = new File(this.currentDirectory, this.upgradeFilename);
		Backup upgrade = new Backup(upgradeFile);
		upgrade.setMessageInterface(upgradeStateInterface);
		upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.install", new String[]{"%source%", "%dest%"}, new String[]{upgradeFile.getAbsolutePath(), this.currentDirectory.getAbsolutePath()}));
		upgrade.restore(this.currentDirectory, new FilenameFilter() {
			public boolean accept(File file, String name) {
				// Backup.restore passes the target directory; the rules below test the entry's own
				// path. Names ending in service.bat are accepted before the general .bat rule, so
				// they are overwritten while other batch files and nssm.exe are kept when they exist.
				file = new File(file, name);
				if ( name.endsWith("service.bat") && file.exists() ) {
					return true;
				} else if ( name.endsWith(".bat") && file.exists() ) {
					return false;
				} else if ( name.endsWith("nssm.exe") && file.exists() ) {
					return false;
				} else {
					// Entries whose parent folder is named Templates are kept when they already
					// exist. For example, a path ending in Templates/invoice.html splits so that
					// the second-to-last part is "Templates", and the filter returns false.
					String pattern = Pattern.quote( File.separator );
					String[] pathParts = file.getAbsolutePath().split(pattern);
					if ( pathParts.length > 1 && pathParts[pathParts.length-2].equalsIgnoreCase("Templates") && file.exists() ) {
						return false;
					}
				}
				return true;
			}
		});

		File ppekkFile = new File(this.currentDirectory, "lib" + SEPARATOR + "EKasaCore_obf.jar");
		File ppekkFileV1 = new File(this.currentDirectory, "lib" + SEPARATOR + "EKasaCore1_obf_release.jar");
		File ppekkFileV2 = new File(this.currentDirectory, "lib" + SEPARATOR + "EKasaCore2_obf_release.jar");

		// The current core jar is replaced only after the released jar passes the check, so a
		// failed check or move leaves EKasaCore_obf.jar in place.
		try {
			// For versions other than 1 and 2, no jar is moved and the unpacked release jars stay
			// as they are.
			if ( version == 1 ) {
				PpekkVersion newPpekkVersion = this.getVersionPPEKK("lib" + SEPARATOR + "EKasaCore1_obf_release.jar", upgradeStateInterface);
				// Comparing against the company read before the upgrade stops a release jar from a
				// different company being swapped in during UPGRADE.
				if ( company != null && !newPpekkVersion.company.equals(company) ) {
					throw new IOException("Cannot copy correct ppekk version.");
				}
				Files.move(ppekkFileV1.toPath(), ppekkFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else if ( version == 2 ) {
				PpekkVersion newPpekkVersion = this.getVersionPPEKK("lib" + SEPARATOR + "EKasaCore2_obf_release.jar", upgradeStateInterface);
				if ( company != null && !newPpekkVersion.company.equals(company) ) {
					throw new IOException("Cannot copy correct ppekk version.");
				}
				Files.move(ppekkFileV2.toPath(), ppekkFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (InvocationTargetException e) {
			throw new IOException("Cannot copy correct ppekk version.");
		} catch (ClassNotFoundException e) {
			throw new IOException("Cannot copy correct ppekk version.");
		} catch (NoSuchMethodException e) {
			throw new IOException("Cannot copy correct ppekk version.");
		} catch (SecurityException e) {
			throw new IOException("Cannot copy correct ppekk version.");
		} catch (IllegalAccessException e) {
			throw new IOException("Cannot copy correct ppekk version.");
		} catch (IllegalArgumentException e) {
			throw new IOException("Cannot copy correct ppekk version.");
		}
	}

	/**
	 * Uses the name from -bf, or _backup.dat by default.
	 */
	private void runBackup(UpgradeStateInterface upgradeStateInterface) throws IOException {
		this.runBackup(upgradeStateInterface, this.backupFilename);
	}

	/**
	 * Archives the working folder into the named file inside it. The filter decides, entry by
	 * entry, what goes into the archive.
	 */
	private void runBackup(UpgradeStateInterface upgradeStateInterface, String backupFilename) throws IOException {
		final File backupFile = new File(this.currentDirectory, backupFilename);
		Backup backup = new Backup(backupFile);
		backup.setMessageInterface(upgradeStateInterface);
		upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.backup", new String[]{"%source%", "%dest%"}, new String[]{this.currentDirectory.getAbsolutePath(), backupFile.getAbsolutePath()}));
		backup.backup(this.currentDirectory, new FilenameFilter() {
			public boolean accept(File file, String name) {
				// JRE folders, anything starting with an underscore (pid, command, result and .dat
				// files) and the backup file itself are left out, so the backup never contains
				// itself. The list call passes the directory; the rules test the entry's own path.
				file = new File(file, name);
				// Only folders are tested, and without regard to case, so folders such as jre or
				// JRE8 are skipped while a file named jre.txt is kept.
				if ( file.isDirectory() && name.toLowerCase().startsWith("jre") ) {
					return false;
				} else if ( name.startsWith("_") ) {
					return false;
				} else if ( file.getAbsolutePath().equals(backupFile.getAbsolutePath()) ) {
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * Asks register_service.bat about six fixed service names; each call writes its answer to a
	 * fresh temp file. When the first line holds an executable path, the service name and that
	 * path's folder are added to the result. Outside Windows the list stays empty.
	 */
	private List<OldPPEKK> checkOldPpekkServices(UpgradeStateInterface upgradeStateInterface) throws Exception {
		List<OldPPEKK> ppekks = new ArrayList<OldPPEKK>();
		String[] services = new String[] {
				"BOWA EKasa SK",
				"BOWA EKasa SK1",
				"BOWA EKasa SK2",
				"BOWA EKasaSK",
				"BOWA EKasaSK1",
				"BOWA EKasaSK2",
		};
		ProcessBuilder processBuilder = null;
		if ( isWindows() ) {
			for ( String serviceName: services ) {
				upgradeStateInterface.processMessage("Hľadám službu'" + serviceName + "'");

				// Each service gets its own temp file, so an answer from one query can never be
				// read for another.
				File tmpFile = File.createTempFile("ekasa_", ".info");

				processBuilder = new ProcessBuilder("cmd.exe", "/c", "register_service.bat", "info", serviceName, tmpFile.getAbsolutePath());
				if ( processBuilder != null ) {
					processBuilder = processBuilder.directory(this.currentDirectory);
					Process process = processBuilder.start();
					while ( process.isAlive() ) {
						upgradeStateInterface.appendMessage(".");
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
					}
				}

				BufferedReader brTest = null;
				try {
					brTest = new BufferedReader(new FileReader(tmpFile));
					String path = brTest.readLine();
					// NUL characters are stripped from the line read. Any failure reading the
					// file, including an empty file, is swallowed, and that service is left out.
					path = path.replaceAll("\0", "");
					if ( path != null ) {
						OldPPEKK ppekkInfo = new OldPPEKK();
						ppekkInfo.name = serviceName;
						File targetCmd = new File(path);
						// The folder that holds the service executable is stored. It is later used
						// for the copy and for uninstall.exe.
						ppekkInfo.path = targetCmd.getParent();
						ppekks.add(ppekkInfo);
					}
				} catch (Exception e) {
				} finally {
					try {
						brTest.close();
					} catch (Exception e) {}
				}
			}
		}
		return ppekks;
	}

	/**
	 * Rewrites two launch scripts through BatchFile, giving each a main class, a -cp value with
	 * its jar list and a %* argument pass-through, then saves with update(). The classpath entries
	 * are always joined with ";", whatever the system.
	 */
	private void updateBatches(UpgradeStateInterface upgradeStateInterface) throws Exception {
		File batchFile = new File(this.currentDirectory, "EKasaPPEKK.bat");
		upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.update_batch", new String[]{"%filename%"}, new String[]{batchFile.getAbsolutePath()}));
		BatchFile bf = new BatchFile(batchFile, "sk.renbelix.ekasask.fm.Daemon");
		bf.addParameter(new BatchFileParameter("-cp", ParameterType.PAIRED, ParameterAction.ADD, "lib"+SEPARATOR+"bowa_license.jar;lib"+SEPARATOR+"bcpkix-jdk15on-1.61.jar;lib"+SEPARATOR+"bcprov-jdk15on-1.61.jar;lib"+SEPARATOR+"commons-logging-1.1.1.jar;lib"+SEPARATOR+"EKasaDriver.jar;lib"+SEPARATOR+"EKasaClient.jar;lib"+SEPARATOR+"EKasaCore_obf.jar;lib"+SEPARATOR+"EKasaFmLib.jar;lib"+SEPARATOR+"EKasaFm.jar;lib"+SEPARATOR+"jdic_stub.jar;lib"+SEPARATOR+"jSerialComm-2.2.2.jar;lib"+SEPARATOR+"sqlite-jdbc-3.23.1.jar;lib"+SEPARATOR+"wss4j-1.6.18.jar;lib"+SEPARATOR+"xmlsec-1.5.8.jar;lib"+SEPARATOR+"zxing-core-java6-3.2.0.jar;lib"+SEPARATOR+"zxing-javase-java6-3.2.0.jar;lib"+SEPARATOR+"gson-2.8.6.jar;lib"+SEPARATOR+"TorviroRestApi.jar;lib"+SEPARATOR+"commons-email-1.5.jar;lib"+SEPARATOR+"javax.mail.jar;lib"+SEPARATOR+"log4j-1.2.12.jar", false));
		// ADD_NOEXIST adds %* only when the script lacks it, so running this again does not add a
		// second copy.
		bf.addParameter(new BatchFileParameter("%*", ParameterType.SINGLE, ParameterAction.ADD_NOEXIST, "", false));
		bf.update();

		batchFile = new File(this.currentDirectory, "EKasaFMUI.bat");
		upgradeStateInterface.processMessage(Localization.getString("msg.upgrade.update_batch", new String[]{"%filename%"}, new String[]{batchFile.getAbsolutePath()}));
		bf = new BatchFile(batchFile, "sk.renbelix.ekasask.client.application.Controller");
		bf.addParameter(new BatchFileParameter("-cp", ParameterType.PAIRED, ParameterAction.ADD, "lib"+SEPARATOR+"commons-net-3.6.jar;lib"+SEPARATOR+"swinglabs-0.8.0.jar;lib"+SEPARATOR+"bcpkix-jdk15on-1.61.jar;lib"+SEPARATOR+"bcprov-jdk15on-1.61.jar;lib"+SEPARATOR+"commons-logging-1.1.1.jar;lib"+SEPARATOR+"EKasaClient.jar;lib"+SEPARATOR+"EKasaDriver.jar;lib"+SEPARATOR+"EKasaFm.jar;lib"+SEPARATOR+"EKasaCore_obf.jar;lib"+SEPARATOR+"jSerialComm-2.2.2.jar;lib"+SEPARATOR+"sqlite-jdbc-3.23.1.jar;lib"+SEPARATOR+"wss4j-1.6.18.jar;lib"+SEPARATOR+"xmlsec-1.5.8.jar;lib"+SEPARATOR+"zxing-core-java6-3.2.0.jar;lib"+SEPARATOR+"zxing-javase-java6-3.2.0.jar;lib"+SEPARATOR+"EKasaFmLib.jar;", false));
		bf.addParameter(new BatchFileParameter("%*", ParameterType.SINGLE, ParameterAction.ADD_NOEXIST, "", false));
		bf.update();
	}


	/**
	 * Loads the PPEKKInfo class from a temp copy of the jar and calls its static getVersion and
	 * getCompany. The class loader holds the copy open, not the jar in lib, so installUpgrade can
	 * still move a new jar over it.
	 */
	private PpekkVersion getVersionPPEKK(String filename, UpgradeStateInterface msgInterface) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException {
		File tempJar = File.createTempFile("upgrade", "");
		// createTempFile makes the file, and it is deleted at once because Files.copy without
		// REPLACE_EXISTING fails when the target exists.
		tempJar.delete();
		File ekasaCoreJarFile = new File(this.currentDirectory, filename);
		Files.copy(ekasaCoreJarFile.toPath(), tempJar.toPath());
		// The platform loader is the parent, so PPEKKInfo comes from the copied jar and not from
		// the upgrader's own classpath.
		ClassLoader loader = URLClassLoader.newInstance(new URL[] { tempJar.toURI().toURL() }, ClassLoader.getPlatformClassLoader());
		Class<?> clazz = Class.forName("sk.renbelix.ekasask.PPEKKInfo", true, loader);
		Method getVersionMethod = clazz.getMethod("getVersion");
		Method getCompanyMethod = clazz.getMethod("getCompany");
		PpekkVersion version = new PpekkVersion();
		// A null target works because both methods are static. A non-String return would cause a
		// ClassCastException.
		version.version = (String) getVersionMethod.invoke(null);
		version.company = (String) getCompanyMethod.invoke(null);
		return version;
	}

	/**
	 * Reads the static int fmVersion from the Constant class in a temp copy of the FM jar, loaded
	 * the same way as in getVersionPPEKK. A null field value would make the unboxing throw.
	 */
	private int getVersionFM(UpgradeStateInterface msgInterface) throws ClassNotFoundException, NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, IOException {
		File tempJar = File.createTempFile("upgrade", "");
		tempJar.delete();
		File ekasaFmJarFile = new File(this.currentDirectory, "lib" + SEPARATOR + "EKasaFm.jar");
		Files.copy(ekasaFmJarFile.toPath(), tempJar.toPath());
		ClassLoader loader = URLClassLoader.newInstance(new URL[] { tempJar.toURI().toURL() }, ClassLoader.getPlatformClassLoader());
		Class<?> clazz = Class.forName("sk.renbelix.ekasask.fm.Constant", true, loader);
		Field myField = clazz.getDeclaredField("fmVersion");
		return (Integer) myField.get(null);
	}

	/**
	 * Builds the message key from the action, so "stop" looks up msg.upgrade.ekasask_stop_service.
	 * On Windows it only launches register_service.bat and returns at once, without waiting for it
	 * to finish. On other systems just the message is shown.
	 */
	private void actionService(UpgradeStateInterface msgInterface, String action, int version) throws IOException {
		if ( this.controlService ) {
			String winServiceName;
			// A null, empty or blank -servicename falls back to the built-in name.
			if ( this.serviceName == null || this.serviceName.trim().equals("") ) {
				winServiceName = "eKasaPR1";
			} else {
				winServiceName = this.serviceName;
			}
			msgInterface.processMessage( Localization.getString("msg.upgrade.ekasask_" + action + "_service", new String[]{"%service_name%",}, new String[]{winServiceName}) );
			ProcessBuilder processBuilder = null;
			if ( isWindows() ) {
				processBuilder = new ProcessBuilder("cmd.exe", "/c", "register_service.bat", action, winServiceName);
			}
			if ( processBuilder != null ) {
				processBuilder = processBuilder.directory(this.currentDirectory);
				processBuilder.start();
			}
		}
	}



	/**
	 * Runs in two phases, UI first, then FM. Each phase drops a STOP command file, waits on the
	 * underscored and the plain pid file in turn until each can be locked, and then deletes the
	 * command file. A pid file that does not exist counts as a program that has stopped.
	 */
	private void checkAppRunning(UpgradeStateInterface msgInterface) throws IOException {
		msgInterface.processMessage( Localization.getString("msg.upgrade.ekasask_stop_ui") );
		File uiStopFile = this.createStopFile(this.currentDirectory, "_ui.command");
		String filename = "_ui.pid";
		File f = new File(this.currentDirectory, filename);
		if ( f.exists() ) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(f, "rw");
				FileLock lock = raf.getChannel().tryLock();
				boolean stillRunning = false;
				// tryLock returns null while another process holds the lock. The wait has no time
				// limit; the first pass prints the waiting message, and later passes add one dot
				// per second.
				while ( lock == null ) {
					if ( !stillRunning ) {
						msgInterface.processMessage( Localization.getString("msg.upgrade.ekasask_waiting_stop_ui") );
					} else {
						msgInterface.appendMessage(".");
					}
					stillRunning = true;
					// Wait 1 sec to next check
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					lock = raf.getChannel().tryLock();
				}
				// The lock is released at once, so the check does not keep the pid file locked.
				lock.close();
			} catch (IOException e) {
				msgInterface.sendException(e);
			} finally {
				if ( raf != null ) {
					raf.close();
				}
			}
		}

		filename = "ui.pid";
		f = new File(this.currentDirectory, filename);
		if ( f.exists() ) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(f, "rw");
				FileLock lock = raf.getChannel().tryLock();
				boolean stillRunning = false;
				while ( lock == null ) {
					if ( !stillRunning ) {
						msgInterface.processMessage( Localization.getString("msg.upgrade.ekasask_waiting_stop_ui") );
					} else {
						msgInterface.appendMessage(".");
					}
					stillRunning = true;
					// Wait 1 sec to next check
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					lock = raf.getChannel().tryLock();
				}
				lock.close();
			} catch (IOException e) {
				msgInterface.sendException(e);
			} finally {
				if ( raf != null ) {
					raf.close();
				}
			}
		}
		// The command file is removed only after both UI pid files are free, so the UI sees STOP
		// for as long as it is running.
		uiStopFile.delete();

		msgInterface.processMessage( Localization.getString("msg.upgrade.ekasask_stop_fm") );
		File fmStopFile = this.createStopFile(this.currentDirectory, "_fm.command");
		filename = "_fm.pid";
		f = new File(this.currentDirectory, filename);
		if ( f.exists() ) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(f, "rw");
				FileLock lock = raf.getChannel().tryLock();
				boolean stillRunning = false;
				while ( lock == null ) {
					if ( !stillRunning ) {
						msgInterface.processMessage( Localization.getString("msg.upgrade.ekasask_waiting_stop_fm") );
					} else {
						msgInterface.appendMessage(".");
					}
					stillRunning = true;
					// Wait 1 sec to next check
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					lock = raf.getChannel().tryLock();
				}
				lock.close();
			} catch (IOException e) {
				msgInterface.sendException(e);
			} finally {
				if ( raf != null ) {
					raf.close();
				}
			}
		}

		filename = "fm.pid";
		f = new File(this.currentDirectory, filename);
		if ( f.exists() ) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(f, "rw");
				FileLock lock = raf.getChannel().tryLock();
				boolean stillRunning = false;
				while ( lock == null ) {
					if ( !stillRunning ) {
						msgInterface.processMessage( Localization.getString("msg.upgrade.ekasask_waiting_stop_fm") );
					} else {
						msgInterface.appendMessage(".");
					}
					stillRunning = true;
					// Wait 1 sec to next check
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					lock = raf.getChannel().tryLock();
				}
				lock.close();
			} catch (IOException e) {
				msgInterface.sendException(e);
			} finally {
				if ( raf != null ) {
					raf.close();
				}
			}
		}
		// Same pattern for the FM program: _fm.pid, then fm.pid, then the command file is removed.
		fmStopFile.delete();
	}

	/**
	 * Writes "STOP" to name_ first and then renames it to the real name, so a program watching for
	 * the command file never reads it half-written. If renameTo returns false, an IOException is
	 * thrown and the underscored file is left behind.
	 */
	private File createStopFile(File currentDirectory, String filename) throws IOException {
		File uiStopFileTemp = new File(this.currentDirectory, filename + "_");
		Path uiStopFilePath = uiStopFileTemp.toPath();
		Charset charset = Charset.defaultCharset();
		List<String> data = new ArrayList<String>();
		data.add("STOP");
		Files.write(uiStopFilePath, data, charset);
		File uiStopFile = new File(this.currentDirectory, filename);
		if ( uiStopFileTemp.renameTo(uiStopFile) ) {
			return uiStopFile;
		}
		throw new IOException("Cannot create stop file '" + filename + "'");
	}


	/**
	 * Echoes each argument, then matches flags exactly. A flag that takes a value consumes the
	 * next argument, so "-action BACKUP -gui" sets action and win. A value flag at the very end is
	 * ignored, as are unknown arguments.
	 */
	private void recognizeParams(String[] args) {
		for ( int i = 0; i < args.length; i++ ) {
			System.out.println(" == " + args[i]);
			if ( args[i].equals("-dir") ) {
				i++;
				if ( args.length > i ) {
					this.currentDirectory = new File(args[i]).getAbsoluteFile();
				}
			} else if ( args[i].equals("-bf") ) {
				i++;
				if ( args.length > i ) {
					this.backupFilename = args[i];
				}
			} else if ( args[i].equals("-gui") ) {
				this.win = true;
			} else if ( args[i].equals("-action") ) {
				i++;
				if ( args.length > i ) {
					this.action = args[i];
				}
			} else if ( args[i].equals("-noservice") ) {
				this.controlService = false;
			} else if ( args[i].equals("-silent") ) {
				this.silent = true;
			} else if ( args[i].equals("-servicename") ) {
				i++;
				if ( args.length > i ) {
					this.serviceName = args[i];
				}
			}
		}
	}

	/**
	 * Holds the two strings returned by PPEKKInfo.
	 */
	private class PpekkVersion {
		private String version;
		private String company;
		public BigDecimal getVersionNumber() {
			String strVersion = this.version;
			// Strips everything except digits and dots, then weighs each dotted part separately,
			// e.g. "v2.6.1-b" becomes "2.6.1" and "2.10" compares above "2.6".
			return versionNumber(strVersion);
		}
	}

	/**
	 * Sums each dotted part shifted six decimal places per position. "2.6" gives 2 + 0.000006 =
	 * 2.000006, and "2.10" gives 2.000010. Each part must stay below 1,000,000, or it carries into
	 * the part before it.
	 */
	private static BigDecimal versionNumber(String version) {
		BigDecimal number = BigDecimal.ZERO;
		String[] parts = version.replaceAll("[^\\d.]", "").split("\\.");
		for ( int i = 0; i < parts.length; i++ ) {
			// An empty part adds nothing but still takes up its position. ".6" gives 0.000006.
			if ( !parts[i].isEmpty() ) {
				number = number.add(new BigDecimal(parts[i]).movePointLeft(6 * i));
			}
		}
		return number;
	}

	/**
	 * One old service found by checkOldPpekkServices: its service name and the folder of its
	 * executable.
	 */
	private class OldPPEKK {
		private String path;
		private String name;
	}

}
