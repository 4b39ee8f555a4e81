/*
 * Draws printer output bytes into an in-memory AWT image as a preview of the printout. render
 * resets the pen and modes and scans the bytes once. Whenever a control sequence matches at the
 * current position, it first draws the pending text with the old modes, then applies the new mode,
 * line break or bitmap. Text is drawn one glyph at a time on a monospaced grid, and the canvas
 * grows downward as lines are added. The result is cropped to the row width and the final height
 * before its pixels are returned.
 */
package sk.renbelix.ekasask.printer.utility;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import sk.renbelix.common.image.Image;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;

public class AwtPrinterRenderer {

	private static final int LEFT_MARGIN = 30;
	private AbstractPrinter printer;
	private Graphics2D g2;
	private BufferedImage buffer;
	private int dataLength;
	private byte[] data;
	/**
	 * pos is the scan position and firstChar the start of the text run not yet drawn. Bytes
	 * between them are drawn at the next control sequence or at the end.
	 */
	private int pos = 0;
	/**
	 * Pen position in pixels; y is the text baseline, not the top of the line.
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
	 * Resets all scan state, so one renderer can be reused for several calls. The canvas starts at
	 * 1200 by 1200 pixels, and y starts one line height down because drawString places text on its
	 * baseline. The cast to DataBufferInt holds because the final buffer is TYPE_INT_RGB.
	 */
	public Image render(AbstractPrinter printer, byte[] data) {
		pos = 0;
		x = LEFT_MARGIN;
		y = 0;
		charMode = CHAR_MODE.NORMAL;
		lineMode = LINE_MODE.NORMAL;
		alignType = ALIGN_TYPE.LEFT;
		firstChar = 0;
		buffer = new BufferedImage(1200,1200, BufferedImage.TYPE_INT_RGB);
		g2 = buffer.createGraphics();
		g2.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 20));
		g2.setBackground(Color.WHITE);
		g2.clearRect(0,0,1200,1200);
		g2.setColor(Color.BLACK);
		// Cell size of the monospaced font; every glyph advances x by a multiple of charWidth
		// regardless of its own width.
		charWidth = g2.getFontMetrics().stringWidth("x");
		charHeight = g2.getFontMetrics().getHeight();
		y = charHeight;
		this.printer = printer;
		maxWidth = printer.getCharPerRow() * charWidth;
		render(data);
		int[] ib = ((DataBufferInt) buffer.getRaster().getDataBuffer())
				.getData();

		return new Image(buffer.getWidth(), buffer.getHeight(), ib,
				1);
	}

	private void render(byte[] data) {
		this.data = data;
		this.dataLength = data.length;
		// Matchers are tried in this order, and the first that matches consumes its sequence, so
		// if one printer sequence is a prefix of another, the earlier matcher wins. A byte that
		// starts no sequence just extends the pending text run.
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
			pos++;
		}
		// Flushes the text after the last control sequence, which no matcher has drawn.
		if (firstChar < pos) {
			String line = new String(data, firstChar, pos - firstChar,
					printer.getCharset());
			drawText(line);
		}
		
		//crop resulting image
		BufferedImage newBuffer = new BufferedImage(LEFT_MARGIN+charWidth*printer.getCharPerRow() +30,y + charHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D newG2 = newBuffer.createGraphics();
		newG2.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 20));
		newG2.setBackground(Color.WHITE);
		newG2.clearRect(0,0,LEFT_MARGIN+charWidth*printer.getCharPerRow() +30,y + charHeight);
		newG2.setColor(Color.BLACK);
		newG2.drawImage(buffer, null, 0, 0);
		buffer = newBuffer;
		g2 = newG2;
	}

	/**
	 * Each matcher draws the pending text before changing state, so a mode switch affects only the
	 * text after it. The DEFAULT sequence also ends the line, and addY runs before the modes are
	 * reset, so the advance uses the line mode then in force. Alignment is kept.
	 */
	private boolean reset() {
		byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT);
		if (isSeq(data, dataLength, pos, seq)) {
			String line = new String(data, firstChar, pos - firstChar,
					printer.getCharset());
			drawText(line);
			addY(charHeight);
			x = LEFT_MARGIN;
			pos = pos + seq.length;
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
			String line = new String(data, firstChar, pos - firstChar,
					printer.getCharset());
			drawText(line);
			addY(charHeight);
			x = LEFT_MARGIN;
			pos = pos + seq.length;
			firstChar = pos;
			return true;
		}
		return false;
	}

	private boolean euro() {
		byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.EURO);
		if (isSeq(data, dataLength, pos, seq)) {
			String line = new String(data, firstChar, pos - firstChar,
					printer.getCharset());
			drawText(line);
			// The euro sequence is replaced by the euro glyph, drawn right after the text before
			// it.
			drawText("€");
			pos = pos + seq.length;
			firstChar = pos;
			return true;
		}
		return false;
	}

	private boolean doubleCharOn() {
		byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON);
		if (isSeq(data, dataLength, pos, seq)) {
			String line = new String(data, firstChar, pos - firstChar,
					printer.getCharset());
			drawText(line);
			charMode = CHAR_MODE.DOUBLE;
			pos = pos + seq.length;
			firstChar = pos;
			return true;
		}
		return false;
	}

	private boolean doubleCharOff() {
		byte[] seq = printer
				.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_OFF);
		if (isSeq(data, dataLength, pos, seq)) {
			String line = new String(data, firstChar, pos - firstChar,
					printer.getCharset());
			drawText(line);
			charMode = CHAR_MODE.NORMAL;
			pos = pos + seq.length;
			firstChar = pos;
			return true;
		}
		return false;
	}

	private boolean condenseCharOn() {
		byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_ON);
		if (isSeq(data, dataLength, pos, seq)) {
			String line = new String(data, firstChar, pos - firstChar,
					printer.getCharset());
			drawText(line);
			charMode = CHAR_MODE.CONDENSE;
			pos = pos + seq.length;
			firstChar = pos;
			return true;
		}
		return false;
	}

	private boolean condenseCharOff() {
		byte[] seq = printer
				.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_OFF);
		if (isSeq(data, dataLength, pos, seq)) {
			String line = new String(data, firstChar, pos - firstChar,
					printer.getCharset());
			drawText(line);
			charMode = CHAR_MODE.NORMAL;
			pos = pos + seq.length;
			firstChar = pos;
			return true;
		}
		return false;
	}

	private boolean condenseLineOn() {
		byte[] seq = printer.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_ON);
		if (isSeq(data, dataLength, pos, seq)) {
			String line = new String(data, firstChar, pos - firstChar,
					printer.getCharset());
			drawText(line);
			lineMode = LINE_MODE.CONDENSE;
			pos = pos + seq.length;
			firstChar = pos;
			return true;
		}
		return false;
	}

	private boolean condenseLineOff() {
		byte[] seq = printer
				.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_OFF);
		if (isSeq(data, dataLength, pos, seq)) {
			String line = new String(data, firstChar, pos - firstChar,
					printer.getCharset());
			drawText(line);
			lineMode = LINE_MODE.NORMAL;
			pos = pos + seq.length;
			firstChar = pos;
			return true;
		}
		return false;
	}

	private boolean alignCenter() {
		byte[] seq = printer
				.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_CENTER);
		if (isSeq(data, dataLength, pos, seq)) {
			String line = new String(data, firstChar, pos - firstChar,
					printer.getCharset());
			drawText(line);
			alignType = ALIGN_TYPE.CENTER;
			pos = pos + seq.length;
			firstChar = pos;
			return true;
		}
		return false;
	}

	private boolean alignLeft() {
		byte[] seq = printer
				.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_LEFT);
		if (isSeq(data, dataLength, pos, seq)) {
			String line = new String(data, firstChar, pos - firstChar,
					printer.getCharset());
			drawText(line);
			alignType = ALIGN_TYPE.LEFT;
			pos = pos + seq.length;
			firstChar = pos;
			return true;
		}
		return false;
	}

	private boolean alignRight() {
		byte[] seq = printer
				.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_RIGHT);
		if (isSeq(data, dataLength, pos, seq)) {
			String line = new String(data, firstChar, pos - firstChar,
					printer.getCharset());
			drawText(line);
			alignType = ALIGN_TYPE.RIGHT;
			pos = pos + seq.length;
			firstChar = pos;
			return true;
		}
		return false;
	}

	/**
	 * Matches the fixed bytes 0x1D 0x2A rather than a printer sequence. They are followed by a
	 * width byte counting 8-pixel units and a height byte counting bytes per column. Then come
	 * width*8*height bitmap bytes, column by column and top to bottom, with the most significant
	 * bit at the top and a set bit meaning black. For example, width 2 and height 3 give a 16 by
	 * 24 image read from 48 bytes.
	 */
	private boolean bmp() {
		byte[] seq = { (byte) 0x1D, (byte) 0x2A };
		if (isSeq(data, dataLength, pos, seq)) {
			String line = new String(data, firstChar, pos - firstChar,
					printer.getCharset());
			drawText(line);
			pos += seq.length;
			// width,height

			int w = (int) data[pos++] * 8;
			int h = (int) data[pos++];
			int white = Color.WHITE.getRGB();
			int black = Color.BLACK.getRGB();
			BufferedImage image = new BufferedImage(w, h * 8,
					BufferedImage.TYPE_INT_RGB);
			for (int posX = 0; posX < w; posX++) {
				for (int posY = 0; posY < h; posY++) {
					byte b = data[pos++];
					for (int bitPosition = 0; bitPosition < 8; bitPosition++) {
						image.setRGB(
								posX,
								posY * 8 + bitPosition,
								(b >> (7 - bitPosition) & 1) == 1 ? black
										: white);
					}
				}
			}
			// Alignment positions only bitmaps, within the row width. With 48 characters, a
			// 12-pixel cell and w of 16, RIGHT gives 30 + 576 - 16 = 590 and CENTER gives 30 + 280
			// = 310.
			int x1 = LEFT_MARGIN;
			switch (alignType) {
			case LEFT:
				x1 = LEFT_MARGIN;
				break;
			case RIGHT:
				x1 = LEFT_MARGIN + printer.getCharPerRow()*charWidth - w;
				break;
			case CENTER:
				x1 = LEFT_MARGIN + (printer.getCharPerRow()*charWidth - w)/2;
				break;
			default:
				break;
			}
			// The bitmap's top is the current baseline. addY runs before drawing so that, if it
			// enlarges the canvas, the image is drawn on the new graphics. The advance is the
			// image height plus one line, halved in condensed line mode.
			int qrCodeY = y;
			addY(h * 8 + charHeight);
			g2.drawImage(image, x1, qrCodeY, w, h * 8, null);
			lineMode = LINE_MODE.NORMAL;
			// Skips three bytes after the bitmap data without reading them, then restarts the text
			// run at the left margin.
			pos += 3;
			firstChar = pos;
			x = LEFT_MARGIN;
			return true;
		}
		return false;
	}

	/**
	 * The parameter shadows the field of the same name. Advances the baseline a full or half step
	 * according to the line mode. Once y passes the canvas height, the canvas is replaced by one
	 * 1200 pixels taller, with the old content copied to its top.
	 */
	private void addY(int charHeight) {
		if (lineMode == LINE_MODE.NORMAL)
			y = y + charHeight;
		else if (lineMode == LINE_MODE.CONDENSE)
			y = y + charHeight/2;

		if (y > buffer.getHeight()) {
			BufferedImage newBuffer = new BufferedImage(1200, buffer.getHeight()+1200, BufferedImage.TYPE_INT_RGB);
			Graphics2D newG2 = newBuffer.createGraphics();
			newG2.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 20));
			newG2.setBackground(Color.WHITE);
			newG2.clearRect(0,0,1200,buffer.getHeight()+1200);
			newG2.setColor(Color.BLACK);
			newG2.drawImage(buffer, null, 0, 0);
			buffer = newBuffer;
			g2 = newG2;
		}
	}

	/**
	 * Scales the graphics, then draws each character at the pen position divided by the scale, so
	 * it lands at the unscaled x and y, and finally undoes the scale. With DOUBLE and a 12-pixel
	 * cell, each character advances 24 pixels; with CONDENSE it advances 6. An empty line draws
	 * nothing and leaves x unchanged.
	 */
	private void drawText(String line) {
		double scaleX = 1, scaleY = 1;
		switch (charMode) {
		
		case CONDENSE:
			scaleX = 0.5;
			break;
		
		case NORMAL:
			scaleX = 1;
			break;
		
		case DOUBLE:
			scaleX = 2;
			break;
		default:
			break;
		}
		switch (lineMode) {
		
		case CONDENSE:
			scaleY = 0.5;
			break;
		
		case NORMAL:
			scaleY = 1;
			break;
		default:
			break;
		}

		g2.scale(scaleX, scaleY);

		for (int i = 0; i < line.length(); i++) {
			g2.drawString(line.substring(i, i + 1), (int)(x/scaleX), (int)(y/scaleY));
			x = x + (int) (charWidth * scaleX);
		}
		g2.scale(1.0 / scaleX, 1.0 / scaleY);
	}

	/**
	 * True only when the whole sequence fits before dataLength and every byte equals the data from
	 * pos onward.
	 */
	private boolean isSeq(byte[] data, int dataLength, int pos,
			byte[] escSequence) {
		int l = escSequence.length;
		if (pos + l > dataLength)
			return false;
		for (int i = 0; i < l; i++) {
			if (data[pos + i] != escSequence[i])
				return false;
		}
		return true;
	}

	/**
	 * Horizontal glyph scale: half, normal or double width.
	 */
	private enum CHAR_MODE {
		
		CONDENSE ,
		NORMAL,
		DOUBLE
		
	};

	/**
	 * Vertical glyph scale and line advance: half or full.
	 */
	private enum LINE_MODE {
		
		CONDENSE ,
		NORMAL
		
	}

	private enum ALIGN_TYPE{
		LEFT,
		RIGHT,
		CENTER
	}

}
