/*
 * Builds the printer bytes for a receipt in one shared buffer. The constructor writes the given
 * header first. Each onStatus call then appends wrapped text lines and, when present, a QR block,
 * in call order. getData returns everything written so far.
 */
package sk.renbelix.ekasask.printer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;

public final class ReceiptWriter implements root.const_.StatusListener
{
	private ByteArrayOutputStream output;
	private AbstractPrinter printer;
	private sk.renbelix.chdu.parameter.ChduContext configuration;
	
	public ReceiptWriter(AbstractPrinter driver, sk.renbelix.chdu.parameter.ChduContext configuration, byte[] header) throws EKasaException
    {
		this.output = new ByteArrayOutputStream();
	
		try
		{
			this.printer=driver;
			this.configuration=configuration;
			
			this.output.write(header);
		}
		catch(Exception e)
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
		}
	}

	@Override
	public final void onStatus(root.const_.ReceiptData status) throws EKasaException
    {
		try
		{
			// A null unsendReport becomes an empty string, which splits into one empty part;
			// splitText adds no line for it, so only the trailing CRLF is written.
			String saleString=(status.unsendReport==null?"":status.unsendReport);

			String[] parts=saleString.split("\n");
			for (String s:parts)
			{
				List<String> lst=new ArrayList<String>();
				// splitText wraps each part to the printer row width. replaceEsc then rewrites and
				// validates escape sequences before the text is encoded in the printer charset.
				printer.splitText(lst,s);

				for (String l:lst)
				{
					output.write(Printer.replaceEsc(printer,l).getBytes(printer.getCharset()));
					output.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				}
			}

			// odriadkovanie po riadkoch
			output.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

			// append the trailing text block when present
			if (status.qrCode!=null && !status.qrCode.equals(""))
			{
				root.for_.EkasaReceipt.Info.printQrCodeBlock(printer,configuration,output, 0, false, null,null,null,status.qrCode,true);
			}
		}
		catch(Exception e)
    	{
			// Any failure, including a validation error from replaceEsc, is rethrown as a general
			// print error.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER,e);
		}
	}

	public final byte[] getData()
	{
		// toByteArray returns a copy, and later onStatus calls keep appending to the same buffer.
		return output.toByteArray();
	}
}
