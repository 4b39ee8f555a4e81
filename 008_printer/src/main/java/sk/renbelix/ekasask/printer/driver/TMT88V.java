/*
 * Builds the byte commands a receipt printer driver sends, using ESC/POS-style sequences, and
 * reads back its status replies. Fixed commands live in static byte arrays served by
 * getEscSequence and getAlignment, while getBarcode, getQrCode, printImage, loadNvImage and
 * printNvImage assemble variable commands in a ByteArrayOutputStream and return its bytes. Status
 * takes a round trip: getPrinterStatusEsc supplies four query commands, the caller sends them and
 * stores each reply, and parsePrinterStatus turns the reply bits into a PrinterStatus. Text for
 * printing goes through rewriteEscSequence's fixed chain of rewriters, and the charset picked at
 * construction encodes barcode and QR data.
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

public class TMT88V extends AbstractPrinterInterface {

    /**
     * Public and not final, and read only in the constructor, so changing it affects only
     * instances created afterwards.
     */
    public static String CHARSET_NAME = "CP852";

    /**
     * Same bytes as DEFAULT_ESC_FONT_SLOVAK and the last three bytes of DEFAULT_ESC_EURO and
     * DEFAULT_ESC_DEFAULT, so each of those leaves the printer in the state INIT_PRN sets.
     */
    private static final byte[] PRINTER_INIT = { 0x1b, 0x74, 0x12 };

    /**
     * The four status queries share the prefix 0x10 0x04 and differ only in the last byte;
     * parsePrinterStatus compares whole arrays against these constants to tell which query a reply
     * belongs to.
     */
    private static final byte[] PRINTER_STATUS = { 0x10, 0x04, 0x01 };
    private static final byte[] OFFLINE_STATUS = { 0x10, 0x04, 0x02 };
    private static final byte[] ERROR_STATUS = { 0x10, 0x04, 0x03 };
    private static final byte[] PAPER_SENSOR_STATUS = { 0x10, 0x04, 0x04 };

    private static final byte[] DEFAULT_ESC_CR = { 0x0D };
    private static final byte[] DEFAULT_ESC_LF = { 0x0A };
    private static final byte[] DEFAULT_ESC_CRLF = { 0x0D, 0x0A };
    private static final byte[] DEFAULT_ESC_OREZ = { 0x1d, 0x56, 0x42, (byte) 0x90 };
    /**
     * Empty, so LINE_PREFIX adds no bytes in front of a line.
     */
    private static final byte[] DEFAULT_ESC_LINE_PREFIX = { };
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = { 0x1b, 0x21, 0x01 };
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = { 0x1b, 0x21, 0x00 };
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = { 0x1b, 0x33, 0x08 };
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = { 0x1b, 0x32 };
    private static final byte[] DEFAULT_ESC_FONT_SLOVAK = { 0x1b, 0x74, 0x12 };
    /**
     * Switches away from the table set by PRINTER_INIT, writes one byte, then switches back with
     * the same three bytes as PRINTER_INIT, so text after it prints as before.
     */
    private static final byte[] DEFAULT_ESC_EURO = { 0x1b, 0x74, 0x13, (byte) 0xd5, 0x1b, 0x74, 0x12 };
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = { 0x1d, 0x21, 0x10 };
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = { 0x1d, 0x21, 0x00 };
    /**
     * Resets several print settings in one write and ends with the PRINTER_INIT bytes.
     */
    private static final byte[] DEFAULT_ESC_DEFAULT = { 0x1b, 0x61, 0x00, 0x1b, 0x20, 0x00, 0x1b, 0x2d, 0x00, (byte) 0x1b, 0x32,
            0x1b, 0x45, 0x00, 0x1b, 0x47, 0x00, 0x1d, 0x21, 0x00, 0x1d, 0x50, 0x00, 0x00, 0x1b, 0x25, 0x00, 0x1b,
            0x21, 0x00, 0x1b, 0x32, 0x1b, 0x74, 0x12 };
    private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = { 0x1b, 0x61, 0x00 };
    private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = { 0x1b, 0x61, 0x01 };
    private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = { 0x1b, 0x61, 0x02 };
    private static final byte[] DEFAULT_ESC_SPACE = { 0x20 };

    /**
     * Private, so instances come only from getInstance; the charset is resolved here once from
     * CHARSET_NAME.
     */
    private TMT88V() {
        charset = Charset.forName(CHARSET_NAME);
    }

    /**
     * Creates a new driver on every call rather than sharing one instance.
     */
    public static TMT88V getInstance() {
        return new TMT88V();
    }

    @Override
    public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequence_type) {
        switch (sequence_type) {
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

    /**
     * Hands back the same array instances as the ALIGNMENT_* cases of getEscSequence; an unmatched
     * value yields an empty array.
     */
    public byte[] getAlignment(PRINT_ALIGNMENT align) {
        switch (align) {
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
        // A superclass value of 0 is treated as unset and replaced by 40, matching
        // getCharPerRowReceipt.
        if (super.getCharPerRow() == 0) {
            return 40;
        }

        return super.getCharPerRow();
    }


    public boolean isQRsupport() {
        return true;
    }

    public int getDotsPerLine() {
        return 512;
    }

    /**
     * Writes, in order, HRI font, height, width, HRI position, then the print-barcode command with
     * its type byte and data; the settings must precede the print command because the printer
     * applies them when printing.
     */
    public byte[] getBarcode(String barcode, BARCODE_TYPE barcode_type, BARCODE_TEXT_POSITION barcode_text_position,
            BARCODE_FONT_SIZE barcode_font_size, int bcHeight, int bcWidth) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // font size
            baos.write(new byte[] {
                    // select a barcode font
                    0x1d, 0x66
            });

            switch (barcode_font_size) {
            case LARGE:
                baos.write(0x00);
                break;

            case SMALL:
                baos.write(0x01);
                break;

            default:
                break;
            }

            // The cast keeps only the low 8 bits, so bcHeight 300 is sent as 44; the same holds
            // for bcWidth below.
            baos.write(new byte[] {
                    // select the height of the barcode
                    0x1d, 0x68, (byte) bcHeight
            });

            baos.write(new byte[] {
                    // select the width of the barcode
                    0x1d, 0x77, (byte) bcWidth
            });

            baos.write(new byte[] {
                    // select printing position of HRI characters
                    0x1d, 0x48,
            });

            switch (barcode_text_position) {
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

            default:
                break;
            }

            baos.write(new byte[] {
                    // print barcode
                    0x1d, 0x6b
            });

            // Codes below 0x41 take data ending in NUL, codes 0x41 and above a length byte first.
            switch (barcode_type) {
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
            default:
                break;
            }

            // The text is encoded with the instance charset, and the type is passed along so the
            // data can be framed to match the type byte just written.
            writeBarcodeData(baos, barcode_type, barcode.getBytes(charset));

            return baos.toByteArray();
        } catch (IOException e) {
            // Any write failure is rethrown as a generic print error with the cause attached.
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * The given count i is truncated to one byte and the image data is appended unchanged, so the
     * caller must already have it in the printer's expected layout.
     */
    public byte[] loadNvImage(int i, byte[] bytes) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(0x1c);
            baos.write(0x71); // ‘q’
            baos.write((byte) i); // Number of bit images
            baos.write(bytes);

            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    public byte[] printNvImage(int i) throws EKasaException {
        // No try block is needed here because ByteArrayOutputStream.write(int) declares no
        // IOException, unlike write(byte[]) used in loadNvImage.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x1c);
        baos.write(0x70); // ‘p’
        baos.write((byte) i); // image number
        baos.write(0x00); // mode

        return baos.toByteArray();
    }

    /**
     * Sends the image as a sequence of horizontal bands, each defined and then printed before the
     * next one is written.
     */
    public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Width is rounded up to a multiple of 8 and height is counted in groups of 8; for width
        // 100 and height 100 this gives 104 and 13.
        int widthWithPadding = ((width + 7) / 8) * 8;
        int heightWithPadding = (height + 7) / 8;

        // Each band covers at most 48 height units; with heightWithPadding 100 the loop makes
        // bands of 48, 48 and 4.
        int slices = 48;

        int i;
        for (i = 0; i < heightWithPadding; i += slices) {
            int sliceHeight = slices;
            if (i + slices >= heightWithPadding)
                sliceHeight = heightWithPadding - i;

            baos.write(0x1d);
            baos.write(0x2A);
            // The x value is the width in bytes and the y value is this band's height, so the band
            // carries widthWithPadding times sliceHeight data bytes, which is 8 times x times y.
            baos.write((byte) ((width + 7) / 8));
            baos.write((byte) sliceHeight);

            // print bitmap
            for (int x = 0; x < widthWithPadding; x++) {
                for (int y = 0; y < sliceHeight; y++) {
                    // Reads bmp column by column inside the band, so bmp must hold at least
                    // heightWithPadding times widthWithPadding bytes or this index runs past its
                    // end.
                    int p = (i + y) * widthWithPadding + x;
                    baos.write(bmp[p++]);
                }
            }

            // print image
            baos.write(0x1d);
            baos.write(0x2F);
            // Prints the band just defined before the next band's definition replaces it.
            baos.write(0x03);
        }

        return baos.toByteArray();
    }

    public PrinterEsc[] getPrinterStatusEsc() {
        // The four queries are returned in a new array each call; the caller sends them and fills
        // in each response before calling parsePrinterStatus.
        PrinterEsc[] esc = { new PrinterEsc(PRINTER_STATUS, 1), new PrinterEsc(OFFLINE_STATUS, 1),
                new PrinterEsc(ERROR_STATUS, 1), new PrinterEsc(PAPER_SENSOR_STATUS, 1) };
        return esc;
    }

    public PrinterEsc getPrinterConnectionStatus() {
        // Returns null, so this driver offers no separate connection-status query.
        return null;
    }

    /**
     * Entries are matched by their command bytes, so their order does not matter and unknown
     * commands are ignored; fields whose query is absent keep the values new PrinterStatus() gives
     * them.
     */
    public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
        PrinterStatus status = new PrinterStatus();

        try {
            for (PrinterEsc e : esc) {
                if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
                    // Only the first response byte is examined; bit 0x08 set means offline.
                    if ((0x08 & e.getResponse()[0]) == 0x08)
                        // printer offline
                        status.setOnline(false);
                    else
                        // printer online
                        status.setOnline(true);
                } else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
                    if ((0x04 & e.getResponse()[0]) == 0x04)
                        // cover is open
                        status.setCoverOpen(true);
                    else
                        // cover is closed
                        status.setCoverOpen(false);

                    if ((0x20 & e.getResponse()[0]) == 0x20)
                        // end of paper
                        status.setEndOfPaper(true);
                    else
                        // paper present
                        status.setEndOfPaper(false);

                } else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
                    if ((0x08 & e.getResponse()[0]) == 0x08)
                        // roll-cutter failure
                        status.setAutoCutterError(true);
                    else
                        // roll-cutter OK
                        status.setAutoCutterError(false);
                } else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
                    // Both bits of 0x0c must be set; a reply with only one of them counts as not
                    // near the end.
                    if ((0x0c & e.getResponse()[0]) == 0x0c)
                        // paper is near to end
                        status.setPaperNearToEnd(true);
                    else
                        // paper is not near to end
                        status.setPaperNearToEnd(false);
                }
            }
        } catch (Exception e) {
            status.setPrinterResponseError(e.getMessage());
            return status;
        }

        return status;
    }

    /**
     * Centers, stores the data, sets the error correction level and module size, prints the stored
     * symbol, then sets left alignment, so text after the code prints left aligned whatever the
     * alignment was before.
     */
    public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // ESC a -> Set alignment
            baos.write(0x1b);
            baos.write(0x61);
            baos.write(0x01);

            // GS ( k - Function 180
            // Store the symbol data in the symbol storage area
            baos.write(0x1d);
            baos.write(0x28);
            baos.write(0x6b);

            // The stored length counts the three bytes 0x31 0x50 0x30 written after it plus the
            // data; CP852 is a single-byte charset, so the character count equals the data byte
            // count.
            int l = qrCode.length() + 3;
            ByteBuffer bBuff = ByteBuffer.allocate(4);
            bBuff.order(ByteOrder.LITTLE_ENDIAN);
            // Only the low two bytes of the little-endian int are sent; 100 characters give l 103,
            // sent as 0x67 0x00, and 300 give 303, sent as 0x2F 0x01.
            baos.write(bBuff.putInt(l).array(), 0, 2);
            baos.write(0x31);
            baos.write(0x50);
            baos.write(0x30);
            baos.write(qrCode.getBytes(charset));

            // GS ( k - Function 169
            // Select the QR Code error correction level
            baos.write(0x1d);
            baos.write(0x28);
            baos.write(0x6b);
            baos.write(0x3);
            baos.write(0x0);
            baos.write(0x31);
            baos.write(0x45);
            // V3_CLM and V5_CLM both select the same level; an unmatched type writes no level
            // byte.
            switch (qrCodeType) {
            case V3_CLM:
                baos.write(0x31); // correction level M
                break;

            case V4_CLL:
                baos.write(0x30); // correction level L
                break;

            case V5_CLM:
                baos.write(0x31); // correction level M
                break;

            default:
                break;
            }

            // GS ( k - Function 167
            // Set the size of module
            baos.write(new byte[] { 0x1d, 0x28, 0x6b, 0x3, 0x0, 0x31, 0x43, 0x6 });

            // GS ( k - Function 181
            // Print the symbol data in the symbol storage area
            baos.write(new byte[] { 0x1d, 0x28, 0x6b, 0x3, 0x0, 0x31, 0x51, 0x30 });

            // ESC a -> Set alignment
            baos.write(0x1b);
            baos.write(0x61);
            baos.write(0x00);

            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * Each rewriter gets the previous one's output, so the order of the calls decides what later
     * rewriters see; changing it can change the final text.
     */
    public String rewriteEscSequence(String content, boolean lineprint, boolean anonvalidaton) {
        content = TMT88VRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_CR.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_CUTTER.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_DOUBLE_STRIKE.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_DOUBLE_WIDTH.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_EMPHASIZED.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_LF.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_REVERSE.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_ROTATE.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_LOGO.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_SHUFFLE.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_UNDERLINE.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_UPSIDE_DOWN.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_EURO.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_ALIGNMENT.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_QR_SIZE.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_QR_PRINT.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_QR_DATA.rewrite(content, getCharset(), lineprint, this);
        content = TMT88VRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite(content, getCharset(), lineprint, this);
        return content;
    }

    public int[] getVatTableCols() {
        // Indices 0 and 5 stay 0; the set widths total 6 + 11 + 11 + 11 = 39, which fits in the 40
        // characters per row used for receipts.
        int[] cols = new int[6];
        // vat in percentage
        // skip vat rate col.length = 0;
        cols[1] = 6;
        // total amount without vat
        cols[2] = 11;
        // total tax
        cols[3] = 11;
        // total amount with vat
        cols[4] = 11;

        return cols;
    }

    /**
     * With false, no empty row is printed in the VAT table.
     */
    public boolean printEmptyVatTableRow() {
        return false;
    }
    
    @Override
    public int getCharPerRowInternalReceipt() {
        // One character wider than getCharPerRowReceipt.
        return 41;
    }
    
    @Override
    public int getCharPerRowReceipt() {
        return 40;
    }
}
