/*
 * Desktop client that starts the program, keeps its server settings in a small key=value file, and
 * turns user actions into request packets sent through a CommunicationClient for a chosen device
 * id. main loads error texts and an encrypted upgrade base path, takes a file lock so only one
 * instance runs, reads command-line flags, then calls init. init either opens a window straight
 * away (-notray) or registers a tray icon; in both cases it starts a StatusThread. Each request
 * method builds a packet with getInstance, sends it synchronously and turns the response's error
 * code into an exception. Listeners added through addPpekkStateListener receive whatever is passed
 * to storePpekkInfo, setChduState and setAlert.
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
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import sk.renbelix.ekasask.client.Transaction;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.client.packet.CfgQuorionBridgeRequest;
import sk.renbelix.ekasask.client.packet.CfgQuorionBridgeResponse;
import sk.renbelix.ekasask.client.packet.ChduConnectRequest;
import sk.renbelix.ekasask.client.packet.ChduConnectResponse;
import sk.renbelix.ekasask.client.packet.ChduDisconnectRequest;
import sk.renbelix.ekasask.client.packet.ChduDisconnectResponse;
import sk.renbelix.ekasask.client.packet.ConfigEthRequest;
import sk.renbelix.ekasask.client.packet.ConfigEthResponse;
import sk.renbelix.ekasask.client.packet.CreateChduIndexRequest;
import sk.renbelix.ekasask.client.packet.CreateChduIndexResponse;
import sk.renbelix.ekasask.client.packet.GetCertificateValidRequest;
import sk.renbelix.ekasask.client.packet.GetCertificateValidResponse;
import sk.renbelix.ekasask.client.packet.GetChduInfoRequest;
import sk.renbelix.ekasask.client.packet.GetChduInfoResponse;
import sk.renbelix.ekasask.client.packet.GetChduStateRequest;
import sk.renbelix.ekasask.client.packet.GetChduStateResponse;
import sk.renbelix.ekasask.client.packet.GetConfigurationInfoRequest;
import sk.renbelix.ekasask.client.packet.GetConfigurationInfoResponse;
import sk.renbelix.ekasask.client.packet.GetOtherPacketCountFromChduRequest;
import sk.renbelix.ekasask.client.packet.GetOtherPacketCountFromChduResponse;
import sk.renbelix.ekasask.client.packet.GetOtherPacketFromChduRequest;
import sk.renbelix.ekasask.client.packet.GetOtherPacketFromChduResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoRequest;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkRs232PortRequest;
import sk.renbelix.ekasask.client.packet.GetPpekkRs232PortResponse;
import sk.renbelix.ekasask.client.packet.GetSwIdRequest;
import sk.renbelix.ekasask.client.packet.GetSwIdResponse;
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
import sk.renbelix.ekasask.client.utils.AES;
import sk.renbelix.ekasask.client.utils.FTP;
import sk.renbelix.ekasask.client.utils.HTTP;

/**
 * Central object shared by the tray menu, the window and the background threads, which all get it
 * through their constructors. It owns the configuration, the communication client and the listener
 * list.
 */
public class Controller {

  /**
   * Values handed to the tray icon by serverConnected so it can show whether the server is
   * reachable.
   */
  public static enum CONNECTION_STATE {
    CONNECTED, DISCONNECTED
  }

  /**
   * Static, so it is set before any Controller exists. main sets it to true when the
   * -bridge=quorion argument is given.
   */
  public static boolean QUORION_BRIDGE = false;

  /**
   * Relative path, so the file lives in the working directory. It is read by init and written by
   * exit (tray mode only) and by setConfiguration.
   */
  private static final String CONFIG_FILEPATH = "ppekk_client.config";

  private AbstractTrayIcon trayIcon;

  private Configuration configuration;

  /**
   * Stays null unless main creates it, so exit checks for null before stopping it.
   */
  private CommandSeeker commandSeeker = null;

  private CommunicationClient commClient;

  private StatusThread statusThread;

  /**
   * Last state reported through serverConnected. It is false until the first report arrives.
   */
  private boolean connected = false;

  /**
   * Cache keyed by device id, filled by storePpekkInfo and read by restorePpekkInfo. An id that
   * was never stored gives null.
   */
  private Map<Integer, GetPpekkInfoResponse> ppekkInfo = new HashMap<Integer, GetPpekkInfoResponse>();

  private List<PpekkStateListener> ppekkStateListeners = new ArrayList<PpekkStateListener>();

  /**
   * Filled by main from errors.txt: the first tab-separated column is the key and the second is
   * the text.
   */
  public static Map<String, String> errors = new HashMap<String, String>();

  /**
   * Prefix that getUrl joins to every relative path. It stays empty when upgrade.txt is missing or
   * unreadable.
   */
  public static String upgradePath = "";

  /**
   * True selects windowed mode: no tray icon, server settings taken from the command line, and no
   * config save on exit.
   */
  private boolean notray = false;

  /**
   * deviceId, serverAddress and serverPort hold command-line values. init applies them only in
   * notray mode.
   */
  private int deviceId = 1;

  private String serverAddress = "localhost";

  private int serverPort = 30000;

  /**
   * Stays null unless a -proxy: argument or setProxyAddress sets it. setChduState only updates the
   * tray's proxy marker when it is non-null.
   */
  private String proxyHost;

  private int proxyPort;

  private PPEKKWindow ppekkWindow = null;

  /**
   * Public and static, so any class can read or replace it. It starts as an empty relative path.
   */
  public static File LAST_DIR = new File("");

  /** Held while the program runs: a lock that is no longer referenced is released when collected. */
  private static FileLock uiLock;

  public Controller() {
    super();
  }

  public void addPpekkStateListener(PpekkStateListener listener) {
    ppekkStateListeners.add(listener);
  }

  /**
   * The config is saved first, and only in tray mode, so notray runs never overwrite the file with
   * command-line values. The threads are stopped and the tray icon removed before System.exit(0)
   * ends the JVM, which also releases uiLock.
   */
  public void exit() {
    if (!notray) {
      saveConfiguration(CONFIG_FILEPATH);
    }
    if (statusThread != null) {
      statusThread.stopThread();
    }
    if (commandSeeker != null) {
      commandSeeker.stopThread();
    }
    if (trayIcon != null) {
      trayIcon.dispose();
    }
    System.exit(0);
  }

  /**
   * Must run after main has read the flags, because it reads notray, deviceId, serverAddress and
   * serverPort. loadConfiguration always runs first. In notray mode the address, port, device list
   * and active device from the file are then replaced, with the device list becoming just the one
   * id.
   */
  public void init() {
    configuration = new Configuration();
    loadConfiguration(CONFIG_FILEPATH);

    if (notray) {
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

      try {
        // Probes whether java.awt.SystemTray exists. Any Throwable, including a linkage error,
        // falls back to the JDIC-based tray classes.
        Class.forName("java.awt.SystemTray");
        trayIcon = new TrayIconAWT();
        new TrayPopupMenuAWT((TrayIconAWT) trayIcon, this);
      } catch (Throwable t) {
        trayIcon = new TrayIconJDIC();
        new TrayPopupMenuJDIC((TrayIconJDIC) trayIcon, this);
      }
      if (trayIcon != null) {
        trayIcon.register();
      }

      // Same wiring as the notray branch, but no window is built here. openPPEKKWindow creates it
      // on first use.
      commClient = new CommunicationClient(this);
      commClient.setConfiguration(configuration);
      statusThread = new StatusThread(this, commClient);
      statusThread.startThread();
    }
  }

  /**
   * Startup order matters: error texts and the upgrade path load first, then the instance lock,
   * look and feel, localization, the command seeker and the flags, and init runs last.
   */
  public static void main(String[] args) {
    FileInputStream in = null;
    BufferedReader br = null;

    try {
      // Lines with fewer than two tab-separated fields are skipped, and a later duplicate key
      // overwrites an earlier one. A missing file only prints a stack trace, and startup
      // continues.
      br = new BufferedReader(new InputStreamReader(new FileInputStream("errors.txt"), "UTF8"));
      for (String line = br.readLine(); line != null; line = br.readLine()) {
        String[] p = line.split("\t");
        if (p.length >= 2) {
          errors.put(p[0], p[1]);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (Exception e) {
        }
      }
    }

    try {
      // Each non-blank trimmed line is decrypted, and the last one becomes upgradePath. An
      // exception while reading or decrypting ends the loop, and upgradePath keeps whatever value
      // it already had.
      br = new BufferedReader(new InputStreamReader(new FileInputStream("upgrade.txt"), "UTF8"));
      for (String line = br.readLine(); line != null; line = br.readLine()) {
        line = line.trim();
        if (!line.equals("")) {
          line = AES.decrypt(line, "AES_KEY_PLACEHOLDER");
          upgradePath = line;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (Exception e) {
        }
      }
    }
    try {
      // The lock file is created in the working directory, next to the config file.
      String filename = "_ui.pid";
      File f = new File(filename);
      // not deleted first: where an open file can be deleted, a new file would carry no lock
      f.createNewFile();

      // the lock stays held for the whole run to keep a single instance
      RandomAccessFile raf = new RandomAccessFile(f, "rw");
      // tryLock returns null when another process already holds the lock. In that case main prints
      // a notice and returns before any thread starts or any window is created.
      uiLock = raf.getChannel().tryLock();
      if (uiLock == null) {
        System.out.println("Beží iná inštancia.");
        return;
      }

      try {
        // Asks for the Windows look and feel. Where it is unavailable, the exception is ignored
        // and Swing's default look stays.
        UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
      } catch (Exception e) {
      }

      Locale currentLocale = new Locale("sk");
      // The bundle has to be set before init and before any request method runs, because those
      // call Localization.getString for menu and error texts.
      Localization.setBundle(ResourceBundle.getBundle("sk.renbelix.ekasask.client.localization.ekasask", currentLocale));

      Controller controller = new Controller();
      // Started before the flags are read and before init, so while it starts up, configuration
      // and commClient are still null.
      controller.commandSeeker = new CommandSeeker(controller);
      controller.commandSeeker.startThread();

      controller.notray = false;
      // Flags are matched case-insensitively, except the -proxy: prefix, which is case-sensitive.
      // A value flag given as the last argument takes no value. A non-numeric -deviceid or -port
      // value throws NumberFormatException, which the IOException handler below does not catch.
      for (int i = 0; i < args.length; i++) {
        if (args[i].equalsIgnoreCase("-notray")) {
          controller.notray = true;
        } else if (args[i].equalsIgnoreCase("-deviceid")) {
          i++;
          if (args.length > i) {
            controller.deviceId = Integer.parseInt(args[i]);
          }
        } else if (args[i].equalsIgnoreCase("-ip")) {
          i++;
          if (args.length > i) {
            controller.serverAddress = args[i];
          }
        } else if (args[i].equalsIgnoreCase("-port")) {
          i++;
          if (args.length > i) {
            controller.serverPort = Integer.parseInt(args[i]);
          }
        } else if (args[i].startsWith("-proxy:")) {
          // "-proxy:host:8080" splits into ["-proxy", "host", "8080"], giving proxyHost "host" and
          // proxyPort 8080. Fewer than three parts throws ArrayIndexOutOfBoundsException.
          String[] proxy = args[i].split(":");
          controller.proxyHost = proxy[1];
          controller.proxyPort = Integer.parseInt(proxy[2]);
        } else if (args[i].equalsIgnoreCase("-bridge=quorion")) {
          QUORION_BRIDGE = true;
        }
      }

      controller.init();

    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Always records the state. The tray icon is updated only when one exists, so in notray mode
   * only the field changes.
   */
  public void serverConnected(boolean connected) {
    this.connected = connected;
    if (trayIcon != null) {
      trayIcon.setConnectionState(connected ? CONNECTION_STATE.CONNECTED : CONNECTION_STATE.DISCONNECTED);
    }
  }

  public boolean isServerConnected() {
    return connected;
  }

  /**
   * Does nothing before init has created the status thread.
   */
  public void resetStatusCounter() {
    if (statusThread != null) {
      statusThread.resetStatusCounter();
    }
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  /**
   * Resets the device list to {1} and the active device to 1, then saves through the four-argument
   * overload.
   */
  public void setConfiguration(String serverAddress, int serverPort) {
    setConfiguration(serverAddress, serverPort, new int[] { 1 }, 1);
  }

  /**
   * Updates the shared configuration in memory, then writes it to disk at once. A failed write is
   * swallowed by saveConfiguration.
   */
  public void setConfiguration(String serverAddress, int serverPort, int[] devices, int activeDevice) {
    configuration.setServerAddress(serverAddress);
    configuration.setServerPort(serverPort);
    configuration.setDevices(devices);
    configuration.setActiveDevice(activeDevice);

    this.saveConfiguration(CONFIG_FILEPATH);
  }

  /**
   * Defaults are set first, so a missing file or a missing key leaves known values. Keys must
   * start the line and match case exactly. The value is everything after the first '=', trimmed.
   * Lines that match no key are ignored.
   */
  public void loadConfiguration(String filename) {
    try {
      configuration.setServerAddress("localhost");
      configuration.setServerPort(30000);
      configuration.setDevices(new int[] { 1 });
      configuration.setActiveDevice(1);

      File file = new File(filename);
      if (!file.exists())
        return;
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF8"));
      String line = null;
      while ((line = reader.readLine()) != null) {
        if (line.indexOf("address=") == 0)
          configuration.setServerAddress(line.substring(line.indexOf('=') + 1).trim());
        else if (line.indexOf("port=") == 0) {
          try {
            // A non-numeric port falls back to 30000, the same value as the default.
            configuration.setServerPort(Integer.parseInt(line.substring(line.indexOf('=') + 1).trim()));
          } catch (NumberFormatException e) {
            configuration.setServerPort(30000);
          }
        } else if (line.indexOf("devices=") == 0) {
          int[] devices = null;
          // Entries are not trimmed one by one. "devices=1,abc,3" gives {1,0,3}, and "devices=1,
          // 2" gives {1,0} because " 2" fails to parse. An empty value gives {1}.
          if (line.substring(line.indexOf('=') + 1).trim().length() >= 1) {
            String[] sDevices = line.substring(line.indexOf('=') + 1).trim().split(",");
            devices = new int[sDevices.length];
            for (int i = 0; i < devices.length; i++) {
              try {
                devices[i] = Integer.parseInt(sDevices[i]);
              } catch (NumberFormatException e) {
                // neplatne id zostane 0
              }
            }

          } else {
            devices = new int[] { 1 };
          }
          configuration.setDevices(devices);
        } else if (line.indexOf("activeDevice=") == 0) {
          try {
            // A non-numeric active device falls back to 1.
            configuration.setActiveDevice(Integer.parseInt(line.substring(line.indexOf('=') + 1).trim()));
          } catch (NumberFormatException e) {
            configuration.setActiveDevice(1);
          }
        }
      }
      reader.close();
    } catch (UnsupportedEncodingException e) {
    } catch (IOException e) {
    }
  }

  /**
   * Rewrites the whole file as four lines: address, port, devices and activeDevice. Lines are
   * joined with the platform line separator, and the last line has no trailing separator. Any
   * IOException is silently dropped, so the old file may stay as it was.
   */
  public void saveConfiguration(String filename) {
    try {
      File file = new File(filename);
      String ls = System.getProperty("line.separator");

      String[] devices = new String[configuration.getDevices().length];
      for (int i = 0; i < devices.length; i++) {
        devices[i] = configuration.getDevices()[i] + "";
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
      // Every id gets a leading comma, and substring(1) removes the first one: {1,3} becomes
      // ",1,3" and then "1,3". An empty array writes "devices=", which loadConfiguration reads
      // back as {1}.
      for (String device : devices) {
        sbDevice.append(",");
        sbDevice.append(device);
      }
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
   * Builds a new FiscalModule on every call from the current address, port and active device, so a
   * later configuration change affects only later calls.
   */
  public FiscalModule getFiscalModule() {
    Configuration config = getConfiguration();
    return new FiscalModule(config.getServerAddress(), config.getServerPort(), config.getActiveDevice());
  }

  /**
   * Error code handling shared by the request methods below: 0 means success; 3 throws with the
   * localized text under "client.error.ekasa_" plus the response's second code; 1, 2 and any other
   * value throw the same generic "Chyba" message. The catch prints the stack trace and rethrows
   * the same exception.
   */
  public void setChduPort(String connectionString, int ppekkId) throws Exception {
    SetChduPortRequest request = SetChduPortRequest.getInstance(ppekkId);
    request.setConnectionString(connectionString);
    try {
      SetChduPortResponse response = (SetChduPortResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Creates the target folder and its "other" subfolder, then asks for the CHDU info to learn the
   * last transaction id. It walks backwards from that id, saving up to count transactions, and
   * then downloads the four other packet types. When the info response has a non-zero error code,
   * nothing is downloaded and the exception is thrown.
   */
  public void loadChduPacket(String path, int count, int ppekkId) throws Exception {
    File dir = new File(path);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    File dirOther = new File(dir, "other");
    if (!dirOther.exists()) {
      dirOther.mkdirs();
    }

    GetChduInfoRequest request = GetChduInfoRequest.getInstance(ppekkId);
    try {
      GetChduInfoResponse response = (GetChduInfoResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK

        Transaction.ID zeroTransactionId = new Transaction.ID(0, 0);
        Transaction.ID transactionId = new Transaction.ID(response.getLastTransactionId());
        for (int i = 0; i < count; i++) {

          LoadPacketFromChduRequest request1 = LoadPacketFromChduRequest.getInstance(ppekkId, transactionId.format());
          LoadPacketFromChduResponse response1 = (LoadPacketFromChduResponse) commClient.send(request1);

          Map<Integer, byte[]> requests = response1.getRequest();
          if (requests != null && requests.size() > 0) {
            for (int key : requests.keySet()) {
              // Request parts go to files named <formatted id>.D<key>. The key is left-padded with
              // spaces to two characters, then the spaces become zeros: key 5 becomes "05", while
              // 12 and 123 stay as they are.
              FileOutputStream fos = new FileOutputStream(new File(dir, transactionId.format() + ".D" + String.format("%2s", key).replace(' ', '0')));
              fos.write(requests.get(key));
              fos.close();
            }
          }

          Map<Integer, byte[]> responses = response1.getResponse();
          if (responses != null && responses.size() > 0) {
            for (int key : responses.keySet()) {
              // Response parts go to .R<key> files, named the same way as the .D files.
              FileOutputStream fos = new FileOutputStream(new File(dir, transactionId.format() + ".R" + String.format("%2s", key).replace(' ', '0')));
              fos.write(responses.get(key));
              fos.close();
            }
          }

          Map<Integer, byte[]> statuses = response1.getStatus();
          if (statuses != null && statuses.size() > 0) {
            for (int key : statuses.keySet()) {
              // Status parts go to .S<key> files.
              FileOutputStream fos = new FileOutputStream(new File(dir, transactionId.format() + ".S" + String.format("%2s", key).replace(' ', '0')));
              fos.write(statuses.get(key));
              fos.close();
            }
          }

          Map<Integer, byte[]> lpts = response1.getLpt();
          if (lpts != null && lpts.size() > 0) {
            for (int key : lpts.keySet()) {
              // The LPT parts use ".0" before the padded key, so key 3 gives the suffix ".003".
              FileOutputStream fos = new FileOutputStream(new File(dir, transactionId.format() + ".0" + String.format("%2s", key).replace(' ', '0')));
              fos.write(lpts.get(key));
              fos.close();
            }
          }

          // The loop ends after count transactions, or as soon as the decremented id compares
          // lower than ID(0,0), whichever comes first.
          transactionId.decrement();

          if (zeroTransactionId.compareTo(transactionId) > 0) {
            break;
          }
        }

        // index
        downloadOtherPacket(ppekkId, dirOther, GetOtherPacketFromChduRequest.PacketType.index);
        // config
        downloadOtherPacket(ppekkId, dirOther, GetOtherPacketFromChduRequest.PacketType.config);
        // ident
        downloadOtherPacket(ppekkId, dirOther, GetOtherPacketFromChduRequest.PacketType.ident);
        // expiration
        downloadOtherPacket(ppekkId, dirOther, GetOtherPacketFromChduRequest.PacketType.expiration);
      }
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Asks for the number of stored packets of one type, then fetches all of them in one range
   * request. The packets are written as UTF-8 to files named <packet type>_<key> in dirOther.
   */
  private void downloadOtherPacket(int ppekkId, File dirOther, GetOtherPacketFromChduRequest.PacketType packetType) throws Exception {
    GetOtherPacketCountFromChduRequest requestOtherCount = GetOtherPacketCountFromChduRequest.getInstance(ppekkId, packetType);
    GetOtherPacketCountFromChduResponse responseOtherCount = (GetOtherPacketCountFromChduResponse) commClient.send(requestOtherCount);
    try {
      // The counter minus one is the last index: a counter of "4" requests indices 0 to 3. A
      // non-numeric counter only prints a trace and skips this type. Failures from send are not
      // caught here and reach the caller.
      int countOther = Integer.parseInt(responseOtherCount.getCounter()) - 1;

      GetOtherPacketFromChduRequest requestOther = GetOtherPacketFromChduRequest.getInstance(ppekkId, packetType, 0, countOther);
      GetOtherPacketFromChduResponse responseOther = (GetOtherPacketFromChduResponse) commClient.send(requestOther);
      Map<Integer, String> packets = responseOther.getData();

      if (packets != null && packets.size() > 0) {
        for (int key : packets.keySet()) {
          FileOutputStream fos = new FileOutputStream(new File(dirOther, packetType.getPacketType() + "_" + key));
          fos.write(packets.get(key).getBytes("UTF8"));
          fos.close();
        }
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends one synchronisation request. The flag picks the direction, from PPEKK to CHDU when true.
   */
  public void setSynchronize(boolean ppekk2chdu, int ppekkId) throws Exception {
    SynchronizeRequest request = SynchronizeRequest.getInstance(ppekkId);
    request.setSynchroPpekk2Chdu(ppekk2chdu);
    try {
      SynchronizeResponse response = (SynchronizeResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Uses the shared error code handling, but rethrows without printing a stack trace. The same
   * holds for the other methods that have a bare rethrow.
   */
  public void sendIdentity(String xml, int ppekkId) throws Exception {
    SetIdentityRequest request = SetIdentityRequest.getInstance(ppekkId);
    request.setXml(xml);
    try {
      SetIdentityResponse response = (SetIdentityResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Sends the authentication XML together with its password in a single request.
   */
  public void sendAuthentication(String xml, String password, int ppekkId) throws Exception {
    SetAuthenticationRequest request = SetAuthenticationRequest.getInstance(ppekkId);
    request.setXml(xml);
    request.setPassword(password);
    try {
      SetAuthenticationResponse response = (SetAuthenticationResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Asks the device to print a test receipt. A failure shows up only as the thrown exception.
   */
  public void printTestReceipt(int ppekkId) throws Exception {
    TestReceiptRequest request = TestReceiptRequest.getInstance(ppekkId);
    try {
      TestReceiptResponse response = (TestReceiptResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Sends the bridge configuration request for the given device.
   */
  public void cfgQuorionBridgeChdu(int ppekkId) throws Exception {
    CfgQuorionBridgeRequest request = CfgQuorionBridgeRequest.getInstance(ppekkId);
    try {
      CfgQuorionBridgeResponse response = (CfgQuorionBridgeResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * The whole upgrade image is put into one request, so its full size is held in memory.
   */
  public void sendUpgrade(byte[] upgrade, int ppekkId) throws Exception {
    SendUpgradeRequest request = SendUpgradeRequest.getInstance(ppekkId);
    request.setUpgrade(upgrade);
    try {
      SendUpgradeResponse response = (SendUpgradeResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Sends the same certificate-validity request as getCertificateValid. It also prints the stack
   * trace before rethrowing, and returns the response only when the code is 0.
   */
  public GetCertificateValidResponse checkStatus(int ppekkId) throws Exception {
    try {
      GetCertificateValidRequest request = GetCertificateValidRequest.getInstance(ppekkId);
      GetCertificateValidResponse response = (GetCertificateValidResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
      return response;
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Besides returning the state, this feeds the connection indicator through serverConnected.
   */
  public GetChduStateResponse getChduState(int ppekkId) throws Exception {
    try {
      GetChduStateRequest request = GetChduStateRequest.getInstance(ppekkId);
      GetChduStateResponse response = (GetChduStateResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      // Both codes are printed to the console for every response, including successful ones.
      System.out.println("GET_CHDU_STATE errorCode=" + errorCode);
      System.out.println("GET_CHDU_STATE errorCodeEKasa=" + response.getErrorCodeEkasa());
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        serverConnected(false);
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        serverConnected(true);
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        // EKASA
        serverConnected(true);
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        serverConnected(false);
        throw new Exception("Chyba");
      }
      return response;
    } catch (Exception e) {
      e.printStackTrace();
      serverConnected(false);
      throw e;
    }
  }

  /**
   * Returns the response only when the code is 0. loadChduPacket sends the same request on its own
   * to find the last transaction id.
   */
  public GetChduInfoResponse getChduInfo(int ppekkId) throws Exception {
    try {
      GetChduInfoRequest request = GetChduInfoRequest.getInstance(ppekkId);
      GetChduInfoResponse response = (GetChduInfoResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
      return response;
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * The result is not cached here. Callers that want restorePpekkInfo to return it must pass it to
   * storePpekkInfo.
   */
  public GetPpekkInfoResponse getPpekkInfo(int ppekkId) throws Exception {
    try {
      GetPpekkInfoRequest request = GetPpekkInfoRequest.getInstance(ppekkId);
      GetPpekkInfoResponse response = (GetPpekkInfoResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
      return response;
    } catch (Exception e) {
      throw e;
    }
  }

  public GetPpekkRs232PortResponse getPpekkRs232Port(int ppekkId) throws Exception {
    try {
      GetPpekkRs232PortRequest request = GetPpekkRs232PortRequest.getInstance(ppekkId);
      GetPpekkRs232PortResponse response = (GetPpekkRs232PortResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
      return response;
    } catch (Exception e) {
      throw e;
    }
  }

  public GetUnsendedMessageResponse getUnsendedMessage(int ppekkId) throws Exception {
    try {
      GetUnsendedMessageRequest request = GetUnsendedMessageRequest.getInstance(ppekkId);
      GetUnsendedMessageResponse response = (GetUnsendedMessageResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
      return response;
    } catch (Exception e) {
      throw e;
    }
  }

  public GetCertificateValidResponse getCertificateValid(int ppekkId) throws Exception {
    try {
      GetCertificateValidRequest request = GetCertificateValidRequest.getInstance(ppekkId);
      GetCertificateValidResponse response = (GetCertificateValidResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
      return response;
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * The date and number bounds are passed on exactly as given, with no checks in this method.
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
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
      return response;
    } catch (Exception e) {
      throw e;
    }
  }

  public PrintLastReceiptCopyMessageResponse printLastReceiptCopyMessage(int ppekkId) throws Exception {
    try {
      PrintLastReceiptCopyMessageRequest request = PrintLastReceiptCopyMessageRequest.getInstance(ppekkId);
      PrintLastReceiptCopyMessageResponse response = (PrintLastReceiptCopyMessageResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
      return response;
    } catch (Exception e) {
      throw e;
    }
  }

  public CreateChduIndexResponse createChduIndex(int ppekkId) throws Exception {
    try {
      CreateChduIndexRequest request = CreateChduIndexRequest.getInstance(ppekkId);
      CreateChduIndexResponse response = (CreateChduIndexResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
      return response;
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * The boolean is copied into the request unchanged before sending.
   */
  public GetConfigurationInfoResponse getPPEKKConfiguration(boolean ppekk, int ppekkId) throws Exception {
    try {
      GetConfigurationInfoRequest request = GetConfigurationInfoRequest.getInstance(ppekkId);
      request.setPpekk(ppekk);
      GetConfigurationInfoResponse response = (GetConfigurationInfoResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
      return response;
    } catch (Exception e) {
      throw e;
    }
  }

  public SendUnsendedMessageResponse sendUnsendedMessage(int ppekkId) throws Exception {
    try {
      SendUnsendedMessageRequest request = SendUnsendedMessageRequest.getInstance(ppekkId);
      SendUnsendedMessageResponse response = (SendUnsendedMessageResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
      return response;
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * The connection string goes to the server unchanged.
   */
  public void connectChdu(String connectionString, int ppekkId) throws Exception {
    try {
      ChduConnectRequest request = ChduConnectRequest.getInstance(ppekkId);
      request.setConnectionString(connectionString);
      ChduConnectResponse response = (ChduConnectResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
    } catch (Exception e) {
      throw e;
    }
  }

  public void disconnectChdu(int ppekkId) throws Exception {
    try {
      ChduDisconnectRequest request = ChduDisconnectRequest.getInstance(ppekkId);
      ChduDisconnectResponse response = (ChduDisconnectResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Targets the active device from the configuration rather than a parameter. It sends the current
   * proxyHost and proxyPort, which are null and 0 when no proxy was set.
   */
  public SetProxyResponse setProxy(boolean enabled) throws Exception {
    try {
      SetProxyRequest request = SetProxyRequest.getInstance(getConfiguration().getActiveDevice(), enabled, proxyHost, proxyPort);
      SetProxyResponse response = (SetProxyResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
      return response;
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Does nothing in notray mode, where no tray icon exists. The same holds for showError.
   */
  public void showAlert(String msg) {
    if (trayIcon != null) {
      trayIcon.displayMessage(Localization.getString("client.message.alert"), msg, 2);
    }
  }

  public void showError(String msg) {
    if (trayIcon != null) {
      trayIcon.displayMessage(Localization.getString("client.message.error"), msg, 1);
    }
  }

  /**
   * Stores the response first, so listeners that call restorePpekkInfo see the new value. Every
   * listener is then notified in registration order, on the caller's thread.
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
   * Listeners get every value except isProxy, which only goes to the tray icon, and only when a
   * proxy host is set and a tray icon exists.
   */
  public void setChduState(String connected, boolean transmitted, boolean received, String transactionId, boolean isProxy) {
    for (PpekkStateListener listener : ppekkStateListeners) {
      listener.chduStateChanged(connected, transmitted, received, transactionId);
    }
    if (proxyHost != null && trayIcon != null) {
      trayIcon.setProxy(isProxy);
    }
  }

  /**
   * Start as "OK" until setAlert replaces them.
   */
  private String authAlert = "OK";
  private String chduSpaceAlert = "OK";
  private String chduExpirationAlert = "OK";

  /**
   * Stores the three alert texts and passes them unchanged to every listener in registration
   * order.
   */
  public void setAlert(String authAlert, String chduSpaceAlert, String chduExpirationAlert) {
    this.authAlert = authAlert;
    this.chduSpaceAlert = chduSpaceAlert;
    this.chduExpirationAlert = chduExpirationAlert;

    for (PpekkStateListener listener : ppekkStateListeners) {
      listener.chduAlert(authAlert, chduSpaceAlert, chduExpirationAlert);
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
   * Creates the window on first use. Configuration reload and the tab reset happen only when the
   * window is hidden, so calling this while it is shown changes nothing.
   */
  public void openPPEKKWindow() {
    if (ppekkWindow == null) {
      ppekkWindow = new PPEKKWindow(this);
    }

    if (!ppekkWindow.isVisible()) {
      ppekkWindow.loadPpekkConfiguration();
      ppekkWindow.setDefaultTab();
      ppekkWindow.setVisible(true);
    }
  }

  public boolean isPPEKKWindowOpened() {
    // False until a window exists.
    return ppekkWindow == null ? false : ppekkWindow.isVisible();
  }

  /**
   * Targets the configuration's active device. It returns three lines (version, IP address with
   * port, and MAC), each with all spaces removed. The text is built before the error code is
   * checked, but it is returned only when the code is 0.
   */
  public String configEthModule(String ipAddress, Integer port, String newIpAddress, Integer newPort, String mac, int ppekkId) throws Exception {
    try {

      StringBuilder rVal = new StringBuilder();

      ConfigEthRequest request = ConfigEthRequest.getInstance(getConfiguration().getActiveDevice());
      request.setIpAddress(ipAddress);
      request.setPort(port);
      request.setNewIpAddress(newIpAddress);
      request.setNewPort(newPort);
      request.setNewMac(mac);

      ConfigEthResponse response = (ConfigEthResponse) commClient.send(request);

      rVal.append("Verzia: ");
      rVal.append(response.getVersion().replaceAll(" ", ""));
      rVal.append("\n");
      rVal.append("IP adresa: ");
      rVal.append(response.getIpAddress().replaceAll(" ", ""));
      rVal.append(":");
      rVal.append(response.getPort().replaceAll(" ", ""));
      rVal.append("\n");
      rVal.append("MAC: ");
      rVal.append(response.getMacAddress().replaceAll(" ", ""));

      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }

      return rVal.toString();
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Like setProxy, it always asks the configuration's active device.
   */
  public GetSwIdResponse getSwId() throws Exception {
    try {
      GetSwIdRequest request = GetSwIdRequest.getInstance(getConfiguration().getActiveDevice());
      GetSwIdResponse response = (GetSwIdResponse) commClient.send(request);
      long errorCode = response.getErrorCode();
      if (errorCode == 0) {
        // OK
      } else if (errorCode == 1) {
        throw new Exception("Chyba");
      } else if (errorCode == 2) {
        throw new Exception("Chyba");
      } else if (errorCode == 3) {
        throw new Exception(Localization.getString("client.error.ekasa_" + response.getErrorCodeEkasa()));
      } else {
        throw new Exception("Chyba");
      }
      return response;
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Only the http and ftp protocols are handled. Any other protocol gives an empty string.
   */
  public String loadInfo(String relativePath) throws Exception {
    URL url = getUrl(relativePath);
    if (url.getProtocol().equals("http")) {
      return HTTP.loadInfo(url);
    } else if (url.getProtocol().equals("ftp")) {
      return FTP.loadInfo(url);
    }
    return "";
  }

  /**
   * For a protocol other than http or ftp, the method returns without copying anything and without
   * an error.
   */
  public void copyRemoteFile(String relativePath, String path) throws Exception {
    URL url = getUrl(relativePath);
    if (url.getProtocol().equals("http")) {
      HTTP.copyRemoteFile(url, path);
    } else if (url.getProtocol().equals("ftp")) {
      FTP.copyRemoteFile(url, path);
    }
  }

  /**
   * Joins the strings with no separator, so one of upgradePath and relativePath must supply the
   * '/' between them.
   */
  private URL getUrl(String relativePath) throws Exception {
    return new URL(upgradePath + relativePath);
  }
}
