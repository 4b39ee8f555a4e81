/*
 * Turns receipt formatting requests into ESC/POS byte sequences for one printer model, encoding
 * text with the CP852 charset chosen at construction. Fixed control sequences are static byte
 * arrays handed out by getEscSequence and getAlignment. Barcodes, stored images and raster images
 * are assembled in a ByteArrayOutputStream. QR codes are drawn as a 160-dot bitmap and sent
 * through printImage between center and left alignment. Status is read by sending the four
 * requests from getPrinterStatusEsc and passing the answered PrinterEsc objects to
 * parsePrinterStatus, while text markup goes through a fixed chain of UniversalRewriter steps in
 * rewriteEscSequence.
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

/**
 * Implementation of printer interface for universal ESC/POS printers.
 */
public class Universal318012BO extends AbstractPrinterInterface {

    /**
     * Read only in the constructor, so changing it affects instances created afterwards, not
     * existing ones.
     */
    public static String CHARSET_NAME = "CP852";
    /**
     * Sent for INIT_PRN; its bytes are FONT_CONDENSE_ON followed by FONT_SLOVAK, so a freshly
     * initialised printer starts in the same font and code table that DEFAULT leaves behind.
     */
    private static final byte[] PRINTER_INIT = new byte[]{0x1B, 0x21, 0x01, 0x1B, 0x74, 0x12};


    /**
     * The four DLE EOT status requests, n = 1 to 4; parsePrinterStatus identifies each answer by
     * comparing its request bytes with these arrays, so they must stay distinct.
     */
    private static final byte[] PRINTER_STATUS = new byte[]{0x10, 0x04, 0x01};
    private static final byte[] OFFLINE_STATUS = new byte[]{0x10, 0x04, 0x02};
    private static final byte[] ERROR_STATUS = new byte[]{0x10, 0x04, 0x03};
    private static final byte[] PAPER_SENSOR_STATUS = new byte[]{0x10, 0x04, 0x04};


    private static final byte[] DEFAULT_ESC_CR = new byte[]{0x0D};
    private static final byte[] DEFAULT_ESC_LF = new byte[]{0x0A};
    private static final byte[] DEFAULT_ESC_CRLF = new byte[]{0x0D, 0x0A};
    /**
     * Returned for OREZ: a GS V cut command whose last byte is its parameter.
     */
    private static final byte[] DEFAULT_ESC_OREZ = new byte[]{0x1D, 0x56, 0x42, (byte) 0x90};
    /**
     * Empty, so lines get no prefix bytes.
     */
    private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[]{};
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[]{0x1B, 0x21, 0x01};
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[]{0x1B, 0x21, 0x00};
    /**
     * ESC 3 sets line spacing to 8 units; ESC 2 in the OFF sequence restores the default spacing.
     */
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[]{0x1B, 0x33, 0x08};
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[]{0x1B, 0x32};
    private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[]{0x1B, (byte) 0x74, (byte) 0x12};
    /**
     * Switches to another code table, prints one byte from it, then restores the table from
     * FONT_SLOVAK, so text after the symbol keeps its encoding.
     */
    private static final byte[] DEFAULT_ESC_EURO = new byte[]{0x1B, (byte) 0x74, (byte) 0x13, (byte) 0xd5, (byte) 0x1B, (byte) 0x74, (byte) 0x12};
    /**
     * GS ! with a size byte; the OFF form sends zero for normal size.
     */
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[]{0x1D, 0x21, 0x10};
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[]{0x1D, 0x21, 0x00};
    /**
     * Resets the formatting listed below and ends with the condensed font and code table also sent
     * by PRINTER_INIT.
     */
    private static final byte[] DEFAULT_ESC_DEFAULT = new byte[]{0x1B, (byte) 0x61, (byte) 0x00,   //align left
            0x1B, (byte) 0x20, (byte) 0x00,  //character spacing
            0x1B, (byte) 0x2D, (byte) 0x00,  //underline off
            0x1B, (byte) 0x32, //line spacing default
            0x1B, (byte) 0x45, (byte) 0x00,  //emphasized off
            0x1B, (byte) 0x47, (byte) 0x00,  //double strike off
            0x1D, (byte) 0x50, (byte) 0x00, (byte) 0x00, //horizontal and vertical motion units
            0x1B, (byte) 0x25, (byte) 0x00, //user defined set off
            0x1B, (byte) 0x21, (byte) 0x01,  //font condense set
            0x1B, (byte) 0x32, //line spacing default
            0x1B, (byte) 0x74, (byte) 0x12}; //charset default

    private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[]{0x1B, (byte) 0x61, 0x00};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[]{0x1B, (byte) 0x61, 0x01};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[]{0x1B, (byte) 0x61, 0x02};
    private static final byte[] DEFAULT_ESC_SPACE = new byte[]{0x20};


    /**
     * Width and height in dots of the QR bitmap built in getQrCode.
     */
    private static final int QR_CODE_SIZE = 160;


    /**
     * Private so instances come only from getInstance; sets the inherited charset used to encode
     * barcode data and returned by getCharset for the rewriters.
     */
    private Universal318012BO() {
        charset = Charset.forName(CHARSET_NAME);
    }

    /**
     * Builds a new driver on each call; no instance is shared.
     */
    public static Universal318012BO getInstance() {
        return new Universal318012BO();
    }

    /**
     * Hands out the shared static arrays, so callers must not modify the returned bytes or every
     * later use of that sequence changes; a type without a case gets a new empty array, which
     * writes nothing.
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
            default:
                return new byte[]{};
        }

    }

    /**
     * Returns the same arrays as the ALIGNMENT_* sequence types; the ESC a parameter is 0, 1 or 2
     * for left, center and right.
     */
    public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
        switch (alignment) {
            case LEFT:
                return DEFAULT_ESC_ALIGNMENT_LEFT;
            case CENTER:
                return DEFAULT_ESC_ALIGNMENT_CENTER;
            case RIGHT:
                return DEFAULT_ESC_ALIGNMENT_RIGHT;
            default:
                return new byte[]{};
        }
    }

    /**
     * A nonzero width configured in the superclass wins; zero means unset and falls back to 55.
     */
    @Override
    public int getCharPerRow() {
        if (super.getCharPerRow() != 0) {
            return super.getCharPerRow();
        }
        return 55;
    }

    /**
     * QR codes are produced as raster images by getQrCode.
     */
    public boolean isQRsupport() {
        return true;
    }

    /**
     * Dots in a full print line; the 160-dot QR image covers part of it.
     */
    public int getDotsPerLine() {
        return 512;
    }

    /**
     * Emits GS f (HRI font), GS h (height), GS w (width), GS H (HRI position) and GS k with the
     * type code, then the data. Height and width are cast to byte, so 300 becomes 44. Codes 0 to 6
     * and 0x41 to 0x49 select the two forms of GS k. An IOException from the stream becomes an
     * EKasaException.
     */
    public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            //set HRI font
            baos.write(new byte[]{0x1D, 0x66});
            switch (fontSize) {
                case LARGE:
                    baos.write(0);
                    break;
                case SMALL:
                    baos.write(1);
                    break;
            }
            //set height
            baos.write(new byte[]{0x1D, 0x68, (byte) bcHeight});
            //set width
            baos.write(new byte[]{0x1D, 0x77, (byte) bcWidth});
            //set HRI position
            baos.write(new byte[]{0x1D, 0x48,});
            switch (textPosition) {
                case NONE:
                    baos.write(0);
                    break;
                case ABOVE:
                    baos.write(1);
                    break;
                case BELOW:
                    baos.write(2);
                    break;
                case BOTH:
                    baos.write(3);
                    break;
            }
            //print barcode
            baos.write(new byte[]{0x1D, 0x6B});
            switch (barcodeType) {
                case UPC_A:
                    baos.write(0);
                    break;
                case UPC_E:
                    baos.write(1);
                    break;
                case EAN13:
                    baos.write(2);
                    break;
                case EAN8:
                    baos.write(3);
                    break;
                case CODE39:
                    baos.write(4);
                    break;
                case ITF:
                    baos.write(5);
                    break;
                case CODABAR:
                    baos.write(6);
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
            // The data is encoded with the printer charset.
            writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * Writes FS q, the image count cast to byte and the caller's data unchanged, so the data must
     * already be laid out for that many images.
     */
    public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(0x1C);
            baos.write('q');
            baos.write((byte) count);
            baos.write(data);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * FS p with the stored image index and mode 0; ByteArrayOutputStream.write(int) throws no
     * IOException, so no catch is needed here, unlike the byte-array writes elsewhere.
     */
    public byte[] printNvImage(int index) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x1C);
        baos.write('p');
        baos.write((byte) index);
        baos.write(0);
        return baos.toByteArray();
    }


    /**
     * Sends bmp as GS * downloaded images, each followed by GS / to print it. bmp holds one byte
     * per dot column per 8-row group, in rows of w bytes, so it needs at least w * h bytes.
     * Example: 160 by 160 gives w = 160, h = 20, one band of 20, header x = 20, y = 20 and 3200
     * data bytes.
     */
    public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // w is width rounded up to a multiple of 8 (100 gives 104); h is height in 8-dot byte rows
        // (100 gives 13).
        int w = (width + 7) / 8 * 8;
        int h = (height + 7) / 8;

        int firstY = 0;

        // image is sent in bands of at most 48 rows of bytes
        while (firstY < h) {
            // With h = 100 the bands are 48, 48 and 4 byte rows; when exactly 48 remain, the
            // condition is false and the else branch gives 48 too.
            int lengthY = (firstY + 48 < h) ? 48 : h - firstY;
            // define downloaded bit image
            baos.write(29);
            baos.write(42);
            // GS * x y: x counts 8-dot groups across, y the byte rows of this band.
            baos.write((byte) ((width + 7) / 8));
            baos.write((byte) lengthY);

            // Data goes column by column, each column's byte rows top to bottom, which is the
            // order GS * reads.
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < lengthY; y++) {
                    int p = (firstY + y) * w + x;
                    baos.write(bmp[p++]);
                }
            }
            // print downloaded bit image
            baos.write(29);
            baos.write(47);
            // Prints the downloaded image in GS / mode 3.
            baos.write(03);
            firstY += 48;
        }

        return baos.toByteArray();
    }

    /**
     * Each request expects a one-byte answer; the array order does not matter to
     * parsePrinterStatus, which matches by content.
     */
    public PrinterEsc[] getPrinterStatusEsc() {
        PrinterEsc[] esc = new PrinterEsc[]{new PrinterEsc(PRINTER_STATUS, 1),
                new PrinterEsc(OFFLINE_STATUS, 1),
                new PrinterEsc(ERROR_STATUS, 1),
                new PrinterEsc(PAPER_SENSOR_STATUS, 1)};
        return esc;
    }

    public PrinterEsc getPrinterConnectionStatus() {
        return null;
    }

    /**
     * Reads the first response byte of each known request: 0x08 from request 1 clears online, 0x04
     * and 0x20 from request 2 mean cover open and end of paper, 0x08 from request 3 means cutter
     * error. Requests it does not recognise are ignored. Any exception, such as from an empty or
     * null response, stores its message and returns the status with the fields set before it.
     */
    public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
        PrinterStatus status = new PrinterStatus();
        try {
            for (PrinterEsc e : esc)
                if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
                    // Response 0x12 has bit 0x08 clear, so online is set to true.
                    if ((e.getResponse()[0] & 0x08) == 0x08) status.setOnline(false);
                    else status.setOnline(true);
                } else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
                    if ((e.getResponse()[0] & 0x04) == 0x04) status.setCoverOpen(true);
                    else status.setCoverOpen(false);
                    if ((e.getResponse()[0] & 0x20) == 0x20) status.setEndOfPaper(true);
                    else status.setEndOfPaper(false);
                } else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
                    if ((e.getResponse()[0] & 0x08) == 0x08) status.setAutoCutterError(true);
                    else status.setAutoCutterError(false);
                } else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
                    // Both bits must be set: 0x0C or 0x6C count as near end, 0x04 or 0x08 alone do
                    // not.
                    if ((e.getResponse()[0] & 0x0C) == 0x0C) status.setPaperNearToEnd(true);
                    else status.setPaperNearToEnd(false);
                }
            return status;
        } catch (Exception e) {
            status.setPrinterResponseError(e.getMessage());
        }
        return status;
    }

    /**
     * Renders the text as a 160 by 160 bitmap, centers it, prints it through printImage and
     * restores left alignment so the following text is not centered.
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
        } catch (EKasaException e) {
            throw e;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        } catch (WriterException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * Passes the text through each rewriter in a fixed order, each receiving the previous result
     * together with the charset, the printable flag and this driver; moving a step can change what
     * later steps see. QR data is rewritten after the QR correction level, size and print steps.
     */
    public String rewriteEscSequence(String text, boolean printable, boolean announcement) {

        text = UniversalRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_ALIGNMENT.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_QR_SIZE.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_QR_PRINT.rewrite(text, getCharset(), printable, this);

        text = UniversalRewriter.REWRITER_QR_DATA.rewrite(text, getCharset(), printable, this);


        text = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite(text, getCharset(), printable, this);

        text = UniversalRewriter.REWRITE_DISP.rewrite(text, getCharset(), printable, this);

        return text;
    }


    @Override
    public boolean isBaseFont() {
        return false;
    }


    /**
     * Slots 0 and 5 stay 0 from array initialisation; slots 1 to 4 sum to 54.
     */
    public int[] getVatTableCols() {
        // column widths of the VAT table
        int[] cols = new int[6];
        cols[1] = 6;
        cols[2] = 16;
        cols[3] = 16;
        cols[4] = 16;
        return cols;
    }

    public boolean printEmptyVatTableRow() {
        return false;
    }

    /**
     * One character wider than the 55 used for getCharPerRowReceipt.
     */
    @Override
    public int getCharPerRowInternalReceipt() {
        return 56;
    }

    @Override
    public int getCharPerRowReceipt() {
        return 55;
    }
}
