package ee.melvenia.travelmm.lib;

import android.util.Log;

import ee.melvenia.travelmm.ui.Player_screen;

import java.util.ArrayList;

/**
 * Holds player screens and looks them up by ID or by status. Each search runs from the newest
 * entry back, so the most recently added match wins.
 */
public class Player_screens 
{
	private static final String TAG = "Player_screens";
	private ArrayList<Player_screen> screens;
	private long nextid = 1;
	
	public Player_screens()
	{
		screens = new ArrayList<Player_screen>();
	}
	
	public int getSize()
	{
		return screens.size();
	}
	
	/**
	 * The counter is incremented before it is assigned, so the first screen gets ID 2, then 3, and
	 * so on.
	 */
	public long add(Player_screen screen)
	{
		nextid++;
		screen.ID = nextid;
		screens.add(screen);
		return nextid;
	}
	
	public Player_screen getbyID(long ID)
	{
		Player_screen screen = null;
		int i;
		for(i = screens.size()-1; i >= 0; i--)
		{
			if(screens.get(i).ID == ID)
			{
				screen = screens.get(i);
				break;
			}
		}
		return screen;
	}

	/**
	 * Any status of 2 or lower counts as the prep screen.
	 */
	public Player_screen getPrepscreen()
	{
		Player_screen screen = null;
		int i;
		for(i = screens.size()-1; i >= 0; i--)
		{
			if(screens.get(i).status <= 2)
			{
				screen = screens.get(i);
				break;
			}
		}
		return screen;
	}
	
	public Player_screen getStartshowscreen()
	{
		Player_screen screen = null;
		int i;
		for(i = screens.size()-1; i >= 0; i--)
		{
			if(screens.get(i).status == 3)
			{
				screen = screens.get(i);
				break;
			}
		}
		return screen;
	}
	
	/**
	 * Removes every entry with this ID, not just the first. Walking backwards keeps the remaining
	 * indices valid after remove(i).
	 */
	public boolean removeScreen(long ID)
	{
		boolean found = false;
		int i;
		for(i = screens.size()-1; i >= 0; i--)
		{
			if(screens.get(i).ID == ID)
			{
				screens.remove(i);
				found = true;
			}
		}
		return found;
	}

	public Player_screen getShowscreen()
	{
		Player_screen screen = null;
		int i;
		for(i = screens.size()-1; i >= 0; i--)
		{
			if(screens.get(i).status == 4)
			{
				screen = screens.get(i);
				break;
			}
		}
		return screen;
	}

	/**
	 * Each screen is closed before it is dropped. The loop runs backwards for the same index
	 * reason as removeScreen.
	 */
	public void CloseandRemoveAll()
	{
		int i;
		for(i = screens.size()-1; i >= 0; i--)
		{
			Player_screen screen = screens.get(i);
			screen.Close();
			screens.remove(i);
		}
	}

	/**
	 * Each entry is logged twice, once under the given tag and once under TAG. An entry whose item
	 * is null will throw here.
	 */
	public void dump(String tag)
	{
		if(tag == null)tag=TAG;
		
		Eventlog.Logerror(4, tag, "start dump...", "");
		Eventlog.Logerror(4, TAG, "SWP start dump...");
		int i;
		for(i = 0; i < screens.size(); i++)
		{
			Eventlog.Logerror(4, tag, "dump: i:"+i+" id:"+screens.get(i).ID+" status:"+screens.get(i).status+" itemid:"+screens.get(i).item.ItemID , "");
			Eventlog.Logerror(4, TAG, "SWP dump: i:"+i+" id:"+screens.get(i).ID+" status:"+screens.get(i).status+" itemid:"+screens.get(i).item.ItemID);
		}
		Eventlog.Logerror(4, tag, "end dump...", "");
		Eventlog.Logerror(4, TAG, "SWP end dump...");
	}	
	

	public void dump2(String tag)
	{
		if(tag == null)tag=TAG;
		
		Log.d(tag, "NXX ==========================================");
		int i;
		for(i = 0; i < screens.size(); i++)
		{
			Log.d(tag, "NXX dump: i:"+i+" id:"+screens.get(i).ID+" status:"+screens.get(i).status+" itemid:"+screens.get(i).item.ItemID + " id:" + screens.get(i).ID );
		}
		Log.d(tag, "NXX ==========================================");
	}	
	
	public void dumpdebug(String tag)
	{
		if(tag == null)tag=TAG;
		
		Log.d(tag, "start dump...");
		int i;
		for(i = 0; i < screens.size(); i++)
		{
			Log.d(tag, "dump: i:"+i+" id:"+screens.get(i).ID+" status:"+screens.get(i).status+" itemid:"+screens.get(i).item.ItemID );
		}
		Log.d(tag, "end dump...");
	}
}
