/*
 * Launches another installed app by its package name through Android's launch intent, logging the
 * package name first.
 */
package ee.melvenia.travelmm.lib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class Game {
    private static final String TAG = "Game";
    private PackageManager packageManager = null;
    private Context context = null;

    public Game(Context c)
    {
        context = c;
        packageManager = context.getPackageManager();
    }

    public void RunApp(GameItem gi)
    {
        try {
            Eventlog.Logerror(toString(), "Game", gi.Packagename);
            Intent menuIntFindjo = packageManager.getLaunchIntentForPackage(gi.Packagename);

            // A null intent means the package is not installed or has no launchable activity, so
            // nothing is started.
            if(menuIntFindjo != null)
            context.startActivity(menuIntFindjo);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "RunApp " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "RunApp " + e.getMessage());
        }
    }



}
