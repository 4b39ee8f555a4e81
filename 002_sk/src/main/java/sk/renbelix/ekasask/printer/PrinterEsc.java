/*
 * Pairs one printer command with the number of response bytes expected for it and a slot for the
 * reply. Drivers return arrays of these for status queries, and parsePrinterStatus takes such
 * arrays.
 */
package sk.renbelix.ekasask.printer;

public class PrinterEsc {

	private byte[] esc;
	private int responseCount;
	private byte[] response;
	
	public PrinterEsc(byte[] esc, int resposneCount) {
		super();
		this.esc = esc;
		this.responseCount = resposneCount;
	}
	public byte[] getEsc() {
		return esc;
	}
	public void setEsc(byte[] esc) {
		this.esc = esc;
	}
	public int getResposneCount() {
		return responseCount;
	}
	public void setResposneCount(int resposneCount) {
		this.responseCount = resposneCount;
	}
	public byte[] getResponse() {
		return response;
	}
	public void setResponse(byte[] response) {
		this.response = response;
	}

}
