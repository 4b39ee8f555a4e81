/*
 * Builds the raw command bytes for one receipt printer model, encoding text in the charset named
 * by CHARSET_NAME, which the constructor resolves once and which barcode data and every text
 * rewriter then use. Fixed sequences come from getEscSequence and getAlignment, while barcodes,
 * stored images, raster images and QR codes are assembled byte by byte into a
 * ByteArrayOutputStream. A QR code is generated as an image and passed through printImage between
 * centre and left alignment. Status checking is two-step: getPrinterStatusEsc supplies the
 * queries, the caller gathers a response for each, and parsePrinterStatus maps the response bits
 * onto a PrinterStatus.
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

public class PCPOS1_57 extends AbstractPrinterInterface {

    /**
     * Public, static and not final, but read only in the constructor, so changing it later affects
     * only instances created afterwards.
     */
    public static String CHARSET_NAME = "CP852";

    /**
     * Returned for INIT_PRN; its six bytes are DEFAULT_ESC_FONT_CONDENSE_ON followed by
     * DEFAULT_ESC_FONT_SLOVAK.
     */
    private static final byte[] PRINTER_INIT = new byte[]{
            (byte) 0x1B, (byte) 0x21, 0x01,
            (byte) 0x1B, (byte) 0x74, 0x01
    };

    /**
     * parsePrinterStatus tells responses apart by comparing each query's bytes with these four
     * arrays using Arrays.equals, so the four must stay distinct.
     */
    private static final byte[] PRINTER_STATUS = new byte[]{(byte) 0x10, 0x04, 0x01};
    private static final byte[] OFFLINE_STATUS = new byte[]{(byte) 0x10, 0x04, 0x02};
    private static final byte[] ERROR_STATUS = new byte[]{(byte) 0x10, 0x04, 0x03};
    private static final byte[] PAPER_SENSOR_STATUS = new byte[]{(byte) 0x10, 0x04, 0x04};

    /**
     * These static arrays are returned directly, not copied, so callers must treat them as
     * read-only or every later use sees the change.
     */
    private static final byte[] DEFAULT_ESC_CR =
            new byte[]{0x0D};
    private static final byte[] DEFAULT_ESC_LF =
            new byte[]{0x0A};
    private static final byte[] DEFAULT_ESC_CRLF =
            new byte[]{0x0D, 0x0A};
    private static final byte[] DEFAULT_ESC_OREZ =
            new byte[]{0x1D, 0x56, 0x42, (byte) 0x90};
    /**
     * Empty, so a line prefix adds nothing to the output.
     */
    private static final byte[] DEFAULT_ESC_LINE_PREFIX =
            new byte[]{};
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON =
            new byte[]{
                    0x1B, 0x21, 0x01
            };
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF =
            new byte[]{
                    0x1B, 0x21, 0x00
            };
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON =
            new byte[]{
                    0x1B, 0x33, 0x08
            };
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF =
            new byte[]{
                    0x1B, 0x32
            };
    private static final byte[] DEFAULT_ESC_FONT_SLOVAK =
            new byte[]{
                    0x1B, 0x74, 0x01
            };
    /**
     * Ends with the same three bytes as DEFAULT_ESC_FONT_SLOVAK.
     */
    private static final byte[] DEFAULT_ESC_EURO =
            new byte[]{
                    0x1B, 0x74, 0x13, (byte) 0xd5, 0x1B, 0x74, 0x01
            };
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON =
            new byte[]{
                    0x1D, 0x21, 0x10
            };
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF =
            new byte[]{
                    0x1D, 0x21, 0x00
            };
    /**
     * Begins with the four bytes of DEFAULT_ESC_ALIGNMENT_LEFT, contains the
     * DEFAULT_ESC_LINE_CONDENSE_OFF pair twice and ends with the CR LF pair.
     */
    private static final byte[] DEFAULT_ESC_DEFAULT =
            new byte[]{
                    0x1B, 0x4C,
                    0x00, 0x00,
                    0x1B, 0x20,
                    0x00,
                    0x1B, 0x2D,
                    0x00,
                    0x1B, 0x32,
                    0x1B, 0x45,
                    0x00,
                    0x1B, 0x47,
                    0x00,
                    0x1D, 0x21,
                    0x00,
                    0x1D, 0x50,
                    0x00, 0x00,
                    0x1B, 0x32,
                    0x0D, 0x0A,
            };
    private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT =
            new byte[]{
                    0x1B, 0x4C, 0x00, 0x00
            };
    private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER =
            new byte[]{
                    0x1D, 0x4C, 0x0F, 0x00
            };
    /**
     * Empty, so right alignment sends nothing and the printer keeps whatever alignment was last
     * set.
     */
    private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT =
            new byte[]{};
    private static final byte[] DEFAULT_ESC_SPACE =
            new byte[]{
                    0x20
            };

    /**
     * Used as both width and height of the generated QR image, so printImage receives 160 by 160:
     * 20 byte rows, sent as one band of 18 and one of 2.
     */
    private static final int QR_CODE_SIZE = 160;

    /**
     * Private, so instances come only from getInstance, and the charset is set before any method
     * can encode text.
     */
    private PCPOS1_57() {
        super();
        charset = Charset.forName(CHARSET_NAME);
    }

    /**
     * Each call returns a new instance rather than a shared one.
     */
    public static PCPOS1_57 getInstance() {
        return new PCPOS1_57();
    }

    @Override
    public byte[] getEscSequence(PRINT_SEQUENCE_TYPE type) {
        switch (type) {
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
     * Used by getQrCode to wrap the image; a null alignment throws NullPointerException from the
     * enum switch.
     */
    public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
        switch (alignment){
            case LEFT:
                return DEFAULT_ESC_ALIGNMENT_LEFT;
            case CENTER:
                return DEFAULT_ESC_ALIGNMENT_CENTER;
            case RIGHT:
                return DEFAULT_ESC_ALIGNMENT_RIGHT;
        }
        return new byte[]{};
    }

    @Override
    public int getCharPerRow() {
        if (super.getCharPerRow() == 0) {
            return 42;
        } else {
            return super.getCharPerRow();
        }
    }

    public boolean isQRsupport() {
        return false; //NOSONAR
    }

    /**
     * Fixed dot width of a print line for this model.
     */
    public int getDotsPerLine() {
        return 376;
    }

    /**
     * Settings are written in a fixed order: font, height, width and text position, then the type
     * selector, then the data. height and width are cast to byte, so only the low eight bits are
     * sent: a height of 300 goes out as 44. An enum value with no case writes no byte for that
     * setting, and a null enum throws NullPointerException.
     */
    public byte[] getBarcode(String data, BARCODE_TYPE barcodetype, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int height, int width) throws EKasaException {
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
            baos.write(new byte[]{0x1D, 0x68, (byte) height});
            baos.write(new byte[]{0x1D, 0x77, (byte) width});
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
            switch (barcodetype) {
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
            // Data is encoded with the printer charset; a 0x00 ends the terminated types early.
            writeBarcodeData(baos, barcodetype, data.getBytes(charset));
            return baos.toByteArray();
        } catch (IOException ex) {
            // ByteArrayOutputStream.write(byte[]) declares IOException, so it is wrapped here in
            // the generic print error.
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
        }
    }

    /**
     * numberOfPages is truncated to one byte and imageData is appended unchanged, so the caller
     * must already supply it in the layout the printer expects.
     */
    public byte[] loadNvImage(int numberOfPages, byte[] imageData) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(0x1C);
            baos.write(0x71);
            baos.write((byte) numberOfPages);
            baos.write(imageData);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * number is truncated to a single byte and followed by a fixed 0x00.
     */
    public byte[] printNvImage(int number) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x1C);
        baos.write(0x70);
        baos.write((byte) number);
        baos.write(0x00);
        return baos.toByteArray();
    }

    /**
     * image is read as hLoop rows of wLoop bytes, so it needs at least hLoop * wLoop entries or
     * indexing throws ArrayIndexOutOfBoundsException. For w = h = 160, wLoop is 160 and hLoop is
     * 20.
     */
    public byte[] printImage(int w, int h, byte[] image) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Width rounded up to a multiple of 8, for example 150 becomes 152; it is the stride
        // between rows of image.
        int wLoop = ((w + 7 )/ 8) * 8;
        // Height in byte rows, rounded up: h = 20 gives 3.
        int hLoop = (h + 7) / 8;

        // the image is sent in bands of at most 18 byte rows
        for(int i = 0; i < hLoop; i += 18) {
            // Full bands carry 18 rows and the last carries what is left: with hLoop = 20 the
            // second band starts at i = 18 and takes 2.
            int lenght = (i + 18) < hLoop ? 18 : hLoop-i;
            baos.write(0x1D);
            baos.write(0x2A);
            // Band header: the width in bytes, (w + 7) / 8 = 20 for w = 160, followed by the row
            // count of this band.
            baos.write((byte)((w + 7) / 8));
            baos.write((byte)lenght);
            int x,y;
            x = 0;
            // Column-major within a band: for each column x, all rows of the band are written
            // before moving to the next x, giving wLoop * lenght data bytes per band.
            while (x < wLoop) {
                for (y = 0; y < lenght; y++) {
                    int p = ((i + y) * wLoop) + x;
                    baos.write((byte)image[p++]);
                }
                x++;
            }
            // Three fixed bytes close each band, so a band is complete before the next header
            // starts.
            baos.write(0x1D);
            baos.write(0x2F);
            baos.write(3);
        }
        return baos.toByteArray();
    }

    /**
     * Four queries, each paired with 1; their order here does not matter to parsePrinterStatus,
     * which matches each by its bytes.
     */
    public PrinterEsc[] getPrinterStatusEsc() {
        PrinterEsc[] escs = new PrinterEsc[4];

        escs[0] = new PrinterEsc(PRINTER_STATUS, 1);
        escs[1] = new PrinterEsc(OFFLINE_STATUS, 1);
        escs[2] = new PrinterEsc(ERROR_STATUS, 1);
        escs[3] = new PrinterEsc(PAPER_SENSOR_STATUS, 1);

        return escs;
    }

    /**
     * No connection query exists for this model, so callers receive null.
     */
    public PrinterEsc getPrinterConnectionStatus() {
        return null;
    }

    /**
     * Only the first response byte of each query is inspected. A null or empty response, or a null
     * array, throws inside the try; the message is stored as the response error, and any flags
     * already set stay in the result. Queries that match none of the four arrays are ignored.
     */
    public PrinterStatus parsePrinterStatus(PrinterEsc[] escs) {
        PrinterStatus result = new PrinterStatus();

        try {
            for (PrinterEsc e : escs) {
                if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
                    // The printer counts as offline only when bit 0x8 is set: a response of 0x08
                    // means offline, 0x00 means online.
                    if ((e.getResponse()[0] & 0x8) == 0x8) result.setOnline(false);
                    else result.setOnline(true);
                } else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
                    if ((e.getResponse()[0] & 0x4) == 0x4) result.setCoverOpen(true);
                    else result.setCoverOpen(false);
                    if ((e.getResponse()[0] & 0x20) == 0x20) result.setEndOfPaper(true);
                    else result.setEndOfPaper(false);
                } else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
                    if ((e.getResponse()[0] & 0x8) == 0x8) result.setAutoCutterError(true);
                    else result.setAutoCutterError(false);
                } else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
                    // Both bits of 0xC must be set: 0x0C marks paper as near its end, while 0x04
                    // or 0x08 alone do not.
                    if ((e.getResponse()[0] & 0xC) == 0xC) result.setPaperNearToEnd(true);
                    else result.setPaperNearToEnd(false);
                }
            }
        }
        catch (Exception ex) {
            result.setPrinterResponseError(ex.getMessage());
        }

        return result;
    }

    public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrType) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] image = QRCode.generateQRCodeImage(qrCode, QR_CODE_SIZE, QR_CODE_SIZE, qrType);
            // The image is centred, and left alignment is restored afterwards so later text is
            // unaffected.
            baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
            baos.write(printImage(QR_CODE_SIZE, QR_CODE_SIZE, image));
            baos.write(getAlignment(PRINT_ALIGNMENT.LEFT));
            return baos.toByteArray();
        } catch (EKasaException ex) {
            throw ex;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        } catch (WriterException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    public String rewriteEscSequence(String input, boolean text, boolean wasText) {
        // Fifteen rewriters run in a fixed order, each on the previous one's output, so a later
        // rewriter sees sequences an earlier one produced; reordering can change the result.
        input = PCPOS1_57Rewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(input, getCharset(), text, this);
        input = PCPOS1_57Rewriter.REWRITER_CR.rewrite(input, getCharset(), text, this);
        input = PCPOS1_57Rewriter.REWRITER_CUTTER.rewrite(input, getCharset(), text, this);
        input = PCPOS1_57Rewriter.REWRITER_DOUBLE_STRIKE.rewrite(input, getCharset(), text, this);
        input = PCPOS1_57Rewriter.REWRITER_DOUBLE_WIDTH.rewrite(input, getCharset(), text, this);
        input = PCPOS1_57Rewriter.REWRITER_EMPHASIZED.rewrite(input, getCharset(), text, this);
        input = PCPOS1_57Rewriter.REWRITER_LF.rewrite(input, getCharset(), text, this);
        input = PCPOS1_57Rewriter.REWRITER_REVERSE.rewrite(input, getCharset(), text, this);
        input = PCPOS1_57Rewriter.REWRITER_ROTATE.rewrite(input, getCharset(), text, this);
        input = PCPOS1_57Rewriter.REWRITER_LOGO.rewrite(input, getCharset(), text, this);
        input = PCPOS1_57Rewriter.REWRITER_SHUFFLE.rewrite(input, getCharset(), text, this);
        input = PCPOS1_57Rewriter.REWRITER_UNDERLINE.rewrite(input, getCharset(), text, this);
        input = PCPOS1_57Rewriter.REWRITER_UPSIDE_DOWN.rewrite(input, getCharset(), text, this);
        input = PCPOS1_57Rewriter.REWRITER_EURO.rewrite(input, getCharset(), text, this);
        input = PCPOS1_57Rewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(input, getCharset(), text, this);
        return input;
    }

    /**
     * Six entries where Java leaves indices 0 and 5 at 0; the four set widths add up to 41
     * characters.
     */
    public int[] getVatTableCols() {
        int[] cols = new int[6];
        cols[1] = 6;
        cols[2] = 12;
        cols[3] = 12;
        cols[4] = 11;
        return cols;
    }

    @Override
    public boolean isBaseFont() {
        return false;
    }

    public boolean printEmptyVatTableRow() {
        return false;
    }

    /**
     * Internal receipts use 43 characters per row, one more than the 42 of normal receipts.
     */
    @Override
    public int getCharPerRowInternalReceipt() {
        return 43;
    }

    @Override
    public int getCharPerRowReceipt() {
        return 42;
    }
}
