/*
 * Keeps a TCP connection to a DirectcommandServerService peer at a given IP, reads its lines on a
 * separate thread and broadcasts connection state changes. Connect starts a new HandlerThread and
 * posts one message; the handler opens the socket and hands it to ClientReadThread. "*" lines are
 * heartbeats that mark the link as connected; other lines are split into command fields. Bound
 * callers use SendCommand to write lines and Disconnect to stop, and the connected, closing and
 * clientsocket fields are shared between those callers, the handler thread and the read thread.
 */
package ee.melvenia.travelmm.serv;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import ee.melvenia.travelmm.lib.Eventlog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class DirectcommandClientService extends Service {

	/** public strings **/
	public static final String CONNECTIONSTATE = "connectionstate";
	/**
	 * Action of the broadcast sent by ConnectionStateChange; the new state is the boolean extra
	 * under CONNECTIONSTATE.
	 */
	public static final String CONNECTIONSTATECHANGED = "ee.melvenia.travelmm.serv.directcommandclient.CONNECTION_STATE_CHANGED";

	
	/** private data **/
	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Becomes true only when a heartbeat line arrives; the catch branches broadcast false only if
	 * it was true.
	 */
	private boolean connected = false;
	public int CLIENT_CONNECTION_TIMEOUT = 2;
	private long heartbeat_last = 0;
	private Looper mServiceLooper = null;
	private ServiceHandler mServiceHandler;
	private Socket clientsocket;
	private String server_ip;
	/**
	 * Stop flag for the read loop: set by Disconnect, by end of stream and by null-pointer or
	 * socket errors, and cleared by Connect.
	 */
	private Boolean closing = false;
	
	private static final String TAG = "DirectcommandClient";


	class ClientReadThread implements Runnable {

		private BufferedReader input;
		private Socket client;

		public ClientReadThread(Socket clientSocket) {
			client = clientSocket;
			try {
				// If this fails, input stays null, and the first readLine in run throws
				// NullPointerException, which the loop handles as a closed connection.
				input = new BufferedReader(new InputStreamReader(client.getInputStream()));
			} catch (IOException e) {
				Eventlog.Logerror(0, TAG, "ClientReadThread() IOException", e.getMessage());
			}
		}

		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted() && !closing) {
				String read;
				try {
					// Blocks until a full line arrives; null means the server closed its side.
					read = input.readLine();
					if (read != null) {
						Eventlog.Logerror(null, TAG, "inputdata:" + read);
						// "*" is the line ServerHeartbeatThread writes once a second.
						if (read.equals("*")) {
							// heartbeat from the server
							heartbeat_last = System.currentTimeMillis();
							// The broadcast is sent only on the change from false to true, so a
							// steady stream of heartbeats produces one broadcast.
							if (!connected)
								ConnectionStateChange(true);
							connected = true;
						}
						else {
							// The fields are read by index, so a line needs at least four
							// '#'-separated parts; for example "x#play#intro#7" gives command
							// play, parameter intro and item 7.
							String[] parts = read.split("#");
							String command = parts[1];
							String parameter = parts[2];
							Eventlog.Logerror(null, TAG, "command:" + parts[1]);
							Eventlog.Logerror(null, TAG, "parameter:" + parts[2]);
							Eventlog.Logerror(null, TAG, "itemid:" + parts[3]);
							int itemid = 0;
							// An empty fourth field leaves itemid at 0.
							if (parts[3].length() > 0)
								itemid = Integer.parseInt(parts[3]);
						}
					} else {
						// At end of stream the loop stops, and the broadcast after the loop
						// reports the disconnection.
						closing = true;
						connected = false;
					}
				} catch (NullPointerException e) {
					Eventlog.Logerror(0, TAG, "ClientReadThread run NullPointerException", e.getMessage());
					closing = true;
					if (connected)
						ConnectionStateChange(false);
					connected = false;
				}
				catch (SocketException e) {
					Eventlog.Logerror(0, TAG, "ClientReadThread run SocketException", e.getMessage());
					closing = true;
					if (connected)
						ConnectionStateChange(false);
					connected = false;
				}  				
				catch (IOException e) {
					Eventlog.Logerror(0, TAG, "ClientReadThread run IOException", e.getMessage());
					if (connected)
						ConnectionStateChange(false);
					connected = false;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				} 
			}
			
			// Sent after the loop whatever the previous state, so listeners always get a final
			// false.
			ConnectionStateChange(false);
			if (clientsocket != null)
				try {
					clientsocket.close();
				} catch (IOException e) {
				}
			Eventlog.Logerror(null, TAG, "ClientReadThread ENDED");
		}

	}

	/**
	 * Returned by onBind so in-process callers can reach Connect, Disconnect, SendCommand and
	 * getConnected directly.
	 */
	public class LocalBinder extends Binder {
		public DirectcommandClientService getService() {
			return DirectcommandClientService.this;
		}
	}

	// Handler that receives messages from the service's thread. The thread
	// runs and processes all requests delivered to it one by one.
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper l) {
			super(l);
		}

		public void handleMessage(Message msg) {
			// Each message creates a new socket in clientsocket, and SendCommand and Disconnect
			// act on whichever socket is current.
			clientsocket = new Socket();
			Eventlog.Logerror(null, TAG, "Opening client socket - ");
			try {
				// A null address binds to an ephemeral local port.
				clientsocket.bind(null);
				// The port comes from the server service so both ends agree; the attempt gives up
				// after 5000 ms.
				clientsocket.connect(new InetSocketAddress(server_ip, DirectcommandServerService.PORT), 5000);
				Eventlog.Logerror(null, TAG, "Connected");
				ClientReadThread CRT = new ClientReadThread(clientsocket);
				new Thread(CRT).start();
			} catch (IOException e) {
				Eventlog.Logerror(0, TAG, "Connect IOException", e.getMessage());
				// After a failure the socket is closed and the thread waits two seconds; nothing
				// is queued to retry, so a new Connect call is needed.
				try {
					clientsocket.close();
				} catch (IOException e1) {
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each call quits any earlier looper, starts a new HandlerThread and posts one empty message
	 * that triggers the connection attempt. server_ip is set before the message is sent, so
	 * handleMessage sees the new address.
	 */
	public void Connect(String ip) {
		closing = false;
		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block. We also make it
		// background priority so CPU-intensive work will not disrupt our UI.
		if (mServiceLooper != null)
			mServiceLooper.quit();
		HandlerThread thread = new HandlerThread("DirectcommandClientThread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		server_ip = ip;
		// Get the HandlerThread's Looper and use it for our Handler 
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		Message msg = mServiceHandler.obtainMessage();
		mServiceHandler.sendMessage(msg);
	}

	/**
	 * connected is cleared first, so the read thread's error branches stay silent and only its
	 * post-loop broadcast reports false. The "disconnect" line is written before the socket is
	 * closed, so the server's read loop can see it.
	 */
	public void Disconnect() {
		connected = false;
		// A null parameter is written as the text "null" by string concatenation.
		SendCommand("disconnect", null, 0);
		closing = true;
		if (clientsocket != null)
			try {
				clientsocket.close();
			} catch (IOException e) {
			}
    	if (mServiceLooper != null)
    		mServiceLooper.quit();
    	Eventlog.Logerror(null, TAG, "Disconnect()");
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Eventlog.Logerror(null, TAG, "service starting");
		// Each start request connects to the bigscreen given by the "ip" extra
		Connect(intent.getStringExtra("ip"));

		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		Eventlog.Logerror(null, TAG, "onBind ip:");
		return mBinder;
	}

	@Override
	public void onDestroy() {
		if (mServiceLooper != null)
			mServiceLooper.quit();
		stopSelf();
		Eventlog.Logerror(null, TAG, "service done");
	}
	
	/** methods for clients **/
	public Boolean getConnected() {
		return connected;
	}
	
	/**
	 * Writes a fixed first field, then function, parameter and itemid joined by '#', which is the
	 * layout the server splits on. Nothing is written when there is no connected socket, and
	 * autoflush sends each line at once.
	 */
	public void SendCommand(String function, String parameter, int itemid) {
		
		try {
		    if (clientsocket != null && clientsocket.isConnected()) {
		    	PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(clientsocket.getOutputStream())), true);
				out.println("12345" + "#" + function + "#" + parameter + "#" + itemid);
				Eventlog.Logerror(null, TAG, "Client: Data written");
		    }
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Called from the read thread; the state goes out as a broadcast, not as a callback.
	 */
	private void ConnectionStateChange(boolean connectionstate) {
		Eventlog.Logerror(null, TAG, "connection state changed sent. connection state:" + connectionstate);
		Intent intent = new Intent(CONNECTIONSTATECHANGED);
		intent.putExtra(CONNECTIONSTATE, connectionstate);
		sendBroadcast(intent);
	}
	
}
