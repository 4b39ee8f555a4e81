/*
 * Runs CHDU commands over one of two sockets. connect tries the primary socket and, on a
 * SocketException, the secondary one, then builds a Protocol bound to whichever socket connected.
 * Every command method depends on that Protocol, so connect must succeed first or the call throws
 * NullPointerException. Each command follows the same path: CommandFactory encodes the parameters
 * into a byte array, the method logs the command, and it sends the bytes through the Protocol as a
 * write, a read or a write-then-read exchange. It then logs the elapsed milliseconds with the
 * result and returns the result.
 */
package sk.renbelix.chdu;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import sk.renbelix.chdu.command.CommandFactory;
import sk.renbelix.chdu.exception.ChduException;
import sk.renbelix.chdu.parameter.EscSequence;
import sk.renbelix.chdu.parameter.Others;
import sk.renbelix.chdu.parameter.Polling;
import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.chdu.protocol.Protocol;
import sk.renbelix.chdu.result.ReadResult;
import sk.renbelix.chdu.result.WriteResult;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.cryptoprotocol.ISocket;
import root.this_.HexUtils;
import sk.renbelix.cryptoprotocol.exception.SocketException;

/**
 * Common implementation of protocol
 *
 */
public class ProtocolChdu implements Chdu {

	private final Logger logger = LoggerManager.getLogger(ProtocolChdu.class.getName());
	/**
	 * Handed to each Protocol created in connect.
	 */
	private int packetSize;
	private ISocket primarySocket;
	private ISocket secondarySocket;
	/**
	 * Points to the socket that connected last; it is null before any connect succeeds or after
	 * both sockets fail.
	 */
	private ISocket activeSocket;
	/**
	 * Replaced on every successful connect and null until the first one.
	 */
	private Protocol protocol;

	/**
	 * Creates Protocol CHDU instance
	 * 
	 * @param packetSize Packet size
	 * @param primarySocket Primary socket
	 * @param secondarySocket Alternative secondary socket
	 */
	ProtocolChdu(int packetSize, ISocket primarySocket, ISocket secondarySocket) {
		// Used when a secondary path exists, which enables the fallback in connect.
		super();
		this.packetSize = packetSize;
		this.primarySocket = primarySocket;
		this.secondarySocket = secondarySocket;
	}

	/**
	 * Creates Protocol CHDU instance
	 * 
	 * @param packetSize Packet size
	 * @param socket Primary socket
	 */
	ProtocolChdu(int packetSize, ISocket socket) {
		// Leaves secondarySocket null, so a failed primary connection makes connect throw at once.
		super();
		this.packetSize = packetSize;
		this.primarySocket = socket;
	}

	@Override
	public void connect() throws ChduException {
		try {
			// Cleared first so that if both sockets fail, isConnected reports false instead of
			// pointing at a socket from an earlier connect.
			activeSocket = null;
			logger.info("Connecting primary socket");
			// init runs before connect on each attempt, and activeSocket and protocol are set only
			// after both calls return.
			primarySocket.init();
			primarySocket.connect();
			activeSocket = primarySocket;
			protocol = new Protocol(packetSize, activeSocket);
			logger.info("Primary socket created");
		} catch (SocketException e) {
			logger.info("Primary socket connection error");
			if (secondarySocket == null) {
				throw new ChduException(ChduException.ERROR_CONNECTING_TO_CHDU, e);
			} else {
				try {
					logger.info("Connecting secondary socket");
					secondarySocket.init();
					secondarySocket.connect();
					activeSocket = secondarySocket;
					protocol = new Protocol(packetSize, activeSocket);
				} catch (SocketException e1) {
					logger.error("Connecting error");
					// Both sockets failed, so the caller gets ERROR_CONNECTING_TO_CHDU and
					// activeSocket stays null.
					throw new ChduException(ChduException.ERROR_CONNECTING_TO_CHDU, e);
				}
			}
		}
	}

	@Override
	public boolean isConnected() {
		if (activeSocket == null) {
			return false;
		} else {
			// Answers from the connected socket's own state rather than from a cached flag.
			return activeSocket.isConnected();
		}
	}

	@Override
	public void disconnect() {
		// No active socket before a successful connect
		if (activeSocket != null) {
			// Closes only the socket in use; activeSocket and protocol keep their references, so
			// reconnecting means calling connect again.
			activeSocket.close();
		}
	}

	@Override
	public WriteResult poll(Polling.Type type, Date date) throws ChduException {
		byte[] command = CommandFactory.CreatePollingCommand(type, date);
		logger.info("Polling: " + type.name());
		long sd = System.currentTimeMillis();
		// Polling sends only the command bytes, so the data stream passed with it is empty.
		WriteResult wr = protocol.sendWriteCommand(command, new ByteArrayInputStream(new byte[] {}));
		long ed = System.currentTimeMillis();
		logger.info("Delta: " + (ed - sd) + "[ms] Command Polling result: " + wr.toString());
		return wr;
	}

	@Override
	public WriteResult writeTransaction(Transaction.Type transaction, Date date, Transaction.ID id, InputStream inputStream) throws ChduException {
		byte[] command = CommandFactory.CreateWriteTransactionCommand(transaction, date, id);
		long sd = System.currentTimeMillis();
		logger.info("Command writeTransaction: " + transaction.getString() + ": " + HexUtils.toHex(command));
		// inputStream supplies the record data that follows the command.
		WriteResult wr = protocol.sendWriteCommand(command, inputStream);
		long ed = System.currentTimeMillis();
		logger.info("Delta: " + (ed - sd) + "[ms] Command writeTransaction result: " + wr.toString());
		return wr;
	}

	@Override
	public ReadResult writeEscapeSequence(EscSequence.Type type, Transaction.ID transactionID, int expectedBytes, InputStream inputStream, OutputStream outputStream)
			throws ChduException {
		// expectedBytes is encoded into the command bytes.
		byte[] command = CommandFactory.CreateWriteEscSequenceCommand(type, transactionID, expectedBytes);
		logger.info("Command writeEscapeSequence: " + HexUtils.toHex(command));
		long sd = System.currentTimeMillis();
		// Unlike the other commands, this one both sends inputStream and receives a reply into
		// outputStream, which is why it returns a ReadResult.
		ReadResult rr = protocol.sendWriteReadCommand(command, inputStream, outputStream);
		long ed = System.currentTimeMillis();
		logger.info("Delta: " + (ed - sd) + "[ms] Command writeEscapeSequence result: " + rr.toString());
		return rr;
	}

	@Override
	public WriteResult writeOthers(sk.renbelix.chdu.parameter.Others.Write type, Date date, InputStream... inputStream) throws ChduException {
		byte[] command = CommandFactory.CreateWriteOthersCommand(type, date);
		logger.info("Command writeOthers " + type.name() + ": " + HexUtils.toHex(command));
		long sd = System.currentTimeMillis();
		// All varargs streams reach the protocol as one array; when no streams are given, the
		// array is empty rather than null.
		WriteResult wr = protocol.sendWriteCommand(command, inputStream);
		long ed = System.currentTimeMillis();
		logger.info("Delta: " + (ed - sd) + "[ms] Command writeOthers result: " + wr.toString());
		return wr;
	}

	@Override
	public ReadResult readTransaction(Transaction.Type transactionType, Transaction.ID id, OutputStream outputStream) throws ChduException {
		byte[] command = CommandFactory.CreateReadTransactionCommand(transactionType, id);
		logger.info("Command readTransaction " + transactionType.getString() + ": " + HexUtils.toHex(command));
		long sd = System.currentTimeMillis();
		// The reply is written into outputStream.
		ReadResult rr = protocol.sendReadCommand(command, outputStream);
		long ed = System.currentTimeMillis();
		logger.info("Delta: " + (ed - sd) + "[ms] Command readTransaction result: " + rr.toString());
		return rr;
	}

	@Override
	public ReadResult readTransaction(Transaction.Type transactionType, Date date, Transaction.ID id, OutputStream out) throws ChduException {
		// Same as the overload above, except that the date is also encoded into the command.
		byte[] command = CommandFactory.CreateReadTransactionCommand(transactionType, date, id);
		logger.info("Command readTransaction: " + HexUtils.toHex(command));
		long sd = System.currentTimeMillis();
		ReadResult rr = protocol.sendReadCommand(command, out);
		long ed = System.currentTimeMillis();
		logger.info("Delta: " + (ed - sd) + "[ms] Command readTransaction result: " + rr.toString());
		return rr;
	}

	@Override
	public ReadResult readOthers(Others.Read type, OutputStream outputStream) throws ChduException {
		byte[] command = CommandFactory.CreateReadOthersCommand(type);
		logger.info("Command readOthers " + type.name() + ": " + HexUtils.toHex(command));
		long sd = System.currentTimeMillis();
		ReadResult rr = protocol.sendReadCommand(command, outputStream);
		long ed = System.currentTimeMillis();
		logger.info("Delta: " + (ed - sd) + "[ms] Command readOthers result: " + rr.toString());
		return rr;
	}

	@Override
	public ReadResult readOthers(Others.Read type, Date date, OutputStream outputStream) throws ChduException {
		// Same as the overload above, except that the date is also encoded into the command.
		byte[] command = CommandFactory.CreateReadOthersCommand(type, date);
		logger.info("Command readOthers: " + HexUtils.toHex(command));
		long sd = System.currentTimeMillis();
		ReadResult rr = protocol.sendReadCommand(command, outputStream);
		long ed = System.currentTimeMillis();
		logger.info("Delta: " + (ed - sd) + "[ms] Command readOthers result: " + rr.toString());
		return rr;
	}

	@Override
	public ReadResult readBin(Others.ReadBin binType, int sector, OutputStream out) throws ChduException {
		// The enum's numeric value and the sector number are encoded together into one command.
		byte[] command = CommandFactory.CreateReadBinCommand(binType.getValue(), sector);
		long sd = System.currentTimeMillis();
		logger.info("Command readBin: " + HexUtils.toHex(command));
		ReadResult rr = protocol.sendReadCommand(command, out);
		long ed = System.currentTimeMillis();
		logger.info("Delta: " + (ed - sd) + "[ms] Command readBin result: " + rr.toString());
		return rr;
	}

	@Override
	public void interrupt() throws ChduException {
		// Protocol.interrupt is called before the cancel poll is sent, and both go through the
		// same Protocol, so this also needs a prior connect.
		this.protocol.interrupt();
		logger.info("Command interrupt");
		long sd = System.currentTimeMillis();
		// Reuses poll with CancelProcess, and poll logs its own timing, so the elapsed time is
		// logged twice. The poll result is only logged, not returned, while a ChduException from
		// it still propagates.
		WriteResult wr = poll(Polling.Type.CancelProcess, new Date());
		long ed = System.currentTimeMillis();
		logger.info("Delta: " + (ed - sd) + "[ms]  result: " + wr.toString());
	}
}
