package root.int_;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import sk.renbelix.chdu.parameter.Transaction;

/**
 * Connection to the CHDU device; open must succeed before any read or write command, since those
 * rely on the protocol created during open.
 */
public interface ChduConnection {
    void open() throws root.byte_.if_;

    boolean isConnected();

    void abort();
    
    /**
     * Sends a poll command for the given device with no payload and returns the device's reply.
     */
    root.char_.if_ poll(sk.renbelix.chdu.parameter.int_.do_ device, Date timestamp) throws root.byte_.if_;

    root.char_.if_ writeTransaction(Transaction.do_ tranType, Date timestamp, Transaction.ID tranId, InputStream content) throws root.byte_.if_;

    /**
     * Unlike writeTransaction, this passes true as the second protocol flag.
     */
    root.char_.if_ writeTransactionContinuous(boolean isContinous, Date timestamp, Transaction.ID tranId, InputStream data) throws root.byte_.if_;

    root.char_.if_ writeOthers(sk.renbelix.chdu.parameter.for_.for__2 type, Date timestamp, InputStream... content) throws root.byte_.if_;

    root.char_.do_ readTransaction(Transaction.do_ tranType, Transaction.ID tranId, OutputStream content) throws root.byte_.if_;

    root.char_.do_ readTransactionByDate(Transaction.do_ tranType, Date timestamp, Transaction.ID tranId, OutputStream content) throws root.byte_.if_;

    root.char_.do_ readOthers(sk.renbelix.chdu.parameter.for_.do_ fileType, OutputStream content) throws root.byte_.if_;

    root.char_.do_ readOthersByDate(sk.renbelix.chdu.parameter.for_.do_ fileType, Date timestamp, OutputStream content) throws root.byte_.if_;

    root.char_.do_ readBin(sk.renbelix.chdu.parameter.for_.if_ binFile, int numPackets, OutputStream content) throws root.byte_.if_;

    /**
     * numPackets is encoded into the command together with the sequence type and transaction id.
     */
    root.char_.do_ writeEscapeSequence(sk.renbelix.chdu.parameter.if_.do_ sequenceType, Transaction.ID tranId, int numPackets, InputStream inputContent, OutputStream outputContent) throws root.byte_.if_;

    /**
     * Stops a running operation and then sends a cancel-process poll to the device.
     */
    void interrupt() throws root.byte_.if_;

    /**
     * Re-selects the driver in use and reconnects the socket to it.
     */
    void switchDriver() throws root.byte_.if_;

    /**
     * Frees the socket; any error while doing so is ignored.
     */
    void release();

    root.char_.do_ readCopiesCount(Transaction.do_ tranType, Transaction.ID tranId, OutputStream content) throws root.byte_.if_;

    root.char_.do_ readOthersCopiesCount(sk.renbelix.chdu.parameter.for_.do_ fileType, OutputStream content) throws root.byte_.if_;

    root.char_.do_ readTransactionCopy(Transaction.do_ tranType, Transaction.ID tranId ,String copyNumber, OutputStream content) throws root.byte_.if_;

    root.char_.do_ readOthersCopy(sk.renbelix.chdu.parameter.for_.do_ fileType, String copyNumber, OutputStream content) throws root.byte_.if_;

    root.char_.if_ writeTransactionAlt(Transaction.do_ tranType, Date timestamp, Transaction.ID id, InputStream content) throws root.byte_.if_;

    root.char_.do_ writeEscapeSequenceAt(Transaction.do_ tranType, Date timestamp, Transaction.ID id, OutputStream content) throws root.byte_.if_;
}
