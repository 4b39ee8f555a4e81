/*
 * Turns high-level print requests into raw command bytes for a printer, with text in the CP852
 * charset. Fixed command sequences live in static byte arrays that getEscSequence and getAlignment
 * return. Barcodes, stored images and bitmaps are built in a ByteArrayOutputStream. getQrCode
 * renders a QR code to a bitmap and sends it through printImage, with centre alignment before it
 * and left alignment after it. Status works in two steps: getPrinterStatusEsc supplies four query
 * commands, and parsePrinterStatus matches each answered query back to those same arrays to fill a
 * PrinterStatus.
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
 * Subclasses AbstractPrinterInterface and inherits its charset field, which the constructor sets
 * and getBarcode and rewriteEscSequence use to encode text.
 */
public class Universal320312BO extends AbstractPrinterInterface
{
    /**
     * definicia standardnej charsetu pre tlaciaren
     */
    public static String CHARSET_NAME = "CP852";

    /**
     * Inicializacia vstupno vystupnych sekvencii pre tlaciarnu
     */
    private static final byte[] PRINTER_INIT = { (byte)0x1B, (byte)0x21, (byte)0x1, (byte)0x1B, (byte)0x74, (byte)0x12 };

    /**
     * Sekvencia pre ziskanie statusu tlaciarne
     */
    private static final byte[] PRINTER_STATUS = { 0x10, 0x04, 0x01 };

    /**
     * Sekvencia pre ziskanie offline statusu tlaciarne
     */
    private static final byte[] OFFLINE_STATUS = { 0x10, 0x04, 0x02 };

    /**
     * Sekvencia pre ziskanie error statusu tlaciarne
     */
    private static final byte[] ERROR_STATUS = { 0x10, 0x04, 0x03 };

    /**
     * Sekvencia pre ziskanie status senzora papiera tlaciarne
     */
    private static final byte[] PAPER_SENSOR_STATUS = { 0x10, 0x04, 0x04 };

    // Default hodnoty printerEsc sekvencii
    private static final byte[] DEFAULT_ESC_CR = { (byte)0x0D };
    private static final byte[] DEFAULT_ESC_LF = { (byte)0x0A };
    /**
     * Holds exactly the bytes of DEFAULT_ESC_CR followed by those of DEFAULT_ESC_LF.
     */
    private static final byte[] DEFAULT_ESC_CRLF = { (byte)0x0D, (byte)0x0A };
    private static final byte[] DEFAULT_ESC_OREZ = { (byte)0x1D, (byte)0x56, (byte)0x42, (byte)0x90 };
    private static final byte[] DEFAULT_ESC_LINE_PREFIX = { };
    /**
     * Identical to the first three bytes of PRINTER_INIT. The OFF variant differs only in its last
     * byte, so switching condensed mode on and off changes only that parameter.
     */
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = { (byte)0x1B, (byte)0x21, (byte)0x1 };
    private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = { (byte)0x1B, (byte)0x21, (byte)0x0 };
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = { (byte)0x1B, (byte)0x33, (byte)0x8 };
    private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = { (byte)0x1B, (byte)0x32 };

    /**
     * The same three bytes close both PRINTER_INIT and DEFAULT_ESC_DEFAULT, so every reset ends on
     * this code page.
     */
    private static final byte[] DEFAULT_ESC_FONT_SLOVAK = { (byte)0x1B, (byte)0x74, (byte)0x12 };
    /**
     * Switches the code-page parameter from 0x12 to 0x13, sends one byte under that setting, then
     * repeats FONT_SLOVAK. Text printed afterwards is therefore back on the usual table.
     */
    private static final byte[] DEFAULT_ESC_EURO = { (byte)0x1B, (byte)0x74, (byte)0x13, (byte)0xD5, (byte)0x1B, (byte)0x74, (byte)0x12 };
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = { (byte)0x1D, (byte)0x21, (byte)0x10 };
    private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = { (byte)0x1D, (byte)0x21, (byte)0x0 };
    /**
     * Resets each listed setting in one write. It ends with the same condensed-font and code-page
     * bytes as PRINTER_INIT, so after a DEFAULT the printer is in the state set by initialisation.
     */
    private static final byte[] DEFAULT_ESC_DEFAULT = {
        // ALIGNMENT LEFT
        (byte)0x1B, (byte)0x61, (byte)0x0,
        // Character spacing
        (byte)0x1B, (byte)0x20, (byte)0x0,
        // Underline
        (byte)0x1B, (byte)0x2D, (byte)0x0,
        // Line Space
        (byte)0x1B, (byte)0x32,
        // Bold
        (byte)0x1B, (byte)0x45, (byte)0x0,
        // Double Strike
        (byte)0x1B, (byte)0x47, (byte)0x0,
        // Motion units
        (byte)0x1D, (byte)0x50, (byte)0x0, (byte)0x0,
        // User-defined characters off
        (byte)0x1B, (byte)0x25, (byte)0x0,
        // Condensed font
        (byte)0x1B, (byte)0x21, (byte)0x1,
        // Line Space
        (byte)0x1B, (byte)0x32,
        // Code page
        (byte)0x1B, (byte)0x74, (byte)0x12
    };

    // Alignment commands
    private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = { (byte)0x1b, (byte)0x61, (byte)0x0 };
    /**
     * Centre and right differ from DEFAULT_ESC_ALIGNMENT_LEFT only in the final parameter byte: 0,
     * 1 or 2.
     */
    private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = { (byte)0x1b, (byte)0x61, (byte)0x1 };
    private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = { (byte)0x1b, (byte)0x61, (byte)0x2 };

    // Space
    private static final byte[] DEFAULT_ESC_SPACE = { (byte)0x20 };

    /**
     * Used as both the width and the height in getQrCode. 160 is a multiple of 8, so printImage
     * needs no padding: 20 bytes wide, 20 blocks tall, and a single segment because 20 is less
     * than 48.
     */
    private static final int QR_CODE_SIZE = 160;

    /**
     * Charset.forName throws if CHARSET_NAME names an unsupported charset. CHARSET_NAME is not
     * final, so changing it affects only instances created afterwards.
     */
    private Universal320312BO()
    {
        charset = Charset.forName(CHARSET_NAME);
    }

    /**
     * Creates a new instance on every call. No instance is shared.
     */
    public static Universal320312BO getInstance()
    {
        return new Universal320312BO();
    }

    /**
     * Returns the static array itself, not a copy. A caller that writes into the result changes
     * that sequence for every later call.
     */
    @Override
    public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType)
    {
        // Vsetky hodnoty by mali byt default
        switch(sequenceType)
        {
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

            // By default je tu prazdny response
            default: return new byte[] { };
        }
    }

    /**
     * getQrCode calls this to bracket the QR image. A value with no case here yields an empty
     * array, so nothing is written.
     */
    public byte[] getAlignment(PRINT_ALIGNMENT alignment)
    {
        switch(alignment)
        {
            case LEFT: return DEFAULT_ESC_ALIGNMENT_LEFT;
            case CENTER: return DEFAULT_ESC_ALIGNMENT_CENTER;
            case RIGHT: return DEFAULT_ESC_ALIGNMENT_RIGHT;
            default: return new byte[] { };
        }
    }

    @Override
    public int getCharPerRow()
    {
        // A base value of 0 means no width is configured, and the fallback of 63 equals
        // getCharPerRowReceipt.
        if(super.getCharPerRow() == 0) return 63;
        return super.getCharPerRow();
    }

    public boolean isQRsupport()
    {
        return true;
    }

    public int getDotsPerLine() {
        return 512;
    }

    /**
     * Builds the command sequence in a fixed order: text font, height, width, text position, then
     * the barcode type byte, followed by the data encoded in the printer charset.
     */
    public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition,
                             BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Font HRI znakov
            baos.write(new byte[] { 0x1D, 0x66 });
            // If fontSize matches neither case, no parameter byte follows the 0x1D 0x66 prefix. A
            // null value makes the switch throw NullPointerException.
            switch(fontSize)
            {
                case LARGE: baos.write(0x00); break;
                case SMALL: baos.write(0x01); break;
            }
            // Vyska ciaroveho kodu
            baos.write(new byte[] { 0x1D, 0x68, (byte)bcHeight });
            // Sirka ciaroveho kodu
            baos.write(new byte[] { 0x1D, 0x77, (byte)bcWidth });
            // Pozicia HRI
            baos.write(new byte[] { 0x1D, 0x48 });
            switch(textPosition)
            {
                case NONE: baos.write(0x00); break;
                case ABOVE: baos.write(0x01); break;
                case BELOW: baos.write(0x02); break;
                case BOTH: baos.write(0x03); break;
            }

            baos.write(new byte[] { 0x1D, 0x6B });
            // Fixed-length types map to 0x00–0x06 and variable-length types to 0x41–0x49. An
            // unmatched type leaves the command without a type byte.
            switch(barcodeType)
            {
                // Code Type - Fixed Length
                case UPC_A: baos.write(0x00); break;
                case UPC_E: baos.write(0x01); break;
                case EAN13: baos.write(0x02); break;
                case EAN8: baos.write(0x03); break;
                case CODE39: baos.write(0x04); break;
                case ITF: baos.write(0x05); break;
                case CODABAR: baos.write(0x06); break;

                // Code Type - Variable Length
                case UPC_Ax: baos.write(0x41); break;
                case UPC_Ex: baos.write(0x42); break;
                case EAN13x: baos.write(0x43); break;
                case EANS: baos.write(0x44); break;
                case CODE39x: baos.write(0x45); break;
                case ITFx: baos.write(0x46); break;
                case CODABARx: baos.write(0x47); break;
                case CODE93: baos.write(0x48); break;
                case CODE128: baos.write(0x49); break;
            }
            // Barcode data is encoded with the printer charset.
            writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));

            return baos.toByteArray();
        }
        catch(IOException ex)
        {
            // write(byte[]) is inherited from OutputStream and declares IOException. That is why
            // this method and loadNvImage need the try.
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
        }
    }

    /**
     * Writes the two command bytes, the low 8 bits of count, then data unchanged. The method does
     * not check data length or content.
     */
    public byte[] loadNvImage(int count, byte[] data) throws EKasaException
    {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Prikaz na vlozenie image do MEMORY
            baos.write(0x1C);
            baos.write(0x71);

            // Pocet NV image
            baos.write((byte)count);

            // Data obrazka
            baos.write(data);

            return baos.toByteArray();
        }
        catch (IOException ex)
        {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
        }
    }

    /**
     * Uses only write(int), which ByteArrayOutputStream does not declare as throwing, so no try is
     * needed. The result is always four bytes, and index keeps only its low 8 bits.
     */
    public byte[] printNvImage(int index) throws EKasaException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Prikaz na tlac NV image
        baos.write(0x1C);
        baos.write(0x70);

        // Index NV image
        baos.write((byte)index);
        // Normalny mod tlace
        baos.write((byte)0);

        return baos.toByteArray();
    }

    /**
     * Expects bmp as rows of w bytes, one row per block of 8 dots. The bytes are emitted column by
     * column within each segment. For example, width 100 and height 500 give w = 104 and h = 63,
     * sent as segments of 48 and 15 blocks.
     */
    public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Sirka zaokruhlena na nasobok 8, vyska v blokoch po 8 bodov
        int w = ((width + 7) / 8) * 8;
        int h = (height + 7) / 8;

        int maxdefaultSegmentHeight = 48;

        // Each segment gets its own header and print command, so tall images become several
        // consecutive bit images.
        for(int startY = 0; startY < h; startY += maxdefaultSegmentHeight)
        {
            //  Obrazok sa posiela po segmentoch s vyskou najviac 48 blokov
            int lengthY = startY + maxdefaultSegmentHeight < h ? maxdefaultSegmentHeight : h - startY;

            //  Zaznamenaj uvodnu sekvenciu
            baos.write(0x1D);
            baos.write(0x2A);
            // (width + 7) / 8 equals w / 8, the byte width of the padded image. It is truncated to
            // one byte, so widths above 2040 dots wrap.
            baos.write((byte)((width + 7) / 8)); // X Axis velkost
            baos.write((byte)lengthY); // Y Axis velkost

            //  Nacitaj obrazok do pola z BMP obrazka
            for (int x = 0; x < w; x++)
            {
                for (int y = 0; y < lengthY; y++)
                {
                    // Rows are addressed from the start of the whole image, so the last segment
                    // reads index (h - 1) * w + w - 1. A bmp shorter than h * w bytes throws
                    // ArrayIndexOutOfBoundsException.
                    int p = (startY + y) * w + x;
                    baos.write(bmp[p++]);
                }
            }

            // Vytlac stiahnuty bit image (mod 3)
            baos.write(0x1d);
            baos.write(0x2F);
            baos.write(0x03);

        }

        return baos.toByteArray();
    }

    /**
     * parsePrinterStatus recognises these four queries by comparing command bytes with the same
     * static arrays, so the queries must be built from those constants.
     */
    public PrinterEsc [] getPrinterStatusEsc()
    {
        PrinterEsc [] esc = new PrinterEsc[] {
                new PrinterEsc(PRINTER_STATUS, 1),
                new PrinterEsc(OFFLINE_STATUS, 1),
                new PrinterEsc(ERROR_STATUS, 1),
                new PrinterEsc(PAPER_SENSOR_STATUS, 1)
        };
        return esc;
    }

    /**
     * Returns null, so callers must handle the absence of a connection-status command.
     */
    public PrinterEsc getPrinterConnectionStatus()
    {
        return null;
    }

    /**
     * Entries whose command matches none of the four arrays are ignored, and fields for queries
     * that are not present keep PrinterStatus defaults. A failure on any entry, such as an empty
     * response, is caught. That stops the loop, keeps fields already set and records the message.
     */
    public PrinterStatus parsePrinterStatus(PrinterEsc [] esc)
    {
        PrinterStatus status = new PrinterStatus();

        try
        {
            for(PrinterEsc e : esc)
            {
                // Status tlaciarne
                if(Arrays.equals(e.getEsc(), PRINTER_STATUS))
                {
                    // Bit 0x08 set means offline. For example, response 0x08 gives online false
                    // and 0x00 gives online true.
                    if((e.getResponse()[0] & 0x08) == 0x08)
                    {
                        status.setOnline(false);
                    }
                    else
                    {
                        status.setOnline(true);
                    }
                }
                // Offline status tlaciarne
                else if(Arrays.equals(e.getEsc(), OFFLINE_STATUS))
                {
                    // One response byte drives two fields independently. For example, 0x24 sets
                    // both cover open and end of paper, while 0x20 sets only end of paper.
                    if((e.getResponse()[0] & 0x04) == 0x04)
                    {
                        status.setCoverOpen(true);
                    }
                    else
                    {
                        status.setCoverOpen(false);
                    }
                    if((e.getResponse()[0] & 0x20) == 0x20)
                    {
                        status.setEndOfPaper(true);
                    }
                    else
                    {
                        status.setEndOfPaper(false);
                    }
                }
                // Error status
                else if(Arrays.equals(e.getEsc(), ERROR_STATUS))
                {
                    if((e.getResponse()[0] & 0x08) == 0x08)
                    {
                        status.setAutoCutterError(true);
                    }
                    else
                    {
                        status.setAutoCutterError(false);
                    }
                }
                // Paper status
                else if(Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS))
                {
                    // Both bits of 0x0C must be set. A response of 0x04 or 0x08 alone reports that
                    // the paper is not near its end.
                    if((e.getResponse()[0] & 0x0C) == 0x0C)
                    {
                        status.setPaperNearToEnd(true);
                    }
                    else
                    {
                        status.setPaperNearToEnd(false);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            status.setPrinterResponseError(ex.getMessage());
        }

        return status;
    }

    /**
     * Tlaci QR kod ako obrazok
     */
    public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException
    {
        // Wraps IOException and the zxing WriterException in the generic print error, and passes
        // EKasaException from image generation on unchanged.
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int size = QR_CODE_SIZE;
            // printImage reads bmp indices up to 3199 for a 160 by 160 image, so the generated
            // array must hold at least 3200 bytes in its row-of-blocks layout.
            byte[] bmp = QRCode.generateQRCodeImage(qrCode, size, size, qrCodeType);

            baos.write(getAlignment(PRINT_ALIGNMENT.CENTER));
            baos.write(printImage(size, size, bmp));
            // Restoring left alignment after the image means later text does not inherit the
            // centring, whatever alignment was active before.
            baos.write(getAlignment(PRINT_ALIGNMENT.LEFT));

            return baos.toByteArray();
        }
        catch (EKasaException ex)
        {
            throw ex;
        }
        catch (IOException ex)
        {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
        }
        catch (WriterException e)
        {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * Metoda na prepisovanie ESC sekvencii na parametre defaultnej printer ESC sekvencie
     */
    public String rewriteEscSequence(String text, boolean printable, boolean announcement)
    {
        // Each rewriter receives the text already changed by the earlier ones. Reordering the
        // chain can change the result when one step's output contains a pattern a later step
        // matches.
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

        // QR uroven korekcie
        text = UniversalRewriter.REWRITER_QR_CORRECTION_LEVEL.rewrite(text, getCharset(), printable, this);
        // QR velkost
        text = UniversalRewriter.REWRITER_QR_SIZE.rewrite(text, getCharset(), printable, this);
        // QR tlac
        text = UniversalRewriter.REWRITER_QR_PRINT.rewrite(text, getCharset(), printable, this);
        // QR data
        text = UniversalRewriter.REWRITER_QR_DATA.rewrite(text, getCharset(), printable, this);

        // These run after the QR steps, so they see any text those steps produced.
        text = UniversalRewriter.REWRITER_DOUBLE_WIDTH_HEIGHT_GS.rewrite(text, getCharset(), printable, this);
        text = UniversalRewriter.REWRITE_DISP.rewrite(text, getCharset(), printable, this);

        return text;
    }

    @Override
    public boolean isBaseFont()
    {
        return false;
    }

    /**
     * Returns a new array on each call, so callers may modify it without affecting later calls.
     */
    public int[] getVatTableCols()
    {
        return new int[] { 0, 8, 18, 18, 18, 0 };
    }

    public boolean printEmptyVatTableRow()
    {
        return false;
    }

    /**
     * Pocet znakov na riadok daneho printera
     */
    @Override
    public int getCharPerRowInternalReceipt()
    {
        // One character wider than getCharPerRowReceipt, so internal receipts and paper receipts
        // are laid out with different row widths.
        return 64;
    }

    /**
     * Pocet znakov na riadok pri tlaci papierovych listkov
     */
    @Override
    public int getCharPerRowReceipt()
    {
        return 63;
    }
}
