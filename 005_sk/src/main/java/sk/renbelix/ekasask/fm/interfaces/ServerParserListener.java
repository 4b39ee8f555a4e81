/*
 * Callback used by the command-file parser to report read or write errors, each processed file
 * with RESULT_OK or RESULT_ERROR and its report text, and a stop request.
 */
package sk.renbelix.ekasask.fm.interfaces;

public interface ServerParserListener {
	public static final int RESULT_OK=0;
	public static final int RESULT_ERROR=1;
	
	public void fileReadWriteError(Exception e);	
	public void fileProcessed(int result, StringBuilder info);
	public void stopParser();
}
