/*
 * Builds XML payloads describing a device and sends them through XMLfunctions.getData, after first
 * storing the given host in XMLfunctions.Server_Uri. DeviceNew registers a device using email and
 * password credentials and returns the server's response. DeviceUpdate reports storage, memory,
 * location, build and display state under a session and returns nothing. Each value enters its tag
 * through plain string concatenation of its string form.
 */
package ee.melvenia.travelmm.lib;

import android.os.Build;

import ee.melvenia.travelmm.yld.Utilsnet;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Device {
	private final static String TAG = "Device";

	public String DeviceNew(String email, String password, Boolean cachemode,
			String number, String hosturl, String hostdownloadurl, int version, int devicetypeid, int mode,
			String replaceuid, String devicegroupuid) {
		// Server_Uri is a static field, so this assignment is shared by all users of XMLfunctions
		// rather than passed along with this one request.
		XMLfunctions.Server_Uri = hosturl;
		String xml = "<devicedata><cachemode>" + cachemode + "</cachemode>";
		xml += "<number>" + number + "</number>";
		xml += "<hosturl>" + hosturl + "</hosturl>";
		xml += "<hostdownloadurl>" + hostdownloadurl + "</hostdownloadurl>";
		xml += "<version>" + String.valueOf(version) + "</version>";
		xml += "<devicetypeid>" + String.valueOf(devicetypeid) + "</devicetypeid>";
		xml += "<mode>" + String.valueOf(mode) + "</mode>";
		xml += "<replaceuid>" + replaceuid + "</replaceuid>";
		xml += "<devicegroupuid>" + devicegroupuid + "</devicegroupuid>";
		xml += "</devicedata>";
		// Credentials travel in the email and password arguments with a null session, the reverse
		// of DeviceUpdate, which passes only the session.
		return XMLfunctions.getData("customerdeviceadd", xml, null, null,
				email, password, null);
	}

	public void DeviceUpdate(String session, String hosturl, int version, int updateversion, String devicesn,
			long storage, long storagefree, long storageexternal, long storagefreeexternal, 
			double latitude, double longitude, float accuracy, long time, 
			int sdknum, long storagedata, long storagefreedata, long totalmemory, long memoryusage, long freememory, long totalchecksum, String monitor, int screenstate, String callsource) {
		XMLfunctions.Server_Uri = hosturl;
		String xml = "<devicedata><version>" + version + "</version>";
		xml += "<updateversion>" + updateversion + "</updateversion>";
		xml += "<devicesn>" + devicesn + "</devicesn>";
		xml += "<storage>" + String.valueOf(storage) + "</storage>";
		xml += "<storagefree>" + String.valueOf(storagefree) + "</storagefree>";
		xml += "<storagedata>" + String.valueOf(storagedata) + "</storagedata>";
		xml += "<storagefreedata>" + String.valueOf(storagefreedata) + "</storagefreedata>";
		xml += "<storageexternal>" + String.valueOf(storageexternal) + "</storageexternal>";
		xml += "<storagefreeexternal>" + String.valueOf(storagefreeexternal) + "</storagefreeexternal>";
		xml += "<latitude>" + latitude + "</latitude>";
		xml += "<longitude>" + longitude + "</longitude>";
		xml += "<accuracy>" + accuracy + "</accuracy>";
		xml += "<time>" + time + "</time>";
		xml += "<sdknum>" + sdknum + "</sdknum>";
		xml += "<monitordata>" + monitor + "</monitordata>";
		xml += "<totalmemory>" + totalmemory + "</totalmemory>";
		xml += "<freememory>" + freememory + "</freememory>";
		xml += "<memoryusage>" + memoryusage + "</memoryusage>";
		// The build and network fields share one try block: if any step throws, tags already
		// appended stay, the rest of the block is skipped, the error is logged, and the update is
		// still sent.
		try {
			String release = Build.VERSION.RELEASE;
			xml += "<release>" + release + "</release>";
			String manufacturer = Build.MANUFACTURER;
			xml += "<manufacturer>" + manufacturer + "</manufacturer>";	
			String model = Build.MODEL;
			xml += "<model>" + model + "</model>";	
			String ipv4 = Utilsnet.getIPAddress(true);
			xml += "<ipv4>" + ipv4 + "</ipv4>";	
			
	    }    
		catch(Exception e) {
			Eventlog.Logerror(0, TAG, "DeviceUpdate " + e.getMessage());	      
	    }
		xml += "<totalchecksum>" + totalchecksum + "</totalchecksum>";
		xml += "<flavor>wiscreen</flavor>";
		xml += "<displaystate>" + screenstate + "</displaystate>";
		// The wallmonitordata tag is present only when a call source is given.
		if(callsource !=null)
			xml += "<wallmonitordata>" + callsource + "</wallmonitordata>";
		xml += "</devicedata>";
		// The millisecond time is formatted in the default time zone only for these log lines; the
		// XML keeps the raw millisecond value.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		Eventlog.Logerror(null, TAG, "final DEVICEUPDATE timeinmillis:" + time);
		Eventlog.Logerror(null, TAG, "final DEVICEUPDATE time:" + sdf2.format(cal.getTime()));
		// The response from getData is discarded, so callers get no indication of the outcome.
		XMLfunctions.getData("customerdeviceupdate", xml, null, null,
				null, null, session);
	}

}
