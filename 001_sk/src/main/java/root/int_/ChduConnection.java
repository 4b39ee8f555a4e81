/*
 * Declares the operations of a CHDU connection: lifecycle calls (open, switchDriver, abort,
 * interrupt, release, isConnected) and device commands. Write-style commands take their payload
 * from InputStreams and return a WriteResult. Read-style commands stream the reply into a
 * caller-supplied OutputStream and return a ReadResult. writeEscapeSequence takes both kinds of
 * stream. Every method except isConnected, abort and release can fail with ErrorCodeException.
 */
package root.int_;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import sk.renbelix.chdu.parameter.Transaction;

public interface ChduConnection {
    /**
     * In ChduConnectionImpl, open is what creates the transfer layer, so it has to succeed before
     * any command method is called.
     */
    void open() throws root.byte_.ErrorCodeException;

    boolean isConnected();

    void abort();
    
    /**
     * Sends a command built from the device value and timestamp with an empty payload.
     */
    root.char_.WriteResult poll(sk.renbelix.chdu.parameter.ChduResponse.Command device, Date timestamp) throws root.byte_.ErrorCodeException;

    root.char_.WriteResult writeTransaction(Transaction.Type tranType, Date timestamp, Transaction.ID tranId, InputStream content) throws root.byte_.ErrorCodeException;

    /**
     * The boolean goes into the command itself. In the implementation this is also the only write
     * that passes true to the transfer layer's send.
     */
    root.char_.WriteResult writeTransactionContinuous(boolean isContinous, Date timestamp, Transaction.ID tranId, InputStream data) throws root.byte_.ErrorCodeException;

    root.char_.WriteResult writeOthers(sk.renbelix.chdu.parameter.ChduParameters.MessageType type, Date timestamp, InputStream... content) throws root.byte_.ErrorCodeException;

    root.char_.ReadResult readTransaction(Transaction.Type tranType, Transaction.ID tranId, OutputStream content) throws root.byte_.ErrorCodeException;

    root.char_.ReadResult readTransactionByDate(Transaction.Type tranType, Date timestamp, Transaction.ID tranId, OutputStream content) throws root.byte_.ErrorCodeException;

    root.char_.ReadResult readOthers(sk.renbelix.chdu.parameter.ChduParameters.DataType fileType, OutputStream content) throws root.byte_.ErrorCodeException;

    root.char_.ReadResult readOthersByDate(sk.renbelix.chdu.parameter.ChduParameters.DataType fileType, Date timestamp, OutputStream content) throws root.byte_.ErrorCodeException;

    root.char_.ReadResult readBin(sk.renbelix.chdu.parameter.ChduParameters.Drive binFile, int numPackets, OutputStream content) throws root.byte_.ErrorCodeException;

    /**
     * Despite the write name this returns a ReadResult: data is streamed out of inputContent and
     * the reply is written to outputContent.
     */
    root.char_.ReadResult writeEscapeSequence(sk.renbelix.chdu.parameter.ChduContext.EscSequence sequenceType, Transaction.ID tranId, int numPackets, InputStream inputContent, OutputStream outputContent) throws root.byte_.ErrorCodeException;

    void interrupt() throws root.byte_.ErrorCodeException;

    void switchDriver() throws root.byte_.ErrorCodeException;

    void release();

    root.char_.ReadResult readCopiesCount(Transaction.Type tranType, Transaction.ID tranId, OutputStream content) throws root.byte_.ErrorCodeException;

    root.char_.ReadResult readOthersCopiesCount(sk.renbelix.chdu.parameter.ChduParameters.DataType fileType, OutputStream content) throws root.byte_.ErrorCodeException;

    /**
     * The copy number is handed to the command builder as a String, unparsed.
     */
    root.char_.ReadResult readTransactionCopy(Transaction.Type tranType, Transaction.ID tranId ,String copyNumber, OutputStream content) throws root.byte_.ErrorCodeException;

    root.char_.ReadResult readOthersCopy(sk.renbelix.chdu.parameter.ChduParameters.DataType fileType, String copyNumber, OutputStream content) throws root.byte_.ErrorCodeException;

    root.char_.WriteResult writeTransactionAlt(Transaction.Type tranType, Date timestamp, Transaction.ID id, InputStream content) throws root.byte_.ErrorCodeException;

    /**
     * Takes only an OutputStream; the implementation sends the command through receive, not send.
     */
    root.char_.ReadResult writeEscapeSequenceAt(Transaction.Type tranType, Date timestamp, Transaction.ID id, OutputStream content) throws root.byte_.ErrorCodeException;
}
