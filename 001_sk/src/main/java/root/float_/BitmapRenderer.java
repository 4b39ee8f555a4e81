/*
 * Turns a byte stream meant for a receipt printer into an Image by drawing it on an Android
 * bitmap. render resets the cursor and canvas, then renderData walks the bytes once, asking the
 * AbstractPrinter for each escape sequence and testing it at the current position. Plain bytes
 * collect between lineStart and pos until a sequence flushes them through drawString in the
 * current width and height mode. advance moves the pen down and may swap in a taller bitmap,
 * canvas and paint, so pixel writes must use those fields after calling it. All cursor state lives
 * in fields, so calls on one instance must not overlap.
 */
package root.float_;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import sk.renbelix.common.image.Image;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.PrinterRenderer;
import sk.renbelix.ekasask.printer.PrinterRendererFactory;

public final class BitmapRenderer implements PrinterRenderer {

	@Override
	public final Image render(final AbstractPrinter printer,
			final byte[] data) {
		// Cursor state is reset for each call, but widthMode, heightMode and alignment keep
		// whatever the previous render on this instance left.
		pos = 0;
		penX = MARGIN;
		penY = 0;
		lineStart = 0;
		// Start with a 1200x600 canvas, wider if a full row needs more. advance() grows it by 600
		// rows whenever text nears the bottom, and renderData crops it to the used area at the end.
		bitmap = Bitmap.createBitmap(Math.max(1200, printer.getCharPerRow() * 20 + 2 * MARGIN), 600, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		// The paint is first used in white to clear the canvas, then switched to black for all
		// text; its base size of 20 matches charWidth and charHeight, which drawString scales
		// from.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextSize(20);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		charWidth = 20;
		charHeight = 20;
		canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
		paint.setColor(Color.BLACK);
		// Text is drawn with penY as the baseline, so starting one line down keeps the first row's
		// glyphs inside the bitmap.
		penY = charHeight;
		activePrinter = printer;
		lineWidth = printer.getCharPerRow() * charWidth;
		renderData(data);
		// Reads the cropped bitmap into one ARGB int per pixel; the stride equals the width, so
		// pixel (x, y) lands at index y * width + x.
		final int[] tmpBuffer = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(tmpBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new Image(bitmap.getWidth(), bitmap.getHeight(), tmpBuffer, 0x01);
	}

	private AbstractPrinter activePrinter;

	private Bitmap bitmap;

	private Canvas canvas;

	private Paint paint;

	/**
	 * Scaling modes set by escape sequences; they stay in force until another sequence changes
	 * them and apply only to text flushed after the change.
	 */
	private WidthMode widthMode = WidthMode.NORMAL;

	private HeightMode heightMode = HeightMode.NORMAL;

	/**
	 * Read only when placing raster images; drawString does not use it.
	 */
	private Alignment alignment = Alignment.LEFT;

	private static final int MARGIN = 30;

	private int charWidth;

	private int charHeight;

	private int lineWidth;

	/**
	 * pos is the next unread byte and lineStart the first byte not yet drawn, so data from
	 * lineStart up to pos is the pending text run.
	 */
	private int pos = 0;

	private int dataLength;

	private byte[] data;

	/**
	 * Pen position in pixels: penX is the left edge of the next glyph and penY its baseline.
	 */
	private int penX = MARGIN;
	private int penY = 0;

	private int lineStart = 0;

	private void renderData(final byte[] data) {
		this.data = data;
		dataLength = data.length;
		byte[] seq;
		// Each pass tests the sequences in a fixed order and the first match wins, so if one
		// sequence starts with another, the one tested earlier takes it. Every match first flushes
		// the pending text in the modes still in force, so a mode change only affects bytes after
		// it.
		while (pos < dataLength) {
			seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT);
			if (this.matches(this.data, this.dataLength, this.pos, seq)) {
				this.drawString(new String(this.data, this.lineStart,
						this.pos - this.lineStart, this.activePrinter.getCharset()));
				// DEFAULT ends the line and also resets width and height modes to normal, but
				// leaves alignment as it is.
				this.advance(this.charHeight);
				this.penX = MARGIN;
				this.pos += seq.length;
				this.lineStart = this.pos;
				this.widthMode = WidthMode.NORMAL;
				this.heightMode = HeightMode.NORMAL;
			} else {
				seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF);
				if (this.matches(this.data, this.dataLength, this.pos, seq)) {
					this.drawString(new String(this.data, this.lineStart,
							this.pos - this.lineStart, this.activePrinter.getCharset()));
					// CRLF ends the line like DEFAULT but keeps the current modes.
					this.advance(this.charHeight);
					this.penX = MARGIN;
					this.pos += seq.length;
					this.lineStart = this.pos;
				} else {
					seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.EURO);
					if (this.matches(this.data, this.dataLength, this.pos, seq)) {
						this.drawString(new String(this.data, this.lineStart,
								this.pos - this.lineStart, this.activePrinter.getCharset()));
						// The euro sign is drawn directly as a glyph, so its bytes never go
						// through the printer charset, and the pen stays on the same line.
						this.drawString("€");
						this.pos += seq.length;
						this.lineStart = this.pos;
					} else {
						seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON);
						if (this.matches(this.data, this.dataLength, this.pos, seq)) {
							this.drawString(new String(this.data, this.lineStart,
									this.pos - this.lineStart, this.activePrinter.getCharset()));
							this.widthMode = WidthMode.DOUBLE;
							this.pos += seq.length;
							this.lineStart = this.pos;
						} else {
							seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_OFF);
							if (this.matches(this.data, this.dataLength, this.pos, seq)) {
								this.drawString(new String(this.data, this.lineStart,
										this.pos - this.lineStart, this.activePrinter.getCharset()));
								this.widthMode = WidthMode.NORMAL;
								this.pos += seq.length;
								this.lineStart = this.pos;
							} else {
								seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_ON);
								if (this.matches(this.data, this.dataLength, this.pos, seq)) {
									this.drawString(new String(this.data, this.lineStart,
											this.pos - this.lineStart, this.activePrinter.getCharset()));
									this.widthMode = WidthMode.CONDENSE;
									this.pos += seq.length;
									this.lineStart = this.pos;
								} else {
									seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_OFF);
									if (this.matches(this.data, this.dataLength, this.pos, seq)) {
										this.drawString(new String(this.data, this.lineStart,
												this.pos - this.lineStart, this.activePrinter.getCharset()));
										this.widthMode = WidthMode.NORMAL;
										this.pos += seq.length;
										this.lineStart = this.pos;
									} else {
										seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_ON);
										if (this.matches(this.data, this.dataLength, this.pos, seq)) {
											this.drawString(new String(this.data, this.lineStart,
													this.pos - this.lineStart, this.activePrinter.getCharset()));
											this.heightMode = HeightMode.CONDENSE;
											this.pos += seq.length;
											this.lineStart = this.pos;
										} else {
											seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_OFF);
											if (this.matches(this.data, this.dataLength, this.pos, seq)) {
												this.drawString(new String(this.data, this.lineStart,
														this.pos - this.lineStart, this.activePrinter.getCharset()));
												this.heightMode = HeightMode.NORMAL;
												this.pos += seq.length;
												this.lineStart = this.pos;
											} else {
												seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_CENTER);
												if (this.matches(this.data, this.dataLength, this.pos, seq)) {
													this.drawString(new String(this.data, this.lineStart,
															this.pos - this.lineStart, this.activePrinter.getCharset()));
													this.alignment = Alignment.CENTER;
													this.pos += seq.length;
													this.lineStart = this.pos;
												} else {
													seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_LEFT);
													if (this.matches(this.data, this.dataLength, this.pos, seq)) {
														this.drawString(new String(this.data, this.lineStart,
																this.pos - this.lineStart, this.activePrinter.getCharset()));
														this.alignment = Alignment.LEFT;
														this.pos += seq.length;
														this.lineStart = this.pos;
													} else {
														seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_RIGHT);
														if (this.matches(this.data, this.dataLength, this.pos, seq)) {
															this.drawString(new String(this.data, this.lineStart,
																	this.pos - this.lineStart, this.activePrinter.getCharset()));
															this.alignment = Alignment.RIGHT;
															this.pos += seq.length;
															this.lineStart = this.pos;
														} else {
															// No sequence matched: a raster image is tried last,
															// and otherwise the byte simply joins the pending
															// text.
															if (!this.tryRasterImage()) {
																this.pos++;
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
		// Text left after the last sequence is drawn only when at least two bytes remain; it stays
		// on the current line with no advance.
		if (this.lineStart < this.pos - 1) {
			final String line = new String(this.data, this.lineStart,
					this.pos - this.lineStart, this.activePrinter.getCharset());
			this.drawString(line);
		}
		// Crops to the printable width plus both margins and to one line below the last baseline.
		// With 42 characters per row that is 42 * 20 + 2 * 30 = 900 pixels wide, never wider than
		// the canvas since it started at least that wide.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, (activePrinter.getCharPerRow() * charWidth) + (2 * MARGIN), penY + charHeight);
	}

	private static boolean matches(final byte[] data, final int dataLength,
			final int pos, final byte[] escSequence) {
		// Returns false when the sequence would run past dataLength, so bytes near the end that
		// only start a sequence are handled as plain text.
		final int l = escSequence.length;
		if (pos + l > dataLength) return false;
		for (int i = 0; i < l; i++) {
			if (data[pos + i] != escSequence[i]) return false;
		}
		return true;
	}

	/**
	 * Same handling as the first branch of renderData: flushes pending text, moves to a new line,
	 * skips the sequence and resets width and height modes; returns whether it matched.
	 */
	private boolean tryDefaultSequence() {
		final byte[] seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT);
		if (matches(this.data, this.dataLength, this.pos, seq)) {
			final String line = new String(this.data, this.lineStart,
					this.pos - this.lineStart, this.activePrinter.getCharset());
			this.drawString(line);
			this.advance(this.charHeight);
			this.penX = MARGIN;
			this.pos += seq.length;
			this.lineStart = this.pos;
			this.widthMode = WidthMode.NORMAL;
			this.heightMode = HeightMode.NORMAL;
			return true;
		}
		return false;
	}

	/**
	 * Like tryDefaultSequence but keeps the width and height modes.
	 */
	private boolean tryCrlf() {
		final byte[] seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF);
		if (matches(this.data, this.dataLength, this.pos, seq)) {
			final String line = new String(this.data, this.lineStart,
					this.pos - this.lineStart, this.activePrinter.getCharset());
			this.drawString(line);
			this.advance(this.charHeight);
			this.penX = MARGIN;
			this.pos += seq.length;
			this.lineStart = this.pos;
			return true;
		}
		return false;
	}

	/**
	 * Flushes pending text, then draws the euro glyph in place of the sequence without moving to a
	 * new line.
	 */
	private boolean tryEuro() {
		final byte[] seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.EURO);
		if (matches(this.data, this.dataLength, this.pos, seq)) {
			final String line = new String(this.data, this.lineStart,
					this.pos - this.lineStart, this.activePrinter.getCharset());
			this.drawString(line);
			this.drawString("€");
			this.pos += seq.length;
			this.lineStart = this.pos;
			return true;
		}
		return false;
	}

	/**
	 * Each mode toggle flushes the pending text in the old mode before switching, then skips the
	 * sequence so its bytes are never drawn.
	 */
	private boolean tryDoubleWidthOn() {
		final byte[] seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON);
		if (matches(this.data, this.dataLength, this.pos, seq)) {
			final String line = new String(this.data, this.lineStart,
					this.pos - this.lineStart, this.activePrinter.getCharset());
			this.drawString(line);
			this.widthMode = WidthMode.DOUBLE;
			this.pos += seq.length;
			this.lineStart = this.pos;
			return true;
		}
		return false;
	}

	private boolean tryDoubleWidthOff() {
		final byte[] seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_OFF);
		if (matches(this.data, this.dataLength, this.pos, seq)) {
			final String line = new String(this.data, this.lineStart,
					this.pos - this.lineStart, this.activePrinter.getCharset());
			this.drawString(line);
			this.widthMode = WidthMode.NORMAL;
			this.pos += seq.length;
			this.lineStart = this.pos;
			return true;
		}
		return false;
	}

	private boolean tryCondenseWidthOn() {
		final byte[] seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_ON);
		if (matches(this.data, this.dataLength, this.pos, seq)) {
			final String line = new String(this.data, this.lineStart,
					this.pos - this.lineStart, this.activePrinter.getCharset());
			this.drawString(line);
			this.widthMode = WidthMode.CONDENSE;
			this.pos += seq.length;
			this.lineStart = this.pos;
			return true;
		}
		return false;
	}

	private boolean tryCondenseWidthOff() {
		final byte[] seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_OFF);
		if (matches(this.data, this.dataLength, this.pos, seq)) {
			final String line = new String(this.data, this.lineStart,
					this.pos - this.lineStart, this.activePrinter.getCharset());
			this.drawString(line);
			this.widthMode = WidthMode.NORMAL;
			this.pos += seq.length;
			this.lineStart = this.pos;
			return true;
		}
		return false;
	}

	private boolean tryCondenseHeightOn() {
		final byte[] seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_ON);
		if (matches(this.data, this.dataLength, this.pos, seq)) {
			final String line = new String(this.data, this.lineStart,
					this.pos - this.lineStart, this.activePrinter.getCharset());
			this.drawString(line);
			this.heightMode = HeightMode.CONDENSE;
			this.pos += seq.length;
			this.lineStart = this.pos;
			return true;
		}
		return false;
	}

	private boolean tryCondenseHeightOff() {
		final byte[] seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_OFF);
		if (matches(this.data, this.dataLength, this.pos, seq)) {
			final String line = new String(this.data, this.lineStart,
					this.pos - this.lineStart, this.activePrinter.getCharset());
			this.drawString(line);
			this.heightMode = HeightMode.NORMAL;
			this.pos += seq.length;
			this.lineStart = this.pos;
			return true;
		}
		return false;
	}

	/**
	 * The alignment setters flush text the same way; the new alignment only affects raster images
	 * drawn later.
	 */
	private boolean tryAlignCenter() {
		final byte[] seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_CENTER);
		if (matches(this.data, this.dataLength, this.pos, seq)) {
			final String line = new String(this.data, this.lineStart,
					this.pos - this.lineStart, this.activePrinter.getCharset());
			this.drawString(line);
			this.alignment = Alignment.CENTER;
			this.pos += seq.length;
			this.lineStart = this.pos;
			return true;
		}
		return false;
	}

	private boolean tryAlignLeft() {
		final byte[] seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_LEFT);
		if (matches(this.data, this.dataLength, this.pos, seq)) {
			final String line = new String(this.data, this.lineStart,
					this.pos - this.lineStart, this.activePrinter.getCharset());
			this.drawString(line);
			this.alignment = Alignment.LEFT;
			this.pos += seq.length;
			this.lineStart = this.pos;
			return true;
		}
		return false;
	}

	private boolean tryAlignRight() {
		final byte[] seq = activePrinter.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_RIGHT);
		if (matches(this.data, this.dataLength, this.pos, seq)) {
			final String line = new String(this.data, this.lineStart,
					this.pos - this.lineStart, this.activePrinter.getCharset());
			this.drawString(line);
			this.alignment = Alignment.RIGHT;
			this.pos += seq.length;
			this.lineStart = this.pos;
			return true;
		}
		return false;
	}

	// GS * bit image: width byte (x8 dots), height byte (x8 dots), then column-wise image data
	private boolean tryRasterImage() {
		final byte[] seq = new byte[] { 0x1d, 0x2a };
		if (matches(this.data, this.dataLength, this.pos, seq)) {
			final String line = new String(this.data, this.lineStart,
					this.pos - this.lineStart, this.activePrinter.getCharset());
			this.drawString(line);
			// Pending text is flushed and the pen moves down one line, so the image top sits one
			// line below that text's baseline.
			this.advance(this.charHeight);
			this.pos += 2;
			// Example: width byte 2 and height byte 3 give 16 columns of 3 bytes each, 24 pixel
			// rows, and 48 data bytes read.
			final int w = this.data[this.pos++] << 3;
			final int h = this.data[this.pos++];
			int x1 = MARGIN;
			// With 42 characters per row the print area is 840 pixels; a 16-pixel-wide image
			// starts at x 30 for LEFT, 30 + 840 - 16 = 854 for RIGHT and 30 + (840 - 16) / 2 = 442
			// for CENTER.
			switch (this.alignment) {
				case LEFT:
					x1 = MARGIN;
					break;
				case RIGHT:
					x1 = MARGIN
							+ (this.activePrinter.getCharPerRow() * this.charWidth)
							- w;
					break;
				case CENTER:
					x1 = MARGIN
							+ ((this.activePrinter.getCharPerRow() * this.charWidth)
									- w) / 2;
					break;
				default:
			}
			// Grows the bitmap so the whole image fits below the pen, then keeps the pen in place.
			final int imageTop = this.penY;
			this.advance(h << 3);
			this.penY = imageTop;
			// Data runs column by column: each column holds h bytes from top to bottom, and in
			// each byte the most significant bit is the top pixel and a set bit is black. setPixel
			// writes into the current bitmap field, which advance may have just replaced.
			for (int posX = 0; posX < w; posX++) {
				for (int posY = 0; posY < h; posY++) {
					final byte b = this.data[this.pos++];
					for (int bitPosition = 0; bitPosition < 8; ++bitPosition) {
						this.bitmap.setPixel(
								x1 + posX,
								this.penY + (posY << 3)
										+ bitPosition,
								((b >> 7 - bitPosition) & 1) == 1 ? Color.BLACK
										: Color.WHITE);
					}
				}
			}
			// Moves the pen below the image plus one text line; in condensed height advance halves
			// this distance.
			this.advance((h << 3) + this.charHeight);
			// Height mode returns to normal after an image, while width mode and alignment are
			// kept.
			this.heightMode = HeightMode.NORMAL;
			this.pos += 3;
			this.lineStart = this.pos;
			this.penX = MARGIN;
			return true;
		}
		return false;
	}

	/**
	 * Moves the pen down by lineHeight, or half of it in condensed height, then makes sure
	 * lineHeight rows of room remain below the pen. Example: with a 600-row bitmap and penY at 590
	 * after the move, 590 + 20 > 600, so the bitmap grows to 1200 rows.
	 */
	private void advance(final int lineHeight) {
		if (this.heightMode == HeightMode.NORMAL) {
			this.penY += lineHeight;
		} else if (this.heightMode == HeightMode.CONDENSE) {
			this.penY += lineHeight / 2;
		}
		// Each growth copies the old pixels onto a new white bitmap 600 rows taller, so the canvas
		// and paint must be rebuilt to draw on it; the loop repeats when a tall image needs more
		// than 600 extra rows.
		while (this.penY + lineHeight > this.bitmap.getHeight()) {
			final Bitmap newBitmap = Bitmap.createBitmap(this.bitmap.getWidth(),
					this.bitmap.getHeight() + 600, this.bitmap.getConfig());
			final Canvas surface = new Canvas(newBitmap);
			final Paint white = new Paint();
			white.setTypeface(Typeface.MONOSPACE);
			white.setTextSize(20);
			white.setColor(Color.WHITE);
			white.setStyle(Paint.Style.FILL);
			surface.drawRect(0, 0, newBitmap.getWidth(), newBitmap.getHeight(), white);
			surface.drawBitmap(this.bitmap, 0, 0, white);
			this.bitmap = newBitmap;
			this.canvas = new Canvas(this.bitmap);
			// The replacement paint gets the same black, size 20, monospace settings as the one
			// built in render.
			this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.paint.setTypeface(Typeface.MONOSPACE);
			this.paint.setTextSize(20);
			this.paint.setColor(Color.BLACK);
		}
	}

	/**
	 * Draws one glyph at a time on a fixed grid instead of using the font's own advance, so every
	 * character takes exactly charWidth times the width scale, for example 40 pixels in double
	 * width and 10 in condensed width.
	 */
	private void drawString(final String line) {
		float scaleX = 1, scaleY = 1;
		switch (this.widthMode) {
			case CONDENSE:
				scaleX = 0.5f;
				break;
			case NORMAL:
				scaleX = 1;
				break;
			case DOUBLE:
				scaleX = 2;
				break;
		}
		switch (this.heightMode) {
			case CONDENSE:
				scaleY = 0.5f;
				break;
			case NORMAL:
				scaleY = 1;
				break;
		}
		final float textSize = this.paint.getTextSize();
		this.paint.setTextSize(textSize * scaleY);
		// Height scaling shrinks the text size, so the horizontal scale is divided by scaleY to
		// keep the intended width: double width in condensed height gives size 10 and scale 4,
		// about twice the normal glyph width.
		this.paint.setTextScaleX(scaleX / scaleY);
		for (int i = 0; i < line.length(); i++) {
			this.canvas.drawText(line.substring(i, i + 1), this.penX,
					this.penY,
					this.paint);
			this.penX += (int) (this.charWidth * scaleX);
		}
		// Restores the base size and scale so the next call scales from 20 again, not from an
		// already scaled value.
		this.paint.setTextSize(textSize);
		this.paint.setTextScaleX(1);
	}

	enum WidthMode {
		CONDENSE, NORMAL, DOUBLE,
	}

	enum HeightMode {
		CONDENSE, NORMAL,
	}

	enum Alignment {
		LEFT, RIGHT, CENTER
	}

	/**
	 * Each call returns a new renderer, so separate instances share no cursor or mode state.
	 */
	public static final class Factory implements PrinterRendererFactory {

		@Override
		public final PrinterRenderer createInstance() {
			return new BitmapRenderer();
		}
	}

}
