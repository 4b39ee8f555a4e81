package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import root.for_.EkasaReceipt;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.CUSTOMER_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;

/**
 * Customer data container class.
 */
public class Customer
{
	/**
	 * Holds the customer identifier printed on the receipt; validate accepts it only as 1 to 50 ASCII
	 * letters or digits.
	 */
	private String customerId;
	private CUSTOMER_TYPE customerType;

	/**
	 * Construction goes only through getInstance; no argument is checked here, so validation is
	 * left to validate.
	 */
	private Customer(CUSTOMER_TYPE type, String customerId)
	{
		this.customerType = type;
		this.customerId = customerId;
	}

	/**
	 * Instantiate Customer object
	 * 
	 * @param type
	 *            Customer type
	 * @param customerId
	 *            Customer ID
	 * @return Customer object
	 */
	public static Customer getInstance(CUSTOMER_TYPE type, String customerId)
	{
		return new Customer(type, customerId);
	}

	/**
	 * Get customer ID
	 * 
	 * @return customer ID
	 */
	public String getCustomerId()
	{
		return customerId;
	}

	/**
	 * Set customer ID
	 * 
	 * @param customerId
	 *            Customer ID
	 */
	public void setCustomerId(String customerId)
	{
		this.customerId = customerId;
	}

	/**
	 * Get customer type
	 * 
	 * @return customer type
	 */
	public CUSTOMER_TYPE getCustomerType()
	{
		return customerType;
	}

	/**
	 * Set customer type
	 * 
	 * @param customerType
	 *            Customer type
	 */
	public void setCustomerType(CUSTOMER_TYPE customerType)
	{
		this.customerType = customerType;
	}

	/**
	 * Print customer data
	 * 
	 * @param printer
	 *            Printer
	 * @param configuration
	 *            Configuration
	 * @param baos
	 *            Output stream
	 * @param row
	 *            Current row
	 * @param invalid
	 *            Invalid document flag
	 * @return row after printing
	 * @throws EKasaException
	 */
	public final int print(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row, boolean invalid) throws EKasaException
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			sb.setLength(0);
			sb.append(Localization.getString("paragon.customer.title"));
			// A null customerType throws NullPointerException here, and that is not caught below.
			// INE gets only the colon, with no " - " qualifier, and any other constant leaves just
			// the title.
			switch(customerType)
			{
				case ICO:
				{
					sb.append(" - ");
					sb.append(Localization.getString("paragon.customer.ico"));
					sb.append(":");
					break;
				}
				case DIC:
				{
					sb.append(" - ");
					sb.append(Localization.getString("paragon.customer.dic"));
					sb.append(":");
					break;
				}
				case IC_DPH:
				{
					sb.append(" - ");
					sb.append(Localization.getString("paragon.customer.icdph"));
					sb.append(":");
					break;
				}
				case INE:
				{
					sb.append(":");
					break;
				}
				default:
					break;
			}
			// Title and ID go as a two-element array, so a null customerId is passed on as it
			// stands; call validate first to rule that out.
			return EkasaReceipt.Info.printParams(configuration, false, printer, baos, row, true, new String[] { sb.toString(), customerId });
		}
		catch(IOException e)
		{
			// Write failures are reported as EKasaException code 13, the same code the other print
			// methods in this package use.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
	}

	/**
	 * Validate data
	 * 
	 * @throws EKasaException
	 */
	public final void validate() throws EKasaException
	{
		// The null test comes first so Pattern.matches never gets null. For example "AB12" passes,
		// while "AB-12", an empty string and a 51-character ID all fail with code 52.
		if(customerId == null || Pattern.matches("[0-9a-zA-Z]{1,50}", customerId) == false)
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
	}
}
