/*
 * Starts the service, acts as its single shared instance, and receives completion reports from the
 * worker threads it launches. main moves a lone ppekk.ini to ppekk_1.ini, installs a file-writing
 * error listener, loads settings and parses the command-line options. It then takes an exclusive
 * lock on a pid file so that only one instance continues. The upgrade path only configures logging
 * and runs the upgrade thread. Otherwise install starts the superserver driver, and the local-file
 * configuration, auto-connection, watcher, schedule store, REST API and licence download follow in
 * that order.
 */
package sk.renbelix.ekasask.fm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.eKasaSK.lib.LowLevelFMInterfaceNoControl;
import sk.renbelix.eKasaSK.lib.communication.TcpDriverSwHandshake;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.ErrorListenerInterface;
import sk.renbelix.ekasask.client.server.Server;
import sk.renbelix.ekasask.downloadLicence.DownloadLicenseRunnable;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.common.dataverification.PrintDataVerifier;
import sk.renbelix.ekasask.fm.communication.SuperserverDriverTcpIp;
import sk.renbelix.ekasask.fm.config.Config;
import sk.renbelix.ekasask.fm.interfaces.GUIThreadListener;
import sk.renbelix.ekasask.fm.test.AutoConnectionRunnable;
import sk.renbelix.ekasask.fm.test.ConfigurationRunnable;
import sk.torviro.ekasask.fmwatcher.FmWatcherScheduler;
import sk.renbelix.ekasask.sheduler.SchedulerMemory;
import sk.renbelix.ekasask.upgrade.UpgradeRunnable;

public class Daemon implements GUIThreadListener {
	
	public static Logger logger = LoggerManager.getLogger(Daemon.class.getName());
	
	/**
	 * Created eagerly when the class loads; with the private constructor, getInstance always
	 * returns this one object.
	 */
	private static Daemon daemon = new Daemon();
	/**
	 * Replaced by a clone of the caller's Config in install; until then it holds a default Config,
	 * so getSuperserverPort reflects the defaults.
	 */
	private Config config = new Config();
	private SuperserverDriverTcpIp superserverDriver;
	
	private Server clientServer;
	/**
	 * Set only by the -connection: option; when it stays null, autoConnectionToPort does nothing.
	 */
	private static String connectionString = null;
	/**
	 * Set by -upgrade; in main it makes the run call only upgrade, so no driver, scheduler or REST
	 * server is started.
	 */
	private static boolean upgrade = false;
	private static boolean scheduler = true;
	/**
	 * Default period handed to FmWatcherScheduler.init, overridable with -fmwatcher:.
	 */
	private static long fmWatcherDefaultPeriod = 5000;
	
	private Daemon() {
	}
	
	public static Daemon getInstance() {
		return daemon;
	}
	
	public SuperserverDriverTcpIp getServerDriver() {
		return superserverDriver;
	}
	
	public int getSuperserverPort() {
		return config.getSuperserverPort();
	}
	
	public static boolean isSchedulerEnabled() {
		return scheduler;
	}
	
	public void fileConfiguration() throws Exception  {
		if (config.getConfiguration() != null) {
			System.out.println("Prebieha konfiguracia zo suboru. Cakajte prosim ...");
			TcpDriverSwHandshake driver = new TcpDriverSwHandshake("127.0.0.1",  config.getSuperserverPort());
			LowLevelFMInterfaceNoControl fmInterface = new LowLevelFMInterfaceNoControl(driver);
		
			Thread thread = new Thread(new ConfigurationRunnable(fmInterface, config.getConfiguration(), this));
			thread.start();
		}
	}
	
	/**
	 * The parameter shadows the static field of the same name; main passes the static field, which
	 * is null unless -connection: was given.
	 */
	public void autoConnectionToPort(String connectionString) throws Exception {
		if (connectionString != null) {
			System.out.println("Prebiaha pokus o connect na : " + connectionString + " ...");
			TcpDriverSwHandshake driver = new TcpDriverSwHandshake("127.0.0.1",  config.getSuperserverPort());
			LowLevelFMInterfaceNoControl fmInterface = new LowLevelFMInterfaceNoControl(driver);
			
			Thread thread = new Thread(new AutoConnectionRunnable(fmInterface, connectionString, this));
			thread.start();
		}
	}
	
	/**
	 * Sets up the same logging as install but starts no drivers. The UpgradeRunnable gets this
	 * instance as its listener, so processFinished can end the JVM.
	 */
	public void upgrade(Config config) throws Exception {
		System.out.println("Prebieha process upgrade ...");
		// Level.ALL adds a file handler named CommunicationLog_ plus a timestamp, for example
		// CommunicationLog_20240101_120000_000.log, in the working directory. Level.INFO adds a
		// console handler, and any other level adds no handler.
		if (Level.ALL == config.getLogging()) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
			Handler handler = new java.util.logging.FileHandler("CommunicationLog_" + sdf.format(new Date()) + ".log");
			handler.setLevel(Level.ALL);
			LoggerManager.addHandler("", handler);
			LoggerManager.setLevel("", Level.ALL);
		} else if (Level.INFO == config.getLogging()) {
			Handler handler = new ConsoleHandler();
			handler.setLevel(Level.INFO);
			LoggerManager.addHandler("", handler);
			LoggerManager.setLevel("", Level.INFO);
		}
		
		Thread thread = new Thread(new UpgradeRunnable(this));
		thread.start();
	}
	
	public void downloadLicense() throws Exception {
		System.out.println("Prebieha process stahovanie licencie ...");
		Thread thread = new Thread(new DownloadLicenseRunnable());
		thread.start();
	}
	
	/**
	 * Hands the scheduler this instance as its listener and starts it with the given period; no
	 * reference to it is kept here.
	 */
	public void fmWatcherSheduler(long period) throws Exception {
		System.out.println("Spusteny fmWatcher !");
		FmWatcherScheduler fmWatcherScheduler = new FmWatcherScheduler(this);
		fmWatcherScheduler.init(period);
	}
	
	/**
	 * The Config argument itself is still used for the logging choice below; later reads such as
	 * getSuperserverPort use the stored clone.
	 */
	public void install(Config config) throws Exception {
		this.config = config.clone();
		
		if (Level.ALL == config.getLogging()) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
			Handler handler = new java.util.logging.FileHandler("CommunicationLog_" + sdf.format(new Date()) + ".log");
			handler.setLevel(Level.ALL);
			LoggerManager.addHandler("", handler);
			LoggerManager.setLevel("", Level.ALL);
		} else if (Level.INFO == config.getLogging()) {
			Handler handler = new ConsoleHandler();
			handler.setLevel(Level.INFO);
			LoggerManager.addHandler("", handler);
			LoggerManager.setLevel("", Level.INFO);
		}
		
		// Started before the client server and before any local client, because fileConfiguration
		// and autoConnectionToPort connect to this port.
		superserverDriver = new SuperserverDriverTcpIp(this.config.getSuperserverPort());
		superserverDriver.startDriver();
		try {
			// NoClassDefFoundError is caught so startup continues when the client server class
			// cannot be loaded; clientServer then stays null.
			clientServer = new sk.renbelix.ekasask.client.server.Server(0);
			clientServer.startDriver();
		} catch (NoClassDefFoundError e){
			// Client server je null
		}
	}
	
	/**
	 * Calls EKasa.uninstallAll first, then stops the superserver driver only if install created
	 * one.
	 */
	public void uninstall() {
		EKasa.uninstallAll();
		if (superserverDriver != null) {
			superserverDriver.stopDriver(false);
		}
		try {
			clientServer.stopDriver();
		} catch (NoClassDefFoundError e){
			// Client server je null
		}
	}
	
	/**
	 * Synchronized on the singleton, so concurrent callers reach EKasa.install one at a time.
	 */
	public synchronized EKasa getEKasa(long deviceNumber) {
		return EKasa.install(deviceNumber);
	}
	
	/**
	 * Used only when Function.loadPPEKKConfiguration throws. The -url:, -proxy: and -timeout:
	 * options parsed later can still override these values.
	 */
	private static void setDefaultConfiguration() {
		Configuration.setSfsUrl("ekasa.financnasprava.sk/mdu/soap/services/v2");
		Configuration.setSendTimeout(2000);
		Configuration.setResendTimeout(3000);
		Configuration.setChduCommunicationTimeout(5000);
		Configuration.setChduAutoconnectionEnabled(true);
		Configuration.setChduAutoConnectionRepeatTime(3000);
		Configuration.setChduAutoConnectionCount(3);
		Configuration.setChduKeepaliveEnabled(true);
		Configuration.setChduPassiveKeepAliveMode(false);
		Configuration.setChduPassiveKeepAliveTime(3000);
		Configuration.setProxyHost(null);
		Configuration.setProxyPort(0);
		Configuration.setRS232OpenCloseMode(false);
		Configuration.setRS232OpenCloseModeDelayMiliSeconds(7000);
		Configuration.setPrintLocation(false);
	}
	
	public static void main(String[] args) {
		System.out.println("JAVA VERSION: " + System.getProperty("java.version"));
		
		// Only when nothing matches ppekk_ and exactly one ppekk.ini exists, that file is renamed
		// to ppekk_1.ini. A failed move is silently ignored.
		if (Function.getFilesList(System.getProperty("user.dir"), "ppekk_").size() == 0) {
			List<String> ppekkInis = Function.getFilesList(System.getProperty("user.dir"), "ppekk.ini");
			if (ppekkInis.size() == 1) {
				try {
					Path fileToMovePath = Paths.get(System.getProperty("user.dir") + "/" + "ppekk.ini");		
					Path targetPath = Paths.get(System.getProperty("user.dir"));		
	        		Files.move(fileToMovePath, targetPath.resolve("ppekk_1.ini"));
				} catch (IOException e) {}
			}
		}
		
		// Each callback writes one file per event into its own directory, which is created on
		// first use. A failure to write is logged as fatal, and a failure to close is ignored.
		Configuration.setErrorListener(new ErrorListenerInterface() {
			@Override
			public void errorException(Exception e) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
				FileOutputStream fos = null;
				try {
					File dir = new File("exception_error_log");
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// The random suffix from 0 to 99999 keeps two errors in the same millisecond
					// from sharing a file name.
					File file = new File(dir, "exception_error_" + sdf.format(new Date()) + "_" + (int)(Math.random()*100000) + ".log");
					file.createNewFile();
					fos = new FileOutputStream(file);
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);

					fos.write(sw.toString().getBytes(StandardCharsets.UTF_8));
					fos.flush();
				} catch (Exception ex) {
					logger.fatal("Error save log", ex);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception ex) {
						}
					}
				}
			}

			@Override
			public void httpErrorListener(String response) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
				FileOutputStream fos = null;
				try {
					File dir = new File("http_error_log");
					if (!dir.exists()) {
						dir.mkdirs();
					}
					File file = new File(dir, "http_error_" + sdf.format(new Date()) + "_" + (int)(Math.random()*100000) + ".log");
					file.createNewFile();
					fos = new FileOutputStream(file);

					fos.write(response.getBytes(StandardCharsets.UTF_8));
					fos.flush();
				} catch (Exception e) {
					logger.fatal("Error save log", e);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e) {
						}
					}
				}
			}
		});
	
		// Port 30000 is the default unless a valid -port: option replaces it.
		Config config = new Config();
		config.setSuperserver(30000);
		
		try {
			Function.loadPPEKKConfiguration();
		} catch (Exception e1) {
			setDefaultConfiguration();
		}
		
		// On failure the configuration is null, which makes fileConfiguration skip the file
		// configuration step.
		try {
			config.setConfiguration(Function.loadConfigurationFile());
		} catch (Exception e1) {
			config.setConfiguration(null);
		}
		
		// Each argument is matched by a case-insensitive substring test in the order of this
		// chain, so an argument is handled by the first option name it contains. Unknown arguments
		// are ignored.
		if (args != null) {
			for (String arg : args) {
				if (arg.toLowerCase().contains("-port:")) {
					try {
						// A missing or non-numeric port falls back to 30000; the local configuration,
						// auto-connection and scheduler clients connect to the port set here.
						config.setSuperserver(Integer.parseInt(arg.split(":")[1]));
					} catch (Exception e1) {
						config.setSuperserver(30000);
					}
				} else if (arg.toLowerCase().contains("-log:")) {
					// Only the first character after the colon counts, and it must be upper case:
					// -log:ALL selects Level.ALL, -log:Info selects Level.INFO, and anything else
					// leaves logging unchanged.
					switch (arg.split(":")[1].charAt(0)) {
					case 'A':
						config.setLogging(Level.ALL);
						break;
					case 'I':
						config.setLogging(Level.INFO);
						break;
					case 'N':
					default:
						break;
					}
				} else if (arg.toLowerCase().contains("-folder:")) {
					try {
						// A split limit of 2 keeps later colons, so -folder:C:\data gives the path
						// C:\data.
						config.setPath(arg.split(":", 2)[1]);
					} catch (Exception e1) {
						config.setPath("");
					}
				} else if (arg.toLowerCase().contains("-url:")) {
					Configuration.setSfsUrl(arg.split(":", 2)[1]);
				} else if (arg.toLowerCase().contains("-proxy:")) {
					// No split limit here, so -proxy:host:8080 gives host as proxy[1] and 8080 as
					// proxy[2].
					String[] proxy = arg.split(":");
					Configuration.setProxyHost(proxy[1]);
					Configuration.setProxyPort(Integer.parseInt(proxy[2]));
				} else if (arg.toLowerCase().contains("-timeout:")) { 
					try {
						// A non-numeric value leaves the send timeout already set.
						Configuration.setSendTimeout(Integer.parseInt(arg.split(":", 2)[1]));
					} catch (Exception e1) {
						
					}
				} else if (arg.toLowerCase().contains("-connection:")) { 
					connectionString = arg.split(":", 2)[1];
				} else if (arg.toLowerCase().contains("-upgrade")) { 
					upgrade = true;
				} else if (arg.toLowerCase().contains("-fmwatcher:")) { 
					fmWatcherDefaultPeriod = Long.parseLong(arg.split(":")[1]);
				} else if (arg.toLowerCase().contains("-rounddate:")) { 
					// The value is accepted only if it is not later than the current
					// Function.roundStartDate, so this option can only move the date earlier.
					long date = Long.parseLong(arg.split(":")[1]);
					if (date <= Function.roundStartDate) {
						Function.roundStartDate = Long.parseLong(arg.split(":")[1]);
					}
				} else if (arg.toLowerCase().contains("-vatdate:")) { 
					try {
						// The value must parse both as a yyyyMMdd date and as a number, for
						// example -vatdate:20240101. It is applied to Function.vatStartDate and to
						// the configuration only when it is not greater than the current
						// vatStartDate, and any parse failure skips it.
						Date dateD = Formatter.get().parseDate("yyyyMMdd", arg.split(":")[1]);
						long date = Long.parseLong(arg.split(":")[1]);
						if (date <= Function.vatStartDate) {
							Function.vatStartDate = Long.parseLong(arg.split(":")[1]);
							Configuration.setStartDateVat2025(dateD.getTime());
						}
					} catch (Exception e1) { }
				} else if (arg.toLowerCase().contains("-scheduler:")) { 
					// Boolean.parseBoolean treats anything other than a case-insensitive true as
					// false.
					scheduler = Boolean.parseBoolean(arg.split(":")[1]);
				} else if (arg.toLowerCase().contains("-restuser:")) {
					config.setRestUser(arg.split(":", 2)[1]);
				} else if (arg.toLowerCase().contains("-restpassword:")) {
					config.setRestPassword(arg.split(":", 2)[1]);
				}
			}
		} else {
			config.setSuperserver(30000);
		}
		
		RandomAccessFile raf = null;
		try {
				
			// The pid file name is relative, so it lives in the working directory.
			String filename = "" + "_fm" + ".pid";
			File f = new File(filename);
			// An existing file from an earlier run does not block startup; the lock alone decides
			// whether another instance runs (the file is not deleted first, as a new file would
			// carry no lock on systems that allow deleting an open file).
			f.createNewFile();
			// raf is never closed, so the lock taken next stays held until the process exits.
			// tryLock returns null when another process holds the lock.
			raf = new RandomAccessFile(f, "rw");
			// zamok sa drzi po celu dobu behu, aby nebezali dve instancie
			if (raf.getChannel().tryLock() != null) {
				if (upgrade) {
					getInstance().upgrade(config);
				} else {
					// Steps run in this order because the file configuration and auto-connection
					// threads need the superserver driver that install starts.
					PrintDataVerifier.init();
					getInstance().install(config);
					getInstance().fileConfiguration();
					getInstance().autoConnectionToPort(connectionString);
					getInstance().fmWatcherSheduler(fmWatcherDefaultPeriod);
					// The schedule store is opened also without the scheduler, so the Z report,
					// variable 213 and SetSchedulerData find it; only the schedules are not run.
					Function.memory = new SchedulerMemory();
					if (scheduler) {
						Function.memory.installDefaultSchedule();
						// A successful load from file is followed by deleting that file; otherwise
						// the stored data is reloaded. The store is closed before the schedules
						// are activated.
						if (Function.memory.loadSheduleFromFile()) {
							if (!Function.memory.deleteSchedulerFile()) {
								logger.info("Nepodarilo sa vymazat Scheduler.shd subor!");
							}
						} else {
							Function.memory.reloadData();
						}
						Function.memory.close();
						Function.memory.activateAllSchedules();
					} else {
						Function.memory.close();
					}
					
					// Started with the same Config as install; the -restuser: and -restpassword:
					// options set fields on that Config.
					sk.renbelix.ekasask.restapi.server.Server restApiServer = new sk.renbelix.ekasask.restapi.server.Server();
					restApiServer.start(config);
					
					getInstance().downloadLicense();
				}
				
			} else {
				System.out.println("Bezi ina instancia.");
			}
		} catch (Exception e1) {
			System.out.println(e1.getMessage());
			e1.printStackTrace();
		}
		
	}
	
	@Override
	public void processFinished(int processId, boolean success) {
		// Ids 0 and 2 only print the outcome, and id 0 also deletes Configuration.config from the
		// working directory on success. Id 3 ends the JVM whatever the result, id 4 ends it only
		// on failure, and other ids are ignored.
		switch (processId) {
		case 0:
			if (success) {
				System.out.println("Konfiguracia zo suboru ukoncena!");
				
				try {
					new File("Configuration.config").delete();
				} catch (Exception e) {
				}
				
			} else {
				System.out.println("Konfiguracia zo suboru zlyhala!");
			}
			break;
		case 2:
			if (success) {
				System.out.println("AutoConnection success!");
			} else {
				System.out.println("AutoConnection failed!");
			}
			break;
		case 3:
			System.exit(0);
			break;
		case 4:
			if (!success) {
				System.exit(0);
			}
			break;
		}
	}
	
}
