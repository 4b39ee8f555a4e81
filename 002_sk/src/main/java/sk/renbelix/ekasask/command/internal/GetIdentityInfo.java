/*
 * Command asking for identity information, where fromPpekk selects the source. The answer is
 * stored through setResponse.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetIdentityInfoResponse;
import sk.renbelix.ekasask.for_;

public class GetIdentityInfo extends AbstractCommand {

	/**
	 * Public and mutable, and the value the constructor sets can be overwritten later. isFromPpekk
	 * reads the current value.
	 */
	public boolean fromPpekk = false;

	private GetIdentityInfoResponse response;

	private GetIdentityInfo(boolean fromPpekk) {
		super();
		this.fromPpekk = fromPpekk;
	}

	public static GetIdentityInfo getInstance(boolean fromPpekk) {
		return new GetIdentityInfo(fromPpekk);
	}

	public final boolean isFromPpekk() {
		return this.fromPpekk;
	}

	public void setResponse(GetIdentityInfoResponse response) {
		this.response = response;
	}

	public GetIdentityInfoResponse getResponse() {
		return this.response;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
