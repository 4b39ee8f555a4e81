/*
 * Wraps one CHDU storage device behind the Chdu library. It connects using the connection strings
 * from the PPEKK configuration selected by uuid, reads the device info, and then reads and writes
 * transactions, configuration, keys, identity, index, display and firmware data. connect() opens
 * the link and calls initChdu(), which loads the device info, seeds the shared transaction ID
 * counter and starts the auto-reconnection scheduler. Most other public methods first call
 * chdu.isConnected(), so they need connect() to have set chdu. Library failures become
 * EKasaException codes, and a ChduException usually also sets connectionState to Disconnected.
 * That state is shared with the session listener, which sets it when the link drops, and with the
 * scheduler thread, which retries while it is Disconnected and makes connect() wait while a retry
 * runs.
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

import sk.renbelix.chdu.Chdu;
import sk.renbelix.chdu.ChduFactory;
import sk.renbelix.chdu.error.ErrorCode;
import sk.renbelix.chdu.exception.ChduException;
import sk.renbelix.chdu.parameter.EscSequence;
import sk.renbelix.chdu.parameter.Others;
import sk.renbelix.chdu.parameter.Polling;
import sk.renbelix.chdu.parameter.SyncAndInfo;
import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.chdu.result.ReadResult;
import sk.renbelix.chdu.result.WriteResult;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.cryptoprotocol.command.CommandException;
import sk.renbelix.cryptoprotocol.layers.SessionLayer;
import sk.renbelix.cryptoprotocol.layers.TransportLayer;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.PPEKKAuthentication;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.db.TransactionInfo;
import sk.renbelix.ekasask.db.TransactionStatus;
import sk.renbelix.ekasask.db.TransactionStatusChain;
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;
import sk.renbelix.ekasask.utils.ChduSerialize;
import sk.renbelix.ekasask.utils.IniFile;
import sk.renbelix.platform.keyloader.KeyLoader;

/**
 * Instances are made only through getInstance. The mutable fields below are read and written by
 * caller threads, by library listener callbacks and by the scheduler thread.
 */
public final class CHDU
{
    private static final Logger logger = LoggerManager.getLogger(CHDU.class.getName());
    /**
     * Key passed to ppekk.getConfiguration to pick this device's configuration, both in connect()
     * and in the reconnection task.
     */
    private UUID uuid;
    private PPEKK ppekk;
    /**
     * Receives connect, disconnect, discovery, packet and transaction-ID events; the listener
     * inner classes and initChdu check it for null before each call.
     */
    private CHDUListener chduListener;

    /**
     * These four are filled from the device's SyncAndInfo data by initChdu and updateInfo and stay
     * null until one of them succeeds; getTransactionInfo and getTransactionStatus return null
     * while chduSN is still null.
     */
    private String chduType = null;
    private String chduVersion = null;
    private String chduRelease = null;
    private String chduSN = null;
    /**
     * Set by loadCfg, loadIdent and loadAuth when the device reports that the requested record
     * does not exist (error 21 with sub-code RequestedTransactionDoesNotExists). Each of those
     * calls resets it to false first, so it reflects only the most recent load.
     */
    private boolean cleanChdu;

    /**
     * Created until the first connect attempt ends, then Connected or Disconnected. isConnected()
     * reports only this field, and the reconnection task acts only when it is Disconnected.
     */
    private ConnectionState connectionState;
    /**
     * One ConnectionInfo shared by the transport and RTT listeners, which write counters and
     * round-trip time into it; getConnectionInfo hands out this same object.
     */
    private ConnectionInfo connectionInfo;
    private TransportLayerListener transportLayerListener;
    private RttStatusChangedListener rttStatusChangedListener;
    private AutoConnectionScheduler autoConnectionScheduler;

    /**
     * Shared counter for transaction IDs. initChdu and updateInfo seed it from the device,
     * generTransactionId advances it, and setChduTransaction and setEsc use it as the ID for their
     * writes.
     */
    private Transaction.ID transactionID;
    /**
     * Set only by connectToChdu after a successful connect and cleared by disconnect(); every
     * method that calls chdu.isConnected() first needs it to be non-null.
     */
    private Chdu chdu;
    /**
     * Set to the current time each time the scheduler starts.
     */
    private AtomicLong communicationTimestamp;

    /**
     * Registers the Bouncy Castle JCE provider once when the class loads, before any device
     * connection is made.
     */
    static
    {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Only records settings and opens no connection. The ChduFactory calls are static, so
     * keep-alive, packet size, timeout, key loader and the three listeners are set on the factory
     * class, and every new CHDU sets them again. The transaction counter starts at sequence 0/0
     * until initChdu reads the real value from the device.
     */
    private CHDU(PPEKK ppekk, UUID uuid, CHDUListener chduListener) throws ChduException
    {
        this.ppekk = ppekk;
        this.uuid = uuid;
        this.chduListener = chduListener;
        this.transactionID = new Transaction.ID(0, 0, new TransactionIDListener());

        ChduFactory.enableKeepAlive(Configuration.isChduKeepaliveEnabled());
        ChduFactory.setIdentification("eKasaSK1 2", "CHDUA1 2");
        ChduFactory.setPacketSize(Configuration.getChduPacketSize());
        ChduFactory.setTimeout(Configuration.getChduCommunicationTimeout());
        ChduFactory.setKeyloader(new KeyLoader());
        ChduFactory.setSessionLayerListener(new ConnectionStatusChangedListener());

        // The transport listener and the RTT listener both write into this one object, so the
        // statistics from both end up together.
        connectionInfo = new ConnectionInfo();
        transportLayerListener = new TransportLayerListener(connectionInfo);
        ChduFactory.setTransportLayerListener(transportLayerListener);

        rttStatusChangedListener = new RttStatusChangedListener(connectionInfo);
        ChduFactory.setRttListener(rttStatusChangedListener);

        connectionState = ConnectionState.Created;
        communicationTimestamp = new AtomicLong();
        autoConnectionScheduler = new AutoConnectionScheduler();
    }

    /**
     * Any failure while configuring the factory, of any exception type, is reported as
     * EKasaException code 3 with the cause attached.
     */
    public static CHDU getInstance(PPEKK ppekk, UUID uuid, CHDUListener chduListener) throws EKasaException
    {
        try
        {
            return new CHDU(ppekk, uuid, chduListener);
        }
        catch (Exception e)
        {
            throw new EKasaException(3L, e);
        }
    }

    /**
     * Does nothing if already connected. Otherwise it opens the link with the configured primary
     * connection string and the first alternate string, if any, falls back to other baud rates for
     * rs232 strings, and then runs initChdu. Every failure ends as EKasaException code 7 with the
     * cause attached and connectionState set to Disconnected.
     */
    public void connect() throws EKasaException
    {
        try
        {
            // Waits in 10 ms steps while a reconnection run is in progress, so the two threads do
            // not open the link at the same time.
            while (autoConnectionScheduler.isAutoConnectionRunning.get())
            {
                sleep(10);
            }

            if (connectionState == ConnectionState.Connected || (chdu != null && chdu.isConnected()))
                return;

            if (connectionState != ConnectionState.Connected)
            {
                // Stops the scheduler before a manual attempt; initChdu starts it again on
                // success.
                autoConnectionScheduler.stopScheduler();
                String connectionString = this.ppekk.getConfiguration(uuid).getConfiguration().getChduConnectionString();
                String secondaryConnectionString = "";
                // Only the first alternate string is used; a null or empty array leaves the
                // secondary string empty.
                if (this.ppekk.getConfiguration(uuid).getConfiguration().getChduConnectionStringAlt() != null && this.ppekk.getConfiguration(uuid).getConfiguration().getChduConnectionStringAlt().length > 0)
                    secondaryConnectionString = this.ppekk.getConfiguration(uuid).getConfiguration().getChduConnectionStringAlt()[0];

                // An empty primary string fails at once; the code 7 thrown here is caught by the
                // outer handler and wrapped again in code 7.
                if (connectionString == null || connectionString.isEmpty())
                {
                    connectionState = ConnectionState.Disconnected;
                    throw new EKasaException(7L);
                }

                // Clears the packet and error counters in the shared ConnectionInfo, so statistics
                // start fresh for this attempt.
                transportLayerListener.reset();
                ChduException chduEx = null;
                boolean success;
                try
                {
                    // connectToChdu installs this instance only if the state is not already
                    // Connected; a ChduException from creating or connecting is kept for rethrow
                    // below.
                    final Chdu _chdu = ChduFactory.createInstance(connectionString, secondaryConnectionString);
                    connectToChdu(_chdu);
                    success = true;
                }
                catch (ChduException e)
                {
                    success = false;
                    chduEx = e;
                }

                // On a serial port, retry with the other configured baud rates
                if (success == false && connectionString.toLowerCase().contains("rs232"))
                {
                    // The speed is taken as the third colon-separated field, so the string needs
                    // at least three fields. Example: the fields are [p, q, 9600, r] and the speed
                    // list holds 9600 and 19200. 9600 is skipped as the original, and the string
                    // is rebuilt as p:q:19200:r.
                    final String[] split = connectionString.split(":");
                    final String originalSpeed = split[2];
                    StringBuilder newConnectionString = new StringBuilder();
                    for (int speed : Configuration.comPortSpeeds)
                    {
                        split[2] = Integer.toString(speed);
                        // Skips the speed that already failed above.
                        if (originalSpeed.equalsIgnoreCase(split[2]))
                        {
                            continue;
                        }
                        newConnectionString = new StringBuilder();
                        for (String s : split)
                        {
                            newConnectionString.append(s).append(":");
                        }
                        // Drops the trailing ':' added after the last field.
                        newConnectionString = new StringBuilder(newConnectionString.substring(0, newConnectionString.length() - 1));
                        try
                        {
                            final Chdu _chdu = ChduFactory.createInstance(newConnectionString.toString(), secondaryConnectionString);
                            if (connectToChdu(_chdu))
                                success = true;
                            // The loop stops after the first speed for which createInstance and
                            // connectToChdu do not throw. A ChduException moves on to the next
                            // speed and replaces the exception kept for rethrow.
                            break;
                        }
                        catch (ChduException ex)
                        {
                            chduEx = ex;
                        }
                    }
                    // Tells the listener which rebuilt string worked. newConnectionString stays
                    // empty when every configured speed equals the original one, and then no
                    // discovery is reported.
                    if (success && newConnectionString.length() > 0)
                    {
                        chduListener.onChduDiscovered(newConnectionString.toString());
                    }
                }

                if (!success)
                {
                    // Rethrows the last ChduException, which the outer handler turns into code 7.
                    throw chduEx;
                }
            }
            try
            {
                initChdu();
            }
            catch (EKasaException e)
            {
                // Closes the link opened above so a later connect() does not return early.
                chdu.disconnect();
                throw e;
            }
        }
        catch (EKasaException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(7L, e);
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(7L, e);
        }
    }

    /**
     * Marks the state first and stops the scheduler, so no reconnection run starts for this
     * instance. It then closes and drops the library object, skipping the close when chdu is null.
     */
    public void disconnect()
    {
        connectionState = ConnectionState.Disconnected;
        if(autoConnectionScheduler != null)
        {
            autoConnectionScheduler.stopScheduler();
        }
        if (chdu != null)
        {
            chdu.disconnect();
            chdu = null;
        }
    }

    /**
     * Reflects only connectionState. The live link is checked by chdu.isConnected() in the other
     * methods, which also set this state to Disconnected when they find the link down.
     */
    public boolean isConnected()
    {
        if (connectionState == ConnectionState.Connected)
        {
            return true;
        }
        return false;
    }

    /**
     * Synchronized with getLastTransactionId and setChduTransaction on this object, so the
     * increment and the format happen as one step. Returns the new ID in the form produced by
     * Transaction.ID.format.
     */
    public synchronized String generTransactionId() throws EKasaException
    {
        if (!chdu.isConnected())
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        transactionID.increment();
        return transactionID.format();
    }

    /**
     * Formats the current shared ID without advancing it.
     */
    public synchronized String getLastTransactionId() throws EKasaException
    {
        if (!chdu.isConnected())
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        return transactionID.format();
    }

    /**
     * Sends a State poll. A non-OK result means false, while any exception marks the state
     * Disconnected and throws code 43. setChduTransaction and saveCfg use this as their wait
     * condition.
     */
    public boolean isPrinterReady() throws EKasaException
    {
        if (!chdu.isConnected())
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }

        try
        {
            WriteResult writeResult = this.chdu.poll(Polling.Type.State, new Date());
            if (!writeResult.isOK())
            {
                return false;
            }
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }
        catch (Exception e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }
        return true;
    }

    /**
     * Returns true only when the device is not ready and the CancelProcess poll is OK. A ready
     * device, a non-OK cancel result or an exception from the cancel poll gives false, and that
     * exception also marks the state Disconnected. An exception during the readiness check instead
     * throws code 43.
     */
    public boolean interrupt() throws EKasaException
    {
        if (!chdu.isConnected())
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        if (!isPrinterReady())
        {
            try
            {
                WriteResult writeResult = this.chdu.poll(Polling.Type.CancelProcess, new Date());
                if (!writeResult.isOK())
                {
                    return false;
                }
            }
            catch (Exception e)
            {
                connectionState = ConnectionState.Disconnected;
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Joins the bytes of every DisplayData item in list order and writes them as one block to the
     * chosen display; an empty list writes an empty block.
     */
    public void setDisplay(DISPLAY_NUMBER displayNumber, List<DisplayData> data) throws EKasaException
    {
        if (!chdu.isConnected())
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (DisplayData item : data)
        {
            byte[] byteArrau = item.toByteArray();
            baos.write(byteArrau, 0, byteArrau.length);
        }
        Others.Write type;
        // INTERNAL goes to Display1 and EXTERNAL to Display2; any other value throws code 24
        // before anything is sent.
        switch (displayNumber)
        {
            case INTERNAL:
                type = Others.Write.Display1;
                break;
            case EXTERNAL:
                type = Others.Write.Display2;
                break;
            default:
                throw new EKasaException(24L);
        }
        try
        {
            chdu.writeOthers(type, new Date(), new ByteArrayInputStream(baos.toByteArray()));
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }
    }

    /**
     * Sends the escape bytes with type "U" and the current shared transaction ID, passing
     * byteAnswer through to the library. It returns whatever bytes the library writes to the
     * output stream, which may be none.
     */
    public byte[] setEsc(byte[] esc, int byteAnswer) throws EKasaException
    {
        if (!chdu.isConnected())
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        try
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            chdu.writeEscapeSequence(new EscSequence.Type("U"), transactionID, byteAnswer, new ByteArrayInputStream(esc), output);
            return output.toByteArray();
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }
    }

    /**
     * Writes the data under a transaction type named like the enum value, using the current shared
     * transaction ID without advancing it. After the write it polls every 100 ms until the device
     * is ready, with no time limit, and code 43 from a failed poll passes straight through. A
     * ChduException from the write marks Disconnected and throws 43. Types not listed in the
     * switch are ignored.
     */
    public synchronized void setChduTransaction(ChduTransaction transaction) throws EKasaException
    {
        if (!chdu.isConnected())
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        try
        {
            switch (transaction.getType())
            {
                case SFS_REQUEST:
                    chdu.writeTransaction(new Transaction.Type("SFS_REQUEST"), new Date(), transactionID, new ByteArrayInputStream(transaction.getData()));
                    while (!isPrinterReady())
                    {
                        sleep(100);
                    }
                    return;
                case SFS_RESPONSE:
                    chdu.writeTransaction(new Transaction.Type("SFS_RESPONSE"), new Date(), transactionID, new ByteArrayInputStream(transaction.getData()));
                    while (!isPrinterReady())
                    {
                        sleep(100);
                    }
                    return;
                case SFS_STATUS:
                    chdu.writeTransaction(new Transaction.Type("SFS_STATUS"), new Date(), transactionID, new ByteArrayInputStream(transaction.getData()));
                    while (!isPrinterReady())
                    {
                        sleep(100);
                    }
                    return;
                case LPT:
                    final ByteArrayInputStream inputStream = new ByteArrayInputStream(transaction.getData());
                    chdu.writeTransaction(new Transaction.Type("LPT"), new Date(), transactionID, inputStream);
                    while (!isPrinterReady())
                    {
                        sleep(100);
                    }
                    return;
            }
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }
    }

    /**
     * Reads one stored record of the given type and ID into memory. Returns null when the device
     * reports the record does not exist (error 21 with sub-code RequestedTransactionDoesNotExists)
     * or when the type is not in the switch; any other non-OK result gives code 9.
     */
    public ChduTransaction getChduTransaction(ChduTransaction.TRANSACTION_TYPE type, String transactionId) throws EKasaException
    {
        if (!chdu.isConnected())
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        try
        {
            ByteArrayOutputStream ous = new ByteArrayOutputStream();
            ReadResult readResult;
            switch (type)
            {
                case SFS_REQUEST:
                    readResult = chdu.readTransaction(new Transaction.Type("SFS_REQUEST"), new Transaction.ID(transactionId), ous);
                    break;
                case SFS_RESPONSE:
                    readResult = chdu.readTransaction(new Transaction.Type("SFS_RESPONSE"), new Transaction.ID(transactionId), ous);
                    break;
                case SFS_STATUS:
                    readResult = chdu.readTransaction(new Transaction.Type("SFS_STATUS"), new Transaction.ID(transactionId), ous);
                    break;
                case LPT:
                    readResult = chdu.readTransaction(new Transaction.Type("LPT"), new Transaction.ID(transactionId), ous);
                    break;
                default:
                    return null;
            }

            // The code 9 thrown here is caught by the general handler below and wrapped again as
            // code 9 with this exception as the cause.
            if (!readResult.isOK())
            {
                if (readResult.getErrorCode() == 21 && readResult.getErrorSubCode() == ErrorCode.Code.RequestedTransactionDoesNotExists)
                    return null;
                throw new EKasaException(9L);
            }
            return new ChduTransaction(type, transactionId, ous.toByteArray());
        }
        catch (ChduException e)
        {
            // Only library errors change the connection state; parsing and other errors leave it
            // as it is.
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        }
        catch (Exception e)
        {
            throw new EKasaException(9L, e);
        }
    }

    /**
     * Fetches and parses the SFS_REQUEST record. A missing record makes getChduTransaction return
     * null, and the resulting NullPointerException is reported as code 24, as is any parse error.
     * An EKasaException from the read passes through unchanged.
     */
    public SfsDataRequest getSfsRequest(String transactionId) throws EKasaException
    {
        if (!chdu.isConnected())
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }
        try
        {
            ChduTransaction transaction = getChduTransaction(ChduTransaction.TRANSACTION_TYPE.SFS_REQUEST, transactionId);
            return new SfsDataRequest(transaction.getData());
        }
        catch (EKasaException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new EKasaException(24L, e);
        }
    }

    /**
     * Works like getSfsRequest for SFS_RESPONSE. The connection check happens inside
     * getChduTransaction, and its code 41 passes through.
     */
    public SfsDataResponse getSfsResponse(String transactionId) throws EKasaException
    {
        try
        {
            ChduTransaction transaction = getChduTransaction(ChduTransaction.TRANSACTION_TYPE.SFS_RESPONSE, transactionId);
            return new SfsDataResponse(transaction.getData());
        }
        catch (EKasaException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new EKasaException(24L, e);
        }
    }

    /**
     * Writes the text as UTF-8 to the Indices area. A library error gives code 9 and marks
     * Disconnected; anything else, such as an encoding failure, gives code 21.
     */
    public synchronized void setIndex(String content) throws EKasaException
    {
        if (!chdu.isConnected())
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        try
        {
            final InputStream is = new ByteArrayInputStream(content.getBytes("UTF8"));
            chdu.writeOthers(Others.Write.Indices, new Date(), is);

            is.close();
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        }
        catch (Exception e)
        {
            throw new EKasaException(21L, e);
        }
    }

    /**
     * Reads the Indices area back as UTF-8 text; returns null when the device reports that the
     * area does not exist.
     */
    public String getIndex() throws EKasaException
    {
        if (!chdu.isConnected())
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ReadResult readResult = chdu.readOthers(Others.Read.Indices, new Date(), baos);

            if (readResult.isOK())
            {
                return new String(baos.toByteArray(), "UTF8");
            }
            else
            {
                if (readResult.getErrorCode() == 21 && readResult.getErrorSubCode() == ErrorCode.Code.RequestedTransactionDoesNotExists)
                    return null;
            }
            // This code 9 falls into the general handler below, so a non-OK read reaches the
            // caller as code 21 wrapping code 9.
            throw new EKasaException(9L);
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        }
        catch (Exception e)
        {
            throw new EKasaException(21L, e);
        }
    }

    /**
     * Writes the configuration, then the authentication, then the identity. The first failure
     * stops the rest, and the writes already done stay on the device.
     */
    public void saveConfiguration(PPEKKConfiguration configuration, PPEKKAuthentication auth, PPEKKIdentity ident) throws EKasaException
    {
        saveCfg(configuration);
        saveAuth(auth);
        saveIdent(ident);
    }

    /**
     * Splits the upgrade stream into signature and firmware parts via Upgrade.decode and sends
     * both in one Upgrade write. A decode IOException or a non-OK write result gives code 45; a
     * library error marks Disconnected and gives code 43.
     */
    public void upgrade(InputStream upgradeInputStream) throws EKasaException
    {
        if (!chdu.isConnected())
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        final Upgrade upgrade = new Upgrade(upgradeInputStream);
        try
        {
            upgrade.decode();
        }
        catch (IOException e)
        {
            throw new EKasaException(45L);
        }
        final InputStream signInputStream = upgrade.createSignInputStream();
        final InputStream firmwareInputStream = upgrade.createFirmwareInputStream();

        try
        {
            WriteResult upgradeReult = chdu.writeOthers(Others.Write.Upgrade, new Date(), signInputStream, firmwareInputStream);
            if (!upgradeReult.isOK())
                throw new EKasaException(45L);
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(43L);
        }
    }

    /**
     * Writes the configuration INI text as UTF-8, then waits up to 30 seconds for the device to
     * become ready, polling every 100 ms.
     */
    public void saveCfg(PPEKKConfiguration configuration) throws EKasaException
    {
        if (!chdu.isConnected())
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        try
        {
            final IniFile iniFile = configuration.getConfigFile();
            final String content = iniFile.getContent();
            final InputStream is = new ByteArrayInputStream(content.getBytes("UTF8"));
            chdu.writeOthers(Others.Write.Configuration, new Date(), is);

            is.close();

            // The loop runs while start + 30000 ms is at least the current time. With a start of
            // 1000 it keeps polling until the clock passes 31000, then sends CancelProcess and
            // throws code 44.
            long tsStart = System.currentTimeMillis();
            do
            {
                if (isPrinterReady())
                    return;

                sleep(100);
            }
            while (tsStart + 30 * 1000 >= System.currentTimeMillis());
            chdu.poll(Polling.Type.CancelProcess, new Date());

            throw new EKasaException(44L);
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        }
        catch (EKasaException e)
        {
            // Passes code 43 from isPrinterReady and code 44 from the timeout through unchanged.
            throw e;
        }
        catch (Exception e)
        {
            // Other failures, such as an encoding error, also mark the state Disconnected and give
            // code 21.
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(21L, e);
        }
    }

    /**
     * Reads the configuration INI from the device with no connection check. When the device
     * reports that the record does not exist, it sets cleanChdu and builds the configuration from
     * an empty IniFile instead of failing.
     */
    public PPEKKConfiguration loadCfg() throws EKasaException
    {
        try
        {
            cleanChdu = false;
            ByteArrayOutputStream ous = new ByteArrayOutputStream();
            ReadResult readResult = chdu.readOthers(Others.Read.Configuration, ous);
            final IniFile cfgIniFile = new IniFile();
            if (readResult.isOK())
            {
                cfgIniFile.setContent(new String(ous.toByteArray(), "UTF8"));
            }
            else
            {
                if (readResult.getErrorCode() == 21 && readResult.getErrorSubCode() == ErrorCode.Code.RequestedTransactionDoesNotExists)
                    cleanChdu = true;
                else
                    throw new EKasaException(9L);
            }

            PPEKKConfiguration configuration = PPEKKConfiguration.getInstance(cfgIniFile);
            return configuration;
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        }
        catch (EKasaException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new EKasaException(9L, e);
        }
    }

    /**
     * Reads identity data into a ChduSerialize. When the record is missing it sets cleanChdu, and
     * the result then depends on connectionState: null when not Connected, code 9 when Connected.
     * Library errors mark Disconnected and give code 9, as do other errors.
     */
    public PPEKKIdentity loadIdent() throws EKasaException
    {
        try
        {
            cleanChdu = false;
            ByteArrayOutputStream ous = new ByteArrayOutputStream();
            final ChduSerialize identIniFile = new ChduSerialize("UTF-8");
            ous.reset();
            ReadResult readResult = chdu.readOthers(Others.Read.UserIdentificationData, ous);
            if (readResult.isOK())
            {
                identIniFile.setContent(ous.toByteArray());
            }
            else
            {
                if (readResult.getErrorCode() == 21 && readResult.getErrorSubCode() == ErrorCode.Code.RequestedTransactionDoesNotExists)
                    cleanChdu = true;
                else
                    throw new EKasaException(9L);
            }
            // isConnected() reads only connectionState, so null comes back only while that state
            // is Created or Disconnected.
            if (cleanChdu && !isConnected())
                return null;
            else if (cleanChdu && isConnected())
                throw new EKasaException(9L);

            PPEKKIdentity identity = PPEKKIdentity.getInstance(identIniFile);
            return identity;
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(9L, e);
        }
        catch (EKasaException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new EKasaException(9L, e);
        }
    }

    /**
     * Follows the same flow as loadIdent for the SFS_Keys area and builds a PPEKKAuthentication; a
     * library error here gives code 21 rather than code 9.
     */
    public PPEKKAuthentication loadAuth() throws EKasaException
    {
        try
        {
            cleanChdu = false;
            ByteArrayOutputStream ous = new ByteArrayOutputStream();
            final ChduSerialize authIniFile = new ChduSerialize("UTF-8");
            ous.reset();
            final ReadResult readResult = chdu.readOthers(Others.Read.SFS_Keys, ous);
            if (readResult.isOK())
            {
                authIniFile.setContent(ous.toByteArray());
            }
            else
            {
                if (readResult.getErrorCode() == 21 && readResult.getErrorSubCode() == ErrorCode.Code.RequestedTransactionDoesNotExists)
                    cleanChdu = true;
                else
                    throw new EKasaException(9L);
            }
            if (cleanChdu && !isConnected())
                return null;
            else if (cleanChdu && isConnected())
                throw new EKasaException(9L);

            PPEKKAuthentication auth = PPEKKAuthentication.getInstance(authIniFile);
            return auth;
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(21L, e);
        }
        catch (EKasaException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new EKasaException(9L, e);
        }
    }

    /**
     * Writes the serialized authentication bytes to the SFS_Keys area. The connection check throws
     * code 41 without changing connectionState. A library error marks Disconnected and gives code
     * 21, and any other failure also gives code 21.
     */
    public void saveAuth(PPEKKAuthentication configuration) throws EKasaException
    {
        if (!chdu.isConnected())
        {
            throw new EKasaException(41L);
        }

        try
        {
            final ChduSerialize iniFile = configuration.getChduFile();
            final InputStream is = new ByteArrayInputStream(iniFile.getContent());
            chdu.writeOthers(Others.Write.SFS_Keys, new Date(), is);
            is.close();
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(21L, e);
        }
        catch (Exception e)
        {
            throw new EKasaException(21L, e);
        }
    }

    /**
     * Mirrors saveAuth for the user identification area.
     */
    public void saveIdent(PPEKKIdentity configuration) throws EKasaException
    {
        if (!chdu.isConnected())
        {
            throw new EKasaException(41L);
        }

        try
        {
            final ChduSerialize iniFile = configuration.getChduFile();
            final InputStream is = new ByteArrayInputStream(iniFile.getContent());
            chdu.writeOthers(Others.Write.UserIdentificationData, new Date(), is);
            is.close();
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(21L, e);
        }
        catch (Exception e)
        {
            throw new EKasaException(21L, e);
        }
    }

    /**
     * These getters return values cached by the last successful initChdu or updateInfo, or null
     * before that; they do not query the device.
     */
    public String getProductName()
    {
        return chduType;
    }

    public String getProductVersion()
    {
        return chduVersion;
    }

    public String getProductRelease()
    {
        return chduRelease;
    }

    public String getSN()
    {
        return chduSN;
    }

    /**
     * Fetches fresh SyncAndInfo data and picks one drive: DATA_STORAGE maps to drive C,
     * KEY_STORAGE to D and INTERNAL_STORAGE to E. A library error marks Disconnected and gives
     * code 9; codes from getInfo pass through.
     */
    public DriveInfo getDriveInfo(DriveInfo.DRIVE_TYPE storageType) throws EKasaException
    {
        if (!chdu.isConnected())
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(41L);
        }

        try
        {
            final SyncAndInfo syncAndInfo = getInfo();

            SyncAndInfo.Drive drive = null;
            switch (storageType)
            {
                case DATA_STORAGE:
                    drive = syncAndInfo.getDriveC();
                    break;
                case KEY_STORAGE:
                    drive = syncAndInfo.getDriveD();
                    break;
                case INTERNAL_STORAGE:
                    drive = syncAndInfo.getDriveE();
                    break;
            }
            return new DriveInfo(storageType, drive.getSize(), drive.getFree());
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(9L);
        }
        catch (EKasaException e)
        {
            throw e;
        }
    }

    /**
     * Builds DriveInfo entries for drives C, D and E, plus the overall storage size, sector count
     * and sector size, all from one SyncAndInfo read. The connection check throws code 41 without
     * touching connectionState.
     */
    public StorageInfo getStorageInfo() throws EKasaException
    {
        if (!chdu.isConnected())
        {
            throw new EKasaException(41L);
        }

        try
        {
            final SyncAndInfo syncAndInfo = getInfo();

            DriveInfo dataStorage = new DriveInfo(DriveInfo.DRIVE_TYPE.DATA_STORAGE, syncAndInfo.getDriveC().getSize(), syncAndInfo.getDriveC().getFree());
            DriveInfo keyStorage = new DriveInfo(DriveInfo.DRIVE_TYPE.KEY_STORAGE, syncAndInfo.getDriveD().getSize(), syncAndInfo.getDriveD().getFree());
            DriveInfo internalStorage = new DriveInfo(DriveInfo.DRIVE_TYPE.INTERNAL_STORAGE, syncAndInfo.getDriveE().getSize(), syncAndInfo.getDriveE().getFree());
            return new StorageInfo(syncAndInfo.getStorageSize(), syncAndInfo.getSectorCount(), syncAndInfo.getSectorSize(), dataStorage, keyStorage, internalStorage);
        }
        catch (ChduException e)
        {
            connectionState = ConnectionState.Disconnected;
            throw new EKasaException(9L);
        }
        catch (EKasaException e)
        {
            throw e;
        }
    }

    /**
     * Reads and parses the SyncAndInfo block. A non-OK result or a parse failure gives code 9; a
     * ChduException is left to the caller to translate.
     */
    private SyncAndInfo getInfo() throws ChduException, EKasaException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ReadResult readResult = chdu.readOthers(Others.Read.SyncAndInfoData, new Date(), baos);

        if (readResult.isOK())
        {
            try
            {
                return SyncAndInfo.CreateInstance(baos.toByteArray());
            }
            catch (CommandException e)
            {
                throw new EKasaException(9L);
            }
        }
        throw new EKasaException(9L);
    }

    /**
     * Returns the shared live object, which the listeners keep updating after it is handed out.
     */
    public ConnectionInfo getConnectionInfo()
    {
        return connectionInfo;
    }

    /**
     * Returns true for any serial number whose length is not exactly 8, and false for one of
     * length 8. For example, "12345678" gives false and "123456789" gives true; a null argument
     * throws NullPointerException.
     */
    public static boolean isLicensed(String sn)
    {
        if (sn.length() != 8)
            return true;
        return false;
    }

    /**
     * Looks up a transaction's outcome, preferring the device's SFS_STATUS record. Without one, it
     * rebuilds the status from the SFS_REQUEST and SFS_RESPONSE records and returns null if either
     * is missing. It also returns null before initChdu has set chduSN.
     */
    public TransactionInfo getTransactionInfo(String transactionId) throws EKasaException
    {
        try
        {
            if (this.chduSN == null)
            {
                logger.info("CHDU.getTransactionInfo - NO CHDU SN");
                return null;
            }

            final ChduTransaction info = getChduTransaction(ChduTransaction.TRANSACTION_TYPE.SFS_STATUS, transactionId);
            if (info == null)
            {
                final ChduTransaction request = getChduTransaction(ChduTransaction.TRANSACTION_TYPE.SFS_REQUEST, transactionId);
                if (request == null) return null;
                final ChduTransaction response = getChduTransaction(ChduTransaction.TRANSACTION_TYPE.SFS_RESPONSE, transactionId);
                final SfsDataRequest sfsRequest = new SfsDataRequest(request.getData());
                if (response != null)
                {
                    final SfsDataResponse sfsResponse = new SfsDataResponse(response.getData());
                    TransactionStatus tStatus = new TransactionStatus(
                            this.chduSN
                            , sfsRequest.getRequestType()
                            , sfsRequest.getRequest()
                            , sfsRequest.getMessageUuid()
                            , transactionId
                            , sfsResponse.getStatus()
                            , sfsRequest.getOriginTransactionId() == null ? transactionId : sfsRequest.getOriginTransactionId()
                            , sfsRequest.getRetryTransactionId()
                            , null
                            , sfsResponse.getQrCode()
                            , sfsRequest.getParagonCopyPrint()
                            , sfsRequest.getUnsendReport()
                            , sfsRequest.getCreateDate()
                            , sfsRequest.getReceiptNumber()
                            , sfsRequest.getRetryCounter()
                    );
                    // The pcd value is the request's creation year and month as six digits, a
                    // slash, then the receipt number; with receipt number 17 it has the shape
                    // YYYYMM/17.
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
                    final String pcd = sdf.format(sfsRequest.getCreateDate()) + "/" + sfsRequest.getReceiptNumber();
                    // The type comes from getShortage() of the request type, the first flag is
                    // false, and the full rebuilt TransactionStatus is attached.
                    TransactionInfo tInfo = new TransactionInfo(false, transactionId, sfsResponse.getStatus(), sfsRequest.getRetryTransactionId(), sfsRequest.getRequestType().getShortage(), pcd, tStatus);
                    return tInfo;
                }
                else return null;
            }
            else
            {
                // A status record already holds the status, retry ID, type and pcd, so no
                // TransactionStatus is attached and the first flag is true.
                final SfsDataInfo dataInfo = new SfsDataInfo(info.getData());
                TransactionInfo tInfo = new TransactionInfo(true, transactionId, dataInfo.getStatus(), dataInfo.getRetryTransactionId(), dataInfo.getType(), dataInfo.getPcd(), null);
                return tInfo;
            }
        }
        catch (EKasaException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new EKasaException(9L, e);
        }
    }

    /**
     * Rebuilds the full status from the SFS_REQUEST and SFS_RESPONSE records, and returns null if
     * chduSN is unset or either record is missing. The origin ID falls back to this transaction's
     * own ID when the request has none. The next-transaction ID is left null, and
     * getTransactionStatusChain fills it in.
     */
    public TransactionStatus getTransactionStatus(String transactionId) throws EKasaException
    {
        try
        {
            if (this.chduSN == null)
            {
                logger.info("CHDU.getTransactionStatus - NO CHDU SN");
                return null;
            }
            final ChduTransaction request = getChduTransaction(ChduTransaction.TRANSACTION_TYPE.SFS_REQUEST, transactionId);
            if (request == null) return null;
            final ChduTransaction response = getChduTransaction(ChduTransaction.TRANSACTION_TYPE.SFS_RESPONSE, transactionId);
            final SfsDataRequest sfsRequest = new SfsDataRequest(request.getData());
            if (response != null)
            {
                final SfsDataResponse sfsResponse = new SfsDataResponse(response.getData());
                TransactionStatus tStatus = new TransactionStatus(
                        this.chduSN
                        , sfsRequest.getRequestType()
                        , sfsRequest.getRequest()
                        , sfsRequest.getMessageUuid()
                        , transactionId
                        , sfsResponse.getStatus()
                        , sfsRequest.getOriginTransactionId() == null ? transactionId : sfsRequest.getOriginTransactionId()
                        , sfsRequest.getRetryTransactionId()
                        , null
                        , sfsResponse.getQrCode()
                        , sfsRequest.getParagonCopyPrint()
                        , sfsRequest.getUnsendReport()
                        , sfsRequest.getCreateDate()
                        , sfsRequest.getReceiptNumber()
                        , sfsRequest.getRetryCounter()
                );
                return tStatus;
            }
            else return null;
        }
        catch (EKasaException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new EKasaException(9L, e);
        }
    }

    /**
     * Follows retryTransactionId links from the given transaction. Each fetched status becomes the
     * previous node of the one that named it, and its next-transaction ID is set back to that one.
     * Example: A retries B, B retries C, and C has none; the result is the node for C, with next
     * links C→B→A. A named retry ID whose status cannot be loaded gives code 9; a missing starting
     * status gives null.
     */
    public TransactionStatusChain getTransactionStatusChain(String transactionId) throws EKasaException
    {
        TransactionStatus tStatus = getTransactionStatus(transactionId);
        if (tStatus == null)
        {
            return null;
        }
        TransactionStatusChain chain = new TransactionStatusChain(tStatus);
        while (tStatus.getRetryTransactionId() != null)
        {
            final TransactionStatus rStatus = getTransactionStatus(tStatus.getRetryTransactionId());
            if (rStatus == null)
                throw new EKasaException(9L);

            TransactionStatusChain rChain = new TransactionStatusChain(rStatus);

            rStatus.setNextTransactionId(tStatus.getTransactionId());
            chain.setPrevTransactionStatus(rChain);

            rChain.setNextTransactionStatus(chain);

            chain = rChain;
            tStatus = rStatus;
        }
        return chain;
    }

    /**
     * Synchronized so the caller thread and the reconnection thread cannot both install a link.
     * Returns false and leaves _chdu unconnected when the state is already Connected. If connect
     * throws, chdu and the state are left unchanged.
     */
    private synchronized boolean connectToChdu(Chdu _chdu) throws ChduException
    {
        if (connectionState != ConnectionState.Connected)
        {
            _chdu.connect();
            chdu = _chdu;
            connectionState = ConnectionState.Connected;
            return true;
        }
        return false;
    }

    /**
     * Sleeps without passing on an interruption: the exception is printed and swallowed, so the
     * polling loops that use this keep running.
     */
    private void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the cached device info and the transaction counter from a new SyncAndInfo read. It
     * repeats the read part of initChdu without the empty-field checks, the scheduler restart or
     * the listener call. It needs chdu to be set. Non-OK or unparsable data gives code 9, and a
     * ChduException goes to the caller.
     */
    public void updateInfo() throws ChduException, EKasaException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ReadResult readResult = chdu.readOthers(Others.Read.SyncAndInfoData, new Date(), baos);

        SyncAndInfo syncAndInfo = null;
        if (readResult.isOK())
        {
            try
            {
                syncAndInfo = SyncAndInfo.CreateInstance(baos.toByteArray());
            }
            catch (CommandException e)
            {
                throw new EKasaException(9L);
            }

            Transaction.ID lastTransactionId = new Transaction.ID(syncAndInfo.getLastTransactionId());
            Transaction.ID lastPrintTransactionId = new Transaction.ID(syncAndInfo.getLastPrintedTransactionId());

            // Seeds the counter with the larger of the last ID and the last printed ID; when the
            // last ID compares below the last printed one, the printed one is used.
            if (lastTransactionId.compareTo(lastPrintTransactionId) < 0)
            {
                transactionID.setId(lastPrintTransactionId);
            }
            else
            {
                transactionID.setId(lastTransactionId);
            }

            chduType = syncAndInfo.getName();
            chduVersion = syncAndInfo.getVersion() + "." + syncAndInfo.getSubVersion();
            chduRelease = syncAndInfo.getRelease();
            chduSN = syncAndInfo.getSerialNumber();

            return;
        }
        throw new EKasaException(9L);
    }

    /**
     * Runs after every successful link setup, from connect() and from the reconnection task. A
     * non-OK State poll is followed by a CancelProcess poll before the info read, and any poll
     * exception gives code 9.
     */
    public void initChdu() throws EKasaException
    {
        logger.info("Initializing CHDU: " + Thread.currentThread().getId());
        try
        {
            WriteResult writeResult = this.chdu.poll(Polling.Type.State, new Date());
            if (!writeResult.isOK())
            {
                this.chdu.poll(Polling.Type.CancelProcess, new Date());
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage() + ": " + Thread.currentThread().getId());
            throw new EKasaException(9L);
        }

        SyncAndInfo syncAndInfo = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ReadResult readResult = null;

        try
        {
            readResult = chdu.readOthers(Others.Read.SyncAndInfoData, new Date(), baos);
        }
        catch (ChduException e)
        {
            logger.error("Error cloading sync and info");
            throw new EKasaException(9L);
        }
        if (readResult.isOK())
        {
            try
            {
                syncAndInfo = SyncAndInfo.CreateInstance(baos.toByteArray());
            }
            catch (CommandException e)
            {
                logger.error("Error creating syncAndInfo class instance");
                throw new EKasaException(9L);
            }

            Transaction.ID lastTransactionId = new Transaction.ID(syncAndInfo.getLastTransactionId());
            Transaction.ID lastPrintTransactionId = new Transaction.ID(syncAndInfo.getLastPrintedTransactionId());

            // Uses the same larger-of-two rule as updateInfo, so the next generTransactionId
            // continues after the higher of the two device IDs.
            if (lastTransactionId.compareTo(lastPrintTransactionId) < 0)
            {
                transactionID.setId(lastPrintTransactionId);
            }
            else
            {
                transactionID.setId(lastTransactionId);
            }

            chduType = syncAndInfo.getName();
            chduVersion = syncAndInfo.getVersion() + "." + syncAndInfo.getSubVersion();
            chduRelease = syncAndInfo.getRelease();
            chduSN = syncAndInfo.getSerialNumber();

            // Each of the four values must be non-null and non-empty. Otherwise initialization
            // fails with code 9 before the scheduler starts or the listener hears of the
            // connection, and the values already stored stay in the fields.
            if (chduType == null || chduType.isEmpty())
            {
                logger.error("Error loading chduType info");
                throw new EKasaException(9L);
            }
            if (chduVersion == null || chduVersion.isEmpty())
            {
                logger.error("Error loading chduVersion info");
                throw new EKasaException(9L);
            }
            if (chduRelease == null || chduRelease.isEmpty())
            {
                logger.error("Error loading chduRelease info");
                throw new EKasaException(9L);
            }
            if (chduSN == null || chduSN.isEmpty())
            {
                logger.error("Error loading chduSN info");
                throw new EKasaException(9L);
            }

            // Automatic reconnection is armed only after a device has been fully initialized.
            autoConnectionScheduler.startScheduler();
            if (chduListener != null)
            {
                chduListener.onChduConnect(this);
            }
            return;
        }
        logger.error("Error loading CHDU syncAndInfo data");
        throw new EKasaException(9L);
    }

    /**
     * Runs ConnectRunable at a fixed rate on one background thread. Once the link has dropped, it
     * tries to reconnect up to a configured number of times.
     */
    private class AutoConnectionScheduler
    {
        /**
         * True while a reconnection attempt is running; connect() waits on it.
         */
        private AtomicBoolean isAutoConnectionRunning = new AtomicBoolean();
        private ScheduledExecutorService ses;
        /**
         * Attempts left before runs stop trying, refilled from the configuration each time the
         * scheduler starts. Example: a count of 3 allows three attempts, after which runs return
         * at once until the scheduler is started again.
         */
        private int sesCount;

        /**
         * Does nothing when auto-connection is disabled, the connection string is empty or reading
         * the configuration fails. Otherwise it replaces any existing executor, so this instance
         * keeps one at a time, clears the running flag and schedules the first run with no delay.
         */
        private void startScheduler()
        {
            try
            {
                String conStr = ppekk.getConfiguration(uuid).getConfiguration().getChduConnectionString();
                if (!Configuration.isChduCommunicationAutoConnectionEnabled() || conStr == null || conStr.isEmpty())
                {
                    return;
                }
            }
            catch (EKasaException e)
            {
                return;
            }

            if (ses != null)
            {
                ses.shutdown();
                ses = null;
            }
            sesCount = Configuration.getChduAutoReconnectionCount();
            ses = Executors.newScheduledThreadPool(1);
            logger.info("Autoconnection sheduler starting");
            isAutoConnectionRunning.set(false);

            CHDU.this.communicationTimestamp.set(System.currentTimeMillis());
            // The period comes from the configuration in milliseconds. On a single-thread pool,
            // fixed-rate runs never overlap, so a long attempt delays the next one.
            ses.scheduleAtFixedRate(new ConnectRunable(), 0, Configuration.getCchduAutoConnectionRepeatTime(), TimeUnit.MILLISECONDS);
        }

        /**
         * shutdown() stops future periodic runs; a run already in progress is not interrupted and
         * finishes.
         */
        private void stopScheduler()
        {
            logger.debug("Keepalive sheduler shutdown");
            if (ses != null)
            {
                ses.shutdown();
                ses = null;
            }
        }

        private class ConnectRunable implements Runnable
        {
            /**
             * Acts only when connectionState is Disconnected and attempts remain, so a connected
             * or never-connected instance is left alone. Each attempt takes one from sesCount and
             * sets the flag that connect() waits on. On success it calls initChdu, which restarts
             * the scheduler and refills the count. Any exception sets the state back to
             * Disconnected, and the flag is cleared in finally.
             */
            @Override
            public void run()
            {
                try
                {
                    if (connectionState != ConnectionState.Disconnected)
                        return;

                    if (sesCount == 0)
                    {
                        return;
                    }
                    sesCount--;

                    // Reads the connection strings again on each attempt; unlike connect(), it
                    // does not try other baud rates.
                    String connectionString = ppekk.getConfiguration(uuid).getConfiguration().getChduConnectionString();
                    String secondaryConnectionString = "";
                    if (ppekk.getConfiguration(uuid).getConfiguration().getChduConnectionStringAlt() != null && ppekk.getConfiguration(uuid).getConfiguration().getChduConnectionStringAlt().length > 0)
                        secondaryConnectionString = ppekk.getConfiguration(uuid).getConfiguration().getChduConnectionStringAlt()[0];

                    isAutoConnectionRunning.set(true);
                    logger.info("Autoconnection started, remaining: " + sesCount);
                    final Chdu _chdu = ChduFactory.createInstance(connectionString, secondaryConnectionString);
                    if (connectToChdu(_chdu))
                    {
                        initChdu();
                    }
                    logger.info("Autoconnection success");
                }
                catch (Exception e)
                {
                    connectionState = ConnectionState.Disconnected;
                    logger.error("Autoconnection sheduler exception: " + e);
                }
                finally
                {
                    isAutoConnectionRunning.set(false);
                }
            }

        }
    }

    enum AutoConnectionSchedulerState
    {
        Initialized, Started, Running, FinishedOK, FinishedErr
    }

    private enum ConnectionState
    {
        Created, Connected, Disconnected
    }

    /**
     * Maps session-layer events onto chduListener and ignores frame-level and connect events.
     * OnDisconnected turns a dropped link into the Disconnected state that the reconnection task
     * waits for.
     */
    private class ConnectionStatusChangedListener implements SessionLayer.SessionLayerListener
    {
        @Override
        public void OnConnected()
        {
            return;
        }

        @Override
        public void OnDisconnected()
        {
            connectionState = ConnectionState.Disconnected;
            if (chduListener != null)
            {
                chduListener.onChduDisconnect(CHDU.this);
            }
        }

        @Override
        public void OnCommandTransmitionStarted()
        {
            if (chduListener != null)
            {
                chduListener.onChduPacketTransmitStart();
            }
        }

        @Override
        public void OnCommandFrameTransmitted(int sent)
        {
            return;
        }

        /**
         * Transmit and receive end events pass false on success and true on error.
         */
        @Override
        public void OnCommandTransmitted(long totalSent)
        {
            if (chduListener != null)
            {
                chduListener.onChduPacketTransmitEnd(false);
            }
        }

        @Override
        public void OnCommandTransmitionError()
        {
            if (chduListener != null)
            {
                chduListener.onChduPacketTransmitEnd(true);
            }
        }

        @Override
        public void OnCommandReceiveStarted()
        {
            if (chduListener != null)
            {
                chduListener.onChduPacketReceiveStart();
            }
        }

        @Override
        public void OnCommandFrameReceived(int received)
        {
            return;
        }

        @Override
        public void OnCommandReceived(long totalReceived)
        {
            if (chduListener != null)
            {
                chduListener.onChduPacketReceiveEnd(false);
            }
        }

        @Override
        public void onCommandReceivingError()
        {
            if (chduListener != null)
            {
                chduListener.onChduPacketReceiveEnd(true);
            }
        }
    }

    /**
     * Copies each round-trip time reported by the session layer into the shared ConnectionInfo.
     */
    private class RttStatusChangedListener implements SessionLayer.OnRttStatusChangedListener
    {
        private ConnectionInfo info;

        RttStatusChangedListener(ConnectionInfo info)
        {
            this.info = info;
        }

        @Override
        public void OnChange(long rtt)
        {
            info.setRtt(rtt);
        }
    }

    /**
     * Forwards ID changes from the shared transaction counter to chduListener, rebuilding the old
     * and new values as Transaction.ID objects from their dirSeq and transSeq pairs.
     */
    private class TransactionIDListener implements Transaction.IDListener
    {
        @Override
        public void onChduTransactionIdChanged(Object source, int oldDirSeq, int newDirSeq, int oldTransSeq, int newTransSeq, String transactionId)
        {
            if (chduListener != null)
            {
                chduListener.onChduTransactionIdChanged(CHDU.this, new Transaction.ID(oldDirSeq, oldTransSeq), new Transaction.ID(newDirSeq, newTransSeq));
            }
        }
    }

    /**
     * Counts packets and errors in the shared ConnectionInfo and ignores the length and error flag
     * of each packet; connect() calls reset() before each attempt.
     */
    private class TransportLayerListener implements TransportLayer.Listener
    {
        private ConnectionInfo info;

        TransportLayerListener(ConnectionInfo info)
        {
            this.info = info;
        }

        public void reset()
        {
            info.reset();
        }

        @Override
        public void onPacketCrcError()
        {
            info.incrementCrcErrors();
        }

        @Override
        public void onPacketHeaderError()
        {
            info.incrementHeaderErrors();
        }

        @Override
        public void onPacketTransmitted(int length, boolean error)
        {
            info.incrementPacketsTransmitted();
        }

        @Override
        public void onPacketReceived(int length, boolean error)
        {
            info.incrementPacketsReceived();
        }
    }

}
