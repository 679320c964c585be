/*
 * Shows every installed application that has a launch intent and starts the chosen one. onCreate
 * fills arraylist with one map per app, keyed "id" for the package name and "title" for its label,
 * and the SimpleAdapter shows only the title. A click looks up the launch intent again by package
 * name. The back key closes the screen.
 */
package ee.melvenia.travelmm.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Service_launcer extends Player_base {
	ArrayList<HashMap<String, String>> arraylist=new ArrayList<HashMap<String, String>>();
	SimpleAdapter adapter;
	ListView lv;
	private static final String TAG = "Service_launcer";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_launcer);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		final PackageManager pm=getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		String[] from = {"title"};
		int[] to = {R.id.activity_title};
	     
		for (ApplicationInfo packageInfo : packages) {
			// Packages without a launcher entry are skipped.
			if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null)
			{

		          Eventlog.Logerror(null, TAG,"Package title :" +  pm.getApplicationLabel(packageInfo));
		          HashMap<String,String> map=new HashMap<String, String>();
		          map.put("id", packageInfo.packageName);
		          map.put("title", pm.getApplicationLabel(packageInfo).toString());
		          arraylist.add(map);
		    	  
			}
		}
		
		lv=(ListView) findViewById(R.id.list);
		adapter= new SimpleAdapter(this,arraylist, R.layout.activity_service_launcer_row,from,to);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				HashMap<String, String> o = (HashMap<String, String>) lv.getItemAtPosition(position);
				
				Eventlog.Logerror(null, TAG, o.get("title"));
				// The launch intent is fetched again by package name and copied into a new Intent
				// before it is started.
				Intent LaunchIntent = new Intent(pm.getLaunchIntentForPackage(o.get("id")));
			    startActivity(LaunchIntent);
		    }
		});
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    
    	// Back finishes the activity and consumes the event; other keys get the default handling.
    	if(keyCode== KeyEvent.KEYCODE_BACK){
    		finish();
    		return true;
    	}
    	else {
    		return super.onKeyDown(keyCode, event);
    	}
    }
	
}
