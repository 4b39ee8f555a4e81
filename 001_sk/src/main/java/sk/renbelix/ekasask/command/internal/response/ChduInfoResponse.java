/*
 * Holds six values reported about one device, filled once through getInstance because the
 * constructor is private and no setters exist; callers only read them back through the getters.
 */
package sk.renbelix.ekasask.command.internal.response;

import java.util.Date;

public class ChduInfoResponse {

	private String name;
	private String version;
	private String release;
	private String sn;
	private String lastTransactionId;
	private Date licenseValidTo;
	
	/**
	 * Arguments come in the same order as getInstance, and none is checked, so any of them may be
	 * null.
	 */
	private ChduInfoResponse(String name, String version, String release, String sn, String lastTransactionId, Date licenseValidTo){
		this.name = name;
		this.version = version;
		this.release = release;
		this.sn = sn;
		this.lastTransactionId = lastTransactionId;
		this.licenseValidTo = licenseValidTo;
	}
	
	public static ChduInfoResponse getInstance(String name, String version, String release, String sn, String lastTransactionId, Date licenseValidTo){
		return new ChduInfoResponse(name, version, release, sn, lastTransactionId, licenseValidTo);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return the release
	 */
	public String getRelease() {
		return release;
	}

	/**
	 * @return the sn
	 */
	public String getSn() {
		return sn;
	}

	/**
	 * @return the lastTransactionId
	 */
	public String getLastTransactionId() {
		return lastTransactionId;
	}

	/**
	 * @return the licenseValidTo
	 */
	public Date getLicenseValidTo() {
		// Returns the Date object held by this instance itself, so a caller that changes it also
		// changes what later calls return.
		return licenseValidTo;
	}
	
	
}
