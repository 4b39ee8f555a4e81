/*
 * Command about unsent transactions, with a flag to resend them and a flag to print them. It has
 * an optional print filter by date range, by number range, or by both. Four factories fill in the
 * filter values, and any range they do not take is left null. The answer is held in a response
 * slot filled through setResponse.
 */
package sk.renbelix.ekasask.command.internal;

import java.util.Date;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.UnsendedTransactionResponse;
import sk.renbelix.ekasask.for_;

public final class UnsendedTransaction extends AbstractCommand {

	private UnsendedTransactionResponse response = null;
	private boolean resend = false;
	private boolean print;
	private Date printDateFrom;
	private Date printDateTo;
	private String printNumberFrom;
	private String printNumberTo;

	/**
	 * All six values are stored as given, with no checks. Note that the constructor takes resend
	 * before print, in the same order as every factory.
	 */
	private UnsendedTransaction(boolean resend, boolean print, Date printDateFrom,
			Date printDateTo, String printNumberFrom, String printNumberTo) {
		super();
		this.print = print;
		this.resend = resend;
		this.printDateFrom = printDateFrom;
		this.printDateTo = printDateTo;
		this.printNumberFrom = printNumberFrom;
		this.printNumberTo = printNumberTo;
	}

	/**
	 * No filter is set. For example, getInstance(true, false) stores resend=true and print=false,
	 * and all four range fields are null.
	 */
	public static UnsendedTransaction getInstance(boolean resend, boolean print) {
		return new UnsendedTransaction(resend, print, null, null, null, null);
	}

	/**
	 * Sets only the date range. Both number bounds stay null.
	 */
	public static UnsendedTransaction getInstance(boolean resend, boolean print,
			Date printDateFrom, Date printDateTo) {
		return new UnsendedTransaction(resend, print, printDateFrom,
				printDateTo, null, null);
	}

	/**
	 * Sets only the number range. Both date bounds stay null.
	 */
	public static UnsendedTransaction getInstance(boolean resend, boolean print,
			String printNumberFrom, String printNumberTo) {
		return new UnsendedTransaction(resend, print, null, null,
				printNumberFrom, printNumberTo);
	}

	/**
	 * Sets both ranges at once. Any argument may still be null, which gives the same effect as
	 * leaving that bound unset.
	 */
	public static UnsendedTransaction getInstance(boolean resend, boolean print,
			Date printDateFrom, Date printDateTo, String printNumberFrom,
			String printNumberTo) {
		return new UnsendedTransaction(resend, print, printDateFrom,
				printDateTo, printNumberFrom, printNumberTo);
	}

	public final boolean isResend() {
		return this.resend;
	}

	public final boolean isPrint() {
		return this.print;
	}

	public final Date getPrintDateFrom() {
		return this.printDateFrom;
	}

	public final Date getPrintDateTo() {
		return this.printDateTo;
	}

	public final String getPrintNumberFrom() {
		return this.printNumberFrom;
	}

	public final String getPrintNumberTo() {
		return this.printNumberTo;
	}

	public final UnsendedTransactionResponse getResponse() {
		return this.response;
	}

	public final void setResponse(UnsendedTransactionResponse response) {
		this.response = response;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
