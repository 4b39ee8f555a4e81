/*
 * Builds raw byte command sequences for one receipt printer model: text control codes, barcodes,
 * QR codes, stored and bitmap images, and status queries. Static byte arrays hold the fixed
 * sequences, and getEscSequence and getAlignment hand them out by enum value. The barcode, QR and
 * image methods assemble variable sequences in a ByteArrayOutputStream. getPrinterStatusEsc
 * supplies status query sequences, and parsePrinterStatus matches each answered query back to its
 * sequence by content to fill a PrinterStatus. Text is encoded with the CP852 charset chosen in
 * the constructor, and rewriteEscSequence runs a fixed chain of shared rewriters over receipt
 * text.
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

public class Universal318012BQ extends AbstractPrinterInterface {

    /**
     * Public and not final, and read only in the constructor, so changing it affects instances
     * created afterwards but not existing ones.
     */
    public static String CHARSET_NAME = "CP852";

    /**
     * Contains the same bytes as DEFAULT_ESC_FONT_CONDENSE_ON followed by DEFAULT_ESC_FONT_SLOVAK,
     * so initialising leaves condensed font and the same code table that DEFAULT_ESC_DEFAULT
     * selects.
     */
    private static final byte[] PRINTER_INIT = new byte[]{0x1B, (byte) 0x21, 0x01, 0x1B, (byte) 0x74, 0x12};
    /**
     * These four query arrays double as keys: parsePrinterStatus identifies each answered query by
     * comparing its content to them with Arrays.equals.
     */
    private static final byte[] PRINTER_STATUS = new byte[]{0x10, 0x04, 0x01};
    private static final byte[] OFFLINE_STATUS = new byte[]{0x10, 0x04, 0x02};
    private static final byte[] ERROR_STATUS = new byte[]{0x10, 0x04, 0x03};
    private static final byte[] PAPER_SENSOR_STATUS = new byte[]{0x10, 0x04, 0x04};

    private static final byte[] DEFAULT_ESC_CR = new byte[]{0x0D};
    private static final byte[] DEFAULT_ESC_LF = new byte[]{0x0A};
    private static final byte[] DEFAULT_ESC_CRLF = new byte[]{0x0D, 0x0A};
    /**
     * Four CR LF pairs in a row.
     */
    private static final byte[] DEFAULT_ESC_OREZ = new byte[]{0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A};
    private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[]{};
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[]{0x1B, 0x21, 0x01};
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[]{0x1B, 0x21, 0x00};
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[]{0x1B, 0x33, 0x08};
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[]{0x1B, 0x32};
    private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[]{0x1B, 0x74, 0x12};
    /**
     * Switches to another code table for a single byte, then restores the DEFAULT_ESC_FONT_SLOVAK
     * table so the text that follows prints in the normal table.
     */
    private static final byte[] DEFAULT_ESC_EURO = new byte[]{0x1B, 0x74, 0x13, -43, 0x1B, 0x74, 0x12};
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[]{0x1D, 0x21, 0x10};
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[]{0x1D, 0x21, 0x00};
    /**
     * Reset sequence; it ends with the same condense and code table settings as PRINTER_INIT, so
     * text after it encodes the same way.
     */
    private static final byte[] DEFAULT_ESC_DEFAULT =
            new byte[]{
                    //Alignment_left
                    0x1B, 0x61, 0x00,
                    //Char spacing
                    0x1B, 0x20, 0x00,
                    //Underline off
                    0x1B, 0x2D, 0x00,
                    //Line spacing
                    0x1B, 0x32,
                    //Emphasized off
                    0x1B, 0x45, 0x00,
                    //Double strike off
                    0x1B, 0x47, 0x00,
                    //Motion units
                    0x1D, 0x50, 0x00, 0x00,
                    //User-defined characters off
                    0x1B, 0x25, 0x00,
                    //Font condense on
                    0x1B, 0x21, 0x01,
                    //Line condense off
                    0x1B, 0x32,
                    //Slovak code page
                    0x1B, 0x74, 0x12
            };


    private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[]{0x1B, 0x61, 0x00};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[]{0x1B, 0x61, 0x01};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[]{0x1B, 0x61, 0x02};
    private static final byte[] DEFAULT_ESC_SPACE = new byte[]{0x20};

    /**
     * Private, so getInstance is the only way to create one; the charset resolved here is what
     * getBarcode and getQrCode use to turn strings into bytes.
     */
    private Universal318012BQ() {
        charset = Charset.forName(CHARSET_NAME);
    }

    /**
     * Returns a new object on each call rather than a shared instance.
     */
    public static Universal318012BQ getInstance() {
        return new Universal318012BQ();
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
     * Returns the same arrays as the ALIGNMENT_* cases of getEscSequence, and an empty array for
     * any other value.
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

        // Falls back to 55 when the inherited value is 0, which matches getCharPerRowReceipt.
        if (super.getCharPerRow() == 0)
            return 55;
        else
            return super.getCharPerRow();
    }

    public boolean isQRsupport() {
        return true;
    }

    public int getDotsPerLine() {
        return 512;
    }

    @Override
    public boolean isBaseFont() {
        return false;
    }

    /**
     * Emits, in order, the font size, height, width and text position settings, then the barcode
     * type byte, then the data through writeBarcodeData. The caller must supply the settings
     * because the printer keeps them for the barcode that follows.
     */
    public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The font size byte follows this two-byte header; a font size other than SMALL or
            // LARGE leaves the header without a value byte.
            baos.write(new byte[]{0x1D, 0x66});

            //Font size
            switch (fontSize) {
                case SMALL:
                    baos.write(0x01);
                    break;
                case LARGE:
                    baos.write(0x00);
                    break;
            }

            //Height
            baos.write(new byte[]{0x1D, 0x68, (byte) bcHeight});

            //Width
            baos.write(new byte[]{0x1D, 0x77, (byte) bcWidth});

            //Text position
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


            //Print barcode
            baos.write(new byte[]{0x1D, 0x6B});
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

            // The barcode text is encoded with the instance charset before writeBarcodeData
            // appends it after the type byte.
            writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));

            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    @Override
    public int getCharPerRowInternalReceipt() {
        return 56;
    }

    @Override
    public int getCharPerRowReceipt() {
        return 55;
    }

    /**
     * Writes a three-byte header whose last byte is the count, then appends data unchanged, so
     * data must already be in the form the printer expects.
     */
    public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(0x1C);
            baos.write(0x71);
            baos.write((byte) (count));
            baos.write(data);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * ByteArrayOutputStream.write(int) declares no IOException, so unlike loadNvImage this needs
     * no try block.
     */
    public byte[] printNvImage(int index) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x1C);
        baos.write(0x70);
        baos.write((byte) (index));
        baos.write(0x00);
        return baos.toByteArray();
    }

    /**
     * Width is rounded up to a multiple of 8 and height is converted to eight-row groups. With
     * width 100 and height 100 this gives 104 and 13, so bmp must hold at least 13 * 104 = 1352
     * bytes or the index at p runs past its end.
     */
    public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        width = (width + 7) / 8 * 8;
        height = (height + 7) / 8;
        int verticalLength;
        int horizontalPartSize = 48;

        // The image is sent in bands of at most 48 rows
        for (int offsetHeight = 0; offsetHeight < height; offsetHeight += horizontalPartSize) {

            // Uses the full 48 unless fewer rows remain, so the last band carries only what is
            // left.
            verticalLength = (offsetHeight + horizontalPartSize < height ? horizontalPartSize : height - offsetHeight);

            baos.write(0x1D);
            baos.write(0x2A);
            // Width is already a multiple of 8 here, so this is width / 8, for example 13 for 104.
            baos.write((byte) ((width + 7) / 8));
            baos.write((byte) verticalLength);

            // The outer loop runs over columns and the inner over rows, so each band is sent
            // column by column even though bmp is indexed row by row with width bytes per row.
            for (int x = 0; x < width; x++)
                for (int y = 0; y < verticalLength; y++) {
                    int p = (offsetHeight + y) * width + x;
                    baos.write(bmp[p]);
                    p++;
                }
            // Each band's data is followed by its own three-byte trailer before the next band's
            // header.
            baos.write(0x1D);
            baos.write(0x2F);
            baos.write(0x03);
        }

        return baos.toByteArray();
    }

    /**
     * Reuses the constant arrays as the esc field, so parsePrinterStatus can recognise each answer
     * with Arrays.equals regardless of the order of the queries.
     */
    public PrinterEsc[] getPrinterStatusEsc() {
        PrinterEsc[] esc = new PrinterEsc[]{
                new PrinterEsc(PRINTER_STATUS, 1),
                new PrinterEsc(OFFLINE_STATUS, 1),
                new PrinterEsc(ERROR_STATUS, 1),
                new PrinterEsc(PAPER_SENSOR_STATUS, 1)
        };
        return esc;
    }

    /**
     * Returns null, so callers must handle there being no connection query for this model.
     */
    public PrinterEsc getPrinterConnectionStatus() {
        return null;
    }

    /**
     * Only the first response byte of each answer is tested against a bit mask; answers whose esc
     * matches none of the four constants are skipped. For example, a PRINTER_STATUS response of
     * 0x1E has bit 0x08 set, so online becomes false.
     */
    public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
        PrinterStatus status = new PrinterStatus();

        try {
            for (PrinterEsc e : esc) {
                if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
                    if (((e.getResponse()[0] & 0x08) == 0x08)) {
                        status.setOnline(false);
                    } else {
                        status.setOnline(true);
                    }
                } else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
                    if (((e.getResponse()[0] & 0x04) == 0x04)) {
                        status.setCoverOpen(true);
                    } else {
                        status.setCoverOpen(false);
                    }
                    if (((e.getResponse()[0] & 0x20) == 0x20)) {
                        status.setEndOfPaper(true);
                    } else {
                        status.setEndOfPaper(false);
                    }
                } else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
                    if (((e.getResponse()[0] & 0x08) == 0x08)) {
                        status.setAutoCutterError(true);
                    } else {
                        status.setAutoCutterError(false);
                    }
                } else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
                    // Both bits of 0x0C must be set: 0x0C reports near end of paper, while 0x04 or
                    // 0x08 alone does not.
                    if (((e.getResponse()[0] & 0x0C) == 0x0C)) {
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

    public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Same bytes as DEFAULT_ESC_ALIGNMENT_CENTER; the last three bytes of this method
            // match DEFAULT_ESC_ALIGNMENT_LEFT, so left alignment is what follows the QR code.
            baos.write(0x1B);
            baos.write(0x61);
            baos.write(0x01);

            baos.write(0x1D);
            baos.write(0x28);

            baos.write(0x6B);

            // The +3 counts the three bytes written after the length, before the data. For a
            // 40-character code the length is 43, sent little-endian as 0x2B 0x00. Character count
            // equals byte count because CP852 encodes one byte per character.
            int l = qrCode.length() + 3;
            ByteBuffer bBuff = ByteBuffer.allocate(4);
            bBuff.order(ByteOrder.LITTLE_ENDIAN);
            // Only the first two bytes of the four-byte little-endian buffer are written, so
            // lengths above 65535 lose their high bits.
            baos.write(bBuff.putInt(l).array(), 0, 2);
            baos.write(0x31);
            baos.write(0x50);
            baos.write(0x30);

            baos.write(qrCode.getBytes(charset));

            baos.write(0x1D);
            baos.write(0x28);
            baos.write(0x6B);
            baos.write(0x03);
            baos.write(0x00);
            baos.write(0x31);
            baos.write(0x45);
            // V3_CLM and V5_CLM send the same byte, and V4_CLL sends a different one.
            switch (qrCodeType) {
                case V4_CLL:
                    baos.write(0x30);
                    break;
                case V3_CLM:
                    baos.write(0x31);
                    break;
                case V5_CLM:
                    baos.write(0x31);
                    break;
            }
            baos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06});

            baos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});

            baos.write(0x1B);
            baos.write(0x61);
            baos.write(0x00);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }

    }

    /**
     * Each rewriter takes the output of the one before, so the order of these calls decides what
     * each later rewriter sees.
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
        /*
        Aditional model specific rewriters
        */
        text = UniversalRewriter.REWRITER_ALIGNMENT.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_QR_SIZE.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_QR_PRINT.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_QR_DATA.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITE_DISP.rewrite(text, getCharset(), printable, this);

        return text;
    }

    /**
     * Entries 0 and 5 stay at Java's default 0; only indices 1 to 4 get values.
     */
    public int[] getVatTableCols() {
        int[] vatCols = new int[6];
        vatCols[1] = 6;
        vatCols[2] = 16;
        vatCols[3] = 16;
        vatCols[4] = 16;
        return vatCols;
    }

    public boolean printEmptyVatTableRow() {
        return false;
    }

}
