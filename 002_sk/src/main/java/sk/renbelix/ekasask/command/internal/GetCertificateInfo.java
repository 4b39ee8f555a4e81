/*
 * Command asking for certificate information, where fromPpekk selects the source. The result is
 * stored through setResponse.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetCertificateInfoResponse;
import sk.renbelix.ekasask.for_;

public class GetCertificateInfo extends AbstractCommand {

	/**
	 * Public and not final, so it can be changed after construction. isFromPpekk returns the
	 * current value.
	 */
	public boolean fromPpekk = false;

	private GetCertificateInfoResponse response;

	private GetCertificateInfo(boolean fromPpekk) {
		super();
		this.fromPpekk = fromPpekk;
	}

	/**
	 * This is the only factory, so the caller must always choose the source.
	 */
	public static GetCertificateInfo getInstance(boolean fromPpekk) {
		return new GetCertificateInfo(fromPpekk);
	}

	public final boolean isFromPpekk() {
		return this.fromPpekk;
	}

	public void setResponse(GetCertificateInfoResponse response) {
		this.response = response;
	}

	public GetCertificateInfoResponse getResponse() {
		return this.response;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
