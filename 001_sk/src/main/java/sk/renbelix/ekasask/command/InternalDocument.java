package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.printer.AbstractPrinter;

/**
 * Container object for Print Internal Document 
 */
public class InternalDocument extends AbstractCommand implements PrintInterface
{
	/**
	 * Only ItemPrint, ItemBarcode and ItemPrintBinary are held here; addItem rejects every other
	 * item type.
	 */
	private List<MessageItemInterfaceParagon> items = new ArrayList<MessageItemInterfaceParagon>();
	private int logoHeader = 0;
	private int logoFooter = 0;
	/**
	 * Autocutter flag, on by default; setAutoCutter writes it and isAutoCutter reads it.
	 */
	public boolean autoCutter = true;
	
	private InternalDocument()
	{
	
	}
	
	/**
	 * Instantiate InternalDocument object
	 * @return InternalDocument object
	 */
	public static InternalDocument getInstance()
	{
		return new InternalDocument();
	}
	
	/**
	 * Set header logo (predefined one)
	 * 
	 * @param index
	 *            logo index number
	 */
	public void setLogoHeader(int index)
	{
		// Index 0 or a negative index means no header logo, because printBody prints one only when the
		// index is above 0.
		logoHeader = index;
	}

	/**
	 * Get header logo (predefined one)
	 * 
	 * @return Logo index number
	 */
	public int getLogoHeader()
	{
		return logoHeader;
	}

	/**
	 * Set footer logo (predefined one)
	 * 
	 * @param index
	 *            logo index number
	 */
	public void setLogoFooter(int index)
	{
		logoFooter = index;
	}

	/**
	 * Get footer logo (predefined one)
	 * 
	 * @return Logo index number
	 */
	public int getLogoFooter()
	{
		return logoFooter;
	}
	
	/**
	 * Add field data
	 * 
	 * @param item
	 *            Paragon Field data item
	 * @throws EKasaException 
	 */
	public void addItem(MessageItemInterfaceParagon item) throws EKasaException
	{
		// A null item fails all three instanceof tests, so it is rejected with code 5 just like an
		// unsupported type.
		if(item instanceof ItemPrint || item instanceof ItemBarcode || item instanceof ItemPrintBinary)
		{
			items.add(item);
		}
		else
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
		}
	}
	
	/**
	 * Print header logo and items
	 * @return row after printing
	 * @throws EKasaException
	 */
	@Override
	public final int printBody(String tpg, AbstractPrinter printer, ChduContext configuration, long deviceId, ByteArrayOutputStream baos, int row) throws EKasaException
	{
		try
		{
			// The header logo is written first, ahead of the items, so it appears above them.
			if(logoHeader > 0)
			{
				baos.write(printer.printNvImage(logoHeader));
			}
			int count = items.size();
			for(int i = 0; i < count; i++)
			{
				// Items are printed in the order they were added, each one taking the row left by
				// the one before. The empty mark and the INTERNAL_DOCUMENT section keep ItemPrint
				// from padding the line or adding the non-fiscal mark.
				row = items.get(i).print(printer, configuration, baos, row, "", false, MessageItemInterface.SECTION_TYPE.INTERNAL_DOCUMENT);
			}
			return row;
		}
		catch(IOException e)
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
	}
	
	/**
	 * Nothing is printed here
	 * @return unchanged row
	 * @throws EKasaException
	 */
	@Override
	public final int printFiscalFooter(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row, String uid, String pkp, String okp, String qrCode) throws EKasaException
	{
		// This document has no fiscal block, so the row count is returned unchanged.
		return row;
	}
	
	/**
	 * Print footer logo
	 * @return row after printing
	 * @throws EKasaException
	 */
	@Override
	public final int printFinalFooter(String tpg, AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row) throws EKasaException
	{
		try
		{
			// As with the header, a footer logo is printed only for an index above 0.
			if(logoFooter > 0)
			{
				baos.write(printer.printNvImage(logoFooter));
			}
			return row;
		}
		catch(IOException e)
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
	}
	
	/**
	 * Set autocutter parameter
	 * @param autoCutter Is autocutter enabled?
	 */
	public void setAutoCutter(boolean autoCutter)
	{
		this.autoCutter = autoCutter;
	} 
	
	/**
	 * Get autocutter parameter
	 * @return Is autocutter enabled?
	 */
	@Override
	public final boolean isAutoCutter()
	{
		return autoCutter;
	}
	
	/**
	 * Validate data
	 */
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException
	{
		/*
		 * do nothing
		 */
	}
}
