/*
 * Stand-in for the felhr UsbSerial library (com.felhr.usbserial), which no Maven registry serves.
 * Only the members the Android RS232 drivers call, written from those callers.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

/**
 * Base of the USB serial devices; picks the driver for a device.
 */
public abstract class UsbSerialDevice implements UsbSerialInterface {

	protected final UsbDevice device;
	protected final UsbDeviceConnection connection;

	protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
		this.device = device;
		this.connection = connection;
	}

	/**
	 * True when the device has a CDC-ACM serial function (the only kind this stand-in drives).
	 */
	public static boolean isSupported(UsbDevice device) {
		return isCdcDevice(device);
	}

	/**
	 * The serial device for a USB device, or null when the device is not supported.
	 */
	public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
		// Only CDC devices get a port here, unlike the felhr library, which also picks FTDI,
		// CP210x, PL2303 and CH34x drivers by vendor and product id.
		if (device == null || connection == null || !isCdcDevice(device)) {
			return null;
		}
		return new CDCSerialDevice(device, connection);
	}

	static boolean isCdcDevice(UsbDevice device) {
		if (device == null) {
			return false;
		}
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
				return true;
			}
		}
		return false;
	}
}
