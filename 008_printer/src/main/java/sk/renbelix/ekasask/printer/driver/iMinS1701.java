/*
 * Builds the byte commands this receipt printer needs. Fixed escape sequences are looked up by
 * sequence type or alignment, and byte streams for barcodes, QR codes and stored or raster images
 * are built on each call. Text is encoded with the charset picked in the constructor from
 * CHARSET_NAME. Status is read in two steps: getPrinterStatusEsc hands out four query sequences,
 * and parsePrinterStatus later matches each answered query against the same constants to fill a
 * PrinterStatus. Layout values such as characters per row, dots per line and VAT column widths are
 * fixed here, and rewriteEscSequence passes text through a fixed chain of rewriters.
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
import sk.renbelix.ekasask.printer.utility.AbstractBmpInterface;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;

public class iMinS1701 extends AbstractPrinterInterface {

    /**
     * Public and not final, and it is read only when an instance is constructed, so changing it
     * affects only instances created afterwards.
     */
    public static String CHARSET_NAME = "CP852";

    /**
     * Sent for INIT_PRN; its first and last triples are the same bytes as
     * DEFAULT_ESC_FONT_CONDENSE_OFF and DEFAULT_ESC_FONT_SLOVAK.
     */
    private static final byte[] PRINTER_INIT = new byte[]{
            0x1B, 0x21, 0x00,
            0x1C, 0x2E,
            0x1B, 0x74, 0x08
    };
    /**
     * These four query sequences serve both as the commands sent and as the keys that
     * parsePrinterStatus compares by content, so editing one changes both the query and its
     * decoding.
     */
    private static final byte[] PRINTER_STATUS = new byte[]{(byte) 0x10, 0x04, 0x01};
    private static final byte[] OFFLINE_STATUS = new byte[]{(byte) 0x10, 0x04, 0x02};
    private static final byte[] ERROR_STATUS = new byte[]{(byte) 0x10, 0x04, 0x03};
    private static final byte[] PAPER_SENSOR_STATUS = new byte[]{(byte) 0x10, 0x04, 0x04};
    private static final byte[] DEFAULT_ESC_CR = new byte[]{(byte) 0x0D};
    private static final byte[] DEFAULT_ESC_LF = new byte[]{(byte) 0x0A};
    private static final byte[] DEFAULT_ESC_CRLF = new byte[]{(byte) 0x0D, (byte) 0x0A};
    private static final byte[] DEFAULT_ESC_OREZ = new byte[]{
            (byte) 0x1D, 0x56, 0x42, (byte) 0x90};
    /**
     * Empty on purpose: lines get no prefix on this printer.
     */
    private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[]{};
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[]{0x1B, 0x21, 0x01};
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[]{0x1B, 0x21, 0x00};
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[]{0x1B, 0x33, 0x08};
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[]{0x1B, 0x32};
    private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[]{0x1B, 0x74, 0x08};
    /**
     * Wraps one extra byte between two code-table switches, ending on the same three bytes as
     * DEFAULT_ESC_FONT_SLOVAK so later text uses that table again.
     */
    private static final byte[] DEFAULT_ESC_EURO = new byte[]{0x1B, 0x74, 0x13, (byte) 0xD5, 0x1B, 0x74, 0x08};
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[]{0x1D, 0x21, 0x10};
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[]{0x1D, 0x21, 0x00};
    /**
     * Chains many resets into one send; its tail repeats the font, line spacing and code-table
     * bytes also found in DEFAULT_ESC_FONT_CONDENSE_OFF, DEFAULT_ESC_LINE_CONDENSE_OFF and
     * DEFAULT_ESC_FONT_SLOVAK.
     */
    private static final byte[] DEFAULT_ESC_DEFAULT = new byte[]{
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
            0x1B, 0x74, 0x08
    };
    private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[]{0x1B, 0x61, 0x00};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[]{0x1B, 0x61, 0x01};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[]{0x1B, 0x61, 0x02};
    private static final byte[] DEFAULT_ESC_SPACE = new byte[]{0x20};

    protected iMinS1701() {
        super();
        // Every later getBytes call in this class encodes with this charset, so barcode, QR and
        // text bytes all follow CHARSET_NAME as it was at construction.
        this.charset = Charset.forName(CHARSET_NAME);
    }

    /**
     * Returns a new instance on each call rather than a shared one.
     */
    public static iMinS1701 getInstance() {
        return new iMinS1701();
    }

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
     * Gives the same arrays as the ALIGNMENT_* sequence types; an unmatched alignment yields an
     * empty array, so nothing is sent.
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

    @Override
    public int getCharPerRow() {
        int cpr = super.getCharPerRow();
        if (cpr == 0) {
            return 47;
        } else {
            return super.getCharPerRow();
        }
    }

    public boolean isQRsupport() {
        return true;
    }

    public int getDotsPerLine() {
        return 512;
    }

    /**
     * Writes the settings in a fixed order (font, height, width, text position), then the print
     * command, type byte and data. A null enum argument makes its switch throw
     * NullPointerException, which is not caught here, and an enum value that matches no case
     * writes no byte after its command prefix.
     */
    public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(new byte[]{0x1D, 0x66});
            switch (fontSize) {
                case LARGE:
                    baos.write(0); // large font
                    break;
                case SMALL:
                    baos.write(1); // small font
                    break;
            }
            // Height and width are cast to byte, so values above 255 wrap: a height of 300 is sent
            // as 44.
            baos.write(new byte[]{0x1D, 0x68, (byte) bcHeight});  // barcode height
            baos.write(new byte[]{0x1D, 0x77, (byte) bcWidth}); // barcode width
            baos.write(new byte[]{0x1D, 0x48});
            switch (textPosition) {
                case NONE:
                    baos.write(0); // none
                    break;
                case ABOVE:
                    baos.write(1); // above
                    break;
                case BELOW:
                    baos.write(2); // below
                    break;
                case BOTH:
                    baos.write(3); // above + below
                    break;
            }
            baos.write(new byte[]{0x1d, 0x6b});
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
            // For the terminated types the barcode text must not contain a zero byte itself.
            writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
            return baos.toByteArray();
        } catch (IOException e) {
            // Only write failures of the stream are wrapped as a print error; other runtime
            // exceptions pass through unchanged.
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    public byte[] loadRamImage(byte[] data) throws EKasaException {
        // NOT IMPLEMENTED
        return null;
    }

    /**
     * The count is cast to a single byte and the data is appended as is, so the caller must supply
     * data already in the layout the printer expects for count images.
     */
    public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(0x1C); // file seperator
            baos.write(0x71);
            baos.write((byte) count);
            baos.write(data);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    public byte[] printRamImage() throws EKasaException {
        // NOT IMPLEMENTED
        return null;
    }

    /**
     * Never throws despite the declaration, since no write here can fail; the index is cast to one
     * byte, so only 0 to 255 survive unchanged.
     */
    public byte[] printNvImage(int index) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x1C); // file seperator
        baos.write(0x70);
        baos.write((byte) (index));
        baos.write(0x00); // normal scale
        return baos.toByteArray();
    }

    /**
     * Splits the image into horizontal bands of at most 48 units of 8 pixel rows and emits each
     * band as its own command, followed by a three-byte trailer. Width 100 and height 100 give
     * iimgW 104, imgH 13, and one band of 13.
     */
    public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Width in pixels rounded up to a multiple of 8, e.g. 100 becomes 104; this is also the
        // row stride used to index bmp.
        int iimgW = (((width + 7) / 8) * 8);
        // Height in groups of 8 rows, rounded up, so a height of 100 gives 13.
        int imgH = ((height + 7) / 8);
        for (int firstY = 0; firstY < imgH; firstY = (firstY + 48)) {
            int lengthY;
            // For imgH 100 the bands are 48, 48 and then 100 - 96 = 4; when imgH is exactly 48,
            // the else branch still yields 48.
            if (firstY + 48 < imgH) {
                lengthY = 48;
            } else {
                lengthY = imgH - firstY;
            }
            baos.write(0x1D); // group separator
            baos.write(0x2A);
            // The byte-width header is cast to byte, so widths above 2040 pixels wrap.
            baos.write((byte) ((width + 7) / 8));
            baos.write((byte) lengthY);
            // Bytes go out column by column, all lengthY values for one x before the next x. bmp
            // must hold at least imgH * iimgW entries, or the read throws
            // ArrayIndexOutOfBoundsException.
            for (int x = 0; x < iimgW; x++) {
                for (int y = 0; y < lengthY; y++) {
                    int p = ((firstY + y) * iimgW + x);
                    baos.write(bmp[p]);
                }
            }
            baos.write(0x1D);
            baos.write(0x2F);
            baos.write(0x03);
        }
        return baos.toByteArray();
    }

    /**
     * Returns esc sequences for reading printer status.
     *
     * @return arrays of escape commands.
     */
    public PrinterEsc[] getPrinterStatusEsc() {
        // Their order does not matter to parsePrinterStatus, which finds each entry by comparing
        // its sequence bytes, not by its position.
        PrinterEsc[] esc = new PrinterEsc[]{
                new PrinterEsc(PRINTER_STATUS, 1),
                new PrinterEsc(OFFLINE_STATUS, 1),
                new PrinterEsc(ERROR_STATUS, 1),
                new PrinterEsc(PAPER_SENSOR_STATUS, 1)};
        return esc;
    }

    public PrinterEsc getPrinterConnectionStatus() {
        return null;
    }

    /**
     * Returns {@link PrinterStatus} object with decoded printer status.
     *
     * @param escs arrays of escape commands.
     * @return {@link PrinterStatus}
     */
    public PrinterStatus parsePrinterStatus(PrinterEsc[] escs) {
        PrinterStatus status = new PrinterStatus();
        try {
            for (PrinterEsc esc : escs) {
                if (Arrays.equals(esc.getEsc(), PRINTER_STATUS)) {
                    // Bit 0x08 set means offline; e.g. a response of 0x12 leaves the printer
                    // online.
                    if ((esc.getResponse()[0] & 0x08) == 0x08) {
                        status.setOnline(false);
                    } else {
                        status.setOnline(true);
                    }
                } else if (Arrays.equals(esc.getEsc(), OFFLINE_STATUS)) {
                    // One response byte feeds two flags: bit 0x04 gives cover open and bit 0x20
                    // gives end of paper.
                    if ((esc.getResponse()[0] & 0x04) == 0x04) {
                        status.setCoverOpen(true);
                    } else {
                        status.setCoverOpen(false);
                    }
                    if ((esc.getResponse()[0] & 0x20) == 0x20) {
                        status.setEndOfPaper(true);
                    } else {
                        status.setEndOfPaper(false);
                    }
                } else if (Arrays.equals(esc.getEsc(), ERROR_STATUS)) {
                    if ((esc.getResponse()[0] & 0x08) == 0x08) {
                        status.setAutoCutterError(true);
                    } else {
                        status.setAutoCutterError(false);
                    }
                } else if (Arrays.equals(esc.getEsc(), PAPER_SENSOR_STATUS)) {
                    // Both bits of 0x0C must be set: 0x0C reports paper near its end, while 0x04
                    // or 0x08 alone does not.
                    if ((esc.getResponse()[0] & 0x0C) == 0x0C) {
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
     * Centers output, stores the data, sets the correction level and module size, prints, then
     * returns to left alignment whatever the alignment was before, and adds a short feed.
     */
    public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(0x1B); // esc
            baos.write(0x61); // alignment command
            baos.write(0x01); // centered text

            baos.write(0x1D); // group separator
            baos.write(0x28);
            baos.write(0x6B); // ESC 2 bytes
            // The length field counts the string's characters plus the 3 bytes 0x31 0x50 0x30 that
            // follow it: 50 characters give 53, sent little-endian as 0x35 0x00.
            int l = qrCode.length() + 3;
            ByteBuffer bBuff = ByteBuffer.allocate(4);
            bBuff.order(ByteOrder.LITTLE_ENDIAN);
            // Only the two low bytes of the four-byte little-endian int are written, so lengths
            // above 65535 lose their high bits.
            baos.write(bBuff.putInt(l).array(), 0, 2);
            baos.write(0x31); // Type
            baos.write(0x50);
            baos.write(0x30);

            byte[] data = qrCode.getBytes(charset);
            baos.write(data);

            baos.write(0x1D); // group separator
            baos.write(0x28);
            baos.write(0x6B); // ESC 2 bytes
            baos.write(0x03);
            baos.write(0x00);

            baos.write(0x31); // Type
            baos.write(0x45);
            // V3_CLM and V5_CLM both select the M level and V4_CLL selects L; a null type throws
            // NullPointerException, and a type with no case leaves the level command without its
            // last byte.
            switch (qrCodeType) {
                case V3_CLM:
                    baos.write(0x31); // M
                    break;
                case V4_CLL:
                    baos.write(0x30); // L
                    break;
                case V5_CLM:
                    baos.write(0x31); // M
                    break;
            }

            // set module size
            baos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06});

            // print
            baos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});

            // restore alignment
            baos.write(0x1B); // esc
            baos.write(0x61); // alignment command
            baos.write(0x00); // left align

            // feed little more
            baos.write(DEFAULT_ESC_CR);
            baos.write(DEFAULT_ESC_LF);
            // Two spaces between the line breaks give the second break a non-empty line to end.
            baos.write(new byte[]{0x20, 0x20});
            baos.write(DEFAULT_ESC_CR);
            baos.write(DEFAULT_ESC_LF);

            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * Each rewriter gets the output of the one before it, so their order decides what later
     * rewriters see; changing the order can change the final text.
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
        text = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_QR_SIZE.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_QR_PRINT.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_QR_DATA.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_ALIGNMENT.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_PRESENT.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_EJECTOR.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_LEFT_MARGIN.rewrite(text, getCharset(), printable, this);
        return text;
    }

    @Override
    public int[] getVatTableCols() {
        // Six entries where only indexes 1 to 4 are set to 7, 13, 13 and 13; indexes 0 and 5 stay
        // 0. The set widths total 46, one below the 47 characters per row used elsewhere.
        int[] vatCols = new int[6];
        vatCols[1] = 7;  // sazba daně
        vatCols[2] = 13; // zaklad dano
        vatCols[3] = 13; // suma DAN
        vatCols[4] = 13; // suma S DPH
        return vatCols;
    }

    public boolean printEmptyVatTableRow() {
        return false;
    }

    @Override
    public int getCharPerRowInternalReceipt() {
        // Internal receipts use 47 characters per row and customer receipts 48, which is one more.
        return 47;
    }

    @Override
    public int getCharPerRowReceipt() {
        return 48;
    }

    public BmpPrinter getEmailPrinter() {
        // The image printer is built from this driver, so it shares this instance's settings.
        return AbstractBmpInterface.getInstance(this);
    }
}
