/*
 * Command carrying raw printer escape bytes and a response count. The answer is kept in a response
 * slot filled through setResponse.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.SetPrinterEscResponse;
import sk.renbelix.ekasask.for_;

public class SetPrinterEsc extends AbstractCommand {

	private SetPrinterEscResponse response;

	private byte[] esc;

	private int responseCount;

	/**
	 * The byte array is kept by reference, not copied, and getEsc returns that same array.
	 */
	private SetPrinterEsc(byte[] esc, int responseCount) {
		super();
		this.esc = esc;
		this.responseCount = responseCount;
	}

	public static SetPrinterEsc getInstance(byte[] esc, int responseCount) {
		return new SetPrinterEsc(esc, responseCount);
	}

	public SetPrinterEscResponse getResponse() {
		return this.response;
	}

	public void setResponse(SetPrinterEscResponse response) {
		this.response = response;
	}

	public byte[] getEsc() {
		return this.esc;
	}

	public int getResponseCount() {
		return this.responseCount;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
