/*
 * Holds a customer identifier with its type and prints it on a receipt. print builds a localized
 * heading whose suffix depends on the type, then hands the heading and identifier to
 * do_.if_.do__13 with the printer's row width, and returns the row it yields. validateCustomerId
 * checks the identifier on its own.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import root.case_.if_;
import root.for_.do_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.CUSTOMER_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;

public class Customer {
	private String customerId;
	private CUSTOMER_TYPE customerType;

	private Customer(CUSTOMER_TYPE type, String id) {
		this.customerType = type;
		this.customerId = id;
	}

	public static Customer getInstance(CUSTOMER_TYPE type, String id) {
		return new Customer(type, id);
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public CUSTOMER_TYPE getCustomerType() {
		return customerType;
	}

	public void setCustomerType(CUSTOMER_TYPE customerType) {
		this.customerType = customerType;
	}

	/**
	 * customerType must be non-null, because a switch on a null enum throws NullPointerException.
	 * For ICO the heading becomes title + " - " + ICO label + ":". INE adds only ":". Any other
	 * type keeps the bare title. An IOException becomes code 13.
	 */
	public final int print(AbstractPrinter printer, if_ configuration, ByteArrayOutputStream dataStream, int row, boolean offlineSend) throws EKasaException {
		try {
			StringBuilder sb = new StringBuilder();
			sb.setLength(0);
			sb.append(Localization.getString("paragon.customer.title"));
			switch (customerType) {
			case ICO:
				sb.append(" - ").append(Localization.getString("paragon.customer.ico")).append(":");
				break;
			case DIC:
				sb.append(" - ").append(Localization.getString("paragon.customer.dic")).append(":");
				break;
			case IC_DPH:
				sb.append(" - ").append(Localization.getString("paragon.customer.icdph")).append(":");
				break;
			case INE:
				sb.append(":");
				break;
			default:
				break;

			}
			return do_.if_.do__13(printer.getCharPerRow(), configuration, false, printer, dataStream, row, true,
					new String[] { sb.toString(), customerId });
		} catch (IOException ex) {
			throw new EKasaException(13);
		}
	}

	/**
	 * Only 1 to 50 ASCII letters or digits pass. "SK1234567890" is accepted, while null, "" or
	 * "12-34" throw code 52.
	 */
	public final void validateCustomerId() throws EKasaException {
		if (customerId == null || !Pattern.matches("[0-9a-zA-Z]{1,50}", customerId))
			throw new EKasaException(52);
	}
}
