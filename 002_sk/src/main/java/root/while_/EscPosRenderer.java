/*
 * Turns a printer byte stream into a bitmap by scanning the bytes, cutting them into text runs at
 * each recognised control sequence, and drawing each run in a monospaced font on a canvas that
 * grows as needed. render resets all per-call state, builds a white 1200x1200 canvas, measures the
 * font, then hands the bytes to printData, which tries each sequence at the current position. A
 * matching try method draws the pending run from lineStart to position, updates cursor, width,
 * height or alignment state, and moves position and lineStart past the sequence. All of this lives
 * in instance fields, so one instance renders one stream at a time.
 */
package root.while_;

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
	 * Pixel offset where each line and left-aligned image begins; the final canvas adds it on both
	 * sides of the printable width.
	 */
	private static final int MARGIN = 30;

	/**
	 * Index of the byte being examined; bytes between lineStart and this index are the text not
	 * yet drawn.
	 */
	private int position = 0;
	/**
	 * Reset to MARGIN only by line breaks and images, so text after a style or alignment change
	 * continues on the same row.
	 */
	private int cursorX = MARGIN;
	/**
	 * Baseline of the current text row, not its top.
	 */
	private int cursorY = 0;

	private AbstractPrinter printer;
	private Graphics2D graphics;

	private BufferedImage image;
	private int charWidth;
	private int lineHeight;
	private int lineWidth;

	private Width widthMode = Width.NORMAL;
	private Height heightMode = Height.NORMAL;
	private Alignment alignment = Alignment.LEFT;

	/**
	 * Start of the pending text run; every try method that matches draws input[lineStart,
	 * position) before moving it.
	 */
	private int lineStart = 0;

	private int inputLength;
	private byte[] input;

	/**
	 * CONDENSE halves both the glyph scale in drawLine and the row advance in advanceLine.
	 */
	enum Height {
		CONDENSE, NORMAL
	}

	/**
	 * Maps in drawLine to horizontal scale factors 0.5, 1 and 2.
	 */
	enum Width {
		CONDENSE, NORMAL, DOUBLE
	}

	/**
	 * Read only by tryImage to place bitmaps; drawLine always starts text at cursorX.
	 */
	enum Alignment {
		LEFT, RIGHT, CENTER
	}

	@Override
	public final Image render(AbstractPrinter printer, byte[] data) {
		this.lineStart = 0;

		this.position = 0;
		this.cursorX = MARGIN;
		this.cursorY = 0;

		this.widthMode = Width.NORMAL;
		this.heightMode = Height.NORMAL;
		this.alignment = Alignment.LEFT;

		this.lineStart = 0;
		// Starting canvas; advanceLine adds 1200 rows each time the cursor passes its bottom, and
		// printData crops it at the end.
		this.image = new BufferedImage(1200, 1200, BufferedImage.TYPE_INT_RGB);
		this.graphics = image.createGraphics();
		this.graphics.setFont(new Font("Monospaced", Font.PLAIN, 20));
		this.graphics.setBackground(Color.WHITE);
		this.graphics.clearRect(0, 0, 1200, 1200);
		this.graphics.setColor(Color.BLACK);
		// The font is monospaced, so the width of one glyph is the advance for every character and
		// times charPerRow gives the printable width.
		this.charWidth = graphics.getFontMetrics().stringWidth("x");
		this.lineHeight = graphics.getFontMetrics().getHeight();
		// Starting at one line height keeps the first row's glyphs, drawn above the baseline,
		// inside the canvas.
		this.cursorY = lineHeight;
		this.printer = printer;
		this.lineWidth = printer.getCharPerRow() * charWidth;
		printData(data);
		// printData has replaced image with the cropped TYPE_INT_RGB copy, whose raster is backed
		// by an int buffer, so the cast holds.
		int[] pixels = ((DataBufferInt) this.image.getRaster().getDataBuffer()).getData();
		return new Image(this.image.getWidth(), this.image.getHeight(), pixels, 1);
	}

	private void printData(byte[] data) {
		// Process input data
		this.input = data;
		this.inputLength = data.length;

		// The first try method that matches wins, so order matters when sequences share a prefix;
		// a byte matching none is skipped and stays part of the text run.
		while (this.position < inputLength) {
			if (tryDefault()) {
				continue;
			}
			if (tryCrlf()) {
				continue;
			}
			if (tryEuro()) {
				continue;
			}
			if (tryDoubleOn()) {
				continue;
			}
			if (tryDoubleOff()) {
				continue;
			}
			if (tryCondenseOn()) {
				continue;
			}
			if (tryCondenseOff()) {
				continue;
			}
			if (tryHeightCondenseOn()) {
				continue;
			}
			if (tryHeightCondenseOff()) {
				continue;
			}
			if (tryAlignCenter()) {
				continue;
			}
			if (tryAlignLeft()) {
				continue;
			}
			if (tryAlignRight()) {
				continue;
			}
			if (tryImage()) {
				continue;
			}
			this.position++;
		}
		// Remainder
		if (this.lineStart < this.position - 1) {
			String line = new String(data, this.lineStart, this.position - this.lineStart, this.printer.getCharset());
			this.drawLine(line);
		}

		// Width is the printable row plus both margins; height reaches one line below the last
		// baseline so descenders survive. Drawing the 1200-wide canvas at the origin drops
		// whatever lies outside these bounds.
		BufferedImage newBuffer = new BufferedImage(printer.getCharPerRow() * charWidth + 2 * MARGIN, this.cursorY + this.lineHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D newGraphics = newBuffer.createGraphics();
		newGraphics.setFont(new Font("Monospaced", Font.PLAIN, 20));
		newGraphics.setBackground(Color.WHITE);
		newGraphics.clearRect(0, 0, printer.getCharPerRow() * charWidth + 2 * MARGIN, this.cursorY + this.lineHeight);
		newGraphics.setColor(Color.BLACK);
		newGraphics.drawImage(this.image, null, 0, 0);
		this.image = newBuffer;
		this.graphics = newGraphics;
	}

	/**
	 * Unlike tryCrlf it also resets width and height to NORMAL; advanceLine runs first, so the
	 * break still uses the height mode of the row it ends, and alignment is kept.
	 */
	private boolean tryDefault() {
		byte[] seq = this.printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT);
		if (matches(this.input, this.inputLength, this.position, seq)) {
			String line = new String(this.input, this.lineStart, this.position - this.lineStart, this.printer.getCharset());
			this.drawLine(line);
			this.advanceLine(this.lineHeight);
			this.cursorX = MARGIN;
			this.position += seq.length;
			this.lineStart = this.position;
			this.widthMode = Width.NORMAL;
			this.heightMode = Height.NORMAL;
			return true;
		}
		return false;
	}

	private boolean tryCrlf() {
		byte[] seq = this.printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF);
		if (matches(this.input, this.inputLength, this.position, seq)) {
			String line = new String(this.input, this.lineStart, this.position - this.lineStart, this.printer.getCharset());
			this.drawLine(line);
			this.advanceLine(this.lineHeight);
			this.cursorX = MARGIN;
			this.position += seq.length;
			this.lineStart = this.position;
			return true;
		}
		return false;
	}

	/**
	 * Draws the pending run and then the euro glyph at the cursor, so the row continues with no
	 * line advance.
	 */
	private boolean tryEuro() {
		byte[] seq = this.printer.getEscSequence(PRINT_SEQUENCE_TYPE.EURO);
		if (matches(this.input, this.inputLength, this.position, seq)) {
			String line = new String(this.input, this.lineStart, this.position - this.lineStart, this.printer.getCharset());
			this.drawLine(line);
			this.drawLine("€");
			this.position += seq.length;
			this.lineStart = this.position;
			return true;
		}
		return false;
	}

	/**
	 * The run is drawn before the mode changes so earlier characters keep the old scale.
	 */
	private boolean tryDoubleOn() {
		byte[] seq = this.printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON);
		if (matches(this.input, this.inputLength, this.position, seq)) {
			String line = new String(this.input, this.lineStart, this.position - this.lineStart, this.printer.getCharset());
			this.drawLine(line);
			this.widthMode = Width.DOUBLE;
			this.position += seq.length;
			this.lineStart = this.position;
			return true;
		}
		return false;
	}

	private boolean tryDoubleOff() {
		byte[] seq = this.printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_OFF);
		if (matches(this.input, this.inputLength, this.position, seq)) {
			String line = new String(this.input, this.lineStart, this.position - this.lineStart, this.printer.getCharset());
			this.drawLine(line);
			this.widthMode = Width.NORMAL;
			this.position += seq.length;
			this.lineStart = this.position;
			return true;
		}
		return false;
	}

	private boolean tryCondenseOn() {
		byte[] seq = this.printer.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_ON);
		if (matches(this.input, this.inputLength, this.position, seq)) {
			String line = new String(this.input, this.lineStart, this.position - this.lineStart, this.printer.getCharset());
			this.drawLine(line);
			this.widthMode = Width.CONDENSE;
			this.position += seq.length;
			this.lineStart = this.position;
			return true;
		}
		return false;
	}

	private boolean tryCondenseOff() {
		byte[] seq = this.printer.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_OFF);
		if (matches(this.input, this.inputLength, this.position, seq)) {
			String line = new String(this.input, this.lineStart, this.position - this.lineStart, this.printer.getCharset());
			this.drawLine(line);
			this.widthMode = Width.NORMAL;
			this.position += seq.length;
			this.lineStart = this.position;
			return true;
		}
		return false;
	}

	private boolean tryHeightCondenseOn() {
		byte[] seq = this.printer.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_ON);
		if (matches(this.input, this.inputLength, this.position, seq)) {
			String line = new String(this.input, this.lineStart, this.position - this.lineStart, this.printer.getCharset());
			this.drawLine(line);
			this.heightMode = Height.CONDENSE;
			this.position += seq.length;
			this.lineStart = this.position;
			return true;
		}
		return false;
	}

	private boolean tryHeightCondenseOff() {
		byte[] seq = this.printer.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_OFF);
		if (matches(this.input, this.inputLength, this.position, seq)) {
			String line = new String(this.input, this.lineStart, this.position - this.lineStart, this.printer.getCharset());
			this.drawLine(line);
			this.heightMode = Height.NORMAL;
			this.position += seq.length;
			this.lineStart = this.position;
			return true;
		}
		return false;
	}

	private boolean tryAlignCenter() {
		byte[] seq = this.printer.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_CENTER);
		if (matches(this.input, this.inputLength, this.position, seq)) {
			String line = new String(this.input, this.lineStart, this.position - this.lineStart, this.printer.getCharset());
			this.drawLine(line);
			this.alignment = Alignment.CENTER;
			this.position += seq.length;
			this.lineStart = this.position;
			return true;
		}
		return false;
	}

	private boolean tryAlignLeft() {
		byte[] seq = this.printer.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_LEFT);
		if (matches(this.input, this.inputLength, this.position, seq)) {
			String line = new String(this.input, this.lineStart, this.position - this.lineStart, this.printer.getCharset());
			this.drawLine(line);
			this.alignment = Alignment.LEFT;
			this.position += seq.length;
			this.lineStart = this.position;
			return true;
		}
		return false;
	}

	private boolean tryAlignRight() {
		byte[] seq = this.printer.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_RIGHT);
		if (matches(this.input, this.inputLength, this.position, seq)) {
			String line = new String(this.input, this.lineStart, this.position - this.lineStart, this.printer.getCharset());
			this.drawLine(line);
			this.alignment = Alignment.RIGHT;
			this.position += seq.length;
			this.lineStart = this.position;
			return true;
		}
		return false;
	}

	/**
	 * After the fixed two-byte prefix come a width byte in units of 8 columns, a height byte in
	 * units of 8 rows, then width*height data bytes column by column, each giving 8 vertical
	 * pixels. For width byte 2 and height byte 3 the bitmap is 16x24 and reads 48 data bytes. Data
	 * is read with no check against inputLength, so a stream cut short throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private boolean tryImage() {
		byte[] seq = {29, 42};
		if (matches(this.input, this.inputLength, this.position, seq)) {
			String line = new String(this.input, this.lineStart, this.position - this.lineStart, this.printer.getCharset());
			this.drawLine(line);
			this.position += 2;
			int width = this.input[position++] << 3;
			int height = this.input[position++];
			int white = Color.WHITE.getRGB();
			int black = Color.BLACK.getRGB();
			BufferedImage bitmap = new BufferedImage(width, height << 3, BufferedImage.TYPE_INT_RGB);
			for (int posX = 0; posX < width; posX++) {
				for (int posY = 0; posY < height; posY++) {
					byte b = input[this.position++];
					for (int bitPosition = 0; bitPosition < 8; bitPosition++) {
						// Shifting by 7 - bitPosition puts the most significant bit on the top
						// pixel of each 8-row group.
						bitmap.setRGB(posX, (posY << 3) + bitPosition, (((b >> 7 - bitPosition) & 1) == 1) ? black : white);
					}
				}
			}
			int x = MARGIN;
			switch (this.alignment) {
				case CENTER:
					// With a 576-pixel row and a 16-pixel bitmap, x is 30 + (576 - 16) / 2 = 310.
					x = MARGIN + (this.printer.getCharPerRow() * this.charWidth - width) / 2;
					break;
				case LEFT:
					x = MARGIN;
					break;
				case RIGHT:
					x = MARGIN + this.printer.getCharPerRow() * this.charWidth - width;
					break;
			}
			// The bitmap's top sits on the current baseline; advanceLine may swap in a larger
			// canvas, so drawing after it uses the current graphics.
			int qrCodeY = this.cursorY;
			// Moves past the bitmap plus one line so the next text baseline falls below it; in
			// CONDENSE height this total is halved.
			this.advanceLine((height << 3) + this.lineHeight);
			this.graphics.drawImage(bitmap, x, qrCodeY, width, (height << 3), null);
			this.heightMode = Height.NORMAL;
			// Three more bytes are skipped unread, and lineStart moves past them so they are never
			// drawn as text.
			this.position += 3;
			this.lineStart = this.position;
			this.cursorX = MARGIN;
			return true;
		}
		return false;
	}

	/**
	 * Only one growth step per call, and the new canvas keeps a fixed 1200-pixel width, copying
	 * the old contents at the origin. Condensed advances use integer division, so 23 becomes 11.
	 */
	private void advanceLine(int charHeight) {
		if (this.heightMode == Height.NORMAL) {
			this.cursorY += charHeight; // Move cursor to next line
		} else if (this.heightMode == Height.CONDENSE) {
			this.cursorY += charHeight / 2; // Move cursor to next line
		}
		if (this.cursorY > this.image.getHeight()) {
			BufferedImage newBuffer = new BufferedImage(1200, this.image.getHeight() + 1200, BufferedImage.TYPE_INT_RGB);
			Graphics2D newGraphics = newBuffer.createGraphics();
			newGraphics.setFont(new Font("Monospaced", Font.PLAIN, 20));
			newGraphics.setBackground(Color.WHITE);
			newGraphics.clearRect(0, 0, 1200, this.image.getHeight() + 1200);
			newGraphics.setColor(Color.BLACK);
			newGraphics.drawImage(this.image, null, 0, 0);
			this.image = newBuffer;
			this.graphics = newGraphics;
		}
	}

	/**
	 * Scales the graphics, then divides coordinates by the same factor so cursorX and cursorY stay
	 * in unscaled pixels; in DOUBLE mode cursorX 30 is drawn at 15, which lands on pixel 30.
	 */
	private void drawLine(String line) {
		double scaleX = 1d;
		double scaleY = 1d;
		switch (this.widthMode) {
			case CONDENSE:
				scaleX = 0.5d;
				break;
			case DOUBLE:
				scaleX = 2d;
				break;
			case NORMAL:
				scaleX = 1d;
				break;
		}
		switch (this.heightMode) {
			case CONDENSE:
				scaleY = 0.5d;
				break;
			case NORMAL:
				scaleY = 1d;
				break;
		}
		this.graphics.scale(scaleX, scaleY);
		// Each character is drawn on its own so it advances exactly charWidth times the scale, for
		// example 12 pixels becoming 6 when condensed.
		for (int i = 0; i < line.length(); i++) {
			this.graphics.drawString(line.substring(i, i + 1), (int) (cursorX / scaleX), (int) (cursorY / scaleY));
			cursorX += (int) (charWidth * scaleX);
		}
		// Undoes the scale so later drawing, including bitmaps, uses unscaled coordinates.
		this.graphics.scale(1 / scaleX, 1 / scaleY);
	}

	/**
	 * Returns false when the sequence would run past dataLength, so checks near the end never read
	 * out of bounds.
	 */
	private static boolean matches(byte[] data, int dataLength, int pos, byte[] escSequence) {
		final int l = escSequence.length;
		if (pos + l > dataLength) {
			return false;
		}
		for (int i = 0; i < l; i++) {
			if (data[pos + i] != escSequence[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each call returns a fresh renderer, so every caller gets its own cursor and mode state.
	 */
	public static final class Factory implements PrinterRendererFactory {
		@Override
		public final PrinterRenderer createInstance() {
			return new EscPosRenderer();
		}
	}
}
