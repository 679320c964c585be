package ee.melvenia.travelmm.lib;

import android.content.Context;

import ee.melvenia.travelmm.yld.Itemtype;

import java.util.ArrayList;
import java.util.Date;

public class PlayeritemClock extends Playeritem
{
	private static final String TAG = "PlayeritemClock";
	public boolean Analog = false;
	private Clock clock;
	
	
	public PlayeritemClock(
			String url,
			String itemuid,
			String localpath,
			int mediatypeid,
			int devicegroupid,
			int status,
			int checksum,
			Itemtype item,
			int ID,
			long filenamecheck,
			Date startdt,
			Date enddt,
			int itemid,
			boolean cachemode,
			String laststatus,
			Context context
		) 
	{
		super(url, 
			  itemuid, 
			  localpath, 
			  mediatypeid,
			  devicegroupid,
			  status,
			  checksum,
			  item,
			  ID,
			  filenamecheck,
			  startdt,
			  enddt,
			  itemid,
			  cachemode,
			  laststatus,
			  context);
		
		clock = null;
		Eventlog.Logerror(null, TAG, "PlayeritemClock");
	}
	
	public PlayeritemClock(
			String url,
			String itemuid,
			String localpath,
			int mediatypeid,
			int devicegroupid,
			int status,
			Itemtype item,
			int ID,
			String laststatus,
			Context context
		)
	{
		// Unlike the full constructor, this one does not log, and clock stays null until loadClock
		// runs.
		super(url, 
			  itemuid, 
			  localpath, 
			  mediatypeid,
			  devicegroupid,
			  status,
			  item,
			  ID,
			  laststatus,
			  context);
	}
	
	public void setAnalog(boolean state, int status)
	{
		Analog = state;
		// Every call adds status to checksum, so repeated calls keep raising it.
		checksum = checksum + status;
	}
	
	/**
	 * Each line must have at least five comma-separated fields. Fields 1 to 4 are the id, tz id,
	 * offset and country, and field 0 is ignored. A shorter line throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void loadClock(ArrayList<String> clockitems, int status)
	{
		clock = new Clock();
		
		Eventlog.Logerror(null, TAG, "loadClock c:"+clockitems.size());
		
		for(String strupdate : clockitems)
		{
			String[] items = strupdate.split(",", -1);
			String id = items[1];
			String tzid = items[2];
			String offset = items[3];
			String country = items[4];
			
			Clockinfo clockinfo = new Clockinfo(id, offset, country, tzid);
			clock.addClock(clockinfo);
		}
		
		//Clock loaded
		if(clock.getClocks().size() > 0)
		{
			isLoaded = true;
			// checksum rises only when at least one clock was loaded. For example, checksum 10
			// with status 3 becomes 13.
			checksum = checksum + status;
		}
		//No Clock items loaded
		else
		{
			isLoaded = false;
		}
	}

	public Clock getClock()
	{
		return clock;
	}
	
@Override
	public void Close()
	{
		clock = null;
		super.Close();
	}
}
