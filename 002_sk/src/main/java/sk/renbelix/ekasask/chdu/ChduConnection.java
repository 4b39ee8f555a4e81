/*
 * Manages one CHDU link held in chdu. connect opens it from the connection strings in ppekk's
 * configuration for uuid, and retries other speeds for rs232 strings. initialize then clears any
 * pending process, loads the sync-and-info block into lastTransaction and the type, version,
 * release and serialNumber fields, and starts AutoConnector. The other methods send or read
 * transactions, configuration, identification, key data, indices, display data, escape bytes,
 * upgrades and storage metrics over that link; many first check chdu.if__3() and, on a failed
 * check or a root.byte_.if_ failure, usually set state to Disconnected before throwing an
 * EKasaException with a numeric code. AutoConnector reconnects on its own scheduled thread while
 * state is Disconnected, and connect waits for a running attempt before starting its own.
 */
package sk.renbelix.ekasask.chdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;

public final class ChduConnection {

    private static final Logger LOG = LoggerManager.getLogger(ChduConnection.class.getName());
    /**
     * Selects this connection's entry in ppekk's configuration; connect and AutoConnectTask read
     * the connection strings through it on every attempt rather than keeping a copy, so
     * configuration changes apply to the next attempt.
     */
    private UUID uuid;
    private PPEKK ppekk;
    /**
     * May be null; every place that calls it first checks for null, so a connection without a
     * listener still works.
     */
    private if_ listener;
    /**
     * These four are filled from the sync-and-info block by initialize or applySyncAndInfo and
     * stay null until then; a null serialNumber makes getTransactionInfo and getTransactionStatus
     * return null without reading anything.
     */
    public String type = null;
    public String version = null;
    public String release = null;
    public String serialNumber = null;
    /**
     * Set to true by readConfiguration, readIdentification and readAuth when the record is
     * reported missing (code 21 with RequestedTransactionDoesNotExists), and reset to false at the
     * start of each of those reads.
     */
    private boolean notFound;
    /**
     * Created after construction, Connected only through applyConnection, and Disconnected after
     * disconnect, a failed link check, a link exception or the ConnectionEvents disconnect
     * callback. AutoConnectTask only acts while it is Disconnected, so the value drives
     * reconnection.
     */
    public ConnectionState state;
    /**
     * The same object is passed to CounterListener and RttListener, which update it from link
     * callbacks, and getCounters hands out this same object.
     */
    public try_ counters;
    private CounterListener counterListener;
    private RttListener rttListener;
    private AutoConnector autoConnector;
    /**
     * Starts at (0, 0) in the constructor; initialize replaces its value with the greater of the
     * two ids in the sync-and-info block, and nextTransactionId advances it. Changes are reported
     * through SequenceListener.
     */
    private root.case_.try_.do_ lastTransaction;
    /**
     * Null until connect or AutoConnectTask installs a link through applyConnection, and null
     * again after disconnect; methods that begin with chdu.if__3() need it to be non-null.
     */
    public root.int_.if_ chdu;
    /**
     * Stamped with the current time each time AutoConnector.start schedules the task.
     */
    private AtomicLong lastAutoConnect;

    static {
        // Runs once when the class is loaded; Security.addProvider leaves the provider list
        // unchanged if a provider of that name is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * The root.int_.for_ settings and hooks are set here, before any link exists, so they are
     * already in place when connect or AutoConnectTask later calls root.int_.for_.if__4. The
     * ConnectionEvents, CounterListener and RttListener objects are inner instances, so their
     * callbacks reach this connection's state, listener and counters.
     */
    private ChduConnection(PPEKK ppekk, UUID uuid, if_ chduListener) throws root.byte_.if_ {
        this.ppekk = ppekk;
        this.uuid = uuid;
        listener = chduListener;
        lastTransaction = new root.case_.try_.do_(0, 0, new SequenceListener());
        root.int_.for_.do__6(Configuration.isChduKeepaliveEnabled());
        root.int_.for_.do__5("eKasaSK1 2", "CHDUA1 2");
        root.int_.for_.if__3(sk.renbelix.ekasask.Configuration.getChduPacketSize());
        root.int_.for_.do__4(Configuration.getChduCommunicationTimeout());
        root.int_.for_.do__10(new root.native_.do_());
        root.int_.for_.do__9(new ConnectionEvents());
        // One counters object is shared by both listeners, so round-trip values and event counts
        // end up in the same place.
        counters = new try_();
        counterListener = new CounterListener(counters);
        root.int_.for_.do__7(counterListener);
        rttListener = new RttListener(counters);
        root.int_.for_.do__8(rttListener);
        state = ConnectionState.Created;
        lastAutoConnect = new AtomicLong();
        // Bound to this instance, so its task reads this connection's state, ppekk and uuid.
        autoConnector = this.new AutoConnector();
    }

    /**
     * Any failure while constructing, including root.byte_.if_ from the constructor or a runtime
     * exception, comes back as EKasaException code 3 with the cause attached.
     */
    public static ChduConnection create(PPEKK ppekk, UUID uuid, if_ chduListener) throws EKasaException {
        try {
            return new ChduConnection(ppekk, uuid, chduListener);
        } catch (Exception e) {
            throw new EKasaException(3L, e);
        }
    }

    public final void connect() throws EKasaException {
        try {
            // Waits in 10 ms steps, with no time limit, while an AutoConnectTask attempt runs, so
            // connect does not open a second link at the same time as the scheduler.
            while (autoConnector.running.get()) {
                sleep(10);
            }
            // Nothing is done, not even initialize, when state is already Connected or when an
            // existing chdu still reports if__3() as true; Created and Disconnected are handled
            // alike.
            if (state != ConnectionState.Connected && (chdu == null || !chdu.if__3())) {
                if (state != ConnectionState.Connected) {
                    boolean success = false;
                    // The scheduler is stopped so it cannot race with this attempt; initialize
                    // starts it again once the link is set up.
                    autoConnector.stop();
                    // Only the first entry of the secondary array is used; a null or empty array
                    // leaves the secondary string as "".
                    String connectionString = ppekk.getConfiguration$5d57a62(uuid).do__5().if__3;
                    String secondaryConnectionString = "";
                    if ((ppekk.getConfiguration$5d57a62(uuid).do__5().for__3 != null &&
                            ppekk.getConfiguration$5d57a62(uuid).do__5().for__3.length > 0)) {
                        secondaryConnectionString = ppekk.getConfiguration$5d57a62(uuid).do__5().for__3[0];
                    }
                    // A null or empty primary string fails at once with code 7; the outer catch
                    // then marks Disconnected and wraps that exception in another code 7
                    // exception.
                    if (connectionString != null && !connectionString.isEmpty()) {
                        counterListener.counters.do__4();
                        root.byte_.if_ chduEx = null;
                        try {
                            root.int_.if_ chdu = root.int_.for_.if__4(
                                    connectionString,
                                    secondaryConnectionString);
                            // success is set once if__4 and applyConnection throw nothing, whether
                            // or not applyConnection installed this link.
                            applyConnection(chdu);
                            success = true;
                        } catch (root.byte_.if_ e) {
                            chduEx = e;
                        }
                        // Serial line: retry with the other configured port speeds
                        if (!success && connectionString.toLowerCase().contains("rs232")) {
                            // Field index 2 after splitting on ':' is taken as the speed, so such
                            // a string needs at least three fields. If comPortSpeeds held 9600 and
                            // 19200, "rs232:COM1:9600" would be tried again only as
                            // "rs232:COM1:19200".
                            String[] split = connectionString.split(":");
                            String originalSpeed = split[2];
                            StringBuilder connectionTemplate = new StringBuilder();
                            for (int speed : Configuration.comPortSpeeds) {
                                split[2] = Integer.toString(speed);
                                // A speed whose text matches the original one, ignoring case, is
                                // skipped because the first attempt already used it.
                                if (!originalSpeed.equalsIgnoreCase(split[2])) {
                                    connectionTemplate = new StringBuilder();

                                    // split[2] was overwritten above, so joining the fields with
                                    // ':' and then dropping the final colon gives the original
                                    // string with the current speed in it.
                                    for (String chunk : split) {
                                        connectionTemplate.append(chunk).append(":");
                                    }
                                    connectionTemplate = new StringBuilder(connectionTemplate.substring(0, connectionTemplate.length() - 1));

                                    try {
                                        root.int_.if_ chdu = root.int_.for_.if__4(
                                                connectionTemplate.toString(),
                                                secondaryConnectionString);
                                        // The first speed whose if__4 succeeds ends the loop, and
                                        // success then depends on whether applyConnection
                                        // installed the link; each failure overwrites chduEx, so
                                        // it holds the last error.
                                        success = applyConnection(chdu);
                                        break;
                                    } catch (root.byte_.if_ e) {
                                        chduEx = e;
                                    }

                                }
                            }
                        }
                        if (!success) {
                            // The last link failure is rethrown here, and the outer catch turns it
                            // into code 7 with state Disconnected.
                            throw chduEx;
                        }
                    } else {
                        state = ConnectionState.Disconnected;
                        throw new EKasaException(7L);
                    }
                }
                // initialize runs on the new link; an EKasaException from it also ends in state
                // Disconnected and code 7.
                initialize();
            }
        } catch (EKasaException e) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(7L, e);
        } catch (root.byte_.if_ e) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(7L, e);
        }
    }

    public final void disconnect() {
        // State goes to Disconnected before the scheduler stops; executor shutdown lets a run in
        // progress finish, but no further scheduled attempts start.
        state = ConnectionState.Disconnected;
        if (autoConnector != null) {
            autoConnector.stop();
        }
        if (chdu != null) {
            // The old link gets for__3() and chdu is cleared, so the next connect opens a new link
            // instead of seeing the old one through chdu.if__3().
            chdu.for__3();
            chdu = null;
        }
    }

    /**
     * Reads only the state field and never asks the link, so it can stay true until a failed
     * operation or a ConnectionEvents disconnect callback changes state.
     */
    public final boolean isConnected() {
        return state == ConnectionState.Connected;
    }

    /**
     * Advances the shared lastTransaction and returns the new id as text. Being synchronized, it
     * cannot interleave with currentTransactionId, sendTransaction or setIndices on the same
     * instance.
     */
    public final synchronized String nextTransactionId() throws EKasaException {
        if (!chdu.if__3()) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        } else {
            lastTransaction.do__6();
            return lastTransaction.for__3();
        }
    }

    /**
     * Returns the same id as the last nextTransactionId call, or the value initialize loaded,
     * without advancing it.
     */
    public final synchronized String currentTransactionId() throws EKasaException {
        if (!chdu.if__3()) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        } else {
            return lastTransaction.for__3();
        }
    }

    /**
     * Sends a State request stamped with the current time and returns the result's do__4(). Any
     * exception, from the link or anything else, marks the connection Disconnected and becomes
     * code 43.
     */
    public final boolean isReady() throws EKasaException {
        if (!chdu.if__3()) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }
        try {
            if (!(chdu.do__5(root.case_.int_.do_.State, new Date())).do__4()) {
                return false;
            } else {
                return true;
            }
        } catch (root.byte_.if_ e) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        } catch (Exception e) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }
    }

    /**
     * CancelProcess is sent only when isReady reports false; when the link is already ready this
     * returns false without sending anything.
     */
    public final boolean cancelProcess() throws EKasaException {
        if (!chdu.if__3()) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        if (!this.isReady()) {
            try {
                // Any exception while cancelling marks the connection Disconnected and returns
                // false instead of throwing, but exceptions from the isReady call above still come
                // out as code 43.
                if (!(chdu.do__5(root.case_.int_.do_.CancelProcess, new Date())).do__4()) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                state = ConnectionState.Disconnected;
                return false;
            }
        } else {
            return false;
        }
    }

    public final void displayData(DISPLAY_NUMBER displayNumber, List<DisplayData> data) throws EKasaException {
        if (!chdu.if__3()) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Entries are concatenated in list order into one payload, so an empty list sends an empty
        // payload.
        for (DisplayData aData : data) {
            byte[] byteArrau = aData.toByteArray();
            baos.write(byteArrau, 0, byteArrau.length);
        }

        root.case_.for_.for__2 type;
        // INTERNAL goes to Display1 and EXTERNAL to Display2; any other value throws code 24
        // before anything is sent.
        switch (displayNumber) {
            case INTERNAL:
                type = root.case_.for_.for__2.Display1;
                break;
            case EXTERNAL:
                type = root.case_.for_.for__2.Display2;
                break;
            default:
                throw new EKasaException(24L);
        }

        try {
            chdu.do__7(
                    type,
                    new Date(),
                    new ByteArrayInputStream(baos.toByteArray()));
        } catch (root.byte_.if_ e) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }
    }

    /**
     * The escape bytes are sent with the text "U", the current lastTransaction and byteAnswer
     * passed through unchanged, and whatever the link writes to output is returned, which may be
     * an empty array.
     */
    public final byte[] sendEscape(byte[] esc, int byteAnswer) throws EKasaException {
        if (!chdu.if__3()) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            chdu.do__13(
                    new root.case_.if_.do_("U"),
                    lastTransaction,
                    byteAnswer,
                    new ByteArrayInputStream(esc),
                    output);

            return output.toByteArray();
        } catch (root.byte_.if_ e) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }
    }

    /**
     * The lock is held for the whole send and the polling that follows, so nextTransactionId,
     * currentTransactionId and setIndices on this instance wait until the link reports ready.
     */
    public final synchronized void sendTransaction(new_ transaction) throws EKasaException {
        if (!chdu.if__3()) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }
        // The four handled types differ only in the type name string passed to do__6; each sends
        // transaction.if__3 as the payload.
        switch (transaction.do__4) {
            case SFS_REQUEST:
                try {
                    chdu.do__6(
                            new root.case_.try_.for_("SFS_REQUEST"),
                            new Date(),
                            lastTransaction,
                            new ByteArrayInputStream(transaction.if__3));
                    // Polls every 100 ms with no time limit, unlike writeConfiguration's 30 s
                    // limit; an EKasaException from isReady is not caught here and reaches the
                    // caller as code 43.
                    while (!isReady()) {
                        sleep(100);
                    }
                    return;
                } catch (root.byte_.if_ e) {
                    state = ConnectionState.Disconnected;
                    throw new EKasaException(43L);
                }
            case SFS_RESPONSE:
                try {
                    chdu.do__6(
                            new root.case_.try_.for_("SFS_RESPONSE"),
                            new Date(),
                            lastTransaction,
                            new ByteArrayInputStream(transaction.if__3));
                    while (!isReady()) {
                        sleep(100);
                    }
                    return;
                } catch (root.byte_.if_ e) {
                    state = ConnectionState.Disconnected;
                    throw new EKasaException(43L);
                }
            case SFS_STATUS:
                try {
                    chdu.do__6(
                            new root.case_.try_.for_("SFS_STATUS"),
                            new Date(),
                            lastTransaction,
                            new ByteArrayInputStream(transaction.if__3));
                    while (!isReady()) {
                        sleep(100);
                    }
                    return;
                } catch (root.byte_.if_ e) {
                    state = ConnectionState.Disconnected;
                    throw new EKasaException(43L);
                }
            case LPT:
                try {
                    chdu.do__6(
                            new root.case_.try_.for_("LPT"),
                            new Date(),
                            lastTransaction,
                            new ByteArrayInputStream(transaction.if__3));
                    while (!isReady()) {
                        sleep(100);
                    }
                    return;
                } catch (root.byte_.if_ e) {
                    state = ConnectionState.Disconnected;
                    throw new EKasaException(43L);
                }
            default:
                // Other transaction types return without sending anything or raising an error.
                return;
        }
    }

    /**
     * Reads one record of the given type and id into memory. A record reported missing (code 21
     * with RequestedTransactionDoesNotExists) gives null, as does a type outside the four handled
     * ones, so callers cannot tell those two cases apart.
     */
    public final new_ readTransaction(new_.do_ type, String transactionId) throws EKasaException {
        if (!chdu.if__3()) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }
        try {
            ByteArrayOutputStream ous = new ByteArrayOutputStream();
            root.else_.do_ readResult;
            switch (type) {
                case SFS_REQUEST:
                    readResult = chdu.do__8(
                            new root.case_.try_.for_("SFS_REQUEST"),
                            new root.case_.try_.do_(transactionId),
                            ous);
                    break;
                case SFS_RESPONSE:
                    readResult = chdu.do__8(
                            new root.case_.try_.for_("SFS_RESPONSE"),
                            new root.case_.try_.do_(transactionId),
                            ous);
                    break;
                case SFS_STATUS:
                    readResult = chdu.do__8(
                            new root.case_.try_.for_("SFS_STATUS"),
                            new root.case_.try_.do_(transactionId),
                            ous);
                    break;
                case LPT:
                    readResult = chdu.do__8(
                            new root.case_.try_.for_("LPT"),
                            new root.case_.try_.do_(transactionId),
                            ous);
                    break;
                default:
                    return null;
            }
            if (readResult.try__2()) {
                return new new_(type, transactionId, ous.toByteArray());
            } else {
                if (readResult.int__2 == 21
                        && readResult.new__2 == root.try_.do_.do__2.RequestedTransactionDoesNotExists) {
                    return null;
                }
                // This code 9 exception is caught by the last handler below and wrapped again as
                // code 9 with this one as its cause, without changing state.
                throw new EKasaException(9L);
            }
        } catch (root.byte_.if_ e) {
            // Only link exceptions change the state; other failures keep the current state.
            state = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        } catch (Exception e) {
            throw new EKasaException(9L, e);
        }
    }

    /**
     * An EKasaException from the read, such as code 41 or 9, is rethrown unchanged. When
     * readTransaction returns null for a missing record, dereferencing it fails and the catch-all
     * turns that into code 24.
     */
    private char_ getSfsRequest(String transactionId) throws EKasaException {
        if (!chdu.if__3()) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }
        try {
            new_ resMessage = this.readTransaction(new_.do_.SFS_REQUEST, transactionId);
            return new char_(resMessage.if__3);
        } catch (EKasaException e) {
            throw e;
        } catch (Exception e) {
            throw new EKasaException(24L, e);
        }
    }

    /**
     * Same flow as getSfsRequest but without its own link check; readTransaction still performs
     * one.
     */
    private root.case_.for_ getSfsResponse(String transactionId) throws EKasaException {
        try {
            new_ resMessage = this.readTransaction(new_.do_.SFS_RESPONSE, transactionId);
            return new root.case_.for_(resMessage.if__3);
        } catch (EKasaException e) {
            throw e;
        } catch (Exception e) {
            throw new EKasaException(24L, e);
        }
    }

    /**
     * The content is encoded as UTF-8 ("UTF8" is an alias Java accepts) and written as Indices
     * with the current time. A link failure gives Disconnected and code 9; any other failure,
     * including encoding, gives code 21 and leaves state alone.
     */
    public final synchronized void setIndices(String content) throws EKasaException {
        if (!chdu.if__3()) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        } else {
            try {
                InputStream is = new ByteArrayInputStream(content.getBytes("UTF8"));
                chdu.do__7(
                        root.case_.for_.for__2.Indices,
                        new Date(),
                        is);
                is.close();
                return;
            } catch (root.byte_.if_ e) {
                state = ConnectionState.Disconnected;
                throw new EKasaException(9L, e);
            } catch (Exception e) {
                throw new EKasaException(21L, e);
            }
        }
    }

    /**
     * A record reported missing returns null. The code 9 exception thrown for any other failed
     * read is caught by the last handler and comes out as code 21, while link exceptions give
     * Disconnected and code 9.
     */
    public final String readIndices() throws EKasaException {
        if (!chdu.if__3()) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            root.else_.do_ readResult = chdu.do__11(
                    root.case_.for_.do_.Indices,
                    new Date(),
                    baos);

            if (readResult.try__2()) {
                return new String(baos.toByteArray(), "UTF8");
            } else {
                if (readResult.int__2 == 21
                        && readResult.new__2 == root.try_.do_.do__2.RequestedTransactionDoesNotExists) {
                    return null;
                }
                throw new EKasaException(9L);
            }
        } catch (root.byte_.if_ e) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        } catch (Exception e) {
            throw new EKasaException(21L, e);
        }
    }

    /**
     * Writes in a fixed order, configuration, then auth, then identification; the first failure
     * stops the rest, and writes already done are not undone.
     */
    private void writeAll(sk.renbelix.ekasask.for_ configuration, sk.renbelix.ekasask.if_ auth,
            sk.renbelix.ekasask.int_ ident) throws EKasaException {
        writeConfiguration(configuration);
        writeAuth(auth);
        writeIdentification(ident);
    }

    public final void upgrade(InputStream upgradeInputStream) throws EKasaException {
        if (!chdu.if__3()) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        } else {
            // The upgrade stream is parsed by for__3() before anything is sent, so an IOException
            // there gives code 45 with no link traffic.
            root.case_.try_ upgrade = new root.case_.try_(upgradeInputStream);
            try {
                upgrade.for__3();
            } catch (IOException e) {
                throw new EKasaException(45L);
            }
            InputStream signInputStream = upgrade.do__4();
            InputStream firmwareInputStream = upgrade.if__3();

            try {
                // The two streams from the parsed package are sent together as one Upgrade
                // request. A result whose do__4() is false gives code 45, and a link failure gives
                // Disconnected and code 43; this does not wait for the link to become ready.
                if (!(chdu.do__7(root.case_.for_.for__2.Upgrade, new Date(), signInputStream, firmwareInputStream)).do__4()) {
                    throw new EKasaException(45L);
                }
            } catch (root.byte_.if_ e) {
                state = ConnectionState.Disconnected;
                throw new EKasaException(43L);
            }
        }
    }

    public final void writeConfiguration(sk.renbelix.ekasask.for_ configuration) throws EKasaException {
        if (!chdu.if__3()) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        try {
            // The configuration is serialized to text by throw_().do__9() and sent as UTF-8 bytes
            // stamped with the current time.
            String content = configuration.throw_().do__9();
            InputStream is = new ByteArrayInputStream(content.getBytes("UTF8"));
            chdu.do__7(root.case_.for_.for__2.Configuration, new Date(), is);
            is.close();

            // Wait up to 30 s for the CHDU to finish, then cancel the process
            long tsStart = System.currentTimeMillis();
            while (!isReady()) {
                sleep(100);
                // After 30000 ms of polling every 100 ms, the pending process is cancelled and
                // error 44 is raised to the caller as it is.
                if (tsStart + 30000L < System.currentTimeMillis()) {
                    // If this CancelProcess request itself throws a link exception, the caller
                    // gets Disconnected and code 9 instead of code 44.
                    chdu.do__5(root.case_.int_.do_.CancelProcess, new Date());
                    throw new EKasaException(44L);
                }
            }

        } catch (root.byte_.if_ e) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        } catch (EKasaException e) {
            throw e;
        } catch (Exception e) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(21L, e);
        }
    }

    /**
     * No link check is made first; with chdu null the resulting exception falls into the last
     * handler as code 9.
     */
    public final sk.renbelix.ekasask.for_ readConfiguration() throws EKasaException {
        sk.renbelix.ekasask.for_ config;
        try {
            notFound = false;
            ByteArrayOutputStream ous = new ByteArrayOutputStream();

            root.else_.do_ readResult = chdu.do__10(
                    root.case_.for_.do_.Configuration,
                    ous);

            sk.renbelix.ekasask.utils.byte_ cfgIniFile = new sk.renbelix.ekasask.utils.byte_();

            if (readResult.try__2()) {
                // The returned bytes are decoded as UTF-8 and loaded into cfgIniFile before the
                // configuration object is built from it.
                cfgIniFile.if__3((new String(ous.toByteArray(), "UTF8")));
                config = sk.renbelix.ekasask.for_.do__7(cfgIniFile);
            } else {
                if (readResult.int__2 == 21
                        && readResult.new__2 == root.try_.do_.do__2.RequestedTransactionDoesNotExists) {
                    notFound = true;
                    // A missing record does not return null: the configuration is built from the
                    // fresh, unfilled cfgIniFile and notFound is left true for the caller to
                    // check.
                    return sk.renbelix.ekasask.for_.do__7(cfgIniFile);
                }
                // Because EKasaException is rethrown before the catch-all, this code 9 reaches the
                // caller unchanged.
                throw new EKasaException(9L);
            }
        } catch (root.byte_.if_ e) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        } catch (EKasaException e) {
            throw e;
        } catch (Exception e) {
            throw new EKasaException(9L, e);
        }

        return config;
    }

    public final sk.renbelix.ekasask.int_ readIdentification() throws EKasaException {
        try {
            notFound = false;
            ByteArrayOutputStream ous = new ByteArrayOutputStream();
            root.else_.do_ readResult;
            sk.renbelix.ekasask.int_ ident;
            sk.renbelix.ekasask.utils.int_ identIniFile = new sk.renbelix.ekasask.utils.int_("UTF-8");

            ous.reset();
            readResult = chdu.do__10(
                    root.case_.for_.do_.UserIdentificationData,
                    ous);

            if (readResult.try__2()) {
                identIniFile.do__7(ous.toByteArray());
            } else {
                if (readResult.int__2 == 21
                        && readResult.new__2 == root.try_.do_.do__2.RequestedTransactionDoesNotExists) {
                    notFound = true;
                } else {
                    throw new EKasaException(9L);
                }
            }

            // The result depends on the stored record and on state: found gives a built object;
            // missing while Connected gives code 9; missing while not Connected gives null.
            // Because isConnected only reads state, a link that dropped without a callback still
            // counts as Connected.
            if (!notFound || isConnected()) {
                if (notFound && isConnected()) {
                    throw new EKasaException(9L);
                }
            } else {
                return null;
            }

            ident = sk.renbelix.ekasask.int_.do__5(identIniFile);
            return ident;
        } catch (root.byte_.if_ e) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        } catch (EKasaException e) {
            throw e;
        } catch (Exception e) {
            throw new EKasaException(9L, e);
        }
    }

    /**
     * Follows readIdentification with the SFS_Keys record and the same found/missing/Connected
     * rules, except that a link exception here gives code 21 instead of 9.
     */
    public final sk.renbelix.ekasask.if_ readAuth() throws EKasaException {
        try {
            notFound = false;
            ByteArrayOutputStream ous = new ByteArrayOutputStream();
            root.else_.do_ readResult;
            sk.renbelix.ekasask.if_ auth;
            sk.renbelix.ekasask.utils.int_ authIniFile = new sk.renbelix.ekasask.utils.int_("UTF-8");

            ous.reset();
            readResult = chdu.do__10(
                    root.case_.for_.do_.SFS_Keys,
                    ous);
            if (readResult.try__2()) {
                authIniFile.do__7(ous.toByteArray());
            } else {
                if (readResult.int__2 == 21
                        && readResult.new__2 == root.try_.do_.do__2.RequestedTransactionDoesNotExists) {
                    notFound = true;
                } else {
                    throw new EKasaException(9L);
                }
            }
            if (!notFound || isConnected()) {
                if (notFound && isConnected()) {
                    throw new EKasaException(9L);
                }
            } else {
                return null;
            }

            auth = sk.renbelix.ekasask.if_.do__5(authIniFile);
            return auth;
        } catch (root.byte_.if_ e) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(21L, e);
        } catch (EKasaException e) {
            throw e;
        } catch (Exception e) {
            throw new EKasaException(9L, e);
        }
    }

    /**
     * The key data is turned into an ini object by for__3() and written as SFS_Keys. A failed link
     * check throws code 41 without changing state; any failure during the write gives code 21, and
     * link exceptions also set Disconnected.
     */
    public final void writeAuth(sk.renbelix.ekasask.if_ configuration) throws EKasaException {
        if (!chdu.if__3()) {
            throw new EKasaException(41L);
        } else {
            try {
                sk.renbelix.ekasask.utils.int_ iniFile = configuration.for__3();
                InputStream is = new ByteArrayInputStream(iniFile.do__6());
                chdu.do__7(
                        root.case_.for_.for__2.SFS_Keys,
                        new Date(),
                        is);
                is.close();
            } catch (root.byte_.if_ e) {
                state = ConnectionState.Disconnected;
                throw new EKasaException(21L, e);
            } catch (Exception e) {
                throw new EKasaException(21L, e);
            }
        }
    }

    /**
     * Same flow as writeAuth, taking the ini object from if__3() and writing
     * UserIdentificationData.
     */
    public final void writeIdentification(sk.renbelix.ekasask.int_ configuration) throws EKasaException {
        if (!chdu.if__3()) {
            throw new EKasaException(41L);
        }
        try {
            sk.renbelix.ekasask.utils.int_ iniFile = configuration.if__3();
            InputStream is = new ByteArrayInputStream(iniFile.do__6());
            chdu.do__7(
                    root.case_.for_.for__2.UserIdentificationData,
                    new Date(),
                    is);
            is.close();
        } catch (root.byte_.if_ e) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(21L, e);
        } catch (Exception e) {
            throw new EKasaException(21L, e);
        }
    }

    /**
     * These getters return what initialize or applySyncAndInfo last loaded, and null before the
     * first successful load.
     */
    public final String getType() {
        return this.type;
    }

    public final String getVersion() {
        return this.version;
    }

    public final String getRelease() {
        return this.release;
    }

    public final String getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * storageType must be DATA_STORAGE, KEY_STORAGE or INTERNAL_STORAGE; each picks one drive
     * entry from a fresh sync-and-info read, and the metrics are built from that entry's do__4 and
     * if__3.
     */
    private byte_ getStorage(byte_.do_ storageType) throws EKasaException {
        if (!chdu.if__3()) {
            state = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        } else {
            try {
                root.case_.new_ syncAndInfo = this.readSyncAndInfo();
                root.case_.new_.do_ drive = null;
                switch (storageType) {
                    case DATA_STORAGE:
                        drive = syncAndInfo.goto__2;
                        break;
                    case KEY_STORAGE:
                        drive = syncAndInfo.long__2;
                        break;
                    case INTERNAL_STORAGE:
                        drive = syncAndInfo.this_;
                        break;
                    default:
                        break;
                }

                byte_ storageMetrics = new byte_(storageType, drive.do__4, drive.if__3);
                return storageMetrics;
            } catch (root.byte_.if_ e1) {
                state = ConnectionState.Disconnected;
                throw new EKasaException(9L);
            } catch (EKasaException e) {
                throw e;
            }
        }
    }

    /**
     * One sync-and-info read supplies all three storage metrics plus case__2, else__2 and char__2.
     * A failed link check throws code 41 without changing state, and a link exception gives
     * Disconnected and code 9.
     */
    public final root.case_.int_ getStorageInfo() throws EKasaException {
        if (!chdu.if__3()) {
            throw new EKasaException(41L);
        } else {
            root.case_.int_ ret;
            try {
                root.case_.new_ syncAndInfo = this.readSyncAndInfo();
                byte_ dataStorage = new byte_(byte_.do_.DATA_STORAGE, syncAndInfo.goto__2.do__4, syncAndInfo.goto__2.if__3);
                byte_ keyStorage = new byte_(byte_.do_.KEY_STORAGE, syncAndInfo.long__2.do__4, syncAndInfo.long__2.if__3);
                byte_ internalStorage = new byte_(byte_.do_.INTERNAL_STORAGE, syncAndInfo.this_.do__4, syncAndInfo.this_.if__3);
                ret = new root.case_.int_(syncAndInfo.case__2, syncAndInfo.else__2, syncAndInfo.char__2, dataStorage, keyStorage, internalStorage);
            } catch (root.byte_.if_ e1) {
                state = ConnectionState.Disconnected;
                throw new EKasaException(9L);
            } catch (EKasaException e) {
                throw e;
            }
            return ret;
        }
    }

    /**
     * Link exceptions are passed on to the caller, which decides about state; an unsuccessful read
     * or a parse failure (root.void_.if_) becomes code 9.
     */
    private root.case_.new_ readSyncAndInfo() throws root.byte_.if_, EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        root.else_.do_ readResult = chdu.do__11(
                root.case_.for_.do_.SyncAndInfoData,
                new Date(),
                baos);
        if (readResult.try__2()) {
            try {
                return root.case_.new_.do__4(baos.toByteArray());
            } catch (root.void_.if_ e) {
                throw new EKasaException(9L);
            }
        }
        throw new EKasaException(9L);
    }

    /**
     * The listeners keep updating this object after it is returned.
     */
    public final try_ getCounters() {
        return counters;
    }

    /**
     * Only the length is checked: a 7-character or 9-character string is invalid and any
     * 8-character string is valid, whatever its characters; a null argument throws
     * NullPointerException.
     */
    public static boolean isInvalidSerial(String sn) {
        int snPattern = 8;
        return sn.length() != snPattern;
    }

    public final root.final_.int_ getTransactionInfo(String transactionId) throws EKasaException {
        try {
            // Without a serial number loaded from the sync-and-info block, nothing is read and
            // null is returned.
            if (serialNumber == null) {
                LOG.info("CHDU.getTransactionInfo - NO CHDU SN");
                return null;
            }
            // A stored SFS_STATUS record is used first. Without one, both the request and the
            // response must exist, and either one missing gives null.
            new_ status = this.readTransaction(new_.do_.SFS_STATUS, transactionId);
            if (status == null) {
                new_ request = this.readTransaction(new_.do_.SFS_REQUEST, transactionId);
                if (request == null) {
                    return null;
                }
                new_ response = this.readTransaction(new_.do_.SFS_RESPONSE, transactionId);
                char_ sfsRequest = new char_(request.if__3);
                root.case_.for_ sfsResponse;
                if (response == null) {
                    return null;
                }
                sfsResponse = new root.case_.for_(response.if__3);
                // The request's case__2 is used when present and the transactionId otherwise; the
                // ninth argument is always null here.
                root.final_.new_ tStatus = new root.final_.new_(
                        serialNumber,
                        sfsRequest.do__4,
                        sfsRequest.int__2,
                        sfsRequest.else__2,
                        transactionId,
                        sfsResponse.if__3(),
                        sfsRequest.case__2 == null ? transactionId : sfsRequest.case__2,
                        sfsRequest.byte__2,
                        null,
                        sfsResponse.int__2(),
                        sfsRequest.new__2,
                        sfsRequest.try__2,
                        sfsRequest.if__3,
                        sfsRequest.for__3,
                        sfsRequest.char__2);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
                // The last text value is the request's if__3 formatted with pattern yyyyMM
                // (four-digit year, two-digit month), then "/", then for__3.
                return new root.final_.int_(false, transactionId, sfsResponse.if__3(), sfsRequest.byte__2, sfsRequest.do__4.for__3, sdf.format(sfsRequest.if__3) + "/" + sfsRequest.for__3, tStatus);
            } else {
                // When a status record exists, the result comes only from that record with the
                // first flag true, and the request and response records are not read.
                case_ dataInfo = new case_(status.if__3);
                return new root.final_.int_(true, transactionId, dataInfo.do__4,
                        dataInfo.if__3, dataInfo.for__3, dataInfo.int__2, null);
            }
        } catch (EKasaException e) {
            throw e;
        } catch (Exception e) {
            throw new EKasaException(9L, e);
        }
    }

    /**
     * Builds the same status object as the request/response branch of getTransactionInfo, without
     * looking for an SFS_STATUS record first.
     */
    public final root.final_.new_ getTransactionStatus(String transactionId) throws EKasaException {
        try {
            if (serialNumber == null) {
                LOG.info("CHDU.getTransactionStatus - NO CHDU SN");
                return null;
            }
            new_ request = this.readTransaction(new_.do_.SFS_REQUEST, transactionId);
            if (request == null) {
                return null;
            }
            new_ response = this.readTransaction(new_.do_.SFS_RESPONSE, transactionId);
            char_ sfsRequest = new char_(request.if__3);
            root.case_.for_ sfsResponse;
            if (response == null) {
                return null;
            }
            sfsResponse = new root.case_.for_(response.if__3);
            root.final_.new_ tStatus = new root.final_.new_(
                    serialNumber,
                    sfsRequest.do__4,
                    sfsRequest.int__2,
                    sfsRequest.else__2,
                    transactionId,
                    sfsResponse.if__3(),
                    sfsRequest.case__2 == null ? transactionId : sfsRequest.case__2,
                    sfsRequest.byte__2,
                    null,
                    sfsResponse.int__2(),
                    sfsRequest.new__2,
                    sfsRequest.try__2,
                    sfsRequest.if__3,
                    sfsRequest.for__3,
                    sfsRequest.char__2);
            return tStatus;
        } catch (EKasaException e) {
            throw e;
        } catch (Exception e) {
            throw new EKasaException(9L, e);
        }
    }

    /**
     * Starts from the given transaction and follows each status's try__2 as the id of the next
     * linked transaction until it is null. Every step links the old and new nodes both ways and
     * copies the earlier status's int__2 into the new status's byte__2; the node returned is the
     * last one reached, not the first.
     */
    private root.long_.do_ getTransactionChain(String transactionId) throws EKasaException {
        root.final_.new_ tStatus = this.getTransactionStatus(transactionId);
        if (tStatus == null) {
            return null;
        }
        root.long_.do_ chain = new root.long_.do_(tStatus);
        root.final_.new_ rStatus;

        while (tStatus.try__2 != null) {
            rStatus = this.getTransactionStatus(tStatus.try__2);
            // A linked id with no stored request or response breaks the chain and gives code 9.
            if (rStatus == null) {
                throw new EKasaException(9L);
            }
            root.long_.do_ rChain = new root.long_.do_(rStatus);
            rStatus.byte__2 = tStatus.int__2;
            chain.if__4(rChain);
            rChain.do__5(chain);
            chain = rChain;
            tStatus = rStatus;
        }

        return chain;
    }

    /**
     * Synchronized so connect and AutoConnectTask cannot both install a link. A new link is stored
     * only when state is not Connected, and only after newChdu.do__4() succeeds, so an exception
     * there leaves chdu and state unchanged.
     */
    private synchronized boolean applyConnection(root.int_.if_ newChdu) throws root.byte_.if_ {
        boolean applied;
        if (state != ConnectionState.Connected) {
            newChdu.do__4();
            chdu = newChdu;
            state = ConnectionState.Connected;
            applied = true;
        } else {
            applied = false;
        }

        return applied;
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt flag when it throws, and this catch only prints
            // the trace, so the polling loops that call it keep going after an interrupt.
            e.printStackTrace();
        }

    }

    /**
     * Loads the sync-and-info block exactly as initialize does, but without checking the loaded
     * values, starting the scheduler or notifying the listener.
     */
    private void applySyncAndInfo() throws root.byte_.if_, EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        root.else_.do_ readResult = chdu.do__11(
                root.case_.for_.do_.SyncAndInfoData,
                new Date(),
                baos);
        if (readResult.try__2()) {
            root.case_.new_ syncAndInfo;
            try {
                syncAndInfo = root.case_.new_.do__4(baos.toByteArray());
            } catch (root.void_.if_ e) {
                throw new EKasaException(9L);
            }
            root.case_.try_.do_ lastTransactionId = new root.case_.try_.do_(syncAndInfo.try__2);
            root.case_.try_.do_ lastPrintTransactionId = new root.case_.try_.do_(syncAndInfo.byte__2);
            // Uses whichever id compares greater under if__4; on a tie if__4 returns 0 and the
            // try__2 id is used.
            if (lastTransactionId.if__4(lastPrintTransactionId) < 0) {
                lastTransaction.do__5(lastPrintTransactionId);
            } else {
                lastTransaction.do__5(lastTransactionId);
            }

            type = syncAndInfo.do__4;
            // The version is both parts joined by a dot, so parts "1" and "4" give "1.4".
            version = syncAndInfo.if__3 + "." + syncAndInfo.for__3;
            release = syncAndInfo.int__2;
            serialNumber = syncAndInfo.new__2;
        } else {
            throw new EKasaException(9L);
        }
    }

    public final void initialize() throws EKasaException {

        LOG.info("Initializing CHDU: " + Thread.currentThread().getId());
        try {
            // When the State request reports not ready, CancelProcess is sent to clear the pending
            // process, and its result is ignored. Failures here give code 9 without changing
            // state; the caller's catch in connect or AutoConnectTask sets Disconnected.
            root.else_.if_ result = chdu.do__5(root.case_.int_.do_.State, new Date());
            if (!result.do__4()) {
                chdu.do__5(root.case_.int_.do_.CancelProcess, new Date());
            }
        } catch (Exception e) {
            LOG.error(e.getMessage() + ": " + Thread.currentThread().getId());
            throw new EKasaException(9L);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        root.else_.do_ readResult;
        try {
            readResult = chdu.do__11(
                    root.case_.for_.do_.SyncAndInfoData,
                    new Date(),
                    baos);
        } catch (root.byte_.if_ e) {
            LOG.error("Error cloading sync and info");
            throw new EKasaException(9L);
        }
        if (readResult.try__2()) {
            root.case_.new_ syncAndInfo;
            try {
                syncAndInfo = root.case_.new_.do__4(baos.toByteArray());
            } catch (root.void_.if_ e) {
                LOG.error("Error creating syncAndInfo class instance");
                throw new EKasaException(9L);
            }
            root.case_.try_.do_ lastTransactionId = new root.case_.try_.do_(syncAndInfo.try__2);
            root.case_.try_.do_ lastPrintTransactionId = new root.case_.try_.do_(syncAndInfo.byte__2);
            // Uses whichever id compares greater under if__4; on a tie the try__2 id is used, and
            // sequence changes go through SequenceListener.
            if (lastTransactionId.if__4(lastPrintTransactionId) < 0) {
                lastTransaction.do__5(lastPrintTransactionId);
            } else {
                lastTransaction.do__5(lastTransactionId);
            }

            type = syncAndInfo.do__4;
            version = syncAndInfo.if__3 + "." + syncAndInfo.for__3;
            release = syncAndInfo.int__2;
            serialNumber = syncAndInfo.new__2;
            // Each of the four values must be non-empty. The first one that is not gives code 9,
            // and then the scheduler is not started and the listener is not told.
            if (type == null || type.isEmpty()) {
                LOG.error("Error loading chduType info");
                throw new EKasaException(9L);
            } else if (version == null || version.isEmpty()) {
                LOG.error("Error loading chduVersion info");
                throw new EKasaException(9L);
            } else if (release == null || release.isEmpty()) {
                LOG.error("Error loading chduRelease info");
                throw new EKasaException(9L);
            } else if (serialNumber == null || serialNumber.isEmpty()) {
                LOG.error("Error loading chduSN info");
                throw new EKasaException(9L);
            } else {
                // When reached from AutoConnectTask, start shuts down the executor running that
                // task and schedules on a new one; shutdown lets the current run finish.
                autoConnector.start();
                if (listener != null) {
                    listener.do__4();
                }
            }
        } else {
            LOG.error("Error loading CHDU syncAndInfo data");
            throw new EKasaException(9L);
        }
    }

    enum Stage {
        Initialized,
        Started,
        Running,
        FinishedOK,
        FinishedErr;

        private Stage() {
        }
    }

    /**
     * Created only after construction, Connected only through applyConnection, and Disconnected
     * otherwise; AutoConnectTask reconnects only from Disconnected, so a connection still in
     * Created is never reconnected automatically.
     */
    public enum ConnectionState {
        Created,
        Connected,
        Disconnected;

        private ConnectionState() {
        }
    }

    /**
     * Passes link events from the hook registered in the constructor on to the listener. Several
     * callbacks lead to the same listener method and three do nothing; only if__3 changes state.
     */
    final class ConnectionEvents implements root.class_.if_.for_ {
        private ChduConnection owner;

        private ConnectionEvents() {
            owner = ChduConnection.this;
        }

        /**
         * State goes to Disconnected before the listener is told, so the listener sees
         * isConnected() false and the next AutoConnectTask run attempts to reconnect.
         */
        public final void if__3() {
            owner.state = ChduConnection.ConnectionState.Disconnected;
            if (owner.listener != null) {
                owner.listener.if__3();
            }

        }

        public final void int__2() {
            if (owner.listener != null) {
                owner.listener.for__3();
            }

        }

        public final void for__3() {

        }

        public final void new__2() {

        }

        public final void try__2() {
            if (owner.listener != null) {
                owner.listener.int__2();
            }

        }

        public final void else__2() {
            if (owner.listener != null) {
                owner.listener.int__2();
            }

        }

        public final void byte__2() {
            if (owner.listener != null) {
                owner.listener.new__2();
            }

        }

        public final void case__2() {

        }

        public final void char__2() {
            if (owner.listener != null) {
                owner.listener.try__2();
            }

        }

        public final void goto__2() {
            if (owner.listener != null) {
                owner.listener.try__2();
            }

        }
    }

    /**
     * Keeps event counts in the shared counters object; the getAndIncrement calls are atomic, so
     * callbacks from several threads do not lose counts. for__3 and int__2 both count into
     * counters.int__2.
     */
    final class CounterListener implements root.class_.new_.do_ {
        private ChduConnection owner;
        try_ counters;

        CounterListener(try_ info) {
            owner = ChduConnection.this;
            counters = info;
        }

        public final void new__2() {
            // This calls the same counters.do__4() that connect calls before each connection
            // attempt.
            counters.do__4();
        }

        public final void do__4() {
            counters.if__3.getAndIncrement();
        }

        public final void if__3() {
            counters.for__3.getAndIncrement();
        }

        public final void for__3() {
            counters.int__2.getAndIncrement();
        }

        public final void int__2() {
            counters.int__2.getAndIncrement();
        }
    }

    final class RttListener implements root.class_.if_.if__2 {
        private try_ counters;
        private ChduConnection owner;

        RttListener(try_ info) {
            owner = ChduConnection.this;
            counters = info;
        }

        /**
         * Each call overwrites the stored value, so counters.do__4 holds only the most recent
         * round-trip value, with no average kept.
         */
        public final void do__4(long rtt) {
            counters.do__4.set(rtt);
        }
    }

    final class SequenceListener implements root.case_.try_.if_ {
        private ChduConnection owner;

        private SequenceListener() {
            owner = ChduConnection.this;
        }

        /**
         * The new directory and transaction sequence pair is sent to the listener as one
         * root.case_.try_.do_, and only when a listener is set.
         */
        public final void do__4(int oldDirSeq, int newDirSeq, int oldTransSeq, int newTransSeq) {
            if (owner.listener != null) {
                if_ sequenceListener = owner.listener;
                new root.case_.try_.do_(oldDirSeq, oldTransSeq);
                sequenceListener.do__5(new root.case_.try_.do_(newDirSeq, newTransSeq));
            }
        }
    }

    final class AutoConnector {
        /**
         * running is true only while an attempt is in progress; connect waits on it.
         * remainingAttempts is the budget left since the last start.
         */
        AtomicBoolean running = new AtomicBoolean();
        int remainingAttempts;
        private ScheduledExecutorService executor;

        private AutoConnector() {

        }

        /**
         * Nothing is scheduled when auto-connection is disabled, the primary connection string is
         * null or empty, or reading the configuration fails. Because start runs after each
         * successful initialize, the attempt budget is reset for each lost connection.
         */
        void start() {
            try {
                String conStr = ppekk.getConfiguration$5d57a62(uuid).do__5().if__3;
                if (!sk.renbelix.ekasask.Configuration.isChduCommunicationAutoConnectionEnabled() || conStr == null || conStr.isEmpty()) {
                    return;
                }
            } catch (EKasaException e) {
                return;
            }

            // Any previous executor is shut down first, so each connection has at most one
            // AutoConnector schedule.
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }

            remainingAttempts = sk.renbelix.ekasask.Configuration.getChduAutoReconnectionCount();
            executor = Executors.newScheduledThreadPool(1);
            LOG.info("Autoconnection sheduler starting");
            running.set(false);
            lastAutoConnect.set(System.currentTimeMillis());
            // The first run starts at once (delay 0) and repeats every configured number of
            // milliseconds; each run does nothing unless state is Disconnected.
            executor.scheduleAtFixedRate(
                    new ChduConnection.AutoConnector.AutoConnectTask(),
                    0L,
                    sk.renbelix.ekasask.Configuration.getCchduAutoConnectionRepeatTime(),
                    TimeUnit.MILLISECONDS);
        }

        /**
         * shutdown lets a run in progress finish but starts no more; connect covers that case by
         * waiting on running.
         */
        void stop() {
            LOG.debug("Keepalive sheduler shutdown");
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }

        }

        /**
         * Gives the nested task access to the enclosing connection's fields and methods.
         */
        final ChduConnection outer() {
            return ChduConnection.this;
        }

        final class AutoConnectTask implements Runnable {
            private AutoConnector owner;

            private AutoConnectTask() {
                owner = AutoConnector.this;
            }

            public final void run() {
                try {
                    if (owner.outer().state == ConnectionState.Disconnected) {
                        // With a count of 3 the attempts take it to 2, 1 and 0, after which every
                        // run returns at once until start resets it; a negative configured count
                        // never reaches 0, so attempts never stop.
                        if (owner.remainingAttempts == 0) {
                            return;
                        }

                        --owner.remainingAttempts;
                        // The connection strings are read again on each attempt, and unlike
                        // connect no other rs232 speeds are tried.
                        String connectionString = owner.outer().ppekk.getConfiguration$5d57a62(owner.outer().uuid).do__5().if__3;
                        String secondaryConnectionString = "";
                        if (owner.outer().ppekk.getConfiguration$5d57a62(owner.outer().uuid).do__5().for__3
                                != null &&
                                owner.outer().ppekk.getConfiguration$5d57a62(owner.outer().uuid).do__5().for__3.length
                                        > 0) {
                            secondaryConnectionString = owner.outer().ppekk.getConfiguration$5d57a62(owner.outer().uuid).do__5().for__3[0];
                        }

                        // running is set only after the budget and configuration checks; the
                        // finally block clears it on every way out of run.
                        owner.running.set(true);
                        ChduConnection.LOG.info("Autoconnection started, remaining: " + owner.remainingAttempts);

                        root.int_.if_ chdu = root.int_.for_.if__4(
                                connectionString,
                                secondaryConnectionString);
                        // When connect has already installed a link, applyConnection returns
                        // false, initialize is skipped and success is still logged.
                        if (owner.outer().applyConnection(chdu)) {
                            owner.outer().initialize();
                        }

                        ChduConnection.LOG.info("Autoconnection success");
                        return;
                    }
                } catch (Exception e) {
                    // Any failure, including one in initialize, leaves the connection Disconnected
                    // so the next scheduled run tries again while attempts remain.
                    owner.outer().state = ConnectionState.Disconnected;
                    ChduConnection.LOG.error("Autoconnection sheduler exception: " + String.valueOf(e));
                    return;
                } finally {
                    owner.running.set(false);
                }

            }

        }
    }

}
