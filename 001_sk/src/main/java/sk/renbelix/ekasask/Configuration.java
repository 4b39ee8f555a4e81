package sk.renbelix.ekasask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sk.renbelix.platform.Platform;

/**
 * Process-wide settings held in static fields. Setters take effect for every later reader and are
 * not synchronized.
 */
public class Configuration {

	
	/**
	 * Host and path only, with no scheme. The port is kept separately in sfsPort.
	 */
	public static final String DEVELOPER_ENVIRONMENT_URL = "iekasa.financnasprava.sk/mdu/soap/services/v2";
	public static final String PRODUCTION_ENVIRONMENT_URL = "ekasa.financnasprava.sk/mdu/soap/services/v2";
	/**
	 * CHDU serial comunication timeout in miliseconds
	 */
	private static int chduCommunicationTimeout = 5000;


	/**
	 * CHDU packet size
	 */
	private static int chduPacketSize=12288;


	/**
	 * Auto keep alive message enabled
	 */
	private static boolean chduKeepaliveEnabled = true;

	private static boolean chduCommunicationAutoConnectionEnabled = true;

	private static int chduAutoConnectionRepeatTime = 3000;
	/** Start of the VAT rates valid from 2025 (1.1.2025 local time unless set). */
	private static long startDateVat2025 = new java.util.GregorianCalendar(2025, java.util.Calendar.JANUARY, 1).getTimeInMillis();

	/**
	 * Wait for all data in RS232 buffer
	 */
	private static boolean rs232WaitForData = false;

	private static boolean fastDriverSwitch = false;

	/** Open and close driver only when sending or receiving  */
	private static boolean rs232OpenCloseMode = false;

	/**
	 * Delay Time
	 */
	private static int rs232OpenCloseModeDelayMiliSeconds = 7000;

	private static boolean chduPassiveKeepAliveMode = false;

	private static int chduPassiveKeepAliveTime = 3000;
	
	private static int chduAutoReconnectionCount = 10;

	private static int sendTimeout = 2000;
	
	private static int resendTimeout = 3000;

	/**
	 * Number of indices to synchronize
	 */
	private static long indexSynchronizationCount = 100;

	/**
	 * URL and port
	 */
	private static String sfsUrl = PRODUCTION_ENVIRONMENT_URL;
	/**
	 * The port is stored as a string.
	 */
	private static String sfsPort = "443";

	/**
	 * Proxy host and port
	 */
	private static String proxyHost = null;
	private static int proxyPort = 0;

	/**
	 * Callback for errors
	 */
	private static ErrorListenerInterface errorListener = null;

	/**
	 * Ignored fiscal memory chars
	 */
	private static Map<String,String> ignoredChars = null;


	/**
	 * CHDU header for paragon
	 */
	private static Map<Long,String> headerTemplates = new HashMap<>();

	/**
	 * Com port speed list
	 */
	public static List<Integer> comPortSpeeds = new ArrayList<>();

	/**
	 * Defaults are used until a setter overrides them.
	 */
	private static boolean continuousParagonPrint=false;
	private static boolean showZeroRoundingAmount=true;

	/**
	 * Exposed through getters only, with no setters.
	 */
	private static int chduApproxExpirationPeriod=3650;
	private static int chduApproxExpirationPeriodVariance=180;

	/**
	 * A public mutable set that callers may change. Its contents are filled in the static block
	 * below.
	 */
	public static Set<Integer> orpErrors;

	public static Set<Integer> orpHttpErrors;


	private static boolean printLocation=true;

	private static String defaultTimeZone="Europe/Prague";

	static {
		// Static initializers and field initializers run in textual order. comPortSpeeds is
		// created above, so it is ready to receive the adds at the end of this block.
		orpErrors = new HashSet<>();
		orpErrors.add(-2);
		orpErrors.add(-8);
		orpErrors.add(-10);
		orpErrors.add(-12);
		orpErrors.add(-13);
		orpErrors.add(-100);
		orpErrors.add(-101);
		orpErrors.add(-102);
		orpErrors.add(-103);
		orpErrors.add(-104);
		orpErrors.add(-105);
		orpErrors.add(-106);
		orpErrors.add(-107);
		orpErrors.add(-108);
		orpErrors.add(-109);
		orpErrors.add(-110);
		orpErrors.add(-111);
		orpErrors.add(-112);
		orpErrors.add(-113);
		orpErrors.add(-114);
		orpErrors.add(-115);
		orpErrors.add(-116);
		orpErrors.add(-117);
		orpErrors.add(-118);
		orpErrors.add(-119);
		orpErrors.add(-120);
		orpErrors.add(-121);
		orpErrors.add(-122);
		orpErrors.add(-123);
		orpErrors.add(-124);
		orpErrors.add(-125);
		orpErrors.add(-126);
		orpErrors.add(-127);
		orpErrors.add(-128);
		orpErrors.add(-129);
		orpErrors.add(-130);
		orpErrors.add(-131);
		orpErrors.add(-132);
		// HTTP status codes kept apart from the negative error codes above.
		orpHttpErrors=new HashSet<>();
		orpHttpErrors.add(400);//Bad request
		orpHttpErrors.add(405);//Method not allowed
		orpHttpErrors.add(499);//Client closed request

		// The order of additions is the list order that callers see.
		comPortSpeeds.add(115200);
		comPortSpeeds.add(230400);
		comPortSpeeds.add(460800);

	}
	/**
	 * SEND/RESEND Timeout
	 */
	public static int getSendTimeout(){return sendTimeout;}
	/**
	 * Values are in milliseconds, matching the defaults of 2000 and 3000.
	 */
	public static void setSendTimeout(int val){sendTimeout=val;}

	public static int getResendTimeout(){return resendTimeout;}
	public static void setResendTimeout(int val){resendTimeout=val;}
	/**
	 * Communication port timeout
	 *
	 * @param	val
	 * 				Timeout in miliseconds
	 */
	public static void setChduCommunicationTimeout(int val) {
		// No range check is made, so zero or negative values are stored as given.
		Configuration.chduCommunicationTimeout=val;
	}

	public static void setChduAutoconnectionEnabled(boolean val) {
		Configuration.chduCommunicationAutoConnectionEnabled=val;
	}

	public static void setChduAutoConnectionCount(int val){
		chduAutoReconnectionCount=val;
	}

	/**
	 * The getter name keeps the doubled "c"; both refer to
	 * chduAutoConnectionRepeatTime.
	 */
	public static void setChduAutoConnectionRepeatTime(int val){
		chduAutoConnectionRepeatTime=val;
	}

	/**
	 * Keep alive enabled
	 *
	 * @return
	 * 				Keep alive enabled/disabled
	 */
	public static boolean isChduKeepaliveEnabled() {
		return chduKeepaliveEnabled;
	}

	/**
	 * Keep alive enabled
	 *
	 * @param val
	 * 				Keep alive enabled/disabled
	 */
	public static void setChduKeepaliveEnabled(boolean val) {
		Configuration.chduKeepaliveEnabled = val;
	}

	/** Open and close driver on each send receive */
	public static void setRS232OpenCloseMode(boolean val) {
		Configuration.rs232OpenCloseMode = val;
	}

	/** OpenClose mode */
	public static boolean getRS232OpenCloseMode() {
		return rs232OpenCloseMode;
	}

	public static void setChduPassiveKeepAliveMode(boolean val) {
		Configuration.chduPassiveKeepAliveMode = val;
	}

	public static boolean getChduPassiveKeepAliveMode() {
		return chduPassiveKeepAliveMode;
	}

	public static void setChduPassiveKeepAliveTime(int val){
		Configuration.chduPassiveKeepAliveTime=val;
	}

	public static int getChduPassiveKeepAliveTime() {
		return chduPassiveKeepAliveTime;
	}

	/** Open and close driver timeout */
	public static void setRS232OpenCloseModeDelayMiliSeconds(int val) {
		Configuration.rs232OpenCloseModeDelayMiliSeconds = val;
	}

	public static int getRS232OpenCloseModeDelayMiliSeconds() {
		return rs232OpenCloseModeDelayMiliSeconds;
	}

	public static int getChduAutoReconnectionCount(){return chduAutoReconnectionCount;}

	/**
	 * Communication timeout
	 *
	 * @return
	 * 				Timeout in miliseconds
	 */
	public static int getChduCommunicationTimeout() {
		return chduCommunicationTimeout;
	}

	/**
	 * Auto connection repeat time
	 *
	 * @return
	 * 				Repeat time in miliseconds
	 */
	public static int getCchduAutoConnectionRepeatTime() {
		return chduAutoConnectionRepeatTime;
	}

	/**
	 * Get Packet size
	 *
	 * @return CHDU packet size
	 */
	public static int getChduPacketSize(){
		return chduPacketSize;
	}


	/**
	 * Auto connection enabled
	 *
	 * @return 	Auto connection enabled/disabled
	 */
	public static boolean isChduCommunicationAutoConnectionEnabled() {
		return chduCommunicationAutoConnectionEnabled;
	}


	/**
	 * Set Packet size
	 */
	public static void setChduPacketSize(int value){
		// Stored without validation. The default is 12288.
		chduPacketSize=value;
	}

	/** Wait for data in RS232 port */
	public static void setRS232WaitForData(boolean val) {
		rs232WaitForData = val;
	}

	public static boolean getRS232WaitForData() { return rs232WaitForData; }

	/**
	 * Get SFS URL
	 *
	 * @return	SFS URL
	 */
	public static String getSfsUrl() {
		return sfsUrl;
	}

	/**
	 * Set SFS server url
	 *
	 * @param url
	 * 				URL
	 */
	public static void setSfsUrl(String url) {
		sfsUrl = url;
	}

	/**
	 * Get SFS port
	 *
	 * @return	SFS port
	 */
	public static String getSfsPort() {
		return sfsPort;
	}

	/**
	 * Set SFS port
	 *
	 * @param port
	 * 				Port
	 */
	public static void setSfsPort(String port) {
		sfsPort = port;
	}

	/**
	 * Get number of index count for synchronization
	 *
	 * @return 	Synchronization count
	 */
	public static long getIndexSynchronizationCount() {
		return Configuration.indexSynchronizationCount;
	}


	/**
	 * Set number of index count for synchronization
	 */
	public static void setIndexSynchronizationCount(long count) {
		// Stored as given, with a default of 100.
		Configuration.indexSynchronizationCount = count;
	}


	/**
	 * Set proxy host
	 *
	 * @param host
	 * 				Proxy host
	 */
	public static void setProxyHost(String host) {
		Configuration.proxyHost = host;
	}

	/**
	 * Get proxy host
	 *
	 * @return 	Proxy host
	 */
	public static String getProxyHost() {
		return Configuration.proxyHost;
	}


	/**
	 * Set proxy port
	 *
	 * @param port
	 * 				Proxy port
	 */
	public static void setProxyPort(int port) {
		Configuration.proxyPort = port;
	}

	/**
	 * Get proxy port
	 *
	 * @return 	Proxy port
	 */
	public static int getProxyPort() {
		return Configuration.proxyPort;
	}

	/**
	 * Set standard error listener
	 *
	 * @param errorListenerInterface
	 * 				ErrorListenerInterface implementation
	 */
	public static void setErrorListener(ErrorListenerInterface errorListenerInterface) {
		Configuration.errorListener = errorListenerInterface;
	}


	/**
	 * Get error listener
	 *
	 * @return 	ErrorListenerInterface implementation
	 */
	public static ErrorListenerInterface getErrorListener() {
		return Configuration.errorListener;
	}

	/**
	 * Ignored memory chars (each two chars, printed and stored) in fiscal memory protocol
	 *
	 * @param ignoredChars
	 * 				Ignored chars map
	 */
	public static void setIgnoredChars(Map<String,String> ignoredChars) {
		// The map is stored by reference and may be null, which is also the default.
		Configuration.ignoredChars = ignoredChars;
	}

	/**
	 * Get map of ignored chars
	 *
	 * @return 	Map of ignored chars
	 */
	public static Map<String, String> getIgnoredChars() {
		return Configuration.ignoredChars;
	}

	/**
	 * Set template for paragon header
	 *
	 * @param sn
	 * 			Serial number of device
	 *
	 * @param template
	 * 			Template for paragon header
	 */
	public static void setHeaderTemplate(long sn,String template){
		// One template per device serial number. A later call for the same number replaces the
		// earlier template.
		headerTemplates.put(sn,template);
	}

	/**
	 * Get template for paragon header
	 *
	 * @param sn
	 * 			Serial number of device
	 *
	 * @return  Template for paragon header
	 */
	public static String getHeaderTemplate(long sn){
		// Returns null when no template was set for that serial number.
		return headerTemplates.get(sn);
	}

	/**
	 * Init application context
	 */
	public static void initContext(Object... context){
		// Passes the arguments straight to Platform.Init.
		Platform.Init(context);
	}


	/**
	 * Get available com/usb ports
	 */
	public static String[] getAvailableConnectionPorts(String exactPortReq) {
		return Platform.getAvailableConnectionPorts(exactPortReq);
	}


	/**
	 * Is print location allowed
	 */
	public static boolean isPrintLocation() {
		return printLocation;
	}

	/**
	 * Set print location
	 *
	 * @param printLocation
	 * 				Print location/not
	 */
	public static void setPrintLocation(boolean printLocation) {
		Configuration.printLocation = printLocation;
	}

	/**
	 * Set default time zone, by default "Europe/Prague"
	 * @param timezone
	 * 			Timezone
	 */
	public static void setDefaultTimeZone(String timezone) {
		// The value is stored without validation. The default is "Europe/Prague".
		Configuration.defaultTimeZone = timezone;
	}

	/**
	 * Get default time zone, by default "Europe/Prague"
	 * @return
	 * 		Timezone
	 */
	public static String getDefaultTimeZone() {
		return Configuration.defaultTimeZone;
	}

	public static boolean isFastDriverSwitch() { return fastDriverSwitch; }

	public static void setFastDriverSwitch(boolean fastDriverSwitch) { Configuration.fastDriverSwitch = fastDriverSwitch; }

	public static boolean isContinuousParagonPrint() {
		return continuousParagonPrint;
	}

	public static void setContinuousParagonPrint(boolean countinuousParagonPrint) {
		Configuration.continuousParagonPrint = countinuousParagonPrint;
	}

	public static void setShowZeroRoundingAmount(boolean showZeroRoundingAmount) {
		Configuration.showZeroRoundingAmount = showZeroRoundingAmount;
	}

	public static boolean getShowZeroRoundingAmount() {
		return showZeroRoundingAmount;
	}

	public static int getChduApproxExpirationPeriod() { return chduApproxExpirationPeriod;}

	public static int getChduApproxExpirationPeriodVariance() { return chduApproxExpirationPeriodVariance;}
	public static void setStartDateVat2025(long time) {
		startDateVat2025 = time;
	}

	public static long getStartDateVat2025() {
		return startDateVat2025;
	}
}
