/*
 * Lists the customer's existing devices by number and, after a confirmation dialog, joins this
 * device to the server in place of the chosen one. The device XML, host and credentials arrive as
 * intent extras from Service_login. Parsing fills two parallel lists, the numbers shown in the
 * list and their UIDs, so a clicked position picks both. The screen finishes with RESULT_OK only
 * after a successful join; leaving it any other way returns the activity's default canceled
 * result.
 */
package ee.melvenia.travelmm.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.JoinServer;
import ee.melvenia.travelmm.lib.XMLfunctions;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Service_replace extends ListActivity {

    private static final String TAG = "Service_replace";

    /**
     * Device numbers shown in the list, index-aligned with deviceuids.
     */
    private final ArrayList<String> list = new ArrayList<>();
    private final ArrayList<String> deviceuids = new ArrayList<>();
    
    private String host, user, pwd;
       

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_replace);
		
		String xml = getIntent().getStringExtra("devices");
		host = getIntent().getStringExtra("host");
		user = getIntent().getStringExtra("user");
		pwd = getIntent().getStringExtra("pwd");
		
		NodeList nodes = null;
		Document doc = XMLfunctions.XMLfromString(xml);
		// A null document from unparseable XML causes a NullPointerException that is caught and
		// logged, leaving the list empty with no adapter set.
		try{
			nodes = doc.getElementsByTagName("Customerdevices");
		}catch(NullPointerException e){
			nodes = null;
			Eventlog.Logerror(1, TAG, "onCreate", e.getMessage());
		}	
		
		if(nodes!=null){
		
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element)nodes.item(i);
	            String CustomerdeviceUID = XMLfunctions.getValue(e, "CustomerdeviceUID").toString();
	        	String Number = XMLfunctions.getValue(e, "Number").toString();

	        	list.add(Number);
	        	deviceuids.add(CustomerdeviceUID);
	           
			}
			setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list));
		
		}

		
	}
	
	@Override
	protected void onDestroy() {				
		super.onDestroy();
	}
	
	
	@Override
	protected void onListItemClick(ListView lv, View v, final int position, long id) {
		super.onListItemClick(lv, v, position, id);
			
	    // Ask the user to confirm replacing the selected device
	    new AlertDialog.Builder(this)
	    .setTitle(R.string.SERVERJOIN)
	    .setMessage(getString(R.string.JOINTOSERVER) +" "+list.get(position)+"?")
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setPositiveButton(R.string.YESSURE, new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	    		Eventlog.Logerror(null, TAG, "user:" + user);
	    		Eventlog.Logerror(null, "deviceuid", deviceuids.get(position));
				// Device number "-" and cache mode off are fixed values; the selected device UID,
				// the host from Service_login and an empty download host are passed, with no
				// device group.
				JoinServer delegate = new JoinServer(user, pwd, "-", false, deviceuids.get(position), host, "", Service_replace.this, null);
				
				delegate.fetchListener = new JoinServer.IAsyncFetchListener() {
                    @Override
                    public void onJoined() {
                    	Toast toast = Toast.makeText(Service_replace.this, R.string.CONNECTED, Toast.LENGTH_LONG);
    					toast.show();
    					// Service_login closes itself on any result and passes RESULT_OK on to
    					// Main.
    					setResult(RESULT_OK);
    					finish();
                    }

                    @Override
                    public void onError() {
                        // On failure the list stays open so another device can be chosen.
                        Toast.makeText(Service_replace.this, R.string.NOCONNECTION, Toast.LENGTH_LONG).show();
                    }
                };
                delegate.execute();
				
	        	
	        }
	    })
	    .setNegativeButton(R.string.NOTSOSURE, null)
	    .show();
	}
}
