/*
 * Builds raw byte command streams for one receipt printer model and reads back its status replies,
 * on top of a shared printer interface. Callers ask for fixed sequences by PRINT_SEQUENCE_TYPE or
 * alignment, or for generated blocks for barcodes, QR codes, stored images and raster images. Text
 * is encoded with the charset chosen in the constructor. Status works in two steps:
 * getPrinterStatusEsc supplies four one-byte queries, and parsePrinterStatus maps bits of each
 * returned reply onto a PrinterStatus. rewriteEscSequence passes text through a fixed chain of
 * UniversalRewriter steps.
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

public class Universal320312BQ extends AbstractPrinterInterface {
    /**
     * Read only in the constructor, so reassigning it affects instances created afterwards and not
     * existing ones.
     */
    public static String CHARSET_NAME = "CP852";

    /**
     * Holds the same bytes as DEFAULT_ESC_FONT_CONDENSE_ON followed by DEFAULT_ESC_FONT_SLOVAK,
     * and is returned for INIT_PRN.
     */
    private static final byte[] PRINTER_INIT = new byte[]{0x1b, 0x21, 0x01, 0x1B, 0x74, 0x12};
    /**
     * These four status queries are sent by getPrinterStatusEsc. parsePrinterStatus identifies
     * each reply by comparing its request with these arrays by content, so the four arrays must
     * stay distinct.
     */
    private static final byte[] PRINTER_STATUS = new byte[]{0x10, 0x04, 0x1};
    private static final byte[] OFFLINE_STATUS = new byte[]{0x10, 0x04, 0x02};
    private static final byte[] ERROR_STATUS = new byte[]{0x10, 0x04, 0x03};
    private static final byte[] PAPER_SENSOR_STATUS = new byte[]{0x10, 0x04, 0x04};

    private static final byte[] DEFAULT_ESC_CR = new byte[]{0x0D};
    private static final byte[] DEFAULT_ESC_LF = new byte[]{0x0A};
    private static final byte[] DEFAULT_ESC_CRLF = new byte[]{0x0D, 0x0A};
    /**
     * Four CR LF pairs, returned for OREZ.
     */
    private static final byte[] DEFAULT_ESC_OREZ = new byte[]{0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A};
    /**
     * Empty, so LINE_PREFIX adds no bytes.
     */
    private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[]{};

    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[]{0x1B, 0x21, 0x01};
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[]{0x1B, 0x21, 0x00};

    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[]{0x1B, 0x33, 0x08};
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[]{0x1B, 0x32};

    private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[]{0x1B, 0x74, 0x12};
    /**
     * Ends with the same three bytes as DEFAULT_ESC_FONT_SLOVAK, so after it the selection
     * returned for FONT_SLOVAK is in effect again.
     */
    private static final byte[] DEFAULT_ESC_EURO = new byte[]{0x1B, 0x74, 0x13, -43, 0x1B, 0x74, 0x12};

    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[]{0x1D, 0x21, 0x10};
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[]{0x1D, 0x21, 0x00};

    /**
     * Begins with the ALIGNMENT_LEFT bytes and ends with the FONT_CONDENSE_ON, LINE_CONDENSE_OFF
     * and FONT_SLOVAK bytes, so after DEFAULT those settings hold whatever was set before.
     */
    private static final byte[] DEFAULT_ESC_DEFAULT = new byte[]{0x1b, 0x61, 0x00, 0x1b, 0x20, 0x00, 0x1b, 0x2d, 0x00,
            0x1b, 0x32, 0x1b, 0x45, 0x00, 0x1b, 0x47, 0x00, 0x1d, 0x50, 0x00, 0x00, 0x1b, 0x25, 0x00, 0x1b, 0x21, 0x01,
            0x1b, 0x32, 0x1b, 0x74, 0x12};

    private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[]{0x1b, 0x61, 0x00};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[]{0x1b, 0x61, 0x01};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[]{0x1b, 0x61, 0x02};

    private static final byte[] DEFAULT_ESC_SPACE = new byte[]{0x20};

    /**
     * Private, so instances come only from getInstance.
     */
    private Universal320312BQ() {
        charset = Charset.forName(CHARSET_NAME);
    }

    public static Universal320312BQ getInstance() {
        // Each call builds a new driver, so no instance is shared between callers.
        return new Universal320312BQ();
    }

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
        return new byte[0];
    }


    /**
     * Returns the same arrays as the ALIGNMENT_* cases of getEscSequence. Unmatched values give an
     * empty array, and null throws NullPointerException.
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
                return new byte[0];
        }
    }

    @Override
    public int getCharPerRow() {
        // A zero from the superclass is treated as unset and replaced by 63, the same value
        // getCharPerRowReceipt returns.
        if (super.getCharPerRow() == 0)
            return 63;
        return super.getCharPerRow();
    }

    public boolean isQRsupport() {
        return true;
    }

    public int getDotsPerLine() {
        return 512;
    }

    /**
     * Emits settings in a fixed order: font, height, width and text position, then the print
     * command with the type code and the data. bcHeight and bcWidth are cast to one byte, so 300
     * is sent as 44. Any IOException is wrapped in an EKasaException carrying the general print
     * error code.
     */
    public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(new byte[]{0x1D, 0x66});
            switch (fontSize) {
                case LARGE:
                    baos.write(0x00);
                    break;
                case SMALL:
                    baos.write(0x01);
                    break;
            }
            baos.write(new byte[]{0x1D, 0x68, (byte) bcHeight});
            baos.write(new byte[]{0x1D, 0x77, (byte) bcWidth});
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
            baos.write(new byte[]{0x1D, 0x6B});
            // Codes 0x00 to 0x06 use the NUL-terminated form, codes from 0x41 up a length byte.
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
            // For the NUL-terminated form the data itself must not contain a zero byte.
            writeBarcodeData(baos, barcodeType, barcode.getBytes(this.charset));
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }


    /**
     * Writes the two command bytes, then count truncated to one byte, then data exactly as given.
     * data must therefore already be in the layout the printer expects for count images.
     */
    public byte[] loadNvImage(final int count, final byte[] data) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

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
     * The index is truncated to one byte and the trailing zero is fixed. Unlike the other
     * builders, this one does no IO that can fail.
     */
    public byte[] printNvImage(final int index) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(0x1C);
        baos.write(0x70);
        baos.write((byte) index);
        baos.write(0x00);

        return baos.toByteArray();
    }

    /**
     * Sends bmp in bands of up to 48 groups, each band being a header, the band's bytes column by
     * column, then three trailer bytes. Example: width 100 and height 500 give w 104, a width byte
     * of 13 and h 63, so the bands are 48 and 15.
     */
    public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // w is width rounded up to a multiple of 8 and also serves as the row stride into bmp. h
        // is height divided by 8, rounded up.
        final int w = ((width + 7) / 8) * 8;
        final int h = (height + 7) / 8;

        for (int firstY = 0; firstY < h; firstY += 48) {
            // The last band gets the remainder: with h 63, the second band starts at 48 and takes
            // 15.
            final int lengthY = ((firstY + 48) < h) ? 48 : (h - firstY);
            baos.write(0x1D);
            baos.write(0x2A);
            // Cast to a byte, so widths above 2040 wrap around.
            baos.write((byte) ((width + 7) / 8));
            baos.write((byte) lengthY);

            // Bytes are emitted column by column, each column running through the band's rows. bmp
            // must therefore hold at least h times w bytes laid out row by row; any index past its
            // end throws ArrayIndexOutOfBoundsException.
            for (int x = 0; x < w; ++x) {
                for (int y = 0; y < lengthY; ++y) {

                    int p = ((firstY + y) * w) + x;
                    baos.write(bmp[p++]);
                }
            }

            baos.write(0x1D);
            baos.write(0x2F);
            baos.write(0x03);
        }

        return baos.toByteArray();
    }

    /**
     * Builds a new array on each call, and each query expects a one-byte reply. parsePrinterStatus
     * matches by content, so the order of the queries does not matter to it.
     */
    public PrinterEsc[] getPrinterStatusEsc() {
        PrinterEsc[] esc = {
                new PrinterEsc(PRINTER_STATUS, 1),
                new PrinterEsc(OFFLINE_STATUS, 1),
                new PrinterEsc(ERROR_STATUS, 1),
                new PrinterEsc(PAPER_SENSOR_STATUS, 1),
        };
        return esc;
    }

    @Override
    public PrinterEsc getPrinterConnectionStatus() {
        // Always returns null, so callers must handle the absence of a connection query for this
        // model.
        return null;
    }


    /**
     * Each recognised reply updates only its own fields. Any exception, such as a null or empty
     * response, stops the loop and stores the message. Fields set before that point remain, and
     * later ones keep the PrinterStatus defaults.
     */
    public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
        PrinterStatus status = new PrinterStatus();

        try {
            // Entries whose request matches none of the four queries are skipped.
            for (PrinterEsc e : esc) {
                if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
                    // Bit 0x08 set means offline: a reply of 0x08 or 0x0A sets online to false,
                    // while 0x00 sets it to true.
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
                    // One reply byte carries two flags, so 0x24 sets both cover open and end of
                    // paper.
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
                    // Both bits must be set: a reply of 0x0C marks paper near end, while 0x04 or
                    // 0x08 alone does not.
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
     * Centers the output, stores the data, sets the correction level and a fixed size byte of
     * 0x06, then prints. It finishes with the left alignment bytes, so alignment is left
     * afterwards regardless of what it was before. An IOException becomes an EKasaException.
     */
    public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(0x1B);
            baos.write(0x61);
            baos.write(0x01);

            //QR kod
            baos.write(0x1D);
            baos.write(0x28);
            baos.write(0x6B);

            // The length counts the three bytes written after it plus qrCode.length() characters.
            // For "ABCDEFGHIJ", l is 13 and is sent little-endian as 0x0D 0x00; only the low two
            // bytes of the int are written.
            final int l = qrCode.length() + 3;
            final ByteBuffer bBuff = ByteBuffer.allocate(4);
            bBuff.order(ByteOrder.LITTLE_ENDIAN);
            baos.write(bBuff.putInt(l).array(), 0, 2);

            baos.write(0x31);
            baos.write(0x50);
            baos.write(0x30);
            baos.write(qrCode.getBytes(this.charset));

            //QR kod uroven korekcie
            baos.write(0x1D);
            baos.write(0x28);
            baos.write(0x6B);
            baos.write(0x03);
            baos.write(0x00);
            baos.write(0x31);
            baos.write(0x45);
            // V3_CLM and V5_CLM write the same level byte, and V4_CLL writes a different one.
            switch (qrCodeType) {
                case V3_CLM:
                    baos.write((byte) 49);
                    break;
                case V4_CLL:
                    baos.write((byte) 48);
                    break;
                case V5_CLM:
                    baos.write((byte) 49);
                    break;
            }

            //QR kod velkost
            baos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06});

            //QR kod tlac
            baos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});

            //navratenie zarovnania
            baos.write(0x1B);
            baos.write(0x61);
            baos.write(0x00);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * Metoda na prepis sekvencii specifickych pre model tlaciarni na sekvencie, ktore su podporovane univerzalnou tlaciaren
     */
    public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
        // Each rewriter receives the output of the one before it, so order matters: a later step
        // sees any sequences produced by earlier ones. Every step gets this driver's charset, the
        // printable flag and the driver itself.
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

    public int[] getVatTableCols() {
        // The array has six entries, and indexes 0 and 5 stay at Java's default of 0.
        int[] cols = new int[6];
        cols[1] = 8;
        cols[2] = 18;
        cols[3] = 18;
        cols[4] = 18;
        return cols;
    }

    public boolean printEmptyVatTableRow() {
        return false;
    }

    @Override
    public int getCharPerRowInternalReceipt() {
        // Internal receipts get one more column than getCharPerRowReceipt.
        return 64;
    }

    @Override
    public int getCharPerRowReceipt() {
        return 63;
    }
}
