/*
 * Implements Connection on top of one active socket chosen at connect time: the primary, or the
 * secondary if the primary fails and a secondary was supplied. Every command method follows the
 * same path. A static builder in root.new_.if_ turns the arguments into command bytes, the bytes
 * are logged in hex, and the shared commandExecutor runs them while the elapsed milliseconds and
 * the result are logged. Writes go through do__5 with input streams, reads through do__6 with an
 * output stream, and the escape sequence through do__7 with both.
 */
package root.int_;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import root.case_.try_;
import root.this_.new_;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

public class DefaultConnection implements Connection {
    private final Logger logger = LoggerManager.getLogger(DefaultConnection.class.getName());
    private int packetSize;
    private root.goto_.do_ primarySocket;
    private root.goto_.do_ secondarySocket;
    /**
     * Null before connect and while it runs, so isReady reports false until a socket has opened.
     */
    private root.goto_.do_ activeSocket;
    /**
     * Rebuilt on every successful connect around whichever socket is then active.
     */
    private root.char_.do_ commandExecutor;

    DefaultConnection(int packetSize, root.goto_.do_ primarySocket, root.goto_.do_ secondarySocket) {
        this.packetSize = packetSize;
        this.primarySocket = primarySocket;
        this.secondarySocket = secondarySocket;
    }

    /**
     * With no secondary socket, connect has no fallback and fails as soon as the primary fails.
     */
    DefaultConnection(int packetSize, root.goto_.do_ socket) {
        this.packetSize = packetSize;
        this.primarySocket = socket;
    }

    /**
     * Readies each socket with do__4 and then if__3; a socket becomes active only after both calls
     * return.
     */
    @Override
    public final void connect() throws root.byte_.if_ {
        try {
            this.activeSocket = null;
            this.logger.info("Connecting primary socket");
            this.primarySocket.do__4();
            this.primarySocket.if__3();
            this.activeSocket = this.primarySocket;
            this.commandExecutor = new root.char_.do_(this.packetSize, this.activeSocket);
            this.logger.info("Primary socket created");
        } catch (root.break_.for_ e) {
            this.logger.info("Primary socket connection error");
            if (this.secondarySocket == null) {
                throw new root.byte_.if_(2, e);
            } else {
                try {
                    this.logger.info("Connecting secondary socket");
                    this.secondarySocket.do__4();
                    this.secondarySocket.if__3();
                    this.activeSocket = this.secondarySocket;
                    this.commandExecutor = new root.char_.do_(this.packetSize, this.activeSocket);
                } catch (root.break_.for_ secondaryError) {
                    // A failure of the secondary also ends in code 2.
                    this.logger.error("Connecting error");
                    throw new root.byte_.if_(2, e);
                }
            }
        }
    }

    /**
     * False before connect, or after connect failed on every socket; otherwise the active socket
     * decides.
     */
    @Override
    public final boolean isReady() {
        if (this.activeSocket == null) {
            return false;
        } else {
            return this.activeSocket.for__3();
        }
    }

    /**
     * Needs a prior successful connect, because activeSocket is used directly.
     */
    @Override
    public final void reset() {
        this.activeSocket.byte__2();
    }

    @Override
    public final root.else_.WriteResult poll(root.case_.int_.do_ type, Date date) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__5(type, date);
        this.logger.info("Polling: " + type.name());
        long ts = System.currentTimeMillis();
        // Polling carries no payload, so an empty stream goes where the writes pass data.
        root.else_.WriteResult writeResult = this.commandExecutor.do__5(command, new ByteArrayInputStream(new byte[0]));
        this.logger.info("Delta: " + (System.currentTimeMillis() - ts) + "[ms] Command Polling result: " + writeResult.toString());
        return writeResult;
    }

    @Override
    public final root.else_.WriteResult writeTransaction(try_.for_ transaction, Date date, try_.do_ id, InputStream inputStream) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__4(transaction, date, id);
        long ts = System.currentTimeMillis();
        // Logs transaction.do__4 together with the hex of the command.
        this.logger.info("Command writeTransaction: " + transaction.do__4 + ": " + new_.do__4(command));
        root.else_.WriteResult writeResult = this.commandExecutor.do__5(command, inputStream);
        this.logger.info("Delta: " + (System.currentTimeMillis() - ts) + "[ms] Command writeTransaction result: " + writeResult.toString());
        return writeResult;
    }

    @Override
    public final root.else_.ReadResult writeEscapeSequence(root.case_.if_.do_ type, try_.do_ transactionId, int expectedBytes, InputStream inputStream, OutputStream outputStream) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__11(type, transactionId, expectedBytes);
        this.logger.info("Command writeEscapeSequence: " + new_.do__4(command));
        long ts = System.currentTimeMillis();
        // Unlike the other commands, this one passes both streams to do__7 and returns a
        // ReadResult.
        root.else_.ReadResult readResult = this.commandExecutor.do__7(command, inputStream, outputStream);
        this.logger.info("Delta: " + (System.currentTimeMillis() - ts) + "[ms] Command writeEscapeSequence result: " + readResult.toString());
        return readResult;
    }

    @Override
    public final root.else_.WriteResult writeData(root.case_.for_.for__2 type, Date date, InputStream... inputStreams) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__6(type, date);
        this.logger.info("Command writeOthers " + type.name() + ": " + new_.do__4(command));
        long ts = System.currentTimeMillis();
        // All payload streams are handed over together, in the order the caller gave them.
        root.else_.WriteResult writeResult = this.commandExecutor.do__5(command, inputStreams);
        this.logger.info("Delta: " + (System.currentTimeMillis() - ts) + "[ms] Command writeOthers result: " + writeResult.toString());
        return writeResult;
    }

    @Override
    public final root.else_.ReadResult readTransaction(try_.for_ transactionType, try_.do_ id, OutputStream outputStream) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__7(transactionType, id);
        this.logger.info("Command readTransaction " + transactionType.do__4 + ": " + new_.do__4(command));
        long ts = System.currentTimeMillis();
        root.else_.ReadResult readResult = this.commandExecutor.do__6(command, outputStream);
        this.logger.info("Delta: " + (System.currentTimeMillis() - ts) + "[ms] Command readTransaction result: " + readResult.toString());
        return readResult;
    }

    @Override
    public final root.else_.ReadResult readTransaction(try_.for_ transactionType, Date date, try_.do_ id, OutputStream outputStream) throws root.byte_.if_ {
        // This overload uses the builder if__3 instead of do__7; both overloads read through
        // do__6.
        byte[] command = root.new_.if_.if__3(transactionType, date, id);
        this.logger.info("Command readTransaction: " + new_.do__4(command));
        long ts = System.currentTimeMillis();
        root.else_.ReadResult readResult = this.commandExecutor.do__6(command, outputStream);
        this.logger.info("Delta: " + (System.currentTimeMillis() - ts) + "[ms] Command readTransaction result: " + readResult.toString());
        return readResult;
    }

    @Override
    public final root.else_.ReadResult readOthers(root.case_.for_.do_ type, OutputStream outputStream) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__9(type);
        this.logger.info("Command readOthers " + type.name() + ": " + new_.do__4(command));
        long ts = System.currentTimeMillis();
        root.else_.ReadResult readResult = this.commandExecutor.do__6(command, outputStream);
        this.logger.info("Delta: " + (System.currentTimeMillis() - ts) + "[ms] Command readOthers result: " + readResult.toString());
        return readResult;
    }

    @Override
    public final root.else_.ReadResult readOthers(root.case_.for_.do_ type, Date date, OutputStream outputStream) throws root.byte_.if_ {
        byte[] command = root.new_.if_.do__8(type, date);
        this.logger.info("Command readOthers: " + new_.do__4(command));
        long ts = System.currentTimeMillis();
        root.else_.ReadResult readResult = this.commandExecutor.do__6(command, outputStream);
        this.logger.info("Delta: " + (System.currentTimeMillis() - ts) + "[ms] Command readOthers result: " + readResult.toString());
        return readResult;
    }

    @Override
    public final root.else_.ReadResult readBin(root.case_.for_.if_ binType, int sector, OutputStream outputStream) throws root.byte_.if_ {
        // Only binType.do__4 and the sector number go into the command.
        byte[] command = root.new_.if_.do__10(binType.do__4, sector);
        long ts = System.currentTimeMillis();
        this.logger.info("Command readBin: " + new_.do__4(command));
        root.else_.ReadResult readResult = this.commandExecutor.do__6(command, outputStream);
        this.logger.info("Delta: " + (System.currentTimeMillis() - ts) + "[ms] Command readBin result: " + readResult.toString());
        return readResult;
    }

    /**
     * Sends a CancelProcess poll dated now through the same executor, and only logs its result.
     * The if__3 flag is cleared only while do__4 reports its lock as held, so an idle executor is
     * left as it is.
     */
    @Override
    public final void interrupt() throws root.byte_.if_ {
        root.char_.do_ executor;
        // Release a pending command before sending the cancel request
        if ((executor = this.commandExecutor).do__4.isLocked()) {
            executor.if__3.set(false);
        }

        this.logger.info("Command interrupt");
        long ts = System.currentTimeMillis();
        root.else_.WriteResult writeResult = this.poll(root.case_.int_.do_.CancelProcess, new Date());
        this.logger.info("Delta: " + (System.currentTimeMillis() - ts) + "[ms]  result: " + writeResult.toString());
    }
}
