package ee.melvenia.travelmm.yld;

import ee.melvenia.travelmm.lib.Eventlog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video-wall state for the device update. Directcommand marks it active while it runs and keeps
 * the session counts and reconnections; the wall player writes the latencies of its time sync.
 * SyncService sends toJSONString() only while it is active.
 */
public class WallMonitorData {

	private static final String TAG = "WallMonitorData";

	private boolean active = false;
	private int sessions = 0;
	private int activesessions = 0;
	private int reconnections = 0;
	// Half round trip of the last accepted time sync sample, in ms
	private int latency = 0;
	// Half round trip of the last sample, accepted or not, in ms
	private int currentlatency = 0;

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setSessions(int sessions) {
		this.sessions = sessions;
	}

	public void setActivesessions(int activesessions) {
		this.activesessions = activesessions;
	}

	public void increseReconnections() {
		reconnections++;
	}

	public void setLatency(int latency) {
		this.latency = latency;
		this.currentlatency = latency;
	}

	public void setCurrentLatency(int currentlatency) {
		this.currentlatency = currentlatency;
	}

	public String toJSONString() {
		JSONObject json = new JSONObject();
		try {
			json.put("active", active);
			json.put("sessions", sessions);
			json.put("activesessions", activesessions);
			json.put("reconnections", reconnections);
			json.put("latency", latency);
			json.put("currentlatency", currentlatency);
		} catch (JSONException e) {
			Eventlog.Logerror(0, TAG, "toJSONString", e.getMessage());
		}
		return json.toString();
	}
}
