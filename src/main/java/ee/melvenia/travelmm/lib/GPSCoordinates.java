/*
 * Parses a JSON area definition that holds a mode and a list of circles ("C") and rectangles
 * ("R"), each flagged as include or exclude. CoverageExists then tests a position by asking each
 * parsed shape through GPScoordinate.Coverage.
 */
package ee.melvenia.travelmm.lib;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSCoordinates {
    private static final String TAG = "GPSCoordinates";
    public int Mode = 0;
    private ArrayList<GPScoordinate> coordinates = null;


    public GPSCoordinates(String s) {
        try {

            JSONObject jobj = new JSONObject(s);
            Mode = jobj.getInt("mode");
            JSONArray jarr = jobj.getJSONArray("coords");
            coordinates = new ArrayList<GPScoordinate>();

            for (int i = 0; i < jarr.length(); i++) {
                JSONObject tmpobj = jarr.getJSONObject(i);
                GPScoordinate ts = null;
                // Entries with any other Tyyp are skipped. A missing key throws JSONException and
                // stops parsing, and the shapes read so far are kept.
                switch (tmpobj.getString("Tyyp")) {
                    case "C":
                        ts = new GPScoordinate(
                                tmpobj.getDouble("lat"),
                                tmpobj.getDouble("lng"),
                                tmpobj.getDouble("rad"),
                                tmpobj.getBoolean("exclude"));
                        break;
                    case "R":
                        ts = new GPScoordinate(
                                tmpobj.getDouble("lat"),
                                tmpobj.getDouble("lng"),
                                tmpobj.getDouble("width"),
                                tmpobj.getDouble("height"),
                                tmpobj.getBoolean("exclude"));
                        break;
                }
                if (ts != null)
                    coordinates.add(ts);
            }
        } catch (JSONException e) {
            Eventlog.Logerror(0, TAG, "GPSCoordinates()", e.getMessage() + " data:" + coordinates);
        } catch (Exception e) {
            Eventlog.Logerror(0, TAG, "GPSCoordinates()", e.getMessage() + " data:" + coordinates);
        } finally {
            // An empty result becomes null, so coordinates is null when parsing fails before the
            // list exists or when it yields no shapes.
            if (coordinates != null && coordinates.size() == 0) coordinates = null;
        }

    }

    /**
     * Needs coordinates to be non-null. A single exclude hit wins over any include: shapes
     * answering 1 then -1 give false, while 0 then 1 gives true.
     */
    public boolean CoverageExists(GPScoordinate gpscoord) {
        boolean inside = false;
        boolean insideExclude = false;
        for (int i = 0, imax = coordinates.size(); i < imax; i++) {
            int tmp = coordinates.get(i).Coverage(gpscoord);

            if (tmp == 1) inside = true;
            else if (tmp == -1) {
                insideExclude = true;
                break;
            }
        }
        return inside && !insideExclude;
    }

}
