/*
 * Turns receipt-printing requests into raw command bytes for one printer model and reads that
 * printer's status replies. Fixed commands live in static arrays that getEscSequence and
 * getAlignment hand out. Barcodes, QR codes and images are built byte by byte in a
 * ByteArrayOutputStream, and any IOException becomes an EKasaException. For status,
 * getPrinterStatusEsc supplies four requests; once the caller has sent them and filled in the
 * responses, parsePrinterStatus maps response bits onto a PrinterStatus. Barcode and QR text is
 * encoded with the charset the constructor sets, and rewriteEscSequence runs text through a fixed
 * chain of RONGTA80Rewriter passes.
 */
package sk.renbelix.ekasask.printer.driver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.enumeration.BARCODE_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;

/**
 * Rongta printer driver
 *
 */
public class RONGTA80 extends AbstractPrinterInterface
{
    /**
     * The constructor reads this public, non-final name, so changing it affects only instances
     * created afterwards, not ones that already exist.
     */
    public static String CHARSET_NAME = "CP852";
    /**
     * Empty, so the INIT_PRN sequence type sends no bytes at all.
     */
    private static final byte[] PRINTER_INIT = new byte[] {};
    /**
     * Printer status request, bit 0x08 of the response set means offline
     */
    private static final byte[] PRINTER_STATUS = new byte[] {0x10, 0x04, 0x01};
    /**
     * Offline status request, bit 0x04 means cover open, bit 0x20 means end of paper
     */
    private static final byte[] OFFLINE_STATUS = new byte[] {0x10, 0x04, 0x02};
    /**
     * parsePrinterStatus treats bit 0x08 of the first reply byte to this request as an autocutter
     * error.
     */
    private static final byte[] ERROR_STATUS = new byte[] {0x10, 0x04, 0x03};
    /**
     * parsePrinterStatus reports paper near its end only when both bits of 0x0C are set in the
     * first reply byte, not when just one of them is set.
     */
    private static final byte[] PAPER_SENSOR_STATUS = new byte[] {0x10, 0x04, 0x04};
    private static final byte[] DEFAULT_ESC_CR = new byte[] {0x0D};
    private static final byte[] DEFAULT_ESC_LF = new byte[] {0x0A};
    private static final byte[] DEFAULT_ESC_CRLF = new byte[] {0x0D, 0x0A};
    /**
     * Returned for the OREZ sequence type.
     */
    private static final byte[] DEFAULT_ESC_OREZ = new byte[] {0x1D, 0x56, 0x42, (byte) 0x90};
    private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] {0x1B, 0x21, 0x01};
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] {0x1B, 0x21, 0x00};
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] {0x1B, 0x33, 0x08};
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] {0x1B, 0x32};
    private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] {0x1B, 0x74, (byte) 0xFF};
    /**
     * The sequence ends with the same three bytes as DEFAULT_ESC_FONT_SLOVAK, so after the single
     * character byte the table selected by FONT_SLOVAK is back in force.
     */
    private static final byte[] DEFAULT_ESC_EURO = new byte[] {0x1B, 0x74, 0x13, (byte) 0xD5, 0x1B, 0x74, (byte) 0xFF};

    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] {0x1D, 0x21, 0x10};
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] {0x1D, 0x21, 0x00};

    /**
     * Initialize or reset printer.
     */
    private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] {
            0x1B, 0x61, 0x00,
            0x1B, 0x20, 0x00,
            0x1B, 0x2D, 0x00,
            0x1B, 0x32,
            0x1B, 0x45, 0x00,
            0x1B, 0x47, 0x00,
            0x1D, 0x21, 0x00,
            0x1D, 0x50, 0x00, 0x00,
            0x1B, 0x25, 0x00,
            0x1B, 0x21, 0x00,
            0x1B, 0x32,
            0x1B, 0x74, (byte) 0xFF};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] {0x1B, 0x61, 0x00};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] {0x1B, 0x61, 0x01};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] {0x1B, 0x61, 0x02};
    private static final byte[] DEFAULT_ESC_SPACE = new byte[] {0x20};


    /**
     * Private, so instances come only from getInstance; the charset is resolved here once per
     * instance from CHARSET_NAME.
     */
    private RONGTA80() {
        this.charset = Charset.forName(CHARSET_NAME);

    }

    /**
     * Creates a new instance on every call rather than sharing one.
     */
    public static RONGTA80 getInstance() {
        return new RONGTA80();
    }

    /**
     * Maps each sequence type to a command array. The arrays are the shared static fields, not
     * copies, so a caller that writes into a returned array changes it for every later call. Any
     * type without a case falls through to a fresh empty array.
     */
    @Override
    public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
        switch (sequenceType) {
            case INIT_PRN:
                return PRINTER_INIT;
            case CR:
                return DEFAULT_ESC_CR;
            case LF:
                return DEFAULT_ESC_LF;
            case CRLF:
                return DEFAULT_ESC_CRLF;
            case OREZ:
                return DEFAULT_ESC_OREZ;
            case LINE_PREFIX:
                return DEFAULT_ESC_LINE_PREFIX;
            case FONT_CONDENSE_ON:
                return DEFAULT_ESC_FONT_CONDENSE_ON;
            case FONT_CONDENSE_OFF:
                return DEFAULT_ESC_FONT_CONDENSE_OFF;
            case LINE_CONDENSE_ON:
                return DEFAULT_ESC_LINE_CONDENSE_ON;
            case LINE_CONDENSE_OFF:
                return DEFAULT_ESC_LINE_CONDENSE_OFF;
            case FONT_SLOVAK:
                return DEFAULT_ESC_FONT_SLOVAK;
            case EURO:
                return DEFAULT_ESC_EURO;
            case DOUBLE_CHAR_ON:
                return DEFAULT_ESC_DOUBLE_CHAR_ON;
            case DOUBLE_CHAR_OFF:
                return DEFAULT_ESC_DOUBLE_CHAR_OFF;
            // DEFAULT_ESC_DEFAULT begins with the same bytes as ALIGNMENT_LEFT and ends with the
            // FONT_SLOVAK bytes, so a reset also restores left alignment and the code table.
            case DEFAULT:
                return DEFAULT_ESC_DEFAULT;
            case ALIGNMENT_LEFT:
                return DEFAULT_ESC_ALIGNMENT_LEFT;
            case ALIGNMENT_CENTER:
                return DEFAULT_ESC_ALIGNMENT_CENTER;
            case ALIGNMENT_RIGHT:
                return DEFAULT_ESC_ALIGNMENT_RIGHT;
            case SPACE:
                return DEFAULT_ESC_SPACE;
        }
        return new byte[] {};
    }

    /**
     * Returns the same shared arrays as the matching ALIGNMENT_* sequence types; an alignment
     * without a case yields an empty array.
     */
    public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
        switch (alignment) {
            case LEFT:
                return DEFAULT_ESC_ALIGNMENT_LEFT;
            case CENTER:
                return DEFAULT_ESC_ALIGNMENT_CENTER;
            case RIGHT:
                return DEFAULT_ESC_ALIGNMENT_RIGHT;
        }
        return new byte[] {};
    }

    /**
     * A value of 0 from the superclass is taken to mean unset and is replaced by 47, the same
     * width getCharPerRowReceipt reports.
     */
    @Override
    public int getCharPerRow() {
        if (super.getCharPerRow() == 0)
            return 47;
        else
            return super.getCharPerRow();
    }

    /**
     * Does printer support QR barcode?
     *
     * @return true, QR codes are supported
     */
    public boolean isQRsupport() {
        return true;
    }

    /**
     * A fixed width of 576 dots, independent of any configured character count.
     */
    public int getDotsPerLine() {
        return 576;
    }

    /**
     * Writes four setup commands (label font, height, width, label position), then the print
     * command and a type byte, and finally delegates the encoded data to writeBarcodeData. A font
     * size, text position or barcode type that has no case writes no parameter byte.
     */
    public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition,
            BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth)
            throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // set label font
            baos.write(new byte[] {0x1D, 0x66});
            // LARGE writes 0x00 and SMALL writes 0x01 as the single parameter after the label-font
            // command.
            switch (fontSize) {
                case LARGE:
                    baos.write(0x00);
                    break;
                case SMALL:
                    baos.write(0x01);
                    break;
            }
            // set barcode height
            baos.write(new byte[] {0x1D, 0x68, (byte) bcHeight});
            // set barcode width
            baos.write(new byte[] {0x1D, 0x77, (byte) bcWidth});
            // set label position
            baos.write(new byte[] {0x1D, 0x48});
            // NONE, ABOVE, BELOW and BOTH map to 0x00 to 0x03 in that order.
            switch (textPosition) {
                case NONE:
                    baos.write(0x00);
                    break;
                case ABOVE:
                    baos.write(0x01);
                    break;
                case BELOW:
                    baos.write(0x02);
                    break;
                case BOTH:
                    baos.write(0x03);
                    break;
            }
            // print barcode
            baos.write(new byte[] {0x1D, 0x6B});
            // 0x00 to 0x06 are the NUL-terminated forms, 0x41 and higher the length-prefixed ones.
            switch (barcodeType) {
                case UPC_A:
                    baos.write(0x00);
                    break;
                case UPC_E:
                    baos.write(0x01);
                    break;
                case EAN13:
                    baos.write(0x02);
                    break;
                case EAN8:
                    baos.write(0x03);
                    break;
                case CODE39:
                    baos.write(0x04);
                    break;
                case ITF:
                    baos.write(0x05);
                    break;
                case CODABAR:
                    baos.write(0x06);
                    break;
                case UPC_Ax:
                    baos.write(0x41);
                    break;
                case UPC_Ex:
                    baos.write(0x42);
                    break;
                case EAN13x:
                    baos.write(0x43);
                    break;
                case EANS:
                    baos.write(0x44);
                    break;
                case CODE39x:
                    baos.write(0x45);
                    break;
                case ITFx:
                    baos.write(0x46);
                    break;
                case CODABARx:
                    baos.write(0x47);
                    break;
                case CODE93:
                    baos.write(0x48);
                    break;
                case CODE128:
                    baos.write(0x49);
                    break;
            }
            // The text is encoded with the instance charset before writeBarcodeData sees it; a
            // null barcode throws NullPointerException here, and the catch below does not handle
            // it.
            writeBarcodeData(baos, barcodeType, barcode.getBytes(this.charset));
            return baos.toByteArray();
        } catch (IOException ex) {
            // Only IOException is wrapped; it arises from write(byte[]) as declared on
            // OutputStream.
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
        }
    }

    /**
     * Load BMP picture to printer
     */
    public byte[] loadNvImage(int count, byte[] data)
            throws EKasaException {
        // Builds the command header and appends the caller's data unchanged, so the data must
        // already be in the form the printer expects.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(0x1C);
            baos.write('q');
            // The cast keeps only the low 8 bits, so a count of 256 is sent as 0.
            baos.write((byte) count);
            baos.write(data);
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
        }
    }

    /**
     * Sends the header byte pair, the index cast to one byte, and a trailing 0x00; no try block is
     * needed because ByteArrayOutputStream.write(int) throws no checked exception.
     */
    public byte[] printNvImage(int index) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x1C);
        baos.write('p');
        baos.write((byte) index);
        baos.write(0x00);
        return baos.toByteArray();
    }

    /**
     * Print image to printer in bands of 48 rows.
     */
    public byte[] printImage(int width, int height, byte[] bmp)
            throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Width rounded up to a multiple of 8; for example, 100 becomes 104. This value serves
        // both as the row stride into bmp and as the column loop bound.
        int w = (width + 7) / 8 * 8;
        // Height divided by 8 and rounded up; for example, 200 becomes 25, and each band covers up
        // to 48 of these units.
        int h = (height + 7) / 8;
        final int BAND_H = 48;
        // For h = 63 the loop runs twice: y = 0 with lengthY 48, then y = 48 with lengthY 15.
        for (int y = 0; y < h; y += BAND_H) {
            // How many lines left?
            int lengthY = (y + BAND_H < h) ? BAND_H : h - y;
            // Define downloaded bit image
            baos.write(0x1D);
            baos.write('*');
            // The width is sent as (width + 7) / 8 bytes; for width 100 that is 13, and the cast
            // keeps only the low 8 bits.
            baos.write((byte) ((width + 7) / 8));
            baos.write((byte) lengthY);
            // Data goes out column by column: for each x, lengthY bytes taken from successive
            // rows, so one band writes w * lengthY bytes.
            for (int x = 0; x < w; ++x) {
                for (int i = 0; i < lengthY; ++i) {
                    baos.write(bmp[(y + i) * w + x]);
                }
            }
            // Print downloaded bit image
            baos.write(0x1D);
            baos.write('/');
            // Each band is printed straight after it is defined, before the next band's definition
            // overwrites it.
            baos.write(0x03);
        }
        return baos.toByteArray();
    }

    /**
     * Returns four requests, each paired with 1; parsePrinterStatus reads only the first byte of
     * each response.
     */
    public PrinterEsc[] getPrinterStatusEsc() {
        PrinterEsc[] esc =
                new PrinterEsc[] {new PrinterEsc(PRINTER_STATUS, 1),
                        new PrinterEsc(OFFLINE_STATUS, 1),
                        new PrinterEsc(ERROR_STATUS, 1),
                        new PrinterEsc(PAPER_SENSOR_STATUS, 1)};
        return esc;
    }

    public PrinterEsc getPrinterConnectionStatus() {
        // Returns null, so callers must handle having no connection-status request for this
        // printer.
        return null;
    }

    /**
     * Parses responses to the status requests.
     */
    public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
        // Responses are matched by the content of their request bytes, so the order of the array
        // does not matter, and requests that match none of the four are ignored.
        PrinterStatus status = new PrinterStatus();
        try {
            for (PrinterEsc e : esc) {
                if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
                    // printer online/offline
                    if ((e.getResponse()[0] & 0x08) == 0x08) {
                        status.setOnline(false);
                    } else {
                        status.setOnline(true);
                    }
                } else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
                    // cover open?
                    if ((e.getResponse()[0] & 0x04) == 0x04) {
                        status.setCoverOpen(true);
                    } else {
                        status.setCoverOpen(false);
                    }
                    // end of paper?
                    if ((e.getResponse()[0] & 0x20) == 0x20) {
                        status.setEndOfPaper(true);
                    } else {
                        status.setEndOfPaper(false);
                    }
                } else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
                    // autocutter error?
                    if ((e.getResponse()[0] & 0x08) == 0x08) {
                        status.setAutoCutterError(true);
                    } else {
                        status.setAutoCutterError(false);
                    }
                } else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
                    // paper near to end
                    if ((e.getResponse()[0] & 0x0C) == 0x0C) {
                        status.setPaperNearToEnd(true);
                    } else {
                        status.setPaperNearToEnd(false);
                    }
                }
            }
        } catch (Exception e) {
            status.setPrinterResponseError(e.getMessage());
        }
        return status;
    }

    /**
     * Print QR code
     */
    public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType)
            throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // nastavenie centrovanie zarovnanie-QR_31(char.0-2) 0-lavo,1-stred,2-pravo

            baos.write(0x1B);
            baos.write(0x61);
            baos.write(0x1);

            // dlzka dat ASCII v hex
            baos.write(0x1D);
            baos.write(0x28);
            baos.write(0x6B);
            // The 3 counts the three bytes 0x31, 0x50, 0x30 written just before the text. A
            // 20-character code gives 23.
            int dataLength = qrCode.length() + 3;
            ByteBuffer bBuff = ByteBuffer.allocate(4);
            bBuff.order(ByteOrder.LITTLE_ENDIAN);

            // In little-endian order the low byte comes first, so 23 becomes 0x17, 0x00, 0x00,
            // 0x00.
            byte[] dataLengthHex = bBuff.putInt(dataLength).array();

            // Only the low two bytes are sent, so lengths above 65535 lose their high bits.
            baos.write(dataLengthHex, 0, 2);

            // data
            baos.write(0x31);
            baos.write(0x50);
            baos.write(0x30);
            baos.write(qrCode.getBytes(this.charset));

            //FOOTER

            //vyberieme uroven QR kodu
            baos.write(0x1D);
            baos.write(0x28);
            baos.write(0x6B);
            baos.write(0x03);
            baos.write(0x00);
            baos.write(0x31);
            baos.write(0x45);
            // V3_CLM and V5_CLM both write 0x31 and V4_CLL writes 0x30; any other type writes no
            // byte, leaving the command one byte short.
            switch (qrCodeType) {
                case V3_CLM:
                    baos.write(0x31);
                    break;
                case V4_CLL:
                    baos.write(0x30);
                    break;
                case V5_CLM:
                    baos.write(0x31);
                    break;
            }

            //velkost QR kodu
            baos.write( new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06});

            // BEFORE PRINT

            baos.write( new byte[] { 0x0A, 0x0D});


            // PRINT
            baos.write( new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});

            // AFTER PRINT
            baos.write( new byte[] { 0x0A, 0x0D});

            // navrat do lava
            baos.write(27);
            baos.write(0x61);
            baos.write(0x0);

            return baos.toByteArray();
        } catch (IOException ex) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
        }
    }

    /**
     * Each rewriter receives the previous one's output, so the order of these calls decides what
     * text each pass sees. The printable and announcement flags are passed through unchanged, and
     * announcement is not used here.
     */
    public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
        text = RONGTA80Rewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, this.getCharset(), printable, this);
        text = RONGTA80Rewriter.REWRITER_CR.rewrite(text, this.getCharset(), printable, this);
        text = RONGTA80Rewriter.REWRITER_CUTTER.rewrite(text, this.getCharset(), printable, this);
        text = RONGTA80Rewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, this.getCharset(), printable, this);
        text = RONGTA80Rewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, this.getCharset(), printable, this);
        text = RONGTA80Rewriter.REWRITER_EMPHASIZED.rewrite(text, this.getCharset(), printable, this);
        text = RONGTA80Rewriter.REWRITER_LF.rewrite(text, this.getCharset(), printable, this);
        text = RONGTA80Rewriter.REWRITER_REVERSE.rewrite(text, this.getCharset(), printable, this);
        text = RONGTA80Rewriter.REWRITER_ROTATE.rewrite(text, this.getCharset(), printable, this);
        text = RONGTA80Rewriter.REWRITER_LOGO.rewrite(text, this.getCharset(), printable, this);
        text = RONGTA80Rewriter.REWRITER_SHUFFLE.rewrite(text, this.getCharset(), printable, this);
        text = RONGTA80Rewriter.REWRITER_UNDERLINE.rewrite(text, this.getCharset(), printable, this);
        text = RONGTA80Rewriter.REWRITER_UPSIDE_DOWN.rewrite(text, this.getCharset(), printable, this);
        text = RONGTA80Rewriter.REWRITER_EURO.rewrite(text, this.getCharset(), printable, this);
        text = RONGTA80Rewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, this.getCharset(), printable, this);
        return text;
    }

    public int[] getVatTableCols() {
        // A new array is built on every call, so callers may change it freely. Entries 0 and 5 are
        // zero and the middle four are 8, 13, 13 and 12.
        int[] vatCols = new int[6];
        vatCols[0] = 0;
        vatCols[1] = 8;
        vatCols[2] = 13;
        vatCols[3] = 13;
        vatCols[4] = 12;
        vatCols[5] = 0;
        return vatCols;
    }

    /**
     * Some printers does not print empty line, if there are no columns data.
     *
     * @return if empty row need be print
     */
    public boolean printEmptyVatTableRow() {
        // Returns false, so this printer is not asked to print a VAT table row that has no column
        // data.
        return false;
    }

    @Override
    public int getCharPerRowInternalReceipt() {
        // The internal receipt uses 48 characters, one more than the 47 used for the normal
        // receipt.
        return 48;
    }

    @Override
    public int getCharPerRowReceipt() {
        return 47;
    }
}
