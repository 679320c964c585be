/*
 * Stand-in for com.felhr.usbserial.UsbSerialDevice (UsbSerial by felHR85, which no registry here
 * serves). Written from the callers in ee.melvenia.usbgps.lib (UsbWSIoT.java). There is no device
 * behind it: once read(callback) is called, a reader thread hands the bytes a test or run gives to
 * feed() to the callback of the device that called read() last, and write() keeps what is written
 * for takeWritten(). The feed and the written bytes are shared by all devices (one serial device is
 * attached at a time).
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class UsbSerialDevice implements UsbSerialInterface {

	private static final LinkedBlockingQueue<byte[]> feed = new LinkedBlockingQueue<byte[]>();
	private static final ByteArrayOutputStream written = new ByteArrayOutputStream();

	private static volatile UsbReadCallback readCallback = null;
	private static Thread readThread = null;

	private boolean open = false;
	private int baudRate;
	private int dataBits;
	private int parity;
	private int flowControl;

	private UsbSerialDevice() {
	}

	/**
	 * Any device is taken as a serial device; the caller chooses it by vendor id.
	 */
	public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
		return new UsbSerialDevice();
	}

	/** Queues bytes that the device "sends"; the read callback gets them in order. */
	public static void feed(byte[] data) {
		feed.add(data.clone());
	}

	/** Returns and clears everything written to the device so far. */
	public static byte[] takeWritten() {
		synchronized (written) {
			byte[] out = written.toByteArray();
			written.reset();
			return out;
		}
	}

	@Override
	public boolean open() {
		open = true;
		return true;
	}

	@Override
	public void close() {
		open = false;
	}

	@Override
	public void write(byte[] buffer) {
		if (!open) return;
		synchronized (written) {
			written.write(buffer, 0, buffer.length);
		}
	}

	/**
	 * Makes mCallback the receiver of fed bytes and starts the reader thread if none runs; returns
	 * 0 as the library does, or -1 when the device is not open.
	 */
	@Override
	public int read(UsbReadCallback mCallback) {
		if (!open) return -1;
		readCallback = mCallback;
		synchronized (UsbSerialDevice.class) {
			if (readThread == null) {
				readThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							while (true) {
								byte[] data = feed.take();
								UsbReadCallback callback = readCallback;
								if (callback != null) callback.onReceivedData(data);
							}
						} catch (InterruptedException e) {
							// reader ends
						}
					}
				}, "UsbSerialDevice read");
				readThread.setDaemon(true);
				readThread.start();
			}
		}
		return 0;
	}

	@Override
	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	@Override
	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	@Override
	public void setParity(int parity) {
		this.parity = parity;
	}

	@Override
	public void setFlowControl(int flowControl) {
		this.flowControl = flowControl;
	}
}
