/*
 * Runs a line-based TCP command link on port 29110, in which one device can act as a server for
 * connected clients and also as a client to one or more servers. Listen starts ServerThread, which
 * reserves a ServerSession and accepts a socket. It then starts a ServerCommandThread that reads
 * and answers "#"-separated commands, and a ServerHeartbeatThread that writes "*" about once a
 * second. Connect creates a ClientSession and a ClientThread, which connects and starts a
 * ClientReadThread; for permanent connections it also starts a ClientHeartbeatThread that checks
 * those "*" lines. Each session has one activity flag per worker thread and leaves its list only
 * when both are clear and it is marked closing, so whichever thread stops last finishes the
 * teardown. Commands go to the CommandListener, connection changes to the BigscreenEventListener,
 * and the volatile closing flag set by Close stops every loop and any further reconnect.
 */
package ee.melvenia.travelmm.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;

import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.yld.AppState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Directcommand {

	private CommandListener commandlistener;
    private BigscreenEventListener dataeventlistener;

	private Context context;
	private final static String TAG = "Directcommand";
	/**
	 * Used as the listening port in ServerThread and as the remote port in ClientThread, so both
	 * ends must use this same value.
	 */
	private final int port = 29110;	//tcp port for communication
	private AppState ap;

	private ServerSessionList serversessions = new ServerSessionList();
	private ClientSessionList clientsessions = new ClientSessionList();
	
	private ServerSocket serverSocket;
   
    private Thread serverthread = null;

    
    
    private static final int SERVERREADTIMEOUT = 1000 * 7;	//milliseconds
    /**
     * Read timeout set on sockets on both sides. A ServerCommandThread whose client sends nothing
     * for 7000 ms, or a ClientReadThread that receives nothing, not even a "*", for that long,
     * gets a SocketTimeoutException and closes its session.
     */
    private static final int CLIENTREADTIMEOUT = 1000 * 7;	//milliseconds
    /**
     * Wait before ClientThread retries after a failed connect attempt.
     */
    private static final int FIRSTRECONNECTDELAY = 1000 * 3;	
    /**
     * One second: the pause before reconnecting after a lost session, and the tick of both
     * heartbeat loops.
     */
    private static final int RECONNECTDELAY = 1000 * 1;	

    /**
     * Shared by all client sessions. It is set on the first line any ClientReadThread receives and
     * cleared when a read fails. BigscreenConnected fires only on the change from false to true.
     */
    public boolean Connected = false;
    /**
     * Overwritten by each Connect call and read by every client thread, so the latest call decides
     * whether all client sessions start watchdogs and reconnect after failures.
     */
    private boolean permanentclientconnection = false;
    public int ConnectedCount = 0;
    public int Connectiontype = 1;
    /**
     * 1000 * 5 / 2 is 2500 ms in integer arithmetic. A last heartbeat older than this counts as
     * one overdue check in ClientHeartbeatThread.
     */
    public int CLIENT_CONNECTION_TIMEOUT = 1000 * 5/2;	//miliseconds till heartbeat timeout (on client)
    
    /**
     * Only Close sets this, and nothing here sets it back to false. After Close, no loop keeps
     * running and Reconnect no longer connects.
     */
    private volatile Boolean closing = false;
    /**
     * Sent to a client in reply to ITM, together with Nextshowtime; both are written by code
     * outside this class.
     */
    public volatile int NextparentitemID = 0;
    public volatile int ShowitemID = 0;
    public volatile int Showitemmillis = 0;
    public volatile long Showitemtimestamp = 0;
    public volatile long Nextshowtime = 0;

    
    /**
     * Filled by playinfoReceiver from PLAYINFO broadcasts and returned as they are by the PCINFO
     * command. Before any broadcast they are null, 0 and 0.
     */
    private String playinfo_itemuid = null;
    private long playinfo_start = 0;
    private int playinfo_duration = 0;
    
	/**
	 * State of one outgoing connection. ReadActive and WatchdogActive mark whether its read and
	 * heartbeat threads are running, and Closing marks that a close was requested. The entry is
	 * dropped only when Closing is set and both thread flags are clear.
	 */
	public static class ClientSession{
		public int ID;
		public String Server_IP;
		public Socket Socket;
		/**
		 * elapsedRealtime of the last "*" received. 0 means none yet, or that it was reset after a
		 * lost heartbeat; 0 disables the overdue check.
		 */
		public long heartbeat_last = 0;
		public volatile boolean ReadActive = false;
		public volatile boolean WatchdogActive = false;
		public volatile boolean Closing = false;
		public ClientSession(int id,String ip){
			ID = id;
			Server_IP = ip;
		}
	}
	
	
	/**
	 * Only add and close are synchronized; the other accessors scan the list without the lock.
	 */
	public class ClientSessionList{
		private ArrayList<ClientSession> sessions;
		private int sessionid = 0;
		
		public ClientSessionList(){
			sessions = new ArrayList<ClientSession>();
		}
		/**
		 * Also lists sessions already marked Closing, as long as the socket reports connected.
		 * isConnected only tells whether the socket was ever connected; it stays true after the
		 * socket is closed.
		 */
		public ArrayList<Integer> getConnectedsessionIds(){
			ArrayList<Integer> sessionIdslist = new ArrayList<Integer>();  
			
			for(int i=0;i<sessions.size();i++){
				if ((sessions.get(i).Socket!=null)&&sessions.get(i).Socket.isConnected())
				sessionIdslist.add(sessions.get(i).ID);
			} 
			return sessionIdslist;
		}	
		
		
		//return unique session id
		public synchronized int add(String server_ip){
			//reset sessionid if greater than 65000 (to avoid sessionid wrappings)
			Eventlog.Logerror(3,TAG,"Sessionid="+sessionid,null);
			// Ids run from 1 to 65001. Once the counter passes 65000 it is reset to 0 before the
			// increment, so 65001 is followed by 1. Id 0 is never handed out, which lets
			// getLastsessionID use 0 for "none".
			if (sessionid>65000){
				sessionid = 0;
				Eventlog.Logerror(1,TAG,"Sessionid>65000","reset to 0");
			}
			
			
			//close existing client session for this IP if any
			sessionid++;
			for(int i=sessions.size()-1;i>=0;i--){
				// The reference test treats two null IPs as equal; equals covers equal strings
				// held in different objects.
				if((sessions.get(i).Server_IP==server_ip)||((server_ip!=null)&&server_ip.equals(sessions.get(i).Server_IP))){
					Eventlog.Logerror(4,TAG,"Close clientsession:"+sessions.get(i).ID,"#");
					// The old session is sent "disconnect" and marked Closing. Its entry stays in
					// the list until its read and heartbeat threads have both cleared their flags.
					close(sessions.get(i).ID);
				}
			}
			sessions.add(new ClientSession(sessionid,server_ip));
			// The count still includes sessions that are closing but not yet removed.
			ap.wallMonitorData.setSessions(sessions.size());
			
			
			return sessionid;
		}
		
		//set server ip for session
		public void setServerIP(int session_id,String server_ip){
			for(int i=sessions.size()-1;i>=0;i--){
				if(sessions.get(i).ID==session_id){
					sessions.get(i).Server_IP= server_ip;
				}
			}
		}
		/**
		 * Returns null for an id that is no longer listed.
		 */
		public String getServerIP(int session_id){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					return sessions.get(i).Server_IP;
				}
			}
			return null;
		}
		/**
		 * Picks the newest session that is not closing and whose socket reports connected,
		 * scanning from the end because add appends. Returns 0 when there is none, and SendCommand
		 * then sends nothing. An exception during the unlocked scan is logged and also gives 0.
		 */
		public int getLastsessionID(){
			try{
				for(int i=sessions.size()-1;i>=0;i--){
					ClientSession session = sessions.get(i);
					if ((session!=null)&&(!session.Closing)&&(session.Socket!=null)&&session.Socket.isConnected())
					return sessions.get(i).ID;
				}
			}catch(Exception e){
				Eventlog.Logerror(0, TAG, "getLastsessionID","",e,0,0);
			}
			return 0;
		}
		
		/**
		 * An unknown id gives 0, which the heartbeat check treats as "no beat yet".
		 */
		public long getHeartbeatLast(int session_id){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					return sessions.get(i).heartbeat_last;
				}
			}
			return 0;
		}
		
		public void setHeartbeatLast(int session_id,long timestamp){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					sessions.get(i).heartbeat_last = timestamp;
					break;
				}
			}
		}
		
		public void setSocket(int session_id,Socket socket){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					sessions.get(i).Socket = socket;
					break;
				}
			}
		}
		
		public Socket getSocket(int session_id){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					return sessions.get(i).Socket;
				}
			}
			return null;
		}
		
		public void setReadActive(int session_id){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					sessions.get(i).ReadActive = true;
					break;
				}
			}
		}
		
		public void setWatchdogActive(int session_id){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					sessions.get(i).WatchdogActive = true;
					break;
				}
			}
		}
		
		
		/**
		 * Clears the read flag, then calls close. If the heartbeat thread has already stopped, or
		 * never ran, that call removes the session.
		 */
		public void setReadDeactive(int session_id){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					sessions.get(i).ReadActive = false;
					close(session_id);
					break;
				}
			}
		}
		
		/**
		 * Mirror of setReadDeactive for the heartbeat side. Without a permanent connection this
		 * flag is never set, so the read thread alone decides removal.
		 */
		public void setWatchdogDeactive(int session_id){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					sessions.get(i).WatchdogActive = false;
					close(session_id);
					break;
				}
			}
		}
		
		/**
		 * For the matching session, sends "disconnect" and marks it Closing. The removal test runs
		 * for every entry visited, not only the one named: any session already closing with both
		 * thread flags clear has its socket closed and is removed. Example: a session whose read
		 * thread has ended and that never had a watchdog is removed by the read thread's own close
		 * call.
		 */
		public synchronized void close(int session_id){
			for(int i=0;i<sessions.size();i++){
				ClientSession session = sessions.get(i);
				if(session.ID==session_id){
					// Runs before Closing is set. SendCommand waits for the "disconnect" send
					// thread, so the line is written while the socket is still open.
					Disconnect(session_id);
					session.Closing = true;
				}
				
				Eventlog.Logerror(4, TAG, "clientsessions dump start","");
				for(int j=0;j<sessions.size();j++){
					ClientSession session2 = sessions.get(j);
					Eventlog.Logerror(4, TAG, "ClientSessionID:" + session2.ID+" readactive:"+session2.ReadActive+" wdactive:"+session2.WatchdogActive+" closing:"+session2.Closing,"");	
				}
				Eventlog.Logerror(4, TAG, "clientsessions dump end","");	
				if (
						(!session.ReadActive)
						&&(!session.WatchdogActive)
						&&(session.Closing)
						)
				{
					if ((sessions.get(i).Socket!=null)&&(!sessions.get(i).Socket.isClosed())){
						try {
							sessions.get(i).Socket.close();
						} catch (IOException e) {
							Eventlog.Logerror(1,TAG,"close",null,e,0,0);
						}
					}
					sessions.remove(i);
				}
			}

		}
		
		/**
		 * Copies the ids first because each deactivate call can remove entries from the list.
		 * Clearing both flags makes close remove every session even if its threads still run.
		 * Those threads then stop through the closing flag, because isClosing and isClosed both
		 * return false for an id that is no longer listed.
		 */
		public void closeall(){
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for(int i=0;i<sessions.size();i++){
				ids.add(sessions.get(i).ID);
			}
			for(int i=0;i<ids.size();i++){
				int session_id = ids.get(i);
				setReadDeactive(session_id);
				setWatchdogDeactive(session_id);
			}	
		}
		
		public boolean isClosing(int session_id){
			for(int i=0;i<sessions.size();i++){
				if((sessions.get(i)!=null)&&(sessions.get(i).ID==session_id)&&(sessions.get(i).Closing)){
					return true;
				}
			}
			return false;
		}

		/**
		 * True only while the session is still listed with both flags clear; an unknown id gives
		 * false.
		 */
		public boolean isClosed(int session_id){
			for(int i=0;i<sessions.size();i++){
				if((sessions.get(i).ID==session_id)&&(!sessions.get(i).WatchdogActive)&&(!sessions.get(i).ReadActive)){
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * One accepted or pending incoming connection. CommandActive and WatchdogActive track its
	 * ServerCommandThread and ServerHeartbeatThread. Playlist holds the parent item ids the client
	 * last sent via PLAYLIST and is null until then.
	 */
	public class ServerSession{
		public int ID;
		public String ClientIP;
		public Socket Socket;
		public ServerCommandThread servercommthread;
		public volatile boolean CommandActive = false;
		public volatile boolean WatchdogActive = false;
		public volatile boolean Closing = false;
		public int[] Playlist;
		
		public ServerSession(int id){
			ID = id;
		}
		
		/**
		 * Marks the session closing and interrupts its command thread. The socket is closed and
		 * the entry removed later, by ServerSessionList.close, once both thread flags are clear.
		 */
		public void Close(){
			Eventlog.Logerror(4, TAG, "ServerSession ("+ID+") Close()", "");
			Closing = true;
			if (servercommthread!=null){
				servercommthread.Close();
			}
		}
	}
	
	
	public class ServerSessionList{
		private ArrayList<ServerSession> sessions;
		private int sessionid = 0;
		
		public ServerSessionList(){
			sessions = new ArrayList<ServerSession>();
		}
		
		/**
		 * Parses a comma-separated list of integers, e.g. "12,40,7" into {12,40,7}. The session's
		 * Playlist is replaced only after every entry parses. A null string, or input such as
		 * "12,x" or "12, 40" (the space makes parseInt fail), is logged and leaves the previous
		 * Playlist.
		 */
		public synchronized void setPlaylist(int session_id,String pls){
			Eventlog.Logerror(5, TAG, "WSP setPlaylist()", "sessionid:"+session_id+" pls:"+pls);
			try {
				for(int i=0;i<sessions.size();i++){
					if(sessions.get(i).ID==session_id){
					    String[] sp;
					    sp = pls.split(",");
					    int[] list = new int[sp.length];
					    for (int j=0;j<sp.length;j++){
					    	list[j] = Integer.parseInt(sp[j]);
					    }
						sessions.get(i).Playlist= list;
					}
				}
			}	catch (Exception e) {
				Eventlog.Logerror(0, TAG, "setPlaylist session:"+session_id,"",e,0,0);		
			}
		}
		//return unique session id
		public synchronized int add(){
			//reset sessionid if greater than 65000 (to avoid sessionid wrappings)
			if (sessionid>65000){
				sessionid = 0;
				Eventlog.Logerror(1,TAG,"Sessionid>65000","reset to 0");
			}
			
			sessionid++;
			Eventlog.Logerror(3,TAG,"Sessionid="+sessionid,null);
			
			// ServerThread calls add before accept, so the newest entry is a pending session with
			// no ClientIP and neither flag set. It is not counted as active until both of its
			// threads start.
			sessions.add(new ServerSession(sessionid));
			ap.wallMonitorData.setSessions(sessions.size());
			// serversessions is this same list, so this nested synchronized call re-enters the
			// lock already held.
			ap.wallMonitorData.setActivesessions(serversessions.getActiveSessionsCount());
			return sessionid;
		}
		
		public synchronized String getClientIP(int session_id){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					return sessions.get(i).ClientIP;
				}
			}
			return null;
		}
		
		/**
		 * True only if every active session (IP set, both threads running, not closing) has
		 * parentitemid in its Playlist. An active session with no Playlist makes it false; no
		 * active sessions makes it true. Example: playlists {3,5} and {5,9} give true for 5 and
		 * false for 3. If an exception occurs during the scan, the value reached so far is
		 * returned.
		 */
		public synchronized boolean validToPlay(int parentitemid){
			boolean valid = true;
			try {
				for(int i=0;i<sessions.size();i++){
					if((sessions.get(i).ClientIP != null)&&sessions.get(i).WatchdogActive&&sessions.get(i).CommandActive&&(!sessions.get(i).Closing)){
						boolean isvalid = false;
						
						if (sessions.get(i).Playlist!=null){
							for  (int j=0;j<sessions.get(i).Playlist.length;j++){
								if (sessions.get(i).Playlist[j]==parentitemid){
									isvalid = true;
									break;
								}
							}
						}
						Eventlog.Logerror(4, TAG, "WSP session id:"+sessions.get(i).ID+" ip:"+sessions.get(i).ClientIP+" VALIDTOPLAY=="+isvalid+" pid:"+parentitemid, null);
						if ((valid)&&(isvalid)){
							valid = true;	
						}
						else{
							valid = false;
						}
					}					
				}
			} catch (Exception e) {
				Eventlog.Logerror(0, TAG, " getActiveSessionsCount()","",e,0,0);		
			}
			Eventlog.Logerror(4, TAG, "WSP validToPlay parentitemid:"+parentitemid+" valid:"+valid, "");
			return valid;
		}
		
		/**
		 * Uses the same activity test as validToPlay. A pending session waiting in accept, and
		 * sessions whose threads have not yet set their flags, are not counted.
		 */
		public synchronized int getActiveSessionsCount(){
			int count = 0;
			try {
				for(int i=0;i<sessions.size();i++){
					if((sessions.get(i).ClientIP != null)&&sessions.get(i).WatchdogActive&&sessions.get(i).CommandActive&&(!sessions.get(i).Closing)){
						count++;
					}					
				}
			} catch (Exception e) {
				Eventlog.Logerror(0, TAG, " getActiveSessionsCount()","",e,0,0);		
			}
			return count;
		}
		
		/**
		 * Gives the IP to the new session and collects other sessions that already hold that IP,
		 * so a client that reconnects replaces its old session. The closes wait until after the
		 * scan because close can remove entries from the list. Returns false only if an exception
		 * escapes, and ServerThread then drops the new connection.
		 */
		public synchronized boolean setClientIP(int sessionid,String clientIP){
			Eventlog.Logerror(5, TAG, "setClientIP:" + clientIP + " sessionid:" + sessionid, "");
			Eventlog.Logerror(5, TAG, "===============================================", "");
			boolean ret = false;
			ArrayList<Integer> closeids = new ArrayList<Integer>();  
			try {
				for(int i=0;i<sessions.size();i++){
					Eventlog.Logerror(5, TAG, " dump sessionid:" + sessions.get(i).ID + " ip:" + sessions.get(i).ClientIP, "");
					if ((sessions.get(i).ClientIP != null)&&(sessions.get(i).ClientIP.equals(clientIP))&&(sessions.get(i).ID != sessionid)){
						Eventlog.Logerror(5, TAG, " add to close sessionid:" + sessions.get(i).ID + " ip:" + sessions.get(i).ClientIP, "");	
						
						//store ids and close later
						closeids.add(sessions.get(i).ID);
					}
					else{
						if(sessions.get(i).ID==sessionid){
							Eventlog.Logerror(5, TAG, " set IP sessionid:" + sessions.get(i).ID + " ip:" + clientIP, "");
							sessions.get(i).ClientIP = clientIP;
						}
						else{
							Eventlog.Logerror(5, TAG, " no match IP sessionid:" + sessions.get(i).ID + " ip:" + clientIP, "");
						}
					}					
				}
				for(int i=0;i<closeids.size();i++){
					Eventlog.Logerror(5, TAG, " Close existing sessionid:" + closeids.get(i), "");
					close(closeids.get(i),"setClientIP");
				}
				ret = true;
			} catch (Exception e) {
				Eventlog.Logerror(0, TAG, " setClientIP:" + sessionid, "",e,0,0);	
			}
			Eventlog.Logerror(5, TAG, "setClientIP end ===============================================", "");	
			return ret;
		}
		
		public void setSocket(int session_id,Socket socket){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					sessions.get(i).Socket = socket;
					break;
				}
			}
		}
		
		public synchronized void setCommandActive(int session_id){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					sessions.get(i).CommandActive= true;
					break;
				}
			}
		}
		
		public void setWatchdogActive(int session_id){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					sessions.get(i).WatchdogActive = true;
					break;
				}
			}
		}
		
		
		/**
		 * Acts only while CommandActive is set, so repeated calls close only once.
		 * setWatchdogDeactive has no such guard.
		 */
		public synchronized void setCommandDeactive(int session_id){
			for(int i=0;i<sessions.size();i++){
				if((sessions.get(i).ID==session_id)&&(sessions.get(i).CommandActive)){
					sessions.get(i).CommandActive = false;
					close(session_id,"setCommandDeactive");
					break;
				}
			}
		}
		
		public synchronized void setWatchdogDeactive(int session_id){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					sessions.get(i).WatchdogActive = false;
					close(session_id,"setWatchdogDeactive");
					break;
				}
			}
		}
		
		/**
		 * Each call marks the session closing and interrupts its command thread. Only when both
		 * flags are already clear does it close the socket, remove the entry and refresh the
		 * monitor counts. "from" appears only in the log. A pending session from ServerThread has
		 * neither flag set, so it is removed at the first call.
		 */
		public synchronized void close(int session_id,String from){
			Eventlog.Logerror(2, TAG, "serversessions start close from:"+from,"sessionid:"+session_id);
			try {
				Eventlog.Logerror(4, TAG, "-------------------serversessions dump start","");	
				for(int i=0;i<sessions.size();i++){
					ServerSession session2 = sessions.get(i);
					Eventlog.Logerror(4, TAG, "SessionID:"+session2.ID+" commandactive:"+session2.CommandActive+" wdactive:"+session2.WatchdogActive+" closing:"+session2.Closing,"");	
				}
				Eventlog.Logerror(4, TAG, "-------------------serversessions dump end","");	
				
				boolean found = false;
				for(int i=0;i<sessions.size();i++){
					ServerSession session = sessions.get(i);
					Eventlog.Logerror(4, TAG, "find sessionid:"+session_id+" on SessionID:"+session.ID,"");	
					if(session==null)continue;
					if(session.ID==session_id){
						found = true;
						session.Close();
						if (
								(!session.CommandActive)
								&&(!session.WatchdogActive)
								)
						{
							if ((session.Socket!=null)&&(!session.Socket.isClosed())){
								try {
									Eventlog.Logerror(4, TAG, "serversessions SOCKET close","sessionid:"+session_id);	
									session.Socket.close();
								} catch (IOException e) {
									Eventlog.Logerror(1,TAG,"close",null,e,0,0);
								}
							}
							sessions.remove(session);
							ap.wallMonitorData.setSessions(sessions.size());
							ap.wallMonitorData.setActivesessions(serversessions.getActiveSessionsCount());
						}
						break;
					}
				}
				if (!found){
					Eventlog.Logerror(1, TAG, "serversessions close cannot find ","sessionid:"+session_id);
				}
			} catch (Exception e) {	
				Eventlog.Logerror(0, TAG, "error serversessions close exit","sessionid:"+session_id,e,0,0);
			}
			Eventlog.Logerror(2, TAG, "serversessions close exit","sessionid:"+session_id);
		}
		
		/**
		 * Walks from the end because a session can be removed during the walk. Sessions already
		 * marked Closing are skipped and left for their own threads to finish.
		 */
		public synchronized void closeall(){
			Eventlog.Logerror(2, TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!serversessions CLOSE ALL","sessionid:"+sessionid);
			for(int i=sessions.size()-1;i>=0;i--){		
				if (!sessions.get(i).Closing){
					int session_id = sessions.get(i).ID;
					setCommandDeactive(session_id);
					setWatchdogDeactive(session_id);
				}
			}		
		}
		
		public synchronized boolean isClosing(int session_id){
			try {
				for(int i=0;i<sessions.size();i++){
					if((sessions.get(i)!=null)&&(sessions.get(i).ID==session_id)&&(sessions.get(i).Closing)){
						return true;
					}
				}
			} catch (Exception e) {
			}
			return false;
		}

		public synchronized boolean isClosed(int session_id){
			ServerSession session;
			try {
				for(int i=0;i<sessions.size();i++){
					session = sessions.get(i);
					if((session!=null)&&(session.ID==session_id)&&(!session.WatchdogActive)&&(!session.CommandActive)){
						return true;
					}
				}
			} catch (Exception e) {	
				Eventlog.Logerror(0, TAG, "isClosed()", null,e,0,0);	
			}
			return false;
		}
		
		public synchronized void setServercommthread(int session_id,ServerCommandThread servercommthread){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					sessions.get(i).servercommthread= servercommthread;
					break;
				}
			}
		}
		public synchronized ServerCommandThread getServercommthread(int session_id){
			for(int i=0;i<sessions.size();i++){
				if(sessions.get(i).ID==session_id){
					return sessions.get(i).servercommthread;
				}
			}
			return null;
		}
	}
	
	
	/**
	 * The application context must be an AppState, as the cast requires. wallMonitorData is marked
	 * active here and inactive in Close.
	 */
	public Directcommand(Context context){
		this.context = context;
		ap = (AppState) context.getApplicationContext();
		ap.wallMonitorData.setActive(true);
		Eventlog.Logerror(3, TAG, "Directcommand", "Starting...");
	}
	

	/**
	 * LoadBigscreen runs off the UI thread; its result arrives through BigscreensLoaded.
	 */
	public void LoadBigscreens(){
		new LoadBigscreen().execute();
	}
	
	public void setServerIP(int sessionid,String serverip){
		clientsessions.setServerIP(sessionid,serverip);
	}
	
	/**
	 * A null item gives false, whereas ServerSessionList.validToPlay gives true when no session is
	 * active.
	 */
	public boolean validToPlay(Playeritem pi){
		boolean ret = false;
		if (pi != null){
			ret = serversessions.validToPlay(pi.ParentitemID);
		}
		
		return ret;
	}
	
	/**
	 * Starts the accept thread when no server socket exists yet or it is not bound. serverSocket
	 * is assigned later, on that new thread.
	 */
	public void Listen(){
		if ((serverSocket == null)||(serverSocket!=null)&&(!serverSocket.isBound())){
		    serverthread = new Thread(new ServerThread(context),"WS-dc-server");
		    serverthread.start();
		}
	}

	public void Connect(String ip,boolean permanentconnectattempts){
		Eventlog.Logerror(4,TAG,"Connecting... "+ip,null);
		// This flag applies to every client session, not only the one started here.
		permanentclientconnection = permanentconnectattempts;
		Eventlog.Logerror(4,TAG,"Connecting (permanent:"+permanentconnectattempts+")...",ip);
		
		// add closes any earlier session for the same IP, so calling Connect again for a server
		// replaces its previous connection.
		int sessionid = clientsessions.add(ip);
		Thread thr = new Thread(new ClientThread(sessionid,ip),"WS-dc-cli-"+sessionid);
		thr.start();
	}
	
	/**
	 * Blocks the calling thread for ms milliseconds, so a heartbeat or read thread calling it is
	 * itself delayed. It then counts a reconnection and calls Connect, unless Close set closing
	 * meanwhile. An interrupt ends the sleep early, and the reconnect still goes ahead.
	 */
	public void Reconnect(String ip,int ms){
		Eventlog.Logerror(4,TAG,"Reconnect... ","after "+ms/1000+"s");
		
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ap.wallMonitorData.increseReconnections();
		if (!closing) Connect(ip,permanentclientconnection);
	}
	
	/**
	 * Sends "disconnect" to every session whose socket reports connected. No client session is
	 * closed here.
	 */
	public void Disconnect(){
		Eventlog.Logerror(4,TAG,"Disconnect()",null);
		ArrayList<Integer> sessionids = clientsessions.getConnectedsessionIds();
		for (int i=0;i<sessionids.size();i++){
			SendCommand(sessionids.get(i),"disconnect",null,0);
		}
		
		Connected = false;
	}
	
	//disconnect specific  client
	public void Disconnect(int sessionid){
		// Called from ClientSessionList.close before the session is marked closing.
		Eventlog.Logerror(4,TAG,"Disconnect()","id:"+sessionid);
		
		SendCommand(sessionid,"disconnect",null,0);
		Connected = false;
	}
	
	//send command to last server connection
	public void SendCommand(String command, String parameter,int itemid){
		// With no connected session the command is dropped without notice.
		int sessionid = clientsessions.getLastsessionID();
		if (sessionid>0)
		SendCommand(sessionid,command, parameter,itemid);
	}
	
	//send command to all server connections
	public void SendCommandAll(String command, String parameter,int itemid){
		ArrayList<Integer> sessionids = clientsessions.getConnectedsessionIds();
		for (int i=0;i<sessionids.size();i++){
			SendCommand(sessionids.get(i),command, parameter,itemid);
		}
	}
	
	//send command to specific server
	public void SendCommand(final int sessionid,final String command, final String parameter,final int itemid){
		// Writes one line "12345#command#parameter#itemid"; a null parameter appears as the text
		// "null". Each call uses its own thread, so two commands to one server can arrive out of
		// call order. Only "disconnect" is waited for.
		try {
			Thread sendCmdThr = new Thread(new Runnable(){
				public void run() {

					if ((clientsessions.getSocket(sessionid)!=null)&&clientsessions.getSocket(sessionid).isConnected()){
						PrintWriter out = null;
						try {
							// Wraps a new autoflushing writer around the socket stream on every
							// call, so println flushes the line at once.
							out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(clientsessions.getSocket(sessionid).getOutputStream())), true);
						} catch (IOException e) {
							Eventlog.Logerror(1, TAG, "SendCommand","command="+command+" parameter="+parameter,e,0,0);
						} catch (NullPointerException e) {
							Eventlog.Logerror(1, TAG, "SendCommand","command="+command+" parameter="+parameter,e,0,0);
						}
						// PrintWriter does not throw on write errors, so a write to a dead
						// connection fails silently here.
						if(out!=null)out.println("12345#"+command+"#"+parameter+"#"+itemid);
						Eventlog.Logerror(6, TAG, "SendCommand","12345#"+command+"#"+parameter+"#"+itemid);
					}
				}
			},"WS-dc-sendcmd");
			sendCmdThr.start();
			if ("disconnect".equals(command)) sendCmdThr.join();	//sent before the session's socket is closed
		} catch (Exception e) {
			Eventlog.Logerror(1, TAG, "SendCommand","command="+command+" parameter="+parameter,e,0,0);
		}
		
	}
	

	//cleanup and close connections
	public void Close(Context context) {
		// The order matters. closing is set first so that loops and Reconnect stop. Closing
		// serverSocket then makes the blocking accept throw, which lets ServerThread leave its
		// loop.
		Eventlog.Logerror(1, TAG, "!!!!!!!! CLOSE !!!!!!!!!!!!!!!!!!!!!!!","");
		closing = true;
		try {
			if (serverSocket!=null)
			serverSocket.close();
		} catch (IOException e) {
			Eventlog.Logerror(1, TAG, "Close","IOException",e,0,0);		
		}
		//Close server listen thread
		if (serverthread!=null){
			// An interrupt does not unblock accept; closing the socket above does.
			serverthread.interrupt();
		}
		
		clientsessions.closeall();
		
		serversessions.closeall();

		ap.wallMonitorData.setActive(false);
		
		// unregisterReceiver throws if PlayinfoListen was never called, and that exception is
		// ignored.
		if (playinfoReceiver!=null){
			try{
				context.unregisterReceiver(playinfoReceiver);	
			}catch (Exception e){
				
			}
		}
	}
	
	

    public interface CommandListener extends EventListener {
        void onCommand(CommandEvent coe);
    }
    public interface BigscreenEventListener extends EventListener {
        void BigscreenConnected();
        void BigscreenDisconnected();
        void BigscreensLoaded(BigscreenEvent bse);
        void onConnectionRetry(SessionEvent se);
    }
  
    /**
     * Only one listener of each kind is held; a new call replaces the old one.
     */
    public void setCommandListener(CommandListener oel){this.commandlistener = oel;}
    public void setDataEventListener(BigscreenEventListener oel){this.dataeventlistener = oel;}
    
    /**
     * Carries one parsed command line. senderIP is set only for commands the server side receives,
     * and the tag argument is not stored. Fields missing from the line stay null, and itemid stays
     * 0.
     */
    public static class CommandEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		private String command;
        private String parameter;
        private int itemid;
        private String parameter2;
        private String parameter3;
        private String senderIP;
        
        public CommandEvent(Object sender,String tag, String command, String parameter, String parameter2,String parameter3, int itemid) {
              super(sender);
              this.command = command;
              this.parameter = parameter;
              this.parameter2 = parameter2;
              this.parameter3 = parameter3;
              this.itemid = itemid;
        }
        public CommandEvent(Object sender,String tag, String command, String parameter, String parameter2,String parameter3, int itemid,String clientip) {
            super(sender);
            this.command = command;
            this.parameter = parameter;
            this.parameter2 = parameter2;
            this.parameter3 = parameter3;
            this.itemid = itemid;
            this.senderIP = clientip;
      }
        public CommandEvent(Object sender,String tag, String command, String parameter,String clientip) {
            super(sender);
            this.command = command;
            this.parameter = parameter;
            this.senderIP = clientip;
      }
        public String getCommand(){
              return this.command;
        }
        public String getParameter(){
              return this.parameter;
        }
        public String getParameter2(){
            return this.parameter2;
      }
        public String getParameter3(){
        	return this.parameter3;
        }
        public String getSenderIP(){
            return this.senderIP;
      }
        public int getItemid(){
    	      return this.itemid;
    	}
     }
    /**
     * Names the client session whose connect attempt failed, for onConnectionRetry.
     */
    public static class SessionEvent extends EventObject {
  		private static final long serialVersionUID = 1L;
  		private int sessionid;
  		
          public SessionEvent(Object sender, int sessionid) {
                super(sender);
                this.sessionid = sessionid;
          }
          public int getSessionID(){
                return this.sessionid;
          }
     }
        
    
    /**
     * Fetches the screen list using the customer key and host from shared preferences.
     * doInBackground runs on a worker thread and onPostExecute on the main thread.
     */
    private class LoadBigscreen extends AsyncTask<String, Void, ArrayList<Bigscreen>> {
        @Override
        protected ArrayList<Bigscreen> doInBackground(String... params){
        	ArrayList<Bigscreen> list = new ArrayList<Bigscreen>();
        	
        	SharedPreferences prefs = context.getSharedPreferences("ee.melvenia.travelmm", Context.MODE_PRIVATE);
        	String customerkey = prefs.getString("customerkey", "");
        	
        	// A missing "host" preference sets this static field to an empty string.
        	XMLfunctions.Server_Uri = prefs.getString("host","");
           
    		String xml = XMLfunctions.getData("customerdevicebigscreen",null,null,null,null,null,customerkey);
            
            Document doc = XMLfunctions.XMLfromString(xml);
		    // An unparsable or empty response gives an empty list, not null.
		    if (doc != null){
		        NodeList nodes = doc.getElementsByTagName("Customerdevicebigscreen");
		        if (nodes != null){
		        	
		        	Eventlog.Logerror(null,TAG,""+nodes.getLength());
		    		
		        	if (nodes.getLength()>0){
		        		for (int i = 0; i < nodes.getLength(); i++) {
				            // Each element yields its Number and IPv4 child values.
				            Element e = (Element) nodes.item(i);
	
				            String number = XMLfunctions.getValue(e, "Number");
				            String ip = XMLfunctions.getValue(e, "IPv4");
		
				            list.add(new Bigscreen(number,ip));
		        		}
		        	}
		        }
		    }
		    return list;
        }
        @Override
        protected void onPostExecute(ArrayList<Bigscreen> result) {
	        if (dataeventlistener != null) dataeventlistener.BigscreensLoaded(new BigscreenEvent(this,result));
        }
    }
    
    public class BigscreenEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		private ArrayList<Bigscreen> bigscreens;
		
        public BigscreenEvent(Object sender,ArrayList<Bigscreen> bigscreens) {
              super(sender);
              this.bigscreens = bigscreens;
        }
        public ArrayList<Bigscreen> getBigscreen(){
              return this.bigscreens;
        }
   }
    
    /**
     * Selected and Connected start as false and are not changed in this class.
     */
    public static class Bigscreen{
    	public String Number = "";
    	public String IP = "";
    	public Boolean Selected = false;
    	public Boolean Connected = false;
    	
    	public Bigscreen(String number, String ip){
    		this.Number = number;
    		this.IP = ip;	
    	}
    }

	//Listens incoming connections
	class ServerThread implements Runnable {
		  /**
		   * Each turn reserves a session id before blocking in accept, so a pending entry exists
		   * before the client is known.
		   */
		  private Context context;
		  private int serversessionid = 0;
		  
		  public ServerThread(Context context){this.context = context;}

	      @Override
	      public void run() {
	          try {
	          	// The ServerSocket constructor binds the port. If binding fails, the outer catch
	          	// ends the thread and nothing listens.
	          	serverSocket = new ServerSocket(port);
	          	while (!closing) {
	          		try {
	          			serversessionid = serversessions.add();
	        	    	Eventlog.Logerror(4,TAG,"###############################################################","id:"+serversessionid);
	        	    	
	        	    	Eventlog.Logerror(4,TAG,"Server listen...","id:"+serversessionid);
	    	    		// Close makes this throw by closing serverSocket. The catch below removes
	    	    		// the pending session, and the loop then sees closing.
	    	    		Socket client = serverSocket.accept();
	                	Eventlog.Logerror(4,TAG,"++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++","id:"+serversessionid);
	                	
	                	Eventlog.Logerror(4,TAG, "Server connection accepted!","id:"+serversessionid+" ip:"+client.getInetAddress().getHostAddress());
	               		if (serversessions.setClientIP(serversessionid,client.getInetAddress().getHostAddress())){
	                    	// The command thread object is stored in the session before its thread
	                    	// starts, so the heartbeat thread and ServerSession.Close can reach
	                    	// it.
	                    	serversessions.setServercommthread(serversessionid, new ServerCommandThread(client,serversessionid,context));
	                    	Thread st = new Thread(serversessions.getServercommthread(serversessionid),"WS-dc-cmd-"+serversessionid);
		    	    		st.start();
	                    
	                    	ServerHeartbeatThread watchdogserverthread = new ServerHeartbeatThread(serversessionid);
	                    	Thread wt = new Thread(watchdogserverthread,"WS-dc-wd-"+serversessionid);
	                    	wt.start();
	               		}
	               		else{
	               			serversessions.close(serversessionid,"ServerThread");
	               		}
	        	    }catch (IOException e) {
	        	    	// After an accept failure the loop at once reserves a new session and
	        	    	// listens again, unless closing is set.
	        	    	serversessions.close(serversessionid,"ServerThread IOException");
	        	    	Eventlog.Logerror(1,TAG,"ServerThread","IOException "+serversessionid,e,0,0);
	        		}
	          	}
	          	
	          	Eventlog.Logerror(1,TAG,"!!!!!!!! EXIT THREAD closing:"+closing+" thread.isinterrupted:"+Thread.currentThread().isInterrupted(),"");
	          	
	          		serversessions.closeall();
	          } catch (IOException e) {
	        	  Eventlog.Logerror(0,TAG,"ServerThread","IOException "+serversessionid,e,0,0);
	          }
	        
	      }
	}

	//server connection thread - reads commands from a connected client
	class ServerCommandThread implements Runnable {
		
		  /**
		   * Reads one client's command lines, replies on the same socket and forwards each command
		   * to the listener. It runs until its session is closing or closed, or Close is called.
		   */
		  private Socket client;
		  private BufferedReader input;
		  private PrintWriter output;
		  private int sessionid = 0;
		  private int errorcount = 0;
		  private volatile Thread runner;

		  /**
		   * Sets the read timeout, opens the reader and writer, records the socket and registers
		   * this session's ITEMPOSITION receiver. On failure the session is closed, and input or
		   * output may remain null.
		   */
		  public ServerCommandThread(Socket clientSoc,int id, Context context){
			  sessionid = id;
			  client = clientSoc;
			  try {
		    	  client.setSoTimeout(CLIENTREADTIMEOUT);
		    	  input = new BufferedReader(new InputStreamReader(client.getInputStream()));
		    	  output = new PrintWriter(new BufferedWriter(new OutputStreamWriter(client.getOutputStream())), true);
		    	  serversessions.setSocket(sessionid,client);
		    	  // Every connected session registers its own receiver, so one ITEMPOSITION
		    	  // broadcast is forwarded to all connected clients.
		    	  context.registerReceiver(itempositionReceiver, new IntentFilter("ITEMPOSITION"));   
		      }catch (IOException e) {
		    	  serversessions.close(sessionid,"ServerCommandThread IOException");
        		  Eventlog.Logerror(1,TAG,"ServerCommandThread","IOException "+sessionid,e,0,0);
		      }catch (Exception e) {
		    	  serversessions.close(sessionid,"ServerCommandThread Exception");
        		  Eventlog.Logerror(0,TAG,"ServerCommandThread","Exception "+sessionid,e,0,0);
		      }
		  }

	      @Override
	      public void run() {
		      // Stored so that Close can interrupt this thread.
		      runner = Thread.currentThread();
	    	  Eventlog.Logerror(0,TAG,">>>>> START ServerCommandThread "+sessionid,"");
        	  serversessions.setCommandActive(sessionid);
        	  
	    	  // Thread.interrupt does not unblock a socket readLine. A close request is therefore
	    	  // noticed only after the next line or the 7 s read timeout.
	    	  while(!Thread.currentThread().isInterrupted()&&!serversessions.isClosing(sessionid)&&!serversessions.isClosed(sessionid)&&!closing) {
	        	  try {	
        			  // Expected form is prefix#command#parameter#itemid. For example,
        			  // "12345#PNG#abc#0" splits into ["12345","PNG","abc","0"] and gets the reply
        			  // "12345#PNG#abc".
        			  String inputdata = input.readLine();
        			  // A null from readLine means the client closed its end. Throwing
        			  // SocketException sends it to the immediate-close branch.
        			  if (inputdata==null) throw new SocketException("end of stream");
        			  
        			  if (inputdata!=null){
        				  // Taken right after the line arrives, so that MTM can report both the
        				  // receive time and the reply time.
        				  long timestamp = SystemClock.elapsedRealtime();
        				  
        				  Eventlog.Logerror(6, TAG, "inputdata:"+inputdata,"");
        			  
	        			  String[] param = inputdata.split("#");
	        			  // A line with no "#" throws here and is counted as a generic error.
	        			  String command =  param[1];
	        			  String parameter = null;
	        			  String parameter2 = null;
	        			  if (param.length>2)parameter = param[2];
	        			  if (param.length>3)parameter2 = param[3];
	        			  if (param.length>4)parameter2 = param[4];
	        			  if(command.equals("PNG")){
	        				  Send("12345#PNG#"+parameter);
	        			  }
	        			  if(command.equals("MTM")){
	        				  // Echoes the peer's value, parsed as a long so a non-numeric value
	        				  // throws, with this device's elapsedRealtime at receipt and at
	        				  // reply.
	        				  Send("12345#MTM#"+Long.parseLong(parameter)+"#"+timestamp+"#"+SystemClock.elapsedRealtime());
	        			  }
	        			  if(command.equals("ITM")){
	        				  Send("12345#ITM#"+NextparentitemID+"#"+Nextshowtime);
	        			  }
	        			  if(command.equals("CUR")){
	        				  // The answer comes back asynchronously as an ITEMPOSITION broadcast,
	        				  // handled by itempositionReceiver.
	        				  Intent intent = new Intent("GETITEMPOSITION");
  				        	  context.sendBroadcast(intent);
	        			  }
	        			  if(command.equals("PLAYLIST")){
	        				  serversessions.setPlaylist(sessionid,parameter);
	        			  }
	        			  if(command.equals("PCINFO")){
	        				  Send("12345#PCINFO#"+playinfo_itemuid+"#"+playinfo_start+"#"+playinfo_duration);
	        			  }
	        			  if(command.equals("PCNEXT")){
	        				  
	        			  }
	        			  if(command.equals("PCPREVIOUS")){
	        				  
	        			  }
	        			  if(command.equals("PCPAUSE")){
	        				  
	        			  }
	        			  if(command.equals("PCRESUME")){
	        				  
	        			  }
	        			  if(command.equals("PCPLAY")){
	        				  Intent intent = new Intent("COMMANDSERVICE_ITEMSTART");
	        				  ItemDbAdapter idba = new ItemDbAdapter(context);
	        				  idba.open();
	        				  // Maps the parameter to a local item id. An id of 0 or less means no
	        				  // match, and nothing is broadcast.
	        				  int id = idba.getItemid(parameter);
	        				  idba.close();
	        				  if (id>0){
	        					  intent.putExtra("ItemID", id);
	        					  context.sendBroadcast(intent);
	        				  }else{
	           				      Eventlog.Logerror(0,TAG,"PCPLAY couldnt find item","playinfo_itemuid:"+playinfo_itemuid);
	        				  }
	        			  }
	        			  
	        			  // From here on param[2] and param[3] must exist. A line with fewer than
	        			  // four fields, or whose last field is empty (split drops it), throws
	        			  // after the replies above were sent and never reaches the listener.
	        			  Eventlog.Logerror(6, TAG, "command:"+param[1]+" parameter:"+param[2]+" itemid:"+param[3],"");
	        			  
	        	    	  int itemid = 0;
	        	    	  // An empty itemid field gives 0; this can only happen when more fields
	        	    	  // follow it.
	        	    	  if(param[3].length()>0){
	        	    		  itemid = Integer.parseInt(param[3]);
	        	    	  }
	        				  if(command.contentEquals("disconnect")){
	        					  // Marks the session closing, so the loop ends after the listener
	        					  // call below.
	        					  serversessions.close(sessionid,"ServerCommandThread command:disconnect");
	        		    	  }
	        				  // Every command that gets this far is also passed to the listener
	        				  // with the sender's IP, including those answered above and
	        				  // disconnect.
	        				  if (commandlistener != null) commandlistener.onCommand(new CommandEvent(this, null, command, parameter, parameter2,null, itemid,serversessions.getClientIP(sessionid)));
        			  }
        			  // Any handled line resets the count, so only six failures in a row close the
        			  // session on the IOException and generic branches.
        			  errorcount = 0;
	    	  } 
	    	  catch(SocketException e){
	    		  Eventlog.Logerror(1,TAG,"ServerCommandThread","sessionid:"+sessionid+" socket exception");
	        	  serversessions.close(sessionid,"ServerCommandThread SocketException");
	    	  }
	    	  catch(SocketTimeoutException e){
	    		  Eventlog.Logerror(1,TAG,"ServerCommandThread","sessionid:"+sessionid+" socket timeout exception");
	        	  serversessions.close(sessionid,"ServerCommandThread SocketTimeoutException");
	    	  }
	    	  catch (IOException e) {
	    		  errorcount += 1;
	    		  if (errorcount>5){
	    			  Eventlog.Logerror(1,TAG,"ServerCommandThread","sessionid:"+sessionid+"errorcount>5");
		        	  serversessions.close(sessionid,"ServerCommandThread IOException");
	    		  }
	        	  Eventlog.Logerror(1,TAG,"ServerCommandThread","IOException "+sessionid,e,0,0);
	    	  }
	    	  catch (Exception e) {
	    		  errorcount += 1;
	    		  if (errorcount>5){
	    			  Eventlog.Logerror(1,TAG,"ServerCommandThread","sessionid:"+sessionid+"errorcount>5");
		        	  serversessions.close(sessionid,"ServerCommandThread Exception");
	    		  }
	        	  Eventlog.Logerror(1,TAG,"ServerCommandThread","Exception "+sessionid,e,0,0);
	    	  }
	      }
	      // Clears CommandActive and closes the session. If the heartbeat thread has already
	      // stopped, this removes it; otherwise the heartbeat thread finishes it once it sees
	      // Closing.
	      serversessions.setCommandDeactive(sessionid);
		  if(itempositionReceiver!=null)context.unregisterReceiver(itempositionReceiver);	
		  Eventlog.Logerror(1,TAG,"<<<<< ServerCommandThread","ENDED session:"+sessionid);
	      }
	      
	      /**
	       * Interrupts the command thread if it has started.
	       */
	      public void Close(){
				Eventlog.Logerror(4, TAG, "start closing servercommanthread sessionid:"+sessionid, "");	
				if (runner != null) runner.interrupt();
		  }
	
		/**
		 * Runs on the main thread and sends the item id, position and timestamp as a CUR line on
		 * this session. Any extra missing from the broadcast is sent as 0.
		 */
		private BroadcastReceiver itempositionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Eventlog.Logerror(4, TAG, "itempositionReceiver receive",null);
				int itemid = intent.getIntExtra("ItemID",0);
				int itempos = intent.getIntExtra("Position",0);
				long timestamp = intent.getLongExtra("Timestamp",0);
				Eventlog.Logerror(4, TAG, "itempositionReceiver receive itemid:"+itemid+" pos:"+itempos+" timestamp:"+timestamp,null);
				Eventlog.Logerror(4, TAG, "itempositionReceiver SEND BROADCAST",null);
				Send("12345#CUR#"+itemid+"#"+itempos+"#"+timestamp);
			}
		};
	
		/**
		 * Each line is flushed at once, and write errors are swallowed, so a broken connection is
		 * not detected here. If the constructor failed, output is null and this throws a
		 * NullPointerException.
		 */
		public void Send(String data){
			  output.println(data);
		}
		
	}

	/**
	 * Watches the server's "*" heartbeats for one client session. It runs only for permanent
	 * connections and reconnects after repeated overdue checks.
	 */
	class ClientHeartbeatThread implements Runnable {
		  private int sessionid;
		  private int errorcount = 0;
		  private int heartbeatlostcount = 0;
		  
		  public ClientHeartbeatThread(int id){
			  sessionid = id;
		  }

	      @Override
	      public void run() {
	    	  clientsessions.setWatchdogActive(sessionid);
	    	  
	    	  // Runs a check about once per RECONNECTDELAY, since each pass ends with a one-second
	    	  // sleep.
	    	  while(!Thread.currentThread().isInterrupted()&&!clientsessions.isClosing(sessionid)&&!closing) {
	    		  try {
	    			  // Example: the last "*" arrived at 10000 ms. At 12600 the 2600 ms gap
	    			  // exceeds 2500, so the count becomes 1. With one check per second, the sixth
	    			  // overdue check in a row (about 17600) closes the session.
	    			  long currtime = SystemClock.elapsedRealtime();
	    			  
	    			  //heartbeat from server is overdue
	    			  if ((clientsessions.getHeartbeatLast(sessionid)>0)&&((currtime-clientsessions.getHeartbeatLast(sessionid))>CLIENT_CONNECTION_TIMEOUT)){
	    				  heartbeatlostcount++;
	    				  Eventlog.Logerror(3, TAG, "ClientHeartbeatThread","Heartbeat lost count:"+heartbeatlostcount);
	    				  if (heartbeatlostcount>5){	    					  
	    					  Eventlog.Logerror(1, TAG, "ClientHeartbeatThread","Heartbeat lost!");
	    					  //close client session
	    					  clientsessions.close(sessionid);
	    					  
	    					  // Setting the value back to 0 disables the overdue check for this
	    					  // id.
	    					  clientsessions.setHeartbeatLast(sessionid, 0);
	    					  
	    					  // Blocks this thread for RECONNECTDELAY and then starts a new
	    					  // session. add in Connect closes other sessions to the same IP.
	    					  Reconnect(clientsessions.getServerIP(sessionid),RECONNECTDELAY);
	    				  }
	    			  }
	    			  else{
	    				  // An on-time check resets the count, so only consecutive misses add up.
	    				  heartbeatlostcount = 0;
	    			  }
	    				  
	        		  errorcount = 0;
	        		  Thread.sleep(RECONNECTDELAY);
	        	  }
	        	  catch (InterruptedException e) {
	        		  
	        	  } 
	        	  catch (Exception e) {
	        		  errorcount += 1;
	        		  if (errorcount>5){
				          Eventlog.Logerror(1,TAG,"ClientHeartbeatThread","errorcount>5");
				          Reconnect(clientsessions.getServerIP(sessionid),RECONNECTDELAY);
		        		  clientsessions.close(sessionid);
	        		  }
			          Eventlog.Logerror(1,TAG,"ClientHeartbeatThread","Exception",e,0,0);
	        	  }
	    	  }
	    	  // Clears WatchdogActive and closes, which removes the session if the read thread has
	    	  // already stopped.
	    	  clientsessions.setWatchdogDeactive(sessionid);
	      
	    	  if (dataeventlistener != null) dataeventlistener.BigscreenDisconnected();	  
	    	  Eventlog.Logerror(1,TAG,"ClientHeartbeatThread","ENDED");
		   }
	    	}
	//class for client communication tasks (create socket, connect, start read thread)
	class ClientThread implements Runnable {
		  /**
		   * Makes one connect attempt for a session. On success it hands the socket to a read
		   * thread and, for permanent connections, a watchdog; on failure it may schedule a retry.
		   */
		  private int sessionid = 0;

		  private String server_ip;

		  public ClientThread(int id,String ip){
			  sessionid = id;
			  server_ip = ip;
		  }

	      @Override
	      public void run() {
	    	  boolean connected = true;
	    	  // A fresh unconnected socket is stored before connecting. SendCommand sees it, but
	    	  // skips it until isConnected is true.
	    	  clientsessions.setSocket(sessionid, new Socket());
	    	  Eventlog.Logerror(4, TAG, "Opening client socket", server_ip + ":" + port+" sessionid:"+sessionid);
	          try {
	        	  // bind(null) takes an ephemeral local port on any local address.
	        	  clientsessions.getSocket(sessionid).bind(null);
	        	  // Waits at most 5 s. A timeout goes to the SocketTimeoutException branch.
	        	  clientsessions.getSocket(sessionid).connect(new InetSocketAddress(server_ip,port),5*1000);
	        	  
	        	  Eventlog.Logerror(4,TAG,"Connected","id:"+sessionid+" timestamp:"+SystemClock.elapsedRealtime());

	        	  // The read thread's constructor sets the socket read timeout. It is built before
	        	  // the watchdog starts, and its thread starts after.
	        	  ClientReadThread thr = new ClientReadThread(sessionid, clientsessions.getSocket(sessionid));
	        	  if (permanentclientconnection){
	        		  ClientHeartbeatThread watchdog = new ClientHeartbeatThread(sessionid);
	        		  Thread t2 = new Thread(watchdog,"WS-dc-wd-"+sessionid);
	        		  t2.start();
	        	  }
	        	  
	        	  Thread t = new Thread(thr,"WS-dc-cli-"+sessionid);
	        	  t.start();
	          }catch (SocketTimeoutException e) {
	        	  Eventlog.Logerror(2,TAG,"ClientThread","SocketTimeoutException server:"+server_ip+" session:"+sessionid);
	        	  connected = false;
	          } catch (IOException e) {
	        	  Eventlog.Logerror(2,TAG,"ClientThread","IOException session:"+sessionid,e,0,0);
	        	  connected = false;
	          } catch (Exception e) {	  
	        	  Eventlog.Logerror(0,TAG,"ClientThread","IOException session:"+sessionid,e,0,0);
	        	  connected = false;
	          }
	          // For a permanent connection, a failed attempt notifies the listener, then calls
	          // Connect again after FIRSTRECONNECTDELAY on this thread. The new add closes this
	          // failed session; it has no running threads, so it is removed at once.
	          if (permanentclientconnection&&(!connected)&&(!closing)){
	        	  if (dataeventlistener != null) dataeventlistener.onConnectionRetry(new SessionEvent(this,sessionid));
	    		  if (permanentclientconnection){		    				
	    			  Reconnect(server_ip,FIRSTRECONNECTDELAY);
	    		  }
	          }
	      }
	 }
	
	//client read thread, reads client input
	class ClientReadThread implements Runnable {
		    /**
		     * Reads lines from one server. Heartbeats update heartbeat_last, and other lines go to
		     * the CommandListener.
		     */
		    private Socket client;
		    private BufferedReader input;
		    private int sessionid = 0;
		    private int errorcount = 0;

		    public ClientReadThread(int sessionid, Socket clientSocket){
		    	  this.sessionid = sessionid;
		    	  client = clientSocket;
		    	  try {
		    		  // If this fails, input stays null, and the first readLine raises the
		    		  // NullPointerException handled in run.
		    		  client.setSoTimeout(CLIENTREADTIMEOUT);
		    		  input = new BufferedReader(new InputStreamReader(client.getInputStream()));
		    	  }catch (IOException e) {
		    		  
		    		  Eventlog.Logerror(1,TAG,"ClientReadThread","IOException",e,0,0);
		    		  
		    	  }catch (Exception e) {
		    		  Eventlog.Logerror(1,TAG,"ClientReadThread","Exception",e,0,0);      	  
		    	  }
		    }

	      @Override
	      public void run() {

	    	  clientsessions.setReadActive(sessionid);
	    	  
	    	  // Leaves the loop once the session is closing or closed, the thread is interrupted,
	    	  // or Close was called; a closing request is seen only after readLine returns or
	    	  // times out.
	    	  while(!Thread.currentThread().isInterrupted()&&!clientsessions.isClosing(sessionid)&&!clientsessions.isClosed(sessionid)&&!closing) {
	        	  try {
	        		  String inputdata = input.readLine();
	        		  if (inputdata==null) throw new SocketException("end of stream");
	        		  if (inputdata!=null){
	        			  
	        			  // Only the change from not connected to connected fires
	        			  // BigscreenConnected.
	        			  if (!Connected&&(dataeventlistener!=null)){dataeventlistener.BigscreenConnected();}
	        			  Connected = true;
	        			  // A bare "*" is the server heartbeat. It only refreshes heartbeat_last
	        			  // and is not passed to the listener.
	        			  if (inputdata.equals("*")){
	        				  clientsessions.setHeartbeatLast(sessionid, SystemClock.elapsedRealtime());
	        			  }
	        			  else{
		        			  Eventlog.Logerror(6, TAG, "inputdata:", inputdata);
		        			  // Unlike the server side, missing fields are left null instead of
		        			  // throwing, and itemid is always 0.
		        			  String[] param = inputdata.split("#");
		        			  String command = null;
		        			  String parameter = null;
		        			  String parameter2 = null;
		        			  String parameter3 = null;
		        			  if (param.length>1)command = param[1];
		        			  if (param.length>2)parameter = param[2];
		        			  if (param.length>3)parameter2 = param[3];
		        			  if (param.length>4)parameter3 = param[4];
				        	  if (commandlistener != null) commandlistener.onCommand(new CommandEvent(this, null, command, parameter,parameter2,parameter3,0));
	        			  }
	        		  }
        			  errorcount = 0;
	    		  }
	    		  catch (NullPointerException e) {
	    			// Here close runs before the reconnect; the timeout and socket branches below
	    			// reconnect first, and Reconnect blocks this thread for RECONNECTDELAY.
	    			Eventlog.Logerror(1,TAG,"ClientReadThread","NullPointerException",e,0,0);
					clientsessions.close(sessionid);
	    			if (permanentclientconnection){
	    				Reconnect(clientsessions.getServerIP(sessionid),RECONNECTDELAY);
	    			}
		        	if(Connected&&(dataeventlistener!=null)){dataeventlistener.BigscreenDisconnected();}
	    			Connected = false;
		        }
	    		  catch (SocketTimeoutException e) {
	    			Eventlog.Logerror(1,TAG,"ClientReadThread","SocketTimeoutException",e,0,0);
	    			if (permanentclientconnection){
	    				Reconnect(clientsessions.getServerIP(sessionid),RECONNECTDELAY);
	    			}
					clientsessions.close(sessionid);
		        	if(Connected&&(dataeventlistener!=null)){dataeventlistener.BigscreenDisconnected();}
	    			Connected = false;
		        }
	        	catch (SocketException e) {
	        		Eventlog.Logerror(1,TAG,"ClientReadThread","SocketException",e,0,0);
	        		if (permanentclientconnection){
	        		    Reconnect(clientsessions.getServerIP(sessionid),RECONNECTDELAY);
	        		}
					clientsessions.close(sessionid);
		        	if(Connected&&(dataeventlistener!=null)){dataeventlistener.BigscreenDisconnected();}
	    			Connected = false;
		        } catch (IOException e) {
		        	if (permanentclientconnection){
	        		    Reconnect(clientsessions.getServerIP(sessionid),RECONNECTDELAY);
	        		}
	    			Eventlog.Logerror(1,TAG,"ClientReadThread","IOException",e,0,0);
		        	if(Connected&&(dataeventlistener!=null)){dataeventlistener.BigscreenDisconnected();}
	    			Connected = false;
			  } catch (Exception e) {	  
		        	// Only the sixth failure in a row triggers the reconnect and the disconnected
		        	// event.
		        	errorcount += 1;
					if (errorcount>5){
						Eventlog.Logerror(1,TAG,"ClientReadThread","errorcount>5");
						e.printStackTrace();
		        		if (permanentclientconnection){
		        		    Reconnect(clientsessions.getServerIP(sessionid),RECONNECTDELAY);
		        		}
			        	if(Connected&&(dataeventlistener!=null)){dataeventlistener.BigscreenDisconnected();}
		    			Connected = false;
			        }
			    	Eventlog.Logerror(1,TAG,"ClientReadThread","Exception",e,0,0);
				  }
	    	  }
		        // Fires BigscreenDisconnected on every exit, even when a catch above already fired
		        // it.
		        if(dataeventlistener!=null){dataeventlistener.BigscreenDisconnected();}
	        	
				// Clears ReadActive and closes, which removes the session if the watchdog has
				// stopped or never ran.
				clientsessions.setReadDeactive(sessionid);
	    	  Eventlog.Logerror(1,TAG,"ClientReadThread","ENDED");
		   }
	    	}
	
	//sends heartbeat to the client of a server session
	class ServerHeartbeatThread implements Runnable {
		  /**
		   * Writes "*" to one server session's client about once a second, until the session is
		   * closing or closed.
		   */
		  private int sessionid;
		  private volatile Thread runner;
		  
		  public ServerHeartbeatThread(int id){
			  sessionid = id;
		  }

	      @Override
	      public void run() {
	    	  int errorcount = 0;
	    	  runner = Thread.currentThread();
	    	  Eventlog.Logerror(0, TAG, ">>>>> START ServerHeartbeatThread " + sessionid, "");    	  
	    	  
	    	  // Together with setCommandActive, this makes the session count as active in
	    	  // getActiveSessionsCount and validToPlay.
	    	  serversessions.setWatchdogActive(sessionid);

	    	  while(!Thread.currentThread().isInterrupted()&&!serversessions.isClosing(sessionid)&&!serversessions.isClosed(sessionid)&&!closing) {
	    		  try {
	    			  // Writes through the command thread's writer, on this thread, alongside
	    			  // replies the command thread writes.
	    			  if (serversessions.getServercommthread(sessionid)!=null){
	    				  serversessions.getServercommthread(sessionid).Send("*");
	    			  }
	    			  // At one beat per second, the client counts a check as overdue only after a
	    			  // gap of over 2500 ms, i.e. at least two missed beats.
	    			  Thread.sleep(RECONNECTDELAY);
	    			  errorcount = 0;
	        		  }
	        	  catch (InterruptedException e) {
	        	  } 
	        	  catch (Exception e) {
	        		  errorcount += 1;
	        		  if (errorcount>5){
				          Eventlog.Logerror(1,TAG,"ServerHeartbeatThread","sessionid:"+sessionid+" errorcount>5");
		        		  serversessions.close(sessionid,"ServerHeartbeatThread Exception");
	        		  }
	        		  // After more than 100 failures in a row, each further failure also waits 60
	        		  // s before the next try.
	        		  if (errorcount>100){
	        			  try{
					          Eventlog.Logerror(1,TAG,"ServerHeartbeatThread","sessionid:"+sessionid+" errorcount>100 wait 60s");
	        			      e.printStackTrace();
	        				  Thread.sleep(1000*60);
	        			  }catch(InterruptedException e1){
		    	        		e1.printStackTrace();
	        			  }
	        		  }
			          Eventlog.Logerror(1,TAG,"ServerHeartbeatThread","Exception errocount="+errorcount,e,0,0);
	        	  }
	    	  }
	    	  // Clears WatchdogActive and closes, which removes the session if the command thread
	    	  // has already stopped.
	    	  serversessions.setWatchdogDeactive(sessionid);
	    	  Eventlog.Logerror(0, TAG, "<<<<< END ServerHeartbeatThread " + sessionid, "");  
	      } 
	      
	      public void Close(){
				  Eventlog.Logerror(4, TAG, "start closing serverheartbeatthread sessionid:"+sessionid, "");	
				  if (runner != null) runner.interrupt();
		  }
	}

    /**
     * Runs on the main thread and overwrites all three values on each PLAYINFO broadcast. The
     * command threads read them without synchronization.
     */
    private BroadcastReceiver playinfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				playinfo_itemuid = intent.getStringExtra("ItemUID");
				playinfo_start = intent.getLongExtra("Start",0);
				playinfo_duration = intent.getIntExtra("Duration",0);
			}
	};
	
	/**
	 * Until this is called, PCINFO reports null, 0 and 0. Close unregisters the receiver.
	 */
	public void PlayinfoListen(Context context){
		 IntentFilter filter = new IntentFilter("PLAYINFO");  
		 context.registerReceiver(playinfoReceiver, filter);  
	}
}
