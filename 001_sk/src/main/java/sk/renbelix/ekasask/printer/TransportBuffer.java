/*
 * Builds the byte stream for one printed document for a terminal printer. The constructor writes
 * the init bytes first. Each onStatus call appends the report text and an optional QR block, and
 * getData returns everything written so far. Each report line is split into rows by the printer.
 * Each row has its escapes replaced, is encoded in the printer charset, wrapped in a transport
 * container and followed by CRLF.
 */
package sk.renbelix.ekasask.printer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;

/**
 * Slúži k naplneniu bufferu pre dokument pre tlač pre terminálové tlačiarne
 */
public final class TransportBuffer implements root.const_.StatusListener {

    /**
     * Grows across every onStatus call and is never reset, so repeated calls append further
     * content.
     */
    private ByteArrayOutputStream output = new ByteArrayOutputStream();
    private AbstractPrinter printer;
    /** Konfigurácia nastavení k tlači */
    private sk.renbelix.chdu.parameter.ChduContext configuration;

    public TransportBuffer(AbstractPrinter printer, sk.renbelix.chdu.parameter.ChduContext configuration, byte[] init) throws EKasaException {
        super();
        try {
            this.printer = printer;
            this.configuration = configuration;
            // Writing init here puts those bytes ahead of any document content.
            output.write(init);
        } catch (Exception ex) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
        }
    }

    /**
     * Zapíš do bufferu data obsiahnuté v stave transakcie
     *
     * @param transactionStatus stav transakcie
     *
     * @throws EKasaException - pri chybe zápisu
     */
    @Override
    public final void onStatus(root.const_.ReceiptData transactionStatus) throws EKasaException {
        try {
            // Tlacive data
            String printData = transactionStatus.unsendReport != null ? transactionStatus.unsendReport : "";

            // Trailing empty lines are dropped by split, and an empty report still gives one pass
            // with an empty string.
            for (String sBufferPrintData : printData.split("\n")) {
                List<String> rows = new ArrayList<String>();
                printer.splitText(rows, sBufferPrintData);
                for (String row : rows) {
                    output.write(printer.getTransportContainer(Printer.replaceEsc(printer, row).getBytes(printer.getCharset())));
                    output.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                }
            }
            // Closes the text with an empty container and CRLF, even when the report is empty.
            output.write(printer.getTransportContainer(new byte[]{}));
            output.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

            // The extra step runs only for a non-null, non-empty qrCode.
            if ((transactionStatus.qrCode != null) && (!transactionStatus.qrCode.equals(""))) {
                // Writes the QR block into this same buffer, after the text.
                root.for_.EkasaReceipt.Info.printQrCodeBlock(this.printer, this.configuration, this.output, 0, false, null, null, null, transactionStatus.qrCode, true);
            }

        } catch (Exception ex) {
            // Bytes written before the failure stay in the buffer.
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
        }
    }

    public final byte[] getData() {
        // Returns a copy, so later writes do not change an array already returned.
        return output.toByteArray();
    }


}
