/*
 * Keeps a USB serial link to a device picked by vendor id and turns its replies into status
 * events. Connect starts a thread that retries ConnectUsb every five seconds until it connects or
 * Close is called, and can reboot the device after repeated failures. Once the port opens, a "Q"
 * query is written. The read callback joins incoming chunks into complete lines and turns "Q:SN="
 * replies into a WSIoTEvent for the one registered listener. SendStatus writes coded status
 * strings over the same port, which is shared through the volatile serial field.
 */
package ee.melvenia.usbgps.lib;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbWSIoT {
	    PendingIntent mPermissionIntent;
	    private final String TAG="UsbWSIoT";
	    /**
	     * Set by the retry thread from ConnectUsb's result and tested by its loop; nothing here
	     * sets it back to false.
	     */
	    private volatile boolean connection=false;
	    private Thread connectionthread = null;
	    private int USBWSIOTreconnectcounter = 0;
	    /**
	     * Number of attempts after which the retry loop either reboots or resets its counter.
	     */
	    private int USBWSIOTRECOVERYREBOOT = 5;
	    /**
	     * Reflects permission for the last vendor-matching device seen; it keeps that value if
	     * later scans find no such device.
	     */
	    private boolean USBWSIOTdevicefounded=false;
	    private volatile boolean closing=false;
	    private UsbDevice device = null;
	    /**
	     * Written by the retry thread, cleared by Close and read by SendStatus, so it is volatile.
	     */
	    private volatile UsbSerialDevice serial=null;
	    /**
	     * Text left after the last line end, kept for the next chunk; only the read callback
	     * touches it.
	     */
	    private String received = "";

	    private Context context=null;
	    public  WSIoTEventListener wsIoTEventListener=null;
	    
	    private int vendorid;
    	private int productid;
    	private AppState ap = null;
	    
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback()
    {
        @Override
        public void onReceivedData(byte[] arg0)
        {
            try {
            	String dataUtf8="";
            	
                try {
                    // Chunks are kept until a line end completes the reply; text after the last
                    // line end waits for the next chunk. A whitespace-only reply is only logged.
                    received += new String(arg0, "UTF-8");
                    // Example: received "abc\r\nde" gives end 5, so dataUtf8 is "abc" and "de"
                    // stays buffered; with no line end, end is 0 and nothing is taken.
                    int end = Math.max(received.lastIndexOf('\n'), received.lastIndexOf('\r')) + 1;
                    dataUtf8 = received.substring(0, end).trim();
                    received = received.substring(end);
                } catch (UnsupportedEncodingException e) {
                	Eventlog.Logerror(0, TAG, e.getMessage());
                }
                
                if (dataUtf8.length()>0)
            	{
                		if (dataUtf8.contains("Q:SN="))
                		{
	            			      // Example: "Q:SN=12:PORT=2:STATUS=1" splits into four parts and
	            			      // index 0 is skipped, giving SN "12", port 2 and status 1.
	            			      String[] pars = dataUtf8.split(":");
	            			      String iotStatusPin = "000000";
	            			      String iotStatusSn = "";
	            			      int iotStatusPort = -1;
	            			      int iotStatusStatus = -1;
	            			      int iotStatusSWstate = -1;
	            			      for (int p = 1; p < pars.length; p++) {
	            			      	String[] par = pars[p].split("=");
	            			      	if (par.length > 0) Eventlog.Logerror(4, TAG, "par[0]: " + par[0]);
	            			        if (par.length > 1) Eventlog.Logerror(4,TAG, "par[1]: " + par[1]);
	            			        // A matching key with no "=" or a non-numeric value throws;
	            			        // the outer catch logs it and no event is sent for that reply.
	            			        switch (par[0]) {
	            			          case "PIN":
	            			            iotStatusPin = par[1];
	            			            break;
	            			          case "SN":
	            			            iotStatusSn = par[1];
	            			            break;
	            			          case "PORT":
	            			            iotStatusPort = Integer.parseInt(par[1]);
	            			            break;
	            			          case "STATUS":
	            			            iotStatusStatus = Integer.parseInt(par[1]);
	            			            break;
	            			          case "SWSTATE":
	            			            iotStatusSWstate = Integer.parseInt(par[1]);
	            			            break;
	            			        }
	            			      }
	            			      // Keys missing from the reply keep their defaults: pin "000000",
	            			      // empty serial number and -1 for the numbers.
	            			      WSIoTEvent iotevent = new WSIoTEvent(this, iotStatusPort, iotStatusStatus, iotStatusSWstate, iotStatusPin, iotStatusSn);
	            			      if (wsIoTEventListener!=null)
	            			    	  wsIoTEventListener.StatusChanged(iotevent);
	            			      
                		}
            	}
            	// Logged even when empty, which happens when a chunk held no line end.
            	Eventlog.Logerror(4, TAG, dataUtf8);
             } 
            catch (Exception e)
            {
            	Eventlog.Logerror(4, TAG, e.getMessage());
            }
        }
    };

	    public UsbWSIoT(Context ctx) {
	        context = ctx;
	        Eventlog.Logerror(this.toString(),"UsbWSIoT", "start");
	        ap = (AppState)context.getApplicationContext();
	    }
	    
	    public void setWsIoTEventListener(WSIoTEventListener wsIoTEventListener1)
	    {
	    	wsIoTEventListener = wsIoTEventListener1;
	    }
	    
	    /**
	     * Each call starts a new retry thread. The product id is stored, but ConnectUsb matches on
	     * vendor id alone.
	     */
	    public void Connect(int vendorid1, int productid1)
	    {
	    	vendorid = vendorid1;
	    	productid = productid1;
	    		    	
	    	connectionthread = new Thread(new Runnable() {
	  		  public void run() {
	  			  while (!connection && !closing) 
	  		  {
	  			 USBWSIOTreconnectcounter++; 
	  			Eventlog.Logerror(null, TAG, " connecting...  retry:"+USBWSIOTreconnectcounter);
				try {
					Eventlog.Logerror(null, TAG, "connectionthread sleep...");
					// The wait comes before each attempt, so even the first try happens five
					// seconds after Connect.
					Thread.sleep(5000);
				} catch (InterruptedException e) {}
				connection = ConnectUsb();
				
				// Example: on the fifth failed attempt with a permitted device present, the device
				// is rebooted.
				if (USBWSIOTreconnectcounter>=USBWSIOTRECOVERYREBOOT && USBWSIOTdevicefounded && !connection)
				{
					Eventlog.Logerror(null, TAG, "Recovery reboot");
					Eventlog.Logerror(TAG,Event.USBWSIOTRECOVERYREBOOT);
				    Utilities.Reboot(context);
				}
				// With no permitted device the count starts over, so missing permission never
				// reaches the reboot branch.
				if (USBWSIOTreconnectcounter>=USBWSIOTRECOVERYREBOOT && !USBWSIOTdevicefounded)
				{
					USBWSIOTreconnectcounter = 0;
				}
	  		  }
	    }
	    }
	    );
	    connectionthread.start();

	    }
	    
	    public void Close()
	    {
	        Eventlog.Logerror(null, TAG, "close()");
	        // This sets the flag and closes any open serial port. The retry thread sees the flag
	        // after its current sleep and connect attempt.
	        closing=true;
	        ap.wsiotconnected = false;
	        // The local copy means the null test and close act on the same object even if another
	        // thread changes the field.
	        UsbSerialDevice s = serial;
	        if (s != null)
	        {
	        	serial = null;
	        	s.close();
	        }
	    }

	    /**
	     * Scans the attached devices, opens the first one with a matching vendor id as a 9600 8N1
	     * serial port with no flow control, and registers the read callback.
	     */
	    private boolean ConnectUsb()
	    {
	    	boolean connected=false;
	    	try{
	    		UsbManager usbm = (UsbManager)context.getSystemService(Context.USB_SERVICE);
	    		Map<String,UsbDevice> list = usbm.getDeviceList();
	    		StringBuilder sb = new StringBuilder();
	    		Iterator<UsbDevice> i = list.values().iterator();
	    		while (i.hasNext())
	    		{
	    			// The device field ends up holding the last device visited.
	    			device = i.next();

	    			sb.append("   device vendorid:"+device.getVendorId()+" productid:"+device.getProductId());
	    			// Only the first device with the given vendor id is opened, and the loop then
	    			// stops.
	    			if (device.getVendorId()!=vendorid){
	    				continue;
	    			}
	    			// Without the user's permission the open cannot succeed, so such a device does
	    			// not lead to the recovery reboot.
	    			USBWSIOTdevicefounded = usbm.hasPermission(device);
	    			UsbDeviceConnection connection = usbm.openDevice(device);
	    			boolean opened = false;
	    			try {
	    				serial = UsbSerialDevice.createUsbSerialDevice(device,connection);
	    				opened = serial.open();
	    			} finally {
	    				// A failed open or an exception in creation leaves no half-opened port:
	    				// the field is cleared and the raw connection closed.
	    				if (!opened) {
	    					serial = null;
	    					if (connection != null) connection.close();
	    				}
	    			}
	    			// A matching device that cannot be opened ends the scan, so later devices are
	    			// not tried on this attempt.
	    			if (!opened) break;
	    			serial.setBaudRate(9600);
	    			serial.setDataBits(UsbSerialInterface.DATA_BITS_8);
	    			serial.setParity(UsbSerialInterface.PARITY_NONE);
	    			serial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
	    			serial.read(mCallback);
	    			connected = true;
	    			String Q = "Q";
	                // This query prompts the "Q:SN=" status reply handled in the read callback.
	                serial.write(Q.getBytes());
	    			break;
	    		}
	    		Eventlog.Logerror(4, TAG, sb.toString());
		    	return connected;
	    		
	    	} catch (Exception e)
	    	{
	    		Eventlog.Logerror(4, TAG, e.getMessage());
	    		return connected;
	    	}
	    	finally{
	    		// Because the finally block returns, every path yields connected and any exception
	    		// is swallowed; an error after connected is set still returns true.
	    		return connected;
	    	}
	    
	    }

	    /**
	     * Only clears the shared flag; the port and the retry thread keep running.
	     */
	    public void Pause() {
	        ap.wsiotconnected = false;
	    }
	    /**
	     * Only logs and always reports success.
	     */
	    public boolean Resume()
	    {
	        Eventlog.Logerror(2, TAG, "Resume()", null);
	        return true;
	    }

	    public boolean SendStatus (int code, int state, String data)
	    {
	    	String statuscode = "";
	    	boolean success=false;
	    	try{
	    		if (serial!=null)
	    		{
	    			// Codes are zero-padded to three digits, e.g. 7 with data "X" sends "W007X"
	    			// and 42 sends "W042"; codes of 100 or more are written as they are. Returns
	    			// false when no port is open.
	    			if (code < 10) statuscode = "W00"+code;
	    			else if (code < 100) statuscode = "W0"+code; else statuscode = "W"+code;
	    			statuscode = statuscode + data;
	    			Eventlog.Logerror(4, TAG, "send:"+statuscode);
	    			serial.write(statuscode.getBytes());
	    			success=true;
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		Eventlog.Logerror(0, TAG, e.getMessage());
	    	}
	    	return success;

	    }
	    /**
	     * Inner class, so each event needs an enclosing UsbWSIoT instance; it carries the values
	     * parsed from one status reply.
	     */
	    public class WSIoTEvent extends EventObject {

		private static final long serialVersionUID = 1L;
		
		private int port;
			  private int statusid;
			  private int swstate;
			  private String sn;
			  private String pin;
			  
			  public WSIoTEvent(Object source, int port1, int statusid1, int swstate1, String pin1, String sn1) {
				    super(source);
				    port = port1;
				    statusid = statusid1;
				    swstate = swstate1;
				    pin = pin1;
				    sn = sn1;
			  }
			  
			  public  int getPort ()
			  {
				  return port;
			  }
			  public int getStatusid()
			  {
				  return statusid;
			  }

			  public  int getSWState ()
			  {
				  return swstate;
			  }

			  public  String getSN ()
			  {
				  return sn;
			  }
			  public  String getPin()
			  {
				  // Line-end characters are removed here, though the stored value keeps them.
				  return pin.replace("\n", "").replace("\r", "");
			  }
		}

		  /**
		   * The single listener set through setWsIoTEventListener is called from the read callback
		   * for each parsed status reply.
		   */
		  public interface WSIoTEventListener extends EventListener {
			  public void StatusChanged(WSIoTEvent reason);
		  }

	    
}
