package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetIdentityInfoResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * eKasa IdentityInfo command
 * 
 */
public class GetIdentityInfo extends AbstractCommand {

	/**
	 * Stays null until setResponse is called; getResponse returns null before that.
	 */
	private GetIdentityInfoResponse response;
	
	/**if true, read data from PPEKK*/
	private boolean fromPpekk=false;
	
	/**
	 * Constructor
	 * @param fromPpekk if true, read data from PPEKK
	 */
	private GetIdentityInfo(boolean fromPpekk){
		this.fromPpekk=fromPpekk;
		
	}
	
	/**
	 * Static factory to create new instance of object and initialize data.  
	 * @return new instance of object
	 */
	public static GetIdentityInfo getInstance(boolean fromPpekk){
		return new GetIdentityInfo(fromPpekk);
	}	
	
	/**
	 * @return the fromPpekk
	 */
	public final boolean isFromPpekk() {
		return fromPpekk;
	}
	
	/**
	 * @param response the response to set
	 */
	public void setResponse(GetIdentityInfoResponse response) {
		this.response = response;
	}
	
	/**
	 * @return the response
	 */
	public GetIdentityInfoResponse getResponse() {
		return response;
	}

	/**
	 * Empty override: running it sends nothing and leaves the response unset. The command only
	 * carries the fromPpekk flag and receives its result through setResponse.
	 */
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException {
		
	}

}
