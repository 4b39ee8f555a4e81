/*
 * Stand-in for the felhr UsbSerial library (com.felhr.usbserial), which no Maven registry serves.
 * Only the members the Android RS232 drivers (root.short_.Rs232Driver, root.super_.Rs232Driver)
 * call, written from those callers.
 */
package com.felhr.usbserial;

/**
 * A serial port on a USB device: line settings, write, and asynchronous reads.
 */
public interface UsbSerialInterface {

	int DATA_BITS_5 = 5;
	int DATA_BITS_6 = 6;
	int DATA_BITS_7 = 7;
	int DATA_BITS_8 = 8;

	int STOP_BITS_1 = 1;
	int STOP_BITS_15 = 3;
	int STOP_BITS_2 = 2;

	int PARITY_NONE = 0;
	int PARITY_ODD = 1;
	int PARITY_EVEN = 2;
	int PARITY_MARK = 3;
	int PARITY_SPACE = 4;

	/**
	 * The felhr interface also defines RTS/CTS, DSR/DTR and XON/XOFF values.
	 */
	int FLOW_CONTROL_OFF = 0;

	boolean open();

	void close();

	void write(byte[] buffer);

	/**
	 * Starts delivering received data to the callback (on a reader thread); returns 0.
	 */
	int read(UsbReadCallback callback);

	void setBaudRate(int baudRate);

	void setDataBits(int dataBits);

	void setStopBits(int stopBits);

	void setParity(int parity);

	void setFlowControl(int flowControl);

	interface UsbReadCallback {
		void onReceivedData(byte[] data);
	}
}
