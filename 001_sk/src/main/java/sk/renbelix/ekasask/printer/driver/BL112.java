/*
 * Turns receipt-level print requests into byte streams for one printer model. Fixed control
 * sequences come from static arrays, while barcodes, stored images, raster bitmaps and QR codes
 * are assembled in a ByteArrayOutputStream and returned as byte arrays. QR codes are rendered to a
 * bitmap by the QR utility and then sent through the same raster routine as any other image,
 * framed by centre and left alignment. Status checking takes two steps: the queries from
 * getPrinterStatusEsc are sent, and the answered objects are handed back to parsePrinterStatus.
 * That method recognises each answer by comparing its query bytes with the same static arrays.
 * Text passes through a fixed chain of rewriters before printing.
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
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;
import sk.renbelix.ekasask.utils.QRCode;

/**
 * Driver for <strong>BL112</strong>.
 */
public class BL112 extends AbstractPrinter {

    /**
     * Only the constructor reads this, so a new value affects instances created afterwards, not
     * existing ones.
     */
    public static String CHARSET_NAME = "CP852";

    /**
     * An empty array here, and for the line prefix and euro sequences, means the matching request
     * sends no bytes at all.
     */
    private static final byte[] initPrnSequence = {};

    /**
     * These four arrays are both the bytes sent as status queries and the keys parsePrinterStatus
     * compares replies against, so editing one changes both sides together.
     */
    private static final byte[] statusOnlineEsc = {0x10, 0x04, 0x01};
    private static final byte[] statusCoverEsc = {0x10, 0x04, 0x02};
    private static final byte[] statusAutoCutterEsc = {0x10, 0x04, 0x03};
    private static final byte[] statusPaperEndEsc = {0x10, 0x04, 0x04};

    private static final byte[] crSequence = {0x0D};
    private static final byte[] lfSequence = {0x0A};
    private static final byte[] crlfSequence = {0x0D, 0x0A};
    /**
     * Holds the crlfSequence pair repeated four times.
     */
    private static final byte[] orezSequence = {0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A};
    private static final byte[] linePrefixSequence = {};
    private static final byte[] fontCondenseOnSequence = {0x1B, 0x21, 0x01};
    private static final byte[] fontCondenseOffSequence = {0x1B, 0x21, 0x00};
    private static final byte[] lineCondenseOnSequence = {0x1B, 0x33, 0x08};
    private static final byte[] lineCondenseOffSequence = {0x1B, 0x32};
    /**
     * The cast is required because 0xFF is outside Java's signed byte range.
     */
    private static final byte[] fontSlovakSequence = {0x1B, 0x74, (byte) 0xFF};
    private static final byte[] euroSequence = {};
    private static final byte[] doubleCharOnSequence = {0x1D, 0x21, 0x10};
    private static final byte[] doubleCharOffSequence = {0x1D, 0x21, 0x00};
    private static final byte[] defaultSequence = {0x1B, 0x61, 0x00,
            0x1B, 0x20, 0x00,
            0x1B, 0x2D, 0x00,
            0x1B, 0x32,
            0x1B, 0x45, 0x00,
            0x1B, 0x47, 0x00,
            0x1D, 0x21, 0x00,
            0x1D, 0x50, 0x00, 0x00,
            0x1B, 0x25, 0x00,
            0x1B, 0x32
    };
    private static final byte[] alignmentLeftSequence = {0x1B, 0x61, 0x00};
    private static final byte[] alignmentCenterSequence = {0x1B, 0x61, 0x01};
    private static final byte[] alignmentRightSequence = {0x1B, 0x61, 0x02};
    private static final byte[] spaceSequence = {0x20};

    /**
     * Used as both width and height of the generated QR bitmap. With printImage's rounding, 160
     * gives w = 160 and h = 20 bands, so the generator must return at least 160 * 20 = 3200 bytes.
     */
    private static final int QR_SIZE = 160;

    /**
     * Private, so instances come only from getInstance.
     */
    private BL112() {
        charset = Charset.forName(CHARSET_NAME);
    }

    /**
     * Get an instance of a driver for <strong>BL112</strong>.
     *
     * @return an instance of a driver for <strong>BL112</strong>.
     */
    public static BL112 getInstance() {
        // Each call builds a new driver, and nothing is cached or shared apart from the static
        // arrays.
        return new BL112();
    }

    @Override
    public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
        // Returns the shared static arrays themselves, so callers must not modify them or every
        // later caller sees the change. A null type throws NullPointerException from the switch,
        // and a type with no case here yields an empty array.
        switch (sequenceType) {
            case INIT_PRN:
                return initPrnSequence;
            case CR:
                return crSequence;
            case LF:
                return lfSequence;
            case CRLF:
                return crlfSequence;
            case OREZ:
                return orezSequence;
            case LINE_PREFIX:
                return linePrefixSequence;
            case FONT_CONDENSE_ON:
                return fontCondenseOnSequence;
            case FONT_CONDENSE_OFF:
                return fontCondenseOffSequence;
            case LINE_CONDENSE_ON:
                return lineCondenseOnSequence;
            case LINE_CONDENSE_OFF:
                return lineCondenseOffSequence;
            case FONT_SLOVAK:
                return fontSlovakSequence;
            case EURO:
                return euroSequence;
            case DOUBLE_CHAR_ON:
                return doubleCharOnSequence;
            case DOUBLE_CHAR_OFF:
                return doubleCharOffSequence;
            case DEFAULT:
                return defaultSequence;
            case ALIGNMENT_LEFT:
                return alignmentLeftSequence;
            case ALIGNMENT_CENTER:
                return alignmentCenterSequence;
            case ALIGNMENT_RIGHT:
                return alignmentRightSequence;
            case SPACE:
                return spaceSequence;
        }
        return new byte[0];
    }

    @Override
    public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
        // Returns the same arrays as the ALIGNMENT_* cases of getEscSequence. A null alignment
        // throws NullPointerException, and an unlisted one gives an empty array.
        switch (alignment) {
            case LEFT:
                return alignmentLeftSequence;
            case CENTER:
                return alignmentCenterSequence;
            case RIGHT:
                return alignmentRightSequence;
        }
        return new byte[0];
    }

    /**
     * Return the the maximum number of the printable chars per one row
     * for normally sized text.
     *
     * @return The the maximum number of the printable chars per one row
     * for normally sized text.
     */
    @Override
    public int getCharPerRow() {
        return 68;
    }

    /**
     * Return the information whether is QR code supported by the printer.
     *
     * @return <code>true</code> when QR codes are supported.
     */
    @Override
    public boolean isQRsupport() {
        // getQrCode still produces output because it draws the code as a raster image through
        // printImage.
        return false;
    }

    /**
     * Return how many <strong>dots</strong> has one row.
     *
     * @return how many <strong>dots</strong> has one row.
     */
    @Override
    public int getDotsPerLine() {
        return 360;
    }

    @Override
    public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition,
                             BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Bytes are built in order: font selector, height, width, text position, then type
            // selector and data. Height and width are cast to byte, so values above 255 wrap; for
            // example, 300 becomes 44.
            baos.write(new byte[]{0x1D, 0x66});
            // If fontSize matches neither case, no selector byte is written and the height bytes
            // follow the prefix directly.
            switch (fontSize) {
                case SMALL:
                    baos.write(0x01);
                    break;
                case LARGE:
                    baos.write(0x00);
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
            // Selectors fall into two groups: 0x00 to 0x06 for the basic types, and 0x41 to 0x49
            // for the x-suffixed types, CODE93 and CODE128. The type is then passed to
            // writeBarcodeData along with the encoded bytes.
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
            // The data is encoded with the driver charset; a NUL in it ends the basic types early.
            writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
            return baos.toByteArray();
        } catch (IOException e) {
            // An IOException can only come from the write(byte[]) calls inherited from
            // OutputStream, and it is reported with the general print error code.
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    @Override
    public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The stream is the prefix byte, 'q', the image count truncated to one byte, then data
            // exactly as given. The caller must therefore supply data already formatted for the
            // printer.
            baos.write(0x1C);
            baos.write('q');
            baos.write((byte) count);
            baos.write(data);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    @Override
    public byte[] printNvImage(int index) throws EKasaException {
        // No try block is needed because only write(int) is used, which on ByteArrayOutputStream
        // declares no IOException. The index is truncated to one byte and followed by a zero byte.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x1C);
        baos.write('p');
        baos.write((byte) index);
        baos.write(0);
        return baos.toByteArray();
    }

    @Override
    public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // w rounds the width up to a multiple of 8 (150 becomes 152), and h counts 8-dot bands
        // (height 150 gives 19). bmp must hold at least h * w bytes, one byte per column per band,
        // or indexing throws ArrayIndexOutOfBoundsException.
        int w = ((width + 7) / 8) * 8;
        int h = (height + 7) / 8;
        // Bands are sent in chunks of at most 10, each with its own header and trailer; for h = 19
        // this gives chunks of 10 and 9. A height of 0 skips the loop and returns an empty array.
        for (int firstY = 0; firstY < h; firstY += 10) {
            int lengthY = firstY + 10 < h ? 10 : h - firstY;
            baos.write(0x1D);
            baos.write('*');
            // The header gives the width in bytes and the chunk height in bands, both truncated to
            // one byte.
            baos.write((byte) ((width + 7) / 8));
            baos.write((byte) lengthY);
            // Data is written column by column, with all bands of one column written before the
            // next column.
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < lengthY; y++) {
                    int p = (firstY + y) * w + x;
                    baos.write(bmp[p]);
                }
            }
            baos.write(0x1D);
            baos.write('/');
            baos.write(0x03);
        }
        return baos.toByteArray();
    }

    /**
     * Return the sequence for asking the printer for the appropriate status.
     *
     * @return The sequence for asking the printer for the appropriate status.
     */
    @Override
    public PrinterEsc[] getPrinterStatusEsc() {
        // The order here does not matter to parsePrinterStatus, which identifies each query by its
        // content.
        return new PrinterEsc[]{
                new PrinterEsc(statusOnlineEsc, 1),
                new PrinterEsc(statusCoverEsc, 1),
                new PrinterEsc(statusAutoCutterEsc, 1),
                new PrinterEsc(statusPaperEndEsc, 1)
        };
    }

    /**
     * Connection status query is not supported by this printer.
     *
     * @return always <code>null</code>.
     */
    @Override
    public PrinterEsc getPrinterConnectionStatus() {
        return null;
    }

    @Override
    public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
        // Only the first response byte of each query is read. Entries whose query matches none of
        // the four arrays are skipped, and flags for absent queries keep PrinterStatus's defaults.
        PrinterStatus status = new PrinterStatus();
        try {
            for (PrinterEsc e : esc) {
                if (Arrays.equals(e.getEsc(), statusOnlineEsc)) {
                    // If bit 0x08 is set, the printer is reported offline. For example, response
                    // 0x12 has it clear and reports online.
                    if ((e.getResponse()[0] & 0x08) == 0x08) {
                        status.setOnline(false);
                    } else {
                        status.setOnline(true);
                    }
                } else if (Arrays.equals(e.getEsc(), statusCoverEsc)) {
                    // One reply feeds two flags: bit 0x04 sets cover open and bit 0x20 sets end of
                    // paper.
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
                } else if (Arrays.equals(e.getEsc(), statusAutoCutterEsc)) {
                    if ((e.getResponse()[0] & 0x08) == 0x08) {
                        status.setAutoCutterError(true);
                    } else {
                        status.setAutoCutterError(false);
                    }
                } else if (Arrays.equals(e.getEsc(), statusPaperEndEsc)) {
                    // Both bits of 0x0C must be set, so 0x0C or 0x0E report paper near its end,
                    // but 0x04 or 0x08 alone do not.
                    if ((e.getResponse()[0] & 0x0C) == 0x0C) {
                        status.setPaperNearToEnd(true);
                    } else {
                        status.setPaperNearToEnd(false);
                    }
                }
            }
        } catch (Exception e) {
            // A null array, null response or empty response throws inside the loop and is recorded
            // here as a message instead of propagating. Flags set before the failure stay in the
            // returned status.
            status.setPrinterResponseError(e.getMessage());
        }
        return status;
    }

    @Override
    public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The bitmap is sized QR_SIZE by QR_SIZE and passed to printImage with the same
            // dimensions, so both must change together.
            byte[] bmp = QRCode.generateQRCodeImage(qrCode, QR_SIZE, QR_SIZE, qrCodeType);
            // Centring before the image and resetting to left after it leaves any following text
            // left-aligned, whatever alignment was active before.
            baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
            baos.write(printImage(QR_SIZE, QR_SIZE, bmp));
            baos.write(getAlignment(PRINT_ALIGNMENT.LEFT));
            return baos.toByteArray();
        } catch (EKasaException e) {
            // Rethrown unchanged, so an EKasaException from the generator or printImage keeps its
            // own code rather than being wrapped.
            throw e;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        } catch (WriterException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    @Override
    public String rewriteEscSequence(String originalText, boolean printable, boolean header) {
        // Each rewriter receives the previous one's output, so a later stage sees text already
        // changed by earlier ones and the order of these calls is part of the result. Every stage
        // uses this driver's charset and the printable flag.
        String out = originalText;
        out = BL112Rewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(out, getCharset(), printable, this);
        out = BL112Rewriter.REWRITER_CR.rewrite(out, getCharset(), printable, this);
        out = BL112Rewriter.REWRITER_CUTTER.rewrite(out, getCharset(), printable, this);
        out = BL112Rewriter.REWRITER_DOUBLE_STRIKE.rewrite(out, getCharset(), printable, this);
        out = BL112Rewriter.REWRITER_DOUBLE_WIDTH.rewrite(out, getCharset(), printable, this);
        out = BL112Rewriter.REWRITER_EMPHASIZED.rewrite(out, getCharset(), printable, this);
        out = BL112Rewriter.REWRITER_LF.rewrite(out, getCharset(), printable, this);
        out = BL112Rewriter.REWRITER_REVERSE.rewrite(out, getCharset(), printable, this);
        out = BL112Rewriter.REWRITER_ROTATE.rewrite(out, getCharset(), printable, this);
        out = BL112Rewriter.REWRITER_LOGO.rewrite(out, getCharset(), printable, this);
        out = BL112Rewriter.REWRITER_SHUFFLE.rewrite(out, getCharset(), printable, this);
        out = BL112Rewriter.REWRITER_UNDERLINE.rewrite(out, getCharset(), printable, this);
        out = BL112Rewriter.REWRITER_UPSIDE_DOWN.rewrite(out, getCharset(), printable, this);
        out = BL112Rewriter.REWRITER_EURO.rewrite(out, getCharset(), printable, this);
        return out;
    }

    @Override
    public int[] getVatTableCols() {
        // Six column widths summing to 67, one less than the 68 characters returned by
        // getCharPerRow.
        return new int[]{5, 10, 16, 16, 16, 4};
    }
}
