/*
 * Command asking for the printer state, where fullState chooses a full or partial query. The
 * answer is stored through setResponse.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetPrinterStateResponse;
import sk.renbelix.ekasask.for_;

public class GetPrinterState extends AbstractCommand {

	/**
	 * Public and not final, so isFullState returns whatever value the field holds at the time of
	 * the call, not only the value set at construction.
	 */
	public boolean fullState;

	private GetPrinterStateResponse response;

	private GetPrinterState(boolean fullState) {
		super();
		this.fullState = fullState;
	}

	public static GetPrinterState getInstance(boolean fullState) {
		return new GetPrinterState(fullState);
	}

	public void setResponse(GetPrinterStateResponse response) {
		this.response = response;
	}

	public GetPrinterStateResponse getResponse() {
		return this.response;
	}

	public final boolean isFullState() {
		return this.fullState;
	}

	public final void execute(for_ configuration)
			throws EKasaException {

	}
}
