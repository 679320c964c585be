/*
 * Holds one weather record in one of two forms: current conditions, with a single temperature and
 * the current flag set, or a forecast day, with min and max temperatures and a date. Unit getters
 * pick Celsius or Fahrenheit, and getWeekday turns the date into a short day name in the language
 * chosen by LanguageID.
 */
package ee.melvenia.travelmm.lib;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

public class Weatherinfo {

	private  String  observation_time;
	/**
	 * temp_C and temp_F are set only by the current-conditions constructor, and the min/max fields
	 * only by the forecast constructor; the others stay 0.
	 */
	private  int  temp_C, temp_F, weatherCode;
	private  String  weatherIconUrl;
	private  Date date = null;
	private  int  tempMaxC;
	private  int  tempMinC;
	private  int  tempMaxF;
	private  int  tempMinF;
	private boolean current = false;
	private String city = null;
	/**
	 * Ordered Sunday first to match Calendar.DAY_OF_WEEK, where 1 is Sunday.
	 */
	private String[] paevad_est = {"P","E","T","K","N", "R", "L"};
	private String[] paevad_eng = {"Su","Mo","Tu","We","Th","Fr", "Sa"};
	/**
	 * Indexed by LanguageID minus 1: 1 selects the Estonian-style names, and 2 and 3 both select
	 * the English ones.
	 */
	private ArrayList<String[]> paevad;
	private int LanguageID;
	
	public Weatherinfo(String observation_time, int temp_C, int temp_F, int weatherCode,
            String weatherIconUrl, int langID) {
	    super();
	    this.observation_time = observation_time;
	    this.temp_C = temp_C;
	    this.temp_F = temp_F;
	    this.weatherCode = weatherCode;
	    this.weatherIconUrl = weatherIconUrl;
	    current = true;
	    // A non-null epoch date, so date comparisons in Weather.getDay do not hit a null.
	    date = new Date(0);
	    LanguageID = langID;
	    paevad = new ArrayList<String[]>();
	    paevad.add(paevad_est); 
	    paevad.add(paevad_eng);
	    paevad.add(paevad_eng);
	}

	/**
	 * Leaves current false; date may be null when the XML date did not parse.
	 */
	public Weatherinfo(Date date, int tempMinC, int tempMaxC, int tempMinF,int tempMaxF,
            int weatherCode, String weatherIconUrl, int langID) {
	    super();
	    this.date = date;
	    this.tempMaxC = tempMaxC;
	    this.tempMinC = tempMinC;
	    this.tempMaxF = tempMaxF;
	    this.tempMinF = tempMinF;
	    this.weatherCode = weatherCode;
	    this.weatherIconUrl = weatherIconUrl;
	    LanguageID = langID;
	    paevad = new ArrayList<String[]>();
	    paevad.add(paevad_est); 
	    paevad.add(paevad_eng);
	    paevad.add(paevad_eng);
	}

	public String getObservationime(){
		return this.observation_time;
	}
	
	public int getWeathercode(){
		return this.weatherCode;
	}
	
	/**
	 * Only exactly "C" returns Celsius; any other unit returns Fahrenheit.
	 */
	public int  getTemp(String unit){
		if (unit.equals("C"))
			return temp_C;
		else
			return temp_F;
	}
	
	public int  getMinTemp(String unit){
		if (unit.equals("C"))
			return tempMinC;
		else
			return tempMinF;
	}
	
	public int  getMaxTemp(String unit){
		if (unit.equals("C"))
			return tempMaxC;
		else
			return tempMaxF;
	}
	
	public Date getDate(){
		return date;
	}
	
	public boolean getCurrent(){
		return current;
	}
	
	public String getWeathericonurl(){
		return weatherIconUrl;
	}
	
	public String getCity(){
		return  city;
	}
	
	public void setCity(String city){
		this.city = city;
	}
	
	/**
	 * For example, a Wednesday gives DAY_OF_WEEK 4, index 3, and so "K" for language 1 or "We" for
	 * language 2.
	 */
	public String getWeekday(){
		Calendar cal=Calendar.getInstance();;
		cal.setTime(date);
		int day = cal.get(Calendar.DAY_OF_WEEK);
		return paevad.get(LanguageID-1)[day-1];
	}
}
