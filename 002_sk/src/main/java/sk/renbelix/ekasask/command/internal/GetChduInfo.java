/*
 * Command with no parameters that asks for CHDU information. The result goes into the response
 * slot, which stays null until setResponse is called.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.ChduInfoResponse;
import sk.renbelix.ekasask.for_;

public class GetChduInfo extends AbstractCommand {

	private ChduInfoResponse response;

	private GetChduInfo() {
		super();
	}

	public static GetChduInfo getInstance() {
		return new GetChduInfo();
	}

	public void setResponse(ChduInfoResponse response) {
		this.response = response;
	}

	public ChduInfoResponse getResponse() {
		return this.response;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
