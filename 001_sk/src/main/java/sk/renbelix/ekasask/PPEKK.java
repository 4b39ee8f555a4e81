/*
 * Runs one fiscal cash-register instance per id, kept in a static registry; each instance owns a
 * local transaction database, a CHDU connection with its event callback, an SFS sender, the
 * current printer and a background resend thread. Connecting reads authentication, identity and
 * configuration from the CHDU and compares them with the local copies to derive ppekkState, which
 * gates almost every later command with a fixed order of error codes. process(), finishParagon()
 * and processCorrection() render print blocks, send server-bound documents to SFS, store the
 * response and status in the CHDU, and then print through LPT transactions or render an e-mail
 * image. The CHDU callback, the command methods and the resend thread share ppekkState, swId, the
 * license flag and the printer, and printer writes are serialized by synchronizing on the
 * instance. Listeners are notified at each step, and an exception from one listener is logged and
 * swallowed.
 */
package sk.renbelix.ekasask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.chdu.CHDUState;
import sk.renbelix.ekasask.chdu.CHDUChecker;
import sk.renbelix.ekasask.command.EKasaServerMessageInterface;
import sk.renbelix.ekasask.command.continuousprint.AbstractContinuousPrintCommand;
import sk.renbelix.ekasask.command.continuousprint.CashIn;
import sk.renbelix.ekasask.command.continuousprint.CashOut;
import sk.renbelix.ekasask.command.continuousprint.InternalDocument;
import sk.renbelix.ekasask.command.continuousprint.InvalidReceipt;
import sk.renbelix.ekasask.command.continuousprint.PaymentOfClaim;
import sk.renbelix.ekasask.command.continuousprint.Receipt;
import sk.renbelix.ekasask.enumeration.AUTHENTICATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.CHDU_EXPIRATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.CHDU_SPACE_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.LICENSE_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;
import sk.renbelix.ekasask.enumeration.DISPLAY_TYPE;
import sk.renbelix.ekasask.enumeration.PPEKK_STATE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.platform.Platform;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import sk.renbelix.common.image.Image;
import sk.renbelix.ekasask.chdu.StatusResponse;
import sk.renbelix.ekasask.command.ElectronicReceiptInterface;
import sk.renbelix.ekasask.command.ReceiptNumberInterface;
import sk.renbelix.ekasask.enumeration.EVENT_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.RESEND_STATUS;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.printer.driver.BmpPrinter;
import sk.renbelix.ekasask.sfs.EKasaResponseException;
import java.text.SimpleDateFormat;
import sk.renbelix.ekasask.chdu.TransferStatistics;
import sk.renbelix.ekasask.chdu.StorageInfo;
import sk.renbelix.ekasask.chdu.ReceiptRequest;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.Correction;
import sk.renbelix.ekasask.command.Display;
import sk.renbelix.ekasask.command.Location;
import sk.renbelix.ekasask.command.PrintInterface;
import sk.renbelix.ekasask.command.internal.ChduConnect;
import sk.renbelix.ekasask.command.internal.ChduDisconnect;
import sk.renbelix.ekasask.command.internal.CreateChduIndex;
import sk.renbelix.ekasask.command.internal.GetCertificateInfo;
import sk.renbelix.ekasask.command.internal.GetChduAuthPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduAuthPacketVersion;
import sk.renbelix.ekasask.command.internal.GetChduConfigPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduConfigPacketVersion;
import sk.renbelix.ekasask.command.internal.GetChduConnectionInfo;
import sk.renbelix.ekasask.command.internal.GetChduDataPacket;
import sk.renbelix.ekasask.command.internal.GetChduDataPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduDataPacketVersion;
import sk.renbelix.ekasask.command.internal.GetChduExpirationPacket;
import sk.renbelix.ekasask.command.internal.GetChduExpirationPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduExpirationPacketVersion;
import sk.renbelix.ekasask.command.internal.GetChduIdentPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduIdentPacketVersion;
import sk.renbelix.ekasask.command.internal.GetChduIndex;
import sk.renbelix.ekasask.command.internal.GetChduIndexPacket;
import sk.renbelix.ekasask.command.internal.GetChduIndexPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduIndexPacketVersion;
import sk.renbelix.ekasask.command.internal.GetChduInfo;
import sk.renbelix.ekasask.command.internal.GetChduSize;
import sk.renbelix.ekasask.command.internal.GetConfigurationInfo;
import sk.renbelix.ekasask.command.internal.GetIdentityInfo;
import sk.renbelix.ekasask.command.internal.GetPrinterState;
import sk.renbelix.ekasask.command.internal.GetUnsendedTransaction;
import sk.renbelix.ekasask.command.internal.LoadLogo;
import sk.renbelix.ekasask.command.internal.PrintLastReceiptCopy;
import sk.renbelix.ekasask.command.internal.PrintTransactionCopy;
import sk.renbelix.ekasask.command.internal.SetPrinterEsc;
import sk.renbelix.ekasask.command.internal.SynchronizeData;
import sk.renbelix.ekasask.command.internal.UnsendedTransaction;
import sk.renbelix.ekasask.command.internal.Upgrade;
import sk.renbelix.ekasask.command.internal.response.ChduConnectResponse;
import sk.renbelix.ekasask.command.internal.response.ChduConnectionInfoResponse;
import sk.renbelix.ekasask.command.internal.response.ChduDisconnectResponse;
import sk.renbelix.ekasask.command.internal.response.ChduInfoResponse;
import sk.renbelix.ekasask.command.internal.response.ChduSizeResponse;
import sk.renbelix.ekasask.command.internal.response.GetCertificateInfoResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduAuthPacketCountResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduAuthPacketVersionResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduConfigPacketCountResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduConfigPacketVersionResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduDataPacketCountResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduDataPacketResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduDataPacketVersionResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduExpirationPacketCountResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduExpirationPacketResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduExpirationPacketVersionResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduIdentPacketCountResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduIdentPacketVersionResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduIndexPacketCountResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduIndexPacketResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduIndexPacketVersionResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduIndexResponse;
import sk.renbelix.ekasask.command.internal.response.GetConfigurationInfoResponse;
import sk.renbelix.ekasask.command.internal.response.GetIdentityInfoResponse;
import sk.renbelix.ekasask.command.internal.response.GetPrinterStateResponse;
import sk.renbelix.ekasask.command.internal.response.SetPrinterEscResponse;
import sk.renbelix.ekasask.command.internal.response.UnsendedTransactionResponse;
import sk.renbelix.ekasask.command.setup.ChangeConnectionStringAtChdu;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationData;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationPassword;
import sk.renbelix.ekasask.command.setup.SetupItemIdentityData;
import sk.renbelix.ekasask.command.setup.SetupItemInterface;
import sk.renbelix.ekasask.enumeration.SYNCHRO_TYPE;
import sk.renbelix.ekasask.printer.PrinterStatus;
import sk.renbelix.ekasask.xmlparser.IdentityData;
import sk.renbelix.ekasask.command.CorrectHelper;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Hlavna trieda pre pracu s PPEKK a modulom CHDU.
 */
public final class PPEKK {

    /**
     * Default logger.
     */
    public static Logger logger = LoggerManager.getLogger(PPEKK.class.getName());

    /**
     * Static, so one value is shared by every installed instance; it is read and written only
     * through the static setter and getter near the end of the class, which do no instance or UUID
     * checks.
     */
    private static String lastSfsTime = null;
    /**
     * Map of instances.
     */
    private static Map<Long, PPEKK> instances = new HashMap<Long, PPEKK>();

    /**
     * Instance UUID.
     */
    private UUID for__3;

    /**
     * Instance ID.
     */
    private long instanceId;

    /**
     * List of listeners.
     */
    private List<PPEKKListener> listeners = new ArrayList<PPEKKListener>();

    /**
     * List of instance CHDU listeners.
     */
    private List<PPEKKChduListener> chduListeners = new ArrayList<PPEKKChduListener>();

    /**
     * General instance configuration.
     */
    private root.const_.TransactionDatabase db;

    /**
     * Actual CHDU.
     */
    private sk.renbelix.ekasask.chdu.ChduConnection case__2;

    /**
     * Actual printer.
     */
    private AbstractPrinter currentPrinter = null;

    /**
     * SFS sender instance.
     */
    private sk.renbelix.ekasask.sfs.EKasaServer eKasaServer;

    /**
     * Actual configuration.
     */
    private sk.renbelix.chdu.parameter.ChduContext currentConfiguration;

    /**
     * Configuration in CHDU data.
     */
    private sk.renbelix.chdu.parameter.ChduContext configurationInChdu = sk.renbelix.chdu.parameter.ChduContext.create(null, null, null);

    /**
     * Generated software id.
     */
    private String swId = "";

    /**
     * License state.
     */
    private boolean void__2 = false;

    /**
     * Skip printer check on continuous print.
     */
    private boolean printerInitialized = false;

    /**
     * Initialization status.
     */
    private PPEKK_STATE ppekkState = PPEKK_STATE.CHDU_NOT_READY;

    /**
     * Synchronization required flag.
     */
    private boolean indexSynchronizationRequired = false;

    /**
     * Main background worker.
     */
    private ResendTransactionTask resendTask = new ResendTransactionTask();

    /**
     * Received bytes handler used for communication with CHDU.
     */
    private CHDUChecker final_ = null;

    /**
     * Actual CHDU state.
     */
    private CHDUState float_ = new CHDUState();

    /**
     * Actual continuous print command.
     */
    private AbstractContinuousPrintCommand continuousPrintCommand = null;

    /**
     * Holds the expiration parameters loaded or created by for__3(). do__8 replaces it only after
     * a blocked copy has been written to the CHDU, and int__2 writes the current value back. In
     * the shown code it stays null until for__3() has run at least once.
     */
    private sk.renbelix.chdu.parameter.ChduParameters super_ = null;

    /**
     * Static, so the code set through setLicenseCode on any instance is the value that
     * getLicenseCode returns on every instance, even though both are instance methods.
     */
    private static String throw_ = null;

    private static int[] while_;

    private static int[] double_;

    static {
        // Add crypto provider
        Platform.AddCryptoProvider();
    }

    /**
     * Createing PPEKK instance.
     *
     * @param id PPEKK ID
     * @param initString PPEKK initialization string
     *
     * @return PPEKK instance
     *
     * @throws EKasaException Exception for creating PPEKK instance
     */
    public static synchronized PPEKK install(long id, String initString) throws EKasaException {
        // The null resolves to the single-listener overload, which passes a null CHDU listener on
        // to an overload that fixes autoConnect to true. A new instance created through this path
        // therefore connects to the CHDU during install.
        return install(id, initString, null);
    }

    /**
     * Createing PPEKK instance.
     *
     * @param id PPEKK ID
     * @param initString PPEKK initialization string
     * @param autoConnect autoConnect
     *
     * @return PPEKK instance
     *
     * @throws EKasaException Exception for creating PPEKK instance
     */
    public static synchronized PPEKK install(long id, String initString, boolean autoConnect) throws EKasaException {
        // Forwards to the overload taking a listener and the flag, with no listener, so the
        // caller's autoConnect choice reaches the five-argument form unchanged.
        return install(id, initString, null, autoConnect);
    }

    /**
     * Createing PPEKK instance.
     *
     * @param id PPEKK ID
     * @param initString PPEKK initialization string
     * @param listener PPEKK listener, null acceptable
     *
     * @return PPEKK instance
     *
     * @throws EKasaException Exception for creating PPEKK instance
     */
    public static synchronized PPEKK install(long id, String initString, PPEKKListener listener) throws EKasaException {
        // A null cannot bind to a boolean parameter, so this call resolves to the overload taking
        // a PPEKKChduListener, which in turn sets autoConnect to true.
        return install(id, initString, listener, null);
    }

    /**
     * Createing PPEKK instance.
     *
     * @param id PPEKK ID
     * @param initString PPEKK initialization string
     * @param listener PPEKK listener, null acceptable
     * @param autoConnect autoConnect
     *
     * @return PPEKK instance
     *
     * @throws EKasaException Exception for creating PPEKK instance
     */
    public static synchronized PPEKK install(long id, String initString, PPEKKListener listener, boolean autoConnect) throws EKasaException {
        // Adds a null CHDU listener and keeps the caller's autoConnect value.
        return install(id, initString, listener, null, autoConnect);
    }

    /**
     * Createing PPEKK instance.
     *
     * @param id PPEKK ID
     * @param initString PPEKK initialization string
     * @param listener PPEKK listener, null acceptable
     * @param chduListener PPEKK CHDU listener, null acceptable
     *
     * @return PPEKK instance
     *
     * @throws EKasaException Exception for creating PPEKK instance
     */
    public static synchronized PPEKK install(long id, String initString, PPEKKListener listener, PPEKKChduListener chduListener) throws EKasaException {
        // Defaults autoConnect to true, so an instance created here runs connectAndCheckChdu
        // inside install and its state is already evaluated when the call returns.
        return install(id, initString, listener, chduListener, true);
    }

    /**
     * Createing PPEKK instance.
     *
     * @param id PPEKK ID
     * @param initString PPEKK initialization string
     * @param listener PPEKK listener, null acceptable
     * @param chduListener PPEKK CHDU listener, null acceptable
     * @param autoConnect autoConnect
     *
     * @return PPEKK instance
     *
     * @throws EKasaException Exception for creating PPEKK instance
     */
    public static synchronized PPEKK install(long id, String initString, PPEKKListener listener, PPEKKChduListener chduListener, boolean autoConnect) throws EKasaException {
        // Returns the registered instance for the id. The init string must equal the literal
        // compared below; any other value throws before the registry is read or changed, and a
        // null initString throws NullPointerException at the equals call.
        PPEKK ppekk = null;

        if (initString.equals("AA1")) {
            // Both the static method lock and the map lock are held, so lookup, creation,
            // registration and start for an id cannot interleave with another install, uninstall
            // or uninstallAll.
            synchronized (instances) {
                // An existing instance is reused as it is: listeners are attached but start() is
                // not called again, so autoConnect has no effect on the second install.
                // addListener skips a listener that is already present, while addChduListener does
                // not, so installing twice with the same CHDU listener registers it twice.
                if (instances.containsKey(id)) {
                    ppekk = instances.get(id);
                    if (listener != null) {
                        ppekk.addListener(listener);
                    }
                    if (chduListener != null) {
                        ppekk.addChduListener(chduListener);
                    }
                } else {
                    // The listeners are attached before start(), so the chduLoadConfig event
                    // raised by the first connection check, and any CHDU callback fired while
                    // connecting, already reach them.
                    ppekk = new PPEKK(id);
                    instances.put(id, ppekk);
                    if (listener != null) {
                        ppekk.addListener(listener);
                    }
                    if (chduListener != null) {
                        ppekk.addChduListener(chduListener);
                    }

                    // start() launches the resend thread and, with autoConnect, connects and
                    // evaluates ppekkState; an exception from it propagates to the caller of
                    // install.
                    ppekk.start(autoConnect);
                }
            }
        } else {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_INIT_STRING);
        }

        return ppekk;
    }

    /**
     * Uninstall all PPEKK instances.
     */
    public static synchronized void uninstallAll() {
        synchronized (instances) {
            // iterate over a copy, uninstall removes entries from the map
            for (long id : new ArrayList<Long>(instances.keySet())) {
                uninstall(id);
            }
        }
    }

    /**
     * Uninstall PPEKK instance identified by ID.
     *
     * @param id Instance ID
     */
    public static synchronized void uninstall(long id) {
        synchronized (instances) {
            // The instance leaves the registry first; then its resend thread is stopped, which
            // blocks until the loop status is WAITING, and finally the CHDU is disconnected.
            // Exceptions from stop() are swallowed so the disconnect step is still reached.
            PPEKK ppekk = instances.remove(id);
            try {
                ppekk.stop();
            } catch (Exception ex) {
                // do nothing
            }
            if (ppekk != null && ppekk.case__2 != null) {
                ppekk.case__2.disconnect();
            }
        }
    }

    /**
     * Return PPEKK instance identified by ID.
     *
     * @param id Instance ID
     *
     * @return PPEKK instance or null
     *
     * @throws EKasaException EKasa exception
     */
    public static synchronized PPEKK getPpekk(long id) throws EKasaException {
        // Returns null rather than throwing when no instance was installed for the id.
        if (PPEKK.instances.containsKey(id)) {
            return PPEKK.instances.get(id);

        }
        return null;
    }

    /**
     * Constructor.
     *
     * @param id Instance ID
     *
     * @throws EKasaException Exception for creating PPEKK instance
     */
    private PPEKK(long id) throws EKasaException {
        // set application default language
        final Locale myLocale = new Locale("sk");
        // Localization.setBundle is a static call, so every construction resets the shared
        // localization to the bundle for the Slovak locale, for all instances in the process.
        Localization.setBundle(ResourceBundle.getBundle("sk.renbelix.ekasask.localization.ekasask", myLocale));

        // create instance UUID
        for__3 = UUID.randomUUID();

        // PPEKK id
        this.instanceId = id;

        // create general config
        db = new root.const_.TransactionDatabase(Platform.GetDataDirectory(), id);

        Platform.CreateAndSetPrinterRendererInstance();

        // create CHDU
        final PPEKK ppekk = this;
        // The CHDU layer reports its events through this callback. Each handler updates float_ and
        // instance fields and then notifies chduListeners, catching every listener's exception so
        // one failing listener does not stop the others.
        case__2 = sk.renbelix.ekasask.chdu.ChduConnection.create(this, for__3, new sk.renbelix.ekasask.chdu.ChduCallback() {
            // transaction ID updated
            @Override
            public final void onTransactionId(Transaction.ID actualTransactionID) {
                // Long.parseLong needs format() to yield decimal digits only; a
                // NumberFormatException would propagate out of the callback into the CHDU layer.
                final String strTransactionId = actualTransactionID.format();
                final long currentTransactionIndex = Long.parseLong(strTransactionId);

                ppekk.float_.setTransactionId(strTransactionId);

                // Requests an index rebuild on every transaction index that is a multiple of
                // getIndexSynchronizationCount(): with a count of 100, indices 100 and 200 set the
                // flag while 150 does not. The resend thread consumes the flag and clears it; a
                // count of zero would throw ArithmeticException here.
                if (currentTransactionIndex % Configuration.getIndexSynchronizationCount() == 0L) {
                    ppekk.indexSynchronizationRequired = true;
                }
            }

            // CHDU connected
            @Override
            public final void onConnect() {
                try {

                    // The CHDU is fetched through the UUID-gated accessor with the instance's own
                    // UUID, so this call passes the gate.
                    final sk.renbelix.ekasask.chdu.ChduConnection chdu = ppekk.getCHDU(ppekk.for__3);

                    final String chduNumber = chdu.serialNumber;

                    // The license flag is cleared first, so if the check below fails commands stay
                    // blocked with code 40.
                    ppekk.void__2 = false;

                    // A serial number flagged by isSerialNumberInvalid must be registered through
                    // a static register(String) method of a class loaded by name, and only a
                    // Boolean true result grants the license. A class that cannot be loaded, a
                    // missing method or an exception thrown inside register is logged as fatal and
                    // leaves the flag false.
                    if (sk.renbelix.ekasask.chdu.ChduConnection.isSerialNumberInvalid(chduNumber)) {
                        boolean ok = false;
                        try {
                            Class licenseClass = Class.forName("sk.renbelix.ekasask.client.License");

                            Method method = licenseClass.getMethod("register", String.class);

                            if ((Boolean) method.invoke(null, chduNumber)) {
                                ok = true;
                            }
                        } catch (Exception ex) {
                            logger.fatal("Check license for CHDU", ex);
                        }

                        if (ok) {
                            ppekk.void__2 = true;
                        }
                    } else {
                        // Any other serial number grants the license without the reflective call.
                        ppekk.void__2 = true;
                    }

                    // swId is recomputed on every connect from the CHDU type and version; if
                    // hashing fails it becomes null, and commands then fail with code 39.
                    ppekk.generateSwId();

                    // Alert states and CHDU dates are reset for the newly connected device;
                    // for__3() and the resend thread fill them in again later.
                    ppekk.float_.setLastAuthenticationAlertType(AUTHENTICATION_ALERT_TYPE.OK);
                    ppekk.float_.setLastChduExpirationAlertType(CHDU_EXPIRATION_ALERT_TYPE.OK);
                    ppekk.float_.setLastChduSpaceAlertType(CHDU_SPACE_ALERT_TYPE.OK);
                    ppekk.float_.setChduInitializationDate(null);
                    ppekk.float_.setChduExpirationDate(null);

                    // A new checker is bound to this connection. The resend thread runs its daily
                    // alert checks only while final_ is non-null, so alerts start only after the
                    // first successful connect.
                    ppekk.final_ = CHDUChecker.create(ppekk.for__3, ppekk);

                    ppekk.float_.setConnected(true);

                    Date conectDate = new Date();
                    // The connect time is taken once before the loop, so every CHDU listener
                    // receives the same timestamp.
                    for (PPEKKChduListener chduL : ppekk.chduListeners) {
                        try {
                            chduL.onChduConnect(ppekk, conectDate);
                        } catch (Exception ex) {
                            logger.fatal("ERROR OnChduConnect listener", ex);
                        }
                    }

                    // Save data
                    if (!ppekk.db.isSynchronized(ppekk.case__2.serialNumber, ppekk.case__2.getTransactionId())) {
                        // Runs only when the database does not record this serial number and
                        // current transaction ID as synchronized, so reconnecting to the same
                        // device at the same position skips it. for__3() loads the expiration
                        // parameters before the full sync, and the elapsed milliseconds are
                        // written to standard output.
                        long time = System.currentTimeMillis();
                        ppekk.for__3();
                        ppekk.synchronizeChduToPpekk();
                        System.out.println("sync [" + (System.currentTimeMillis() - time) + "]");
                    }
                } catch (EKasaException ex) {
                    // Any EKasaException in the connect handling leaves the instance as if
                    // disconnected: not ready, no swId, no license, and marked not connected in
                    // float_. Listeners that were already notified of the connect are not told
                    // about this.
                    logger.error("Error getting CHDU info in onChduConnect listener event: " + ex.getMessage());
                    ppekk.ppekkState = PPEKK_STATE.CHDU_NOT_READY;
                    ppekk.swId = null;
                    ppekk.void__2 = false;

                    ppekk.float_.setConnected(false);
                }

            }

            // CHDU disconnected
            @Override
            public final void onDisconnect() {
                // Everything derived from the device is dropped, so the next command or
                // registration sees CHDU_NOT_READY and reconnects through connectAndCheckChdu.
                ppekk.swId = null;

                ppekk.void__2 = false;

                ppekk.ppekkState = PPEKK_STATE.CHDU_NOT_READY;

                // configurationInChdu is replaced with an empty context, so no data from the
                // disconnected device is reported through getChduConfiguration or used by Setup
                // validation until the next connect.
                ppekk.configurationInChdu = sk.renbelix.chdu.parameter.ChduContext.create(null, null, null);

                ppekk.float_.setConnected(false);

                Date disconnectDate = new Date();
                for (PPEKKChduListener chduL : ppekk.chduListeners) {
                    try {
                        chduL.onChduDisconnect(ppekk, disconnectDate);
                    } catch (Exception ex) {
                        logger.fatal("ERROR OnChduDisconnect listener", ex);
                    }
                }
            }

            // transmit started
            @Override
            public final void onTransmitStart() {
                // The transmitted flag in float_ stays true from this event until onTransmitEnd;
                // the event time is taken once, so all listeners get the same timestamp.
                Date eventDate = new Date(System.currentTimeMillis());
                ppekk.float_.setTransmitted(true);

                for (PPEKKChduListener chduL : ppekk.chduListeners) {
                    try {
                        chduL.onChduPacket(ppekk, PPEKKChduListener.COMMUNICATION_TYPE.TRANSMIT_START, eventDate);
                    } catch (Exception ex) {
                        logger.fatal("ERROR OnChduPacket listener", ex);
                    }
                }
            }

            // transmit finished
            @Override
            public final void onTransmitEnd() {
                // Clears the flag set by onTransmitStart and reports TRANSMIT_END with a fresh
                // timestamp.
                Date eventDate = new Date(System.currentTimeMillis());
                ppekk.float_.setTransmitted(false);

                for (PPEKKChduListener chduL : ppekk.chduListeners) {
                    try {
                        chduL.onChduPacket(ppekk, PPEKKChduListener.COMMUNICATION_TYPE.TRANSMIT_END, eventDate);
                    } catch (Exception ex) {
                        logger.fatal("ERROR onChduPacket listener", ex);
                    }
                }
            }

            // receive started
            @Override
            public final void onReceiveStart() {
                // Mirrors onTransmitStart for the receive direction, setting the received flag
                // until onReceiveEnd.
                Date eventDate = new Date(System.currentTimeMillis());
                ppekk.float_.setReceived(true);

                for (PPEKKChduListener chduL : ppekk.chduListeners) {
                    try {
                        chduL.onChduPacket(ppekk, PPEKKChduListener.COMMUNICATION_TYPE.RECEIVE_START, eventDate);
                    } catch (Exception ex) {
                        logger.fatal("ERROR OnChduPacket listener", ex);
                    }
                }

            }

            // receive finished
            @Override
            public final void onReceiveEnd() {
                // Clears the receive flag set by onReceiveStart before notifying listeners.
                Date eventDate = new Date(System.currentTimeMillis());

                ppekk.float_.setReceived(false);

                for (PPEKKChduListener chduL : ppekk.chduListeners) {
                    try {
                        chduL.onChduPacket(ppekk, PPEKKChduListener.COMMUNICATION_TYPE.RECEIVE_END, eventDate);
                    } catch (Exception ex) {
                        logger.fatal("ERROR OnChduPacket listener", ex);
                    }
                }
            }

            @Override
            public final void onCancel() {

            }

        });

        // create SFS sender
        eKasaServer = sk.renbelix.ekasask.sfs.EKasaServer.create(this, for__3);
    }

    /**
     * Return instance ID.
     *
     * @return Instance ID
     */
    public final long getId() {
        return instanceId;
    }

    /**
     * Return actual printer instance.
     *
     * @return Printer instance or null
     */
    public final AbstractPrinter getPrinter() {
        // Null until a connect finds a printerType in the local configuration; a later connect
        // without a type keeps the previous printer object.
        return currentPrinter;
    }

    /**
     * Return display type.
     *
     * @param display Display number
     *
     * @return Display type or null
     */
    public final DISPLAY_TYPE getDisplay(DISPLAY_NUMBER display) {
        // Returns null when no local configuration is loaded or the selected display is not
        // configured; INTERNAL maps to display1 and EXTERNAL to display2.
        if ((currentConfiguration == null) || (currentConfiguration.getConfiguration() == null)) {
            return null;
        }

        switch (display) {
            case INTERNAL:
                if (currentConfiguration.getConfiguration().display1 == null) {
                    return null;
                } else {
                    return currentConfiguration.getConfiguration().display1.getDisplayType();
                }
            case EXTERNAL:
                if (currentConfiguration.getConfiguration().display2 == null) {
                    return null;
                } else {
                    return currentConfiguration.getConfiguration().display2.getDisplayType();
                }
        }

        return null;
    }

    /**
     * Return PPEKK configuration.
     *
     * @param ppekkUID PPEKK UUID
     *
     * @return PPEKK configuration
     *
     * @throws EKasaException on any error
     */
    public final sk.renbelix.chdu.parameter.ChduContext getConfiguration(UUID ppekkUID) throws EKasaException {
        // The UUID works as a gate: only a caller passing this instance's random UUID receives the
        // local configuration, and any other value throws the UUID error code.
        if (for__3.equals(ppekkUID)) {
            return currentConfiguration;
        }

        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
    }

    /**
     * @param date date of the document
     * @return true when the VAT rates valid from 2025 apply on the date
     */
    public static boolean is2025(Date date) {
        // A null date yields false; otherwise the millisecond time is compared inclusively with
        // Configuration.getStartDateVat2025(), so a date exactly at that instant counts as true.
        return date != null && date.getTime() >= Configuration.getStartDateVat2025();
    }

    /**
     * Return CHDU configuration.
     *
     * @param ppekkUID PPEKK UUID
     *
     * @return CHDU configuration
     *
     * @throws EKasaException on any error
     */
    public final sk.renbelix.chdu.parameter.ChduContext getChduConfiguration(UUID ppekkUID) throws EKasaException {
        // Same UUID gate as getConfiguration, but returns the context read from the CHDU at the
        // last connect, which is empty after a disconnect.
        if (for__3.equals(ppekkUID)) {
            return configurationInChdu;
        }

        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
    }

    /**
     * Add PPEKK listener.
     *
     * @param listener Listener
     */
    public final void addListener(PPEKKListener listener) {
        // Duplicates are detected with equals and ignored, unlike addChduListener, which always
        // appends.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Add PPEKK listener for CHDU events.
     *
     * @param listener Listener
     */
    public final void addChduListener(PPEKKChduListener listener) {
        // No duplicate check: adding the same listener twice makes it receive every CHDU event
        // twice, and removeChduListener removes only one of the two entries.
        chduListeners.add(listener);
    }

    /**
     * Remove listener identified (instance comparison) by listener instance.
     *
     * @param listener Listener
     *
     * @return true if success
     */
    public final boolean removeListener(PPEKKListener listener) {
        // ArrayList.remove drops the first element equal to the listener and reports whether one
        // was found.
        return listeners.remove(listener);
    }

    /**
     * Remove CHDU listener identified (instance comparison) by listener
     * instance.
     *
     * @param listener Listener
     *
     * @return true if success
     */
    public final boolean removeChduListener(PPEKKChduListener listener) {
        // Removes one occurrence, so a listener added twice stays registered once after a single
        // call.
        return chduListeners.remove(listener);
    }

    /**
     * Remove all listener.
     */
    public final void removeAllListener() {
        listeners.clear();
    }

    /**
     * Remove all CHDU listener.
     */
    public final void removeAllChduListener() {
        chduListeners.clear();
    }

    /**
     * Start processing resources.
     *
     * @param autoConnect autoConnect
     *
     * @throws EKasaException on start error
     */
    private void start(boolean autoConnect) throws EKasaException {
        // The resend thread starts before any connection attempt and idles in WAITING until
        // setResendStatus(RUNNING) is called.
        resendTask.start();

        if (autoConnect) {
            // Without autoConnect the state stays CHDU_NOT_READY until the first command or
            // registration triggers a reconnect.
            connectAndCheckChdu(null, null);
        }
    }

    /**
     * Stop processing.
     */
    private void stop() {
        try {
            // Exceptions from the task's stop are swallowed, so uninstall continues to the CHDU
            // disconnect.
            resendTask.stop();
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Reconnect to communicate device.
     *
     * @throws EKasaException on connection error
     */
    private void reconnect() throws EKasaException {
        // Passes null connection strings; connect() is invoked only when the channel is closed, so
        // an open channel is reused and only the initialization and consistency checks rerun.
        connectAndCheckChdu(null, null);
    }

    /**
     * Connect CHDU and check its configuration.
     *
     * @param connectionString connection string
     * @param secondaryConnectionString secondary connection string
     *
     * @throws EKasaException on connection error
     */
    private void connectAndCheckChdu(String connectionString, String secondaryConnectionString) throws EKasaException {
        // create configuration for target CHDU
        currentConfiguration = sk.renbelix.chdu.parameter.ChduContext.create(db.currentConfiguration, db.currentAuthentication, db.currentIdentity);

        // The local context was rebuilt from the database just before this block, so a Setup or
        // SynchronizeData that changed database values is picked up by the reconnect that follows
        // it.
        try {

            // open channel
            if (!case__2.isConnected()) {
                // Only a closed channel is opened; an open channel keeps its existing connection
                // even when new connection strings are passed.
                case__2.connect(connectionString, secondaryConnectionString);
            }

            try {
                // The device is initialized only while swId is null or empty, that is before the
                // first successful connect callback or after a disconnect or failure; any
                // exception is ignored and the checks below still run.
                if ((swId == null) || swId.isEmpty()) {
                    case__2.initialize();
                }
            } catch (Exception ex) {
                // do nothing
            }

            // create new printer instance
            String printerName;
            // A printer is created only when the configuration names a type; otherwise
            // currentPrinter keeps the previous object, possibly null.
            if ((printerName = currentConfiguration.getConfiguration().printerType) != null) {
                currentPrinter = AbstractPrinter.getInstance(printerName);
            }

            // Reset so the next print operation sends the printer's init sequence again through
            // initPrinter.
            printerInitialized = false;

            // Cleared before reading, so an exception that escapes the reads below leaves an empty
            // context rather than data from an earlier device.
            configurationInChdu = sk.renbelix.chdu.parameter.ChduContext.create(null, null, null);

            // checkState starts at READY and each of the three checks below may overwrite it, so
            // the last failing check wins. Example: an empty local authentication gives
            // NOT_INITIALIZED_AUTHENTICATION, a differing identity then turns it into
            // CHDU_PPEKK_MISMATCH, and a failed configuration read overrides both with EMPTY_CHDU
            // or CHDU_NOT_READY.
            PPEKK_STATE checkState = PPEKK_STATE.READY;

            // get configuration
            PPEKKConfiguration chduConfig = null;
            PPEKKAuthentication chduAuth = null;
            PPEKKIdentity chduIdent = null;

            // get authentication first to check stored configuration
            try {
                // A failed key read counts as uninitialized authentication; after a successful
                // read, an empty local authentication is uninitialized and a local value that
                // differs from the CHDU one is a mismatch.
                chduAuth = case__2.readSfsKeys();

                if (currentConfiguration.getAuthentication().isEmpty()) {
                    checkState = PPEKK_STATE.NOT_INITIALIZED_AUTHENTICATION;
                } else {
                    // compare configuration with CHDU
                    if (!currentConfiguration.getAuthentication().equals(chduAuth)) {
                        checkState = PPEKK_STATE.CHDU_PPEKK_MISMATCH;
                    }
                }
            } catch (EKasaException e) {
                checkState = PPEKK_STATE.NOT_INITIALIZED_AUTHENTICATION;
            }
            // get identity to check stored configuration
            try {
                // Identity rules: both sides empty gives NOT_INITIALIZED_IDENTITY, empty locally
                // but present on the CHDU gives a mismatch, and a non-empty local identity must
                // equal the CHDU identity.
                chduIdent = case__2.readUserIdentification();

                if(currentConfiguration.getIdentity().isEmpty() == true){
                    if (chduIdent.isEmpty()) {
                        checkState = PPEKK_STATE.NOT_INITIALIZED_IDENTITY;
                    } else {
                        checkState = PPEKK_STATE.CHDU_PPEKK_MISMATCH;
                    }
                } else {
                    // compare configuration with CHDU
                    if (!currentConfiguration.getIdentity().equals(chduIdent)) {
                        checkState = PPEKK_STATE.CHDU_PPEKK_MISMATCH;
                    }
                }

            } catch (EKasaException e) {
                checkState = PPEKK_STATE.NOT_INITIALIZED_IDENTITY;
            }
            try {// get remaining configuration from CHDU
                // The local connection string is copied into the CHDU configuration before the
                // comparison, so a device that differs only in that string does not count as a
                // mismatch.
                chduConfig = case__2.readConfiguration();
                
                if (chduConfig != null && currentConfiguration != null && currentConfiguration.getConfiguration() != null && currentConfiguration.getConfiguration().chduConnectionString != null) {
                    chduConfig.chduConnectionString = currentConfiguration.getConfiguration().chduConnectionString;
                }

                // compare configuration with CHDU
                if (!currentConfiguration.getConfiguration().equals(chduConfig)) {
                    checkState = PPEKK_STATE.CHDU_PPEKK_MISMATCH;
                }
            } catch (EKasaException e) {
                // A failed configuration read on an open channel means the CHDU holds no
                // configuration; on a closed channel the device is treated as not ready.
                if (case__2.isConnected()) {
                    checkState = PPEKK_STATE.EMPTY_CHDU;
                } else {
                    checkState = PPEKK_STATE.CHDU_NOT_READY;
                }
            }

            // What was read, with any part possibly null, becomes the CHDU-side context that Setup
            // validation, SynchronizeData and the resend thread's alert checks work with.
            configurationInChdu = sk.renbelix.chdu.parameter.ChduContext.create(chduConfig, chduAuth, chduIdent);

            // The state is published once, after all three reads, so other threads see either the
            // old value or the final one and never the intermediate checkState values.
            ppekkState = checkState;

            // Listeners receive the CHDU configuration serialized as INI text and the identity
            // data, and either may be null when its read failed.
            invokeEventChduLoadConfig(chduConfig, chduIdent);
        } catch (EKasaException ex) {
            // A CHDU connection error is absorbed as CHDU_NOT_READY so later commands retry the
            // connection; every other EKasaException reaches the caller.
            if (ex.getErrorCode() == EKasaException.ERROR_CODE_EKASA_ERROR_CONNECTION_CHDU) {
                ppekkState = PPEKK_STATE.CHDU_NOT_READY;
            } else {
                throw ex;
            }
        }
    }

    // CONTINUOUS PRINT COMMANDS
    /**
     * Register new continuous print command.
     *
     * @param cmd Command
     *
     * @throws EKasaException on any error
     */
    public final void registerContinuousPrintCommand(AbstractContinuousPrintCommand cmd) throws EKasaException {
        // Prepares a continuous-print document: ensures a CHDU is connected, checks the license
        // for fiscal document types and makes cmd the single current command.
        logger.debug("Create paragon");

        if (case__2 != null) {
            logger.info("Opening channel");
            case__2.sendKeepAlive();
        }

        // check CHDU initialization state
        if (ppekkState == PPEKK_STATE.CHDU_NOT_READY) {
            // One reconnect is attempted per call; if the state is still CHDU_NOT_READY
            // afterwards, registration fails with code 7. Other states, such as a mismatch, are
            // not checked here and surface later in continuousPrint.
            connectAndCheckChdu(null, null);
        }
        if (ppekkState == PPEKK_STATE.CHDU_NOT_READY) {
            throw new EKasaException(7L);
        }

        // Only the six document types listed here go through LicenseCheck.do__4; an exception from
        // it propagates before the field below is assigned, so the previously registered command
        // stays current.
        if ((cmd instanceof CashIn) || (cmd instanceof CashOut) || (cmd instanceof InternalDocument) || (cmd instanceof InvalidReceipt) || (cmd instanceof Receipt) || (cmd instanceof PaymentOfClaim)) {
            LicenseCheck.do__4(for__3, this);
        }

        if (continuousPrintCommand != null) {
            destroyParagon();
        }

        // A single command is current at any time; isActualContinuousPrintCommand compares
        // callers' commands by reference against this field.
        continuousPrintCommand = cmd;
        continuousPrintCommand.setPPEKKUID(for__3);
    }

    /**
     * Check continuous print command is actual registered command.
     *
     * @param cmd Command
     *
     * @return true if command is actual else false
     */
    public final boolean isActualContinuousPrintCommand(AbstractContinuousPrintCommand cmd) {
        // Reference equality, so an equal but distinct command object is not treated as the
        // current one.
        if (continuousPrintCommand == cmd) {
            return true;
        }

        return false;
    }

    /**
     * Delete actual paragon.
     *
     * @throws EKasaException on any error
     */
    public final void destroyParagon() throws EKasaException {
    }

    /**
     * Process continuous print data.
     *
     * @param ppekkUID PPEKK UUID
     * @param cmd Command
     * @param data Command data
     * @param transactionId Transaction ID
     * @param lastPacket Last packet flag
     *
     * @throws EKasaException on any error
     */
    public final void continuousPrint(UUID ppekkUID, AbstractContinuousPrintCommand cmd, byte[] data, String transactionId, boolean lastPacket) throws EKasaException {
        // Sends one packet of continuous-print data to the CHDU after checking state, license,
        // printer and device readiness; the finally block restarts keep-alive whether the send
        // succeeded or not. The ppekkUID argument is not consulted by this method.
        try {

            if (case__2 != null) {
                logger.info("Opening channel");
                case__2.sendKeepAlive();
            }

            // check CHDU initialization state
            if (ppekkState == PPEKK_STATE.CHDU_NOT_READY) {
                // As in registration, one reconnect is attempted per call before the
                // CHDU_NOT_READY check.
                connectAndCheckChdu(null, null);
            }
            if (ppekkState == PPEKK_STATE.CHDU_NOT_READY) {
                throw new EKasaException(7L);
            }

            // check initialization state
            if (ppekkState == PPEKK_STATE.CHDU_PPEKK_MISMATCH) {
                // The checks run in a fixed order, so the first matching condition decides the
                // code: a mismatch reports 31 even if swId is also null, and a missing swId
                // reports 39 before the identity, authentication and empty-CHDU states are
                // examined.
                logger.warn("Command processing finished [ERROR:" + ppekkState.name() + "");
                throw new EKasaException(31L);
            }

            if (swId == null) {
                logger.warn("Command processing finished [ERROR:" + ppekkState.name() + "");
                throw new EKasaException(39L);
            }

            if (ppekkState == PPEKK_STATE.NOT_INITIALIZED_IDENTITY) {
                logger.warn("Command processing finished [ERROR:" + ppekkState.name() + "");
                throw new EKasaException(28L);
            }

            if (ppekkState == PPEKK_STATE.NOT_INITIALIZED_AUTHENTICATION) {
                logger.warn("Command processing finished [ERROR:" + ppekkState.name() + "");
                throw new EKasaException(22L);
            }

            if (ppekkState == PPEKK_STATE.EMPTY_CHDU) {
                logger.warn("Command processing finished [ERROR:" + ppekkState.name() + "");
                throw new EKasaException(8L);
            }

            if (ppekkState == PPEKK_STATE.CHDU_NOT_READY) {
                logger.warn("Command processing finished [ERROR:" + ppekkState.name() + "");
                throw new EKasaException(7L);
            }

            // check license
            if (void__2 == false) {
                // The license flag is checked only after every state check has passed, so an
                // unlicensed device in a mismatch state reports 31, not 40.
                logger.warn("Command processing finished [ERROR:" + ppekkState.name() + "");
                throw new EKasaException(40L);
            }

            if (currentPrinter == null) {

                // Without a configured printer the call fails with code 15 before anything is sent
                // to the CHDU.
                throw new EKasaException(15L);
            }

            if (!printerInitialized) {
                // The init sequence is sent once per connect; initPrinter sets printerInitialized
                // only after its send succeeds, so a failure is retried on the next call.
                initPrinter(currentPrinter, case__2);
            }

            // While the database holds a transaction awaiting correction, server-bound documents
            // are refused with code 37.
            if (cmd instanceof EKasaServerMessageInterface && db.getTransactionToCorrect() != null) {
                throw new EKasaException(37L);
            }

            // wait for online printer
            PrinterEsc espReply;
            // The printer connection query is sent as an escape through the CHDU; an empty reply
            // means the printer did not answer and gives code 23. Printers whose
            // getPrinterConnectionStatus returns null skip this probe.
            if ((espReply = currentPrinter.getPrinterConnectionStatus()) != null) {
                byte[] packet = case__2.sendEscape(espReply.getEsc(), espReply.getResposneCount());

                if (packet.length == 0) {
                    // throw device not responding
                    logger.debug("Printer not responding");
                    throw new EKasaException(23L);
                }
            }

            // Waits up to 30 polls of 100 ms, about three seconds, for the CHDU to report ready;
            // the counter is tested before each sleep, so the check after the thirtieth sleep
            // throws code 23.
            int counter = 30;
            while (!case__2.isDeviceReady()) {
                if (counter == 0) {
                    throw new EKasaException(23L);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    logger.debug("PPEKK.process", ex);
                }
                counter--;
            }

            // send data to CHDU
            sk.renbelix.ekasask.chdu.LastPacketMessage d = new sk.renbelix.ekasask.chdu.LastPacketMessage(transactionId, lastPacket, data);
            // The packet goes to the CHDU wrapped with its transaction ID and the lastPacket flag,
            // which finishParagon sets to true for the closing packet.
            case__2.sendTransaction(d);
        } finally {
            if (case__2 != null) {
                case__2.startKeepAlive();
            }
        }
    }

	/**
     * Finish paragon
     *
     * @param body first part of body
     * @param paragon paragon which is going to be printed
     * @param transactionId transaction id
     */
    public final void finishParagon(byte[] body, AbstractContinuousPrintCommand paragon, String transactionId) throws EKasaException {
        // Completes a continuous-print document: renders the footer, sends server-bound documents
        // to SFS and records the answer in the CHDU, then either prints the closing part or
        // e-mails a rendered image. The keep-alive is restarted in the finally block.
        try {
            logger.debug("eKasa document [gener paragon footer for printing]'");
            // eKasa email
            boolean electronicReceipt = false;
            // E-mail delivery is requested by the document, but the SFS step below switches it off
            // on any non-zero status.
            if (paragon instanceof ElectronicReceiptInterface) {
                electronicReceipt = ((ElectronicReceiptInterface) paragon).isElectronicReceipt();
                logger.debug("\temail:" + ((ElectronicReceiptInterface) paragon).getEmail());
            }

            if (paragon instanceof EKasaServerMessageInterface) {
                // Refused with code 37 while the database holds a transaction to correct, before
                // any footer is rendered or anything is sent.
                if (db.getTransactionToCorrect() != null) {
                    throw new EKasaException(37L);
                }
            }

            ByteArrayOutputStream footerBaos = new ByteArrayOutputStream();
            // Renders the footer for the physical printer starting at row 0. The returned row
            // count is kept in printData and later passed on to printFiscalFooter.
            int bodyRow = paragon.printFinalFooter(case__2.serialNumber, currentPrinter, currentConfiguration, footerBaos, 0);
            // Footer
            byte[] footer = footerBaos.toByteArray();

            // PrintBlocks bundles the body passed in, the rendered footer and the footer's row
            // count, which the fiscal footer later continues from.
            sk.renbelix.ekasask.printer.PrintBlocks printData = new sk.renbelix.ekasask.printer.PrintBlocks(body, footer, bodyRow);

            // Response from eKasa
            sk.renbelix.ekasask.sfs.FiscalResponse eKasaReturn = null;
            // Body
            byte[] eKasaBody = new byte[0];
            PPEKKListener.ReceiptInfo receiptInfo = null;
            // Server-bound documents are sent as body followed by footer in one array; for example
            // a 300-byte body and an 80-byte footer give 380 bytes with the footer starting at
            // offset 300.
            if (paragon instanceof EKasaServerMessageInterface) {
                // Prepare print data - Print data together
                eKasaBody = new byte[printData.receiptBlock.length + printData.footerBlock.length];
                System.arraycopy(printData.receiptBlock, 0, eKasaBody, 0, printData.receiptBlock.length);
                System.arraycopy(printData.footerBlock, 0, eKasaBody, printData.receiptBlock.length, printData.footerBlock.length);
                // START is raised with status 0 and no receipt info before the send, so listeners
                // see the attempt even if sendToServer throws.
                this.invokeEventDocumentSend(for__3, transactionId, transactionId, paragon.getUUID(), 0, false, eKasaBody, null, EVENT_TYPE.START);
                // Send to eKasa
                eKasaReturn = eKasaServer.sendToServer(for__3, null, transactionId, (EKasaServerMessageInterface) paragon, eKasaBody);
                logger.debug("eKasa document [gener receipt body]'");
                // Any non-zero response disables the electronic receipt
                if (eKasaReturn.status != 0) {
                    logger.warn("eKasa document [SFS response error " + eKasaReturn.status + "]'");
                    electronicReceipt = false;
                }
                // Receipt info
                receiptInfo = new PPEKKListener.ReceiptInfo(eKasaReturn.okp, eKasaReturn.pkp, eKasaReturn.uid,
                        eKasaReturn.qrCode, eKasaReturn.receiptNumber, eKasaReturn.creationMonth);
                // Store response in chdu
                sk.renbelix.chdu.parameter.ChduResponse param = new sk.renbelix.chdu.parameter.ChduResponse(eKasaReturn.response, eKasaReturn.status,
                        eKasaReturn.errorMessage, eKasaReturn.qrCode, eKasaReturn.originTransactionId);
                // The raw SFS response and a status record are both stored in the CHDU under the
                // document's own transaction ID; the status record carries 'R' for
                // receipt-numbered documents, 'L' otherwise, and the text
                // creationMonth/receiptNumber, so a receipt number 42 gives the month followed by
                // "/42".
                sk.renbelix.ekasask.chdu.CHDUTransaction chduCommand = new sk.renbelix.ekasask.chdu.CHDUTransaction(
                        sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_RESPONSE, transactionId, param.toBytes());
                case__2.sendTransaction(chduCommand);
                // Store status in chdu
                StatusResponse eKasaStatus = new StatusResponse(eKasaReturn.status, null, paragon instanceof ReceiptNumberInterface ? 'R' : 'L',
                        eKasaReturn.creationMonth + "/" + eKasaReturn.receiptNumber);
                chduCommand = new sk.renbelix.ekasask.chdu.CHDUTransaction(sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_STATUS, transactionId,
                        eKasaStatus.toBytes());
                case__2.sendTransaction(chduCommand);
                // In case of ERROR (0 is OK, -999999 is TIMEOUT)
                if (eKasaReturn.status != 0 && eKasaReturn.status != -999999) {
                    // Both records are already written when the error is raised, so a rejected
                    // document still leaves its SFS answer in the CHDU; the ERROR event carries
                    // the status and receipt info before the EKasaResponseException is thrown.
                    invokeEventDocumentSend(for__3, transactionId, transactionId, paragon.getUUID(), eKasaReturn.status, false, eKasaBody, receiptInfo,
                            EVENT_TYPE.ERROR);

                    logger.error("eKasa document error [not OK, not TIMEOUT]'");
                    throw new EKasaResponseException(eKasaReturn.status, eKasaReturn.errorMessage);
                }
                // A timeout reaches this END event like a success; only the offline header and the
                // resend wake-up later tell the two apart.
                this.invokeEventDocumentSend(for__3, transactionId, transactionId, paragon.getUUID(), eKasaReturn.status, false, eKasaBody, receiptInfo,
                        EVENT_TYPE.END);
            }

            // Electronic receipt
            if (electronicReceipt) {
                // E-mail path: the whole document is re-rendered with the e-mail printer, body
                // from row 0 and footer continuing at the body's row count, and is turned into an
                // Image for the mail event instead of being printed.
                logger.debug("eKasa document [preparing electronical document]'");
                ((ElectronicReceiptInterface) paragon).getElectronicReceipt();
                String email = ((ElectronicReceiptInterface) paragon).getEmail();

                BmpPrinter emailPrinter = currentPrinter.getEmailPrinter();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int receiptRow = paragon.printBody(case__2.serialNumber, emailPrinter, currentConfiguration, getId(), baos, 0);
                byte[] emailReceipt = baos.toByteArray();

                // reset() empties the reused buffer so the footer bytes do not include the body.
                baos.reset();
                int footerRow = paragon.printFinalFooter(case__2.serialNumber, emailPrinter, currentConfiguration, baos, receiptRow);
                byte[] emailFooter = baos.toByteArray();

                sk.renbelix.ekasask.printer.PrintBlocks emailPrintData = new sk.renbelix.ekasask.printer.PrintBlocks(emailReceipt, emailFooter, footerRow);

                baos = new ByteArrayOutputStream();
                baos.write(emailPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                // Any non-zero status, the timeout value included, adds the centred offline header
                // above the receipt.
                if (eKasaReturn != null && eKasaReturn.status != 0) {
                    baos.write(Printer.alignText(emailPrinter, Localization.getString("paragon.offline_receipt"), PRINT_ALIGNMENT.CENTER));
                    baos.write(emailPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                }
                baos.write(emailPrintData.receiptBlock);
                // The fiscal footer is added only when an SFS answer exists, so documents that are
                // not sent to the server carry none.
                if (eKasaReturn != null) {
                    paragon.printFiscalFooter(emailPrinter, currentConfiguration, baos, emailPrintData.rows, eKasaReturn.uid, eKasaReturn.pkp,
                            eKasaReturn.okp, eKasaReturn.qrCode);
                }
                baos.write(emailPrintData.footerBlock);
                baos.write(emailPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
                // Create image

                byte[] tmpData = baos.toByteArray();
                // render turns the accumulated escape-sequence bytes into an image for the mail
                // listeners; nothing goes to the CHDU on this path.
                Image receipt = emailPrinter.render(tmpData);

                invokeEventMail(for__3, transactionId, paragon.getUUID(), email, receipt, receiptInfo);
            } else {
                // Print path: the stream holds the default sequence, the offline header when
                // needed, the fiscal footer and the footer block; the body bytes passed in are not
                // written into it.
                logger.debug("eKasa document [preparing printing]'");
                // Print
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                if (eKasaReturn != null && eKasaReturn.status != 0) {
                    baos.write(Printer.alignText(currentPrinter, Localization.getString("paragon.offline_receipt"), PRINT_ALIGNMENT.CENTER));
                    baos.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                }
                if (eKasaReturn != null) {
                    paragon.printFiscalFooter(currentPrinter, currentConfiguration, baos, printData.rows, eKasaReturn.uid, eKasaReturn.pkp,
                            eKasaReturn.okp, eKasaReturn.qrCode);
                }
                baos.write(printData.footerBlock);
                // print is taken before the cut sequence is appended, so listeners receive the
                // document without the cut while the CHDU gets eKasaPrint with it.
                byte[] print = baos.toByteArray();
                if (paragon.isAutoCutter()) {
                    baos.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
                }
                byte[] eKasaPrint = baos.toByteArray();

                // Print
                this.invokeEventDocumentPrint(for__3, transactionId, transactionId, paragon, print, eKasaBody, receiptInfo, EVENT_TYPE.START);
                // Sent through continuousPrint as the last packet under the same transaction ID,
                // so the state, license, printer and readiness checks run again.
                continuousPrint(for__3, paragon, eKasaPrint, transactionId, true);
                this.invokeEventDocumentPrint(for__3, transactionId, transactionId, paragon, print, eKasaBody, receiptInfo, EVENT_TYPE.END);
            }
            // Only a zero status, not a timeout, updates the CHDU expiration state for
            // receipt-numbered documents and wakes the resend thread to send queued documents.
            if (eKasaReturn != null && eKasaReturn.status == 0) {
                if (paragon instanceof ReceiptNumberInterface) {
                    do__8((ReceiptNumberInterface) paragon);
                }
                resendTask.setResendStatus(RESEND_STATUS.RUNNING);
            }

        } catch (IOException e) {
            // I/O errors from writing the buffers are reported as code 24.
            throw new EKasaException(24L, e);
        } finally {
            if (case__2 != null) {
                case__2.startKeepAlive();
            }

        }
    }

	/**
	 * Central command dispatcher: checks the command type, handles the connection commands, then
	 * read-only, setup and synchronization handlers, and finally state-gated printing and fiscal
	 * documents. Checks and handlers depend on their order, so moving a branch can change which
	 * error code a caller sees.
	 */
	public final void process(
                              AbstractCommand message) throws EKasaException {
        try {
            // Command types outside this list are rejected with code 5 before the CHDU is touched.
            if (!(message instanceof sk.renbelix.ekasask.command.CashIn)
                    && !(message instanceof sk.renbelix.ekasask.command.CashOut)
                    && !(message instanceof sk.renbelix.ekasask.command.InternalDocument)
                    && !(message instanceof sk.renbelix.ekasask.command.InvalidReceipt)
                    && !(message instanceof sk.renbelix.ekasask.command.Receipt)
                    && !(message instanceof sk.renbelix.ekasask.command.PaymentOfClaim)
                    && !(message instanceof Location) && !(message instanceof Setup)
                    && !(message instanceof ChangeConnectionStringAtChdu) && !(message instanceof UnsendedTransaction)
                    && !(message instanceof GetCertificateInfo) && !(message instanceof GetChduIndex)
                    && !(message instanceof GetChduInfo) && !(message instanceof GetChduConnectionInfo)
                    && !(message instanceof ChduDisconnect) && !(message instanceof ChduConnect)
                    && !(message instanceof GetChduSize) && !(message instanceof GetUnsendedTransaction)
                    && !(message instanceof SynchronizeData) && !(message instanceof GetIdentityInfo)
                    && !(message instanceof GetConfigurationInfo) && !(message instanceof Display)
                    && !(message instanceof GetPrinterState) && !(message instanceof SetPrinterEsc)
                    && !(message instanceof Upgrade) && !(message instanceof PrintLastReceiptCopy)
                    && !(message instanceof PrintTransactionCopy) && !(message instanceof Correction)
                    && !(message instanceof LoadLogo) && !(message instanceof GetChduDataPacket)
                    && !(message instanceof GetChduDataPacketCount) && !(message instanceof GetChduDataPacketVersion)
                    && !(message instanceof GetChduIndexPacket) && !(message instanceof GetChduIndexPacketCount)
                    && !(message instanceof GetChduIndexPacketVersion)
                    && !(message instanceof GetChduAuthPacketVersion) && !(message instanceof GetChduAuthPacketCount)
                    && !(message instanceof GetChduIdentPacketVersion) && !(message instanceof GetChduIdentPacketCount)
                    && !(message instanceof GetChduConfigPacketVersion)
                    && !(message instanceof GetChduConfigPacketCount) && !(message instanceof CreateChduIndex)
                    && !(message instanceof GetChduExpirationPacket)
                    && !(message instanceof GetChduExpirationPacketCount)
                    && !(message instanceof GetChduExpirationPacketVersion)) {
                throw new EKasaException(5L);
            }
            logger.debug("Command processing begin");
            // Keep-alive handling brackets each command: sendKeepAlive is called before the work
            // here and startKeepAlive in the finally block at the end.
            if (case__2 != null) {
                logger.info("Opening channel");
                case__2.sendKeepAlive();
            }

            // This variant of GetConfigurationInfo is answered before the readiness check and
            // before reconnect(). It works even when the state is CHDU_NOT_READY. The other variant is
            // handled much further down and needs the CHDU-side configuration.
            if (message instanceof GetConfigurationInfo && ((GetConfigurationInfo) message).isFromPpekk()) {
                logger.debug("Command processing 'GetConfigurationInfo - fromPPEKK' ");
                try {
                    // Serializes the local configuration from the database to INI text; any
                    // failure, a missing configuration included, becomes code 10.
                    PPEKKConfiguration currentConfig = db.getConfiguration();
                    ((GetConfigurationInfo) message).setResponse(GetConfigurationInfoResponse
                            .getInstance(currentConfig.toIniFile().serialize()));
                } catch (Exception e) {
                    throw new EKasaException(10L, e);
                }
                return;
            } else if (message instanceof ChduDisconnect) {
                ((ChduDisconnect) message).setResponse(ChduDisconnectResponse.getInstance());
                // The state is reset before disconnecting. The next command other than connect or
                // disconnect then reruns reconnect() and re-evaluates the state from scratch.
                ppekkState = PPEKK_STATE.CHDU_NOT_READY;
                case__2.disconnect();
                // With autoConnect the channel is reopened at once, but the state stays
                // CHDU_NOT_READY until the next command reruns the checks.
                if (((ChduDisconnect) message).isAutoConnect()) {
                    case__2.connect(null, null);
                }
                return;
            } else if (message instanceof ChduConnect) {
                ((ChduConnect) message).setResponse(ChduConnectResponse.getInstance());
                // Unlike reconnect(), this passes the command's connection strings, which take
                // effect only if the channel is closed at this point.
                connectAndCheckChdu(((ChduConnect) message).getConnectionString(),
                        ((ChduConnect) message).getSecondaryConnectionString());
                return;
            }

            // This lazily re-evaluates the state after a disconnect, or before the first command.
            // It runs before every command below, so handlers can rely on reconnect() having been
            // attempted.
            if (ppekkState == PPEKK_STATE.CHDU_NOT_READY) {
                reconnect();
            }

            // Every command past the connect and disconnect handling receives the value of
            // currentConfiguration.getConfiguration() before dispatch.
            message.configure(currentConfiguration.getConfiguration());
            if (message instanceof ChangeConnectionStringAtChdu) {
                logger.debug("Command processing 'ChangeConnectionStringAtChdu'");
                // The command was configured above with the configuration in force before this
                // change.
                ChangeConnectionStringAtChdu changeConnectionStringAtChdu = (ChangeConnectionStringAtChdu) message;

                // The same connection string is written into both the CHDU-side configuration and
                // the local one. reconnect() then runs, so the state reflects the changed pair. Updating
                // only one side would leave the two configurations different.
                PPEKKConfiguration configuration = case__2.readConfiguration();
                configuration.setChduConnectionString(changeConnectionStringAtChdu.getConnectionString());
                case__2.writeConfiguration(configuration);

                configuration = db.getConfiguration();
                configuration.setChduConnectionString(changeConnectionStringAtChdu.getConnectionString());
                db.setConfiguration(configuration);
                reconnect();
                return;
            } else if (message instanceof Setup) {
                logger.debug("Command processing 'Setup'");
                Setup setup = (Setup) message;
                try {
                    // A copy of the local configuration taken before any item is stored serves as
                    // the rollback target below; if the copy fails it stays null and rollback is
                    // not attempted.
                    PPEKKConfiguration tmpConfiguration = null;

                    try {
                        tmpConfiguration = db.getConfigurationCopy();
                    } catch (Exception e) {

                    }

                    // Validation against the CHDU-side context runs before any item is stored, so
                    // if it throws nothing has been changed locally or on the device.
                    sk.renbelix.chdu.parameter.SyncAndInfo.Drive.validate(configurationInChdu, setup);
                    PPEKKAuthentication authentication = null;
                    PPEKKIdentity identity = null;
                    PPEKKConfiguration configuration = null;

                    // Each item is stored locally first; the loop remembers which parts changed so
                    // only those are written to the CHDU. Items other than authentication data,
                    // authentication password or identity data count as configuration.
                    for (int index = 0; index < setup.getItemCount(); index++) {
                        SetupItemInterface setupItem = setup.getItem(index);
                        db.storeSetupItem(setupItem);
                        logger.debug("Command processing SETUP (item:" + setupItem.getClass().getName() + ")");
                        if (setupItem instanceof SetupItemAuthenticationData) {
                            authentication = db.getAuthentication();
                        } else if (setupItem instanceof SetupItemAuthenticationPassword) {
                            authentication = db.getAuthentication();
                        } else if (setupItem instanceof SetupItemIdentityData) {
                            identity = db.getIdentity();
                        } else {
                            configuration = db.getConfiguration();
                        }
                    }
                    // This reconnect rebuilds currentConfiguration from the database before the
                    // CHDU writes.
                    reconnect();
                    if (authentication != null) {
                        logger.debug("Command processing SETUP -> save authentication to CHDU");
                        // After new keys are written final_ is recreated, so the resend thread's
                        // next alert pass works with a fresh checker.
                        case__2.writeSfsKeys(authentication);
                        final_ = CHDUChecker.create(for__3, this);
                    }
                    if (identity != null) {
                        logger.debug("Command processing SETUP -> save identity to CHDU");
                        case__2.writeUserIdentification(identity);
                    }
                    if (configuration != null) {
                        logger.debug("Command processing SETUP -> save configuration to CHDU");
                        try {
                            case__2.writeConfiguration(configuration);
                        } catch (Exception e) {
                            logger.error("Error saving configuration into CHDU");
                            // After a failed write the state is re-evaluated; rollback is
                            // considered only when that shows a mismatch and a snapshot and a
                            // local configuration exist.
                            reconnect();
                            if (ppekkState == PPEKK_STATE.CHDU_PPEKK_MISMATCH && tmpConfiguration != null
                                    && currentConfiguration != null && currentConfiguration.getConfiguration() != null) {
                                logger.error("Trying to rollback");
                                PPEKKConfiguration chduCfg = case__2.readConfiguration();
                                // The local configuration is restored only when three things hold.
                                // The CHDU still holds exactly the snapshot. The local side now
                                // differs from it. The CHDU must have been left untouched. After
                                // the restore the caller still gets code 53. Otherwise the error
                                // is only logged and processing continues to the final reconnect().
                                if (chduCfg != null && chduCfg.equals(tmpConfiguration)
                                        && !currentConfiguration.getConfiguration().equals(chduCfg)) {
                                    logger.error("Processing rollback");
                                    db.setConfiguration(tmpConfiguration);
                                    reconnect();
                                    throw new EKasaException(53L);
                                } else {
                                    logger.error("Rollback skipped, fatal error");
                                }
                            }
                        }
                    }
                    // A final reconnect re-evaluates the state against what the CHDU now holds.
                    reconnect();
                    return;
                } catch (EKasaException e) {
                    throw e;
                }
            } else if (message instanceof GetChduDataPacket) {
                logger.debug("Command processing 'GetChduDataPacket'");
                GetChduDataPacket obj = (GetChduDataPacket) message;
                // The packet type number is converted with TransactionType.fromValue; a missing
                // record yields a response holding null instead of an error.
                sk.renbelix.ekasask.chdu.CHDUTransaction transaction = case__2.readTransaction(
                        sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.fromValue(obj.getPacketType()), obj.getTransactionId());
                obj.setResponse(GetChduDataPacketResponse
                        .getInstance(transaction == null ? null : transaction.getData()));
                return;
            } else if (message instanceof GetChduDataPacketCount) {
                logger.debug("Command processing 'GetChduDataPacketCount'");
                GetChduDataPacketCount obj = (GetChduDataPacketCount) message;
                String count = case__2.readTransactionString(
                        sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.fromValue(obj.getPacketType()), obj.getTransactionId());
                obj.setResponse(GetChduDataPacketCountResponse.getInstance(count));
                return;
            } else if (message instanceof GetChduDataPacketVersion) {
                logger.debug("Command processing 'GetChduDataPacketVersion'");
                GetChduDataPacketVersion obj = (GetChduDataPacketVersion) message;
                // The version number is passed to the CHDU as its decimal string, so version 3
                // becomes "3"; a missing copy again yields a null payload.
                sk.renbelix.ekasask.chdu.CHDUTransaction transaction = case__2.readTransactionCopy(
                        sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.fromValue(obj.getPacketType()), obj.getTransactionId(),
                        "" + obj.getVersion());
                obj.setResponse(GetChduDataPacketVersionResponse
                        .getInstance(transaction == null ? null : transaction.getData()));
                return;
            } else if (message instanceof GetChduIndexPacket) {
                logger.debug("Command processing 'GetChduIndexPacket'");
                GetChduIndexPacket obj = (GetChduIndexPacket) message;
                // Returns the current index text, the same text createChduIndex stores with
                // setIndices.
                String data = case__2.readIndices();
                obj.setResponse(GetChduIndexPacketResponse.getInstance(data));
                return;
            } else if (message instanceof GetChduIndexPacketCount) {
                logger.debug("Command processing 'GetChduIndexPacketCount'");
                GetChduIndexPacketCount obj = (GetChduIndexPacketCount) message;
                String count = case__2.readIndicesLatest();
                obj.setResponse(GetChduIndexPacketCountResponse.getInstance(count));
                return;
            } else if (message instanceof GetChduIndexPacketVersion) {
                logger.debug("Command processing 'GetChduIndexPacketVersion'");
                GetChduIndexPacketVersion obj = (GetChduIndexPacketVersion) message;
                String data = case__2.readIndicesByCopy("" + obj.getVersion());
                obj.setResponse(GetChduIndexPacketVersionResponse.getInstance(data));
                return;
            } else if (message instanceof GetChduExpirationPacket) {
                logger.debug("Command processing 'GetChduExpirationPacket'");
                GetChduExpirationPacket obj = (GetChduExpirationPacket) message;
                byte[] data = case__2.readExpirationData();
                String txtData;
                // Expiration data is raw bytes; it is decoded as US-ASCII text, and a missing
                // record stays null.
                if (data == null) {
                    txtData = null;
                } else {
                    txtData = new String(data, "US-ASCII");
                }

                obj.setResponse(GetChduExpirationPacketResponse.getInstance(txtData));
                return;
            } else if (message instanceof GetChduExpirationPacketCount) {
                logger.debug("Command processing 'GetChduExpirationPacketCount'");
                GetChduExpirationPacketCount obj = (GetChduExpirationPacketCount) message;
                String count = case__2.readExpirationDataLatest();
                obj.setResponse(GetChduExpirationPacketCountResponse.getInstance(count));
                return;
            } else if (message instanceof GetChduExpirationPacketVersion) {
                logger.debug("Command processing 'GetChduExpirationPacketVersion'");
                GetChduExpirationPacketVersion obj = (GetChduExpirationPacketVersion) message;
                byte[] data = case__2.readExpirationDataByCopy("" + obj.getVersion());
                String txtData;
                if (data == null) {
                    txtData = null;
                } else {
                    txtData = new String(data, "US-ASCII");
                }

                obj.setResponse(GetChduExpirationPacketVersionResponse.getInstance(txtData));
                return;
            } else if (message instanceof GetChduAuthPacketCount) {
                logger.debug("Command processing 'GetChduAuthPacketCount'");
                GetChduAuthPacketCount obj = (GetChduAuthPacketCount) message;
                // The Auth, Ident and Config packet handlers share one pattern: Count handlers
                // return the string from the matching Latest read, and Version handlers read the
                // copy selected by the version number given as a string.
                String count = case__2.readSfsKeysLatest();
                obj.setResponse(GetChduAuthPacketCountResponse.getInstance(count));
                return;
            } else if (message instanceof GetChduAuthPacketVersion) {
                logger.debug("Command processing 'GetChduAuthPacketVersion'");
                GetChduAuthPacketVersion obj = (GetChduAuthPacketVersion) message;
                String data = case__2.readSfsKeysByCopy("" + obj.getVersion());
                obj.setResponse(GetChduAuthPacketVersionResponse.getInstance(data));
                return;
            } else if (message instanceof GetChduIdentPacketCount) {
                logger.debug("Command processing 'GetChduIdentPacketCount'");
                GetChduIdentPacketCount obj = (GetChduIdentPacketCount) message;
                String count = case__2.readUserIdentificationLatest();
                obj.setResponse(GetChduIdentPacketCountResponse.getInstance(count));
                return;
            } else if (message instanceof GetChduIdentPacketVersion) {
                logger.debug("Command processing 'GetChduIdentPacketVersion'");
                GetChduIdentPacketVersion obj = (GetChduIdentPacketVersion) message;
                String data = case__2.readUserIdentificationByCopy("" + obj.getVersion());
                obj.setResponse(GetChduIdentPacketVersionResponse.getInstance(data));
                return;
            } else if (message instanceof GetChduConfigPacketCount) {
                logger.debug("Command processing 'GetChduConfigPacketCount'");
                GetChduConfigPacketCount obj = (GetChduConfigPacketCount) message;
                String count = case__2.readConfigurationLatest();
                obj.setResponse(GetChduConfigPacketCountResponse.getInstance(count));
                return;
            } else if (message instanceof GetChduConfigPacketVersion) {
                logger.debug("Command processing 'GetChduConfigPacketVersion'");
                GetChduConfigPacketVersion obj = (GetChduConfigPacketVersion) message;
                String data = case__2.readConfigurationByCopy("" + obj.getVersion());
                obj.setResponse(GetChduConfigPacketVersionResponse.getInstance(data));
                return;
            } else if (message instanceof GetCertificateInfo) {
                logger.debug("Command processing 'GetCertificateInfo'");
                GetCertificateInfo obj = (GetCertificateInfo) message;

                // isFromPpekk() selects the source of the certificate. True reads it from currentConfiguration, false
                // reads it from the CHDU. Both paths throw 22 when the data is absent and 32 when
                // the check in isValid() fails.
                if (obj.isFromPpekk()) {
                    if (currentConfiguration.getAuthentication() != null && currentConfiguration.getAuthentication().getAuthData() != null
                            && currentConfiguration.getAuthentication().getAuthenticationPassword() != null) {
                        sk.renbelix.ekasask.utils.CertificateInfo certValid = new sk.renbelix.ekasask.utils.CertificateInfo(
                                currentConfiguration.getAuthentication().getAuthData(), currentConfiguration.getAuthentication().getAuthenticationPassword());

                        if (certValid.isValid()) {
                            obj.setResponse(GetCertificateInfoResponse.getInstance(certValid.getNotAfter()));
                            return;
                        } else {
                            throw new EKasaException(32L);
                        }
                    } else {
                        throw new EKasaException(22L);
                    }
                } else {
                    // Keys are read straight from the CHDU rather than from configurationInChdu,
                    // so the answer reflects the device at this moment.
                    PPEKKAuthentication chduAuth = case__2.readSfsKeys();
                    if (chduAuth != null && chduAuth.getAuthData() != null && chduAuth.getAuthenticationPassword() != null) {
                        sk.renbelix.ekasask.utils.CertificateInfo certValid = new sk.renbelix.ekasask.utils.CertificateInfo(
                                chduAuth.getAuthData(), chduAuth.getAuthenticationPassword());

                        if (certValid.isValid()) {
                            obj.setResponse(GetCertificateInfoResponse.getInstance(certValid.getNotAfter()));
                            return;
                        } else {
                            throw new EKasaException(32L);
                        }
                    } else {
                        throw new EKasaException(22L);
                    }
                }
            } else if (message instanceof GetChduIndex) {
                logger.debug("Command processing 'GetChduIndex'");
                GetChduIndex obj = (GetChduIndex) message;
                // Answered from the receipt numbers held in the database, not from the CHDU.
                obj.setResponse(GetChduIndexResponse.getInstance(db.getReceiptNumbers()));
                return;
            } else if (message instanceof GetIdentityInfo) {
                logger.debug("Command processing 'GetIdentityInfo'");
                GetIdentityInfo obj = (GetIdentityInfo) message;
                // As with certificates, isFromPpekk() selects the source. The local identity is parsed
                // from XML here; the CHDU identity is used as returned. A missing organization
                // unit gives an empty cash register code instead of failing. Missing identity
                // gives code 28.
                if (obj.isFromPpekk()) {
                    if (currentConfiguration.getIdentity() != null && currentConfiguration.getIdentity().getIdData() != null) {
                        // The local identity is parsed from its XML on each call; parse() runs
                        // before any getter is used.
                        IdentityData ident = new IdentityData(currentConfiguration.getIdentity().getIdData().getXml());
                        ident.parse();

                        obj.setResponse(GetIdentityInfoResponse.getInstance(ident.getIco(), ident.getDic(),
                                ident.getIcdph(), ident.getOrganizationUnit() == null ? ""
                                : ident.getOrganizationUnit().getCashRegisterCode(),
                                ident.isPlatcaDph(), ident.getHeader(currentPrinter, getId()), ident));
                        return;
                    } else {
                        throw new EKasaException(28L);
                    }
                } else {
                    PPEKKIdentity chduIdent;
                    if ((chduIdent = case__2.readUserIdentification()) != null && chduIdent.getIdData() != null) {
                        IdentityData ident = chduIdent.getIdData();

                        obj.setResponse(GetIdentityInfoResponse.getInstance(ident.getIco(), ident.getDic(),
                                ident.getIcdph(), (ident.getOrganizationUnit() == null ? ""
                                : ident.getOrganizationUnit().getCashRegisterCode()), ident
                                .isPlatcaDph(), ident.getHeader(currentPrinter, getId()), ident));
                        return;
                    } else {
                        throw new EKasaException(28L);
                    }
                }
            } else if (message instanceof GetConfigurationInfo && !((GetConfigurationInfo) message).isFromPpekk()) {
                logger.debug("Command processing 'GetConfigurationInfo - not fromPPEKK' ");
                try {
                    // Reads the configuration from the CHDU, so this variant needs a working
                    // channel; every failure becomes code 10.
                    PPEKKConfiguration currentConfig = case__2.readConfiguration();
                    ((GetConfigurationInfo) message).setResponse(GetConfigurationInfoResponse
                            .getInstance(currentConfig.toIniFile().serialize()));

                } catch (Exception e) {
                    throw new EKasaException(10L, e);
                }
                return;
            }

            // Every handler above works in any state. Everything below requires the state to have
            // left CHDU_NOT_READY after reconnect() ran; otherwise it fails with code 7.
            if (ppekkState == PPEKK_STATE.CHDU_NOT_READY) {
                throw new EKasaException(7L);
            }

            if (message instanceof CreateChduIndex) {
                CreateChduIndex obj = (CreateChduIndex) message;
                // A delta index version is applied only when positive. Zero or a negative value
                // skips straight to createChduIndex().
                if (obj.getDeltaIndexVersion() > 0) {
                    synchronizeChduToPpekk(obj.getDeltaIndexVersion());
                }
                // The index is rebuilt after the optional delta sync, so it reflects the refreshed
                // database.
                createChduIndex();
            }

            if (message instanceof GetUnsendedTransaction) {
                logger.debug("Command processing 'GetUnsendedTransaction'");
                GetUnsendedTransaction obj = (GetUnsendedTransaction) message;
                // The reported count is db.getUnsentCount() plus the number of errored transactions.
                // For example, 4 plus a list of 2 gives 6.
                List<String> listOfErroredTransaction = db.getErroredTransactionIds();
                obj.setResponse(UnsendedTransactionResponse.getInstance(resendTask.resendStatus, db.getUnsentCount()
                        + listOfErroredTransaction.size(), db.getTimedOutTransactionIds(), listOfErroredTransaction));
                return;
            } else if (message instanceof LoadLogo) {
                // Everything that writes to the printer is serialized on this instance. initPrinter is
                // called only while printerInitialized is false.
                synchronized (this) {
                    logger.debug("Command processing 'LoadLogo'");
                    if (!printerInitialized) {
                        initPrinter(currentPrinter, case__2);
                    }
                    LoadLogo obj = (LoadLogo) message;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // loadNvImage stores the logos; when isPrint() is set each logo is printed
                    // under a 1-based label, so a count of 2 prints "Logo 1" with image 1 and
                    // "Logo 2" with image 2.
                    baos.write(currentPrinter.loadNvImage(obj.getLogoCount(), obj.getData()));
                    for (int logoIndex = 0; obj.isPrint() && logoIndex < obj.getLogoCount(); logoIndex++) {
                        baos.write(Printer.alignText(currentPrinter, "Logo " + (logoIndex + 1), PRINT_ALIGNMENT.LEFT));
                        baos.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        baos.write(currentPrinter.printNvImage(logoIndex + 1));
                    }
                    // The whole buffer goes to the CHDU as one LPT transaction under a fresh
                    // transaction ID.
                    String transactionId = case__2.nextTransactionId();
                    sk.renbelix.ekasask.chdu.CHDUTransaction transaction = new sk.renbelix.ekasask.chdu.CHDUTransaction(
                            sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT, transactionId, baos.toByteArray());
                    case__2.sendTransaction(transaction);
                    return;
                }
            } else if (message instanceof Upgrade) {
                logger.debug("Command processing 'Upgrade'");
                Upgrade obj = (Upgrade) message;
                // The update stream is handed to the CHDU as it is, with no checks here beyond the
                // readiness gate above.
                case__2.upgrade(obj.getInputStream());
                return;
            } else if (message instanceof GetPrinterState) {
                logger.debug("Command processing 'GetPrinterState'");
                GetPrinterState obj = (GetPrinterState) message;
                // The readiness flag is always reported. The detailed status is queried only when
                // isFullState() is true. It stays null when parsePrinterStatus returns null, and also
                // when that query is not requested.
                boolean ready = case__2.isDeviceReady();
                PrinterStatus printerStatus = null;
                if (obj.isFullState()) {
                    PrinterEsc[] escRequest;
                    {
                        // Each status escape is sent through the CHDU and its reply stored on the
                        // request object, so parsePrinterStatus sees all replies in request order.
                        PrinterEsc[] escs = currentPrinter.getPrinterStatusEsc();
                        escRequest = escs;
                        for (PrinterEsc esc : escs) {
                            esc.setResponse(case__2.sendEscape(esc.getEsc(), esc
                                    .getResposneCount()));
                        }
                    }
                    if ((printerStatus = currentPrinter.parsePrinterStatus(escRequest)) != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The raw response is the replies concatenated in request order; replies
                        // of 1 and 2 bytes give a 3-byte raw response.
                        for (PrinterEsc esc : escRequest) {
                            baos.write(esc.getResponse());
                        }
                        printerStatus.setRawResponse(baos.toByteArray());
                        // Listeners receive the raw bytes, and only when parsing returned a
                        // status.
                        for (PPEKKListener l:listeners) {
                            try {
                                l.notifyPrinterStatus(printerStatus.getRawResponse());
                            } catch (Exception e) {
                                logger.fatal("ERROR PrinterStatus listener",e);
                            }
                        }
                    }
                }
                obj.setResponse(GetPrinterStateResponse.getInstance(ready, printerStatus));
                return;
            } else if (message instanceof SetPrinterEsc) {
                logger.debug("Command processing 'SetPrinterEsc'");
                SetPrinterEsc obj = (SetPrinterEsc) message;
                // The escape is passed through unchanged and the reply bytes go back to the
                // caller.
                obj.setResponse(SetPrinterEscResponse.getInstance(case__2.sendEscape(obj.getEsc(), obj.getResponseCount())));
                return;
            } else if (message instanceof Display) {
                logger.debug("Command processing 'Display'");
                Display obj = (Display) message;
                // Display data goes to the CHDU with no printer or state checks beyond the
                // readiness gate.
                case__2.writeDisplay(obj.getDisplayNumber(), obj.getData());
                return;
            } else if (message instanceof GetChduSize) {
                logger.debug("Command processing 'GetChduSize'");
                GetChduSize obj = (GetChduSize) message;

                root.goto_.Volume storageInfo;
                // The storage status splits into data, key and internal areas; the response lists
                // total size and sector size first, then size and free space for each area.
                StorageInfo dataStorage = (storageInfo = case__2.getStorageStatus()).getDataStorage();
                StorageInfo keyStorage = storageInfo.getKeyStorage();
                StorageInfo internalStorage = storageInfo.getInternalStorage();
                long sectorSize = storageInfo.getSectorSize();
                long storageSize = storageInfo.getSize();

                obj.setResponse(ChduSizeResponse.getInstance(storageSize, sectorSize, dataStorage.getSize(), dataStorage
                        .getFree(), keyStorage.getSize(), keyStorage.getFree(), internalStorage.getSize(), internalStorage
                        .getFree()));
                return;
            } else if (message instanceof GetChduInfo) {
                logger.debug("Command processing 'GetChduInfo'");
                GetChduInfo obj = (GetChduInfo) message;
                Date licenseValidTo;
                try {
                    // The license validity date is looked up, but a failed check only leaves it
                    // null; the CHDU type, version, release, serial and transaction ID are still
                    // returned.
                    licenseValidTo = LicenseCheck.do__4(for__3, this);
                } catch (EKasaException e) {
                    licenseValidTo = null;
                }
                obj.setResponse(ChduInfoResponse.getInstance(case__2.getType(), case__2.getVersion(), case__2.getRelease(), case__2
                        .getSerialNumber(), case__2.getTransactionId(), licenseValidTo));
                return;
            } else if (message instanceof GetChduConnectionInfo) {
                logger.debug("Command processing 'GetChduConnectionInfo'");
                GetChduConnectionInfo obj = (GetChduConnectionInfo) message;

                TransferStatistics connectionInfo = case__2.getCounters();
                // Transfer counters are copied into the response as read: round-trip time, CRC and
                // header errors, then received and transmitted packets.
                obj.setResponse(ChduConnectionInfoResponse.getInstance(connectionInfo.getRtt(), connectionInfo
                        .getCrcErrors(), connectionInfo.getHeaderErrors(), connectionInfo.getPacketReceived(), connectionInfo
                        .getPacketTransmitted()));
                return;
            } else if (message instanceof PrintTransactionCopy) {
                // Serialized on the instance like the other printer writes.
                synchronized (this) {
                    logger.debug("Command processing 'PrintTransactionCopy'");
                    if (!printerInitialized) {
                        initPrinter(currentPrinter, case__2);
                    }
                    PrintTransactionCopy obj = (PrintTransactionCopy) message;
                    String transactionId = obj.getTransactionId();

                    // A missing status prints nothing and raises no error; otherwise the stored
                    // paragon copy is sent as a new LPT transaction under a fresh ID, leaving the
                    // original record unchanged.
                    root.const_.ReceiptData transactionStatus = case__2.getTransactionStatus(transactionId);
                    if (transactionStatus != null) {
                        byte[] paragonCopy = transactionStatus.getParagonCopy();
                        transactionId = case__2.nextTransactionId();
                        sk.renbelix.ekasask.chdu.CHDUTransaction transaction = new sk.renbelix.ekasask.chdu.CHDUTransaction(
                                sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT, transactionId, paragonCopy);
                        case__2.sendTransaction(transaction);
                    }
                }
            }
            if (message instanceof PrintLastReceiptCopy) {
                synchronized (this) {
                    logger.debug("Command processing 'PrintLastReceiptCopy'");
                    if (!printerInitialized) {
                        initPrinter(currentPrinter, case__2);
                    }
                    // The search walks backwards from the id given by case__2.getTransactionId() and stops at ID_0.
                    // Only the first qualifying receipt is printed. If none qualifies, nothing is
                    // printed and no error is raised.
                    Transaction.ID transactionId = new Transaction.ID(case__2.getTransactionId());
                    // ID_0 itself is never examined; the loop stops on reaching it.
                    outer: while (transactionId.compareTo(Transaction.ID.ID_0) != 0) {
                        String tId = transactionId.format();
                        root.const_.PendingTransaction info = case__2.getTransactionInfo(tId);

                        if (info != null) {
                            root.const_.ReceiptData tStatus;
                            if ((tStatus = info.getTransactionStatus()) == null) {
                                // Only records marked 'R' are considered. This is the marker
                                // written for ReceiptNumberInterface documents further down;
                                // others are marked 'L'. A record qualifies if an LPT record
                                // exists for it, or if it has no value in getRetryTransactionId() and a result of
                                // 0 or -999999. The status found must be a RECEIPT.
                                if (info.getType() == 'R'
                                        && (((case__2.readTransaction(
                                        sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT, tId)) != null)
                                        || ((info.getRetryTransactionId()) == null && ((info.getStatus()) == 0
                                        || (info.getStatus()) == -999999)))
                                        && ((tStatus = case__2.getTransactionStatus(tId)) != null)
                                        && tStatus.getRequestType() == ReceiptRequest.RequestType.RECEIPT) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // A fixed header line is passed through replaceEsc and encoded
                                    // with the printer charset before the stored copy and a cut
                                    // follow.
                                    baos.write(Printer.replaceEsc(currentPrinter, "-- K\u00f3pia dokladu --").getBytes(
                                            currentPrinter.getCharset()));
                                    baos.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                                    baos.write(tStatus.getParagonCopy());
                                    baos.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
                                    sk.renbelix.ekasask.chdu.CHDUTransaction chduTransaction = new sk.renbelix.ekasask.chdu.CHDUTransaction(
                                            sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT, case__2.nextTransactionId(), baos
                                            .toByteArray());
                                    case__2.sendTransaction(chduTransaction);
                                    break outer;
                                }
                            } else {
                                // When the pending record already carries its status, the RECEIPT
                                // request type is checked first and the stored copy is printed
                                // without the header line.
                                if (tStatus.getRequestType() == ReceiptRequest.RequestType.RECEIPT
                                        && (((case__2.readTransaction(
                                        sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT, tId)) != null)
                                        || ((tStatus.getRetryTransactionId()) == null && ((tStatus.getStatus()) == 0 || (info
                                        .getStatus()) == -999999)))) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    baos.write(tStatus.getParagonCopy());
                                    baos.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
                                    sk.renbelix.ekasask.chdu.CHDUTransaction chduTransaction = new sk.renbelix.ekasask.chdu.CHDUTransaction(
                                            sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT, case__2.nextTransactionId(), baos
                                            .toByteArray());
                                    case__2.sendTransaction(chduTransaction);
                                    break outer;
                                }
                            }
                        }
                        // decrement steps to the previous transaction; every CHDU lookup here
                        // happens inside the instance lock.
                        transactionId.decrement();
                    }
                }
            }

            if (message instanceof SynchronizeData) {
                logger.debug("Command processing 'SynchronizeData'");
                SYNCHRO_TYPE synchroType = ((SynchronizeData) message).getSynchroType();
                // Only the three synchronization types are valid; anything else fails with code 42.
                switch (synchroType)

                {
                    case PPEKK2CHDU:
                        logger.debug("\tPPEKK -> CHDU");
                        // Copying to the CHDU is allowed only into an empty CHDU. Configuration,
                        // identity and authentication are all written before db.clearTransactionStates() and
                        // the state is re-evaluated.
                        if (ppekkState == PPEKK_STATE.EMPTY_CHDU) {
                            case__2.writeConfiguration(currentConfiguration.getConfiguration());
                            case__2.writeUserIdentification(currentConfiguration.getIdentity());
                            case__2.writeSfsKeys(currentConfiguration.getAuthentication());

                            db.clearTransactionStates();
                            reconnect();
                            return;
                        } else {
                            logger.warn("\tnot finished [CHDU not EMPTY]");
                            throw new EKasaException(42L);
                        }
                    case CHDU2PPEKK:
                        logger.debug("\tCHDU -> PPEKK");
                        // Copying from the CHDU is allowed only in the mismatch state. The new
                        // configuration combines configurationInChdu.getConfiguration() with part of the current local
                        // configuration. Authentication is cleared to an empty value, and identity
                        // is taken from configurationInChdu.
                        if (ppekkState == PPEKK_STATE.CHDU_PPEKK_MISMATCH) {
                            // The connection string of the local configuration is kept in the
                            // copy, so the CHDU-side configuration is adopted without changing how
                            // this instance reaches the device.
                            PPEKKConfiguration newCfg = PPEKKConfiguration.copyWithConnectionString(configurationInChdu.getConfiguration(),
                                    currentConfiguration.getConfiguration().getChduConnectionString());

                            // The database is resynchronized from the CHDU before the local
                            // configuration, authentication and identity are replaced, and the
                            // reconnect then re-evaluates the state.
                            synchronizeChduToPpekk();
                            db.setConfiguration(newCfg);
                            db.setAuthentication(PPEKKAuthentication.create(null, null));
                            db.setIdentity(configurationInChdu.getIdentity());
                            reconnect();
                            return;
                        } else {
                            logger.warn("\tnot finished [CHDU same as PPEKK]");
                            throw new EKasaException(42L);
                        }
                    case CHDU2PPEKK_ONLY_INDEX:
                        logger.debug("\tCHDU -> PPEKK (ONLY_INDEX)");
                        // The index-only variant runs synchronizeChduToPpekk() in any state that reached this
                        // point.
                        synchronizeChduToPpekk();
                        return;
                    default:
                        throw new EKasaException(42L);
                }
            } else if (ppekkState == PPEKK_STATE.CHDU_PPEKK_MISMATCH) {
                // This mismatch check is skipped for SynchronizeData, which is the command that
                // resolves a mismatch.
                logger.warn("Command processing finished [ERROR:" + ppekkState.name());
                throw new EKasaException(31L);
            }

            // The remaining gates run in this order, so the first failing one decides the code: 39
            // for no swId, then 28 identity, 22 authentication, 8 empty CHDU, 7 not ready and 40
            // no license.
            if (swId == null) {
                logger.warn("Command processing finished [ERROR:" + ppekkState.name());
                throw new EKasaException(39L);
            }
            if (ppekkState == PPEKK_STATE.NOT_INITIALIZED_IDENTITY) {
                logger.warn("Command processing finished [ERROR:" + ppekkState.name());
                throw new EKasaException(28L);
            }

            if (ppekkState == PPEKK_STATE.NOT_INITIALIZED_AUTHENTICATION) {
                logger.warn("Command processing finished [ERROR:" + ppekkState.name());
                throw new EKasaException(22L);
            }

            if (ppekkState == PPEKK_STATE.EMPTY_CHDU) {
                logger.warn("Command processing finished [ERROR:" + ppekkState.name());
                throw new EKasaException(8L);
            }

            if (ppekkState == PPEKK_STATE.CHDU_NOT_READY) {
                logger.warn("Command processing finished [ERROR:" + ppekkState.name());
                throw new EKasaException(7L);
            }

            if (!void__2) {
                logger.warn("Command processing finished [ERROR:" + ppekkState.name());
                throw new EKasaException(40L);
            }

            if (message instanceof UnsendedTransaction) {
                synchronized (this) {
                    logger.debug("Command processing 'UnsendedTransaction'");
                    if (!printerInitialized) {
                        initPrinter(currentPrinter, case__2);
                    }
                    UnsendedTransaction obj = (UnsendedTransaction) message;
                    // isResend() only restarts resending. isPrint() additionally prints the report. The
                    // response with counts is set in both cases.
                    if (obj.isResend()) {
                        resendTask.setResendStatus(RESEND_STATUS.RUNNING);
                    }
                    if (obj.isPrint()) {
                        // The database is refreshed from the CHDU before the report, so the listed
                        // transactions and counts reflect the device.
                        synchronizeChduToPpekk();

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        baos.write(Printer.replaceEsc(currentPrinter, Localization.getString("report.unsended_transaction"))
                                .getBytes(currentPrinter.getCharset()));
                        baos.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        // The cash register code line comes from the local identity's organization
                        // unit.
                        baos.write(Printer.replaceEsc(currentPrinter,
                                currentConfiguration.getIdentity().getIdData().getOrganizationUnit().getCashRegisterCode())
                                .getBytes(currentPrinter.getCharset()));
                        baos.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        baos.write(Printer.replaceEsc(currentPrinter, getSwId()).getBytes(currentPrinter.getCharset()));
                        baos.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

                        // One formatter serves the timestamp line and both date filter bounds:
                        // day, month and four-digit year, then the time after a semicolon.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss");
                        baos.write(Printer.replaceEsc(currentPrinter, sdf.format(new Date(System.currentTimeMillis())))
                                .getBytes(currentPrinter.getCharset()));
                        baos.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        StringBuilder sb;
                        (sb = new StringBuilder()).setLength(0);
                        // Filter lines read lower<=label<=upper with "*" for an open bound; with
                        // only an upper number 50 the line is "*<=label<=50", label being the
                        // localized text.
                        sb
                                .append(obj.getPrintDateFrom() == null ? "*" : sdf.format(obj.getPrintDateFrom()));
                        sb.append("<=");
                        sb.append(Localization.getString("report.unsended_transaction.filter.date"));
                        sb.append("<=");
                        sb.append(obj.getPrintDateTo() == null ? "*" : sdf.format(obj.getPrintDateTo()));
                        baos.write(Printer.replaceEsc(currentPrinter, sb.toString()).getBytes(currentPrinter.getCharset()));
                        baos.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        sb.setLength(0);
                        sb.append(obj.getPrintNumberFrom() == null ? "*" : obj.getPrintNumberFrom());
                        sb.append("<=");
                        sb.append(Localization.getString("report.unsended_transaction.filter.number"));
                        sb.append("<=");
                        sb.append(obj.getPrintNumberTo() == null ? "*" : obj.getPrintNumberTo());
                        baos.write(Printer.replaceEsc(currentPrinter, sb.toString()).getBytes(currentPrinter.getCharset()));
                        baos.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

                        baos.write(Printer.replaceEsc(currentPrinter, currentPrinter.getDoubleSeparator()).getBytes(
                                currentPrinter.getCharset()));
                        baos.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

                        // The header bytes seed the TransportBuffer, then reportUnsent and
                        // reportErrored append their sections, so unsent entries come before
                        // errored ones.
                        sk.renbelix.ekasask.printer.TransportBuffer udp = new sk.renbelix.ekasask.printer.TransportBuffer(currentPrinter,
                                currentConfiguration, baos.toByteArray());

                        db.reportUnsent(case__2, case__2.getSerialNumber(), true, obj.getPrintDateFrom(), obj
                                .getPrintDateTo(), obj.getPrintNumberFrom(), obj.getPrintNumberTo(), udp);
                        db.reportErrored(case__2, case__2.getSerialNumber(), true, obj.getPrintDateFrom(), obj.getPrintDateTo(), obj
                                .getPrintNumberFrom(), obj.getPrintNumberTo(), udp);
                        // The buffer is reused: only the report data plus a cut is sent, as one
                        // LPT transaction with a fresh ID.
                        baos.reset();
                        baos.write(udp.getData());
                        baos.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
                        sk.renbelix.ekasask.chdu.CHDUTransaction chduTransaction = new sk.renbelix.ekasask.chdu.CHDUTransaction(
                                sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT, case__2.nextTransactionId(), baos.toByteArray());
                        case__2.sendTransaction(chduTransaction);

                    }
                    // The count is unsent plus errored, so 3 unsent and 1 errored give 4;
                    // timed-out IDs are listed separately.
                    List<String> listOfErroredTransaction = db.getErroredTransactionIds();
                    obj.setResponse(UnsendedTransactionResponse.getInstance(resendTask.resendStatus,
                            db.getUnsentCount() + listOfErroredTransaction.size(), db.getTimedOutTransactionIds(),
                            listOfErroredTransaction));
                }
            } else {
                if (message instanceof Correction) {
                    // Corrections run through processCorrection, with its own printer checks and
                    // SFS round-trip, before the license and print branches below.
                    processCorrection((Correction) message);
                }

                if (message instanceof sk.renbelix.ekasask.command.CashIn
                        || message instanceof sk.renbelix.ekasask.command.CashOut
                        || message instanceof sk.renbelix.ekasask.command.InternalDocument
                        || message instanceof sk.renbelix.ekasask.command.InvalidReceipt
                        || message instanceof sk.renbelix.ekasask.command.Receipt
                        || message instanceof sk.renbelix.ekasask.command.PaymentOfClaim
                        || message instanceof Location) {
                    // License check for the fiscal document commands and Location; an exception
                    // stops the command before anything is printed.
                    LicenseCheck.do__4(for__3, this);
                }

                if (message instanceof PrintInterface) {
                    logger.debug("Command processing 'PrinterInterface'");
                    synchronized (this) {
                        // Printing needs a printer; without one the command fails with code 15
                        // inside the instance lock.
                        if (currentPrinter == null) {
                            throw new EKasaException(15L);
                        }
                        if (!printerInitialized) {
                            initPrinter(currentPrinter, case__2);
                        }
                        boolean electronicReceipt = false;
                        if (message instanceof ElectronicReceiptInterface) {
                            electronicReceipt = ((ElectronicReceiptInterface) message).isElectronicReceipt();
                            logger.debug("\temail:"
                                    + ((ElectronicReceiptInterface) message).getEmail());
                        }

                        PrinterEsc escRequest;
                        // Same printer probe and three-second readiness wait as in
                        // continuousPrint, each failing with code 23.
                        if ((escRequest = currentPrinter.getPrinterConnectionStatus()) != null) {
                            if (case__2.sendEscape(escRequest.getEsc(), escRequest.getResposneCount()).length == 0) {
                                logger.debug("Printer not responding");
                                throw new EKasaException(23L);
                            }
                        }

                        for (int counter = 30; !case__2.isDeviceReady();) {
                            if (counter == 0) {
                                throw new EKasaException(23L);
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                logger.debug("PPEKK.process", e);

                            }
                            counter--;
                        }

                        // Every CHDU record for this document, the SFS response, the status and
                        // the LPT print, is stored under this one transaction ID.
                        String transactionId = case__2.nextTransactionId();
                        // A server-bound document is refused with code 37 while db.getTransactionToCorrect()
                        // returns a value.
                        if ((message instanceof EKasaServerMessageInterface) && (db.getTransactionToCorrect() != null)) {
                            throw new EKasaException(37L);
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int row = 0;

                        // The receipt number is set before the body is rendered, so the printed
                        // and sent body contains it; generReceiptNumber reads the database count
                        // and adds one without storing it.
                        if (message instanceof ReceiptNumberInterface) {
                            logger.debug("eKasa document [gener new receipt number]'");
                            generReceiptNumber((ReceiptNumberInterface) message);
                        }
                        logger.debug("eKasa document [gener receipt body for printing]'");
                        // Body rendering starts at row 0 and the footer continues from the row
                        // count the body returns.
                        row = ((PrintInterface) message).printBody(case__2.getSerialNumber(), currentPrinter,
                                currentConfiguration, getId(), baos, 0);

                        byte[] receiptBlock = baos.toByteArray();
                        baos.reset();

                        logger.debug("eKasa document [gener receipt footer for printing]'");
                        row = ((PrintInterface) message).printFinalFooter(case__2.getSerialNumber(), currentPrinter,
                                currentConfiguration, baos, row);

                        byte[] footerBlock = baos.toByteArray();
                        baos = new ByteArrayOutputStream();
                        sk.renbelix.ekasask.printer.PrintBlocks printData = new sk.renbelix.ekasask.printer.PrintBlocks(
                                receiptBlock, footerBlock, row);
                        sk.renbelix.ekasask.sfs.FiscalResponse eKasaReturn = null;
                        byte[] bData = new byte[] {};

                        PPEKKListener.ReceiptInfo receiptInfo = null;
                        // Same SFS sequence as in finishParagon: send body plus footer, store
                        // response and status in the CHDU, and raise ERROR and throw for anything
                        // but 0 or the timeout value.
                        if (message instanceof EKasaServerMessageInterface) {
                            int l1 = printData.getReceiptBlock().length;
                            int l2 = printData.getFooterBlock().length;

                            bData = new byte[l1 + l2];

                            System
                                    .arraycopy(printData.getReceiptBlock(), 0, bData, 0,
                                            l1);
                            System.arraycopy(printData.getFooterBlock(), 0, bData,
                                    l1, l2);

                            invokeEventDocumentSend(for__3, transactionId, transactionId, message.getUUID(),
                                    0, false, bData, null, EVENT_TYPE.START);

                            eKasaReturn = eKasaServer.sendToServer(for__3, null, transactionId,
                                    (EKasaServerMessageInterface) message, bData);

                            logger.debug("eKasa document [gener receipt body]'");
                            if (eKasaReturn.getStatus() != 0) {
                                logger.warn("eKasa document [SFS response error "
                                        + eKasaReturn.getStatus() + "]'");
                                electronicReceipt = false;
                            }
                            receiptInfo = new PPEKKListener.ReceiptInfo(eKasaReturn.getOkp(), eKasaReturn.getPkp(),
                                    eKasaReturn.getUid(), eKasaReturn.getQrCode(),
                                    eKasaReturn.getReceiptNumber(), eKasaReturn.getCreationMonth());

                            sk.renbelix.chdu.parameter.ChduResponse data = new sk.renbelix.chdu.parameter.ChduResponse(
                                    eKasaReturn.getResponse(), eKasaReturn.getStatus(),
                                    eKasaReturn.getErrorMessage(), eKasaReturn.getQrCode(),
                                    eKasaReturn.getOriginTransactionId());
                            sk.renbelix.ekasask.chdu.CHDUTransaction chduTransaction = new sk.renbelix.ekasask.chdu.CHDUTransaction(
                                    sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_RESPONSE, transactionId, data
                                    .toBytes());
                            case__2.sendTransaction(chduTransaction);

                            String pcd = eKasaReturn.getCreationMonth() + "/" + eKasaReturn.getReceiptNumber();
                            StatusResponse dataInfo = new StatusResponse(eKasaReturn.getStatus(), null,
                                    ((message instanceof ReceiptNumberInterface) ? 'R' : 'L'), pcd);
                            chduTransaction = new sk.renbelix.ekasask.chdu.CHDUTransaction(
                                    sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_STATUS, transactionId, dataInfo
                                    .toBytes());
                            case__2.sendTransaction(chduTransaction);

                            if (eKasaReturn.getStatus() != 0 && eKasaReturn.getStatus() != -999999) {

                                invokeEventDocumentSend(for__3, transactionId, transactionId, message.getUUID(),
                                        eKasaReturn.getStatus(), false, bData, receiptInfo, EVENT_TYPE.ERROR);
                                logger.error("eKasa document error [not OK, not TIMEOUT]'");
                                throw new EKasaResponseException(eKasaReturn.getStatus(), eKasaReturn
                                        .getErrorMessage());
                            } else {
                                invokeEventDocumentSend(for__3, transactionId, transactionId, message.getUUID(),
                                        eKasaReturn.getStatus(), false, bData, receiptInfo, EVENT_TYPE.END);
                            }
                        }

                        // Same e-mail rendering as in finishParagon; nothing goes to the printer
                        // on this path.
                        if (electronicReceipt) {
                            logger.debug("eKasa document [preparing electronical document]'");
                            ((ElectronicReceiptInterface) message).getElectronicReceipt();
                            String email = ((ElectronicReceiptInterface) message).getEmail();
                            BmpPrinter emailPrinter = currentPrinter.getEmailPrinter();

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            int emailRow = ((PrintInterface) message).printBody(case__2.getSerialNumber(),
                                    emailPrinter, currentConfiguration, getId(), stream, 0);
                            byte[] emailReceiptBlock = stream.toByteArray();
                            stream.reset();

                            int emailFooterRow = ((PrintInterface) message).printFinalFooter(case__2.getSerialNumber(),
                                    emailPrinter, currentConfiguration, stream, emailRow);
                            byte[] emailFooterBlock = stream.toByteArray();

                            sk.renbelix.ekasask.printer.PrintBlocks emailData = new sk.renbelix.ekasask.printer.PrintBlocks(
                                    emailReceiptBlock, emailFooterBlock, emailFooterRow);

                            ByteArrayOutputStream stream1 = new ByteArrayOutputStream();

                            stream1.write(emailPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));

                            if (eKasaReturn != null && eKasaReturn.getStatus() != 0) {
                                stream1
                                        .write(Printer.alignText(emailPrinter, Localization
                                                .getString("paragon.offline_receipt"), PRINT_ALIGNMENT.CENTER));
                                stream1.write(emailPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                            }

                            stream1.write(emailData.getReceiptBlock());
                            if (eKasaReturn != null) {
                                ((PrintInterface) message).printFiscalFooter(emailPrinter, currentConfiguration, stream1,
                                        emailData.getRows(), eKasaReturn.getUid(), eKasaReturn
                                        .getPkp(), eKasaReturn.getOkp(), eKasaReturn.getQrCode());
                            }
                            stream1.write(emailData.getFooterBlock());
                            stream1.write(emailPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                            byte[] data = stream1.toByteArray();
                            Image receiptImg = emailPrinter.render(data);

                            invokeEventMail(for__3, transactionId, message.getUUID(), email, receiptImg,
                                    receiptInfo);

                        } else {
                            // Print path: unlike finishParagon, the receipt body is included here,
                            // followed by the fiscal footer and the footer block.
                            logger.debug("eKasa document [preparing printing]'");
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            stream.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));

                            if (eKasaReturn != null && eKasaReturn.getStatus() != 0) {
                                stream.write(Printer.alignText(currentPrinter, Localization
                                        .getString("paragon.offline_receipt"), PRINT_ALIGNMENT.CENTER));
                                stream.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                            }

                            stream.write(printData.getReceiptBlock());
                            // row takes the body and footer count, or the count returned by the
                            // fiscal footer when an SFS answer exists.
                            row = printData.getRows();
                            if (eKasaReturn != null) {
                                row = ((PrintInterface) message).printFiscalFooter(currentPrinter, currentConfiguration,
                                        stream, row, eKasaReturn.getUid(), eKasaReturn.getPkp(), eKasaReturn
                                        .getOkp(), eKasaReturn.getQrCode());
                            }
                            stream.write(printData.getFooterBlock());
                            // Nothing is printed unless row is positive: if printFiscalFooter
                            // returns 0, no LPT transaction is written and no print events fire.
                            if (row > 0) {
                                byte[] data = stream.toByteArray();
                                // isAutoCutter() decides whether a cut sequence is appended.
                                if (((PrintInterface) message).isAutoCutter()) {
                                    stream.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
                                }
                                byte[] dataWithCut = stream.toByteArray();
                                invokeEventDocumentPrint(for__3, transactionId, transactionId, message, data,
                                        bData, receiptInfo, EVENT_TYPE.START);

                                sk.renbelix.ekasask.chdu.CHDUTransaction chduTransaction = new sk.renbelix.ekasask.chdu.CHDUTransaction(
                                        sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT, transactionId, dataWithCut);

                                // Waits up to about three seconds for readiness but, unlike the
                                // earlier wait, sends the transaction even when the device never
                                // reported ready.
                                for (int i = 30; (i > 0) && !case__2.isDeviceReady(); i--) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        logger.debug("PPEKK.process", e);
                                    }
                                }

                                case__2.sendTransaction(chduTransaction);
                                invokeEventDocumentPrint(for__3, transactionId, transactionId, message, data,
                                        bData, receiptInfo, EVENT_TYPE.END);
                            }
                        }

                        // Only a zero status updates the expiration state and wakes the resend
                        // thread, as in finishParagon.
                        if (eKasaReturn != null && eKasaReturn.getStatus() == 0) {
                            if (message instanceof ReceiptNumberInterface) {
                                do__8((ReceiptNumberInterface) message);
                            }
                            resendTask.setResendStatus(RESEND_STATUS.RUNNING);
                        }
                    }
                }
            }

        } catch (IOException e) {
            // I/O failures and other unexpected exceptions become code 24; EKasaException
            // instances pass through unchanged.
            throw new EKasaException(24L, e);
        } catch (EKasaException e) {
            throw e;
        } catch (Exception e) {
            throw new EKasaException(24L, e);
        } finally {
            if (case__2 != null) {
                case__2.startKeepAlive();
            }
        }
    }

	/**
	 * Processes a correction command
	 * @param correction Correction command
	 * @throws IOException Print data exception
	 * @throws EKasaException SFS exception
	 */
	private void processCorrection(Correction correction) throws IOException, EKasaException {
		// Resends the transaction the database marks for correction: renders a correction document
		// through CorrectHelper, sends it to SFS, stores response and status in the CHDU, and
		// prints it unless an earlier attempt in the retry chain was already printed.
		logger.debug("Command processing 'Correction'");

		synchronized(this) {
			// Without a printer this reports the bad-setup-parameter code, not 15 as process()
			// does.
			if(currentPrinter == null) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_SETUP_PARAMETER);
			}

			if(!printerInitialized) {
				initPrinter(currentPrinter, case__2);
			}

			//Printer response
			PrinterEsc printerEsc;

			if((printerEsc = currentPrinter.getPrinterConnectionStatus()) != null) {
				//Check if printer is responding

				byte[] printerResponse;

				if((printerResponse = case__2.sendEscape(printerEsc.getEsc(), printerEsc.getResposneCount())).length == 0) {
					logger.debug("Printer not responding");

					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINTER_NOT_READY);
				}
			}

			//Wait until the CHDU is ready

			int timeout = 30;

			while(!case__2.isDeviceReady()) {
				if(timeout == 0) {
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINTER_NOT_READY);
				}

				try {
					Thread.sleep(100);
				} catch(InterruptedException interruptedException) {
					logger.debug("PPEKK.process", interruptedException);
				}

				timeout--;
			}

			//Correction processing

			String transactionID = case__2.nextTransactionId();
			// With no pending correction the nothing-to-correct code is thrown.
			if(db.getTransactionToCorrect() == null) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PPEKK_NOTHING_TO_CORRECT);
			}
			root.const_.TransactionDatabase.Entry correctionResponse = db.getTransactionToCorrect();
			root.const_.ReceiptData correction_transaction_status = correctionResponse.transactionStatus;
			CorrectHelper eetAttempt;

			// A status not yet loaded is fetched from the CHDU and cached on the entry; if the
			// CHDU has none either, the nothing-to-correct code is thrown.
			if(correction_transaction_status == null) {
				correction_transaction_status = case__2.getTransactionStatus(correctionResponse.transactionId);
				if(correction_transaction_status == null) {
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PPEKK_NOTHING_TO_CORRECT);
				}
				correctionResponse.transactionStatus = correction_transaction_status;
			}

			// CorrectHelper wraps the command and the original status, and serves below both as
			// the printable document and as the SFS message.
			eetAttempt = new CorrectHelper(correction, correction_transaction_status);

			// Send document
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			logger.debug("eKasa document [gener receipt body for printing]'");
			//Receipt body
			int transactionSequenceID = eetAttempt.printBody(case__2.serialNumber, currentPrinter, currentConfiguration, getId(), baos, 0);
			byte[] pdfBodyContent = baos.toByteArray();
			baos.reset();
			logger.debug("eKasa document [gener receipt footer for printing]'");

			//Receipt footer
			transactionSequenceID = eetAttempt.printFinalFooter(case__2.serialNumber, currentPrinter, currentConfiguration, baos, transactionSequenceID);
			byte[] pdfFooterContent = baos.toByteArray();
			baos = new ByteArrayOutputStream();

			//Receipt data
			sk.renbelix.ekasask.printer.PrintBlocks printDocumentData = new sk.renbelix.ekasask.printer.PrintBlocks(pdfBodyContent, pdfFooterContent, transactionSequenceID);

			// Body and footer are joined for SFS as in process(); the START and END events carry
			// the original transaction's originTransactionId.
			byte[] document = new byte[printDocumentData.receiptBlock.length + printDocumentData.footerBlock.length];
			System.arraycopy(printDocumentData.receiptBlock, 0, document, 0, printDocumentData.receiptBlock.length);
			System.arraycopy(printDocumentData.footerBlock, 0, document, printDocumentData.receiptBlock.length, printDocumentData.footerBlock.length);

			//Invoke Receipt data generation
			invokeEventDocumentSend(for__3, transactionID, correction_transaction_status.originTransactionId, eetAttempt.getUUID(), 0, false, document, null, EVENT_TYPE.START);

			//Send to SFS
			sk.renbelix.ekasask.sfs.FiscalResponse sFsResponse = eKasaServer.sendToServer(for__3, eetAttempt.getCorrectionTransactionStatus(), transactionID, eetAttempt, document);

			logger.debug("eKasa document [gener receipt body]'");
			// A non-zero status only logs a warning here, since corrections have no e-mail path to
			// switch off.
			if(sFsResponse.status != 0) {
				logger.warn("eKasa document [SFS response error " + sFsResponse.status + "]'");
			}

			PPEKKListener.ReceiptInfo responseDataInfo = new PPEKKListener.ReceiptInfo(sFsResponse.okp, sFsResponse.pkp, sFsResponse.uid, sFsResponse.qrCode, sFsResponse.receiptNumber, sFsResponse.creationMonth);

			//Update SFS response
			sk.renbelix.chdu.parameter.ChduResponse responseData = new sk.renbelix.chdu.parameter.ChduResponse(sFsResponse.response, sFsResponse.status, sFsResponse.errorMessage, sFsResponse.qrCode, sFsResponse.originTransactionId);
			sk.renbelix.ekasask.chdu.CHDUTransaction eet_response = new sk.renbelix.ekasask.chdu.CHDUTransaction(sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_RESPONSE, transactionID, responseData.toBytes());
			case__2.sendTransaction(eet_response);

			//Update SFS status
			StatusResponse eet_status = new StatusResponse(sFsResponse.status, correction_transaction_status == null ? null : correction_transaction_status.transactionId, eetAttempt.getCorrectionTransactionStatus().requestType == ReceiptRequest.RequestType.RECEIPT ? 'R' : 'L', sFsResponse.creationMonth + "/" + sFsResponse.receiptNumber);
			// The status record links to the original transaction ID and is marked 'R' when the
			// original request type is RECEIPT, otherwise 'L'.
			eet_response = new sk.renbelix.ekasask.chdu.CHDUTransaction(sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_STATUS, transactionID, eet_status.toBytes());
			case__2.sendTransaction(eet_response);

			//Error other than timeout
			if(sFsResponse.status != 0 && sFsResponse.status != -999999) {
				// Both records are stored before the error is raised, as in process().
				invokeEventDocumentSend(for__3, transactionID, correction_transaction_status.originTransactionId, eetAttempt.getUUID(), sFsResponse.status, false, document, responseDataInfo, EVENT_TYPE.ERROR);
				logger.error("eKasa document error [not OK, not TIMEOUT]'");

				throw new EKasaResponseException(sFsResponse.status, sFsResponse.errorMessage);
			}

			invokeEventDocumentSend(for__3, transactionID, correction_transaction_status.originTransactionId, eetAttempt.getUUID(), sFsResponse.status, false, document, responseDataInfo, EVENT_TYPE.END);

			//Print document
			boolean doPrint = true;

			// Walks the chain of earlier transactions linked through retryTransactionId; if any of them
			// already has an LPT record, the document was printed before and is not printed again.
			if(correction_transaction_status != null && correctionResponse != null) {
				String receiptTransactionId = correctionResponse.transactionStatus.retryTransactionId;

				// Each step reads the LPT record of one transaction in the retry chain; the first
				// record found stops the walk and suppresses printing. Example: a chain A to B
				// with an LPT record only at B prints nothing.
				while(receiptTransactionId != null) {
					root.const_.ReceiptData receiptTransactionStatus = case__2.getTransactionStatus(receiptTransactionId);

					//Check if Print by LPT has been done
					eet_response = case__2.readTransaction(sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT, receiptTransactionId);
					if(eet_response != null) {
						doPrint = false;

						break;
					}

					receiptTransactionId = receiptTransactionStatus.retryTransactionId;
				}

				logger.debug("eKasa document [correction resend - print:" + doPrint + "]'");
			}

			if(doPrint) {
				logger.debug("eKasa document [preparing printing]'");

				//Default print settings
				ByteArrayOutputStream ppekkPrintData = new ByteArrayOutputStream();
				ppekkPrintData.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));

				//Offline receipt header
				if(sFsResponse.status != 0x0000) {
					// 0x0000 is the zero status; any other value, the timeout included, adds the
					// offline header.
					ppekkPrintData.write(Printer.alignText(currentPrinter, Localization.getString("paragon.offline_receipt"), PRINT_ALIGNMENT.CENTER));
					ppekkPrintData.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				}

				//Receipt body
				ppekkPrintData.write(printDocumentData.receiptBlock);

				//Correction details
				eetAttempt.printFiscalFooter(currentPrinter, currentConfiguration, ppekkPrintData, printDocumentData.rows, sFsResponse.uid, sFsResponse.pkp, sFsResponse.okp, sFsResponse.qrCode);

				//Receipt footer
				ppekkPrintData.write(printDocumentData.footerBlock);

				// Snapshot before the cut, as in the other print paths, so listeners get the
				// document without it.
				byte[] printData = ppekkPrintData.toByteArray();

				if(eetAttempt.isAutoCutter()) {
					ppekkPrintData.write(currentPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
				}

				byte[] ppekkPrintDataWithCommands = ppekkPrintData.toByteArray();

				//Invoke printing by PPEKK
				invokeEventDocumentPrint(for__3, transactionID, correction_transaction_status.originTransactionId, eetAttempt, printData, document, responseDataInfo, EVENT_TYPE.START);

				//Store response for print
				eet_response = new sk.renbelix.ekasask.chdu.CHDUTransaction(sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT, transactionID, ppekkPrintDataWithCommands);
				timeout = 30;

				// Waits at most about three seconds, then sends even if the device is not ready.
				while(timeout > 0 && !case__2.isDeviceReady()) {
					try {
						Thread.sleep(100);
					} catch(InterruptedException interruptedException) {
						logger.debug("PPEKK.process", interruptedException);
					}

					timeout--;
				}

				case__2.sendTransaction(eet_response);

				//Invoke printing by PPEKK
				invokeEventDocumentPrint(for__3, transactionID, correction_transaction_status.originTransactionId, eetAttempt, printData, document, responseDataInfo, EVENT_TYPE.END);
			}

			// Only a zero status wakes the resend thread.
			if(sFsResponse.status == 0x0000) {
				resendTask.setResendStatus(RESEND_STATUS.RUNNING);
			}
		}
	}

	/**
	 * Loads CHDU expiration dates from the CHDU
	 * @throws EKasaException Wrong data content
	 */
	private synchronized void for__3() throws EKasaException {
		// Loads or creates the CHDU expiration parameters in super_ and copies their dates into
		// float_. When the CHDU holds expiration data, the stored parameters are used as they are.
		try {
			byte[] chduExpirationData;

			if((chduExpirationData = case__2.readExpirationData()) == null) {
				//If there are sent receipts
				Transaction.ID transactionID = Transaction.ID.ID_0;

				// Without stored data, SFS_RESPONSE records are scanned forward from ID_0 until
				// one has an SFS_STATUS with status 0.
				while((transactionID = case__2.readClosestTransactionId(sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_RESPONSE, transactionID)) != null) {
					//If SFS status exists
					sk.renbelix.ekasask.chdu.CHDUTransaction eet_response;
					if((eet_response = case__2.readTransaction(sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_STATUS, transactionID.format())) != null) {
						StatusResponse eet_status = new StatusResponse(eet_response.data);
						if(eet_status.status == 0) { //No error
							// The part of creationMonth/receiptNumber before the slash gets "01"
							// appended and is parsed as yyyyMMdd, giving the first day of that
							// month as the initialization date.
							String getDate[] = eet_status.pcd.split("/");
							String date = getDate[0] + "01";

							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
							// The period is the approximate period plus a random whole number
							// below the variance, so period 100 and variance 10 give 100 to 109.
							// These parameters are written to the CHDU and the method returns
							// here.
							super_ = new sk.renbelix.chdu.parameter.ChduParameters(false, sdf.parse(date), Configuration.getChduApproxExpirationPeriod() + (int)(Math.random() * Configuration.getChduApproxExpirationPeriodVariance()));
							case__2.writeExpirationData(super_.toBytes());

							return;
						}
					}
				}

				//Expiration counted from now
				super_ = new sk.renbelix.chdu.parameter.ChduParameters(false, new Date(), Configuration.getChduApproxExpirationPeriod() + (int)(Math.random() * Configuration.getChduApproxExpirationPeriodVariance()));
			}
			else {
				super_ = new sk.renbelix.chdu.parameter.ChduParameters(chduExpirationData);
			}

			//Dates
			float_.setChduInitializationDate(super_.getInitializationDate());
			float_.setChduExpirationDate(super_.getExpirationDate());
		} catch(EKasaException e) {
			throw e;
		} catch(Exception e) {
			// Parse errors and other unexpected failures are reported as code 3; EKasaException
			// passes through.
			throw new EKasaException(3L, e);
		}
	}

	/**
	 * Stores CHDU expiration date to the CHDU
	 * @throws EKasaException Error storing content
	 */
	private synchronized void int__2() throws EKasaException {
		try {
			// Writes the current super_ to the CHDU; errors other than EKasaException become code
			// 3.
			case__2.writeExpirationData(super_.toBytes());
		} catch(EKasaException e) {
			throw e;
		} catch(Exception e) {
			throw new EKasaException(3L, e);
		}
	}

	/**
	 * Updates expiration period in file as needed
	 * @param eetObject Receipt whose creation date is checked against the expiration date
	 * @throws EKasaException Error storing content
	 */
	private synchronized void do__8(ReceiptNumberInterface eetObject) throws EKasaException {
		// Blocks the expiration parameters once a receipt is dated after the expiration date: a
		// blocked copy with the same dates is written, and super_ is replaced only after the write
		// succeeds. Parameters that are already blocked are left alone.
		if(!super_.isBlocked() && super_.getExpirationDate().before(eetObject.getCreateDate())) {
			sk.renbelix.chdu.parameter.ChduParameters newChduExpiration = new sk.renbelix.chdu.parameter.ChduParameters(true, super_.getInitializationDate(), super_.getExpirationDate());

			try {
				case__2.writeExpirationData(newChduExpiration.toBytes());
				super_ = newChduExpiration;
			} catch(IOException e) {
				throw new EKasaException(24L, e);
			}
		}
	}

	private synchronized void synchronizeChduToPpekk() throws EKasaException {
		// A zero delta means the current index is read.
		synchronizeChduToPpekk(0);
	}

    /**
     * Synchronize all data from CHDU to PPEKK
     *
     * @throws EKasaException
     */
    private synchronized void synchronizeChduToPpekk(int deltaTransactionIndex) throws EKasaException {
        // START and END process events bracket the whole run; END is raised in finally, so
        // listeners see it even when the sync fails.
        invokeEventSynchronizeChdu2PpekkProcess(for__3,EVENT_TYPE.START);
        try {
            logger.debug("Synchronization CHDU to PPEKK [BEGIN]");

            // Transaction states are cleared first; the database is then rebuilt from the index
            // and the CHDU records.
            db.clearTransactionStates();
            // With a delta of 0 the current index is read; otherwise the index is looked up by a
            // number counted back from readIndicesLatest(), e.g. with readIndicesLatest() returning "10" and a delta
            // of 2 the lookup uses "7".
            String indexData = deltaTransactionIndex==0? case__2.readIndices():case__2.readIndicesByCopy(String.valueOf(Integer.parseInt(case__2.readIndicesLatest())-deltaTransactionIndex-1));
            // actualTransactionId ends as the ID from the last index header, or stays at zero
            // without any header; the second phase scans every ID after it.
            Transaction.ID actualTransactionId = new Transaction.ID(0, 0);
            Transaction.ID lastTransactionId = new Transaction.ID(case__2.getTransactionId());
            String lastTId = lastTransactionId.format();

            if (indexData != null) {
                logger.debug("Synchronization CHDU to PPEKK [INDEX PARSING]");
                // Index text format: an [INDEX: header whose characters 9 to 22 hold a transaction
                // ID, transaction lines after it, then a [RECEIPT_NUMBER] section of key=value
                // lines. Blank lines are skipped and lines before any header are ignored.
                String[] lines = indexData.split("\n");
                int type = 0;
                for (String l : lines) {
                    if (l.trim().equals("")) {
                        continue;
                    }
                    if (l.startsWith("[INDEX:")) {
                        type = 1;
                        actualTransactionId.parse(l.substring(9, 23));
                        continue;
                    }
                    if (l.equals("[RECEIPT_NUMBER]")) {
                        type = 2;
                        continue;
                    }

                    switch (type) {
                        // READ INDEXED TRANSACTIONS
                        case 1:
                            try {
                                String tId;
                                // A line with pipes carries five fields: the ID, an integer, a
                                // string where empty means null, a one-character value and a
                                // further string. A line without pipes is just the ID.
                                if (l.contains("|")) {
                                    tId = l.split("\\|")[0];
                                }
                                else {
                                    tId = l;
                                }
                                invokeEventSynchronizeChdu2Ppekk(for__3,tId,lastTId,EVENT_TYPE.START);
                                root.const_.PendingTransaction tInfo = null;
                                if (l.contains("|")) {
                                	try {
                                		String[] t = l.split("\\|");
                                		tInfo = new root.const_.PendingTransaction(true, t[0], Integer.parseInt(t[1]), t[2].equals("") ? null : t[2], t[3].charAt(0), t[4], null);
                                		logger.debug("Index readed direct from index file");
                                	}
                                	catch (Exception e) {
                                        logger.debug("Error reading indexes",e);
                                	}
                                }
                                // When the line held only an ID or could not be parsed, the record
                                // is read from the CHDU; a missing record is skipped.
                                if (tInfo == null) {
                                	tInfo = case__2.getTransactionInfo(tId);
                                    logger.debug("Index readed from status");
                                }
                                if (tInfo != null) {
                                    db.addTransaction(tInfo);
                                }
                                invokeEventSynchronizeChdu2Ppekk(for__3,tId,lastTId,EVENT_TYPE.END);
                            } catch (EKasaException e) {
                                // A failure on one transaction is logged and the loop continues
                                // with the next line.
                                logger.fatal("Import data from CHDU to PPEKK", e);
                            }
                            break;
                        // READ RECIEPT NUMBERS
                        case 2:
                            // Receipt numbers are stored per key, so a line key=17 sets that key's
                            // last number to 17. A line without '=' or with a non-numeric value
                            // throws out of the method.
                            String[] d = l.split("=");
                            db.setLastReceiptNumber(d[0], Long.parseLong(d[1]));
                            break;
                    }
                }
            }

            logger.debug("Synchronization CHDU to PPEKK [NON INDEXED READING]");
            // na vsetky predtym nenacitane tranzakcie
            int quickCounter = 0;
            int counter = 0;
            actualTransactionId.increment();
            // Second phase: every ID after the indexed part up to the CHDU's current ID,
            // inclusive, is read one by one; counter counts records found and quickCounter those
            // with the quick flag.
            while (actualTransactionId.compareTo(lastTransactionId)<=0) {
                try {
                    String tId = actualTransactionId.format();
                    invokeEventSynchronizeChdu2Ppekk(for__3,tId,lastTId,EVENT_TYPE.START);
                    root.const_.PendingTransaction tInfo = case__2.getTransactionInfo(tId);
                    if (tInfo != null) {
                    	counter++;
                        if (tInfo.quick) {
                            quickCounter++;
                        }
                        db.addTransaction(tInfo);
                    }
                    invokeEventSynchronizeChdu2Ppekk(for__3,tId,lastTId,EVENT_TYPE.END);
                } catch (EKasaException e) {
                	logger.fatal("Import data from CHDU to PPEKK", e);
                }
                actualTransactionId.increment();
            }
            
            // The database is marked synchronized for this serial and transaction ID and then
            // re-checked with the same values.
            db.markSynchronized(case__2.serialNumber,case__2.getTransactionId());
            // When this check fails, the stored reference is cleared, disconnect() is called on the
            // CHDU and error 42 is raised.
            if (db.isSynchronized(case__2.serialNumber,case__2.getTransactionId())) {
            	
            	// The index is rebuilt only when some records lacked the quick flag: 5 records
            	// with 3 quick trigger it, 4 of 4 quick do not.
            	if (counter > quickCounter) {
                    logger.debug("Synchronization CHDU to PPEKK [not all transactions are statused -> create index file]");
                    createChduIndex();
            	}

                logger.debug("Synchronization CHDU to PPEKK [FINISH]");
            }
            else {
            	db.markSynchronized("",case__2.getTransactionId());
            	case__2.disconnect();
            	throw new EKasaException(EKasaException.ERROR_CODE_EKASA_SYNCHRONIZE_ERROR);
            }
            
        } catch (EKasaException e) {
            throw e;
        } finally {
            invokeEventSynchronizeChdu2PpekkProcess(for__3,EVENT_TYPE.END);
        }
    }
    /**
     * Interrupt CHDU-PPEKK syncronize process
     *
     * @throws EKasaException
     */
    public final boolean interrupt() throws EKasaException {
        // Delegates to the CHDU; the return value is whatever tryCancel() reports.
        return case__2.tryCancel();
    }

    /**
     * Generate next receipt number
     *
     * @throws EKasaException
     */
    public final void generReceiptNumber(ReceiptNumberInterface message) throws EKasaException {
        // Proposes the next number for the document's month without storing it: the yyyyMM key of
        // the creation date is looked up in the database map, so 17 stored gives 18 and no entry
        // gives 1.
        Date createDate = message.getCreateDate();
        root.const_.TransactionDatabase dbi = db;
        long actual; 
        String month = new SimpleDateFormat("yyyyMM").format(createDate);
        if (dbi.receiptNumbers.containsKey(month)) {
            actual = dbi.receiptNumbers.get(month);
        }
        else {
            actual = 0;
        }
        message.setReceiptNumber(actual+1);
    }
    /**
     * @return generated sw id
     */
    public final String getSwId() {
        return swId;
    }
    /**
     * The software ID is a SHA-1 over company, product name, CHDU type, software version and CHDU
     * version joined by '|'.
     */
    private void generateSwId() {

        try {
            StringBuilder sb = new StringBuilder();
            sb.append(PPEKKInfo.getCompany()); sb.append("|");
            sb.append(PPEKKInfo.getProductName()); sb.append("|");
            sb.append(case__2.type); sb.append("|");
            sb.append(PPEKKInfo.getVersion()); sb.append("|");
            sb.append(case__2.version);
            MessageDigest cript = MessageDigest.getInstance("SHA-1");
            cript.reset();
            cript.update(sb.toString().getBytes("utf-8"));
            // The digest is written as unsigned hex, left-padded with zeros to 40 characters and
            // upper-cased; a digest whose first byte is zero yields 38 or fewer hex digits and
            // gets the missing leading zeros.
            swId = String.format("%40s",new BigInteger(1,cript.digest()).toString(16)).replace(" ", "0").toUpperCase();
            // Only the length is logged, not the value.
            logger.info("swid successfully generated: "+swId.length());
        } catch (Exception ex) {
            // Any failure leaves swId null, which later makes commands fail with code 39.
            swId = null;
        }
    }

    /**
     * The invokeEvent methods share one pattern: reject a foreign UUID, take one timestamp, then
     * call each listener in turn, logging and swallowing its exception so later listeners still
     * run.
     */
    public final void invokeEventDocumentSend(UUID uuid, String transactionId,
    		String originTransactionId, UUID messageUuid, int httpCode,
    		boolean isResendRequest, byte[] sendData,PPEKKListener.ReceiptInfo ri, EVENT_TYPE type) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:listeners) {
            try {
                l.documentSend(this, type, messageUuid, transactionId, originTransactionId, httpCode, sendData,ri, isResendRequest, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR DocumentSend listener",e);
            }
        }
    }
    
    /**
     * Reports the CHDU configuration as INI text and the identity data to every listener; a null
     * part is passed on as null.
     */
    private void invokeEventChduLoadConfig(PPEKKConfiguration parameter,PPEKKIdentity transaction) throws EKasaException {
    	if (!true) {
    		throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
    	}
    	Date eventTime = new Date();
        for (PPEKKListener l:listeners) {
            try {
            	String newChduParameter = null;
            	if (parameter != null) {
            		// The first toIniFile() call's result is not used; the value is taken from the
            		// second call.
            		parameter.toIniFile();
            		newChduParameter = parameter.toIniFile().serialize();
            	}
            	IdentityData tmpIdentification = null;
            	if (transaction != null) {
            		tmpIdentification = transaction.idData;
            	}
            	l.chduLoadConfig(this, newChduParameter, tmpIdentification, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR DocumentSend listener",e);
            }
        }
    }

    /**
     * Passes the command's UUID, the print bytes and the original SFS bytes to each listener.
     */
    private void invokeEventDocumentPrint(UUID uuid, String transactionId, String originTransactionId,
            AbstractCommand message, byte[] printData, byte[] originPrintData, PPEKKListener.ReceiptInfo ri, EVENT_TYPE type) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:listeners) {
            try {
                l.documentPrint(this, type, message.getUUID(), transactionId, originTransactionId, printData, originPrintData, ri, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR DocumentPrint listener",e);
            }
        }
    }

    /**
     * Same as invokeEventDocumentPrint but typed to the Receipt command.
     */
    private void invokeEventReceiptPrint(UUID uuid, String transactionId, String originTransactionId,
    		sk.renbelix.ekasask.command.Receipt message, byte[] printData, byte[] originPrintData, PPEKKListener.ReceiptInfo ri, EVENT_TYPE type) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:listeners) {
            try {
                l.documentPrint(this, type, message.getUUID(), transactionId, originTransactionId, printData, originPrintData, ri, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR DocumentPrint listener",e);
            }
        }
    }

    /**
     * Process-level START and END events around a CHDU-to-database sync.
     */
    private void invokeEventSynchronizeChdu2PpekkProcess(java.util.UUID uuid, EVENT_TYPE type) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:listeners) {
            try {
                l.synchronizeChdu2PpekkProcess(this, type, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR Synchronization listener",e);
            }
        }
    }

    /**
     * Per-transaction START and END events during a sync, carrying the last CHDU transaction ID as
     * well.
     */
    private void invokeEventSynchronizeChdu2Ppekk(java.util.UUID uuid, String transactionId, String lastTransactionId, EVENT_TYPE type) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:listeners) {
            try {
                l.synchronizeChdu2Ppekk(this, transactionId, lastTransactionId, type, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR Synchronization listener",e);
            }
        }
    }

    /**
     * Used by the resend thread to report each resend failure.
     */
    private void invokeEventResendError(java.util.UUID uuid, EKasaException e) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:listeners) {
            try {
                l.resendError(this, e, eventTime);
            } catch (Exception ex) {
                logger.fatal("ERROR Resend listener",ex);
            }
        }
    }

    /**
     * Raised by the resend thread when the authentication alert type is not OK.
     */
    private void invokeEventChduAuthenticationAlert(java.util.UUID uuid, AUTHENTICATION_ALERT_TYPE alertType) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:listeners) {
            try {
                l.chduAuthenticationAlert(this, alertType, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR ChduAutneticationAlert listener",e);
            }
        }
    }

    /**
     * Carries all four alert types in one call.
     */
    private void invokeEventChduAlert(java.util.UUID uuid, AUTHENTICATION_ALERT_TYPE aType, CHDU_SPACE_ALERT_TYPE sType, CHDU_EXPIRATION_ALERT_TYPE eType, LICENSE_ALERT_TYPE lType) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:listeners) {
            try {
                l.chduAlert(this, aType, sType, eType, lType, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR ChduAlert listener",e);
            }
        }
    }

    /**
     * Hands the rendered receipt image and the e-mail address to each listener in place of
     * printing.
     */
    private void invokeEventMail(java.util.UUID uuid, String uniqueID, java.util.UUID uuid_print, String mail, Image image,PPEKKListener.ReceiptInfo ri) throws EKasaException {
        if (!uuid.equals(for__3)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
        }
        Date eventTime = new Date();
        for (PPEKKListener l:listeners) {
            try {
                l.mail(this, uuid_print, uniqueID, mail, image, ri, eventTime);
            } catch (Exception e) {
                logger.fatal("ERROR Email listener",e);
            }
        }
    }

    /**
     * @return current CHDU reference
     * @throws EKasaException
     */
    public final sk.renbelix.ekasask.chdu.ChduConnection getCHDU(java.util.UUID uuid) throws EKasaException {
        // UUID-gated access to the CHDU connection.
        if (!uuid.equals(for__3)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
        }
        return case__2;
    }

    /**
     * @return current PPEKK Database access
     * @throws EKasaException
     */
    public final root.const_.TransactionDatabase getDb(java.util.UUID uuid) throws EKasaException {
        // UUID-gated access to the transaction database.
        if (!uuid.equals(for__3)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
        }
        return db;
    }
    /**
     * Sends the printer's INIT_PRN sequence as an LPT transaction. An empty sequence still marks
     * the printer initialized; an exception is logged and leaves the flag false, so the next print
     * tries again.
     */
    private synchronized void initPrinter(AbstractPrinter prn, sk.renbelix.ekasask.chdu.ChduConnection c) {
        try {
            logger.debug("Trying initialize printer");
            if (prn == null) {
                logger.debug("\t\tNo printer driver defined");
                return;
            }
            // The printer is initialized only when a driver is given and the CHDU reports through
            // isConnected() that it is connected; otherwise the method returns without setting printerInitialized.
            if (c == null || !c.isConnected()) {
                logger.debug("\t\tNo chdu conencted");
                return;
            }

            byte[] seq = prn.getEscSequence(PRINT_SEQUENCE_TYPE.INIT_PRN);
            if (seq.length > 0) {
                String tId = c.nextTransactionId();
                sk.renbelix.ekasask.chdu.CHDUTransaction t = new sk.renbelix.ekasask.chdu.CHDUTransaction(sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT,tId, seq);
                c.sendTransaction(t);
            }
            else {
                logger.debug("\t\tNo defined init sequence");
            }
            printerInitialized = true;
        } catch (Exception e) {
            logger.error("PPEKK.initPrinter()",e);
        }
    }

    /**
     * Builds the index text from the database's unsent and errored entries, appends the
     * receipt-number section and stores the result with setIndices.
     */
    private synchronized void createChduIndex() throws EKasaException {
        String tId = case__2.getTransactionId();
        sk.renbelix.ekasask.sfs.TransactionLog indexData = new sk.renbelix.ekasask.sfs.TransactionLog(currentConfiguration,tId);
        // This is the same map object as db.receiptNumbers, not a copy.
        Map<String, Long> copyOfReceiptNumbers = db.receiptNumbers;
        db.indexUnsent(case__2,false, null, null, null, null, indexData);
        db.indexErrored(case__2, false,null,null, null, null, indexData);

        // The receipt-number section is written after the index data, in the same layout that the
        // parser in synchronizeChduToPpekk reads back.
        indexData.appendText("[RECEIPT_NUMBER]");
        indexData.appendText("\n");
        // Each entry becomes key=value on its own line, so a key with 17 stored becomes key=17.
        for (String k : copyOfReceiptNumbers.keySet()) {
            long v = copyOfReceiptNumbers.get(k);
            indexData.appendText(k);
            indexData.appendText("=");
            indexData.appendText(String.valueOf(v));
            indexData.appendText("\n");
        }
        case__2.setIndices(indexData.log.toString());
    }
    /**
     * @return current PPEKK STATE
     */
    public final PPEKK_STATE getPPEKKState() {
        return ppekkState;
    }
    public final CHDUState getChduState() {
        // Live state object updated by the CHDU callbacks, for__3() and the resend thread.
        return float_;
    }
    /**
     * @return current state of resend task
     */
    public final RESEND_STATUS getResendTaskState() {
        return resendTask.resendStatus;
    }
    /**
     * @return true if need correction
     */

    public final boolean isNeedCorrection() {
        // Needs a correction exactly when getTransactionToCorrect() on the database returns a non-null value.
        if (db.getTransactionToCorrect() == null) return false;
        return true;
    }

	public static void setLastSfsServerTime(String lastSfsServerTime) {
		PPEKK.lastSfsTime = lastSfsServerTime;
	}

	public static String getLastSfsServerTime() {
		return lastSfsTime;
	}
	
	public final void setLicenseCode(String code) {
		throw_ = code;
	}
	
	public final String getLicenseCode() {
		return throw_;
	}
    /**
     * Task for request to resend documents
     *
     */
    final class ResendTransactionTask implements Runnable {

        /**
         * Set to RUNNING from outside through setResendStatus, and set back to WAITING by the loop
         * when there is nothing to send, a state check fails or a send fails.
         */
        private RESEND_STATUS resendStatus = RESEND_STATUS.WAITING;
        /**
         * Cleared by stop(); the loop exits after finishing its current pass.
         */
        private boolean running = false;
        /**
         * Both the initializer and the constructor set this to the enclosing instance.
         */
        private PPEKK for__3 = PPEKK.this;

		private ResendTransactionTask() {
			this.for__3 = PPEKK.this;
		}

		@Override
		public final void run() {
			// Each pass, roughly every 100 ms: daily alert checks while a checker exists, an index
			// rebuild when requested, and while RUNNING one resend attempt for the first unsent
			// transaction.
			while (this.running) {
				// Daily alert check
				if (this.for__3.final_ != null) {
					CHDUChecker alert = this.for__3.final_;
					// Only the authentication alert is reset to OK on each pass, so its listener
					// event fires only on the pass that ran the daily check.
					alert.authenticationAlertType = AUTHENTICATION_ALERT_TYPE.OK;
					try {
						// Create format
						SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
						// Create object
						Date date = new Date();
						// --
						String dateString = format.format(date);
						// Check once a day
						if (!dateString.equals(alert.lastCheckedDate)) {
							// Get CHDU configuration
							sk.renbelix.chdu.parameter.ChduContext chduConfiguration = alert.ppekk
									.getChduConfiguration(alert.chduId);
							// Check configuration
							if (chduConfiguration != null) {
								// Get authentication data
								PPEKKAuthentication authentication = chduConfiguration.getAuthentication();
								// --
								if (authentication != null) {
									// Get printer device
									AbstractPrinter printer = alert.ppekk.getPrinter();
									// --
									if (printer != null) {
										// Check authentication validity
										sk.renbelix.ekasask.utils.CertificateInfo authenticationCheck = new sk.renbelix.ekasask.utils.CertificateInfo(
												authentication.authData, authentication.authenticationPassword);
										// Check state
										if (!authenticationCheck.valid) {
											// Invalid credentials print a message through the CHDU
											// as an LPT transaction, and the expiry tests after it
											// are skipped.
											alert.authenticationAlertType = AUTHENTICATION_ALERT_TYPE.INVALID_ALERT;
											// Print buffer
											ByteArrayOutputStream buffer = new ByteArrayOutputStream();
											// Default esc sequence
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
											// Print message
											List<String> backlog = new ArrayList<String>();
											printer.splitText(backlog, Localization.getString("error.authentication.invalid"));
											for (String line : backlog) {
												buffer.write(line.getBytes(printer.getCharset()));
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
											}
											// Orez
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
											//
											synchronized (alert.ppekk) {
												// The print is sent under the instance lock so it
												// cannot interleave with printing in process().
												alert.ppekk.getCHDU(alert.chduId).sendTransaction(
														new sk.renbelix.ekasask.chdu.CHDUTransaction(
																sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT,
																alert.ppekk.getCHDU(alert.chduId).nextTransactionId(),
																buffer.toByteArray()));
											}
										} else if (date.after(authenticationCheck.notAfter)) {
											// Credentials past their notAfter date print a message
											// followed by that date.
											alert.authenticationAlertType = AUTHENTICATION_ALERT_TYPE.END_ALERT;

											// Print buffer
											ByteArrayOutputStream buffer = new ByteArrayOutputStream();
											// Default esc sequence
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
											// Print message
											List<String> backlog = new ArrayList<String>();
											printer.splitText(backlog, Localization.getString("error.authentication.valid_date_end"));
											for (String line : backlog) {
												buffer.write(line.getBytes(printer.getCharset()));
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
											}
											// Align text
											buffer.write(Printer.alignText(printer, format.format(authenticationCheck.notAfter),
													PRINT_ALIGNMENT.CENTER));
											// LF
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
											// Orez
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
											//
											synchronized (alert.ppekk) {
												alert.ppekk.getCHDU(alert.chduId).sendTransaction(
														new sk.renbelix.ekasask.chdu.CHDUTransaction(
																sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT,
																alert.ppekk.getCHDU(alert.chduId).nextTransactionId(),
																buffer.toByteArray()));
											}
										} else {
											// Date
											Calendar calendarDate = Calendar.getInstance();
											// Near-end when notAfter falls within 30 days of now:
											// with 20 days left, today plus 30 days is after
											// notAfter and the alert is raised; with 40 days left
											// it is not.
											calendarDate.setTime(date);
											// --
											Calendar calendarEndDate = Calendar.getInstance();
											calendarEndDate.setTime(authenticationCheck.notAfter);
											// Add 30 days
											calendarDate.add(Calendar.DAY_OF_MONTH, 30);
											// Check
											if (calendarDate.after(calendarEndDate)) {
												alert.authenticationAlertType = AUTHENTICATION_ALERT_TYPE.NEAR_TO_END_ALERT;

												// Print buffer
												ByteArrayOutputStream buffer = new ByteArrayOutputStream();
												// Default esc sequence
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
												// Print message
												List<String> backlog = new ArrayList<String>();
												printer.splitText(backlog,
														Localization.getString("error.authentication.valid_date_near_end"));
												for (String line : backlog) {
													buffer.write(line.getBytes(printer.getCharset()));
													buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
												}
												// Align text
												buffer.write(Printer.alignText(printer, format.format(authenticationCheck.notAfter),
														PRINT_ALIGNMENT.CENTER));
												// LF
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
												// Orez
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
												//
												synchronized (alert.ppekk) {
													alert.ppekk.getCHDU(alert.chduId).sendTransaction(
															new sk.renbelix.ekasask.chdu.CHDUTransaction(
																	sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT,
																	alert.ppekk.getCHDU(alert.chduId).nextTransactionId(),
																	buffer.toByteArray()));
												}
											}
										}
										// --
										StorageInfo space = alert.ppekk.getCHDU(alert.chduId).getStorage(StorageInfo.StorageType.DATA_STORAGE);
										// Check state
										if (space.getFree() == 0L) {
											// Zero free data storage raises the end alert.
											alert.chduSpaceAlertType = CHDU_SPACE_ALERT_TYPE.END_ALERT;

											// Print buffer
											ByteArrayOutputStream buffer = new ByteArrayOutputStream();
											// Default esc sequence
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
											// Print message
											List<String> backlog = new ArrayList<String>();
											printer.splitText(backlog, Localization.getString("error.chdu_space.full"));
											for (String line : backlog) {
												buffer.write(line.getBytes(printer.getCharset()));
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
											}
											// Orez
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
											//
											synchronized (alert.ppekk) {
												alert.ppekk.getCHDU(alert.chduId).sendTransaction(
														new sk.renbelix.ekasask.chdu.CHDUTransaction(
																sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT,
																alert.ppekk.getCHDU(alert.chduId).nextTransactionId(),
																buffer.toByteArray()));
											}
										} else if (space.getFree() < (space.getSize() * 0.01d)) {
											// Near-end below one percent free: size 200000 with
											// 1500 free is under 2000 and alerts, while 2500 free
											// does not.
											alert.chduSpaceAlertType = CHDU_SPACE_ALERT_TYPE.NEAR_TO_END_ALERT;

											// Print buffer
											ByteArrayOutputStream buffer = new ByteArrayOutputStream();
											// Default esc sequence
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
											// Print message
											List<String> backlog = new ArrayList<String>();
											printer.splitText(backlog, Localization.getString("error.chdu_space.near_end"));
											for (String line : backlog) {
												buffer.write(line.getBytes(printer.getCharset()));
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
											}
											// Orez
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
											//
											synchronized (alert.ppekk) {
												alert.ppekk.getCHDU(alert.chduId).sendTransaction(
														new sk.renbelix.ekasask.chdu.CHDUTransaction(
																sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT,
																alert.ppekk.getCHDU(alert.chduId).nextTransactionId(),
																buffer.toByteArray()));
											}
										}

										// Get CHDU expiration date
										Date lastKeyDate = alert.ppekk.getChduState().getChduExpirationDate();
										// Check
										if (lastKeyDate != null) {
											// Create calendar
											Calendar chduNeedCheckingCalendar = Calendar.getInstance();
											// Near-end once the date one month before the CHDU
											// expiration date has passed, so an expiration two
											// weeks away raises the alert.
											chduNeedCheckingCalendar.setTime(lastKeyDate);
											// Subtract 1 month
											chduNeedCheckingCalendar.add(Calendar.MONTH, -1);
											// Check
											if (chduNeedCheckingCalendar.getTime().before(new Date())) {
												alert.chduExpirationAlertType = CHDU_EXPIRATION_ALERT_TYPE.NEAR_TO_END_ALERT;

												// Print buffer
												ByteArrayOutputStream buffer = new ByteArrayOutputStream();
												// Default esc sequence
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
												// Print message
												List<String> backlog = new ArrayList<String>();
												printer.splitText(backlog, Localization.getString("error.chdu_space.near_end"));
												for (String line : backlog) {
													buffer.write(line.getBytes(printer.getCharset()));
													buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
												}
												// Orez
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
												//
												synchronized (alert.ppekk) {
													alert.ppekk.getCHDU(alert.chduId).sendTransaction(
															new sk.renbelix.ekasask.chdu.CHDUTransaction(
																	sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.LPT,
																	alert.ppekk.getCHDU(alert.chduId).nextTransactionId(),
																	buffer.toByteArray()));
												}
											}
										}
										// --
										alert.lastCheckedDate = dateString;
									}
								}
							}
						}
					} catch (EKasaException e) {
					} catch (IOException e) {
					}
					// --
					this.for__3.float_.setLastAuthenticationAlertType(this.for__3.final_.authenticationAlertType);
					this.for__3.float_.setLastChduSpaceAlertType(this.for__3.final_.chduSpaceAlertType);
					this.for__3.float_.setLastChduExpirationAlertType(this.for__3.final_.chduExpirationAlertType);
					// --
					if (this.for__3.final_.authenticationAlertType != AUTHENTICATION_ALERT_TYPE.OK) {
						// The authentication listener event fires only for a non-OK authentication
						// state; the combined alert below fires when any of the three types is
						// non-OK.
						try {
							this.for__3.invokeEventChduAuthenticationAlert(this.for__3.for__3, this.for__3.final_.authenticationAlertType);
						} catch (EKasaException e) {
						}
					}
					if ((this.for__3.final_.authenticationAlertType != AUTHENTICATION_ALERT_TYPE.OK)
							|| (this.for__3.final_.chduSpaceAlertType != CHDU_SPACE_ALERT_TYPE.OK)
							|| (this.for__3.final_.chduExpirationAlertType != CHDU_EXPIRATION_ALERT_TYPE.OK)) {
						try {
							this.for__3.invokeEventChduAlert(this.for__3.for__3, this.for__3.final_.authenticationAlertType,
									this.for__3.final_.chduSpaceAlertType, this.for__3.final_.chduExpirationAlertType, this.for__3.final_.licenseAlertType);
						} catch (EKasaException e) {
						}
					}
				}
				// Create unsent indexes
				if (this.for__3.indexSynchronizationRequired) {
					// The flag set by onTransactionId is cleared even when the rebuild fails, so a
					// failed rebuild is not retried until the next qualifying transaction index.
					try {
						this.for__3.createChduIndex();
					} catch (Exception e) {
						PPEKK.logger.fatal("Create unsended index to CHDU", e);
					}
					this.for__3.indexSynchronizationRequired = false;
				}
				// Running
				if (this.resendStatus == RESEND_STATUS.RUNNING) {
					// Check state
					if (this.for__3.ppekkState == PPEKK_STATE.CHDU_PPEKK_MISMATCH) {
						// Same gates as process(), in the same order; any failure pauses resending
						// in WAITING until RUNNING is set again.
						logger.warn("Command processing finished [ERROR:" + this.for__3.ppekkState.name());
						this.resendStatus = RESEND_STATUS.WAITING;
					}
					// Identity code
					else if (this.for__3.swId == null) {
						logger.warn("Command processing finished [ERROR:" + this.for__3.ppekkState.name());
						this.resendStatus = RESEND_STATUS.WAITING;
					}
					// Identity not initialized
					else if (this.for__3.ppekkState == PPEKK_STATE.NOT_INITIALIZED_IDENTITY) {
						logger.warn("Command processing finished [ERROR:" + this.for__3.ppekkState.name());
						this.resendStatus = RESEND_STATUS.WAITING;
					}
					// Authentication not initialized
					else if (this.for__3.ppekkState == PPEKK_STATE.NOT_INITIALIZED_AUTHENTICATION) {
						logger.warn("Command processing finished [ERROR:" + this.for__3.ppekkState.name());
						this.resendStatus = RESEND_STATUS.WAITING;
					}
					// Empty CHDU
					else if (this.for__3.ppekkState == PPEKK_STATE.EMPTY_CHDU) {
						logger.warn("Command processing finished [ERROR:" + this.for__3.ppekkState.name());
						this.resendStatus = RESEND_STATUS.WAITING;
					}
					// No CHDU or init error
					else if (this.for__3.ppekkState == PPEKK_STATE.CHDU_NOT_READY) {
						logger.warn("Command processing finished [ERROR:" + this.for__3.ppekkState.name());
						this.resendStatus = RESEND_STATUS.WAITING;
					}
					// --
					else if (!this.for__3.void__2) {
						logger.warn("Command processing finished [ERROR:" + this.for__3.ppekkState.name());
						this.resendStatus = RESEND_STATUS.WAITING;
					} else {
						try {
							// Check unsent
							if (this.for__3.db.getTransactionToCorrect() == null) {
								// New status
								root.const_.ReceiptData status = null;
								// First transaction
								Iterator iterator = this.for__3.db.unsent.keySet().iterator();
								// Only the first key the unsent map's iterator yields is handled
								// per pass; its status is loaded from the CHDU once and cached on
								// the entry.
								if (iterator.hasNext()) {
									Transaction.ID transactionId = (Transaction.ID) iterator.next();
									// Get map transaction data
									root.const_.TransactionDatabase.Entry transaction = this.for__3.db.unsent.get(transactionId);
									// Check
									if (transaction.transactionStatus == null) {
										transaction.transactionStatus = this.for__3.case__2.getTransactionStatus(transactionId.format());
									}
									// Add status
									status = transaction.transactionStatus;
								}
								// Check status
								if (status == null) {
									// No unsent entry, or no status for it, means nothing to send.
									this.resendStatus = RESEND_STATUS.WAITING;
								} else {
									//
									synchronized (this.for__3) {
										// Get transaction data
										ReceiptRequest request = new ReceiptRequest(status);
										// New SFS transaction identifier
										String indexNumber = this.for__3.case__2.nextTransactionId();
										// Document send event
										this.for__3.invokeEventDocumentSend(this.for__3.for__3, indexNumber, status.originTransactionId,
												request.uuid, 0, true, request.paragonCopy, null, EVENT_TYPE.START);
										// Send request
										sk.renbelix.ekasask.sfs.FiscalResponse eKasaReturn = this.for__3.eKasaServer.resendToServer(this.for__3.for__3,
												indexNumber, request, status);
										// Create SFS response
										sk.renbelix.chdu.parameter.ChduResponse sfsResponse = new sk.renbelix.chdu.parameter.ChduResponse(
												eKasaReturn.response, eKasaReturn.status, eKasaReturn.errorMessage, eKasaReturn.qrCode,
												eKasaReturn.originTransactionId);
										// Add response to CHDU
										this.for__3.case__2.sendTransaction(
												new sk.renbelix.ekasask.chdu.CHDUTransaction(
														sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_RESPONSE, indexNumber,
														sfsResponse.toBytes()));
										// Return code / error code
										String pcd = String.valueOf(eKasaReturn.creationMonth) + "/" + eKasaReturn.receiptNumber;
										// Create SFS status
										StatusResponse pendingTransaction = new StatusResponse(eKasaReturn.status, status.transactionId,
												request.requestType.code, pcd);
										// Add status to CHDU
										this.for__3.case__2.sendTransaction(new sk.renbelix.ekasask.chdu.CHDUTransaction(
												sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_STATUS, indexNumber,
												pendingTransaction.toBytes()));
										// Create receipt info object
										PPEKKListener.ReceiptInfo receiptInfo = new PPEKKListener.ReceiptInfo(eKasaReturn.okp,
												eKasaReturn.pkp, eKasaReturn.uid, eKasaReturn.qrCode, eKasaReturn.receiptNumber,
												eKasaReturn.creationMonth);
										// Check result
										if (eKasaReturn.status != 0) {
											// Waiting for resend transactions
											this.resendStatus = RESEND_STATUS.WAITING;
											// --
											this.for__3.invokeEventDocumentSend(this.for__3.for__3, indexNumber, status.originTransactionId,
													request.uuid, eKasaReturn.status, true, request.paragonCopy, receiptInfo,
													EVENT_TYPE.ERROR);
											// A failed resend, the timeout included, stops
											// resending and returns to the loop top without the
											// 100 ms pause; the ERROR event marks it as a resend.
											// Both SFS records were already written under a fresh
											// ID linked to the original transaction.
											continue;
										}
										// --
										this.for__3.invokeEventDocumentSend(this.for__3.for__3, indexNumber, status.originTransactionId,
												request.uuid, eKasaReturn.status, true, request.paragonCopy, receiptInfo,
												EVENT_TYPE.END);
									}
								}
							} else {
								// Resending pauses while a correction is pending.
								this.resendStatus = RESEND_STATUS.WAITING;
							}
						} catch (EKasaException e) {
							// Log error
							logger.debug("PPEKK.ResendTransactionTask", e);
							// Errors are reported to listeners as resend errors and pause
							// resending.
							try {
								// Invoke event
								this.for__3.invokeEventResendError(this.for__3.for__3, e);
							} catch (EKasaException ee) {
								// Log error
								logger.debug("PPEKK.ResendTransactionTask", ee);
							}
							// Waiting for resend transactions
							this.resendStatus = RESEND_STATUS.WAITING;
						} catch (Exception e) {
							// Log error
							logger.debug("PPEKK.ResendTransactionTask", e);
							// Other exceptions are wrapped as code 24 before being reported.
							try {
								// Invoke event
								this.for__3.invokeEventResendError(this.for__3.for__3, new EKasaException(24L, e));
							} catch (EKasaException ee) {
								// Log error
								logger.debug("PPEKK.ResendTransactionTask", ee);
							}
							// Waiting for resend transactions
							this.resendStatus = RESEND_STATUS.WAITING;
						}
					}
				}
				// Pause between iterations
				try {
					// Fixed 100 ms pause between passes.
					Thread.sleep(100L);
				} catch (Exception e) {
				}
			}
			// Waiting for resend transactions
			this.resendStatus = RESEND_STATUS.WAITING;
		}

        ResendTransactionTask(byte b)
        {
            this();
        }

        // starts the worker thread unless it is already running
        private synchronized void start()
        {
            // A second start while running does nothing, so one worker thread exists per task at a
            // time.
            if (running) return;
            running = true;
            new Thread(this).start();
        }

        // stops the worker and waits until the status is back to Waiting
        private synchronized void stop()
        {
            // Holds the task lock while polling and returns as soon as the status is WAITING,
            // which can be before the worker thread has left its loop.
            running = false;
            while (resendStatus != RESEND_STATUS.WAITING)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception e)
                {
                }
            }
        }

        // the status is only taken over while the worker is running
        public final synchronized void setResendStatus(RESEND_STATUS status)
        {
            // Ignored while the worker is not running, so calls made before start() or after
            // stop() leave the status unchanged.
            if (running)
            {
                resendStatus = status;
            }
        }
    }
}
