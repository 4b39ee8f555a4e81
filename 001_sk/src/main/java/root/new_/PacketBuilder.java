package root.new_;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import root.byte_.ErrorCodeException;
import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.chdu.parameter.ChduParameters;
import sk.renbelix.chdu.parameter.ChduResponse;

/**
 * Class with methods for building system packets
 */
public final class PacketBuilder {

	/**
	 * Value of true flag byte
	 */
	private static final byte FLAG_TRUE = 0x31;
	
	/**
	 * Value of false flag byte
	 */
	private static final byte FLAG_FALSE = 0x30;
	
	/**
	 * Date format description
	 */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
	
	/**
	 * Time format description
	 */
	private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");
	
	/**
	 * Builds date request packet (0x1B)
	 * 
	 * @param transactionType type of transaction
	 * @param fallBack date of packet
	 * @param transactionID transaction identifier
	 * @return packet stream
	 */
	public static byte[] buildDateRequest(
			final Transaction.Type transactionType, final Date fallBack, final Transaction.ID transactionID) throws ErrorCodeException {
		
		// Layout: code, type, 0x00, date, 0x00, time, 0x00, transaction id, 0x00.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		writeHeader((byte) 0x1B, transactionType.getType(), fallBack, transactionID, baos);
		
		return baos.toByteArray();
	}
	
	/**
	 * Builds specified data packet (0x1D)
	 * 
	 * @param last last data block
	 * @param fallBack date of packet
	 * @param transactionID transaction identifier
	 * @return array of packet bytes
	 */
	public static byte[] buildPacket(
			final boolean last, final Date fallBack, final Transaction.ID transactionID) throws ErrorCodeException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// The type slot carries ASCII '1' or '0' for the last-block flag.
		writeHeader((byte) 0x1D, (last) ? FLAG_TRUE : FLAG_FALSE, fallBack, transactionID, baos);
		
		return baos.toByteArray();
	}
	
	/**
	 * Builds integer type record (0x3B)
	 * 
	 * @param intType integer type record type
	 * @param fallBack date of packet
	 * @return record bytes
	 */
	public static byte[] buildIntTypeRecord(final ChduResponse.Command intType, final Date fallBack) throws ErrorCodeException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Layout: code, type, 0x00, date, 0x00, time, 0x00, with no transaction id.
		writeCommandHeader((byte) 0x3B, (byte) intType.code, fallBack, baos);
		
		return baos.toByteArray();
	}
	
	
	
	/**
	 * Builds For-type record (0x1C)
	 * 
	 * @param forType for-type record type
	 * @param fallBack date of packet
	 * @return record bytes
	 */
	public static byte[] buildForRecord(final ChduParameters.MessageType forType, final Date fallBack) throws ErrorCodeException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		writeCommandHeader((byte) 0x1C, (byte) forType.code, fallBack, baos);
		
		return baos.toByteArray();
	}
	
	/**
	 * Builds Transaction record (0x2B)
	 * 
	 * @param transactionType transaction type
	 * @param fallBack date of packet
	 * @param transactionID transaction variable identifier
	 * @return built record
	 */
	public static byte[] buildTransactionRecord(final Transaction.Type transactionType,
			final Date fallBack, final Transaction.ID transactionID) throws ErrorCodeException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		writeHeader((byte) 0x2B, transactionType.getType(), fallBack, transactionID, baos);
		
		return baos.toByteArray();
	}
	
	/**
	 * Builds transaction header (0x2B + type + transactionID)
	 * 
	 * @param transactionType transaction type
	 * @param transactionID transaction variable identifier
	 * @return built field
	 */
	public static byte[] buildTransactionHeader(final Transaction.Type transactionType, final Transaction.ID transactionID) throws ErrorCodeException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(0x2B);
		baos.write(transactionType.getType());
		// Three zero bytes take the place of the date and time fields, each of which would
		// otherwise end in 0x00.
		baos.write(0x00); // this info is always 0000
		baos.write(0x00);
		baos.write(0x00);
		
		try {
			baos.write(transactionID.format().getBytes());
		} catch (IOException ex) {
			throw new ErrorCodeException(3);
		}
		// The id is zero-terminated like every text field in these packets.
		baos.write(0);
		
		return baos.toByteArray();
	}
	
	/**
	 * Build subtype record with date (0x2C + type)
	 * 
	 * @param subType sub-type
	 * @param fallBack date of record
	 * @return built record
	 */
	public static byte[] buildRecordWithDate(final ChduParameters.DataType subType, final Date fallBack) throws ErrorCodeException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			baos.write(0x2C); // 0x2C
			// Only the low eight bits of the value are written.
			baos.write(subType.id); // type
			
			baos.write(0x00); // this info is always 0000
			
			//date + time
			writeDateTime(fallBack, baos);
		} catch (IOException ex) {
			throw new ErrorCodeException(3);
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Build simple subtype record (0x2C + type)
	 * 
	 * @param subType sub-type
	 * @return built record
	 */
	public static byte[] buildRecord(final ChduParameters.DataType subType) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(0x2C); // 0x2C
		baos.write(subType.id); // type
		baos.write(0x00); // this info is always 0000
		baos.write(0x00); // this info is always 0000
		baos.write(0x00); // this info is always 0000
		
		return baos.toByteArray();
	}
	
	/**
	 * Builds sector record (0x2D + bin type + sector)
	 * 
	 * @param bin type of bin
	 * @param sector number of sector
	 * @return record
	 */
	public static byte[] buildSectorRecord(final int bin, final int sector) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(0x2D); // 0x2D
		// Only the low eight bits of bin are written.
		baos.write(bin); // type
		baos.write(0x00); // this info is always 0000
		
		// copy int to output in inverse mode
		baos.write((sector & 0x000000ff));
		// The sector goes out little-endian, e.g. 258 is written 02 01 00 00.
		baos.write(((sector >> 8) & 0x000000ff));
		baos.write(((sector >> 16) & 0x000000ff));
		// Unsigned shift keeps a negative sector's top byte in range; write() would mask it
		// anyway.
		baos.write(((sector >>> 24)));
		
		baos.write(0x00); // this info is always 0000
		
		return baos.toByteArray();
	}
	
	/**
	 * Builds file request (0x4B + bin type + fileToRequest + maxLength)
	 * 
	 * @param bin type of bin
	 * @param fileToRequest file id
	 * @param maxLength expected bytes
	 * @return file request
	 */
	public static byte[] buildFileRequest(
			final sk.renbelix.chdu.parameter.ChduContext.EscSequence bin, final Transaction.ID fileToRequest, final int maxLength) throws ErrorCodeException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(0x4B); // 0x4B
		// Only the first character of the bin code is sent; an empty code throws
		// StringIndexOutOfBoundsException.
		baos.write((byte) bin.type.charAt(0)); // type
		baos.write(0x00); // this info is always 0000
		
		try {
			baos.write(fileToRequest.format().getBytes());
			baos.write(0x00);
			
			// The length is sent as decimal ASCII text, e.g. 4096 becomes "4096", followed by a
			// zero terminator.
			baos.write(Integer.toString(maxLength).getBytes());
			baos.write(0x00);
		} catch (IOException ex) {
			throw new ErrorCodeException(3);
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Builds data block
	 * 
	 * @param data data to send
	 * @param last last block flag
	 * @return data block
	 */
	public static byte[] buildDataBlock(final byte[] data, final boolean last) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(0x3A); // 0x3A
		
		// length
		baos.write(data.length & 0xFF);
		// Length is two bytes little-endian, so data over 65535 bytes has its length truncated
		// while all bytes are still written.
		baos.write((data.length >> 8) & 0xFF);
		
		// data
		baos.write(data, 0, data.length);
		
		// this info is always 0000
		baos.write(0x00);
		
		// end code
		baos.write((last) ? 0x03 : 0x17);
		
		// The trailer is 0x00 and then 0x03 for the last block or 0x17 when more blocks follow.
		return baos.toByteArray();
	}
	
	/**
	 * Helper method for writing message header, includes command code,
	 * transaction type, date and transaction id
	 * 
	 * @param code command code
	 * @param transactionType transaction type
	 * @param fallBack date of packet
	 * @param transactionID transaction ID
	 * @param output output stream
	 * @throws root.byte_.ErrorCodeException
	 */
	private static void writeHeader(
			final byte code, final byte transactionType, 
			final Date fallBack, final Transaction.ID transactionID,
			final ByteArrayOutputStream output) throws ErrorCodeException  {
		try {
			writeCommandHeader(code, transactionType, fallBack, output);
			
			// write transaction id
			output.write(transactionID.format().getBytes());
			output.write(0x00); // this byte is always 0000
			
		} catch (IOException ex) {
			throw new ErrorCodeException(3);
		}
	}
	
	/**
	 * Helper method for writing common commnad header, includes
	 * command code, transaction type and fall back date
	 * 
	 * @param code command code
	 * @param transactionType transaction type
	 * @param fallBack fallback date
	 * @param output output stream
	 * @throws root.byte_.ErrorCodeException
	 */
	private static void writeCommandHeader(
			final byte code, final byte transactionType,
			final Date fallBack, final ByteArrayOutputStream output) 
			throws ErrorCodeException {
		try {
			output.write(code);
			
			output.write(transactionType);
			
			// this byte is always 0000
			output.write(0x00);
			
			writeDateTime(fallBack, output);
			
		} catch (IOException ex) {
			throw new ErrorCodeException(3);
		}
	}
	
	/**
	 * Helper method for writing date and time
	 * 
	 * @param fallBack date of packet
	 * @param baos output stream
	 * @throws IOException
	 */
	private static void writeDateTime(final Date fallBack, final ByteArrayOutputStream baos) throws IOException {
		// With a null date both fields are empty and only their terminators are written.
		if (fallBack != null) {
			// The shared SimpleDateFormat instances are not thread-safe; concurrent building can
			// corrupt dates.
			baos.write(DATE_FORMAT.format(fallBack).getBytes());
		}
		baos.write(0x00); // this byte is always 0000
		
		if (fallBack != null) {
			baos.write(TIME_FORMAT.format(fallBack).getBytes());
		}
		baos.write(0x00); // this byte is always 0000
	}

	/**
	 * Builds copy message (0x2F)
	 * 
	 * @param transactionType message transaction type
	 * @param variableID identifier of copied variable
	 * @param zeroStr 00...0 string
	 * @return represented message
	 */
	public static byte[] buildCopyRecord(
			final Transaction.Type transactionType, 
			final Transaction.ID variableID,
			final String zeroStr) throws ErrorCodeException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(0x2F); // 0x2F
		baos.write(transactionType.getType()); // 1
		baos.write(0x00); // always 0000
		
		baos.write(0x00);
		baos.write(0x00);
		
		try {
			baos.write(variableID.format().getBytes());
		} catch (IOException ex) {
			throw new ErrorCodeException(3);
		}
		baos.write(0x00);
		
		// The count is in characters; this matches the byte length only for single-byte characters
		// such as the zero digits.
		baos.write(zeroStr.getBytes(), 0, zeroStr.length());		
		baos.write(0x00);		
		
		return baos.toByteArray();
	}
	

	/**
	 * Builds read copy message (0x5B)
	 * 
	 * @param readType type of copy to read
	 * @param zeroStr 00..000 string
	 * @return represented message
	 */
	public static byte[] buildReadCopy(
			final ChduParameters.DataType readType,
			final String zeroStr) throws ErrorCodeException {		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(0x5B); // 0x5B
		baos.write(readType.id); // 1
		baos.write(0x00); // always 0000
		
		baos.write(0x00);
		baos.write(0x00);
		
		//00..000 fill
		baos.write(zeroStr.getBytes(), 0, zeroStr.length());		
		baos.write(0x00);		
		
		return baos.toByteArray();		
	}
	
	
	/**
	 * Builds read record message (0x5A)
	 * 
	 * @param readType type of record to read
	 * @return represented message
	 */
	public static byte[] buildReadRecord(final ChduParameters.DataType readType) throws ErrorCodeException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(0x5A); // 0x5A
		baos.write(readType.id); // 1
		baos.write(0x00); // always 0000
		
		return baos.toByteArray();		
	}
	
	/**
	 * Builds id message (0x2E)
	 * 
	 * @param transactionType message transaction type
	 * @param variableID variable id
	 * @return represented message
	 */
	public static byte[] buildIdRecord(
			final Transaction.Type transactionType, 
			final Transaction.ID variableID) throws ErrorCodeException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(0x2E); // 0x2E
		baos.write(transactionType.getType()); // 1
		baos.write(0x00); // always 0000
		
		baos.write(0x00);
		baos.write(0x00);
		
		try {
			baos.write(variableID.format().getBytes());
		} catch (IOException ex) {
			throw new ErrorCodeException(3);
		}
		baos.write(0x00);
		
		return baos.toByteArray();
	}
	
	/**
	 * Builds record (0x1D) with transaction type, date and identifier
	 * 
	 * @param transaction type of transaction
	 * @param date date and time of transaction
	 * @param transactionID transaction identifier
	 * @return represented message
	 */
	public static byte[] buildNewRecord(
			final Transaction.Type transaction,
			final Date date,
			final Transaction.ID transactionID) throws ErrorCodeException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Same bytes as buildPacket except that the type slot holds the transaction type.
		writeHeader((byte) 0x1D, transaction.getType(), date, transactionID, baos);
		
		return baos.toByteArray();
	}
	
	/**
	 * Builds date and time record (0x30)
	 * 
	 * @param transactionType message transaction type
	 * @param dateTime date and time to write
	 * @param transactionID transaction identifier
	 * @return represented message
	 */
	public static byte[] buildDateTimeRecord(
			final Transaction.Type transactionType, 
			final Date dateTime,
			final Transaction.ID transactionID) throws ErrorCodeException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(0x30); // 0x30
		baos.write(transactionType.getType()); // 1
		baos.write(0x00); // always 0000
		
		
		try {		
			// Unlike writeHeader, date and time come before the 0x00 pair after the code.
			writeDateTime(dateTime, baos);			
		
			baos.write(transactionID.format().getBytes());		
			baos.write(0x00);
		} catch (IOException ex) {
			throw new ErrorCodeException(3);
		}		
		
		
		return baos.toByteArray();
	}
}
