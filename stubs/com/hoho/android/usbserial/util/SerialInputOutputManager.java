/*
 * Stand-in for com.hoho.android.usbserial.util.SerialInputOutputManager (usb-serial-for-android,
 * which no registry here serves). Written from the callers in ee.melvenia.usbgps.lib (Usbgps.java):
 * run on an executor, it reads the port until stop() and hands each chunk to the listener's
 * onNewData; a read error before stop() ends it through onRunError.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

public class SerialInputOutputManager implements Runnable {

	private static final int READ_WAIT_MILLIS = 200;
	private static final int BUFSIZ = 4096;

	public interface Listener {
		void onNewData(byte[] data);

		void onRunError(Exception e);
	}

	private final UsbSerialPort port;
	private final Listener listener;
	private volatile boolean running = false;
	private volatile boolean stopped = false;

	public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
		this.port = port;
		this.listener = listener;
	}

	public void stop() {
		stopped = true;
	}

	@Override
	public void run() {
		if (running) throw new IllegalStateException("Already running");
		running = true;
		byte[] buffer = new byte[BUFSIZ];
		try {
			while (!stopped) {
				int len = port.read(buffer, READ_WAIT_MILLIS);
				if (len > 0 && listener != null) {
					byte[] data = new byte[len];
					System.arraycopy(buffer, 0, data, 0, len);
					listener.onNewData(data);
				}
			}
		} catch (Exception e) {
			// A port closed after stop() is the normal end, not an error.
			if (!stopped && listener != null) listener.onRunError(e);
		} finally {
			running = false;
		}
	}
}
