/*
 * Turns printing requests into printer-specific byte arrays for a receipt printer, and reads the
 * printer's status replies back into a PrinterStatus. Text and barcode data are encoded with the
 * CP852 charset, which the private constructor sets. For QR codes, getQrCode renders a bitmap
 * through the QRCode utility and passes it to printImage, which wraps the raster between alignment
 * commands. Status checking is a round trip: getPrinterStatusEsc builds the four queries, the
 * caller sends them and stores the replies on the same PrinterEsc objects, and parsePrinterStatus
 * reads those replies. Markup in text is expanded by rewriteEscSequence through a fixed chain of
 * UniversalRewriter passes.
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

public class Universal218012BO extends AbstractPrinterInterface {

    /**
     * Public and not final, and read only in the constructor, so changing it affects only
     * instances created afterwards.
     */
    public static String CHARSET_NAME = "CP852";

    private static final byte[] PRINTER_INIT = new byte[]{0x1B, 0x21, 0x01, 0x1B, 0x74, 0x12};
    private static final byte[] PRINTER_STATUS = new byte[]{0x10, 0x04, 0x01};
    private static final byte[] OFFLINE_STATUS = new byte[]{0x10, 0x04, 0x02};
    private static final byte[] ERROR_STATUS = new byte[]{0x10, 0x04, 0x03};
    private static final byte[] PAPER_SENSOR_STATUS = new byte[]{0x10, 0x04, 0x04};
    private static final byte[] DEFAULT_ESC_CR = new byte[]{13};
    private static final byte[] DEFAULT_ESC_LF = new byte[]{10};
    private static final byte[] DEFAULT_ESC_CRLF = new byte[]{13, 10};
    private static final byte[] DEFAULT_ESC_OREZ = new byte[]{0x1D, 0x56, (byte) 0x42, (byte) 0x90};
    private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[0];
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[]{0x1B, 0x21 , 0x01};
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[]{0x1B, 0x21, 0x00};
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[]{0x1B, 0x33, 0x08};
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[]{0x1B, 0x32};
    private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[]{0x1B, 0x74, 0x12};
    private static final byte[] DEFAULT_ESC_EURO = new byte[]{0x1B, 0x74, 0x13, (byte) 0xD5, 0x1B, 0x74, 0x12};
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[]{0x1D, 0x21, 0x10};
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[]{0x1D, 0x21, 0x00};
    private static final byte[] DEFAULT_ESC_DEFAULT = new byte[]{0x1B, 0x61, 0x00, 0x1B, 0x20, 0x00, 0x1B, 0x2D, 0x00, 0x1B, 0x32, 0x1B, 0x45, 0x00,
            0x1B, 0x47, 0x00, 0x1D, 0x50, 0x00, 0x00, 0x1B, 0x25, 0x00, 0x1B, 0x21, 0x01, 0x1B, 0x32, 0x1B, 0x74, 0x12};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT =  new byte[]{0x1B, 0x61, 0x00};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER =  new byte[]{0x1B, 0x61, 0x01};
    private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT =  new byte[]{0x1B, 0x61, 0x02};
    private static final byte[] DEFAULT_ESC_SPACE =  new byte[]{0x20};

    /**
     * Instances come only through getInstance, which builds a new one on each call rather than
     * sharing one.
     */
    private Universal218012BO() {
        super();
        this.charset = Charset.forName(CHARSET_NAME);
    }

    private static final int QR_CODE_SIZE = 160;

    public static Universal218012BO getInstance() {
        return new Universal218012BO();
    }

    /**
     * Hands back the shared static arrays themselves, so a caller that modifies a returned array
     * changes it for every instance. A type with no case here gets a fresh empty array, so writing
     * the result adds no bytes.
     */
    @Override
    public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
        switch(sequenceType) {
            case INIT_PRN: return PRINTER_INIT;
            case CR: return DEFAULT_ESC_CR;
            case LF: return DEFAULT_ESC_LF;
            case CRLF: return DEFAULT_ESC_CRLF;
            case OREZ: return DEFAULT_ESC_OREZ;
            case LINE_PREFIX: return DEFAULT_ESC_LINE_PREFIX;
            case FONT_CONDENSE_ON: return DEFAULT_ESC_FONT_CONDENSE_ON;
            case FONT_CONDENSE_OFF: return DEFAULT_ESC_FONT_CONDENSE_OFF;
            case LINE_CONDENSE_ON: return DEFAULT_ESC_LINE_CONDENSE_ON;
            case LINE_CONDENSE_OFF: return DEFAULT_ESC_LINE_CONDENSE_OFF;
            case FONT_SLOVAK: return DEFAULT_ESC_FONT_SLOVAK;
            case EURO: return DEFAULT_ESC_EURO;
            case DOUBLE_CHAR_ON: return DEFAULT_ESC_DOUBLE_CHAR_ON;
            case DOUBLE_CHAR_OFF: return DEFAULT_ESC_DOUBLE_CHAR_OFF;
            case DEFAULT: return DEFAULT_ESC_DEFAULT;
            case ALIGNMENT_LEFT: return DEFAULT_ESC_ALIGNMENT_LEFT;
            case ALIGNMENT_CENTER: return DEFAULT_ESC_ALIGNMENT_CENTER;
            case ALIGNMENT_RIGHT: return DEFAULT_ESC_ALIGNMENT_RIGHT;
            case SPACE: return DEFAULT_ESC_SPACE;
            default: return new byte[0];
        }
    }

    /**
     * Reuses the same alignment arrays as getEscSequence. A constant with no case yields an empty
     * array, and a null alignment throws NullPointerException from the switch.
     */
    public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
        switch(alignment) {
            case LEFT: return DEFAULT_ESC_ALIGNMENT_LEFT;
            case CENTER: return DEFAULT_ESC_ALIGNMENT_CENTER;
            case RIGHT: return DEFAULT_ESC_ALIGNMENT_RIGHT;
            default: return new byte[0];
        }
    }

    /**
     * A superclass value of 0 is treated as unset and replaced by 41. Any other configured width
     * is returned unchanged.
     */
    @Override
    public int getCharPerRow() {
        if(super.getCharPerRow() == 0) return 41;
        return super.getCharPerRow();
    }

    public boolean isQRsupport() {
        return true;
    }

    public int getDotsPerLine() {
        return 512;
    }

    /**
     * Builds one command stream: font selection, height, width, text position, a barcode type
     * selector, then the encoded data. Height and width are cast to single bytes, so 300 becomes
     * 44. IOException is wrapped in EKasaException with the generic print error code.
     */
    public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(new byte[]{0x1D, 0x66});
            // Only LARGE and SMALL write a byte after the two-byte prefix.
            switch(fontSize) {
                case LARGE:
                    baos.write(0);
                    break;
                case SMALL:
                    baos.write(1);
                    break;
            }

            baos.write(new byte[]{0x1D, 0x68, (byte)bcHeight});
            baos.write(new byte[]{0x1D, 0x77, (byte)bcWidth});
            baos.write(new byte[]{0x1D, 0x48});

            switch(textPosition) {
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
            baos.write(new byte[]{0x1D, 0x6B});
            // Two numbering schemes are used. The first seven types map to 0–6, and the later ones
            // to the characters 'A' to 'I' (65–73). Which scheme is chosen decides how
            // writeBarcodeData frames the data.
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
                    baos.write('A');
                    break;
                case UPC_Ex:
                    baos.write('B');
                    break;
                case EAN13x:
                    baos.write('C');
                    break;
                case EANS:
                    baos.write('D');
                    break;
                case CODE39x:
                    baos.write('E');
                    break;
                case ITFx:
                    baos.write('F');
                    break;
                case CODABARx:
                    baos.write('G');
                    break;
                case CODE93:
                    baos.write('H');
                    break;
                case CODE128:
                    baos.write('I');
                    break;

            }
            // The data goes out in the printer charset; a 0 byte in it cuts terminated types short.
            writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * The count is cast to a byte, so only 0–255 survive. The image data is appended unchanged
     * after the three header bytes.
     */
    public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(0x1C);
            baos.write('q');
            baos.write((byte) count);
            baos.write(data);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * Has no try block because ByteArrayOutputStream.write(int) does not throw IOException. The
     * index is truncated to one byte and followed by a fixed 0.
     */
    public byte[] printNvImage(int index) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x1C);
        baos.write('p');
        baos.write((byte)index);
        baos.write(0x00);
        return baos.toByteArray();
    }

    /**
     * Width is rounded up to a multiple of 8 and gives the row stride w of bmp. Height is counted
     * in 8-row bands, h. Bands go out in chunks of at most 48, each with its own header and
     * trailer. Example for the 160×160 QR code: w=160 and h=20, which gives one chunk with
     * lengthY=20, a header byte of 20 and 160*20=3200 data bytes. bmp must hold at least w*h
     * bytes, or the indexing throws ArrayIndexOutOfBoundsException.
     */
    public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int w = ((width + 7) / 8) * 8;
        int h = (height + 7) / 8;

        final int chunkSize = 48;

        for(int firstY = 0; firstY < h; firstY += chunkSize) {
            // The last chunk takes whatever bands remain. For h=100 the chunks are 48, 48 and 4.
            int lengthY = firstY + chunkSize < h ? chunkSize : h - firstY;
            baos.write(0x1D);
            baos.write(0x2A);

            baos.write((byte)((width + 7) / 8));
            baos.write((byte)lengthY);

            // Data is emitted column by column. For each x, the lengthY band bytes of that column
            // are written before moving to x+1.
            for (int x = 0; x < w; ++x)
            {
                for (int y = 0; y < lengthY; ++y)
                {
                    int p = ((firstY + y) * w) + x;
                    baos.write(bmp[p++]);
                }
            }
            baos.write(0x1D);
            baos.write(0x2F);
            baos.write(3);
        }
        return baos.toByteArray();
    }

    /**
     * The order of the queries in the array does not matter to parsePrinterStatus, which matches
     * replies by the contents of the command bytes, not by position. Each query is paired with 1.
     */
    public PrinterEsc[] getPrinterStatusEsc() {
        PrinterEsc[] esc = new PrinterEsc[4];
        esc[0] = new PrinterEsc(PRINTER_STATUS, 1);
        esc[1] = new PrinterEsc(OFFLINE_STATUS, 1);
        esc[2] = new PrinterEsc(ERROR_STATUS, 1);
        esc[3] = new PrinterEsc(PAPER_SENSOR_STATUS, 1);
        return esc;
    }

    /**
     * Returns null, so callers must handle the absence of a connection check.
     */
    public PrinterEsc getPrinterConnectionStatus() {
        return null;
    }

    /**
     * Each entry is identified by comparing its command bytes with the four query constants, and
     * only the first response byte is examined. Entries that match none are ignored. Any
     * exception, for example from an empty response array, stops the loop: its message is stored
     * and the status filled so far is returned, so setters that were never reached keep
     * PrinterStatus defaults.
     */
    public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
        PrinterStatus status = new PrinterStatus();
        try {
            for(PrinterEsc e : esc) {
                if(Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
                    //PRINTER ONLINE
                    if((e.getResponse()[0] & 8) == 8) {
                        //Offline
                        status.setOnline(false);
                    } else {
                        status.setOnline(true);
                    }
                } else if(Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
                    //PRINTER COVER OPEN/CLOSE, END OF PAPER
                    if((e.getResponse()[0] & 4) == 4) {
                        //Cover open
                        status.setCoverOpen(true);
                    } else {
                        status.setCoverOpen(false);
                    }
                    // The same reply byte is tested with two masks, so cover-open and end-of-paper
                    // are independent. For 0x24 both are true, and for 0x04 only cover-open is.
                    if((e.getResponse()[0] & 32) == 32) {
                        //End of paper
                        status.setEndOfPaper(true);
                    } else {
                        status.setEndOfPaper(false);
                    }
                } else if(Arrays.equals(e.getEsc(), ERROR_STATUS)) {
                    //PRINTER - CUTTER ERROR
                    if((e.getResponse()[0] & 8) == 8) {
                        //Cutter error
                        status.setAutoCutterError(true);
                    } else {
                        status.setAutoCutterError(false);
                    }
                } else if(Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
                    //PRINTER - PAPER NEAR TO END
                    if((e.getResponse()[0] & 12) == 12) {
                        //Paper near to end
                        status.setPaperNearToEnd(true);
                    } else {
                        status.setPaperNearToEnd(false);
                    }
                }
            }
        } catch(Exception e) {
            status.setPrinterResponseError(e.getMessage());
        }
        return status;
    }

    /**
     * Centres the image and then restores left alignment, so text printed afterwards is not left
     * centred. EKasaException from printImage is rethrown as is, while IOException and
     * WriterException are wrapped with the generic print error code.
     */
    public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Width and height are both QR_CODE_SIZE, so printImage receives a square 160-dot
            // image. That is well within the 512 dots reported by getDotsPerLine.
            byte[] bmp = QRCode.generateQRCodeImage(qrCode, QR_CODE_SIZE, QR_CODE_SIZE, qrCodeType);
            baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
            baos.write(printImage(QR_CODE_SIZE, QR_CODE_SIZE, bmp));
            baos.write(getAlignment(PRINT_ALIGNMENT.LEFT));
            return baos.toByteArray();
        } catch (EKasaException e) {
            throw e;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        } catch (WriterException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * Each pass receives the previous pass's output, so a later rewriter sees text that earlier
     * passes have already changed. Every pass is given this driver along with the charset and the
     * flags. The announcement flag is accepted but not passed on.
     */
    public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
        //V PRIPADE AK CHCEME TLACIT TAK DODERZIAVAT PRESNE STANOVENE PORADIE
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
     * Indexes 0 and 5 are left at Java's default of 0, and the set widths add up to 40. The array
     * length of 6 is part of what callers receive.
     */
    public int[] getVatTableCols() {
        int[] cols = new int[6];
        cols[1] = 6;
        cols[2] = 11;
        cols[3] = 11;
        cols[4] = 12;
        return cols;
    }

    /**
     * Pri tlaci aj pri prazdnej polozke vat vypise vsetko aj prazdne polozky
     */
    public boolean printEmptyVatTableRow() {
        return false;
    }

    /**
     * Internal receipts are one column wider than fiscal receipts, 42 against 41. Neither value
     * depends on the configured width used by getCharPerRow.
     */
    @Override
    public int getCharPerRowInternalReceipt() {
        return 42;
    }

    @Override
    public int getCharPerRowReceipt() {
        return 41;
    }
}
