/*
 * Declares the operations a device connection offers: opening it, checking readiness, resetting, a
 * poll, writes whose payload comes from InputStreams, reads that deliver into an OutputStream, an
 * escape sequence that uses both, and an interrupt. Every operation except isReady and reset
 * reports failure by throwing root.byte_.ErrorCodeException.
 */
package root.int_;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import root.case_.SignedZipReader;

public interface Connection {
    /**
     * DefaultConnection needs this to succeed before any command, because it creates its command
     * executor here.
     */
    void connect() throws root.byte_.ErrorCodeException;

    boolean isReady();

    void reset();

    root.else_.WriteResult poll(root.case_.StorageInfo.ProcessState type, Date date) throws root.byte_.ErrorCodeException;

    root.else_.WriteResult writeTransaction(SignedZipReader.TransactionType transaction, Date date, SignedZipReader.TransactionId id, InputStream inputStream) throws root.byte_.ErrorCodeException;

    root.else_.WriteResult writeData(root.case_.Response.MessageType type, Date date, InputStream... inputStreams) throws root.byte_.ErrorCodeException;

    /**
     * Each of readTransaction and readOthers has two overloads that differ only by an added Date.
     */
    root.else_.ReadResult readTransaction(SignedZipReader.TransactionType transactionType, SignedZipReader.TransactionId id, OutputStream outputStream) throws root.byte_.ErrorCodeException;

    root.else_.ReadResult readTransaction(SignedZipReader.TransactionType transactionType, Date date, SignedZipReader.TransactionId id, OutputStream outputStream) throws root.byte_.ErrorCodeException;

    root.else_.ReadResult readOthers(root.case_.Response.DataType type, OutputStream outputStream) throws root.byte_.ErrorCodeException;

    root.else_.ReadResult readOthers(root.case_.Response.DataType type, Date date, OutputStream outputStream) throws root.byte_.ErrorCodeException;

    root.else_.ReadResult readBin(root.case_.Response.Drive binType, int sector, OutputStream outputStream) throws root.byte_.ErrorCodeException;

    root.else_.ReadResult writeEscapeSequence(root.case_.ConfigurationHolder.EscSequence type, SignedZipReader.TransactionId transactionId, int expectedBytes, InputStream inputStream, OutputStream outputStream) throws root.byte_.ErrorCodeException;

    void interrupt() throws root.byte_.ErrorCodeException;
}
