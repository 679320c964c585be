/*
 * Formats the current instant as a time string and a date string for one city, each with its own
 * SimpleDateFormat pattern in the configured time zone. Both getters build a fresh formatter on
 * every call and return an empty string when their pattern is empty.
 */
package ee.melvenia.travelmm.lib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Clockinfo {
	
	public String City;
	public String Timeformat = "hh:mm";
	public String Dateformat = "dd.mm.yyyy";
	public String Timezone = "UTC";
	
	public Clockinfo(String city, String dateformat, String timeformat, String timezone){
		this.City = city;
		this.Dateformat = dateformat;
		this.Timeformat = timeformat;
		this.Timezone = timezone;
	}
	
	public String getTimestring(){
		String retval = "";
	    if(Timeformat.length()>0){
			SimpleDateFormat time = new SimpleDateFormat(Timeformat);
			// TimeZone.getTimeZone falls back to GMT for an unknown zone ID rather than throwing,
			// so a bad Timezone value still produces output.
			time.setTimeZone(TimeZone.getTimeZone(Timezone));
			retval = time.format(new Date());
		}
	    return retval;
	}
	public String getDatestring(){
		String retval = "";
	    if(Dateformat.length()>0){
			SimpleDateFormat date = new SimpleDateFormat(Dateformat);
			date.setTimeZone(TimeZone.getTimeZone(Timezone));
			retval = date.format(new Date());
		}
		return retval;
	}
	 
}
