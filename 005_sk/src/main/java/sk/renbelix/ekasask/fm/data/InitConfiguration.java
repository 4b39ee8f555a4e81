/*
 * Plain holder of start-up settings: ident, port and aut fields, a VAT date and payer flag, VAT
 * integers, printer and device parameters, a server port and logo lines. Every field is public and
 * mutable, and Config.setConfiguration reads serverPort from it.
 */
package sk.renbelix.ekasask.fm.data;

import java.util.ArrayList;

public class InitConfiguration {
	public String ident;
	public String port;
	public String autPassword;
	public String autPath;
	public String vatDate;

	/**
	 * Boxed and set to null, so the absence of a value can be told apart from true or false.
	 */
	public Boolean vatPayer = null;

	public Integer vatA;
	public Integer vatAF;
	public Integer vatB;
	public Integer vatBF;
	public Integer vatC;
	public Integer vatCF;
	public Integer vatD;
	public Integer vatDF;
	public Integer vatE;
	public Integer vatEF;
	public Integer vatF;
	public Integer vatFF;
	public Integer vatG;
	public Integer vatGF;
	public Integer vatH;
	public Integer vatHF;

	public Integer vatAD;
	public Integer vatAFD;
	public Integer vatBD;
	public Integer vatBFD;
	public Integer vatCD;
	public Integer vatCFD;
	public Integer vatDD;
	public Integer vatDFD;
	public Integer vatED;
	public Integer vatEFD;
	public Integer vatFD;
	public Integer vatFFD;
	public Integer vatGD;
	public Integer vatGFD;
	public Integer vatHD;
	public Integer vatHFD;

	public Integer printerType;
	public Integer printerSpeed;
	public Integer deviceId;
	public Integer portType;
	/**
	 * Config.setConfiguration copies this into its superserver port only when it is non-null.
	 */
	public Integer serverPort;

	/**
	 * Starts as an empty list, so lines can be added without a null check.
	 */
	public ArrayList<String> logo = new ArrayList<String>();
}
