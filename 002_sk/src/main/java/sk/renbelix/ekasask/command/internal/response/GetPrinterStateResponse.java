/*
 * Holds a ready flag and a printer status object, set through getInstance and changeable
 * afterwards through the two setters.
 */
package sk.renbelix.ekasask.command.internal.response;

import sk.renbelix.ekasask.printer.PrinterStatus;

public class GetPrinterStateResponse {
	/**
	 * The false default is always replaced by the constructor argument, since the constructor is
	 * the only way to create an instance.
	 */
	private boolean ready = false;
	private PrinterStatus printerStatus;

	private GetPrinterStateResponse(boolean ready, PrinterStatus printerStatus) {
		this.ready = ready;
		this.printerStatus = printerStatus;
	}

	public static GetPrinterStateResponse getInstance(boolean ready, PrinterStatus printerStatus) {
		return new GetPrinterStateResponse(ready, printerStatus);
	}


	private boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public PrinterStatus getPrinterStatus() {
		return printerStatus;
	}

	public void setPrinterStatus(PrinterStatus printerStatus) {
		this.printerStatus = printerStatus;
	}
}
