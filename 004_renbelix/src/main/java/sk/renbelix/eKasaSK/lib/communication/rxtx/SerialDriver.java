/*
 * Drives a serial link to a fiscal device through the RXTX gnu.io API. A port is either opened by
 * name or an already open SerialPort is wrapped; bytes are then written and read one at a time,
 * and the port is finally closed. The init flag ties these steps together: openPort or the
 * wrapping constructor sets it, closePort clears it, and every guarded send, read and isAvailable
 * call throws FM_COM_PORT_NOT_READY while it is false. Each guarded write first waits until
 * bufferEmpty is true and DSR is high, and each read waits for data while tracking CTS. Every byte
 * written or read this way is also passed to all registered mirrors.
 */
package sk.renbelix.eKasaSK.lib.communication.rxtx;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import sk.renbelix.eKasaSK.lib.LowLevelFMInterface;
import sk.renbelix.eKasaSK.lib.LowLevelFMConstant;
import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.eKasaSK.lib.communication.CommunicationDriver;
import sk.renbelix.eKasaSK.lib.communication.SerialCommunicationMirror;
import sk.renbelix.eKasaSK.lib.languages.NoneLanguageMap;
import sk.renbelix.eKasaSK.lib.logger.Logger;

/**
 * 
 * Class, which provides all low level operations with COM port.
 * 
 * 
 */
public class SerialDriver implements CommunicationDriver
{
	/**
	 * Used by the String send overload to convert text when the encoding "none" is requested,
	 * before the text is encoded as US-ASCII.
	 */
	NoneLanguageMap noneTranslate = new NoneLanguageMap();
	/**
	 * Static, so every constructor replaces the same logger; it holds the logger for the class of
	 * the most recently constructed driver.
	 */
	protected static Logger logger;

	public static final int STOPBITS_1 = SerialPort.STOPBITS_1;
	public static final int STOPBITS_2 = SerialPort.STOPBITS_2;
	public static final int STOPBITS_1_5 = SerialPort.STOPBITS_1_5;
	/**
	 * Default receive and send timeouts in milliseconds; setOldFMBehaviour switches between these
	 * values and 30000.
	 */
	protected static final int RECV_TIMEOUT = 4000;
	protected static final int SEND_TIMEOUT = 4000;
	/**
	 * Size in bytes that openPort requests for both the input and the output buffer of the port.
	 */
	protected static final int BUFFER_SIZE = 16384;
	protected SerialPort serialPort;
	protected InputStream inStream;
	protected OutputStream outStream;
	private String port;
	private int baud;
	protected int stopBits = STOPBITS_1;
	/**
	 * Checked together with DSR before each guarded byte is written; while it is false, senders
	 * poll every 5 ms until sendTimeout runs out.
	 */
	protected boolean bufferEmpty = true;
	/**
	 * True only between a successful open (or the wrapping constructor) and closePort.
	 */
	protected boolean init = false;
	/**
	 * Observers told of every byte written by the guarded send methods and every byte returned by
	 * read, in list order.
	 */
	protected List<SerialCommunicationMirror> mirrors = new ArrayList<SerialCommunicationMirror>();

	
	/**
	 * Milliseconds. recvTimeout is also handed to the port as its receive timeout; sendTimeout
	 * bounds the wait before each single byte is written.
	 */
	protected int recvTimeout = RECV_TIMEOUT;
	protected int sendTimeout = SEND_TIMEOUT;
	
	protected boolean xuseSignal = true;

	/**
	 * Creates new SerialDriver
	 * 
	 * @param portName
	 *            FendaM port name
	 * @param baud
	 *            FendaM port speed
	 * @param pstopBits
	 *            FendaM stopbits
	 */
	public SerialDriver(String portName, int baud, int pstopBits)
	{
		// Stop bits are only stored here; they take effect when openPort calls
		// setSerialPortParams.
		this(portName, baud);
		stopBits = pstopBits;
		
	}

	/**
	 * Creates new SerialDriver
	 * 
	 * @param portName
	 * @param baud
	 */
	public SerialDriver(String portName, int baud)
	{
		// The RXTX logging settings are set only when the caller has not already provided them as
		// system properties.
		if (System.getProperty("gnu.io.log.mode") == null) 
			System.setProperty("gnu.io.log.mode", "FILE_MODE");
	    if (System.getProperty("gnu.io.log.filename")==null)
	    	System.setProperty("gnu.io.log.filename", "rxtx_log.txt");
		logger = Logger.createLogger(getClass().getName());
		// Nothing is opened here; openPort must be called before any guarded send or read.
		init = false;
		this.port = portName;
		this.baud = baud;
	}

	/**
	 * Creates new SERIAL COMMUNICATION
	 * 
	 * @param serialPort
	 */
	public SerialDriver(SerialPort serialPort)
	{

		// Wraps a port that is already open: its name and baud rate are read back from the port,
		// and the driver is ready without calling openPort.
		logger = Logger.createLogger(getClass().getName());
		this.serialPort = serialPort;
		try
		{
			this.port = serialPort.getName();
			this.baud = serialPort.getBaudRate();
		
			inStream = this.serialPort.getInputStream();
			outStream = this.serialPort.getOutputStream();	
			// DTR is raised as openPort does. If an IOException comes from the stream getters,
			// init stays false and the guarded methods refuse to work.
			this.serialPort.setDTR(true);
			init = true;
		} catch (IOException e)
		{
			init = false;
			logger.error(e.getMessage(), e);
			init = false;
			logger.error(e.getMessage(), e);
		}

	}
	


	/**
	 * Requires serialPort to be set, either by openPort or by the wrapping constructor. The new
	 * receive timeout is applied to the port at once, while sendTimeout is read by the next send.
	 * If setting the port timeout fails, the error is only printed and the fields keep their new
	 * values.
	 */
	public void setOldFMBehaviour(boolean oldFMBehaviour)
	{
		if (oldFMBehaviour)
		{
			recvTimeout = 30000;
			sendTimeout = 30000;

		} else
		{
			recvTimeout = RECV_TIMEOUT; // 4000
			sendTimeout = SEND_TIMEOUT;
		}
		try
		{
			serialPort.enableReceiveTimeout(recvTimeout);
		} catch (UnsupportedCommOperationException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * @inheritDocs
	 */
	public int getBaud()
	{
		return baud;
	}

	/**
	 * Only stored; the value is applied by the next openPort call.
	 */
	public void setBaud(int baud)
	{
		this.baud = baud;
	}
	
	/**
	 * @inheritDocs
	 */
	public String getPort()
	{
		return port;
	}

	/**
	 * Only stored; openPort looks the port up by this name.
	 */
	public void setPort(String address)
	{
		this.port = address;
	}

	/**
	 * @inheritDocs
	 */
	public void openPort() throws Pegas06FMException
	{
		// Called for its side effect of printing every known port and its type to standard output;
		// the returned list is not used.
		getAvailableCommPorts();
		logger.debug(getPort() + " - connecting ...");

		System.out.println(getPort() + " - connecting ...");
		try
		{
			CommPortIdentifier portId = CommPortIdentifier
					.getPortIdentifier(getPort());
			
			// Waits up to 2000 ms for another owner to release the port before PortInUseException
			// is thrown.
			serialPort = (SerialPort) portId.open(getPort(), 2000);
			inStream = serialPort.getInputStream();
			outStream = serialPort.getOutputStream();

			// Sets hardware RTS/CTS flow control in both directions, then 8 data bits, no parity
			// and the configured stop bits at the stored baud rate.
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN
					| SerialPort.FLOWCONTROL_RTSCTS_OUT);
			
			serialPort.setSerialPortParams(getBaud(),
					SerialPort.DATABITS_8, stopBits, SerialPort.PARITY_NONE);
			serialPort.setInputBufferSize(BUFFER_SIZE);
			serialPort.setOutputBufferSize(BUFFER_SIZE);
			serialPort.enableReceiveTimeout(recvTimeout);
			serialPort.setDTR(true);
		
			init = true;
			return;
		} catch (PortInUseException e)
		{
			init = false;
			logger.error(e.getMessage(), e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_IN_USE_ERROR, e);
		} catch (NoSuchPortException e)
		{
			init = false;
			logger.error(e.getMessage(), e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_EXIST_ERROR, e);
		} catch (IOException e)
		{
			init = false;
			logger.error(e.getMessage(), e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		} catch (UnsupportedCommOperationException e)
		{
			init = false;
			logger.error(e.getMessage(), e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_UNSUPPORTED_COMM_OPERATION, e);
		} catch (Exception e)
		{
			init = false;
			logger.error(e.getMessage(), e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_UNSPECIFIED_ERROR, e);
		}

	}
	
	/**
	 * @inheritDocs
	 */
	public void closePort()
	{
		// init is cleared first, so guarded methods stop at once even if closing fails. Any
		// exception, for example from null streams when the port was never opened, is logged at
		// debug level and swallowed, and the remaining closes in the sequence are then skipped.
		init = false;
		logger.debug(getPort() + " - disconnecting ...");

		try
		{
			logger.debug("Closing InputStream ...");
			inStream.close();
			logger.debug("Closing OutputStream ...");
			outStream.close();
			logger.debug("Closing SerialPort ...");
			serialPort.close();
		} catch (Exception e)
		{
			logger.debug(e.getMessage());
		}
	}

	/**
	 * @inheritDocs
	 */
	public void send(String sendData, String encoding,
			LowLevelFMInterface lowLevel) throws Pegas06FMException
	{
		if (!init)
		{
			throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		}

		// The literal "none" routes the text through NoneLanguageMap and encodes it as US-ASCII.
		// Any other name goes to getBytes; an unknown one raises UnsupportedEncodingException,
		// which, being an IOException, becomes FM_IO_ERROR.
		if (encoding.equals("none"))
		{
			sendData = noneTranslate.convert(sendData);
			encoding = "US-ASCII";
		}

		try
		{
			byte[] b = sendData.getBytes(encoding);
			for (int i = 0; i < b.length; i++)
			{
				// The timeout applies per byte, since each byte gets a fresh sendTimeout. With
				// 4000 ms, a single stalled byte fails after just over 4 s, but a 10-byte message
				// that keeps stalling can take up to about 40 s in all.
				long i1 = System.currentTimeMillis();
				while ((!bufferEmpty) || (!serialPort.isDSR()))
				{
					if ((System.currentTimeMillis() - i1) > sendTimeout)
						throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);

					try
					{		
						Thread.sleep(5);
					} catch (Exception e)
					{							
					}
				}
				outStream.write(b[i]);

				// Mirrors see a byte only after it has been written to the stream.
				for (SerialCommunicationMirror mirror: mirrors)
					mirror.byteWritten(b[i]);
			}
		} catch (IOException e)
		{
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	/**
	 * Writes the data directly to the output stream.
	 */
	public void send(byte[] b) throws IOException
	{
		// No init check, no buffer or DSR wait and no mirror notification; the bytes go straight
		// to the stream.
		outStream.write(b);
	}

	/**
	 * @inheritDocs
	 */
	public void send(byte[] b, LowLevelFMInterface lowLevel)
			throws Pegas06FMException
	{
		if (!init)
		{
			throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		}

		// Unlike the other overloads, this one also requires CTS to be high before the first byte
		// and fails at once otherwise.
		if (!serialPort.isCTS())
		{
			throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		}

	
		try
		{
			for (int i = 0; i < b.length; i++)
			{

				logger.debug(" **** SerialSendData [bytes]:Waiting for empty buffer/ DSR");
				long i1 = System.currentTimeMillis();
				while ((!bufferEmpty) || (!serialPort.isDSR()))
				{
					logger.debug(" **** SerialSendData [bytes]:EmptyBuffer - "
							+ bufferEmpty + "/ DSR:" + serialPort.isDSR());

					if ((System.currentTimeMillis() - i1) > sendTimeout)
						throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);

					try
					{
						Thread.sleep(5);
					} catch (Exception e)
					{
					}
				}


				outStream.write(b[i]);
				logger.debug(" **** SerialSendData [bytes]: writing byte ["
						+ b[i]);

				for (SerialCommunicationMirror mirror: mirrors)
					mirror.byteWritten(b[i]);
			}
			logger.debug(" **** SerialSendData [bytes]: flush buffer *");

			logger.debug(" **** SerialSendData [bytes]: buffer flushed");
		} catch (IOException e)
		{
			logger.debug("Error", e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		} catch (Exception e)
		{
			e.printStackTrace();
			logger.debug("Error", e);
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	/**
	 * @inheritDocs
	 */
	public void send(byte b, LowLevelFMInterface lowLevel)
			throws Pegas06FMException
	{
		// Single-byte version of the same sequence: wait for bufferEmpty and DSR, write, then
		// notify the mirrors.
		if (!init)
			throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		try
		{

			logger.debug(" **** SerialSendData [byte]:Waiting for empty buffer/ DSR");
			long i1 = System.currentTimeMillis();
			while ((!bufferEmpty) || (!serialPort.isDSR()))
			{
				logger.debug(" **** SerialSendData [byte]:EmptyBuffer - "
						+ bufferEmpty + "/ DSR:" + serialPort.isDSR());

				if ((System.currentTimeMillis() - i1) > sendTimeout)
					throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);

				try
				{
					Thread.sleep(5);
				} catch (Exception e)
				{
				}
			}

			outStream.write(b);
			logger.debug(" **** SerialSendData [byte]: writing byte [" + b);

			for (SerialCommunicationMirror mirror: mirrors)
					mirror.byteWritten(b);

			logger.debug(" **** SerialSendData [byte]: flush buffer");
		} catch (IOException e)
		{
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	/**
	 * Skontroluje stav serial portu, ak je DSR, posle data
	 * 
	 * @see #bufferEmpty
	 * @param c
	 *            odosielany znak
	 * @throws Pegas06FMException
	 */
	public void zsend(char c) throws Pegas06FMException
	{
		if (!init)
			throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		try
		{
			long i1 = System.currentTimeMillis();
			while ((!bufferEmpty) || (!serialPort.isDSR()))
			{
				if ((System.currentTimeMillis() - i1) > sendTimeout)
					throw new Pegas06FMException(LowLevelFMConstant.FM_NOT_READY_TO_RECEIVE_DATA);
				try
				{
					Thread.sleep(5);
				} catch (Exception e)
				{
				}
			}
			// The char is cast to byte, so only its low 8 bits are sent.
			outStream.write((byte) c);
			for (SerialCommunicationMirror mirror: mirrors)
					mirror.byteWritten((byte) c);
		} 
		catch (IOException e)
		{
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, e);
		}
	}

	/**
	 * kontroluje, ci su na vstupe data
	 * 
	 * @return true ak su na vstupe data
	 * @return false ak na vstupe ziadne data nie su
	 * @throws Pegas06FMException
	 */
	public boolean isAvailable() throws Pegas06FMException
	{
		if (!init)
		{
			throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		}
		try
		{
			// Does not wait; it returns true only when the stream reports at least one unread
			// byte.
			if (inStream.available() > 0)
				return true;
			return false;
		} catch (IOException ee)
		{
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, ee);
		}
	}

	/**
	 * @inheritDocs
	 */
	public byte read(LowLevelFMInterface lowLevel)
			throws Pegas06FMException
	{
		if (!init)
		{
			throw new Pegas06FMException(LowLevelFMConstant.FM_COM_PORT_NOT_READY);
		}
		try
		{
			// The timeout counts only time spent with CTS high, because i1 is reset on every poll
			// while CTS is low. Example with recvTimeout 4000: if CTS stays low for 10 s and then
			// goes high with no data arriving, the exception with code 64 comes about 4 s after
			// CTS rose.
			long i1 = System.currentTimeMillis();
			logger.debug(" **** SerialRead: waiting for available data ");
			boolean ll = false;

			// The listener is told false first, then true each time CTS is seen going low, then
			// false again once CTS returns; after this first call it hears only changes.
			lowLevel.invokeFMSignalListener(ll);
			// Checks whether there is any data waiting on the input stream.
			while (inStream.available() == 0)
			{
				Thread.sleep(5);
				logger.debug(" **** SerialRead: waiting for CTS ");
				// ci je CTS ON alebo sa nakaunteruje timeout
				if (serialPort.isCTS())	
				{
					if (ll)
					{
						ll = !ll;
						lowLevel.invokeFMSignalListener(ll);
					}
					logger.debug(" **** SerialRead: CTS ON ");
					if (i1 + recvTimeout < System.currentTimeMillis())
						throw new Pegas06FMException(64);
				} else
				{
					if (!ll)
					{
						ll = !ll;
						lowLevel.invokeFMSignalListener(ll);
					}
					i1 = System.currentTimeMillis();
				}
			}
			logger.debug(" **** SerialRead: read byte ");
			// available() was positive, so read returns a byte rather than -1; the int is narrowed
			// to a signed byte.
			byte returnByte = (byte) inStream.read();
			
			for (SerialCommunicationMirror mirror: mirrors)
				mirror.byteRead(returnByte);

			logger.debug(" **** SerialRead: byte readed [" + (returnByte));
			return returnByte;
		} catch (IOException cht)
		{
			throw new Pegas06FMException(LowLevelFMConstant.FM_IO_ERROR, cht);
		} catch (InterruptedException e1)
		{
			throw new Pegas06FMException(LowLevelFMConstant.FM_SYSTEM_INTERRUPTED_ERROR, e1);
		} 
	}
	
	public void clearInputBuffer() throws Exception
	{
		// Discards only the bytes already buffered at this moment; anything that arrives later
		// stays for the next read.
		inStream.skip(inStream.available());
	}


	/**
	 * zisti, ake comport linky su na danom PC vratane tokov NEkompatibilnych
	 * s fmkasa
	 * 
	 * @return [] Sring s nazvami COMportov
	 */
	public static String[] getAvailableCommPorts()
	{
	
		// Every enumerated port is printed with its type, but only serial ports are returned, in
		// enumeration order. The array is empty when there are none.
		Vector<String> ports = new Vector<String>();
		@SuppressWarnings("unchecked")
		Enumeration<CommPortIdentifier> portList = CommPortIdentifier
				.getPortIdentifiers();
		System.out.println("getAvailableCommPorts:");
		while (portList.hasMoreElements())
		{
			CommPortIdentifier portId = portList.nextElement();
			System.out.println("Port: " + portId.getName() + " ("
					+ portId.getPortType() + ")");
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
			{
				ports.add(portId.getName());
			}
		}
		String[] portName = new String[ports.size()];
		int i = 0;
		for (String name : ports)
		{
			portName[i] = name;
			i++;
		}
		return portName;
	}

  /**
   * Plain list operations: adding the same mirror twice makes it see each byte twice, and remove
   * drops only its first entry.
   */
  public void addMirror(SerialCommunicationMirror mirror) {
    mirrors.add(mirror);
  }

  public void removeMirror(SerialCommunicationMirror mirror) {
    mirrors.remove(mirror);
  }

  public void removeAllMirrors() {
    mirrors.clear();
  }

	@Override
	public boolean isInitialized() {
		return init;
	}
}
