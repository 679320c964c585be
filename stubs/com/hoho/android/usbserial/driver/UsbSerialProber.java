/*
 * Stand-in for com.hoho.android.usbserial.driver.UsbSerialProber (usb-serial-for-android, which no
 * registry here serves). Written from the callers in ee.melvenia.usbgps.lib (Usbgps.java). No chip
 * table: every device the UsbManager lists (under Robolectric, those added with
 * ShadowUsbManager.addOrUpdateUsbDevice) gets a driver with one port; the caller picks the device
 * by vendor and product id itself.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

	public static UsbSerialProber getDefaultProber() {
		return new UsbSerialProber();
	}

	public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
		List<UsbSerialDriver> result = new ArrayList<UsbSerialDriver>();
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			result.add(new UsbSerialDriver(device));
		}
		return result;
	}
}
