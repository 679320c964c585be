/*
 * Stand-in for com.hoho.android.usbserial.driver.UsbSerialDriver (usb-serial-for-android, which no
 * registry here serves). Written from the callers in ee.melvenia.usbgps.lib (Usbgps.java): the
 * driver of one attached device, with one serial port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialDriver {

	private final UsbDevice device;
	private final List<UsbSerialPort> ports = new ArrayList<UsbSerialPort>();

	UsbSerialDriver(UsbDevice device) {
		this.device = device;
		ports.add(new UsbSerialPort(this));
	}

	public UsbDevice getDevice() {
		return device;
	}

	public List<UsbSerialPort> getPorts() {
		return ports;
	}

	@Override
	public String toString() {
		return "UsbSerialDriver " + device.getDeviceName() + " vendor:" + device.getVendorId() + " product:" + device.getProductId();
	}
}
