/*
 * Command with no parameters that asks for the CHDU index. The answer is kept in the response
 * slot, which is null until setResponse is called.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduIndexResponse;
import sk.renbelix.ekasask.for_;

public class GetChduIndex extends AbstractCommand {

	private GetChduIndexResponse response;

	private GetChduIndex() {
		super();
	}

	public static GetChduIndex getInstance() {
		return new GetChduIndex();
	}

	public void setResponse(GetChduIndexResponse response) {
		this.response = response;
	}

	public GetChduIndexResponse getResponse() {
		return this.response;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
