/*
 * Driver for a BL112 N receipt printer that turns abstract print requests into raw ESC/POS-style
 * byte sequences and reads the printer's status replies. Fixed command byte arrays are returned
 * directly by getEscSequence and getAlignment, while barcodes, stored images, raster images and QR
 * codes are assembled in a ByteArrayOutputStream. QR codes are rendered to a bitmap and sent
 * through printImage between centre and left alignment commands. Status checking is a two-step
 * protocol: getPrinterStatusEsc supplies four query commands, and parsePrinterStatus matches each
 * answered query back to the same constants to decode its first reply byte.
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
 * BL112 N
 *
 */
public class BL112N extends AbstractPrinterInterface {

    /**
     * Read once in the constructor, so changing it affects only instances created afterwards.
     */
    public static String CHARSET_NAME = "CP852";

    private static final byte[] PRINTER_INIT = new byte[] {};

    /**
     * DLE EOT queries with parameters 1 to 4; parsePrinterStatus identifies replies by comparing
     * against these exact arrays.
     */
    private static final byte[] PRINTER_STATUS = new byte[] { (byte) 0x10, (byte) 0x04, (byte) 0x01 };

    private static final byte[] OFFLINE_STATUS = new byte[] { (byte) 0x10, (byte) 0x04, (byte) 0x02 };

    private static final byte[] ERROR_STATUS = new byte[] { (byte) 0x10, (byte) 0x04, (byte) 0x03 };

    /**
     * paper sensor near end 0x0c
     */
    private static final byte[] PAPER_SENSOR_STATUS = new byte[] { (byte) 0x10, (byte) 0x04, (byte) 0x04 };


    private static final byte[] DEFAULT_ESC_CR = new byte[] { 0x0d };

    private static final byte[] DEFAULT_ESC_LF = new byte[] { 0x0a };

    private static final byte[] DEFAULT_ESC_CRLF = new byte[] { 0x0d, 0x0a };

    /**
     * Four CR LF pairs, so this only advances the paper four lines and contains no cutter command.
     */
    private static final byte[] DEFAULT_ESC_OREZ = new byte[] { 0x0d, 0x0a, 0x0d, 0x0a, 0x0d, 0x0a, 0x0d, 0x0a };

    private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};

    /**
     * ESC ! with bit 0 set; the OFF form writes 0, which clears every print-mode bit set through
     * ESC !, not only this one.
     */
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] { 0x1b, 0x21, 0x01};

    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] { 0x1b, 0x21, 0x00};

    /**
     * ESC 3 sets line spacing to 8 units, and the OFF form ESC 2 returns to the printer's default
     * spacing.
     */
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] { 0x1b, (byte) 0x33, (byte) 0x08 };

    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] { 0x1b, (byte) 0x32 };

    /**
     * Selects character code table 3; the text bytes themselves are produced with the charset
     * named by CHARSET_NAME.
     */
    private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] { 0x1b, (byte) 0x74, (byte) 0x03 };

    private static final byte[] DEFAULT_ESC_EURO = new byte[] {};

    /**
     * In the GS ! size byte the upper nibble scales width and the lower nibble height, so 0x10
     * doubles width only and 0x00 restores normal size.
     */
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { 0x1d, (byte) 0x21, (byte) 0x10};

    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { 0x1d, (byte) 0x21, (byte) 0x00};

    /**
     * Sending this block returns alignment, spacing, underline, bold, double strike and character
     * size to their base values in one write.
     */
    private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] {
            0x1b, (byte) 0x61, 0x00 /*align*/,
            0x1b, (byte) 0x20, 0x00 /*char space*/,
            0x1b, (byte) 0x2d, 0x00 /*underline*/,
            0x1b, (byte) 0x32, /*line space*/
            0x1b, (byte) 0x45, 0x00 /*bold*/,
            0x1b, (byte) 0x47, 0x00 /*double strike*/,
            0x1d, (byte) 0x21, 0x00 /*double char*/,
            0x1d, (byte) 0x50, 0x00, 0x00 /*printed unit*/,
            0x1b, (byte) 0x25, 0x00 /*slovak ch*/,
            0x1b, 0x32 /*line space*/
    };

    private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] { 0x1b, (byte) 0x61, 0x00 };

    private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { 0x1b, (byte) 0x61, 0x01 };

    private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] { 0x1b, (byte) 0x61, 0x02 };

    private static final byte[] DEFAULT_ESC_SPACE = new byte[] {

            0x20
    };

    /**
     * Edge length in dots of the generated QR bitmap; 160 is a multiple of 8, giving 20 byte rows
     * that printImage sends as two blocks of 10, and it fits within the 360 dots of
     * getDotsPerLine.
     */
    private static final int QR_CODE_SIZE = 160;

    /**
     * Instances are obtained only through getInstance, which returns a new object on each call.
     */
    private BL112N() {
        charset = Charset.forName(CHARSET_NAME);
    }

    public static BL112N getInstance() {
        return new BL112N();
    }

    @Override
    public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
        // Returns the shared static arrays themselves, so a caller that modifies a returned array
        // changes it for every later call; INIT_PRN, LINE_PREFIX and EURO map to empty arrays and
        // write nothing.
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
        // Any sequence type without a case here yields an empty array rather than an error.
        return new byte[] {};
    }

    public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
        // Maps the three alignments to ESC a with parameter 0, 1 or 2; any other value produces an
        // empty array.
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

    @Override
    public int getCharPerRow() {
        // A superclass value of 0 means no width was configured, so 68 columns are used instead.
        if (super.getCharPerRow() == 0)
            return 68;
        return super.getCharPerRow();
    }

    public boolean isQRsupport() {
        return false;
    }

    public int getDotsPerLine() {
        return 360;
    }

    /**
     * Builds one barcode command block in this order: HRI font, height, module width, HRI
     * position, then symbology and data (writeBarcodeData). Height and width are cast to a byte,
     * so values above 255 wrap.
     */
    public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(new byte[] { 0x1d, 0x66 });
            // Only LARGE and SMALL write a parameter byte for the GS f font command.
            switch (fontSize) {
                case LARGE:
                    baos.write(0x00);
                    break;
                case SMALL:
                    baos.write(0x01);
                    break;
            }
            // The cast keeps the low eight bits, for example a height of 300 becomes 44.
            baos.write(new byte[] { 0x1d, 0x68, (byte) bcHeight});
            baos.write(new byte[] { 0x1d, 0x77, (byte) bcWidth});
            baos.write(new byte[] { 0x1d, 0x48 });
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
            baos.write(new byte[] { 0x1d, 0x6b });
            // Selector codes 0x00 to 0x06 and 0x41 to 0x49 are the two GS k selector ranges;
            // writeBarcodeData receives the type so it can lay out the data for the range chosen.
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
            // The data is encoded with the printer charset; a 0x00 ends terminated selectors early.
            writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
            return baos.toByteArray();
        } catch (IOException e) {
            // write(byte[]) is declared to throw IOException, so the failure is reported as the
            // general print error.
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * FS q followed by the image count as one byte and the caller's data, which must already be in
     * the printer's stored-image format.
     */
    public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(0x1c);
            baos.write(0x71);
            baos.write((byte) count);
            baos.write(data);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * FS p with the one-byte image index and mode 0 prints a previously stored image.
     */
    public byte[] printNvImage(int index) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x1c);
        baos.write(0x70);
        baos.write((byte) index);
        baos.write(0x00);
        return baos.toByteArray();
    }

    public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // w is the width rounded up to whole bytes of 8 dots and h the number of 8-dot byte rows;
        // for 160 x 160, w is 160 and h is 20.
        int w = (width + 7) / 8 * 8;
        int h = (height + 7) / 8;

        // image is sent in blocks of at most 10 byte rows
        for (int firstY=0; firstY < h; firstY += 10) {
            // The last block takes the remaining rows, for example h = 25 gives blocks of 10, 10
            // and 5.
            int lengthY = 10;
            if (firstY+10 >= h)
                lengthY = h - firstY;

            baos.write(0x1d);
            baos.write(0x2a);

            // GS * takes the width in units of 8 dots and the block height in byte rows, followed
            // by the bitmap data.
            baos.write((byte) (((width + 7) / 8)));
            baos.write((byte) (lengthY));

            // Data is sent column by column, each column listing its byte rows top to bottom; bmp
            // is read as one byte per (byte row, x) at index byteRow * w + x, so it must hold at
            // least h * w bytes.
            for (int x=0; x < w; x++) {
                for (int y=0; y < lengthY; y++) {
                    int p = (firstY + y) * w + x;
                    baos.write(bmp[p]);
                    p++;
                }
            }

            // GS / 3 prints the block just defined before the next block replaces it.
            baos.write(0x1d);
            baos.write(0x2f);
            baos.write(0x03);
        }

        return baos.toByteArray();
    }

    public PrinterEsc[] getPrinterStatusEsc() {
        // Each query is created with the count 1; parsePrinterStatus reads only the first byte of
        // each reply.
        PrinterEsc[] esc = new PrinterEsc[] { new PrinterEsc(PRINTER_STATUS, 1),
                new PrinterEsc(OFFLINE_STATUS, 1), new PrinterEsc(ERROR_STATUS, 1),
                new PrinterEsc(PAPER_SENSOR_STATUS, 1) };
        return esc;
    }

    public PrinterEsc getPrinterConnectionStatus() {
        // Returns null, so this model defines no separate connection query.
        return null;
    }

    public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
        PrinterStatus status = new PrinterStatus();
        try {
            for (PrinterEsc e : esc) {
                // Online is decided from bit 0x08 of the first reply byte, for example a reply of
                // 0x1E (bit set) marks the printer offline and 0x12 marks it online.
                if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
                    if ((e.getResponse()[0] & 0x08) == 0x08)
                        status.setOnline(false);
                    else
                        status.setOnline(true);
                } else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
                    if ((e.getResponse()[0] & 0x04) == 0x04)
                        status.setCoverOpen(true);
                    else
                        status.setCoverOpen(false);
                    if ((e.getResponse()[0] & 0x20) == 0x20)
                        status.setEndOfPaper(true);
                    else
                        status.setEndOfPaper(false);
                } else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
                    if ((e.getResponse()[0] & 0x08) == 0x08)
                        status.setAutoCutterError(true);
                    else
                        status.setAutoCutterError(false);
                } else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
                    // Both bits of 0x0C must be set, so a reply of 0x04 or 0x08 alone does not
                    // report paper near end.
                    if ((e.getResponse()[0] & 0x0c) == 0x0c)
                        status.setPaperNearToEnd(true);
                    else
                        status.setPaperNearToEnd(false);
                }
            }

        } catch (Exception e) {
            // An empty or missing reply throws here; fields set by earlier entries stay set and
            // the message is stored alongside them.
            status.setPrinterResponseError(e.getMessage());
        }
        return status;
    }

    public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int size = QR_CODE_SIZE;
            // The bitmap comes from QRCode at 160 x 160 dots and is printed as a raster image even
            // though isQRsupport reports false.
            byte[] bmp = QRCode.generateQRCodeImage(qrCode, size, size, qrCodeType);
            baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
            baos.write(printImage(size, size, bmp));
            // Alignment is reset to left afterwards so the text that follows is not centred.
            baos.write(getAlignment(PRINT_ALIGNMENT.LEFT));
            return baos.toByteArray();
        } catch (EKasaException e) {
            // EKasaException is rethrown unchanged so it is not wrapped a second time by the
            // handlers below.
            throw e;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        } catch (WriterException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
        // The fifteen rewriters run in this fixed order, each receiving the previous one's output,
        // so reordering them can change what a later rewriter matches.
        text = BL112NRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
        text = BL112NRewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
        text = BL112NRewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
        text = BL112NRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
        text = BL112NRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
        text = BL112NRewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
        text = BL112NRewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
        text = BL112NRewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
        text = BL112NRewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
        text = BL112NRewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
        text = BL112NRewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
        text = BL112NRewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
        text = BL112NRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
        text = BL112NRewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
        text = BL112NRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, getCharset(), printable, this);
        return text;
    }

    public int[] getVatTableCols() {
        // The six column widths add up to 67, one less than the 68 characters of a receipt row.
        return new int[] {5, 10, 16, 16, 16, 4};
    }


    /**
     * Returns false, so VAT table rows without values are not printed for this model.
     */
    public boolean printEmptyVatTableRow() {
        return false;
    }

    @Override
    public int getCharPerRowInternalReceipt() {
        // Internal receipts get a row of 69 characters, one more than the 68 used for normal
        // receipts.
        return 69;
    }

    @Override
    public int getCharPerRowReceipt() {
        return 68;
    }


}
