/*
 * Renders a receipt printer's raw byte stream into a bitmap so printed output can be shown on the
 * desktop. The public render resets per-call state, creates a 1200×1200 white canvas and hands the
 * bytes to a scanning loop. That loop tests each position against the printer's escape sequences.
 * On a match, the text pending since the last sequence is drawn in the current modes, then the
 * modes, pen position or an inline bitmap are updated. The canvas grows downward as lines are
 * added and is finally cropped to the receipt's width and used height.
 */
package sk.renbelix.platform.desktop.printer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import sk.renbelix.common.image.Image;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.PrinterRenderer;
import sk.renbelix.ekasask.printer.PrinterRendererFactory;

/**
 * Holds mutable scan and pen state in fields, so one instance must not render two streams at the
 * same time.
 */
public class AwtPrinterRenderer implements PrinterRenderer {
    private static final int LEFT_MARGIN = 30;
    private AbstractPrinter printer;
    private Graphics2D g2;
    private BufferedImage buffer;
    private int dataLength;
    private byte[] data;
    /**
     * Bytes from firstChar up to pos are plain text not yet drawn; each matched sequence flushes
     * them and sets firstChar just past itself.
     */
    private int pos = 0;
    /**
     * Pen position in canvas pixels; y is the text baseline, not the top of the line.
     */
    private int x = LEFT_MARGIN;
    private int y = 0;
    private int charWidth;
    private int charHeight;
    private int maxWidth;
    private CHAR_MODE charMode = CHAR_MODE.NORMAL;
    private LINE_MODE lineMode = LINE_MODE.NORMAL;
    private ALIGN_TYPE alignType = ALIGN_TYPE.LEFT;
    private int firstChar = 0;

    /**
     * Every field is reset first because the same instance may be reused for several receipts.
     * firstChar is assigned twice with the same value.
     */
    @Override
    public Image render(AbstractPrinter printer, byte[] data) {
        firstChar = 0;
        this.pos = 0;
        x = LEFT_MARGIN;
        y = 0;
        charMode = CHAR_MODE.NORMAL;
        lineMode = LINE_MODE.NORMAL;
        alignType = ALIGN_TYPE.LEFT;
        firstChar = 0;
        buffer = new BufferedImage(1200, 1200, BufferedImage.TYPE_INT_RGB);
        g2 = buffer.createGraphics();
        g2.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 20));
        g2.setBackground(Color.WHITE);
        g2.clearRect(0, 0, 1200, 1200);
        g2.setColor(Color.BLACK);
        charWidth = g2.getFontMetrics().stringWidth("x");
        charHeight = g2.getFontMetrics().getHeight();
        // drawString places text on its baseline, so the first line starts one line height down to
        // keep its glyphs inside the canvas.
        y = charHeight;
        this.printer = printer;
        maxWidth = printer.getCharPerRow() * charWidth;
        render(data);

        // By this point the inner render has replaced buffer with the cropped copy, so these
        // pixels are the final image.
        final int[] ib = ((DataBufferInt) buffer.getRaster().getDataBuffer()).getData();
        return new Image(buffer.getWidth(), buffer.getHeight(), ib, BufferedImage.TYPE_INT_RGB);
    }

    private void render(byte[] data) {
        this.data = data;
        dataLength = data.length;
        // Matchers are tried in a fixed order and the first match wins, so a sequence that is a
        // prefix of a later one would shadow it. A byte matching none stays in the pending text.
        while (pos < dataLength) {
            if (reset()) continue;
            if (crlf()) continue;
            if (euro()) continue;
            if (doubleCharOn()) continue;
            if (doubleCharOff()) continue;
            if (condenseCharOn()) continue;
            if (condenseCharOff()) continue;
            if (condenseLineOn()) continue;
            if (condenseLineOff()) continue;
            if (alignCenter()) continue;
            if (alignLeft()) continue;
            if (alignRight()) continue;
            if (bmp()) continue;
            pos++;
        }
        // pos equals dataLength here, so this draws the trailing text after the last sequence when
        // it spans at least two bytes.
        if (firstChar < pos - 1) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);
        }
        // Crops to the row width plus both margins and one line below the last baseline. For
        // example, 42 characters per row at a 12-pixel char width gives 504 + 60 = 564 pixels
        // wide.
        BufferedImage newBuffer = new BufferedImage(printer.getCharPerRow() * charWidth + LEFT_MARGIN * 2, y + charHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D newG2 = newBuffer.createGraphics();
        newG2.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 20));
        newG2.setBackground(Color.WHITE);
        newG2.clearRect(0, 0, printer.getCharPerRow() * charWidth + LEFT_MARGIN * 2, y + charHeight);
        newG2.setColor(Color.BLACK);
        newG2.drawImage(buffer, null, 0, 0);
        buffer = newBuffer;
        this.g2 = newG2;
    }

    /**
     * Besides breaking the line, the default sequence drops double, condensed and line-condensed
     * modes but keeps the current alignment.
     */
    private boolean reset() {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT);
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);
            addY(charHeight);
            x = LEFT_MARGIN;
            pos += seq.length;
            firstChar = pos;
            charMode = CHAR_MODE.NORMAL;
            lineMode = LINE_MODE.NORMAL;
            return true;
        } else return false;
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
        } else return false;
    }

    /**
     * The euro sign is drawn as its own glyph in the current modes, so it advances x by one
     * character cell.
     */
    private boolean euro() {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.EURO);
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);
            drawText("\u20ac");
            pos += seq.length;
            firstChar = pos;
            return true;
        } else return false;
    }

    /**
     * The pending text is drawn before the mode changes, so the old width applies to everything
     * before the sequence. The other mode toggles below follow the same pattern.
     */
    private boolean doubleCharOn() {
        byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON);
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);
            charMode = CHAR_MODE.DOUBLE;
            pos += seq.length;
            firstChar = pos;
            return true;
        } else return false;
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
        } else return false;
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
        } else return false;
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
        } else return false;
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
        } else return false;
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
        } else return false;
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
        } else return false;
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
        } else return false;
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
        } else return false;
    }

    /**
     * Unlike the other matchers, this sequence is fixed rather than taken from the printer.
     */
    private boolean bmp() {
        byte[] seq = new byte[]{0x1d, 0x2a};
        if (isSeq(data, dataLength, pos, seq)) {
            String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
            drawText(line);
            pos += seq.length;
            // width is given in units of 8 pixels, height in bands of 8 pixels;
            // each data byte holds 8 vertical pixels of one column, most significant bit on top
            int w = data[pos++] * 8;
            // As a worked case, a width byte of 2 and a height byte of 3 give a 16×24 image built
            // from 16 × 3 = 48 data bytes, read column by column.
            final int h = data[pos++];
            final int white = Color.WHITE.getRGB();
            final int black = Color.BLACK.getRGB();
            final BufferedImage image = new BufferedImage(w, h * 8, BufferedImage.TYPE_INT_RGB);
            for (int posX = 0; posX < w; posX++)
                for (int posY = 0; posY < h; posY++) {
                    byte b = data[pos++];
                    for (int bitPosition = 0; bitPosition < 8; bitPosition++) {
                        image.setRGB(posX, posY * 8 + bitPosition, ((b >> (7 - bitPosition)) & 1) == 1 ? black : white);
                    }
                }
            // This local x is the image's left edge and shadows the pen field, which is reset
            // separately after drawing.
            int x = LEFT_MARGIN;
            switch (alignType) {
                case LEFT:
                    x = LEFT_MARGIN;
                    break;
                case RIGHT:
                    // Right and center placement use the text area width, charPerRow × charWidth.
                    // With 480 pixels of text area and a 16-pixel image, center gives 30 + 232 =
                    // 262.
                    x = LEFT_MARGIN + printer.getCharPerRow() * charWidth - w;
                    break;
                case CENTER:
                    x = LEFT_MARGIN + (printer.getCharPerRow() * charWidth - w) / 2;
                    break;
            }
            final int qrCodeY = y;
            // Advances past the image plus one line before drawing. If the canvas grows, g2 is
            // replaced, so the draw must come after this call.
            addY(h * 8 + charHeight);
            g2.drawImage(image, x, qrCodeY, w, h * 8, null);
            lineMode = LINE_MODE.NORMAL;
            // Skips three more bytes that follow the pixel data, then resumes text collection
            // there.
            pos += 3;
            firstChar = pos;
            this.x = LEFT_MARGIN;
            return true;
        } else return false;
    }

    /**
     * Condensed lines advance by half the height, e.g. 24 pixels become 12. When the baseline
     * passes the canvas bottom, the canvas is copied into one 1200 pixels taller, and the width
     * stays fixed at 1200.
     */
    private void addY(int charHeight) {
        if (lineMode == LINE_MODE.NORMAL) y += charHeight;
        else if (lineMode == LINE_MODE.CONDENSE) y += charHeight / 2;
        if (y > buffer.getHeight()) {
            BufferedImage newBuffer = new BufferedImage(1200, buffer.getHeight() + 1200, BufferedImage.TYPE_INT_RGB);
            Graphics2D newG2 = newBuffer.createGraphics();
            newG2.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 20));
            newG2.setBackground(Color.WHITE);
            newG2.clearRect(0, 0, 1200, buffer.getHeight() + 1200);
            newG2.setColor(Color.BLACK);
            newG2.drawImage(buffer, null, 0, 0);
            buffer = newBuffer;
            g2 = newG2;
        }
    }

    /**
     * Applies horizontal and vertical scale factors by scaling the graphics context. Coordinates
     * are divided by the same factors, so each glyph still lands at the unscaled pen position.
     */
    private void drawText(String line) {
        double scaleX = 1;
        double scaleY = 1;
        switch (charMode) {
            case CONDENSE:
                scaleX = 0.5;
                break;
            case NORMAL:
                scaleX = 1.0;
                break;
            case DOUBLE:
                scaleX = 2.0;
                break;
        }
        switch (lineMode) {
            case CONDENSE:
                scaleY = 0.5;
                break;
            case NORMAL:
                scaleY = 1.0;
                break;
        }
        g2.scale(scaleX, scaleY);
        // Draws one character at a time so each occupies a fixed cell of charWidth × scaleX. In
        // double mode with a 12-pixel char width, x advances 24 per character and is drawn at x/2
        // in scaled space.
        for (int i = 0; i < line.length(); i++) {
            g2.drawString(line.substring(i, i + 1), (int) (x / scaleX), (int) (y / scaleY));
            x += (int) (charWidth * scaleX);
        }
        // Undoes the scaling so later drawing, such as bitmaps, uses unscaled coordinates.
        g2.scale(1.0 / scaleX, 1.0 / scaleY);
    }

    /**
     * Returns false when the sequence would run past the end of the data, so a partial sequence at
     * the tail is treated as text.
     */
    private boolean isSeq(byte[] data, int dataLength, int pos, byte[] escSequence) {
        int l = escSequence.length;
        if (pos + l > dataLength) return false;
        for (int i = 0; i < l; i++) {
            if (data[pos + i] != escSequence[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each call returns a fresh renderer, so callers using separate instances do not share scan
     * state.
     */
    public static class Factory implements PrinterRendererFactory {
        @Override
        public PrinterRenderer createInstance() {
            return new AwtPrinterRenderer();
        }
    }

    /**
     * Alignment persists across line breaks and resets, and affects only bitmap placement, not
     * text.
     */
    private enum ALIGN_TYPE {
        LEFT, RIGHT, CENTER
    }

    /**
     * Horizontal scale for text: condense halves the width, double doubles it.
     */
    private enum CHAR_MODE {
        CONDENSE, NORMAL, DOUBLE
    }

    /**
     * Vertical mode halves both glyph height and line advance when condensed.
     */
    private enum LINE_MODE {
        CONDENSE, NORMAL
    }
}
