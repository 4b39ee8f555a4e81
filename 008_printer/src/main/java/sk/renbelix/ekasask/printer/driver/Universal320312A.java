/*
 * Implements a receipt-printer driver that turns printing requests into raw byte command sequences
 * and reads status replies. Fixed command tables are handed out by getEscSequence and
 * getAlignment. Barcodes, stored images, raster images and QR codes are assembled in a
 * ByteArrayOutputStream. getQrCode renders the QR code to a bitmap and prints it through
 * printImage, wrapped in center and left alignment. Status polling is a round trip:
 * getPrinterStatusEsc builds the four queries, and parsePrinterStatus reads the replies by
 * matching each query's bytes against the same constants. Text is encoded with the instance's
 * charset, which the constructor takes from CHARSET_NAME.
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

public class Universal320312A extends AbstractPrinterInterface {

    /**
     * Public and not final, so reassigning it changes the charset only of instances constructed
     * afterwards; an existing instance keeps the Charset it resolved in its constructor.
     */
    public static String CHARSET_NAME = "CP852";
    /**
     * The last three bytes are the same as DEFAULT_ESC_FONT_SLOVAK, so initialising the printer
     * also selects that character table.
     */
    private static final byte[] PRINTER_INIT = {0x1B, 0x21, 0x00, 0x1B, 0x74, 0x12};
    private static final byte[] PRINTER_STATUS = {0x10, 0x04, 0x01};
    private static final byte[] OFFLINE_STATUS = {0x10, 0x04, 0x02};
    private static final byte[] ERROR_STATUS = {0x10, 0x04, 0x03};
    private static final byte[] PAPER_SENSOR_STATUS = {0x10, 0x04, 0x04};
    private static final byte[] DEFAULT_ESC_CR = {0x0D};
    private static final byte[] DEFAULT_ESC_LF = {0x0A};
    private static final byte[] DEFAULT_ESC_CRLF = {0x0D, 0x0A};
    /**
     * Four CR LF pairs in a row; getEscSequence returns it for OREZ.
     */
    private static final byte[] DEFAULT_ESC_OREZ = {0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A};
    private static final byte[] DEFAULT_ESC_LINE_PREFIX = {};
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = {0x1B, 0x21, 0x01};
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = {0x1B, 0x21, 0x00};
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = {0x1B, 0x33, 0x08};
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = {0x1B, 0x32};
    private static final byte[] DEFAULT_ESC_FONT_SLOVAK = {0x1B, 0x74, 0x12};
    /**
     * Switches to another code table, sends one byte from it, then switches back with the same
     * three bytes as DEFAULT_ESC_FONT_SLOVAK. Text printed afterwards therefore continues in the
     * table that INIT_PRN selects.
     */
    private static final byte[] DEFAULT_ESC_EURO = {0x1B, 0x74, 0x13, (byte) 0xD5, 0x1B, 0x74, 0x12};
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = {0x1D, 0x21, 0x10};
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = {0x1D, 0x21, 0x00};
    /**
     * These arrays are shared static instances returned by reference from getEscSequence and
     * getAlignment, so a caller that modifies a returned array changes it for every later caller.
     */
    private static final byte[] DEFAULT_ESC_DEFAULT = {0x1b, 0x61, 0x00,  //  alignment left
            0x1b, 0x20, 0x00,  //  space
            0x1b, 0x2d, 0x00,  //  underline off
            0x1b, 0x32,  // default line spacing
            0x1b, 0x45, 0x00,  // emphasize off
            0x1b, 0x47, 0x00,  // double strike off
            0x1d, 0x50, 0x00, 0x00, //  motion unit
            0x1b, 0x25, 0x00,  // default user font
            0x1b, 0x21, 0x00,  // font & double height & double width off
            0x1b, 0x32,
            0x1b, 0x74, 0x12};

    private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = {0x1B, 0x61, 0x00};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = {0x1B, 0x61, 0x01};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = {0x1B, 0x61, 0x02};

    private static final byte[] DEFAULT_ESC_SPACE = {0x20};
    /**
     * Used for both the width and height of the QR bitmap; in printImage it gives 20 bytes per row
     * and 20 eight-dot rows, which fits in one band.
     */
    private static final int QR_CODE_SIZE = 160;

    //------------------------------------------------------------------------------------------------------------------

    protected Universal320312A() {
        // Resolved once per instance from the static name; an unknown or unsupported name makes
        // Charset.forName throw here, so construction fails.
        charset = Charset.forName(CHARSET_NAME);
    }

    //------------------------------------------------------------------------------------------------------------------

    public static Universal320312A getInstance() {
        // Builds a new instance on every call rather than returning a shared one.
        return new Universal320312A();
    }


    /**
     * Maps each sequence type to its fixed command bytes; any type not listed falls to default and
     * gets a new empty array, so the caller writes nothing for it.
     */
    @Override
    public byte[] getEscSequence(final PRINT_SEQUENCE_TYPE sequenceType) {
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
                return new byte[0];
        }
    }


    //------------------------------------------------------------------------------------------------------------------
    //  print values
    public byte[] getAlignment(final PRINT_ALIGNMENT alignment) {
        // A null alignment throws NullPointerException from the switch; an enum value not handled
        // here skips the switch and gets an empty array.
        switch (alignment) {
            case LEFT:
                return DEFAULT_ESC_ALIGNMENT_LEFT;
            case CENTER:
                return DEFAULT_ESC_ALIGNMENT_CENTER;
            case RIGHT:
                return DEFAULT_ESC_ALIGNMENT_RIGHT;
        }
        return new byte[0];
    }

    @Override
    public int getCharPerRow() {
        // A value of 0 from the superclass means no row width was configured, so 47 is used; any
        // non-zero configured value is returned unchanged.
        if (super.getCharPerRow() == 0) {
            return 47;
        } else {
            return super.getCharPerRow();
        }
    }


    //------------------------------------------------------------------------------------------------------------------
    //  qr code

    @Override
    public boolean isQRsupport() {
        return false;
    }

    //------------------------------------------------------------------------------------------------------------------
    //  bar codes and image printing


    @Override
    public int getDotsPerLine() {
        return 512;
    }


    /**
     * Builds one barcode command block in a fixed order: font select, height, width, text
     * position, then the symbology byte, followed by the data written by writeBarcodeData.
     * bcHeight and bcWidth are cast to byte, so values above 255 wrap, e.g. 300 is sent as 44. An
     * IOException from the stream is wrapped in EKasaException with the general print error code.
     */
    @Override
    public byte[] getBarcode(final String barcode, final BARCODE_TYPE barcodeType, final BARCODE_TEXT_POSITION textPosition,
                             final BARCODE_FONT_SIZE fontSize, final int bcHeight, final int bcWidth) throws EKasaException {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // font
            baos.write(new byte[]{0x1D, 0x66});
            // LARGE sends 0 and SMALL sends 1 after the two-byte font prefix.
            switch (fontSize) {
                case LARGE:
                    baos.write(0x00);
                    break;
                case SMALL:
                    baos.write(0x01);
                    break;
            }

            // height
            baos.write(new byte[]{0x1D, 0x68, (byte) bcHeight});

            // width
            baos.write(new byte[]{0x1D, 0x77, (byte) bcWidth});

            // The value written after this prefix comes from textPosition: NONE 0, ABOVE 1, BELOW
            // 2, BOTH 3.
            baos.write(new byte[]{0x1D, 0x48});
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

            // barcode itself
            baos.write(new byte[]{0x1D, 0x6B});
            // 0x00 to 0x06 are the null-terminated forms, 0x41 and higher the length-prefixed ones.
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
            // The barcode text is encoded with the printer charset CP852.
            writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
            // The block only builds the command bytes; nothing is sent to the printer here.
            return baos.toByteArray();

        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }


    /**
     * Writes a three-byte header with count cast to byte, then appends data verbatim, so data must
     * already hold all images in the printer's expected layout.
     */
    @Override
    public byte[] loadNvImage(final int count, final byte[] data) throws EKasaException {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(0x1C);
            baos.write(0x71);
            baos.write((byte) count);
            baos.write(data);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * Four bytes: two-byte command, the image index cast to byte, and a trailing zero. Indices
     * above 255 wrap.
     */
    @Override
    public byte[] printNvImage(final int index) throws EKasaException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x1C);
        baos.write(0x70);
        baos.write((byte) index);
        baos.write(0x00);
        return baos.toByteArray();
    }


    /**
     * Sends the bitmap in horizontal bands of at most 48 eight-dot rows. Each band is a header,
     * the band's bytes, and a closing three-byte command. width is rounded up to whole bytes and
     * height to whole eight-dot rows.
     */
    @Override
    public byte[] printImage(final int width, final int height, final byte[] bmp) throws EKasaException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Width rounded up to a multiple of 8, e.g. width 100 gives 104; it is used as the row
        // stride into bmp.
        final int w = ((width + 7) / 8) * 8;
        // Number of eight-dot rows, e.g. height 160 gives 20 and height 161 gives 21.
        final int h = (height + 7) / 8;

        // Band height limit: with h 63 the loop makes one band of 48 rows and one of 15.
        final int maxRows = 48;

        // The bitmap is indexed up to h * w - 1, so bmp must be at least that long or an
        // ArrayIndexOutOfBoundsException is thrown.
        for (int firstY = 0; firstY < h; firstY = firstY + maxRows) {
            // Full bands get 48 rows; the last band gets whatever is left, h - firstY.
            final int lengthY = (firstY + maxRows < h) ? maxRows : h - firstY;

            baos.write(0x1D);    // GS
            baos.write(0x2A);    // *
            // Band header: the width in bytes, then the band height in rows, each in one byte, so
            // values above 255 wrap.
            baos.write((byte) ((width + 7) / 8));
            baos.write((byte) (lengthY));

            // Columns are the outer loop and rows the inner one, so each column's bytes for this
            // band are sent together before the next column.
            for (int x = 0; x < w; x++) {  // hor. lines od lava do prava
                for (int y = 0; y < lengthY; y++) {  // pre kazdu vertikalu horizontalnej ciary
                    // Row-major index into bmp: the absolute row is firstY + y, and the row is w
                    // bytes long. For example, firstY 48, y 2, w 160, x 5 gives p = 50 * 160 + 5 =
                    // 8005.
                    int p = (firstY + y) * w + x;
                    baos.write(bmp[p]);
                    p = p + 1;
                }
            }

            // Closes each band with the same three bytes, so a multi-band image emits this once
            // per band.
            baos.write(0x1D);     //  GS
            baos.write(0x2F);     //  /
            baos.write(3);
        }

        return baos.toByteArray();
    }


    //------------------------------------------------------------------------------------------------------------------
    //  must have

    @Override
    public PrinterEsc[] getPrinterStatusEsc() {
        // The four queries are each paired with 1 in PrinterEsc. parsePrinterStatus identifies the
        // replies by these same byte constants, so a change to a constant changes both the query
        // and its parsing.
        final PrinterEsc[] esc = new PrinterEsc[4];
        esc[0] = new PrinterEsc(PRINTER_STATUS, 1);
        esc[1] = new PrinterEsc(OFFLINE_STATUS, 1);
        esc[2] = new PrinterEsc(ERROR_STATUS, 1);
        esc[3] = new PrinterEsc(PAPER_SENSOR_STATUS, 1);
        return esc;
    }


    @Override
    public PrinterEsc getPrinterConnectionStatus() {
        // Returns null, so no connection-status query is provided by this driver.
        return null;
    }

    /**
     * Reads only the first byte of each reply and sets one or two flags per recognised query.
     * Replies whose query bytes match none of the four constants are ignored, and the order of the
     * array does not matter. Any exception, such as an empty response array or a null esc array,
     * is caught. The message is then stored as the response error, and flags already set stay in
     * the returned status.
     */
    @Override
    public PrinterStatus parsePrinterStatus(final PrinterEsc[] esc) {
        final PrinterStatus status = new PrinterStatus();

        try {
            for (PrinterEsc e : esc) {
                // Compared by content with Arrays.equals, so a PrinterEsc whose command array is a
                // copy of the constant still matches.
                if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
                    if ((e.getResponse()[0] & 8) == 8) {
                        status.setOnline(false);
                    } else {
                        status.setOnline(true);
                    }
                } else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
                    if ((e.getResponse()[0] & 4) == 4) {
                        status.setCoverOpen(true);
                    } else {
                        status.setCoverOpen(false);
                    }
                    if ((e.getResponse()[0] & 32) == 32) {
                        status.setEndOfPaper(true);
                    } else {
                        status.setEndOfPaper(false);
                    }

                } else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
                    if ((e.getResponse()[0] & 8) == 8) {
                        status.setAutoCutterError(true);
                    } else {
                        status.setAutoCutterError(false);
                    }
                } else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
                    // The mask 12 is 8 plus 4, so both bits must be set. A reply of 0x0C marks
                    // paper near end, while 0x04 or 0x08 alone does not.
                    if ((e.getResponse()[0] & 12) == 12) {
                        status.setPaperNearToEnd(true);
                    } else {
                        status.setPaperNearToEnd(false);
                    }
                }
            }
        } catch (Exception e) {
            // The status is still returned instead of throwing, so callers must check the response
            // error to tell a failed parse from a healthy printer.
            status.setPrinterResponseError(e.getMessage());
        }

        return status;
    }

    /**
     * isQRsupport returns false, so the QR code is not sent as a native command. It is rendered to
     * a QR_CODE_SIZE square bitmap and printed as a raster image between center and left
     * alignment.
     */
    @Override
    public byte[] getQrCode(final String qrCode, final QR_CODE_TYPE qrCodeType) throws EKasaException {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final int s = QR_CODE_SIZE;
            final byte[] bmp = QRCode.generateQRCodeImage(qrCode, s, s, qrCodeType);
            // Alignment is set before the image, and the trailing left alignment restores the
            // default for the text that follows.
            baos.write(getAlignment(PRINT_ALIGNMENT.CENTER)); /// center
            baos.write(printImage(s, s, bmp));
            baos.write(getAlignment(PRINT_ALIGNMENT.LEFT));  // left
            return baos.toByteArray();
        } catch (EKasaException e) {
            // An EKasaException is rethrown as it is, so its own error code is kept instead of
            // being replaced by the general print error.
            throw e;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        } catch (WriterException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }


    /**
     * Runs the text through a fixed chain of rewriters, each receiving the text produced by the
     * previous one. Moving a line can therefore change the result wherever two rewriters touch the
     * same markup.
     */
    @Override
    public String rewriteEscSequence(String text, final boolean printable, final boolean announcement) {

        // Every rewriter receives this driver and its charset, so the bytes it substitutes come
        // from this printer's definitions.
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
    public int[] getVatTableCols() {
        // Six column values: the first and last are 0, and the middle four total 7 + 13 + 13 + 13
        // = 46.
        final int[] cols = new int[6];
        cols[0] = 0;
        cols[1] = 7;
        cols[2] = 13;
        cols[3] = 13;
        cols[4] = 13;
        cols[5] = 0;
        return cols;
    }

    @Override
    public boolean printEmptyVatTableRow() {
        return false;
    }

    /**
     * One character wider than getCharPerRowReceipt, which returns 47, the same as the default in
     * getCharPerRow.
     */
    @Override
    public int getCharPerRowInternalReceipt() {
        return 48;
    }

    @Override
    public int getCharPerRowReceipt() {
        return 47;
    }

}
