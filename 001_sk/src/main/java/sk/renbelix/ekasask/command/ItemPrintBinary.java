package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import root.for_.EkasaReceipt;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.printer.AbstractPrinter;

/**
 * Container object for printer binary item data
 */
public class ItemPrintBinary implements MessageItemInterfaceParagon 
{
	private byte[] data;

	private byte[] signature;
	
	private ItemPrintBinary(byte[] data)
	{
		this.data = data;
	}
	
	/**
	 * Instantiate InternalDocument Print Binary object
	 * @param data Binary data
	 * @return InternalDocument Print Binary object
	 */
	public static ItemPrintBinary getInstance(byte[] data)
	{
		return new ItemPrintBinary(data);
	}

	/**
	 * Instantiate InternalDocument Print Binary object with signed data
	 * @param data Binary data
	 * @param signature signature of the data
	 * @return InternalDocument Print Binary object
	 */
	public static ItemPrintBinary getInstance(byte[] data, byte[] signature)
	{
		ItemPrintBinary item = new ItemPrintBinary(data);
		item.signature = signature;
		return item;
	}
	
	/**
	 * Write binary data
	 */
	@Override
	public final int print(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row, String mark, boolean invalid, MessageItemInterface.SECTION_TYPE sectionType) throws EKasaException
	{
		try
		{
			// The bytes are written raw, with no CRLF or width check, yet they still count as one
			// row. A null array throws NullPointerException here.
			baos.write(data);
			row++;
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
		// Signed data is printed only when the signature matches
		if (signature != null)
		{
			boolean valid;
			try
			{
				valid = sk.renbelix.ekasask.utils.SignatureVerifier.verify(data, signature);
			}
			catch (Exception e)
			{
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_ESC, e);
			}
			if (!valid)
			{
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_ESC);
			}
		}
	}
}
