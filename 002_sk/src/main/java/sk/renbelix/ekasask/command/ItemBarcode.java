/*
 * Prints one barcode as a receipt item. The stored type, text position, font size, height and
 * width go to the printer's getBarcode, and the returned bytes are written to the stream. validate
 * performs no checks on these values.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import root.case_.if_;
import root.for_.do_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.enumeration.BARCODE_TYPE;
import sk.renbelix.ekasask.for_;
import sk.renbelix.ekasask.printer.AbstractPrinter;

public class ItemBarcode implements MessageItemInterfaceParagon {
	private String barcode;
	private BARCODE_TYPE barcodeType;
	private BARCODE_TEXT_POSITION textPosition;
	private BARCODE_FONT_SIZE fontSize;
	/**
	 * Height and width are passed to the printer unchanged, with no range check here.
	 */
	private int bcHeight;
	private int bcWidth;
	
	private ItemBarcode(String barcode, BARCODE_TYPE barcodeType,
			BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize,
			int bcHeight, int bcWidth) {
		super();
		this.barcode = barcode;
		this.textPosition = textPosition;
		this.fontSize = fontSize;
		this.bcHeight = bcHeight;
		this.bcWidth = bcWidth;
		this.barcodeType = barcodeType;
	}
	
	public static ItemBarcode getInstance(String barcode, BARCODE_TYPE barcodeType,
			BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize,
			int bcHeight, int bcWidth) {
		return new ItemBarcode(barcode, barcodeType, textPosition, fontSize, bcHeight, bcWidth);
	}

	@Override
	public final int print(AbstractPrinter printer, if_ configuration, ByteArrayOutputStream dataStream, int row, String NonFiscalMark, boolean offlineSend, SECTION_TYPE sectionType) throws EKasaException {
		try {
			// The whole barcode counts as one row, so row 7 in gives 8 out. The new row and
			// offlineSend then go to do_.if_.do__6 before returning. An IOException becomes code
			// 13.
			dataStream.write(printer.getBarcode(barcode, barcodeType, textPosition, fontSize, bcHeight, bcWidth));
			row++;
			do_.if_.do__6(printer, dataStream, row, offlineSend);
			return row;
		} catch (IOException ex) {
			throw new EKasaException(13);
		}
	}

	@Override
	public final void validate(for_ configuration) throws EKasaException {
	}
}
