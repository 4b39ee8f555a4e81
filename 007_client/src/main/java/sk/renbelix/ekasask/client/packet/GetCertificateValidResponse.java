/*
 * Carries the usual error codes plus the certificate's end of validity, kept as text in the
 * DATE_FORMAT pattern. setCertificateValid formats a Date into that parameter and
 * getCertificateValid parses it back. getInstance with bytes first puts the defaults and then lets
 * deserializeParam overwrite whatever the server sent.
 */
package sk.renbelix.ekasask.client.packet;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Response to GetCertificateValidRequest: end of validity of the module's certificate.
 */
public class GetCertificateValidResponse extends AbstractPacketResponse
{
	public static final byte[] COMMAND = { 0x01, 0x06 };
	public static final String PARAMETER_CERTIFICATE_VALID = "CertificateValid";

	/**
	 * Both sides must use this same pattern, or getCertificateValid cannot parse the text and
	 * returns null.
	 */
	private static final String DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";

	protected GetCertificateValidResponse(long ppekkId)
	{
		super(ppekkId);

		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
		// The empty default cannot be parsed, so getCertificateValid returns null until a date is
		// set or received.
		data.put(PARAMETER_CERTIFICATE_VALID, "");
	}

	public static GetCertificateValidResponse getInstance(long ppekkId)
	{
		return new GetCertificateValidResponse(ppekkId);
	}

	public static GetCertificateValidResponse getInstance(long ppekkId, byte[] data)
	{
		GetCertificateValidResponse r = new GetCertificateValidResponse(ppekkId);
		r.deserializeParam(data);
		return r;
	}

	/**
	 * Returns null if no date was sent or it cannot be read.
	 */
	public Date getCertificateValid()
	{
		try {
			// A new SimpleDateFormat is made on each call because that class is not thread-safe.
			// Null or unreadable text throws, which is caught below.
			return new SimpleDateFormat(DATE_FORMAT).parse(data.get(PARAMETER_CERTIFICATE_VALID));
		} catch (Exception e) {
			return null;
		}
	}

	public void setCertificateValid(Date certificateValid)
	{
		// A null date is stored as an empty string, which reads back as null.
		data.put(PARAMETER_CERTIFICATE_VALID, certificateValid == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(certificateValid));
	}

	@Override
	public byte[] getCommand()
	{
		return COMMAND;
	}
}
