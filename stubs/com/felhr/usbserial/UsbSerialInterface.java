/*
 * Stand-in for com.felhr.usbserial.UsbSerialInterface (UsbSerial by felHR85, which no registry here
 * serves). Written from the callers in ee.melvenia.usbgps.lib (UsbWSIoT.java): the settings
 * constants, the read callback and the calls they make on a serial device.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {

	int DATA_BITS_8 = 8;
	int PARITY_NONE = 0;
	int FLOW_CONTROL_OFF = 0;

	interface UsbReadCallback {
		void onReceivedData(byte[] data);
	}

	boolean open();

	void close();

	void write(byte[] buffer);

	int read(UsbReadCallback mCallback);

	void setBaudRate(int baudRate);

	void setDataBits(int dataBits);

	void setParity(int parity);

	void setFlowControl(int flowControl);
}
