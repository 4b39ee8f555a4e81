/*
 * Builds the raw command bytes for a receipt printer of this model: ESC/POS-style control
 * sequences, barcodes, stored and raster images, centred QR codes and status queries. It also
 * decodes the printer's one-byte status replies. Text is encoded in CP852, which is fixed for each
 * instance when it is constructed. Every method only returns byte arrays or a status object and
 * sends nothing itself; getQrCode chains QR bitmap generation into printImage between centre and
 * left alignment. Status handling works as a pair: getPrinterStatusEsc supplies four queries, and
 * parsePrinterStatus later matches their replies back by their command bytes.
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

public class Universal220312BO extends AbstractPrinterInterface {

    /**
     * Read only by the constructor, so changing this public, non-final field affects instances
     * created afterwards, not existing ones.
     */
    public static String CHARSET_NAME = "CP852";
    /**
     * Same bytes as FONT_CONDENSE_ON followed by FONT_SLOVAK: ESC ! 1, then ESC t 18 to select
     * code table 18.
     */
    private final static byte[] PRINTER_INIT = new byte[]{27, '!', 1, 27, 't', 18};
    /**
     * DLE EOT n real-time status queries with n from 1 to 4; parsePrinterStatus identifies each
     * reply by comparing against these exact arrays, so their contents must stay distinct.
     */
    private final static byte[] PRINTER_STATUS = new byte[]{0x10, 0x04, 0x01};
    private final static byte[] OFFLINE_STATUS = new byte[]{0x10, 0x04, 0x02};
    private final static byte[] ERROR_STATUS = new byte[]{0x10, 0x04, 0x03};
    private final static byte[] PAPER_SENSOR_STATUS = new byte[]{0x10, 0x04, 0x04};
    private final static byte[] DEFAULT_ESC_CR = new byte[]{0x0D};
    private final static byte[] DEFAULT_ESC_LF = new byte[]{0x0A};
    private final static byte[] DEFAULT_ESC_CRLF = new byte[]{0x0D, 0x0A};
    /**
     * -112 is the signed Java byte for 144, the parameter that follows GS V B.
     */
    private final static byte[] DEFAULT_ESC_OREZ = new byte[]{29, 0x56, 66, -112}; //GS V B
    private final static byte[] DEFAULT_ESC_LINE_PREFIX = new byte[0];
    /**
     * Sets ESC ! to 1; FONT_CONDENSE_OFF writes 0 to the same command.
     */
    private final static byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[]{27, '!', 01};
    private final static byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[]{27, '!', 00};
    /**
     * ESC 3 8 sets line spacing to 8; LINE_CONDENSE_OFF sends ESC 2 to return to the default
     * spacing.
     */
    private final static byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[]{27, 0x33, 0x08};
    private final static byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[]{27, 0x32};
    private final static byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[]{27, 't', 18};
    /**
     * Switches to code table 19, emits the single byte 0xD5 (-43 signed) and switches back to
     * table 18, so the text that follows keeps the table that PRINTER_INIT selects.
     */
    private final static byte[] DEFAULT_ESC_EURO = new byte[]{27, 't', 19, -43, 27, 't', 18};
    /**
     * GS ! 0x10 enlarges characters; DOUBLE_CHAR_OFF writes 0 to restore normal size.
     */
    private final static byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[]{29, '!', 0x10};
    private final static byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[]{29, '!', 0x00};
    /**
     * Chains several ESC and GS commands with zero arguments, among them alignment, underline,
     * emphasis and double strike, then ends with ESC ! 1 and ESC t 18, the same as PRINTER_INIT.
     */
    private final static byte[] DEFAULT_ESC_DEFAULT = new byte[]{27, 'a', 0, 27, ' ', 0, 27, '-', 0, 27, '2', 27, 'E', 0, 27, 'G', 0, 29, 'P', 0, 0, 27, '%', 0, 27, '!', 01, 27, '2', 27, 't', 18};
    private final static byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[]{27, 'a', 0};
    private final static byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[]{27, 'a', 1};
    private final static byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[]{27, 'a', 2};
    private final static byte[] DEFAULT_ESC_SPACE = new byte[]{' '};
    /**
     * Width and height in dots of the QR bitmap; because 160 is a multiple of 8, printImage pads
     * nothing and gets 20 bytes across and 20 eight-dot rows.
     */
    private static final int QR_CODE_SIZE = 160;

    /**
     * Private, so instances come only from getInstance.
     */
    private Universal220312BO() {
        super();
        this.charset = Charset.forName(CHARSET_NAME);
    }

    /**
     * Creates a new driver on every call rather than sharing one.
     */
    public static Universal220312BO getInstance() {
        return new Universal220312BO();
    }

    /**
     * Returns the shared static arrays themselves, so a caller that writes into one changes it for
     * every later call; a type with no case here yields an empty array.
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
        }

        return new byte[]{};
    }

    /**
     * Maps only LEFT, CENTER and RIGHT; any other value gives an empty array, which changes
     * nothing on the printer.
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

    /**
     * A zero width from the base class is taken as unset and replaced by 45, the same value
     * getCharPerRowReceipt returns.
     */
    @Override
    public int getCharPerRow() {

        if (super.getCharPerRow() == 0) {
            return 45;
        }

        return super.getCharPerRow();
    }

    public boolean isQRsupport() {
        return true;
    }

    /**
     * The 160-dot QR bitmap fits inside this width, and getQrCode centres it.
     */
    public int getDotsPerLine() {
        return 512;
    }

    /**
     * Emits GS f, GS h, GS w, GS H and GS k in that order, each followed by its parameter byte,
     * then passes the charset-encoded text and the type to writeBarcodeData. Height and width are
     * cast to byte, so values above 255 wrap: 300 becomes 44. ByteArrayOutputStream.write(byte[])
     * declares IOException, which is wrapped into EKasaException.
     */
    public byte[] getBarcode(final String barcode, final BARCODE_TYPE barcodeType, final BARCODE_TEXT_POSITION textPosition, final BARCODE_FONT_SIZE fontSize, final int bcHeight, final int bcWidth) throws EKasaException {

        try {

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            /*GS f n*/
            baos.write(new byte[]{29, 0x66});
            switch (fontSize) {
                case SMALL:
                    // SMALL selects font 1 and LARGE selects font 0.
                    baos.write(0x01);
                    break;
                case LARGE:
                    baos.write(0x00);
                    break;
            }
            /*GS h n*/
            baos.write(new byte[]{29, 0x68, (byte) bcHeight});
            /*GS w n*/
            baos.write(new byte[]{29, 0x77, (byte) bcWidth});
            /*GS H n*/
            baos.write(new byte[]{29, 0x48});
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
            /*GS k m*/
            baos.write(new byte[]{29, 0x6b});
            // Types map to two code ranges, 0x00 to 0x06 and 0x41 to 0x49.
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
            // Text is encoded in the printer charset.
            writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));

            return baos.toByteArray();

        } catch (IOException ex) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
        }
    }

    /**
     * Emits FS q with count cast to byte, then copies data unchanged, so data must already hold
     * the image definitions in the layout the printer expects for that many images.
     */
    public byte[] loadNvImage(final int count, final byte[] data) throws EKasaException {

        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(28);
            baos.write(0x71);
            baos.write((byte) count);
            baos.write(data);

            return baos.toByteArray();
        } catch (IOException ex) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
        }
    }

    /**
     * FS p with the image number cast to byte and mode 0; write(int) on ByteArrayOutputStream
     * throws no checked exception, so no try block is needed here.
     */
    public byte[] printNvImage(final int index) throws EKasaException {

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(28);
        baos.write(0x70);
        baos.write((byte) index);
        baos.write(0x00);

        return baos.toByteArray();
    }

    /**
     * Sends the bitmap as one or more downloaded graphics, each at most 48 eight-dot rows tall and
     * printed right after download. bmp must hold at least w times h bytes laid out row by row,
     * where each byte is a vertical strip of eight dots; for the 160-dot QR code that is 160 times
     * 20 = 3200 bytes.
     */
    public byte[] printImage(final int width, final int height, final byte[] bmp) throws EKasaException {

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Width is rounded up to a multiple of 8 dots and height up to whole eight-dot rows: width
        // 100 and height 50 give w 104 and h 7.
        final int w = (((width + 7) / 8 * 8));
        final int h = (height + 7) / 8;

        // Rows are taken in blocks of 0x30 = 48, so h 100 yields blocks of 48, 48 and 4.
        for (int firstY = 0; firstY < h; firstY += 0x30) {

            // Number of lines at a time
            final int lengthY = ((firstY + 0x30) < h) ? 0x30 : (h - firstY);

            // GS * x y
            baos.write(0x1D); // GS
            baos.write(0x2A);

            // x - number of bytes in the width
            baos.write((byte) ((width + 7) / 8));

            // y - length of image
            baos.write((byte) lengthY);

            // Columns go outermost and rows inner, so each column's strip bytes are written
            // together. w columns times lengthY rows equals the x*8*y bytes that GS * announces,
            // for example 20*8*20 = 3200 for the QR code.
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < lengthY; y++) {

                    // Row-major index into bmp; the row stride is the padded width w, not width.
                    final int p = (firstY + y) * (w) + x;

                    baos.write(bmp[p]);
                }
            }

            // end graphic
            baos.write(0x1D);
            baos.write(0x2f);
            // Prints the block just downloaded, in mode 3, before the next block is defined.
            baos.write(3);
        }

        return baos.toByteArray();
    }


    /**
     * Each query is built with 1 as its second argument; parsePrinterStatus reads only the first
     * byte of each reply.
     */
    public PrinterEsc[] getPrinterStatusEsc() {

        final PrinterEsc[] esc =
                {
                        new PrinterEsc(PRINTER_STATUS, (byte) 1),
                        new PrinterEsc(OFFLINE_STATUS, (byte) 1),
                        new PrinterEsc(ERROR_STATUS, (byte) 1),
                        new PrinterEsc(PAPER_SENSOR_STATUS, (byte) 1)
                };

        return esc;
    }

    /**
     * Returns null, so this driver defines no connection-check command.
     */
    public PrinterEsc getPrinterConnectionStatus() {
        return null;
    }

    /**
     * Each entry is matched by the content of its command bytes, so order does not matter and
     * unknown commands are skipped. Any exception, such as a null or empty reply, stops the loop
     * and its message is stored in the status, while flags set from earlier entries remain.
     * Example: an OFFLINE_STATUS reply of 0x1C has bit 0x04 set, so the cover is open, and bit
     * 0x20 clear, so paper has not ended.
     */
    public PrinterStatus parsePrinterStatus(final PrinterEsc[] esc) {

        final PrinterStatus status = new PrinterStatus();

        try {

            for (PrinterEsc e : esc) {

                if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {

                    // Bit 0x08 set means the printer is offline.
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

                    // Both bits of 0x0C must be set: 0x04 alone leaves paperNearToEnd false, while
                    // 0x0C sets it true.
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
     * Generates a 160 by 160 bitmap through QRCode, then wraps its raster output between centre
     * and left alignment so that later text is not centred.
     */
    public byte[] getQrCode(final String qrCode, final QR_CODE_TYPE qrCodeType) throws EKasaException {

        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final int size = QR_CODE_SIZE;
            final byte[] bmp = QRCode.generateQRCodeImage(qrCode, size, size, qrCodeType);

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
     * Runs the text through a fixed chain of rewriters, each given the previous one's output
     * together with this driver and its charset; since later rewriters see earlier output,
     * reordering the chain can change the result.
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
     * Six column widths; the non-zero ones sum to 6+12+13+13 = 44.
     */
    public int[] getVatTableCols() {
        return new int[]{0, 6, 12, 13, 13, 0};
    }

    public boolean printEmptyVatTableRow() {
        return false;
    }

    /**
     * One character wider than the 45 used for receipts.
     */
    @Override
    public int getCharPerRowInternalReceipt() {
        return 46;
    }

    @Override
    public int getCharPerRowReceipt() {
        return 45;
    }
}
