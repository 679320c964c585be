package ee.melvenia.travelmm.lib;

import ee.melvenia.travelmm.obj.Trigger;

import java.util.ArrayList;

/**
 * The beacon triggers of the loaded playlist. Player clears the list and fills it again from the
 * items' beacon trigger attributes each time the playlist is updated.
 */
public class BeaconTriggers extends ArrayList<Trigger> {

	private static final long serialVersionUID = 1L;

}
