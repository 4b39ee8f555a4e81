package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import root.for_.EkasaReceipt;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.enumeration.BARCODE_TYPE;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.printer.AbstractPrinter;

/**
 * Container object for printer barcode data
 */
public class ItemBarcode implements MessageItemInterfaceParagon 
{
	private String barcode;
	private BARCODE_TYPE barcodeType;
	private BARCODE_TEXT_POSITION textPosition;
	private BARCODE_FONT_SIZE fontSize;
	/**
	 * Height and width are passed to the printer unchanged; no range is checked here.
	 */
	private int height, width;
	
	private ItemBarcode(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth)
	{
		this.barcode = barcode;
		this.textPosition = textPosition;
		this.fontSize = fontSize;
		this.height = bcHeight;
		this.width = bcWidth;
		this.barcodeType = barcodeType;
	}
	
	/**
	 * Instantiate barcode item object
	 *  @param barcode
	 *            Barcode data
	 * @param barcodeType
	 *            Barcode type
	 * @param textPosition
	 *            Barcode text position
	 * @param fontSize
	 *            Barcode font size
	 * @param bcHeight
	 *            Barcode height
	 * @param bcWidth
	 *            Barcode width
	 * @return barcode item object
	 */
	public static ItemBarcode getInstance(String barcode, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition, BARCODE_FONT_SIZE fontSize, int bcHeight, int bcWidth)
	{
		return new ItemBarcode(barcode, barcodeType, textPosition, fontSize, bcHeight, bcWidth);
	}	
	
	/**
	 * Print barcode
	 */
	@Override
	public final int print(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row, String mark, boolean invalid, MessageItemInterface.SECTION_TYPE sectionType) throws EKasaException
	{
		try
		{
			// The whole barcode is counted as a single row, whatever its height on paper.
			baos.write(printer.getBarcode(barcode, barcodeType, textPosition, fontSize, height, width));
			row++;
			// This runs after every row that is printed; it gets the already incremented row
			// number and the invalid flag.
			EkasaReceipt.Info.writeInvalidMark(printer, baos, row, invalid);
			return row;
		}
		catch(IOException e)
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
	}
	
	/**
	 * Validate data
	 */
	@Override
	public final void validate(PPEKKConfiguration configuration) throws EKasaException
	{
		/*
		 * do nothing
		 */
	}
}
