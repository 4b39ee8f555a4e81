package sk.renbelix.eKasaSK.lib;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sk.renbelix.eKasaSK.lib.communication.CommunicationDriver;
import sk.renbelix.eKasaSK.lib.holder.FMSignalEvent;
import sk.renbelix.eKasaSK.lib.holder.FMStateEvent;
import sk.renbelix.eKasaSK.lib.languages.Cp852Charset;
import sk.renbelix.eKasaSK.lib.logger.Logger;
import sk.renbelix.eKasaSK.lib.utility.BMPLoader;

/**
 * LowLevelFMInterface is a class, which represent an binding of public
 * available calling of external communication program
 *
 */
public class LowLevelFMInterface {

	protected static final BigDecimal HUNDRED = new BigDecimal(100);
	protected static final BigDecimal THOUSAND = new BigDecimal(1000);
	protected static final BigDecimal TEN_THOUSAND = new BigDecimal(10000);
	protected static final BigDecimal MILLION = new BigDecimal(1000000);
		
	/**
	 * A shared empty array. Zero length means no data bytes.
	 */
	private static final byte[] NULL_BYTE = new byte[0];

	protected static Logger logger;
	
	/**
	 * Serial driver
	 */
	protected CommunicationDriver serial;
	
	/**
	 * Output packet structure
	 */
	protected ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
	/**
	 * Graphic headers for printing
	 */
	protected Map<Integer, byte[]> graphicHeadersMMC = new HashMap<Integer, byte[]>();
	protected Map<Integer, byte[]> graphicHeadersMMC1 = new HashMap<Integer, byte[]>();
	protected Map<Integer, byte[]> graphicHeadersNV = new HashMap<Integer, byte[]>();
	protected Map<Integer, byte[]> graphicHeadersNVNew = new HashMap<Integer, byte[]>();
	protected Map<Integer, byte[]> graphicHeadersPOSNET = new HashMap<Integer, byte[]>();
	
	/**
	 * Charset for receive data
	 */
	protected java.nio.charset.Charset charset = null;
	
	/**
	 * Listeners
	 */
	protected List<LowLevelCommunicationListener> lowLevelCommunicationListeners = new ArrayList<LowLevelCommunicationListener>();
	protected List<FMStateListener> fmStateListeners = new ArrayList<FMStateListener>();
	
	/**
	 * FM signal status, FM state number
	 */
	private boolean fmSignal = false;
	private int fmState = 0;
	
	/**
	 * Number of times blockGet16 may reopen the port after a failure. 0 means no reopen.
	 */
	private short maxReinitPortCounter = 0;
	
	
	/**
	 * Version and revision number of API
	 */
	private int versionNumber = 104;
	private int revisionNumber = 1;
	
	/**
	 * Pad commodity name to 40 characters (for two-line items)
	 */
	private boolean autoTwoLineItem = false;
	
	/**
	 * If true then no data is sent to fiscal machine
	 */
	protected boolean testingMode = false;
	
	/**
	 * Default constructor
	 */
	public LowLevelFMInterface() {		
		// The logger is static, so each new instance replaces it for all instances.
		logger = Logger.createLogger(this.getClass().getName());		
		
		// CP852 charset		
		try {
			// The JVM's CP852 is used when it is available; otherwise the bundled Cp852Charset
			// takes its place, so a charset is always set.
			charset = java.nio.charset.Charset.forName("CP852");
		} 
		catch (Exception e) {
			charset = new Cp852Charset();
		}		
	}
	
	/**
	 * Create instance of class
	 * @param testingMode If testingMode true then the low-level interface operates in a special figure,
	 * for the functionality of library cannot be verified without connection to the device
	 */
	public LowLevelFMInterface(boolean testingMode) 
	{
		this();	
		
		this.testingMode = testingMode;
	}
	
	/**
	 * Create instance of class and initialize serial communication driver
	 * @param serial Serial communication driver
	 */
	public LowLevelFMInterface(CommunicationDriver serial) {
		this(serial, false);
	}
	
	/**
	 * Create instance of class and initialize serial communication driver
	 * @param serial Serial communication driver
	 * @param testingMode If testingMode true then the low-level interface operates in a special figure,
	 * for the functionality of library cannot be verified without connection to the device
	 */
	public LowLevelFMInterface(CommunicationDriver serial, boolean testingMode) {	
		this();
		
		this.serial = serial;
		this.testingMode = testingMode;
	}
	
	/**
	 * Set counter for reinit port in case of error
	 * @param counter Max counter to reinit port
	 */
	public void setReinitPortCounter(short counter) {
		maxReinitPortCounter = counter;
	}
		
	/**
	 * Add listener on communication
	 * @param listener Communication listener
	 */
	public void addCommunicationListener(LowLevelCommunicationListener listener) {
		lowLevelCommunicationListeners.add(listener);
	}
	
	/**
	 * Remove listener on communication
	 * @param listener Communication listener
	 */
	public void removeCommunicationListener(LowLevelCommunicationListener listener) {
		lowLevelCommunicationListeners.remove(listener);
	}
	
	/**
	 * Set padding of commodity name to 40 characters (for two-line items)
	 * @param autoTwoLineItem 
 	 */
	public void setAutoTwoLineItem(boolean autoTwoLineItem) {
		this.autoTwoLineItem = autoTwoLineItem;
	}
	
	/**
	 * Get padding of commodity name to 40 characters (for two-line items)
	 * @return True/False 
 	 */
	public boolean isAutoTwoLineItem() {
		return autoTwoLineItem;
	}
	
	/**
	 * Get version number of API
	 * @return Version number
	 */
	public int getVersion() {
		return versionNumber;
	}
	
	/**
	 * Get version number of API
	 * @return Version number
	 */
	public int getVersionNumber() {
		return versionNumber;
	}
	
	/**
	 * Get revision number of API
	 * @return Revision number
	 */
	public int getRevisionNumber() {
		return revisionNumber;
	}
	
	// Port initializing
	
	/**
	 * Open communication port
	 * @throws Pegas06FMException If error occured when open communication port
	 */
	public void openPort() throws Pegas06FMException {
		serial.openPort();
		// init runs only after a successful open. reinitPort skips it.
		init();
	}
	
	/**
	 * Close communication port
	 * @throws Pegas06FMException
	 */
	public void closePort() throws Pegas06FMException {
		serial.closePort();
	}
	
	/**
	 * Reinitialize communication port
	 * @throws Pegas06FMException If error occured when open communication port
	 */
	public void reinitPort() throws Pegas06FMException {		
		logger.debug("*** Reinitializing port started ***");
			
		closePort();			
		// The port is closed and reopened with no init call. A failure in closePort stops the
		// reopen.
		serial.openPort();
		
		logger.debug("*** Reinitializing port finished ***");
	}
	
	/**
	 * Initialize communication driver behaviour
	 * @throws Pegas06FMException
	 */
	public void init() throws Pegas06FMException {
		// Tells the driver to use the current device protocol behaviour.
		serial.setOldFMBehaviour(false);
	}	
	
	/**
	 * Test if communication port is initialized
	 * @return True if communication port is initialized otherwise False
	 */
	public boolean isPortInitialized() {
		return serial.isInitialized();
	}

	/**
	 * Get serial communication driver instance
	 * @return Serial communication driver instance
	 * @see #getCommunicationDriver
	 */
	public CommunicationDriver getSerialDriver() {
		return getCommunicationDriver();
	}
	
	/**
	 * Get communication driver instance
	 * @return Communication driver instance
	 */
	public CommunicationDriver getCommunicationDriver() {
		return serial;
	}
	
	/**
	 * Set communication driver instance
	 * @param driver Communication driver instance
	 */
	public void setCommunicationDriver(CommunicationDriver driver) {
		serial = driver;
	}
		
	// Commands
	
	/**
	 * Validate archive database
	 * @param deviceNumber Device number
	 * @param archiveDbName Archive database name
	 * @throws Pegas06FMException
	 */
	public void validateArchiveDb(int deviceNumber, String archiveDbName) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x80, archiveDbName);
	}
	
	/**
	 * Set super footer
	 * @param deviceNumber Device number
	 * @param text Text
	 * @throws Pegas06FMException
	 */
	public void setSuperFooter(int deviceNumber, String text) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xCE, text);
	}
	
	/**
	 * Clear error states of FM
	 * @param deviceNumber Device number
	 * @throws Pegas06FMException
	 */
	public void clearErrorStates(int deviceNumber) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xE2);
	}
	
	/**
	 * Get checksum of logo in all print format (program 2Fh)
	 * MUST have a set ActivePrinter
	 * @param deviceNumber Device number
	 * @param slotNumber Number of logo slot
	 * @return Logo checksum
	 * @throws Pegas06FMException
	 */
	public String checkLogoCRCPosnet(int deviceNumber, int slotNumber) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0x2F, dataListener, "" + slotNumber);
		return dataListener.getData();
	}
	
	/**
	 * Get last transaction packets
	 * @param deviceNumber Device number
	 * @param packetCount 
	 * @throws Pegas06FMException
	 */
	public void getLastTransactionPackets(int deviceNumber, Integer packetCount) throws Pegas06FMException {
		// When packetCount is null the command carries no parameter field at all.
		if (packetCount == null) {
			executionCommand(deviceNumber, 0x8D);
		}
		else {
			executionCommand(deviceNumber, 0x8D, packetCount.toString());
		}
	}
	
	/**
	 * Synchronization to PPEKK
	 * @param deviceNumber Device number
	 * @throws Pegas06FMException
	 */
	public void synchronizationToPPEKK(int deviceNumber) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x8E);
	}
	
	/**
	 * Set V48 licence
	 * @param deviceNumber Device number
	 * @param licenceCode Licence code
	 * @throws Pegas06FMException
	 */
	public void setLicence(int deviceNumber, String licenceCode) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x8F, licenceCode);
	}
		
	/**
	 * Begin of paragon
	 * @param deviceNumber
	 * @param rowNumber
	 * @param saleType
	 * @param communicationType
	 * @param paragonType
	 * @param recapitulationType
	 * @param graphicHeader
	 * @param correctionTransactionID Identifier number of correction transaction (minimum value is 1, maximal is 9242047)
	 * @throws Pegas06FMException 
	 */
	public void paragonBegin(int deviceNumber, int rowNumber, int saleType,
			int communicationType, int paragonType, int recapitulationType, int graphicHeader, int correctionTransactionID) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x20, "" + rowNumber, "" + saleType,
				"" + communicationType, "" + paragonType, "" + recapitulationType, "" + graphicHeader, "" + correctionTransactionID);
	}
	
	/**
	 * Cut paper
	 * @param deviceNumber
	 * @param cutType
	 * @throws Pegas06FMException 
	 */
	public void cut(int deviceNumber, int cutType) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x23, "" + cutType);
	}
	
	/**
	 * Begin of paragon
	 * @param deviceNumber
	 * @param rowNumber
	 * @param saleType
	 * @param communicationType
	 * @param paragonType
	 * @param recapitulationType
	 * @param graphicHeader
	 * @throws Pegas06FMException 
	 */
	public void paragonBegin(int deviceNumber, int rowNumber, int saleType,
			int communicationType, int paragonType, int recapitulationType, int graphicHeader) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x20, "" + rowNumber, "" + saleType,
				"" + communicationType, "" + paragonType, "" + recapitulationType, "" + graphicHeader, null);
	}
	
	/**
	 * End of paragon
	 * @param deviceNumber
	 * @param rowNumber
	 * @param graphicHeader
	 * @throws Pegas06FMException 
	 */
	public void paragonEnd(int deviceNumber, int rowNumber, int graphicHeader) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x22, "" + rowNumber, "" + graphicHeader);
	}
	
	/**
	 * Begin of selling section in day
	 * @param deviceNumber
	 * @param saleMode 1 = internal, 2 = external
	 * @throws Pegas06FMException 
	 */
	public void sellingDayBegin(int deviceNumber, int saleMode) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x29, "" + saleMode);
	}
	
	/**
	 * Sold item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice
	 * @param vat
	 * @param amount 
	 * @param unitPrice
	 * @param unit
	 * @throws Pegas06FMException 
	 */
	public void itemSale(int deviceNumber, int rowNumber, String commodityName,
			double totalPrice, char vat, double amount, double unitPrice,
			String unit) throws Pegas06FMException {
		// The double becomes a BigDecimal through its shortest decimal string, so 1.1 stays 1.1
		// and not its binary expansion. The total is always rounded half-up to 2 places. Example:
		// 12.345 becomes 12.35.
		BigDecimal dTotalPrice = new BigDecimal("" + totalPrice);
		dTotalPrice = dTotalPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		BigDecimal dAmount = new BigDecimal("" + amount);
		// Quantity is raised to at least 3 decimals, and finer input is kept as given. Example:
		// 2.0 becomes 2.000, while 0.1234 is sent as 0.1234.
		if (dAmount.scale() < 3) {
			dAmount = dAmount.setScale(3, BigDecimal.ROUND_HALF_UP);
		}
		
		BigDecimal dUnitPrice = new BigDecimal("" + unitPrice);
		// Unit price is raised to at least 2 decimals but is never rounded down. Example: 3.5
		// becomes 3.50, while 0.125 is sent as 0.125.
		if (dUnitPrice.scale() < 2) {
			dUnitPrice = dUnitPrice.setScale(2, BigDecimal.ROUND_HALF_UP);	
		}		
		
		itemSale(deviceNumber, rowNumber, commodityName, dTotalPrice.toString(), vat, dAmount.toString(), dUnitPrice.toString(), unit);
	}
	
	/**
	 * Sold item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice
	 * @param vat
	 * @param amount 
	 * @param unitPrice
	 * @param unit
	 * @throws Pegas06FMException 
	 */
	public void itemSale_str(int deviceNumber, int rowNumber, String commodityName,
			String totalPrice, char vat, String amount, String unitPrice, String unit) throws Pegas06FMException
	{
		itemSale(deviceNumber, rowNumber, commodityName, totalPrice, vat, amount, unitPrice, unit);
	}
	
	/**
	 * Sold item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice 
	 * @param vat
	 * @param amount 
	 * @param unitPrice
	 * @param unit
	 * @throws Pegas06FMException 
	 */
	public void itemSale(int deviceNumber, int rowNumber, String commodityName, String totalPrice, char vat, String amount, String unitPrice, String unit) throws Pegas06FMException 
	{
		// With autoTwoLineItem the name is left-justified and space-padded to 40 characters;
		// longer names pass unchanged. The unit is always exactly 3 characters: "kg" becomes "kg "
		// and "litre" becomes "lit".
		executionCommand(deviceNumber, 0x24, "" + rowNumber, autoTwoLineItem ? String.format("%1$-40s", commodityName) : commodityName, totalPrice, "" + vat, amount, unitPrice,
				(unit + "   ").substring(0, 3));
	}
	
	/**
	 * Sold item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice
	 * @param vat
	 * @param amount 
	 * @param unitPrice
	 * @param unit
	 * @throws Pegas06FMException 
	 */
	public void itemSale(int deviceNumber, int rowNumber, String commodityName,
			long totalPrice, char vat, long amount, long unitPrice,
			String unit) throws Pegas06FMException {
		// Long variants take money in hundredths and quantity in thousandths. Example: price 1999
		// becomes 19.99, and amount 1500 becomes 1.500. Division by 100 or 1000 is always exact,
		// so divide never throws here.
		BigDecimal dTotalPrice = new BigDecimal("" + totalPrice);
		dTotalPrice = dTotalPrice.divide(HUNDRED);
		dTotalPrice = dTotalPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		BigDecimal dAmount = new BigDecimal("" + amount);
		dAmount = dAmount.divide(THOUSAND);
		if (dAmount.scale() < 3) {
			dAmount = dAmount.setScale(3, BigDecimal.ROUND_HALF_UP);
		}
		
		BigDecimal dUnitPrice = new BigDecimal("" + unitPrice);
		dUnitPrice = dUnitPrice.divide(HUNDRED);
		// A long divided by 100 already has a scale of 2 or more, so this only changes whole
		// values, such as 0 becoming 0.00.
		if (dUnitPrice.scale() < 2) {
			dUnitPrice = dUnitPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		
		executionCommand(deviceNumber, 0x24, "" + rowNumber, autoTwoLineItem ? String.format("%1$-40s", commodityName) : commodityName, dTotalPrice.toString(), "" + vat, dAmount.toString(), 
				dUnitPrice.toString(), (unit + "   ").substring(0, 3));
	}
	
	/**
	 * Cancel item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice
	 * @param vat
	 * @param amount 
	 * @param unitPrice
	 * @param unit
	 * @param referenceDocumentNumber If storno of document is required -
	 *            otherwise null
	 * @throws Pegas06FMException 
	 */
	public void itemVoid(int deviceNumber, int rowNumber, String commodityName,
			double totalPrice, char vat, double amount, double unitPrice,
			String unit, String referenceDocumentNumber) throws Pegas06FMException {
		BigDecimal dTotalPrice = new BigDecimal("" + totalPrice);
		dTotalPrice = dTotalPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		BigDecimal dAmount = new BigDecimal("" + amount);
		if (dAmount.scale() < 3) {
			dAmount = dAmount.setScale(3, BigDecimal.ROUND_HALF_UP);
		}
		
		BigDecimal dUnitPrice = new BigDecimal("" + unitPrice);
		if (dUnitPrice.scale() < 2) {
			dUnitPrice = dUnitPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		
		itemVoid(deviceNumber, rowNumber, commodityName, dTotalPrice.toString(), vat, dAmount.toString(), dUnitPrice.toString(), unit, referenceDocumentNumber);
	}
	
	/**
	 * Cancel item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice 
	 * @param vat
	 * @param amount 
	 * @param unitPrice 
	 * @param unit 
	 * @param referenceDocumentNumber If storno of document is required -
	 *            otherwise null
	 * @throws Pegas06FMException 
	 */
	public void itemVoid_str(int deviceNumber, int rowNumber, String commodityName,
			String totalPrice, char vat, String amount, String unitPrice, String unit, String referenceDocumentNumber) throws Pegas06FMException  
	{
		itemVoid(deviceNumber, rowNumber, commodityName, totalPrice, vat, amount, unitPrice, unit, referenceDocumentNumber);
	}
		
	/**
	 * Cancel item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice 
	 * @param vat
	 * @param amount 
	 * @param unitPrice 
	 * @param unit 
	 * @param referenceDocumentNumber If storno of document is required -
	 *            otherwise null
	 * @throws Pegas06FMException 
	 */
	public void itemVoid(int deviceNumber, int rowNumber, String commodityName,
			String totalPrice, char vat, String amount, String unitPrice, String unit, String referenceDocumentNumber) throws Pegas06FMException 
	{
		
		// The reference document number is the last field. When it is null, an empty field is
		// sent.
		executionCommand(deviceNumber, 0x25, "" + rowNumber, autoTwoLineItem ? String.format("%1$-40s", commodityName) : commodityName, totalPrice, ""+vat, amount, unitPrice, (unit + "   ").substring(0, 3), referenceDocumentNumber);
	}
	
	/**
	 * Cancel item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice
	 * @param vat
	 * @param amount 
	 * @param unitPrice
	 * @param unit
	 * @param referenceDocumentNumber If storno of document is required -
	 *            otherwise null
	 * @throws Pegas06FMException 
	 */
	public void itemVoid(int deviceNumber, int rowNumber, String commodityName,
			long totalPrice, char vat, long amount, long unitPrice,
			String unit, String referenceDocumentNumber) throws Pegas06FMException 
	{
		BigDecimal dTotalPrice = new BigDecimal("" + totalPrice);
		dTotalPrice = dTotalPrice.divide(HUNDRED);
		dTotalPrice = dTotalPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		BigDecimal dAmount = new BigDecimal("" + amount);
		dAmount = dAmount.divide(THOUSAND);
		if (dAmount.scale() < 3) {
			dAmount = dAmount.setScale(3, BigDecimal.ROUND_HALF_UP);
		}
		
		BigDecimal dUnitPrice = new BigDecimal("" + unitPrice);
		dUnitPrice = dUnitPrice.divide(HUNDRED);
		if (dUnitPrice.scale() < 2) {
			dUnitPrice = dUnitPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		
		executionCommand(deviceNumber, 0x25, "" + rowNumber, autoTwoLineItem ? String.format("%1$-40s", commodityName) : commodityName, dTotalPrice.toString(), ""+ vat, dAmount.toString(), dUnitPrice.toString(), (unit + "   ").substring(0, 3), referenceDocumentNumber);
	}
	
	/**
	 * Refund item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice
	 * @param vat
	 * @param amount 
	 * @param unitPrice
	 * @param unit
	 * @param referenceDocumentNumber
	 * @throws Pegas06FMException 
	 */
	public void itemReturn(int deviceNumber, int rowNumber, String commodityName,
			double totalPrice, char vat, double amount, double unitPrice,
			String unit, String referenceDocumentNumber) throws Pegas06FMException {
		BigDecimal dTotalPrice = new BigDecimal("" + totalPrice);
		dTotalPrice = dTotalPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		BigDecimal dAmount = new BigDecimal("" + amount);
		if (dAmount.scale() < 3) {
			dAmount = dAmount.setScale(3, BigDecimal.ROUND_HALF_UP);
		}
		
		BigDecimal dUnitPrice = new BigDecimal("" + unitPrice);
		if (dUnitPrice.scale() < 2) {
			dUnitPrice = dUnitPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		
		itemReturn(deviceNumber, rowNumber, commodityName, dTotalPrice.toString(), vat, dAmount.toString(), dUnitPrice.toString(), unit, referenceDocumentNumber);
	}
	
	/**
	 * Refund item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice 
	 * @param vat
	 * @param amount 
	 * @param unitPrice 
	 * @param unit 
	 * @param referenceDocumentNumber
	 * @throws Pegas06FMException 
	 */
	public void itemReturn_str(int deviceNumber, int rowNumber, String commodityName,
			String totalPrice, char vat, String amount, String unitPrice, String unit, String referenceDocumentNumber) throws Pegas06FMException 
	{
		itemReturn(deviceNumber, rowNumber, commodityName, totalPrice, vat, amount, unitPrice, unit, referenceDocumentNumber);
	}
		
	/**
	 * Refund item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice 
	 * @param vat
	 * @param amount 
	 * @param unitPrice 
	 * @param unit 
	 * @param referenceDocumentNumber
	 * @throws Pegas06FMException 
	 */
	public void itemReturn(int deviceNumber, int rowNumber, String commodityName,
			String totalPrice, char vat, String amount, String unitPrice, String unit, String referenceDocumentNumber) throws Pegas06FMException  
	{
		executionCommand(deviceNumber, 0x28, "" + rowNumber, autoTwoLineItem ? String.format("%1$-40s", commodityName) : commodityName, totalPrice, ""+vat, amount, unitPrice, (unit + "   ").substring(0, 3), referenceDocumentNumber);
	}
	
	/**
	 * Refund item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice
	 * @param vat
	 * @param amount 
	 * @param unitPrice
	 * @param unit
	 * @param referenceDocumentNumber
	 * @throws Pegas06FMException 
	 */
	public void itemReturn(int deviceNumber, int rowNumber, String commodityName,
			long totalPrice, char vat, long amount, long unitPrice,
			String unit, String referenceDocumentNumber) throws Pegas06FMException {
		BigDecimal dTotalPrice = new BigDecimal("" + totalPrice);
		dTotalPrice = dTotalPrice.divide(HUNDRED);
		dTotalPrice = dTotalPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		BigDecimal dAmount = new BigDecimal("" + amount);
		dAmount = dAmount.divide(THOUSAND);
		if (dAmount.scale() < 3) {
			dAmount = dAmount.setScale(3, BigDecimal.ROUND_HALF_UP);
		}
		
		BigDecimal dUnitPrice = new BigDecimal("" + unitPrice);
		dUnitPrice = dUnitPrice.divide(HUNDRED);
		if (dUnitPrice.scale() < 2) {
			dUnitPrice = dUnitPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		
		executionCommand(deviceNumber, 0x28, "" + rowNumber, autoTwoLineItem ? String.format("%1$-40s", commodityName) : commodityName, dTotalPrice.toString(), ""+vat, dAmount.toString(), dUnitPrice.toString(), (unit + "   ").substring(0, 3), referenceDocumentNumber);
	}
	
	/**
	 * Negative item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice
	 * @param vat
	 * @param amount 
	 * @param unitPrice
	 * @param unit
	 * @throws Pegas06FMException 
	 */
	public void itemNegative(int deviceNumber, int rowNumber, String commodityName,
			double totalPrice, char vat, double amount, double unitPrice,
			String unit) throws Pegas06FMException {
		BigDecimal dTotalPrice = new BigDecimal("" + totalPrice);
		dTotalPrice = dTotalPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		BigDecimal dAmount = new BigDecimal("" + amount);
		if (dAmount.scale() < 3) {
			dAmount = dAmount.setScale(3, BigDecimal.ROUND_HALF_UP);
		}
		
		BigDecimal dUnitPrice = new BigDecimal("" + unitPrice);
		if (dUnitPrice.scale() < 2) {
			dUnitPrice = dUnitPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		
		itemNegative(deviceNumber, rowNumber, commodityName, dTotalPrice.toString(), vat, dAmount.toString(), dUnitPrice.toString(), unit);
	}
	
	/**
	 * Negative item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice 
	 * @param vat
	 * @param amount 
	 * @param unitPrice 
	 * @param unit 
	 * @throws Pegas06FMException 
	 */
	public void itemNegative_str(int deviceNumber, int rowNumber, String commodityName,
			String totalPrice, char vat, String amount, String unitPrice, String unit) throws Pegas06FMException 
	{
		itemNegative(deviceNumber, rowNumber, commodityName, totalPrice, vat, amount, unitPrice, unit);
	}
		
	/**
	 * Negative item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice 
	 * @param vat
	 * @param amount 
	 * @param unitPrice 
	 * @param unit 
	 * @throws Pegas06FMException 
	 */
	public void itemNegative(int deviceNumber, int rowNumber, String commodityName,
			String totalPrice, char vat, String amount, String unitPrice, String unit) throws Pegas06FMException  
	{
		executionCommand(deviceNumber, 0x2D, "" + rowNumber, autoTwoLineItem ? String.format("%1$-40s", commodityName) : commodityName, totalPrice, ""+vat, amount, unitPrice, (unit + "   ").substring(0, 3));
	}
	
	/**
	 * Negative item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param commodityName
	 * @param totalPrice
	 * @param vat
	 * @param amount 
	 * @param unitPrice
	 * @param unit
	 * @throws Pegas06FMException 
	 */
	public void itemNegative(int deviceNumber, int rowNumber, String commodityName,
			long totalPrice, char vat, long amount, long unitPrice,
			String unit) throws Pegas06FMException {
		BigDecimal dTotalPrice = new BigDecimal("" + totalPrice);
		dTotalPrice = dTotalPrice.divide(HUNDRED);
		dTotalPrice = dTotalPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		BigDecimal dAmount = new BigDecimal("" + amount);
		dAmount = dAmount.divide(THOUSAND);
		if (dAmount.scale() < 3) {
			dAmount = dAmount.setScale(3, BigDecimal.ROUND_HALF_UP);
		}
		
		BigDecimal dUnitPrice = new BigDecimal("" + unitPrice);
		dUnitPrice = dUnitPrice.divide(HUNDRED);
		if (dUnitPrice.scale() < 2) {
			dUnitPrice = dUnitPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		
		executionCommand(deviceNumber, 0x2D, "" + rowNumber, autoTwoLineItem ? String.format("%1$-40s", commodityName) : commodityName, dTotalPrice.toString(), ""+vat, dAmount.toString(), dUnitPrice.toString(), (unit + "   ").substring(0, 3));
	}
	
	/**
	 * Discount for sold item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description max 18 characters
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param vat Space (' ') if not defined VAT
	 * @throws Pegas06FMException 
	 */
	public void itemDiscount(int deviceNumber, int rowNumber, String description, int operationType, double discountValue, char vat) throws Pegas06FMException {
		BigDecimal dDiscountValue = new BigDecimal("" + discountValue);
		dDiscountValue = dDiscountValue.setScale(2, BigDecimal.ROUND_HALF_UP);
		itemDiscount(deviceNumber, rowNumber, description, operationType, dDiscountValue.toString(), vat);
	}
	
	/**
	 * Discount for sold item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description max 18 characters
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param vat Space (' ') if not defined VAT
	 * @throws Pegas06FMException 
	 */
	public void itemDiscount_str(int deviceNumber, int rowNumber, String description, int operationType, String discountValue, char vat) throws Pegas06FMException 
	{
		itemDiscount(deviceNumber, rowNumber, description, operationType, discountValue, vat);
	}
	
	/**
	 * Discount for sold item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description max 18 characters
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param vat Space (' ') if not defined VAT
	 * @throws Pegas06FMException 
	 */
	public void itemDiscount(int deviceNumber, int rowNumber, String description, int operationType, String discountValue, char vat) throws Pegas06FMException 
	{		
		// With no VAT letter (space) the VAT field is left out entirely, and only four parameters
		// follow the command.
		if (vat == ' ') {
			executionCommand(deviceNumber, 0x26, "" + rowNumber, description, "" + operationType, discountValue);
		} 
		else {
			executionCommand(deviceNumber, 0x26, "" + rowNumber, description, "" + operationType, discountValue, "" + vat);
		}
	}
	
	/**
	 * Discount for sold item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description max 18 characters
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param vat Space (' ') if not defined VAT
	 * @throws Pegas06FMException 
	 */
	public void itemDiscount(int deviceNumber, int rowNumber, String description,
			int operationType, long discountValue, char vat) throws Pegas06FMException {
		BigDecimal dDiscountValue = new BigDecimal("" + discountValue);
		dDiscountValue = dDiscountValue.divide(HUNDRED);
		dDiscountValue = dDiscountValue.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		if (vat == ' ') {
			executionCommand(deviceNumber, 0x26, "" + rowNumber, description, "" + operationType, dDiscountValue.toString());
		} 
		else {
			executionCommand(deviceNumber, 0x26, "" + rowNumber, description, "" + operationType, dDiscountValue.toString(), "" + vat);
		}
	}	
	
	/**
	 * Discount for sold item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param vat Space (' ') if not defined VAT
	 * @param discountTotalValue Total value of discount
	 * @throws Pegas06FMException 
	 */
	public void itemDiscount2(int deviceNumber, int rowNumber, String description,
			int operationType, double discountValue, char vat, double discountTotalValue) throws Pegas06FMException 
	{
		BigDecimal dDiscountValue = new BigDecimal("" + discountValue);
		dDiscountValue = dDiscountValue.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		BigDecimal dDiscountTotalValue = new BigDecimal("" + discountTotalValue);
		dDiscountTotalValue = dDiscountTotalValue.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		itemDiscount2(deviceNumber, rowNumber, description, operationType, dDiscountValue.toString(), vat, dDiscountTotalValue.toString());
	}
	
	/**
	 * Discount for sold item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param vat Space (' ') if not defined VAT
	 * @param discountTotalValue
	 * @throws Pegas06FMException 
	 */
	public void itemDiscount2_str(int deviceNumber, int rowNumber, String description,
			int operationType, String discountValue, char vat, String discountTotalValue) throws Pegas06FMException 
	{
		itemDiscount2(deviceNumber, rowNumber, description, operationType, discountValue, vat, discountTotalValue);
	}
		
	/**
	 * Discount for sold item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param vat Space (' ') if not defined VAT
	 * @param discountTotalValue 
	 * @throws Pegas06FMException 
	 */
	public void itemDiscount2(int deviceNumber, int rowNumber, String description,
			int operationType, String discountValue, char vat, String discountTotalValue) throws Pegas06FMException  
	{
		// Unlike itemDiscount, a missing VAT is sent as an empty field so that discountTotalValue
		// stays in the seventh position.
		executionCommand(deviceNumber, 0x34, "" + rowNumber, description, "" + operationType,
				discountValue, vat != ' ' ? "" + vat : null, discountTotalValue);
	}
	
	/**
	 * Discount for sold item
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param vat Space (' ') if not defined VAT
	 * @param discountTotalValue
	 * @throws Pegas06FMException 
	 */
	public void itemDiscount2(int deviceNumber, int rowNumber, String description,
			int operationType, long discountValue, char vat, long discountTotalValue) throws Pegas06FMException 
	{
		BigDecimal dDiscountValue = new BigDecimal("" + discountValue);
		dDiscountValue = dDiscountValue.divide(HUNDRED);
		dDiscountValue = dDiscountValue.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		BigDecimal dDiscountTotalValue = new BigDecimal("" + discountTotalValue);
		dDiscountTotalValue = dDiscountTotalValue.divide(HUNDRED);
		dDiscountTotalValue = dDiscountTotalValue.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		executionCommand(deviceNumber, 0x34, "" + rowNumber, description, "" + operationType,
				dDiscountValue.toString(), vat != ' ' ? "" + vat : null, dDiscountTotalValue.toString());
	}
	
	/**
	 * Subtotal
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @param operationType 0=addition, 1=deduction
	 * @throws Pegas06FMException 
	 */
	public void subTotal(int deviceNumber, int rowNumber, String description,
			int operationType) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x27, "" + rowNumber, description, "" + operationType);
	}
	
	/**
	 * Payment
	 * @param deviceNumber
	 * @param rowNumber
	 * @param paymentNumber
	 * @param total
	 * @param payedAmount
	 * @param exchangeRate (Exchange rate - only in euro period)
	 *            0=main currency or value
	 * @param description Only for non-general payment (empty for general
	 *            payment)
	 * @throws Pegas06FMException 
	 */
	public void payment(int deviceNumber, int rowNumber, int paymentNumber, double total, double payedAmount, double exchangeRate, String description) throws Pegas06FMException {
		BigDecimal decimal = new BigDecimal("" + total);
		decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
		String Total = decimal.toString();
		
		String PayedAmount;
		// A zero paid amount is sent as plain "0", not "0.00"; the same rule applies to the
		// exchange rate.
		if (payedAmount == 0) { 
			PayedAmount = "0";
		} 
		else {
			decimal = new BigDecimal("" + payedAmount);
			decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
			PayedAmount = decimal.toString();
		}
		
		String ExchangeRate;
		if (exchangeRate == 0) { 
			ExchangeRate = "0";
		} 
		else {
			decimal = new BigDecimal("" + exchangeRate);
			// Exchange rates are sent with 4 decimals. Example: 25.12345 becomes 25.1235.
			decimal = decimal.setScale(4, BigDecimal.ROUND_HALF_UP);
			ExchangeRate = decimal.toString();
		}
		
		// An empty description stays empty. Any other description is padded with spaces or cut to
		// exactly 10 characters. Example: "Card" becomes "Card      ".
		executionCommand(deviceNumber, 0x30, "" + rowNumber,
				"" + paymentNumber, Total, 
				PayedAmount, ExchangeRate, description
						.equals("") ? "" : (description + "          ").substring(0, 10));
	}
	
	/**
	 * Payment
	 * @param deviceNumber
	 * @param rowNumber
	 * @param paymentNumber
	 * @param total
	 * @param payedAmount
	 * @param exchangeRate (Exchange rate - only in euro period)
	 *            0=main currency or value
	 * @param description Only for non-general payment (empty for general
	 *            payment)
	 * @throws Pegas06FMException 
	 */
	public void payment(int deviceNumber, int rowNumber, int paymentNumber,
			long total, long payedAmount, long exchangeRate, String description) throws Pegas06FMException 
	{
		BigDecimal decimal = new BigDecimal("" + total);
		decimal = decimal.divide(HUNDRED);
		decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
		String Total = decimal.toString();
		
		String PayedAmount;
		
		if (payedAmount == 0) {
			PayedAmount = "0";
		} 
		else {
			decimal = new BigDecimal("" + payedAmount);
			decimal = decimal.divide(HUNDRED);
			decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
			PayedAmount = decimal.toString();
		}
		
		String ExchangeRate;
		if (exchangeRate == 0) 
		{
			ExchangeRate = "0";
		} 
		else 
		{
			decimal = new BigDecimal("" + exchangeRate);
			// Long exchange rates are in ten-thousandths. Example: 251234 becomes 25.1234.
			decimal = decimal.divide(TEN_THOUSAND);
			decimal = decimal.setScale(4, BigDecimal.ROUND_HALF_UP);
			ExchangeRate = decimal.toString();
		}
		
		executionCommand(deviceNumber, 0x30, "" + rowNumber,
				"" + paymentNumber, Total,
				PayedAmount, ExchangeRate, description
						.equals("") ? "" : (description   + "          ").substring(0, 10));
	}
	
	/**
	 * Payment2
	 * @param deviceNumber
	 * @param rowNumber
	 * @param paymentNumber
	 * @param total
	 * @param payedAmount
	 * @param exchangeRate (Exchange rate - only in euro period)
	 *            0=main currency
	 * @param description Only for non-general payment (empty for general
	 *            payment)
	 * @param totalPayedAmount
	 * @throws Pegas06FMException 
	 */
	public void payment2(int deviceNumber, int rowNumber, int paymentNumber,
			double total, double payedAmount, double exchangeRate, String description, double totalPayedAmount) throws Pegas06FMException 
	{
		BigDecimal decimal = new BigDecimal("" + total);
		decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
		String Total = decimal.toString();
		
		String PayedAmount;
		if (payedAmount == 0) 
		{
			PayedAmount = "0";
		} 
		else 
		{
			decimal = new BigDecimal("" + payedAmount);
			decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
			PayedAmount = decimal.toString();
		}
		
		String ExchangeRate;
		if (exchangeRate == 0) 
		{
			ExchangeRate = "0";
		} 
		else 
		{
			decimal = new BigDecimal("" + exchangeRate);
			decimal = decimal.setScale(4, BigDecimal.ROUND_HALF_UP);
			ExchangeRate = decimal.toString();
		}
		
		String TotalPayedAmount;
		if (totalPayedAmount == 0) 
		{
			TotalPayedAmount = "0";
		} 
		else 
		{
			decimal = new BigDecimal("" + totalPayedAmount);
			decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
			TotalPayedAmount = decimal.toString();
		}
		
		// Same fields as payment, plus the total paid amount as the last field, which also becomes
		// "0" when it is zero.
		executionCommand(deviceNumber, 0x36, "" + rowNumber,
				"" + paymentNumber, Total,
				PayedAmount, ExchangeRate, description
						.equals("") ? "" : (description + "          ").substring(0, 10),
				TotalPayedAmount);
	}
	
	/**
	 * Payment2
	 * @param deviceNumber
	 * @param rowNumber
	 * @param paymentNumber
	 * @param total
	 * @param payedAmount
	 * @param exchangeRate (Exchange rate - only in euro period)
	 *            0=main currency or value
	 * @param description Only for non-general payment (empty for general
	 *            payment)
	 * @param totalPayedAmount
	 * @throws Pegas06FMException 
	 */
	public void payment2(int deviceNumber, int rowNumber, int paymentNumber,
			long total, long payedAmount, long exchangeRate, String description, long totalPayedAmount) throws Pegas06FMException 
	{
		BigDecimal decimal = new BigDecimal("" + total);
		decimal = decimal.divide(HUNDRED);
		decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
		String Total = decimal.toString();
		
		String PayedAmount;
		if (payedAmount == 0) 
		{
			PayedAmount = "0";
		} 
		else 
		{
			decimal = new BigDecimal("" + payedAmount);
			decimal = decimal.divide(HUNDRED);
			decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
			PayedAmount = decimal.toString();
		}
		
		String ExchangeRate;
		
		if (exchangeRate == 0) 
		{
			ExchangeRate = "0";
		} 
		else 
		{
			decimal = new BigDecimal("" + exchangeRate);
			decimal = decimal.divide(TEN_THOUSAND);
			decimal = decimal.setScale(4, BigDecimal.ROUND_HALF_UP);
			ExchangeRate = decimal.toString();
		}
		
		String TotalPayedAmount;
		
		if (totalPayedAmount == 0) 
		{
			TotalPayedAmount = "0";
		} 
		else 
		{
			decimal = new BigDecimal("" + totalPayedAmount);
			decimal = decimal.divide(HUNDRED);
			decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
			TotalPayedAmount = decimal.toString();
		}
		
		executionCommand(deviceNumber, 0x36, "" + rowNumber,
				"" + paymentNumber, Total,
				PayedAmount, ExchangeRate, description
						.equals("") ? "" : (description   + "          ").substring(0, 10),
				TotalPayedAmount);
	}
	
	/**
	 * Destroy paragon before end
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @throws Pegas06FMException 
	 */
	public void destroyParagon(int deviceNumber, int rowNumber, String description) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x2B, "" + rowNumber, description);
	}
	
	/**
	 * Repeat number of last paragon
	 * @param deviceNumber
	 * @throws Pegas06FMException 
	 */
	public void repeatParagon(int deviceNumber) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x2A);
	}
	
	/**
	 * Subtotal returned sum
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param vat Space (' ') if not defined VAT
	 * @throws Pegas06FMException 
	 */
	public void subTotalDiscount(int deviceNumber, int rowNumber,
			String description, int operationType, double discountValue, char vat) throws Pegas06FMException {
		BigDecimal dDiscountValue = new BigDecimal("" + discountValue);
		dDiscountValue = dDiscountValue.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		subTotalDiscount(deviceNumber, rowNumber, description, operationType, dDiscountValue.toString(), vat);
	}
	
	/**
	 * Subtotal returned sum
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param vat Space (' ') if not defined VAT
	 * @throws Pegas06FMException 
	 */
	public void subTotalDiscount_str(int deviceNumber, int rowNumber,
			String description, int operationType, String discountValue, char vat) throws Pegas06FMException 
	{
		subTotalDiscount(deviceNumber, rowNumber, description, operationType, discountValue, vat);
	}
	
	/**
	 * Subtotal returned sum
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param vat Space (' ') if not defined VAT
	 * @throws Pegas06FMException 
	 */
	public void subTotalDiscount(int deviceNumber, int rowNumber,
			String description, int operationType, String discountValue, char vat) throws Pegas06FMException 
	{
		
		// A space VAT becomes an empty string, which produces the same empty field as null would.
		executionCommand(deviceNumber, 0x2C, "" + rowNumber, description,
				"" + operationType, discountValue,
				vat != ' ' ? "" + vat : "");
	}
	
	/**
	 * Subtotal returned sum
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param vat Space (' ') if not defined VAT
	 * @throws Pegas06FMException 
	 */
	public void subTotalDiscount(int deviceNumber, int rowNumber,
			String description, int operationType, long discountValue, char vat) throws Pegas06FMException {
		BigDecimal decimal = new BigDecimal("" + discountValue);
		decimal = decimal.divide(HUNDRED);
		decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		executionCommand(deviceNumber, 0x2C, "" + rowNumber, description,
				"" + operationType, decimal.toString(),
				vat != ' ' ? "" + vat : "");
	}
	
	/**
	 * Subtotal returned sum (2.param)
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param discountTotalValue Total value of discount
	 * @param vat Space (' ') if not defined VAT
	 * @throws Pegas06FMException 
	 */
	public void subTotalDiscount2(int deviceNumber, int rowNumber,
			String description, int operationType, double discountValue,
			double discountTotalValue, char vat) throws Pegas06FMException 
	{
		
		BigDecimal dDiscountValue = new BigDecimal("" + discountValue);
		dDiscountValue = dDiscountValue.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		BigDecimal dDiscountTotalValue = new BigDecimal(""
				+ discountTotalValue);
		dDiscountTotalValue = dDiscountTotalValue.setScale(2,
				BigDecimal.ROUND_HALF_UP);
		
		subTotalDiscount2(deviceNumber, rowNumber, description, operationType, dDiscountValue.toString(), dDiscountTotalValue.toString(), vat);
	}
	
	/**
	 * Subtotal returned sum (2.param)
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param discountTotalValue Total value of discount
	 * @param vat Space (' ') if not defined VAT
	 * @throws Pegas06FMException 
	 */
	public void subTotalDiscount2_str(int deviceNumber, int rowNumber,
			String description, int operationType, String discountValue,
			String discountTotalValue, char vat) throws Pegas06FMException 
	{
		subTotalDiscount2(deviceNumber, rowNumber, description, operationType, discountValue, discountTotalValue, vat);
	}
	
	
	/**
	 * Subtotal returned sum (2.param)
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param discountTotalValue
	 * @param vat Space (' ') if not defined VAT
	 * @throws Pegas06FMException 
	 */
	public void subTotalDiscount2(int deviceNumber, int rowNumber,
			String description, int operationType, String discountValue,
			String discountTotalValue, char vat) throws Pegas06FMException 
	{
		executionCommand(deviceNumber, 0x35, "" + rowNumber, description,
				"" + operationType, discountValue,
				discountTotalValue, vat != ' ' ? "" + vat : "");
	}
	
	/**
	 * Subtotal returned sum (2.param)
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @param operationType 0=addition, 1=deduction
	 * @param discountValue
	 * @param discountTotalValue
	 * @param vat Space (' ') if not defined VAT
	 * @throws Pegas06FMException 
	 */
	public void subTotalDiscount2(int deviceNumber, int rowNumber,
			String description, int operationType, long discountValue,
			long discountTotalValue, char vat) throws Pegas06FMException 
	{
		BigDecimal dDiscountValue = new BigDecimal("" + discountValue);
		dDiscountValue = dDiscountValue.divide(HUNDRED);
		dDiscountValue = dDiscountValue.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		BigDecimal dDiscountTotalValue = new BigDecimal(""
				+ discountTotalValue);
		dDiscountTotalValue = dDiscountTotalValue.divide(HUNDRED);
		dDiscountTotalValue = dDiscountTotalValue.setScale(2,
				BigDecimal.ROUND_HALF_UP);
		
		executionCommand(deviceNumber, 0x35, "" + rowNumber, description,
				"" + operationType, dDiscountValue.toString(),
				dDiscountTotalValue.toString(), vat != ' ' ? "" + vat : "");
	}
	
	/**
	 * Print announcement
	 * @param deviceNumber
	 * @param rowNumber
	 * @param text
	 * @throws Pegas06FMException 
	 */
	public void printAnnouncement(int deviceNumber, int rowNumber, String text) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x31, "" + rowNumber, text);
	}
	
	/**
	 * Print announcement on not-fiscal paragon
	 * @param deviceNumber
	 * @param rowNumber
	 * @param text
	 * @throws Pegas06FMException 
	 */
	public void printAnnouncementNF(int deviceNumber, int rowNumber, String text) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x32, "" + rowNumber, text);
	}
	
	/**
	 * Print to customer display
	 * @param deviceNumber
	 * @param displayType
	 * @param escSequence
	 * @param text
	 * @throws Pegas06FMException 
	 */
	public void printDisplay(int deviceNumber, int displayType,
			String escSequence, String text) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xC5, "" + displayType, escSequence, text);
	}
	
	/**
	 * Clear customer display
	 * @param deviceNumber
	 * @param displayType
	 * @param escSequence
	 * @throws Pegas06FMException 
	 */
	public void clearDisplay(int deviceNumber, int displayType,
			String escSequence) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xC6, "" + displayType, escSequence);
	}
	
	/**
	 * Set escape sequence
	 * @param deviceNumber
	 * @param sequence
	 * @throws Pegas06FMException 
	 */
	public void setEscapeSequence(int deviceNumber, String sequence) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xC7, sequence);
	}
	
	private byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len/2];
	    for (int i=0; i < len; i+=2) {
	        // Two hex characters make one byte. Example: "1B70" gives 1B 70.
	        data[i/2] = (byte) ((Character.digit(s.charAt(i),16) << 4) + Character.digit(s.charAt(i+1),16));
	    }
	    return data;
	}
	
	/**
	 * Get escape sequence
	 * @param deviceNumber
	 * @param sequence
	 * @return Escape sequence
	 * @throws Pegas06FMException 
	 */
	public String getEscapeSequence(int deviceNumber, String sequence) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0x91, dataListener, sequence);
		
		return dataListener.getData();
	}
		
	/**
	 * Set all VATs
	 * @param deviceNumber
	 * @param password Service password
	 * @param vatValueA VAT value (ie. for 4% is value 400)
	 * @param reverseConstantA Reverse constant (ie. for 4% VAT is 500)
	 *            - have to be zero if vat value is zero
	 * @param vatValueB
	 * @param reverseConstantB Reverse constant - have to be zero if vat value
	 *            is zero
	 * @param vatValueC
	 * @param reverseConstantC Reverse constant - have to be zero if vat value
	 *            is zero
	 * @param vatValueD
	 * @param reverseConstantD Reverse constant - have to be zero if vat value
	 *            is zero
	 * @param vatValueE
	 * @param reverseConstantE Reverse constant - have to be zero if vat value
	 *            is zero
	 * @throws Pegas06FMException 
	 */
	public void setAllVats(int deviceNumber, String password,
			double vatValueA, double reverseConstantA, double vatValueB,
			double reverseConstantB, double vatValueC, double reverseConstantC,
			double vatValueD, double reverseConstantD, double vatValueE,
			double reverseConstantE) throws Pegas06FMException {

			// The double values are cast to int, which drops any fraction. Example: 400.9 is sent
			// as 400.
			executionCommand(deviceNumber, 0x90, password,
					"" + (int) vatValueA, "" + (int) reverseConstantA,
					"" + (int) vatValueB, "" + (int) reverseConstantB,
					"" + (int) vatValueC, "" + (int) reverseConstantC,
					"" + (int) vatValueD, "" + (int) reverseConstantD,
					"" + (int) vatValueE, "" + (int) reverseConstantE);
	}
	
	/**
	 * Set all VATs
	 * @param deviceNumber
	 * @param password Service password
	 * @param vatValueA VAT value (ie. for 4% is value 400)
	 * @param reverseConstantA Reverse constant (ie. for 4% VAT is 500)
	 *            - have to be zero if vat value is zero
	 * @param vatValueB
	 * @param reverseConstantB Reverse constant - have to be zero if vat value
	 *            is zero
	 * @param vatValueC
	 * @param reverseConstantC Reverse constant - have to be zero if vat value
	 *            is zero
	 * @param vatValueD
	 * @param reverseConstantD Reverse constant - have to be zero if vat value
	 *            is zero
	 * @param vatValueE
	 * @param reverseConstantE Reverse constant - have to be zero if vat value
	 *            is zero
	 * @param vatValueF
	 * @param reverseConstantF Reverse constant - have to be zero if vat value
	 *            is zero
	 * @param vatValueG
	 * @param reverseConstantG Reverse constant - have to be zero if vat value
	 *            is zero
	 * @param vatValueH
	 * @param reverseConstantH Reverse constant - have to be zero if vat value
	 *            is zero
	 * @param date Date and time for change VAT (ddmmyyyy hhmm or ddmmyyyy hhmm
	 *            ss) - if null command will be executed immediately
	 */
	public void setAllVats(int deviceNumber, String password,
			double vatValueA, double reverseConstantA, double vatValueB,
			double reverseConstantB, double vatValueC, double reverseConstantC,
			double vatValueD, double reverseConstantD, double vatValueE,
			double reverseConstantE, double vatValueF, double reverseConstantF,
			double vatValueG, double reverseConstantG, double vatValueH,
			double reverseConstantH, String date) throws Pegas06FMException 
	{
			// A null date is sent as an empty last field.
			executionCommand(deviceNumber, 0x90, password,
					"" + (int) vatValueA, "" + (int) reverseConstantA,
					"" + (int) vatValueB, "" + (int) reverseConstantB,
					"" + (int) vatValueC, "" + (int) reverseConstantC,
					"" + (int) vatValueD, "" + (int) reverseConstantD,
					"" + (int) vatValueE, "" + (int) reverseConstantE,
					"" + (int) vatValueF, "" + (int) reverseConstantF,
					"" + (int) vatValueG, "" + (int) reverseConstantG,
					"" + (int) vatValueH, "" + (int) reverseConstantH,
					date);
	}
	
	/**
	 * Deposit money in drawer
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @param operationType 0=addition, 1=deduction
	 * @param amount
	 * @param paymentNumber (Payment number is used only when
	 *            "Change Drawer Status" value in the "Setting Book" is selected. In	other	cases,	always 	value 0)
	 * @throws Pegas06FMException 
	 */
	public void depositeInDrawer(int deviceNumber, int rowNumber, String description, int operationType, double amount, int paymentNumber) throws Pegas06FMException {
		BigDecimal decimal = new BigDecimal("" + amount);
		decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);

		executionCommand(deviceNumber, 0x2E, "" + rowNumber, description, "" + operationType, decimal.toString(), "" + paymentNumber);
	}
		
	/**
	 * Deposit money in drawer
	 * @param deviceNumber
	 * @param rowNumber
	 * @param description
	 * @param operationType 0=addition, 1=deduction
	 * @param amount
	 * @param paymentNumber (Payment number is used only when
	 *            "Change Drawer Status" value in the "Setting Book" is selected. In	other	cases,	always 	value 0)
	 * @throws Pegas06FMException 
	 */
	public void depositeInDrawer(int deviceNumber, int rowNumber,
			String description, int operationType, long amount, int paymentNumber) throws Pegas06FMException {
		BigDecimal decimal = new BigDecimal("" + amount);
		decimal = decimal.divide(HUNDRED);
		decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);

		executionCommand(deviceNumber, 0x2E, "" + rowNumber, description, ""
				+ operationType, decimal.toString(), "" + paymentNumber);
	}
		
	/**
	 * Print to customer display v2
	 * @param deviceNumber
	 * @param displayType
	 * @param text Text to printing (sequence for example <Ctrl>Clear Display,
	 *            <Ctrl>Turn Display On, <Ctrl>Display Forward char)
	 * @throws Pegas06FMException 
	 */
	public void printDisplay2(int deviceNumber, int displayType, String text) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xC8, "" + displayType, text);
	}
	
	/**
	 * Print bar code
	 * @param deviceNumber
	 * @param codeType
	 * @param code
	 * @throws Pegas06FMException 
	 */
	public void printBC(int deviceNumber, int codeType, String code) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x37, "" + codeType, code);
	}
	
	/**
	 * Free ID numbers for duplicate print or storno USN
	 * @param deviceNumber
	 * @param print Permission for printing subsequent document
	 * @param freeId Free ID numbers, for example: "02015/000212-02015/000213 02015/000215-02015/000221"
	 * @throws Pegas06FMException 
	 */
	public void freeID(int deviceNumber, boolean print, String freeId) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x38, print ? "1" : "0", freeId);
	}

	/**
	 * Set QR code and printer parameters
	 * @param deviceNumber Device number
	 * @param model Model number (1-2, default 1)
	 * @param moduleWidth Module width in millimeters (default 4)
	 * @param correctionLevel Level of correction F-ECFH 48-108 bytes
	 * @param leftMargin Left margin
	 * @param viewMode Code view mode 0-7
	 * @throws Pegas06FMException 
	 */
	public void setQrParm(int deviceNumber, int model, int moduleWidth, int correctionLevel, int leftMargin, int viewMode) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xEC, "" + model, "" + moduleWidth, "" + correctionLevel, "" + leftMargin, "" + viewMode);
	}
	
	/**
	 * Print QR code
	 * @param deviceNumber Device number
	 * @param code QR code
	 * @throws Pegas06FMException 
	 */
	public void printQrCode(int deviceNumber, String code) throws Pegas06FMException {
		// The command announces the code, and the text follows as a block. The text is encoded
		// with the platform default charset, not with the charset field.
		executionCommand(deviceNumber, 0xED);
		blockOut(code.getBytes(), true);
	}
	
	/**
	 * Set FM header
	 * @param deviceNumber
	 * @param password Service password
	 * @param rowNumber
	 * @param text
	 * @throws Pegas06FMException 
	 */
	public void setHeader(int deviceNumber, String password, int rowNumber, String text) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xBC, password, "" + rowNumber, text);
	}
	
	/**
	 * Set second header text
	 * @param deviceNumber
	 * @param text
	 * @throws Pegas06FMException 
	 */
	public void setAdditionalHeader(int deviceNumber, String text) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xC1, text);
	}
	
	/**
	 * Set second footer text
	 * @param deviceNumber
	 * @param text
	 * @throws Pegas06FMException 
	 */
	public void setAdditionalFooter(int deviceNumber, String text) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xC2, text);
	}
	
	/**
	 * Set preline text
	 * @param deviceNumber
	 * @param description
	 * @throws Pegas06FMException 
	 */
	public void setPreline(int deviceNumber, String description) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xC3, description);
	}
	
	/**
	 * Set postline text
	 * @param deviceNumber
	 * @param description
	 * @throws Pegas06FMException 
	 */
	public void setPostline(int deviceNumber, String description) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xC4, description);
	}
	
	/**
	 * Start fiscalization process
	 * @param deviceNumber
	 * @param password Service password
	 * @param dkp Can be empty
	 * @throws Pegas06FMException 
	 */
	public void fiscalization(int deviceNumber, String password, String dkp) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xB0, password, dkp);
	}
	
	/**
	 * Start fiscalization process
	 * @param deviceNumber
	 * @param password Service password
	 * @throws Pegas06FMException 
	 */
	public void fiscalization(int deviceNumber, String password) throws Pegas06FMException {
		// An empty DKP is still sent as an empty field after the password.
		fiscalization(deviceNumber, password, "");
	}
	
	/**
	 * Set date and time in fiscal device
	 * @param deviceNumber
	 * @param date Date and time (ddmmyyyy hhmm)
	 * @throws Pegas06FMException 
	 */
	public void setDateTime(int deviceNumber, String date) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xBF, date);
	}
	
	/**
	 * Set VAT
	 * @param deviceNumber
	 * @param password Service password
	 * @param vat Vat letter ('A'-'H')
	 * @param vatValue VAT value (for example 400 for 4%)
	 * @param reverseConstant Reverse constant (for example 500) - has to be zero if vat value is zero
	 * @throws Pegas06FMException 
	 */
	public void setVAT(int deviceNumber, String password, char vat, double vatValue, double reverseConstant) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xBE, password, "" + vat,
				"" + (int) vatValue, "" + (int) reverseConstant);
	}
	
	/**
	 * Set VAT
	 * @param deviceNumber
	 * @param password Service password
	 * @param vat Vat letter ('A'-'H')
	 * @param vatValue VAT value (for example 400 for 4%)
	 * @param reverseConstant Reverse constant (for example 500) - has to be zero if vat value is zero
	 * @throws Pegas06FMException 
	 */
	public void setVAT(int deviceNumber, String password, char vat, long vatValue, long reverseConstant) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xBE, password, "" + vat,
				"" + vatValue, "" + reverseConstant);
	}
	
	/**
	 * Set binary value of customization parameter of fiscal device
	 * @param deviceNumber
	 * @param password Service password
	 * @param paramNumber Parameter number (see manual)
	 * @param paramValue Parameter value (have to be in hexadecimal system)
	 * @throws Pegas06FMException 
	 */
	public void setParameter(int deviceNumber, String password, int paramNumber, int paramValue) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xBD, password, "" + paramNumber, "" + paramValue);
	}
	
	/**
	 * Set V48 states
	 * @param deviceNumber
	 * @param password Service password
	 * @param stateV48 V48 state 
	 * @throws Pegas06FMException 
	 */
	public void setV48(int deviceNumber, String password, int stateV48) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xA4, password, "" + stateV48);
	}
		
	/**
	 * Load graphic header
	 * @param deviceNumber
	 * @param imageNumber
	 * @param leftSpacing
	 * @throws Pegas06FMException 
	 */
	public void loadGHMMC(int deviceNumber, int imageNumber, int leftSpacing) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xD0, "" + imageNumber, "" + leftSpacing);
		// When the slot was never prepared, 4 zero bytes are sent so that the device still
		// receives the block the command announced.
		if (graphicHeadersMMC.get(imageNumber) == null) {
			blockOut(new byte[4], true);
		} 
		else {
			blockOut(graphicHeadersMMC.get(imageNumber), true);
		}			
	}	
	
	/**
	 * Load graphic header
	 * @param deviceNumber
	 * @param imageNumber
	 * @param leftSpacing
	 * @throws Pegas06FMException 
	 */
	public void loadGHMMC1(int deviceNumber, int imageNumber, int leftSpacing) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xD2, "" + imageNumber, "" + leftSpacing);
		if (graphicHeadersMMC1.get(imageNumber) == null) {
			blockOut(new byte[4], true);
		}
		else {
			blockOut(graphicHeadersMMC1.get(imageNumber), true);
		}
	}
	
	/**
	 * Load scheduler data
	 * @param deviceNumber 
	 * @param data Scheduler data to upload
	 * @throws Pegas06FMException 
	 */
	public void loadSchedulerData(int deviceNumber, String data) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xD4);
		// Scheduler text is encoded with the platform default charset.
		blockOut(data.getBytes(), true);
	}
	
	/**
	 * Load graphic header & print & print invoice
	 * @param deviceNumber
	 * @param imageCount
	 * @param leftSpacing1
	 * @param leftSpacing2
	 * @param leftSpacing3
	 * @param leftSpacing4
	 * @param leftSpacing5
	 * @param leftSpacing6
	 * @param printLogoAfterPrint
	 * @throws Pegas06FMException 
	 */
	public void loadGHNV(int deviceNumber, int imageCount, int leftSpacing1,
			int leftSpacing2, int leftSpacing3, int leftSpacing4,
			int leftSpacing5, int leftSpacing6, boolean printLogoAfterPrint) throws Pegas06FMException {
		
		// Slots 1 to 6 are used, so imageCount must be at most 6. A missing image is sent as 4
		// zero bytes, which stand for an empty header.
		byte[][] imageStreams = new byte[7][];
		for (int imageNumber = 1; imageNumber <= imageCount; imageNumber++) {
			if (graphicHeadersNV.get(imageNumber) == null) {
				imageStreams[imageNumber] = new byte[4];
			}
			else {
				imageStreams[imageNumber] = graphicHeadersNV.get(imageNumber);
			}
		}
		
		// Each left spacing is zero-padded to two digits and all six are joined. Example: 5, 12,
		// 0, 0, 0, 0 gives "051200000000". Values of 100 or more would widen the field.
		executionCommand(deviceNumber, 0xD1, "" + imageCount, ""
				+ (leftSpacing1 < 10 ? "0" + leftSpacing1 : leftSpacing1)
				+ (leftSpacing2 < 10 ? "0" + leftSpacing2 : leftSpacing2)
				+ (leftSpacing3 < 10 ? "0" + leftSpacing3 : leftSpacing3)
				+ (leftSpacing4 < 10 ? "0" + leftSpacing4 : leftSpacing4)
				+ (leftSpacing5 < 10 ? "0" + leftSpacing5 : leftSpacing5)
				+ (leftSpacing6 < 10 ? "0" + leftSpacing6 : leftSpacing6),
				printLogoAfterPrint ? "1" : "0");
		
		// All images follow a single command as one transfer. Only the last one ends with 0x03;
		// the others end with 0x17.
		for (int imageNumber = 1; imageNumber <= imageCount; imageNumber++) {
			if (imageNumber == imageCount) {
				blockOut(imageStreams[imageNumber], true);				
			}
			else {
				blockOut(imageStreams[imageNumber], false);
			}				
		}				
	}
	
	/**
	 * Load graphic header & print & print invoice
	 * @param deviceNumber
	 * @param imageCount
	 * @param leftSpacing1
	 * @param leftSpacing2
	 * @param leftSpacing3
	 * @param leftSpacing4
	 * @param leftSpacing5
	 * @param leftSpacing6
	 * @param printLogoAfterPrint
	 * @throws Pegas06FMException 
	 */
	public void loadGHNV2(int deviceNumber, int imageCount, int leftSpacing1,
			int leftSpacing2, int leftSpacing3, int leftSpacing4,
			int leftSpacing5, int leftSpacing6, boolean printLogoAfterPrint) throws Pegas06FMException 
	{
		// Unlike loadGHNV, this sends one command per image, with the image's own number as the
		// first field. Slots with no prepared header are skipped, so nothing is sent for them.
		for (int imageNumber = 1; imageNumber <= imageCount; imageNumber++) {
			if (graphicHeadersNVNew.get(imageNumber) != null) {
				byte[] imageStream = graphicHeadersNVNew.get(imageNumber);
				
				executionCommand(deviceNumber, 0xD1, "" + imageNumber, "" + (leftSpacing1 < 10 ? "0" + leftSpacing1
						: leftSpacing1)				
						+ (leftSpacing2 < 10 ? "0" + leftSpacing2 : leftSpacing2)
						+ (leftSpacing3 < 10 ? "0" + leftSpacing3 : leftSpacing3)
						+ (leftSpacing4 < 10 ? "0" + leftSpacing4 : leftSpacing4)
						+ (leftSpacing5 < 10 ? "0" + leftSpacing5 : leftSpacing5)
						+ (leftSpacing6 < 10 ? "0" + leftSpacing6 : leftSpacing6), printLogoAfterPrint ? "1" : "0");									
				
				blockOut(imageStream, true);				
			}
			
		}			
	}
	
	/**
	 * Load RAW graphic header & print & print invoice (POSNET)
	 * @param deviceNumber
	 * @param imageCount
	 * @param leftSpacing1
	 * @param leftSpacing2
	 * @param leftSpacing3
	 * @param leftSpacing4
	 * @param leftSpacing5
	 * @param leftSpacing6
	 * @param printLogoAfterPrint
	 * @throws Pegas06FMException 
	 */
	public void loadGHNV2Raw(int deviceNumber, int imageCount, int leftSpacing1,
			int leftSpacing2, int leftSpacing3, int leftSpacing4,
			int leftSpacing5, int leftSpacing6, boolean printLogoAfterPrint) throws Pegas06FMException 
	{
		// Same per-image sequence as loadGHNV2, but it sends the BMP bytes stored unchanged by
		// prepareGraphicHeader.
		for (int imageNumber = 1; imageNumber <= imageCount; imageNumber++) {
			if (graphicHeadersPOSNET.get(imageNumber) != null) {
				byte[] imageStream = graphicHeadersPOSNET.get(imageNumber);
				
				executionCommand(deviceNumber, 0xD1, "" + imageNumber, "" + (leftSpacing1 < 10 ? "0" + leftSpacing1
						: leftSpacing1)				
						+ (leftSpacing2 < 10 ? "0" + leftSpacing2 : leftSpacing2)
						+ (leftSpacing3 < 10 ? "0" + leftSpacing3 : leftSpacing3)
						+ (leftSpacing4 < 10 ? "0" + leftSpacing4 : leftSpacing4)
						+ (leftSpacing5 < 10 ? "0" + leftSpacing5 : leftSpacing5)
						+ (leftSpacing6 < 10 ? "0" + leftSpacing6 : leftSpacing6), printLogoAfterPrint ? "1" : "0");									
				
				blockOut(imageStream, true);				
			}
			
		}			
	}
	
	/**
	 * Load bitmap
	 * @param deviceNumber
	 * @param imageNumber
	 * @param leftSpacing
	 * @throws Pegas06FMException 
	 */
	public void loadBitMap(int deviceNumber, int imageNumber, int leftSpacing) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xD0, "" + imageNumber,
				"" + leftSpacing);

		if (graphicHeadersMMC.get(imageNumber) == null) {
			blockOut(new byte[4], true);
		} 
		else {
			blockOut(graphicHeadersMMC.get(imageNumber), true);
		}
	}
	
	/**
	 * Load RAM bitmap
	 * @param deviceNumber
	 * @param leftSpacing
	 * @param printLogoAfterPrint
	 * @throws Pegas06FMException 
	 */
	public void loadRAMBitMap(int deviceNumber, int leftSpacing, boolean printLogoAfterPrint) throws Pegas06FMException 
	{
		// The RAM image always goes to slot 9 of the column-major/row-major form table.
		executionCommand(deviceNumber, 0xD1, "9", "" + leftSpacing, printLogoAfterPrint ? "1" : "0");
		
		if (graphicHeadersNVNew.get(9) == null) {
			blockOut(new byte[4], true);
		}
		else {
			blockOut(graphicHeadersNVNew.get(9), true);
		}
	}
	
	public void printGraphic(int deviceNumber, int printType, int graphicIndex, byte[] imageData) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xDE, "" + printType, "" + graphicIndex);
		
		// A null image is replaced by 4 zero bytes, so the announced block is always sent.
		if (imageData == null) {
			blockOut(new byte[4], true);
		}
		else {
			blockOut(imageData, true);
		}
	}
	
	/**
	 * Set EURO exchange rate
	 * @param deviceNumber
	 * @param exchangeRate
	 * @throws Pegas06FMException 
	 */
	public void setEuroExchangeRate(int deviceNumber, double exchangeRate) throws Pegas06FMException {
		// The zero check uses BigDecimal.equals, which also compares scale.
		BigDecimal decimal = new BigDecimal("" + exchangeRate);
		String rate;
		if (decimal.equals(BigDecimal.ZERO)) 
		{
			rate = "0";
		} 
		else 
		{
			decimal = decimal.setScale(4, BigDecimal.ROUND_HALF_UP);
			rate = decimal.toString();
		}
		
		executionCommand(deviceNumber, 0xB2, rate);
	}
	
	/**
	 * Set EURO exchange rate
	 * @param deviceNumber
	 * @param exchangeRate
	 * @throws Pegas06FMException 
	 */
	public void setEuroExchangeRate(int deviceNumber, long exchangeRate) throws Pegas06FMException {
		BigDecimal decimal = new BigDecimal("" + exchangeRate);
		String rate;
		
		if (decimal.equals(BigDecimal.ZERO)) 
		{
			rate = "0";
		} 
		else 
		{
			// Long rates are in ten-thousandths. Example: 254 becomes 0.0254.
			decimal = decimal.divide(TEN_THOUSAND);
			decimal = decimal.setScale(4, BigDecimal.ROUND_HALF_UP);
			rate = decimal.toString();
		}
		
		executionCommand(deviceNumber, 0xB2, rate);
	}
	
	/**
	 * Set payment type
	 * @param deviceNumber
	 * @param paymentTypeNumber
	 * @param minCurrency
	 * @param overPay
	 * @throws Pegas06FMException 
	 * @deprecated Use {@link #setPaymentType}        
	 */        
	@Deprecated
	public void setPeymentType(int deviceNumber, int paymentTypeNumber, double minCurrency, boolean overPay) throws Pegas06FMException             
	{             
	     // Kept for the misspelled name; it only forwards the call.
	     setPaymentType(deviceNumber, paymentTypeNumber, minCurrency, overPay);                       
	}
	
	/**
	 * Set payment type
	 * @param deviceNumber
	 * @param paymentTypeNumber
	 * @param minCurrency
	 * @param overPay
	 * @throws Pegas06FMException 
	 */        
	public void setPaymentType(int deviceNumber, int paymentTypeNumber, double minCurrency, boolean overPay) throws Pegas06FMException
	{
		BigDecimal decimal = new BigDecimal("" + minCurrency);
		// Minimum currency rounds half-down. Example: 0.125 becomes 0.12, but 0.126 becomes 0.13.
		decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_DOWN);
		
		// The flag is inverted on the wire: overPay true sends "0", and false sends "1".
		executionCommand(deviceNumber, 0xBB, "" + paymentTypeNumber, decimal.toString(), overPay ? "0" : "1");
	}
	
	/**
	 * Set payment type
	 * @param deviceNumber
	 * @param paymentTypeNumber
	 * @param minCurrency
	 * @param overPay
	 * @throws Pegas06FMException 
	 */        
	public void setPaymentType(int deviceNumber, int paymentTypeNumber, long minCurrency, boolean overPay) throws Pegas06FMException 
	{
		BigDecimal decimal = new BigDecimal("" + minCurrency);
		decimal = decimal.divide(HUNDRED);
		decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_DOWN);
		
		executionCommand(deviceNumber, 0xBB, "" + paymentTypeNumber, decimal.toString(), overPay ? "0" : "1");
	}
	
	/**
	 * Set payment type
	 * @param deviceNumber
	 * @param paymentTypeName
	 * @param paymentTypeNumber
	 * @param minCurrency
	 * @param overPay
	 * @throws Pegas06FMException 
	 */   
	@Deprecated
	public void setPeymentType2(int deviceNumber, String paymentTypeName, int paymentTypeNumber, double minCurrency, boolean overPay) throws Pegas06FMException
	{
		setPaymentType2(deviceNumber,paymentTypeName,paymentTypeNumber,minCurrency,overPay);
	}
	
	
	/**
	 * Set payment type
	 * @param deviceNumber
	 * @param paymentTypeName
	 * @param paymentTypeNumber
	 * @param minCurrency
	 * @param overPay
	 * @throws Pegas06FMException 
	 */        
	public void setPaymentType2(int deviceNumber, String paymentTypeName, int paymentTypeNumber, double minCurrency, boolean overPay) throws Pegas06FMException
	{
		BigDecimal decimal = new BigDecimal("" + minCurrency);
		decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_DOWN);
		
		executionCommand(deviceNumber, 0xB8, paymentTypeName, "" + paymentTypeNumber, decimal.toString(), overPay ? "0" : "1");
	}
	
	/**
	 * Set payment type
	 * @param deviceNumber
	 * @param paymentTypeName
	 * @param paymentTypeNumber
	 * @param minCurrency
	 * @param overPay
	 * @throws Pegas06FMException 
	 */        
	public void setPaymentType2(int deviceNumber, String paymentTypeName, int paymentTypeNumber, long minCurrency, boolean overPay) throws Pegas06FMException
	{
		BigDecimal decimal = new BigDecimal("" + minCurrency);
		decimal = decimal.divide(HUNDRED);
		decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_DOWN);
		
		executionCommand(deviceNumber, 0xB8, paymentTypeName, "" + paymentTypeNumber, decimal.toString(), overPay ? "0" : "1");
	}
	
	/**
	 * Set new password of fiscal device
	 * @param deviceNumber
	 * @param oldPassword
	 * @param newPassword
	 * @throws Pegas06FMException 
	 */
	public void setPassword(int deviceNumber, String oldPassword, String newPassword) throws Pegas06FMException 
	{
		executionCommand(deviceNumber, 0xB7, oldPassword, newPassword);
	}
	
	/**
	 * Set the device to printing mode over RS-485
	 * @param deviceNumber
	 * @param servicePassword
	 * @param printerType
	 * @param speed
	 * @throws Pegas06FMException         
	 */
	public void setPrinterType(int deviceNumber, String servicePassword, int printerType, int speed) throws Pegas06FMException
	{
		executionCommand(deviceNumber, 0xB6, servicePassword, "" + printerType, "" + speed);
	}
	
	/**
	 * Set serial port speed for receipt or journal printers (Active printer 6)
	 * @param deviceNumber
	 * @param speed
	 * @throws Pegas06FMException         
	 */
	public void setPRNBd(int deviceNumber, int speed) throws Pegas06FMException
	{
		executionCommand(deviceNumber, 0xB4, "" + speed);
	}
	
	/**
	 * Set barcode parameters
	 * @param deviceNumber
	 * @param textPosition
	 * @param textFont
	 * @param height
	 * @param width
	 * @throws Pegas06FMException
	 */
	public void setBCparm(int deviceNumber, int textPosition, int textFont,
			int height, int width) throws Pegas06FMException 
	{
		
		executionCommand(deviceNumber, 0xD5, "" + textPosition, "" + textFont, "" + height, "" + width);
	}
	
	/**
	 * Set various parameters
	 * @param deviceNumber
	 * @param password
	 * @param paramType
	 * @param value
	 * @throws Pegas06FMException
	 */
	public void setPParameter(int deviceNumber, String password, int paramType, int value) throws Pegas06FMException 
	{
		executionCommand(deviceNumber, 0xD6, password, "" + paramType, "" + value);
	}
	
	/**
	 * Set number of columns with various fonts
	 * @param deviceNumber
	 * @param width
	 * @throws Pegas06FMException
	 */
	public void setPRNcolumns(int deviceNumber, int width) throws Pegas06FMException 
	{
		executionCommand(deviceNumber, 0xD8, "" + width);
	}
	
	/**
	 * Set days count for unsent data until FM will block
	 * @param deviceNumber
	 * @param password
	 * @param days
	 * @throws Pegas06FMException
	 */
	public void setDeltaSI(int deviceNumber, String password, int days) throws Pegas06FMException 
	{
		executionCommand(deviceNumber, 0xDA, password, "" + days);
	}
	
	/**
	 * Set serial display type
	 * @param deviceNumber
	 * @param password
	 * @param displayType
	 * @param displayProfile The number of characters (bit 0), the number of rows (bit 1)
	 * 0 - 20x2, 1 - 16x1, 2 - 20x4, 3 - 16x2, 16x4, 4 - 20x1
	 * @param param
	 * @throws Pegas06FMException
	 */
	public void setDispF(int deviceNumber, String password, int displayType, int displayProfile, String param) throws Pegas06FMException 
	{
		executionCommand(deviceNumber, 0xDB, password, "" + displayType, "" + displayProfile, param);
	}
	
	/**
	 * Set active Bluetooth
	 * @param deviceNumber
	 * @param bluetooth 0=Disabled, 1=Enabled, 2=Always on, 3=Always off
	 * @throws Pegas06FMException
	 */
	public void setBluetooth(int deviceNumber, int bluetooth) throws Pegas06FMException 
	{
		executionCommand(deviceNumber, 0xFA, "" + bluetooth);
	}
	
	/**
	 * Set BT pin
	 * @param deviceNumber
	 * @param oldPin
	 * @param newPin
	 * @throws Pegas06FMException
	 */
	public void setBTPin(int deviceNumber, String oldPin, String newPin) throws Pegas06FMException {
		setBluetoothPin(deviceNumber, oldPin, newPin);
		
	}
	
	/**
	 * Set Bluetooth pin
	 * @param deviceNumber
	 * @param oldPin
	 * @param newPin
	 * @throws Pegas06FMException
	 */
	public void setBluetoothPin(int deviceNumber, String oldPin, String newPin) throws Pegas06FMException 
	{
		executionCommand(deviceNumber, 0xEA, oldPin, newPin);
	}
	
	/**
	 * Set WiFi configuration parameters
	 * @param deviceNumber
	 * @param profile
	 * @param p1
	 * @param p2
	 * @param p3
	 * @param p4
	 * @param p5
	 * @param p6
	 * @param p7
	 * @param p8
	 * @param p9
	 * @param p10
	 * @throws Pegas06FMException
	 */
	public void setWifiParam(int deviceNumber, int profile, String p1, String p2, String p3, String p4, String p5, 
			String p6, String p7, String p8, String p9, String p10) throws Pegas06FMException 
	{
		executionCommand(deviceNumber, 0xAA, "" + profile, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10);
	}
	
	/**
	 * Set GPRS parameters
	 * @param deviceNumber
	 * @param profile
	 * @param pin
	 * @throws Pegas06FMException
	 */
	public void set3GParam(int deviceNumber, String profile, String pin) throws Pegas06FMException 
	{
		executionCommand(deviceNumber, 0xAB, profile, pin);
	}
	
	/**
	 * Enable/Disable SleepMode
	 * @param deviceNumber
	 * @param sleepMode
	 * @param sleepTime
	 * @param autoOff
	 * @param displayOff
	 * @throws Pegas06FMException
	 */
	public void setSleepMode(int deviceNumber, String sleepMode, String sleepTime, String autoOff, String displayOff) throws Pegas06FMException 
	{
		executionCommand(deviceNumber, 0xFB, sleepMode, sleepTime, autoOff, displayOff);
	}
	
	/**
	 * Enable/Disable SleepMode
	 * @param deviceNumber
	 * @param sleepMode Enable/Disable sleep mode
	 * @param sleepTime Time for device to go into sleep mode (min)
	 * @param autoOff Automatic printer power off (min)
	 * @param displayOff Display backlight off (min)
	 * @throws Pegas06FMException
	 */
	public void setSleepMode(int deviceNumber, int sleepMode, int sleepTime, int autoOff, int displayOff) throws Pegas06FMException 
	{
		setSleepMode(deviceNumber, "" + sleepMode, "" + sleepTime, "" + autoOff, "" + displayOff);
	}
	
	/**
	 * Set TPG parameters
	 * @param deviceNumber
	 * @param password
	 * @param tpg
	 * @throws Pegas06FMException
	 */
	public void setTpg(int deviceNumber, String password, String tpg) throws Pegas06FMException 
	{
		executionCommand(deviceNumber, 0xFC, password, tpg);
	}
	
	/**
	 * Set UCT format on display
	 * @param deviceNumber
	 * @param format
	 * @throws Pegas06FMException
	 */
	public void setUctFormat(int deviceNumber, String format) throws Pegas06FMException 
	{
		executionCommand(deviceNumber, 0xEB, format);
	}
	
	/**
	 * Set UCT format on display
	 * @param deviceNumber
	 * @param format
	 * @throws Pegas06FMException
	 */
	public void setUctFormat(int deviceNumber, int format) throws Pegas06FMException 
	{
		setUctFormat(deviceNumber, "" + format);
	}
	
	/**
	 * Print report from cash register
	 * @param deviceNumber 
	 * @param reportType Report type (X, Z, I, G, R, E, O....)
	 * @param reportNumber Number of (Z,O) journal, type of payment (X,I,G)
	 *            otherwise 0
	 * @throws Pegas06FMException 
	 */
	public void printReport(int deviceNumber, char reportType, int reportNumber) throws Pegas06FMException 
	{		
		executionCommand(deviceNumber, 0x50, "" + reportType, "" + reportNumber);
	}
	
	/**
	 * Get actual value from cash register
	 * @param deviceNumber
	 * @param variableCode
	 * @return Actual value
	 * @throws Pegas06FMException 
	 */
	public String getVariable(int deviceNumber, String variableCode) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0x92, dataListener, variableCode);
		
		return dataListener.getData();
	}
	
	/**
	 * Get journal of fiscal printer
	 * @param deviceNumber
	 * @throws Pegas06FMException 
	 */
	public void getJournal(int deviceNumber) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x9F);
	}
	
	/**
	 * Get latest paragon from FM
	 * @param deviceNumber
	 * @return Last fiscal receipt
	 * @throws Pegas06FMException 
	 */
	public String getLastParagon(int deviceNumber) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0x93, dataListener);
		
		return dataListener.getData();
	}
	
	/**
	 * Get journal according to time [type D]
	 * @param deviceNumber
	 * @param journalType Journal type (1-annual, 2-monthly, 3-all, 4-day)
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo Date to (ddmmyyyy)
	 * @return Journal according to time
	 * @throws Pegas06FMException 
	 */
	public String getStructJournalD(int deviceNumber, char journalType, String dateFrom, String dateTo) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0x97, dataListener, "" + journalType, dateFrom, dateTo);
		
		return dataListener.getData();
	}
	
	/**
	 * Get journal according to time [type D]
	 * @param deviceNumber
	 * @param journalType Journal type (1-annual, 2-monthly, 3-all, 4-day)
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo Date to (ddmmyyyy)
	 * @return Journal according to time
	 * @throws Pegas06FMException 
	 */
	public String getJournalStructD(int deviceNumber, char journalType, String dateFrom, String dateTo) throws Pegas06FMException {
		
		return getStructJournalD(deviceNumber, journalType, dateFrom, dateTo);
	}
	
	/**
	 * Get journal according to numbers [type Z]
	 * @param deviceNumber
	 * @param numberFrom Number from (1-9999)
	 * @param numberTo Number to (1-9999)
	 * @return Journal according to numbers
	 * @throws Pegas06FMException 
	 */
	public String getStructJournalZ(int deviceNumber, int numberFrom, int numberTo) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		// Numbers are zero-padded to 4 digits. Example: 7 becomes "0007". Values over 9999 keep
		// all their digits.
		getCommand(deviceNumber, 0x98, dataListener, String.format("%1$4d", numberFrom).replace(' ', '0'), String.format("%1$4d", numberTo).replace(' ', '0'));
		
		return dataListener.getData();
	}
	
	/**
	 * Get journal according to numbers [type Z]
	 * @param deviceNumber
	 * @param numberFrom Number from (1-9999)
	 * @param numberTo Number to (1-9999)
	 * @return Journal according to numbers
	 * @throws Pegas06FMException 
	 */
	public String getJournalStructZ(int deviceNumber, int numberFrom, int numberTo) throws Pegas06FMException {
		
		return getStructJournalZ(deviceNumber, numberFrom, numberTo);
	}
	
	/**
	 * Get journal according to document serial number [type U]
	 * @param deviceNumber
	 * @param paragonSn Receipt serial number
	 * @return Journal according to serial number
	 * @throws Pegas06FMException 
	 */
	public String getStructJournalU(int deviceNumber, String paragonSn) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0x99, dataListener, paragonSn);
		
		return dataListener.getData();
	}
	
	/**
	 * Get journal according to document serial number [type U]
	 * @param deviceNumber
	 * @param paragonSn Receipt serial number
	 * @return Journal according to serial number
	 * @throws Pegas06FMException
	 */
	public String getJournalStructU(int deviceNumber, String paragonSn) throws Pegas06FMException {
		
		return getStructJournalU(deviceNumber, paragonSn);
	}
	
	/**
	 * Print journal according to time [type D]
	 * @param deviceNumber
	 * @param journalType Journal type (1-annual, 2-monthly, 3-all, 4-day)
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo Date to (ddmmyyyy)
	 * @throws Pegas06FMException 
	 */
	public void printStructJournalD(int deviceNumber, char journalType, String dateFrom, String dateTo) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x57, "" + journalType, dateFrom, dateTo);
	}
		
	/**
	 * Print journal according to time [type D]
	 * @param deviceNumber
	 * @param journalType Journal type (1-annual, 2-monthly, 3-all, 4-day)
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo Date to (ddmmyyyy)
	 * @throws Pegas06FMException
	 */
	public void printJournalStructD(int deviceNumber, char journalType, String dateFrom, String dateTo) throws Pegas06FMException {
		printStructJournalD(deviceNumber, journalType, dateFrom, dateTo);
	}
	
	/**
	 * Print journal according to time from archive [type D]
	 * @param deviceNumber
	 * @param journalType Journal type (1-annual, 2-monthly, 3-all, 4-day)
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo Date to (ddmmyyyy)
	 * @param archiveDbName Database name to archive (xxxxxxxx)
	 * @throws Pegas06FMException 
	 */
	public void printJournalStructDArchive(int deviceNumber, char journalType, String dateFrom, String dateTo, String archiveDbName) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x83, "" + journalType, dateFrom, dateTo, archiveDbName);
	}
	
	/**
	 * Print journal according to numbers [type Z]
	 * @param deviceNumber
	 * @param numberFrom Number from (1-9999)
	 * @param numberTo Number to (1-9999)
	 * @throws Pegas06FMException 
	 */
	public void printStructJournalZ(int deviceNumber, int numberFrom, int numberTo) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x58, String.format("%1$4d", numberFrom).replace(' ', '0'), String.format("%1$4d", numberTo).replace(' ', '0'));
	}
	
	/**
	 * Print journal according to numbers [type Z]
	 * @param deviceNumber
	 * @param numberFrom Number from (1-9999)
	 * @param numberTo Number to (1-9999)
	 * @throws Pegas06FMException
	 */
	public void printJournalStructZ(int deviceNumber, int numberFrom, int numberTo) throws Pegas06FMException {
		printStructJournalZ(deviceNumber, numberFrom, numberTo);
	}
	
	/**
	 * Print journal according to document serial number [type U]
	 * @param deviceNumber
	 * @param paragonSn Receipt serial number
	 * @throws Pegas06FMException 
	 */
	public void printStructJournalU(int deviceNumber, String paragonSn) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x59, paragonSn);
	}
	
	
	/**
	 * Print journal according to document serial number [type U]
	 * @param deviceNumber
	 * @param paragonSn Receipt serial number
	 * @throws Pegas06FMException
	 */
	public void printJournalStructU(int deviceNumber, String paragonSn) throws Pegas06FMException {
		printStructJournalU(deviceNumber, paragonSn);
	}
	
	/**
	 * Print journal according to document serial number from archive[type U]
	 * @param deviceNumber
	 * @param paragonSn Receipt serial number
	 * @param archiveDbName Database name from archive (xxxxxxxx)
	 * @throws Pegas06FMException 
	 */
	public void printJournalStructUArchive(int deviceNumber, String paragonSn, String archiveDbName) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x82, paragonSn, archiveDbName);
	}
	
	/**
	 * Get journal of selected period according to day range [type D1]
	 * @param deviceNumber
	 * @param journalType Type of journal - 1: page, 2: graph, 3: heading, 4: layer 4
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo Date to (ddmmyyyy)
	 * @return Journal of selected period according to day range
	 * @throws Pegas06FMException 
	 */
	public String getJournalStructD1(int deviceNumber, char journalType, String dateFrom, String dateTo) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0x9A, dataListener, "" + journalType, dateFrom, dateTo);
		
		return dataListener.getData();
	}
	
	/**
	 * Print journal of selected period according to day range [type D1]
	 * @param deviceNumber
	 * @param journalType Type of journal - 1: page, 2: graph, 3: heading, 4: layer 4
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo Date to (ddmmyyyy)
	 * @throws Pegas06FMException 
	 */
	public void printJournalStructD1(int deviceNumber, char journalType, String dateFrom, String dateTo) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x5A, "" + journalType, dateFrom, dateTo);
	}
	
	/**
	 * Get journal of selected period according to list number range [type Z1]
	 * @param deviceNumber
	 * @param docId Type of document - 1: deposit card, 2: takeout card, 3: cash report, 4: pay card
	 * @param numberFrom Number from (1-9999)
	 * @param numberTo Number to (1-9999)
	 * @return Journal of selected period according to number range
	 * @throws Pegas06FMException 
	 */
	public String getJournalStructZ1(int deviceNumber, char docId, int numberFrom, int numberTo) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0x9B, dataListener, "" + docId, "" + numberFrom, "" + numberTo);
		
		return dataListener.getData();
	}
	
	/**
	 * Print journal of selected period according to list number range [type Z1]
	 * @param deviceNumber
	 * @param docId Type of document - 1: deposit card, 2: takeout card, 3: cash report, 4: pay card
	 * @param numberFrom Number from (1-9999)
	 * @param numberTo Number to (1-9999)
	 * @throws Pegas06FMException 
	 */
	public void printJournalStructZ1(int deviceNumber, char docId, int numberFrom, int numberTo) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x5B, "" + docId, "" + numberFrom, "" + numberTo);
	}
	
	/**
	 * Get fiscal archive by time [type D1]
	 * @param deviceNumber
	 * @param journalType Type of journal - 1: page, 2: graph, 3: heading, 4: layer 4
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo Date to (ddmmyyyy)
	 * @return Fiscal archive by time
	 * @throws Pegas06FMException 
	 */
	public String getJournalFATD1(int deviceNumber, char journalType, String dateFrom, String dateTo) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0xA0, dataListener, "" + journalType, dateFrom, dateTo);
		
		return dataListener.getData();
	}
	
	/**
	 * Initialize and allow fiscal printer operations
	 * @param deviceNumber
	 * @param servicePassword Service password
	 * @throws Pegas06FMException 
	 */
	public void initFP(int deviceNumber, String servicePassword) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xF0, servicePassword);
	}
	
	/**
	 * Initialize memory module
	 * @param deviceNumber
	 * @param servicePassword Service password
	 * @throws Pegas06FMException 
	 */
	public void initFM(int deviceNumber, String servicePassword) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xF4, servicePassword);
	}
	
	/**
	 * Initialize electronic journal
	 * @param deviceNumber
	 * @throws Pegas06FMException 
	 */
	public void initELJ(int deviceNumber) throws Pegas06FMException {
		initELJ(deviceNumber,"");
	}
	
	/**
	 * Initialize electronic journal
	 * @param deviceNumber
	 * @param servicePassword Service password
	 * @throws Pegas06FMException 
	 */
	public void initELJ(int deviceNumber, String servicePassword) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xF3, servicePassword);
	}
	
	/**
	 * Defiscalization of memory module
	 * @param deviceNumber
	 * @param servicePassword Service password
	 * @throws Pegas06FMException 
	 */
	public void defiscalizationFM(int deviceNumber, String servicePassword) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xF1, servicePassword);
	}
	
	/**
	 * Get full fiscal memory block by block to file
	 * @param deviceNumber
	 * @param journalFile Full path to journal file
	 * @throws Pegas06FMException 
	 */
	public void getIntervalFDAll(int deviceNumber, String journalFile) throws Pegas06FMException {
		try {
			// Any file already at this path is overwritten. A path that cannot be opened raises
			// -10200, and any other I/O error raises -10201.
			FileOutputStream fos = new FileOutputStream(journalFile);
			FMDataFileListener dataListener = new FMDataFileListener(fos, charset);
			dataListener.setBinary(true);
			
			getCommand(deviceNumber, 0x54, dataListener);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}
	}
	
	/**
	 * Print section of fiscal memory [type F/P/S]
	 * @param deviceNumber
	 * @param printType Type of print (1: full, 2: short, 3:only header)
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo
	 * @throws Pegas06FMException 
	 */
	public void printIntervalFPD(int deviceNumber, int printType, String dateFrom, String dateTo) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x52, "" + printType, dateFrom, dateTo);
	}
	
	/**
	 * Print section of fiscal memory from archive [type F/P/S]
	 * @param deviceNumber
	 * @param printType Type of print (1: full, 2: short, 3:only header)
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo Date to (ddmmyyyy)
	 * @param archiveDb Database name from archive (xxxxxxxx)
	 * @throws Pegas06FMException 
	 */
	public void printIntervalFPDArchive(int deviceNumber, int printType, String dateFrom, String dateTo, String archiveDb) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x81, "" + printType, dateFrom, dateTo, archiveDb);
	}
	
	/**
	 * Print section of fiscal memory [type D/C]
	 * @param deviceNumber
	 * @param printType Type of print (1: full, 2: short, 3:only header)
	 * @param numberFrom Number from (1-9999)
	 * @param numberTo Number to (1-9999)
	 * @throws Pegas06FMException 
	 */
	public void printIntervalFPC(int deviceNumber, int printType, int numberFrom, int numberTo) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x53, "" + printType, "" + numberFrom, "" + numberTo);
	}
	
	/**
	 * Get section of fiscal memory by time [type D]
	 * @param deviceNumber
	 * @param printType Print type (1-full, 2-short, 3-only header)
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo Date to (ddmmyyyy)
	 * @return Section of fiscal memory
	 * @throws Pegas06FMException 
	 */
	public String getIntervalFPD(int deviceNumber, int printType, String dateFrom, String dateTo) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0x9C, dataListener, "" + printType, "" + dateFrom, "" + dateTo);
		
		return dataListener.getData();
	}
	
	/**
	 * Get section of fiscal memory by numbers [type C]
	 * @param deviceNumber
	 * @param printType Print type (1-full, 2-short, 3-only header)
	 * @param numberFrom Number from (1-9999)
	 * @param numberTo Number to (1-9999)
	 * @return Section of fiscal memory
	 * @throws Pegas06FMException 
	 */
	public String getIntervalFPC(int deviceNumber, int printType, int numberFrom, int numberTo) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0x9D, dataListener, "" + printType, "" + numberFrom, "" + numberTo);
		
		return dataListener.getData();
	}
	
	/**
	 * Cancel request to print from fiscal memory
	 * @param deviceNumber
	 * @throws Pegas06FMException 
	 */
	public void printJobCancel(int deviceNumber) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xE0);
	}
		
	/**
	 * Confirm non fiscal receipt (reprint default values)
	 * @param deviceNumber
	 * @throws Pegas06FMException 
	 */
	public void confirmNote(int deviceNumber) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xE1);
	}

	/**
	 * Verify correctness of checksum sequence number in ELJ
	 * @param deviceNumber
	 * @param closureNumber Number of last closure in system
	 * @throws Pegas06FMException 
	 */
	public void verifyCRCElj(int deviceNumber, long closureNumber) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xF5, "" + closureNumber);
	}
	
	/**
	 * Allow inspection over electronic journal
	 * @param deviceNumber
	 * @param servicePassword Service password
	 * @throws Pegas06FMException 
	 */
	public void inspectionEnabled(int deviceNumber, String servicePassword) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xF6, servicePassword);
	}
	
	/**
	 * Allow inspection over electronic journal
	 * @param deviceNumber
	 * @param servicePassword Service password
	 * @throws Pegas06FMException
	 */
	public void inspectionE(int deviceNumber, String servicePassword) throws Pegas06FMException {
		inspectionEnabled(deviceNumber, servicePassword);
	}
	
	/**
	 * Forced closure of electronic journal work cycle
	 * @param deviceNumber
	 * @throws Pegas06FMException 
	 */
	public void closeELJcard(int deviceNumber) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xF7);
		
	}
	
	/**
	 * Enabled inspection over electronic protective journal for 1-45 days
	 * @param deviceNumber
	 * @param password
	 * @param days	1-45 days
	 * @throws Pegas06FMException 
	 */
	public void inspectionE1(int deviceNumber, String password, int days) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xF9, password, "" + days);
	}
	
	/**
	 * Software reset of memory module
	 * @param deviceNumber
	 * @param password
	 * @throws Pegas06FMException
	 */	
	public void swReset(int deviceNumber, String password) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x77, password);		 
	}	
	
	
	/**
	 * Restore BCKP
	 * @param deviceNumber
	 * @param password  Service password
	 * @throws Pegas06FMException
	 */	
	public void restoreBCKP(int deviceNumber, String password) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x78, password);		 
	}
	
	/**
	 * Get BCKP
	 * @param deviceNumber
	 * @param password Service password
	 * @param page RAM page
	 * @return BCKP data
	 * @throws Pegas06FMException
	 */	
	public String getBCKP(int deviceNumber, String password, int page) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0x79, dataListener, password, "" + page);
		
		return dataListener.getData();
	}
	
	/**
	 * Read memory module test
	 * @param deviceNumber
	 * @param password Service password
	 * @param device Memory device number of memory module (1 - ELJ, 2 - FM)
	 * @throws Pegas06FMException
	 */
	public void testPegasFM(int deviceNumber, String password, int device) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x7A, password, "" + device);
	}
	
	/**
	 * Get RAM module partitions
	 * @param deviceNumber
	 * @param password Service password
	 * @return RAM module partitions
	 * @throws Pegas06FMException
	 */
	public String getRAMMP(int deviceNumber, String password) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0x7B, dataListener, password);
		
		return dataListener.getData();
	}
	
	/**
	 * Set connection to PC address, port, usb, etc.
	 * @param deviceNumber
	 * @param interfaceType 1 = network, 2 = USB, 3 = RS485, 4 = IP junction
	 * @param name Device name/IP address
	 * @throws Pegas06FMException
	 */
	public void setPCHDU(int deviceNumber, int interfaceType, String name) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xCD, "" + interfaceType, name);
	}
	
	/**
	 * Set POS location
	 * @param deviceNumber
	 * @param inputType 1 = location, 2 = contact, 3 = company, 4 = dic, 5 = ico, 6 = ic_dph, 7 = street
	 * @param varParam Parameters
	 * @throws Pegas06FMException
	 */
	public void setLocation(int deviceNumber, int inputType, String... varParam) throws Pegas06FMException {
		
		// The input type goes first, then the variable parameters in the given order. With no
		// varParam only the type is sent.
		String[] data = new String[varParam.length + 1];
		data[0] = "" + inputType;
		for (int i = 1; i < data.length; i++) {
			data[i] = varParam[i - 1];
		}
		
		executionCommand(deviceNumber, 0xCC, data);
	}	
	
	/**
	 * Set client identification number
	 * @param deviceNumber
	 * @param number Id number
	 * @param type 3 = ico, 4 = rc, 5 = dic, 6 = ic_dph, 7 = fikp, 8 = nfc
	 * @throws Pegas06FMException
	 */
	public void setClientID(int deviceNumber, String number, int type) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xCB, number, "" + type);
	}
	
	/**
	 * Print issued paragon
	 * @param deviceNumber
	 * @param serialNumber Serial number of receipt to print
	 * @param date Date of receipt in format ddmmyyyy
	 * @throws Pegas06FMException
	 */
	public void printIssuedParagon(int deviceNumber, long serialNumber, String date) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xCA, "" + serialNumber, date);
	}
	
	/**
	 * Set invoice number
	 * @param deviceNumber
	 * @param invoiceNumber Invoice number
	 * @throws Pegas06FMException
	 */
	public void setInvoiceNumber(int deviceNumber, String invoiceNumber) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xC9, invoiceNumber);
	}
	
	/**
	 * Voucher exchange
	 * @param deviceNumber
	 * @param name Commodity name
	 * @param amount Quantity
	 * @param vat Item VAT
	 * @param price Item price
	 * @param voucherNumber Voucher number
	 * @throws Pegas06FMException
	 */
	public void vymenaPoukazu(int deviceNumber, String name, double amount, char vat, double price, String voucherNumber) throws Pegas06FMException 
	{
		// Price is always rounded to 2 places. Quantity, as in itemSale, is raised to at least 3
		// decimals.
		BigDecimal dAmount = new BigDecimal("" + amount);
		BigDecimal dPrice = new BigDecimal("" + price);
		
		dPrice = dPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		if (dAmount.scale() < 3) {
			dAmount = dAmount.setScale(3, BigDecimal.ROUND_HALF_UP);
		}		
		if (dPrice.scale() < 2) {
			dPrice = dPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		
		vymenaPoukazu_str(deviceNumber, name, dAmount.toString(), "" + vat, dPrice.toString(), voucherNumber);
	}
	
	/**
	 * Voucher exchange
	 * @param deviceNumber
	 * @param name Commodity name
	 * @param amount Quantity
	 * @param vat Item VAT
	 * @param price Item price
	 * @param voucherNumber Voucher number
	 * @throws Pegas06FMException
	 */
	public void vymenaPoukazu_str(int deviceNumber, String name, String amount, String vat, String price, String voucherNumber) throws Pegas06FMException  
	{
		executionCommand(deviceNumber, 0xC0, name, amount, vat, price, voucherNumber);
	}
		
	/**
	 * Voucher exchange
	 * @param deviceNumber
	 * @param name Commodity name
	 * @param amount Quantity
	 * @param vat Item VAT
	 * @param price Item price
	 * @param voucherNumber Voucher number
	 * @throws Pegas06FMException 
	 */
	public void vymenaPoukazu(int deviceNumber, String name, String amount, String vat, String price, String voucherNumber) throws Pegas06FMException  
	{
		// The VAT and price fields pass through as given, and only the name is padded when
		// autoTwoLineItem is set.
		vymenaPoukazu_str(deviceNumber, autoTwoLineItem ? String.format("%1$-40s", name) : name, "" + amount, vat, "" + price, voucherNumber);
	}
	
	/**
	 * Voucher exchange
	 * @param deviceNumber
	 * @param name Commodity name
	 * @param amount Quantity
	 * @param vat Item VAT
	 * @param price Item price
	 * @param voucherNumber Voucher number
	 * @throws Pegas06FMException
	 */
	public void vymenaPoukazu(int deviceNumber, String name, long amount, char vat, long price, String voucherNumber) throws Pegas06FMException {
		// In this long variant both amount and price are read as hundredths and sent with 2
		// decimals. Example: amount 150 becomes 1.50.
		BigDecimal dAmount = new BigDecimal("" + amount);
		dAmount = dAmount.divide(HUNDRED);
		dAmount = dAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		BigDecimal dPrice = new BigDecimal("" + price);
		dPrice = dPrice.divide(HUNDRED);
		dPrice = dPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		vymenaPoukazu_str(deviceNumber, autoTwoLineItem ? String.format("%1$-40s", name) : name,
				dAmount.toString(), "" + vat, dPrice.toString(), voucherNumber);
	}
	
	/**
	 * Deduction from prepayment
	 * @param deviceNumber
	 * @param name Commodity name
	 * @param amount Quantity
	 * @param vat Deduct VAT
	 * @param price Deduct price
	 * @throws Pegas06FMException 
	 */
	public void odpocitanaZaloha(int deviceNumber, String name, double amount, char vat, double price) throws Pegas06FMException 
	{
		BigDecimal dAmount = new BigDecimal("" + amount);
		BigDecimal dPrice = new BigDecimal("" + price);
		dPrice = dPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		if (dAmount.scale() < 3) {
			dAmount = dAmount.setScale(3, BigDecimal.ROUND_HALF_UP);
		}		
		if (dPrice.scale() < 2) {
			dPrice = dPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		
		odpocitanaZaloha_str(deviceNumber, name, dAmount.toString(), vat, dPrice.toString());
	}
	
	/**
	 * Deduction from prepayment
	 * @param deviceNumber
	 * @param name Commodity name
	 * @param amount Quantity
	 * @param vat Deduct VAT
	 * @param price Deduct price
	 * @throws Pegas06FMException 
	 */
	public void odpocitanaZaloha_str(int deviceNumber, String name, String amount, char vat, String price) throws Pegas06FMException 
	{
		executionCommand(deviceNumber, 0xB3, name, amount, "" + vat, price);
	}
	
	/**
	 * Deduction from prepayment
	 * @param deviceNumber
	 * @param name Commodity name
	 * @param amount Quantity
	 * @param vat Deduct VAT
	 * @param price Deduct price
	 * @throws Pegas06FMException 
	 */
	public void odpocitanaZaloha(int deviceNumber, String name, String amount, char vat, String price) throws Pegas06FMException 
	{
		odpocitanaZaloha_str(deviceNumber, autoTwoLineItem ? String.format("%1$-40s", name) : name, "" + amount, vat, "" + price);
	}
	
	/**
	 * Deduction from prepayment
	 * @param deviceNumber
	 * @param name Commodity name
	 * @param amount Quantity
	 * @param vat Deduct VAT
	 * @param price Deduct price
	 * @throws Pegas06FMException
	 */
	public void odpocitanaZaloha(int deviceNumber, String name, long amount, char vat, long price) throws Pegas06FMException {
		BigDecimal dAmount = new BigDecimal("" + amount);
		// Amount and price are both hundredths here. Example: 250 becomes 2.50.
		dAmount = dAmount.divide(HUNDRED);
		dAmount = dAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		BigDecimal dPrice = new BigDecimal("" + price);
		dPrice = dPrice.divide(HUNDRED);
		dPrice = dPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		
		odpocitanaZaloha_str(deviceNumber, autoTwoLineItem ? String.format("%1$-40s", name) : name, dAmount.toString(), vat, dPrice.toString());
	}
	
	/**
	 * Obtain indication order of receipt in entire fiscal block
	 * @param deviceNumber
	 * @param inputType 1 = serial number of receipt, 2 = internal control code of receipt
	 * @param input Input data
	 * @return Output data
	 * @throws Pegas06FMException
	 */
	public String getParagonIDs(int deviceNumber, int inputType, String input) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0xAF, dataListener, "" + inputType, input);
		
		return dataListener.getData();
	}
	
	/**
	 * Obtain indication index receipt in the entire fiscal block
	 * @param deviceNumber
	 * @param inputType 1 = serial number of receipt, 2 = internal control code of receipt
	 * @param input Input data
	 * @return Output data
	 * @throws Pegas06FMException
	 */
	public String getParagonIDs2(int deviceNumber, int inputType, String input) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0xDD, dataListener, "" + inputType, input);
		
		return dataListener.getData();
	}

	/**
	 * Integration of eKasa with company system and EET identifier for invoices
	 * @param deviceNumber
	 * @param internalCode Internal code
	 * @throws Pegas06FMException
	 */
	public void setTransactionID(int deviceNumber, String internalCode) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xAE, internalCode);
	}
	
	/**
	 * Integration of eKasa with company system and EET identifier for invoices
	 * @param deviceNumber
	 * @param internalCode Internal code
	 * @throws Pegas06FMException
	 */
	public void setTransactionID2(int deviceNumber, String internalCode) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xDC, internalCode);
	}
	
	/**
	 * Print unsent SFS packets
	 * @param deviceNumber
	 * @throws Pegas06FMException
	 */
	public void printUnsentSFSpackets(int deviceNumber) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xA8);
	}
	
	/**
	 * Recipient's mail address 
	 * @param deviceNumber
	 * @param email 
	 * @throws Pegas06FMException
	 */
	public void setEmail(int deviceNumber, String email) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xA7, email);
	}
	
	/**
	 * Set SMTP client parameters 
	 * @param deviceNumber
	 * @param type Encoding type (1/2)
	 * @param address IP address
	 * @param port Port
	 * @param localDir Local directory
	 * @throws Pegas06FMException
	 */
	public void setSMTP(int deviceNumber, int type, String address, int port, String localDir) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xA6, "" + type, address, "" + port, localDir);
	}
	
	/**
	 * Send unsent SFS packets
	 * @param deviceNumber
	 * @throws Pegas06FMException
	 */
	public void sendUnsentSFSpackets(int deviceNumber) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xA2);
	}
	
	/**
	 * Set authentication key in eKasa
	 * @param deviceNumber
	 * @param password Special service password
	 * @param filePath Path to file with authentication key
	 * @throws Pegas06FMException
	 */
	public void setAutKey(int deviceNumber, String password, String filePath) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xA3, password, filePath);
	}
	
	/**
	 * Write PKCS7 encoded data to FM 
	 * @param deviceNumber
	 * @param filePath Filepath of PKCS7 data
	 * @throws Pegas06FMException
	 */
	public void setSubjectIDData(int deviceNumber, String filePath) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xA1, filePath);
	}
	
	/**
	 * Exempt VAT description
	 * @param deviceNumber
	 * @param type Item VAT type
	 * @throws Pegas06FMException
	 */
	public void popis0DPH(int deviceNumber, int type) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x9E, "" + type);
	}
	
	/**
	 * Set seller identification number
	 * @param deviceNumber
	 * @param number Id number
	 * @param type 3 = ico, 4 = rc, 5 = dic, 6 = ic_dph, 7 = fikp, 8 = nfc
	 * @throws Pegas06FMException
	 */
	public void setSellerID(int deviceNumber, String number, int type) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x96, number, "" + type);
	}

	/** 
	 * Correction receipt 
	 * @param deviceNumber
	 * @param errorCode Error code
	 * @throws Pegas06FMException
	 */
	public void opravaDokladu(int deviceNumber, String errorCode) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x95, errorCode);
	}

	/**
	 * Read the barcode
	 * @param deviceNumber
	 * @return Barcode
	 * @throws Pegas06FMException
	 */
	public String getBin(int deviceNumber) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0xA5, dataListener);
		
		return dataListener.getData();
	}
	
	/**
	 * Open drawer
	 * @param deviceNumber
	 * @param index 1 - first drawer, 2 - second drawer
	 * @throws Pegas06FMException 
	 */
	public void openDrawer(int deviceNumber, int index) throws Pegas06FMException {
		// Only indexes 1 and 2 send anything. Any other index returns without contacting the
		// device.
		switch (index) {
		case 1:
			executionCommand(deviceNumber, 0x21, "~1B~70~00~20~80");						
			break;

		case 2:
			executionCommand(deviceNumber, 0x21, "~1B~70~01~20~80");
			break;
		}		
	}
	
	/**
	 * Save specific block of ETF in a file [type F / P / S]
	 * @param deviceNumber
	 * @param printType Type of print (1: full, 2: short, 3:only header)
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo Date to (ddmmyyyy)
	 * @param filename Filepath and name of file
	 * @throws Pegas06FMException
	 */
	public void saveIntervalFPD(int deviceNumber, int printType, String dateFrom, String dateTo, String filename) throws Pegas06FMException {
		try {
			// Same error codes as getIntervalFDAll: -10200 when the file cannot be opened, -10201
			// for other I/O errors.
			FileOutputStream fos = new FileOutputStream(filename);
			FMDataFileListener dataListener = new FMDataFileListener(fos, charset);
			dataListener.setBinary(false);
			
			getCommand(deviceNumber, 0x9C, dataListener, "" + printType, "" + dateFrom, "" + dateTo);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}		
	}
	
	/**
	 * Save specific block of electronic block by CRC in a file
	 * @param deviceNumber
	 * @param printType Print type (1-full, 2-short, 3-only header)
	 * @param numberFrom Number from (1-9999)
	 * @param numberTo Number to (1-9999)
	 * @param filename Filepath and name of file
	 * @throws Pegas06FMException
	 */
	public void saveIntervalFPC(int deviceNumber, int printType, int numberFrom, int numberTo, String filename) throws Pegas06FMException {
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			FMDataFileListener dataListener = new FMDataFileListener(fos, charset);
			dataListener.setBinary(false);
			
			getCommand(deviceNumber, 0x9D, dataListener, "" + printType, "" + numberFrom, "" + numberTo);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}		
	}
	
	/**
	 * Test electronic journal
	 * @param deviceNumber
	 * @throws Pegas06FMException 
	 */
	public void testELJ(int deviceNumber) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xF8);
	}
	
	/**
	 * Save BCKP of all modules to a file
	 * @param deviceNumber
	 * @param password Service password
	 * @param page RAM page with number 1 to 15
	 * @param filename Filepath and name of file
	 * @throws Pegas06FMException 
	 */
	public void saveBCKP(int deviceNumber, String password, int page, String filename) throws Pegas06FMException {
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			FMDataFileListener dataListener = new FMDataFileListener(fos, charset);
			dataListener.setBinary(false);
			
			getCommand(deviceNumber, 0x79, dataListener, password, "" + page);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}					
	}
	
	/**
	 * Get all logs
	 * @param deviceNumber
	 * @return Log data
	 * @throws Pegas06FMException 
	 */
	public String getLogAll(int deviceNumber) throws Pegas06FMException {
		FMDataStringListener dataListener = new FMDataStringListener(charset);
		getCommand(deviceNumber, 0xFD, dataListener);
		
		return dataListener.getData();
	}
	
	/**
	 * Print oblong signature of computed RAM Flash
	 * @param deviceNumber
	 * @throws Pegas06FMException 
	 */
	public void printFlashSha1(int deviceNumber) throws Pegas06FMException {
		executionCommand(deviceNumber, 0xFE);
	}
	
	/**
	 * Save memory card to a file
	 * @param deviceNumber
	 * @param password Special service password
	 * @param filename Filepath and name of file
	 * @throws Pegas06FMException 
	 */
	public void saveRAMMP(int deviceNumber, String password, String filename) throws Pegas06FMException {
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			FMDataFileListener dataListener = new FMDataFileListener(fos, charset);
			dataListener.setBinary(false);
			
			getCommand(deviceNumber, 0x7B, dataListener, password);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}	
	}

	/**
	 * Read response via block transmission
	 * @param deviceNumber
	 * @return 16 Bit result
	 * @throws Pegas06FMException 
	 */
	public String readBlockResponse(int deviceNumber) throws Pegas06FMException 
	{		
		// Block...hlavicka
		synchronized (byteArray) {
			// The frame has no parameters: 0x1C, device, 0xEF, 0x04. The reply is read with 16-bit
			// framing and returned as text.
			byteArray.reset();
			byteArray.write(0x1C);// begin
			byteArray.write(deviceNumber);// device number
			byteArray.write(0xEF);// Command
			byteArray.write(0x04);// End
			byte[] data = byteArray.toByteArray();
			
			return blockGet16(data).toString();
		}
	}
	
	/**
	 * Set block transmission
	 * @param deviceNumber
	 * @param commands Commands
	 * @throws Pegas06FMException 
	 */
	public void setBlockTransfer(int deviceNumber, String[] commands) throws Pegas06FMException {
		setBlockTransfer(deviceNumber, commands, (byte)0x37, (byte)0x30);
	}
	
	/**
	 * Set block transmission
	 * @param deviceNumber
	 * @param commands Commands
	 * @param bufferSize Buffer size (default 0x37)
	 * @param dataType Data type (default 0x30)
	 * @throws Pegas06FMException 
	 */
	public void setBlockTransfer(int deviceNumber, String[] commands, byte bufferSize, byte dataType) throws Pegas06FMException 
	{
		
		// Block...hlavicka
		synchronized (byteArray) {
			// Header frame: the buffer size and data type each follow as one byte with a 0 after
			// it. The commands then follow as 16-bit blocks.
			byteArray.reset();
			byteArray.write(0x1C);// Zaciatok
			byteArray.write(deviceNumber);// Device number
			byteArray.write(0xEE);// Prikaz
			byteArray.write(bufferSize);
			byteArray.write(0);
			byteArray.write(dataType);// Data type
			byteArray.write(0);
			byteArray.write(0x04);// Koniec
			byte[] data = byteArray.toByteArray();
			dataOut(data);
			
			// Block...vykonavanie
			StringBuilder packet = new StringBuilder();
			for (int i = 0; i < commands.length; i++) {
				// Ak je paket prilis dlhy, odosle sa
				if (packet.length() + commands[i].length() > 256) {
					blockOut16(charsetEncode(packet.toString()), false);
					packet.setLength(0);
				}
				
				// Prida prikaz do paketu
				packet.append(commands[i]);
			}
			
			// Block...paticka
			blockOut16(charsetEncode(packet.toString()), true);
		}
	}
	
	/**
	 * Get command
	 * @param deviceNumber
	 * @param command
	 * @param dataListener Data listener
	 * @param params Parameters
	 * @throws Pegas06FMException
	 */
	public void getCommand(int deviceNumber, int command, FMDataListener dataListener, String... params) throws Pegas06FMException {
		switch (command) {
		case 0x2F:
		case 0x92:
		case 0x93:
			dataListener.setBinary(false);
			break;
		default:
			break;
		}
		
		// Same frame layout as executionCommand, but the reply is read back through blockGet into
		// dataListener while byteArray stays locked. Every caller that reuses the shared buffer
		// must hold this lock.
		synchronized (byteArray) {
			byteArray.reset();
			
			// begin
			byteArray.write(0x1C);
			
			// device number
			byteArray.write(deviceNumber);
			
			// Command
			byteArray.write(command);
			
			// Parameters			
			for (String p : params) {
				// As in executionCommand, a null parameter becomes an empty field; the separator
				// is still written.
				if (p != null) {
					byte[] bytes = charsetEncode(p);
					byteArray.write(bytes, 0, bytes.length);
				}

				byteArray.write(0);
			}
			
			// End
			byteArray.write(0x04);
			byte[] data = byteArray.toByteArray();
			blockGet(data, dataListener);
		}
	}
	
	/**
	 * Execution command
	 * @param deviceNumber
	 * @param command
	 * @param params Parameters
	 * @throws Pegas06FMException
	 */
	public void executionCommand(int deviceNumber, int command, String... params) throws Pegas06FMException {
		// Builds one command frame and sends it with dataOut. The frame is 0x1C, the device
		// number, the command byte, each parameter followed by a 0 separator, then 0x04. The lock
		// on byteArray covers the whole exchange, so two threads never interleave bytes in the
		// shared buffer or on the port. Example: device 1, command 0x23, parameter "2" gives 1C 01
		// 23 32 00 04.
		synchronized (byteArray) {
			byteArray.reset();
			
			// Begin
			byteArray.write(0x1C);
			
			// Device number
			byteArray.write(deviceNumber);
			
			// Command
			byteArray.write(command);
			
			// Parameters
			for (String p : params) {
				// A null parameter writes no bytes but still gets its 0 separator, so the device
				// sees an empty field and later fields keep their positions.
				if (p != null) {
					byte[] bytes = charsetEncode(p);
					byteArray.write(bytes, 0, bytes.length);
				}				
				byteArray.write(0);
			}
			
			// Ukoncenie
			byteArray.write(0x04);
			byte[] data = byteArray.toByteArray();
			dataOut(data);
		}
	}

	/**
	 * Prepare graphic header from BMP image
	 * @param imageIndex Image index (1-20)
	 * @param imageData BMP image data to process
	 * @throws Pegas06FMException
	 */
	public void prepareGraphicHeader(int imageIndex, byte[] imageData) throws Pegas06FMException {
		prepareGraphicHeader(imageIndex, imageData, false);
	}

	/**
	 * Prepare graphic header from BMP image
	 * @param imageIndex Image index (1-20)
	 * @param imageData BMP image data to process (1-bit bitmap only)
	 * @param inverse True = invert image data, False = don't invert image data
	 * @throws Pegas06FMException
	 */
	public void prepareGraphicHeader(int imageIndex, byte[] imageData, boolean inverse) throws Pegas06FMException {
		// Only slots 1 to 20 are accepted; any other index raises error 96 before anything is
		// stored.
		if (imageIndex < 1 || imageIndex > 20) {
			throw new Pegas06FMException(96);
		}
		
		// Turns one 1-bit BMP into the five header forms kept per slot. A pixel value of 0 becomes
		// a set bit, unless inverse is true. Pixels outside the image are clear, or set when
		// inverse is true. Within each byte the first pixel is the most significant bit. An index
		// that is reused overwrites all five forms.
		BMPLoader.BitmapHeader bh = new BMPLoader.BitmapHeader();
		int pos = bh.read(imageData);
		
		// Only 1-bit bitmaps are converted; others raise -10104. Nothing is stored for a rejected
		// image.
		if (bh.nbitcount != 1) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_BAD_LOGO_FORMAT);
		}
		// Get 2dim array data
		byte[][] data = BMPLoader.readMap1(imageData, bh, pos);
		
		// POSNET
		graphicHeadersPOSNET.put(imageIndex, imageData);
		
		// MMCB
		ByteArrayOutputStream fullImageData = new ByteArrayOutputStream();
		// Byte-row form: width in bytes, 0, height+7, 0. ByteArrayOutputStream keeps only the low
		// 8 bits of each value. Example: 20x10 pixels gives 3, 0, 17, 0.
		fullImageData.write((bh.nwidth + 7) / 8);
		fullImageData.write(0);
		fullImageData.write(bh.nheight + 7);
		fullImageData.write(0);
		
		// Body
		for (int y = 0; y < ((bh.nheight + 7) / 8) * 8; y++) {
			for (int x = 0; x < bh.nwidth; x += 8) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < 8; i++) {
					if ((x + i < bh.nwidth) && (y < bh.nheight) && (data[y][x + i] == 0)) {
						if (inverse) {
							b.append("0");
						} 
						else {
							b.append("1");
						}
					} 
					else {
						if (inverse) {
							b.append("1");
						} 
						else {
							b.append("0");
						}
					}
				}
				// The 8 characters are read as binary, first character highest. Example:
				// "10000000" gives 128.
				int st = Integer.parseInt(b.toString(), 2);
				fullImageData.write(st);
			}
		}
		graphicHeadersMMC.put(imageIndex, fullImageData.toByteArray());
		
		// MMC1
		fullImageData = new ByteArrayOutputStream();
		// Column-band form: width as low byte then high byte, followed by the number of 8-row
		// bands and 0. Example: 20x10 gives 20, 0, 2, 0.
		fullImageData.write(bh.nwidth % 256);
		fullImageData.write(bh.nwidth / 256);
		fullImageData.write((bh.nheight + 7) / 8);
		fullImageData.write(0);
		
		// Body
		for (int y = 0; y < bh.nheight; y += 8) {
			for (int x = 0; x < bh.nwidth; x++) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < 8; i++) {
					if ((y + i < bh.nheight) && (x < bh.nwidth) && (data[y + i][x] == 0)) {
						if (inverse) {
							b.append("0");
						} 
						else {
							b.append("1");
						}
					} 
					else {
						if (inverse) {
							b.append("1");
						} 
						else {
							b.append("0");
						}
					}
				}
				int st = Integer.parseInt(b.toString(), 2);
				fullImageData.write(st);
			}
		}
		graphicHeadersMMC1.put(imageIndex, fullImageData.toByteArray());
		
		// NVN
		fullImageData = new ByteArrayOutputStream();
		// Column-major form: width in bytes, 0, bands, 0. For 20x10 this gives 3, 0, 2, 0.
		fullImageData.write((bh.nwidth + 7) / 8);
		fullImageData.write(0);
		fullImageData.write((bh.nheight + 7) / 8);
		fullImageData.write(0);
		
		// Body
		for (int x = 0; x < ((bh.nwidth + 7) / 8) * 8; x++) {
			for (int y = 0; y < bh.nheight; y += 8) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < 8; i++) {
					if ((x < bh.nwidth) && ((y + i) < bh.nheight) && (data[y + i][x] == 0)) {
						if (inverse) {
							b.append("0");
						} 
						else {
							b.append("1");
						}
					} 
					else {
						if (inverse) {
							b.append("1");
						} 
						else {
							b.append("0");
						}
					}
				}
				int st = Integer.parseInt(b.toString(), 2);
				fullImageData.write(st);
			}
		}
		graphicHeadersNV.put(imageIndex, fullImageData.toByteArray());
		
		// NVN1
		fullImageData = new ByteArrayOutputStream();
		// Form with 16-bit fields: padded width in pixels (little-endian), height (little-endian),
		// then the byte 0x31. For 20x10 this gives 24, 0, 10, 0, 0x31.
		fullImageData.write((byte) (((((bh.nwidth + 7) / 8) * 8) & 0xFF)));
		fullImageData.write((byte) (((((bh.nwidth + 7) / 8) * 8) >> 8) & 0xFF));
		fullImageData.write((byte) (bh.nheight & 0xFF));
		fullImageData.write((byte) ((bh.nheight >> 8) & 0xFF));
		fullImageData.write(0x31);
		
		// Body
		for (int x = 0; x < bh.nheight; x++) {
			for (int y = 0; y < ((bh.nwidth + 7) / 8) * 8; y += 8) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < 8; i++) {
					if ((y + i < bh.nwidth) && (x < bh.nheight) && (data[x][y + i] == 0)) {
						if (inverse) {
							b.append("0");
						} 
						else {
							b.append("1");
						}
					} 
					else {
						if (inverse) {
							b.append("1");
						} 
						else {
							b.append("0");
						}
					}
				}
				int st = Integer.parseInt(b.toString(), 2);
				fullImageData.write(st);
			}
		}
		graphicHeadersNVNew.put(imageIndex, fullImageData.toByteArray());
	}
	
	/**
	 * Print scheduled reports
	 * @param deviceNumber
	 * @param reportType Report type
	 * @param journalNumber Journal number
	 * @throws Pegas06FMException
	 */
	public void printJournal(int deviceNumber, char reportType, int journalNumber) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x51, "" + reportType, "" + journalNumber);
	}
	
	/**
	 * Print yearly closure
	 * @param deviceNumber
	 * @param password Service password
	 * @throws Pegas06FMException
	 */
	public void printYearlyClosure(int deviceNumber, String password) throws Pegas06FMException {
		executionCommand(deviceNumber, 0x52, password);
	}
	
	/**
	 * Save the part of the ETF by day range to file [type D1]
	 * @param deviceNumber
	 * @param journalType Type of journal - 1: page, 2: graph, 3: heading, 4: layer 4
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo Date to (ddmmyyyy)
	 * @param filename Filepath and name of file
	 * @throws Pegas06FMException 
	 */
	public void saveJournalStructD1(int deviceNumber, char journalType,
			String dateFrom, String dateTo, String filename) throws Pegas06FMException {
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			FMDataFileListener dataListener = new FMDataFileListener(fos, charset);
			dataListener.setBinary(false);

			getCommand(deviceNumber, 0x9A, dataListener, "" + journalType,
					"" + dateFrom, "" + dateTo);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}
	}
	
	/**
	 * Get the part of the ETF by day range to file [type D1]
	 * @param deviceNumber
	 * @param journalType Type of journal - 1: page, 2: graph, 3: heading, 4: layer 4
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo Date to (ddmmyyyy)
	 * @param filename Filepath and name of file
	 * @throws Pegas06FMException
	 */
	public void saveJournalFATD1(int deviceNumber, char journalType,
			String dateFrom, String dateTo, String filename) throws Pegas06FMException 
	{
		try {
			
			FileOutputStream fos = new FileOutputStream(filename);
			FMDataFileListener dataListener = new FMDataFileListener(fos, charset);
			dataListener.setBinary(false);

			getCommand(deviceNumber, 0xA0, dataListener, "" + journalType,
					"" + dateFrom, "" + dateTo);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}
	}
	
	/**
	 * Save the part of the ETF by number range to file [type Z1]
	 * @param deviceNumber
	 * @param docId Type of document - 1: deposit card, 2: takeout card, 3: cash report, 4: pay card
	 * @param numberFrom Number from (1-9999)
	 * @param numberTo Number to (1-9999)
	 * @param filename Filepath and name of file
	 * @throws Pegas06FMException
	 */
	public void saveJournalStructZ1(int deviceNumber, char docId,
			int numberFrom, int numberTo, String filename)
			throws Pegas06FMException 
	{
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			FMDataFileListener dataListener = new FMDataFileListener(fos, charset);
			dataListener.setBinary(false);

			getCommand(deviceNumber, 0x9B, dataListener,
					"" + docId, "" + numberFrom, "" + numberTo);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}
	}
	
	/**
	 * Save the electronic journal to a file
	 * @param deviceNumber
	 * @param journalType Print type (1 - short, 2 - full)
	 * @param journalNumber 
	 * @param journalFile Full path to journal file
	 * @throws Pegas06FMException
	 */
	public void saveJournalToFile(int deviceNumber, char journalType,
			int journalNumber, String journalFile) throws Pegas06FMException 
	{
		try {
			
			FileOutputStream fos = new FileOutputStream(journalFile);
			FMDataFileListener dataListener = new FMDataFileListener(fos, charset);
			dataListener.setBinary(false);

			getCommand(deviceNumber, 0x9F, dataListener,
					"" + journalType, "" + journalNumber);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}
	}
	
	/**
	 * Save the part of the FM by time in a file [type D]
	 * @param deviceNumber
	 * @param journalType Type of journal - 1: annual, 2: monthly, 3: all, 4 : 1 day
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo Date to (ddmmyyyy)
	 * @param filename Filepath and name of file
	 * @throws Pegas06FMException 
	 */
	public void saveStructJournalD(int deviceNumber, char journalType,
			String dateFrom, String dateTo, String filename)
			throws Pegas06FMException {
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			FMDataFileListener dataListener = new FMDataFileListener(fos, charset);
			dataListener.setBinary(false);

			getCommand(deviceNumber, 0x97, dataListener,
					"" + journalType, "" + dateFrom, "" + dateTo);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}
	}
	
	/**
	 * Save the part of the FM by time in a file [type D]
	 * @param deviceNumber
	 * @param journalType Type of journal - 1: annual, 2: monthly, 3: all, 4 : 1 day
	 * @param dateFrom Date from (ddmmyyyy)
	 * @param dateTo Date to (ddmmyyyy)
	 * @param journalFile Full path to journal file
	 * @throws Pegas06FMException
	 */
	public void saveJournalStructD(int deviceNumber, char journalType,
			String dateFrom, String dateTo, String journalFile)
			throws Pegas06FMException {
		
		saveStructJournalD(deviceNumber, journalType, dateFrom, dateTo,
				journalFile);
	}
	
	/**
	 * Save the part of the FM by cash report(by number) in a file [type N]
	 * @param deviceNumber
	 * @param numberFrom Number from (1-9999)
	 * @param numberTo Number to (1-9999)
	 * @param filename Filepath and name of file
	 * @throws Pegas06FMException 
	 */
	public void saveStructJournalN(int deviceNumber, int numberFrom,
			int numberTo, String filename) throws Pegas06FMException {
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			FMDataFileListener dataListener = new FMDataFileListener(fos, charset);
			dataListener.setBinary(false);

			getCommand(deviceNumber, 0x98, dataListener,
					String.format("%1$4d", numberFrom).replace(' ', '0'),
					String.format("%1$4d", numberTo).replace(' ', '0'));
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}
	}
		
	/**
	 * Save the part of the FM by order number in a file [type Z]
	 * @param deviceNumber
	 * @param numberFrom Number from (1-9999)
	 * @param numberTo Number to (1-9999)
	 * @param filename Filepath and name of file
	 * @throws Pegas06FMException 
	 */
	public void saveJournalStructZ(int deviceNumber, int numberFrom,
			int numberTo, String filename) throws Pegas06FMException {
		
		saveStructJournalN(deviceNumber, numberFrom, numberTo, filename);
	}
	
	/**
	 * Save the part of the FM by receipt serial number in a file [type U]
	 * @param deviceNumber
	 * @param paragonSn Receipt serial number
	 * @param filename Filepath and name of file
	 * @throws Pegas06FMException 
	 */
	public void saveStructJournalSN(int deviceNumber, String paragonSn,
			String filename) throws Pegas06FMException {
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			FMDataFileListener dataListener = new FMDataFileListener(fos, charset);
			dataListener.setBinary(false);
			
			getCommand(deviceNumber, 0x99, dataListener, paragonSn);			
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.FILE_IO_ERROR);
		}
	}
	
	/**
	 * Save the part of the FM by receipt serial number in a file [type U]
	 * @param deviceNumber
	 * @param paragonSn Receipt serial number
	 * @param filename Filepath and name of file
	 * @throws Pegas06FMException 
	 */
	public void saveJournalStructU(int deviceNumber, String paragonSn,
			String filename) throws Pegas06FMException {
		
		saveStructJournalSN(deviceNumber, paragonSn, filename);
	}

    /**
	 * Send unspecified data to pegas
	 * @param data Data to send
	 * @throws Pegas06FMException
	 */
	public void sendUnspecifiedData(byte[] data) throws Pegas06FMException {
		
		// The raw bytes go out with the usual XOR checksum and ACK handling, and no framing is
		// added. The lock keeps them from interleaving with a command frame.
		synchronized (byteArray) {
			dataOut(data);
		}
	}
	
	
	/**
	 * Add a FM state listener
	 * @param listener FM signal listener
	 */
	public void addFMStateListener(FMStateListener listener) {
		
		fmStateListeners.add(listener);
	}
	
	/**
	 * Remove a FM state listener
	 * @param listener FM signal listener
	 */
	public void removeFMStateListener(FMStateListener listener) {
		
		fmStateListeners.remove(listener);
	}
	
	/**
	 * Remove all FM state listener
	 */
	public void removeAllFMStateListeners() {
		
		fmStateListeners.clear();
	}
	
	/**
	 * Get the current FM signal status
	 * @return FM signal status
	 */
	public boolean getFMSignal() {
		return fmSignal;
	}
	
	/**
	 * Get the current FM state
	 * @return FM state
	 */
	public int getFMState() {
		
		return fmState;
	}

	/**
	 * Listeners are told only when the state changes. One event object is created on first use and
	 * shared by all listeners, and none is created when no listener is registered. A listener is
	 * called while fmStateListeners is locked, so it must not add or remove listeners from another
	 * thread and wait on it.
	 */
	public void invokeFmStateListener(int state) {
		if (fmState != state) {
			fmState = state;
			
			synchronized (fmStateListeners) {
				FMStateEvent event = null;
				
				for (FMStateListener listener : fmStateListeners) {
					if (event == null) {
						event = new FMStateEvent(this, state);
					}
					
					listener.fmState(event);
				}
			}			
		}
	}
	
	/**
	 * Same change-only rule as for the state. Signal events go to the same FMStateListener list.
	 */
	public void invokeFMSignalListener(boolean signal) {
		if (fmSignal != signal) {
			fmSignal = signal;
			
			synchronized (fmStateListeners) {
				FMSignalEvent event = null;
				
				for (FMStateListener listener : fmStateListeners) {
					if (event == null) {
						event = new FMSignalEvent(this, signal);
					}
					
					listener.fmSignal(event);
				}
			}			
		}
	}
	
	// generCRC
	protected byte generCRC(byte[] data) {
		// XOR of all bytes, starting from 0. Example: 1C 01 23 04 gives 3A. An empty array gives
		// 0.
		byte xorByte = 0;
		for (int i = 0; i < data.length; i++) {
			xorByte = (byte) (xorByte ^ data[i]);
		}
		return xorByte;
	}
		
	/**
	 * Row checksum for blockGetRow. ':' and the length byte are read apart from the block, so they
	 * are folded in here to match what the device computed over the whole row.
	 */
	private byte generCRC(byte firstByte, byte secondByte,
			byte[] bytes, byte lastByte) {
		byte xorByte = 0;

		xorByte = generBCC(xorByte, firstByte);
		xorByte = generBCC(xorByte, secondByte);
		xorByte = generBCC(xorByte, bytes);
		xorByte = generBCC(xorByte, lastByte);

		return xorByte;
	}
	
	// generCRC16
	protected int generCRC16(byte[] b) {
		int crcpoc = 0;

		for (int i = 0; i < b.length; i++) {
			crcpoc = generCRC16(crcpoc, b[i]);
		}

		return crcpoc;
	}
	
	/**
	 * One byte step of a reflected CRC16 with polynomial 0x8408, started from 0 by the callers.
	 * The value stays within 16 bits because the input byte is masked to 0..255 and every step
	 * shifts right.
	 */
	private int generCRC16(int crcpoc, byte b) {
		short sB = (short) (b & 0xFF);

		// 33800 is 0x8408.
		int CRC_POLYNOM = 33800;// 0x8408;
		crcpoc ^= sB;

		for (int j = 0; j < 8; j++) {
			if ((crcpoc & 1) == 1) {
				crcpoc = (crcpoc >> 1) ^ CRC_POLYNOM;
			} 
			else {
				crcpoc = crcpoc >> 1;
			}
		}

		return crcpoc;
	}
		
	// generBCC
	protected byte generBCC(byte bcc, byte data) {
		return (byte) (bcc ^ data);
	}

	/**
	 * XOR-folds data into bcc. For an empty array bcc is returned unchanged.
	 */
	protected byte generBCC(byte bcc, byte[] data) {
		byte xorByte = bcc;
		
		for (int i = 0; i < data.length; i++) {
			xorByte = generBCC(xorByte, data[i]);
		}
		return xorByte;
	}
	
	// dataOut
	protected void dataOut(byte[] data) throws Pegas06FMException {
		// In testing mode nothing is sent or read, and the call returns as if the device had
		// acknowledged.
		if (testingMode) return;
		
		int i;
		for (i = 0; i < lowLevelCommunicationListeners.size(); i++) {
			lowLevelCommunicationListeners.get(i).nextBlockWrited();
		}
		
		byte answer;
		byte error = 0;
		byte crc;

		// The one-byte checksum is the XOR of every frame byte, sent right after the frame.
		crc = generCRC(data);

		try {
			// The body runs exactly once. A reply other than ACK or EOT ends the loop, and the
			// error byte read for it becomes the exception code.
			for (short tryCounter = 0; tryCounter < 1; tryCounter++) {
				// Stale bytes from an earlier exchange are dropped first, so the next byte read is
				// the reply to this frame.
				serial.clearInputBuffer();
				serial.send(data, this);
				serial.send(crc, this);

				// Getting response
				answer = serial.read(this);
				// 0x11 and 0x13 are flow-control bytes (XON/XOFF). They are skipped until a real
				// reply byte arrives.
				while (answer == 0x11 || answer == 0x13) {
					answer = serial.read(this);
				}
				
				// 0x06 (ACK) means the command was accepted.
				if (answer == 0x06) {
					return;
				}
				// 0x04 (EOT) from the device is reported as error code 4, without reading an error
				// byte.
				if (answer == 0x04) {					
					throw new Pegas06FMException(4);
				}

				// Any other reply is followed by one error byte, which becomes the code of the
				// exception thrown after the loop.
				error = serial.read(this);
				logger.debug("Answer: " + answer + "  Error: " + error);
			}
		}
		catch (Pegas06FMException e) {
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.SERIAL_PORT_ERROR);
		}
		
		throw new Pegas06FMException(error);
	}
		
	/**
	 * Sends a payload after a command has announced it, for example image or QR data. Chunks are
	 * at most 256 bytes, each framed as ':' , length-1, the bytes, then 0x03 on the last chunk
	 * when endOfText is set and 0x17 otherwise, followed by an XOR checksum. Example: 600 bytes go
	 * as 256, 256 and 88 with length bytes 255, 255, 87. Only the last chunk ends in 0x03.
	 */
	protected void blockOut(byte[] data, boolean endOfText) throws Pegas06FMException {
		if (testingMode) return;
		
		int i;
		for (i = 0; i < lowLevelCommunicationListeners.size(); i++) {
			lowLevelCommunicationListeners.get(i).nextBlockWrited();
		}
		
		byte answer;
		byte error = 0;
		byte crc;

		i = 0;
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

		try {
			while (i < data.length) {
				int endPos = i + 0x100;
				if (data.length < endPos) {
					endPos = data.length;
				}

				int length = endPos - i;
				dataStream.reset();
				dataStream.write(0x3A); // :
				// The length is sent minus one so that a full 256-byte chunk fits in one byte
				// (255). An empty array sends no chunk at all.
				dataStream.write(length - 1);
				for (int j = 0; j < length; j++) {
					dataStream.write(data[i + j]);
				}

				// With endOfText false even the final chunk ends in 0x17, so a following blockOut
				// call can continue the same transfer. loadGHNV relies on this.
				if (endOfText && endPos == data.length) {
					dataStream.write(0x03);
				}
				else {
					dataStream.write(0x17);
				}

				byte[] sentenceData = dataStream.toByteArray();
				crc = generCRC(sentenceData);

				short tryCounter;
				for (tryCounter = 0; tryCounter < 1; tryCounter++) {
					
					serial.clearInputBuffer();
					serial.send(sentenceData, this);
					serial.send(crc, this);

					// Getting response
					answer = serial.read(this);
					while (answer == 0x11 || answer == 0x13) {
						answer = serial.read(this);
					} 

					// ACK moves on to the next chunk.
					if (answer == 0x06) {
						break;
					}
					else if (answer == 0x03) {
						return;
					}
					else if (answer == 0x4) {
						return;
						
					}
					else {
						error = serial.read(this);
					}
				}
				// The try loop runs once, so tryCounter reaches 1 only when the reply was neither
				// ACK, 0x03 nor 0x04.
				if (tryCounter >= 1) {
					throw new Pegas06FMException(error);
				}
				i = endPos;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.SERIAL_PORT_ERROR);
		}
	}	
	
	/**
	 * Like blockOut, but chunks may be up to 65536 bytes. The length is a 16-bit little-endian
	 * count of the data bytes, with no minus one, and the checksum is the CRC16 from generCRC16,
	 * sent low byte first. Example: 300 bytes give length bytes 0x2C 0x01.
	 */
	protected void blockOut16(byte[] data, boolean endOfText) throws Pegas06FMException {
		if (testingMode) return;
		
		int i;
		for (i = 0; i < lowLevelCommunicationListeners.size(); i++) {
			lowLevelCommunicationListeners.get(i).nextBlockWrited();
		}
		
		byte answer;
		byte error = 0;
		byte highByte = 0;
		byte lowByte = 0;

		i = 0;
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

		try {
			while (i < data.length) {
				// A 65536-byte chunk has length 0x10000, whose low 16 bits are 0. The sizes the
				// header can carry faithfully are therefore 1 to 65535.
				int endPos = i + 0x10000;
				if (data.length < endPos) {
					endPos = data.length;
				}

				int length = endPos - i;
				dataStream.reset();
				dataStream.write(0x3A); // :

				// Long 16 bit
				highByte = (byte) (length >> 8 & 0xFF);
				lowByte = (byte) (length & 0xFF);
				dataStream.write(lowByte);
				dataStream.write(highByte);

				for (int j = 0; j < length; j++) {
					dataStream.write(data[i + j]);
				}

				if (endOfText && endPos == data.length) {
					dataStream.write(0x03);
				}
				else {
					dataStream.write(0x17);
				}

				byte[] sentenceData = dataStream.toByteArray();
				// The CRC covers ':' , both length bytes, the data and the end byte.
				int crc = generCRC16(sentenceData);

				short tryCounter;
				for (tryCounter = 0; tryCounter < 1; tryCounter++) {
					
					serial.clearInputBuffer();
					serial.send(sentenceData, this);

					// CRC 16
					highByte = (byte) (crc >> 8 & 0xFF);
					lowByte = (byte) (crc & 0xFF);
					serial.send(lowByte, this);
					serial.send(highByte, this);

					// Getting response
					answer = serial.read(this);
					while (answer == 0x11 || answer == 0x13) {
						answer = serial.read(this);
					}
					
					// The reply handling matches blockOut: ACK continues, while 0x03 or 0x04 stops
					// without an error.
					if (answer == 0x06) {
						break;
					}
					else if (answer == 0x03) {
						return;
					}
					else if (answer == 0x4) {
						return;
					}
					else {
						error = serial.read(this);
					}
				}
				if (tryCounter >= 1) {
					throw new Pegas06FMException(error);
				}
				i = endPos;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.SERIAL_PORT_ERROR);
		}
	}
	
	/**
	 * Sends a request frame with its XOR checksum, then reads the device's answer rows into
	 * dataListener. readStart is called before anything is sent. readEnd is called only when the
	 * last row (0x03) arrived; on any exception it is not called.
	 */
	protected void blockGet(byte[] data, FMDataListener dataListener) throws Pegas06FMException {
		// In testing mode the listener is never started or fed, so callers get whatever an
		// untouched listener returns.
		if (testingMode) return;
		
		int i;
		for (i = 0; i < lowLevelCommunicationListeners.size(); i++) {
			lowLevelCommunicationListeners.get(i).nextBlockReaded();
		}
		
		byte answer;
		byte error = 0;
		byte crc;

		logger.debug(" ** BlockGet >> GenerCRC");
		crc = generCRC(data);

		long level;
		try {
			short tryCounter;
			boolean result = false;
			
			dataListener.readStart();
			
			for (tryCounter = 0; tryCounter < 1; tryCounter++) {			
				logger.debug(" ** BlockGet >> ClearInputBuffer");
				serial.clearInputBuffer();
				
				logger.debug(" ** BlockGet >> SendData ["+tryCounter+"]");
				serial.send(data, this);
				logger.debug(" ** BlockGet >> SendCRC ["+tryCounter+"]");
				serial.send(crc, this);

				// Getting response
				logger.debug(" ** BlockGet >> ReadAnswer");
				answer = serial.read(this);
				while (answer == 0x11 || answer == 0x13) {
					answer = serial.read(this);
				}
				
				// The device answers a request with data by starting the first row with ':'.
				if (answer == ':') {
					result = true;
					break;
				}
				else if (answer == 4) {					
					throw new Pegas06FMException(4);
				}
				else if (answer != 0x15) {
					logger.debug("Odpoved na potvrdenie prijatia bloku: " + answer);
					serial.clearInputBuffer();
					serial.send((byte)4, this);

					// Przecitanie odpovedi
					serial.read(this);
					throw new Pegas06FMException(LowLevelFMConstant.FM_ASYNC_ERROR);
				}		
				
				// After NAK one error byte follows. Because the loop runs once, that byte becomes
				// the exception code below.
				error = serial.read(this);
				logger.debug(" ** BlockGet >> NACK");
			}
			if (!result) {
				throw new Pegas06FMException(error);
			}
			// Prijatie fiskalneho outputu
			level = 0;
			while (blockGetRow(level++, dataListener));
			
			dataListener.readEnd();
		}
		catch (Pegas06FMException e) {
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.SERIAL_PORT_ERROR);
		}
	}
		
	/**
	 * Variant of blockGet for replies framed by blockGetRow16 that collects the decoded text. On
	 * any failure the port is closed and reopened, and the whole request is resent, up to
	 * maxReinitPortCounter times. With the default counter of 0 the first failure is thrown. Each
	 * retry starts with a fresh result, so text from a failed attempt is dropped.
	 */
	protected StringBuilder blockGet16(byte[] data) throws Pegas06FMException {
		// In testing mode the result is always empty.
		if (testingMode) return new StringBuilder();
		
		int i;
		for (i = 0; i < lowLevelCommunicationListeners.size(); i++) {
			lowLevelCommunicationListeners.get(i).nextBlockReaded();
		}
		
		byte answer;
		byte error = 0;
		byte crc;

		long level;
		StringBuilder result;
		short reinitPortCounter = 0;
		
		logger.debug(" ** BlockGet >> GenerCRC");
		crc = generCRC(data);

		// Leaves only through the break after a complete reply or through an exception once the
		// reinit budget is used up.
		for (;;) {			
			result = new StringBuilder();
			
			try {
				short tryCounter;
				for (tryCounter = 0; tryCounter < 1; tryCounter++) {			
					logger.debug(" ** BlockGet >> ClearInputBuffer");
					serial.clearInputBuffer();
					
					logger.debug(" ** BlockGet >> SendData ["+tryCounter+"]");
					serial.send(data, this);
					logger.debug(" ** BlockGet >> SendCRC ["+tryCounter+"]");
					serial.send(crc, this);
	
					// Getting response
					logger.debug(" ** BlockGet >> ReadAnswer");
					answer = serial.read(this);
					while (answer == 0x11 || answer == 0x13) {
						answer = serial.read(this);
					}
					
					if (answer == ':') {
						break;
					}
					else if (answer == 4) {					
						throw new Pegas06FMException(4);
					}
					else if (answer != 0x15) {
						logger.debug("Odpoved na potvrdenie prijatia bloku: " + answer);
						serial.clearInputBuffer();
						serial.send((byte)4, this);
	
						// Przecitanie odpovedi
						serial.read(this);
						throw new Pegas06FMException(LowLevelFMConstant.FM_ASYNC_ERROR);
					}		
					
					error = serial.read(this);
					logger.debug(" ** BlockGet >> NACK");
				}
				
				// Uspesne vykonanie
				if (tryCounter < 1) {					
					// Prijatie fiskalneho outputu
					level = 0;
					while (blockGetRow16(result, level++));				
					
					break;
				}
				else {
					throw new Pegas06FMException(error);
				}	
			}
			catch (Pegas06FMException e) {
				// reinitPort does not call init, so the driver's behaviour flag set by openPort is
				// not reapplied.
				if (reinitPortCounter < maxReinitPortCounter) {
					reinitPortCounter++;				
					reinitPort();
				}
				else {
					throw e;
				}
			}
			catch (Exception e) {
				if (reinitPortCounter < maxReinitPortCounter) {
					reinitPortCounter++;				
					reinitPort();
				}
				else {
					e.printStackTrace();
					throw new Pegas06FMException(LowLevelFMConstant.SERIAL_PORT_ERROR);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reads one row after its leading ':' has been consumed. A row is a length byte n, n+1 data
	 * bytes, an end byte and an XOR checksum over ':' , n, the data and the end byte. It returns
	 * true when another row follows (end byte 23, ETB) and false on the last row (end byte 3,
	 * ETX). Example: length byte 4 means 5 data bytes.
	 */
	private boolean blockGetRow(long level, FMDataListener dataListener) throws Pegas06FMException {
		// In testing mode true is returned, so a loop calling this would never end. Only blockGet
		// calls it, and blockGet has already returned in testing mode.
		if (testingMode) return true;
		
		int i;
		for (i = 0; i < lowLevelCommunicationListeners.size(); i++) {
			lowLevelCommunicationListeners.get(i).nextBlockReaded();
		}
		
		try {
			short tryCounter = 0;
			byte dataLength;
			byte endBlock;
			byte crc;
			StringBuilder resultRow = new StringBuilder();

			for (;;) {
				resultRow.setLength(0);

				// Dlzka pride v binarnej hodnote
				dataLength = serial.read(this);

				// Masked to 0..255 so that length bytes of 128 and above do not go negative. The
				// buffer is therefore 1 to 256 bytes.
				byte[] block = new byte[(dataLength & 0xFF) + 1];
				for (i = 0; i < block.length; i++) {
					block[i] = serial.read(this);
				}

				// Poslednny pride kontrola
				endBlock = serial.read(this);

				// Kontrola BCC
				crc = serial.read(this);

				if (generCRC((byte) ':', dataLength, block, endBlock) == crc) {
					resultRow.append(charsetDecode(block));

					// After ETB an ACK (6) is sent, and the next row must again start with ':'
					// (flow-control bytes skipped). The block goes to the listener only after that
					// check, so a row is delivered only once the device has agreed to continue.
					if (endBlock == 23) {
						serial.clearInputBuffer();
						serial.send((byte) 6, this);

						// Kontrola zaciatku noveho riadku
						byte state = serial.read(this);
						while (state == 0x11 || state == 0x13) {
							state = serial.read(this);
						}

						if (state == ':') {
							dataListener.dataReaded(block);
							return true;
						}
						else if (state == 4) {
							throw new Pegas06FMException(4);
						}
						else {
							logger.debug("Odpoved na potvrdenie prijatia bloku: " + state);
							serial.clearInputBuffer();
							serial.send((byte)4, this);

							// Przecitanie odpovedi
							serial.read(this);
							throw new Pegas06FMException(LowLevelFMConstant.FM_ASYNC_ERROR);
						}
					}
					else if (endBlock == 3) {
						// Koniec
						serial.clearInputBuffer();
						serial.send((byte) 3, this);

						dataListener.dataReaded(block);
						return false;
					}
					else {
						// Incorrect packet
						logger.debug("Odpoved na potvrdenie prijatia bloku: " + endBlock);
						serial.clearInputBuffer();
						serial.send((byte)4, this);

						// Przecitanie odpovedi
						serial.read(this);
						throw new Pegas06FMException(LowLevelFMConstant.FM_ASYNC_ERROR);
					}
				}
				else {
					logger.warn("Bad BCC from FM - Trying again ");
					serial.clearInputBuffer();
					serial.send((byte)21, this);

					byte state = serial.read(this);
					if (state == ':') {
						tryCounter++;
					}
					else if (state == 4) {
						throw new Pegas06FMException(4);
					}
					else {
						logger.debug("Odpoved na NACK po zlom BCC: " + state);
						serial.clearInputBuffer();
						serial.send((byte) 4, this);

						// Przecitanie odpovedi
						serial.read(this);

						throw new Pegas06FMException(LowLevelFMConstant.FM_ASYNC_ERROR);
					}
				}
			}
		}
		catch (Pegas06FMException e) {
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.SERIAL_PORT_ERROR);
		}
	}
	
	/**
	 * Reads one row after its leading ':' has been consumed. A row is a 16-bit little-endian
	 * length (the exact data byte count, unlike the single-byte form), the data, an end byte and a
	 * little-endian CRC16. The CRC is computed over ':' , both length bytes, the data and the end
	 * byte. The decoded text goes into result only after the row is accepted. The ETB/ETX
	 * handshake is the same as in blockGetRow.
	 */
	private boolean blockGetRow16(StringBuilder result, long level) throws Pegas06FMException {
		if (testingMode) return true;
		
		int i;
		for (i = 0; i < lowLevelCommunicationListeners.size(); i++) {
			lowLevelCommunicationListeners.get(i).nextBlockReaded();
		}
		
		try {
			short tryCounter = 0;
			byte endBlock;
			StringBuilder resultRow = new StringBuilder();

			for (;;) {
				resultRow.setLength(0);

				// Dlzka pride v 16 bitovej hodnote				
				byte dataLow = serial.read(this);
				byte dataHigh = serial.read(this);
				
				// Both bytes are masked so that values 128 and above are not sign-extended.
				// Example: low 0x2C, high 0x01 gives 300.
				int dataLength = (int) ((dataHigh << 8) & 0xFF00 | dataLow & 0xFF);
				// The CRC starts at 0 and is fed ':' first, because the caller already consumed
				// that byte.
				int crcCalc = 0;
				crcCalc = generCRC16(crcCalc, (byte)':');
				crcCalc = generCRC16(crcCalc, dataLow);
				crcCalc = generCRC16(crcCalc, dataHigh);

				byte[] block = new byte[dataLength];
				for (i = 0; i < block.length; i++) {
					block[i] = serial.read(this);
				}

				// Poslednny pride kontrola
				endBlock = serial.read(this);

				// Kontrola BCC
				dataLow = serial.read(this);
				dataHigh = serial.read(this);
				int crc = (int)(dataHigh << 8 & 0xFF00 | dataLow & 0xFF);				

				for (i = 0; i < block.length; i++) {
					crcCalc = generCRC16(crcCalc, block[i]);
				}
				
				crcCalc = generCRC16(crcCalc, endBlock);

				// A mismatch triggers the same unbounded NAK retry as in blockGetRow.
				if (crcCalc == crc) {
					resultRow.append(charsetDecode(block));

					if (endBlock == 23) {
						serial.clearInputBuffer();
						serial.send((byte) 6, this);

						// Kontrola zaciatku noveho riadku
						byte state = serial.read(this);
						while (state == 0x11 || state == 0x13) {
							state = serial.read(this);
						}

						if (state == ':') {
							result.append(resultRow);
							return true;
						}
						else if (state == 4) {
							throw new Pegas06FMException(4);
						}
						else {
							logger.debug("Odpoved na potvrdenie prijatia bloku: " + state);
							serial.clearInputBuffer();
							serial.send((byte)4, this);

							// Przecitanie odpovedi
							serial.read(this);
							throw new Pegas06FMException(LowLevelFMConstant.FM_ASYNC_ERROR);
						}
					}
					else if (endBlock == 3) {
						// Koniec
						serial.clearInputBuffer();
						serial.send((byte) 3, this);

						result.append(resultRow);
						return false;
					}
					else {
						logger.debug("Odpoved na potvrdenie prijatia bloku: " + endBlock);
						serial.clearInputBuffer();
						serial.send((byte)4, this);

						// Przecitanie odpovedi
						serial.read(this);
						throw new Pegas06FMException(LowLevelFMConstant.FM_ASYNC_ERROR);
					}
				}
				else {
					logger.warn("Bad BCC from FM - Trying again ");
					serial.clearInputBuffer();
					serial.send((byte)21, this);

					byte state = serial.read(this);
					if (state == ':') {
						tryCounter++;
					}
					else if (state == 4) {
						throw new Pegas06FMException(4);
					}
					else {
						logger.debug("Odpoved na NACK po zlom BCC: " + state);
						serial.clearInputBuffer();
						serial.send((byte) 4, this);

						// Przecitanie odpovedi
						serial.read(this);

						throw new Pegas06FMException(LowLevelFMConstant.FM_ASYNC_ERROR);
					}
				}
			}
		}
		catch (Pegas06FMException e) {
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Pegas06FMException(LowLevelFMConstant.SERIAL_PORT_ERROR);
		}
	}
		
	/**
     * Set charset for string decoding
     * @param charset Charset type
     * @return True if charset is supported, otherwise False
     */
	public boolean setCharset(Charset charset) {
		switch (charset) {
		case CP1250:
			try {
        		// If CP1250 is not available, false is returned and the previous charset stays in
        		// use.
        		this.charset = java.nio.charset.Charset.forName("CP1250");
        		return true;
			}
			catch (Exception e) {
				return false;
			}                				
	    case CP852:
	    	try {
	    		this.charset = java.nio.charset.Charset.forName("CP852");        							
			} 
			catch (Exception e) {
				// CP852 always succeeds, because it falls back to the bundled implementation.
				this.charset = new Cp852Charset();
			}
	    	return true;
		default:
			return false;
		}
	}
	
	/**
	 * Encode string to byte array
	 * @param data String to encode
	 * @return Encoded byte array
	 */
	protected byte[] charsetEncode(String data) {		
		// All outgoing text is encoded with the current charset, which defaults to CP852.
		return charset.encode(data).array();
	}
	
	/**
	 * Decode byte array to string
	 * @param data Byte array to decode
	 * @return Decoded string
	 */
	protected String charsetDecode(byte[] data) {		
		// Incoming row bytes are decoded with the same charset that is used for sending.
		return charset.decode(ByteBuffer.wrap(data)).toString();
	}
}
