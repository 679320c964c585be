/*
 * Keeps a per-day play log in the shared in-memory usage list held by AppState, where a
 * UsageEvent's status is a mode plus an offset that marks what kind of record it is. createStart
 * opens a running record when an item starts playing. createEnd closes it and folds the played
 * time into per-mode total and unsent records. For resumable items with time left, createEnd also
 * leaves an interrupted record that getInterruptedEvent can find later. loadUsage pulls stored
 * rows into the list and empties the table, and saveUsage writes completed records back and asks
 * SyncService to send them.
 */
package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;

import ee.melvenia.travelmm.data.UsageDbAdapter;
import ee.melvenia.travelmm.obj.UsageEvent;
import ee.melvenia.travelmm.serv.SyncService;
import ee.melvenia.travelmm.yld.AppState;

import java.util.Calendar;
import java.util.Iterator;

public class Usage {
	private static final String	TAG	= "Usage";


	/**
	 * Does nothing unless itemId is positive. A running record's Start is today's midnight and its
	 * End is the moment play began; createEnd later subtracts that End from the current time to
	 * get the played length.
	 */
	public static void createStart(int mode, int itemId, int itemchildId, Playeritem item)
	{

			if(itemId>0)
			{
			AppState g = (AppState)AppState.getAppContext();
			try 
			{
				
				Playeritem myitm = item.Clone();
				
				Calendar now = Calendar.getInstance();
				// Zeroing the time fields gives today's local midnight, the day key that the
				// running and daily lookups compare with Start, so a record started before
				// midnight stops matching after it.
				now.set(Calendar.HOUR_OF_DAY, 0);
				now.set(Calendar.MINUTE,0);
				now.set(Calendar.SECOND,0);
				now.set(Calendar.MILLISECOND,0);
				long start = now .getTimeInMillis();				
				
				// A fresh instance is needed because now was moved back to midnight above.
				now =  Calendar.getInstance();
				long end = now .getTimeInMillis();
				
				boolean exists = false;
				Iterator<UsageEvent> it = g.getLogUsage().iterator();
				while(it.hasNext())
				{
					UsageEvent u = it.next();
					// Same item, same day and still running in this mode: a restart only moves End
					// to now instead of adding a second running record.
					if(u.ItemID()==itemId && u.ItemchildID() == itemchildId && u.Start()==start && u.Counter()==0 && u.Status()==(mode+1000))
					{
						exists = true;
						u.setEnd(end);
						Eventlog.Logerror(1,"Usage work log already exists", "itemid:"+itemId+" itemchildid:"+itemchildId+" myslot:"+mode);
						break;
					}
					
				}
				
				if(!exists)
				{
				
					g.addLogusage(new UsageEvent(
							itemId,
							itemchildId,
							start,
							end,
							0,
							mode+1000,
							0,
							myitm
							));
				}
				
			} 
			catch (Exception e) 
			{
				// Any failure, such as a null item, is logged and the start is not recorded.
				Eventlog.Logerror(0,"Usage", "createStart", e.getMessage());
			}
			}
		
	}
	
	/**
	 * Returns the ItemID of the first record still running today in this mode, or 0 when none
	 * matches or the lookup throws.
	 */
	public static int getCurrentitemid(int mode)
	{
		int retval = 0;
		
		AppState g = (AppState)AppState.getAppContext();
		
		try 
		{
				Calendar now = Calendar.getInstance();
				now.set(Calendar.HOUR_OF_DAY, 0);
				now.set(Calendar.MINUTE,0);
				now.set(Calendar.SECOND,0);
				now.set(Calendar.MILLISECOND,0);
				long start = now .getTimeInMillis();					
				
				Iterator<UsageEvent> it = g.getLogUsage().iterator();
				while(it.hasNext())
				{
					UsageEvent u = it.next();
					if(u.Start()==start && u.Counter()==0 && u.Status()==(mode+1000))
					{
						retval = u.ItemID();
						break;
					}
				}
				
		} 
		catch (Exception e) 
		{
			Eventlog.Logerror(0,"Usage", "getCurrentitemid", e.getMessage());
		}

		
		return retval;
	}
	
	/**
	 * Same search as getCurrentitemid, but returns the stored Playeritem, or null when none
	 * matches.
	 */
	public static Playeritem getCurrentitem(int mode)
	{
		Playeritem retval = null;
		
		AppState g = (AppState)AppState.getAppContext();
		
		
		try 
		{
				Calendar now = Calendar.getInstance();
				now.set(Calendar.HOUR_OF_DAY, 0);
				now.set(Calendar.MINUTE,0);
				now.set(Calendar.SECOND,0);
				now.set(Calendar.MILLISECOND,0);
				long start = now .getTimeInMillis();					
				
				Iterator<UsageEvent> it = g.getLogUsage().iterator();
				while(it.hasNext())
				{
					UsageEvent u = it.next();
					if(u.Start()==start && u.Counter()==0 && u.Status()==(mode+1000))
					{
						retval = u.Item();
						break;
					}
				}				
				
				
		} 
		catch (Exception e) 
		{
			Eventlog.Logerror(0,"Usage", "getCurrentitem", e.getMessage());
		}
		
		
		return retval;
	}
	
	/**
	 * Finds the interrupted record left by createEnd for the same item and child in this mode.
	 * Unlike the running lookups it ignores Start, so a record from an earlier day still matches.
	 * Returns null when none is found or the search throws.
	 */
	public static UsageEvent getInterruptedEvent(int mode, Playeritem item_)
	{
		UsageEvent retval = null;
		
		AppState g = (AppState)AppState.getAppContext();
		
		try {
			Iterator<UsageEvent> it = g.getLogUsage().iterator();
			while(it.hasNext())
			{
				UsageEvent u = it.next();

				if(u.Status()==(100000+mode) && u.ItemID()==item_.ItemID && u.ItemchildID() == item_.ItemchildID)
				{
					retval = u;
					break;
				}
			}
		} 
		catch (Exception e) 
		{
			Eventlog.Logerror(0,"Usage", "getInterruptedEvent", e.getMessage());
		}
		
		return retval;
	}
	
	public static void UsageInterruptedClear()
	{
		try 
		{
			AppState g = (AppState)AppState.getAppContext();
			// Walks from the end by index so that removing entry i does not shift entries not yet
			// visited. Interrupted records of every mode are cleared and removed.
			int i = g.getLogusageCount()-1;
			while(i>=0)
			{
				UsageEvent u = g.getLogUsage().get(i);
				if(u.Status()>=100000)
				{
					u.Itemclear();
					synchronized(g.getLogUsage())
					{
						g.getLogUsage().remove(i);
					}
				}
					
				i--;
			}
		} 
		catch (Exception e) 
		{
			Eventlog.Logerror(0,"Usage", "UsageInterruptedClear", e.getMessage());
		}
	}

	
	/**
	 * Removes the given record under the list's lock, as every other removal here does.
	 */
	public static void clearEvent(UsageEvent item)
	{
		
		AppState g = (AppState)AppState.getAppContext();
		try 
		{
			synchronized(g.getLogUsage())
			{
				g.getLogUsage().remove(item);
			}
		} 
		catch (Exception e) 
		{
			Eventlog.Logerror(0,"Usage", "clearEvent", e.getMessage());
		}
	}
	
	
	/**
	 * Logs one line per record. dper is the mean seconds per play: Duration 90000 with Counter 3
	 * gives 30s, and it is 0 when Counter is 0, which avoids dividing by zero.
	 */
	public static void dump()
	{
		AppState g = (AppState)AppState.getAppContext();
		Iterator<UsageEvent> ui = g.getLogUsage().iterator();		
		while(ui.hasNext())
		{
			UsageEvent b = ui.next();
			Eventlog.Logerror(5,"Usage", "UDUMP:"+b.ItemID()+" status:"+b.Status()+" c:"+b.Counter()+" dur:"+(b.Duration()/1000)+"s dper:"+(b.Counter()>0?(b.Duration()/b.Counter()/1000):0)+"s");
		}
	}
	
	// Status offsets: mode+1000 running, mode+10000 unsent, mode+100000 interrupted (resumable)
	public static void createEnd(int mode, int durationcarriedfwd)
	{
		AppState g = (AppState)AppState.getAppContext(); 
		
		try 
		{
			// A non-negative mode closes today's running record for that mode. A negative mode
			// discards every running record of all modes without counting them.
			if(mode>=0)
			{

				Calendar now = Calendar.getInstance();
				now.set(Calendar.HOUR_OF_DAY, 0);
				now.set(Calendar.MINUTE,0);
				now.set(Calendar.SECOND,0);
				now.set(Calendar.MILLISECOND,0);
				long start = now .getTimeInMillis();		
				
				now = Calendar.getInstance();
				
				long end  = now.getTimeInMillis();
				
				boolean hittask=false;
				
				int itemid=0;
				int itemchildid =0;
				int length = 0;
				Iterator<UsageEvent> it = g.getLogUsage().iterator();
				while(it.hasNext())
				{
					UsageEvent u = it.next();
						
					if(u.Counter()==0 && u.Status()==(mode+1000) && u.Start()==start)
					{
						itemid = u.ItemID();
						itemchildid = u.ItemchildID();
						if(length<(24*60*60*1000))
						{
							// Played milliseconds since createStart set End: End at 10:00:00 and
							// now 10:02:00 gives 120000.
							length = (int) (end-u.End());
						}
						// Lenght is compared with length/1000, so it is taken as seconds here.
						// With Lenght 300 and 120000 ms played, 300-120=180 exceeds 5, so an
						// interrupted record is kept carrying durationcarriedfwd plus this play's
						// length.
						if(u.Item().getResume() && u.Item().Lenght-length/1000>5)
						{
							Playeritem myitm = u.Item().Clone();
							UsageEvent ue = new UsageEvent(
									itemid,
									itemchildid,
									start,
									end,
									0,
									(mode+100000),
									(durationcarriedfwd+length),
									myitm									
									);
							g.addLogusage(ue);
						}
						
						// The running record is removed, and the loop stops right after so the
						// iterator is not advanced over the changed list.
						u.Itemclear();
						synchronized(g.getLogUsage())
						{					
							g.getLogUsage().remove(u);
							hittask=true;
						}
						break;
					}	
				}
				
				// hittask stays false when nothing was running in this mode today, so no play is
				// counted.
				if(hittask)
				{
					boolean found=false;
					boolean unsentfound=false;
					Iterator<UsageEvent> itr = g.getLogUsage().iterator();
					while(itr.hasNext())
					{
						UsageEvent mu = itr.next();
						
						// Status below 1000 is a per-mode total and 10000 to 99999 is an unsent
						// record. Both of this mode get this play added; running and interrupted
						// events and other modes are skipped.
						if(mu.ItemID() == itemid && mu.ItemchildID() == itemchildid 
								&& mu.Start()==start && (mu.Status()==mode || mu.Status()==(10000+mode)))
						{
							mu.increaseCounter();
							mu.addDuration(length);
							if(mu.Status()==mode)
							{
								found=true;
							}
							else if(mu.Status()==(10000+mode))
							{
								unsentfound=true;
							}
						}	
					}
					
					
					// On the first play of this item today in this mode, a new total record is
					// added holding this play and its length.
					if(!found)
					{
						g.addLogusage(
							new UsageEvent(
								itemid,
								itemchildid,
								start,
								(long)0,
								1,
								mode,
								length							
								)
						);
					}
					
					// Likewise, an unsent record for this mode is added holding this play when
					// none exists yet.
					if(!unsentfound)
					{
						g.addLogusage(
							new UsageEvent(
								itemid,
								itemchildid,
								start,
								(long)0,
								1,
								(10000+mode),
								length							
								)
						);						
					}
				}
			}
			else
			{
				int ui =g.getLogusageCount();
				
				// Uses the same backward index walk as UsageInterruptedClear; the log reports the
				// milliseconds elapsed since each removed record's play began.
				int i= ui-1;
				while(i>=0)
				{
					UsageEvent u = g.getLogUsage().get(i);
					// Only running records qualify: Counter 0 and a status from 1000 to 9999, in
					// any mode.
					if(u.Counter()==0 && u.Status()>=1000 && u.Status()<10000)
					{
						synchronized(g.getLogUsage())
						{
							g.getLogUsage().remove(i);
						}
						Eventlog.Logerror(1,"Usage", "remove usageevent", "itemid:"+u.ItemID()+" duration: "+(Calendar.getInstance().getTimeInMillis()-u.End()));
					}
					i--;
				}

			}
		} 
		catch (Exception e) 
		{
			Eventlog.Logerror(0,"Usage", "createEnd", e.getMessage());
		}
		
		
	}
	
	/**
	 * Sums Counter over today's records for the item and child with status 10000 or more, which
	 * takes in unsent records of every mode and skips per-mode totals. Unsent counters of 2 in
	 * mode 0 and 3 in mode 1 give 5. Returns 0 when the search throws.
	 */
	public static int getItemUsageCounterToday(int itemid, int itemchildid)

	{
		AppState g = (AppState)AppState.getAppContext(); 
		int retval = 0;

		
		try 
		{
					Calendar now = Calendar.getInstance();
					now.set(Calendar.HOUR_OF_DAY, 0);
					now.set(Calendar.MINUTE,0);
					now.set(Calendar.SECOND,0);
					now.set(Calendar.MILLISECOND,0);
					long start = now .getTimeInMillis();		
							
					Iterator<UsageEvent> it = g.getLogUsage().iterator();
					while(it.hasNext())
					{
						UsageEvent u = it.next();
						if(u.Status()>=10000 && u.ItemID()==itemid && u.ItemchildID()==itemchildid && u.Start()==start)
						{
							retval+=u.Counter();
						}
					}
					return retval;
		} 
		catch (Exception e) 
		{
			Eventlog.Logerror(0,"Usage", "fetchUnsent", e.getMessage());
			return 0;
		}
		
	}
	
	/**
	 * Starts SyncService with the usagelogsend extra set to 1; the sending itself is done by the
	 * service.
	 */
	public static void Send()
	{
		AppState g = (AppState)AppState.getAppContext();
		Context ctx = g.getApplicationContext();
		Intent sintent = new Intent(ctx,SyncService.class);
		sintent.putExtra("usagelogsend", 1);
		ctx.startService(sintent);
	}
	
	/**
	 * Copies every stored row into the in-memory list and then deletes all rows, so records live
	 * only in memory until saveUsage writes them again. If reading throws, deleteAll is skipped
	 * and the rows stay; the cursor and database are closed either way.
	 */
	public static void loadUsage()
	{
		Cursor cursor = null;
		
		UsageDbAdapter db = null;        
		try 
		{
	   	 	AppState g = (AppState)AppState.getAppContext();
	   	 	db = new UsageDbAdapter(g.getApplicationContext());
	   	 	db.open();
	   	 	cursor = db.fetchUsage();
	   	 	while(cursor.moveToNext()) 
	   	 	{
	   	 		UsageEvent usage = new UsageEvent(
	   	 				cursor.getInt(cursor.getColumnIndex("_id")),
	   	 				cursor.getInt(cursor.getColumnIndex("itemid")),
	   	 				cursor.getInt(cursor.getColumnIndex("itemchildid")),
	   	 				cursor.getLong(cursor.getColumnIndex("start")),
	   	 				0L,
	   	 				cursor.getInt(cursor.getColumnIndex("speed")),
	   	 				cursor.getInt(cursor.getColumnIndex("status")),
	   	 				cursor.getInt(cursor.getColumnIndex("course")));
	   	 		g.addLogusage(usage);
	   	 	}	        
	   	 	db.deleteAll();
		} 
		catch (SQLiteDatabaseLockedException e) 
		{
			Eventlog.Logerror(0,TAG,"Logerror()", e.getMessage(), e, 0, 0);
		}
		catch (Exception e) 
		{
			Eventlog.Logerror(0,TAG,"Logerror()", e.getMessage(), e, 0, 0);
		}
        finally
        {
           if(cursor != null)
        	cursor.close();
           if(db != null)
        	db.close();
     
        }
    }
	 public static void saveUsage()
	 {
		 
		 UsageDbAdapter db = null; 
	        try 
	        {
	        	AppState g = (AppState)AppState.getAppContext();
	        	
	   	 		db = new UsageDbAdapter(g.getApplicationContext());
	   	 		db.open();
	   	 		
	   	 		Iterator<UsageEvent> it = g.getLogUsage().iterator();
	   			while(it.hasNext())
	   			{	
	   				UsageEvent u = it.next();	
	   				// Only completed records are written; loadUsage deleted the rows of those it
	   				// loaded. Interrupted events stay in memory only.
	   				if(u.Counter()>0 && u.Status() < 100000)
	   				{
		   				db.logUsage(
		   						u.ItemID(),
		   						u.ItemchildID(),
		   						u.Start(),
		   						u.Counter(),
		   						u.Status(),
		   						u.Duration()
		   						);
	   				}
	   			}
	   			
	   			
	   			// Send is reached only after every record was written without an exception; the
	   			// database is closed in either case.
	   			Send();
	        }
	        catch (SQLiteDatabaseLockedException e) 
	        {
	        	Eventlog.Logerror(null,TAG,"Logerror()" + e.getMessage());
	        } 
	        catch (Exception e) 
	        {
	        	Eventlog.Logerror(null,TAG,"Logerror()" + e.getMessage());
	        }
	        finally
	        {
	    	    if(db != null)
	        		db.close();
	        }
		 
	 }
}
