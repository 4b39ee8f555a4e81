package sk.renbelix.ekasask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sk.renbelix.platform.Platform;

/**
 * Global static settings; a change affects every later reader in the process.
 */
public class Configuration {
	/**
	 * Host and path only, without scheme or port; the port is kept apart in sfsPort.
	 */
	public static final String       DEVELOPER_ENVIRONMENT_URL  = "iekasa.financnasprava.sk/mdu/soap/services/v2";
	public static final String       PRODUCTION_ENVIRONMENT_URL = "ekasa.financnasprava.sk/mdu/soap/services/v2";

	/**
	 * All time values here are in milliseconds.
	 */
	private static int               chduCommunicationTimeout             = 5000;
	/**
	 * 12 * 1024 = 12288 bytes.
	 */
	private static int               chduPacketSize                       = 1024 * 12;
	private static boolean           chduKeepaliveEnabled                 = true;
	private static boolean           chduCommunicationAutoConnectionEnabled = true;
	private static int               cchduAutoConnectionRepeatTime        = 3000;
	private static boolean           rs232WaitForData                     = false;
	private static int               chduAutoReconnectionCount            = 10;

	private static int               sendTimeout                          = 1000 * 2;             // 2s
	private static int               resendTimeout                        = 1000 * 3;             // 3s
	private static long              indexSynchronizationCount            = 100L;
	private static String            sfsUrl                               = PRODUCTION_ENVIRONMENT_URL;
	private static String            sfsPort                              = "443";

	private static String            proxyHost                            = null;
	/**
	 * Zero together with a null host means no proxy is configured.
	 */
	private static int               proxyPort                            = 0;
	private static ErrorListenerInterface errorListener                   = null;
	/**
	 * Stays null until set; callers must handle null.
	 */
	private static Map<String, String> ignoredChars                        = null;

	/**
	 * Keyed by device id. getHeaderTemplate returns null for an unknown id.
	 */
	private static Map<Long, String>   headerTemplates                      = new HashMap<Long, String>();

	/**
	 * Public and mutable; callers may change this list directly.
	 */
	public static List<Integer>      comPortSpeeds                        = new ArrayList<Integer>();
	static {
		// default COM port speeds
		comPortSpeeds.add(115200);
		comPortSpeeds.add(230400);
		comPortSpeeds.add(460800);
	}

	public static int getSendTimeout() {
		return sendTimeout;
	}

	public static void setSendTimeout(int sendTimeout) {
		Configuration.sendTimeout = sendTimeout;
	}

	public static int getResendTimeout() {
		return resendTimeout;
	}

	public static void setResendTimeout(int resendTimeout) {
		Configuration.resendTimeout = resendTimeout;
	}

	/**
	 * Set the timeout interval for check of communication (sending and
	 * receiving data). Default is 5000 ms (5s)
	 */
	public static void setChduCommunicationTimeout(int chduCommunicationTimeout) {
		Configuration.chduCommunicationTimeout = chduCommunicationTimeout;
	}

	/**
	 * Set the enabled automatic reconnection to CHDU
	 */
	public static void setChduAutoconnectionEnabled(boolean chduCommunicationAutoConnectionEnabled) {
		Configuration.chduCommunicationAutoConnectionEnabled = chduCommunicationAutoConnectionEnabled;
	}

	/**
	 * Set the count of automatich recconection to CHDU (default value is 10)
	 */
	public static void setChduAutoConnectionCount(int chduAutoReconnectionCount) {
		Configuration.chduAutoReconnectionCount = chduAutoReconnectionCount;
	}

	/**
	 * Set the time interval for repeat of the check and possible reconnection
	 * of CHDU. Default value is 3000ms (3s)
	 */
	public static void setCchduAutoConnectionRepeatTime(
			int cchduAutoConnectionRepeatTime) {
		Configuration.cchduAutoConnectionRepeatTime = cchduAutoConnectionRepeatTime;
	}

	/**
	 * Get current value of chdu keepalive status
	 */
	public static boolean isChduKeepaliveEnabled() {
		return chduKeepaliveEnabled;
	}

	/**
	 * Set CHDU keepalive status (default = on)
	 */
	public static void setChduKeepaliveEnabled(boolean chduKeepaliveEnabled) {
		Configuration.chduKeepaliveEnabled = chduKeepaliveEnabled;
	}

	/**
	 * Get the value of autoreconnection counter
	 */
	public static int getChduAutoReconnectionCount() {
		return chduAutoReconnectionCount;
	}

	/**
	 * Get value of communication timeout (default = 5s)
	 */
	public static int getChduCommunicationTimeout() {
		return chduCommunicationTimeout;
	}

	/**
	 * Get interval of automatic check of CHDU autoconnection status
	 */
	public static int getCchduAutoConnectionRepeatTime() {
		return cchduAutoConnectionRepeatTime;
	}

	/**
	 * Get expected size of packet for communication with CHDU
	 */
	public static int getChduPacketSize() {
		return chduPacketSize;
	}

	/**
	 * Get current CHDU autoconnection status
	 */
	public static boolean isChduCommunicationAutoConnectionEnabled() {
		return chduCommunicationAutoConnectionEnabled;
	}

	/**
	 * Set the communications packet size. Default is 12288.
	 */
	public static void setChduPacketSize(int chduPacketSize) {
		Configuration.chduPacketSize = chduPacketSize;
	}

	/**
	 * Set RS232 port on waiting for data.
	 */
	public static void setRS232WaitForData(boolean rs232WaitForData) {
		Configuration.rs232WaitForData = rs232WaitForData;
	}

	/**
	 * Get the current state of RS232 port
	 */
	public static boolean getRS232WaitForData() {
		return rs232WaitForData;
	}

	/**
	 * Get current url address for communication with SFS.
	 */
	public static String getSfsUrl() {
		return sfsUrl;
	}

	/**
	 * Set SFS communication address, without port. Default is
	 * PRODUCTION_ENVIRONMENT_URL.
	 */
	public static void setSfsUrl(String sfsUrl) {
		Configuration.sfsUrl = sfsUrl;
	}

	/**
	 * Get the current SFS port
	 */
	public static String getSfsPort() {
		return sfsPort;
	}

	/**
	 * Set SFS connection port. Default is 443.
	 */
	public static void setSfsPort(String sfsPort) {
		Configuration.sfsPort = sfsPort;
	}

	/**
	 * Get the index synchronization count
	 */
	public static long getIndexSynchronizationCount() {
		return indexSynchronizationCount;
	}

	/**
	 * Set the index synchronization count. Default is 100.
	 */
	public static void setIndexSynchronizationCount(
			long indexSynchronizationCount) {
		Configuration.indexSynchronizationCount = indexSynchronizationCount;
	}

	/**
	 * Set proxy address for connection to SFS, default is null.
	 */
	public static void setProxyHost(String proxyHost) {
		Configuration.proxyHost = proxyHost;
	}

	/**
	 * Get current proxy address for connection to SFS
	 */
	public static String getProxyHost() {
		return proxyHost;
	}

	/**
	 * Set proxy port for connection to SFS, default is 0.
	 */
	public static void setProxyPort(int proxyPort) {
		Configuration.proxyPort = proxyPort;
	}

	/**
	 * Get current proxy port for connection to SFS
	 */
	public static int getProxyPort() {
		return proxyPort;
	}

	/**
	 * Set the object for callback for error messages
	 */
	public static void setErrorListener(ErrorListenerInterface errorListener) {
		Configuration.errorListener = errorListener;
	}

	/**
	 * Get implemented instance of error listener handler
	 */
	public static ErrorListenerInterface getErrorListener() {
		return errorListener;
	}

	/**
	 * Set map of ignored char sequences (key) and their replacements (value)
	 */
	public static void setIgnoredChars(Map<String, String> ignoredChars) {
		Configuration.ignoredChars = ignoredChars;
	}

	/**
	 * Get map with ignored sequences of chars
	 */
	public static Map<String, String> getIgnoredChars() {
		return ignoredChars;
	}

	/**
	 * Set header templates for PPEKK device
	 */
	public static void setHeaderTemplate(long devId, String headerTemplate) {
		// A second call with the same device id replaces the earlier template.
		Configuration.headerTemplates.put(devId, headerTemplate);
	}

	/**
	 * Get header templates for PPEKK device
	 */
	public static String getHeaderTemplate(long devId) {
		return Configuration.headerTemplates.get(devId);
	}
	
	/**
	 * Init platform context 
	 */
	public static void initContext(Object... context) {
		Platform.Init(context);
	}

	public static String[] getAvailableConnectionPorts(String value) {
		return Platform.getAvailableConnectionPorts(value);
	}
}
