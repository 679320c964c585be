/*
 * Wraps a Weather object for one display item and tracks whether its data has loaded.
 * createWeather builds it, the setters pass options to it, and loadWeather starts loading with a
 * listener that sets isLoaded or schedules a retry. copyWeather lets an item reuse another item's
 * Weather instead of loading again.
 */
package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.os.Handler;

import ee.melvenia.travelmm.yld.Itemtype;

import java.util.Date;

public class PlayeritemWeather extends Playeritem {
	
	// LogCat tag 
	private static final String TAG = PlayeritemWeather.class.getSimpleName();	
	
	private Weather weather=null;
	private String path;
	
	public PlayeritemWeather(
		String ScheduleItemID,String TemplateItemID,String ItemName, int x,
		int y, int w, int h, Itemtype itemtype, int ZOrder, long duration,
		Date startDate, Date endDate, int priority, boolean enabled,
		int TemplateitemID, String customData, Context context) {
		super(ScheduleItemID, TemplateItemID, ItemName, x, y, w, h, itemtype,
			ZOrder, duration, startDate, endDate, priority, enabled,
			TemplateitemID, customData, context);		
		this.path=ItemName;
		isLoaded=false;	
	}
	
	public PlayeritemWeather(String ScheduleItemID,String TemplateItemID,String ItemName, int x,  int y, int w,Itemtype itemtype, int ZOrder, int TemplateitemID, String customData,Context context) {
		super(ScheduleItemID,TemplateItemID, ItemName,x,y,w,itemtype, ZOrder,TemplateitemID,customData,context);
		this.path=ItemName;	
		isLoaded=false;
	}

	/**
	 * Must run before loadWeather or the option setters, which need the Weather object. A
	 * LanguageID of 0 or less falls back to language 2.
	 */
	public void createWeather(String strUrl, int chksum) {
		Eventlog.Logerror(null,TAG,"loadWeather");
		isLoaded=false;
		weather = new Weather(path, LanguageID>0?LanguageID:2);
		checksum+=chksum;
	}
	
	/**
	 * Registers the load callbacks and starts loading the weather data;
	 * a failed load is retried after 30 seconds
	 */
	public void loadWeather() {
		Eventlog.Logerror(null,"Weather","loadWeather "+ItemID);
		weather.setWeatherLoadedListener(new Weather.WeatherLoadedListener() {
			@Override
			public void WeatherLoadingComplete() {
				Eventlog.Logerror(null,TAG,"loadWeather "+ItemID+"WeatherLoadingComplete()");
				isLoaded=true;
			}

			@Override
			public void WeatherLoadingError() {
				Eventlog.Logerror(null,TAG,"loadWeather "+ItemID+"WeatherLoadingError()");
				  // new Handler() binds to the looper of the thread running this callback. The
				  // null check makes the retry do nothing if Close ran during the 30000 ms wait.
				  new Handler().postDelayed(new Runnable() {
			            public void run() {
			            	if (weather!=null) weather.Load();
			            }
			        }, 30000);
				isLoaded=false;
			}
	    });
		Eventlog.Logerror(null,"Weather","loadWeather "+ItemID);
		weather.Load();		
	}
	

	/**
	 * orig must be a PlayeritemWeather. Both items then share one Weather object, and this item
	 * starts with the original's loaded state. The listener set here marks the item loaded on
	 * completion and does nothing on error, so it schedules no retry.
	 */
	public void copyWeather(Playeritem orig)
	{
		PlayeritemWeather orgin=(PlayeritemWeather)orig;
		if (orgin.getWeater()!=null) {
			weather=orgin.getWeater();
			this.isLoaded=orig.isLoaded;
			if (this.isLoaded)Eventlog.Logerror(null,TAG,"copyWeather isLoaded true from start");
			weather.setWeatherLoadedListener(new Weather.WeatherLoadedListener() {
				@Override
				public void WeatherLoadingComplete() {
					Eventlog.Logerror(null,TAG,"copyWeather isLoaded true from feed complete");
					isLoaded=true;
				}
				@Override
				public void WeatherLoadingError() {
				}
		    });
		}else {
			Eventlog.Logerror(null,TAG,"copyRSS rss==null");
		}
	}
		
	public Weather getWeater(){ return weather; }
	public void setWeather(Weather weather){
		this.weather=weather;
	}
	
	/**
	 * Applies the interval and counts the checksum only after createWeather has run; the iconset
	 * setter behaves the same way.
	 */
	public void setWeatherRefreshInterval(int interval,int chksum){
		if (weather!=null) {
			weather.setRefreshInterval(interval);
			checksum+=chksum;
		}
	}
	
	public void setWeatherIconset(int iconsetID,int chksum){
		if (weather!=null) {
			weather.setWeatherIconset(iconsetID);
			checksum+=chksum;
		}
	}
	
	public void setWeatherTempunit(String tempunit,int chksum){
		// Upper-casing lets 'c' or 'f' through; any other value is logged and neither applied nor
		// counted.
		tempunit=tempunit.toUpperCase();
		if (!(tempunit.equals("C")||tempunit.equals("F"))) {
			Eventlog.Logerror(1,TAG,"setWeatherTempunit","tempunit:"+tempunit+" not accepted");
		} else 	if (weather!=null) {	
			weather.setWeatherTempunit(tempunit);
			checksum+=chksum;
		}
	}
	
		
	@Override
	public void Close() {
		// Because copyWeather shares the object, this also closes it for any item that copied it.
		if (weather!=null) weather.Close();
		weather=null;
		
		super.Close();
	}
	
	
}
