package ee.melvenia.travelmm.lib;

import java.util.ArrayList;

/**
 * The clocks of one world clock item, in the order they were added. Player_worldclock lays them
 * out by index.
 */
public class Clock {

	private ArrayList<Clockinfo> clocks = new ArrayList<Clockinfo>();

	public void addClock(Clockinfo clockinfo) {
		clocks.add(clockinfo);
	}

	public ArrayList<Clockinfo> getClocks() {
		return clocks;
	}
}
