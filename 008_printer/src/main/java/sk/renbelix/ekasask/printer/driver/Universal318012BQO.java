/*
 * Turns printing requests into ESC/POS-style byte sequences for one receipt printer model. Fixed
 * control sequences are static arrays handed out by getEscSequence and getAlignment. Barcodes, QR
 * codes, stored logos and raster images are assembled byte by byte in a ByteArrayOutputStream,
 * with text encoded in the charset set by the constructor. Status is read in two steps:
 * getPrinterStatusEsc supplies four one-byte queries, and once their responses are stored in those
 * PrinterEsc objects, parsePrinterStatus turns the bits into a PrinterStatus. Receipt text passes
 * through rewriteEscSequence, which runs a fixed chain of UniversalRewriter passes with this
 * driver as context.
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

public class Universal318012BQO extends AbstractPrinterInterface {
    /**
     * Read only in the constructor, so changing it affects only instances created afterwards.
     */
    public static String CHARSET_NAME = "CP852";

    /**
     * The first three bytes match DEFAULT_ESC_FONT_CONDENSE_ON and the last three match
     * DEFAULT_ESC_FONT_SLOVAK, so an initialised printer starts in that font mode and character
     * table.
     */
    private static final byte[] PRINTER_INIT = new byte[] { 0x1b, 0x21, 0x01, 0x1b, 0x74, 0x12 };

    /**
     * The four status queries also act as keys: parsePrinterStatus recognises each reply by
     * comparing its query bytes with these constants.
     */
    private static final byte[] PRINTER_STATUS = new byte[] { 16, 4, 1 };

    private static final byte[] OFFLINE_STATUS = new byte[] { 16, 4, 2 };

    private static final byte[] ERROR_STATUS = new byte[] { 16, 4, 3 };

    private static final byte[] PAPER_SENSOR_STATUS = new byte[] { 16, 4, 4 };

    private static final byte[] DEFAULT_ESC_CR = new byte[] { 13 };

    private static final byte[] DEFAULT_ESC_LF = new byte[] { 10 };

    private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 13, 10 };

    /**
     * GS V 66 [N], cut the paper after feeding [N]
     */
    private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 29, 86, 66, (byte)144 };

    /**
     * Empty, so LINE_PREFIX adds nothing before a line.
     */
    private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};

    /**
     * Font condense small letter
     */
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 27, 33, 1 };

    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 27, 33, 0 };

    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 27, 51, 8 };

    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 27, 50 };

    private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 27, 116, 18 };

    /**
     * Switches table, sends one glyph byte, then restores the same table selection as
     * DEFAULT_ESC_FONT_SLOVAK, so text after the symbol prints in the usual table.
     */
    private static final byte[] DEFAULT_ESC_EURO = new byte[] { 27, 116, 19, (byte)213, 27, 116, 18 };

    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 29, 33, 16 };

    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 29, 33, 0 };

    /**
     * Ends with the same font-mode and table bytes as PRINTER_INIT, and with the same line-spacing
     * bytes as DEFAULT_ESC_LINE_CONDENSE_OFF, so a formatting reset returns to the initial state.
     */
    private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] { 27, 97, 0, 27, 32, 0, 27, 45, 0, 27, 50, 27, 69, 0, 27, 71, 0, 29, 80, 0, 0, 27, 37, 0, 27, 33, 0x01, 27, 50, 27, 116, 18 };

    private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 27, 0x61, 0 };

    private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 27, 0x61, 1 };

    private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 27, 0x61, 2 };

    private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 32 };

    /**
     * Private, so instances come only from getInstance; the charset set here is used by getBarcode
     * and getQrCode.
     */
    private Universal318012BQO() {
        this.charset = Charset.forName(CHARSET_NAME);
    }

    /**
     * Builds a new driver on each call rather than sharing one.
     */
    public static Universal318012BQO getInstance() {
        return new Universal318012BQO();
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
     * Gives the same arrays as the ALIGNMENT_* cases of getEscSequence. Any other value yields an
     * empty array.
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
        // A configured width of 0 means unset and falls back to 55 characters, the same as
        // getCharPerRowReceipt. Any other value is used as given.
        return super.getCharPerRow() == 0 ? 55 : super.getCharPerRow();
    }

    public boolean isQRsupport() {
        return true;
    }

    /**
     * Printable width in dots. It is fixed and does not depend on the configured characters per
     * row.
     */
    public int getDotsPerLine() {
        return 512;
    }

    /**
     * Sets barcode parameters before the print command so they apply to it. The order is HRI font,
     * height, module width, HRI position, then GS k with the type code and data.
     */
    public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(new byte[] { 0x1d, 0x66 });
            switch (fontSize) {
                case LARGE:
                    baos.write(0);
                    break;
                case SMALL:
                    baos.write(1);
                    break;
            }
            // Only the low 8 bits of height and width are sent: a height of 300 goes out as 44.
            baos.write(new byte[] { 0x1d, 0x68, (byte)bcHeight}); //barcode height
            baos.write(new byte[] { 0x1d, 0x77, (byte)bcWidth}); //barcode width
            baos.write(new byte[] { 0x1d, 0x48 }); //HRI text position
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
            baos.write(new byte[] { 0x1d, 0x6b });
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
                    baos.write(65);
                    break;
                case UPC_Ex:
                    baos.write(66);
                    break;
                case EAN13x:
                    baos.write(67);
                    break;
                case EANS:
                    baos.write(68);
                    break;
                case CODE39x:
                    baos.write(69);
                    break;
                case ITFx:
                    baos.write(70);
                    break;
                case CODABARx:
                    baos.write(71);
                    break;
                case CODE93:
                    baos.write(72);
                    break;
                case CODE128:
                    baos.write(73);
                    break;
            }
            // The 0 to 6 types end the data with NUL, the 65 and higher ones send its length first.
            writeBarcodeData(baos, barcodeType, barcode.getBytes(this.charset));

            return baos.toByteArray();
        } catch (IOException e) {
            // Any IOException from the stream is rethrown as EKasaException with the generic print
            // error code. The same holds for loadNvImage and getQrCode.
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * Writes FS q, the image count as one byte, then data unchanged, so data must already hold the
     * image definitions in the printer's format.
     */
    public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(28);
            baos.write(113);
            baos.write((byte)count);
            baos.write(data);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * FS p with the image number as one byte and a final mode byte of 0. It uses only write(int),
     * so no IOException handling is needed.
     */
    public byte[] printNvImage(int index) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(28);
        baos.write(112);
        baos.write((byte)index);
        baos.write(0);
        return baos.toByteArray();
    }

    /**
     * bmp is read as h rows of w bytes. Each byte holds 8 vertical dots of one column, so it must
     * have at least h*w entries.
     */
    public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // w rounds width up to a multiple of 8 and h counts 8-dot bands: width 100 and height 200
        // give w=104 and h=25.
        int w = (width + 7) / 8 * 8;
        int h = (height + 7) / 8;
        for (int y = 0; y < h;) {
            // Sends at most 48 bands per GS * block. With h=63, the first block has 48 bands and
            // the second has 15.
            int lengthY = (y + 48 < h) ? 48 : (h - y);
            baos.write(29);
            baos.write(42);
            // The x parameter is in units of 8 columns, so x*8 equals w: 104 columns give 13.
            baos.write((byte)((width + 7) / 8));
            baos.write((byte)lengthY);
            int i;
            for (i = 0; i < w; i++) {
                for (int y2 = 0; y2 < lengthY; y2++) {
                    // Data goes column by column, writing the bands of one column top to bottom
                    // before moving to the next column. That is why p strides by w for each band.
                    int p = (y + y2) * w + i;
                    baos.write(bmp[p]);
                }
            }
            // GS / prints the block just defined, so each block is printed before the next GS *
            // replaces it.
            baos.write(29);
            baos.write(47);
            baos.write(3);
            y += 48;
        }
        return baos.toByteArray();
    }

    /**
     * Builds four queries on each call, each expecting a one-byte response.
     */
    public PrinterEsc[] getPrinterStatusEsc() {
        PrinterEsc[] esc = new PrinterEsc[] {
                new PrinterEsc(PRINTER_STATUS, 1), new PrinterEsc(OFFLINE_STATUS, 1), new PrinterEsc(ERROR_STATUS, 1), new PrinterEsc(PAPER_SENSOR_STATUS, 1)
        };
        return esc;
    }

    /**
     * Returns null, so this driver offers no separate connection-status query.
     */
    public PrinterEsc getPrinterConnectionStatus() {
        return null;
    }

    /**
     * Walks every entry and decodes only the four known queries. Unknown queries are ignored, and
     * a later reply of the same kind overwrites earlier values. Fields whose query is absent keep
     * the PrinterStatus defaults.
     */
    public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
        PrinterStatus status = new PrinterStatus();
        try {
            PrinterEsc[] escs = esc;
            int length = esc.length;
            int i= 0;
            while (i < length) {
                PrinterEsc e = escs[i];
                // Compares by content with Arrays.equals, so a copy of the query bytes still
                // matches.
                if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
                    // Bit 3 (value 8) set means offline: a reply of 0x12 sets online false, 0x02
                    // sets it true.
                    if ((e.getResponse()[0] & 8) == 8) {
                        status.setOnline(false);
                    } else {
                        status.setOnline(true);
                    }
                } else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
                    // One reply gives two flags: bit 2 (value 4) means cover open and bit 5 (value
                    // 32) means end of paper.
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
                    // Both bits 2 and 3 (value 12) must be set: 0x0C gives near-end true, while
                    // 0x04 alone gives false.
                    if ((e.getResponse()[0] & 12) == 12) {
                        status.setPaperNearToEnd(true);
                    } else {
                        status.setPaperNearToEnd(false);
                    }
                }
                i++;
            }
        } catch (Exception e) {
            status.setPrinterResponseError(e.getMessage());
        }
        return status;
    }

    /**
     * Centres the code, stores the data, sets error correction, sets module size, prints, then
     * resets to left alignment. The print command comes last so it uses the data and settings
     * already sent.
     */
    public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(27);
            baos.write(97);
            baos.write(1);
            baos.write(29);
            baos.write(40);
            baos.write(107);
            // The length counts the characters plus the three function bytes that follow (49, 80,
            // 48). Only the low two bytes, little-endian, are sent: "ABC" gives 6 and is sent as
            // 6, 0.
            int l = qrCode.length() + 3;
            ByteBuffer bBuff = ByteBuffer.allocate(4);
            bBuff.order(ByteOrder.LITTLE_ENDIAN);
            baos.write(bBuff.putInt(l).array(), 0, 2);
            baos.write(49);
            baos.write(80);
            baos.write(48);
            baos.write(qrCode.getBytes(this.charset));
            baos.write(29);
            baos.write(40);
            baos.write(107);
            baos.write(3);
            baos.write(0);
            baos.write(49);
            baos.write(69);
            // V3_CLM and V5_CLM send the same level byte 49, and V4_CLL sends 48. Any other type
            // sends no level byte after 49, 69.
            switch (qrCodeType) {
                case V3_CLM:
                    baos.write(49);
                    break;
                case V4_CLL:
                    baos.write(48);
                    break;
                case V5_CLM:
                    baos.write(49);
                    break;
            }
            // Module size 6, then the print function. The printed symbol uses the data stored
            // above.
            baos.write(new byte[] { 29, 40, 107, 3, 0, 49, 67, 6 });
            baos.write(new byte[] { 29, 40, 107, 3, 0, 49, 81, 48 });
            // Always leaves the printer left-aligned, whatever alignment was active before the
            // call.
            baos.write(27);
            baos.write(97);
            baos.write(0);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * Each rewriter gets the output of the previous one, so this order decides what later passes
     * see. Every pass receives the same charset, printable flag and this driver.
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
     * Returns a new six-entry array on each call.
     */
    public int[] getVatTableCols() {
        return new int[] { 0, 6, 16, 16, 16, 0 };
    }

    public boolean printEmptyVatTableRow() {
        return false;
    }

    @Override
    public int getCharPerRowInternalReceipt() {
        // Internal receipts use one more character per row than customer receipts.
        return 56;
    }

    @Override
    public int getCharPerRowReceipt() {
        return 55;
    }
}
