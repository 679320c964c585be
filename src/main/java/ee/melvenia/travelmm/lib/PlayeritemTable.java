/*
 * Holds one table item's data as a JSON array parsed from a string; setData fills it and marks the
 * item loaded, and getData hands it out.
 */
package ee.melvenia.travelmm.lib;

import android.content.Context;

import ee.melvenia.travelmm.yld.Itemtype;

import java.util.Date;

import org.json.JSONArray;

public class PlayeritemTable extends Playeritem {
	
	// LogCat tag
	private final static String TAG = PlayeritemTable.class.getSimpleName();
	
	private JSONArray tabledata;
	
	public PlayeritemTable(
		String ScheduleItemID,String TemplateItemID,String ItemName, 
		int x, int y, int w, Itemtype itemtype, int ZOrder, 
		String customData, Context context)
	{
		super(ScheduleItemID,TemplateItemID,ItemName,x,y,w,itemtype, ZOrder, customData, context);
	}
	
	
	public PlayeritemTable(
		String ScheduleItemID,String TemplateItemID,String ItemName, 
		int x, int y, int w, int h, Itemtype itemtype, int ZOrder, long duration, 
		Date startDate, Date endDate, int priority, boolean enabled, 
		String customData, Context context)
	{
		super(
			ScheduleItemID,TemplateItemID,ItemName,
			x,y,w,h, 
			itemtype, 
			ZOrder, duration,
			startDate, endDate,
			priority, 
			enabled, 
			customData, 
			context);
	}
	
	/**
	 * On a parse failure the error is logged, and the previous data, checksum and loaded flag stay
	 * as they were.
	 */
	public void setData(String strdata, int chksum)
	{
		
		try
		{
			tabledata = new JSONArray(strdata);
			
			checksum+=chksum;
			isLoaded=true;
		}
		catch (Exception e)
		{
			Eventlog.Logerror(0,TAG,"setData()",strdata,e,0,0);
		}		
	}
	
	/**
	 * Returns null until setData has parsed successfully.
	 */
	public JSONArray getData() 
	{ 
		return tabledata; 
	}
	
	@Override
	public void Close()
	{
		super.Close();
	}
}
