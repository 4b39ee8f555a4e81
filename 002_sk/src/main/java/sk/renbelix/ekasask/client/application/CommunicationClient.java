/*
 * Talks to a server over a TCP socket and turns each request packet into a typed response packet.
 * setConfiguration stores the address and port and drops any open socket, connect opens a socket
 * and does a handshake in which the server must answer byte 6 after the init sequence, and send
 * writes a framed request and reads the framed reply while holding the object's lock. Connection
 * state is reported to the Controller on each connect attempt and each isConnected call. Any
 * failure inside send closes the socket, so connect must be called again before the next send.
 */
package sk.renbelix.ekasask.client.application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

import sk.renbelix.ekasask.client.packet.AbstractPacketRequest;
import sk.renbelix.ekasask.client.packet.AbstractPacketResponse;
import sk.renbelix.ekasask.client.packet.CfgQuorionBridgeResponse;
import sk.renbelix.ekasask.client.packet.ChduConnectRequest;
import sk.renbelix.ekasask.client.packet.ChduConnectResponse;
import sk.renbelix.ekasask.client.packet.ChduDisconnectRequest;
import sk.renbelix.ekasask.client.packet.ChduDisconnectResponse;
import sk.renbelix.ekasask.client.packet.GetCertificateValidResponse;
import sk.renbelix.ekasask.client.packet.GetChduInfoResponse;
import sk.renbelix.ekasask.client.packet.GetChduStateResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkRs232PortResponse;
import sk.renbelix.ekasask.client.packet.GetUnsendedMessageResponse;
import sk.renbelix.ekasask.client.packet.LoadPacketFromChduResponse;
import sk.renbelix.ekasask.client.packet.PrintLastReceiptCopyMessageResponse;
import sk.renbelix.ekasask.client.packet.PrintUnsendedMessageResponse;
import sk.renbelix.ekasask.client.packet.SendUnsendedMessageResponse;
import sk.renbelix.ekasask.client.packet.SendUpgradeResponse;
import sk.renbelix.ekasask.client.packet.SetAuthenticationResponse;
import sk.renbelix.ekasask.client.packet.SetChduPortResponse;
import sk.renbelix.ekasask.client.packet.SetIdentityResponse;
import sk.renbelix.ekasask.client.packet.SetProxyResponse;
import sk.renbelix.ekasask.client.packet.SynchronizeResponse;
import sk.renbelix.ekasask.client.packet.TestReceiptResponse;
import sk.renbelix.ekasask.client.server.Server;

public class CommunicationClient {
	
	/**
	 * Null or closed means disconnected to isConnected; connect replaces it with a new socket on
	 * each attempt.
	 */
	private Socket socket = null;
	private String serverAddress;
	private int serverPort;
	/**
	 * Both streams are set only by connect; send uses them directly, so calling send before a
	 * successful connect throws.
	 */
	private InputStream inputStream;
	private OutputStream outputStream;
	
	private Controller controller;
	
	public CommunicationClient(Controller controller) {
		this.controller = controller;
	}
	
	/**
	 * Exceptions such as a refused or unreachable host are swallowed here: the socket is nulled
	 * and the controller is told the server is not connected. A handshake reply other than 6,
	 * including -1 at end of stream, closes the socket the same way.
	 */
	public void connect() {
		
		try {

			socket = new Socket(this.serverAddress, this.serverPort);
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			outputStream.write(Server.INIT_SEQUENCE);
			outputStream.flush();
			if (inputStream.read() == 6) {
				controller.serverConnected(true);
			} else {
				socket.close();
				socket = null;
				controller.serverConnected(false);
				return;
			}
			controller.serverConnected(true);
			
		} catch (Exception ignore) {
			socket = null;
			controller.serverConnected(false);
		}
	}
	
	/**
	 * Dropping the socket here makes the new address and port apply on the next connect call, not
	 * on the current connection.
	 */
	public void setConfiguration(Configuration configuration) {
		if (isConnected()) {
			try {
				socket.close();
			} catch (Exception ignore) {
			}
			socket = null;
		}
		serverAddress = configuration.getServerAddress();
		serverPort = configuration.getServerPort();
	}
	
	/**
	 * Besides answering, each call reports the state to the controller. Only the local closed flag
	 * is checked, so a peer that has gone away is not detected until a read or write fails.
	 */
	public boolean isConnected() {
		if (socket == null) {
			controller.serverConnected(false);
			return false;
		}
		if (socket.isClosed()) {
			controller.serverConnected(false);
			return false;
		}
		controller.serverConnected(true);
		return true;
	}
	
	/**
	 * Request frame: the command bytes, one byte of ppekk id (write(int) keeps only the low 8
	 * bits), a 4-byte little-endian parameter length, then the parameters; 3 parameter bytes give
	 * length bytes 03 00 00 00. The reply must be ack byte 6, 2 command bytes, one id byte, a
	 * 4-byte little-endian length and that many data bytes.
	 */
	public synchronized AbstractPacketResponse send(AbstractPacketRequest request) throws Exception {
		System.out.println(new Date() + request.getClass().getName());
		try {
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			
			byte[] command = request.getCommand();
			outputStream.write(command);
			outputStream.write((int) request.getPpekkId());
			
			byte[] d = request.serializeParam();
			byte[] bLength = bBuff.putInt(d.length).array();
			outputStream.write(bLength);
			outputStream.write(d);
			
			outputStream.flush();
			
			byte ack = (byte)inputStream.read();
			if (ack != 6)
				throw new Exception();
			// The reply command is read into the same array that was sent, so the check of l
			// against 2 also requires the request command to be 2 bytes long.
			int l = read(command);
			if (l != 2)
				throw new Exception();
			int ppekkId = inputStream.read();
			
			// bLength is the 4-byte backing array of the first buffer; it is reused as the read
			// buffer and wrapped again below to decode the reply length.
			l = read(bLength);
			if (l != 4)
				throw new Exception();
			
			bBuff = ByteBuffer.wrap(bLength);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			
			int dataLen = bBuff.getInt();
			if (dataLen < 0)
				throw new Exception();
			byte[] data = read(dataLen);
			if (data.length != dataLen)
				throw new Exception();

			// The response class is chosen by the command in the reply, not by the request class.
			// For connect and disconnect the reply command is compared with the request classes'
			// constants and the reply data is not used.
			AbstractPacketResponse packet = null;
			if (Arrays.equals(command, SetAuthenticationResponse.COMMAND)) {
				packet = SetAuthenticationResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, SetIdentityResponse.COMMAND)) {
				packet = SetIdentityResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, GetChduInfoResponse.COMMAND)) {
				packet = GetChduInfoResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, GetPpekkInfoResponse.COMMAND)) {
				packet = GetPpekkInfoResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, GetUnsendedMessageResponse.COMMAND)) {
				packet = GetUnsendedMessageResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, GetCertificateValidResponse.COMMAND)) {
				packet = GetCertificateValidResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, PrintUnsendedMessageResponse.COMMAND)) {
				packet = PrintUnsendedMessageResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, SendUnsendedMessageResponse.COMMAND)) {
				packet = SendUnsendedMessageResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, GetPpekkRs232PortResponse.COMMAND)) {
				packet = GetPpekkRs232PortResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, SetChduPortResponse.COMMAND)) {
				packet = SetChduPortResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, SynchronizeResponse.COMMAND)) {
				packet = SynchronizeResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, GetChduStateResponse.COMMAND)) {
				packet = GetChduStateResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, SendUpgradeResponse.COMMAND)) {
				packet = SendUpgradeResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, PrintLastReceiptCopyMessageResponse.COMMAND)) {
				packet = PrintLastReceiptCopyMessageResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, SetProxyResponse.COMMAND)) {
				packet = SetProxyResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, LoadPacketFromChduResponse.COMMAND)) {
				packet = LoadPacketFromChduResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, CfgQuorionBridgeResponse.COMMAND)) {
				packet = CfgQuorionBridgeResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, TestReceiptResponse.COMMAND)) {
				packet = TestReceiptResponse.getInstance(ppekkId, data);
			} else if (Arrays.equals(command, ChduConnectRequest.COMMAND)) {
				packet = ChduConnectResponse.getInstance(ppekkId);
			} else if (Arrays.equals(command, ChduDisconnectRequest.COMMAND)) {
				packet = ChduDisconnectResponse.getInstance(ppekkId);
			}
			
			// A reply command that matches no branch is treated as a protocol error, so it closes
			// the socket like any other failure.
			if (packet == null)
				throw new Exception();
			return packet;
			
		} catch (Exception e) {
			if (socket != null)
				socket.close();
			throw e;
		}
	}
	
	/**
	 * Loops because a single read may return fewer bytes than asked for. Returns the count
	 * actually read, which callers compare with the expected length to detect an early end of
	 * stream.
	 */
	private int read(byte[] data) throws IOException {
		int l = data.length;
		int pos = 0;
		while (pos < l) {
			int n = inputStream.read(data, pos, data.length - pos);
			// stream closed before the buffer was filled
			if (n < 0)
				break;
			pos += n;
		}
		return pos;
	}
	
	/**
	 * Reads in 8192-byte chunks, so memory grows only with the bytes actually received and not
	 * with the declared length. For 20000 bytes the reads are 8192, 8192 and 3616; a length of 0
	 * returns an empty array, and an early end of stream returns a shorter array that the caller
	 * rejects.
	 */
	private byte[] read(int length) throws IOException {
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int n = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
			// stream closed before all data arrived
			if (n < 0)
				break;
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

}
