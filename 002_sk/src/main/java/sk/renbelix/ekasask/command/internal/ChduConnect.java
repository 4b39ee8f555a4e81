/*
 * Command with no parameters that connects to the CHDU. After it runs, the result is held in a
 * response slot filled through setResponse.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.ChduConnectResponse;
import sk.renbelix.ekasask.for_;

public class ChduConnect extends AbstractCommand {

	/**
	 * Stays null until setResponse is called.
	 */
	private ChduConnectResponse response;

	private ChduConnect() {
		super();
	}

	public static ChduConnect getInstance() {
		return new ChduConnect();
	}

	public void setResponse(ChduConnectResponse response) {
		this.response = response;
	}

	public ChduConnectResponse getResponse() {
		return this.response;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
