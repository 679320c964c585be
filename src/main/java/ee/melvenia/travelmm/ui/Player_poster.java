/*
 * Poster playlist item built on Player_rss_poster_base. The constructor passes the item and
 * playlist size to the base, logs, and keeps the item cast to PlayeritemPoster.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.lib.PlayeritemPoster;
import ee.melvenia.travelmm.lib.Posterdata;

import java.util.ArrayList;

public class Player_poster extends Player_rss_poster_base {
    private static final String TAG = "ui.Player Player_poster";
    private Posterdata posterdata;
    private PlayeritemPoster posteritem;

    public Player_poster(Context context, Playeritem itemP, int playlistwidth, int playlistheight) {
        super(context, itemP, playlistwidth, playlistheight);
        Eventlog.Logerror(null, TAG, "start()");
        // The item must be a PlayeritemPoster, or the constructor throws a ClassCastException.
        this.posteritem = (PlayeritemPoster) itemP;
    }

    @Override
    public ArrayList<Player_rss_poster_base.NewsReaderItem> getDataItems(Playeritem itemZ) {
        return null;
    }
}
