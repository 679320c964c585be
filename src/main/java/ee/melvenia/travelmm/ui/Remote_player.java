/*
 * Holds a layout and its params as public fields that the constructor leaves null.
 */
package ee.melvenia.travelmm.ui;

import android.widget.LinearLayout;

public class Remote_player
{
    public LinearLayout.LayoutParams remoteplayerparams;
    public LinearLayout remoteplayer;

    public Remote_player()
    {
    }
}
