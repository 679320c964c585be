/*
 * Logs a customer in against the server, then lets them either register this device as a new one
 * or replace one of their existing devices. A login click starts two background tasks with the
 * same credentials. Connect fetches the customer's device list and switches the form from
 * credentials to device setup, while GetDevicegroups fills the group spinner. Both tasks write the
 * shared host field, and Connect also sets hostdownload; the device buttons later read these
 * together with the stored username and password. Registering finishes the screen on success,
 * while replacing hands off to Service_replace and finishes on whatever result comes back.
 */
package ee.melvenia.travelmm.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ee.melvenia.travelmm.BuildConfig;
import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.JoinServer;
import ee.melvenia.travelmm.lib.XMLfunctions;
import ee.melvenia.travelmm.yld.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Service_login extends Player_base implements View.OnClickListener {

    private static final String TAG = "Service_login";
	/**
	 * Request code for Service_replace; onActivityResult reacts only to this code.
	 */
	private static final int REPLACE = 2;
    private Button cmdLogin, cmdSignupshow, cmdDevicenew, cmdDevicereplace;
    private TextView lblUsername, lblPassword, lblNumber, txtNumber, lblCachemode, lblDevicegroup;    
    private EditText txtPassword;
    private TextView txtUsername;
    private CheckBox chkCachemode;
    private Spinner spnDevicegroup;
    
	/**
	 * Group UIDs in the same order as the spinner's names, so a spinner position indexes straight
	 * into this list; null until GetDevicegroups has parsed at least one group.
	 */
	private ArrayList<String> devicegroupuids;

    /**
     * devicesxml holds the raw device-list reply only when it contained device entries; username
     * and parool keep the last submitted credentials for the device buttons; host and hostdownload
     * are filled by the background tasks.
     */
    private String devicesxml, host, hostdownload, username, parool;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_login);
        
        cmdLogin = (Button) findViewById(R.id.cmdLogin);
        cmdLogin.setOnClickListener(this);
        
        cmdSignupshow = (Button) findViewById(R.id.cmdSignup);
        cmdSignupshow.setOnClickListener(this);
        
        cmdDevicenew = (Button) findViewById(R.id.cmdDeviceNew);
        cmdDevicenew.setOnClickListener(this);
        
        cmdDevicereplace = (Button) findViewById(R.id.cmdDeviceReplace);
        cmdDevicereplace.setOnClickListener(this);
        
        txtUsername = (TextView) findViewById(R.id.txtUsername);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        
        lblUsername = (TextView) findViewById(R.id.lblUsername);
        lblPassword = (TextView) findViewById(R.id.lblPassword);
        lblNumber = (TextView) findViewById(R.id.lblNumber);
        txtNumber = (TextView) findViewById(R.id.txtNumber);
        
        lblCachemode = (TextView) findViewById(R.id.lblCachemode);
        chkCachemode = (CheckBox) findViewById(R.id.chkCachemode);
        lblDevicegroup = (TextView) findViewById(R.id.lblDevicegroup);
        spnDevicegroup = (Spinner) findViewById(R.id.spnDeviceroup);
                
        SharedPreferences prefs = getSharedPreferences("ee.melvenia.travelmm", MODE_PRIVATE);
        // An empty string is returned when no PIN has been saved, so the label is then blank.
        String pin = prefs.getString("customerpin", "");
        ((TextView) findViewById(R.id.lblPin)).setText(pin);
        // Hide the login form for the branded builds
        if("wiscreen".equals("wisescreen")||"wiscreen".equals("wisescreentest")){
        	((ViewGroup)findViewById(R.id.viewLogin)).setVisibility(View.GONE);
        }
        
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.cmdLogin:
            	
            	// Both values are trimmed, so input made only of spaces counts as empty and
            	// nothing is sent.
            	username = txtUsername.getText().toString().trim();
            	parool = txtPassword.getText().toString().trim();
            
                if(username.length() > 0 && parool.length() > 0) {
                	
                	// Both tasks are started together with the same credentials and neither waits
                	// for the other; the form changes only when Connect gets a non-null reply.
                	new Connect(username, parool).execute();
                	new GetDevicegroups(username, parool).execute();
                }
                
                break;
                
            case R.id.cmdSignup:
            	Eventlog.Logerror(null, TAG, "click signup");    
                  	  
                Intent intent = new Intent(this, Signup.class);
        		   
        		this.startActivity(intent);
            	break;
            	
            case R.id.cmdDeviceNew:
            	
    			// The device number is sent as typed after trimming; nothing here checks it, so an
    			// empty number still goes to JoinServer.
    			String devicenr = txtNumber.getText().toString().trim();
    			boolean cachemodecheck = chkCachemode.isChecked();
    			Eventlog.Logerror(null, TAG, "host:" + host);
    			
    			String devicegroupuid = null;
    			int positsioon = spnDevicegroup.getSelectedItemPosition();
    			// A position is used only when it falls inside the UID list, which is built in the
    			// same order as the spinner names, so position 1 picks the second UID; otherwise
    			// devicegroupuid stays null.
    			if(positsioon >= 0 && positsioon < devicegroupuids.size())
    				devicegroupuid = devicegroupuids.get(positsioon);
    			Eventlog.Logerror(null, TAG, "devicegroupuid====" + devicegroupuid);
    			
    			// The fifth argument stays null for a new device; Service_replace passes the
    			// chosen device UID in that slot instead.
    			JoinServer delegate = new JoinServer(username, parool, devicenr, cachemodecheck, null, host, hostdownload, this, devicegroupuid);   			

                delegate.fetchListener = new JoinServer.IAsyncFetchListener() {
                    @Override
                    public void onJoined() {
                    	Toast toast = Toast.makeText(Service_login.this, "Connected", Toast.LENGTH_LONG);
    					toast.show();
    		    		// Services are started and the default-mode broadcast sent before the OK
    		    		// result is set and the screen finishes.
    		    		Utilities.StartServices(Service_login.this, 0);
            		    	Utilities.DefaultModeBroadcast(Service_login.this);
    					setResult(RESULT_OK);
    					finish();
                    }

                    @Override
                    public void onError() {
                        // On failure the screen stays open with its inputs, so the user can change
                        // the number and try again.
                        Toast.makeText(Service_login.this, "Connection failed", Toast.LENGTH_LONG).show();
                    }
                };
                delegate.execute();				
				    
                break;
                
            case R.id.cmdDeviceReplace:
            	Intent intent2 = new Intent(this, Service_replace.class);
            	// devicesxml is set only when Connect found device entries, which is also the only
            	// case that makes this button visible.
            	intent2.putExtra("devices", devicesxml);
            	intent2.putExtra("host", host);
            	intent2.putExtra("user", username);
            	intent2.putExtra("pwd", parool);
            	// The result arrives in onActivityResult under the REPLACE request code.
            	startActivityForResult(intent2, REPLACE);
            	break;
        }

    }    
    
    public class Connect extends AsyncTask<String, Void, String> {
    	
    	private String username, password;
    	        	

    	public Connect(String username, String password) {
			
    		this.username = username;
    		this.password = password;    		
		}



		@Override
        protected String doInBackground(String... params) {			
    		
    		String xml = null;
        	
        	// Both hosts are read from preferences at run time, falling back to built-in defaults
        	// when not set; the device buttons later use these fields.
        	host = getSharedPreferences("ee.melvenia.travelmm", MODE_PRIVATE).getString("host", "https://server.example/Handler.aspx");
        	hostdownload = getSharedPreferences("ee.melvenia.travelmm.options", MODE_PRIVATE).getString("hostdownload", "https://server.example/travelmm");

			try {
				Eventlog.Logerror(null, TAG, "host:" + host);
	        	xml = XMLfunctions.getDataHost("customerdevices", username, password, host);
	
			} catch (Exception e) {
				// A failure is only logged; returning null makes onPostExecute leave the login
				// form as it is, with no message to the user.
				Log.e(TAG, "Connect() "+e.getMessage());
				
			}
						
			return xml;
    	    
        }

        @Override
        protected void onPostExecute(String xml) {

        	// Null means the request failed, so the credential form stays visible for another try.
        	if (xml == null) return;
        	
        	Eventlog.Logerror(null, TAG, "result:" + xml);
    		
        	findViewById(R.id.viewSignup).setVisibility(View.GONE);
        	findViewById(R.id.viewPin).setVisibility(View.GONE);
            txtUsername.setVisibility(View.GONE);
            txtPassword.setVisibility(View.GONE);
            cmdLogin.setVisibility(View.GONE);
            lblUsername.setVisibility(View.GONE);
            lblPassword.setVisibility(View.GONE);
            lblNumber.setVisibility(View.VISIBLE);
            txtNumber.setVisibility(View.VISIBLE);
            // The cache-mode default and its visibility come from build settings; INVISIBLE keeps
            // the row's space in the layout, unlike GONE.
            chkCachemode.setChecked(BuildConfig.CACHEMODEDEFAULT);
            if (BuildConfig.CACHEMODEVISIBLE) {
    			lblCachemode.setVisibility(View.VISIBLE);
    			chkCachemode.setVisibility(View.VISIBLE);
    		}
    		else {
    			lblCachemode.setVisibility(View.INVISIBLE);
    			chkCachemode.setVisibility(View.INVISIBLE);
    		}
            cmdDevicenew.setVisibility(View.VISIBLE);
			
			// A reply of "none" skips parsing, so the replace button keeps whatever visibility it
			// already had.
			if (!xml.equals("none")) {					

				Document doc = XMLfunctions.XMLfromString(xml);
				NodeList nodes = null;

				nodes = doc != null ? doc.getElementsByTagName("Customerdevices") : null;

				// Only a reply with at least one Customerdevices element offers replacement; a
				// reply that fails to parse gives null nodes and hides the button.
				if (nodes != null && nodes.getLength() > 0) {
					
					cmdDevicereplace.setVisibility(View.VISIBLE);
					devicesxml = xml;
				
				} else {

					cmdDevicereplace.setVisibility(View.GONE);
				}

				Eventlog.Logerror(toString(),TAG, "nodes: " + (nodes != null ? nodes.getLength() : 0));
				
			}
			
			// Focus moves to the device number field now that it is shown.
			txtNumber.setFocusable(true);
			chkCachemode.setFocusable(true);
			txtNumber.requestFocus();
        	
        }
        
    }
    
    public class GetDevicegroups extends AsyncTask<String, Void, String> {
    	
    	private String username, password;
    	        	

    	public GetDevicegroups(String username, String password) {
			
    		this.username = username;
    		this.password = password;    		
		}



		@Override
        protected String doInBackground(String... params) {
    		Eventlog.Logerror(null, TAG, "GetDevicegroups");

    		String xml = null;
        	
        	// Writes the same host field as Connect from the same preference, so both tasks leave
        	// the same value.
        	host = getSharedPreferences("ee.melvenia.travelmm", MODE_PRIVATE).getString("host", "https://server.example/Handler.aspx");

			try {
				Eventlog.Logerror(null, TAG, "host:" + host);
	        	xml = XMLfunctions.getDataHost("customerdevicegroups", username, password, host);
	        	Eventlog.Logerror(null, TAG, "GetDevicegroups xml:" + xml);
	
			} catch (Exception e) {
				// Any exception becomes null, which onPostExecute treats like "none" and so leaves
				// the group picker hidden.
				xml = null;
			}
						
			return xml;
    	    
        }

        @Override
        protected void onPostExecute(String xml) {

			// Null or "none" returns before the label and spinner are shown, so no group picker
			// appears and devicegroupuids keeps its earlier value.
			if (xml == null||xml.equals("none")) return;
			
			Document doc = XMLfunctions.XMLfromString(xml);
			NodeList nodes = null;		

			try{
				// When XMLfromString yields null, the NullPointerException from this call is
				// caught and treated as no groups.
				nodes = doc.getElementsByTagName("Customerdevicegroups");
			}catch(NullPointerException e){
				nodes = null;
			}
			if (nodes != null && nodes.getLength() > 0) {
			
				// A fresh list replaces any earlier one, and each pass adds a name and its UID at
				// the same index so a spinner position maps back to its UID.
				devicegroupuids = new ArrayList<String>();
				List<String> devicegroupnames = new ArrayList<String>();
				for (int i = 0; i < nodes.getLength(); i++) {
					
					Element e = (Element)nodes.item(i);
		            String customerdevicegroupuid = XMLfunctions.getValue(e, "CustomerdevicegroupUID").toString();
		        	String name = XMLfunctions.getValue(e, "Name").toString();	        	
		        	
		        	devicegroupnames.add(name);
		        	devicegroupuids.add(customerdevicegroupuid);
		        	
		        	Eventlog.Logerror(null, TAG, name);
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<>(Service_login.this, android.R.layout.simple_spinner_item, devicegroupnames);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spnDevicegroup.setAdapter(adapter);
			}
			// Shown whenever a reply was parsed, even one with no group entries, in which case no
			// adapter is set on the spinner here.
			lblDevicegroup.setVisibility(View.VISIBLE);
			spnDevicegroup.setVisibility(View.VISIBLE);
			
    	    
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Any result code closes this screen, including a cancel from Service_replace; the result
		// code is passed on to Main.
		if (requestCode == REPLACE) {
			if(resultCode == RESULT_OK){
				Eventlog.Logerror(null, TAG, "tagasi REPLACE");
			}
			Utilities.DefaultModeBroadcast(this);
			setResult(resultCode);
			finish();
		}  
	}


}
