package root.int_;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import root.case_.try_;

/**
 * Command interface for the device link; calls other than connect, isReady and interrupt are meant
 * to run after connect succeeds.
 */
public interface Connection {
    void connect() throws root.byte_.if_;

    boolean isReady();

    void reset();

    /**
     * Sends a poll command of the given type stamped with the date.
     */
    root.else_.if_ poll(root.case_.int_.do_ type, Date date) throws root.byte_.if_;

    root.else_.if_ writeTransaction(try_.for_ transaction, Date date, try_.do_ id, InputStream inputStream) throws root.byte_.if_;

    root.else_.if_ writeData(root.case_.for_.for__2 type, Date date, InputStream... inputStreams) throws root.byte_.if_;

    /**
     * Two overloads read a transaction, one also keyed by date; data goes to outputStream.
     */
    root.else_.do_ readTransaction(try_.for_ transactionType, try_.do_ id, OutputStream outputStream) throws root.byte_.if_;

    root.else_.do_ readTransaction(try_.for_ transactionType, Date date, try_.do_ id, OutputStream outputStream) throws root.byte_.if_;

    root.else_.do_ readOthers(root.case_.for_.do_ type, OutputStream outputStream) throws root.byte_.if_;

    root.else_.do_ readOthers(root.case_.for_.do_ type, Date date, OutputStream outputStream) throws root.byte_.if_;

    root.else_.do_ readBin(root.case_.for_.if_ binType, int sector, OutputStream outputStream) throws root.byte_.if_;

    /**
     * expectedBytes is encoded into the command sent with the input stream; the reply is written
     * to outputStream.
     */
    root.else_.do_ writeEscapeSequence(root.case_.if_.do_ type, try_.do_ transactionId, int expectedBytes, InputStream inputStream, OutputStream outputStream) throws root.byte_.if_;

    void interrupt() throws root.byte_.if_;
}
