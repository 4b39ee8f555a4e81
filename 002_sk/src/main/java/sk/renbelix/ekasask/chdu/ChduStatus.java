package sk.renbelix.ekasask.chdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import root.case_.SignedZipReader.TransactionId;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.utils.Utility;

/**
 * Trieda uchovavajuca informacie o stave CHDU
 * 
 */
public final class ChduStatus{

	 /**
	  * Wire form is ASCII fields joined by '|': status, retry id, type char, pcd.
	  */
	 int status;
	 String retryTransactionId;
	 char type;
	 String pcd;

	/**
	 * ChduStatus
	 * 
	 * @param status int
	 * @param retryTransactionId {@link String}
	 * @param type char
	 * @param pcd {@link String}
	 */
	public ChduStatus(final int status, final String retryTransactionId, final char type, final String pcd){
		this.retryTransactionId = retryTransactionId;
		this.status = status;
		this.type = type;
		this.pcd = pcd;
	}

	/**
	 * ChduStatus
	 * 
	 * @param data byte[]
	 * @throws UnsupportedEncodingException
	 * @throws ParseException
	 * @throws EKasaException
	 */
	public ChduStatus(final byte[] data) throws UnsupportedEncodingException, ParseException, EKasaException{
		this.parse(data);
	}

	/**
	 * Metoda sluzi na vratenie stavu
	 * 
	 * @return int
	 */
	public final int getStatus(){
		return this.status;
	}

	/**
	 * Metoda sluzi na ziskanie RetryTransactionId
	 * 
	 * @return {@link String}
	 */
	public final String getRetryTransactionId(){
		return this.retryTransactionId;
	}

	/**
	 * Metoda sluzi na vratenie typu
	 * 
	 * @return char
	 */
	public final char getType(){
		return this.type;
	}

	/**
	 * Metoda sluzi na vratenie pcd
	 * 
	 * @return {@link String}
	 */
	public final String getPcd(){
		return this.pcd;
	}

	/**
	 * Metoda uchovavajuca informacie v byte[].
	 * 
	 * @return byte[]
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public final byte[] toByteArray() throws UnsupportedEncodingException, IOException{

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StringBuilder sb = new StringBuilder();
		sb.append(this.status).append('|');
		// A null retry id is written as an empty field, so the separators stay in place.
		sb.append(this.retryTransactionId == null ? "" : this.retryTransactionId).append('|');
		sb.append(this.type).append('|');
		// pcd is not null-checked; a null is appended as the text "null".
		sb.append(this.pcd);

		baos.write(sb.toString().getBytes("US-ASCII"));
		return baos.toByteArray();
	}


	/**
	 * ChduStatus parse metoda sluzi na parsovanie ChduStatus
	 * 
	 * @param data byte[]
	 * @throws UnsupportedEncodingException
	 * @throws ParseException
	 * @throws EKasaException
	 */
	private void parse(final byte[] data) throws UnsupportedEncodingException, ParseException, EKasaException{
		// split drops trailing empty fields, so a missing tail yields a shorter array. The
		// defaults below cover the absent fields.
		String[] __temp = new String(data, "US-ASCII").split("\\|");
		this.retryTransactionId = null;
		this.type = ' ';
		this.pcd = "000000/0";
		
		// The first field must be an integer; otherwise NumberFormatException is thrown, not
		// ParseException.
		this.status = Integer.parseInt(__temp[0]);
		
		if (__temp.length > 1) {
				this.retryTransactionId = __temp[1];
				
				//if we are not able to parse TransactionId it can be a null (error)
				try{
					// An empty id field maps to null. So does any exception from the conversion,
					// so a null here means either "none" or "unreadable".
					if (this.retryTransactionId != null && !this.retryTransactionId.equals("")) {
						TransactionId _t = new TransactionId(this.retryTransactionId);
						this.retryTransactionId = _t.formatId();
					} else {
						this.retryTransactionId = null;
					}					
				} catch (Exception e){
					this.retryTransactionId = null;
				}
				
				if (__temp.length > 2) {
					// An empty type field that is not the last field throws
					// StringIndexOutOfBoundsException from charAt(0).
					this.type = __temp[2].charAt(0);
				}
				if (__temp.length > 3) {
					this.pcd = __temp[3];
				}
		}
	}


	@Override
	public final boolean equals(final Object o) {
		if (this == o) return true;
		if (null == o) return false;
		if (getClass() != o.getClass()) return false;

		ChduStatus obj = (ChduStatus) o;

		// Only status, retry id and type are compared; pcd does not affect equality.
		if (!Utility.equals(this.status , obj.status)) return false;
		if (!Utility.equals(this.retryTransactionId, obj.retryTransactionId)) return false;
		if (!Utility.equals(this.type, obj.type)) return false;
		return true;
	}
}
