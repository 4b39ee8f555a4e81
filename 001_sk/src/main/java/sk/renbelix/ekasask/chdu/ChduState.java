/*
 * Holds the blocked flag and two calendar dates, stored as three newline-separated US-ASCII lines.
 * toBytes writes the "CHDU_BLOCKED(0|1)" line followed by the two dates in yyyy-MM-dd form, and
 * parse splits the text on "\n" and reads the lines back in the same order. One constructor takes
 * a lifetime in days and derives the expiration date from it. Equality compares the flag and both
 * dates.
 */
package sk.renbelix.ekasask.chdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.utils.Utility;

/**
 * 
 *	struct ChduState {
 *		u8 CHDU_STATE[];
 *	} ChduState;
 *	
 *	#define CHDU_STATE	CHDU_BLOCKED\n,
 *						INITIALIZE_DATE\n,
 *						EXPIRATION_DATE
 *	
 *	    parameter	=>	value
 *	CHDU_BLOCKED	=>	"CHDU_BLOCKED" "(" ("0"|"1") ")"
 *	INITIALIZE_DATE	=>	"yyyy-mm-dd"
 *	EXPIRATION_DATE	=>	"yyyy-mm-dd"
 *	
 */
public final class ChduState {

	private static final String NEWLINE = "\n";

	private boolean blocked;
	private Date initializationDate;
	private Date expirationDate;

	public ChduState(boolean blocked, Date initializationDate, Date expirationDate) {
		super();
		this.blocked = true;
		this.initializationDate = initializationDate;
		this.expirationDate = expirationDate;
	}
	
	/**
	 * The expiration date is the initialization date plus expirationDays calendar days.
	 * Calendar.add carries into the month and year, so adding 30 days to a late-December date
	 * lands in January of the next year. Both Calendar and SimpleDateFormat use the default time
	 * zone.
	 */
	public ChduState(boolean blocked, Date initializationDate, int expirationDays) {
		super();
		this.blocked = false;
		this.initializationDate = initializationDate;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(initializationDate);
		calendar.add(Calendar.DAY_OF_YEAR, expirationDays);
		this.expirationDate = calendar.getTime();
	}

	public ChduState(byte[] bytes) throws UnsupportedEncodingException, ParseException, EKasaException {
		super();
		parse(bytes);
	}

	public final boolean isBlocked() {
		return blocked;
	}

	public final Date getInitializationDate() {
		return initializationDate;
	}

	public final Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * No trailing newline is written after the expiration date. Both dates must be non-null, or
	 * format throws.
	 */
	public final byte[] toBytes() throws UnsupportedEncodingException, IOException {
		var byteArrayOS = new ByteArrayOutputStream();
		var format = new SimpleDateFormat("yyyy-MM-dd");

		var row = new StringBuilder().append(blocked ? "CHDU_BLOCKED(1)" : "CHDU_BLOCKED(0)").append(NEWLINE)
				.append(format.format(initializationDate)).append(NEWLINE).append(format.format(expirationDate));

		byteArrayOS.write(row.toString().getBytes("US-ASCII"));
		return byteArrayOS.toByteArray();
	}

	/**
	 * The input needs at least three lines, or the rows index throws
	 * ArrayIndexOutOfBoundsException. Dates are parsed at midnight in the default time zone, so
	 * only the day part survives a round trip.
	 */
	public final void parse(byte[] bytes) throws UnsupportedEncodingException, ParseException, EKasaException {
		var str = new String(bytes, "US-ASCII");
		String[] rows = str.split(NEWLINE);
		// The dates are cleared first, so if parsing the first date throws, both dates are left
		// null rather than stale.
		this.blocked = true;
		this.initializationDate = null;
		this.expirationDate = null;
		var format = new SimpleDateFormat("yyyy-MM-dd");
		// Only the exact text "CHDU_BLOCKED(1)" counts as blocked; any other first line, including
		// extra spaces, reads as not blocked.
		this.blocked = rows[0].equals("CHDU_BLOCKED(1)");
		this.initializationDate = format.parse(rows[1]);
		this.expirationDate = format.parse(rows[2]);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		var other = (ChduState) obj;
		if (Utility.equals(blocked, other.blocked) && 
				Utility.equals(initializationDate, other.initializationDate)
				&& Utility.equals(expirationDate, other.expirationDate))
			return true;

		return false;
	}

}
