/*
 * Renders a byte stream of printer commands into a raster preview image of the printed output.
 * render sets up a white canvas and font metrics, then renderData walks the bytes and tries each
 * command matcher at the current position in a fixed order; a byte that no matcher takes is
 * treated as text. Each matcher first draws the pending text run from lineStart to pos in the
 * current style, then applies its effect and moves both indexes past the sequence. Pen position,
 * style and alignment are instance fields shared by all methods. The canvas grows in advanceY and
 * is cropped to the paper width at the end.
 */
package root.throw_;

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

public final class EscPosRenderer implements PrinterRenderer {
    
    /**
     * Builds a new renderer on every call, so no two renders share the cursor and style fields
     * below.
     */
    public static final class Factory implements PrinterRendererFactory{
        
        public final PrinterRenderer createInstance() {
            return new EscPosRenderer();
        }
    }
     
    
    private Graphics2D graphics;
    private BufferedImage image;
    
    /**
     * Left margin in pixels. The final crop adds 60 to the paper width, which gives this same
     * margin on both sides.
     */
    private static final int START_X = 30;
    
    /**
     * Index of the next byte to examine in input. The bytes from lineStart up to pos are text not
     * yet drawn.
     */
    private int pos = 0;
    /**
     * Horizontal pen position in unscaled pixels. drawText advances it, and line breaks reset it
     * to START_X.
     */
    private int xPos = START_X;
    /**
     * Baseline of the current text line in unscaled pixels. render starts it at charHeight so the
     * first line is not clipped at the top.
     */
    private int yPos = 0;
    private int lineStart = 0;
    /**
     * Pixel size of one monospaced cell, measured from the font in render. Every horizontal and
     * vertical step is based on these two values.
     */
    private int charWidth;
    private int charHeight;
    private int lineWidth;
    
    private AbstractPrinter escPrinter;
    
    private int dataLength;
    private byte[] input;
    
    /**
     * Current style. The text-style matchers change it, and it is read when the pending text is
     * flushed.
     */
    private CharSize charSize = CharSize.NORMAL;
    private HeightScale heightScale = HeightScale.NORMAL;
    private Alignment alignment = Alignment.LEFT;
    
    /**
     * Horizontal glyph scale used by drawText: 0.5, 1 or 2.
     */
    enum CharSize {
        CONDENSE,
        NORMAL,
        DOUBLE
    }
    
    /**
     * Vertical glyph scale. It also halves the line advance in advanceY.
     */
    enum HeightScale {
        CONDENSE,
        NORMAL
    }
    
    /**
     * drawText ignores this value; only matchBitImage reads it, to place bitmaps.
     */
    enum Alignment {
        LEFT, 
        RIGHT, 
        CENTER
    }
    
    public EscPosRenderer() {}
    
    /**
     * Resets all cursor and style fields before drawing, because the same instance may render
     * several streams.
     */
    public final Image render(AbstractPrinter printer, byte[] data) {
        lineStart = 0;
        pos = 0;
        xPos = START_X;
        yPos = 0;
        charSize = CharSize.NORMAL;
        heightScale = HeightScale.NORMAL;
        alignment = Alignment.LEFT;
        lineStart = 0;
        
        // Starts with a fixed 1200 by 1200 white canvas. advanceY makes it taller when needed, and
        // renderData crops it at the end.
        image = new BufferedImage(1200, 1200, BufferedImage.TYPE_INT_RGB);
        graphics = image.createGraphics();
        graphics.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 20));
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, 1200, 1200);
        graphics.setColor(Color.BLACK);
        
        // Measures a single glyph. Every character is drawn on a grid of this fixed width,
        // whatever its own advance.
        charWidth = graphics.getFontMetrics().stringWidth("x");
        charHeight = graphics.getFontMetrics().getHeight();
        yPos = charHeight;
        
        escPrinter = printer;
        lineWidth = printer.getCharPerRow() * charWidth;
        
        renderData(data);
        
        // Passes the raster's backing int array of RGB pixels directly to Image.
        int[] imageData = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        return new Image(image.getWidth(), image.getHeight(), imageData, 1);
    }
    
    private void renderData(byte[] data) {
        input = data;
        dataLength = data.length;
        // The matchers are tried in this order at each position, so when two sequences share a
        // prefix, the one tried first wins. A byte that matches nothing stays in the pending text
        // run.
        while (pos < dataLength) {
            if (!matchDefault()) {
                if (!matchCrlf()) {
                    if (!matchEuro()) {
                        if (!matchDoubleOn()) {
                            if (!matchDoubleOff()) {
                                if (!matchCondenseOn()) {
                                    if (!matchCondenseOff()) {
                                        if (!matchHeightOn()) {
                                            if (!matchHeightOff()) {
                                                if (!matchAlignCenter()) {
                                                    if (!matchAlignLeft()) {
                                                        if (!matchAlignRight()) {
                                                            if (!matchBitImage()) {
                                                                pos++;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Draws the text left after the last matched sequence, using the style in effect at the
        // end.
        if (lineStart < pos - 1) {
            String line = new String(data, lineStart, pos - lineStart, escPrinter.getCharset());
            drawText(line);
        }
        // Crops to the paper width plus margins and one line below the last baseline. With 48
        // characters per row and charWidth 12, the image is 636 pixels wide. drawImage clips
        // whatever lies outside the new buffer.
        final BufferedImage newBuffer = new BufferedImage((escPrinter.getCharPerRow() * charWidth) + 60, yPos + charHeight, BufferedImage.TYPE_INT_RGB);
        final Graphics2D newG2 = newBuffer.createGraphics();
        newG2.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 20));
        newG2.setBackground(Color.WHITE);
        newG2.clearRect(0, 0, (escPrinter.getCharPerRow() * charWidth) + 60, yPos + charHeight);
        newG2.setColor(Color.BLACK);
        newG2.drawImage(image, null, 0, 0);
        image = newBuffer;
        graphics = newG2;
    }
    
    /**
     * Ends the line and also resets width and height scaling to normal. Alignment is kept.
     */
    private boolean matchDefault() {
        byte[] seq = escPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT);
        if (matchesAt(input, dataLength, pos, seq)) {
            String line = new String(input, lineStart, pos - lineStart, escPrinter.getCharset());
            drawText(line);
            // Advances by the height scale that was active before the reset below, so a condensed
            // line steps half a line.
            advanceY(charHeight);
            xPos = START_X;
            pos += seq.length;
            lineStart = pos;
            charSize = CharSize.NORMAL;
            heightScale = HeightScale.NORMAL;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Ends the line like matchDefault but keeps the current style.
     */
    private boolean matchCrlf() {
        byte[] seq = escPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF);
        if (matchesAt(input, dataLength, pos, seq)) {
            String line = new String(input, lineStart, pos - lineStart, escPrinter.getCharset());
            drawText(line);
            advanceY(charHeight);
            xPos = START_X;
            pos += seq.length;
            lineStart = pos;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The euro sign is drawn as a separate glyph at xPos, so it takes one cell and the text
     * continues on the same line.
     */
    private boolean matchEuro() {
        byte[] seq = escPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.EURO);
        if (matchesAt(input, dataLength, pos, seq)) {
            String line = new String(input, lineStart, pos - lineStart, escPrinter.getCharset());
            drawText(line);
            drawText("€");
            pos += seq.length;
            lineStart = pos;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Like every style matcher, it flushes the pending text before changing state, so text before
     * the sequence keeps the old style.
     */
    private boolean matchDoubleOn() {
        byte[] seq = escPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON);
        if (matchesAt(input, dataLength, pos, seq)) {
            String line = new String(input, lineStart, pos - lineStart, escPrinter.getCharset());
            drawText(line);
            charSize = CharSize.DOUBLE;
            pos += seq.length;
            lineStart = pos;
            return true;
        } else {
            return false;
        }
    }
    
    private boolean matchDoubleOff() {
        byte[] seq = escPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_OFF);
        if (matchesAt(input, dataLength, pos, seq)) {
            String line = new String(input, lineStart, pos - lineStart, escPrinter.getCharset());
            drawText(line);
            charSize = CharSize.NORMAL;
            pos += seq.length;
            lineStart = pos;
            return true;
        } else {
            return false;
        }
    }
    
    private boolean matchCondenseOn() {
        byte[] seq = escPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_ON);
        if (matchesAt(input, dataLength, pos, seq)) {
            String line = new String(input, lineStart, pos - lineStart, escPrinter.getCharset());
            drawText(line);
            charSize = CharSize.CONDENSE;
            pos += seq.length;
            lineStart = pos;
            return true;
        } else {
            return false;
        }
    }
    
    private boolean matchCondenseOff() {
        byte[] seq = escPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_OFF);
        if (matchesAt(input, dataLength, pos, seq)) {
            String line = new String(input, lineStart, pos - lineStart, escPrinter.getCharset());
            drawText(line);
            charSize = CharSize.NORMAL;
            pos += seq.length;
            lineStart = pos;
            return true;
        } else {
            return false;
        }
    }
    
    private boolean matchHeightOn() {
        byte[] seq = escPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_ON);
        if (matchesAt(input, dataLength, pos, seq)) {
            String line = new String(input, lineStart, pos - lineStart, escPrinter.getCharset());
            drawText(line);
            heightScale = HeightScale.CONDENSE;
            pos += seq.length;
            lineStart = pos;
            return true;
        } else {
            return false;
        }
    }
    
    private boolean matchHeightOff() {
        byte[] seq = escPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_OFF);
        if (matchesAt(input, dataLength, pos, seq)) {
            String line = new String(input, lineStart, pos - lineStart, escPrinter.getCharset());
            drawText(line);
            heightScale = HeightScale.NORMAL;
            pos += seq.length;
            lineStart = pos;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Alignment only affects bitmaps drawn later; text positions do not change.
     */
    private boolean matchAlignCenter() {
        byte[] seq = escPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_CENTER);
        if (matchesAt(input, dataLength, pos, seq)) {
            String line = new String(input, lineStart, pos - lineStart, escPrinter.getCharset());
            drawText(line);
            alignment = Alignment.CENTER;
            pos += seq.length;
            lineStart = pos;
            return true;
        } else {
            return false;
        }
    }
    
    private boolean matchAlignLeft() {
        byte[] seq = escPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_LEFT);
        if (matchesAt(input, dataLength, pos, seq)) {
            String line = new String(input, lineStart, pos - lineStart, escPrinter.getCharset());
            drawText(line);
            alignment = Alignment.LEFT;
            pos += seq.length;
            lineStart = pos;
            return true;
        } else {
            return false;
        }
    }
    
    private boolean matchAlignRight() {
        byte[] seq = escPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_RIGHT);
        if (matchesAt(input, dataLength, pos, seq)) {
            String line = new String(input, lineStart, pos - lineStart, escPrinter.getCharset());
            drawText(line);
            alignment = Alignment.RIGHT;
            pos += seq.length;
            lineStart = pos;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * After the header, the data holds w columns of h bytes each. Each byte covers eight vertical
     * pixels, with the top pixel in its most significant bit.
     */
    private boolean matchBitImage() {
        // GS * : downloaded bit image, followed by width/8, height/8 and column data
        byte[] seq = new byte[]{29, 42};
        // hasBitImageData must confirm the whole data block is present; otherwise the sequence is
        // not matched, and its bytes are handled as ordinary input one at a time.
        if (matchesAt(input, dataLength, pos, seq) && hasBitImageData(pos + seq.length)) {
            String line = new String(input, lineStart, pos - lineStart, escPrinter.getCharset());
            drawText(line);
            pos += 2;
            // The first header byte counts groups of 8 columns and the second counts bytes per
            // column. For header bytes 2 and 3, the bitmap is 16 pixels wide and 24 tall and reads
            // 48 data bytes.
            int w = (input[pos++] & 0xFF) << 3;
            int h = input[pos++] & 0xFF;
            int white = Color.WHITE.getRGB();
            int black = Color.BLACK.getRGB();
            BufferedImage bitmap = new BufferedImage(w, h << 3, BufferedImage.TYPE_INT_RGB);
            for (int posX = 0; posX < w; posX++) {
                for (int posY = 0; posY < h; posY++) {
                    byte b = input[pos++];
                    for (int bitPosition = 0; bitPosition < 8; bitPosition++) {
                        bitmap.setRGB(posX, (posY << 3) + bitPosition, ((b >> (7 - bitPosition)) & 1) == 1 ? black : white);
                    }
                }
            }
            // With 48 characters, charWidth 12 and w 160, LEFT gives x 30, RIGHT gives
            // 30+576-160=446 and CENTER gives 30+(576-160)/2=238.
            int x1 = START_X;
            switch (alignment) {
                case LEFT:
                    x1 = START_X;
                    break;
                case RIGHT:
                    x1 = START_X + (escPrinter.getCharPerRow() * charWidth) - w;
                    break;
                case CENTER:
                    x1 = START_X + ((escPrinter.getCharPerRow() * charWidth) - w) / 2;
                    break;
            }
            int qrCodeY = yPos;
            // Advances first, so if the bitmap crosses the old bottom edge, the canvas has already
            // grown and graphics points at the new buffer before the bitmap is drawn.
            advanceY((h << 3) + charHeight);
            graphics.drawImage(bitmap, x1, qrCodeY, w, h << 3, null);
            heightScale = HeightScale.NORMAL; //Podla QRCodu sa ma vratit na normal heigth
            pos += 3; //Podla QRCodu preskakujem este 2+1 bajt
            lineStart = pos;
            xPos = START_X;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Checks that both header bytes exist, that neither is zero, and that at least w*h data bytes
     * follow the header.
     */
    private boolean hasBitImageData(int headerPos) {
        if (headerPos + 2 > dataLength) {
            return false;
        }
        int w = (input[headerPos] & 0xFF) << 3;
        int h = input[headerPos + 1] & 0xFF;
        if (w == 0 || h == 0) {
            return false;
        }
        // Computed as a long and compared with the bytes remaining after the two header bytes.
        return (long) w * h <= dataLength - (headerPos + 2);
    }
    
    /**
     * Moves the baseline down by lineHeight, or by half of it under condensed height with integer
     * division. If the baseline passes the bottom edge, the canvas is copied into one 1200 pixels
     * taller.
     */
    private void advanceY(int lineHeight) {
        if (heightScale == HeightScale.NORMAL) {
            yPos += lineHeight;
        } else if (heightScale == HeightScale.CONDENSE) {
            yPos += lineHeight / 2;
        }
        if (yPos > image.getHeight()) {
            final BufferedImage newBuffer = new BufferedImage(1200, image.getHeight() + 1200, BufferedImage.TYPE_INT_RGB);
            final Graphics2D newG2 = newBuffer.createGraphics();
            newG2.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 20));
            newG2.setBackground(Color.WHITE);
            newG2.clearRect(0, 0, 1200, image.getHeight() + 1200);
            newG2.setColor(Color.BLACK);
            newG2.drawImage(image, null, 0, 0);
            image = newBuffer;
            graphics = newG2;
        }
    }
    
    /**
     * Draws each character in its own cell so that the scaled pitch stays exact. In double width,
     * each character moves xPos by 2*charWidth.
     */
    private void drawText(String line) {
        double scaleX = 1;
        double scaleY = 1;
        switch (charSize) {
            case CONDENSE:
                scaleX = 0.5;
                break;
            case NORMAL:
                scaleX = 1;
                break;
            case DOUBLE:
                scaleX = 2;
                break;
        }
        switch (heightScale) {
            case CONDENSE:
                scaleY = 0.5;
                break;
            case NORMAL:
                scaleY = 1;
                break;
        }
        // The scale is applied to the shared graphics and removed at the end, so later drawing is
        // unaffected.
        graphics.scale(scaleX, scaleY);
        int i = 0;
        while (i < line.length()) {
            // Coordinates are divided by the scale so that, after scaling, each glyph lands at the
            // unscaled pen position. For example, with scaleX 2 and xPos 30, the glyph is drawn at
            // 15 and appears at 30.
            graphics.drawString(line.substring(i, i + 1), (int) (xPos / scaleX), (int) (yPos / scaleY));
            xPos += (int) (charWidth * scaleX);
            i++;
        }
        graphics.scale(1.0 / scaleX, 1.0 / scaleY);
    }
    
    /**
     * Returns true only if every byte of escSequence equals the bytes of data starting at pos.
     */
    private static boolean matchesAt(byte[] data, int dataLength, int pos, byte[] escSequence) {
        int len = escSequence.length;
        
        // The bounds check comes before the loop, so a sequence that runs past the end of the data
        // never reads beyond dataLength.
        if (pos + len > dataLength) {
            return false;
        }
        
        final int length = escSequence.length;
        for (int i = 0; i < length; i++) {
            if (data[pos + i] != escSequence[i]) {
                return false;
            }
        }
        
        return true;
    }
}
