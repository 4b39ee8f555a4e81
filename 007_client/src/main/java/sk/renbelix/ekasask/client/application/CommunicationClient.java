/*
 * Keeps one TCP connection to a server and exchanges framed request and response packets over it.
 * setConfiguration must run first to store the address and port, and it closes any open socket.
 * connect then opens the socket, sends Server.INIT_SEQUENCE and accepts the link only if the
 * single reply byte is 6. send writes a request frame, waits for an acknowledgement byte of 6,
 * reads a reply frame of the same layout and builds a response object chosen by the reply's
 * command bytes. Connection state is reported to the Controller from connect and from every
 * isConnected call.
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
import sk.renbelix.ekasask.client.packet.ChduConnectResponse;
import sk.renbelix.ekasask.client.packet.ChduDisconnectResponse;
import sk.renbelix.ekasask.client.packet.ConfigEthResponse;
import sk.renbelix.ekasask.client.packet.CreateChduIndexResponse;
import sk.renbelix.ekasask.client.packet.GetCertificateValidResponse;
import sk.renbelix.ekasask.client.packet.GetChduInfoResponse;
import sk.renbelix.ekasask.client.packet.GetChduStateResponse;
import sk.renbelix.ekasask.client.packet.GetConfigurationInfoResponse;
import sk.renbelix.ekasask.client.packet.GetOtherPacketCountFromChduResponse;
import sk.renbelix.ekasask.client.packet.GetOtherPacketFromChduResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkRs232PortResponse;
import sk.renbelix.ekasask.client.packet.GetSwIdResponse;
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
	 * Null until connect succeeds, and set back to null when the handshake fails or
	 * setConfiguration drops the link; send only closes it, so isClosed also marks a lost link.
	 */
	private Socket socket = null;
	private String serverAddress;
	private int serverPort;
	/**
	 * Both streams are taken from the socket in connect; send uses them without a null check, so
	 * connect must have run first.
	 */
	private InputStream inputStream;
	private OutputStream outputStream;
	private Controller controller;
	
	public CommunicationClient(Controller controller){
		this.controller = controller;
	}
	
	public void connect(){
		try{
			socket = new Socket(serverAddress, serverPort);
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			outputStream.write(Server.INIT_SEQUENCE);
			outputStream.flush();
			// read returns -1 at end of stream, so a server that closes without replying fails the
			// handshake just like a wrong byte.
			if(inputStream.read()==6){
				controller.serverConnected(true);
			}else{
				socket.close();
				socket = null;
				controller.serverConnected(false);
			}
		}catch(Exception ignore){
			socket = null;
			controller.serverConnected(false);
		}
	}
	
	/**
	 * Closes the current connection so the next connect uses the new address and port; it does not
	 * reconnect by itself.
	 */
	public void setConfiguration(Configuration configuration){
		if(isConnected()){
			try{
				socket.close();
			}catch(Exception ignore){				
			}
			socket = null;
		}
		serverAddress = configuration.getServerAddress();
		serverPort = configuration.getServerPort();
	}
	
	/**
	 * Besides answering, it pushes the same state to the controller on every call.
	 */
	public boolean isConnected(){
		if(socket == null){
			controller.serverConnected(false);
			return false;
		}
		if(socket.isClosed()){
			controller.serverConnected(false);
			return false;
		}
		controller.serverConnected(true);
		return true;
	}
		
	/**
	 * Synchronized so concurrent callers cannot interleave frames on the shared streams. A frame
	 * is the command bytes, one ppekkId byte, a four-byte little-endian payload length, then the
	 * payload; the reply uses the same layout.
	 */
	public synchronized AbstractPacketResponse send(AbstractPacketRequest request) throws Exception {
		System.out.println(new Date() + request.getClass().getName());
		try{
			int l;
			byte ack;
			ByteBuffer bBuff = ByteBuffer.allocate(4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			//send command
			byte[] command = request.getCommand();
			outputStream.write(command);
			//send ppekkId
			outputStream.write((int) request.getPpekkId());
			//send length of data
			byte[] d = request.serializeParam();
			// putInt fills all four bytes of the fresh buffer, e.g. a 300-byte payload gives 2C 01
			// 00 00, low byte first.
			byte[] bLength = bBuff.putInt(d.length).array();
			outputStream.write(bLength);
			//send data
			outputStream.write(d);
			outputStream.flush();
			//expect ACK
			ack = (byte) inputStream.read();
			if (ack != 6) {
				throw new Exception();
			}
			//receive command
			l = read(command);
			if (l != 2) {
				throw new Exception();
			}
			//receive ppekkId
			int ppekkId = inputStream.read();
			//receive length of data
			l = read(bLength);
			if (l != 4) {
				throw new Exception();
			}
			//receive data
			bBuff = ByteBuffer.wrap(bLength);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			int dataLen = bBuff.getInt();
			// A length whose last byte has its top bit set decodes as negative and is rejected
			// before any buffer is sized from it.
			if (dataLen < 0) {
				throw new Exception();
			}
			byte[] data = readData(dataLen);
			// readData returns fewer bytes when the stream ends early, and that is treated as a
			// broken frame.
			if (data.length != dataLen) {
				throw new Exception();
			}
			//create instance of Response object
			AbstractPacketResponse packet = null;
			// Reply commands are matched against each response class's COMMAND; a new response
			// type needs its own branch here, or its replies reach the null check and fail.
			if (Arrays.equals(command, SetAuthenticationResponse.COMMAND)) {
				packet = SetAuthenticationResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, SetIdentityResponse.COMMAND)) {
				packet = SetIdentityResponse.getInstance(ppekkId, data);			
			}else if (Arrays.equals(command, GetChduInfoResponse.COMMAND)) {
				packet = GetChduInfoResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, GetPpekkInfoResponse.COMMAND)) {
				packet = GetPpekkInfoResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, GetUnsendedMessageResponse.COMMAND)) {
				packet = GetUnsendedMessageResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, GetCertificateValidResponse.COMMAND)) {
				packet = GetCertificateValidResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, PrintUnsendedMessageResponse.COMMAND)) {
				packet = PrintUnsendedMessageResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, SendUnsendedMessageResponse.COMMAND)) {
				packet = SendUnsendedMessageResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, GetPpekkRs232PortResponse.COMMAND)) {
				packet = GetPpekkRs232PortResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, SetChduPortResponse.COMMAND)) {
				packet = SetChduPortResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, SynchronizeResponse.COMMAND)) {
				packet = SynchronizeResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, GetChduStateResponse.COMMAND)) {
				packet = GetChduStateResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, SendUpgradeResponse.COMMAND)) {
				packet = SendUpgradeResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, PrintLastReceiptCopyMessageResponse.COMMAND)) {
				packet = PrintLastReceiptCopyMessageResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, SetProxyResponse.COMMAND)) {
				packet = SetProxyResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, LoadPacketFromChduResponse.COMMAND)) {
				packet = LoadPacketFromChduResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, CfgQuorionBridgeResponse.COMMAND)) {
				packet = CfgQuorionBridgeResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, TestReceiptResponse.COMMAND)) {
				packet = TestReceiptResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, ChduConnectResponse.COMMAND)) {
				packet = ChduConnectResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, ChduDisconnectResponse.COMMAND)) {
				packet = ChduDisconnectResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, GetConfigurationInfoResponse.COMMAND)) {
				packet = GetConfigurationInfoResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, ConfigEthResponse.COMMAND)) {
				packet = ConfigEthResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, GetOtherPacketFromChduResponse.COMMAND)) {
				packet = GetOtherPacketFromChduResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, GetOtherPacketCountFromChduResponse.COMMAND)) {
				packet = GetOtherPacketCountFromChduResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, GetSwIdResponse.COMMAND)) {
				packet = GetSwIdResponse.getInstance(ppekkId, data);
			}else if (Arrays.equals(command, CreateChduIndexResponse.COMMAND)) {
				packet = CreateChduIndexResponse.getInstance(ppekkId, data);
			}
			
			// An unrecognised reply command is treated as a protocol failure.
			if (packet == null) {
				throw new Exception();
			}
			return packet;
		}catch(Exception e){
			// Any failure, including an IOException from the streams, closes the socket so a
			// half-read frame is never reused; isConnected then reports false and connect must be
			// called again. The original exception is rethrown.
			if(socket!=null){
				socket.close();
			}
			throw e;
		}
	}
	
	/**
	 * Reads up to length bytes in chunks of at most 8192, e.g. 20000 bytes arrive as 8192, 8192
	 * and 3616 when each read fills its request. The starting capacity is capped at 8192, so a
	 * large declared length allocates nothing up front.
	 */
	private byte[] readData(int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buffer = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
			// end of stream, return what has been received
			if (n < 0) {
				break;
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Fills data from position 0, looping because one read may return fewer bytes than asked; the
	 * result equals data.length unless the stream ended first.
	 */
	private int read(byte[] data) throws IOException {
		int pos = 0;
		int l = data.length;
		while (pos < l) {
			int n = inputStream.read(data, pos, data.length - pos);
			// end of stream, return the short count
			if (n < 0) {
				break;
			}
			pos += n;
		}
		return pos;
	}
	
}
