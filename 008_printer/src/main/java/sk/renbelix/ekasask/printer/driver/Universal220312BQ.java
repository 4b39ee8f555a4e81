/*
 * Builds the raw byte commands that drive one receipt printer model: control sequences looked up
 * by type, barcode, QR code and bitmap commands, stored-image commands, and status queries whose
 * replies are decoded into a PrinterStatus. All text payloads are encoded with the charset fixed
 * in the constructor. Status handling is a two-step protocol: the queries from getPrinterStatusEsc
 * are sent and filled with replies, then parsePrinterStatus recognises each reply by comparing its
 * query bytes with the same static arrays. rewriteEscSequence feeds text through a fixed chain of
 * UniversalRewriter steps, each receiving this driver so it can look up sequences here.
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

public class Universal220312BQ extends AbstractPrinterInterface {

   /**
    * Read only in the constructor, so reassigning it affects instances created afterwards, never
    * existing ones; an unsupported name makes the constructor throw.
    */
   public static String CHARSET_NAME = "CP852";
   /**
    * Same bytes as DEFAULT_ESC_FONT_CONDENSE_ON followed by DEFAULT_ESC_FONT_SLOVAK.
    */
   private static final byte[] PRINTER_INIT = {0x1B, 0x21, 0x01, 0x1B, 0x74, 0x12};
   /**
    * The four status queries differ only in their last byte (1 to 4); parsePrinterStatus
    * identifies replies by Arrays.equals against these exact arrays, so their contents must stay
    * distinct.
    */
   private static final byte[] PRINTER_STATUS = {0x10, 0x04, 0x01};
   private static final byte[] OFFLINE_STATUS = {0x10, 0x04, 0x02};
   private static final byte[] ERROR_STATUS = {0x10, 0x04, 0x03};
   private static final byte[] PAPER_SENSOR_STATUS = {0x10, 0x04, 0x04};

   /**
    * Carriage return.
    */
   private static final byte[] DEFAULT_ESC_CR = new byte[]{13};
   /**
    * Line feed.
    */
   private static final byte[] DEFAULT_ESC_LF = new byte[]{10};
   /**
    * Carriage return + line feed.
    */
   private static final byte[] DEFAULT_ESC_CRLF = new byte[]{13, 10};
   /**
    * Paper feed before cutting.
    */
   private static final byte[] DEFAULT_ESC_OREZ = new byte[]{13, 10, 13, 10, 13, 10, 13, 10};
   /**
    * Line prefix.
    */
   private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[]{};

   private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[]{0x1B, 0x21, 0x01};
   private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[]{0x1B, 0x21, 0};

   private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[]{0x1B, 0x33, 8};
   private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[]{0x1B, 0x32};

   private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[]{0x1B, 0x74, 18};
   /**
    * Switches the code table to 19, prints the single byte 0xD5, then switches back to table 18,
    * the same table DEFAULT_ESC_FONT_SLOVAK selects.
    */
   private static final byte[] DEFAULT_ESC_EURO = new byte[]{0x1B, 0x74, 19, (byte) 0xD5, 0x1B, 0x74, 18};

   private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[]{0x1D, 0x21, 0x10};
   private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[]{0x1D, 0x21, 0};

   /**
    * Begins with the same bytes as DEFAULT_ESC_ALIGNMENT_LEFT, contains those of
    * DEFAULT_ESC_FONT_CONDENSE_ON, and ends with DEFAULT_ESC_LINE_CONDENSE_OFF plus
    * DEFAULT_ESC_FONT_SLOVAK, so after it the printer is left-aligned, condensed and on table 18.
    */
   private static final byte[] DEFAULT_ESC_DEFAULT = new byte[]{
         0x1B, 0x61, 0,
         0x1B, 0x20, 0,
         0x1B, 0x2D, 0,
         0x1B, 0x32,
         0x1B, 0x45, 0,
         0x1B, 0x47, 0,
         0x1D, 0x50, 0, 0,
         0x1B, 0x25, 0,
         0x1B, 0x21, 1,
         0x1B, 0x32, 0x1B, 0x74, 18,};

   private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[]{0x1B, 0x61, 0};
   private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[]{0x1B, 0x61, 1};
   private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[]{0x1B, 0x61, 2};

   private static final byte[] DEFAULT_ESC_SPACE = new byte[]{0x20};

   /**
    * Private so instances come only from getInstance, which builds a new driver on every call
    * rather than sharing one.
    */
   private Universal220312BQ() {
      this.charset = Charset.forName(CHARSET_NAME);
   }

   public static Universal220312BQ getInstance() {
      return new Universal220312BQ();
   }

   @Override
   public byte[] getEscSequence(PRINT_SEQUENCE_TYPE sequenceType) {
      switch (sequenceType) {
         case INIT_PRN:
            return PRINTER_INIT;
         case CRLF:
            return DEFAULT_ESC_CRLF;
         case CR:
            return DEFAULT_ESC_CR;
         case LF:
            return DEFAULT_ESC_LF;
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
    * Returns the same arrays as the ALIGNMENT_* cases of getEscSequence.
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
      if (super.getCharPerRow() == 0) {
         return 45;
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
    :param barcode Barcode data
    :param barcodeType Type of barcode.
    :param textPosition Position of barcode text.
    :param fontSize Font of barcode text: LARGE = 0x00, SMALL = 0x01
    :param bcHeight Barcode height in dots.
    :param bcWidth Width of a bar.
    */
   public byte[] getBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth) throws EKasaException {
      // Emits settings in order (text font, height, bar width, text position) and only then the
      // print command with its type byte, so every setting is in place before the barcode is
      // drawn.
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         baos.write(new byte[]{0x1d, 0x66});//specifies font of barcode text
         switch (fontSize) {
            case LARGE:
               baos.write(0x00);
               break;
            case SMALL:
               baos.write(0x01);
               break;
         }

         // Height and width are cast to a single byte, so values above 255 wrap: a height of 300
         // is sent as 44.
         baos.write(new byte[]{0x1d, 0x68, (byte) bcHeight});//barcode height in dots
         baos.write(new byte[]{0x1d, 0x77, (byte) bcWidth});//width of a bar
         baos.write(new byte[]{0x1D, 0x48});//text position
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

         // Types map to 0x00 to 0x06 for UPC_A through CODABAR and 0x41 to 0x49 for UPC_Ax through
         // CODE128.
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
         // The data is encoded with the printer charset.
         writeBarcodeData(baos, barcodeType, barcode.getBytes(charset));

         return baos.toByteArray();
      } catch (IOException ex) {
         // Only IOException from the stream writes is wrapped; it becomes an EKasaException with
         // the general print error code.
         throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
      }
   }

   /**
    * Produces 0x1C 0x71, the count as one byte, then data copied unchanged, so data must already
    * be in the printer's stored-image format.
    */
   public byte[] loadNvImage(int count, byte[] data) throws EKasaException {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         baos.write(0x1C);
         baos.write(0x71);
         baos.write((byte) count);
         baos.write(data);

         return baos.toByteArray();
      } catch (IOException ex) {
         throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
      }
   }

   /**
    * Always four bytes: 0x1C 0x70, the index truncated to a byte, and 0; no try block is needed
    * because write(int) on ByteArrayOutputStream declares no IOException.
    */
   public byte[] printNvImage(int index) throws EKasaException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      baos.write(0x1C);
      baos.write(0x70);
      baos.write((byte) index);
      baos.write(0);

      return baos.toByteArray();
   }

   public byte[] printImage(int width, int height, byte[] bmp) throws EKasaException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // w rounds the width up to whole bytes of 8 dots and h counts 8-dot rows; width 100 and
      // height 100 give w = 104 and h = 13.
      int w = (width + 7) / 8 * 8;
      int h = (height + 7) / 8;

      // Sends the image in strips of at most 48 rows, each downloaded and printed before the next;
      // h = 100 gives strips of 48, 48 and 4.
      for (int firstY = 0; firstY < h; firstY += 48) {
         int lengthY = firstY + 48 < h ? 48 : h - firstY;

         baos.write(0x1D);
         baos.write(0x2A);
         // The header gives width in 8-dot units and strip height, and the loops below write w *
         // lengthY bytes, exactly header x times 8 times y.
         baos.write((byte) ((width + 7) / 8));
         baos.write((byte) lengthY);

         // Bytes are emitted column by column from bmp laid out row-major with w entries per row,
         // so bmp needs at least h * w bytes (1352 for a 100 by 100 image) or an
         // ArrayIndexOutOfBoundsException is thrown.
         for (int x = 0; x < w; x++) {
            for (int y = 0; y < lengthY; y++) {
               int p = (firstY + y) * w + x;
               baos.write(bmp[p]);
               p++;
            }
         }
         baos.write(0x1D);// print the downloaded bit image
         baos.write(0x2F);
         baos.write(3);
      }
      return baos.toByteArray();
   }

   /**
    * Builds a fresh array on every call with the four queries in a fixed order; parsePrinterStatus
    * reads the first reply byte of each.
    */
   public PrinterEsc[] getPrinterStatusEsc() {
      PrinterEsc[] esc = new PrinterEsc[]{
            new PrinterEsc(PRINTER_STATUS, 1),
            new PrinterEsc(OFFLINE_STATUS, 1),
            new PrinterEsc(ERROR_STATUS, 1),
            new PrinterEsc(PAPER_SENSOR_STATUS, 1),};
      return esc;
   }

   /**
    * No connection query exists for this model, so null is returned and callers must check for it.
    */
   public PrinterEsc getPrinterConnectionStatus() {
      return null;
   }

   public PrinterStatus parsePrinterStatus(PrinterEsc[] esc) {
      // Starts from a fresh status; queries that match no known array are skipped, and any
      // exception, such as an empty reply array, is caught and its message stored, keeping fields
      // already set.
      PrinterStatus status = new PrinterStatus();
      try {
         for (PrinterEsc e : esc) {
            //printer status
            if (Arrays.equals(e.getEsc(), PRINTER_STATUS)) {
               // Bit 0x08 marks the printer offline; a reply of 0x18 has it set, so online becomes
               // false.
               if ((e.getResponse()[0] & 0x08) == 8) {
                  status.setOnline(false);
               } else {
                  status.setOnline(true);
               }
            } //offline status
            else if (Arrays.equals(e.getEsc(), OFFLINE_STATUS)) {
               // One reply carries two flags: 0x04 for cover open and 0x20 for end of paper, so
               // 0x24 sets both true.
               if ((e.getResponse()[0] & 0x04) == 4) {
                  status.setCoverOpen(true);
               } else {
                  status.setCoverOpen(false);
               }
               if ((e.getResponse()[0] & 0x20) == 32) {
                  status.setEndOfPaper(true);
               } else {
                  status.setEndOfPaper(false);
               }
            } //error status
            else if (Arrays.equals(e.getEsc(), ERROR_STATUS)) {
               if ((e.getResponse()[0] & 0x08) == 8) {
                  status.setAutoCutterError(true);
               } else {
                  status.setAutoCutterError(false);
               }
            } //paper sensor
            else if (Arrays.equals(e.getEsc(), PAPER_SENSOR_STATUS)) {
               // Both bits of 0x0C must be set; a reply of 0x04 alone leaves paperNearToEnd false.
               if ((e.getResponse()[0] & 0x0C) == 12) {
                  status.setPaperNearToEnd(true);
               } else {
                  status.setPaperNearToEnd(false);
               }
            }
         }
      } catch (Exception e) {
         status.setPrinterResponseError(e.getMessage());
      }
      return status;
   }

   public byte[] getQrCode(String qrCode, QR_CODE_TYPE qrCodeType) throws EKasaException {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         // Centres the symbol first; the trailing bytes restore left alignment, so alignment is
         // left afterwards whatever it was before.
         baos.write(27);
         baos.write(97);
         baos.write(1);
         baos.write(0x1D);
         baos.write(40);
         baos.write(107);
         // Parameter length is the character count plus the three function bytes, written as its
         // two low bytes little-endian: 20 characters give 23, sent as 0x17 0x00.
         int length = qrCode.length() + 3;
         ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
         lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
         baos.write(lengthBuffer.putInt(length).array(), 0, 2);
         baos.write(49);
         baos.write(80);
         baos.write(48);
         // The byte count sent here comes from the charset while length above counts Java chars,
         // so the two agree only when each character encodes to one byte.
         baos.write(qrCode.getBytes(charset));

         baos.write(0x1D);
         baos.write(40);
         baos.write(0x6B);
         baos.write(3);
         baos.write(0);
         baos.write(49);
         baos.write(69);

         // V3_CLM and V5_CLM both send 49 and V4_CLL sends 48.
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

         // module size
         byte[] imageWidender = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0, 0x31, 0x43, 0x06};
         // The module size is fixed at 6 here, independent of qrCodeType.
         baos.write(imageWidender);
         // print the stored symbol
         byte[] imageHeigher = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0, 0x31, 0x51, 0x30};
         baos.write(imageHeigher);
         // Same bytes as DEFAULT_ESC_ALIGNMENT_LEFT.
         baos.write(27);
         baos.write(97);
         baos.write(0);

         return baos.toByteArray();
      } catch (IOException ex) {
         throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
      }
   }

   public String rewriteEscSequence(String text, boolean printable, boolean announcement) {
      // Each rewriter receives the previous one's output, so order matters: later steps see
      // sequences produced by earlier ones, and moving a step can change what it matches.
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

   public int[] getVatTableCols() {
      // The six widths sum to 44, one less than the 45 characters per receipt row.
      return new int[]{0, 6, 12, 13, 13, 0};
   }

   /**
    * Returning false tells callers to skip VAT table rows with no content.
    */
   public boolean printEmptyVatTableRow() {
      return false;
   }

   @Override
   public int getCharPerRowInternalReceipt() {
      // Internal receipts get one character more per row than the 45 used for ordinary receipts.
      return 46;
   }

   @Override
   public int getCharPerRowReceipt() {
      return 45;
   }
}
