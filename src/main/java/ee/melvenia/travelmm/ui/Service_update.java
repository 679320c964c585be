/*
 * Downloads an application update in the background while keeping the screen on, then hands the
 * downloaded file to the installer helper. The version code of the installed package is read from
 * the package manager and passed to Updater before the check and download.
 */
package ee.melvenia.travelmm.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.update.Updater;
import ee.melvenia.travelmm.update.Utilsupdate;

public class Service_update extends Player_base {

    private static final String TAG = "Service_update";
    TextView textStatus;
    int size = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_update);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        textStatus = (TextView) findViewById(R.id.txtStatus);
        textStatus.setText("Downloading...");
		new Update().execute();
    }

    private class Update extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {

            String binfile = null;

            try {
                PackageManager manager = Service_update.this.getPackageManager();
                // This throws when that package is not installed; the catch below then leaves
                // binfile null.
                PackageInfo info = manager.getPackageInfo("ee.melvenia.travelmm.wiscreen", 0);
                int earvcode = info.versionCode;

                Updater updater = new Updater(null, earvcode, Service_update.this.getBaseContext());

                binfile = updater.CheckandDownload();

            } catch (Exception e) {

                // The logging call is wrapped again so that a failure while logging the first
                // error is itself logged instead of escaping the task.
                try {
                    Eventlog.Logerror(4, TAG, "" + e.getMessage());

                } catch (Exception c) {
                    Eventlog.Logerror(0, TAG, "checkUpdate()", c.getMessage());
                }
            }

            return binfile;
		}
		
		@Override
		protected void onPostExecute(String binfile) {

			Eventlog.Logerror(4, TAG, "start apk: " + binfile);

            // Called with whatever doInBackground returned, including null after any failure; the
            // status text keeps its initial value throughout.
            Utilsupdate.InstallApkManually(binfile, Service_update.this.getApplicationContext());
		}
    }
}
