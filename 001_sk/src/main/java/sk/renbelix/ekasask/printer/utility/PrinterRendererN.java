/*
 * Draws a preview of a byte stream of printer commands into an Android bitmap and returns its
 * pixels as an Image. render(printer, data) prepares a white canvas, then scans the bytes once. At
 * each position the handlers try to match one of the printer's escape sequences; on a match they
 * first draw the pending text with the current modes, then move the pen or change a mode and skip
 * the sequence. The bitmap grows downwards as lines are added and is cropped to the used area at
 * the end. All state lives in instance fields, so an instance renders one stream at a time.
 */
package sk.renbelix.ekasask.printer.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import sk.renbelix.common.image.Image;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;

public class PrinterRendererN {

    private static final int LEFT_MARGIN = 30;

    /**
     * Scan position in data; the bytes from firstChar up to pos are the pending text run not yet
     * drawn.
     */
    private int pos = 0;
    /**
     * Pen position in pixels: x is where the next glyph starts and y is the text baseline, which
     * is why render starts y at one charHeight rather than 0.
     */
    private int x = LEFT_MARGIN;
    private int y = 0;

    /**
     * Cell size in pixels; render sets both to 20, and addY uses the same text size 20 when it
     * rebuilds the paint.
     */
    private int charWidth;
    private int charHeight;

    private byte[] data;
    private int dataLength;

    private Canvas canvas;
    private Paint paint;
    private int firstChar = 0;
    private AbstractPrinter printer;
    /**
     * Replaced when addY enlarges it and again by the final crop, so canvas must be recreated
     * whenever this changes.
     */
    private Bitmap buffer;

    /**
     * These modes are not reset by render(printer, data), so they carry over from a previous
     * stream rendered by the same instance.
     */
    private CHAR_MODE charMode = CHAR_MODE.NORMAL;
    private LINE_MODE lineMode = LINE_MODE.NORMAL;

    /**
     * Only bmp() reads the alignment; text is always drawn from x onward.
     */
    private ALIGN_TYPE alignType = ALIGN_TYPE.LEFT;

    private enum CHAR_MODE {
        CONDENSE,
        NORMAL,
        DOUBLE
    }

    private enum LINE_MODE {
        CONDENSE,
        NORMAL
    }

    public Image render(final AbstractPrinter printer, final byte[] data) {
        pos = 0;
        firstChar = 0;

        x = LEFT_MARGIN;
        y = 0;

        charWidth = 20;
        charHeight = 20;

        // The bitmap starts wider than needed and 4000 rows tall. With 48 characters per row it is
        // (48 + 8) * 20 = 1120 pixels wide.
        buffer = Bitmap.createBitmap((printer.getCharPerRow() + 8) * charWidth, 4000, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(buffer);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface monospace = Typeface.MONOSPACE;
        paint.setTypeface(monospace);
        paint.setTextSize(charHeight);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // Fills the whole bitmap white with the same paint, then switches the paint to black for
        // text.
        canvas.drawRect(0, 0, buffer.getWidth(), buffer.getHeight(), paint);
        paint.setColor(Color.BLACK);

        y = charHeight;

        this.printer = printer;

        render(data);

        // render(data) has already replaced buffer with the cropped bitmap, so the pixels read
        // here cover only the used area.
        int[] tmpBuffer = new int[buffer.getWidth() * buffer.getHeight()];
        buffer.getPixels(tmpBuffer, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());

        return new Image(buffer.getWidth(), buffer.getHeight(), tmpBuffer, 1);
    }

    private void render(final byte[] data) {
        this.data = data;
        dataLength = data.length;

        // The handlers are tried in this fixed order and the first match wins, so if one printer
        // sequence is a prefix of another, the earlier handler consumes it. A byte that matches
        // none stays in the pending run, since only pos moves.
        while (pos < dataLength) {
            if (reset()) {
                continue;
            }
            if (crlf()) {
                continue;
            }
            if (euro()) {
                continue;
            }
            if (doubleCharOn()) {
                continue;
            }
            if (doubleCharOff()) {
                continue;
            }
            if (condenseCharOn()) {
                continue;
            }
            if (condenseCharOff()) {
                continue;
            }
            if (condenseLineOn()) {
                continue;
            }
            if (condenseLineOff()) {
                continue;
            }
            if (alignCenter()) {
                continue;
            }
            if (alignLeft()) {
                continue;
            }
            if (alignRight()) {
                continue;
            }
            if (bmp()) {
                continue;
            }
            ++pos;
        }
        // Flushes the trailing text only when at least two bytes are pending; a single byte after
        // the last sequence is not drawn.
        if (firstChar < pos - 1) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);
        }
        // Crops to the row width plus a margin on both sides, and to one line below the last
        // baseline. With 48 characters per row the width becomes 48 * 20 + 60 = 1020.
        buffer = Bitmap.createBitmap(buffer, 0, 0, (printer.getCharPerRow() * charWidth) + LEFT_MARGIN * 2, y + charHeight);
    }

    private boolean reset() {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT);
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);

            // The line advance uses the line mode in force before the reset. Both modes go back to
            // NORMAL afterwards, while the alignment is kept.
            addY(charHeight);
            x = LEFT_MARGIN;
            pos += seq.length;
            firstChar = pos;

            charMode = CHAR_MODE.NORMAL;
            lineMode = LINE_MODE.NORMAL;
            return true;
        }
        return false;
    }

    private boolean crlf() {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF);
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);

            addY(charHeight);
            x = LEFT_MARGIN;
            pos += seq.length;
            firstChar = pos;
            return true;
        }
        return false;
    }

    private boolean euro() {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.EURO);
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);

            // The euro glyph is drawn on the current line right after the pending text, so the
            // line continues instead of breaking.
            drawText("€");
            pos += seq.length;
            firstChar = pos;
            return true;
        }
        return false;
    }

    private boolean doubleCharOn() {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON);
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            // The pending text is drawn before the mode changes, so it keeps the scale that was
            // active when it was read; the other mode handlers follow the same order.
            drawText(line);

            charMode = CHAR_MODE.DOUBLE;
            pos += seq.length;
            firstChar = pos;
            return true;
        }
        return false;
    }

    private boolean doubleCharOff() {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_OFF);
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);

            charMode = CHAR_MODE.NORMAL;
            pos += seq.length;
            firstChar = pos;
            return true;
        }
        return false;
    }

    private boolean condenseCharOn() {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_ON);
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);

            charMode = CHAR_MODE.CONDENSE;
            pos += seq.length;
            firstChar = pos;
            return true;
        }
        return false;
    }

    private boolean condenseCharOff() {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_OFF);
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);

            charMode = CHAR_MODE.NORMAL;
            pos += seq.length;
            firstChar = pos;
            return true;
        }
        return false;
    }

    private boolean condenseLineOn() {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_ON);
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);

            lineMode = LINE_MODE.CONDENSE;
            pos += seq.length;
            firstChar = pos;
            return true;
        }
        return false;
    }

    private boolean condenseLineOff() {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_OFF);
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);

            lineMode = LINE_MODE.NORMAL;
            pos += seq.length;
            firstChar = pos;
            return true;
        }
        return false;
    }

    private boolean alignCenter() {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_CENTER);
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);

            alignType = ALIGN_TYPE.CENTER;
            pos += seq.length;
            firstChar = pos;
            return true;
        }
        return false;
    }

    private boolean alignLeft() {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_LEFT);
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);

            alignType = ALIGN_TYPE.LEFT;
            pos += seq.length;
            firstChar = pos;
            return true;
        }
        return false;
    }

    private boolean alignRight() {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_RIGHT);
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);

            alignType = ALIGN_TYPE.RIGHT;
            pos += seq.length;
            firstChar = pos;
            return true;
        }
        return false;
    }

    private boolean bmp() {
        // Bytes 29 and 42 start a raster image: a width byte counted in units of 8 columns, a
        // height byte counted in units of 8 rows, then the column data. Java bytes are signed, so
        // a value of 128 or more gives a negative size.
        byte[] seq = {29, 42};
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);

            addY(charHeight);

            pos += seq.length;
            // Example: width byte 2 and height byte 3 give 16 columns of 3 bytes each, which is 24
            // pixel rows from 48 data bytes. Reading past the end of data throws
            // ArrayIndexOutOfBoundsException.
            int w = data[pos++] * 8;
            int h = data[pos++];

            int white = Color.WHITE;
            int black = Color.BLACK;
            int imageX = LEFT_MARGIN;
            int imageY = y;
            int by;

            switch (alignType) {
                case LEFT:
                    imageX = LEFT_MARGIN;
                    break;
                case RIGHT:
                    // Right alignment puts the image's right edge at the end of the text row.
                    // Centering with 48 characters and w = 16 gives 30 + (960 - 16) / 2 = 502.
                    imageX = LEFT_MARGIN + printer.getCharPerRow() * charWidth - w;
                    break;
                case CENTER:
                    imageX = LEFT_MARGIN + (printer.getCharPerRow() * charWidth - w) / 2;
                    break;
            }

            // Space is reserved before drawing, which may also enlarge buffer so the setPixel
            // calls fit; imageY was taken before this advance.
            addY(h * 8 + charHeight);

            // each byte holds 8 vertical pixels, most significant bit on top
            for (int posX = 0; posX < w; ++posX) {
                // The data runs column by column: for each column, h bytes from top to bottom.
                for (int posY = 0; posY < h; ++posY) {
                    by = data[pos++];
                    for (int bitPosition = 0; bitPosition < 8; ++bitPosition) {
                        buffer.setPixel(imageX + posX, imageY + posY * 8 + bitPosition, ((by >> (7 - bitPosition)) & 0x01) == 1 ? black : white);
                    }
                }
            }

            // After an image the line mode is forced back to NORMAL; the char mode is left
            // unchanged.
            lineMode = LINE_MODE.NORMAL;

            // Skips the three bytes that follow the raster data without reading them; the pending
            // text run then restarts there.
            pos += 3;
            firstChar = pos;
            x = LEFT_MARGIN;
            return true;
        }
        return false;
    }

    private void addY(int charHeight) {
        // The parameter shadows the field, and bmp passes the whole image height plus one line. In
        // CONDENSE mode the advance is halved, including for images.
        if (lineMode == LINE_MODE.NORMAL) {
            y += charHeight;
        } else if (lineMode == LINE_MODE.CONDENSE) {
            y += charHeight / 2;
        }

        // The growth check uses the requested amount. Each call adds 1800 rows at most once,
        // copying the old pixels onto a white background.
        if (y + charHeight > buffer.getHeight()) {
            Bitmap newBitmap = Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight() + 1800, buffer.getConfig());
            Canvas surface = new Canvas(newBitmap);

            Paint white = new Paint();
            white.setTypeface(Typeface.MONOSPACE);
            white.setTextSize(20.0f);
            white.setColor(Color.WHITE);
            white.setStyle(Paint.Style.FILL);
            surface.drawRect(0, 0, newBitmap.getWidth(), newBitmap.getHeight(), white);

            surface.drawBitmap(buffer, 0, 0, white);

            buffer = newBitmap;

            // canvas and paint are recreated for the new bitmap, and the paint gets size 20, the
            // same as charHeight.
            canvas = new Canvas(buffer);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.MONOSPACE);
            paint.setTextSize(20.0f);
            paint.setColor(Color.BLACK);
        }
    }

    /**
     * Scaling is done through the paint, and the coordinates are used unscaled; x moves by
     * the scaled cell width for each character.
     */
    private void drawText(String line) {
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        switch (charMode) {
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
        switch (lineMode) {
            case CONDENSE:
                scaleY = 0.5f;
                break;
            case NORMAL:
                scaleY = 1.0f;
                break;
        }

        float textSize = paint.getTextSize();

        // The size is scaled by scaleY and the horizontal stretch is set to scaleX / scaleY, so
        // glyph width follows scaleX. DOUBLE characters in a CONDENSE line get size 10 and stretch
        // 4, as wide as size 20 doubled.
        paint.setTextSize(textSize * scaleY);
        paint.setTextScaleX(scaleX / scaleY);

        // Each character is drawn on its own at a fixed cell pitch of (int)(20 * scaleX), which is
        // 10, 20 or 40 pixels. Nothing wraps, so text past the row width is cut off by the final
        // crop.
        for (int i = 0; i < line.length(); ++i) {
            canvas.drawText(line.substring(i, i + 1), x, y, paint);
            x += (int) (charWidth * scaleX);
        }

        // Sets the text size back to the original textSize.
        paint.setTextSize(textSize);
        paint.setTextScaleX(textSize * (1.0f / scaleX));
    }

    private boolean isSeq(byte[] data, int dataLength, int pos, byte[] escSequence) {
        int l = escSequence.length;
        // Returns false when the sequence would run past dataLength, so a partial sequence at the
        // end of the data is treated as text.
        if (pos + l > dataLength) {
            return false;
        }
        for (int i = 0; i < l; ++i) {
            if (data[pos + i] != escSequence[i]) {
                return false;
            }
        }
        return true;
    }

    private enum ALIGN_TYPE {
        LEFT,
        RIGHT,
        CENTER
    }
}
