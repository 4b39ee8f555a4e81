package root.int_;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import root.long_.new_;

import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;

/**
 * Instances of this class may be created only with ChduConnectionFactory.
 */

public class ChduConnectionImpl implements ChduConnection {
    private final Logger logger = LoggerManager.getLogger(ChduConnectionImpl.class.getName());

    private int packetSize;
    /**
     * True while the primary driver is the active one; switchDriver reads it to decide how to
     * probe the secondary driver.
     */
    private boolean usingPrimary;
    private root.catch_.do_ primaryDriver;
    private root.catch_.do_ secondaryDriver;
    private root.else_.do_ socket;
    /**
     * Created only by open, so every command method relies on open having completed first.
     */
    private root.case_.do_ protocol;


    /* package private */ ChduConnectionImpl(int packetSize, root.else_.do_ socket, root.catch_.do_ primaryDriver, root.catch_.do_ secondaryDriver) {
        this.packetSize = packetSize;
        this.socket = socket;
        this.primaryDriver = primaryDriver;
        this.secondaryDriver = secondaryDriver;
    }

    /* package private */ ChduConnectionImpl(int packetSize, root.else_.do_ socket) {
        this.packetSize = packetSize;
        this.socket = socket;
        // Without an explicit primary driver, the socket's current driver is used and the
        // secondary stays null, which turns off failover.
        this.primaryDriver = socket.goto__2();
    }


    @Override
    public final void open() throws root.byte_.if_ {
        try {
            logger.info("Connecting primary socket");
            // Set before connecting so the flag already says primary if the attempt fails and
            // there is no secondary.
            usingPrimary = true;
            socket.do__7(primaryDriver);
            socket.do__4();
            socket.int__2();
            protocol = new root.case_.do_(packetSize, socket);
            logger.info("Primary socket created");
        } catch (root.void_.for_ e) {
            logger.info("Primary socket connection error");
            if (secondaryDriver != null) {
                try {
                    logger.info("Connecting secondary socket");
                    this.socket.do__7(secondaryDriver);
                    this.socket.do__4();
                    this.socket.int__2();
                    protocol = new root.case_.do_(packetSize, socket);
                    usingPrimary = false;
                } catch (root.void_.for_ ex) {
                    logger.error("Connecting error");
                    // The primary's exception is kept as the cause; the secondary's own exception
                    // is only logged.
                    throw new root.byte_.if_(2, e);
                }
            } else {
                throw new root.byte_.if_(2, e);
            }
        }
    }

    /**
     * If fast driver switching is enabled in the configuration, the primary driver is tried first and the
     * secondary driver is used when the primary one is not alive. Afterwards the socket is switched to the
     * selected driver.
     */
    @Override
    public final void switchDriver() throws root.byte_.if_ {

        // When fast switching is off, the driver is left as is and the socket is only reconnected
        // below.
        if (Configuration.isFastDriverSwitch()) {

            // The primary is preferred whenever it reports Yes, even if the secondary is the one
            // currently in use.
            if (primaryDriver != null  && primaryDriver.do__6(true) == root.catch_.do_.do__2.Yes) {
                // we are setting primary one, because primary can be alive
                usingPrimary = true;
                socket.do__7(primaryDriver);
            } else if (secondaryDriver != null) {
                // we are setting secondary because primary was dead

                // now we check if this secondary connection is alive
                if (!usingPrimary) {
                    if (secondaryDriver.do__6(false) == root.catch_.do_.do__2.Yes) {
                        socket.do__7(secondaryDriver);
                    }
                }

                // Coming from the primary: the secondary is probed with true and taken over only
                // if it reports Yes; otherwise the socket keeps its current driver.
                if (usingPrimary) {
                    if (secondaryDriver.do__6(true) == root.catch_.do_.do__2.Yes) {
                        socket.do__7(secondaryDriver);
                        usingPrimary = false;
                    }
                }
            } else {
                socket.do__7(primaryDriver); // no secondary driver, so the primary one stays in use
            }
        }

        // Any failure while reconnecting is turned into error code 2, and the cause is dropped.
        if (socket != null){
            try {
                socket.if__3();
            } catch (root.void_.for_ e){
                throw new root.byte_.if_(2);
            }
            logger.info("Using: " + socket.goto__2().getClass().getName());
        }
    }

    /**
     * Releases the socket; errors are ignored.
     */
    @Override
    public final void release() {
        if (socket != null) {
            try {
                socket.for__3();
            } catch (root.void_.for_ ignored) {
            }
        }
    }

    @Override
    public final boolean isConnected() {
        if (this.socket == null) {
            return false;
        }

        return this.socket.new__2();
    }


    
    /**
     * Aborts the current operation on the socket.
     */
    @Override
    public final void abort() {
        // Fails with NullPointerException when the socket is null, unlike isConnected and release.
        socket.char__2();
    }


    @Override
    public final root.char_.if_ poll(sk.renbelix.chdu.parameter.int_.do_ device, Date timestamp) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__6(device, timestamp);
        logger.info("Polling: " + device.name());

        long start1 = System.currentTimeMillis();
        // An empty stream is passed because a poll has no payload.
        root.char_.if_  returned = protocol.do__6(command, false, new ByteArrayInputStream(new byte[0]));
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command Polling result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.if_ writeTransaction(Transaction.do_ tranType, Date timestamp, Transaction.ID tranId, InputStream content) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__4(tranType, timestamp, tranId);

        long start1 = System.currentTimeMillis();

        logger.info("Command writeTransaction: " + tranType.do__4 + ": " + new_.do__4(command));
        root.char_.if_  returned = this.protocol.do__6(command, false, content);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command writeTransaction result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.if_ writeTransactionContinuous(boolean isContinous, Date timestamp, Transaction.ID tranId, InputStream data) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__5(isContinous, timestamp, tranId);

        long start1 = System.currentTimeMillis();

        logger.info("Command writeTransactionContinuousPrinting: " + isContinous + ": " + new_.do__4(command));
        root.char_.if_  returned = this.protocol.do__6(command, true, data);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command writeTransaction result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.if_ writeTransactionAlt(Transaction.do_ tranType, Date timestamp, Transaction.ID tranId, InputStream content) throws root.byte_.if_ {
        byte[] command = root.new_.if_.for__3(tranType, timestamp, tranId);

        long start1 = System.currentTimeMillis();

        logger.info("Command writeTransaction: " + tranType.do__4 + ": " + new_.do__4(command));
        root.char_.if_  returned = this.protocol.do__6(command, false, content);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command writeTransaction result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.do_ writeEscapeSequenceAt(Transaction.do_ tranType, Date timestamp, Transaction.ID tranId, OutputStream outputContent) throws root.byte_.if_ {
        byte[] command = root.new_.if_.int__2(tranType, timestamp, tranId);
        logger.info("Command writeEscapeSequence: " + new_.do__4(command));

        long start1 = System.currentTimeMillis();
        root.char_.do_ returned = protocol.do__7(command, outputContent);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command writeEscapeSequence result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.do_ writeEscapeSequence(sk.renbelix.chdu.parameter.if_.do_ sequenceType, Transaction.ID tranId, int expectedNumberOfPackets, InputStream inputContent, OutputStream outputContent) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__12(sequenceType, tranId, expectedNumberOfPackets);
        logger.info("Command writeEscapeSequence: " + new_.do__4(command));

        long start1 = System.currentTimeMillis();
        root.char_.do_ returned = protocol.do__8(command, inputContent, outputContent);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command writeEscapeSequence result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.if_ writeOthers(sk.renbelix.chdu.parameter.for_.for__2 fileType, Date timestamp, InputStream... content) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__7(fileType, timestamp);
        logger.info("Command writeOthers " + fileType.name() + ": " + new_.do__4(command));

        long start1 = System.currentTimeMillis();
        // TODO: Will these inputstreams be automatically closed?
        root.char_.if_ returned = protocol.do__6(command, false, content);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command writeOthers result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.do_ readTransaction(Transaction.do_ tranType, Transaction.ID tranNum, OutputStream result) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__8(tranType, tranNum);
        logger.info("Command readTransaction " + tranType.do__4 + ": " + new_.do__4(command));

        long start1 = System.currentTimeMillis();
        root.char_.do_ returned = protocol.do__7(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readTransaction result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.do_ readTransactionByDate(Transaction.do_ tranType, Date tranDate, Transaction.ID tranNum, OutputStream result) throws root.byte_.if_ {
        byte[] command = root.new_.if_.if__3(tranType, tranDate, tranNum);
        logger.info("Command readTransaction: " + new_.do__4(command));

        long start1 = System.currentTimeMillis();
        root.char_.do_ returned = protocol.do__7(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readTransaction result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.do_ readOthers(sk.renbelix.chdu.parameter.for_.do_ fileType, OutputStream result) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__10(fileType);
        logger.info("Command readOthers " + fileType.name() + ": " + new_.do__4(command));

        long start1 = System.currentTimeMillis();
        root.char_.do_ returned = protocol.do__7(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readOthers result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.do_ readOthersByDate(sk.renbelix.chdu.parameter.for_.do_ fileType, Date date, OutputStream result) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__9(fileType, date);
        logger.info("Command readOthers: " + new_.do__4(command));

        long start1 = System.currentTimeMillis();
        root.char_.do_ returned = protocol.do__7(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readOthers result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.do_ readBin(sk.renbelix.chdu.parameter.for_.if_ binFile, int expectedNumberOfPackets, OutputStream result) throws root.byte_.if_ {
        // Only the bin file's do__4 field goes into the command, not the whole parameter.
        byte[] command = root.new_.if_.do__11(binFile.do__4, expectedNumberOfPackets);

        long start1 = System.currentTimeMillis();
        logger.info("Command readBin: " + new_.do__4(command));
        root.char_.do_ returned = protocol.do__7(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readBin result: " + returned.toString());
        return returned;
    }

    @Override
    public final void interrupt() throws root.byte_.if_ {
        // Set stop flag on protocol
        root.case_.do_ protocol  = this.protocol;
        // The stop flag is cleared only while the protocol lock is held, which tells the running
        // command to stop.
        if (protocol.do__4.isLocked())
        {
            protocol.if__3.set(false);
        }

        logger.info("Command interrupt");

        long start1 = System.currentTimeMillis();
        // Goes through poll, so the cancel request is timed and logged like any other command, and
        // it throws if the protocol was never created.
        root.char_.if_ returned = poll(sk.renbelix.chdu.parameter.int_.do_.CancelProcess, new Date());
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + " result: " + returned.toString());
    }

    @Override
    public final root.char_.do_ readCopiesCount(Transaction.do_ tranType, Transaction.ID tranId, OutputStream result) throws root.byte_.if_ {
        byte[] command = root.new_.if_.if__5(tranType, tranId);
        logger.info("Command readNumberOfTransactionCopies " + tranType.do__4 + ": " + new_.do__4(command));

        long start1 = System.currentTimeMillis();
        root.char_.do_ returned = protocol.do__7(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readNumberOfTransactionCopies result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.do_ readOthersCopiesCount(sk.renbelix.chdu.parameter.for_.do_ fileType, OutputStream result) throws root.byte_.if_ {
        byte[] command = root.new_.if_.if__4(fileType);

        logger.info("Command readNumberOfOthersCopies: " + new_.do__4(command));

        long start1 = System.currentTimeMillis();
        root.char_.do_ returned = protocol.do__7(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readNumberOfOthersCopies result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.do_ readTransactionCopy(Transaction.do_ tranType, Transaction.ID tranId, String copyNum, OutputStream result) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__17(tranType, tranId, copyNum);
        logger.info("Command readTransaction " + tranType.do__4 + ": " + new_.do__4(command));

        long start1 = System.currentTimeMillis();
        root.char_.do_ returned = protocol.do__7(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readTransaction result: " + returned.toString());
        return returned;
    }

    @Override
    public final root.char_.do_ readOthersCopy(sk.renbelix.chdu.parameter.for_.do_ fileType, String copyNum, OutputStream result) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__18(fileType, copyNum);
        logger.info("Command readTransaction " + fileType.name() + ": " + new_.do__4(command));

        long start1 = System.currentTimeMillis();
        root.char_.do_ returned = protocol.do__7(command, result);
        long delta1 = System.currentTimeMillis() - start1;

        logger.info("Delta: " + delta1 + "[ms] " + "Command readTransaction result: " + returned.toString());
        return returned;
    }
}
