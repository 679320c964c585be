package ee.melvenia.travelmm.obj;

import ee.melvenia.travelmm.lib.Eventlog;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A start trigger of a play item. Type follows the item attribute it came from: 1 manual (108),
 * 2 scheduled (110), 4 webhook (109), 5 NFC (153), 6 any touch (163), 7 beacon (165), 8 touch
 * (164). Key is what a start request must match (Playeritem.checkStartkey).
 */
public class Trigger implements Cloneable {

	private static final String TAG = "Trigger";

	public int Type;
	public String Key;
	public int ItemID = 0;
	public int LanguageID = 0;
	/** Weakest beacon signal that starts the item; the default lets any signal through. */
	public float Rssi = -9000;
	/** A new trigger replaces the playing item when its Priority is equal or higher. */
	public int Priority = 0;
	/** 1 queues the item when it loses on priority. */
	public int Conflict = 0;
	/** Play at once instead of queueing. */
	public boolean Immediate = false;
	/** Start even when the item is the one playing. */
	public boolean Ignore = false;
	/** The interrupted item resumes where it was. */
	public boolean Resume = false;
	/** The interrupted item resumes and goes first in the priority queue. */
	public boolean Continue = false;

	/**
	 * From an item attribute value. A JSON object (the beacon attribute 165 always is one) gives
	 * the fields by their lower-case names: key, rssi, priority, conflict, immediate, ignore,
	 * resume, continue; a flag may be true/false or 1/0. Any other value is the key itself.
	 */
	public Trigger(int type, String rules) {
		Type = type;
		Key = rules;
		if (rules == null) return;
		try {
			Object json = new JSONTokener(rules).nextValue();
			if (json instanceof JSONObject) {
				JSONObject o = (JSONObject) json;
				Key = o.has("key") ? o.getString("key") : null;
				Rssi = (float) o.optDouble("rssi", Rssi);
				Priority = o.optInt("priority", Priority);
				Conflict = o.optInt("conflict", Conflict);
				Immediate = getFlag(o, "immediate");
				Ignore = getFlag(o, "ignore");
				Resume = getFlag(o, "resume");
				Continue = getFlag(o, "continue");
			}
		} catch (JSONException e) {
			Eventlog.Logerror(0, TAG, "Trigger type:" + type, e.getMessage());
		}
	}

	/**
	 * A beacon trigger of one item, as Player collects them for the beacon scan.
	 */
	public Trigger(String key, int itemid, float rssi, int priority, int conflict, int languageid,
			boolean immediate, boolean ignore, boolean resume, boolean cont) {
		Type = 7;
		Key = key;
		ItemID = itemid;
		Rssi = rssi;
		Priority = priority;
		Conflict = conflict;
		LanguageID = languageid;
		Immediate = immediate;
		Ignore = ignore;
		Resume = resume;
		Continue = cont;
	}

	private static boolean getFlag(JSONObject o, String name) {
		Object v = o.opt(name);
		if (v instanceof Number) return ((Number) v).intValue() != 0;
		return o.optBoolean(name, false);
	}

	public Trigger Clone() throws CloneNotSupportedException {
		return (Trigger) super.clone();
	}
}
