package sk.renbelix.ekasask.command.internal;

import java.util.Date;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.UnsendedTransactionResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Get info about last unsended transaction. Optional: request for re-sending or printing.
 * 
 *
 */
public final class UnsendedTransaction extends AbstractCommand {

	/**
	 * Null until setResponse is called; every factory leaves it unset.
	 */
	private UnsendedTransactionResponse response = null;
	/**Try to resend unsended transactions*/
	private boolean resend = false;
	
	/**Print unsended transactions*/
	private boolean print;
	/**Printer parameters: From date */
	private Date printDateFrom;
	/**Printer parameters: To date */
	private Date printDateTo;
	/**Printer parameters: From number */
	private String printNumberFrom;
	/**Printer parameters: To number */
	private String printNumberTo;
	
	/**
	 * Constructor
	 */
	private UnsendedTransaction(boolean resend, boolean print, Date printDateFrom, Date printDateTo, String printNumberFrom, String printNumberTo){
		// All six fields are assigned unchecked. The overloads pass null for any range they omit,
		// so a null getter result means that bound was not given.
		this.print = print;
		this.resend = resend;
		this.printDateFrom = printDateFrom;
		this.printDateTo = printDateTo;
		this.printNumberFrom = printNumberFrom;
		this.printNumberTo = printNumberTo;
	}
	
	/**
	 * Static factory to create new instance of object and initialize data.
	 * @param resend If true then try to resend.
	 * @param print If true then print all unsent transactions.
	 * @return new instance of object
	 */
	public static UnsendedTransaction getInstance(boolean resend, boolean print){
		// No print range, so all four range fields stay null.
		return new UnsendedTransaction(resend, print, null, null, null, null);
	}	
	
	/**
	 * Static factory to create new instance of object and initialize data.
	 * @param resend If true then try to resend.
	 * @param print If true then print all unsent transactions.
	 * @param printNumberFrom From number
	 * @param printNumberTo To number
	 * @return new instance of object
	 */
	public static UnsendedTransaction getInstance(boolean resend, boolean print, String printNumberFrom, String printNumberTo){
		// Only the number range is set; both date bounds stay null. The from and to values are not
		// compared.
		return new UnsendedTransaction(resend, print, null, null, printNumberFrom, printNumberTo);
	}	

	/**
	 * Static factory to create new instance of object and initialize data.
	 * @param resend If true then try to resend.
	 * @param print If true then print all unsent transactions.
	 * @param printDateFrom from date
	 * @param printDateTo to date
	 * @return new instance of object
	 */
	public static UnsendedTransaction getInstance(boolean resend, boolean print, Date printDateFrom, Date printDateTo){
		// Only the date range is set; both number bounds stay null. Date objects are kept without
		// a copy, so later changes to them by the caller show through the getters.
		return new UnsendedTransaction(resend, print, printDateFrom, printDateTo, null, null);
	}	
	

	/**
	 * Static factory to create new instance of object and initialize data.
	 * @param resend If true then try to resend.
	 * @param print If true then print all unsent transactions.
	 * @param printDateFrom from date
	 * @param printDateTo to date
	 * @param printNumberFrom from number
	 * @param printNumberTo to number
	 * @return new instance of object
	 */
	public static UnsendedTransaction getInstance(boolean resend, boolean print, Date printDateFrom, Date printDateTo, String printNumberFrom, String printNumberTo){
		// Both ranges may be set together; which one is applied, and whether they are used when
		// print is false, is left to whatever reads the getters.
		return new UnsendedTransaction(resend, print, printDateFrom, printDateTo, printNumberFrom, printNumberTo);
	}	

	/**
	 * True if wanted to try to resend.
	 * @return the resend
	 */
	public final boolean isResend() {
		return resend;
	}
	
	/**
	 * If true then print all unsent transactions.
	 * @return the print
	 */
	public final boolean isPrint() {
		return print;
	}

	/**
	 * From
	 * @return the printDateFrom
	 */
	public final Date getPrintDateFrom() {
		return printDateFrom;
	}

	/**
	 * To
	 * @return the printDateTo
	 */
	public final Date getPrintDateTo() {
		return printDateTo;
	}

	/**
	 * From
	 * @return the printNumberFrom
	 */
	public final String getPrintNumberFrom() {
		return printNumberFrom;
	}

	/**
	 * To
	 * @return the printNumberTo
	 */
	public final String getPrintNumberTo() {
		return printNumberTo;
	}

	/**
	 * The response.
	 * 
	 * @return the response
	 */
	public final UnsendedTransactionResponse getResponse() {
		return response;
	}

	/**
	 * The response.
	 * 
	 * @param response the response to set
	 */
	public final void setResponse(UnsendedTransactionResponse response) {
		this.response = response;
	}

	/**
	 * Empty override: running it neither resends nor prints, and the response stays null.
	 */
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException {
		
	}

}
