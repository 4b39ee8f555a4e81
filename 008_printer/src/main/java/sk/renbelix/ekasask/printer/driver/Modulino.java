/*
 * Builds the raw command bytes for one receipt printer model on top of AbstractPrinterInterface:
 * fixed escape sequences, barcodes, QR codes, bitmap and stored images, and status queries with
 * their decoding. Text is encoded with the charset chosen in the constructor from CHARSET_NAME,
 * and getBarcode and getQrCode use it for their payload bytes. Status checking has two steps:
 * getPrinterStatusEsc supplies four query commands, and parsePrinterStatus later reads the first
 * response byte of each one, telling the queries apart by comparing their contents.
 * rewriteEscSequence runs text through a fixed chain of ModulinoRewriter passes.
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

public class Modulino extends AbstractPrinterInterface {

    /**
     * Read only when an instance is constructed, so a new value affects only instances created
     * afterwards; it must name a charset the JVM supports, or Charset.forName throws.
     */
    public static String CHARSET_NAME="CP852";
    
    /**
     * PRINTER_INIT is, byte for byte, the condensed-font sequence followed by the FONT_SLOVAK
     * sequence. The four status queries are also the keys parsePrinterStatus compares by content,
     * so editing one changes both the query sent and how its reply is decoded.
     */
    private static final byte[] PRINTER_INIT = {0x1B, 0x21 , 0x01, 0x1B, 0x74, 0x12},
                                PRINTER_STATUS = {0x10, 0x04 , 0x01},
                                OFFLINE_STATUS = {0x10, 0x04 , 0x02},
                                ERROR_STATUS = {0x10, 0x04 , 0x03},
                                PAPER_SENSOR_STATUS = {0x10, 0x04 , 0x04};

        // Basic commands
    private static final byte[] DEFAULT_ESC_CR = {0x0d},
                                DEFAULT_ESC_LF = {0x0a},
                                DEFAULT_ESC_CRLF = {0x0d, 0x0a},
                                DEFAULT_ESC_OREZ = {0x0d, 0x0a, 0x0d, 0x0a, 0x0d, 0x0a, 0x0d, 0x0a}, // 4x CRLF
                                DEFAULT_ESC_LINE_PREFIX = {}; // print nothing before every row in receipt

        // formating
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = {0x1B, 0x21 , 0x01},
                                DEFAULT_ESC_FONT_CONDENSE_OFF = {0x1B, 0x21 , 0x00},
                                DEFAULT_ESC_LINE_CONDENSE_ON = {0x1B, 0x33 , 0x08},
                                DEFAULT_ESC_LINE_CONDENSE_OFF = {0x1B, 0x32};
    
        // Other command
    private static final byte[] DEFAULT_ESC_FONT_SLOVAK = {0x1B, 0x74 , 0x12},
                                DEFAULT_ESC_EURO = {(byte)0xFF};

        // text style
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = {0x1D, 0x21 , 0x10},
                                DEFAULT_ESC_DOUBLE_CHAR_OFF = {0x1D, 0x21 , 0x00},
                                DEFAULT_ESC_DEFAULT = {},
                                DEFAULT_ESC_ALIGNMENT_LEFT = {0x1B, 0x61 , 0x00},
                                DEFAULT_ESC_ALIGNMENT_CENTER = {0x1B, 0x61 , 0x01},
                                DEFAULT_ESC_ALIGNMENT_RIGHT = {0x1B, 0x61 , 0x02},
                                DEFAULT_ESC_SPACE = {0x20};
    
    
    /**
     * Private so instances come only from getInstance; charset is set here, before any encoding
     * method can run.
     */
    private Modulino() {
        super();
        charset = Charset.forName(CHARSET_NAME);
    }
    
    /**
     * Creates a fresh instance on every call rather than sharing one.
     */
    public static Modulino getInstance() {
        return new Modulino();
    }

    /**
     * Returns the shared static arrays themselves, so a caller that writes into the result changes
     * that sequence for every instance; sequence types without a case get a new empty array.
     */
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
            default:
                return new byte[] {};
        }
       
    }

    /**
     * Maps alignment onto the same arrays returned for the ALIGNMENT_* sequence types; any other
     * value falls through to a new empty array.
     */
    @Override
    public byte[] getAlignment(final PRINT_ALIGNMENT alignment) {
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
    
    /**
     * A superclass value of 0 is treated as unset and replaced with 40; any other value passes
     * through unchanged.
     */
    @Override
    public int getCharPerRow() {
        if (super.getCharPerRow() == 0) return 40;
        else return super.getCharPerRow();
    }
    
    @Override
    public boolean isQRsupport() {
        return true;
    }

    /**
     * Fixed dot width reported to callers; printImage does not read it and takes its width as a
     * parameter instead.
     */
    @Override
    public int getDotsPerLine() {
        return 384;
    }

    /**
     * Writes font, height, width and text-position settings, then the barcode command, type code
     * and data, all into one buffer. bcHeight and bcWidth are cast to byte, so values above 255
     * wrap, e.g. 300 becomes 44. The data bytes come from the instance charset and are appended by
     * writeBarcodeData, which also receives the type. An IOException from the buffer is rethrown
     * as EKasaException.
     */
    @Override
    public byte[] getBarcode(final String barcode, final BARCODE_TYPE barcodeType, final BARCODE_TEXT_POSITION textPosition, final BARCODE_FONT_SIZE fontSize, final int bcHeight, final int bcWidth) throws EKasaException {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // set font
            baos.write(new byte[]{0x1D, 0x66});
            // SMALL selects 0x01 and LARGE 0x00; this byte must follow 1D 66 directly.
            switch (fontSize) {
                case LARGE:
                    baos.write(0x00);
                    break;
                case SMALL:
                    baos.write(0x01);
                    break;
            }
            // set BC height
            baos.write(new byte[]{0x1D, 0x68, (byte) bcHeight});
            // set BC width
            baos.write(new byte[]{0x1D, 0x77, (byte) bcWidth});
            // set text position
            baos.write(new byte[]{0x1D, 0x48});
            // BOTH needs no break because it is the last case.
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
            }
            // write escape sequence for barcode
            baos.write(new byte[] { 0x1d, 107});
            // write BC type
            switch (barcodeType) {
                // Codes 0x00 to 0x06 and 0x41 to 0x49 are each written as one byte; a type with no
                // case writes no code byte after 1D 6B.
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
            // write barcode in selected charset
            writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));
            
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * Prefixes the image data with 1C 71 and the count cast to one byte; the data is appended
     * unchanged, so it must already be in the format the printer expects for a stored image.
     */
    @Override
    public byte[] loadNvImage(final int count, final byte[] data) throws EKasaException {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // define sequence
            baos.write(0x1C);
            baos.write(0x71);
            // define ID
            baos.write((byte) count);
            // write image
            baos.write(data);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * Emits 1C 70, the index cast to byte and a zero mode byte. Only single-int writes to a
     * ByteArrayOutputStream are used, which declare no IOException, so no try block is needed.
     */
    @Override
    public byte[] printNvImage(final int index) throws EKasaException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // define sequence
        baos.write(0x1C);
        baos.write(0x70);
        // define ID
        baos.write((byte) index);
        // mode
        baos.write(0x00);
        return baos.toByteArray();
    }

    /**
     * Sends the bitmap in bands of at most 48 groups of 8 rows; each band has a 1D 2A header and
     * is followed by 1D 2F 03. bmp must hold at least h times w bytes, where w is the width
     * rounded up to a multiple of 8. Example: width 100 and height 400 give w 104 and h 50; the
     * header width byte is 13, and two bands follow with lengthY 48 and then 2.
     */
    @Override
    public byte[] printImage(final int width, final int height, final byte[] bmp) throws EKasaException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final int w = ((width + 7) / 8) * 8;
        final int h = (height + 7) / 8;
        for (int firstY = 0; firstY < h; firstY += 48) {
            // The last band takes whatever groups remain, so for h 50 the second band starts at
            // firstY 48 with lengthY 2.
            final int lengthY = (firstY + 48 < h) ? 48 : h - firstY;
            baos.write(0x1D);
            baos.write(0x2A);
            baos.write((byte) ((width + 7) / 8));
            baos.write((byte) lengthY);
            // Bytes go out column by column: for each x, every row of the band, read from bmp at
            // (firstY + y) times w plus x.
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < lengthY; y++) {
                    int p = (firstY + y) * w + x;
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
     * Builds new PrinterEsc objects on each call around the four static query arrays, in the order
     * printer, offline, error, paper sensor.
     */
    @Override
    public PrinterEsc[] getPrinterStatusEsc() {
        PrinterEsc[] esc = {new PrinterEsc( PRINTER_STATUS, 1),
                            new PrinterEsc( OFFLINE_STATUS, 1),
                            new PrinterEsc( ERROR_STATUS, 1),
                            new PrinterEsc( PAPER_SENSOR_STATUS, 1)};
        
        return esc;
    }

    /**
     * Returns null, so this driver supplies no connection-status command.
     */
    @Override
    public PrinterEsc getPrinterConnectionStatus() {
        return null;
    }

    /**
     * Reads only the first byte of each response, and commands matching none of the four queries
     * are skipped. Example: an OFFLINE_STATUS reply of 0x2C has bits 4 and 32 set, giving cover
     * open and end of paper; a PRINTER_STATUS reply of 0x08 marks the printer offline. Any
     * exception, such as a null or empty response, ends the loop and stores its message as the
     * response error, while flags already set stay set.
     */
    @Override
    public PrinterStatus parsePrinterStatus(final PrinterEsc[] esc) {
        final PrinterStatus status = new PrinterStatus();
        try {
            for ( final PrinterEsc e : esc ) {
                if ( Arrays.equals( e.getEsc(), PRINTER_STATUS )) {
                    if (( e.getResponse()[0] & 8) == 8) {
                        status.setOnline( false );
                    } else {
                        status.setOnline( true );
                    }
                } else if (Arrays.equals( e.getEsc(), OFFLINE_STATUS )) {
                    if (( e.getResponse()[0] & 4) == 4) {
                        status.setCoverOpen( true );
                    } else {
                        status.setCoverOpen( false );
                    }
                    if (( e.getResponse()[0] & 32) == 32) {
                        status.setEndOfPaper( true );
                    } else {
                        status.setEndOfPaper( false );
                    }
                } else if (Arrays.equals( e.getEsc(), ERROR_STATUS )) {
                    if (( e.getResponse()[0] & 8) == 8) {
                        status.setAutoCutterError( true );
                    } else {
                        status.setAutoCutterError( false );
                    }
                } else if (Arrays.equals( e.getEsc(), PAPER_SENSOR_STATUS )) {
                    // Both bits 4 and 8 must be set, so a reply of 0x04 alone still reports paper
                    // not near its end.
                    if (( e.getResponse()[0] & 12) == 12) {
                        status.setPaperNearToEnd( true );
                    } else {
                        status.setPaperNearToEnd( false );
                    }
                }
            }
        } catch (Exception e) {
            status.setPrinterResponseError( e.getMessage() );
        }
        return status;
    }

    @Override
    public byte[] getQrCode(final String qrCode, final QR_CODE_TYPE qrCodeType) throws EKasaException {
        try {
        // The store, error-level, module-size and print commands sit between a 1D 4C 82 00 prefix
        // and a 1D 4C 00 00 suffix, each followed by 0A 0D, and must be written in this order.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
               
        //1D-4C-82-00-0A-0D-1D-28-6B-ByteLow-ByteHight-31-50-30-d1-d2–d3–d4….tlv
        baos.write(new byte[] {0x1D, 0x4C, (byte) 0x82, 0x00});
        baos.write(0x0A);
        baos.write(0x0D);

        baos.write(0x1D);
        baos.write(0x28);
        baos.write(0x6B);

        // l counts the text plus the three bytes 31 50 30 written after the length. It goes out as
        // the two low bytes of a little-endian four-byte buffer, so "ABC" gives l 6, written as 06
        // 00, and values over 65535 lose their high bytes.
        final int l = (qrCode.length() + 3);
        final ByteBuffer bBuff = ByteBuffer.allocate(Integer.BYTES);
        bBuff.order(ByteOrder.LITTLE_ENDIAN);

        baos.write(bBuff.putInt(l).array(), 0, 2 /* Short.BYTES */);
        baos.write(0x31);
        baos.write(0x50);
        baos.write(0x30);

        baos.write(qrCode.getBytes(charset));
        // Error level
        baos.write(new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45});
        
        // V3_CLM and V5_CLM both write 0x31 and V4_CLL writes 0x30; any other type adds no byte
        // after the error-level header.
        switch (qrCodeType) {
            case V3_CLM:
                baos.write(0x31);
                break;
            case V4_CLL:
                baos.write(0x30);
                break;
            case V5_CLM:
                baos.write(0x31);
                break;
        }
        // Module size
        //1D-28-6B-03-00-31-43-08
        baos.write(new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x08});

        // Print symbol
        //1D-28-6B-03-00-31-51-30
        baos.write(new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
        // END
        //1D-4C-00-00-0A-0D
        baos.write(new byte[] {0x1D, 0x4C, 0x00, 0x00});
        baos.write(0x0A);
        baos.write(0x0D);
     
        return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * Applies fifteen ModulinoRewriter passes in a fixed order, each one receiving the previous
     * pass's output together with the charset, the printable flag and this driver.
     */
    @Override
    public String rewriteEscSequence(String text, final boolean printable,  boolean announcement) {
        text = ModulinoRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(text, getCharset(), printable, this);
        text = ModulinoRewriter.REWRITER_CR.rewrite(text, getCharset(), printable, this);
        text = ModulinoRewriter.REWRITER_CUTTER.rewrite(text, getCharset(), printable, this);
        text = ModulinoRewriter.REWRITER_DOUBLE_STRIKE.rewrite(text, getCharset(), printable, this);
        text = ModulinoRewriter.REWRITER_DOUBLE_WIDTH.rewrite(text, getCharset(), printable, this);
        text = ModulinoRewriter.REWRITER_EMPHASIZED.rewrite(text, getCharset(), printable, this);
        text = ModulinoRewriter.REWRITER_LF.rewrite(text, getCharset(), printable, this);
        text = ModulinoRewriter.REWRITER_REVERSE.rewrite(text, getCharset(), printable, this);
        text = ModulinoRewriter.REWRITER_ROTATE.rewrite(text, getCharset(), printable, this);
        text = ModulinoRewriter.REWRITER_LOGO.rewrite(text, getCharset(), printable, this);
        text = ModulinoRewriter.REWRITER_SHUFFLE.rewrite(text, getCharset(), printable, this);
        text = ModulinoRewriter.REWRITER_UNDERLINE.rewrite(text, getCharset(), printable, this);
        text = ModulinoRewriter.REWRITER_UPSIDE_DOWN.rewrite(text, getCharset(), printable, this);
        text = ModulinoRewriter.REWRITER_EURO.rewrite(text, getCharset(), printable, this);
        text = ModulinoRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT.rewrite(text, getCharset(), printable, this);
               
        return text;
    }

    @Override
    public boolean isBaseFont() {
        return false;
    }

    /**
     * Returns a new array on each call, so a caller may modify it without affecting later calls.
     */
    @Override
    public int[] getVatTableCols() {
        final int[] vatCols = {0, 6, 11, 11, 11, 0};
        return vatCols;
    }

    @Override
    public boolean printEmptyVatTableRow() {
        return false;
    }
    
    /**
     * The internal receipt allows 41 characters per row, one more than getCharPerRowReceipt;
     * neither method goes through the default in getCharPerRow.
     */
    @Override
    public int getCharPerRowInternalReceipt() {
        return 41;
    }
    
    @Override
    public int getCharPerRowReceipt() {
        return 40;
    }
}
