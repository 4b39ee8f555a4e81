package sk.renbelix.chdu;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import sk.renbelix.chdu.exception.ChduException;
import sk.renbelix.chdu.parameter.EscSequence;
import sk.renbelix.chdu.parameter.Others;
import sk.renbelix.chdu.parameter.Polling;
import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.chdu.result.ReadResult;
import sk.renbelix.chdu.result.WriteResult;

/**
 * General class for executing CHDU commands
 *
 */
public interface Chdu {

	/**
	 * Connects to CB with CHDU interface
	 * 
	 * @throws ChduException Chdu exception
	 */
	public void connect() throws ChduException;

	/**
	 * Check CHDU connection status
	 * 
	 * @return True, if connected, otherwise false
	 */
	public boolean isConnected();

	/**
	 * Disconnects from CB
	 * 
	 */
	public void disconnect();

	/**
	 * Executes polling command
	 * 
	 * @param type Polling type
	 * @param date Date now
	 * @return Write command result
	 * @throws ChduException Chdu Exception
	 */
	public WriteResult poll(Polling.Type type, Date date) throws ChduException;

	/**
	 * Executes write transaction command
	 * 
	 * @param type Transaction type
	 * @param date Date now
	 * @param id Id of record
	 * @param inputStream Record data
	 * @return Write command result
	 * @throws ChduException Chdu Exception
	 */
	public WriteResult writeTransaction(Transaction.Type type, Date date, Transaction.ID id, InputStream inputStream) throws ChduException;

	/**
	 * Executes others write command
	 *
	 * @param type Others write type
	 * @param date Date now
	 * @param inputStreams Additional data (in case of upload)
	 * @return Write command result
	 * @throws ChduException Chdu Exception
	 */
	public WriteResult writeOthers(Others.Write type, Date date, InputStream... inputStreams) throws ChduException;

	/**
	 * Executes read transaction command
	 * 
	 * @param type Transaction type
	 * @param id Id of record
	 * @param out Received file
	 * @return Read command result
	 * @throws ChduException Chdu Exception
	 */
	public ReadResult readTransaction(Transaction.Type type, Transaction.ID id, OutputStream out) throws ChduException;

	/**
	 * Executes read transaction command
	 * 
	 * @param type Transaction type
	 * @param date Date now
	 * @param id Id of record
	 * @param out Received file
	 * @return Read command result
	 * @throws ChduException Chdu Exception
	 */
	public ReadResult readTransaction(Transaction.Type type, Date date, Transaction.ID id, OutputStream out) throws ChduException;

	/**
	 * Executes read others command
	 * 
	 * @param type Read type
	 * @param out Received file
	 * @return Read command result
	 * @throws ChduException Chdu Exception
	 */
	public ReadResult readOthers(Others.Read type, OutputStream out) throws ChduException;

	/**
	 * Executes read others command
	 * 
	 * @param type Read type
	 * @param date Date now
	 * @param out Received file
	 * @return Read command result
	 * @throws ChduException Chdu Exception
	 */
	public ReadResult readOthers(Others.Read type, Date date, OutputStream out) throws ChduException;

	/**
	 * Executes read bin command
	 *
	 * @param binType Type
	 * @param sector Sector to be read
	 * @param out Received file (or summary)
	 * @return Read command result
	 * @throws ChduException Chdu Exception
	 */
	public ReadResult readBin(Others.ReadBin binType, int sector, OutputStream out) throws ChduException;

	/**
	 * Executes write escape sequence command
	 * 
	 * @param type Type
	 * @param id Id of record
	 * @param escSequenceSize Escape sequence data size
	 * @param inputStream Escape sequence data
	 * @param out Received file
	 * @return Write command result
	 * @throws ChduException Chdu Exception
	 */
	public ReadResult writeEscapeSequence(EscSequence.Type type, Transaction.ID id, int escSequenceSize,
			InputStream inputStream, OutputStream out) throws ChduException;

	/**
	 * Interrupts communications
	 * 
	 * @throws ChduException Chdu Exception
	 */
	public void interrupt() throws ChduException;

}
