/*
 * Builds the raw byte commands that a 40-column receipt printer of this model accepts, and reads
 * its status replies, as a concrete AbstractPrinter. Text, barcode and QR data are encoded in the
 * charset named by CHARSET_NAME, which is fixed when getInstance creates an instance. Most methods
 * assemble commands in a ByteArrayOutputStream and return the finished array, turning IOException
 * into EKasaException. Status checking takes two steps: getPrinterStatusEsc supplies the queries,
 * and parsePrinterStatus reads the filled-in replies by matching each query's bytes against the
 * same static arrays. rewriteEscSequence passes a text line through a fixed chain of
 * SRP350IIRewriter steps.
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
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;

/**
 * Print driver class for SRP-350II printer.
 *
 */

public class SRP350II extends AbstractPrinter {

    /**
     * Public and not final, but read only in the constructor, so reassigning it changes the
     * charset of instances created afterwards, not of existing ones.
     */
    public static String CHARSET_NAME = "CP852";

    private SRP350II() {
        super();
        this.charset = Charset.forName(CHARSET_NAME);
    }

    /**
     * Each call builds a fresh instance, so no shared singleton is kept.
     */
    public static SRP350II getInstance() {
        return new SRP350II();
    }

    /**
     * Empty, so INIT_PRN sends nothing to this printer.
     */
    private static final byte[] initSequence = {};
    /**
     * parsePrinterStatus recognises a reply by comparing its query bytes with these arrays by
     * content, so a PrinterEsc must carry exactly these byte values to be parsed.
     */
    private static final byte[] statusOnline = {0x10, 0x04, 1};// {DLE, DC4, 1} - Status and Online Status
    private static final byte[] statusCover = {0x10, 0x04, 2};//{DLE, DC4, 2} Status and Cover Open Status
    private static final byte[] statusCutter = {0x10, 0x04, 3};//{DLE, DC4, 3} Status and Auto Cutter Status
    private static final byte[] statusPaperNearEnd = {0x10, 0x04, 4};//{DLE, DC4, 4} Status of Near-End Sensor

    @Override
    public byte[] getEscSequence(PRINT_SEQUENCE_TYPE type) {

        // Returns the shared static arrays themselves rather than copies, so a caller that writes
        // into a returned array changes it for every later caller and instance; a type without a
        // case gets a new empty array.
        switch (type) {
            case INIT_PRN:
                return initSequence;
            case CR:
                return crSequence;
            case LF:
                return lfSequence;
            case CRLF:
                return crlfSequence;
            case OREZ:
                return cutSequence;
            case LINE_PREFIX:
                return linePrefixSequence;
            case FONT_CONDENSE_ON:
                return fontCondenseOn;
            case FONT_CONDENSE_OFF:
                return fontCondenseOff;
            case LINE_CONDENSE_ON:
                return lineCondenseOn;
            case LINE_CONDENSE_OFF:
                return lineCondenseOff;
            case FONT_SLOVAK:
                return fontSlovakSequence;
            case EURO:
                return euroSequence;
            case DOUBLE_CHAR_ON:
                return doubleCharOn;
            case DOUBLE_CHAR_OFF:
                return doubleCharOff;
            case DEFAULT:
                return defaultSequence;
            case ALIGNMENT_LEFT:
                return alignLeft;
            case ALIGNMENT_CENTER:
                return alignCenter;
            case ALIGNMENT_RIGHT:
                return alignRight;
            case SPACE:
                return spaceSequence;
            default:
                return new byte[0];
        }
    }

    private static final byte[] crSequence = {0x0D};
    private static final byte[] lfSequence = {0x0A};
    private static final byte[] crlfSequence = {0x0D, 0x0A};
    private static final byte[] cutSequence = {0x1D, 0x56, 0x42, (byte) 0x90};
    /**
     * Empty, so LINE_PREFIX adds nothing before a line on this printer.
     */
    private static final byte[] linePrefixSequence = {};
    private static final byte[] fontCondenseOn = {0x1B, 0x21, 0x01};
    private static final byte[] fontCondenseOff = {0x1B, 0x21, 0x00};
    private static final byte[] lineCondenseOn = {0x1B, 0x33, 0x08};
    private static final byte[] lineCondenseOff = {0x1B, 0x32};
    private static final byte[] fontSlovakSequence = {0x1B, 0x74, (byte) 0xFF};
    /**
     * The character switches code page, prints one byte and switches back to the same code page
     * the Slovak font sequence selects.
     */
    private static final byte[] euroSequence = {0x1B, 0x74, 0x13, (byte) 0xD5, 0x1B, 0x74, (byte) 0xFF};
    private static final byte[] doubleCharOn = {0x1D, 0x21, 0x10};
    private static final byte[] doubleCharOff = {0x1D, 0x21, 0x00};
    /**
     * Ends with the same three bytes as fontSlovakSequence, so after DEFAULT the printer is left
     * on the code page that FONT_SLOVAK and the tail of euroSequence select.
     */
    private static final byte[] defaultSequence = {0x1B, 0x61, 0x00, 0x1B, 0x20, 0x00, 0x1B, 0x2D, 0x00, 0x1B, 0x32, 0x1B, 0x45, 0x00, 0x1B, 0x47, 0x00, 0x1D, 0x21, 0x00, 0x1D, 0x50, 0x00, 0x00, 0x1B, 0x25, 0x00, 0x1B, 0x21, 0x00, 0x1B, 0x32, 0x1B, 0x74, (byte) 0xFF};
    /**
     * getAlignment returns these same three arrays, so both the sequence path and the alignment
     * path emit identical bytes.
     */
    private static final byte[] alignLeft = {0x1B, 0x61, 0x00};
    private static final byte[] alignCenter = {0x1B, 0x61, 0x01};
    private static final byte[] alignRight = {0x1B, 0x61, 0x02};
    private static final byte[] spaceSequence = {0x20};

    /**
     * Return byte array of print esc sequence for align text to option.
     */
    @Override
    public byte[] getAlignment(PRINT_ALIGNMENT align) {

        switch (align) {
            case LEFT:
                return alignLeft;
            case CENTER:
                return alignCenter;
            case RIGHT:
                return alignRight;
            default:
                return new byte[0];
        }
    }

    /**
     * Matches the total width of getVatTableFormat, so a VAT row fills exactly one printed line
     * when its values fit.
     */
    @Override
    public int getCharPerRow() {
        return 40;
    }

    @Override
    public boolean isQRsupport() {
        return true;
    }

    @Override
    public int getDotsPerLine() {
        return 512;
    }

    /**
     * Create byte array of commands for print barcode
     *
     * @param code
     * @param type
     * @param textPosition
     * @return Return byte array of barcode print sequnece.
     * @throws EKasaException
     */
    @Override
    public byte[] getBarcode(String code, BARCODE_TYPE type, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int height, int width) throws EKasaException {
        try {
            // Settings go out in a fixed order (font, height, width, text position) before the
            // barcode command, its type byte and the data; height and width are narrowed to one
            // byte each, so 300 becomes 44, and callers should keep both within 0 to 255.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            //pridanie substanci o fonte
            baos.write(new byte[]{0x1D, 0x66});
            switch (fontSize) {
                case LARGE:
                    baos.write(0x00);
                    break;
                case SMALL:
                    baos.write(0x01);
                    break;
            }

            //pridanie substanci o vysoke kodu
            baos.write(new byte[]{0x1D, 0x68, (byte) height});

            //pridanie substanci o sirke kodu
            baos.write(new byte[]{0x1D, 0x77, (byte) width});
            //pridanie substanci o pozcii tlace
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

            //zaciatok substanci
            baos.write(new byte[]{0x1D, 0x6B});

            //typ kodu
            switch (type) {
                // The type bytes fall in two ranges, 0 to 6 and 65 to 73; the type is also passed
                // to writeBarcodeData, because the data has to be framed differently for each
                // range.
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

            // A code containing a NUL character ends the short types (0 to 6) early.
            writeBarcodeData(baos, type, code.getBytes(charset));

            return baos.toByteArray();
        } catch (IOException e) {
            // The only IOException source is the stream writes, so any failure surfaces as a
            // generic print error with the cause attached.
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    @Override
    /**
     * @param index Index of picture frame
     * @param bytes Byte areay with 1BP grayscale image
     * @return Sequences with loadnviCommand
     */
    public byte[] loadNvImage(int index, byte[] bytes) throws EKasaException {
        try {
            // Writes the command prefix and the index narrowed to a byte, then the bytes
            // unchanged; no length or image header is added, so the caller must supply bytes
            // already laid out the way the printer expects for this command.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            //write fs q n + data
            baos.write(0x1C);
            baos.write(0x71);
            baos.write((byte) index);
            baos.write(bytes);

            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    @Override
    /**
     * @param index Index of picture frame
     * @return Sequences with print image Command
     */
    public byte[] printNvImage(int index) throws EKasaException {
        // Needs no try block, because ByteArrayOutputStream.write(int) declares no IOException;
        // the final 0 is a fixed parameter that is sent for every index.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //write fs p n m
        baos.write(0x1C);
        baos.write(0x70);
        baos.write((byte) index);
        baos.write(0x00);

        return baos.toByteArray();
    }

    /**
     * Image load to printer and print.
     *
     * @param width
     * @param height
     * @param bmp
     * @return
     * @throws EKasaException
     */
    @Override
    public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // widthBytes is the width rounded up to a multiple of 8 and serves as the row stride of
        // bmp; heightBytes is the number of 8-dot bands, so width 100 and height 200 give a stride
        // of 104 and 25 bands.
        int widthBytes = (width + 7) / 8 * 8;
        int heightBytes = (height + 7) / 8;

        // Sends the image in slices of at most 48 bands, and each slice is downloaded and then
        // printed before the next one starts; 60 bands go out as 48 and then 12.
        for (int offset = 0; offset < heightBytes; offset += 48) {
            // If the remaining image is less than 48 rows high, set it to what
            // remains
            int lengthY = (offset + 48 < heightBytes) ? 48 : (heightBytes - offset);

            baos.write(0x1D);
            baos.write(0x2A);
            // The x parameter is the width in 8-column units, so the printer expects x*lengthY*8
            // data bytes, which is exactly the widthBytes*lengthY bytes written below; for width
            // 100 and 25 bands that is 13*25*8 = 2600 = 104*25.
            baos.write((byte) ((width + 7) / 8));
            baos.write((byte) lengthY);
            // Algorithm for the image
            for (int x = 0; x < widthBytes; x++) {
                for (int y = 0; y < lengthY; y++) {
                    int p = (offset + y) * widthBytes + x;
                    baos.write(bmp[p]);
                }
            }
            // Print the image
            baos.write(0x1D);
            baos.write(0x2F);
            baos.write(0x03);

        }
        return baos.toByteArray();
    }

    /**
     * Get a byte sequence to request the current printer state.
     */
    @Override
    public PrinterEsc[] getPrinterStatusEsc() {
        // Four queries, each paired with a count of 1, which matches the single reply byte that
        // parsePrinterStatus reads for each.
        PrinterEsc[] statusEscs = {new PrinterEsc(statusOnline, 1),
                new PrinterEsc(statusCover, 1),
                new PrinterEsc(statusCutter, 1),
                new PrinterEsc(statusPaperNearEnd, 1)};
        return statusEscs;
    }

    @Override
    public PrinterEsc getPrinterConnectionStatus() {
        // Reuses only the online query as a quick connection check.
        return new PrinterEsc(statusOnline, 1);
    }

    /**
     * Parsne z printer escÃ¡gu stav printera
     */
    @Override
    public PrinterStatus parsePrinterStatus(PrinterEsc[] statusEscs) {
        // Starts from a fresh PrinterStatus, so fields whose query is missing from statusEscs keep
        // whatever PrinterStatus holds by default.
        PrinterStatus status = new PrinterStatus();
        try {
            // A reply whose query bytes match none of the four arrays is skipped.
            for (PrinterEsc statusEsc : statusEscs) {

                if (Arrays.equals(statusEsc.getEsc(), statusOnline)) {
                    // Bit 3 (0x08) set means offline: a reply of 0x1E gives offline, and 0x16
                    // gives online.
                    if ((statusEsc.getResponse()[0] & 0b00001000) == 0b00001000) {
                        status.setOnline(false);
                    } else {
                        status.setOnline(true);

                    }
                } else if (Arrays.equals(statusEsc.getEsc(), statusCover)) {
                    // Both flags come from the same reply byte: bit 2 (0x04) marks the cover as
                    // open, and bit 5 (0x20) marks the end of paper.
                    if ((statusEsc.getResponse()[0] & 0b00000100) == 0b00000100) {
                        status.setCoverOpen(true);

                    } else {
                        status.setCoverOpen(false);
                    }

                    if ((statusEsc.getResponse()[0] & 0b00100000) == 0b00100000) {
                        status.setEndOfPaper(true);
                    } else {
                        status.setEndOfPaper(false);
                    }

                } else if (Arrays.equals(statusEsc.getEsc(), statusCutter)) {
                    // Bit 3 (0x08) of the cutter reply marks an auto cutter error.
                    if ((statusEsc.getResponse()[0] & 0b00001000) == 0b00001000) {
                        status.setAutoCutterError(true);

                    } else {
                        status.setAutoCutterError(false);
                    }
                } else if (Arrays.equals(statusEsc.getEsc(), statusPaperNearEnd)) {
                    // Both bits 2 and 3 must be set, so 0x0C yields true while 0x04 alone yields
                    // false.
                    if ((statusEsc.getResponse()[0] & 0b00001100) == 0b00001100) {
                        status.setPaperNearToEnd(true);

                    } else {
                        status.setPaperNearToEnd(false);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, such as a null or empty response array, stops the loop; its message
            // is recorded and the status is returned with only the fields set before the failure.
            status.setPrinterResponseError(e.getMessage());
        }
        return status;
    }

    @Override
    public byte[] getQrCode(String code, QR_CODE_TYPE qrType) throws EKasaException {
        try {
            // Centers the output, stores the data, sets the error correction level and module
            // size, prints the symbol, then switches to left alignment, so whatever follows is
            // left-aligned whatever the alignment was before.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            baos.write(0x1B);
            baos.write(0x61);
            baos.write(0x01);


            baos.write(0x1D);
            baos.write(0x28);
            baos.write(0x6B);
            // paramlen adds 3 for the three bytes written just before the data, so 50 characters
            // give 53, sent as 0x35 0x00; the length counts characters while the data is
            // code.getBytes(charset), and the two agree when the charset encodes each character in
            // one byte, as CP852 does.
            int codeSize = code.length();
            int sizePl = 3;
            int paramlen = codeSize + sizePl;

            ByteBuffer bBuff = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
            bBuff.order(ByteOrder.LITTLE_ENDIAN);
            // Only the low two bytes of the little-endian int are written, so a length above 65535
            // loses its high bits.
            baos.write(bBuff.putInt(paramlen).array(), 0, 2); // size pl
            baos.write(0x31);
            baos.write(0x50);
            baos.write(0x30);

            baos.write(code.getBytes(charset));
            baos.write(0x1D);
            baos.write(0x28);
            baos.write(0x6B);// error correction level
            baos.write(0x03);
            baos.write(0x00);
            baos.write(0x31);
            baos.write(0x45);

            // V3_CLM and V5_CLM both send 0x31, and V4_CLL sends 0x30.
            switch (qrType) {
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

            // The module size parameter is fixed at 6 for every code, whatever its type or length.
            baos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06});// size module

            baos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});// print symbol

            baos.write(new byte[]{0x1B, 0x61, 0x00});
            return baos.toByteArray();
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    @Override
    public String rewriteEscSequence(String line, boolean test, boolean acknowledge) {
        // The rewriters run in this fixed order, each receiving the previous one's output, so
        // moving a line changes what the later rewriters see; every step gets the printer's
        // charset and the test flag, while acknowledge is not passed on.
        line = SRP350IIRewriter.REWRITER_ALLOW_PANEL_BUTTON.rewrite(line, this.getCharset(), test, this);
        line = SRP350IIRewriter.REWRITER_CR.rewrite(line, this.getCharset(), test, this);
        line = SRP350IIRewriter.REWRITER_CUTTER.rewrite(line, this.getCharset(), test, this);
        line = SRP350IIRewriter.REWRITER_DOUBLE_STRIKE.rewrite(line, this.getCharset(), test, this);
        line = SRP350IIRewriter.REWRITER_DOUBLE_WIDTH.rewrite(line, this.getCharset(), test, this);
        line = SRP350IIRewriter.REWRITER_EMPHASIZED.rewrite(line, this.getCharset(), test, this);
        line = SRP350IIRewriter.REWRITER_LF.rewrite(line, this.getCharset(), test, this);
        line = SRP350IIRewriter.REWRITER_REVERSE.rewrite(line, this.getCharset(), test, this);
        line = SRP350IIRewriter.REWRITER_ROTATE.rewrite(line, this.getCharset(), test, this);
        line = SRP350IIRewriter.REWRITER_LOGO.rewrite(line, this.getCharset(), test, this);
        line = SRP350IIRewriter.REWRITER_SHUFFLE.rewrite(line, this.getCharset(), test, this);
        line = SRP350IIRewriter.REWRITER_UNDERLINE.rewrite(line, this.getCharset(), test, this);
        line = SRP350IIRewriter.REWRITER_UPSIDE_DOWN.rewrite(line, this.getCharset(), test, this);
        line = SRP350IIRewriter.REWRITER_EURO.rewrite(line, this.getCharset(), test, this);

        return line;
    }

    /**
     * Vraci jednotlive vysky sloupcu u tabulky TABULKA_DPH
     *
     * @return int[] - 6 = oznaceni sadzby; 11 = zaklad; 11 = dan; 11 = celkem.
     */
    @Override
    public int[] getVatTableCols() {
        // The four middle values match the widths 6, 11, 11 and 11 in getVatTableFormat, and the
        // first and last entries are 0.
        return new int[]{0, 6, 11, 11, 11, 0};

    }

    /**
     * Vraci string formatu jednotlivych sloupcu tabulky TABULKA_DPH
     *
     * @return String format For Vat Table.
     */
    @Override
    public String getVatTableFormat() {
        // Right-aligns five arguments in widths 6, 11, 11, 11 and 1, giving 40 characters, which
        // equals getCharPerRow when every value fits; a longer value widens the row instead of
        // being cut.
        return "%1$6s%2$11s%3$11s%4$11s%5$1s";

    }

}
