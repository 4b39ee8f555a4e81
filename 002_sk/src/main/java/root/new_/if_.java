/*
 * Builds byte arrays for command messages, each made of a command byte, a type or sector byte and
 * a zero byte, followed by zero-terminated text fields in the default charset. Each public builder
 * fills its own ByteArrayOutputStream and returns its bytes. The dated builders pass through
 * writeIdMessage or writeDateMessage down to writeDateStamp. IOExceptions from writing byte arrays
 * are rethrown as root.byte_.if_ with code 3, and both formatters are shared static instances.
 */
package root.new_;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import root.case_.for_;
import root.case_.int_;
import root.case_.try_;

public final class if_{

	/**
	 * The date field is eight digit characters (day, month, four-digit year) and the time field
	 * six (24-hour hours, minutes, seconds).
	 */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
	private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");

	public static byte[] buildDateMessage(try_.for_ type, Date date, try_.do_ id)
		throws root.byte_.if_ 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Layout: 0x1b, type, 0, date, 0, time, 0, id, 0.
		writeIdMessage((byte) 0x1b, type.do__4(), date, id, baos);
		return baos.toByteArray();
	}

	public static byte[] buildIntDateMessage(int_.do_ type, Date date)
		throws root.byte_.if_ {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The cast keeps only the low eight bits of the type value.
		writeDateMessage((byte) 0x3b, (byte) type.for__3, date, baos);
		return baos.toByteArray();
	}

	public static byte[] buildForDateMessage(for_.for__2 type, Date date)
		throws root.byte_.if_ {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeDateMessage((byte) 0x1c, (byte) type.case__2, date, baos);
		return baos.toByteArray();
	}


	public static byte[] buildAltDateMessage(try_.for_ type, Date date, try_.do_ id)
		throws root.byte_.if_ {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Same layout as buildDateMessage, but with command byte 0x2b.
		writeIdMessage((byte) 0x2b, type.do__4(), date, id, baos);
		return baos.toByteArray();
	}

	public static byte[] buildIdMessage(try_.for_ type, try_.do_ id)
		throws root.byte_.if_ {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x2b);
		baos.write(type.do__4());
		// These three zeros stand for the type terminator and empty date and time fields, so the
		// id lands where the dated builders put it.
		baos.write(0);
		baos.write(0);
		baos.write(0);

		try{
			baos.write(id.for__3().getBytes());
		}catch(IOException e){
			throw new root.byte_.if_(3);
		}

		baos.write(0);
		return baos.toByteArray();
	}

	public static byte[] buildSectorDateMessage(for_.do_ sectorType, Date date)
		throws root.byte_.if_ {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			baos.write(0x2c);
			baos.write(sectorType.try__2);
			baos.write(0);
			writeDateStamp(date, baos);
		}catch(IOException e){
			throw new root.byte_.if_(3);
		}
		return baos.toByteArray();
	}

	public static byte[] buildSimpleMessage(for_.do_ sectorType){

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x2c);
		baos.write(sectorType.try__2);
		// Matches buildSectorDateMessage with empty date and time strings.
		baos.write(0);
		baos.write(0);
		baos.write(0);
		return baos.toByteArray();
	}

	public static byte[] buildBinMessage(int sector, int offset){

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x2d);
		// write(int) keeps only the low eight bits of sector.
		baos.write(sector);
		baos.write(0);
		// 32-bit value, little-endian
		baos.write(offset & 0x000000FF);
		baos.write((offset >> 8) & 0x000000FF);
		baos.write((offset >> 16) & 0x000000FF);
		// For offset 0x12345678 the bytes are 78 56 34 12; -1 gives FF FF FF FF.
		baos.write((byte)(offset >>> 24));
		baos.write(0);
		return baos.toByteArray();
	}

	public static byte[] buildExpectedMessage(root.case_.if_.do_ type, try_.do_ id, int count)
		throws root.byte_.if_ {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x4b);
		// Only the first character of the type's string is sent, narrowed to a byte; an empty
		// string makes charAt throw StringIndexOutOfBoundsException.
		baos.write((byte)type.do__4.charAt(0));
		baos.write(0);
		try{
			baos.write(id.for__3().getBytes());
			baos.write(0);
			// The count goes as decimal text, so 42 is the two bytes '4' '2'.
			baos.write(Integer.toString(count).getBytes());
			baos.write(0);
		}catch(IOException e){
			throw new root.byte_.if_(3);
		}

		return baos.toByteArray();
	}

	public static byte[] buildDataChunk(byte[] data, boolean eom){

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x3a);
		// 16-bit length, little-endian
		baos.write(data.length & 0x000000FF);
		// Only the low 16 bits of the length are written: a 300-byte chunk gives 2C 01.
		baos.write((data.length >> 8) & 0x000000FF);
		baos.write(data, 0, data.length);
		baos.write(0);
		// 0x03 when eom is true, otherwise 0x17, the same values as LAST_FLAG and MORE_FLAG in
		// MessageCodes.
		baos.write(eom ? 0x03 : 0x17);
		return baos.toByteArray();
	}

	/**
	 * Shared by buildDateMessage and buildAltDateMessage: writes the dated header, then the id
	 * text and its terminator.
	 */
	private static void writeIdMessage(byte cmd, byte type, Date date, try_.do_ id, ByteArrayOutputStream out)
		throws root.byte_.if_ {

		try{
			writeDateMessage(cmd, type, date, out);
			out.write(id.for__3().getBytes());
			out.write(0);
		}catch(IOException e){
			throw new root.byte_.if_(3);
		}
	}

	/**
	 * writeDateStamp declares IOException, so it is caught here and turned into root.byte_.if_(3).
	 */
	private static void writeDateMessage(byte cmd, byte type, Date date, ByteArrayOutputStream out)
		throws root.byte_.if_ {

		try{
			out.write(cmd);
			out.write(type);
			out.write(0);
			writeDateStamp(date, out);
		}catch(IOException e){
			throw new root.byte_.if_(3);
		}
	}

	// Writes the date and time as zero-terminated strings
	private static void writeDateStamp(Date date, ByteArrayOutputStream baos)
		throws IOException {

		baos.write(DATE_FORMAT.format(date).getBytes());
		baos.write(0);
		baos.write(TIME_FORMAT.format(date).getBytes());
		baos.write(0);
	}
}
