/*
 * Holds a request string with two companion strings, pkp and okp, readable as public fields or
 * through final getters. The no-argument constructor leaves all three null.
 */
package root.do_;

public class RequestData {
	
	public String request;
	public String pkp;
	public String okp;
	private static int zero = 0;
	private static int one = 1;

	
	public RequestData(String request,String Pkp,String Okp) {
		this.request = request;
		this.okp = Okp;
		this.pkp = Pkp;
	}
	
	public final String getRequest() {
		return this.request;
	}
	
	public final String getPkp() {
		return this.pkp;
	}
	
	public final String getOkp() {
		return this.okp;
	}
	
	public RequestData() {
	}
	
}
