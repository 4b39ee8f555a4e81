/*
 * Command to disconnect from the CHDU, carrying an autoConnect flag. A response slot is filled
 * through setResponse.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.ChduDisconnectResponse;
import sk.renbelix.ekasask.for_;

public class ChduDisconnect extends AbstractCommand {

	/**
	 * This field is public and not final, so it can change after construction. isAutoConnect reads
	 * it.
	 */
	public boolean autoConnect = false;

	private ChduDisconnectResponse response;

	private ChduDisconnect(boolean autoConnect) {
		super();
		this.autoConnect = autoConnect;
	}

	/**
	 * Same as getInstance(false).
	 */
	public static ChduDisconnect getInstance() {
		return new ChduDisconnect(false);
	}

	public static ChduDisconnect getInstance(boolean autoConnect) {
		return new ChduDisconnect(autoConnect);
	}

	public void setResponse(ChduDisconnectResponse response) {
		this.response = response;
	}

	public ChduDisconnectResponse getResponse() {
		return this.response;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}

	public final boolean isAutoConnect() {
		return this.autoConnect;
	}
}
