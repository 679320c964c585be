/*
 * Parses a JSON array of opening windows, each with sh, sm, eh, em and 0/1 flags mon through sun,
 * into Workinghour entries. ValidTime checks whether a time of day falls inside an enabled window
 * for today, and getNextTurnOnDelay computes the seconds until the next enabled window start. A
 * null list means unrestricted: ValidTime returns true, the delay is 0, the count is 0 and
 * toString returns "".
 */
package ee.melvenia.travelmm.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Workinghours {

	private static final String TAG = "Workinghours";
	/**
	 * Null when the JSON could not start parsing or yielded no entries.
	 */
	private ArrayList<Workinghour> workinghours = null;
	
	/**
	 * Any day flag other than 1 disables that day. An exception partway through keeps the entries
	 * already added.
	 */
	public Workinghours(String jsonWorkinghoursString){
		try {
			JSONArray jarray = new JSONArray(jsonWorkinghoursString);
			workinghours = new ArrayList<Workinghour>();
			for(int i=0; i < jarray.length(); i++ )
			{
			    JSONObject jobj = jarray.getJSONObject(i);
			    Workinghour wh = new Workinghour(jobj.getInt("sh"),jobj.getInt("sm"),jobj.getInt("eh"),jobj.getInt("em"));
			    wh.mon =1==jobj.getInt("mon");
			    wh.tue =1==jobj.getInt("tue");
			    wh.wed =1==jobj.getInt("wed");
			    wh.thu =1==jobj.getInt("thu");
			    wh.fri =1==jobj.getInt("fri");
			    wh.sat =1==jobj.getInt("sat");
			    wh.sun =1==jobj.getInt("sun");
			    workinghours.add(wh);
			}
			
		} catch (JSONException e) {
			Eventlog.Logerror(0, TAG,"Workinghours", e.getMessage() + " data:" + jsonWorkinghoursString);
		} catch (Exception e) {
			Eventlog.Logerror(0, TAG,"Timezone()", e.getMessage() + " data:" + jsonWorkinghoursString);
		}finally {
			// An empty array becomes null here, so it behaves as unrestricted.
			if (workinghours != null && workinghours.size()==0)
				workinghours = null;
		}
	}
	
	/**
	 * For each entry, finds the first enabled day whose start is still ahead, today's only before
	 * its start. The earliest delay over all entries is returned, skipped days included: at 07:00
	 * with start 08:30 on an enabled today it is 5400 s, at 09:00 with tomorrow enabled 84600 s.
	 */
	public int getNextTurnOnDelay(){
		if (workinghours != null){
			Calendar cal=Calendar.getInstance();
			int today = cal.get(Calendar.DAY_OF_WEEK);
			// Local milliseconds since midnight: UTC millis plus zone and DST offsets, modulo one
			// day; 07:00 local gives 25,200,000.
			long totaloffset = cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET);
			long actualtime =(cal.getTimeInMillis()+totaloffset)%  (1000*86400);
			// Stays 0 when no entry has any enabled day.
			int delay = 0;
			boolean found = false;
			for (int i=0;i<workinghours.size();i++){
				int weekday = today;
				// Runs eight steps so that today is checked again seven days later. An entry
				// enabled only today whose start has passed, such as 08:30 at 09:00, gets -1800 +
				// 604800 = 603000 s.
				for (int j=0;j<=7;j++){
					boolean dayison = false;
					if (weekday == Calendar.MONDAY && workinghours.get(i).mon){
						dayison = true;
					}
					if (weekday == Calendar.TUESDAY && workinghours.get(i).tue){
						dayison = true;
					}
					if (weekday == Calendar.WEDNESDAY && workinghours.get(i).wed){
						dayison = true;
					}
					if (weekday == Calendar.THURSDAY && workinghours.get(i).thu){
						dayison = true;
					}
					if (weekday == Calendar.FRIDAY && workinghours.get(i).fri){
						dayison = true;
					}
					if (weekday == Calendar.SATURDAY && workinghours.get(i).sat){
						dayison = true;
					}
					if (weekday == Calendar.SUNDAY && workinghours.get(i).sun){
						dayison = true;
					}
					// Today qualifies only before its start, while any later day qualifies
					// regardless of the time.
					if (dayison && (j>0 || workinghours.get(i).Start() > actualtime)){
						//next turn on =workinghours start
						int entrydelay = (int) ((workinghours.get(i).Start()-actualtime)/1000 + j*86400L);
						if (!found || entrydelay < delay){
							delay = entrydelay;
							found = true;
						}


						// Combined with the loop increment, this ends the search for this entry at
						// its first qualifying day.
						j=7;
					}else{
						weekday++;
						if (weekday > Calendar.SATURDAY)
							weekday = Calendar.SUNDAY;
					}
				}
			}
			

			Eventlog.Logerror(Log.INFO, TAG,"getNextTurnOnDelay:"+ delay + "s");
			return delay;
		}
		Eventlog.Logerror(Log.INFO, TAG, "getNextTurnOnDelay:0s");
		return 0;
	}
	
	/**
	 * time is compared with Start and End, so it must be milliseconds since local midnight. Only
	 * today's weekday from the system clock is checked, not the day the time belongs to. Both
	 * bounds are inclusive.
	 */
	public boolean ValidTime(long time){
		
		if (workinghours != null){
			Calendar cal=Calendar.getInstance();
			int weekday = cal.get(Calendar.DAY_OF_WEEK);
			for (int i=0;i<workinghours.size();i++){
				boolean dayison = false;
				if (weekday == Calendar.MONDAY && workinghours.get(i).mon){
					dayison = true;
				}
				if (weekday == Calendar.TUESDAY && workinghours.get(i).tue){
					dayison = true;
				}
				if (weekday == Calendar.WEDNESDAY && workinghours.get(i).wed){
					dayison = true;
				}
				if (weekday == Calendar.THURSDAY && workinghours.get(i).thu){
					dayison = true;
				}
				if (weekday == Calendar.FRIDAY && workinghours.get(i).fri){
					dayison = true;
				}
				if (weekday == Calendar.SATURDAY && workinghours.get(i).sat){
					dayison = true;
				}
				if (weekday == Calendar.SUNDAY && workinghours.get(i).sun){
					dayison = true;
				}
				String debugmessage= ""+workinghours.get(i).mon+"|"+workinghours.get(i).tue+"|"+workinghours.get(i).wed+"|"+workinghours.get(i).thu+"|"+workinghours.get(i).fri+"|"+workinghours.get(i).sat+"|"+workinghours.get(i).sun;
				if (dayison){
					// When start equals end the else branch runs, and its condition is true for
					// every time, so such a window covers the whole day.
					if (workinghours.get(i).Start() < workinghours.get(i).End()){
						if (time >= workinghours.get(i).Start() && time <= workinghours.get(i).End()){
							return true;
						}
					}else{
						// span passes midnight
						if (time <= workinghours.get(i).End() || time >= workinghours.get(i).Start()){
							return true;
						}
					}
				}
			}
			
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Produces "none" followed by "#" and each entry, for example
	 * "none#true|...|30600000|61200000"; a null list gives "".
	 */
	public String toString(){
		
		StringBuilder value = new StringBuilder("none");
		
		if (workinghours != null){

			for (Workinghour workinghour : workinghours) {
				value.append("#");
				value.append(workinghour.toString());

			}
		}else{
			return "";
		}
		
		return value.toString();
	}
	
	public int getCount(){

		if (workinghours != null){
			return workinghours.size();
		}else{
			return 0;
		}

	}
}
