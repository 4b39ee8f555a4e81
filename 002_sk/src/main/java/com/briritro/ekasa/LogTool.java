/*
 * Writes a string to a new file in the working directory named "log_" followed by a yyyyMMddHHmmss
 * timestamp.
 */
package com.briritro.ekasa;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class for writing log files
 */
public class LogTool {

	private static String getCurrentTimeStamp() {
	    SimpleDateFormat sdfDate 	= new SimpleDateFormat ("yyyyMMdd");
	    SimpleDateFormat sdfTime 	= new SimpleDateFormat ("HHmmss");
	    Date now 					= new Date ();
	    return (sdfDate.format (now)) + sdfTime.format (now);
	}

	/**
	 * Creates log file in working directory
	 *
	 * @param content
	 */
	public void writeLogToFile(String content){
		
		BufferedWriter out = null;
		try {
			// FileWriter without append truncates the file, so two writes in the same second leave
			// only the second content.
			out = new BufferedWriter (new FileWriter ("log_" + getCurrentTimeStamp () + ".txt"));
			out.write (content);
			out.close ();
		} catch (IOException e) {
			// I/O errors are printed and not thrown, so callers never learn that a write failed.
			e.printStackTrace ();
		}
	}
}
