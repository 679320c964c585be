/*
 * Reads weather XML from a configured url through Utilities.getStringFromFile, parses it into a
 * list of Weatherinfo records, and serves temperature, city, weekday and weather-code strings from
 * that list. Load starts a RetrieveWeatherTask once, or on a Timer every refreshinterval seconds.
 * The task parses the XML in doInBackground, and onPostExecute swaps the shared weatherinfo list
 * and notifies every registered listener through the composite. All getters read the latest list
 * and the shared tempunit, and return an empty string until a load has produced matching data. Set
 * the interval and listeners before Load, and call Close to stop repeated loads.
 */
package ee.melvenia.travelmm.lib;

import android.net.ParseException;
import android.os.AsyncTask;

import ee.melvenia.travelmm.yld.Utilities;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Weather {

	private static final String TAG = "Weather"; 
	
	/**
	 * Replaced as a whole by each successful load. The current-conditions entry, when present,
	 * comes first, followed by one entry per forecast day in XML order.
	 */
	public  ArrayList<Weatherinfo> weatherinfo = new ArrayList<Weatherinfo>();
	/**
	 * Created eagerly, so the null checks in onPostExecute always pass; it fans each event out to
	 * the registered listeners.
	 */
	private CompositeWeatherLoadedListener weatherinfocompletelistener = new CompositeWeatherLoadedListener();
	/**
	 * In seconds; zero or less means Load fetches once and sets no timer.
	 */
	private int refreshinterval;
	private Timer loadtimer;
	private String url;
	public boolean Started = false;
	private int iconsetnumber = 1;
	private String tempunit = "C";
	private int LanguageID ;
	
	/**
	 * Commas are percent-encoded by splitting and rejoining, so "a,b,c" becomes "a%2Cb%2Cc".
	 * String.split drops trailing empty pieces, so "a,b," gives "a%2Cb". LangID is handed to every
	 * Weatherinfo to choose weekday names.
	 */
	public Weather(String url, int LangID){
		this.url="";
		String[] ar = url.split(",");
		
		for (int i=0;i<ar.length;i++){
			if (i==0)
				this.url += ar[i];
			else
				this.url += "%2C"+ar[i];
		}
		
		LanguageID = LangID;
		
	}
	
	public void setRefreshInterval(int seconds){
		 refreshinterval = seconds;
	}

	/**
	 * Only entries built by the current-conditions constructor carry the current flag. Null means
	 * nothing has loaded yet, or the XML had no current_condition.
	 */
	public Weatherinfo getCurrent(){
		for (Weatherinfo info : weatherinfo) {
			if (info.getCurrent())
				return info;
		}
		
		return null;
	}

	/**
	 * For example, 5 with unit "C" gives "5°C".
	 */
	public String getCurrentTempString(){
		
		Weatherinfo info = getCurrent();
		if (info != null)
			return info.getTemp(tempunit) + "°" + tempunit;
		
		return  "";
	}
	
	public String getCurrentTempWithoutUnitString(){
		
		Weatherinfo info = getCurrent();
		if (info != null)
			return info.getTemp(tempunit) + "°";
		
		return  "";
	}
	
	public String getCurrentTempUnitString(){
		
		Weatherinfo info = getCurrent();
		// The unit is shown only once a current entry exists, which keeps it consistent with the
		// temperature getters.
		if (info != null)
			return tempunit;
		
		return  "";
	}
	
	public String getLocationString(){
		
		Weatherinfo info = getCurrent();
		if (info != null)
			return info.getCity();
		
		return  "";
	}
	
	public String getDayMinTempWithoutUnitString(int daysfromtoday){
		
		Weatherinfo info = getDay(daysfromtoday);
		if (info != null)
			return info.getMinTemp(tempunit) + "°";
		
		return  "";
	}

	public String getDayMaxTempWithoutUnitString(int daysfromtoday){
		
		Weatherinfo info = getDay(daysfromtoday);
		if (info != null)
			return info.getMaxTemp(tempunit) + "°";
		
		return  "";
	}

	/**
	 * For example, min -2 and max 4 in "C" give "-2°C...4°C".
	 */
	public String getDayTempString(int daysfromtoday){
		
		Weatherinfo info = getDay(daysfromtoday);
		if (info != null)
			return info.getMinTemp(tempunit) + "°" + tempunit + "..." + info.getMaxTemp(tempunit) + "°" + tempunit;
		
		return  "";
	}

	public String getDayWeekdayString(int daysfromtoday){
		
		Weatherinfo info = getDay(daysfromtoday);
		if (info != null)
			return info.getWeekday();
		
		return  "";
	}

	public String getDayWeatherCodeString(int daysfromtoday){
		
		Weatherinfo info = getDay(daysfromtoday);
		if (info != null)
			return info.getWeathercode() + "";
		
		return  "";
	}

	
	/**
	 * Builds local midnight of today plus the offset (0 is today, 1 is tomorrow) and matches
	 * entries by exact millisecond equality. This works because forecast dates come from
	 * SimpleDateFormat in the default time zone, which also yields local midnight. Entries whose
	 * date failed to parse are skipped.
	 */
	public Weatherinfo getDay(int daysfromtoday){
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, daysfromtoday);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date wantedday = new Date(cal.getTimeInMillis());
		
		for (Weatherinfo info : weatherinfo) {
			if (info.getDate() != null && info.getDate().compareTo(wantedday) == 0)
				return info;
		}
		
		return null;
	}
	
	public void Load(){
		Eventlog.Logerror(null, TAG, "Load, interval:" + refreshinterval);
		Eventlog.Logerror(null, TAG, "Load, url:" + url);
		Started = true;
		
		// The timer fires immediately and then every interval times 1000 ms, starting a fresh
		// AsyncTask from the timer thread on each tick.
		if (refreshinterval > 0){
			loadtimer = new Timer();
			loadtimer.schedule(new TimerTask() {
				public void run() {
					new RetrieveWeatherTask().execute(url);
				}
			}, 0, 1000*Weather.this.refreshinterval);
		}else{
			new RetrieveWeatherTask().execute(url);
		}
	}
	
	public void setWeatherIconset(int iconsetnumber){
		this.iconsetnumber = iconsetnumber;
	}
	
	/**
	 * Exactly "C" selects Celsius values. Any other string selects Fahrenheit and is still
	 * appended verbatim as the unit label.
	 */
	public void setWeatherTempunit(String unit){
		tempunit = unit;
	}
	
	public int getWeatherIconset(){
		return iconsetnumber;
	}
	
	/**
	 * Adds rather than replaces, so each call registers one more listener and a listener added
	 * twice is notified twice.
	 */
	public void setWeatherLoadedListener(WeatherLoadedListener listener){
		weatherinfocompletelistener.setWeatherLoadedListener(listener);
	}
	
	/**
	 * Forwards each event to its listeners in registration order.
	 */
	class CompositeWeatherLoadedListener implements Weather.WeatherLoadedListener{
		
		private List<Weather.WeatherLoadedListener> registeredListeners = new ArrayList<Weather.WeatherLoadedListener>();
		public void setWeatherLoadedListener(Weather.WeatherLoadedListener listener){
			registeredListeners.add(listener);
		}
		
		@Override
		public void WeatherLoadingComplete() {
			for (Weather.WeatherLoadedListener listener : registeredListeners){
				listener.WeatherLoadingComplete();
			}
		}

		@Override
		public void WeatherLoadingError() {
			for (Weather.WeatherLoadedListener listener : registeredListeners){
				listener.WeatherLoadingError();
			}
		}
	}

	private class RetrieveWeatherTask extends AsyncTask<String, Void, ArrayList<Weatherinfo>> {

		@Override
		protected ArrayList<Weatherinfo> doInBackground(String... xmlurl) {
			Eventlog.Logerror(null, TAG, "refresh");
			ArrayList<Weatherinfo> ar = new ArrayList<Weatherinfo>();
			String strxml ="";
			try {
				// Reads from the instance url; a read failure leaves strxml as "", so the parse
				// branch below still runs and logs its own error.
				strxml= Utilities.getStringFromFile(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (strxml != null){
			
				try {

					Document doc = XMLfunctions.XMLfromString(strxml);
					NodeList nodeslist = doc.getElementsByTagName("request");
					Eventlog.Logerror(null, TAG, "request nodes:" + nodeslist.getLength());
					
					String city = null;
					if (  nodeslist.getLength() >  0){
						Element e = (Element) nodeslist.item(0);
						String type = XMLfunctions.getValue(e, "type");
						Eventlog.Logerror(null, TAG, "request type:" + type);
						// The city is kept only when the request type is exactly "City", and it is
						// attached only to the current entry.
						if (type.equals("City")){
							city = XMLfunctions.getValue(e, "query");
						}
						Eventlog.Logerror(null, TAG, "request city:" + city);
					}
					
					nodeslist = doc.getElementsByTagName("current_condition");
					Element e = null;
					String  observation_time;
					int  temp_C , temp_F, weatherCode;
					String  weatherIconUrl;
					Weatherinfo wi;
					// Only the first current_condition element is used.
					if(nodeslist.getLength()>0){
						e = (Element)nodeslist.item(0);
						observation_time = XMLfunctions.getValue(e,"observation_time");
						temp_C = Integer.parseInt(XMLfunctions.getValue(e,"temp_C"));
						temp_F = Integer.parseInt(XMLfunctions.getValue(e,"temp_F"));
						weatherCode = Integer.parseInt(XMLfunctions.getValue(e,"weatherCode"));
						weatherIconUrl = XMLfunctions.getValue(e,"weatherIconUrl");
						wi = new Weatherinfo(observation_time, temp_C, temp_F, weatherCode, weatherIconUrl,LanguageID );
						wi.setCity(city);
						ar.add(wi);
					}

					Date date;
					
					int  tempMaxC;
					int  tempMinC;
					int  tempMaxF;
					int  tempMinF;
					NodeList nodes = doc.getElementsByTagName("weather");
					for(int i=0;i < nodes.getLength();i++){
						e = (Element)nodes.item(i);
						String d = XMLfunctions.getValue(e,"date");
						// A date that fails to parse leaves the entry with a null date; it is
						// still added but can never be found by getDay.
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						date = null;
						try {
							date = new Date(df.parse(d).getTime());
						} catch (ParseException | java.text.ParseException pe){
							String debugmessage = "strdate="+d+" "+pe.getMessage() ;
							Eventlog.Logerror(1, TAG, debugmessage, null);;
						}
						tempMaxC = Integer.parseInt(XMLfunctions.getValue(e,"maxtempC"));
						tempMinC = Integer.parseInt(XMLfunctions.getValue(e,"mintempC"));
						tempMaxF = Integer.parseInt(XMLfunctions.getValue(e,"maxtempF"));
						tempMinF = Integer.parseInt(XMLfunctions.getValue(e,"mintempF"));
						weatherCode = Integer.parseInt(XMLfunctions.getValue(e,"weatherCode"));
						weatherIconUrl = XMLfunctions.getValue(e,"weatherIconUrl");
						ar.add(new Weatherinfo(date,tempMinC, tempMaxC, tempMinF, tempMaxF, weatherCode, weatherIconUrl, LanguageID));
					}
				
					return ar;
				} catch (Exception ex) {
					Eventlog.Logerror(1, TAG, "RetrieveWeatherTask", ex.getMessage() + " xml:"+ strxml);
				}
			}else{
				Eventlog.Logerror(1, TAG, "RetrieveWeatherTask", "weather data refresh error." );
			}
			
			return null;

		}
		
		/**
		 * Runs on the main thread. A null result keeps the previous list, so after an earlier
		 * success a failed refresh still reports WeatherLoadingComplete with the old data. A parse
		 * that found no elements replaces the list with an empty one and reports an error.
		 */
		protected void onPostExecute(ArrayList<Weatherinfo> ar) {
			
			if (ar !=null){
				weatherinfo = ar;
			}
			
			if (weatherinfocompletelistener != null){
				if(weatherinfo != null ){
					if (weatherinfo.size()> 0){
						// Logs the city of the first entry, which is the current entry when one
						// was parsed.
						Eventlog.Logerror(null, TAG, "city:"+weatherinfo.get(0).getCity());
						weatherinfocompletelistener.WeatherLoadingComplete();
					}
				}
			}
			
			if (weatherinfocompletelistener != null){
				// Error is reported only when no data at all is available, never alongside a
				// complete event for the same result.
				if(weatherinfo == null || weatherinfo.size() == 0 ){
					weatherinfocompletelistener.WeatherLoadingError();
				}
			}

        }
	}
	
	/**
	 * Tasks already running still finish and update the list; Load can start a new timer
	 * afterwards.
	 */
	public void Close(){
		if (loadtimer != null)
			loadtimer.cancel();
		loadtimer = null;
	}

	/**
	 * Callbacks arrive from onPostExecute, on the main thread.
	 */
	public interface WeatherLoadedListener extends EventListener {
		public void WeatherLoadingComplete();
		public void WeatherLoadingError();
	}
}
