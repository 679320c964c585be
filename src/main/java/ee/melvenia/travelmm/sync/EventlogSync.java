/*
 * Uploads pending log events from the list held by AppState and, after a successful send, removes
 * exactly those events from it. Nothing happens unless ap.isConnected is set and getLogeventCount
 * is positive. Events are serialized into an upload document under a lock on the list, handed to
 * XMLfunctions through the static send_eventlog field, then sent. Removal matches by reference, so
 * events added during the upload stay queued. lasteventlogsent is stamped after every such
 * attempt, whether it succeeds, fails or throws.
 */
package ee.melvenia.travelmm.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;
import ee.melvenia.travelmm.obj.ErrorEvent;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilities;

import java.util.ArrayList;
import java.util.List;

public class EventlogSync {
	
	private static final String TAG = "EventlogSync";
	
	public EventlogSync (Context context) {

		AppState ap = (AppState)context.getApplicationContext();	

		SharedPreferences setting = context.getSharedPreferences("ee.melvenia.travelmm", 0);	
		String customerkey = setting.getString("customerkey", "");
		String host = setting.getString("host", "");

		if (ap.isConnected) 
		{ 
			try
			{
				XMLfunctions.Server_Uri = host;							
				
				if (ap.getLogeventCount()>0)	{

					List<ErrorEvent> logeventscopy = new ArrayList<ErrorEvent>();
					List<ErrorEvent> sentevents = new ArrayList<ErrorEvent>();

					StringBuilder data = new StringBuilder();
					data.append("<upload>");

					synchronized (ap.getLogEvent()) {
					for (ErrorEvent ee : ap.getLogEvent()) {

						if  (ee==null)  continue;  
						
						// Events with EventID 10000 or above are never added to sentevents, so
						// they stay in the list across uploads.
						if (ee.EventID() >=10000) continue;
						
						// The clone supplies the text, while the original goes into sentevents
						// because removal below compares references.
						ErrorEvent o = ee.Clone();
						
						logeventscopy.add(o);
						sentevents.add(ee);

						data.append("<eventlog>");

						data.append("<typeid>");
						data.append(o.TypeID());
						data.append("</typeid>");

						data.append("<timestamp>");
						data.append(o.Timestamp());
						data.append("</timestamp>");

						data.append("<tag>");
						data.append(o.Tag());
						data.append("</tag>");

						if (o.Message()!=null) {
							data.append("<message>");
							data.append((Utilities.EscapeXmlChars(o.Message())));
							data.append("</message>");
						}

						if (o.Description()!=null) {
							data.append("<description>");
							data.append((Utilities.EscapeXmlChars(o.Description())));
							data.append("</description>");
						}

						if (o.EventID()>0) {
							data.append("<eventid>");
							data.append(o.EventID());
							data.append("</eventid>");
						}

						if (o.ItemID()>0) {
							data.append("<itemid>");
							data.append(o.ItemID());
							data.append("</itemid>");
						}

						// ItemchildID is sent in a parentitemid element.
						if (o.ItemchildID()>0) {
							data.append("<parentitemid>");
							data.append(o.ItemchildID());
							data.append("</parentitemid>");
						}

						data.append("</eventlog>");
					}
					}

					data.append("</upload>");

					XMLfunctions.send_eventlog = data.toString();

					if (XMLfunctions.SendEventlog(customerkey)){						

						synchronized(ap.getLogEvent()) {

							// Walking from the end means remove(n) shifts only entries already
							// visited; for example, removing index 3 moves index 4 down, and index
							// 4 was checked first.
							for (int n = ap.getLogeventCount()-1; n>=0; n--) {

								if (ap.getLogEvent().get(n)!=null && containsSame(sentevents, ap.getLogEvent().get(n))) {
									ap.getLogEvent().remove(n); // remove sent event
								}
								else if (ap.getLogEvent().get(n)==null) {
									Eventlog.Logerror(0, TAG, "ap.getLogEvent().get(i)==null");
								}
							}
						}

						XMLfunctions.send_eventlog = null;
						Eventlog.deleteAll();
					}

					ap.lasteventlogsent = SystemClock.elapsedRealtime();
				}
			} catch  (Exception e) { 	
				ap.lasteventlogsent = SystemClock.elapsedRealtime();
				Eventlog.Logerror(0, TAG, e.getMessage());
			}
		}

	}

	private static boolean containsSame(List<ErrorEvent> list, ErrorEvent event) {
		for (ErrorEvent item : list) {
			// Matching uses identity, not equals: a clone or an equal-looking event never matches.
			if (item == event) return true;
		}
		return false;
	}

}
