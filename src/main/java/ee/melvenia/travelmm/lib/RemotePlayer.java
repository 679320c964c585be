/*
 * Playback controls for a player that is driven from elsewhere.
 */
package ee.melvenia.travelmm.lib;

public interface RemotePlayer {

	void play(int type);
	void next();
	void previous();
	void pause();
	void setType(int type);
	void setCategory(String category);
}
