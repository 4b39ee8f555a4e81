/*
 * Draws a printer's byte stream onto a bitmap and returns it as an Image, like a receipt preview.
 * The public render resets the cursor, starts a white 1200x600 canvas and a black monospace paint,
 * then hands the bytes to a scanner. At each position the scanner tries the control-sequence
 * handlers in a fixed order. Each matching handler draws the pending text from firstChar up to
 * pos, changes a mode or the cursor, and moves past the sequence; unmatched bytes simply advance
 * pos. addY grows the bitmap as lines are added, and the result is cropped to the row width plus
 * margins. Character, line and alignment modes are not reset by render, so they carry over between
 * calls on the same instance.
 */
package sk.renbelix.platform.android.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import sk.renbelix.common.image.Image;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.PrinterRenderer;
import sk.renbelix.ekasask.printer.PrinterRendererFactory;

public class AndroidPrinterRenderer implements PrinterRenderer {
	
	private static final int LEFT_MARGIN = 30;
	
	private CHAR_MODE charMode = CHAR_MODE.NORMAL;
	private LINE_MODE lineMode = LINE_MODE.NORMAL;
	private ALIGN_TYPE alignType = ALIGN_TYPE.LEFT;
	/**
	 * Scan index into data; firstChar marks the start of text not yet drawn.
	 */
	private int pos = 0;
	private int x = LEFT_MARGIN; 
	/**
	 * Baseline of the current text line in pixels.
	 */
	private int y = 0;
	private int charWidth;
	private int charHeight;
	private int maxWidth;
	
	private int dataLength;
	private byte[] data;
	
	private Bitmap buffer;
	private Canvas canvas;
	private Paint paint;
	
	private int firstChar = 0;
	
	private AbstractPrinter printer;
	
	@Override
	public Image render(final AbstractPrinter printer, final byte[] data) {		
		// Only cursor state is reset here; charMode, lineMode and alignType keep their previous
		// values.
		pos = 0;
		x = LEFT_MARGIN;
		y = 0;
		firstChar = 0;		
		
		//defaultne vytvorit buffer
		buffer = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
		
		canvas = new Canvas(buffer);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		final Typeface typeFace= Typeface.MONOSPACE; 
		paint.setTypeface(typeFace); 
		paint.setTextSize(20); 
		paint.setColor(0xFFFFFFFF); 
		paint.setStyle(Paint.Style.FILL);
		
		charWidth = 20;
		charHeight = 20;
		
		canvas.drawRect(0, 0, buffer.getWidth(), buffer.getHeight(), paint);
		paint.setColor(0xFF000000);
		
		// Sets the first baseline one character height down, so the first line fits above it.
		y = charHeight;
		
		this.printer = printer;
		// For example, 32 characters per row gives 640 pixels.
		this.maxWidth = printer.getCharPerRow() * charWidth;
		
		render(data);
		
		final int[] tmpBuffer = new int[buffer.getWidth() * buffer.getHeight()];
		buffer.getPixels(tmpBuffer, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());		
		
		return new Image(buffer.getWidth(), buffer.getHeight(), tmpBuffer, 1);
	}

	private void render(final byte[] data) {

		this.data = data;
		this.dataLength = data.length;

		while (pos < dataLength) {

			// The first handler that matches wins, so the order matters when one sequence is a
			// prefix of another.
			if (
					reset() ||
					crlf() || 
					euro() || 
					doubleCharOn() || 
					doubleCharOff() ||
					condenseCharOn() ||
					condenseCharOff() ||
					condenseLineOn() ||
					condenseLineOff() ||
					alignCenter() ||
					alignLeft() ||
					alignRight() ||
					bmp()
				) {
				continue;
			}
			pos++;
		}
		
		// Draws text left after the last control sequence, only when at least two bytes remain.
		if (firstChar < pos - 1) {
			final String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
			drawText(line);
		}
		
		// Crops to the row width plus a margin on each side, and one line below the last baseline;
		// 32 characters per row gives 700 pixels.
		buffer = Bitmap.createBitmap(buffer, 0, 0, printer.getCharPerRow() * charWidth + LEFT_MARGIN * 2, y + charHeight);
	}

	/**
	 * Draws the pending text, starts a new line and restores normal character and line modes;
	 * alignment is kept.
	 */
	private boolean reset() {
		final byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT);
		
		if (isSeq(data, dataLength, pos, seq)) {
			final String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
			drawText(line);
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
		final byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF);

		if (isSeq(data, dataLength, pos, seq)) {
			final String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
			drawText(line);
			addY(charHeight);
			x = LEFT_MARGIN;
			pos += seq.length;
			firstChar = pos;
			return true;
		}

		return false;
	}
	
	/**
	 * Draws the pending text, then a euro glyph in place of the sequence, without a line break.
	 */
	private boolean euro() {
		final byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.EURO);
		if (isSeq(data, dataLength, pos, seq)) {
			final String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
			drawText(line);
			
			drawText("\u20AC");
			
			pos += seq.length;
			firstChar = pos;
						
			return true;
		}
		return false;
	}
	
	private boolean doubleCharOn() {
		final byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON);
		if (isSeq(data, dataLength, pos, seq)) {
			final String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
			drawText(line);
			charMode = CHAR_MODE.DOUBLE;
			pos += seq.length;
			firstChar = pos;	
			return true;
		}
		return false;
	}

	private boolean doubleCharOff() {
		final byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_OFF);
		if (isSeq(data, dataLength, pos, seq)) {
			final String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
			drawText(line);
			charMode = CHAR_MODE.NORMAL;
			pos += seq.length;
			firstChar = pos;	
			return true;
		}
		return false;
	}
	
	private boolean condenseCharOn() {
		final byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_ON);
		if (isSeq(data, dataLength, pos, seq)) {
			final String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
			drawText(line);
			charMode = CHAR_MODE.CONDENSE;
			pos += seq.length;
			firstChar = pos;	
			return true;
		}
		return false;
	}

	private boolean condenseCharOff() {
		final byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_OFF);
		if (isSeq(data, dataLength, pos, seq)) {
			final String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
			drawText(line);
			charMode = CHAR_MODE.NORMAL;
			pos += seq.length;
			firstChar = pos;	
			return true;
		}
		return false;
	}
	
	private boolean condenseLineOn() {
		final byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_ON);
		if (isSeq(data, dataLength, pos, seq)) {
			final String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
			drawText(line);
			lineMode = LINE_MODE.CONDENSE;
			pos += seq.length;
			firstChar = pos;	
			return true;
		}
		return false;
	}

	private boolean condenseLineOff() {
		final byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_OFF);
		if (isSeq(data, dataLength, pos, seq)) {
			final String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
			drawText(line);
			lineMode = LINE_MODE.NORMAL;
			pos += seq.length;
			firstChar = pos;	
			return true;
		}
		return false;
	}
	
	/**
	 * Alignment does not move text, since drawText always starts at x; only bmp reads it.
	 */
	private boolean alignCenter() {
		final byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_CENTER);
		if (isSeq(data, dataLength, pos, seq)) {
			final String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
			drawText(line);
			
			alignType = ALIGN_TYPE.CENTER;
			pos += seq.length;
			firstChar = pos;	
			
			return true;
		}
		return false;
	}

	private boolean alignLeft() {
		final byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_LEFT);
		if (isSeq(data, dataLength, pos, seq)) {
			final String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
			drawText(line);
			
			alignType = ALIGN_TYPE.LEFT;
			pos += seq.length;
			firstChar = pos;	
			
			return true;
		}
		return false;
	}
	
	private boolean alignRight() {
		final byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_RIGHT);
		if (isSeq(data, dataLength, pos, seq)) {
			final String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
			drawText(line);
			
			alignType = ALIGN_TYPE.RIGHT;
			pos += seq.length;
			firstChar = pos;
			
			return true;
		}
		return false;
	}
	
	/**
	 * After this fixed two-byte prefix come a width byte in units of 8 pixels and a height byte in
	 * units of 8 rows. Then come width*8 times height data bytes, stored column by column, with
	 * the top pixel in the high bit. For example, width 2 and height 3 give 16 columns, 24 rows
	 * and 48 bytes.
	 */
	private boolean bmp() {
		final byte[] seq = new byte[] {0x1D, 0x2A};
		if (isSeq(data, dataLength, pos, seq)) {
			final String line = new String(data, firstChar, pos - firstChar, printer.getCharset());
			drawText(line);			
			
			addY(charHeight);

			pos += seq.length;
			int w = data[pos++] * 8; // width is given in units of 8 dots
			int h = data[pos++];
			
			int black = 0xFF000000;
			int white = 0xFFFFFFFF;
			
			int x1 = LEFT_MARGIN;
			switch (alignType) {
			case LEFT:
				x1 = LEFT_MARGIN;
				break;
				
			case RIGHT:
				// Right-aligned against the row end: with 32 characters and a 16-pixel-wide image,
				// x1 is 30+640-16=654; centered, it is 30+(640-16)/2=342.
				x1 = LEFT_MARGIN + printer.getCharPerRow() * charWidth - w;
				break;
				
			case CENTER:
				x1 = LEFT_MARGIN + (printer.getCharPerRow() * charWidth - w) / 2;
				break;
			default:
				break;
			}
						
			final int top = this.y;
			// The top edge is captured first; advancing y by the image height plus a line makes
			// addY grow the bitmap until every image row fits.
			addY(h * 8 + charHeight);
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < h; y++) {					
					byte b = data[pos++];		
					for (int bit = 0; bit < 8; bit++) {
						buffer.setPixel(x1 + x, top + y * 8 + bit, ((b >> (7-bit)) & 0x01) == 1 ? black : white);
					}												
				}
			}
			
			lineMode = LINE_MODE.NORMAL;
			
			// Three bytes after the image data are skipped without being read.
			pos += 3;		
			firstChar = pos;	
			x = LEFT_MARGIN;
			
			return true;
		}
		return false;
	}
	
	/**
	 * The parameter shadows the field, so the growth test reserves the whole requested height
	 * below y and not just one text line. Condensed line mode advances by half, for example 10
	 * pixels for 20.
	 */
	private void addY(final int charHeight) {
		if (lineMode == LINE_MODE.NORMAL) {
			y += charHeight;
		} else if (lineMode == LINE_MODE.CONDENSE) {
			y += charHeight / 2;
		}
		
		while (y + charHeight > buffer.getHeight()) {
			// Grows in 600-pixel steps, fills the new area white and copies the old image to the
			// top. The canvas and paint are rebuilt because the old canvas draws on the old
			// bitmap.
			final Bitmap newBitmap = Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight() + 600, buffer.getConfig());

			
			final Canvas surface = new Canvas(newBitmap);
			final Paint white = new Paint();
			final Typeface typeFace= Typeface.MONOSPACE; 
			white.setTypeface(typeFace); 
			white.setTextSize(20); 
			white.setColor(0xFFFFFFFF); 
			white.setStyle(Paint.Style.FILL);
			surface.drawRect(0, 0, newBitmap.getWidth(), newBitmap.getHeight(), white);

			surface.drawBitmap(buffer, (float) 0, (float) 0, white);

			buffer = newBitmap;
			canvas = new Canvas(buffer);			
			
			paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
			final Typeface newTypeFace= Typeface.MONOSPACE; 
			paint.setTypeface(newTypeFace); 
			paint.setTextSize(20); 
			paint.setColor(0xFF000000); 
		}
	}
	
	private void drawText(final String line) {
		float xScale = 1.0f;
		float yScale = 1.0f;
		
		switch (charMode) {
		case CONDENSE:
			xScale = 0.5f;
			break;
			
		case NORMAL:
			xScale = 1.0f;
			break;
			
		case DOUBLE:
			xScale = 2.0f;
			break;
		}
		
		switch (lineMode) {
		case CONDENSE:
			yScale = 0.5f;
			break;		
		case NORMAL:
			yScale = 1.0f;
			break;
		}			
		
		final float textSize = paint.getTextSize();
		// Text size follows the vertical scale, and scaleX is divided by it so the glyph width
		// still matches xScale. A normal character on a condensed line is 10 pixels tall with
		// scaleX 2.
		paint.setTextSize(textSize * yScale);
		
		paint.setTextScaleX(xScale / yScale);
		for (int i = 0; i < line.length(); i++) {
			// Coordinates are passed unscaled, and each character advances x by charWidth times
			// xScale, so 40 pixels in double
			// mode.
			canvas.drawText(line.substring(i, i + 1), x, y, paint);
			x += (int)(charWidth * xScale);
		}		
		// Restores the base size and scale so the next call starts from the unscaled paint.
		paint.setTextSize(textSize);
		paint.setTextScaleX(1.0f);
	}
	
	private boolean isSeq(final byte[] data, final int dataLength, final int pos,
			final byte[] escSequence) {
		int l = escSequence.length;
		// Returns false when the sequence would run past the end of the data.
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

	public static class Factory implements PrinterRendererFactory {		
		
		@Override
		public PrinterRenderer createInstance() {			
			return new AndroidPrinterRenderer();
		}		
	}
	
	private enum CHAR_MODE {
		CONDENSE,
		NORMAL,
		DOUBLE
	}
	
	private enum LINE_MODE  {
		CONDENSE,
		NORMAL
	}
	
	private enum ALIGN_TYPE {
		LEFT,
		RIGHT,
		CENTER
	}

}
