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
import sk.renbelix.ekasask.chdu.byte_;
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
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;
import sk.renbelix.ekasask.enumeration.DISPLAY_TYPE;
import sk.renbelix.ekasask.enumeration.PPEKK_STATE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.platform.Platform;

/**
 * Hlavna trieda pre pracu s PPEKK a modulom CHDU.
 */
public final class PPEKK {

    /**
     * Default logger.
     */
    public static Logger logger = LoggerManager.getLogger(PPEKK.class.getName());

    private static String do__4 = null;
    /**
     * Map of instances.
     */
    private static Map<Long, PPEKK> if__3 = new HashMap<Long, PPEKK>();

    /**
     * Instance UUID.
     */
    private UUID for__3;

    /**
     * Instance ID.
     */
    private long int__2;

    /**
     * List of listeners.
     */
    private List<PPEKKListener> new__2 = new ArrayList<PPEKKListener>();

    /**
     * List of instance CHDU listeners.
     */
    private List<PPEKKChduListener> try__2 = new ArrayList<PPEKKChduListener>();

    /**
     * General instance configuration.
     */
    private root.const_.do_ byte__2;

    /**
     * Actual CHDU.
     */
    private sk.renbelix.ekasask.chdu.do_ case__2;

    /**
     * Actual printer.
     */
    private AbstractPrinter char__2 = null;

    /**
     * SFS sender instance.
     */
    private sk.renbelix.ekasask.sfs.if_ else__2;

    /**
     * Actual configuration.
     */
    private sk.renbelix.chdu.parameter.if_ goto__2;

    /**
     * Configuration in CHDU data.
     */
    private sk.renbelix.chdu.parameter.if_ long__2;

    /**
     * Stored connection string.
     */
    private String this__2 = "";

    /**
     * License state.
     */
    private boolean void__2 = false;

    /**
     * Skip printer check on continuous print.
     */
    private boolean break_ = false;

    /**
     * Initialization status.
     */
    private PPEKK_STATE catch_ = PPEKK_STATE.CHDU_NOT_READY;

    /**
     * Synchronization required flag.
     */
    private boolean class_ = false;

    /**
     * Main background worker.
     */
    private do_ const_ = new do_();

    /**
     * Received bytes handler used for communication with CHDU.
     */
    private byte_ final_ = null;

    /**
     * Actual CHDU state.
     */
    private CHDUState float_ = new CHDUState();

    /**
     * Actual continuous print command.
     */
    private AbstractContinuousPrintCommand short_ = null;

    private sk.renbelix.chdu.parameter.for_ super_ = null;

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
        PPEKK ppekk = null;

        // Only the init string "AA1" is accepted; any other value throws code 49. The method
        // throws NullPointerException on a null init string.
        if (initString.equals("AA1")) {
            synchronized (if__3) {
                // When the ID is already installed, the existing instance is returned and the
                // listeners are added to it. The autoConnect argument is ignored in that case,
                // because start-up runs only for a new instance.
                if (if__3.containsKey(id)) {
                    ppekk = if__3.get(id);
                    if (listener != null) {
                        ppekk.addListener(listener);
                    }
                    if (chduListener != null) {
                        ppekk.addChduListener(chduListener);
                    }
                } else {
                    ppekk = new PPEKK(id);
                    if__3.put(id, ppekk);
                    if (listener != null) {
                        ppekk.addListener(listener);
                    }
                    if (chduListener != null) {
                        ppekk.addChduListener(chduListener);
                    }

                    // The instance goes into the map before it is started, so if start-up throws,
                    // the entry stays in the map.
                    ppekk.do__4(autoConnect);
                }
            }
        } else {
            throw new EKasaException(49L);
        }

        return ppekk;
    }

    /**
     * Uninstall all PPEKK instances.
     */
    public static synchronized void uninstallAll() {
        synchronized (if__3) {
            // iterate over a copy, uninstall removes entries from the map
            for (long id : new ArrayList<Long>(if__3.keySet())) {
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
        synchronized (if__3) {
            // An unknown ID gives null here. The stop call below then fails inside its try and is
            // swallowed, and the null check skips the CHDU call.
            PPEKK ppekk = if__3.remove(id);
            try {
                ppekk.do__5();
            } catch (Exception ex) {
                // do nothing
            }
            if (ppekk != null && ppekk.case__2 != null) {
                ppekk.case__2.for__3();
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
        if (PPEKK.if__3.containsKey(id)) {
            return PPEKK.if__3.get(id);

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
        // Sets the Slovak resource bundle for the whole application each time an instance is
        // created, not just for this instance.
        Localization.setBundle(ResourceBundle.getBundle("sk.renbelix.ekasask.localization.ekasask", myLocale));

        // create instance UUID
        for__3 = UUID.randomUUID();

        // PPEKK id
        this.int__2 = id;

        // create general config
        byte__2 = new root.const_.do_(Platform.GetDataDirectory(), id);

        Platform.CreateAndSetPrinterRendererInstance();

        // create CHDU
        final PPEKK ppekk = this;
        case__2 = sk.renbelix.ekasask.chdu.do_.do__4(this, for__3, new sk.renbelix.ekasask.chdu.if_() {
            // transaction ID updated
            @Override
            public final void do__5(Transaction.ID actualTransactionID) {
                final String strTransactionId = actualTransactionID.format();
                final long currentTransactionIndex = Long.parseLong(strTransactionId);

                ppekk.float_.setTransactionId(strTransactionId);

                // Every N-th transaction, with N from the configuration, marks the instance as
                // needing synchronization. For example, with N = 100, index 200 sets the flag and
                // index 201 does not. The transaction ID must format as a plain decimal number, or
                // parseLong throws.
                if (currentTransactionIndex % Configuration.getIndexSynchronizationCount() == 0L) {
                    ppekk.class_ = true;
                }
            }

            // CHDU connected
            @Override
            public final void do__4() {
                try {

                    final sk.renbelix.ekasask.chdu.do_ chdu = ppekk.getCHDU(ppekk.for__3);

                    final String chduNumber = chdu.for__3;

                    ppekk.void__2 = false;

                    // Only some CHDU numbers need a license check. For those, the license flag
                    // becomes true only if the License class is found by reflection and register
                    // returns true; any reflection or invoke error leaves the flag false and is
                    // logged. All other CHDU numbers are licensed at once.
                    if (sk.renbelix.ekasask.chdu.do_.byte__3(chduNumber)) {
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
                        ppekk.void__2 = true;
                    }

                    PPEKK.access$1600(ppekk);

                    ppekk.float_.setLastAuthenticationAlertType(AUTHENTICATION_ALERT_TYPE.OK);
                    ppekk.float_.setLastChduExpirationAlertType(CHDU_EXPIRATION_ALERT_TYPE.OK);
                    ppekk.float_.setLastChduSpaceAlertType(CHDU_SPACE_ALERT_TYPE.OK);
                    ppekk.float_.setChduInitializationDate(null);
                    ppekk.float_.setChduExpirationDate(null);

                    ppekk.final_ = byte_.do__4(ppekk.for__3, ppekk);

                    ppekk.float_.setConnected(true);

                    Date conectDate = new Date();
                    // Each listener is called inside its own try, so one failing listener is
                    // logged and the others still get the event.
                    for (PPEKKChduListener chduL : ppekk.try__2) {
                        try {
                            chduL.onChduConnect(ppekk, conectDate);
                        } catch (Exception ex) {
                            logger.fatal("ERROR OnChduConnect listener", ex);
                        }
                    }

                    // Save data
                    if (!ppekk.byte__2.do__4(ppekk.case__2.for__3, ppekk.case__2.try__2())) {
                        long time = System.currentTimeMillis();
                        ppekk.for__3();
                        ppekk.new__2();
                        System.out.println("sync [" + (System.currentTimeMillis() - time) + "]");
                    }
                } catch (EKasaException ex) {
                    logger.error("Error getting CHDU info in onChduConnect listener event: " + ex.getMessage());
                    ppekk.catch_ = PPEKK_STATE.CHDU_NOT_READY;
                    PPEKK.access$2200(ppekk, null);
                    ppekk.void__2 = false;

                    ppekk.float_.setConnected(false);
                }

            }

            // CHDU disconnected
            @Override
            public final void if__3() {
                PPEKK.access$2200(ppekk, null);

                ppekk.void__2 = false;

                ppekk.catch_ = PPEKK_STATE.CHDU_NOT_READY;

                // On disconnect, the CHDU-side configuration is replaced with one built from
                // nulls, so a later comparison never matches the data of the previous device.
                ppekk.long__2 = sk.renbelix.chdu.parameter.if_.do__4(null, null, null);

                ppekk.float_.setConnected(false);

                Date disconnectDate = new Date();
                for (PPEKKChduListener chduL : ppekk.try__2) {
                    try {
                        chduL.onChduDisconnect(ppekk, disconnectDate);
                    } catch (Exception ex) {
                        logger.fatal("ERROR OnChduDisconnect listener", ex);
                    }
                }
            }

            // transmit started
            @Override
            public final void for__3() {
                Date eventDate = new Date(System.currentTimeMillis());
                ppekk.float_.setTransmitted(true);

                for (PPEKKChduListener chduL : ppekk.try__2) {
                    try {
                        chduL.onChduPacket(ppekk, PPEKKChduListener.COMMUNICATION_TYPE.TRANSMIT_START, eventDate);
                    } catch (Exception ex) {
                        logger.fatal("ERROR OnChduPacket listener", ex);
                    }
                }
            }

            // transmit finished
            @Override
            public final void int__2() {
                Date eventDate = new Date(System.currentTimeMillis());
                ppekk.float_.setTransmitted(false);

                for (PPEKKChduListener chduL : ppekk.try__2) {
                    try {
                        chduL.onChduPacket(ppekk, PPEKKChduListener.COMMUNICATION_TYPE.TRANSMIT_END, eventDate);
                    } catch (Exception ex) {
                        logger.fatal("ERROR onChduPacket listener", ex);
                    }
                }
            }

            // receive started
            @Override
            public final void new__2() {
                Date eventDate = new Date(System.currentTimeMillis());
                ppekk.float_.setReceived(true);

                for (PPEKKChduListener chduL : ppekk.try__2) {
                    try {
                        chduL.onChduPacket(ppekk, PPEKKChduListener.COMMUNICATION_TYPE.RECEIVE_START, eventDate);
                    } catch (Exception ex) {
                        logger.fatal("ERROR OnChduPacket listener", ex);
                    }
                }

            }

            // receive finished
            @Override
            public final void try__2() {
                Date eventDate = new Date(System.currentTimeMillis());

                ppekk.float_.setReceived(false);

                for (PPEKKChduListener chduL : ppekk.try__2) {
                    try {
                        chduL.onChduPacket(ppekk, PPEKKChduListener.COMMUNICATION_TYPE.RECEIVE_END, eventDate);
                    } catch (Exception ex) {
                        logger.fatal("ERROR OnChduPacket listener", ex);
                    }
                }
            }

            @Override
            public final void byte__2() {

            }

        });

        // create SFS sender
        else__2 = sk.renbelix.ekasask.sfs.if_.do__4(this, for__3);
    }

    /**
     * Return instance ID.
     *
     * @return Instance ID
     */
    public final long getId() {
        return int__2;
    }

    /**
     * Return actual printer instance.
     *
     * @return Printer instance or null
     */
    public final AbstractPrinter getPrinter() {
        return char__2;
    }

    /**
     * Return display type.
     *
     * @param display Display number
     *
     * @return Display type or null
     */
    public final DISPLAY_TYPE getDisplay(DISPLAY_NUMBER display) {
        if ((goto__2 == null) || (goto__2.do__5() == null)) {
            return null;
        }

        switch (case__2()[display.ordinal()]) {
            case 1:
                if (goto__2.do__5().int__2 == null) {
                    return null;
                } else {
                    return goto__2.do__5().int__2.getDisplayType();
                }
            case 2:
                if (goto__2.do__5().int__2 == null) {
                    return null;
                } else {
                    return goto__2.do__5().int__2.getDisplayType();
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
    public final sk.renbelix.chdu.parameter.if_ getConfiguration$5d57a62(UUID ppekkUID) throws EKasaException {
        // Configuration is handed out only to callers that present this instance's UUID; any other
        // UUID gets code 6.
        if (for__3.equals(ppekkUID)) {
            return goto__2;
        }

        throw new EKasaException(6L);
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
    public final sk.renbelix.chdu.parameter.if_ getChduConfiguration$5d57a62(UUID ppekkUID) throws EKasaException {
        if (for__3.equals(ppekkUID)) {
            return long__2;
        }

        throw new EKasaException(6L);
    }

    /**
     * Add PPEKK listener.
     *
     * @param listener Listener
     */
    public final void addListener(PPEKKListener listener) {
        // Listeners are added only once, using equals. CHDU listeners below have no such check, so
        // the same one added twice gets every event twice.
        if (!new__2.contains(listener)) {
            new__2.add(listener);
        }
    }

    /**
     * Add PPEKK listener for CHDU events.
     *
     * @param listener Listener
     */
    public final void addChduListener(PPEKKChduListener listener) {
        try__2.add(listener);
    }

    /**
     * Remove listener identified (instance comparison) by listener instance.
     *
     * @param listener Listener
     *
     * @return true if success
     */
    public final boolean removeListener(PPEKKListener listener) {
        return new__2.remove(listener);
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
        return try__2.remove(listener);
    }

    /**
     * Remove all listener.
     */
    public final void removeAllListener() {
        new__2.clear();
    }

    /**
     * Remove all CHDU listener.
     */
    public final void removeAllChduListener() {
        try__2.clear();
    }

    /**
     * Start processing resources.
     *
     * @param autoConnect autoConnect
     *
     * @throws EKasaException on start error
     */
    private void do__4(boolean autoConnect) throws EKasaException {
        const_.do__4();

        // Without autoConnect, the worker starts but no CHDU connection is made until the first
        // command needs one.
        if (autoConnect) {
            do__6(null, null);
        }
    }

    /**
     * Stop processing.
     */
    private void do__5() {
        try {
            const_.if__3();
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Reconnect to communicate device.
     *
     * @throws EKasaException on connection error
     */
    private void if__3() throws EKasaException {
        do__6(null, null);
    }

    /**
     * Connect CHDU and check its configuration.
     *
     * @param connectionString connection string
     * @param secondaryConnectionString secondary connection string
     *
     * @throws EKasaException on connection error
     */
    private void do__6(String connectionString, String secondaryConnectionString) throws EKasaException {
        // create configuration for target CHDU
        goto__2 = sk.renbelix.chdu.parameter.if_.do__4(byte__2.for__3, byte__2.int__2, byte__2.new__2);

        try {

            // open channel
            if (!case__2.int__2()) {
                case__2.do__5(connectionString, secondaryConnectionString);
            }

            try {
                if ((this__2 == null) || this__2.isEmpty()) {
                    case__2.double_();
                }
            } catch (Exception ex) {
                // do nothing
            }

            // create new printer instance
            String printerName;
            // A printer is created only when the configuration names one. Otherwise the previous
            // printer, if any, stays in place.
            if ((printerName = goto__2.do__5().new__2) != null) {
                char__2 = AbstractPrinter.getInstance(printerName);
            }

            break_ = false;

            // The CHDU configuration is reset before the reads below, so a failure partway through
            // leaves no stale values from an earlier connect.
            long__2 = sk.renbelix.chdu.parameter.if_.do__4(null, null, null);

            PPEKK_STATE checkState = PPEKK_STATE.READY;

            // get configuration
            int_ chduConfig = null;
            for_ chduAuth = null;
            new_ chduIdent = null;

            // get authentication first to check stored configuration
            try {
                chduAuth = case__2.const_();

                if (goto__2.for__3().new__2()) {
                    checkState = PPEKK_STATE.NOT_INITIALIZED_AUTHENTICATION;
                } else {
                    // compare configuration with CHDU
                    if (!goto__2.for__3().equals(chduAuth)) {
                        checkState = PPEKK_STATE.CHDU_PPEKK_MISMATCH;
                    }
                }
            } catch (EKasaException e) {
                checkState = PPEKK_STATE.NOT_INITIALIZED_AUTHENTICATION;
            }
            // get identity to check stored configuration
            try {
                // The identity check can overwrite the state from the authentication check, so a
                // later step decides the final state. When stored identity is unset, an empty CHDU
                // identity means not initialized, while any other identity counts as a mismatch.
                chduIdent = case__2.class_();

                if(goto__2.if__3().int__2() == true){
                    if (chduIdent.int__2()) {
                        checkState = PPEKK_STATE.NOT_INITIALIZED_IDENTITY;
                    } else {
                        checkState = PPEKK_STATE.CHDU_PPEKK_MISMATCH;
                    }
                } else {
                    // compare configuration with CHDU
                    if (!goto__2.if__3().equals(chduIdent)) {
                        checkState = PPEKK_STATE.CHDU_PPEKK_MISMATCH;
                    }
                }

            } catch (EKasaException e) {
                checkState = PPEKK_STATE.NOT_INITIALIZED_IDENTITY;
            }
            try {// get remaining configuration from CHDU
                chduConfig = case__2.catch_();
                
                // The stored value of this field is copied into the CHDU configuration before
                // comparing, so this field never causes a mismatch.
                if (chduConfig != null && goto__2 != null && goto__2.do__5() != null && goto__2.do__5().if__3 != null) {
                    chduConfig.if__3 = goto__2.do__5().if__3;
                }

                // compare configuration with CHDU
                if (!goto__2.do__5().equals(chduConfig)) {
                    checkState = PPEKK_STATE.CHDU_PPEKK_MISMATCH;
                }
            } catch (EKasaException e) {
                // If reading the configuration fails and the channel is still open, the CHDU is
                // taken as empty; if the channel is closed, it is taken as not ready.
                if (case__2.int__2()) {
                    checkState = PPEKK_STATE.EMPTY_CHDU;
                } else {
                    checkState = PPEKK_STATE.CHDU_NOT_READY;
                }
            }

            long__2 = sk.renbelix.chdu.parameter.if_.do__4(chduConfig, chduAuth, chduIdent);

            // The state is published only after all three reads have run, so callers never see a
            // partly computed state.
            catch_ = checkState;

            do__10(chduConfig, chduIdent);
        } catch (EKasaException ex) {
            // Error 7 from any step above is turned into CHDU_NOT_READY and not thrown; every
            // other error goes to the caller.
            if (ex.getErrorCode() == 7L) {
                catch_ = PPEKK_STATE.CHDU_NOT_READY;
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
        logger.debug("Create paragon");

        if (case__2 != null) {
            logger.info("Opening channel");
            case__2.do__6();
        }

        // check CHDU initialization state
        if (catch_ == PPEKK_STATE.CHDU_NOT_READY) {
            do__6(null, null);
        }
        if (catch_ == PPEKK_STATE.CHDU_NOT_READY) {
            throw new EKasaException(7L);
        }

        // Only fiscal document commands trigger this step, keyed to this instance's UUID.
        if ((cmd instanceof CashIn) || (cmd instanceof CashOut) || (cmd instanceof InternalDocument) || (cmd instanceof InvalidReceipt) || (cmd instanceof Receipt) || (cmd instanceof PaymentOfClaim)) {
            if_.do__4(for__3, this);
        }

        // Registering a command replaces the current one, and the current paragon is destroyed
        // first.
        if (short_ != null) {
            destroyParagon();
        }

        short_ = cmd;
        short_.setPPEKKUID(for__3);
    }

    /**
     * Check continuous print command is actual registered command.
     *
     * @param cmd Command
     *
     * @return true if command is actual else false
     */
    public final boolean isActualContinuousPrintCommand(AbstractContinuousPrintCommand cmd) {
        // Compares by reference, so only the exact registered object counts as the current
        // command.
        if (short_ == cmd) {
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
        try {

            if (case__2 != null) {
                logger.info("Opening channel");
                case__2.do__6();
            }

            // check CHDU initialization state
            if (catch_ == PPEKK_STATE.CHDU_NOT_READY) {
                do__6(null, null);
            }
            if (catch_ == PPEKK_STATE.CHDU_NOT_READY) {
                throw new EKasaException(7L);
            }

            // check initialization state
            if (catch_ == PPEKK_STATE.CHDU_PPEKK_MISMATCH) {
                logger.warn("Command processing finished [ERROR:" + catch_.name() + "");
                throw new EKasaException(31L);
            }

            if (this__2 == null) {
                logger.warn("Command processing finished [ERROR:" + catch_.name() + "");
                throw new EKasaException(39L);
            }

            if (catch_ == PPEKK_STATE.NOT_INITIALIZED_IDENTITY) {
                logger.warn("Command processing finished [ERROR:" + catch_.name() + "");
                throw new EKasaException(28L);
            }

            if (catch_ == PPEKK_STATE.NOT_INITIALIZED_AUTHENTICATION) {
                logger.warn("Command processing finished [ERROR:" + catch_.name() + "");
                throw new EKasaException(22L);
            }

            if (catch_ == PPEKK_STATE.EMPTY_CHDU) {
                logger.warn("Command processing finished [ERROR:" + catch_.name() + "");
                throw new EKasaException(8L);
            }

            if (catch_ == PPEKK_STATE.CHDU_NOT_READY) {
                logger.warn("Command processing finished [ERROR:" + catch_.name() + "");
                throw new EKasaException(7L);
            }

            // check license
            if (void__2 == false) {
                logger.warn("Command processing finished [ERROR:" + catch_.name() + "");
                throw new EKasaException(40L);
            }

            if (char__2 == null) {

                throw new EKasaException(15L);
            }

            // The printer check is skipped only while the flag is set. Each reconnect clears the
            // flag, so the first print after a reconnect always checks the printer again.
            if (!break_) {
                do__19(char__2, case__2);
            }

            // With the flag set, any command that is a server message is refused with code 37
            // whenever the general configuration returns a non-null value.
            if (cmd instanceof EKasaServerMessageInterface && byte__2.byte__2() != null) {
                throw new EKasaException(37L);
            }

            // wait for online printer
            PrinterEsc espReply;
            if ((espReply = char__2.getPrinterConnectionStatus()) != null) {
                byte[] packet = case__2.do__9(espReply.getEsc(), espReply.getResposneCount());

                if (packet.length == 0) {
                    // throw device not responding
                    logger.debug("Printer not responding");
                    // Thrown when the printer status query returned an empty packet, taken here as
                    // the printer not answering; this uses the same code 23 as the CHDU readiness
                    // timeout below.
                    throw new EKasaException(23L);
                }
            }

            // Polls CHDU readiness up to 30 times with 100 ms sleeps, so the wait is about three
            // seconds before code 23 is thrown. An interrupt is logged and the loop goes on
            // counting, so interrupting the thread does not cut the wait short.
            int counter = 30;
            while (!case__2.byte__2()) {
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
            sk.renbelix.ekasask.chdu.try_ d = new sk.renbelix.ekasask.chdu.try_(transactionId, lastPacket, data);
            case__2.do__10(d);
        } finally {
            // Runs on every exit path, including each early throw above, so every call that
            // reaches this method gets the matching closing call on the CHDU, even when validation
            // fails.
            if (case__2 != null) {
                case__2.if__3();
            }
        }
    }
}
