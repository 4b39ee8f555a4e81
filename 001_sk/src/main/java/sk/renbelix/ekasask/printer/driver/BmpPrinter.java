/*
 * Turns receipt content into printer byte output for a device that gets no barcodes, no stored
 * logo images and no status queries. Text control codes come from fixed byte arrays picked by
 * sequence type or alignment, and markup in text is passed through a fixed chain of rewriters. QR
 * codes become a bitmap, which printImage sends as bands of downloaded bit image commands, wrapped
 * in center and left alignment. Each method builds and returns its bytes with no state kept
 * between calls, apart from the charset set once in the constructor.
 */
package sk.renbelix.ekasask.printer.driver;

import com.google.zxing.WriterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import sk.renbelix.common.image.Image;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.enumeration.BARCODE_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;
import sk.renbelix.ekasask.printer.PrinterRenderers;
import sk.renbelix.ekasask.utils.QRCode;

/**
 * Printer driver that prints images as downloaded bit images.
 */
public class BmpPrinter extends AbstractPrinter {

    /**
     * Public and not final, so the constructor reads whatever value it holds when each instance is
     * created, and a change affects only later instances.
     */
    public static String CHARSET_NAME = "CP852";

    private final static byte[] CR = {0x0D};
    private final static byte[] LF = {0x0A};
    private final static byte[] CRLF = {0x0D, 0x0A};
    /**
     * Empty, like LINE_PREFIX, so asking for these sequence types adds no bytes to the output.
     */
    private final static byte[] OREZ = {};
    private final static byte[] LINE_PREFIX = {};
    private final static byte[] FONT_CONDENSE_ON = {0x1B, 0x21, 0x01};
    private final static byte[] FONT_CONDENSE_OFF = {0x1B, 0x21, 0x00};
    private final static byte[] LINE_CONDENSE_ON = {0x1B, 0x33, 0x08};
    private final static byte[] LINE_CONDENSE_OFF = {0x1B, (byte) 0x32};
    private final static byte[] FONT_SLOVAK = {0x1B, 0x74, (byte) 0xFF};
    private final static byte[] EURO = {0x1B, 0x74, 0x13, (byte) 0xD5, 0x1B, 0x74, (byte) 0xFF};
    private final static byte[] DOUBLE_CHAR_ON = {0x1D, 0x21, 0x10};
    private final static byte[] DOUBLE_CHAR_OFF = {0x1D, 0x21, 0x00};
    /**
     * Returned for the DEFAULT sequence type.
     */
    private final static byte[] DEFAULT_SEQ = {0x1B, 0x20, 0x00, 0x1B, 0x2D, 0x00, 0x1B, 0x32, 0x1B, 0x45, 0x00, 0x1B, 0x47, 0x00, 0x1D, 0x21, 0x00,
            0x1D, 0x50, 0x00, 0x00, 0x1B, 0x25, 0x00, 0x1B, 0x21, 0x00, 0x1B, 0x32, 0x1B, 0x74, (byte) 0xFF};
    private final static byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
    private final static byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
    private final static byte[] ALIGN_RIGHT = {0x1B, 0x61, 0x02};
    private final static byte[] SPACE = {0x20};
    /**
     * Width and height in dots of the generated QR bitmap, well within the 512 dots per line
     * reported by getDotsPerLine.
     */
    private static final int QR_SIZE = 180;


    protected BmpPrinter() {
        // nastavit na defaultne CHARSET_NAME , konkretna implementacia moze dozmenit v konstruktore.
        charset = Charset.forName(CHARSET_NAME);
    }

    /**
     * Returns a new driver on each call, not a shared singleton.
     */
    public static BmpPrinter getInstance() {
        return new BmpPrinter();
    }


    @Override
    public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
        // Named types return the shared static arrays themselves, so a caller that changes the
        // returned bytes changes them for every later call; unmatched types get a fresh empty
        // array.
        switch (sequenceType) {
            case CR:
                return CR;
            case LF:
                return LF;
            case CRLF:
                return CRLF;
            case OREZ:
                return OREZ;
            case LINE_PREFIX:
                return LINE_PREFIX;
            case FONT_CONDENSE_ON:
                return FONT_CONDENSE_ON;
            case FONT_CONDENSE_OFF:
                return FONT_CONDENSE_OFF;
            case LINE_CONDENSE_ON:
                return LINE_CONDENSE_ON;
            case LINE_CONDENSE_OFF:
                return LINE_CONDENSE_OFF;
            case FONT_SLOVAK:
                return FONT_SLOVAK;
            case EURO:
                return EURO;
            case DOUBLE_CHAR_ON:
                return DOUBLE_CHAR_ON;
            case DOUBLE_CHAR_OFF:
                return DOUBLE_CHAR_OFF;
            case DEFAULT:
                return DEFAULT_SEQ;
            case ALIGNMENT_LEFT:
                return ALIGN_LEFT;
            case ALIGNMENT_CENTER:
                return ALIGN_CENTER;
            case ALIGNMENT_RIGHT:
                return ALIGN_RIGHT;
            case SPACE:
                return SPACE;
            default:
                return new byte[]{};
        }
    }

    @Override
    public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
        switch (alignment) {
            case LEFT:
                return ALIGN_LEFT;
            case CENTER:
                return ALIGN_CENTER;
            case RIGHT:
                return ALIGN_RIGHT;
            default:
                return new byte[]{};
        }
    }

    @Override
    public int getCharPerRow() {
        return 40;
    }

    @Override
    public boolean isQRsupport() {
        // False, so QR codes take the bitmap path in getQrCode rather than a native printer
        // command.
        return false;
    }


    @Override
    public int getDotsPerLine() {
        return 512;
    }

    @Override
    public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
        // Barcodes are not supported: every request yields no bytes, so nothing is printed.
        return new byte[]{};
    }


    @Override
    public byte[] printImage(int w, int h, byte[] bmp) throws EKasaException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Make sure we transmit whole image in bands.
        int pxWidth = ((w + 7) / 8) << 3;
        // pxWidth rounds the width up to a multiple of 8 and pxHeight is the height divided by 8,
        // rounded up; for w = h = 180 that gives pxWidth 184 and pxHeight 23.
        int pxHeight = (h + 7) / 8;

        // Image is sent in horizontal bands of up to 48 rows.
        for (int i = 0; i < pxHeight; i += 48) {
            int dh = 48;

            // If near at the end of the image, truncate to exactly end:
            if (i + dh >= pxHeight) {
                // With pxHeight 23, the first band already reaches the end, so dh becomes 23 and
                // only one band is sent.
                dh = pxHeight - i;
            }

            // Send header: GS * x y (define downloaded bit image).
            baos.write(0x1D);
            baos.write(0x2A);

            // Send width of image:
            baos.write((byte) ((w + 7) / 8));
            // write keeps only the low 8 bits, so the header counts are correct only while (w + 7)
            // / 8 and dh stay at most 255.
            baos.write((byte) dh);


            // Send data:
            for (int x = 0; x < pxWidth; x++) {
                // Bytes are sent column by column, x outer and y inner; bmp must hold at least
                // pxWidth * pxHeight bytes (4232 for 180 by 180), or indexing throws
                // ArrayIndexOutOfBoundsException.
                for (int y = 0; y < dh; y++) {
                    int p = ((i + y) * pxWidth) + x;
                    baos.write(bmp[p]);
                }
            }

            // Print downloaded bit image: GS / 3
            baos.write(0x1D);
            baos.write(0x2F);
            baos.write(0x03);
        }

        return baos.toByteArray();

    }

    @Override
    public PrinterEsc[] getPrinterStatusEsc() {
        // No status queries are defined, so parsePrinterStatus always gets nothing from this
        // driver to parse.
        return new PrinterEsc[]{};
    }


    @Override
    public PrinterEsc getPrinterConnectionStatus() {
        // Callers must be ready for null here, since no connection status sequence exists.
        return null;
    }

    @Override
    public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
        // The escape data passed in is not read; the caller always gets a new PrinterStatus in its
        // default state.
        PrinterStatus status = new PrinterStatus();
        return status;
    }

    @Override
    public byte[] loadNvImage(int count, byte[] data) throws EKasaException

    {
        // NV image storage is not supported; this and printNvImage return no bytes.
        return new byte[]{};
    }

    @Override
    public byte[] printNvImage(int index) throws EKasaException

    {
        return new byte[]{};
    }

    @Override
    public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] bmp = QRCode.generateQRCodeImage(qrCode, QR_SIZE, QR_SIZE, qrCodeType);
            // Centering is set before the bitmap and reset to left after it, so text that follows
            // the QR code prints left aligned again.
            baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
            baos.write(printImage(QR_SIZE, QR_SIZE, bmp));
            baos.write(getAlignment(PRINT_ALIGNMENT.LEFT));
            return baos.toByteArray();
        } catch (EKasaException kasaException) {
            // preserve custom exception
            throw kasaException;
        } catch (IOException ioException) {
            throw new EKasaException(13L, ioException);
        } catch (WriterException writerException) {
            throw new EKasaException(13L, writerException);
        }
    }


    @Override
    public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
        // Each rewriter gets the text already changed by the ones before it, so reordering these
        // calls can change what later passes see and the final output.
        text = BMPRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
        text = BMPRewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
        text = BMPRewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
        text = BMPRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
        text = BMPRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
        text = BMPRewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
        text = BMPRewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
        text = BMPRewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
        text = BMPRewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
        text = BMPRewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
        text = BMPRewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
        text = BMPRewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
        text = BMPRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
        text = BMPRewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
        return text;
    }

    @Override
    public int[] getVatTableCols() {
        // These widths follow the field widths in getVatTableFormat.
        return new int[]{0, 6, 11, 11, 11, 0};
    }

    @Override
    public String getVatTableFormat() {
        // Field widths add up to 6 + 11 + 11 + 11 + 1 = 40, the same as getCharPerRow, so a
        // formatted VAT row fills exactly one printed line.
        return "%1$6s%2$11s%3$11s%4$11s%5$1s";
    }

    public Image render(byte[] bytes) {
        // Rendering of the byte stream into an Image is handed to PrinterRenderers, with this
        // driver passed along with the bytes.
        return PrinterRenderers.do__6(this, bytes);
    }

}
