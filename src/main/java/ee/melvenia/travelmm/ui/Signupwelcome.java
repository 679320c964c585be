/*
 * Welcome screen shown after a non-demo signup, offering to open a web page in a browser or to
 * start the player. Either button clears the "userview" flag that Signup set and sends the
 * default-mode broadcast. The screen does not finish itself.
 */
package ee.melvenia.travelmm.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.Utilities;

public class Signupwelcome extends Player_base implements View.OnClickListener {

    private static final String TAG = "Signupwelcome";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Eventlog.Logerror(null, TAG, "start...");

        setContentView(R.layout.activity_signupwelcome);

        Button cmdStartBrowser = (Button) findViewById(R.id.cmdStartbrowser);
        cmdStartBrowser.setOnClickListener(this);

        Button cmdStartPlayer = (Button) findViewById(R.id.cmdStartplayer);
        cmdStartPlayer.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        // One editor collects the change, and a single apply after the switch saves it for either
        // button.
        SharedPreferences prefs = getSharedPreferences("ee.melvenia.travelmm.options", MODE_PRIVATE);
        SharedPreferences.Editor prefseditor = prefs.edit();

        int id = view.getId();

        switch (id) {

            case R.id.cmdStartbrowser:

                prefseditor.putBoolean("userview", false);

                Eventlog.Logerror(null, TAG, "cmdStartBrowser click()");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opened through an ACTION_VIEW intent, so whichever app handles web links shows
                // the page.
                intent.setData(Uri.parse("https://www.website.example"));
                startActivity(intent);

                Utilities.DefaultModeBroadcast(this);

                break;

            case R.id.cmdStartplayer:

                prefseditor.putBoolean("userview", false);

                Eventlog.Logerror(null, TAG, "cmdStartPlayer click()");

                // Unlike the browser button, this path starts no activity itself; only the
                // broadcast is sent.
                Utilities.DefaultModeBroadcast(this);

                break;

        }
        prefseditor.apply();
    }
}
