/*
 * Printing contract for commands: write the paragon body and the receipt footer into a byte
 * stream, each taking the current row count and returning the new one, write a footer logo, and
 * report whether the cutter runs.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;

import root.case_.if_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.printer.AbstractPrinter;

public interface PrintInterface extends MessageInterface {

    int printReceiptFooter(AbstractPrinter printer, if_ ekasa, ByteArrayOutputStream os, int row, String uid, String pkp, String okp, String qrCode) throws EKasaException;

    int printParagon(String printerSn, AbstractPrinter printer, if_ ekasa, long deviceId, ByteArrayOutputStream os, int row) throws EKasaException;

    void printLogoFooter(AbstractPrinter printer, ByteArrayOutputStream os)  throws EKasaException;

    boolean isAutoCutter();

}
