/*
 * A SerialDriver variant for a link without the DSR/CTS handshake. After opening or wrapping a
 * port it lowers DTR, and its send methods wait only for bufferEmpty, never for DSR. Its read
 * ignores CTS, so the receive timeout runs from the start of the call instead of being reset while
 * the line is low. Port opening, closing, the init flag, the timeouts and mirror notification are
 * inherited and behave the same as in SerialDriver.
 */
package sk.renbelix.eKasaSK.lib.communication.rxtx;

import gnu.io.SerialPort;

import java.io.IOException;

import sk.renbelix.eKasaSK.lib.LowLevelFMInterface;
import sk.renbelix.eKasaSK.lib.LowLevelFMConstant;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.eKasaSK.lib.communication.SerialCommunicationMirror;

public class SerialDriverNoneHandshake extends SerialDriver {

	public SerialDriverNoneHandshake(String portName, int baud, int pstopBits) {
		super(portName, baud, pstopBits);
	}

	public SerialDriverNoneHandshake(String portName, int baud) {
		super(portName, baud);
	}

	public SerialDriverNoneHandshake(SerialPort serialPort) {
		super(serialPort);
		// The superclass raised DTR, and it is lowered here. This runs even when the superclass
		// constructor caught an IOException and left init false.
		this.serialPort.setDTR(false);
	}

	@Override
	public void openPort() throws Pegas06FMException {
		// super.openPort finishes the whole setup with DTR high, and DTR is then lowered, so it is
		// raised for a short time. If opening fails, the exception leaves before this line.
		super.openPort();
		this.serialPort.setDTR(false);
	}

	public void send(String sendData, String encoding, LowLevelFMInterface lowLevel)
			throws Pegas06FMException {
		if (!init) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		}

		// Same encoding rules as the superclass: "none" goes through NoneLanguageMap and is then
		// encoded as US-ASCII.
		if (encoding.equals("none")) {
			sendData = noneTranslate.convert(sendData);
			encoding = "US-ASCII";
		}

		try {
			byte[] b = sendData.getBytes(encoding);
			for (int i = 0; i < b.length; i++) {
				// Per-byte wait as in the superclass, but on bufferEmpty only; while bufferEmpty
				// is true, each byte is written at once.
				long i1 = System.currentTimeMillis();
				while ((!bufferEmpty)) { // WITHOUT DSR

					if ((System.currentTimeMillis() - i1) > sendTimeout)
						throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);

					try {
						Thread.sleep(5);
					} catch (Exception e) {
					}
				}
				outStream.write(b[i]);

				for (SerialCommunicationMirror mirror : mirrors)
					mirror.byteWritten(b[i]);
			}
		} catch (IOException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	public void send(byte[] b, LowLevelFMInterface lowLevel)
			throws Pegas06FMException {
		// No CTS check here, unlike the superclass overload with the same signature.
		if (!init) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		}

		try {
			for (int i = 0; i < b.length; i++) {

				logger.debug(" **** SerialSendData [bytes]:Waiting for empty buffer/ DSR");
				long i1 = System.currentTimeMillis();
				while ((!bufferEmpty)) { // WITHOUT DSR
					// The DSR state is only logged, not waited for.
					logger.debug(" **** SerialSendData [bytes]:EmptyBuffer - "
							+ bufferEmpty + "/ DSR:" + serialPort.isDSR());

					if ((System.currentTimeMillis() - i1) > sendTimeout)
						throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);

					try {
						Thread.sleep(5);
					} catch (Exception e) {
					}
				}

				outStream.write(b[i]);
				logger.debug(" **** SerialSendData [bytes]: writing byte ["
						+ b[i]);

				for (SerialCommunicationMirror mirror : mirrors)
					mirror.byteWritten(b[i]);

			}
			logger.debug(" **** SerialSendData [bytes]: flush buffer *");

			logger.debug(" **** SerialSendData [bytes]: buffer flushed");
		} catch (IOException e) {
			logger.debug("Error", e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("Error", e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	/**
	 * @inheritDocs
	 */
	public void send(byte b, LowLevelFMInterface lowLevel)
			throws Pegas06FMException {
		if (!init)
			throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		try {

			logger.debug(" **** SerialSendData [byte]:Waiting for empty buffer/ DSR");
			long i1 = System.currentTimeMillis();
			// Only bufferEmpty is awaited, with the same per-byte sendTimeout and 5 ms polling as
			// the superclass.
			while ((!bufferEmpty)) { // WITHOUT DSR
				logger.debug(" **** SerialSendData [byte]:EmptyBuffer - "
						+ bufferEmpty + "/ DSR:" + serialPort.isDSR());

				if ((System.currentTimeMillis() - i1) > sendTimeout)
					throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);

				try {
					Thread.sleep(5);
				} catch (Exception e) {
				}
			}

			outStream.write(b);
			logger.debug(" **** SerialSendData [byte]: writing byte [" + b);

			for (SerialCommunicationMirror mirror : mirrors)
				mirror.byteWritten(b);

			logger.debug(" **** SerialSendData [byte]: flush buffer");
		} catch (IOException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	/**
	 * Pocka na prazdny buffer a posle znak, bez kontroly DSR
	 * 
	 * @see #bufferEmpty
	 * @param c
	 *            odosielany znak
	 * @throws Pegas06FMException
	 */
	public void zsend(char c) throws Pegas06FMException {
		if (!init)
			throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		try {
			long i1 = System.currentTimeMillis();
			while ((!bufferEmpty)) // WITHOUT DSR
			{
				if ((System.currentTimeMillis() - i1) > sendTimeout)
					throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);
				try {
					Thread.sleep(5);
				} catch (Exception e) {
				}
			}
			// Only the low 8 bits of c reach the stream and the mirrors.
			outStream.write((byte) c);
			for (SerialCommunicationMirror mirror : mirrors)
				mirror.byteWritten((byte) c);
		} catch (IOException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	/**
	 * @inheritDocs
	 */
	public byte read(LowLevelFMInterface lowLevel)
			throws Pegas06FMException {
		if (!init) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		}
		try {
			// i1 is never reset, so with recvTimeout 4000 and no incoming data, the exception with
			// code 64 is thrown about 4 s after the call, whatever CTS does.
			long i1 = System.currentTimeMillis();
			logger.debug(" **** SerialRead: waiting for available data ");
			// Checks whether there is any data waiting on the input stream.
			while (inStream.available() == 0) {
				Thread.sleep(5);
				logger.debug(" **** SerialRead: waiting for CTS ");
				boolean ll = false;

				// The listener is told false on every 5 ms poll while the method waits.
				lowLevel.invokeFMSignalListener(ll);
				if (ll) {
					ll = !ll;
					lowLevel.invokeFMSignalListener(ll);
				}
				logger.debug(" **** SerialRead: CTS ON ");
				if (i1 + recvTimeout < System.currentTimeMillis())
					throw new Pegas06FMException(64);
			}
			logger.debug(" **** SerialRead: read byte ");
			// As in the superclass, available() was positive, so a real byte is read, narrowed to
			// a signed byte and then passed to every mirror.
			byte returnByte = (byte) inStream.read();

			for (SerialCommunicationMirror mirror : mirrors)
				mirror.byteRead(returnByte);

			logger.debug(" **** SerialRead: byte readed [" + (returnByte));
			return returnByte;
		} catch (IOException cht) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, cht);
		} catch (InterruptedException e1) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_SYSTEM_INTERRUPTED_ERROR, e1);
		}
	}

}
