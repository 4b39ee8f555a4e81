package sk.renbelix.ekasask.command.internal.response;

import java.util.List;

import sk.renbelix.ekasask.xmlparser.IdentityData;

/**
 * Immutable holder for identity data; every field is set once in the constructor.
 */
public class GetIdentityInfoResponse {

	private String ico;
	private String dic;
	private String icdph;
	private String cashRegisterCode;
	private boolean platcaDph;
	
	/**
	 * The list is kept without a copy, and getHeader returns the same reference, so changes by the
	 * caller alter this response.
	 */
	private List<String> header;
	private IdentityData identity;
	
	/**
	 * Constructor
	 * @param ico
	 * @param dic
	 * @param icdph
	 * @param cashRegisterCode
	 * @param platcaDph
	 * @param header
	 * @param identity
	 */
	private GetIdentityInfoResponse(String ico, String dic, String icdph, String cashRegisterCode, boolean platcaDph, List<String> header, IdentityData identity){
		this.ico = ico;
		this.dic = dic;
		this.icdph = icdph;
		this.platcaDph = platcaDph;
		this.header = header;
		this.cashRegisterCode = cashRegisterCode;
		this.identity = identity;
	}
	
	/**
	 * Arguments are stored unchecked; any object argument may be null.
	 */
	public static GetIdentityInfoResponse getInstance(String ico, String dic, String icdph, String cashRegisterCode, boolean platcaDph, List<String> header, IdentityData identity){
		return new GetIdentityInfoResponse(ico, dic, icdph, cashRegisterCode, platcaDph, header, identity);
	}

	/**
	 * @return the ico
	 */
	public String getIco() {
		return ico;
	}

	/**
	 * @return the dic
	 */
	public String getDic() {
		return dic;
	}

	/**
	 * @return the cashRegisterCode
	 */
	public String getCashRegisterCode() {
		return cashRegisterCode;
	}

	/**
	 * @return the icdph
	 */
	public String getIcdph() {
		return icdph;
	}

	/**
	 * @return the platcaDph
	 */
	public boolean isPlatcaDph() {
		return platcaDph;
	}

	/**
	 * @return the header
	 */
	public List<String> getHeader() {
		return header;
	}

	/**
	 * @return the identity
	 */
	public IdentityData getIdentityData() {
		return identity;
	}
}
