/*
 * Runs a small remote-control server for a media player on a background thread. run() binds a
 * ServerSocket to the device's IPv4 address on port defaultport+slot, then accepts clients in a
 * loop. Each client is parsed by processRequest on that same thread, which calls the
 * StreamProxyListener and returns a code saying which reply to send. A raw "play" request gets a
 * plain "OK" line, and a GET/OPTIONS path gets a JSON body built from playlist or status data
 * stored by sendPlaylist and sendStatus. start() must come first, and stop() ends the loop by
 * clearing isRunning and closing the socket.
 */
package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Utilities;
import ee.melvenia.travelmm.yld.Utilsnet;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.regex.Pattern;

public class StreamProxy implements Runnable {
	private static final String      TAG = "StreamProxy";          
	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	/**
	 * Overwritten in the constructor with defaultport+slot, e.g. defaultport 29200 and slot 1
	 * listen on 29201.
	 */
	private int SERVER_PORT=29200;
	private Thread thread;
	private volatile boolean isRunning;
	private String playlist=null;
	private String CurrentitemUid=null;
	/**
	 * Stays -1 until the first sendStatus call, so a status reply before that reports "-1.0".
	 */
	private float Percentplayed=-1;
	private float Duration=0;

	private volatile ServerSocket socket;
	/**
	 * First path segment of the latest accepted HTTP request, or null when it was rejected;
	 * written by the server thread and read by the HTTP reply thread, hence volatile.
	 */
	private volatile String action=null;
	/**
	 * Dotted address split into parts; SocketNew only binds when there are exactly four.
	 */
	private String[] ipv4=null;
	private StreamProxyListener streamProxyListener=null;
	/**
	 * Counts IOExceptions in the accept loop and is reset only when the socket is rebuilt, not
	 * after a successful request.
	 */
	private int errorcount=0;
	private int slot=0;
	public StreamProxy(Context context,int slot,int defaultport) {
		 this.slot=slot;
		 SERVER_PORT=defaultport+slot;
	}

	public void setStreamProxyListener(StreamProxyListener streamProxyListener) {
		this.streamProxyListener = streamProxyListener;
	}


	/**
	 * Carries the item id or action name as key, plus a pin string, to the listener.
	 */
	public class StreamProxyEvent extends EventObject {
		String key;
		String pin;
		public StreamProxyEvent(Object source,String _key,String _pin) {
			super(source);
			key=_key;
			pin=_pin;
		}

		public String getKey() {
			return key;
		}
		public String getPin() {
			return pin;
		}
	}
	/**
	 * Every callback is invoked from processRequest on the proxy's server thread, not on the
	 * Android main thread.
	 */
	public interface StreamProxyListener extends EventListener {
		public void Playnext(StreamProxyEvent event);
		public void Playprevious(StreamProxyEvent event);
		public void Play(StreamProxyEvent event);
		public void Resume(StreamProxyEvent event);
		public void Pause(StreamProxyEvent event);
		public void VolUp(StreamProxyEvent event);
		public void VolDown(StreamProxyEvent event);
		public void VolSet(StreamProxyEvent event);
		public void Mute(StreamProxyEvent event);
		public void Unmute(StreamProxyEvent event);
		public void Forward(StreamProxyEvent event);
		public void Backward(StreamProxyEvent event);
		public void PlayerPause();
		public void PlayerResume();
	}

	public void start() {
	    //initialize the StreamProxy thread
		thread = new Thread(this,"WS-SPR "+slot);
		thread.start();
	}
	/**
	 * isRunning is cleared before the socket is closed, so the exception a blocked accept then
	 * throws leaves the loop instead of rebuilding the socket.
	 */
	public void stop() {
		isRunning=false;
		try {
			if (thread!=null)    	thread.interrupt();
			if (socket!=null) {
				socket.close(); socket=null;
			}
			thread=null;
		}
		catch (Exception e) {
			Eventlog.Logerror(0,"StreamProxy","stop2",e.getMessage());
		}
	}
	
	private void SocketNew() {
		try {
			int max=0;
			while (ipv4!=null && ipv4.length!=4 && max<5) {
				Thread.sleep(2000);
				if (ipv4==null) Eventlog.Logerror(1,"StreamProxy","SocketNew ipv4==null");
				else if(ipv4.length!=4) Eventlog.Logerror(1,"StreamProxy","SocketNew ipv4[0]:"+ipv4[0]);		
				String ipstr=Utilsnet.getIPAddress(true);
				Eventlog.Logerror(1,"StreamProxy","SocketNew ipstr:"+ipstr);
				ipv4=ipstr.split(Pattern.quote("."));
				max++;
				Eventlog.Logerror(1,"StreamProxy","STT ipv4:"+ipv4);
			}
			if (ipv4==null) Eventlog.Logerror(0,"StreamProxy","SocketNew ipv4==null");
			else if(ipv4.length==4) {
			Eventlog.Logerror(0,"StreamProxy","SocketNew ipv4[0]:"+ipv4[0]+" len ipv4:"+ipv4.length);
			// Each part is parsed and cast to byte; values above 127 wrap negative but keep the
			// right bits, e.g. 192 becomes (byte)-64, which is 0xC0.
			socket=new ServerSocket(SERVER_PORT, 0, InetAddress.getByAddress(new byte[]{(byte)Integer.parseInt(ipv4[0]),(byte)Integer.parseInt(ipv4[1]),(byte)Integer.parseInt(ipv4[2]),(byte)Integer.parseInt(ipv4[3])}));
			// A 500 ms accept timeout makes accept return regularly, so the loop can check
			// isRunning and the interrupt flag.
			socket.setSoTimeout(500);
			// Records the port actually bound.
			port=socket.getLocalPort();
			// Send event that remote control is active
			Eventlog.Logerror("StreamProxy",Event.REMOTECONTROLACTIVE);
			}
		} catch (UnknownHostException e) {
			Eventlog.Logerror(0,"StreamProxy","UnknownHostException slot:"+slot,e.getMessage());
			Eventlog.Logerror("StreamProxy",Event.REMOTECONTROLACTIVATEERROR);
	    } catch (IOException e) {
	    	Eventlog.Logerror(0,"StreamProxy","IOException initializing server slot:"+slot,e.getMessage());
	    	Eventlog.Logerror("StreamProxy",Event.REMOTECONTROLACTIVATEERROR);
	    } catch (Exception e) {
	    	Eventlog.Logerror(0,"StreamProxy","SocketNew slot:"+slot,e.getMessage());
	    	Eventlog.Logerror("StreamProxy",Event.REMOTECONTROLACTIVATEERROR);
	    }
	}
	@Override
	public void run() {
		isRunning=true;
		String ipstr=Utilsnet.getIPAddress(true);
		ipv4=ipstr.split(Pattern.quote("."));
		SocketNew();
		
		while (isRunning && !Thread.interrupted()) { 
			try {
				// Retries binding when the first attempt or a rebuild left no socket.
				if (socket==null) SocketNew();
				//listen for incoming clients
				
				if (socket!=null){
				Socket client = socket.accept();
				// Bounds each blocking read in processRequest to 5 s for a client that connects
				// but sends nothing.
				client.setSoTimeout(5000);
				long time=SystemClock.elapsedRealtime();
				StreamToMediaPlayerTask sp=new StreamToMediaPlayerTask(client);
				time=SystemClock.elapsedRealtime();
				// 1 means answer with the JSON HTTP reply, 2 with the plain "OK" line, 0 means
				// close without a reply.
				int result=sp.processRequest();
				if (result==1) {
					sp.ServStartHTTP();
				}
				else if (result==2){
					 sp.ServStartTCP();
				}
				else {
					client.close();
				}
				}
			} catch (SocketTimeoutException e) {
				// An accept timeout also lands here, so an idle server polls in cycles of about
				// 5.5 s: 500 ms waiting in accept, then 5 s sleeping.
				try {Thread.sleep(5000);} catch (InterruptedException i) {}
			} catch (IOException e) {
				Eventlog.Logerror(0,"StreamProxy","IO Error connecting to client slot:"+slot,e.getMessage());
				errorcount++;
				// On the sixth error since the last reset the socket is dropped and rebound; the
				// field is nulled before closing so later checks see no socket.
				if (errorcount>5 && isRunning){
					errorcount=0;
					ServerSocket old=socket;
					socket=null;
					if (old!=null) {
						try {old.close();} catch (IOException c) {}
					}
					SocketNew();
				}
				try {Thread.sleep(5000);} catch (InterruptedException i) {}
			} catch (Exception e) {
				Eventlog.Logerror(0,"StreamProxy","Error connecting to client:"+slot,e.getMessage());
				try {Thread.sleep(5000);} catch (InterruptedException i) {}
			}
		}
	}
	
	private int port;

	/**
	 * Never executed as an AsyncTask: it parses the request and prepares two reply threads on the
	 * client socket, of which run() starts at most one.
	 */
	private class StreamToMediaPlayerTask extends AsyncTask<String, Void, String> {

		String localPath;
		int cbSkip;
		volatile Socket client;
	    /**
	     * Interrupts and forgets the reply threads from the previous client before building new
	     * ones for this client.
	     */
	    public StreamToMediaPlayerTask(Socket client) {
	    	this.client=client;
			if (servthreadhttp!= null){
				servthreadhttp.interrupt();
				servthreadhttp = null;
			}
			if (servthreadtcp!= null){
				servthreadtcp.interrupt();
				servthreadtcp = null;
			}
	        // The body is chosen by reading action when this thread runs. "playlist" adds the
	        // stored playlist, "status" adds quoted fields such as
	        // {"CurrentitemUid":"abc","Percentplayed":"12.5","Duration":"300.0"}, and any other
	        // action sends headers only.
	        servthreadhttp= new Thread( new Runnable(){
			    @Override
			    public void run() {
			    	StringBuilder httpstr=new StringBuilder();
			    	httpstr.append("HTTP/1.0 200 OK\r\n");
			    	httpstr.append("Content-Type: application/json\r\n");
			    	httpstr.append("Access-Control-Allow-Origin: *\r\n\r\n");
			        if (action!=null && action.equals("playlist") && playlist!=null && playlist.length()>0) {
			        	httpstr.append("{\"playlistitems\":"+playlist+"}");
			        }
			        if (action!=null && action.equals("status")) {
			        	// Same monitor as sendStatus, so the three status fields are read as one
			        	// consistent set.
			        	synchronized (StreamProxy.this) {
			        	httpstr.append("{\"CurrentitemUid\":\""+CurrentitemUid+"\",\"Percentplayed\":\""+Percentplayed+"\",\"Duration\":\""+Duration+"\"}");
			        	}
			        }
				    OutputStream outputStream=null;
		            try {
		            	outputStream = new BufferedOutputStream(client.getOutputStream(),1024);
			        	outputStream.write(httpstr.toString().getBytes());
		             	outputStream.flush();
		             	
		             } catch (SocketException e) {
		                 // this should not happen, but just in case ...
		                 e.printStackTrace();
		             } catch (Exception e) {
				         e.printStackTrace();
			         }
			         
			         // No Content-Length is sent, so closing the socket is what ends the HTTP/1.0
			         // body for the client.
			         try {
			         	if (outputStream!=null){
			         		outputStream.close();
			         	}
			         	client.close();
			         } catch (IOException e) {
				         Eventlog.Logerror(0,"StreamProxy",e.getClass().getName() + " : " + e.getLocalizedMessage());
			         }
			    }
			}, "WS-rc-srh");
	        // Acknowledges a play command that processRequest has already passed to the listener.
	        servthreadtcp= new Thread( new Runnable(){
			    @Override
			    public void run() {
				    OutputStream outputStream=null;
		            try {
		            	outputStream = new BufferedOutputStream(client.getOutputStream(),1024);
				        // Play command received answer immediately.
			        	outputStream.write(("OK\r\n").getBytes());
		             	outputStream.flush();
		             	
		             } catch (SocketException e) {
			         Eventlog.Logerror(0,"StreamProxy",e.getClass().getName() + " : " + e.getLocalizedMessage());
		                 // this should not happen, but just in case ...
		                 e.printStackTrace();
		             } catch (Exception e) {
		             	Eventlog.Logerror(0,"StreamProxy",e.getClass().getName() + " : " + e.getLocalizedMessage());
				         e.printStackTrace();
			         }
			         
			         try {
			         	if (outputStream!=null){
			         		outputStream.close();
			         	}
			         	client.close();
			         } catch (IOException e) {
			         	Eventlog.Logerror(0,"StreamProxy",e.getClass().getName() + " : " + e.getLocalizedMessage());
				         e.printStackTrace();
			         }
			    }
			});
	    }
	    public void ServStartHTTP (){
			servthreadhttp.start();
		}
	    public void ServStartTCP (){
	    	servthreadtcp.start();
		}
	    
		/**
		 * Reads the first four characters directly. If they are exactly "play" it takes one
		 * separator character of any kind, then one read of up to 38 characters as the trimmed
		 * item id, and returns 2. Otherwise the consumed prefix in sb and the reader are handed to
		 * Utilities.convertReaderToStringNoClose, and the first line of the result is treated as
		 * the request line.
		 */
		public int processRequest() {
			String urlline="";
			long time= SystemClock.elapsedRealtime();
			try {
				InputStream is = client.getInputStream();
				char[] idle ={'p','l','a','y'};  
				BufferedReader bffr = new BufferedReader(new InputStreamReader(is));
				char[] buf=new char[4];
				StringBuilder sb = new StringBuilder();
				int n = bffr.read(buf,0,4);
				for (int i=0;i<n;i++) sb.append(buf[i]);

				// n==4 is checked because a short read leaves the rest of buf unfilled, and
				// Arrays.equals compares all four slots.
				if (n==4 &&  Arrays.equals(buf,idle)) {
					char[] str={' '};
					// The separator is consumed but not checked, so "playX" followed by an id is
					// handled like "play " followed by an id.
					if (bffr.read(str,0,1)==1){
						sb = new StringBuilder();
						char[] text = new char[38];
						int len=bffr.read(text,0,38);
						for (int i=0;i<len;i++) sb.append(text[i]);
						if (streamProxyListener!=null) {
						streamProxyListener.Play(new StreamProxyEvent(this, sb.toString().trim(),"1234"));
						} 
						return 2;
					}
					else 
						return 0;
				}
				urlline=Utilities.convertReaderToStringNoClose(bffr, sb.toString());
				
            } catch (IOException e) {
                Eventlog.Logerror(0,TAG,"processRequest()",e.getMessage());
		return 0;
            } catch (Exception e) {
                Eventlog.Logerror(0,TAG,"processRequest()",e.getMessage());
		return 0;
            }
			String[] rawHeaders=urlline.split("\n");
			String urlLine = rawHeaders[0];

			// Lowercase "play" was already handled above, so a play line reaching here differs in
			// case, e.g. "Play:track42".
			if (!urlLine.startsWith("GET ") && !urlLine.startsWith("OPTIONS ") && !urlLine.toLowerCase().startsWith("play") ) {
	                    Eventlog.Logerror(0,TAG,"processRequest Only GET or OPTIONS is supported");
			    return 0;
	                }
			// play command handling
			if (urlLine.toLowerCase().startsWith("play")) {
				// "Play:track42" splits into ["Play","track42"] and calls Play with "track42"; an
				// id with its own colon gives more than two parts and is rejected.
				String[] rawPlay=urlLine.split(":");
				if (rawPlay.length==2) {
					if (rawPlay[1].length()>0 && streamProxyListener!=null) {
					// Start playing
					streamProxyListener.Play(new StreamProxyEvent(this, rawPlay[1],"1234"));
					return 2;
					}
				}
            	return 0;
            }
			// uri command handling
			String str=urlLine.split(" ")[1];
			if (str.startsWith("/")) str=str.substring(1);
			if (str.contains("?")) str=str.split(Pattern.quote("?"))[0];
	        
			String[] cmdstr=str.split("/");
			if (streamProxyListener!=null) {
			if (cmdstr.length<1) {
				action=null;
				Eventlog.Logerror(1,"StreamProxy","cmdstr.len<1 urlline:"+str);
                return 0;
			}
			// Stored before the switch so the HTTP reply thread knows which body to build; the
			// default branch resets it to null.
			action=cmdstr[0];
			switch (action) {
				case "play":
					// "/play" with no id calls nothing but still returns 1, so the client gets
					// headers with no body.
					if (cmdstr.length==2) {
					streamProxyListener.Play(new StreamProxyEvent(this, cmdstr[1], "1234"));
					}
					break;
				case "next":
					streamProxyListener.Playnext(new StreamProxyEvent(this, action, "1234"));
					break;
				case "prev":
					streamProxyListener.Playprevious(new StreamProxyEvent(this, action, "1234"));
					break;
				// status and playlist only record action; their bodies are built by the HTTP reply
				// thread.
				case "status":
					break;
				case "playerpause":
					streamProxyListener.PlayerPause();
					break;
				case "playerresume":
					streamProxyListener.PlayerResume();
					break;
				case "playlist":
					try {
						if (playlist!=null) {
							int len =playlist.length();
						}
					} catch (Exception e){
						e.printStackTrace();
					}
					break;
				default:
					action=null;
		               return 0;
			} //switch
			}
			else {
				action=null;
				Eventlog.Logerror(1,"StreamProxy","proxylistener==Null");
	            return 0;
			}
			// Reached by both GET and OPTIONS lines whose first segment is a known action; an
			// unknown action returns 0 from the default branch.
			return 1;
		}

		/**
		 * Writes one HTTP header whose Content-Length is the file size at entry. It then
		 * repeatedly reopens localPath, skips the cbSkip bytes already sent, and sends what is
		 * available, sleeping 1 s after a pass that sent nothing. It stops when skip reaches zero,
		 * e.g. size 1000 and cbSkip 200 leave 800 bytes to send.
		 */
		protected String doInBackground2(String... params) {
			long size = 0;
		      try {
		        File tempFile = new File(localPath);
		        if (tempFile.exists())
		          size = tempFile.length();
		      } catch (Exception e) {
		        e.printStackTrace();
		      }
		      
		      StringBuilder httpBuffer = new StringBuilder();
			     httpBuffer.append("HTTP/1.0 200 OK\r\n")
			      .append("Content-Type: ").append("video/mp4").append("\r\n")
			      .append("Content-Length: ").append(size).append("\r\n")
			      .append("Connection: close\r\n")
			      .append("\r\n");  
			  long skip = size - cbSkip;
		      byte[] buffer = new byte[0x10000];
		      OutputStream outputStream = null;
		    
		      try {
		        outputStream = new BufferedOutputStream(client.getOutputStream(), 0x8000);
		        outputStream.write(httpBuffer.toString().getBytes());
		     
		        while (isRunning && skip > 0 && !client.isClosed()) {   
		        	
		          int readed = 0;
		          int sent = 0;
		          FileInputStream inputStream;
		          File tempFile = null;
		          tempFile = new File(localPath);
		          if (tempFile.exists()) {
		            inputStream = new FileInputStream(tempFile);
		            inputStream.skip(cbSkip);
		            int available = inputStream.available();
		            while (available > 0) {
		              readed = inputStream.read(buffer, 0, Math.min(available, buffer.length));

		              if (readed == -1)
		                break;

		              available -= readed;
		              // Both counters advance together: skip counts the bytes still owed and
		              // cbSkip the offset to resume from on the next reopen.
		              skip -= readed;
		              outputStream.write(buffer, 0, readed);
		              outputStream.flush();
		              cbSkip += readed;
		              sent += readed;
		            }
		            inputStream.close();
		          }
		          if (sent == 0) {  
		            Thread.sleep(1000);
		          }
		        }
		      } catch (SocketException e) {   
		          Log.e(TAG, "SocketException() thrown, proxy client has probably closed. This can exit harmlessly");
		      } catch (Exception e) {
		        Log.e(TAG, "Exception thrown from streaming task:");
		        Log.e(TAG, e.getClass().getName() + " : " + e.getLocalizedMessage());
		        e.printStackTrace();
		      }
		      
		      try {
		        if (outputStream != null){
		          outputStream.close();
		        }
		        client.close();
		        
		      } catch (IOException e) {
		        Log.e(TAG, "IOException while cleaning up streaming task:");
		        Log.e(TAG, e.getClass().getName() + " : " + e.getLocalizedMessage());
		        e.printStackTrace();
		      }
			return null;
		}

		@Override
		protected String doInBackground(String... params) {
			return null;
		}

	}
    /**
     * The text is inserted verbatim as the JSON value of "playlistitems", so it must itself be
     * valid JSON, e.g. an array.
     */
    public void sendPlaylist(String pl) {
		playlist=pl;
	} 
	/**
	 * Synchronized to pair with the block in the HTTP reply thread, so a reply never mixes old and
	 * new fields.
	 */
	public synchronized void sendStatus(String currentuid, float percentplayed, float duration) {
		CurrentitemUid=currentuid;
		Percentplayed=percentplayed;
		Duration=duration;
	} 
	
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first; the 0xFF mask stops sign
	 * extension, e.g. {0x0A,(byte)0xFF} gives "0AFF".
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = HEX_ARRAY[v >>> 4];
	        hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
	    }
	    return new String(hexChars);
	}
    /**
     * Returns the uid last passed to sendStatus, read without taking the lock.
     */
    public String getCurrentitemuid() {
    	return CurrentitemUid;
    }
    /**
     * Replaced each time a StreamToMediaPlayerTask is constructed, and shared by the server thread
     * and that task.
     */
    private Thread servthreadhttp = null;
    private Thread servthreadtcp = null;
}
