/*
 * Read-only view of a send's outcome: request and reply text, status, PKP, OKP, UID and error
 * details.
 */
package com.briritro.ekasa;

public interface ResponseObject {
	
	public String getRequest();
	public String getResponse();
	public String getStatus();
	public String getPkp();
	public String getOkp();
	public String getUID();
	public String getErrorCode();
	public String getErrorReason();
	
	

}
