package ee.melvenia.travelmm.lib;

/**
 * A beacon of the customer: its title and serial (the MAC address the scan reports), the last
 * seen signal strength and when it was seen (SystemClock.elapsedRealtime(), 0 = not yet).
 */
public class Beacon {
	public String Title;
	public String Serial;
	public float Rssi;
	public long Lastseen;

	public Beacon(String title, String serial, float rssi, long lastseen)
	{
		Title = title;
		Serial = serial;
		Rssi = rssi;
		Lastseen = lastseen;
	}
}
