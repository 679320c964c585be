/*
 * Stand-in for com.hoho.android.usbserial.driver.UsbSerialPort (usb-serial-for-android, which no
 * registry here serves). Written from the callers in ee.melvenia.usbgps.lib (Usbgps.java) and
 * util.SerialInputOutputManager. There is no device behind it: read() returns the bytes a test or
 * run hands to feed(), and write() keeps what is written for takeWritten(). The feed and the
 * written bytes are shared by all ports (one serial device is attached at a time).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbSerialPort {

	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;

	private static final LinkedBlockingQueue<byte[]> feed = new LinkedBlockingQueue<byte[]>();
	private static final ByteArrayOutputStream written = new ByteArrayOutputStream();

	private final UsbSerialDriver driver;
	private UsbDeviceConnection connection = null;
	private boolean open = false;
	/** Bytes of a fed chunk that did not fit into the last read buffer. */
	private byte[] rest = null;
	private int baudRate;
	private int dataBits;
	private int stopBits;
	private int parity;

	UsbSerialPort(UsbSerialDriver driver) {
		this.driver = driver;
	}

	/** Queues bytes that the device "sends"; read() returns them in order. */
	public static void feed(byte[] data) {
		feed.add(data.clone());
	}

	/** Returns and clears everything written to the port so far. */
	public static byte[] takeWritten() {
		synchronized (written) {
			byte[] out = written.toByteArray();
			written.reset();
			return out;
		}
	}

	public UsbSerialDriver getDriver() {
		return driver;
	}

	public void open(UsbDeviceConnection connection) throws IOException {
		if (open) throw new IOException("Already open");
		this.connection = connection;
		open = true;
	}

	public void close() throws IOException {
		if (!open) throw new IOException("Already closed");
		open = false;
		connection = null;
	}

	public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
		if (!open) throw new IOException("Not open");
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	/**
	 * Waits up to timeoutMillis for fed bytes and copies as many as fit into dest; 0 when none
	 * came.
	 */
	public int read(byte[] dest, int timeoutMillis) throws IOException {
		if (!open) throw new IOException("Not open");
		byte[] chunk = rest;
		rest = null;
		if (chunk == null) {
			try {
				chunk = feed.poll(timeoutMillis, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			if (chunk == null) return 0;
		}
		int n = Math.min(dest.length, chunk.length);
		System.arraycopy(chunk, 0, dest, 0, n);
		if (n < chunk.length) {
			rest = new byte[chunk.length - n];
			System.arraycopy(chunk, n, rest, 0, rest.length);
		}
		return n;
	}

	public int write(byte[] src, int timeoutMillis) throws IOException {
		if (!open) throw new IOException("Not open");
		synchronized (written) {
			written.write(src, 0, src.length);
		}
		return src.length;
	}
}
