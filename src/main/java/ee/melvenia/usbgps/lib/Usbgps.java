/*
 * Finds a USB serial GPS receiver, opens it at 4800 baud and turns its NMEA GGA sentences into
 * android Location objects for one registered listener. Connect starts a polling thread that
 * probes all USB serial drivers every five seconds. The thread picks the port whose device has
 * vendor id 1659 and product id 8963 and hands it to openUsbgps, which installs a serial listener
 * and calls Resume. Resume gets permission, opens the port and starts a SerialInputOutputManager
 * on the single-thread executor, whose bytes are framed in updateReceivedData and parsed by
 * NMEAparser. A read error pauses the port and starts a new polling thread, repeated failures to
 * open a present device call Utilities.Reboot, and Close ends polling and I/O for good; the flags
 * connection, closing and ap.gpsconnected are shared by these threads.
 */
package ee.melvenia.usbgps.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Utilities;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Usbgps
{
    private final String TAG ="Usbgps";
    /**
     * Action of the permission broadcast; the PendingIntent built in Resume and the receiver's
     * IntentFilter both use it, so the two must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.recipes.USB_PERMISSION";

    /**
     * Application object cast in the constructor; its gpsconnected flag is set true when a port
     * reaches openUsbgps and false on pause, read error and close.
     */
    private AppState ap=null;
    private UsbManager mUsbManager;
    private Context context=null;
    private Location currentlocation;
    /**
     * Ports from the latest probe, cleared and refilled on each pass; only its size is read, for
     * logging.
     */
    private List<UsbSerialPort> mEntries = new ArrayList<UsbSerialPort>();
    private int vendorid;
    private int productid;
	/**
	 * Volatile because the polling thread tests it in its loop while other threads write it: the
	 * error listener sets it false, and a successful open sets it true, which ends polling.
	 */
	private volatile boolean connection =false;
	private LocationChangeListener locationchangelistener=null;
	private Thread connectionthread=null;
	/**
	 * Polling passes since the last reset, compared with USBGPSRECOVERYREBOOT to decide on a
	 * reboot.
	 */
	private int USBGPSreconnectcounter=0;
    /**
     * With the five-second sleep per pass, five failed passes take at least 25 seconds before a
     * reboot is requested.
     */
    private int USBGPSRECOVERYREBOOT=5;
    /**
     * Set once the target device has been seen; only the error listener clears it, so later failed
     * passes keep counting toward the reboot.
     */
    private boolean USBGPSdevicefounded=false;
    /**
     * Set by Close and checked by the polling loop and the error listener, so neither restarts
     * anything once closing has begun.
     */
    private volatile boolean closing=false;
    private boolean connecting=false;
    /**
     * Port given to openUsbgps; Resume nulls it when setup throws, and Pause closes and nulls it.
     */
    private UsbSerialPort sPort=null;
    /**
     * A single thread, so at most one SerialInputOutputManager runs at a time; a newly submitted
     * one waits until the stopped one returns from its run.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private SerialInputOutputManager mSerialIoManager;
    /**
     * Framing state kept between updateReceivedData calls, so a sentence split over several USB
     * reads is rebuilt: message holds bytes since the '$', readmessage says a sentence is open,
     * and CR says a carriage return was seen.
     */
    private String message="";
    boolean readmessage=false;
    boolean CR=false;
    PendingIntent mPermissionIntent;
    /**
     * Keeps registerReceiver and unregisterReceiver paired: Resume registers only once and Close
     * unregisters only when registered, since unregistering a receiver that is not registered
     * throws.
     */
    private boolean receiverregistered=false;

    public Usbgps(Context context)
    {
        this.context=context;
        mUsbManager = (UsbManager) context.getSystemService(context.USB_SERVICE);

        Eventlog.Logerror(this.toString(),"Usbgps","start");
        // Requires the application object to be an AppState, otherwise this cast throws
        // ClassCastException.
        ap=((AppState)context.getApplicationContext());

    }

    /**
     * Stores the ids and starts a new polling thread on every call; the error listener calls it
     * again after a read failure. The thread ends once a port opens or Close sets closing.
     */
    public void Connect(int vendorid,int productid)
    {
        this.vendorid=vendorid;
        this.productid=productid;

        connectionthread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!connection&&!closing) {
                    USBGPSreconnectcounter++;
                    Eventlog.Logerror(null,"Usbgps", " connecting...  retry:" + USBGPSreconnectcounter);

                    try
                    {
                        Eventlog.Logerror(null,"Usbgps","connectionthread sleep...");

                        // The wait comes before each probe, so the first probe happens about five
                        // seconds after Connect; an interrupt only cuts the wait short.
                        connectionthread.sleep(5000);
                    }
                    catch (InterruptedException e) {};

                    // Local copy because Close nulls mUsbManager from another thread; the null
                    // check then skips the probe and the loop ends on closing.
                    final UsbManager usbmanager=mUsbManager;
                    if (usbmanager!=null)
                    {
                        List<UsbSerialDriver> drivers =
                                UsbSerialProber.getDefaultProber().findAllDrivers(usbmanager);

                        List<UsbSerialPort> result = new ArrayList<UsbSerialPort>();
                        for (final UsbSerialDriver driver : drivers)
                        {
                            final List<UsbSerialPort> ports = driver.getPorts();
                            Eventlog.Logerror(this.toString(),"Usbgps", String.format("+ %s: %s port%s",driver, Integer.valueOf(ports.size()), ports.size() == 1 ? "" : "s"));
                            result.addAll(ports);
                        }


                        mEntries.clear();
                        mEntries.addAll(result);

                        Eventlog.Logerror(this.toString(),"Usbgps","Leiti, " + mEntries.size() + " seadet.");
                        if (mEntries.size()>0)
                            Eventlog.Logerror(null,"Usbgps","usb seadmeid leiti");
                        else
                        {
                            Eventlog.Logerror(TAG, Event.USBDEVICESNOTFOUND);
                            Eventlog.Logerror(null,"Usbgps","usb seadmeid ei leitud");
                        }

                        if (result.size()>0)
                            for (int i=0;i<result.size();i++)
                            {
                                // Takes the first port whose device has vendor id 1659 and product
                                // id 8963; the loop stops at that port even when opening fails,
                                // and the next pass tries again.
                                if (1659==result.get(i).getDriver().getDevice().getVendorId() && 8963==result.get(i).getDriver().getDevice().getProductId())
                                {
                                    Eventlog.Logerror(TAG, Event.USBGPSDEVICEFOUND);
                                    Eventlog.Logerror(null,"Usbgps","usb GPS seade leiti");
                                    USBGPSdevicefounded=true;


                                    // openUsbgps returns false while permission is pending or
                                    // opening fails, leaving connection false so the loop runs
                                    // another pass.
                                    if (openUsbgps(result.get(i)))  connection=true;
                                    break;
                                }
                            }

                        // Device is present but cannot be opened: reboot after repeated failures
                        if (USBGPSreconnectcounter>=USBGPSRECOVERYREBOOT && USBGPSdevicefounded && !connection)
                        {
                            // Example: the device is present but openDevice returns null on passes
                            // 1 to 5; at pass 5 the counter is 5, the device was found and
                            // connection is false, so a reboot is requested.
                            Eventlog.Logerror(null,"Usbgps","Recovery reboot");
                            Eventlog.Logerror(TAG, Event.USBGPSRECOVERYREBOOT);
                            ee.melvenia.travelmm.yld.Utilities.Reboot(context);
                        }


                        // While the device has never been seen, the counter returns to 0 every
                        // fifth pass, so absence alone never reaches the reboot test.
                        if (USBGPSreconnectcounter>=USBGPSRECOVERYREBOOT && !USBGPSdevicefounded)
                            USBGPSreconnectcounter=0;
                    }


                }

            }
        });
        connectionthread.start();

    }

    /**
     * Final shutdown: afterwards the executor accepts no new io manager, and a later Connect
     * thread leaves its loop at once because closing stays true.
     */
    public void Close()
    {
        Eventlog.Logerror(null,"Usbgps","close()");
        // Set before anything else so the connection thread leaves its loop at its next check.
        // mUsbManager is then nulled, so a pass that has not yet read it skips probing.
        closing=true;
        Pause();
        mUsbManager=null;
        ap.gpsconnected=false;
        if (receiverregistered)
        {
            context.unregisterReceiver(mUsbReceiver);
            receiverregistered=false;
        }
        // After shutdown startIoManager submits nothing, so a late Resume cannot restart reading.
        mExecutor.shutdown();
    }


    /**
     * Probes in an AsyncTask after a one-second pause and applies the result in onPostExecute,
     * opening the same target device as the polling loop. The task finishes after this method
     * returns, so the returned flag is connection as it stood before the refresh.
     */
    private boolean refreshDeviceList(final int vendorid, final int productid) {
        connecting=true;
        new AsyncTask<Void, Void, List<UsbSerialPort>>() {
            @Override
            protected List<UsbSerialPort> doInBackground(Void... params) {
                Eventlog.Logerror(this.toString(),"Usbgps","Refreshing device list ...");

                SystemClock.sleep(1000);

                final List<UsbSerialDriver> drivers =
                        UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

                final List<UsbSerialPort> result = new ArrayList<UsbSerialPort>();
                for (final UsbSerialDriver driver : drivers) {
                    final List<UsbSerialPort> ports = driver.getPorts();
                    Eventlog.Logerror(this.toString(),"Usbgps", String.format("+ %s: %s port%s",
                                    driver, Integer.valueOf(ports.size()), ports.size() == 1 ? "" : "s"));
                    result.addAll(ports);
                }

                return result;
            }

            @Override
            protected void onPostExecute(List<UsbSerialPort> result) {
                mEntries.clear();
                mEntries.addAll(result);

                Eventlog.Logerror(this.toString(),"Usbgps","Leiti, " + mEntries.size() + " seadet.");
                if (mEntries.size()>0)
                    Eventlog.Logerror(null,"Usbgps","usb seadmeid leiti");
                else
                {
                    Eventlog.Logerror(TAG, Event.USBDEVICESNOTFOUND);
                    Eventlog.Logerror(null,"Usbgps","usb seadmeid ei leitud");
                }

                // Cleared before the search, so a refresh that finds no openable device leaves
                // connection false.
                connection=false;

                if (result.size()>0)
                {
                    for (int i=0;i<result.size();i++)
                    {
                        if (1659==result.get(i).getDriver().getDevice().getVendorId() && 8963==result.get(i).getDriver().getDevice().getProductId())
                        {
                            Eventlog.Logerror(TAG, Event.USBGPSDEVICEFOUND);
                            Eventlog.Logerror(null,"Usbgps","usb GPS seade leiti");
                            USBGPSdevicefounded=true;

                            if (openUsbgps(result.get(i))) connection=true;
                            break;
                        }
                    }
                }
                connecting=false;

            }
        }.execute((Void) null);

        Eventlog.Logerror(null,"Usbgps", "refreshDeviceList return:" + connection);
        return connection;
    }

    /**
     * Binds the port and a serial listener, then returns whatever Resume returns; ap.gpsconnected
     * becomes true before Resume runs.
     */
    private boolean openUsbgps(UsbSerialPort port) {

        sPort=port;
        ap.gpsconnected=true;
        mListener=new SerialInputOutputManager.Listener()
        {
            @Override
            public void onRunError(Exception e)
            {
                Eventlog.Logerror(TAG, Event.USBGPSSTOPPEDONERROR);
                ap.gpsconnected=false;
                if (mSerialIoManager!=null && !closing)
                {
                    Pause();
                    connection=false;
                    USBGPSreconnectcounter=0;
                    USBGPSdevicefounded=false;
                    Connect(vendorid,productid);
                }

            }

            @Override
            public void onNewData(final byte[] data) {
                updateReceivedData(data);
            }
        };



        return Resume();
    }


    /**
     * Stops the io manager before closing the port so reading ends first; close errors are
     * ignored, and sPort is nulled so Resume has no port until openUsbgps sets one.
     */
    public void Pause() {
        stopIoManager();
        if (sPort != null)
        {
            try {
                sPort.close();
            } catch (IOException exc) { /* Ignore */ }
            sPort = null;
        }
        ap.gpsconnected=false;
    }

    /**
     * Returns true after the port is opened, set to 4800 baud, 8 data bits, 1 stop bit and no
     * parity, and a fresh io manager is started. Without a port it only logs and still returns
     * true, with no io manager started.
     */
    public boolean Resume()
    {
        Eventlog.Logerror(2,"Usbgps", "Resume()","port=" + sPort);
        if (sPort == null)
            Eventlog.Logerror(1,"Usbgps", "Resume() No serial GPS device.",null);
        else
        {
            final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // requestPermission returns at once. The answer arrives later in mUsbReceiver, which
            // only logs a denial. openDevice below is tried only once permission is held; until
            // then the polling thread asks again on its next pass.
            this.mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            if (!receiverregistered)
            {
                context.registerReceiver(mUsbReceiver, filter);
                receiverregistered=true;
            }
            if (!usbManager.hasPermission(sPort.getDriver().getDevice()))
            {
                usbManager.requestPermission(sPort.getDriver().getDevice(), mPermissionIntent);
                // Waiting for the answer does not count toward the recovery reboot.
                USBGPSreconnectcounter=0;
                return false;
            }

            // A null connection just returns false and, unlike the permission case, counts as a
            // failed pass toward the recovery reboot.
            final UsbDeviceConnection connection = usbManager.openDevice(sPort.getDriver().getDevice());
            if (connection == null) {
                Eventlog.Logerror(0,"Usbgps", "Resume() Opening GPS device failed",null);
                return false;
            }

            try {
                sPort.open(connection);
                sPort.setParameters(4800, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            } catch (IOException e) {
				Eventlog.Logerror(0,"Usbgps", "Resume() Error setting up GPS device: IOException" + e.getMessage());

                // Any setup exception closes and drops the port, so the io manager is only started
                // on a port whose open and setParameters both succeeded.
                try {
                    sPort.close();
                } catch (Exception exc) { /* Ignore */ }
                sPort = null;
                return false;
            }
            catch (Exception e)
            {
                Eventlog.Logerror(0,"Usbgps", "Resume() Error setting up GPS device: Exception" + e.getMessage(),Log.getStackTraceString(e));
                try {
                    sPort.close();
                } catch (Exception exc) { /* Ignore */ }
                sPort = null;
                return false;
            }
        }

        // Replaces any running io manager with one reading the newly opened port.
        onDeviceStateChange();
        return true;
    }

    /**
     * Handles only the permission action and only logs a denial. A grant needs nothing here,
     * because the polling thread's next pass calls Resume again and then finds hasPermission true.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) || device == null) {
                    Eventlog.Logerror(0,"Usbgps", "permission denied for device " + device,null);
                }
            }
        }
    };

    /**
     * Nulling the field marks the stop as deliberate, which is what the error listener checks
     * before reconnecting.
     */
    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    /**
     * Does nothing without a port or after Close has shut the executor down.
     */
    private void startIoManager() {
        if (sPort != null && !mExecutor.isShutdown()) {
            Log.i(TAG, "Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }


    /**
     * Listener built in openUsbgps; each new io manager is given the current one.
     */
    SerialInputOutputManager.Listener mListener;

    /**
     * Stop before start, so at most one io manager at a time is meant to read the port.
     */
    private void onDeviceStateChange() {
        stopIoManager();
        startIoManager();
    }

    /**
     * Frames sentences across calls: bytes before the first '$' are dropped, each byte after it is
     * appended, and a '\n' after a '\r' ends the sentence. Example: reading "$GPGGA,…\r\n" appends
     * up to and including the '\r'. The '\n' then parses that text and clears the state, and since
     * readmessage is now false, the '\n' itself is not appended.
     */
    private void updateReceivedData(byte[] data)
    {
        NMEAparser nmeaparser=null;
        for (int i=0;i<data.length;i++)
        {
            if (data[i]=='$')
                {readmessage=true;}

            if (data[i]=='\r')
                {CR=true;}

            // The length test means a '\n' with nothing gathered leaves CR set for a later one.
            if (CR && data[i]=='\n' && message.length()>0)
            {
                nmeaparser=new NMEAparser(message);
                readmessage=false;
                message="";
                CR=false;

                // timestamp stays 0 unless a GP…GGA time field parsed, so other sentence types
                // never produce a location; nor does a GGA without a fix (quality 0).
                if (nmeaparser.fix>0 && nmeaparser.timestamp>0)
                {
                    // The GGA branch never sets course or speed, so bearing and speed stay 0; the
                    // horizontal dilution value is stored as accuracy.
                    currentlocation=new Location("gps");
                    currentlocation.setBearing(nmeaparser.course);
                    currentlocation.setSpeed(nmeaparser.speed);
                    currentlocation.setLatitude(nmeaparser.latitude);
                    currentlocation.setLongitude(nmeaparser.longitude);
                    currentlocation.setAccuracy(nmeaparser.accuracy);
                    currentlocation.setAltitude(nmeaparser.altitude);
                    currentlocation.setTime(nmeaparser.timestamp);

                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(currentlocation.getTime());
                    // Runs on the executor thread, so the listener is called there, with this
                    // Usbgps as the event source.
                    if (locationchangelistener!=null)
                        locationchangelistener.LocationChanged(new LocationEvent(this,currentlocation));

                }

            }

            if (readmessage)  message+=(char)data[i];

        }


    }

    /**
     * Parses one sentence in its constructor; the caller then reads the fields directly, which
     * keep their defaults unless a GP GGA sentence supplies them.
     */
    private class NMEAparser
       {
           private long timestamp=0;
           private double latitude=0;
           private double longitude=0;
           private float course=0;
           private float speed=0;
           private float accuracy=0;
           private double altitude=0;
           private int fix=0;

           private int numofsatellites=0;
           private String NSindicator="";
           private String EWindicator="";


           public NMEAparser(String nmeastring)
           {
        	   try
        	   {
        	   String[] nmeaelements=null;

        	   // Element 0 is the '$'-prefixed address, so characters 1–2 are the talker and 3–5
        	   // the sentence type; a first element that is too short throws and is caught below.
        	   nmeaelements=nmeastring.split(",");

               if (nmeaelements[0].substring(1, 3).contentEquals("GP"))
               {
                   if (nmeaelements[0].substring(3, 6).equals("GGA"))
                   {
                       /*
                       Global Positioning System Fix Data. Time, Position and fix related data for a GPS receiver.
                       11
                       1         2       3 4        5 6 7  8   9  10 11 12 13  14   15
                       |         |       | |        | | |  |   | |   | |  |   |    |
                       $--GGA,hhmmss.ss,llll.ll,a,yyyyy.yy,a,x,xx,x.x,x.x,M,x.x,M,x.x,xxxx*hh
                       Field Number
                       1 UTC Time
                       2 Latitude
                       3 N or S (North or South)
                       4 Longitude
                       5 E or W (East or West)
                       6 GPS Quality Indicator,
                       0 - fix not available,
                       1 - GPS fix,
                       2 - Differential GPS fix
                       7 Number of satellites in view, 00 - 12
                       8 Horizontal Dilution of precision
                       9 Antenna Altitude above/below mean-sea-level (geoid)
                       10 Units of antenna altitude, meters
                       11 Geoidal separation, the difference between the WGS-84 earth
                          ellipsoid and mean-sea-level (geoid), '-' means mean-sea-level below ellipsoid
                       12 Units of geoidal separation, meters
                       13 Age of differential GPS data, time in seconds since last SC104
                          type 1 or 9 update, null field when DGPS is not used
                       14 Differential reference station ID, 0000-1023
                       15 Checksum
                       */

                       //UTC Time
                       SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HHmmss.SSS");
                       sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                       // Example: "123519.00" gives 12 h 35 min 19 s after the epoch, 45319000 ms,
                       // which the calendar below moves onto today's date.
                       timestamp = sdf.parse("1970-01-01 " + nmeaelements[1]).getTime();

                       Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                       calendar.set(Calendar.HOUR_OF_DAY, 0);
                       calendar.set(Calendar.MINUTE, 0);
                       calendar.set(Calendar.SECOND, 0);
                       // Calendar is lenient, so the large millisecond value carries into seconds,
                       // minutes and hours. The result is today's UTC midnight plus the UTC time
                       // of day.
                       calendar.set(Calendar.MILLISECOND, (int)timestamp) ;
                       SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
                       //UTC Time timestamp
                       timestamp=calendar.getTimeInMillis();
                       // A fix more than half a day from the device clock belongs to the
                       // neighbouring UTC day.
                       long now=System.currentTimeMillis();
                       // Example: at 00:00:10 UTC a fix stamped 23:59:59 first lands on today,
                       // about 24 hours ahead of the clock, so one day is taken off.
                       if (timestamp-now>12*3600*1000L) timestamp-=24*3600*1000L;
                       else if (now-timestamp>12*3600*1000L) timestamp+=24*3600*1000L;

                       //Latitude
                       if (nmeaelements[2].length()>0) latitude = nmealattodegrees(nmeaelements[2]);
                       //NS indicator
                       NSindicator=nmeaelements[3];
                       //Longitude
                       if (nmeaelements[4].length()>0) longitude = nmealongtodegrees(nmeaelements[4]);
                       //EW indicator
                       EWindicator=nmeaelements[5];
                       // Positive values become negative for the southern and western hemispheres.
                       if (NSindicator.equals("S")) latitude = -latitude;
                       if (EWindicator.equals("W")) longitude = -longitude;
                       //GPS Quality Indicator
                       if (nmeaelements[6].length()>0) fix = Integer.parseInt(nmeaelements[6]);
                       //number of satellites
                       if (nmeaelements[7].length()>0) numofsatellites = Integer.parseInt(nmeaelements[7]);
                       //Horizontal Dilution of precision
                       if (nmeaelements[8].length()==0) nmeaelements[8]="0";
                       if (nmeaelements[8].length()>0) accuracy = Float.parseFloat(nmeaelements[8]);
                       if (nmeaelements[9].length()>0) altitude = Double.parseDouble(nmeaelements[9]);


                   }
               }
        	   }
        	   catch (Exception e)
               {Eventlog.Logerror(0,"Usbgps", "NMEAparser Exception",e.getMessage() + "|nmeastring:" + nmeastring);}


           }

           // ddmm.mmmm -> decimal degrees
           private double  nmealattodegrees(String nmeastringlat)
           {
               // Takes exactly two degree digits; example: "4807.038" gives 48 + 7.038 / 60 =
               // 48.1173 degrees.
               return Double.parseDouble(nmeastringlat.substring(0, 2)) + (Double.parseDouble(nmeastringlat.substring(2))/60);
           }

           // dddmm.mmmm -> decimal degrees
           private double nmealongtodegrees(String nmeastringlong)
           {
               // Takes exactly three degree digits; example: "01131.000" gives 11 + 31.000 / 60 ≈
               // 11.516667 degrees.
               return Double.parseDouble(nmeastringlong.substring(0, 3)) + (Double.parseDouble(nmeastringlong.substring(3))/60);
           }

       }

    //location listener
    public class LocationEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		
		private Location loc;
	 
		
		public LocationEvent(Object source, Location loc) {
		super(source);
		
		this.loc=loc;
		
		}
		

		public Location getLocation() {
		return loc;
		}

		

}
    
    /**
     * Implementations are called on the executor thread that reads the serial port, not on the
     * main thread.
     */
    public  interface LocationChangeListener extends EventListener {
    	public void LocationChanged(LocationEvent event);
    	}

    /**
     * Holds a single listener; a new call replaces the old one, and null stops notifications.
     */
    public void setLocationChangeListener(LocationChangeListener listener) {
        locationchangelistener = listener;
    }

}
