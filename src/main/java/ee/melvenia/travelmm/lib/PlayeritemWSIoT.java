/*
 * Holds an IoT item's status as a JSON object parsed from a string and exposes its Port, StatusID
 * and Pin fields. Fixed fallbacks are returned when no status is held or a field cannot be read.
 */
package ee.melvenia.travelmm.lib;

import android.content.Context;

import ee.melvenia.travelmm.yld.Itemtype;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayeritemWSIoT extends Playeritem {
	
	// LogCat tag
	private final static String TAG = PlayeritemWSIoT.class.getSimpleName();
	
	private String strstatus;
	private org.json.JSONObject status=null;
	
	public PlayeritemWSIoT(
		String ScheduleItemID,String TemplateItemID,String ItemName, 
		int x, int y, int w, int h, Itemtype itemtype, int ZOrder, long duration, 
		Date startDate, Date endDate, int priority, boolean enabled, 
		String customData, Context context)
	{
		super(
			ScheduleItemID,TemplateItemID,ItemName,x,y,w,h, itemtype, ZOrder, duration,
			startDate, endDate, priority, enabled, customData, context);
		Eventlog.Logerror(null,TAG,"PlayeritemWSIoT");
	}
	
	/**
	 * Stores the raw string and adds the checksum before parsing. If parsing fails, the previously
	 * parsed status is kept. The item is always marked not loaded.
	 */
	public void setStatus(String strstatus,int chksum) {
		Eventlog.Logerror(4,TAG,"setStatus:"+strstatus);
		this.strstatus=strstatus;
		this.checksum+=chksum;
		try {
			status = new org.json.JSONObject(strstatus);	
			Eventlog.Logerror(4,TAG,"setStatus:"+status.toString(4));	
		} catch (JSONException e) {
			Eventlog.Logerror(0,TAG,e.getMessage());
		}
		isLoaded=false;
	}


	/**
	 * Returns -1 when no status is held or Port is absent or not an integer; getStatusID follows
	 * the same rule.
	 */
	public int getPort(){
		if (status==null) return -1;
		try {
			return status.getInt("Port");
		} catch (JSONException e) {
			Eventlog.Logerror(0,TAG,e.getMessage());
			return -1;
		}	
	}
	
	public int getStatusID(){
		if (status==null) return -1;
		try {
			return status.getInt("StatusID");
		} catch (JSONException e) {
			Eventlog.Logerror(0,TAG,e.getMessage());
			return -1;
		}	
	}
	
	/**
	 * Falls back to the string '000000' in the same cases.
	 */
	public String getPin(){
		if (status==null) return "000000";
		try {
			return status.getString("Pin");
		} catch (JSONException e) {
			e.printStackTrace();
			return "000000";
		}
	}	
}
