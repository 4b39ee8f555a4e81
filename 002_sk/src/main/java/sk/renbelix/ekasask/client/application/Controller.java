/*
 * Runs the desktop client for a server reached through CommunicationClient: main allows only one
 * running instance by holding a file lock, reads command-line flags into a Controller and calls
 * init. init starts either a tray icon with a background StatusThread or, with -notray, a
 * StatusThread plus the device window opened at once. Settings live in a Configuration that is
 * loaded from and saved to a key=value text file in the working directory. Each device operation
 * builds a request for a device id, sends it through the shared CommunicationClient and checks the
 * response error code: 0 succeeds, 3 throws a localized eKasa message, and any other code throws a
 * generic exception. Device info and CHDU state changes are pushed to registered
 * PpekkStateListener objects.
 */
package sk.renbelix.ekasask.client.application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import sk.renbelix.ekasask.client.Transaction;
import sk.renbelix.ekasask.client.localization.Localization;
import sk.renbelix.ekasask.client.packet.CfgQuorionBridgeRequest;
import sk.renbelix.ekasask.client.packet.CfgQuorionBridgeResponse;
import sk.renbelix.ekasask.client.packet.ChduConnectRequest;
import sk.renbelix.ekasask.client.packet.ChduConnectResponse;
import sk.renbelix.ekasask.client.packet.ChduDisconnectRequest;
import sk.renbelix.ekasask.client.packet.ChduDisconnectResponse;
import sk.renbelix.ekasask.client.packet.GetCertificateValidRequest;
import sk.renbelix.ekasask.client.packet.GetCertificateValidResponse;
import sk.renbelix.ekasask.client.packet.GetChduInfoRequest;
import sk.renbelix.ekasask.client.packet.GetChduInfoResponse;
import sk.renbelix.ekasask.client.packet.GetChduStateRequest;
import sk.renbelix.ekasask.client.packet.GetChduStateResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoRequest;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkRs232PortRequest;
import sk.renbelix.ekasask.client.packet.GetPpekkRs232PortResponse;
import sk.renbelix.ekasask.client.packet.GetUnsendedMessageRequest;
import sk.renbelix.ekasask.client.packet.GetUnsendedMessageResponse;
import sk.renbelix.ekasask.client.packet.LoadPacketFromChduRequest;
import sk.renbelix.ekasask.client.packet.LoadPacketFromChduResponse;
import sk.renbelix.ekasask.client.packet.PrintLastReceiptCopyMessageRequest;
import sk.renbelix.ekasask.client.packet.PrintLastReceiptCopyMessageResponse;
import sk.renbelix.ekasask.client.packet.PrintUnsendedMessageRequest;
import sk.renbelix.ekasask.client.packet.PrintUnsendedMessageResponse;
import sk.renbelix.ekasask.client.packet.SendUnsendedMessageRequest;
import sk.renbelix.ekasask.client.packet.SendUnsendedMessageResponse;
import sk.renbelix.ekasask.client.packet.SendUpgradeRequest;
import sk.renbelix.ekasask.client.packet.SendUpgradeResponse;
import sk.renbelix.ekasask.client.packet.SetAuthenticationRequest;
import sk.renbelix.ekasask.client.packet.SetAuthenticationResponse;
import sk.renbelix.ekasask.client.packet.SetChduPortRequest;
import sk.renbelix.ekasask.client.packet.SetChduPortResponse;
import sk.renbelix.ekasask.client.packet.SetIdentityRequest;
import sk.renbelix.ekasask.client.packet.SetIdentityResponse;
import sk.renbelix.ekasask.client.packet.SetProxyRequest;
import sk.renbelix.ekasask.client.packet.SetProxyResponse;
import sk.renbelix.ekasask.client.packet.SynchronizeRequest;
import sk.renbelix.ekasask.client.packet.SynchronizeResponse;
import sk.renbelix.ekasask.client.packet.TestReceiptRequest;
import sk.renbelix.ekasask.client.packet.TestReceiptResponse;
import sk.renbelix.ekasask.client.ui.PPEKKWindow;

/**
 * Owns the Configuration, the CommunicationClient and the StatusThread created in init, so every
 * request method below needs init to have run first; before that commClient is null.
 */
public class Controller {
	
	/**
	 * Connection states passed to the tray icon by serverConnected, which maps true to CONNECTED
	 * and false to DISCONNECTED.
	 */
	public enum CONNECTION_STATE {
		CONNECTED,
		DISCONNECTED
	}
	
	/**
	 * ak je true, aplikacia bude fungovat ako adapter pre Quorion
	 */
	public static boolean QUORION_BRIDGE = false;
	
	/**
	 * Relative path, so the configuration file is read and written in the process working
	 * directory.
	 */
	private static final String CONFIG_FILEPATH = "ppekk_client.config";
	
	private AbstractTrayIcon trayIcon;
	private Configuration configuration;
	private CommunicationClient commClient;
	private StatusThread statusThread;
	/**
	 * Last known server connection flag, written only by serverConnected and read by
	 * isServerConnected.
	 */
	private boolean connected = false;
	/**
	 * Cache of the latest device info per device id, filled by storePpekkInfo; an id that was
	 * never stored yields null from restorePpekkInfo.
	 */
	private Map<Integer, GetPpekkInfoResponse> ppekkInfo = new HashMap<Integer, GetPpekkInfoResponse>();
	/**
	 * Listeners are notified in the order they were added, on whatever thread calls storePpekkInfo
	 * or setChduState.
	 */
	private List<PpekkStateListener> ppekkStateListeners = new ArrayList<PpekkStateListener>();
	/**
	 * Set from the -notray flag in main. It picks the startup branch in init, and in exit it
	 * decides whether the configuration is saved.
	 */
	private boolean notray = false;
	/**
	 * deviceId, serverAddress and serverPort hold command-line values and are applied to the
	 * configuration only in notray mode; in tray mode the file values are used.
	 */
	private int deviceId = 1;
	private String serverAddress = "localhost";
	private int serverPort = 30000;
	
	/**
	 * Proxy endpoint taken from a -proxy:host:port argument or the setters. A null host keeps
	 * setChduState from touching the tray proxy indicator.
	 */
	private String proxyHost;
	private int proxyPort;

	/**
	 * Created eagerly by init in notray mode, otherwise lazily by openPPEKKWindow on first use.
	 */
	private PPEKKWindow ppekkWindow = null;
	
	public static File LAST_DIR = new File("");

	/**
	 * Registers a listener for ppekkInfoChanged and chduStateChanged callbacks; adding the same
	 * listener twice makes it receive each event twice.
	 */
	public void addPpekkStateListener(PpekkStateListener l) {
		ppekkStateListeners.add(l);
	}
	
	/**
	 * Saves settings only in tray mode, so command-line values applied in notray mode never
	 * overwrite the file. It then stops polling, removes the tray icon and ends the JVM with
	 * status 0, so nothing after this call runs.
	 */
	public void exit() {
		if ( !notray )
			saveConfiguration(CONFIG_FILEPATH);
		if (statusThread != null)
			statusThread.stopThread();
		if ( trayIcon != null )
			trayIcon.dispose();
		System.exit(0);
	}
	
	/**
	 * Loads the file first so Configuration always has values before the CommunicationClient
	 * receives it. The StatusThread is started only after the client is configured, because it
	 * uses that client.
	 */
	public void init() {
		configuration = new Configuration();
		loadConfiguration(CONFIG_FILEPATH);
		
		// In notray mode the command-line address, port and device replace whatever the file held,
		// and the device list shrinks to that single id.
		if ( notray ) {
			configuration.setServerAddress(serverAddress);
			configuration.setServerPort(serverPort);
			configuration.setActiveDevice(deviceId);
			configuration.setDevices(new int[] { deviceId });
			commClient = new CommunicationClient(this);
			commClient.setConfiguration(configuration);
			statusThread = new StatusThread(this, commClient);
			statusThread.startThread();
			ppekkWindow = new PPEKKWindow(this, true);
		} else {
			// Class.forName probes for the AWT tray support. Any Throwable during the probe or
			// while building the AWT icon or menu, including linkage errors, falls back to the
			// JDIC tray implementation.
			try {
				Class.forName("java.awt.SystemTray");
				trayIcon = new TrayIconAWT();
				new TrayPopupMenuAWT(((TrayIconAWT) trayIcon), this);
			} catch (Throwable e1) {
				trayIcon = new TrayIconJDIC();
				new TrayPopupMenuJDIC(((TrayIconJDIC) trayIcon), this);
			}

			if (trayIcon != null) {
				trayIcon.register();
			}

			commClient = new CommunicationClient(this);
			commClient.setConfiguration(configuration);
			statusThread = new StatusThread(this, commClient);
			statusThread.startThread();
		}
	}
	
	/**
	 * Entry point. It acquires the single-instance lock, sets the Windows look and feel if it is
	 * available, installs the Slovak resource bundle, parses flags and calls init. Flags are
	 * matched case-insensitively, except the -proxy: prefix.
	 */
	public static void main(String[] args) {
		FileInputStream in = null;
		try {
			//Nazov suboru pouzity na zamknutie
			String filename = "ui.pid";
			
			//Vytvor subor
			File f = new File(filename);
			// The file is created only if absent and is never deleted; the lock, not the file's
			// existence, decides whether another instance runs.
			f.createNewFile();
			
			//Vytvor nativny subor a pokus sa o zamknutie
			in = new FileInputStream(f);
			// The RandomAccessFile and its channel are left open, so the lock stays held until the
			// process ends; a second instance started meanwhile gets null from tryLock.
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
		    FileLock lock = raf.getChannel().tryLock();

		    //Ak uz je zamknuty, vypis chybu
		    if (lock == null) {
		        // Another process holds the lock, so this instance prints a message and returns
		        // without creating a Controller.
		        System.out.println("Beží iná inštancia."); 
				return;
		    }
			try {
				// A missing or unsupported look and feel is ignored and Swing keeps its default.
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} catch (Exception e) {
			}
			Locale currentLocale = new Locale("sk");
			// Localization must be set before init, because the tray, window and error messages
			// look up their texts through it.
			Localization.setBundle(ResourceBundle.getBundle("sk.renbelix.ekasask.client.localization.ekasask", currentLocale));
			Controller controller = new Controller();
			controller.notray = false;
			for ( int i = 0; i < args.length; i++ ) {
				if ( args[i].equalsIgnoreCase("-notray") ) {
					controller.notray = true;
				} else if ( args[i].equalsIgnoreCase("-deviceid") ) {
					if ( args.length > (i+1) ) {
						controller.deviceId = Integer.parseInt(args[++i]);
					}
				} else if ( args[i].equalsIgnoreCase("-ip") ) {
					if ( args.length > (i+1) ) {
						controller.serverAddress = args[++i];
					}
				} else if ( args[i].equalsIgnoreCase("-port") ) {
					if ( args.length > (i+1) ) {
						controller.serverPort = Integer.parseInt(args[++i]);
					}
				} else if ( args[i].startsWith("-proxy:")) {
					String[] proxy = args[i].split(":");
					controller.proxyHost = proxy[1];
					controller.proxyPort = Integer.parseInt(proxy[2]);
				} else if ( args[i].equalsIgnoreCase("-bridge=quorion") ) {
					// Sets the static flag for the whole JVM, not just this Controller.
					QUORION_BRIDGE = true;
				}
			}
			controller.init();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Only the FileInputStream is closed here; the lock is held through the
			// RandomAccessFile, so closing this stream leaves it in place.
			if ( in != null ) {
				try {
					in.close();
				} catch (Exception ignore) {}
			}
		}
	}
	
	/**
	 * Records the flag and mirrors it on the tray icon. In notray mode there is no icon, so only
	 * the flag changes.
	 */
	public void serverConnected(boolean connected) {
		this.connected = connected;
		if ( trayIcon != null )
			trayIcon.setConnectionState(connected ? CONNECTION_STATE.CONNECTED : CONNECTION_STATE.DISCONNECTED);
	}
	
	public boolean isServerConnected() {
		return connected;
	}
	
	/**
	 * Delegates to the status thread; before init, or if no thread exists, the call does nothing.
	 */
	public void resetStatusCounter() {
		if ( statusThread != null ) {
			statusThread.resetStatusCounter();
		}
	}
	
	public Configuration getConfiguration() {
		return configuration;
	}
	
	/**
	 * Shortcut that resets the device list to {1}, makes device 1 active and saves the file.
	 */
	public void setConfiguration(String serverAddress, int serverPort) {
		setConfiguration(serverAddress, serverPort, new int[] { 1 }, 1);
	}
	
	/**
	 * Updates all four settings, then writes the file at once, so the new values survive a restart
	 * even if exit is never reached.
	 */
	public void setConfiguration(String serverAddress, int serverPort, int[] devices, int activeDevice) {
		configuration.setServerAddress(serverAddress);
		configuration.setServerPort(serverPort);
		configuration.setDevices(devices);
		configuration.setActiveDevice(activeDevice);
		saveConfiguration(CONFIG_FILEPATH);
	}
	
	/**
	 * Sets the defaults first, so a missing file, an unreadable file or a key that is absent
	 * leaves address localhost, port 30000 and device list {1} with device 1 active. Keys must
	 * start at column 0, and the value is everything after the first '=', trimmed. Later duplicate
	 * lines overwrite earlier ones.
	 */
	public void loadConfiguration(String filename) {
		try {
			configuration.setServerAddress("localhost");
			configuration.setServerPort(30000);
			configuration.setDevices(new int[] { 1 });
			configuration.setActiveDevice(1);
			File file = new File(filename);
			if (!file.exists()) {
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.indexOf("address=") == 0) {
					configuration.setServerAddress(line.substring(line.indexOf('=') + 1).trim());
				} else if (line.indexOf("port=") == 0) {
					try {
						configuration.setServerPort(Integer.parseInt(line.substring(line.indexOf('=') + 1).trim()));
					} catch (NumberFormatException e) {
						configuration.setServerPort(30000);
					}
				} else if (line.indexOf("devices=") == 0) {
					int[] devices = null;
					// Items are not trimmed and a failed parse leaves 0 in that slot. For example
					// "devices=1,x, 3" gives [1, 0, 0], since " 3" with its leading space fails
					// too. An empty value gives {1}.
					if ( line.substring(line.indexOf('=') + 1).trim().length() >= 1 ) {
						String[] sDevices = line.substring(line.indexOf('=') + 1).trim().split(",");
						devices = new int[sDevices.length];
						for ( int i = 0; i < devices.length; i++ ) {
							try {
								devices[i] = Integer.parseInt(sDevices[i]);
							} catch (NumberFormatException e) {}
						}
					} else {
						devices = new int[] { 1 };
					}
					configuration.setDevices(devices);
				} else if (line.indexOf("activeDevice=") == 0) {
					try {
						configuration.setActiveDevice(Integer.parseInt(line.substring(line.indexOf('=') + 1).trim()));
					} catch (NumberFormatException e) {
						configuration.setActiveDevice(1);
					}
				}
			}
			// Encoding and I/O errors are swallowed, so whatever was parsed before the failure
			// stays in the configuration.
			reader.close();
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		}
	}
	
	/**
	 * Writes address, port, devices and activeDevice in that order, joined by the platform line
	 * separator with none after the last line. The file is replaced, not appended to. I/O errors
	 * are silently ignored.
	 */
	public void saveConfiguration(String filename) {
		try {
			File file = new File(filename);
			String ls = System.getProperty("line.separator");
			String[] devices = new String[configuration.getDevices().length];
			for ( int i = 0; i < devices.length; i++ ) {
				devices[i] = "" + configuration.getDevices()[i];
			}
			StringBuilder sb = new StringBuilder();
			sb.append("address=");
			sb.append(configuration.getServerAddress());
			sb.append(ls);
			sb.append("port=");
			sb.append(configuration.getServerPort());
			sb.append(ls);
			sb.append("devices=");
			StringBuilder sbDevice = new StringBuilder();
			// Each device id is prefixed with a comma. For example devices [1, 2] build ",1,2",
			// which is written as "1,2".
			for ( String device : devices ) {
				sbDevice.append(",");
				sbDevice.append(device);
			}
			// substring(1) drops the leading comma; an empty device array writes an empty list.
			sb.append(sbDevice.length() > 0 ? sbDevice.substring(1) : "");
			sb.append(ls);
			sb.append("activeDevice=");
			sb.append(configuration.getActiveDevice());
			OutputStream os = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(os, "UTF8");
			try {
				osw.write(sb.toString());
			} finally {
				osw.close();
			}
		} catch (IOException e) {
		}
	}
	
	/**
	 * Builds a new FiscalModule on each call from the current address, port and active device, so
	 * it reflects configuration changes made after init.
	 */
	public FiscalModule getFiscalModule() {
		Configuration config = getConfiguration();
		return new FiscalModule(config.getServerAddress(), config.getServerPort(), config.getActiveDevice());
	}
	
	/**
	 * Sends the connection string for the given device and returns normally only when the server
	 * answers with error code 0. Errors are printed to stderr and then rethrown unchanged.
	 */
	public void setChduPort(String connectionString, int ppekkId) throws Exception {
		SetChduPortRequest request = SetChduPortRequest.getInstance(ppekkId);
		request.setConnectionString(connectionString);
		try {
			SetChduPortResponse response = (SetChduPortResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				// With code 3 the message comes from the resource key "client.error.ekasa_" plus
				// the eKasa code; for example eKasa code 5 looks up "client.error.ekasa_5".
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Asks for CHDU info to get the last transaction id, then walks backwards up to count
	 * transactions and saves each one's parts as files in path. The info error code is checked
	 * only after the loop, which runs only when that code is 0; the per-packet responses' error
	 * codes are not checked.
	 */
	public void loadChduPacket(String path, int count, int ppekkId) throws Exception {
		File dir = new File(path);
		GetChduInfoRequest request = GetChduInfoRequest.getInstance(ppekkId);
		try {
			GetChduInfoResponse response = (GetChduInfoResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				// ID(0, 0) is the lower bound; the walk stops once the decremented id compares
				// below it.
				Transaction.ID zeroTransactionId = new Transaction.ID(0, 0);
				Transaction.ID transactionId = new Transaction.ID(response.getLastTransactionId());
				// A count of 0 or less loads nothing. A write failure throws out of the loop,
				// keeping the files already written.
				for ( int i = 0; i < count; i++ ) {
					LoadPacketFromChduRequest request1 = LoadPacketFromChduRequest.getInstance(ppekkId, transactionId.format());
					LoadPacketFromChduResponse response1 = (LoadPacketFromChduResponse) commClient.send(request1);
					// Each part is written only when present and non-empty, as <id>.D for the
					// request, .R for the response, .S for the status and .0 for the LPT data. An
					// existing file with the same name is overwritten.
					if ( response1.getRequest() != null && response1.getRequest().length > 0) {
						FileOutputStream fos = new FileOutputStream(new File(dir, transactionId.format()+".D"));
						fos.write(response1.getRequest());
						fos.close();
					}
					if ( response1.getResponse() != null && response1.getResponse().length > 0) {
						FileOutputStream fos = new FileOutputStream(new File(dir, transactionId.format()+".R"));
						fos.write(response1.getResponse());
						fos.close();
					}
					if ( response1.getStatus() != null && response1.getStatus().length > 0) {
						FileOutputStream fos = new FileOutputStream(new File(dir, transactionId.format()+".S"));
						fos.write(response1.getStatus());
						fos.close();
					}
					if ( response1.getLpt() != null && response1.getLpt().length > 0) {
						FileOutputStream fos = new FileOutputStream(new File(dir, transactionId.format()+".0"));
						fos.write(response1.getLpt());
						fos.close();
					}
					// The id is decremented after its files are saved, so the last transaction
					// itself is always fetched first.
					transactionId.decrement();
					if ( zeroTransactionId.compareTo(transactionId) > 0)
						break;
				}
			}
			
			if ( errorCode == 0 ) {
				return;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Tells the device which way to synchronize: ppekk2chdu true requests PPEKK to CHDU, false the
	 * other direction. The response error code is checked as in setChduPort.
	 */
	public void setSynchronize(boolean ppekk2chdu, int ppekkId) throws Exception {
		SynchronizeRequest request = SynchronizeRequest.getInstance(ppekkId);
		request.setSynchroPpekk2Chdu(ppekk2chdu);
		try {
			SynchronizeResponse response = (SynchronizeResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Sends the identity XML unchanged. Exceptions, including those thrown for a non-zero error
	 * code, reach the caller as they are and are not logged here.
	 */
	public void sendIdentity(String xml, int ppekkId) throws Exception {
		SetIdentityRequest request = SetIdentityRequest.getInstance(ppekkId);
		request.setXml(xml);
		try {
			SetIdentityResponse response = (SetIdentityResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Sends the authentication XML together with its password in one request; a failure leaves it
	 * to the caller to retry.
	 */
	public void sendAuthentication(String xml, String password, int ppekkId) throws Exception {
		SetAuthenticationRequest request = SetAuthenticationRequest.getInstance(ppekkId);
		request.setXml(xml);
		request.setPassword(password);
		try {
			SetAuthenticationResponse response = (SetAuthenticationResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Asks the device to print a test receipt and returns once the server reports code 0.
	 */
	public void printTestReceipt(int ppekkId) throws Exception {
		TestReceiptRequest request = TestReceiptRequest.getInstance(ppekkId);
		try {
			TestReceiptResponse response = (TestReceiptResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Sends the Quorion bridge configuration request for the given device; unlike the static
	 * QUORION_BRIDGE flag, it changes nothing in this process.
	 */
	public void cfgQuorionBridgeChdu(int ppekkId) throws Exception {
		CfgQuorionBridgeRequest request = CfgQuorionBridgeRequest.getInstance(ppekkId);
		try {
			CfgQuorionBridgeResponse response = (CfgQuorionBridgeResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Sends the whole upgrade byte array in a single request; the caller must load the full image
	 * into memory first.
	 */
	public void sendUpgrade(byte[] upgrade, int ppekkId) throws Exception {
		SendUpgradeRequest request = SendUpgradeRequest.getInstance(ppekkId);
		request.setUpgrade(upgrade);
		try {
			SendUpgradeResponse response = (SendUpgradeResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Sends the same certificate validity request as getCertificateValid; the only difference is
	 * that this method prints failures to stderr before rethrowing them.
	 */
	public GetCertificateValidResponse checkStatus(int ppekkId) throws Exception {
		try {
			GetCertificateValidRequest request = GetCertificateValidRequest.getInstance(ppekkId);
			GetCertificateValidResponse response = (GetCertificateValidResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return response;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Used to probe the device. It logs both error codes to stdout and updates the server
	 * connection state as a side effect, besides returning the state on code 0.
	 */
	public GetChduStateResponse getChduState(int ppekkId) throws Exception {
		try {
			GetChduStateRequest request = GetChduStateRequest.getInstance(ppekkId);
			GetChduStateResponse response = (GetChduStateResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			System.out.println("GET_CHDU_STATE errorCode="+errorCode);
			System.out.println("GET_CHDU_STATE errorCodeEKasa="+response.getErrorCodeEkasa());
			if ( errorCode == 0 ) {
				return response;
			} else if ( errorCode == 1 ) {
				// Codes 1 and other unknown codes mark the server disconnected. Codes 2 and 3 mark
				// it connected, because the server did answer.
				serverConnected(false);
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				serverConnected(true);
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				serverConnected(true);
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				serverConnected(false);
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			// This catch also catches the exceptions thrown just above, so every failure,
			// including codes 2 and 3, ends with the connection flag set to false.
			e.printStackTrace();
			serverConnected(false);
			throw e;
		}
	}
	
	/**
	 * Returns the CHDU info response on code 0; loadChduPacket issues the same request to find its
	 * starting transaction id.
	 */
	public GetChduInfoResponse getChduInfo(int ppekkId) throws Exception {
		try {
			GetChduInfoRequest request = GetChduInfoRequest.getInstance(ppekkId);
			GetChduInfoResponse response = (GetChduInfoResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return response;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Fetches fresh device info without caching it; callers store it with storePpekkInfo if
	 * listeners should be told.
	 */
	public GetPpekkInfoResponse getPpekkInfo(int ppekkId) throws Exception {
		try {
			GetPpekkInfoRequest request = GetPpekkInfoRequest.getInstance(ppekkId);
			GetPpekkInfoResponse response = (GetPpekkInfoResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return response;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Returns the response describing the device's RS-232 port on code 0; any other code throws.
	 */
	public GetPpekkRs232PortResponse getPpekkRs232Port(int ppekkId) throws Exception {
		try {
			GetPpekkRs232PortRequest request = GetPpekkRs232PortRequest.getInstance(ppekkId);
			GetPpekkRs232PortResponse response = (GetPpekkRs232PortResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return response;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Returns the unsent message response for the device on code 0, for callers to inspect before
	 * calling sendUnsendedMessage.
	 */
	public GetUnsendedMessageResponse getUnsendedMessage(int ppekkId) throws Exception {
		try {
			GetUnsendedMessageRequest request = GetUnsendedMessageRequest.getInstance(ppekkId);
			GetUnsendedMessageResponse response = (GetUnsendedMessageResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return response;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Same request and error handling as checkStatus, but without logging to stderr.
	 */
	public GetCertificateValidResponse getCertificateValid(int ppekkId) throws Exception {
		try {
			GetCertificateValidRequest request = GetCertificateValidRequest.getInstance(ppekkId);
			GetCertificateValidResponse response = (GetCertificateValidResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return response;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Passes the date and number range strings to the request exactly as given, without checking
	 * them, before sending.
	 */
	public PrintUnsendedMessageResponse printUnsendedMessage(int ppekkId, String dateFrom, String dateTo, String numberFrom, String numberTo) throws Exception {
		try {
			PrintUnsendedMessageRequest request = PrintUnsendedMessageRequest.getInstance(ppekkId);
			request.setDateFrom(dateFrom);
			request.setDateTo(dateTo);
			request.setNumberFrom(numberFrom);
			request.setNumberTo(numberTo);
			PrintUnsendedMessageResponse response = (PrintUnsendedMessageResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return response;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Requests a copy of the last receipt and returns the response on code 0.
	 */
	public PrintLastReceiptCopyMessageResponse printLastReceiptCopyMessage(int ppekkId) throws Exception {
		try {
			PrintLastReceiptCopyMessageRequest request = PrintLastReceiptCopyMessageRequest.getInstance(ppekkId);
			PrintLastReceiptCopyMessageResponse response = (PrintLastReceiptCopyMessageResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return response;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Asks the device to send its pending unsent messages and returns the response on code 0.
	 */
	public SendUnsendedMessageResponse sendUnsendedMessage(int ppekkId) throws Exception {
		try {
			SendUnsendedMessageRequest request = SendUnsendedMessageRequest.getInstance(ppekkId);
			SendUnsendedMessageResponse response = (SendUnsendedMessageResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return response;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Asks the server to connect the device's CHDU; disconnectChdu below is its counterpart with
	 * the same error handling.
	 */
	public void connectChdu(int ppekkId) throws Exception {
		try {
			ChduConnectRequest request = ChduConnectRequest.getInstance(ppekkId);
			ChduConnectResponse response = (ChduConnectResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	public void disconnectChdu(int ppekkId) throws Exception {
		try {
			ChduDisconnectRequest request = ChduDisconnectRequest.getInstance(ppekkId);
			ChduDisconnectResponse response = (ChduDisconnectResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Targets the active device from the configuration rather than taking an id. It sends the
	 * stored proxyHost and proxyPort, which may be null and 0 when no proxy was given.
	 */
	public SetProxyResponse setProxy(boolean enabled) throws Exception {
		try {
			SetProxyRequest request = SetProxyRequest.getInstance(getConfiguration().getActiveDevice(), enabled, proxyHost, proxyPort);
			SetProxyResponse response = (SetProxyResponse) commClient.send(request);
			long errorCode = response.getErrorCode();
			if ( errorCode == 0 ) {
				return response;
			} else if ( errorCode == 1 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 2 ) {
				throw new Exception("Chyba");
			} else if ( errorCode == 3 ) {
				throw new Exception(Localization.getString("client.error.ekasa_"+response.getErrorCodeEkasa()));
			} else {
				throw new Exception("Chyba");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Shows a balloon only when a tray icon exists; in notray mode alerts and errors are dropped.
	 * The alert uses level 2 and showError uses level 1, as passed to displayMessage.
	 */
	public void showAlert(String msg) {
		if ( trayIcon != null )
			trayIcon.displayMessage(Localization.getString("client.message.alert"), msg, 2);
	}
	
	public void showError(String msg) {
		if ( trayIcon != null )
			trayIcon.displayMessage(Localization.getString("client.message.error"), msg, 1);
	}
	
	/**
	 * Replaces any cached entry for the id, then notifies every listener, so listeners can read
	 * the new value back through restorePpekkInfo.
	 */
	public void storePpekkInfo(int ppekkId, GetPpekkInfoResponse response) {
		ppekkInfo.put(ppekkId, response);
		for (PpekkStateListener listener : ppekkStateListeners) {
			listener.ppekkInfoChanged();
		}
	}
	
	public GetPpekkInfoResponse restorePpekkInfo(int ppekkId) {
		return ppekkInfo.get(ppekkId);
	}
	
	/**
	 * Forwards the CHDU state to listeners without the isProxy flag. That flag only updates the
	 * tray proxy indicator, and only when a proxy host is configured and a tray icon exists.
	 */
	public void setChduState(String connected, boolean transmitted, boolean received, String transactionId, boolean isProxy) {
		for ( PpekkStateListener listener : ppekkStateListeners ) {
			listener.chduStateChanged(connected, transmitted, received, transactionId);
		}
		if ( proxyHost != null && trayIcon != null ) {
			trayIcon.setProxy(isProxy);
		}
	}
	
	public String getProxyAddress() {
		return proxyHost;
	}
	
	public void setProxyAddress(String proxyAddress) {
		this.proxyHost = proxyAddress;
	}
	
	public int getProxyPort() {
		return proxyPort;
	}
	
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	
	/**
	 * Creates the window on first use. Only when it is hidden is it reset to its default tab and
	 * shown, so calling this while it is open leaves its current tab untouched.
	 */
	public void openPPEKKWindow() {
		if ( ppekkWindow == null ) {
			ppekkWindow = new PPEKKWindow(this);
		}
		if ( !ppekkWindow.isVisible() ) {
			ppekkWindow.setDefaultTab();
			ppekkWindow.setVisible(true);
		}
	}
	
	/**
	 * False until the window has been created, then its current visibility.
	 */
	public boolean isPPEKKWindowOpened() {
		return ppekkWindow == null ? false : ppekkWindow.isVisible();
	}
}
