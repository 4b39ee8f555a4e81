/*
 * Command with no parameters that asks for CHDU connection information. Its result is held in the
 * response slot, which is null until setResponse is called.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.ChduConnectionInfoResponse;
import sk.renbelix.ekasask.for_;

public class GetChduConnectionInfo extends AbstractCommand {

	private ChduConnectionInfoResponse response;

	private GetChduConnectionInfo() {
		super();
	}

	public static GetChduConnectionInfo getInstance() {
		return new GetChduConnectionInfo();
	}

	public void setResponse(ChduConnectionInfoResponse response) {
		this.response = response;
	}

	public ChduConnectionInfoResponse getResponse() {
		return this.response;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
