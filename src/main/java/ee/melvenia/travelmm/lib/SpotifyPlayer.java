package ee.melvenia.travelmm.lib;

public class SpotifyPlayer
{

    /**
     * The callback URI uses the app's own "travelmm" scheme.
     */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String REDIRECT_URI = "travelmm://callback";
    private static final String TAG = "SpotifyPlayer";
}
