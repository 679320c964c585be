/*
 * Sends HTTP POST requests and returns the reply body as text. Send posts a UTF-8 JSON body
 * through an Apache HttpClient owned by the instance, adds an X-Auth-PSK header when a key is
 * supplied, and returns null when no response or body is obtained. Send2 posts a raw body through
 * HttpURLConnection, with timeouts chosen by whether customerdevice is empty, and returns ""
 * unless the status is 200. getQuery joins name/value pairs into a URL-encoded string. I/O errors
 * are logged through Eventlog instead of being thrown.
 */
package ee.melvenia.travelmm.toolbox;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.ui.Main;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * ToolboxSony creates a fresh instance per request, so each call gets its own DefaultHttpClient.
 */
public class WebClientSony {
	private HttpClient httpClient = new DefaultHttpClient();
	private static final String TAG = "WebClientSony"; //Log tag

	/**
	 * ToolboxSony parses the returned string directly, so a null here surfaces there as a parse
	 * failure.
	 */
	public String Send(String url, String data, String key){
		String resData = null;
		HttpPost httpPost = new HttpPost(url);
		HttpResponse httpResponse = null;
	
		// Setup headers
		httpPost.setHeader("Cache-Control", "no-cache");
		httpPost.setHeader("Accept", "*/*");
		httpPost.setHeader("Content-Type", "application/JSON; charset=UTF-8");
		// With a null key the request is sent without the pre-shared key header.
		if(key!=null){
			httpPost.setHeader("X-Auth-PSK", key);
		}
		ByteArrayEntity entity = null;
		try {
			// UTF-8 is always available on Java, so the catch does not fire in practice; a null
			// data argument would throw outside this catch.
			entity = new ByteArrayEntity(data.getBytes("UTF-8") );
		} catch (UnsupportedEncodingException e1) { 	e1.printStackTrace(); }		
		httpPost.setEntity(entity);

		try {
			// execute throws only on transport failures; an HTTP error status still returns a
			// response, and its body is handed back for the caller to judge.
			httpResponse = httpClient.execute(httpPost);
		} catch (IOException e) {
			e.printStackTrace();
			Eventlog.Logerror(0, TAG, e.getMessage()+" url:"+url+" data:"+data);
		}
		catch (Exception e){Eventlog.Logerror(0, TAG, e.getMessage()+" url:"+url+" data:"+data);}
	    if (httpResponse != null) {
	    	HttpEntity resEntity = httpResponse.getEntity();
		    try {
		    	// The body is read as text using the charset the response declares.
		    	resData = EntityUtils.toString(resEntity);
			} catch (IOException e) {
				e.printStackTrace();
				Eventlog.Logerror(0, TAG, e.getMessage()+" url:"+url+" data:"+data);
			}
	    }
	    else{Eventlog.Logerror(0, TAG, "httpResponse==null ur:"+url+" data:"+data);}
		return resData;
	}

	
	public String Send2(String adres, String params, String customerdevice){
        boolean retry=true;
        int responseCode =0;
        
        URL url=null;
        String response = "";
		try {
			url = new URL(adres+"?tegevus=" + "" + "&klienditunnus=" + "");
		} catch (MalformedURLException e1) {	Eventlog.Logerror(0, TAG, "MalformedURLException: " + e1.getMessage()); }

        // If the URL could not be built, url stays null, the loop is skipped and "" is returned.
        while(retry && url != null){ 
            String htmlResponse=null;
            HttpURLConnection connection = null;
            try {
            	//no retry by default
            	retry=false;
                connection = (HttpURLConnection)url.openConnection();
            	// An empty customerdevice ties timeouts to the command period: if
            	// Main.COMMAND_REPEAT_MILLIS were 10000, read would be 7500 ms and connect 9000
            	// ms; otherwise fixed 5 s read and 15 s connect apply.
            	if("".equals(customerdevice)){
            		connection.setReadTimeout((int)(Main.COMMAND_REPEAT_MILLIS*0.75f));
            		connection.setConnectTimeout((int)(Main.COMMAND_REPEAT_MILLIS*0.9f));
            	}
            	else{
	                connection.setReadTimeout(5000);
    	            connection.setConnectTimeout(15000);
        	    }
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                // Opening the output stream connects implicitly, so the later connect() call has
                // no further effect.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // params is written verbatim as the body; no encoding is applied here.
                writer.write(params);
                writer.flush();
                writer.close();
                os.close();

                connection.connect();
                responseCode=connection.getResponseCode();
            } 
            catch( IOException e )   { Eventlog.Logerror(1, TAG, "IOException: "+e.getMessage()); responseCode=0; }

            // Only a 200 status reads the body; any other code, including 0 after an IOException,
            // leaves response at its previous value.
            if(responseCode==HttpURLConnection.HTTP_OK){
                //handle the html Response
                try{
                    BufferedInputStream buf = new BufferedInputStream(connection.getInputStream());

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(buf));
                    String line;
                    StringBuilder responseStrBuilder = new StringBuilder();
                    // readLine strips line terminators and each line gets '\n' appended, so a
                    // non-empty result always ends with a newline.
                    while((line =  bufferedReader.readLine()) != null) {
                        responseStrBuilder.append(line).append('\n');
                    }

                    htmlResponse = responseStrBuilder.toString();
                    response = htmlResponse;
                }
                catch (Exception e) { Eventlog.Logerror(0, TAG, "Exception: "+e.getMessage());  }
                finally {
                    // Disconnecting in finally releases the connection even when reading fails.
                    connection.disconnect();  
                }
            }
            else{ if(connection!=null){ connection.disconnect(); }} 
        }   
		// Unlike Send, failures here return an empty string rather than null.
		return response;
	}
	
	/**
	 * Joins pairs as name=value with '&', URL-encoding both sides, so spaces become '+'; an empty
	 * list yields "".
	 */
	private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (NameValuePair pair : params){
            if (first) {
                first = false;
            } 
            else{result.append("&");}
            // Read name-value pair element
            if (pair != null){
                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                // A null value keeps the '=', so ("b", null) becomes "b=".
                if (pair.getValue() != null){
                    result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }
        }
        return result.toString();
    }        

}
