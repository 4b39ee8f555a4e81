package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetPrinterStateResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * eKasa PrinterState command
 * 
 */
public class GetPrinterState extends AbstractCommand {
	/**
	 * Null until setResponse supplies a result.
	 */
	private GetPrinterStateResponse response;
	private boolean fullState;
	
	/**
	 * Constructor
	 */
	private GetPrinterState(boolean fullState){
		this.fullState = fullState;
	}
	
	/**
	 * Static factory to create new instance of object and initialize data.  
	 * @return new instance of object
	 */
	public static GetPrinterState getInstance(boolean fullState){
		return new GetPrinterState(fullState);
	}	
	
	/**
	 * @param response the response to set
	 */
	public void setResponse(GetPrinterStateResponse response) {
		this.response = response;
	}
	
	/**
	 * @return the response
	 */
	public GetPrinterStateResponse getResponse() {
		return response;
	}
	
	/**
	 * @return the fullState
	 */
	public final boolean isFullState() {
		return fullState;
	}

	/**
	 * Empty override: running it does nothing and the response stays null. The instance only
	 * carries the fullState flag chosen in getInstance.
	 */
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException {
		
	}

}
