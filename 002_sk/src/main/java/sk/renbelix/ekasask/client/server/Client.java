/*
 * Serves one socket connection on its own thread. Each request frame is a 2-byte command, a 1-byte
 * PPEKK id, a 4-byte little-endian length and that many payload bytes. The command picks a request
 * class, which is built from the payload and processed; the reply is ACK followed by a frame of
 * the same shape. A bad header or an unknown command gets a single NAK byte, and the loop waits
 * for the next frame. startDriver runs the loop on a new thread, and stopDriver ends it and waits
 * for it to finish.
 */
package sk.renbelix.ekasask.client.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.client.packet.AbstractPacketRequest;
import sk.renbelix.ekasask.client.packet.AbstractPacketResponse;
import sk.renbelix.ekasask.client.packet.CfgQuorionBridgeRequest;
import sk.renbelix.ekasask.client.packet.ChduConnectRequest;
import sk.renbelix.ekasask.client.packet.ChduDisconnectRequest;
import sk.renbelix.ekasask.client.packet.GetCertificateValidRequest;
import sk.renbelix.ekasask.client.packet.GetChduInfoRequest;
import sk.renbelix.ekasask.client.packet.GetChduStateRequest;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoRequest;
import sk.renbelix.ekasask.client.packet.GetPpekkRs232PortRequest;
import sk.renbelix.ekasask.client.packet.GetUnsendedMessageRequest;
import sk.renbelix.ekasask.client.packet.LoadPacketFromChduRequest;
import sk.renbelix.ekasask.client.packet.PrintLastReceiptCopyMessageRequest;
import sk.renbelix.ekasask.client.packet.PrintUnsendedMessageRequest;
import sk.renbelix.ekasask.client.packet.SendUnsendedMessageRequest;
import sk.renbelix.ekasask.client.packet.SendUpgradeRequest;
import sk.renbelix.ekasask.client.packet.SetAuthenticationRequest;
import sk.renbelix.ekasask.client.packet.SetChduPortRequest;
import sk.renbelix.ekasask.client.packet.SetIdentityRequest;
import sk.renbelix.ekasask.client.packet.SetProxyRequest;
import sk.renbelix.ekasask.client.packet.SynchronizeRequest;
import sk.renbelix.ekasask.client.packet.TestReceiptRequest;

public class Client implements Runnable {
	private static final Logger logger = LoggerManager.getLogger(Client.class.getName());
	
	/** Potvrdenie prijatia paketu */
	public static final byte ACK = (byte) 0x06;
	/** Chyba komunikácie */
	public static final byte NAK = (byte) 0x15;
	
	/**
	 * Volatile because stopDriver, on another thread, sets stopSignal and polls running while run
	 * reads and writes both flags.
	 */
	private volatile boolean running = false;
	private volatile boolean stopSignal = false;
	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	
	/**
	 * Vytvorí handler pre klienta
	 * @param socket socket na komunikáciu
	 * @throws IOException
	 */
	public Client(Socket socket) throws IOException {
		this.socket = socket;
		
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}

	@Override
	public void run() {
		running = true;
		stopSignal = false;
		
		ByteBuffer bBuffOut = ByteBuffer.allocate(4);
		bBuffOut.order(ByteOrder.LITTLE_ENDIAN);

		// The header buffers are reused for every packet; read fills each one completely before it
		// is used.
		byte[] command = new byte[2];
		byte[] bLength = new byte[4];
		
		try {
			while(!stopSignal) {
				// Čítanie príkazu
				int l = read(command);
				if(l == 0) {
					continue;
				}
				if(l < 2) {
					outputStream.write(NAK);
					outputStream.flush();
					continue;
				}				
				// Čítanie ID PPEKK
				int ppekkId = inputStream.read();
				
				// Čítanie dĺžky dát packetu
				l = read(bLength);
				if(l != 4) {
					outputStream.write(NAK);
					outputStream.flush();
					continue;
				}
				// Little-endian: bytes 10 00 00 00 give 16. If the last byte has its high bit set,
				// the value is negative (FF FF FF FF gives -1) and is answered with NAK.
				ByteBuffer bBuff = ByteBuffer.wrap(bLength);
				bBuff.order(ByteOrder.LITTLE_ENDIAN);
				int dataLen = bBuff.getInt();
				if(dataLen < 0) {
					outputStream.write(NAK);
					outputStream.flush();
					continue;
				}

				// A length of 0 gives an empty array; read then returns 0, which matches dataLen,
				// so empty payloads are accepted.
				byte[] data = new byte[dataLen];
				l = read(data);
				if(l != dataLen) {
					outputStream.write(NAK);
					outputStream.flush();
					continue;
				}

				// Arrays.equals compares contents, because == on arrays compares only identity;
				// the first class whose COMMAND matches wins.
				AbstractPacketRequest packet = null;
				if(Arrays.equals(command, SetAuthenticationRequest.COMMAND)) {
					packet = SetAuthenticationRequest.getInstance(ppekkId, data);
				
				} else if(Arrays.equals(command, SetIdentityRequest.COMMAND)) {
					packet = SetIdentityRequest.getInstance(ppekkId, data);
					
				} else if(Arrays.equals(command, GetChduInfoRequest.COMMAND)) {
					packet = GetChduInfoRequest.getInstance(ppekkId, data);
					
				} else if(Arrays.equals(command, GetPpekkInfoRequest.COMMAND)) {
					packet = GetPpekkInfoRequest.getInstance(ppekkId, data);

				} else if(Arrays.equals(command, GetUnsendedMessageRequest.COMMAND)) {
					packet = GetUnsendedMessageRequest.getInstance(ppekkId, data);

				} else if(Arrays.equals(command, GetCertificateValidRequest.COMMAND)) {
					packet = GetCertificateValidRequest.getInstance(ppekkId, data);

				} else if(Arrays.equals(command, PrintUnsendedMessageRequest.COMMAND)) {
					packet = PrintUnsendedMessageRequest.getInstance(ppekkId, data);

				} else if(Arrays.equals(command, SendUnsendedMessageRequest.COMMAND)) {
					packet = SendUnsendedMessageRequest.getInstance(ppekkId, data);

				} else if(Arrays.equals(command, GetPpekkRs232PortRequest.COMMAND)) {
					packet = GetPpekkRs232PortRequest.getInstance(ppekkId, data);

				} else if(Arrays.equals(command, SetChduPortRequest.COMMAND)) {
					packet = SetChduPortRequest.getInstance(ppekkId, data);

				} else if(Arrays.equals(command, SynchronizeRequest.COMMAND)) {
					packet = SynchronizeRequest.getInstance(ppekkId, data);

				} else if(Arrays.equals(command, GetChduStateRequest.COMMAND)) {
					packet = GetChduStateRequest.getInstance(ppekkId, data);

				} else if(Arrays.equals(command, SendUpgradeRequest.COMMAND)) {
					packet = SendUpgradeRequest.getInstance(ppekkId, data);

				} else if(Arrays.equals(command, PrintLastReceiptCopyMessageRequest.COMMAND)) {
					packet = PrintLastReceiptCopyMessageRequest.getInstance(ppekkId, data);

				} else if(Arrays.equals(command, SetProxyRequest.COMMAND)) {
					packet = SetProxyRequest.getInstance(ppekkId, data);

				} else if(Arrays.equals(command, LoadPacketFromChduRequest.COMMAND)) {
					packet = LoadPacketFromChduRequest.getInstance(ppekkId, data);

				} else if(Arrays.equals(command, CfgQuorionBridgeRequest.COMMAND)) {
					packet = CfgQuorionBridgeRequest.getInstance(ppekkId, data);

				} else if(Arrays.equals(command, TestReceiptRequest.COMMAND)) {
					packet = TestReceiptRequest.getInstance(ppekkId, data);

				} else if(Arrays.equals(command, ChduConnectRequest.COMMAND)) {
					// These two ignore the payload, but it has already been read, so the stream
					// stays aligned.
					packet = ChduConnectRequest.getInstance(ppekkId);

				} else if(Arrays.equals(command, ChduDisconnectRequest.COMMAND)) {
					packet = ChduDisconnectRequest.getInstance(ppekkId);
				}
				

				// The payload has already been consumed, so after the NAK the next read starts at
				// the next frame.
				if(packet == null) {
					outputStream.write(NAK);
					outputStream.flush();
					continue;
				}
				
				// process() runs on this thread; nothing is written back until it returns.
				AbstractPacketResponse response = packet.process();

				// Reply layout: ACK, the response's command bytes, the id byte, the payload length
				// as 4 little-endian bytes, then the payload; a 12-byte payload sends 0C 00 00 00.
				outputStream.write(ACK);
				outputStream.write(response.getCommand());
				outputStream.write((int)response.getPpekkId());
				
				byte[] d = response.serializeParam();
				bBuff = ByteBuffer.allocate(4);
				bBuff.order(ByteOrder.LITTLE_ENDIAN);
				outputStream.write(bBuff.putInt(d.length).array());
				
				outputStream.write(d);
				outputStream.flush();
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		running = false;
	}
	
	/**
	 * Načíta z input streamu dáta
	 * @param data data do ktorých načítava
	 * @return počet načítaných bytov
	 * @throws IOException
	 */
	private int read(byte[] data) throws IOException {
		int pos = 0;
		// Adds each read count to pos until the buffer is full, since a single read may return
		// fewer bytes than requested.
		for(int l = data.length; pos < l; pos += inputStream.read(data, pos, data.length - pos));
		return pos;
	}
	
	/** Spustenie obsluhy pre klienta */
	public synchronized void startDriver() {
		// Returns at once; run sets running itself once the new thread starts.
		Thread t = new Thread(this);
		t.start();
	}
	
	/** Zastavenie obsluhy klienta */
	public synchronized void stopDriver() {
		// stopSignal is checked only between packets, so closing the socket is what interrupts a
		// read that is blocked waiting for data.
		stopSignal = true;
		try {
			socket.close();
		} catch(IOException e) {
			logger.error(e.getMessage(), e);
		}
		// Blocks the caller, holding this object's lock, in 5 ms sleeps until run clears running.
		while(running) {
			try { Thread.sleep(5); } catch(Exception e) {}
		}
	}

}
