/*
 * Logs every byte sent to and received from the device into a text file that is opened on first
 * use. Each run of bytes in one direction is printed under a header naming the direction and a
 * millisecond timestamp, as two-digit hex. A printable copy of the same bytes is kept in data and
 * written beneath the hex line when the direction changes or text is written.
 */
package sk.renbelix.eKasaSK.lib.communication;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileSerialCommunicationMirror implements SerialCommunicationMirror {
	private PrintStream ps = null;
	/**
	 * True while the current block holds bytes from the device. It starts true, so a first read
	 * byte gets no header while a first written byte does.
	 */
	private boolean lastReaded = true;
	/**
	 * Character view of the current block, three columns per byte so it lines up under the hex; CR
	 * and LF become blanks.
	 */
	private StringBuilder data = new StringBuilder();
	private String filenamePrefix = "";
	private File dir;
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
	
	public FileSerialCommunicationMirror(){
		this("");
	}
	
	public FileSerialCommunicationMirror(String filenamePrefix){
		this(null, filenamePrefix);
	}
	
	public FileSerialCommunicationMirror(File dir, String filenamePrefix){
		this.filenamePrefix = filenamePrefix;
		this.dir = dir;
	}

	@Override
	public void byteRead(byte b) {
		if(ps == null){
			createStream();
		}
		
		if(!lastReaded){
			ps.println();
			ps.print(data.toString());
			data.setLength(0);
			ps.println();
			ps.println();
			String t = sdf.format(new Date(System.currentTimeMillis()));
			ps.print(String.format("%1$-25s %2$-10s", "Data from device", "["+t+"]"));
			ps.println();
			lastReaded = true;
		}
		
		// Prefixing 0 and keeping the last two characters gives two hex digits: 0x0A gives "0a",
		// and -128 gives "0ffffff80", cut to "80".
		String hex = "0"+Integer.toHexString(b);
		ps.print(hex.substring(hex.length()-2));
		ps.print(" ");
		if(b == 0x0d || b == 0x0a){
			data.append("   ");
		} else {
			data.append(" ");
			data.append((char)b);
			data.append(" ");
		}
		ps.flush();
	}

	@Override
	public void byteWritten(byte b) {
		if(ps == null){
			createStream();
		}
		
		if(lastReaded){
			ps.println();
			ps.print(data.toString());
			data.setLength(0);
			ps.println();
			ps.println();
			String t = sdf.format(new Date(System.currentTimeMillis()));
			ps.print(String.format("%1$-25s %2$-10s", "Data to device", "["+t+"]"));
			ps.println();
			lastReaded = false;
		}
		
		String hex = "0"+Integer.toHexString(b);
		ps.print(hex.substring(hex.length()-2));
		ps.print(" ");
		if(b == 0x0d || b == 0x0a){
			data.append("   ");
		} else {
			data.append(" ");
			data.append((char)b);
			data.append(" ");
		}
		ps.flush();
	}

	@Override
	public void writeText(String text) {
		if(ps == null){
			createStream();
		}
		
		ps.println();
		ps.println();
		ps.print(text);
		// The pending character line is discarded rather than printed, and the block is marked
		// outgoing, so the next read byte opens a "Data from device" block.
		data.setLength(0);
		ps.println();
		ps.println();
		lastReaded = false;
		ps.flush();
	}
	
	/**
	 * The file is opened lazily on the first byte; the name holds the date and a millisecond
	 * timestamp, e.g. "serial_20240101_1704067200000.log" with an empty prefix. If opening fails
	 * ps is set to a stream that discards all output.
	 */
	protected void createStream(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String fileName = filenamePrefix + "serial_"+sdf.format(new Date(System.currentTimeMillis()))+"_"+System.currentTimeMillis()+".log";
		
		try {
			File file;
			if(dir == null){
				file = new File(fileName);
			} else {
				file = new File(dir, fileName);
			}
			System.out.println(file.getAbsolutePath());
			ps = new PrintStream(file);
		} catch (Exception e) {
			e.printStackTrace();
			ps = new PrintStream(new OutputStream(){
				@Override
				public void write(int b){
				}
			});
		}
	}
}
