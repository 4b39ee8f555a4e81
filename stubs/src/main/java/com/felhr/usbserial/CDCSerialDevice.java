/*
 * Stand-in for the felhr UsbSerial library (com.felhr.usbserial), which no Maven registry serves.
 * Only the members the Android RS232 drivers call, written from those callers.
 */
package com.felhr.usbserial;

import java.util.Arrays;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * CDC-ACM serial port: bulk endpoints of the CDC data interface, line coding through the class
 * requests of the communication interface (USB CDC PSTN subclass, SET_LINE_CODING and
 * SET_CONTROL_LINE_STATE).
 */
public class CDCSerialDevice extends UsbSerialDevice {

	private static final int SET_LINE_CODING = 0x20;
	private static final int SET_CONTROL_LINE_STATE = 0x22;
	private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
	private static final int TIMEOUT_MS = 1000;

	private UsbInterface controlInterface;
	private UsbInterface dataInterface;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;

	private int baudRate = 9600;
	private int dataBits = DATA_BITS_8;
	private int stopBits = STOP_BITS_1;
	private int parity = PARITY_NONE;

	private volatile Thread reader;
	private volatile boolean opened;

	public CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
		super(device, connection);
	}

	@Override
	public boolean open() {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
				controlInterface = usbInterface;
			} else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && dataInterface == null) {
				dataInterface = usbInterface;
			}
		}
		if (dataInterface == null || !connection.claimInterface(dataInterface, true)) {
			return false;
		}
		if (controlInterface != null) {
			connection.claimInterface(controlInterface, true);
		}
		for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = dataInterface.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
				continue;
			}
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				inEndpoint = endpoint;
			} else {
				outEndpoint = endpoint;
			}
		}
		if (inEndpoint == null || outEndpoint == null) {
			return false;
		}
		opened = true;
		// DTR and RTS on
		controlRequest(SET_CONTROL_LINE_STATE, 0x03, null);
		applyLineCoding();
		return true;
	}

	@Override
	public void close() {
		opened = false;
		Thread thread = reader;
		reader = null;
		if (thread != null) {
			thread.interrupt();
		}
		if (dataInterface != null) {
			connection.releaseInterface(dataInterface);
		}
		if (controlInterface != null) {
			connection.releaseInterface(controlInterface);
		}
		connection.close();
	}

	@Override
	public void write(byte[] buffer) {
		if (!opened) {
			return;
		}
		// Sends synchronously on the caller's thread, in pieces of at most the endpoint's packet
		// size, and stops silently at the first transfer that sends nothing or fails; in the felhr
		// UsbSerial library, write instead puts the data into a buffer that the library's own
		// writer thread sends.
		int offset = 0;
		int packet = Math.max(1, outEndpoint.getMaxPacketSize());
		while (offset < buffer.length) {
			int length = Math.min(packet, buffer.length - offset);
			int sent = connection.bulkTransfer(outEndpoint, buffer, offset, length, TIMEOUT_MS);
			if (sent <= 0) {
				return;
			}
			offset += sent;
		}
	}

	@Override
	public int read(final UsbReadCallback callback) {
		if (!opened || reader != null) {
			return 0;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[Math.max(64, inEndpoint.getMaxPacketSize())];
				while (opened && reader == Thread.currentThread()) {
					int received = connection.bulkTransfer(inEndpoint, buffer, buffer.length, TIMEOUT_MS);
					if (received > 0) {
						callback.onReceivedData(Arrays.copyOf(buffer, received));
					}
				}
			}
		}, "CDCSerialDevice-reader");
		thread.setDaemon(true);
		reader = thread;
		thread.start();
		return 0;
	}

	@Override
	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
		applyLineCoding();
	}

	@Override
	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
		applyLineCoding();
	}

	@Override
	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
		applyLineCoding();
	}

	@Override
	public void setParity(int parity) {
		this.parity = parity;
		applyLineCoding();
	}

	@Override
	public void setFlowControl(int flowControl) {
		// CDC-ACM has no flow control request; only "off" is asked for
	}

	/**
	 * Line coding structure: dwDTERate (little endian), bCharFormat (0 = 1, 1 = 1.5, 2 = 2 stop
	 * bits), bParityType (0 none, 1 odd, 2 even, 3 mark, 4 space), bDataBits.
	 */
	private void applyLineCoding() {
		if (!opened) {
			return;
		}
		int charFormat = stopBits == STOP_BITS_15 ? 1 : (stopBits == STOP_BITS_2 ? 2 : 0);
		byte[] coding = new byte[] {
				(byte) (baudRate & 0xFF), (byte) ((baudRate >> 8) & 0xFF),
				(byte) ((baudRate >> 16) & 0xFF), (byte) ((baudRate >> 24) & 0xFF),
				(byte) charFormat, (byte) parity, (byte) dataBits };
		controlRequest(SET_LINE_CODING, 0, coding);
	}

	private int controlRequest(int request, int value, byte[] data) {
		int index = controlInterface != null ? controlInterface.getId() : 0;
		return connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, request, value, index, data,
				data == null ? 0 : data.length, TIMEOUT_MS);
	}
}
