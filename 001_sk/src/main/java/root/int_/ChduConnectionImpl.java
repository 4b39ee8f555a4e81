/*
 * Implements ChduConnection over a SecureSessionClient that can point at a primary or a secondary
 * physical driver. open connects the socket, trying the primary first and the secondary after a
 * ReadException, and only then creates the DataTransfer that every command uses. Each command
 * method builds its bytes with PacketBuilder, logs them in hex, and runs them through DataTransfer
 * send, receive or sendAndReceive. It then logs the elapsed milliseconds with the result.
 * switchDriver re-selects the driver and restarts the socket; interrupt clears a running transfer
 * before polling a cancel command.
 */
package root.int_;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import root.long_.HexUtil;

import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;

/**
 * Instances of this class may be created only with ChduConnectionFactory.
 */

public class ChduConnectionImpl implements ChduConnection {
    private final Logger logger = LoggerManager.getLogger(ChduConnectionImpl.class.getName());

    /**
     * Passed to each DataTransfer that open creates.
     */
    private int packetSize;
    /**
     * Records which driver the socket was last set to; switchDriver uses it to decide how to query
     * the secondary driver.
     */
    private boolean usingPrimary;
    private root.catch_.PhysicalDriver primaryDriver;
    /**
     * Null when the two-argument constructor was used, which leaves open without a fallback and
     * makes switchDriver keep the primary.
     */
    private root.catch_.PhysicalDriver secondaryDriver;
    private root.else_.SecureSessionClient socket;
    /**
     * Null until open succeeds; every command method dereferences it, so open must succeed first.
     */
    private root.case_.DataTransfer protocol;


    /* package private */ ChduConnectionImpl(int packetSize, root.else_.SecureSessionClient socket, root.catch_.PhysicalDriver primaryDriver, root.catch_.PhysicalDriver secondaryDriver) {
        // Used by the factory when a secondary connection string was given.
        this.packetSize = packetSize;
        this.socket = socket;
        this.primaryDriver = primaryDriver;
        this.secondaryDriver = secondaryDriver;
    }

    /* package private */ ChduConnectionImpl(int packetSize, root.else_.SecureSessionClient socket) {
        this.packetSize = packetSize;
        this.socket = socket;
        // The primary driver is whatever the socket already holds; secondaryDriver stays null.
        this.primaryDriver = socket.getDriver();
    }


    @Override
    public final void open() throws root.byte_.ErrorCodeException {
        // For each driver the order is setDriver, initialize, connect, and only then a new
        // DataTransfer, so a failed connect leaves the previous protocol in place.
        try {
            logger.info("Connecting primary socket");
            // Set before the attempt; if the primary and then the secondary both fail, it remains
            // true.
            usingPrimary = true;
            socket.setDriver(primaryDriver);
            socket.initialize();
            socket.connect();
            protocol = new root.case_.DataTransfer(packetSize, socket);
            logger.info("Primary socket created");
        } catch (root.void_.ReadException e) {
            logger.info("Primary socket connection error");
            if (secondaryDriver != null) {
                try {
                    logger.info("Connecting secondary socket");
                    // The same socket object is reused; only its driver is swapped.
                    this.socket.setDriver(secondaryDriver);
                    this.socket.initialize();
                    this.socket.connect();
                    protocol = new root.case_.DataTransfer(packetSize, socket);
                    // Flipped only after the secondary connection and its DataTransfer are in
                    // place.
                    usingPrimary = false;
                } catch (root.void_.ReadException ex) {
                    logger.error("Connecting error");
                    // Error code 2 wraps the primary's exception e as its cause, not the
                    // secondary's ex.
                    throw new root.byte_.ErrorCodeException(2, e);
                }
            } else {
                // Without a secondary driver a primary failure goes straight out as code 2.
                throw new root.byte_.ErrorCodeException(2, e);
            }
        }
    }

    /**
     * If fast driver switching is enabled in the configuration, the primary driver is tried first and the
     * secondary driver is used when the primary one is not alive. Afterwards the socket is switched to the
     * selected driver.
     */
    @Override
    public final void switchDriver() throws root.byte_.ErrorCodeException {

        // With fast switching off, no driver is chosen and only the restart below runs, on
        // whatever driver the socket holds.
        if (Configuration.isFastDriverSwitch()) {

            // The primary is preferred whenever it exists and query(true) answers Yes; any other
            // answer falls through to the secondary checks.
            if (primaryDriver != null  && primaryDriver.query(true) == root.catch_.PhysicalDriver.Answer.Yes) {
                // we are setting primary one, because primary can be alive
                usingPrimary = true;
                // No liveness check of the secondary happens on this path; the restart below then
                // runs on the primary.
                socket.setDriver(primaryDriver);
            } else if (secondaryDriver != null) {
                // we are setting secondary because primary was dead

                // now we check if this secondary connection is alive
                if (!usingPrimary) {
                    // Already on the secondary: it is re-checked with query(false) and re-set only
                    // if it answers Yes; otherwise the socket keeps its driver and usingPrimary
                    // stays false.
                    if (secondaryDriver.query(false) == root.catch_.PhysicalDriver.Answer.Yes) {
                        socket.setDriver(secondaryDriver);
                    }
                }

                // This block never runs right after the one above, because that block does not
                // change usingPrimary. Example: the primary is dead, the socket is on the primary,
                // and the secondary answers Yes to query(true). The socket then moves to the
                // secondary and usingPrimary becomes false. If the secondary does not answer Yes,
                // nothing changes.
                if (usingPrimary) {
                    if (secondaryDriver.query(true) == root.catch_.PhysicalDriver.Answer.Yes) {
                        socket.setDriver(secondaryDriver);
                        usingPrimary = false;
                    }
                }
            } else {
                socket.setDriver(primaryDriver); // no secondary driver, so the primary one stays in use
            }
        }

        if (socket != null){
            try {
                // Restart runs whether or not a new driver was chosen; a ReadException becomes
                // code 2 without its cause.
                socket.restart();
            } catch (root.void_.ReadException e){
                throw new root.byte_.ErrorCodeException(2);
            }
            // Logs the class name of the driver now active.
            logger.info("Using: " + socket.getDriver().getClass().getName());
        }
    }

    /**
     * Releases the socket; errors are ignored.
     */
    @Override
    public final void release() {
        if (socket != null) {
            try {
                // A ReadException from stop is swallowed, so release does not report it.
                socket.stop();
            } catch (root.void_.ReadException ignored) {
            }
        }
    }

    @Override
    public final boolean isConnected() {
        // A null socket counts as not connected instead of throwing.
        if (this.socket == null) {
            return false;
        }

        return this.socket.isConnected();
    }


    
    /**
     * Aborts the current operation on the socket.
     */
    @Override
    public final void abort() {
        // Closes the socket directly, without touching DataTransfer's running flag, unlike
        // interrupt.
        socket.closeSocket();
    }


    @Override
    public final root.char_.WriteResult poll(sk.renbelix.chdu.parameter.ChduResponse.Command device, Date timestamp) throws root.byte_.ErrorCodeException {
        // The command is built from the device value and timestamp; the empty stream passed to
        // send means no payload follows it.
        byte[] command = root.new_.PacketBuilder.buildIntTypeRecord(device, timestamp);
        logger.info("Polling: " + device.name());

        // The measured time covers only the transfer call, not command building or the hex
        // logging; the same holds for most commands below.
        long start1 = System.currentTimeMillis();
        // An empty ByteArrayInputStream gives send a non-null stream with zero bytes.
        root.char_.WriteResult  returned = protocol.send(command, false, new ByteArrayInputStream(new byte[0]));
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command Polling result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.WriteResult writeTransaction(Transaction.Type tranType, Date timestamp, Transaction.ID tranId, InputStream content) throws root.byte_.ErrorCodeException {
        // Built with buildDateRequest; writeTransactionAlt differs only in using buildNewRecord.
        byte[] command = root.new_.PacketBuilder.buildDateRequest(tranType, timestamp, tranId);

        long start1 = System.currentTimeMillis();

        logger.info("Command writeTransaction: " + tranType.getString() + ": " + HexUtil.toHex(command));
        root.char_.WriteResult  returned = this.protocol.send(command, false, content);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command writeTransaction result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.WriteResult writeTransactionContinuous(boolean isContinous, Date timestamp, Transaction.ID tranId, InputStream data) throws root.byte_.ErrorCodeException {
        // The continuous flag is encoded in the command together with the timestamp and
        // transaction id.
        byte[] command = root.new_.PacketBuilder.buildPacket(isContinous, timestamp, tranId);

        long start1 = System.currentTimeMillis();

        logger.info("Command writeTransactionContinuousPrinting: " + isContinous + ": " + HexUtil.toHex(command));
        // The only send in this class that passes true as the second argument; poll and the other
        // writes pass false.
        root.char_.WriteResult  returned = this.protocol.send(command, true, data);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command writeTransaction result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.WriteResult writeTransactionAlt(Transaction.Type tranType, Date timestamp, Transaction.ID tranId, InputStream content) throws root.byte_.ErrorCodeException {
        // Same send call and log labels as writeTransaction, so log lines from the two methods
        // look alike; only the builder differs.
        byte[] command = root.new_.PacketBuilder.buildNewRecord(tranType, timestamp, tranId);

        long start1 = System.currentTimeMillis();

        logger.info("Command writeTransaction: " + tranType.getString() + ": " + HexUtil.toHex(command));
        root.char_.WriteResult  returned = this.protocol.send(command, false, content);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command writeTransaction result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.ReadResult writeEscapeSequenceAt(Transaction.Type tranType, Date timestamp, Transaction.ID tranId, OutputStream outputContent) throws root.byte_.ErrorCodeException {
        // No payload is sent: the command goes through receive, and the reply is written to
        // outputContent.
        byte[] command = root.new_.PacketBuilder.buildDateTimeRecord(tranType, timestamp, tranId);
        logger.info("Command writeEscapeSequence: " + HexUtil.toHex(command));

        long start1 = System.currentTimeMillis();
        root.char_.ReadResult returned = protocol.receive(command, outputContent);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command writeEscapeSequence result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.ReadResult writeEscapeSequence(sk.renbelix.chdu.parameter.ChduContext.EscSequence sequenceType, Transaction.ID tranId, int expectedNumberOfPackets, InputStream inputContent, OutputStream outputContent) throws root.byte_.ErrorCodeException {
        // The expected packet count is encoded in the command; sendAndReceive then streams
        // inputContent out and writes the reply into outputContent.
        byte[] command = root.new_.PacketBuilder.buildFileRequest(sequenceType, tranId, expectedNumberOfPackets);
        logger.info("Command writeEscapeSequence: " + HexUtil.toHex(command));

        long start1 = System.currentTimeMillis();
        root.char_.ReadResult returned = protocol.sendAndReceive(command, inputContent, outputContent);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command writeEscapeSequence result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.WriteResult writeOthers(sk.renbelix.chdu.parameter.ChduParameters.MessageType fileType, Date timestamp, InputStream... content) throws root.byte_.ErrorCodeException {
        // Built from the message type and timestamp; the varargs array of streams is then passed
        // to send unchanged.
        byte[] command = root.new_.PacketBuilder.buildForRecord(fileType, timestamp);
        logger.info("Command writeOthers " + fileType.name() + ": " + HexUtil.toHex(command));

        long start1 = System.currentTimeMillis();
        // TODO: Will these inputstreams be automatically closed?
        root.char_.WriteResult returned = protocol.send(command, false, content);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command writeOthers result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.ReadResult readTransaction(Transaction.Type tranType, Transaction.ID tranNum, OutputStream result) throws root.byte_.ErrorCodeException {
        // The read commands share one pattern: build the command, then receive writes the device
        // reply into the caller's stream, which this method neither flushes nor closes.
        byte[] command = root.new_.PacketBuilder.buildTransactionHeader(tranType, tranNum);
        logger.info("Command readTransaction " + tranType.getString() + ": " + HexUtil.toHex(command));

        long start1 = System.currentTimeMillis();
        root.char_.ReadResult returned = protocol.receive(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readTransaction result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.ReadResult readTransactionByDate(Transaction.Type tranType, Date tranDate, Transaction.ID tranNum, OutputStream result) throws root.byte_.ErrorCodeException {
        // Same as readTransaction, but the command builder also takes the date.
        byte[] command = root.new_.PacketBuilder.buildTransactionRecord(tranType, tranDate, tranNum);
        logger.info("Command readTransaction: " + HexUtil.toHex(command));

        long start1 = System.currentTimeMillis();
        root.char_.ReadResult returned = protocol.receive(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readTransaction result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.ReadResult readOthers(sk.renbelix.chdu.parameter.ChduParameters.DataType fileType, OutputStream result) throws root.byte_.ErrorCodeException {
        // Built from the data type alone via buildRecord.
        byte[] command = root.new_.PacketBuilder.buildRecord(fileType);
        logger.info("Command readOthers " + fileType.name() + ": " + HexUtil.toHex(command));

        long start1 = System.currentTimeMillis();
        root.char_.ReadResult returned = protocol.receive(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readOthers result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.ReadResult readOthersByDate(sk.renbelix.chdu.parameter.ChduParameters.DataType fileType, Date date, OutputStream result) throws root.byte_.ErrorCodeException {
        // The date is an extra input to the command builder, as in readTransactionByDate.
        byte[] command = root.new_.PacketBuilder.buildRecordWithDate(fileType, date);
        logger.info("Command readOthers: " + HexUtil.toHex(command));

        long start1 = System.currentTimeMillis();
        root.char_.ReadResult returned = protocol.receive(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readOthers result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.ReadResult readBin(sk.renbelix.chdu.parameter.ChduParameters.Drive binFile, int expectedNumberOfPackets, OutputStream result) throws root.byte_.ErrorCodeException {
        // Only the bin file's code field goes into the command, not the whole parameter.
        byte[] command = root.new_.PacketBuilder.buildSectorRecord(binFile.code, expectedNumberOfPackets);

        // Unlike the other commands, the clock starts before the log call, so the logged delta
        // here includes the hex logging.
        long start1 = System.currentTimeMillis();
        logger.info("Command readBin: " + HexUtil.toHex(command));
        root.char_.ReadResult returned = protocol.receive(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readBin result: " + returned.toString());
        return returned;
    }

    @Override
    public final void interrupt() throws root.byte_.ErrorCodeException {
        // Set stop flag on protocol
        root.case_.DataTransfer protocol  = this.protocol;
        // running is cleared only while the lock reports held; otherwise the flag is left as is
        // and only the cancel poll follows.
        if (protocol.lock.isLocked())
        {
            protocol.running.set(false);
        }

        logger.info("Command interrupt");

        long start1 = System.currentTimeMillis();
        // The cancel goes through poll on the same protocol; its WriteResult is only logged, not
        // returned, and an ErrorCodeException from poll propagates.
        root.char_.WriteResult returned = poll(sk.renbelix.chdu.parameter.ChduResponse.Command.CancelProcess, new Date());
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + " result: " + returned.toString());
    }

    @Override
    public final root.char_.ReadResult readCopiesCount(Transaction.Type tranType, Transaction.ID tranId, OutputStream result) throws root.byte_.ErrorCodeException {
        // The command names the transaction by type and id; the count arrives in the output
        // stream.
        byte[] command = root.new_.PacketBuilder.buildIdRecord(tranType, tranId);
        logger.info("Command readNumberOfTransactionCopies " + tranType.getString() + ": " + HexUtil.toHex(command));

        long start1 = System.currentTimeMillis();
        root.char_.ReadResult returned = protocol.receive(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readNumberOfTransactionCopies result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.ReadResult readOthersCopiesCount(sk.renbelix.chdu.parameter.ChduParameters.DataType fileType, OutputStream result) throws root.byte_.ErrorCodeException {
        // Uses buildReadRecord with just the data type, whereas readOthers uses buildRecord with
        // the same input.
        byte[] command = root.new_.PacketBuilder.buildReadRecord(fileType);

        logger.info("Command readNumberOfOthersCopies: " + HexUtil.toHex(command));

        long start1 = System.currentTimeMillis();
        root.char_.ReadResult returned = protocol.receive(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readNumberOfOthersCopies result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.ReadResult readTransactionCopy(Transaction.Type tranType, Transaction.ID tranId, String copyNum, OutputStream result) throws root.byte_.ErrorCodeException {
        // The copy number goes to the builder as the given String.
        byte[] command = root.new_.PacketBuilder.buildCopyRecord(tranType, tranId, copyNum);
        logger.info("Command readTransaction " + tranType.getString() + ": " + HexUtil.toHex(command));

        long start1 = System.currentTimeMillis();
        root.char_.ReadResult returned = protocol.receive(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readTransaction result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.ReadResult readOthersCopy(sk.renbelix.chdu.parameter.ChduParameters.DataType fileType, String copyNum, OutputStream result) throws root.byte_.ErrorCodeException {
        // Same as readTransactionCopy, but keyed by data type instead of transaction type and id.
        byte[] command = root.new_.PacketBuilder.buildReadCopy(fileType, copyNum);
        logger.info("Command readTransaction " + fileType.name() + ": " + HexUtil.toHex(command));

        long start1 = System.currentTimeMillis();
        root.char_.ReadResult returned = protocol.receive(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readTransaction result: " + returned.toString());
        return returned;
    }
}
