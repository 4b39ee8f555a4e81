/*
 * Carries the reply to command bytes 0x01 0x03 as string key/value pairs in the inherited data
 * map. The pairs describe a storage unit: name, version, last transaction id, serial number, total
 * and sector size, storage and free size for areas C, D and E, and a license end date. The
 * constructor seeds defaults, so the numeric getters parse "0" until a setter or deserializeParam
 * writes another value. Numbers and the date are kept as text and converted on each get and set,
 * so callers see typed values while every map value stays a string.
 */
package sk.renbelix.ekasask.client.packet;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetChduInfoResponse extends AbstractPacketResponse {
	/**
	 * Two-byte command code returned by getCommand for this reply type.
	 */
	public static final byte[] COMMAND = new byte[] { 0x01, 0x03 };
	
	/**
	 * Keys under which each value sits in the inherited data map; the getters and setters below
	 * read and write only through these constants.
	 */
	public static final String PARAMETER_NAME 						= "Name";
	public static final String PARAMETER_VERSION					= "Version";
	public static final String PARAMETER_LAST_TRANSACTION_ID		= "LastTransactionId";
	public static final String PARAMETER_SN							= "SN";
	public static final String PARAMETER_STORAGE_SIZE				= "StorageSize";
	public static final String PARAMETER_SECTOR_SIZE				= "SectorSize";
	public static final String PARAMETER_STORAGE_SIZE_C				= "StorageSizeC";
	public static final String PARAMETER_FREE_SIZE_C				= "FreeSizeC";
	public static final String PARAMETER_STORAGE_SIZE_D				= "StorageSizeD";
	public static final String PARAMETER_FREE_SIZE_D				= "FreeSizeD";
	public static final String PARAMETER_STORAGE_SIZE_E				= "StorageSizeE";
	public static final String PARAMETER_FREE_SIZE_E				= "FreeSizeE";
	/**
	 * Unlike the other parameter keys, the constructor puts no default under this one.
	 */
	public static final String PARAMETER_LICENSE_VALID_TO			= "LicenseValidto";
	
	protected GetChduInfoResponse(long ppekkId) {
		super(ppekkId);
		// ErrorCode starts at "0" and ErrorCodeEKasa at null, while the text fields start empty
		// and the size fields at "0", so every getter except the license date has a value before
		// deserialization or a setter runs.
		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
		data.put(PARAMETER_NAME, "");
		data.put(PARAMETER_VERSION, "");
		data.put(PARAMETER_LAST_TRANSACTION_ID, "");
		data.put(PARAMETER_SN, "");
		data.put(PARAMETER_STORAGE_SIZE, "0");
		data.put(PARAMETER_SECTOR_SIZE, "0");
		data.put(PARAMETER_STORAGE_SIZE_C, "0");
		data.put(PARAMETER_FREE_SIZE_C, "0");
		data.put(PARAMETER_STORAGE_SIZE_D, "0");
		data.put(PARAMETER_FREE_SIZE_D, "0");
		data.put(PARAMETER_STORAGE_SIZE_E, "0");
		data.put(PARAMETER_FREE_SIZE_E, "0");
	}
	
	public static GetChduInfoResponse getInstance(long ppekkId) {
		return new GetChduInfoResponse(ppekkId);
	}
	
	/**
	 * Builds the defaulted instance first and only then hands the received bytes to
	 * deserializeParam.
	 */
	public static GetChduInfoResponse getInstance(long ppekkId, byte[] data) {
		GetChduInfoResponse r = new GetChduInfoResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}
	
	public String getName() {
		return data.get(PARAMETER_NAME);
	}
	
	public void setName(String name) {
		data.put(PARAMETER_NAME, name);
	}
	
	public String getVersion() {
		return data.get(PARAMETER_VERSION);
	}
	
	public void setVersion(String version) {
		data.put(PARAMETER_VERSION, version);
	}
	
	public String getLastTransactionId() {
		return data.get(PARAMETER_LAST_TRANSACTION_ID);
	}
	
	public void setLastTransactionId(String lastTransactionId) {
		data.put(PARAMETER_LAST_TRANSACTION_ID, lastTransactionId);
	}
	
	public String getSn() {
		return data.get(PARAMETER_SN);
	}
	
	public void setSn(String sn) {
		data.put(PARAMETER_SN, sn);
	}
	
	/**
	 * Parses the stored text on every call, so the default "0" gives 0 and text that is not a
	 * whole number makes Long.parseLong throw NumberFormatException; the other size getters work
	 * the same way.
	 */
	public long getStorageSize() {
		return Long.parseLong(data.get(PARAMETER_STORAGE_SIZE));
	}
	
	/**
	 * Stores the decimal text of the number: 4096 becomes "4096", which getStorageSize parses back
	 * to 4096.
	 */
	public void setStorageSize(long storageSize) {
		data.put(PARAMETER_STORAGE_SIZE, ""+storageSize);
	}
	
	public long getSectorSize() {
		return Long.parseLong(data.get(PARAMETER_SECTOR_SIZE));
	}
	
	public void setSectorSize(long sectorSize) {
		data.put(PARAMETER_SECTOR_SIZE, ""+sectorSize);
	}
	
	public long getStorageSizeC() {
		return Long.parseLong(data.get(PARAMETER_STORAGE_SIZE_C));
	}
	
	public void setStorageSizeC(long storageSizeC) {
		data.put(PARAMETER_STORAGE_SIZE_C, ""+storageSizeC);
	}
	
	public long getFreeSizeC() {
		return Long.parseLong(data.get(PARAMETER_FREE_SIZE_C));
	}
	
	public void setFreeSizeC(long freeSizeC) {
		data.put(PARAMETER_FREE_SIZE_C, ""+freeSizeC);
	}
	
	public long getStorageSizeD() {
		return Long.parseLong(data.get(PARAMETER_STORAGE_SIZE_D));
	}
	
	public void setStorageSizeD(long storageSizeD) {
		data.put(PARAMETER_STORAGE_SIZE_D, ""+storageSizeD);
	}
	
	public long getFreeSizeD() {
		return Long.parseLong(data.get(PARAMETER_FREE_SIZE_D));
	}
	
	public void setFreeSizeD(long freeSizeD) {
		data.put(PARAMETER_FREE_SIZE_D, ""+freeSizeD);
	}
	
	public long getStorageSizeE() {
		return Long.parseLong(data.get(PARAMETER_STORAGE_SIZE_E));
	}
	
	public void setStorageSizeE(long storageSizeE) {
		data.put(PARAMETER_STORAGE_SIZE_E, ""+storageSizeE);
	}
	
	public long getFreeSizeE() {
		return Long.parseLong(data.get(PARAMETER_FREE_SIZE_E));
	}
	
	public void setFreeSizeE(long freeSizeE) {
		data.put(PARAMETER_FREE_SIZE_E, ""+freeSizeE);
	}
	
	/**
	 * Reads the value as eight digits in yyyyMMdd order (year, month, day). Any exception,
	 * including a missing value or text that does not parse, is caught and null is returned. A new
	 * SimpleDateFormat is made on each call, so threads never share a formatter.
	 */
	public Date getLicenseValidTo() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			return sdf.parse(data.get(PARAMETER_LICENSE_VALID_TO));
		}catch(Exception e) {
			return null;
		}
	}
	
	public void setLicenseValidTo(Date validTo) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// A null date is stored as empty text, which getLicenseValidTo cannot parse and so reads
		// back as null.
		if (validTo==null) {
			data.put(PARAMETER_LICENSE_VALID_TO,"");
		}else {
			data.put(PARAMETER_LICENSE_VALID_TO, sdf.format(validTo));
		}
	}
	
	@Override
	public byte[] getCommand() {
		return COMMAND;
	}

}
