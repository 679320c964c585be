/*
 * Lists nearby beacons that belong to the customer. GetBeaconsTask downloads the customer's beacon
 * list once, the broadcast receiver adds or refreshes entries in beacons as scan results arrive,
 * and a background thread redraws the list every 1.5 seconds. onResume registers the receiver, may
 * start a Bluetooth LE scan and starts the redraw thread; onPause undoes each of these, so the two
 * must stay paired.
 */
package ee.melvenia.travelmm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Beacon;
import ee.melvenia.travelmm.lib.BeaconAdapter;
import ee.melvenia.travelmm.lib.Bluetooth;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;
import ee.melvenia.travelmm.yld.AppState;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Service_beacons extends Player_base implements View.OnClickListener {
	private static final String TAG = "Service_beacons";
	/**
	 * Activity reference that the redraw thread passes to each new BeaconAdapter.
	 */
	private Context context;
	private Bluetooth bluetooth=null;

	/**
	 * Stop flag for the redraw thread; volatile so the thread sees the write made by onPause.
	 */
	private volatile boolean CLOSING = false;
	private Thread updatethread=null;
	TextView textStatus;
	AppState ap;
	ListView lv;
	/**
	 * Beacons seen on this screen, each with its latest RSSI and sighting time; only serials
	 * listed in customerbeacons are added.
	 */
	private ArrayList<Beacon> beacons= new ArrayList<Beacon>();
	BroadcastReceiver itemstartReceiver=null;
	/**
	 * Null until GetBeaconsTask finishes; while it is null, serials not already listed are
	 * ignored.
	 */
	private volatile ArrayList<Beacon> customerbeacons=null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
 		setContentView(R.layout.activity_service_beacons);
 		context=this;
 		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

 		ap = (AppState) getApplicationContext();
 		textStatus=(TextView)findViewById(R.id.txtStatus);
 		textStatus.setText("Loading...");
 		lv=(ListView) findViewById(R.id.list);
 		
 		itemstartReceiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			// Only broadcasts flagged as beacons are handled; Rssi falls back to -1111 when
    			// the extra is missing.
    			if (intent.getAction().equals("COMMANDSERVICE_ITEMSTART")) {
    				if (intent.getBooleanExtra("Beacon", false)) {
    					String serial = intent.getStringExtra("Key");
    					float rssi = intent.getFloatExtra("Rssi", -1111);
    					
    					int c=beacons.size();
    					boolean found=false;
    					for(int i=0;i<c;i++)
    					{
    						// A known serial is updated in place, so each serial appears at most
    						// once in beacons.
    						if(beacons.get(i).Serial.equals(serial)) {
    							found=true;
    							beacons.get(i).Rssi=rssi;
    							beacons.get(i).Lastseen=SystemClock.elapsedRealtime();
    							break;
    						}
        				}
    					if(!found && customerbeacons!=null) {
    						String title=null;
    						int c2=customerbeacons.size();
        					for(int i=0;i<c2;i++)
        					{
        						if(customerbeacons.get(i).Serial.equals(serial)) {
        							title=customerbeacons.get(i).Title;
        							break;
        						}
            				}
    						
    						// A serial absent from the customer list is dropped.
    						if(title!=null) {
    							Beacon b = new Beacon(title,serial,rssi,SystemClock.elapsedRealtime());
    							beacons.add(b);
    						}
    						
    					}
    					
    				}
    				
    			}
    		}
    	};
    	
    	bluetooth=new Bluetooth(this);
    	// Bluetooth is initialised here so onResume can start the scan.
    	bluetooth.initBT();
    	
    	new GetBeaconsTask().execute();
	}
	
	@Override
    protected void onPause() {
		
		// The scan is stopped only if AppState records that Bluetooth was started.
		if(((AppState) getApplicationContext()).BTstarted) {
        	bluetooth.startLeScan(false);
        }
	
        unregisterReceiver(itemstartReceiver);
        // The update thread is interrupted and exits at its current or next sleep.
        CLOSING=true;
        if(updatethread!=null) {
        	updatethread.interrupt();
        }
        super.onPause();
    }
	
    @Override
    protected void onResume() {
    	
    	registerReceiver(itemstartReceiver,
				new IntentFilter("COMMANDSERVICE_ITEMSTART"));
    	
    	// Scanning starts only when AppState.requestbluetooth is 1.
    	if(ap.requestbluetooth==1) {
    		bluetooth.startLeScan(true);
    	}
    	
    	CLOSING=false;
    	updatethread = new Thread(new Runnable() {
            public void run() {
                while (!CLOSING) {
                	
                	// Each pass builds a new adapter over the live list and hands it to the UI
                	// thread, which also updates the count.
                	final BeaconAdapter adapter=new BeaconAdapter(context,beacons);
                	
                	runOnUiThread(new Runnable() {
                        public void run() {
                        	
                        	textStatus.setText("Founded beacons:"+beacons.size());
	                        lv.setAdapter(adapter);
	                        }
	                    });
                	
                    try {
                    	// The loop ends either here on interrupt or at the CLOSING check on the
                    	// next pass.
                    	Thread.sleep(1500);
                    }
                    catch(InterruptedException ie) {
                    	break;
                    }
                }
            }
        },"WS-BCN");
        updatethread.start();
    	
        super.onResume();
    }
    
	 private class GetBeaconsTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			// Requests the customer beacon data with the stored customerkey, or an empty string if
			// none is saved.
			String cid=XMLfunctions.getData("customerbeacons",null, null, null, null, null,getSharedPreferences("ee.melvenia.travelmm", 0).getString("customerkey",""));
		
			// A null, empty or "none" response leaves customerbeacons null and returns null.
			if(cid!=null && cid.length()>0 && !cid.trim().equals("none")) {
				//parse xml
				 ArrayList<Beacon> list=new ArrayList<Beacon>() ;
				 Document doc = XMLfunctions.XMLfromString(cid);
				  if (doc != null) {
					  try{
					  // Each Beacons element yields one entry from its Title and Serial children,
					  // with RSSI and time set to 0; a document with no such element still stores
					  // an empty list.
					  NodeList nodes=doc.getElementsByTagName("Beacons");
					  if (nodes != null && nodes.getLength() > 0) {
					  for (int i = 0; i < nodes.getLength(); i++) {
						  
						  Element e = (Element)nodes.item(i);
					  
						 String title=XMLfunctions.getValue(e, "Title");
						 String serial=XMLfunctions.getValue(e, "Serial");

						 Beacon b = new Beacon(title,serial,0,0);
						 list.add(b);
						 
				
					  	}
					  }
					  customerbeacons=list;
					  return cid;
					  }
					  catch(Exception ex){
						  Eventlog.Logerror(0,TAG,"XMLfunctions.getData(customernfcdevices",null,ex,0,0);
						  return null;
					  }
					  
				  }
				  else {
					  return null;
				  }
				  
				
			}
			return null;
			
		}
		
		@Override
		protected void onPostExecute(String beacons) {
			// The result is only logged: the raw response on success, otherwise a fixed message.
			if(beacons!=null) {
				Eventlog.Logerror(4, TAG, "Beacons: "+beacons, null);
			}
			else {
				Eventlog.Logerror(4, TAG, "no beacons!!!", null);
			}
		}
	 }
	    

	@Override
	public void onClick(View v) {
	}
	
	
}
