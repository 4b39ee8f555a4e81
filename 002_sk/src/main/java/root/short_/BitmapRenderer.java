/*
 * Turns a printer byte stream into an Android bitmap preview and returns its pixels as an Image.
 * render resets the per-call fields, makes a white 1200x600 bitmap and hands the bytes to
 * printData. printData walks the bytes with pos, and at each position the try methods test in turn
 * for one of the printer's escape sequences. A match first draws the pending text since
 * segmentStart in the current style, then changes font, alignment or pen position. advanceLine
 * moves the pen down and grows the bitmap, and the result is cropped to the used area before its
 * pixels are copied out.
 */
package root.short_;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import sk.renbelix.common.image.Image;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.PrinterRenderer;
import sk.renbelix.ekasask.printer.PrinterRendererFactory;

/**
 * All render state lives in instance fields shared by the private methods, so each render call
 * depends on the resets at its start; the Factory returns a new instance on every createInstance
 * call.
 */
public final class BitmapRenderer implements PrinterRenderer
{
    /**
     * Blank pixels left of every text line and image, also added on the right when printData crops
     * the bitmap.
     */
    private static final int LEFT_MARGIN = 30;

    /**
     * printText maps this to a horizontal glyph scale and pen advance: CONDENSE 0.5, NORMAL 1,
     * DOUBLE 2.
     */
    enum FontWidth { CONDENSE, NORMAL, DOUBLE };

    /**
     * CONDENSE halves the glyph height in printText and halves every step taken by advanceLine.
     */
    enum FontHeight { CONDENSE, NORMAL };

    /**
     * Read only by tryRasterImage to place images; text is always drawn from penX, which restarts
     * at the left margin.
     */
    enum Alignment { LEFT, RIGHT, CENTER };

    /**
     * Pixel advance per character at normal width; render sets it to 20.
     */
    private int charWidth;
    private int lineHeight;

    private int lineWidth;

    private FontWidth fontWidth = FontWidth.NORMAL;
    private FontHeight fontHeight = FontHeight.NORMAL;

    /**
     * Index of the next byte in data to test for a sequence.
     */
    private int pos = 0;

    private AbstractPrinter printer;

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;

    private int penX = LEFT_MARGIN;
    /**
     * Baseline for drawText, so glyphs are drawn above this y value.
     */
    private int penY = 0;

    /**
     * Held in fields so the try methods can read the stream without parameters; printData sets
     * them before scanning.
     */
    private byte[] data;
    private int dataLength;
    /**
     * Start of the text bytes not yet drawn; every handled sequence draws data[segmentStart, pos)
     * and then moves this past itself.
     */
    private int segmentStart = 0;

    private Alignment alignment = Alignment.LEFT;

    public static final class Factory implements PrinterRendererFactory
    {
        public final PrinterRenderer createInstance()
        {
            return new BitmapRenderer();
        }
    }

    /**
     * Returns true only when the whole sequence fits before dataLength and every byte equals; the
     * length check keeps the loop from reading past the end of data.
     */
    private static boolean matchesAt(byte[] data, int dataLength, int pos, byte[] escSequence)
    {
        int l = escSequence.length;
        if (pos + l > dataLength)
            return false;
        for (int i = 0; i < l; i ++)
            if (data[pos + i] != escSequence[i])
                return false;
        return true;
    }

    public final Image render(AbstractPrinter printer, byte[] data)
    {
        pos = 0;
        penX = LEFT_MARGIN;
        penY = 0;

        segmentStart = 0;

        // Start height only; advanceLine adds 600 px blocks as needed and printData crops the
        // result.
        bitmap = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(20f);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);

        charWidth = 20;
        lineHeight = 20;

        // Fills the whole bitmap with the white paint, then the same paint is switched to black
        // for text.
        canvas.drawRect(0f, 0f, bitmap.getWidth(), bitmap.getHeight(), paint);

        paint.setColor(0xFF000000);

        // The first baseline sits one line down so the glyphs of the first row, drawn above it,
        // stay inside the image.
        penY = lineHeight;

        this.printer = printer;

        lineWidth = printer.getCharPerRow() * charWidth;

        printData(data);

        // printData has replaced bitmap with the cropped copy, so the buffer covers only the used
        // area, read row by row with the width as stride.
        int[] tmpBuffer = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(tmpBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        return new Image(bitmap.getWidth(), bitmap.getHeight(), tmpBuffer, 1);
    }

    private void printData(byte[] data)
    {
        this.data = data;
        this.dataLength = data.length;
        while (pos < dataLength)
        {
            // The chain stops at the first try that matches, so order decides which wins when one
            // sequence is a prefix of another; a byte matching none becomes part of the pending
            // text.
            if (tryDefault() || tryCrlf() ||
                    tryEuro() ||
                    tryDoubleOn() || tryDoubleOff() ||
                    tryCondensedOn() || tryCondensedOff() ||
                    tryFontHeightCondensedOn() || tryFontHeightCondensedOff() ||
                    tryAlignCenter() || tryAlignLeft() || tryAlignRight() ||
                    tryRasterImage()
            )
                ;
            else
                pos ++;
        }
        // Draws the text left after the last handled sequence.
        if (segmentStart < pos - 1)
        {
            String line = new String(data, segmentStart, pos - segmentStart, printer.getCharset());
            printText(line);
        }

        // Width is margin, row width and margin; e.g. 32 chars per row give 30 + 640 + 30 = 700
        // px. Height ends one line below the last baseline.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, LEFT_MARGIN + printer.getCharPerRow() * charWidth + LEFT_MARGIN, penY + lineHeight);
    }

    /**
     * Draws pending text, starts a new line and resets width and height to normal; alignment keeps
     * its value.
     */
    private boolean tryDefault()
    {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT);
        if (matchesAt(data, dataLength, pos, seq))
        {
            String line = new String(data, segmentStart, pos - segmentStart, printer.getCharset());
            printText(line);
            advanceLine(lineHeight);
            penX = LEFT_MARGIN;

            pos += seq.length;
            segmentStart = pos;

            fontWidth = FontWidth.NORMAL;
            fontHeight = FontHeight.NORMAL;

            return true;
        }
        else
            return false;
    }

    /**
     * Same line break as tryDefault but font width and height stay as they are.
     */
    private boolean tryCrlf()
    {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF);
        if (matchesAt(data, dataLength, pos, seq))
        {
            String line = new String(data, segmentStart, pos - segmentStart, printer.getCharset());
            printText(line);
            advanceLine(lineHeight);
            penX = LEFT_MARGIN;

            pos += seq.length;
            segmentStart = pos;

            return true;
        }
        else
            return false;
    }

    /**
     * The sequence bytes are skipped and the euro sign is drawn as a Java string, so it doesn't
     * depend on the printer charset decoding them.
     */
    private boolean tryEuro()
    {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.EURO);
        if (matchesAt(data, dataLength, pos, seq))
        {
            String line = new String(data, segmentStart, pos - segmentStart, printer.getCharset());
            printText(line);
            printText("€");

            pos += seq.length;
            segmentStart = pos;

            return true;
        }
        else
            return false;
    }

    /**
     * The pending text is drawn before the switch, so bytes before the sequence keep the old
     * width.
     */
    private boolean tryDoubleOn()
    {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON);
        if (matchesAt(data, dataLength, pos, seq))
        {
            String line = new String(data, segmentStart, pos - segmentStart, printer.getCharset());
            printText(line);
            fontWidth = FontWidth.DOUBLE;

            pos += seq.length;
            segmentStart = pos;

            return true;
        }
        else
            return false;
    }

    /**
     * Returns to normal width after the pending text is drawn in double width.
     */
    private boolean tryDoubleOff()
    {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_OFF);
        if (matchesAt(data, dataLength, pos, seq))
        {
            String line = new String(data, segmentStart, pos - segmentStart, printer.getCharset());
            printText(line);
            fontWidth = FontWidth.NORMAL;

            pos += seq.length;
            segmentStart = pos;

            return true;
        }
        else
            return false;
    }

    /**
     * Half-width text; the pen advance also halves, from 20 to 10 px.
     */
    private boolean tryCondensedOn()
    {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_ON);
        if (matchesAt(data, dataLength, pos, seq))
        {
            String line = new String(data, segmentStart, pos - segmentStart, printer.getCharset());
            printText(line);
            fontWidth = FontWidth.CONDENSE;

            pos += seq.length;
            segmentStart = pos;

            return true;
        }
        else
            return false;
    }

    private boolean tryCondensedOff()
    {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_OFF);
        if (matchesAt(data, dataLength, pos, seq))
        {
            String line = new String(data, segmentStart, pos - segmentStart, printer.getCharset());
            printText(line);
            fontWidth = FontWidth.NORMAL;

            pos += seq.length;
            segmentStart = pos;

            return true;
        }
        else
            return false;
    }

    /**
     * Affects both glyph height in printText and line steps in advanceLine.
     */
    private boolean tryFontHeightCondensedOn()
    {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_ON);
        if (matchesAt(data, dataLength, pos, seq))
        {
            String line = new String(data, segmentStart, pos - segmentStart, printer.getCharset());
            printText(line);
            fontHeight = FontHeight.CONDENSE;

            pos += seq.length;
            segmentStart = pos;

            return true;
        }
        else
            return false;
    }

    private boolean tryFontHeightCondensedOff()
    {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_OFF);
        if (matchesAt(data, dataLength, pos, seq))
        {
            String line = new String(data, segmentStart, pos - segmentStart, printer.getCharset());
            printText(line);
            fontHeight = FontHeight.NORMAL;

            pos += seq.length;
            segmentStart = pos;

            return true;
        }
        else
            return false;
    }

    /**
     * Takes effect only for the next raster image; text placement doesn't change.
     */
    private boolean tryAlignCenter()
    {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_CENTER);
        if (matchesAt(data, dataLength, pos, seq))
        {
            String line = new String(data, segmentStart, pos - segmentStart, printer.getCharset());
            printText(line);
            alignment = Alignment.CENTER;

            pos += seq.length;
            segmentStart = pos;

            return true;
        }
        else
            return false;
    }

    private boolean tryAlignLeft()
    {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_LEFT);
        if (matchesAt(data, dataLength, pos, seq))
        {
            String line = new String(data, segmentStart, pos - segmentStart, printer.getCharset());
            printText(line);
            alignment = Alignment.LEFT;

            pos += seq.length;
            segmentStart = pos;

            return true;
        }
        else
            return false;
    }

    private boolean tryAlignRight()
    {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_RIGHT);
        if (matchesAt(data, dataLength, pos, seq))
        {
            String line = new String(data, segmentStart, pos - segmentStart, printer.getCharset());
            printText(line);
            alignment = Alignment.RIGHT;

            pos += seq.length;
            segmentStart = pos;

            return true;
        }
        else
            return false;
    }

    // GS '*': width in bytes (x8 columns), height in bytes, then column-major bitmap data
    private boolean tryRasterImage()
    {
        // Fixed bytes, not taken from the printer like the other sequences.
        byte[] seq = { 0x1d, 0x2a };
        if (matchesAt(data, dataLength, pos, seq))
        {
            String line = new String(data, segmentStart, pos - segmentStart, printer.getCharset());
            printText(line);
            // The image starts on a fresh line below any pending text.
            advanceLine(lineHeight);

            pos += 2;

            // Width byte counts groups of 8 columns and h counts bytes per column; e.g. 4 and 3
            // give a 32x24 image read from 32 * 3 = 96 data bytes.
            int w = data[pos ++] << 3;
            int h = data[pos ++];
            int startX = LEFT_MARGIN;
            switch (alignment)
            {
                case LEFT:
                    startX = LEFT_MARGIN;
                    break;
                case RIGHT:
                    // Right edge meets the end of the row; e.g. 32 chars and w 32 give 30 + 640 -
                    // 32 = 638.
                    startX = LEFT_MARGIN + printer.getCharPerRow() * charWidth - w;
                    break;
                case CENTER:
                    startX = LEFT_MARGIN + (printer.getCharPerRow() * charWidth - w) / 2;
                    break;
            }
            // advanceLine runs here only so the bitmap grows tall enough for the image; penY is
            // put back so the image top stays at the current line.
            int imageTop = penY;
            advanceLine(h << 3);
            penY = imageTop;
            for (int posX = 0; posX < w; posX ++)
            {
                for (int posY = 0; posY < h; posY ++)
                {
                    // Each byte covers 8 vertical pixels of one column, top pixel from the highest
                    // bit; a set bit is black, a clear bit white.
                    byte b = data[pos ++];
                    for (int bitPosition = 0; bitPosition < 8; bitPosition ++)
                        bitmap.setPixel(startX + posX, penY + (posY << 3) + bitPosition, ((b >> (7 - bitPosition)) & 1) == 1 ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            // Moves the pen below the image and one more line of gap; in condensed height both
            // parts are halved.
            advanceLine((h << 3) + lineHeight);

            fontHeight = FontHeight.NORMAL;
            pos += 3;
            segmentStart = pos;

            // Text after the image restarts at the left margin.
            penX = LEFT_MARGIN;

            return true;
        }
        else
            return false;
    }

    /**
     * In condensed height a step of 20 becomes 10. The loop tests penY plus the full height, so
     * room for one more such step stays below the pen, and a large step can add several 600 px
     * blocks.
     */
    private void advanceLine(int height)
    {
        if (fontHeight == FontHeight.NORMAL)
            penY += height;
        else if (fontHeight == FontHeight.CONDENSE)
            penY += (height / 2);

        while (penY + height > bitmap.getHeight())
        {
            // Grows the bitmap in steps of 600 px. The new bitmap is filled white and the old content is
            // copied to its top.
            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + 600, bitmap.getConfig());
            Canvas surface = new Canvas(newBitmap);
            Paint p = new Paint();
            p.setTypeface(Typeface.MONOSPACE);
            p.setTextSize(20f);
            p.setColor(0xFFFFFFFF);
            p.setStyle(Paint.Style.FILL);
            surface.drawRect(0f, 0f, newBitmap.getWidth(), newBitmap.getHeight(), p);
            surface.drawBitmap(bitmap, 0f, 0f, p);
            bitmap = newBitmap;
            canvas = new Canvas(bitmap);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.MONOSPACE);
            paint.setTextSize(20f);
            paint.setColor(0xFF000000);
        }
    }

    /**
     * Text size is scaled by scaleY and textScaleX by scaleX / scaleY, since the horizontal scale
     * applies on top of the reduced size; e.g. condensed height with double width gives size 10
     * and scale 4, i.e. glyphs 2x normal width at half height.
     */
    private void printText(String line)
    {
        float scaleX = 1f;
        float scaleY = 1f;
        switch (fontWidth)
        {
            case CONDENSE:
                scaleX = 0.5f;
                break;
            case NORMAL:
                scaleX = 1.0f;
                break;
            case DOUBLE:
                scaleX = 2.0f;
                break;
        }
        switch (fontHeight)
        {
            case CONDENSE:
                scaleY = 0.5f;
                break;
            case NORMAL:
                scaleY = 1.0f;
                break;
        }

        float textSize = paint.getTextSize();
        paint.setTextSize(textSize * scaleY);
        paint.setTextScaleX(scaleX / scaleY);
        // Drawing one character at a time with a fixed advance of charWidth * scaleX keeps a
        // monospaced grid of 10, 20 or 40 px, whatever the font's own widths.
        for (int i = 0; i < line.length(); i ++)
        {
            // The canvas is unscaled, so the pen position is used as it is.
            canvas.drawText(line.substring(i, i + 1), penX, penY, paint);
            penX += (int)(charWidth * scaleX);
        }
        // Restores the base size so the next call scales from it again.
        paint.setTextSize(textSize);
        paint.setTextScaleX(textSize * (1 / scaleX));
    }

}
