/*
 * Command with no parameters that asks for the CHDU size. Its answer is held in the response slot,
 * which is null until setResponse is called.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.ChduSizeResponse;
import sk.renbelix.ekasask.for_;

public class GetChduSize extends AbstractCommand {

	private ChduSizeResponse response;

	private GetChduSize() {
		super();
	}

	public static GetChduSize getInstance() {
		return new GetChduSize();
	}

	public void setResponse(ChduSizeResponse response) {
		this.response = response;
	}

	public ChduSizeResponse getResponse() {
		return this.response;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
