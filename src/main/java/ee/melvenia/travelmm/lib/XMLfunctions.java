/*
 * Sends form-encoded POST requests to a server and turns XML replies into DOM trees that the
 * lookup helpers read. The static fields hold shared state: Server_Uri is the target for getData
 * with seven arguments and for every sender, and send_usage and send_eventlog must be set before
 * SendUsage or SendEventlog reads them. getData with seven arguments uses HttpURLConnection, with
 * some values in the URL query and some in the body. The other network methods build a fresh
 * HttpClient limited to TLSv1.2 on each call and close it in a finally block through closeClient.
 * Most failures are logged through Eventlog and reported as null or false rather than thrown.
 */
package ee.melvenia.travelmm.lib;

import ee.melvenia.travelmm.ui.Main;
import ee.melvenia.travelmm.yld.Utilsnet;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLfunctions {
	
	/**
	 * Tag passed as the source name to each Eventlog call in this class.
	 */
	private final static String TAG = "XMLfunctions";
	/**
	 * Body value for SendEventlog, which reads it at call time, so a caller assigns it first.
	 */
	public static String send_eventlog;
	/**
	 * Body value for SendUsage, which reads it at call time in the same way.
	 */
	public static String send_usage;
	/**
	 * Base address for getData with seven arguments and for the Send and PostImage methods;
	 * getData returns null when it is null or empty.
	 */
	public static String Server_Uri;
	
    /** Method to convert String to XML DOM
     * 
     * @param xml
     * @return Document
     */
	public static Document XMLfromString(String xml) {
		// Stays null and is returned as null whenever parsing fails.
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities where the parser supports switching them off
		try {
			// A parser that rejects these features throws ParserConfigurationException, which is
			// swallowed so parsing still goes ahead with its defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // Reads from a character stream, so no byte encoding is sniffed; any encoding named in
            // the XML declaration does not change how the characters are read.
            is.setCharacterStream(new StringReader(xml));
            // A malformed string raises SAXException, which is logged below and turned into null.
            doc = db.parse(is); 
            
	        } catch (ParserConfigurationException e) {
	        	Eventlog.Logerror(0, TAG, "XMLfromString XML parse error: ",e.getMessage());
	            return null;
	        } catch (SAXException e) {
	        	Eventlog.Logerror(0, TAG, "XMLfromString Wrong XML file structure: ",e.getMessage());
	            return null;
	        } catch (IOException e) {
	        	Eventlog.Logerror(0, TAG, "XMLfromString I/O exeption: ", e.getMessage());
				return null;
			} catch (NullPointerException e) {
				// Reached for null input, because new StringReader(null) throws; it is not logged,
				// unlike the other failures.
				return null;
			} 
        // return DOM
        return doc;
	}
	
    /** Method to get node value 
     * 
	 * Returns element value
	 * @param elem element
	 * @return String
	 */
	public static String getElementValue( Node elem ) {
	    Node kid;
	    if( elem != null){
	        if (elem.hasChildNodes()){
	            // Only direct children are scanned, and the first TEXT_NODE wins; for example,
	            // with a b element followed by the text hi inside a, the result is hi. CDATA
	            // sections have a different node type and are skipped.
	            for( kid = elem.getFirstChild(); kid != null; kid = kid.getNextSibling() ){
	                if( kid.getNodeType() == Node.TEXT_NODE  ){
	                    return kid.getNodeValue();
	                }
	            }
	        }
	    }
	    // An empty string, never null, covers a null node, a node with no children, and a node
	    // with no direct text child.
	    return "";
	}
	
	/**
	 * Posts the parameters to Server_Uri and returns the response body
	 * @return response body, or null on error or empty reply
	 */
	public static String getData(String param,
								String content,
								String extra, 
								String extra1, 
								String kasutaja, 
								String parool, 
								String klientId) {
		// The null check must come first, because isEmpty on a null Server_Uri would throw.
		if (Server_Uri==null) return null;
		if (Server_Uri.isEmpty()) return null;
		URL url=null;
		HttpURLConnection conn = null;
		BufferedInputStream in =null;
		BufferedReader breader = null;
		BufferedWriter bwriter = null;
		OutputStream output = null;
		int code=0;
		String responseBody=null;
		try {
			// param and klientId are joined without encoding; for param customerdevice and
			// klientId 7 the URL is Server_Uri followed by
			// ?tegevus=customerdevice&klienditunnus=7.
			url = new URL(Server_Uri+"?tegevus="+param+"&klienditunnus="+klientId);
		} catch (MalformedURLException e2) {
			Eventlog.Logerror(0, TAG, "MalformedURLException: " + e2.getMessage());
			// Leaving url null skips the whole request, so a malformed address yields null.
			url=null;
		}
		if (url!=null) {
			try {
				conn = (HttpURLConnection) url.openConnection();
				int timeoutConnect=-1;
				int timeoutRead=-1;
				if (param.equals("customerdevice")) {
					// The float product is truncated to int; if COMMAND_REPEAT_MILLIS were 10000,
					// the read timeout would be 7500 ms and the connect timeout 9000 ms, so both
					// stay below the repeat interval.
					timeoutRead = (int) (((float)Main.COMMAND_REPEAT_MILLIS)*0.75f);
					timeoutConnect = (int) (((float)Main.COMMAND_REPEAT_MILLIS)*0.9f);
					conn.setReadTimeout(timeoutRead); // millis
					conn.setConnectTimeout(timeoutConnect); // millis
				} else {
					// Every other action gets fixed limits of 5 s to read and 15 s to connect.
					timeoutRead = 5000;
					timeoutConnect = 15000;
					conn.setReadTimeout(timeoutRead); // millis
					conn.setConnectTimeout(timeoutConnect); // millis
				}
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// Capacity is two for the always-present kasutaja and parool, plus one for each
				// non-null optional value; with content and extra given it is 4.
				int size=2;
				if (content!=null) size++;
				if (extra!=null) size++;
				if (extra1!=null) size++;
				List<NameValuePair> params = new ArrayList<NameValuePair>(size);
				params.add(new BasicNameValuePair("kasutaja", kasutaja));
				params.add(new BasicNameValuePair("parool", parool));
				// A null optional value is left out entirely rather than sent empty, so the server
				// sees param1 to param3 only when they exist.
				if (content!=null) params.add(new BasicNameValuePair("param1", content));
				if (extra!=null) params.add(new BasicNameValuePair("param2", extra));
				if (extra1!=null) params.add(new BasicNameValuePair("param3", extra1));
				output = conn.getOutputStream();
				bwriter = new BufferedWriter(
				        new OutputStreamWriter(output, "UTF-8"));
				// The form body is written as UTF-8 and must be flushed and closed before the
				// response code is requested.
				bwriter.write(getQuery(params));
				bwriter.flush();
				bwriter.close();
				output.close();
				// getOutputStream has already opened the connection, so this call has no further
				// effect on an open connection.
				conn.connect();
				// An IOException anywhere above leaves code at 0, which routes control to the
				// disconnect-only branch below.
				code = conn.getResponseCode();
			} catch (IOException e1) {
				Eventlog.Logerror(1, TAG, "IOException: " + e1.getMessage());
			}
			int status=code;
			if (status == HttpURLConnection.HTTP_OK) {
				try {
					in = new BufferedInputStream(conn.getInputStream());
					breader = new BufferedReader(new InputStreamReader(in));
					String line;
					StringBuilder builder = new StringBuilder();
					// readLine drops line terminators and a newline is appended after each line,
					// so CRLF replies come back with LF endings and always end in a newline.
					// InputStreamReader uses the platform default charset here.
					while ((line = breader.readLine()) != null) {
						builder.append(line);
						builder.append('\n');
					}
					responseBody=builder.toString(); // Response Body
				} catch (Exception e) {
					Eventlog.Logerror(0, TAG,"Exception: "+e.getMessage());
				} finally {
					conn.disconnect();
				}
		    } else {
		    	if (conn!=null) conn.disconnect();
		    }
		}
		// A body of only whitespace, such as the single newline from an empty reply, becomes null,
		// the same result as an error.
		if (responseBody != null && responseBody.trim().length()==0) responseBody=null;
	      return responseBody;
	   }
	/**
	 * Builds an application/x-www-form-urlencoded string with each name and value encoded as
	 * UTF-8. For example, kasutaja a b and parool null give kasutaja=a+b&parool=.
	 */
	private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;
	    for (NameValuePair pair : params)
	    {
	        // The separator is added before every pair except the first, even when that pair is
	        // null, so a null entry leaves an empty segment between ampersands.
	        if (first)
	            first = false;
	        else
	            result.append("&");
	 	    if (pair != null) {
		        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
		        result.append("=");
		        // A null value keeps its name and equals sign but sends nothing after them.
		        if (pair.getValue() != null) {
		        	result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		        }
	 	    }
	    }
	    return result.toString();
	}
	
	/**
	 * get data
	 */
	public static String getDataHost(String param, String kasutaja, String parool, String serveruri) {
		// Set only on HTTP 200; any other status or exception leaves it null.
		String result=null;
		CloseableHttpClient httpclient = null;
		try {
			String url = serveruri;
			SSLContext sslContext = null;
			sslContext = SSLContexts
					.custom()
					.useTLS()
					.build();
			// Restricts the handshake to TLSv1.2 and leaves cipher suites at null, which keeps the
			// library's default suites.
			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
					sslContext,
					new String[]{"TLSv1.2"},
					null,
					SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			httpclient = HttpClients
					.custom()
					.setSSLSocketFactory(sslSocketFactory)
					.build();
			// The server address is logged only for this one action value.
			if ("customerdevices".equals(param)) {
				Eventlog.Logerror(null, TAG, "serveruri:"+serveruri);
			}
			HttpPost httppost = new HttpPost(url);
			// set timeout
			HttpParams httpParameters = new BasicHttpParams();
			// Connect timeout follows the shared repeat interval, while a blocked read may wait up
			// to 60 s.
			HttpConnectionParams.setConnectionTimeout(httpParameters, Main.COMMAND_REPEAT_MILLIS);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);
			httppost.setParams(httpParameters);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("tegevus", param));
			// klienditunnus is always sent empty here, unlike the other senders, which take it as
			// an argument.
			nameValuePairs.add(new BasicNameValuePair("klienditunnus", ""));
			nameValuePairs.add(new BasicNameValuePair("kasutaja", kasutaja));
			nameValuePairs.add(new BasicNameValuePair("parool", parool));
			// No charset is given, so the entity uses the HttpClient default charset for these
			// values.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			
			int status=response.getStatusLine().getStatusCode();
			if (status == HttpURLConnection.HTTP_OK) {
				HttpEntity entity = response.getEntity();
				// EntityUtils.toString reads the whole body into memory using the charset from the
				// response Content-Type, if there is one.
				result = EntityUtils.toString(entity);
			} 
		} catch (UnsupportedEncodingException e) {
			Eventlog.Logerror(0, TAG, "getData UnsupportedEncodingException", e.getMessage());
			result=null;
		} catch (MalformedURLException e) {
			Eventlog.Logerror(0, TAG, "getData MalformedURLException", e.getMessage());
			result=null;
		} catch (IOException e) {
			Eventlog.Logerror(0, TAG, "getData IO error", e.getMessage());
			result=null;
		} catch (Exception e2) {
			Eventlog.Logerror(0, TAG, "getData unknown error", e2.getMessage());
			result=null;
		} finally {
			// The client is closed on success and failure alike, and the blank-to-null check below
			// runs only after that.
			closeClient(httpclient);
		}
		if (result != null && result.trim().length()==0) result=null;
		return result;
	}	
	
	/**
	 * GET DATA
	 * @param filenameurl
	 * @return
	 */
	public static String getData(String filenameurl) {
		String result=null;
		CloseableHttpClient httpclient = null;
		try {
			String url = filenameurl;
			SSLContext sslContext = null;
			sslContext = SSLContexts
					.custom()
					.useTLS()
					.build();
			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
					sslContext,
					new String[]{"TLSv1.2"},
					null,
					SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			httpclient = HttpClients
					.custom()
					.setSSLSocketFactory(sslSocketFactory)
					.build();
			HttpPost httppost = new HttpPost(url);
			// set timeout
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, Main.COMMAND_REPEAT_MILLIS);
			// The read timeout is 300000 ms, which is five minutes, far longer than the other
			// requests, so a slow download can block the calling thread for that long.
			HttpConnectionParams.setSoTimeout(httpParameters, 300000);
			httppost.setParams(httpParameters);
			// Execute HTTP Post Request
			
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			result = EntityUtils.toString(entity);
		} catch (UnsupportedEncodingException e) {
			Eventlog.Logerror(0, TAG, "getData UnsupportedEncodingException", e.getMessage());
			result=null;
		} catch (MalformedURLException e) {
			Eventlog.Logerror(0, TAG, "getData MalformedURLException", e.getMessage());
			result=null;
		} catch (IOException e) {
			Eventlog.Logerror(0, TAG, "getData IO error", e.getMessage());
			// Only this IOException path also prints the stack trace in addition to logging.
			e.printStackTrace();
			result=null;
		} catch (Exception e2) {
			Eventlog.Logerror(0, TAG, "getData unknown", e2.getMessage());
			result=null;
		} finally {
			closeClient(httpclient);
		}
		return result;
	}	
	
	
	/** get number of results from <results count="nnn">
	 *@param doc
	 * @return is count value in output parameter
	 */
	public static int numResults(final Document doc) {
		// Stays -1 when the root has no count attribute or its value is not an integer, since both
		// failures are swallowed.
		int result=-1;
		// doc must be non-null, because getDocumentElement is called before the try block.
		Node results = doc.getDocumentElement();
		try {
			Node typeNode=results.getAttributes().getNamedItem("count");
			result=Integer.valueOf(typeNode.getNodeValue());
		} catch(Exception e) {}
		return result;
	    }	
	/** get value by tagname
	 * @param item
	 * @param str
	 * @return String
	 */
	public static String getValue( Element item, String str ) {
		    // getElementsByTagName searches all descendants in document order, so a nested element
		    // with the same tag can be picked before a later direct child. When there is no match,
		    // item(0) is null and the result is an empty string.
		    NodeList n = item.getElementsByTagName(str);
		    return XMLfunctions.getElementValue(n.item(0));
		}
	/**
	 * Send usage to server
	 * @param klienditunnus
	 * @return
	 */
	public static Boolean SendUsage(String klienditunnus) {
		// True only when the server answers 200; a non-200 reply is not logged.
		Boolean result = false;
		CloseableHttpClient httpclient = null;
		try {
			String url = Server_Uri;
			SSLContext sslContext = null;
			sslContext = SSLContexts
					.custom()
					.useTLS()
					.build();
			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
					sslContext,
					new String[]{"TLSv1.2"},
					null,
					SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			httpclient = HttpClients
					.custom()
					.setSSLSocketFactory(sslSocketFactory)
					.disableAutomaticRetries()
					.build();
			HttpPost httppost = new HttpPost(url);
			// set timeout
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, Main.COMMAND_REPEAT_MILLIS);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);
			httppost.setParams(httpParameters);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("tegevus", "customeritemusageadd"));
			// send_usage is read at this moment, so a value assigned afterwards is not sent by
			// this call.
			nameValuePairs.add(new BasicNameValuePair("usage", send_usage));
			nameValuePairs.add(new BasicNameValuePair("klienditunnus", klienditunnus));
			nameValuePairs.add(new BasicNameValuePair("kasutaja", ""));
			nameValuePairs.add(new BasicNameValuePair("parool", ""));
			// Values are encoded as UTF-8, whereas getDataHost and SendWSIoTStatus use the library
			// default.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			int status=response.getStatusLine().getStatusCode();
			if (status==HttpURLConnection.HTTP_OK)result = true;
		} catch (Exception e2) {
			Eventlog.Logerror(0, TAG, "SendUsage unknown error", e2.getMessage());
			result=false;
		} finally {
			closeClient(httpclient);
		}
		return result;
	}


	/**
	 * Send WS IoT status to server
	 * @param klienditunnus
	 * @param wsiotstatus
	 * @return
	 */
	public static Boolean SendWSIoTStatus(String klienditunnus, String wsiotstatus) {
		Boolean result = false;
		CloseableHttpClient httpclient = null;
		try {
			String url = Server_Uri;
			SSLContext sslContext = null;
			sslContext = SSLContexts
					.custom()
					.useTLS()
					.build();
			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
					sslContext,
					new String[]{"TLSv1.2"},
					null,
					SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			httpclient = HttpClients
					.custom()
					.setSSLSocketFactory(sslSocketFactory)
					.build();
			HttpPost httppost = new HttpPost(url);
			// set timeout
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, Main.COMMAND_REPEAT_MILLIS);
			// Both limits equal COMMAND_REPEAT_MILLIS, so a hung status post cannot block longer
			// than about one interval per phase.
			HttpConnectionParams.setSoTimeout(httpParameters, Main.COMMAND_REPEAT_MILLIS);
			httppost.setParams(httpParameters);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("tegevus", "wsiotstatus"));
			nameValuePairs.add(new BasicNameValuePair("klienditunnus", klienditunnus));
			nameValuePairs.add(new BasicNameValuePair("kasutaja", ""));
			nameValuePairs.add(new BasicNameValuePair("parool", ""));
			nameValuePairs.add(new BasicNameValuePair("status", wsiotstatus));
			// No charset is passed, so wsiotstatus is encoded with the HttpClient default charset.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			int status=response.getStatusLine().getStatusCode();
			// Automatic retries are not disabled for this client, unlike SendUsage, PostImage and
			// SendEventlog.
			if (status==HttpURLConnection.HTTP_OK)result = true;
		} catch (Exception e2) {
			Eventlog.Logerror(0, TAG, "SendUsage unknown error", e2.getMessage());
			result=false;
		} finally {
			closeClient(httpclient);
		}
		return result;
	}


    /***
	 * Send image to server
	 * @param klienditunnus
	 * @param ImageFileName
	 * @return
	 */
	public static Boolean PostImage(String klienditunnus, String ImageFileName) {
		Boolean result = false;
		CloseableHttpClient httpclient = null;
		String imageFileName = ImageFileName;
		try {
			File imagefile = new File(imageFileName);
			// Only the last path element is sent to the server, as the filename query value.
			String filename = imagefile.getName();
			SSLContext sslContext = null;
			sslContext = SSLContexts
					.custom()
					.useTLS()
					.build();
			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
					sslContext,
					new String[]{"TLSv1.2"},
					null,
					SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			httpclient = HttpClients
					.custom()
					.setSSLSocketFactory(sslSocketFactory)
					.disableAutomaticRetries()
					.build();

			// The customer id goes into the URL query without encoding; the file name is URL-encoded.
			HttpPost httppost = new HttpPost(Server_Uri + "?tegevus=devicescreenshot&klienditunnus="+klienditunnus+"&kasutaja=&parool="+"&filename="+URLEncoder.encode(filename, "UTF-8"));
			// set timeout
			HttpParams httpParameters = new BasicHttpParams();
			// The short 2 s connect and 2.75 s read limits make a failed upload return false
			// quickly.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 2000);
			HttpConnectionParams.setSoTimeout(httpParameters, 2750);
			httppost.setParams(httpParameters);

			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			entityBuilder.addBinaryBody(filename, imagefile);
			HttpEntity entity = entityBuilder.build();
			// The file is read fully into memory, and its raw bytes become the request body with
			// no multipart wrapping.
			byte[] image = Utilsnet.IOUtil.readFile(imagefile);
			ByteArrayEntity bEntity = new ByteArrayEntity(image);
			httppost.setEntity(bEntity);
			HttpResponse response = httpclient.execute(httppost);
			int status=response.getStatusLine().getStatusCode();

			// The status is logged on both branches, so each upload attempt leaves one log entry
			// with its code.
			if (status==HttpURLConnection.HTTP_OK) {
				Eventlog.Logerror(null, TAG, "PostImage HTTP statuscode "+response.getStatusLine().getStatusCode());
				result=true;
			} else {
				Eventlog.Logerror(null, TAG, "PostImage HTTP statuscode "+response.getStatusLine().getStatusCode());
				result=false;
			}

		} catch (Exception e2) {
			Eventlog.Logerror(0, TAG, "PostImage unknown error", e2.getMessage());
			result=false;
		} finally {
			closeClient(httpclient);
		}
		return result;
	} //PostImage


		/**
		 * Posts the text in send_eventlog, together with the given klienditunnus and empty
		 * kasutaja and parool, as a UTF-8 form to Server_Uri with retries turned off. It returns
		 * true only on HTTP 200. No timeout parameters are set on this request, so the client
		 * defaults apply.
		 */
		public static Boolean SendEventlog(String klienditunnus) {
			Boolean result = false;
			CloseableHttpClient httpclient = null;
			try {
				String url = Server_Uri;
				SSLContext sslContext = null;
				sslContext = SSLContexts
						.custom()
						.useTLS()
						.build();
				SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
						sslContext,
						new String[]{"TLSv1.2"},
						null,
						SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

				httpclient = HttpClients
						.custom()
						.setSSLSocketFactory(sslSocketFactory)
						.disableAutomaticRetries() 
						.build();
				HttpPost httppost = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("tegevus", "customerdeviceeventlogadd"));
				nameValuePairs.add(new BasicNameValuePair("eventlog", send_eventlog));
				nameValuePairs.add(new BasicNameValuePair("klienditunnus", klienditunnus));
				nameValuePairs.add(new BasicNameValuePair("kasutaja", ""));
				nameValuePairs.add(new BasicNameValuePair("parool", ""));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				int status=response.getStatusLine().getStatusCode();
				if (status==HttpURLConnection.HTTP_OK)result = true;
			} catch (Exception e2) {
				e2.printStackTrace();
				Eventlog.Logerror(0, TAG, "SendEventlog unknown error", e2.getMessage());
				result=false;
			} finally {
				closeClient(httpclient);
			}
			return result;
		}

		/**
		 * Closes a client that may be null because its construction failed, and ignores a failure
		 * on close so that the caller's result from the finally block is kept.
		 */
		private static void closeClient(CloseableHttpClient client) {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
				}
			}
		}
	
	}
