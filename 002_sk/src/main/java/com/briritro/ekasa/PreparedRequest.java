/*
 * Holds a built request string together with its PKP and OKP, all set once by the constructor and
 * with no setters.
 */
package com.briritro.ekasa;

public class PreparedRequest {
	
	private String request;
	private String Pkp;
	private String Okp;
	
	public PreparedRequest(String request, String Pkp, String Okp){
		
		this.request = request;
		this.Okp = Okp;
		this.Pkp = Pkp;	
	}

	public String getRequest() {
		return request;
	}

	public String getPkp() {
		return Pkp;
	}

	public String getOkp() {
		return Okp;
	}

}
