/*
 * Uploads pending usage events from the shared in-memory log in AppState to the server, then
 * subtracts what was sent. While the log list is locked, events with Status below 1000 are cloned
 * into a local list and rendered as one upload XML string, so that list is a snapshot of what goes
 * out. The string is handed over through the static XMLfunctions.send_usage field before SendUsage
 * is called. Only when SendUsage returns true are the clones matched against the live log and
 * removed or reduced, after which Usage.dump runs. Any exception is logged and ends the pass.
 */
package ee.melvenia.travelmm.sync;

import android.content.Context;
import android.content.SharedPreferences;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Usage;
import ee.melvenia.travelmm.lib.XMLfunctions;
import ee.melvenia.travelmm.obj.UsageEvent;
import ee.melvenia.travelmm.yld.AppState;

import java.util.ArrayList;

public class UsageSync {
	private static final String TAG = "UsageSync";

	public  UsageSync(Context context) {
		// customer inf from prefs
    	SharedPreferences customerdata = context.getSharedPreferences("ee.melvenia.travelmm", 0);
		String customerkey = customerdata.getString("customerkey", "");	
		String host = customerdata.getString("host", "");
		// AppState is the global application context
		AppState appState = ((AppState) AppState.getAppContext());
		try {
			// construct xml usage for server
			XMLfunctions.Server_Uri = host;
			// The count is checked outside the lock, and an empty log skips building and sending
			// entirely.
			if (appState.getLogusageCount()>0)
			{ 
				ArrayList<UsageEvent> items = new ArrayList<UsageEvent>();
				StringBuilder usagexml = new StringBuilder();
		    	usagexml.append("<upload>");
		        
				// Locking on the log list object keeps other code that synchronizes on the same
				// list from changing events while they are read and cloned.
				synchronized (appState.getLogUsage()) {
				for (UsageEvent ud : appState.getLogUsage()) // eventsequence
				{
					// only events with status below 1000 are uploaded
					if (ud.Status() < 1000)
					{

						// The clone fixes the counter and duration that were sent. The live event
						// can keep growing after the upload, and the subtraction below relies on
						// these frozen values.
						UsageEvent ex = ud.Clone();
						items.add(ex);
						
						usagexml.append("<usage>");
						usagexml.append("<itemid>");
						usagexml.append(ex.ItemID());
						usagexml.append("</itemid>");
						usagexml.append("<itemchildid>");
						usagexml.append(ex.ItemchildID());
						usagexml.append("</itemchildid>");
						usagexml.append("<start>");
						usagexml.append(ex.Start());
						usagexml.append("</start>");
						usagexml.append("<counter>");
						usagexml.append(ex.Counter());
						usagexml.append("</counter>");
						// The Status value goes into the slot element.
						usagexml.append("<slot>");
						usagexml.append(ex.Status());
						usagexml.append("</slot>");
						usagexml.append("<duration>");
						usagexml.append(ex.Duration());
						usagexml.append("</duration>");
    					usagexml.append("</usage>");
					}
				}
				}
				usagexml.append("</upload>");
				
				XMLfunctions.send_usage = (usagexml.toString());

				Eventlog.Logerror(null, TAG, "start SendUsage()");
				// On failure send_usage keeps the built string and the log is left unchanged, so
				// the same events are offered again on the next run.
				if (XMLfunctions.SendUsage(customerkey))
			    {
					Eventlog.Logerror(null, TAG, "SendUsage() TRUE");
					// subtract the sent usage from the local usage log
					try {
						boolean bool;
						for (UsageEvent or : items) // eventsequence
						{
							//find from global log by matching...
							bool = false;
							// The lock is taken separately for each clone, so other code can
							// change the log between two clones.
							synchronized (appState.getLogUsage()){ 
								// The scan runs from the newest entry backwards and stops at the
								// first one with equal Status, ItemID and ItemchildID, so at most
								// one log entry is adjusted per sent clone.
								for (int i = appState.getLogusageCount()-1; i >= 0; i--) { 
									UsageEvent as = appState.getLogUsage().get(i);	
									if (as.Status() == or.Status()) {
										if (as.ItemID() == or.ItemID()) {
											// same itemchild
											if (as.ItemchildID() == or.ItemchildID()) {
												// remove fully sent event, otherwise decrement by the sent amount
												if (as.Counter() == or.Counter()) {
													appState.getLogUsage().remove(as);
												} else {
													// For example, if 3 counts and 30 duration were sent
													// while the live event has grown to 5 and 50, the
													// log is left with 2 and 20.
													as.setCounter(as.Counter() - or.Counter());
													as.setDuration(as.Duration() - or.Duration());
												}
												bool = true;
												break;
											}
										}
									}	 
								}
							}	 
							// A clone with no matching entry is only logged, and the remaining
							// clones are still processed.
							if (!bool) {
								Eventlog.Logerror(0, TAG, "usage event not found after sync itemid:"+ or.ItemID());
							}
						} // for loop entries
						 
						Usage.dump();
					} catch (Exception e) {
						Eventlog.Logerror(0, TAG, "after send syncing usage events", e.getMessage());
					}					
	                XMLfunctions.send_usage = null;
				} else {
					
					Eventlog.Logerror(1, TAG, "XMLfunctions.SendUsage()", "error");
				 }
    		}  // collection has events
		}  catch (Exception e) {
			Eventlog.Logerror(0, TAG, "UsageSync()", e.getMessage());
		}	
			
	} 

}
