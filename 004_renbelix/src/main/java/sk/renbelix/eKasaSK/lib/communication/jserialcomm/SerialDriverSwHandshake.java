/*
 * Variant of SerialDriver that relies on a software exchange instead of CTS and DSR. Sends wait
 * only on bufferEmpty and then write through SerialPort.writeBytes, and read polls bytesAvailable.
 * When nothing arrives for recvTimeout ms, read calls swHandshake, which writes the byte 17 and
 * reads one reply byte. That reply decides whether read fails, restarts its wait with the listener
 * told true, or returns the reply as the byte read. Mirrors also receive the handshake bytes, so
 * their record mixes them with data.
 */
package sk.renbelix.eKasaSK.lib.communication.jserialcomm;

import com.fazecast.jSerialComm.SerialPort;

import sk.renbelix.eKasaSK.lib.LowLevelFMInterface;
import sk.renbelix.eKasaSK.lib.LowLevelFMConstant;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.eKasaSK.lib.communication.SerialCommunicationMirror;

public class SerialDriverSwHandshake extends SerialDriver {


	public SerialDriverSwHandshake(String port, int baud, int stopBits) {
		super(port, baud, stopBits);
	}
	
	public SerialDriverSwHandshake(String port, int baud) {
		super(port, baud);
	}

	public SerialDriverSwHandshake(SerialPort pPort) {
		super(pPort);
		serialPort.setDTR();
	}
	
	@Override
	public void openPort() throws Pegas06FMException {
		super.openPort();
		serialPort.setDTR();
	}

	
	@Override
	public void send(byte[] pData, LowLevelFMInterface pSignalInterface) throws Pegas06FMException {
		if (!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		try {
			logger.debug(" **** SerialSendData [bytes]:Waiting for empty buffer/ DSR");
			long time = System.currentTimeMillis();
			// A single wait covers the whole array rather than each byte.
			while (!bufferEmpty) {
				logger.debug(" **** SerialSendData [bytes]:EmptyBuffer - " + bufferEmpty);
				if (System.currentTimeMillis() - time > sendTimeout)
					throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);
				try {
					Thread.sleep(5);
				} catch (Exception e) {
				}
			}
			
			// Returns the number of bytes written. With a 5-byte array and l = 3, the mirrors get
			// the first three bytes and FM_IO_ERROR follows.
			int l = serialPort.writeBytes(pData, pData.length);
			
			// Mirrors are told about the written prefix before the short-write check below.
			for (SerialCommunicationMirror m : mirrors) {
				for (int i = 0; i < l; i++)
					m.byteWritten(pData[i]);
			}
			if (l < pData.length)
				throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR);
			logger.debug(" **** SerialSendData [bytes]: flush buffer *");
			logger.debug(" **** SerialSendData [bytes]: buffer flushed");
		}
		//rozbalit poriadne vynimky
		
		catch (Exception e) {
			e.printStackTrace();
			logger.debug("Error", e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		} 
	}

	@Override
	public void send(byte pData, LowLevelFMInterface pSignalInterface) throws Pegas06FMException {
		if (!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);

		logger.debug(" **** SerialSendData [byte]:Waiting for empty buffer/ DSR");
		long time = System.currentTimeMillis();
		while (!bufferEmpty) {
			logger.debug(" **** SerialSendData [byte]:EmptyBuffer - " + bufferEmpty);
			if (System.currentTimeMillis() - time > sendTimeout)
				throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);
			try {
				Thread.sleep(5);
			} catch (Exception e) {
			}
		}
		byte [] b = { pData };
		
		if (serialPort.writeBytes(b, 1) != 1) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR);
		}
		logger.debug(" **** SerialSendData [byte]: writing byte [" + pData);
		for (SerialCommunicationMirror m : mirrors)
			m.byteWritten(pData);
		logger.debug(" **** SerialSendData [byte]: flush buffer");
	}

	@Override
	public byte read(LowLevelFMInterface pSignalInterface) throws Pegas06FMException {
		if (!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		try {
			long time = System.currentTimeMillis();
			logger.debug(" **** SerialRead: waiting for available data ");
			// Holds a pending reply from swHandshake; -1 means none is pending.
			int handshake = -1;
			boolean longJob = false;
			while (true) {
				// A pending reply counts as available data even when the port buffer is empty.
				if (handshake != -1 || serialPort.bytesAvailable() != 0) {
					// longJob is set only after a 19 reply, so data arriving after such a wait
					// tells the listener false.
					if (longJob){ 
						longJob = !longJob;
						pSignalInterface.invokeFMSignalListener(longJob);
					}
					if (handshake == -1) {
						logger.debug(" **** SerialRead: read byte ");
						byte [] b = new byte[1];
						

						if (serialPort.readBytes(b, 1) < 1)
							throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR);
						byte returnByte = b[0];
						
						for (SerialCommunicationMirror m : mirrors)
							m.byteRead(returnByte);
						logger.debug(" **** SerialRead: byte readed [" + returnByte);
						return returnByte;
					} else
						return (byte) handshake;
				} else {
					Thread.sleep(5);
					logger.debug(" **** SerialRead: CTS ON ");
					// Only after recvTimeout ms of silence is the device asked for a reply. A
					// reply other than -1, 17 or 19 is kept and returned on the next pass.
					if (time + recvTimeout < System.currentTimeMillis()) {
						handshake = swHandshake(pSignalInterface);
						switch (handshake) {
						case -1:
						case 17:
							// No reply byte, or a reply of 17, ends the read with exception 64.
							throw new Pegas06FMException(64);
						case 19:
							// device is busy: restart the wait without the extra pause
							handshake = -1;
							// The timeout counts again from now, so repeated 19 replies can extend
							// the wait any number of times.
							time = System.currentTimeMillis();
							longJob = true;
							pSignalInterface.invokeFMSignalListener(longJob);
							continue;
						default:
						}
					}
					
					// Together with the 5 ms sleep above, the port is checked about every 105 ms
					// while idle.
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
			}
		} catch (InterruptedException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_SYSTEM_INTERRUPTED_ERROR, e);
		}
	}

	/**
	 * Writes one byte and reads one reply. How long readBytes waits depends on the timeouts given
	 * to the port in openPort. The mask maps the reply into 0–255, so a 0xFF reply is 255 and
	 * stays distinct from the -1 that means no reply.
	 */
	private int swHandshake(LowLevelFMInterface pSignalInterface) throws Pegas06FMException {
		logger.debug(" **** SerialHandshake");
		byte []  b = { 17 }; 
		if (serialPort.writeBytes(b, 1) < 1)
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR);
		
		logger.debug(" **** SerialHandshake: writing byte [17");
		for (SerialCommunicationMirror m : mirrors)
			m.byteWritten((byte) 17);
		
		b = new byte[1];
		int l = serialPort.readBytes(b, 1);
		
		int returnValue;
		// Only a zero count from readBytes maps to -1.
		if (l == 0)
			returnValue = -1;
		else
			returnValue = b[0] & 0xFF;
		if (returnValue != -1) {
			for (SerialCommunicationMirror m : mirrors)
				m.byteRead((byte) returnValue);
		}
		return returnValue;
	}
	

}
