/*
 * Printer driver that turns receipt printing requests into raw byte command sequences for one
 * printer model, with text encoded in the CP852 charset set up by the constructor. Callers get a
 * driver from getInstance, fetch fixed sequences through getEscSequence or getAlignment, and build
 * variable commands with getBarcode, printImage, getQrCode and the stored-image methods. Status
 * checks work in two steps: getPrinterStatusEsc supplies four query sequences, and
 * parsePrinterStatus later matches each returned query against those same constant arrays to read
 * its response bits. rewriteEscSequence passes text through a fixed chain of rewriters before
 * printing.
 */
package sk.renbelix.ekasask.printer.driver;

import com.google.zxing.WriterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import sk.renbelix.ekasask.utils.QRCode;

public class SRP350N
        extends AbstractPrinterInterface {

    /**
     * Charset name used by the constructor and therefore by every text and barcode encoding in
     * this driver.
     */
    public static String CHARSET_NAME = "CP852";

    private SRP350N() {
        super();

        // The inherited charset field must be set here, since getBarcode encodes with it and
        // rewriteEscSequence passes getCharset() to every rewriter.
        charset = Charset.forName(CHARSET_NAME);
    }

    /**
     * Returns a fresh instance on every call rather than a shared one, as the constructor is
     * private and nothing is cached.
     */
    public static SRP350N getInstance() {

        return new SRP350N();
    }

    /**
     * Empty, so an INIT_PRN request sends no bytes to the printer.
     */
    private static final byte[] PRINTER_INIT = new byte[]{};
    /**
     * The four status queries differ only in their last byte; parsePrinterStatus tells them apart
     * by comparing whole arrays, so these instances must stay unchanged.
     */
    private static final byte[] PRINTER_STATUS = new byte[]{(byte) 0x10, (byte) 0x04, (byte) 0x01};
    private static final byte[] OFFLINE_STATUS = new byte[]{(byte) 0x10, (byte) 0x04, (byte) 0x02};
    private static final byte[] ERROR_STATUS = new byte[]{(byte) 0x10, (byte) 0x04, (byte) 0x03};
    private static final byte[] PAPER_SENSOR_STATUS = new byte[]{(byte) 0x10, (byte) 0x04, (byte) 0x04};
    private static final byte[] DEFAULT_ESC_CR = new byte[]{(byte) 0x0d};
    private static final byte[] DEFAULT_ESC_LF = new byte[]{(byte) 0x0a};
    private static final byte[] DEFAULT_ESC_CRLF = new byte[]{(byte) 0x0d, 0x0a};
    private static final byte[] DEFAULT_ESC_OREZ = new byte[]{(byte) 0x1d, 0x56, 0x42, (byte) 0x90};
    private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[]{};
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[]{(byte) 0x1b, (byte) 0x21, (byte) 0x01};
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[]{(byte) 0x1b, (byte) 0x21, (byte) 0x00};
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[]{(byte) 0x1b, (byte) 0x33, (byte) 0x08};
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[]{(byte) 0x1b, (byte) 0x32};
    private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[]{(byte) 0x1b, (byte) 0x74, (byte) 0xff};
    /**
     * Ends with the same three bytes as DEFAULT_ESC_FONT_SLOVAK; DEFAULT_ESC_DEFAULT ends with
     * them too.
     */
    private static final byte[] DEFAULT_ESC_EURO = new byte[]{(byte) 0x1b, (byte) 0x74, (byte) 0x13, (byte) 0xD5, (byte) 0x1b, (byte) 0x74, (byte) 0xff};
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[]{(byte) 0x1d, (byte) 0x21, (byte) 0x10};
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[]{(byte) 0x1d, (byte) 0x21, (byte) 0x00};
    /**
     * One combined sequence of several commands, returned for PRINT_SEQUENCE_TYPE.DEFAULT.
     */
    private static final byte[] DEFAULT_ESC_DEFAULT = new byte[]{
            (byte) 0x1b, (byte) 0x61, (byte) 0x00,
            (byte) 0x1b, (byte) 0x20, (byte) 0x00,
            (byte) 0x1b, (byte) 0x2d, (byte) 0x00,
            (byte) 0x1b, (byte) 0x32,
            (byte) 0x1b, (byte) 0x45, (byte) 0x00,
            (byte) 0x1b, (byte) 0x47, (byte) 0x00,
            (byte) 0x1d, (byte) 0x21, (byte) 0x00,
            (byte) 0x1d, (byte) 0x50, (byte) 0x00, (byte) 0x00,
            (byte) 0x1b, (byte) 0x25, (byte) 0x00,
            (byte) 0x1b, (byte) 0x21, (byte) 0x00,
            (byte) 0x1b, (byte) 0x32,
            (byte) 0x1b, (byte) 0x74, (byte) 0xff
    };
    private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[]{(byte) 0x1b, (byte) 0x61, (byte) 0x00};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[]{(byte) 0x1b, (byte) 0x61, (byte) 0x01};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[]{(byte) 0x1b, (byte) 0x61, (byte) 0x02};
    private static final byte[] DEFAULT_ESC_SPACE = new byte[]{(byte) 0x20};

    /**
     * Maps each sequence type to one of the constants above; any type without a case gets a new
     * empty array, so nothing is sent. The constants are returned as the same static arrays on
     * every call, so a caller that changes the returned bytes changes them for every later caller.
     * A null type throws NullPointerException from the switch.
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

        return new byte[]{};
    }

    /**
     * Same shared-array rule as getEscSequence; an alignment without a case yields an empty array.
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

        return new byte[]{};
    }

    @Override
    public int getCharPerRow() {
        // A zero from the base class is read as unset and replaced by 40; any other value passes
        // through.
        if (super.getCharPerRow() == 0) {
            return 40;
        }
        return super.getCharPerRow();
    }

    public boolean isQRsupport() {
        return false;
    }

    public int getDotsPerLine() {
        return 512;
    }

    /**
     * Writes font size, height, width and text position settings, then the barcode command, its
     * type selector and finally the data. Height and width are cast to byte, so only the low 8
     * bits survive: a bcHeight of 300 is sent as 44. Null enum arguments throw
     * NullPointerException from the switches. IOException from the stream is wrapped in
     * EKasaException.
     */
    public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(new byte[]{0x1d, 0x66}); // select barcode font

            // BARRCODE FONT SIZE
            switch (fontSize) {
                case LARGE:
                    baos.write(0x00);
                    break;
                case SMALL:
                    baos.write(0x01);
                    break;
            }

            // Height and width are written as two separate three-byte commands before the text
            // position command.
            baos.write(new byte[]{0x1d, 0x68, (byte) bcHeight});
            baos.write(new byte[]{0x1d, 0x77, (byte) bcWidth});

            baos.write(new byte[]{0x1d, 0x48}); // select barcode position

            // BARRCODE TEXT POSITION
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

            baos.write(new byte[]{0x1d, 0x6b});

            // BARRCODE TYPE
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

            // The barcode text is encoded with the printer charset.
            writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));

            return baos.toByteArray();
        } catch (IOException ex) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
        }
    }

    /**
     * Writes a three-byte header whose last byte is count truncated to 8 bits, then data as given;
     * data is not checked against count.
     */
    public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            baos.write(0x1c);
            baos.write(0x71);
            baos.write((byte) count);
            baos.write(data);

            return baos.toByteArray();
        } catch (IOException ex) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
        }
    }

    /**
     * Four bytes: a two-byte command, the index truncated to 8 bits and a trailing zero.
     * ByteArrayOutputStream.write(int) throws no IOException, so no wrapping is needed here.
     */
    public byte[] printNvImage(int index) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x1c);
        baos.write(0x70);
        baos.write((byte) index);
        baos.write(0x00);
        return baos.toByteArray();
    }

    /**
     * Sends the bitmap in bands of at most 48 units of h, where h is height divided by 8 rounded
     * up and w is width rounded up to a multiple of 8. For width and height of 160, w is 160 and h
     * is 20, so one band of 20 is written with a width byte of 20, followed by 160 × 20 = 3200
     * data bytes. bmp must hold at least h × w entries, since the highest index read is (h − 1) ×
     * w + w − 1.
     */
    public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int w = ((width + 7) / 8) * 8;
        int h = (height + 7) / 8;

        for (int firstY = 0; firstY < h; firstY += 48) {
            // The last band takes only the remainder: with h = 60 the bands are 48 and 12.
            int lengthY = firstY + 48 < h ? 48 : h - firstY;

            baos.write((byte) 0x1d);
            baos.write((byte) 0x2a);
            baos.write((byte) ((width + 7) / 8));
            baos.write((byte) lengthY);

            // Bytes are taken column by column: for each x every row of the band, read at index
            // (firstY + y) × w + x.
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < lengthY; y++) {
                    int p = (firstY + y) * w + x;
                    baos.write(bmp[p++]);
                }
            }

            // Each band ends with this three-byte command before the next band header.
            baos.write((byte) 0x1d);
            baos.write((byte) 0x2f);
            baos.write((byte) 0x03);
        }

        return baos.toByteArray();
    }

    /**
     * Returns a new array on each call holding the four status queries built around the shared
     * constant arrays, which parsePrinterStatus relies on for matching.
     */
    public PrinterEsc[] getPrinterStatusEsc() {
        PrinterEsc[] esc = {
                new PrinterEsc(PRINTER_STATUS, 1),
                new PrinterEsc(OFFLINE_STATUS, 1),
                new PrinterEsc(ERROR_STATUS, 1),
                new PrinterEsc(PAPER_SENSOR_STATUS, 1)
        };

        return esc;
    }

    /**
     * Returns null, so callers must handle a missing connection-status query for this driver.
     */
    public PrinterEsc getPrinterConnectionStatus() {
        return null;
    }

    /**
     * Looks at the first response byte of each entry, chosen by comparing the entry's request
     * bytes with the constants by content. Entries matching none are ignored, and with no entries
     * the status keeps its defaults. Any exception, such as an empty or null response, stops the
     * loop and stores its message; flags set before it stay set.
     */
    public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
        PrinterStatus status = new PrinterStatus();

        try {
            for (PrinterEsc e : esc) {
                if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
                    // Bit 0x08 set means offline; with it clear the printer is reported online.
                    if ((e.getResponse()[0] & 0x08) == 0x08) {
                        status.setOnline(false);
                    } else {
                        status.setOnline(true);
                    }
                } else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
                    if ((e.getResponse()[0] & 0x04) == 0x04) {
                        status.setCoverOpen(true);
                    } else {
                        status.setCoverOpen(false);
                    }

                    if ((e.getResponse()[0] & 0x20) == 0x20) {
                        status.setEndOfPaper(true);
                    } else {
                        status.setEndOfPaper(false);
                    }
                } else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
                    if ((e.getResponse()[0] & 0x08) == 0x08) {
                        status.setAutoCutterError(true);
                    } else {
                        status.setAutoCutterError(false);
                    }
                } else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
                    // Both bits of 0x0c must be set: a response of 0x0c reports paper near its
                    // end, while 0x04 or 0x08 alone do not.
                    if ((e.getResponse()[0] & 0x0c) == 0x0c) {
                        status.setPaperNearToEnd(true);
                    } else {
                        status.setPaperNearToEnd(false);
                    }
                }
            }
        } catch (Exception ex) {
            status.setPrinterResponseError(ex.getMessage());
        }

        return status;
    }

    /**
     * Renders the text as a QR_CODE_SIZE square bitmap and sends it through printImage, wrapped in
     * center alignment before and left alignment after, so later text is not left centered.
     * EKasaException is rethrown unchanged to keep its error code; IOException and the encoder's
     * WriterException are wrapped.
     */
    public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int size = QR_CODE_SIZE;
            byte[] bmp = QRCode.generateQRCodeImage(qrCode, size, size, qrCodeType);
            baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
            baos.write(printImage(size, size, bmp));
            baos.write(getAlignment(PRINT_ALIGNMENT.LEFT));
            return baos.toByteArray();
        } catch (EKasaException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);

        } catch (WriterException ex) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
        }
    }

    /**
     * Side of the QR bitmap in the units printImage takes: 160 gives one band of 20 with 3200 data
     * bytes.
     */
    private static final int QR_CODE_SIZE = 160;

    /**
     * Applies fifteen rewriters in a fixed order, each taking the previous result, so a rewriter
     * sees text already changed by those before it and reordering can change output. Each gets the
     * driver's charset, the printable flag and this driver.
     */
    public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
        text = SRP350NRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
        text = SRP350NRewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
        text = SRP350NRewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
        text = SRP350NRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
        text = SRP350NRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
        text = SRP350NRewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
        text = SRP350NRewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
        text = SRP350NRewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
        text = SRP350NRewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
        text = SRP350NRewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
        text = SRP350NRewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
        text = SRP350NRewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
        text = SRP350NRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
        text = SRP350NRewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
        text = SRP350NRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, getCharset(), printable, this);

        return text;
    }

    /**
     * Six entries where only indexes 1 to 4 are set; indexes 0 and 5 keep Java's default of 0.
     */
    public int[] getVatTableCols() {
        int[] cols = new int[6];

        cols[1] = 6;
        cols[2] = 11;
        cols[3] = 11;
        cols[4] = 11;

        return cols;
    }

    public boolean printEmptyVatTableRow() {
        return false;
    }

    /**
     * One character wider than getCharPerRowReceipt, and a fixed value that ignores the base
     * class, unlike getCharPerRow.
     */
    @Override
    public int getCharPerRowInternalReceipt() {
        return 41;
    }

    @Override
    public int getCharPerRowReceipt() {
        return 40;
    }

}
