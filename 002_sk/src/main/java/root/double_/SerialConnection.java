/*
 * Wraps one serial port found by its system name and exchanges COBS-framed messages over it. do__3
 * looks the port up, if__3 opens and configures it and sets up the streams, do__4 writes encoded
 * frames and for__3 reads frames delimited by zero bytes. The calls must come in that order: if__3
 * fails while no port has been found, and the streams stay null until it succeeds. Any failure
 * while opening, sending or receiving goes through try__2, which closes the port and forgets it,
 * so do__3 must run again before reopening.
 */
package root.double_;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

public class SerialConnection
	implements root.class_.do_
{
	/**
	 * Pairs a port's descriptive name, which toString shows, with the system name that port
	 * matching compares against.
	 */
	public static final class PortInfo
	{

		private String getDescriptiveName()
		{
			return descriptiveName;
		}

		final String getSystemName()
		{
			return systemName;
		}

		public final String toString()
		{
			return getDescriptiveName();
		}

		private String descriptiveName;
		String systemName;

		PortInfo(String deviceName, String deviceSystemName)
		{
			descriptiveName = deviceName;
			systemName = deviceSystemName;
		}
	}

	/**
	 * Builds one PortInfo per port reported by jSerialComm, keeping the library's order.
	 */
	private static List<PortInfo> listPorts()
	{
		SerialPort devices[] = SerialPort.getCommPorts();
		ArrayList<PortInfo> portsNames = new ArrayList<PortInfo>();
		SerialPort ports[] = devices;
		int i = ports.length;
		for(int j = 0; j < i; j++)
		{
			SerialPort tmp = ports[j];
			portsNames.add(new PortInfo(tmp.getDescriptivePortName(), tmp.getSystemPortName()));
		}

		return portsNames;
	}

	public SerialConnection(String portId, BaudRate bitsPerSecond, int timeout)
	{
		input = null;
		output = null;
		portName = portId;
		baudRate = bitsPerSecond;
		this.timeout = timeout;
		receivedBytes = 0L;
		buffer = new ByteArrayOutputStream();
	}

	/**
	 * Takes only the system name from the device, so a connection built from a PortInfo matches
	 * ports the same way as one built from a plain name.
	 */
	private SerialConnection(PortInfo device, BaudRate bitsPerSecond, int timeout)
	{
		input = null;
		output = null;
		portName = device.systemName;
		baudRate = bitsPerSecond;
		this.timeout = timeout;
		buffer = new ByteArrayOutputStream();
	}

	/**
	 * Keeps the first port whose system name equals portName exactly; if none matches, serialPort
	 * keeps its previous value.
	 */
	public final void do__3()
	{
		SerialPort ports[] = SerialPort.getCommPorts();
		SerialPort candidates[] = ports;
		int i = candidates.length;
		for(int j = 0; j < i; j++)
		{
			SerialPort tmp = candidates[j];

			if(!tmp.getSystemPortName().equals(portName))
				continue;
			serialPort = tmp;
			break;
		}

	}

	public final int new__2()
	{
		return timeout;
	}

	public final void if__3()
		throws root.break_.do_
	{
		if(serialPort == null)
			throw new root.break_.do_(5);
		try
		{
			log.info((new StringBuilder()).append("Openning port: ").append(serialPort.getSystemPortName()).append(":").append(baudRate.getValue()).append("With timeout: ").append(timeout).toString());
			// An already open port is reused; otherwise a failed open is retried once after
			// closePort, and a second failure throws.
			if(serialPort.isOpen() ? false : !serialPort.openPort())
			{
				serialPort.closePort();
				if(!serialPort.openPort())
					throw new root.break_.do_(1);
			}
			log.info("Port opened");
			serialPort.clearDTR();
			serialPort.clearRTS();
			// Disables flow control, then sets 8 data bits, one stop bit and no parity at the
			// chosen baud rate.
			serialPort.setFlowControl(0);
			serialPort.setComPortParameters(baudRate.getValue(), 8, 1, 0);
			// Both reads and writes block for up to timeout milliseconds, so a short read in
			// for__3 means the device stopped sending.
			serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, timeout, timeout);
			input = serialPort.getInputStream();
			output = serialPort.getOutputStream();
			// Drains bytes that are already pending so that stale data cannot end up inside the
			// first frame read.
			while(input.available() > 0) 
				input.read();
		}
		catch(root.break_.do_ e)
		{
			try__2();
			// Rethrown as is so that its own error code reaches the caller; other exceptions are
			// wrapped below.
			throw e;
		}
		catch(Exception e)
		{
			try__2();
			throw new root.break_.do_(1, e);
		}
	}

	public final void do__4(byte data[])
		throws root.break_.do_
	{
		try
		{
			// COBS-encode the frame before writing it to the port
			byte encoded[] = root.if_.do_.do__2.do__5(data);
			output.write(encoded);
		}
		catch(IOException e)
		{
			log.error("Error sending frame", e);
			try__2();
			throw new root.break_.do_(2, e);
		}
		catch(Exception e)
		{
			try__2();
			throw new root.break_.do_(2, e);
		}
	}

	// Reads one COBS-encoded frame delimited by zero bytes and returns the decoded payload
	public final byte[] for__3()
		throws root.break_.do_
	{
		buffer.reset();
		int code = 255;
		byte codeData[] = new byte[1];
		int copy = 0;
		boolean sof = true;
		int prevCode = -1;
		try
		{
			do
			{
				// copy holds the data bytes still owed by the current block; they are read in one
				// call and must all arrive.
				if(copy > 0)
				{
					byte data[] = new byte[copy];
					int readed = input.read(data, 0, copy);
					receivedBytes += readed;
					if(readed == copy)
					{
						buffer.write(data, 0, data.length);
						copy = 0;
					} else
					{
						throw new root.break_.do_(4);
					}
				} else
				{
					int result = input.read(codeData, 0, 1);
					receivedBytes += result;
				
					if(result == 1)
					{
						int nextCode = codeData[0] & 0xff;
						// Skip bytes until a zero delimiter followed by a non-zero code byte starts the frame
						if(sof && nextCode == 0)
						{
							prevCode = 0;
							continue;
						}
						else
						if(sof && prevCode == 0 && nextCode != 0)
							sof = false;
						else
						if(sof)
						{
							prevCode = -1;
							continue;
						}
						if(nextCode == 0)
							return buffer.toByteArray();
						// A zero belongs between two blocks unless the previous code was 255,
						// which marks a full block with no zero; the starting value of 255 keeps a
						// zero from being added before the first block. Example: 00 03 11 22 02 33
						// 00 decodes to 11 22 00 33.
						if(code != 255)
							buffer.write(0);
						code = nextCode;
						copy = code;
						// The code byte counts itself, so a block carries code minus one data
						// bytes.
						copy--;
					} else
					{
						throw new root.break_.do_(4);
					}
				} 
			} while(true);
		}
		catch(root.break_.do_ e)
		{
			try__2();
			throw e;
		}
		catch(IOException e)
		{
			try__2();
			log.error((new StringBuilder()).append("Error receiving frame: ").append(e.getMessage()).toString());
			throw new root.break_.do_(4, e);
		}
		catch(Exception e)
		{
			try__2();
			throw new root.break_.do_(3, e);
		} finally
		{
			log.debug((new StringBuilder()).append("Received total: ").append(receivedBytes).toString());
		}
	}

	/**
	 * Closes the port but keeps the reference, so if__3 can reopen the same port without a new
	 * lookup.
	 */
	public final void int__2()
	{
		if(serialPort != null)
		{
			serialPort.closePort();
			log.info("Closing port");
		}
	}

	public final void try__2()
	{
		int__2();
		serialPort = null;
	}

	/**
	 * Returns each system name with an RS232: prefix, one entry per port in library order.
	 */
	public static String[] byte__2()
	{
		SerialPort ports[] = SerialPort.getCommPorts();
		StringBuilder result = new StringBuilder();
		String _result[] = new String[ports.length];
		for(int i = 0; i < _result.length; i++)
			_result[i] = (new StringBuilder()).append("RS232:").append(ports[i].getSystemPortName()).toString();

		return _result;
	}

	private final Logger log = LoggerManager.getLogger(SerialConnection.class.getName());
	private String portName;
	private ByteArrayOutputStream buffer;
	private BaudRate baudRate;
	private int timeout;
	private SerialPort serialPort;
	private InputStream input;
	private OutputStream output;
	/**
	 * Running total across every for__3 call, logged after each one and reset only by the public
	 * constructor.
	 */
	private long receivedBytes;

	public enum BaudRate
	{
		Rate_1200bd(1200),
		Rate_2400bd(2400),
		Rate_4800bd(4800),
		Rate_9600bd(9600),
		Rate_19200bd(19200),
		Rate_38400bd(38400),
		Rate_57600bd(57600),
		Rate_115200bd(115200),
		Rate_230400bd(230400),
		Rate_460800bd(460800),
		Rate_921600bd(921600),
		Rate_Unknown(-1);

		BaudRate(int i)
		{
			value = i;
		}

		/**
		 * Non-numeric text makes parseInt throw NumberFormatException; a number with no matching
		 * rate, for example 14400, gives Rate_Unknown.
		 */
		public static BaudRate parse(String value)
		{
			int val = Integer.parseInt(value);
			BaudRate rates[] = values();
			int length = rates.length;
			for(int i = 0; i < length; i++)
			{
				BaudRate item = rates[i];
				if(item.getValue() == val)
					return item;
			}

			return Rate_Unknown;
		}

		public final int getValue()
		{
			return value;
		}

		int value;
	}
}
