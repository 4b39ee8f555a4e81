/*
 * Variant of SerialDriver for a link without hardware handshake lines. It reuses the parent's port
 * setup, fields and mirrors but overrides both send methods and read so they never consult CTS or
 * DSR. Sends wait only on bufferEmpty, with sendTimeout applied per byte. Read polls every 5 ms
 * until a byte arrives or recvTimeout has passed since the call began. DTR is raised again after
 * the parent opens the port.
 */
package sk.renbelix.eKasaSK.lib.communication.jserialcomm;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;

import sk.renbelix.eKasaSK.lib.LowLevelFMInterface;
import sk.renbelix.eKasaSK.lib.LowLevelFMConstant;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.eKasaSK.lib.communication.SerialCommunicationMirror;

public class SerialDriverNoneHandshake extends SerialDriver {


	public SerialDriverNoneHandshake(String port, int baud, int stopBits) {
		super(port, baud, stopBits);
	}
	
	public SerialDriverNoneHandshake(String port, int baud) {
		super(port, baud);
	}

	public SerialDriverNoneHandshake(SerialPort pPort) {
		super(pPort);
		// Called even when the parent constructor failed to open pPort and left init false.
		serialPort.setDTR();
	}
	
	@Override
	public void openPort() throws Pegas06FMException {
		super.openPort();
		// Reached only when super.openPort returned normally, because it throws on any failure.
		serialPort.setDTR();
	}

	
	@Override
	public void send(byte[] pData, LowLevelFMInterface pSignalInterface) throws Pegas06FMException {
		// Unlike the parent, nothing is checked on CTS before the first byte.
		if (!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		try {
			for (int i = 0; i < pData.length; i++) {
				logger.debug(" **** SerialSendData [bytes]:Waiting for empty buffer/ DSR");
				long time = System.currentTimeMillis();
				// Only bufferEmpty is awaited; the clock restarts for each byte, as in the parent.
				while (!bufferEmpty) {
					logger.debug(" **** SerialSendData [bytes]:EmptyBuffer - " + bufferEmpty);
					if (System.currentTimeMillis() - time > sendTimeout)
						throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);
					try {
						Thread.sleep(5);
					} catch (Exception e) {
					}
				}
				outStream.write(pData[i]);
				logger.debug(" **** SerialSendData [bytes]: writing byte [" + pData[i]);
				for (SerialCommunicationMirror m : mirrors)
					m.byteWritten(pData[i]);
			}
			logger.debug(" **** SerialSendData [bytes]: flush buffer *");
			logger.debug(" **** SerialSendData [bytes]: buffer flushed");
		}
		//rozbalit poriadne vynimky
		catch (IOException e) {
			logger.debug("Error", e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("Error", e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	@Override
	public void send(byte pData, LowLevelFMInterface pSignalInterface) throws Pegas06FMException {
		// Same per-byte wait as the array form; only an IOException is wrapped.
		if (!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);

		try {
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
			outStream.write(pData);
			logger.debug(" **** SerialSendData [byte]: writing byte [" + pData);
			for (SerialCommunicationMirror m : mirrors)
				m.byteWritten(pData);
			logger.debug(" **** SerialSendData [byte]: flush buffer");
		} catch (IOException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	

	@Override
	public byte read(LowLevelFMInterface pSignalInterface) throws Pegas06FMException {
		if (!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		try {
			// The clock is set once and never restarted. With the default 4000 ms, a call that
			// receives nothing throws exception 64 about four seconds after it began.
			long time = System.currentTimeMillis();

			logger.debug(" **** SerialRead: waiting for available data ");
			boolean longJob = false;
			while (true) {
				if (inStream.available() != 0) {
					logger.debug(" **** SerialRead: read byte ");
					// Negative results for values 128–255 follow from the byte cast, as in the
					// parent.
					byte returnByte = (byte)inStream.read();
					for (SerialCommunicationMirror m : mirrors)
						m.byteRead(returnByte);
					logger.debug(" **** SerialRead: byte readed [" + returnByte);
					return returnByte;
				} else {
					Thread.sleep(5);
					logger.debug(" **** SerialRead: waiting for CTS ");
					// The listener receives false on every idle pass, roughly every 5 ms, rather
					// than only once and on changes as in the parent.
					pSignalInterface.invokeFMSignalListener(longJob);	
					if (longJob) {
						longJob = !longJob;
						pSignalInterface.invokeFMSignalListener(longJob);
					}
					logger.debug(" **** SerialRead: CTS ON ");
					if (time + recvTimeout < System.currentTimeMillis()) {
						throw new Pegas06FMException(64);
					}
				}
			}
		} catch (IOException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);			
		} catch (InterruptedException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_SYSTEM_INTERRUPTED_ERROR, e);
		}
	}
	
}
