/*
 * Serial driver variant that writes bytes one at a time, and on reads falls back to a one-byte
 * handshake with the device when nothing arrives in time. Before each byte is written, the sender
 * polls the inherited bufferEmpty flag. Every byte written or read is also passed to each
 * registered mirror. DTR is driven inactive after wrapping an existing port and after opening.
 * Each send and read requires the inherited init flag, otherwise FM_COM_PORT_NOT_READY is thrown.
 */
package sk.renbelix.eKasaSK.lib.communication.rxtx;

import gnu.io.SerialPort;

import java.io.IOException;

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
	
	public SerialDriverSwHandshake(SerialPort serialPort) {
		super(serialPort);
		// Only this constructor touches DTR; the port-name constructors leave it to openPort.
		serialPort.setDTR(false);
	}
	
	/**
	 * Open port and set DTR to inactive state
	 * @throws Pegas06FMException
	 */
	@Override
	public void openPort() throws Pegas06FMException {
		super.openPort();
		serialPort.setDTR(false);
	}

	@Override
	public void send(String data, String incoding, LowLevelFMInterface fm)
			throws Pegas06FMException {
		if (!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		// With "none", the text goes through noneTranslate.convert and is then encoded as
		// US-ASCII. An unknown encoding name makes getBytes throw UnsupportedEncodingException,
		// which is an IOException and surfaces as FM_IO_ERROR.
		if (incoding.equals("none")) {
			data=noneTranslate.convert(data);
			incoding="US-ASCII";
		} 
		try {
			long time;
			byte[] b = data.getBytes(incoding);	
			for (int i = 0; i < b.length; i++) {
				// The timer restarts for every byte, so sendTimeout limits the wait per byte, not
				// per message: a 10-byte message can take up to about ten times sendTimeout.
				time = System.currentTimeMillis();
				// waiting until buffer is empty, in case CTS is inactive, buffer is never empty
				while(bufferEmpty==false) {
					if (System.currentTimeMillis()-time>sendTimeout) throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);
					// Polls every 5 ms; an interrupt during the sleep is swallowed and the wait
					// goes on.
					try{Thread.sleep(5);}catch(Exception e){}
				}
				outStream.write(b[i]);
				// Mirrors see a byte only after the stream write succeeded, in the same order as
				// it went out.
				for(SerialCommunicationMirror mirror : mirrors) {
					mirror.byteWritten(b[i]);
				}
			}
			
		} catch (IOException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	@Override
	public void send(byte[] data, LowLevelFMInterface fm) throws Pegas06FMException {
		if (!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		try {
			long time;
			// Same per-byte wait and mirroring as the String variant, with debug logging of the
			// flag and the DSR line on each poll.
			for (int i = 0; i < data.length; i++) {
				// waiting until buffer is empty, in case CTS is inactive, buffer is never empty
				logger.debug(" **** SerialSendData [bytes]:Waiting for empty buffer/ DSR");
				time = System.currentTimeMillis();
				while(bufferEmpty==false) {
					logger.debug(" **** SerialSendData [bytes]:EmptyBuffer - "+bufferEmpty+"/ DSR:"+serialPort.isDSR());
					if (System.currentTimeMillis()-time>sendTimeout) throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);
					try{Thread.sleep(5);}catch(Exception e){}
				}
				outStream.write(data[i]);
				logger.debug(" **** SerialSendData [bytes]: writing byte ["+data[i]);
				for(SerialCommunicationMirror mirror : mirrors) {
					mirror.byteWritten(data[i]);
				}
			}
			logger.debug(" **** SerialSendData [bytes]: flush buffer *");
			logger.debug(" **** SerialSendData [bytes]: buffer flushed");
		} catch (IOException e) {
			logger.debug("Error",e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		} catch(Exception e) {
			e.printStackTrace();
			logger.debug("Error",e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
			}
	}

	/**
	 * Single-byte form of the same wait-write-mirror sequence.
	 */
	@Override
	public void send(byte data, LowLevelFMInterface fm)	throws Pegas06FMException {
		if (!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		try {
			long time;
			// waiting until buffer is empty, in case CTS is inactive, buffer is never empty
			logger.debug(" **** SerialSendData [byte]:Waiting for empty buffer/ DSR");
			time = System.currentTimeMillis();
			while(bufferEmpty==false) {
				logger.debug(" **** SerialSendData [byte]:EmptyBuffer - "+bufferEmpty+"/ DSR:"+serialPort.isDSR());
				if (System.currentTimeMillis()-time>sendTimeout) throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);
				try{Thread.sleep(5);}catch(Exception e){}
			}
			outStream.write(data);
			logger.debug(" **** SerialSendData [byte]: writing byte ["+data);
			for(SerialCommunicationMirror mirror : mirrors) {
				mirror.byteWritten(data);
			}

			logger.debug(" **** SerialSendData [byte]: flush buffer");
		} catch (IOException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}
	
	@Override
	public byte read(LowLevelFMInterface fm) throws Pegas06FMException {
		// Returns either the next byte from the stream or the byte the device sent back in reply
		// to the handshake; the mirrors are notified only in the first case, since swHandshake
		// already did it.
		if (!init) throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		try {

			byte returnByte;
			int returnValue = -1;
			
			long time = System.currentTimeMillis();
			logger.debug(" **** SerialRead: waiting for available data ");
			// While nothing is buffered, sleeps 5 ms per pass and reports a false signal to fm's
			// listener.
			while (inStream.available()==0) {
				Thread.sleep(5);
				boolean last=false;
				fm.invokeFMSignalListener(last);
				if (last) {
					last=!last;
					fm.invokeFMSignalListener(last);
				}
				logger.debug(" **** SerialRead: CTS ON ");
				// Once recvTimeout has passed with no data, the handshake byte is sent. Its reply
				// either aborts the read, restarts the wait with a fresh timer, or becomes the
				// result.
				if (time+recvTimeout<System.currentTimeMillis()) {
					returnValue=swHandshake(fm);
					
					if (returnValue == -1 || //no byte - Timeout
						returnValue == 17	 //Active CTS
						) {  //Communication timeout
						throw new Pegas06FMException(64);
					} else if (returnValue == 19) { //Passive DTR .. read again
						// Resetting returnValue to -1 makes the code after the loop read from the
						// stream once data turns up.
						time = System.currentTimeMillis();
						returnValue = -1; //not byte read
					} else {
						// Leaves the loop with returnValue holding the reply, so no stream read
						// follows.
						break; //reply byte is returned as data
					}
				}
			}
			
			// -1 here means data became available without the handshake settling the read.
			if (returnValue==-1) {
				logger.debug(" **** SerialRead: read byte ");
				returnByte=(byte)inStream.read();
				for(SerialCommunicationMirror mirror : mirrors) {
					mirror.byteRead(returnByte);
				}
				logger.debug(" **** SerialRead: byte readed ["+returnByte);
			} else {
				returnByte = (byte)returnValue;
			}
			return returnByte;
		} catch (IOException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		} catch (InterruptedException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_SYSTEM_INTERRUPTED_ERROR, e);
		}
	}
	
	/**
	 * Software hand-shake in case hardware signal DSR is not working
	 * @return value of readed byte in 0-255 range ie. returns -1 if no byte is readed<br>
	 * 			17 is byte which signalize end of communication
	 * @throws Pegas06FMException
	 */
	private int swHandshake(LowLevelFMInterface fm) throws Pegas06FMException {
		try {
			logger.debug(" **** SerialHandshake");
			// Writes the byte 17 and then reads one byte back. Whatever inStream.read returns, -1
			// included, is handed to read(), and -1 is not passed to the mirrors.
			outStream.write(17);
			logger.debug(" **** SerialHandshake: writing byte [17");
			for(SerialCommunicationMirror mirror : mirrors) {
				mirror.byteWritten((byte)17);
			}
			int returnValue = inStream.read();
			if (returnValue != -1) {
				for(SerialCommunicationMirror mirror : mirrors) {
					mirror.byteRead((byte)returnValue);
				}
			}
			return returnValue;
		} catch (IOException e) {
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

}
