/*
 * Read-only holder for five text fields describing a device, set once through getInstance with no
 * setters to change them later.
 */
package sk.renbelix.ekasask.command.internal.response;

public class ChduInfoResponse {
	private String name;
	private String version;
	private String release;
	private String sn;
	private String lastTransactionId;
	
	
	private ChduInfoResponse(String name, String version, String release, String sn, String lastTransactionId) {
		this.name = name;
		this.version = version;
		this.release = release;
		this.sn = sn;
		this.lastTransactionId = lastTransactionId;
	}
	
	/**
	 * All five parameters are Strings in a fixed order, so misplacing one compiles and stores it
	 * under the wrong getter; null values are accepted unchanged.
	 */
	public static ChduInfoResponse getInstance(String name, String version, String release, String sn, String lastTransactionId) {
		return new ChduInfoResponse(name,  version,  release,  sn,  lastTransactionId);
	}
	
	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getRelease() {
		return release;
	}

	public String getSn() {
		return sn;
	}

	public String getLastTransactionId() {
		return lastTransactionId;
	}
	
	
}
