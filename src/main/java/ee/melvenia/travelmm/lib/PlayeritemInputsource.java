package ee.melvenia.travelmm.lib;

import android.content.Context;

import ee.melvenia.travelmm.yld.Itemtype;

import java.util.Date;

public class PlayeritemInputsource extends Playeritem
{
	private static final String TAG = "PlayeritemInputsource";
	/**
	 * This value is used until setSource replaces it.
	 */
	private String source = "android";
	
	public PlayeritemInputsource(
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
			  
			  // No load step exists for this item type, so it is marked loaded at construction.
			  isLoaded = true;
	}
	
	public void setSource(String source, int status)
	{
		Eventlog.Logerror(4, TAG, "setSource source:"+source);
		this.source = source;
		// Each call adds status again, so setting the source twice adds status twice.
		checksum = checksum + status;
	}
	
	public String getSource()
	{	
		return this.source;
	}
}
