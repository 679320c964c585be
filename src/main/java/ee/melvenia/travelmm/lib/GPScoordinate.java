/*
 * Holds one point or area, either a circle of Radius around Latitude and Longitude or a Width by
 * Height rectangle, plus an Exclude flag. Coverage tests a point that has its own radius against
 * this shape.
 */
package ee.melvenia.travelmm.lib;

import ee.melvenia.travelmm.yld.Utilities;

public class GPScoordinate {

    private static final String TAG = "GPScoordinate";

    public double Latitude;
    public double Longitude;
    public double Width;
    public double Height;
    public double Radius;
    public boolean Exclude = false;
    public String Tyyp;

    public GPScoordinate(double lat, double lng, double width, double height, boolean exclude) {
        Latitude = lat;
        Longitude = lng;
        Width = width;
        Height = height;
        Tyyp = "R";
        Exclude = exclude;
    }

    /**
     * Exclude is false here, and Tyyp is whatever the caller passes.
     */
    public GPScoordinate(double lat, double lng, double rad, String Tp) {
        Latitude = lat;
        Longitude = lng;
        Radius = rad;
        Tyyp = Tp;
        Exclude = false;
    }

    public GPScoordinate(double lat, double lng, double rad, boolean exclude) {
        Latitude = lat;
        Longitude = lng;
        Radius = rad;
        Tyyp = "C";
        Exclude = exclude;
    }


    /**
     * True only when latitude, longitude and radius are all above zero.
     */
    public boolean GPSenabled() {
        if (Latitude > 0.0 && Longitude > 0.0 && Radius > 0.0) return true;
        else
            return false;
    }


    @Override
    public String toString() {
        if ("R".equals(Tyyp)) return "Lat:" + Latitude + " Long:" + Longitude + " WxH:" + Width + "x" + Height;
        else
            return "Lat:" + Latitude + " Long:" + Longitude + " r:" + Radius;

    }

    /* params: GPScoordinate
    returns
    -1 - coverage exclude
    0 - no coverage
    1 - coverage
     */
    public int Coverage(GPScoordinate gpscoord) {
        int retval = 0;

        // Calculate range
        double range = Utilities.GeoCodeCalc.CalcDistance(this.Latitude, this.Longitude, gpscoord.Latitude, gpscoord.Longitude);
        switch (Tyyp) {
            case "R": //Rect, not checked
                break;
            case "C": //Circle
                // Allows for the query's own radius: with this.Radius 100, query Radius 20 and
                // distance 110, 110 - 20 = 90 ≤ 100, so the point counts as covered. Rectangles
                // always return 0.
                if (range - gpscoord.Radius <= this.Radius) {
                    retval = (Exclude) ? -1 : 1;
                }
                break;
        }

        return retval;
    }


}
