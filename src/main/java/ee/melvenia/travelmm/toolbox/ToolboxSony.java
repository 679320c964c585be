/*
 * Drives a display through JSON requests posted to its REST API at the address getHost reads from
 * preferences, and installs APKs through a platform broadcast. Each remote method builds an object
 * with id, method, a params array and version, sends it with a new WebClientSony plus the
 * pre-shared key held in AppState, then reads the first element of the reply's "result" array.
 * Success means that element echoes the request id, or for power state carries a known "status".
 * Parse and reply errors are logged and end as false or -1. Several methods return fixed values
 * without contacting the display.
 */
package ee.melvenia.travelmm.toolbox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.update.Splash;
import ee.melvenia.travelmm.yld.AppState;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is Sony's toolbox
 */
public class ToolboxSony {
	
	//Constants
	private static final String TAG = "Toolbox"; //Log tag

	//Address of the display's REST API: option sonyhost, by default the display itself
	public static String getHost(Context context){
		return context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE).getString("sonyhost", "http://127.0.0.1");
	}

	//Screenshots are not supported, the call is only logged
	public static void TakeScreenshot(String filename, Context context){
		Eventlog.Logerror(4, TAG, "TakeScreenshot");
	}
	
	//Install apk with the Sony install broadcast, the splash screen is shown unless it is left on screen already
	public static boolean InstallApk(String fullPathApkFileTo, int DelayOFF_ON_Seconds, boolean KeepScreenON, Context context, boolean LeaveSplashOnScreen){
		Eventlog.Logerror(4, TAG, "install:"+fullPathApkFileTo);
		// The splash activity is started from a plain Context, which is why FLAG_ACTIVITY_NEW_TASK
		// is added; without it Android refuses the start.
		if(!LeaveSplashOnScreen){
			Intent spintent = new Intent(context, Splash.class);
			spintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(spintent);
		}		
		Intent intent = new Intent("com.sony.dtv.b2b.intent.action.INSTALL_APK");
		intent.setDataAndType(Uri.fromFile(new File(fullPathApkFileTo)), "application/vnd.android.package-archive" );
		context.sendBroadcast(intent);
		// True only means the broadcast was sent, not that the package was installed.
		return true;
	}
	
	//Reboot the device
	public static void Reboot(final Context context){
		Eventlog.Logerror(4, TAG, "reboot");
		
		//Make JSONary PARAMS
		//NO PARAMS needed
		JSONArray params = new JSONArray();
		
		//Build up JSON request
		JSONObject json = new JSONObject();
		// JSONObject.put throws only for a null key or a non-finite number, so with these
		// constants this catch does not fire.
		try{
			// The reply is matched against this id below; getString turns a numeric 10 into "10",
			// so the string comparison still matches.
			json.put("id", 10);
			json.put("method", "requestReboot");
			json.put("params", params);
			json.put("version", "1.0");
		}catch (JSONException e) { e.printStackTrace(); }
		
		Boolean ok = false;
		String requestString = json.toString();
		Eventlog.Logerror(4, TAG, "WSX reqstr:"+requestString);
		WebClientSony wc = new WebClientSony();
		// The cast to AppState sits outside any try, so if the application object is another class
		// the exception reaches the caller.
		String resstr = wc.Send(getHost(context) + "/sony/system", requestString, ((AppState)AppState.getAppContext()).safetypin);
		try{
			Eventlog.Logerror(4, TAG, "WSX resstr:"+resstr);
			// A null reply from Send or a reply without "result" (for example an error object)
			// throws here and is caught below, leaving ok false.
			JSONArray result = new JSONObject(resstr).getJSONArray("result");
			if(result.length()>0){
				if(result.getJSONObject(0).has("id")){
					// Example: {"result":[{"id":10}]} sets ok to true; {"result":[]} or a
					// different id leaves it false.
					if(result.getJSONObject(0).getString("id").equals("10")){ok = true;}
				}
			}
		}
		catch (JSONException e) {Eventlog.Logerror(0, TAG, "WSX resstr:"+resstr);}
		catch (Exception e) {Eventlog.Logerror(0, TAG, "WSX resstr:"+resstr);}
		// The outcome is only logged; Reboot returns nothing, so callers cannot tell whether the
		// reboot was accepted.
		Eventlog.Logerror(4, TAG, "WSX requestReboot:"+ok);
		return;
	}
	
	//Check if Display is on or standby
	public static int getDisplayState(Context context){
		Eventlog.Logerror(4, TAG, "display state");
		
		//Make JSONArray PARAMS
		//NO PARAMS needed
		JSONArray params = new JSONArray();
		
		//Build up JSON request
		JSONObject json = new JSONObject();
		try{
			json.put("id", 50);
			json.put("method", "getPowerStatus");
			json.put("params", params);
			json.put("version", "1.0");
		}catch (JSONException e) { Eventlog.Logerror(0, TAG, "getDisplayState", e.getMessage()); }
		
		// -1 is also the result when the request fails or the reply carries any status other than
		// the two handled below.
		int state = -1; //-1=don't know, 1=on, 0=standby
		String requestString = json.toString();
		Eventlog.Logerror(4, TAG, "WSX reqstr:"+requestString);
		WebClientSony wc = new WebClientSony();
		String resstr = wc.Send(getHost(context) + "/sony/system", requestString, ((AppState)AppState.getAppContext()).safetypin);
		try{
			Eventlog.Logerror(4, TAG, "WSX resstr:"+resstr);
			JSONArray result = new JSONObject(resstr).getJSONArray("result");
			if(result.length()>0){
				if(result.getJSONObject(0).has("status")){
					// Example: {"result":[{"status":"active"}]} gives 1, "standby" gives 0, and
					// any other status keeps -1.
					if(result.getJSONObject(0).getString("status").equals("active")){state = 1;	} //Screen is ON
					else if(result.getJSONObject(0).getString("status").equals("standby")){state = 0;} //Screen is OFF
				}
			}
		}
		catch (JSONException e) {Eventlog.Logerror(0, TAG, "WSX resstr:"+resstr);}
		catch (Exception e) {Eventlog.Logerror(0, TAG, "WSX resstr:"+resstr);}
		
		Eventlog.Logerror(4, TAG, "WSX getDisplayState:"+state);
		return state;
	}
	
	//Power On the display
	public static boolean setDisplayOn(Context context){
		Eventlog.Logerror(4, TAG, "display on");
		
		//Make JSONary
		JSONArray params = new JSONArray();
		JSONObject params_pair1 = new JSONObject(); 
		try{
			// The params array holds one object with a JSON boolean, giving [{"status":true}].
			params_pair1.put("status", true);
			params.put(params_pair1);
		}catch (JSONException e) { e.printStackTrace(); } 
		//write Json request
		JSONObject json = new JSONObject();
		try{
			// The same id 55 is used by setDisplayOff and setLEDStatus, so the reply check only
			// confirms that a response to a 55 request came back.
			json.put("id", 55);
			json.put("method", "setPowerStatus");
			json.put("params", params);
			json.put("version", "1.0");
		}catch (JSONException e) { e.printStackTrace(); }
		
		Boolean ok = false;
		String requestString = json.toString();
		Eventlog.Logerror(4, TAG, "WSX reqstr:"+requestString);
		WebClientSony wc = new WebClientSony();
		String resstr = wc.Send(getHost(context) + "/sony/system", requestString, ((AppState)context.getApplicationContext()).safetypin);
		try{
			Eventlog.Logerror(4, TAG, "WSX resstr:"+resstr);
			JSONArray result = new JSONObject(resstr).getJSONArray("result");
			if(result.length()>0){
				if(result.getJSONObject(0).has("id")){
					if(result.getJSONObject(0).getString("id").equals("55")){ok = true;}
				}
			}
		}
		catch (JSONException e) {Eventlog.Logerror(0, TAG, "WSX resstr:"+resstr);}
		catch (Exception e) {Eventlog.Logerror(0, TAG, "WSX resstr:"+resstr);}
		Eventlog.Logerror(4, TAG, "WSX setDisplayOn:"+ok);
		return ok;
	}
	
	//Power OFF the display
	public static boolean setDisplayOff(Context context){
		// Delegates with a zero delay.
		return setDisplayOff(context,0);
	}	
	public static boolean setDisplayOff(Context context, int delayedSeconds){
		Eventlog.Logerror(4, TAG, "display off");
		
		//Make JSONary
		JSONArray params = new JSONArray();
		JSONObject params_pair1 = new JSONObject(); 
		try{
			// Same request as setDisplayOn except the boolean is false.
			params_pair1.put("status", false);
			params.put(params_pair1);
		}catch (JSONException e) { e.printStackTrace(); }
		//write Json request
		JSONObject json = new JSONObject();
		try{
			json.put("id", 55);
			json.put("method", "setPowerStatus");
			json.put("params", params);
			json.put("version", "1.0");
		}catch (JSONException e) { e.printStackTrace(); }
		
		Boolean ok = false;
		String requestString = json.toString();
		Eventlog.Logerror(4, TAG, "WSX reqstr:"+requestString);
		WebClientSony wc = new WebClientSony();
		String resstr = wc.Send(getHost(context) + "/sony/system", requestString, ((AppState)context.getApplicationContext()).safetypin);
		try{
			Eventlog.Logerror(4, TAG, "WSX resstr:"+resstr);
			JSONArray result = new JSONObject(resstr).getJSONArray("result");
			if(result.length()>0){
				if(result.getJSONObject(0).has("id")){
					if(result.getJSONObject(0).getString("id").equals("55")){ok = true;}
				}
			}
		}
		catch (JSONException e) {Eventlog.Logerror(0, TAG, "WSX resstr:"+resstr);}
		catch (Exception e) {Eventlog.Logerror(0, TAG, "WSX resstr:"+resstr);}
		Eventlog.Logerror(4, TAG, "WSX setDisplayOff:"+ok);
		return ok;
	}
	
	//Set all LED indicator modes (Demo, AutoBrightnessAdjust, Dark, Off) to "False"; the status argument is only logged
	public static boolean setLEDStatus(Context context, int LEDStatus){
		Eventlog.Logerror(4, TAG, "setLEDStatus status:"+LEDStatus);
		
		//Make JSONary
		JSONArray params = new JSONArray();
		
		//Demo
		JSONObject params_pair1 = new JSONObject(); 
		// Each mode gets the string "False", not a JSON boolean; the array keeps the insertion
		// order Demo, AutoBrightnessAdjust, Dark, Off.
		try{
			params_pair1.put("mode", "Demo");
			params_pair1.put("status", "False");
			params.put(params_pair1);
		}catch (JSONException e) { e.printStackTrace(); }
		
		//AutoBrightnessAdjust
		JSONObject params_pair6 = new JSONObject(); 
		try{
			params_pair6.put("mode", "AutoBrightnessAdjust");
			params_pair6.put("status", "False");
			params.put(params_pair6);
		}catch (JSONException e) { e.printStackTrace(); }
		
		//Dark
		JSONObject params_pair2 = new JSONObject(); 
		try{
			params_pair2.put("mode", "Dark");
			params_pair2.put("status", "False");
			params.put(params_pair2);
		}catch (JSONException e) { e.printStackTrace(); } 
		
		//Off
		JSONObject params_pair4 = new JSONObject(); 
		try{
			params_pair4.put("mode", "Off");
			params_pair4.put("status", "False");
			params.put(params_pair4);
		}catch (JSONException e) { e.printStackTrace(); } 
		
		//write Json request
		JSONObject json = new JSONObject();
		try{
			json.put("id", 55);
			json.put("method", "setLEDIndicatorStatus");
			json.put("params", params);
			json.put("version", "1.0");
		}catch (JSONException e) { e.printStackTrace(); }
		
		Boolean ok = false;
		String requestString = json.toString();
		Eventlog.Logerror(4, TAG, "WSX reqstr:"+requestString);
		WebClientSony wc = new WebClientSony();
		String resstr = wc.Send(getHost(context) + "/sony/system", requestString, ((AppState)context.getApplicationContext()).safetypin);
		try{
			Eventlog.Logerror(4, TAG, "WSX resstr:"+resstr);
			JSONArray result = new JSONObject(resstr).getJSONArray("result");
			if(result.length()>0){
				if(result.getJSONObject(0).has("id")){
					if(result.getJSONObject(0).getString("id").equals("55")){ok = true;}
				}
			}
		}
		catch (JSONException e) {Eventlog.Logerror(0, TAG, "WSX resstr:"+resstr);}
		catch (Exception e) {Eventlog.Logerror(0, TAG, "WSX resstr:"+resstr);}
		Eventlog.Logerror(4, TAG, "WSX setDisplayOff:"+ok);
		return ok;
	}
	
	//Set speaker audio level
	public static boolean setAudioLevel(Context context,	int audioLevel0to100){
		//Make JSONary
		JSONArray params = new JSONArray();
		JSONObject params_pair1 = new JSONObject(); 
		try{
			// The level is sent as a decimal string exactly as given, for example 35 becomes "35";
			// no range check is made here.
			params_pair1.put("volume", "" + audioLevel0to100);
			params_pair1.put("target", "speaker");
			params.put(params_pair1);
		}catch (JSONException e) { e.printStackTrace(); }
		//write Json request
		JSONObject json = new JSONObject();
		try{
			json.put("id", 601);
			json.put("method", "setAudioVolume");
			json.put("params", params);
			json.put("version", "1.0");
		}catch (JSONException e) { e.printStackTrace(); }
		
		Boolean ok = false;
		String requestString = json.toString();
		Eventlog.Logerror(4, TAG, "WSX reqstr:"+requestString);
		WebClientSony wc = new WebClientSony();
		// Volume goes to the audio service path, unlike the power and LED calls that use
		// /sony/system.
		String resstr = wc.Send(getHost(context) + "/sony/audio", requestString, ((AppState)context.getApplicationContext()).safetypin);
		try{
			Eventlog.Logerror(4, TAG, "WSX resstr:"+resstr);
			JSONArray result = new JSONObject(resstr).getJSONArray("result");
			if(result.length()>0){
				if(result.getJSONObject(0).has("id")){
					// Here the id is compared as an int; getInt also accepts "601" given as a
					// string.
					if(result.getJSONObject(0).getInt("id")==601){ok = true;}
				}
			}
		}
		catch (JSONException e) {e.printStackTrace();}
		catch (Exception e) {e.printStackTrace();}
		Eventlog.Logerror(4, TAG, "WSX setAudioVolume:"+ok);
		return ok;
		
	}
	
	/**
	 * Builds a fixed label string; none of its parts are read from the device.
	 */
	public static String getPlatform(Context context){
		String scipVersion="";
		String scipBuildVersion ="";
		String forMbootvers = "";
		return "SCIP version:"+scipVersion +" "+scipBuildVersion+" version:"+forMbootvers;  
	}
	
	public static String getModel(Context context){
		String model = "";
		String swVersion = "";
		String displayModel = "";
		return "Model:"+model +" Firmware version:"+swVersion+" "+displayModel;  
	}
	
	
	
	
	//Not supported on this platform
	public static boolean setLightSensor(Context context, boolean lightsensr){  return false;}
	/**
	 * Expects input shaped like {"settings":{"AudioVolume":40}}; only the volume is applied.
	 */
	public static boolean setDisplaySettings(Context context, String settingsJSON){
		//Get Audio value from settings JSON and set it
		try {
			Eventlog.Logerror(4, TAG, "settings:"+settingsJSON);
			JSONObject ssettings = new JSONObject(settingsJSON).getJSONObject("settings");
			// A missing key or a non-numeric value throws and skips the audio step; getInt accepts
			// a numeric string such as "40".
			int audio = ssettings.getInt("AudioVolume");
			Eventlog.Logerror(4, TAG, "audio:"+audio);
			// The boolean from setAudioLevel is discarded, and the method returns true even if
			// parsing or sending failed.
			setAudioLevel(context, audio);
			Eventlog.Logerror(4, TAG, "audio OK");
			Eventlog.Logerror(4, TAG, " set Displaysettings done");
		}catch(JSONException e) {e.printStackTrace();}catch (Exception e) {e.printStackTrace(); }
		return true;
	}
	
	//Not supported on this platform, fixed values are returned
	public static int getLightSensor(Context context){return -1;}
	public static int getTemperature(Context context){return -1111;}
	public static int getAudioLevel(Context context){return -1;}
	public static boolean setInputSource(Context context, String inputPort){ return false;}
	private static String getTextdata(byte buffer[]){return "";}
}
