/*
 * Empty result object with no fields, obtained only through getInstance.
 */
package sk.renbelix.ekasask.command.internal.response;

public class ChduConnectResponse {
	private ChduConnectResponse() {
	}

	public static ChduConnectResponse getInstance() {
		return new ChduConnectResponse();
	}
}
