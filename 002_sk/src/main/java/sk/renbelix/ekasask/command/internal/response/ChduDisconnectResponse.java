/*
 * Empty result object with no fields, obtained only through getInstance.
 */
package sk.renbelix.ekasask.command.internal.response;

public class ChduDisconnectResponse {
	private ChduDisconnectResponse() {
	}

	public static ChduDisconnectResponse getInstance() {
		return new ChduDisconnectResponse();
	}
}
