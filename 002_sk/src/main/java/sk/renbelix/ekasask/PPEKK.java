/*
 * Manages PPEKK instances registered by numeric id, each joining a local store (db), a CHDU
 * connection object, a printer driver and an SFS client. install creates an instance, starts its
 * background resend thread and runs initialize. initialize rebuilds the configuration from db,
 * compares it section by section with what the CHDU returns and derives a PPEKK_STATE. process
 * accepts a fixed set of command classes, re-initializes while the state is CHDU_NOT_READY and
 * refuses document commands until the state, SW id and licence flag pass a gate. Document commands
 * render printer bytes, send server-bound messages through the SFS client, store response and
 * status records on the CHDU, then print or render an e-mail image, reporting each step to
 * listeners. CHDU callbacks, the resend thread and process share the state, swId, licensed and
 * indexSyncPending fields, and the blocks that queue records on the CHDU synchronize on the
 * instance.
 */
package sk.renbelix.ekasask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import root.case_.try_;

import sk.renbelix.common.image.Image;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.chdu.CHDUState;
import sk.renbelix.ekasask.chdu.byte_;
import sk.renbelix.ekasask.chdu.case_;
import sk.renbelix.ekasask.chdu.char_;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.CashIn;
import sk.renbelix.ekasask.command.CashOut;
import sk.renbelix.ekasask.command.CorrectHelper;
import sk.renbelix.ekasask.command.Correction;
import sk.renbelix.ekasask.command.Display;
import sk.renbelix.ekasask.command.EKasaServerMessageInterface;
import sk.renbelix.ekasask.command.ElectronicReceiptInterface;
import sk.renbelix.ekasask.command.InternalDocument;
import sk.renbelix.ekasask.command.InvalidReceipt;
import sk.renbelix.ekasask.command.Location;
import sk.renbelix.ekasask.command.PaymentOfClaim;
import sk.renbelix.ekasask.command.PrintInterface;
import sk.renbelix.ekasask.command.Receipt;
import sk.renbelix.ekasask.command.ReceiptNumberInterface;
import sk.renbelix.ekasask.command.internal.ChduConnect;
import sk.renbelix.ekasask.command.internal.ChduDisconnect;
import sk.renbelix.ekasask.command.internal.GetCertificateInfo;
import sk.renbelix.ekasask.command.internal.GetChduConnectionInfo;
import sk.renbelix.ekasask.command.internal.GetChduDataPacket;
import sk.renbelix.ekasask.command.internal.GetChduIndex;
import sk.renbelix.ekasask.command.internal.GetChduInfo;
import sk.renbelix.ekasask.command.internal.GetChduSize;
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
import sk.renbelix.ekasask.command.internal.response.GetChduDataPacketResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduIndexResponse;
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
import sk.renbelix.ekasask.command.setup.SetupItemPrinterBaudrate;
import sk.renbelix.ekasask.command.setup.SetupItemPrinterType;
import sk.renbelix.ekasask.command.setup.SetupItemVat;
import sk.renbelix.ekasask.enumeration.AUTHENTICATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;
import sk.renbelix.ekasask.enumeration.DISPLAY_TYPE;
import sk.renbelix.ekasask.enumeration.EVENT_TYPE;
import sk.renbelix.ekasask.enumeration.PPEKK_STATE;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.RESEND_STATUS;
import sk.renbelix.ekasask.enumeration.SYNCHRO_TYPE;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;
import sk.renbelix.ekasask.printer.driver.BmpPrinter;
import sk.renbelix.ekasask.sfs.EKasaResponseException;
import sk.renbelix.ekasask.xmlparser.AuthenticationData;
import sk.renbelix.ekasask.xmlparser.IdentityData;
import sk.renbelix.platform.Platform;

/**
 * Target class for usage in projects
 */
public final class PPEKK {
    /**
     * One logger shared by all instances and by the inner resend task.
     */
    public static Logger logger = LoggerManager.getLogger(PPEKK.class.getName());

    /**
     * Static registry of live instances keyed by the caller's id. install and uninstall change it
     * while holding both the class lock and a lock on this map; getPpekk reads it under the class
     * lock only.
     */
    private static Map<Long, PPEKK> instances = new HashMap<Long, PPEKK>();

    /**
     * Random key made in the constructor. getCHDU, getDb, both configuration getters and every
     * notify method compare their UUID argument with it and throw code 6 on a mismatch. Only
     * holders of this value can reach the internals: the CHDU and SFS objects built with it, and
     * the check object built on connect.
     */
    private UUID instanceId;

    private long id;

    /**
     * PPEKK listeners. addListener skips an entry that is already present by equals. Each notify
     * method iterates this list and catches and logs any exception a listener throws.
     */
    private List<PPEKKListener> listeners = new ArrayList<PPEKKListener>();

    /**
     * CHDU listeners, told about connect, disconnect and packet start or end by the callbacks in
     * the constructor. addChduListener does not check for duplicates, so a listener added twice is
     * called twice per event.
     */
    private List<PPEKKChduListener> chduListeners = new ArrayList<PPEKKChduListener>();

    private root.final_.do_ db;

    private sk.renbelix.ekasask.chdu.do_ chdu;

    /**
     * Stays null until initialize finds a printer type in the configuration. process and
     * processCorrection reject printing with code 15 while it is null.
     */
    private AbstractPrinter printer = null;

    private sk.renbelix.ekasask.sfs.if_ sfsClient;

    /**
     * Built by initialize from the three sections stored in db. Every command is handed its
     * do__5() part, and the Setup branch reads its VAT values from it.
     */
    private root.case_.if_ configuration;

    /**
     * Built by initialize from what the CHDU returns, with null parts where a read failed. The
     * disconnect callback replaces it with an all-null value. It is the source for the CHDU2PPEKK
     * synchronization.
     */
    private root.case_.if_ chduConfiguration;

    /**
     * Empty before the first connect, null after a failed generation or a disconnect. initialize
     * calls chdu.const_() while it is null or empty, and the command gate refuses documents with
     * code 39 while it is null.
     */
    private String swId = "";

    /**
     * Changed only by the connect callback and by the connect-failure and disconnect paths. It is
     * true when the callback either skips the reflective register call or gets true from it.
     * Documents and resends are refused while it is false.
     */
    private boolean licensed = false;

    /**
     * Derived by initialize and forced to CHDU_NOT_READY by the disconnect paths. process and the
     * resend task both test it before doing any document work.
     */
    private PPEKK_STATE state = PPEKK_STATE.CHDU_NOT_READY;

    /**
     * Set by the new-transaction callback every Configuration.getIndexSynchronizationCount()
     * transactions. The resend task clears it after calling createUnsendedIndex, so the index
     * rewrite runs on that thread and not inside the callback.
     */
    private boolean indexSyncPending = false;

    /**
     * Created with the instance, but only install or reinitialize start its thread; the thread
     * runs until stop.
     */
    private ResendTransactionTask resendTask = new ResendTransactionTask();

    /**
     * Null until the first successful connect. It is replaced on each connect and after Setup
     * saves authentication, and the resend task reads it on every pass for its daily
     * authentication check.
     */
    private sk.renbelix.ekasask.chdu.for_ licenseCheck = null;

    /**
     * Status flags returned by getChduState; only the CHDU callbacks update them.
     */
    private CHDUState chduState = new CHDUState();

    /**
     * Install instance of PPEKK
     *
     * @param id       instance identification
     * @param initCode initialization code
     * @return instance of PPEKK
     * @throws EKasaException
     */
    public static synchronized PPEKK install(long id, String initCode)
            throws EKasaException {
        // Delegates with no listeners. The four-argument overload does the init-code check and
        // reuses existing instances.
        return install(id, initCode, null);
    }

    /**
     * Install instance of PPEKK and add listener to PPEKK
     *
     * @param id            instance identification
     * @param initCode      initialization code
     * @param ppekkListener listener to PPekk object
     * @return instance of PPEKK
     * @throws EKasaException
     */
    public static synchronized PPEKK install(long id, String initCode,
                                             PPEKKListener ppekkListener) throws EKasaException {
        // Delegates with no CHDU listener; see the four-argument overload.
        return install(id, initCode, ppekkListener, null);
    }

    /**
     * Install instance of PPEKK and add listener to PPEKK and CHDU object separatelly
     *
     * @param id            instance identification
     * @param initCode      initialization code
     * @param ppekkListener listener to PPekk object
     * @param chduListener  listener to CHDU object
     * @return instance of PPEKK
     * @throws EKasaException
     */
    public static synchronized PPEKK install(long id, String initCode,
                                             PPEKKListener ppekkListener, PPEKKChduListener chduListener) throws EKasaException {
        // The init code must equal the literal "AA1" exactly, including case. Anything else throws
        // code 49 before the registry is touched, and a null code throws NullPointerException
        // here.
        if (initCode.equals("AA1")) {
            PPEKK instance = null;
            synchronized (instances) {
                // An id that is already installed returns the same instance without running
                // initialize again. Only the supplied listeners are added, and addListener skips
                // one that is already registered.
                if (instances.containsKey(id)) {
                    instance = instances.get(id);
                    if (ppekkListener != null) {
                        instance.addListener(ppekkListener);
                    }

                    if (chduListener != null) {
                        instance.addChduListener(chduListener);
                    }
                } else {
                    instance = new PPEKK(id);

                    // The new instance is registered before its thread starts and before
                    // initialize runs.
                    instances.put(id, instance);

                    // Listeners are attached before initialize so they receive the chduLoadConfig
                    // notification that initialize sends.
                    if (ppekkListener != null) {
                        instance.addListener(ppekkListener);
                    }

                    if (chduListener != null) {
                        instance.addChduListener(chduListener);
                    }

                    // The resend thread starts before initialize. It only acts once licenseCheck
                    // is set, indexSyncPending is raised or its status becomes RUNNING, so the
                    // order is harmless.
                    instance.resendTask.start();

                    instance.initialize(true);
                }
            }
            return instance;
        } else {
            throw new EKasaException(49L);
        }
    }

    /**
     * Uninstall all instances.
     */
    public static synchronized void uninstallAll() {
        // Works on a copy of the keys because uninstall removes entries from the same map while
        // this loop runs.
        synchronized (instances) {
            for (long id : new ArrayList<Long>(instances.keySet())) {
                uninstall(id);
            }
        }
    }

    /**
     * Uninstall instance. Disable listening to classes listeners for this instance
     *
     * @param id instance identification
     */
    public static synchronized void uninstall(long id) {
        synchronized (instances) {
            // The removed instance's task is stopped first. stop blocks until the task reports
            // WAITING, and any exception from it is swallowed so chdu.if__3() still runs.
            PPEKK _p = instances.remove(id);
            try {
                _p.resendTask.stop();
            } catch (Exception ee) {
            }

            if (_p.chdu != null) {
                _p.chdu.if__3();
            }
        }
    }

    /**
     * Retrieve console instance by ID
     *
     * @param id instance identification
     * @return PPEKK object
     * @throws EKasaException
     */
    public static synchronized PPEKK getPpekk(long id)
            throws EKasaException {
        // Returns null, without throwing, when the id was never installed or has been uninstalled.
        if (instances.containsKey(id)) {
            return instances.get(id);
        } else {
            return null;
        }
    }

    /**
     * Consturctor used only from static method install
     *
     * @param id instance identification
     * @throws EKasaException
     */
    private PPEKK(long id) throws EKasaException {
        // Loads the Slovak bundle into the static Localization holder, so all instances share it
        // and the last constructor to run sets it.
        Locale currentLocale = new Locale("sk");
        Localization.setBundle(ResourceBundle.getBundle(
                "sk.renbelix.ekasask.localization.ekasask", currentLocale));

        // Fresh random key for this instance. It is passed to the CHDU and SFS objects below and
        // checked by the guarded getters and notify methods.
        instanceId = UUID.randomUUID();

        this.id = id;

        // The store is opened under the platform data directory with this id, so each id keeps
        // separate data.
        db = new root.final_.do_(Platform.GetDataDirectory(), id);

        // The platform's printer renderer is created and set before any driver is chosen in
        // initialize.
        Platform.CreateAndSetPrinterRendererInstance();

        // Named reference to the instance for use inside the anonymous callback, where this means
        // the callback object.
        final PPEKK self = this;

        // The CHDU object receives this instance, its key and a callback object. The callback
        // methods update chduState, swId, licensed, state and indexSyncPending and relay events to
        // the CHDU listeners.
        chdu = sk.renbelix.ekasask.chdu.do_.do__4(this, instanceId,
                new sk.renbelix.ekasask.chdu.if_() {

                    @Override
                    public final void do__5(try_.do_ newTransactionId) {
                        String id = newTransactionId.for__3();
                        // The new transaction id's string must parse as a long, or
                        // NumberFormatException escapes the callback. With a sync count of 100,
                        // for example, ids 100, 200 and 300 raise indexSyncPending and 150 does
                        // not.
                        long transactionCount = Long.parseLong(id);

                        PPEKK.this.chduState.setTransactionId(id);

                        if (transactionCount
                                % Configuration.getIndexSynchronizationCount() == 0L) {
                            // Only a flag is set here; the resend thread sees it within one pass
                            // and rebuilds the unsended index.
                            indexSyncPending = true;
                        }
                    }

                    @Override
                    public final void do__4() {
                        try {
                            // Connect handling first queues the printer init sequence with
                            // whatever driver initialize left in printer; initPrinter returns
                            // quietly when that driver is null.
                            self.initPrinter(PPEKK.this.printer, self.getCHDU(PPEKK.this.instanceId));

                            sk.renbelix.ekasask.chdu.do_ chdu_ = self.getCHDU(PPEKK.this.instanceId);

                            String s = chdu_.int__2;

                            // Cleared before the decision, so a failed or throwing register call
                            // leaves the instance unlicensed.
                            self.licensed = false;
                            // When chdu.do_.if__4 accepts the CHDU's int__2 value, the class
                            // sk.renbelix.ekasask.client.License is loaded by reflection, and its
                            // static register(String) must return true. Otherwise the instance
                            // counts as licensed at once. A missing class or method, or a thrown
                            // exception, is logged as fatal and leaves licensed false.
                            if (sk.renbelix.ekasask.chdu.do_.if__4(s)) {
                                try {
                                    Class registerClass = Class
                                            .forName("sk.renbelix.ekasask.client.License");
                                    Method registerMethod = registerClass
                                            .getMethod("register",
                                                    String.class);
                                    if ((Boolean) registerMethod.invoke(null, s)) {
                                        self.licensed = true;
                                    }
                                } catch (Exception e) {
                                    logger.fatal("Check license for CHDU", e);
                                }
                            } else {
                                self.licensed = true;
                            }

                            // The SW id is built from CHDU values, so it is regenerated on every
                            // connect, after licensing is decided.
                            self.generateSwId();

                            // A new check object replaces the previous one. The resend task reads
                            // whichever object is current on each pass.
                            PPEKK.this.licenseCheck = sk.renbelix.ekasask.chdu.for_.do__4(PPEKK.this.instanceId, self);

                            PPEKK.this.chduState.setConnected(true);

                            // One timestamp is taken before the loop, so every CHDU listener gets
                            // the same connect time. A listener's exception is logged and the
                            // remaining listeners are still called.
                            Date d = new Date();
                            for (PPEKKChduListener l : chduListeners) {
                                try {
                                    l.onChduConnect(PPEKK.this, d);
                                } catch (Exception e) {
                                    logger.fatal(
                                            "ERROR OnChduConnect listener", e);
                                }
                            }

                            // When db.do__4 rejects the pair made of the CHDU's int__2 field and
                            // new__2() value, a full synchronization from the CHDU runs on this
                            // callback's thread. Its duration in milliseconds is printed to
                            // standard output.
                            if (!PPEKK.this.db.do__4(PPEKK.this.chdu.int__2,
                                    PPEKK.this.chdu.new__2())) {
                                long t = System
                                        .currentTimeMillis();
                                PPEKK.this.synchronizeChduToPpekk();
                                System.out.println("sync ["
                                        + (System.currentTimeMillis() - t)
                                        + "]");
                            }
                        } catch (EKasaException ex) {
                            // Any EKasaException during connect handling returns the instance to a
                            // disconnected view: state CHDU_NOT_READY, swId null, unlicensed, and
                            // chduState not connected.
                            PPEKK.logger
                                    .error("Error getting CHDU info in onChduConnect listener event: "
                                            + ex.getMessage());

                            PPEKK.this.state = PPEKK_STATE.CHDU_NOT_READY;
                            self.swId = null;
                            self.licensed = false;

                            PPEKK.this.chduState.setConnected(false);
                        }
                    }

                    @Override
                    public final void if__3() {
                        // Disconnect clears the same fields as the connect-failure path. It also
                        // swaps chduConfiguration for an all-null value, so no value read from the
                        // CHDU before the disconnect remains.
                        self.swId = null;
                        self.licensed = false;
                        PPEKK.this.state = PPEKK_STATE.CHDU_NOT_READY;
                        PPEKK.this.chduConfiguration = root.case_.if_.do__4(
                                null, null, null);

                        PPEKK.this.chduState.setConnected(false);

                        Date d = new Date();
                        for (PPEKKChduListener l : chduListeners) {
                            try {
                                l.onChduDisconnect(PPEKK.this, d);
                            } catch (Exception e) {
                                logger.fatal("ERROR OnChduDisconnect listener",
                                        e);
                            }
                        }
                    }

                    @Override
                    public final void for__3() {
                        // The four packet callbacks share one shape. Each sets or clears one
                        // chduState flag, then reports its COMMUNICATION_TYPE with a timestamp to
                        // each CHDU listener and logs any listener exception.
                        long ms = System.currentTimeMillis();

                        PPEKK.this.chduState.setTransmitted(true);

                        Date d = new Date(ms);
                        for (PPEKKChduListener l : chduListeners) {
                            try {
                                l.onChduPacket(PPEKK.this,
                                        PPEKKChduListener.COMMUNICATION_TYPE.TRANSMIT_START, d);
                            } catch (Exception e) {
                                logger.fatal("ERROR OnChduPacket listener", e);
                            }
                        }
                    }

                    @Override
                    public final void int__2() {
                        long ms = System.currentTimeMillis();

                        PPEKK.this.chduState.setTransmitted(false);

                        Date d = new Date(ms);
                        for (PPEKKChduListener l : chduListeners) {
                            try {
                                l.onChduPacket(PPEKK.this,
                                        PPEKKChduListener.COMMUNICATION_TYPE.TRANSMIT_END, d);
                            } catch (Exception e) {
                                logger.fatal("ERROR onChduPacket listener", e);
                            }
                        }
                    }

                    @Override
                    public final void new__2() {
                        long ms = System.currentTimeMillis();

                        PPEKK.this.chduState.setReceived(true);

                        Date d = new Date(ms);
                        for (PPEKKChduListener l : chduListeners) {
                            try {
                                l.onChduPacket(PPEKK.this,
                                        PPEKKChduListener.COMMUNICATION_TYPE.RECEIVE_START, d);
                            } catch (Exception e) {
                                logger.fatal("ERROR OnChduPacket listener", e);
                            }
                        }
                    }

                    @Override
                    public final void try__2() {
                        long ms = System.currentTimeMillis();

                        PPEKK.this.chduState.setReceived(false);

                        Date d = new Date(ms);
                        for (PPEKKChduListener l : chduListeners) {
                            try {
                                l.onChduPacket(PPEKK.this,
                                        PPEKKChduListener.COMMUNICATION_TYPE.RECEIVE_END, d);
                            } catch (Exception e) {
                                logger.fatal("ERROR OnChduPacket listener", e);
                            }
                        }
                    }

                    @Override
                    public final void byte__2() {
                    }
                });

        // The SFS client is built last, once the CHDU object exists, with the same instance key.
        sfsClient = sk.renbelix.ekasask.sfs.if_.do__4(this,
                instanceId);
    }

    /**
     * Get instance id
     *
     * @return ppekk id
     */
    public long getId() {
        return id;
    }

    /**
     * Get assigned printer
     *
     * @return printer driver object
     */
    public AbstractPrinter getPrinter() {
        return printer;
    }

    /**
     * Get type of display from the configuration
     *
     * @param displayNumber display identification
     * @return DisplayType (null if configuration is not set)
     */
    public DISPLAY_TYPE getDisplay(DISPLAY_NUMBER displayNumber) {
        // Returns null while no configuration is loaded or its do__5() part is missing. For both
        // INTERNAL and EXTERNAL the type is read from that part's int__2 field, and null is
        // returned when that field is null.
        if ((configuration == null)
                || (configuration.do__5() == null)) {
            return null;
        }

        switch (displayNumber) {
            case INTERNAL: {
                if (configuration.do__5().int__2 == null) {
                    return null;
                } else {
                    return configuration
                            .do__5().int__2
                            .getDisplayType();
                }
            }
            case EXTERNAL: {
                if (configuration.do__5().int__2 == null) {
                    return null;
                } else {
                    return configuration
                            .do__5().int__2
                            .getDisplayType();
                }
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Get PPEKK configuration (selected from database)
     *
     * @param s secure key
     * @return eKasa configuration object
     * @throws EKasaException
     */
    public root.case_.if_ getConfiguration$5d57a62(UUID s) throws EKasaException {
        // The caller must pass the instance key; any other UUID throws code 6. The value returned
        // is whatever initialize last built.
        if (instanceId.equals(s)) {
            return configuration;
        } else {
            throw new EKasaException(6L);
        }
    }

    /**
     * Get configuration stored in CHDU
     *
     * @param s secure key
     * @return eKasa configuration object
     * @throws EKasaException
     */
    public root.case_.if_ getChduConfiguration$5d57a62(UUID s) throws EKasaException {
        // Same key check. The value is the CHDU-side configuration and may contain null parts
        // where a CHDU read failed.
        if (instanceId.equals(s)) {
            return chduConfiguration;
        } else {
            throw new EKasaException(6L);
        }
    }

    /**
     * Add listener to list
     *
     * @param listener PPEKK listener object
     */
    public void addListener(PPEKKListener listener) {
        // Duplicates are found with equals, so adding the same listener again has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Add listener to list
     *
     * @param listener CHDU listener object
     */
    public void addChduListener(PPEKKChduListener listener) {
        // No duplicate check here, unlike addListener.
        chduListeners.add(listener);
    }

    /**
     * Remove listener from list
     *
     * @param listener PPEKK listener object
     * @return true if remove was succesfull
     */
    public boolean removeListener(PPEKKListener listener) {
        // Removes the first equal entry and returns false if the listener was not registered.
        return listeners.remove(listener);
    }

    /**
     * Remove listener from list
     *
     * @param listener CHDU listener object
     * @return true if remove was succesfull
     */
    public boolean removeChduListener(PPEKKChduListener listener) {
        return chduListeners.remove(listener);
    }

    /**
     * Remove all listeners from list
     */
    public void removeAllListener() {
        // Clears only the PPEKK listeners; CHDU listeners stay registered.
        listeners.clear();
    }

    /**
     * Remove all chdu listeners from list
     */
    public void removeAllChduListener() {
        chduListeners.clear();
    }

    /**
     * Start resend task and initialize instance
     *
     * @throws EKasaException
     */
    private void reinitialize() throws EKasaException {
        // Starts the resend thread, which does nothing if it is already running, then reruns
        // initialize with printer init.
        resendTask.start();

        initialize(true);
    }

    /**
     * Stop resend task
     */
    private void dispose() {
        try {
            // Stops the resend thread, blocking until it reports WAITING; exceptions are
            // swallowed.
            resendTask.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Internal initialization method, loads configuration and compares it with CHDU
     *
     * @param initPrinter send init sequence to printer
     * @throws EKasaException
     */
    private void initialize(boolean initPrinter) throws EKasaException {
        // The local configuration is rebuilt first from the three db sections, so every comparison
        // below, and every later command, uses the stored values as they are now.
        for_ ppeC = db.for__3;
        if_ authS = db.int__2;
        int_ idenS = db.new__2;

        configuration = root.case_.if_.do__4(ppeC, authS, idenS);

        try {
            // When chdu.for__3() is false, chdu.do__5() is called before anything is read from the
            // CHDU. An EKasaException with code 7 from anywhere in this block ends in
            // CHDU_NOT_READY through the outer catch.
            if (!chdu.for__3()) {
                chdu.do__5();
            }

            try {
                // chdu.const_() is tried only while no SW id exists: it is empty at first and null
                // after a disconnect or a failed generation. Its exceptions are ignored so
                // initialize goes on.
                if ((swId == null) || (swId.isEmpty())) {
                    chdu.const_();
                }
            } catch (Exception ee) {
            }

            for_ _c = configuration.do__5();
            // The driver is chosen by the configuration's printer-type string. When that string is
            // null, printer keeps its previous driver, which is null on the first run.
            String printerType = _c.new__2;
            if (printerType != null) {
                printer = AbstractPrinter.getInstance(printerType);
                // Setup passes false after a printer-type or baud-rate item, so no init sequence
                // is queued then; the initialize(true) that ends Setup queues it.
                if (initPrinter) {
                    initPrinter(printer, chdu);
                }
            }

            // Reset before the reads below, so an early throw leaves an all-null CHDU
            // configuration instead of values from an earlier run.
            chduConfiguration = root.case_.if_.do__4(null, null, null);

            // Starts at READY. The three checks below run in the order authentication, identity,
            // configuration, and each may overwrite the result, so the last failing check wins. A
            // mismatching authentication sets CHDU_PPEKK_MISMATCH, but if the identity read then
            // throws, the result becomes NOT_INITIALIZED_IDENTITY.
            PPEKK_STATE tmpState = PPEKK_STATE.READY;
            for_ chduCHILA_ = null;
            if_ chduAuthS = null;
            int_ chduIdenS = null;

            try {
                chduAuthS = chdu.goto__2();

                // If the local authentication section's new__2() is true, the state becomes
                // NOT_INITIALIZED_AUTHENTICATION. Otherwise it must equal the CHDU's section or
                // the state becomes a mismatch. A throwing CHDU read also gives
                // NOT_INITIALIZED_AUTHENTICATION.
                if (configuration.for__3()
                        .new__2()) {
                    tmpState = PPEKK_STATE.NOT_INITIALIZED_AUTHENTICATION;
                } else {
                    if (!configuration.for__3()
                            .equals(chduAuthS)) {
                        tmpState = PPEKK_STATE.CHDU_PPEKK_MISMATCH;
                    }
                }
            } catch (EKasaException ee) {
                tmpState = PPEKK_STATE.NOT_INITIALIZED_AUTHENTICATION;
            }

            try {
                chduIdenS = chdu.else__2();

                // When the local identity's int__2() is true, a CHDU identity that is also true
                // gives NOT_INITIALIZED_IDENTITY, and any other gives a mismatch. Otherwise the
                // local and CHDU identities must be equal.
                if (configuration.if__3()
                        .int__2()) {
                    if (chduIdenS.int__2()) {
                        tmpState = PPEKK_STATE.NOT_INITIALIZED_IDENTITY;
                    } else {
                        tmpState = PPEKK_STATE.CHDU_PPEKK_MISMATCH;
                    }
                } else {
                    if (!configuration.if__3()
                            .equals(chduIdenS)) {
                        tmpState = PPEKK_STATE.CHDU_PPEKK_MISMATCH;
                    }
                }
            } catch (EKasaException ee) {
                tmpState = PPEKK_STATE.NOT_INITIALIZED_IDENTITY;
            }

            try {
                chduCHILA_ = chdu.char__2();

                // A non-null local if__3 is copied onto the CHDU copy before equals, so that field
                // cannot differ between the two sides in the check. The copy also ends up in
                // chduConfiguration below.
                if ((chduCHILA_ != null) && (configuration != null)
                        && (configuration.do__5() != null)
                        && (configuration.do__5().if__3 != null)) {
                    chduCHILA_.if__3 = configuration.do__5().if__3;
                }

                if (!configuration.do__5().equals(
                        chduCHILA_)) {
                    tmpState = PPEKK_STATE.CHDU_PPEKK_MISMATCH;
                }
            } catch (EKasaException ee) {
                // A failed configuration read is classified by chdu.for__3(): true gives
                // EMPTY_CHDU and false gives CHDU_NOT_READY.
                if (chdu.for__3()) {
                    tmpState = PPEKK_STATE.EMPTY_CHDU;
                } else {
                    tmpState = PPEKK_STATE.CHDU_NOT_READY;
                }
            }

            chduConfiguration = root.case_.if_.do__4(chduCHILA_,
                    chduAuthS, chduIdenS);

            // The state field is assigned once, after all three checks.
            state = tmpState;

            // Listeners receive the CHDU configuration and identity read above even when the state
            // is not READY.
            notifyChduLoadConfig(chduCHILA_, chduIdenS);
        } catch (EKasaException ex) {
            // Only code 7 is absorbed and leaves CHDU_NOT_READY; any other EKasaException reaches
            // the caller of initialize.
            if (ex.getErrorCode() == 7L) {
                state = PPEKK_STATE.CHDU_NOT_READY;
            } else {
                throw ex;
            }
        }
    }

    /**
     * Process AbstractCommand object to PPEKK
     *
     * @param message message to send
     * @throws EKasaException
     */
    public void process(AbstractCommand message) throws EKasaException {
        try {
            // Whitelist of accepted command classes. Anything else, including a null message,
            // throws code 5 before any other work.
            if (!(message instanceof CashIn)
                    && !(message instanceof CashOut)
                    && !(message instanceof InternalDocument)
                    && !(message instanceof InvalidReceipt)
                    && !(message instanceof Receipt)
                    && !(message instanceof PaymentOfClaim)
                    && !(message instanceof Location)
                    && !(message instanceof Setup)
                    && !(message instanceof ChangeConnectionStringAtChdu)
                    && !(message instanceof UnsendedTransaction)
                    && !(message instanceof GetCertificateInfo)
                    && !(message instanceof GetChduIndex)
                    && !(message instanceof GetChduInfo)
                    && !(message instanceof GetChduConnectionInfo)
                    && !(message instanceof ChduDisconnect)
                    && !(message instanceof ChduConnect)
                    && !(message instanceof GetChduSize)
                    && !(message instanceof GetUnsendedTransaction)
                    && !(message instanceof SynchronizeData)
                    && !(message instanceof GetIdentityInfo)
                    && !(message instanceof Display)
                    && !(message instanceof GetPrinterState)
                    && !(message instanceof SetPrinterEsc)
                    && !(message instanceof Upgrade)
                    && !(message instanceof PrintLastReceiptCopy)
                    && !(message instanceof PrintTransactionCopy)
                    && !(message instanceof Correction)
                    && !(message instanceof LoadLogo)
                    && !(message instanceof GetChduDataPacket)) {
                throw new EKasaException(5L);
            }

            // The JVM default time zone's raw offset, which ignores daylight saving, must truncate
            // to exactly 1 hour. 3,600,000 ms passes, UTC (0) and a +2 zone throw code 51, and
            // +1:30 passes because toHours truncates.
            if (TimeUnit.MILLISECONDS.toHours(TimeZone.getDefault()
                    .getRawOffset()) != 1L) {
                throw new EKasaException(51L);
            }

            logger.debug("Command processing begin");

            // Disconnect and connect are handled before the state-driven re-initialization below,
            // so they work in any state.
            if (message instanceof ChduDisconnect) {
                ChduDisconnect c = (ChduDisconnect) message;
                c.setResponse(ChduDisconnectResponse.getInstance());

                // The state is set to CHDU_NOT_READY before chdu.if__3() is called, so the next
                // command reruns initialize. When the command's do__5 flag is set, chdu.do__5()
                // follows right after.
                state = PPEKK_STATE.CHDU_NOT_READY;

                this.chdu.if__3();

                if (c.do__5) {
                    this.chdu.do__5();
                }
                return;
            }

            if (message instanceof ChduConnect) {
                ChduConnect c = (ChduConnect) message;
                // The response is set before initialize, so it is present even when initialize
                // throws.
                c.setResponse(ChduConnectResponse.getInstance());
                initialize(true);
                return;
            }

            // Any command reaching this point in CHDU_NOT_READY triggers a fresh initialize. If
            // the CHDU is still unavailable the state stays CHDU_NOT_READY, and the branches below
            // decide whether that is fatal.
            if (state == PPEKK_STATE.CHDU_NOT_READY) {
                initialize(true);
            }

            // Every remaining command receives the current configuration section before its branch
            // runs, so re-initialization above is already reflected.
            message.do__9(configuration.do__5());

            if (message instanceof ChangeConnectionStringAtChdu) {
                logger.debug("Command processing 'ChangeConnectionStringAtChdu'");

                ChangeConnectionStringAtChdu cmdChangeConnactionString = (ChangeConnectionStringAtChdu) message;

                // The connection string is applied to the object from chdu.char__2() and passed to
                // chdu.do__13, then applied to db's copy and passed to db.do__6. An exception in
                // the CHDU step skips the db step. initialize then compares both sides again.
                for_ kasaDbSetting = this.chdu.char__2();
                kasaDbSetting
                        .do__5(cmdChangeConnactionString.getConnectionString());
                this.chdu.do__13(kasaDbSetting);

                kasaDbSetting = this.db.do__5();
                kasaDbSetting
                        .do__5(cmdChangeConnactionString.getConnectionString());
                this.db.do__6(kasaDbSetting);

                initialize(true);
                return;
            }

            if (message instanceof Setup) {
                logger.debug("Command processing 'Setup'");

                Setup setup = (Setup) message;
                try {
                    // A copy of db.if__3() is kept for the rollback near the end of Setup. A
                    // failed read leaves it null, which turns the rollback off.
                    for_ backupConfiguration = null;
                    try {
                        backupConfiguration = this.db.if__3();
                    } catch (Exception ex) {
                    }

                    root.case_.if_ tmpConf = configuration;

                    // The current VAT values of the eight slots, A to H in order. Items in this
                    // Setup replace their slot's value, so the duplicate test below covers stored
                    // and new rates together.
                    Integer[] vats = new Integer[]{
                            tmpConf.do__5().try__2(),
                            tmpConf.do__5().case__2(),
                            tmpConf.do__5().else__2(),
                            tmpConf.do__5().long__2(),
                            tmpConf.do__5().void_(),
                            tmpConf.do__5().catch_(),
                            tmpConf.do__5().const_(),
                            tmpConf.do__5().float_()};

                    for (int a = 0; a < setup.do__4(); a++) {
                        if (setup.do__5(a) instanceof SetupItemVat) {
                            SetupItemVat v = (SetupItemVat) setup.do__5(a);

                            // A rate of 0 is allowed only with VAT_TYPE.FREE, and a non-zero rate
                            // must be 10 or 20; anything else throws code 17. A null rate skips
                            // the test. So 5 throws, 10 passes, and 0 with a type other than FREE
                            // throws.
                            if (v.getVat() != null) {
                                if (v.getVat() == 0) {
                                    if (!v.getVatType().equals(
                                            VAT_TYPE.FREE)) {
                                        throw new EKasaException(17L);
                                    }
                                } else if ((v.getVat() != 0)
                                        && (v.getVat() != 10)
                                        && (v.getVat() != 20)) {
                                    throw new EKasaException(17L);
                                }
                            }

                            // The slot is chosen by the item's db name: the SetupItemVat.do__4
                            // prefix followed by one letter from A to H gives index 0 to 7. An
                            // item with any other name changes no slot.
                            if (v.getDbName().equals(
                                    SetupItemVat.do__4 + "A")) {
                                vats[0] = v.getVat();
                            }

                            if (v.getDbName().equals(
                                    SetupItemVat.do__4 + "B")) {
                                vats[1] = v.getVat();
                            }

                            if (v.getDbName().equals(
                                    SetupItemVat.do__4 + "C")) {
                                vats[2] = v.getVat();
                            }

                            if (v.getDbName().equals(
                                    SetupItemVat.do__4 + "D")) {
                                vats[3] = v.getVat();
                            }

                            if (v.getDbName().equals(
                                    SetupItemVat.do__4 + "E")) {
                                vats[4] = v.getVat();
                            }

                            if (v.getDbName().equals(
                                    SetupItemVat.do__4 + "F")) {
                                vats[5] = v.getVat();
                            }

                            if (v.getDbName().equals(
                                    SetupItemVat.do__4 + "G")) {
                                vats[6] = v.getVat();
                            }

                            if (v.getDbName().equals(
                                    SetupItemVat.do__4 + "H")) {
                                vats[7] = v.getVat();
                            }
                        }
                    }

                    // Non-null, non-zero rates must be unique across the eight slots, while 0 and
                    // null may repeat. A=20, B=10, C=20 throws code 30 at C; A=0, B=0 passes.
                    Set<Integer> vatExist = new HashSet<Integer>();
                    for (int a = 0; a < 8; a++) {
                        if ((vats[a] != null) && (vats[a] != 0)) {
                            if (vatExist.contains(vats[a])) {
                                throw new EKasaException(30L);
                            }

                            vatExist.add(vats[a]);
                        }
                    }

                    /**
                     * Search for SetupItemAuthenticationData and password
                     */
                    SetupItemAuthenticationData setupAuthenticationData = null;
                    SetupItemAuthenticationPassword setupAuthenticationPassword = null;
                    SetupItemIdentityData setupIdentityData = null;
                    for (int a = 0; a < setup.do__4(); a++) {
                        if (setup.do__5(a) instanceof SetupItemAuthenticationData) {
                            setupAuthenticationData = (SetupItemAuthenticationData) setup.do__5(a);
                        }

                        if (setup.do__5(a) instanceof SetupItemIdentityData) {
                            setupIdentityData = (SetupItemIdentityData) setup.do__5(a);
                        }

                        if (setup.do__5(a) instanceof SetupItemAuthenticationPassword) {
                            setupAuthenticationPassword = (SetupItemAuthenticationPassword) setup.do__5(a);
                        }
                    }
                    // Authentication data and its password must arrive together; either one alone
                    // throws code 15. This also ensures the password is present when the data is
                    // checked below.
                    if (((setupAuthenticationData == null) && (setupAuthenticationPassword != null))
                            || ((setupAuthenticationData != null) && (setupAuthenticationPassword == null))) {
                        throw new EKasaException(15L);
                    }

                    // New identity data must parse, else code 35. If the stored authentication has
                    // both of its values, the if__3() result of a utils.for_ built from them must
                    // equal the new identity's DIC, else code 36.
                    if (setupIdentityData != null) {
                        IdentityData id = new IdentityData(
                                setupIdentityData.getIdentityData());

                        if (!id.parse()) {
                            throw new EKasaException(35L);
                        }

                        if ((tmpConf.for__3() != null)
                                && (tmpConf.for__3().do__4() != null)
                                && (tmpConf.for__3().if__3() != null)) {
                            sk.renbelix.ekasask.utils.for_ verify = new sk.renbelix.ekasask.utils.for_(
                                    tmpConf.for__3().do__4(),
                                    tmpConf.for__3().if__3());
                            if (!verify.if__3().equals(id.getDic())) {
                                throw new EKasaException(36L);
                            }
                        }
                    }

                    // New authentication data must parse and be accepted by a utils.for_ built
                    // with the given password; both failures give code 32. Its do__4() date must
                    // not be before now (code 33). If an identity is stored, the if__3() result
                    // must equal its DIC (code 34). All checks finish before anything is saved.
                    if (setupAuthenticationData != null) {
                        AuthenticationData auth = new AuthenticationData(
                                setupAuthenticationData.getAuthenticationData());
                        if (!auth.parse()) {
                            throw new EKasaException(32L);
                        }

                        sk.renbelix.ekasask.utils.for_ verify = new sk.renbelix.ekasask.utils.for_(
                                auth, setupAuthenticationPassword
                                .getPassword());
                        if (!verify.for__3()) {
                            throw new EKasaException(32L);
                        }

                        // check valid date
                        if (verify.do__4().before(new Date())) {
                            throw new EKasaException(33L);
                        }

                        if ((tmpConf.if__3().do__4() != null) && !verify.if__3().equals(tmpConf.if__3().do__4().getDic())) {
                            throw new EKasaException(34L);
                        }
                    }

                    if_ authentication = null;
                    int_ identity = null;
                    for_ ppekkDatabase = null;

                    // Stays true unless a printer-type or baud-rate item is present; it then
                    // selects initialize(false) below.
                    boolean tmpI = true;

                    // Each item is offered to all three db sections in turn, each call returning
                    // its possibly updated section. All three are persisted after every item, so
                    // items apply in Setup order, and a later item sees the effect of earlier
                    // ones.
                    for (int a = 0; a < setup.do__4(); a++) {
                        SetupItemInterface setupItem = setup.do__5(a);

                        db.for__3 = for_.do__10(
                                db.for__3, setupItem);
                        db.int__2 = if_.do__8(db.int__2,
                                setupItem);
                        db.new__2 = int_.do__7(
                                db.new__2, setupItem);

                        db.if__4(db.for__3);
                        db.if__5(db.int__2);
                        db.if__6(db.new__2);

                        logger.debug("Command processing SETUP (item:"
                                + setupItem.getClass().getName() + ")");

                        // The item's class decides what goes to the CHDU afterwards.
                        // Authentication items keep db.for__3(), identity items keep db.int__2(),
                        // and every other item keeps db.do__5(); a later item of the same kind
                        // replaces the earlier value.
                        if (setupItem instanceof SetupItemAuthenticationData) {
                            authentication = db.for__3();
                        } else if (setupItem instanceof SetupItemAuthenticationPassword) {
                            authentication = db.for__3();
                        } else if (setupItem instanceof SetupItemIdentityData) {
                            identity = db.int__2();
                        } else {
                            if ((setupItem instanceof SetupItemPrinterType)
                                    || (setupItem instanceof SetupItemPrinterBaudrate)) {
                                tmpI = false;
                            }

                            ppekkDatabase = db.do__5();
                        }
                    }

                    // Reloads before the CHDU writes so the local state reflects the new db
                    // values; printer init is skipped when printer settings changed.
                    initialize(tmpI);

                    /**
                     * if SetupItemAuthenticationData or
                     * SetupItemAuthenticationPassword saved, save authentication
                     * to chdu
                     */
                    if (authentication != null) {
                        logger.debug("Command processing SETUP -> save authentication to CHDU");

                        // The saved authentication is passed to the CHDU, and a new check object
                        // is built as on connect, so the resend task's daily check uses the new
                        // data.
                        this.chdu.do__14(authentication);

                        licenseCheck = sk.renbelix.ekasask.chdu.for_.do__4(instanceId, this);
                    }

                    /**
                     * if SetupItemIdentityData saved, save identity to chdu
                     */
                    if (identity != null) {
                        logger.debug("Command processing SETUP -> save identity to CHDU");

                        this.chdu.do__15(identity);
                    }

                    /**
                     * save database changes if exists
                     */
                    if (ppekkDatabase != null) {
                        logger.debug("Command processing SETUP -> save configuration to CHDU");

                        try {
                            // If passing the configuration to the CHDU throws, initialize(false)
                            // recomputes the state. The backup is restored into db only when the
                            // state is a mismatch, the backup exists, the CHDU still holds a value
                            // equal to the backup and the local value differs; then the instance
                            // re-initializes and throws code 53. In every other case the failure
                            // is logged and Setup continues.
                            this.chdu.do__13(ppekkDatabase);
                        } catch (Exception ee) {
                            logger.error("Error saving configuration into CHDU");

                            initialize(false);
                            if (state == PPEKK_STATE.CHDU_PPEKK_MISMATCH) {
                                if ((backupConfiguration != null)
                                        && (this.configuration != null)
                                        && (this.configuration.do__5() != null)) {
                                    logger.error("Trying to rollback");

                                    for_ chduCHILA = this.chdu.char__2();

                                    if ((chduCHILA != null)
                                            && chduCHILA
                                            .equals(backupConfiguration)
                                            && !this.configuration.do__5().equals(
                                            chduCHILA)) {
                                        logger.error("Processing rollback");
                                        this.db.do__6(backupConfiguration);
                                        initialize(false);
                                        throw new EKasaException(53L);
                                    } else {
                                        logger.error("Rollback skipped, fatal error");
                                    }
                                }
                            }
                        }
                    }

                    // Final reload with printer init, which also queues the init sequence for a
                    // newly set printer type.
                    initialize(true);
                    return;
                } catch (EKasaException ex) {
                    throw ex;
                }
            } else if (message instanceof GetChduDataPacket) {
                logger.debug("Command processing 'GetChduDataPacket'");

                GetChduDataPacket g = (GetChduDataPacket) message;

                // The command's packet type is converted with new_.do_.do__5, and the record for
                // that type and transaction id is fetched. A missing record gives a response built
                // from null.
                sk.renbelix.ekasask.chdu.new_ flash_transaction = chdu
                        .do__9(sk.renbelix.ekasask.chdu.new_.do_
                                .do__5(g
                                        .getPacketType()), g
                                .getTransactionId());

                g.setResponse(GetChduDataPacketResponse
                        .getInstance(flash_transaction == null ? null
                                : flash_transaction.if__3()));
                return;
            } else if (message instanceof GetCertificateInfo) {
                logger.debug("Command processing 'GetCertificateInfo'");

                GetCertificateInfo g = (GetCertificateInfo) message;
                // With the command's do__5 flag false the values come from the CHDU's
                // authentication, otherwise from the local configuration. Both values must be
                // present (else code 22) and accepted by utils.for_ (else code 32). The response
                // carries its do__4() value.
                if (!g.do__5) {
                    if_ tmpC = chdu.goto__2();
                    if ((tmpC != null) && (tmpC.do__4() != null)
                            && (tmpC.if__3() != null)) {
                        sk.renbelix.ekasask.utils.for_ verify = new sk.renbelix.ekasask.utils.for_(
                                tmpC.do__4(), tmpC.if__3());
                        if (verify.for__3()) {
                            g.setResponse(GetCertificateInfoResponse
                                    .getInstance(verify.do__4()));
                        } else {
                            throw new EKasaException(32L);
                        }
                    } else {
                        throw new EKasaException(22L);
                    }
                } else {
                    if ((configuration.for__3() != null)
                            && (configuration.for__3().do__4() != null)
                            && (configuration.for__3().if__3() != null)) {
                        sk.renbelix.ekasask.utils.for_ verify = new sk.renbelix.ekasask.utils.for_(
                                configuration.for__3().do__4(),
                                configuration.for__3()
                                        .if__3());
                        if (verify.for__3()) {
                            g.setResponse(GetCertificateInfoResponse
                                    .getInstance(verify.do__4()));
                        } else {
                            throw new EKasaException(32L);
                        }
                    } else {
                        throw new EKasaException(22L);
                    }
                }
                return;
            } else if (message instanceof GetChduIndex) {
                logger.debug("Command processing 'GetChduIndex'");

                GetChduIndex g = (GetChduIndex) message;
                // Answered from db.case__2() alone, without a CHDU read.
                g.setResponse(GetChduIndexResponse.getInstance(db
                        .case__2()));
                return;
            } else if (message instanceof GetIdentityInfo) {
                logger.debug("Command processing 'GetIdentityInfo'");

                GetIdentityInfo g = (GetIdentityInfo) message;

                // Same source choice as the certificate branch: the CHDU identity when do__5 is
                // false, the local one otherwise, and code 28 when it is missing. A missing
                // organization unit gives an empty cash register code. The header is laid out for
                // the current printer's characters per row and this instance's id.
                if (!g.do__5) {
                    int_ idenS = chdu.else__2();
                    if ((idenS == null) || (idenS.do__4() == null)) {
                        throw new EKasaException(28L);
                    }

                    IdentityData data = idenS.do__4();
                    g.setResponse(GetIdentityInfoResponse.getInstance(
                            data.getIco(), data.getDic(), data.getIcdph(),
                            data.getOrganizationUnit() == null ? ""
                                    : data.getOrganizationUnit()
                                    .getCashRegisterCode(), data.isPlatcaDph(),
                            data.getHeader(printer.getCharPerRow(), getId())));
                } else {
                    if ((configuration.if__3() == null)
                            || (configuration.if__3().do__4() == null)) {
                        throw new EKasaException(28L);
                    }

                    IdentityData data = configuration
                            .if__3().do__4();
                    g.setResponse(GetIdentityInfoResponse.getInstance(
                            data.getIco(), data.getDic(), data.getIcdph(),
                            data.getOrganizationUnit() == null ? ""
                                    : data.getOrganizationUnit()
                                    .getCashRegisterCode(), data.isPlatcaDph(),
                            data.getHeader(printer.getCharPerRow(), getId())));
                }
                return;
            } else if (state == PPEKK_STATE.CHDU_NOT_READY) {
                throw new EKasaException(7L);
            } else if (message instanceof GetUnsendedTransaction) {
                logger.debug("Command processing 'GetUnsendedTransaction'");

                GetUnsendedTransaction g = (GetUnsendedTransaction) message;
                // The count adds db.new__2() to the length of the list from db.char__2(); a value
                // of 3 with a two-element list reports 5. The resend status and db.else__2() are
                // returned too.
                List<String> loco = db.char__2();
                g.setResponse(UnsendedTransactionResponse.getInstance(
                        resendTask.resendStatus,
                        db.new__2() + loco.size(),
                        db.else__2(), loco));
                return;
            } else if (message instanceof LoadLogo) {
                // Runs under the instance lock, like the other branches that queue print data,
                // processCorrection, initPrinter and the resend task's send.
                synchronized (this) {
                    logger.debug("Command processing 'LoadLogo'");

                    LoadLogo load = (LoadLogo) message;

                    ByteArrayOutputStream printData = new ByteArrayOutputStream();

                    // Builds one print job: the driver's NV-image load sequence, then for each
                    // logo a left-aligned label numbered from 1, a line feed and that stored
                    // image. A count of 2 prints Logo 1 with image 1, then Logo 2 with image 2.
                    printData.write(printer.loadNvImage(load.getLogoCount(),
                            load.getData()));

                    for (int a = 0; a < load.getLogoCount(); a++) {
                        printData.write(Printer.alignText(printer,
                                "Logo " + (a + 1), PRINT_ALIGNMENT.LEFT));
                        printData.write(printer
                                .getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        printData.write(printer.printNvImage(a + 1));
                    }

                    // A fresh transaction id from chdu.int__2() tags the single LPT record passed
                    // to chdu.do__8.
                    String transactionId = chdu.int__2();

                    sk.renbelix.ekasask.chdu.new_ ft = new sk.renbelix.ekasask.chdu.new_(
                            sk.renbelix.ekasask.chdu.new_.do_.LPT, transactionId,
                            printData.toByteArray());
                    chdu.do__8(ft);
                    return;
                }
            } else if (message instanceof Upgrade) {
                logger.debug("Command processing 'Upgrade'");

                Upgrade p = (Upgrade) message;

                sk.renbelix.ekasask.chdu.do_ _chdu = chdu;

                InputStream is = p.getInputStream();

                // If chdu.byte__2.if__3() is false, the CHDU's new__2 is set to Disconnected and
                // code 41 is thrown before the stream is read.
                if (!_chdu.byte__2.if__3()) {
                    _chdu.new__2 = sk.renbelix.ekasask.chdu.do_.for_.Disconnected;
                    throw new EKasaException(41L);
                }

                // The input is split by try_.for__3(), and an IOException there throws code 45.
                // The two resulting streams are passed on as the main and logo files.
                try_ files = new try_(is);
                try {
                    files.for__3();
                } catch (IOException ex) {
                    throw new EKasaException(45L);
                }

                InputStream mainFile = files.do__4();
                InputStream logoFile = files.if__3();

                try {
                    root.else_.if_ chO = _chdu.byte__2
                            .do__7(root.case_.for_.for__2.Upgrade,
                                    new Date(), mainFile, logoFile);

                    // A false result gives code 45. A root.byte_.if_ exception sets the CHDU to
                    // Disconnected and gives code 43.
                    if (!chO.do__4()) {
                        throw new EKasaException(45L);
                    }
                    return;
                } catch (root.byte_.if_ e) {
                    _chdu.new__2 = sk.renbelix.ekasask.chdu.do_.for_.Disconnected;
                    throw new EKasaException(43L);
                }
            } else if (message instanceof GetPrinterState) {
                logger.debug("Command processing 'GetPrinterState'");

                GetPrinterState printerStatus = (GetPrinterState) message;
                // chdu.try__2() is always read. The printer's status escapes are sent only when
                // the command's do__5 flag is set, and each reply is stored on its PrinterEsc
                // before parsing. Without the flag the response has a null printer status.
                boolean collectorEmpty = chdu.try__2();
                PrinterStatus pStatus = null;

                if (printerStatus.do__5) {
                    PrinterEsc[] esc = printer.getPrinterStatusEsc();

                    for (PrinterEsc e : esc) {
                        byte[] status = chdu.do__7(e.getEsc(),
                                e.getResposneCount());
                        e.setResponse(status);
                    }

                    pStatus = printer.parsePrinterStatus(esc);

                }

                printerStatus.setResponse(GetPrinterStateResponse.getInstance(
                        collectorEmpty, pStatus));
                return;
            } else if (message instanceof SetPrinterEsc) {
                logger.debug("Command processing 'SetPrinterEsc'");

                SetPrinterEsc setEsc = (SetPrinterEsc) message;
                // The raw escape goes through the CHDU, and the reply bytes are returned
                // unchanged.
                byte[] status = chdu.do__7(setEsc.getEsc(),
                        setEsc.getResponseCount());

                setEsc.setResponse(SetPrinterEscResponse.getInstance(status));
                return;
            } else if (message instanceof Display) {
                logger.debug("Command processing 'Display'");

                Display d = (Display) message;
                chdu.do__6(d.getDisplayNumber(), d.getData());
                return;
            } else if (message instanceof GetChduSize) {
                logger.debug("Command processing 'GetChduSize'");

                GetChduSize getSize = (GetChduSize) message;

                root.case_.int_ chduSize = chdu.catch_();
                // The response takes the two sizes first, flash then data block, followed by
                // do__4()/if__3() pairs for the data, key and flash blocks in that order.
                byte_ dataBlocks = chduSize.int__2();
                byte_ keyBlocks = chduSize
                        .new__2();
                byte_ flashBlocks = chduSize
                        .try__2();
                long dataBlockSize = chduSize.for__3();
                long flashBlockSize = chduSize.do__4();

                getSize.setResponse(ChduSizeResponse.getInstance(
                        flashBlockSize, dataBlockSize, dataBlocks.do__4(),
                        dataBlocks.if__3(), keyBlocks.do__4(),
                        keyBlocks.if__3(), flashBlocks.do__4(),
                        flashBlocks.if__3()));
                return;
            } else if (message instanceof GetChduInfo) {
                logger.debug("Command processing 'GetChduInfo'");

                GetChduInfo chduInfo = (GetChduInfo) message;

                chduInfo.setResponse(ChduInfoResponse.getInstance(
                        chdu.long__2(), chdu.this_(),
                        chdu.for__3, chdu.break_(), chdu.new__2()));
                return;
            } else if (message instanceof GetChduConnectionInfo) {
                logger.debug("Command processing 'GetChduConnectionInfo'");

                GetChduConnectionInfo chduInfo = (GetChduConnectionInfo) message;

                // Five values, each read through get() from fields of chdu.try__2, in the order
                // do__4, if__3, for__3, int__2, new__2.
                sk.renbelix.ekasask.chdu.try_ connectionInfo = chdu.try__2;

                chduInfo
                        .setResponse(ChduConnectionInfoResponse.getInstance(
                                connectionInfo.do__4
                                        .get(), connectionInfo.if__3
                                        .get(), connectionInfo.for__3
                                        .get(), connectionInfo.int__2
                                        .get(), connectionInfo.new__2
                                        .get()));
                return;
            } else if (message instanceof PrintTransactionCopy) {
                synchronized (this) {
                    logger.debug("Command processing 'PrintTransactionCopy'");

                    PrintTransactionCopy pp = (PrintTransactionCopy) message;

                    // When no status exists for the requested id, nothing is printed and no error
                    // is raised. Otherwise its stored bytes are queued again under a fresh
                    // transaction id. This branch has no return, so the gate checks below still
                    // run afterwards.
                    root.final_.new_ info = chdu.int__3(pp
                            .getTransactionId());

                    if (info != null) {
                        byte[] data = info.case__2();

                        String transactionId = chdu.int__2();

                        sk.renbelix.ekasask.chdu.new_ ft = new sk.renbelix.ekasask.chdu.new_(
                                sk.renbelix.ekasask.chdu.new_.do_.LPT, transactionId, data);
                        chdu.do__8(ft);
                    }
                }
            }

            if (message instanceof PrintLastReceiptCopy) {
                synchronized (this) {
                    logger.debug("Command processing 'PrintLastReceiptCopy'");

                    // Walks transaction ids backwards from the CHDU's latest. It stops once one
                    // receipt copy is queued (break) or when comparing with try_.do_.do__4 gives
                    // 0; if no id qualifies, nothing prints.
                    try_.do_ chduTiD = new try_.do_(
                            chdu.new__2());

                    String transactionId = null;

                    while ((chduTiD.if__4(try_.do_.do__4)) != 0) {
                        transactionId = chduTiD.for__3();

                        root.final_.int_ info = chdu.for__4(transactionId);
                        root.final_.new_ status = null;

                        // Without an embedded status, info must be marked 'R', and a status is
                        // fetched only if LPT data exists or info has a null if__3 and a zero
                        // for__3. With an embedded status, it must be a RECEIPT and pass the same
                        // data test. Either way the stored bytes plus OREZ are queued under a
                        // fresh transaction id.
                        if (info != null) {
                            if ((status = info.int__2()) == null) {
                                if (info.new__2() == 'R') {
                                    sk.renbelix.ekasask.chdu.new_ data = chdu.do__9(sk.renbelix.ekasask.chdu.new_.do_.LPT, transactionId);

                                    if ((data != null) || ((info.if__3() == null) && (info.for__3() == 0))) {
                                        if ((status = chdu.int__3(transactionId)) != null) {
                                            if (status.long__2() == char_.do_.RECEIPT) {
                                                ByteArrayOutputStream resend = new ByteArrayOutputStream();
                                                resend.write(status.case__2());
                                                resend.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                                                String _tId = chdu.int__2();
                                                sk.renbelix.ekasask.chdu.new_ ft = new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.LPT, _tId, resend.toByteArray());
                                                chdu.do__8(ft);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else if (status.long__2() == char_.do_.RECEIPT) {
                                sk.renbelix.ekasask.chdu.new_ data = chdu.do__9(sk.renbelix.ekasask.chdu.new_.do_.LPT, transactionId);
                                if ((data != null) || ((status.new__2() == null) && (status.for__3() == 0))) {
                                    ByteArrayOutputStream resend = new ByteArrayOutputStream();
                                    resend.write(status.case__2());
                                    resend.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                                    String _tId = chdu.int__2();
                                    sk.renbelix.ekasask.chdu.new_ ft = new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.LPT, _tId, resend.toByteArray());
                                    chdu.do__8(ft);
                                    break;
                                }
                            }
                        }

                        // step back to the previous transaction id
                        int oldIndex = chduTiD.for__3;
                        // Steps back one id. When the value saved in oldIndex is a positive
                        // multiple of 25, if__3 is decremented first; for__3 is always
                        // decremented. So 50 with 3 becomes 49 with 2, and 49 with 3 becomes 48
                        // with 3.
                        int oldBlock = chduTiD.if__3;
                        if (chduTiD.for__3 % 25 == 0 && chduTiD.for__3 > 0) {
                            chduTiD.if__3--;
                        }
                        chduTiD.for__3--;
                        // With a change listener attached, chduTiD.for__3() is called, and the
                        // listener receives the old and new pairs.
                        if (chduTiD.int__2 != null) {
                            try_.if_ changeListener = chduTiD.int__2;
                            int newBlock = chduTiD.if__3;
                            int newIndex = chduTiD.for__3;
                            chduTiD.for__3();
                            changeListener.do__4(oldBlock, newBlock, oldIndex, newIndex);
                        }
                    }
                }
            }

            if (message instanceof SynchronizeData) {
                logger.debug("Command processing 'SynchronizeData'");

                SYNCHRO_TYPE synchroType = ((SynchronizeData) message)
                        .getSynchroType();

                // ONLY_INDEX always runs the sync from the CHDU. CHDU2PPEKK needs
                // CHDU_PPEKK_MISMATCH and PPEKK2CHDU needs EMPTY_CHDU; each throws code 42 in any
                // other state, as does an unknown type.
                switch (synchroType) {
                    case CHDU2PPEKK_ONLY_INDEX:
                        logger.debug("\tCHDU -> PPEKK (ONLY_INDEX)");
                        synchronizeChduToPpekk();
                        break;
                    case CHDU2PPEKK:
                        logger.debug("\tCHDU -> PPEKK");

                        if (state == PPEKK_STATE.CHDU_PPEKK_MISMATCH) {
                            // The merged configuration is built before the sync, from the CHDU
                            // section and the local section's if__3 value. After the sync it
                            // replaces db's configuration, authentication is reset from
                            // if_.do__7(null, null), the CHDU identity is stored, and initialize
                            // recomputes the state.
                            for_ cfg = for_.do__9(
                                    chduConfiguration.do__5(), configuration
                                            .do__5().if__3());

                            synchronizeChduToPpekk();

                            db.do__6(cfg);
                            db.do__7(if_.do__7(null, null));
                            db.do__8(chduConfiguration
                                    .if__3());

                            initialize(true);
                        } else {
                            logger.warn("\tnot finished [CHDU same as PPEKK]");
                            throw new EKasaException(42L);
                        }
                        break;
                    case PPEKK2CHDU:
                        logger.debug("\tPPEKK -> CHDU");

                        if (state == PPEKK_STATE.EMPTY_CHDU) {
                            // The local configuration, identity and authentication are passed to
                            // the CHDU in that order. Then db.try__2() runs, the same call that
                            // begins synchronizeChduToPpekk.
                            chdu.do__13(configuration.do__5());
                            chdu.do__15(configuration.if__3());
                            chdu.do__14(configuration.for__3());

                            db.try__2();

                            initialize(true);
                        } else {
                            logger.warn("\tnot finished [CHDU not EMPTY]");
                            throw new EKasaException(42L);
                        }
                        break;
                    default:
                        throw new EKasaException(42L);
                }

                return;
            } else {
                // Gate for the remaining commands. Checks run in this order and the first failure
                // throws: mismatch 31, missing SW id 39, identity 28, authentication 22, empty
                // CHDU 8, CHDU not ready 7, unlicensed 40. The resend task uses the same order.
                if (state == PPEKK_STATE.CHDU_PPEKK_MISMATCH) {
                    logger.warn("Command processing finished [ERROR:"
                            + state.name() + "");
                    throw new EKasaException(31L);
                }
                if (swId == null) {
                    logger.warn("Command processing finished [ERROR:"
                            + state.name() + "");
                    throw new EKasaException(39L);
                }
                if (state == PPEKK_STATE.NOT_INITIALIZED_IDENTITY) {
                    logger.warn("Command processing finished [ERROR:"
                            + state.name() + "");
                    throw new EKasaException(28L);
                }
                if (state == PPEKK_STATE.NOT_INITIALIZED_AUTHENTICATION) {
                    logger.warn("Command processing finished [ERROR:"
                            + state.name() + "");
                    throw new EKasaException(22L);
                }
                if (state == PPEKK_STATE.EMPTY_CHDU) {
                    logger.warn("Command processing finished [ERROR:"
                            + state.name() + "");
                    throw new EKasaException(8L);
                }
                if (state == PPEKK_STATE.CHDU_NOT_READY) {
                    logger.warn("Command processing finished [ERROR:"
                            + state.name() + "");
                    throw new EKasaException(7L);
                }
                if (!licensed) {
                    logger.warn("Command processing finished [ERROR:"
                            + state.name() + "");
                    throw new EKasaException(40L);
                }
            }

            if (message instanceof UnsendedTransaction) {
                synchronized (this) {
                    logger.debug("Command processing 'UnsendedTransaction'");

                    UnsendedTransaction unTrans = (UnsendedTransaction) message;
                    // do__4() sets the resend task to RUNNING, which is ignored while the task is
                    // stopped; if__3() prints a report. Both may be set.
                    if (unTrans.do__4()) {
                        resendTask.setResendStatus(RESEND_STATUS.RUNNING);
                    }

                    if (unTrans.if__3()) {
                        // The report first resyncs from the CHDU. It then builds a header of
                        // title, cash register code, SW id and current time as
                        // dd.MM.yyyy;HH:mm:ss, then optional filter lines, then a double
                        // separator.
                        synchronizeChduToPpekk();
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        os.write(Printer.replaceEsc(
                                printer,
                                Localization
                                        .getString("report.unsended_transaction"))
                                .getBytes(printer.getCharset()));
                        os.write(printer
                                .getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

                        os.write(Printer.replaceEsc(
                                printer,
                                configuration.if__3()
                                        .do__4()
                                        .getOrganizationUnit()
                                        .getCashRegisterCode()).getBytes(
                                printer.getCharset()));
                        os.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        os.write(Printer.replaceEsc(printer, getSwId()).getBytes(
                                printer.getCharset()));
                        os.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "dd.MM.yyyy;HH:mm:ss");
                        os.write(Printer.replaceEsc(printer,
                                sdf.format(new Date(System.currentTimeMillis())))
                                .getBytes(printer.getCharset()));
                        os.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

                        String s = "";
                        StringBuilder sb = new StringBuilder();
                        // A filter line appears when either bound is set, and a missing bound
                        // prints as empty. With only an upper date the line is <=, the localized
                        // label, <= and that date.
                        if ((unTrans.getPrintDateFrom() != null)
                                || (unTrans.getPrintDateTo() != null)) {
                            sb.setLength(0);
                            sb.append(unTrans.getPrintDateFrom() == null ? ""
                                    : sdf.format(unTrans.getPrintDateFrom()));
                            sb.append("<=");
                            sb.append(Localization
                                    .getString("report.unsended_transaction.filter.date"));
                            sb.append("<=");
                            sb.append(unTrans.getPrintDateTo() == null ? ""
                                    : sdf.format(unTrans.getPrintDateTo()));
                            s = sb.toString();
                            os.write(Printer.replaceEsc(printer, s).getBytes(
                                    printer.getCharset()));
                            os.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        }

                        if ((unTrans.getPrintNumberFrom() != null)
                                || (unTrans.getPrintNumberTo() != null)) {
                            sb.setLength(0);
                            sb.append(unTrans.getPrintNumberFrom() == null ? ""
                                    : unTrans.getPrintNumberFrom());
                            sb.append("<=");

                            sb.append(Localization
                                    .getString("report.unsended_transaction.filter.number"));
                            sb.append("<=");
                            sb.append(unTrans.getPrintNumberTo() == null ? ""
                                    : unTrans.getPrintNumberTo());
                            s = sb.toString();
                            os.write(Printer.replaceEsc(printer, s).getBytes(
                                    printer.getCharset()));
                            os.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        }

                        os.write(Printer.replaceEsc(printer,
                                printer.getDoubleSeparator()).getBytes(
                                printer.getCharset()));
                        os.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

                        // The header bytes seed the report builder. db.do__12 and db.if__8 then
                        // run with the same filters and builder, and its do__11() output plus OREZ
                        // is queued as one LPT record.
                        root.void_.int_ bp = new root.void_.int_(
                                printer, configuration, os.toByteArray());
                        db.do__12(chdu, chdu
                                        .break_(), true,
                                unTrans.getPrintDateFrom(),
                                unTrans.getPrintDateTo(),
                                unTrans.getPrintNumberFrom(),
                                unTrans.getPrintNumberTo(), bp);

                        db.if__8(chdu, chdu
                                        .break_(), true,
                                unTrans.getPrintDateFrom(),
                                unTrans.getPrintDateTo(),
                                unTrans.getPrintNumberFrom(),
                                unTrans.getPrintNumberTo(), bp);

                        os.reset();
                        os.write(bp.do__11());
                        os.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                        sk.renbelix.ekasask.chdu.new_ ft = new sk.renbelix.ekasask.chdu.new_(
                                sk.renbelix.ekasask.chdu.new_.do_.LPT, chdu
                                .int__2(), os.toByteArray());
                        chdu.do__8(ft);
                    }

                    // The response is built after any resync and report, so its counts reflect
                    // this command's effects.
                    List<String> loco = db.char__2();
                    unTrans.setResponse(UnsendedTransactionResponse.getInstance(
                            resendTask.resendStatus,
                            db.new__2() + loco.size(),
                            db.else__2(), loco));
                }
                return;
            }

            // processCorrection runs first. No return follows, so control then reaches the
            // PrintInterface check below.
            if (message instanceof Correction) {
                processCorrection((Correction) message);
            }

            if (message instanceof PrintInterface) {
                logger.debug("Command processing 'PrinterInterface'");

                synchronized (this) {
                    if (printer == null) {
                        throw new EKasaException(15L);
                    }
                    boolean electronicReceipt = false;

                    if (message instanceof ElectronicReceiptInterface) {
                        electronicReceipt = ((ElectronicReceiptInterface) message)
                                .if__3();
                        logger.debug("\temail:"
                                + ((ElectronicReceiptInterface) message)
                                .getEmail());
                    }

                    {
                        // When the driver supplies a connection probe, it is sent through the
                        // CHDU, and an empty reply throws code 23. A driver without a probe skips
                        // this check.
                        PrinterEsc esc = printer.getPrinterConnectionStatus();

                        if (esc != null) {
                            byte[] result = chdu.do__7(
                                    esc.getEsc(), esc.getResposneCount());
                            if (result.length == 0) {
                                logger.debug("Printer not responding");
                                throw new EKasaException(23L);
                            }
                        }
                    }

                    // Polls every 100 ms until chdu.try__2() is true, with no timeout. Interrupts
                    // are logged and polling continues.
                    while (!chdu.try__2()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            logger.debug("PPEKK.process", e);
                        }
                    }

                    String transactionId = chdu.int__2();

                    // Server-bound documents are refused with code 37 while db.byte__2() is
                    // non-null; processCorrection requires the opposite.
                    if ((message instanceof EKasaServerMessageInterface)
                            && (db.byte__2() != null)) {
                        throw new EKasaException(37L);
                    }

                    ByteArrayOutputStream bodyPrinterData = new ByteArrayOutputStream();

                    // The number is assigned before the body is rendered; see
                    // generateReceiptNumber.
                    if (message instanceof ReceiptNumberInterface) {
                        logger.debug("eKasa document [gener new receipt number]'");

                        /**
                         * generate receipt number before processing
                         */
                        generateReceiptNumber((ReceiptNumberInterface) message);
                    }

                    logger.debug("eKasa document [gener receipt body for printing]'");

                    // Body and footer are rendered into the same stream, which is reset between
                    // them. The counter returned by do__5 is kept with both parts in a void_.for_.
                    int counter = ((PrintInterface) message)
                            .do__5(chdu
                                            .break_(), printer,
                                    configuration, getId(),
                                    bodyPrinterData, 0);

                    byte[] base = bodyPrinterData.toByteArray();
                    bodyPrinterData.reset();
                    logger.debug("eKasa document [gener receipt footer for printing]'");
                    ((PrintInterface) message).do__7(printer, bodyPrinterData);
                    byte[] footer = bodyPrinterData.toByteArray();

                    ByteArrayOutputStream resendMailData = new ByteArrayOutputStream();

                    root.void_.for_ ppekkPrintData = new root.void_.for_(
                            base, footer, counter);

                    sk.renbelix.ekasask.sfs.do_ eKasaReturn = null;
                    byte[] bData = new byte[0];
                    PPEKKListener.ReceiptInfo bResponse = null;

                    if (message instanceof EKasaServerMessageInterface) {
                        // The server payload is the body followed by the footer. A 300-byte body
                        // and a 40-byte footer give a 340-byte array with the footer starting at
                        // offset 300.
                        int l1 = ppekkPrintData.int__2().length;
                        int l2 = ppekkPrintData.new__2().length;

                        bData = new byte[l1 + l2];
                        System.arraycopy(ppekkPrintData.int__2(),
                                0, bData, 0, l1);
                        System.arraycopy(ppekkPrintData.new__2(),
                                0, bData, l1, l2);

                        // Listeners get START with code 0 before the send, then ERROR or END after
                        // it; resend is false here.
                        notifyDocumentSend(instanceId, transactionId,
                                transactionId, message.getUUID(), 0, false,
                                bData, null,
                                EVENT_TYPE.START);

                        eKasaReturn = this.sfsClient
                                .do__5(instanceId, null,
                                        transactionId,
                                        (EKasaServerMessageInterface) message,
                                        bData);

                        logger.debug("eKasa document [gener receipt body]'");

                        // Any non-zero code switches from the electronic receipt to paper
                        // printing.
                        if (eKasaReturn.do__4() != 0) {
                            logger.warn("eKasa document [SFS response error "
                                    + eKasaReturn.do__4() + "]'");
                            electronicReceipt = false;
                        }

                        bResponse = new PPEKKListener.ReceiptInfo(eKasaReturn.if__3(),
                                eKasaReturn.for__3(),
                                eKasaReturn.int__2(), eKasaReturn.new__2(),
                                eKasaReturn.char__2(),
                                eKasaReturn.else__2());

                        root.case_.for_ mailData = new root.case_.for_(
                                eKasaReturn.byte__2(), eKasaReturn
                                .do__4(), eKasaReturn.case__2(),
                                eKasaReturn.new__2(),
                                eKasaReturn.goto__2());

                        // Two records are queued under the document's transaction id. The
                        // SFS_RESPONSE record holds mailData.try__2(). The SFS_STATUS record is
                        // marked 'R' for numbered documents and 'L' otherwise, with an amount of
                        // else__2() and char__2() joined by a slash.
                        sk.renbelix.ekasask.chdu.new_ flash_transaction = new sk.renbelix.ekasask.chdu.new_(
                                sk.renbelix.ekasask.chdu.new_.do_.SFS_RESPONSE,
                                transactionId, mailData.try__2());
                        chdu.do__8(flash_transaction);

                        String amount = eKasaReturn.else__2() + "/" + eKasaReturn.char__2();

                        case_ sfsData = new case_(eKasaReturn.do__4(), null,
                                message instanceof ReceiptNumberInterface ? 'R'
                                        : 'L', amount);

                        flash_transaction = new sk.renbelix.ekasask.chdu.new_(
                                sk.renbelix.ekasask.chdu.new_.do_.SFS_STATUS,
                                transactionId, sfsData.new__2());
                        chdu.do__8(flash_transaction);

                        // Codes 0 and -999999 continue to output. Any other code sends ERROR and
                        // throws EKasaResponseException; by then both CHDU records are already
                        // queued.
                        if ((eKasaReturn.do__4() != 0)
                                && (eKasaReturn.do__4() != -999999)) {
                            notifyDocumentSend(instanceId, transactionId,
                                    transactionId, message.getUUID(), eKasaReturn.do__4(),
                                    false, bData, bResponse,
                                    EVENT_TYPE.ERROR);

                            logger.error("eKasa document error [not OK, not TIMEOUT]'");

                            throw new EKasaResponseException(eKasaReturn.do__4(),
                                    eKasaReturn.case__2());
                        } else {
                            notifyDocumentSend(instanceId, transactionId,
                                    transactionId, message.getUUID(), eKasaReturn.do__4(),
                                    false, bData, bResponse,
                                    EVENT_TYPE.END);
                        }
                    }

                    if (!electronicReceipt) {
                        logger.debug("eKasa document [preparing printing]'");

                        ByteArrayOutputStream printData = new ByteArrayOutputStream();

                        // Paper output order: default sequence, an offline banner when the server
                        // code is non-zero, body, server data via do__6 when a response exists,
                        // then footer.
                        printData.write(printer
                                .getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));

                        if ((eKasaReturn != null)
                                && (eKasaReturn.do__4() != 0)) {
                            printData.write(Printer.alignText(printer,
                                    Localization
                                            .getString("paragon.offline_receipt"),
                                    PRINT_ALIGNMENT.CENTER));
                            printData.write(printer
                                    .getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        }

                        printData.write(ppekkPrintData.int__2());

                        if (eKasaReturn != null) {
                            ((PrintInterface) message).do__6(
                                    printer, configuration, printData,
                                    ppekkPrintData.try__2(),
                                    eKasaReturn.int__2(),
                                    eKasaReturn.for__3(),
                                    eKasaReturn.if__3(),
                                    eKasaReturn.new__2());
                        }

                        printData.write(ppekkPrintData.new__2());

                        // logData is captured before the optional OREZ, so listeners get the
                        // document without it. The LPT record includes it when do__8() is true.
                        byte[] logData = printData.toByteArray();

                        if (((PrintInterface) message).do__8()) {
                            printData.write(printer
                                    .getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
                        }

                        byte[] lptData = printData.toByteArray();

                        notifyDocumentPrint(instanceId, transactionId,
                                transactionId, message, logData, bData,
                                bResponse, EVENT_TYPE.START);

                        sk.renbelix.ekasask.chdu.new_ pd = new sk.renbelix.ekasask.chdu.new_(
                                sk.renbelix.ekasask.chdu.new_.do_.LPT, transactionId,
                                lptData);

                        // Polls again right before queuing the print record, as at the start of
                        // the branch.
                        while (!chdu.try__2()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                logger.debug("PPEKK.process", e);
                            }
                        }

                        chdu.do__8(pd);

                        notifyDocumentPrint(instanceId, transactionId,
                                transactionId, message, logData, bData,
                                bResponse, EVENT_TYPE.END);
                    } else {
                        // Electronic path: the document is rendered again with the driver's BMP
                        // printer, using the paper layout plus a final OREZ. The result becomes an
                        // image, which listeners receive with the address; nothing goes to the
                        // CHDU printer.
                        logger.debug("eKasa document [preparing electronical document]'");

                        ElectronicReceiptInterface receiptMessage = ((ElectronicReceiptInterface) message);
                        receiptMessage.getElectronicReceipt();
                        String email = receiptMessage.getEmail();

                        BmpPrinter p = printer.getEmailPrinter();

                        ByteArrayOutputStream mailDataOs = new ByteArrayOutputStream();
                        int counterM = ((PrintInterface) message)
                                .do__5(chdu
                                                .break_(), p,
                                        configuration, getId(),
                                        mailDataOs, 0);

                        byte[] mailBase = mailDataOs
                                .toByteArray();

                        mailDataOs.reset();

                        ((PrintInterface) message).do__7(p, mailDataOs);
                        byte[] mailFooter = mailDataOs.toByteArray();

                        root.void_.for_ emailingDataTest = new root.void_.for_(
                                mailBase, mailFooter,
                                counterM);

                        ByteArrayOutputStream printData = new ByteArrayOutputStream();
                        printData.write(p.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));

                        if ((eKasaReturn != null)
                                && (eKasaReturn.do__4() != 0)) {
                            printData.write(Printer.alignText(p,
                                    Localization
                                            .getString("paragon.offline_receipt"),
                                    PRINT_ALIGNMENT.CENTER));
                            printData.write(p
                                    .getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        }

                        printData.write(emailingDataTest.int__2());

                        if (eKasaReturn != null) {
                            ((PrintInterface) message).do__6(
                                    p, configuration, printData,
                                    emailingDataTest.try__2(),
                                    eKasaReturn.int__2(),
                                    eKasaReturn.for__3(),
                                    eKasaReturn.if__3(),
                                    eKasaReturn.new__2());
                        }
                        printData.write(emailingDataTest.new__2());
                        printData.write(p
                                .getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
                        byte[] emailPrinterData = printData
                                .toByteArray();

                        Image eReceipt = p.render(emailPrinterData);

                        notifyMail(instanceId, transactionId,
                                message.getUUID(), email, eReceipt,
                                bResponse);
                    }

                    // Only a successful server exchange sets the resend task to RUNNING, so
                    // pending transactions are retried after an online document.
                    if ((eKasaReturn != null) && (eKasaReturn.do__4() == 0)) {
                        resendTask.setResendStatus(RESEND_STATUS.RUNNING);
                    }
                }
            }
        } catch (IOException e) {
            throw new EKasaException(24L, e);
        }
    }

    /**
     * Handles a Correction, which is always server-bound and printed on paper only. It needs the
     * holder from db.byte__2() (else code 46) and reuses or loads that holder's status. It sends
     * the corrected document, queues the SFS response and status records, and prints unless a
     * linked transaction already has LPT data.
     */
    private void processCorrection(Correction message) throws IOException, EKasaException {
        logger.debug("Command processing 'Correction'");

        synchronized (this) {
            // Same printer and probe checks and the same busy-wait as the document path in
            // process.
            if (printer == null) {
                throw new EKasaException(15L);
            }

            {
                PrinterEsc esc = printer.getPrinterConnectionStatus();

                if (esc != null) {
                    byte[] result = chdu.do__7(esc.getEsc(), esc.getResposneCount());

                    if (result.length == 0) {
                        logger.debug("Printer not responding");
                        throw new EKasaException(23L);
                    }
                }
            }

            while (!chdu.try__2()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    logger.debug("PPEKK.process", e);
                }
            }

            String transactionId = chdu.int__2();

            // Corrections require db.byte__2() to be non-null, else code 46; this is the reverse
            // of the check in process.
            if (db.byte__2() == null) {
                throw new EKasaException(46L);
            }

            root.final_.do_.if_ tCorrectionHolder = db.byte__2();

            // The holder's cached status is used when present. Otherwise it is loaded from the
            // CHDU by the holder's do__4 id, a missing status gives code 46, and the loaded status
            // is stored back into the holder for later calls.
            root.final_.new_ oldTransactionStatus = tCorrectionHolder.if__3;

            if (oldTransactionStatus == null) {
                oldTransactionStatus = chdu.int__3(tCorrectionHolder.do__4);

                if (oldTransactionStatus == null) {
                    throw new EKasaException(46L);
                }
                tCorrectionHolder.if__3 = oldTransactionStatus;
            }
            CorrectHelper eKasaDocument = new CorrectHelper(message, oldTransactionStatus);

            ByteArrayOutputStream bodyPrinterData = new ByteArrayOutputStream();

            logger.debug("eKasa document [gener receipt body for printing]'");
            int counter = eKasaDocument.do__5(chdu.int__2, printer, configuration, getId(), bodyPrinterData, 0);

            byte[] base = bodyPrinterData.toByteArray();
            bodyPrinterData.reset();
            logger.debug("eKasa document [gener receipt footer for printing]'");
            eKasaDocument.do__7(printer, bodyPrinterData);
            byte[] footer = bodyPrinterData.toByteArray();

            ByteArrayOutputStream resendMailData = new ByteArrayOutputStream();

            root.void_.for_ ppekkPrintData = new root.void_.for_(base, footer, counter);

            sk.renbelix.ekasask.sfs.do_ eKasaReturn = null;
            byte[] bData = new byte[0];
            PPEKKListener.ReceiptInfo bResponse = null;

            // As in process, the payload is the body followed by the footer.
            int l1 = ppekkPrintData.int__2().length;
            int l2 = ppekkPrintData.new__2().length;

            bData = new byte[l1 + l2];
            System.arraycopy(ppekkPrintData.int__2(), 0, bData, 0, l1);
            System.arraycopy(ppekkPrintData.new__2(), 0, bData, l1, l2);

            // Listener events carry the new transaction id and the original status's case__2
            // value.
            notifyDocumentSend(instanceId, transactionId, oldTransactionStatus.case__2, eKasaDocument.getUUID(), 0, false, bData, bResponse,
                    EVENT_TYPE.START);

            // The send includes the CorrectHelper's correction status, where process passes null.
            eKasaReturn = this.sfsClient.do__5(instanceId, eKasaDocument
                    .getCorrectionTransactionStatus(), transactionId, eKasaDocument, bData);

            logger.debug("eKasa document [gener receipt body]'");

            if (eKasaReturn.do__4 != 0) {
                logger.warn("eKasa document [SFS response error " + eKasaReturn.do__4 + "]'");
            }

            bResponse = new PPEKKListener.ReceiptInfo(eKasaReturn.if__3, eKasaReturn.for__3, eKasaReturn.int__2, eKasaReturn.new__2, eKasaReturn.else__2,
                    eKasaReturn.goto__2);

            root.case_.for_ mailData = new root.case_.for_(eKasaReturn.byte__2, eKasaReturn.do__4, eKasaReturn.case__2, eKasaReturn.new__2, eKasaReturn.char__2);

            sk.renbelix.ekasask.chdu.new_ flash_transaction = new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.SFS_RESPONSE, transactionId, mailData.try__2());
            chdu.do__8(flash_transaction);

            String amount = eKasaReturn.goto__2 + "/" + eKasaReturn.else__2;

            // The status record takes the old status's int__2 and is marked 'R' when the
            // correction status's if__3 equals RECEIPT, 'L' otherwise.
            case_ sfsData = new case_(eKasaReturn.do__4, oldTransactionStatus == null ? null : oldTransactionStatus.int__2,
                    eKasaDocument.getCorrectionTransactionStatus().if__3 == char_.do_.RECEIPT ? 'R' : 'L', amount);

            flash_transaction = new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.SFS_STATUS, transactionId, sfsData.new__2());
            chdu.do__8(flash_transaction);

            // Same outcome rule as process: codes 0 and -999999 go on, any other code sends ERROR
            // and throws after both records are queued.
            if ((eKasaReturn.do__4 != 0) && (eKasaReturn.do__4 != -999999)) {
                notifyDocumentSend(instanceId, transactionId, oldTransactionStatus.case__2, eKasaDocument.getUUID(), eKasaReturn.do__4, false,
                        bData, bResponse, EVENT_TYPE.ERROR);

                logger.error("eKasa document error [not OK, not TIMEOUT]'");

                throw new EKasaResponseException(eKasaReturn.do__4, eKasaReturn.case__2);
            } else {
                notifyDocumentSend(instanceId, transactionId, oldTransactionStatus.case__2, eKasaDocument.getUUID(), eKasaReturn.do__4, false,
                        bData, bResponse, EVENT_TYPE.END);
            }

            // Printing is skipped when any transaction reached through the try__2 links, starting
            // from the held status, has LPT data on the CHDU. The walk stops at the first such id
            // or a null link. With a chain old, A, B where only B has data, nothing prints.
            boolean print = true;
            if ((oldTransactionStatus != null) && (tCorrectionHolder != null)) {
                root.final_.do_.if_ correction = tCorrectionHolder;
                String id = correction.if__3.try__2;
                while (id != null) {
                    root.final_.new_ transactionStatus = chdu.int__3(id);
                    sk.renbelix.ekasask.chdu.new_ data = chdu.do__9(sk.renbelix.ekasask.chdu.new_.do_.LPT, id);

                    if (data != null) {
                        print = false;
                        break;
                    }
                    id = transactionStatus.try__2;
                }
                logger.debug("eKasa document [correction resend - print:" + print + "]'");
            }

            if (print) {
                logger.debug("eKasa document [preparing printing]'");

                ByteArrayOutputStream printData = new ByteArrayOutputStream();

                printData.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));

                // The offline banner is printed for any non-zero code, including -999999.
                if (eKasaReturn.do__4 != 0) {
                    printData.write(Printer.alignText(printer, Localization.getString("paragon.offline_receipt"), PRINT_ALIGNMENT.CENTER));
                    printData.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                }

                printData.write(ppekkPrintData.int__2());

                eKasaDocument.do__6(printer, configuration, printData, ppekkPrintData.try__2(), eKasaReturn.int__2, eKasaReturn.for__3,
                        eKasaReturn.if__3, eKasaReturn.new__2);

                printData.write(ppekkPrintData.new__2());

                // As in process, the listener copy excludes the optional OREZ.
                byte[] logData = printData.toByteArray();

                if (eKasaDocument.do__8()) {
                    printData.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
                }

                byte[] lptData = printData.toByteArray();

                notifyDocumentPrint(instanceId, transactionId, oldTransactionStatus.case__2, eKasaDocument, logData, bData, bResponse,
                        EVENT_TYPE.START);

                sk.renbelix.ekasask.chdu.new_ pd = new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.LPT, transactionId, lptData);

                while (!chdu.try__2()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        logger.debug("PPEKK.process", e);
                    }
                }
                chdu.do__8(pd);

                notifyDocumentPrint(instanceId, transactionId, oldTransactionStatus.case__2, eKasaDocument, logData, bData, bResponse,
                        EVENT_TYPE.END);
            }

            // Resending starts only after a successful send, as in process.
            if (eKasaReturn.do__4 == 0)
                resendTask.setResendStatus(RESEND_STATUS.RUNNING);
        }
    }

    /**
     * Link CHDU data with PPEKK data (database), save transactions statuses to
     * database
     *
     * @throws EKasaException
     */
    private synchronized void synchronizeChduToPpekk() throws EKasaException {
        // START is sent before any work and END in the finally block, so listeners always get a
        // matching pair, even when the sync throws.
        notifySynchronize(instanceId, EVENT_TYPE.START);

        try {
            logger.debug("Synchronization CHDU to PPEKK [BEGIN]");

            /**
             * truncate linked table
             */
            db.try__2();

            /**
             * load index file from CHDU
             */
            String index = chdu.case__2();

            /**
             * analyze CHDU for transactionIds
             */
            try_.do_ transactionId = new try_.do_(
                    0, 0);
            // lastTId, the CHDU's latest id as text, is reported with every per-transaction event
            // and also bounds the second pass.
            try_.do_ lastTransactionId = new try_.do_(
                    chdu.new__2());
            String lastTId = lastTransactionId.for__3();

            /**
             * read index file + search for transactions in data files
             */
            if (index != null) {

                logger.debug("Synchronization CHDU to PPEKK [INDEX PARSING]");

                // The index text is read line by line. A line starting with [INDEX: switches to
                // mode 1 and sets transactionId from characters 9 to 22, 14 characters, skipping
                // two after the 7-character prefix. The exact line [RECEIPT_NUMBER] switches to
                // mode 2. Blank lines and lines before any header are ignored.
                String[] rows = index.split("\n");

                int mode = 0;
                for (String r : rows) {
                    if (r.trim().equals("")) {
                        continue;
                    } else if (r.startsWith("[INDEX:")) {
                        mode = 1;
                        transactionId.do__7(r.substring(9, 9 + 14));
                        continue;
                    } else if (r.equals("[RECEIPT_NUMBER]")) {
                        mode = 2;
                        continue;
                    }

                    switch (mode) {
                        case 1: {
                            try {
                                String n = r;
                                // A line containing | carries the record inline as
                                // id|int|text|char|text, and an empty third field means null. The
                                // line a|1||R|b gives id a, 1, null, R and b. A parse error or too
                                // few fields falls back to chdu.for__4 by id.
                                if (r.contains("|")) {
                                    n = r.split("\\|")[0];
                                }

                                notifySynchronizeChdu2Ppekk(instanceId, n, lastTId, EVENT_TYPE.START);

                                root.final_.int_ record = null;

                                if (r.contains("|")) {
                                    try {
                                        String[] recordTokens = r.split("\\|");
                                        record = new root.final_.int_(true, recordTokens[0],
                                                Integer.parseInt(recordTokens[1]),
                                                recordTokens[2].equals("") ? null : recordTokens[2],
                                                recordTokens[3].charAt(0),
                                                recordTokens[4], null);
                                        logger.debug("Index readed direct from index file");
                                    } catch (Exception ee) {
                                        logger.debug("Error reading indexes", ee);
                                    }
                                }

                                if (record == null) {
                                    record = chdu.for__4(n);
                                    logger.debug("Index readed from status");
                                }

                                // Ids that neither source supplies are skipped. An EKasaException
                                // for one line is logged and the loop moves on.
                                if (record != null) {
                                    db.do__14(record);
                                }

                                notifySynchronizeChdu2Ppekk(instanceId, n, lastTId, EVENT_TYPE.END);
                            } catch (EKasaException ex) {
                                logger.fatal("Import data from CHDU to PPEKK", ex);
                            }
                            break;
                        }
                        case 2: {
                            // Mode 2 lines are key=value with a long value, the format
                            // createUnsendedIndex writes. A malformed line throws an unchecked
                            // exception that ends the sync, though END is still sent.
                            String[] d = r.split("=");
                            db.do__11(d[0], Long.parseLong(d[1]));
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

            /**
             * read all transaction
             */
            logger.debug("Synchronization CHDU to PPEKK [NON INDEXED READING]");
            int quickCounter = 0;
            int counter = 0;
            // The second pass starts from transactionId as the index pass left it, or from the
            // zero id when there was no index. It advances with do__6() before each read and reads
            // every id up to and including the last CHDU id directly from the CHDU.
            transactionId.do__6();
            while (transactionId.if__4(lastTransactionId) <= 0) {
                try {
                    String n = transactionId.for__3();

                    notifySynchronizeChdu2Ppekk(instanceId, n, lastTId,
                            EVENT_TYPE.START);

                    root.final_.int_ int_record = chdu.for__4(n);
                    if (int_record != null) {
                        counter++;
                        // counter counts every record found in this pass and quickCounter those
                        // with do__4 set. When some lack it, createUnsendedIndex rewrites the
                        // index below.
                        if (int_record.do__4) {
                            quickCounter++;
                        }
                        db.do__14(int_record);
                    }

                    notifySynchronizeChdu2Ppekk(instanceId, n, lastTId,
                            EVENT_TYPE.END);
                } catch (EKasaException ex) {
                    logger.fatal("Import data from CHDU to PPEKK", ex);
                }

                transactionId.do__6();
            }

            // The CHDU values are stored and then checked with db.do__4, the same test the connect
            // callback uses to decide whether to sync. If it still fails, the stored value is
            // reset to an empty string, chdu.if__3() is called and code 42 is thrown.
            db.if__10(chdu.int__2, chdu
                    .new__2());

            if (!db.do__4(chdu.int__2, chdu
                    .new__2())) {
                db.if__10("", chdu.new__2());
                chdu.if__3();
                throw new EKasaException(42L);
            }

            if (counter > quickCounter) {
                logger.debug("Synchronization CHDU to PPEKK [not all transactions are statused -> create index file]");
                createUnsendedIndex();
            }

            logger.debug("Synchronization CHDU to PPEKK [FINISH]");
        } catch (EKasaException ex) {
            throw ex;
        } finally {
            notifySynchronize(instanceId, EVENT_TYPE.END);
        }
    }

    /**
     * APDU interrupt when sending data to CHDU. Returns true
     * only if interrupt was successful
     *
     * @return result
     * @throws EKasaException
     */
    public boolean interrupt() throws EKasaException {
        // Returns the CHDU's byte__2() result unchanged.
        boolean interrupted = chdu.byte__2();
        return interrupted;
    }

    /**
     * Set next receipt number to the message
     *
     * @param message receipt message
     * @throws EKasaException
     */
    private void generateReceiptNumber(ReceiptNumberInterface message)
            throws EKasaException {
        Date d = message.getCreateDate();

        // The number is one more than what db.do__16 returns for the command's creation date, so
        // 41 gives 42.
        long getNextNumberResponse = db.do__16(d);

        message.setReceiptNumber(getNextNumberResponse + 1L);
    }

    /**
     * Get Registration number
     *
     * @return SWID
     */
    public String getSwId() {
        return swId;
    }

    /**
     * Generate SWID from chdu information
     */
    private void generateSwId() {
        try {
            // The SW id is the SHA-1 of company, product name, chdu.do__4, version and chdu.if__3,
            // joined with | and encoded as UTF-8.
            StringBuilder sb = new StringBuilder();
            sb.append(PPEKKInfo.getCompany());
            sb.append("|");
            sb.append(PPEKKInfo.getProductName());
            sb.append("|");
            sb.append(chdu.do__4);
            sb.append("|");
            sb.append(PPEKKInfo.getVersion());
            sb.append("|");
            sb.append(chdu.if__3);

            MessageDigest cript = MessageDigest.getInstance("SHA-1");
            cript.reset();
            cript.update(sb.toString().getBytes("utf-8"));

            // The digest is written as unsigned hex, left-padded with zeros to 40 characters and
            // upper-cased. A digest whose hex form has 38 digits gets two leading zeros. Only the
            // length is logged.
            swId = String.format("%40s",
                    new BigInteger(1, cript.digest()).toString(16));
            swId = swId.replace(" ", "0");
            swId = swId.toUpperCase();

            logger.info("swid successfully generated: " + swId.length());
        } catch (Exception ex) {
            // Any failure leaves swId null, so process refuses documents with code 39 and the
            // resend task stops.
            swId = null;
        }
    }

    /**
     * Notify listeners for sent documents
     *
     * @throws EKasaException
     */
    private void notifyDocumentSend(UUID secureInstanceId,
                                    String physicalTransactionId, String originalTransactionId,
                                    UUID messageUuid, int responseCode, boolean resend,
                                    byte[] byte_printLog, PPEKKListener.ReceiptInfo receiptResponse,
                                    EVENT_TYPE eventType)
            throws EKasaException {
        // Every notify method first checks the key and throws code 6 on a mismatch. One timestamp
        // is shared by all listeners, and a listener's exception is logged so the other listeners
        // and the caller continue.
        if (!secureInstanceId.equals(instanceId)) {
            throw new EKasaException(6L);
        }

        Date date = new Date();
        for (PPEKKListener l : listeners) {
            try {
                l.documentSend(this, eventType, messageUuid,
                        physicalTransactionId, originalTransactionId,
                        responseCode, byte_printLog, receiptResponse, resend, date);
            } catch (Exception e) {
                logger.fatal("ERROR DocumentSend listener", e);
            }
        }
    }

    /**
     * Notify listeners for configuration loaded from CHDU
     *
     * @param config   CHDU configuration
     * @param identity CHDU identity
     * @throws EKasaException
     */
    private void notifyChduLoadConfig(for_ config,
                                      int_ identity) throws EKasaException {
        if (1 == 0) {
            throw new EKasaException(6L);
        }

        Date date = new Date();
        for (PPEKKListener l : listeners) {
            try {
                // The arguments are evaluated inside each listener's try block, so a null config
                // or identity makes every call fail and be logged instead of reaching the
                // listener.
                l.chduLoadConfig(this, config
                        .throw_().do__9(),
                        identity.do__4, date);
            } catch (Exception e) {
                logger.fatal("ERROR DocumentSend listener", e);
            }
        }
    }

    /**
     * Notify listeners for printed documents
     *
     * @throws EKasaException
     */
    private void notifyDocumentPrint(UUID secureInstanceId,
                                     String physicalId, String localId,
                                     AbstractCommand message, byte[] printData, byte[] mailData,
                                     PPEKKListener.ReceiptInfo mailResponse, EVENT_TYPE eventType)
            throws EKasaException {
        // Same pattern; listeners get the command's own UUID, both ids and the print and mail
        // payloads.
        if (!secureInstanceId.equals(instanceId)) {
            throw new EKasaException(6L);
        }

        Date date = new Date();
        for (PPEKKListener l : listeners) {
            try {
                l.documentPrint(this, eventType, message.getUUID(), physicalId,
                        localId, printData, mailData, mailResponse, date);
            } catch (Exception e) {
                logger.fatal("ERROR DocumentPrint listener", e);
            }
        }
    }

    /**
     * Notify listeners for synchronization progress
     *
     * @param eventType event type
     * @throws EKasaException
     */
    private void notifySynchronize(UUID secureInstanceId, EVENT_TYPE eventType)
            throws EKasaException {
        if (!secureInstanceId.equals(instanceId)) {
            throw new EKasaException(6L);
        }

        Date date = new Date();
        for (PPEKKListener l : listeners) {
            try {
                l.synchronizeChdu2PpekkProcess(this, eventType, date);
            } catch (Exception e) {
                logger.fatal("ERROR Synchronization listener", e);
            }
        }
    }

    /**
     * Notify listeners for synchronization progress
     *
     * @throws EKasaException
     */
    private void notifySynchronizeChdu2Ppekk(UUID secureInstanceId,
                                             String currentTransactionId, String lastTransactionId,
                                             EVENT_TYPE eventType) throws EKasaException {
        // Called twice per transaction during a sync, with START and END, carrying the current and
        // last ids.
        if (!secureInstanceId.equals(instanceId)) {
            throw new EKasaException(6L);
        }

        Date date = new Date();
        for (PPEKKListener l : listeners) {
            try {
                l.synchronizeChdu2Ppekk(this, currentTransactionId, lastTransactionId,
                        eventType, date);
            } catch (Exception e) {
                logger.fatal("ERROR Synchronization listener", e);
            }
        }
    }

    /**
     * Notify listeners for resend error
     *
     * @param exception
     * @throws EKasaException
     */
    private void notifyResendError(UUID secureInstanceId, EKasaException exception)
            throws EKasaException {
        // Used by the resend task when a resend fails; non-EKasa errors arrive wrapped with code
        // 24.
        if (!secureInstanceId.equals(instanceId)) {
            throw new EKasaException(6L);
        }

        Date date = new Date();
        for (PPEKKListener l : listeners) {
            try {
                l.resendError(this, exception, date);
            } catch (Exception e) {
                logger.fatal("ERROR Resend listener", e);
            }
        }
    }

    private void notifyAuthenticationAlert(UUID secureInstanceId, AUTHENTICATION_ALERT_TYPE alertType)
            throws EKasaException {
        // Used by the resend task after its daily authentication check sets an alert.
        if (!secureInstanceId.equals(instanceId)) {
            throw new EKasaException(6L);
        }

        Date date = new Date();
        for (PPEKKListener l : listeners) {
            try {
                l.chduAuthenticationAlert(this, alertType, date);
            } catch (Exception e) {
                logger.fatal("ERROR ChduAutneticationAlert listener", e);
            }
        }
    }

    /**
     * @param localId
     * @param emailImage
     * @param receiptResponse
     * @throws EKasaException
     */
    private void notifyMail(UUID secureInstanceId, String localId,
                            UUID messageId, String email, Image emailImage,
                            PPEKKListener.ReceiptInfo receiptResponse) throws EKasaException {
        // Receives the rendered image from the electronic path of process.
        if (!secureInstanceId.equals(instanceId)) {
            throw new EKasaException(6L);
        }

        Date date = new Date();
        for (PPEKKListener l : listeners) {
            try {
                l.mail(this, messageId, localId, email, emailImage,
                        receiptResponse, date);
            } catch (Exception e) {
                logger.fatal("ERROR Email listener", e);
            }
        }
    }

    /**
     * communication interface
     */
    public sk.renbelix.ekasask.chdu.do_ getCHDU(UUID s)
            throws EKasaException {
        // Hands out the CHDU object only for the instance key, else code 6. The connect callback
        // and the resend task's printing use this getter.
        if (!s.equals(instanceId)) {
            throw new EKasaException(6L);
        }

        return chdu;
    }

    /**
     * communication interface
     */
    public root.final_.do_ getDb(UUID s) throws EKasaException {
        // Hands out the store only for the instance key, else code 6.
        if (!s.equals(instanceId)) {
            throw new EKasaException(6L);
        }

        return db;
    }

    /**
     * Initialize printer = send INIT_PRN command
     *
     * @param printerDriver printer driver
     * @param chdu          CHDU object
     */
    private synchronized void initPrinter(AbstractPrinter printerDriver, sk.renbelix.ekasask.chdu.do_ chdu) {
        try {
            logger.debug("Trying initialize printer");
            // Does nothing when no driver is set or the CHDU check fails. All exceptions are
            // logged and never reach the caller, so connect handling and initialize continue even
            // if printer init fails.
            if (printerDriver == null) {
                logger.debug("\t\tNo printer driver defined");
                return;
            }

            if ((chdu == null) || (!chdu.for__3())) {
                logger.debug("\t\tNo chdu conencted");
                return;
            }

            byte[] initCommand = printerDriver
                    .getEscSequence(PRINT_SEQUENCE_TYPE.INIT_PRN);
            // An empty init sequence sends nothing; otherwise it becomes one LPT record under a
            // fresh transaction id.
            if (initCommand.length > 0) {
                String transactionId = chdu.int__2();

                sk.renbelix.ekasask.chdu.new_ pd = new sk.renbelix.ekasask.chdu.new_(
                        sk.renbelix.ekasask.chdu.new_.do_.LPT, transactionId,
                        initCommand);
                chdu.do__8(pd);
            } else {
                logger.debug("\t\tNo defined init sequence");
            }
        } catch (Exception ex) {
            logger.error("PPEKK.initPrinter()", ex);
        }
    }

    /**
     * Create unsended index in case when CHDU sync is necessary
     */
    private synchronized void createUnsendedIndex() throws EKasaException {
        // Builds the index for the CHDU's latest id. db.do__13 and db.if__9 fill the builder, then
        // a [RECEIPT_NUMBER] section adds each key=value from db.if__3, the format
        // synchronizeChduToPpekk reads in mode 2, and the text is passed to chdu.do__10.
        final String transactionId = chdu.new__2();

        sk.renbelix.ekasask.sfs.for_ uti = new sk.renbelix.ekasask.sfs.for_(
                configuration, transactionId);

        // rn is the same map object as db.if__3 and is read after the two db calls, so any changes
        // they make appear in the section.
        final Map<String, Long> rn = db.if__3;

        db.do__13(chdu, false, null, null,
                null, null, uti);

        db.if__9(chdu, false, null, null,
                null, null, uti);

        uti.do__5("[RECEIPT_NUMBER]");
        uti.do__5("\n");
        for (String m : rn.keySet()) {
            long n = rn.get(m);
            uti.do__5(m);
            uti.do__5("=");
            uti.do__5(String.valueOf(n));
            uti.do__5("\n");
        }

        chdu.do__10(uti.do__4
                .toString());
    }

    public PPEKK_STATE getPPEKKState() {
        return state;
    }

    public CHDUState getChduState() {
        return chduState;
    }

    /**
     * Background task checking authentication validity, creating index and resending transactions
     */
    final class ResendTransactionTask implements Runnable {
        /**
         * Set to RUNNING through setResendStatus. The loop sets it back to WAITING on any stop
         * condition and on exit, and stop waits for WAITING.
         */
        private RESEND_STATUS resendStatus;
        /**
         * Loop flag: start sets it and stop clears it.
         */
        private boolean running;
        /**
         * The enclosing instance, whose fields the loop reads and whose lock the send holds.
         */
        private PPEKK owner;

        private ResendTransactionTask() {
            owner = PPEKK.this;
            resendStatus = RESEND_STATUS.WAITING;
            running = false;
        }

        @Override
        public void run() {
            // Each pass, roughly every 100 ms, does the authentication check, then any pending
            // index rewrite, then at most one resend.
            while (running) {
                if (owner.licenseCheck != null) {
                    sk.renbelix.ekasask.chdu.for_ licV = owner.licenseCheck;
                    // The alert is cleared at the start of each pass, so it is sent only in the
                    // pass that ran the check.
                    licV.int__2 = null;
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                        Date now = new Date();

                        String dateStr = sdf.format(now);
                        // The check runs at most once per calendar day: the dd.MM.yyyy date is
                        // compared with the date stored after the last finished check. When the
                        // configuration, authentication or printer is missing, or an exception
                        // occurs, no date is stored and the check repeats on the next pass.
                        if (!dateStr.equals(licV.for__3)) {
                            root.case_.if_ CC = licV.if__3
                                    .getChduConfiguration$5d57a62(licV.do__4);
                            if (CC != null) {
                                if_ A = CC.for__3();
                                if (A != null) {
                                    AbstractPrinter PR = licV.if__3.getPrinter();
                                    if (PR != null) {
                                        // When the utils.for_ built from the CHDU authentication
                                        // rejects it, the alert is INVALID_ALERT. Otherwise a
                                        // do__4() date already passed gives END_ALERT, and a date
                                        // within 30 days gives NEAR_TO_END_ALERT. Each alert also
                                        // prints a message on the printer through the CHDU.
                                        sk.renbelix.ekasask.utils.for_ auth = new sk.renbelix.ekasask.utils.for_(A.if__3, A.do__4);

                                        if (auth.for__3) {
                                            if (now.after(auth.do__4)) {
                                                licV.int__2 = AUTHENTICATION_ALERT_TYPE.END_ALERT;

                                                {
                                                    ByteArrayOutputStream printData = new ByteArrayOutputStream();
                                                    printData.write(PR.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                                                    List<String> msg = new ArrayList<String>();
                                                    Printer.splitText(msg, Localization.getString("error.authentication.valid_date_end"), PR.getCharPerRow());
                                                    for (String m : msg) {
                                                        printData.write(m.getBytes(PR.getCharset()));
                                                        printData.write(PR.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                                                    }
                                                    printData.write(Printer.alignText(PR, sdf.format(auth.do__4), PRINT_ALIGNMENT.CENTER));
                                                    printData.write(PR.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                                                    printData.write(PR.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                                                    sk.renbelix.ekasask.chdu.new_ ft = new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.LPT, licV.if__3
                                                            .getCHDU(licV.do__4).int__2(),
                                                            printData.toByteArray());

                                                    licV.if__3.getCHDU(licV.do__4).do__8(ft);
                                                }
                                            } else {
                                                Calendar check = Calendar.getInstance();
                                                check.setTime(now);

                                                Calendar expired = Calendar.getInstance();
                                                expired.setTime(auth.do__4);

                                                // Adds 30 days to now. With 20 days left, now plus
                                                // 30 lies 10 days past expiry and alerts; with 40
                                                // days left it does not.
                                                check.add(Calendar.DATE, 30);

                                                if (check.after(expired)) {
                                                    licV.int__2 = AUTHENTICATION_ALERT_TYPE.NEAR_TO_END_ALERT;
                                                    {
                                                        ByteArrayOutputStream printData = new ByteArrayOutputStream();

                                                        printData
                                                                .write(PR
                                                                        .getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                                                        List<String> msg = new ArrayList<String>();
                                                        Printer.splitText(
                                                                msg,
                                                                Localization
                                                                        .getString("error.authentication.valid_date_near_end"),
                                                                PR.getCharPerRow());
                                                        for (String m : msg) {
                                                            printData
                                                                    .write(m.getBytes(PR
                                                                            .getCharset()));
                                                            printData
                                                                    .write(PR
                                                                            .getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                                                        }
                                                        printData
                                                                .write(Printer
                                                                        .alignText(
                                                                                PR,
                                                                                sdf.format(auth
                                                                                        .do__4),
                                                                                PRINT_ALIGNMENT.CENTER));
                                                        printData
                                                                .write(PR
                                                                        .getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                                                        printData
                                                                .write(PR
                                                                        .getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                                                        sk.renbelix.ekasask.chdu.new_ ft = new sk.renbelix.ekasask.chdu.new_(
                                                                sk.renbelix.ekasask.chdu.new_.do_.LPT,
                                                                licV.if__3
                                                                        .getCHDU(
                                                                                licV.do__4)
                                                                        .int__2(),
                                                                printData
                                                                        .toByteArray());
                                                        licV.if__3.getCHDU(
                                                                licV.do__4).do__8(ft);
                                                    }
                                                }

                                            }
                                        } else {
                                            licV.int__2 = AUTHENTICATION_ALERT_TYPE.INVALID_ALERT;

                                            ByteArrayOutputStream printData = new ByteArrayOutputStream();

                                            printData.write(PR.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                                            List<String> msg = new ArrayList<String>();
                                            Printer.splitText(
                                                    msg,
                                                    Localization
                                                            .getString("error.authentication.invalid"),
                                                    PR.getCharPerRow());
                                            for (String m : msg) {
                                                printData.write(m.getBytes(PR.getCharset()));
                                                printData.write(PR.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                                            }
                                            printData.write(PR.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                                            sk.renbelix.ekasask.chdu.new_ ft = new sk.renbelix.ekasask.chdu.new_(
                                                    sk.renbelix.ekasask.chdu.new_.do_.LPT,
                                                    licV.if__3.getCHDU(
                                                            licV.do__4)
                                                            .int__2(),
                                                    printData
                                                            .toByteArray());
                                            licV.if__3.getCHDU(licV.do__4)
                                                    .do__8(ft);
                                        }

                                        // The date is stored only after a check finished, which
                                        // limits the check to once a day.
                                        licV.for__3 = dateStr;
                                    }
                                }
                            }
                        }
                    } catch (EKasaException ex) {
                    } catch (IOException ex) {
                    }

                    // Exceptions above are swallowed, and any alert set before them is still sent.
                    if (owner.licenseCheck.int__2 != null) {
                        try {
                            owner
                                    .notifyAuthenticationAlert(
                                            owner.instanceId,
                                            owner.licenseCheck.int__2);
                        } catch (EKasaException ex) {
                        }
                    }
                }

                // The flag is cleared even when the rewrite fails, so a failed rewrite waits for
                // the next trigger instead of retrying every pass.
                if (owner.indexSyncPending) {
                    try {
                        owner.createUnsendedIndex();
                    } catch (Exception ex) {
                        logger.fatal(
                                "Create unsended index to CHDU", ex);
                    }
                    owner.indexSyncPending = false;
                }

                if (resendStatus == RESEND_STATUS.RUNNING) {
                    // Same gate order as process. Any failing condition drops the status to
                    // WAITING and logs, so resending needs a new RUNNING request.
                    if (owner.state == PPEKK_STATE.CHDU_PPEKK_MISMATCH) {
                        logger.warn("Command processing finished [ERROR:"
                                + owner.state.name() + "");
                        resendStatus = RESEND_STATUS.WAITING;
                    } else if (owner.swId == null) {
                        logger.warn("Command processing finished [ERROR:"
                                + owner.state.name() + "");
                        resendStatus = RESEND_STATUS.WAITING;
                    } else if (owner.state == PPEKK_STATE.NOT_INITIALIZED_IDENTITY) {
                        logger.warn("Command processing finished [ERROR:"
                                + owner.state.name() + "");
                        resendStatus = RESEND_STATUS.WAITING;
                    } else if (owner.state == PPEKK_STATE.NOT_INITIALIZED_AUTHENTICATION) {
                        logger.warn("Command processing finished [ERROR:"
                                + owner.state.name() + "");
                        resendStatus = RESEND_STATUS.WAITING;
                    } else if (owner.state == PPEKK_STATE.EMPTY_CHDU) {
                        logger.warn("Command processing finished [ERROR:"
                                + owner.state.name() + "");
                        resendStatus = RESEND_STATUS.WAITING;
                    } else if (owner.state == PPEKK_STATE.CHDU_NOT_READY) {
                        logger.warn("Command processing finished [ERROR:"
                                + owner.state.name() + "");
                        resendStatus = RESEND_STATUS.WAITING;
                    } else if (!owner.licensed) {
                        logger.warn("Command processing finished [ERROR:"
                                + owner.state.name() + "");
                        resendStatus = RESEND_STATUS.WAITING;
                    } else {
                        try {
                            root.final_.do_ zoSen = owner.db;

                            root.final_.do_.if_ chosenTransactionH;
                            // A non-null db.byte__2() also stops resending. Otherwise the first
                            // key of db.do__4 picks the transaction, and its status is cached in
                            // the holder after the first CHDU load.
                            if ((chosenTransactionH = zoSen
                                    .byte__2()) == null) {
                                zoSen = owner.db;
                                sk.renbelix.ekasask.chdu.do_ chdu = owner.chdu;

                                root.final_.new_ chosenTransaction = null;

                                Iterator iterator = zoSen.do__4.keySet().iterator();
                                if (iterator.hasNext()) {
                                    try_.do_ td = (try_.do_) iterator.next();
                                    root.final_.do_.if_ h = zoSen.do__4.get(td);
                                    root.final_.new_ _chosenTransaction;
                                    if (((_chosenTransaction = h.if__3) == null)) {
                                        _chosenTransaction = chdu
                                                .int__3(td.for__3());
                                        h.if__3 = _chosenTransaction;
                                    }

                                    chosenTransaction = _chosenTransaction;
                                }

                                if (chosenTransaction == null) {
                                    resendStatus = RESEND_STATUS.WAITING;
                                } else {
                                    // The send holds the instance lock, so it never overlaps the
                                    // process branches that lock the instance.
                                    synchronized (owner) {
                                        char_ resendSFS = new char_(chosenTransaction);

                                        String transactionId = null;

                                        // A new transaction id tags the two CHDU records for this
                                        // resend; listeners also get the original case__2 value.
                                        transactionId = owner.chdu
                                                .int__2();

                                        owner
                                                .notifyDocumentSend(
                                                        owner.instanceId,
                                                        transactionId,
                                                        chosenTransaction.case__2,
                                                        resendSFS.else__2, 0,
                                                        true,
                                                        resendSFS.new__2, null,
                                                        EVENT_TYPE.START);
                                        sk.renbelix.ekasask.sfs.do_ repeatSFSreturn = owner.sfsClient.do__6(
                                                owner.instanceId, transactionId,
                                                resendSFS, chosenTransaction);

                                        root.case_.for_ mailData = new root.case_.for_(
                                                repeatSFSreturn.byte__2,
                                                repeatSFSreturn.do__4,
                                                repeatSFSreturn.case__2,
                                                repeatSFSreturn.new__2,
                                                repeatSFSreturn.char__2);

                                        sk.renbelix.ekasask.chdu.new_ flash_transaction = new sk.renbelix.ekasask.chdu.new_(
                                                sk.renbelix.ekasask.chdu.new_.do_.SFS_RESPONSE, transactionId, mailData.try__2());
                                        owner.chdu.do__8(flash_transaction);

                                        String amount = repeatSFSreturn.goto__2 + "/" + repeatSFSreturn.else__2;

                                        // The status record holds the server code, the
                                        // transaction's int__2 and the type taken from resendSFS,
                                        // with the same amount format as process.
                                        case_ sfsData = new case_(repeatSFSreturn.do__4, chosenTransaction.int__2, resendSFS.do__4.for__3, amount);

                                        flash_transaction = new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.SFS_STATUS, transactionId,
                                                sfsData.new__2());
                                        owner.chdu.do__8(flash_transaction);

                                        PPEKKListener.ReceiptInfo resposne = new PPEKKListener.ReceiptInfo(repeatSFSreturn.if__3,
                                                repeatSFSreturn.for__3,
                                                repeatSFSreturn.int__2,
                                                repeatSFSreturn.new__2,
                                                repeatSFSreturn.else__2,
                                                repeatSFSreturn.goto__2);

                                        // Any non-zero code, including -999999, stops resending,
                                        // and continue skips this pass's sleep. With the status at
                                        // WAITING, the next pass sends nothing.
                                        if (repeatSFSreturn.do__4 != 0) {
                                            resendStatus = RESEND_STATUS.WAITING;

                                            owner
                                                    .notifyDocumentSend(
                                                            owner.instanceId,
                                                            transactionId,
                                                            chosenTransaction.case__2,
                                                            resendSFS.else__2,
                                                            repeatSFSreturn.do__4, true,
                                                            resendSFS.new__2,
                                                            resposne,
                                                            EVENT_TYPE.ERROR);
                                            continue;
                                        } else {
                                            // On success the status stays RUNNING, so the next
                                            // pass picks again from db.do__4 without a new
                                            // request.
                                            owner
                                                    .notifyDocumentSend(
                                                            owner.instanceId,
                                                            transactionId,
                                                            chosenTransaction.case__2,
                                                            resendSFS.else__2,
                                                            repeatSFSreturn.do__4, true,
                                                            resendSFS.new__2,
                                                            resposne,
                                                            EVENT_TYPE.END);
                                        }
                                    }
                                }
                            } else {
                                resendStatus = RESEND_STATUS.WAITING;
                            }
                        } catch (EKasaException ex) {
                            PPEKK.logger.debug(
                                    "PPEKK.ResendTransactionTask", ex);

                            try {
                                owner.notifyResendError(owner.instanceId,
                                        ex);
                            } catch (EKasaException ee) {
                                PPEKK.logger.debug(
                                        "PPEKK.ResendTransactionTask", ee);
                            }

                            resendStatus = RESEND_STATUS.WAITING;
                        } catch (Exception ex) {
                            PPEKK.logger.debug(
                                    "PPEKK.ResendTransactionTask", ex);

                            try {
                                owner
                                        .notifyResendError(
                                                owner.instanceId,
                                                new EKasaException(
                                                        24L, ex));
                            } catch (EKasaException ee) {
                                PPEKK.logger.debug(
                                        "PPEKK.ResendTransactionTask", ee);
                            }

                            resendStatus = RESEND_STATUS.WAITING;
                        }
                    }
                }

                try {
                    // The pause between passes; an interrupt just ends the sleep early.
                    Thread.sleep(100L);
                } catch (Exception ee) {
                }
            }

            // Set after the loop ends so stop, which waits for WAITING, can return.
            resendStatus = RESEND_STATUS.WAITING;
        }

        /**
         * Does nothing while already running; each real start creates a new thread on this object.
         */
        private synchronized void start() {
            if (running) {
                return;
            }

            this.running = true;
            Thread r = new Thread(this);
            r.start();
        }

        /**
         * Blocks the caller, polling every 100 ms, until resendStatus is WAITING. It may return
         * while the loop thread is still in its current pass.
         */
        private synchronized void stop() {
            this.running = false;

            while (resendStatus != RESEND_STATUS.WAITING) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ee) {
                }
            }
        }

        /**
         * Ignored while stopped, so a RUNNING request made before start or after stop is lost.
         */
        public synchronized void setResendStatus(RESEND_STATUS status) {
            if (running) {
                resendStatus = status;
            }
        }
    }
}
