/*
 * Creates a new customer account from an e-mail address and a repeated password, then opens either
 * the sync screen or a welcome screen. Input is checked on the main thread. createAccount then
 * swaps the button for a progress bar and runs CustomerSignup, which posts the data with the
 * stored device PIN and the configured hosts. The background task reduces the server reply to one
 * of three result strings, and onPostExecute branches on them. Only a key longer than ten
 * characters is saved and counts as success.
 */
package ee.melvenia.travelmm.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;
import ee.melvenia.travelmm.yld.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Signup extends Player_base implements View.OnClickListener {

    private static final String TAG = "Signup";
    private ProgressBar progressSignup;
    private Button cmdSignup;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Eventlog.Logerror(null, TAG, "start...");

        setContentView(R.layout.activity_signup);

        cmdSignup = (Button) findViewById(R.id.cmdSignup);
        cmdSignup.setOnClickListener(this);

        progressSignup = (ProgressBar) findViewById(R.id.progressSignup);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.cmdSignup) {

            TextView email = (TextView) findViewById(R.id.txtEmail);
            TextView parool1 = (TextView) findViewById(R.id.txtPassword1);
            TextView parool2 = (TextView) findViewById(R.id.txtPassword2);
            CheckBox check = (CheckBox) findViewById(R.id.chkDemocontent);            

            String emailv = email.getText().toString().trim();
            String parool1v = parool1.getText().toString();
            String parool2v = parool2.getText().toString();
            boolean checkv = check.isChecked();

            // Checks run in the order e-mail, length, match, and only the first failing check is
            // reported.
            if (isValidEmail(emailv)) {
            	
            	// Length counts the untrimmed text, so spaces count: "abcd" (4 characters) is
            	// rejected, while "abcde" passes.
            	if(parool1v.length() >= 5) {
	                if(parool1v.equals(parool2v)) {
	                    createAccount(emailv, parool1v, checkv);
	                } else
	                    Toast.makeText(Signup.this, R.string.PASSWORDSNOMATCH,Toast.LENGTH_LONG).show();
	            
            	} else
            		Toast.makeText(Signup.this, "Passwod is too short,at least 5 characters please",Toast.LENGTH_LONG).show();
            }
            else
            	Toast.makeText(Signup.this, "Email format is incorrect",Toast.LENGTH_LONG).show();

        }

    }

    private void createAccount(String email, String parool, boolean demo) {
    	Eventlog.Logerror(null, TAG, "create an account");
    	
        // Hiding the button stops a second request from being sent while this one runs;
        // onPostExecute restores it on failure.
        cmdSignup.setVisibility(View.GONE);
        progressSignup.setVisibility(View.VISIBLE);
        

        SharedPreferences prefs = getSharedPreferences("ee.melvenia.travelmm", MODE_PRIVATE);
        String devicepin = prefs.getString("customerpin", "");

        new CustomerSignup(email, parool, demo, devicepin).execute();
    }

    public static final boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the platform's e-mail pattern is applied.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }


    private class CustomerSignup extends AsyncTask<String, String, String> {

        private String email, pass, devicepin;
        private boolean demo;            	

        public CustomerSignup(String email, String pass, boolean demo, String devicepin) {

            this.email = email;
            this.pass = pass;
            this.devicepin = devicepin;
            this.demo = demo;
        }

        @Override
        protected String doInBackground(String... params) {

            String customerkey = null;

            String xml = null;

            // The demo flag is sent as the string "true" or "false", and the device PIN is empty
            // when none has been saved.
            xml = XMLfunctions.getData("customersignup", getSharedPreferences("ee.melvenia.travelmm", MODE_PRIVATE).getString("host", "https://server.example/Handler.aspx"), getSharedPreferences("ee.melvenia.travelmm.options", MODE_PRIVATE).getString("hostdownload", "https://server.example/travelmm"), String.valueOf(demo), email, pass, devicepin);

            Eventlog.Logerror(null, TAG, "xml:" + xml);

            // A missing reply, or a bare "OK" or "kasutajaolemas" reply without XML, is reported
            // as a general error; the user-exists result comes only from the key field inside the
            // XML.
            if(xml == null || xml.trim().equals("OK") || xml.trim().equals("kasutajaolemas"))
                return "error";

            NodeList nodes = null;
            Document doc = XMLfunctions.XMLfromString(xml);
            if (doc == null)
                return "error";
            nodes = doc.getElementsByTagName("DeviceKey");

            // Only the first DeviceKey element is read.
            if (nodes.getLength() > 0) {

                Element e = (Element) nodes.item(0);
                customerkey = XMLfunctions.getValue(e, "Customerkey");

                if(customerkey.equals("kasutajaolemas"))
                    return "kasutajaolemas";

                Eventlog.Logerror(null, TAG, "signup getKey key:" + customerkey);

            }
            else
                return "error";

            // A key of ten characters or fewer is treated as an error. An eleven-character key is
            // stored under "customerkey", and services are started from this background thread
            // before success is reported.
            if (customerkey.length() > 10) {

                SharedPreferences prefs = getSharedPreferences("ee.melvenia.travelmm", MODE_PRIVATE);
                SharedPreferences.Editor prefseditor = prefs.edit();

                prefseditor.putString("customerkey", customerkey);
                prefseditor.apply();

                Utilities.StartServices(Signup.this, 0);

                return "signedup";
            }

            return "error";
        }

        @Override
        protected void onPostExecute(String result) {

            switch (result) {

                case "signedup":

                    Toast.makeText(Signup.this, R.string.SIGNUPSUCCESS ,Toast.LENGTH_LONG).show();

                    SharedPreferences defprefs = getSharedPreferences("ee.melvenia.travelmm.options", MODE_PRIVATE);
                    SharedPreferences.Editor defeditor = defprefs.edit();
                    // Marks that user view should be shown; Signupwelcome clears this flag when
                    // either of its buttons is pressed.
                    defeditor.putBoolean("userview", true);
                    defeditor.apply();

                    // A demo account goes to the sync progress screen and any other to the welcome
                    // screen; in both cases this screen closes.
                    if (demo) {

                        Intent intent = new Intent(Signup.this, Syncprogress.class);
                        Signup.this.startActivity(intent);
                    } else {

                        Intent intent = new Intent(Signup.this, Signupwelcome.class);
                        Signup.this.startActivity(intent);
                    }
                    Signup.this.finish();
                    break;

                case "kasutajaolemas":

                    Toast.makeText(Signup.this, R.string.USEREXISTS ,Toast.LENGTH_LONG).show();
                    // Both failure branches swap the progress bar back for the button so the form
                    // can be submitted again.
                    progressSignup.setVisibility(View.GONE);
                    cmdSignup.setVisibility(View.VISIBLE);
                    break;

                case "error":
                    Toast.makeText(Signup.this, R.string.SIGNUPERROR, Toast.LENGTH_LONG).show();
                    progressSignup.setVisibility(View.GONE);
                    cmdSignup.setVisibility(View.VISIBLE);
                    break;


            }

        } // end onPostExecute

    } // end CustomerSignup class







}
