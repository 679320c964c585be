/*
 * Listens on PORT and serves one client connection at a time. Each accepted socket gets a
 * ServerCommandThread, which reads '#'-separated command lines and rebroadcasts them as
 * DIRECTCOMMANDSERVERCOMMAND intents. It also gets a ServerHeartbeatThread, which writes "*" every
 * second through that command thread. The accept loop runs on the handler thread created in
 * onCreate, starting when onStartCommand posts a message. servercommthread always points to the
 * newest connection, closing is shared by both worker threads and reset on every accept, and
 * onDestroy ends the loop by closing the server socket.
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
import java.net.ServerSocket;
import java.net.Socket;

public class DirectcommandServerService extends Service {
	
	/**
	 * Also used by the client service as its connect port.
	 */
	public final static int PORT = 29100;
	
	/** public strings **/
	public static final String COMMAND = "command";
	public static final String PARAMETER = "parameter";
	public static final String ITEMID = "itemid";

	
	/**
	 * Action broadcast for every command line received, with extras under COMMAND, PARAMETER and
	 * ITEMID.
	 */
	public static final String DIRECTCOMMANDSERVERCOMMAND = "ee.melvenia.travelmm.serv.directcommandserver.COMMAND";

	/** private **/
	private ServiceHandler mServiceHandler;
	private ServerSocket serverSocket;
	/**
	 * Stop flag for the command and heartbeat threads; it is set on a "disconnect" command or at
	 * end of stream, and cleared on each new accept.
	 */
	private boolean closing = false;
	/**
	 * Reader for the latest connection; heartbeats and SendCommand both write through it.
	 */
	private ServerCommandThread servercommthread;
	private Thread heartbeatThread;
	
	private Looper mServiceLooper;
	
	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();
	
	private static final String TAG = "DirectcommandServer";

	
	
	
	
	
	/**
	 * The client's read thread treats each "*" line as a heartbeat. Other exceptions are printed
	 * and the loop goes on, while an interrupt from a newer accept ends the thread.
	 */
	class ServerHeartbeatThread implements Runnable {

		public ServerHeartbeatThread() {
		}

		@Override
		public void run() {

			while (!Thread.currentThread().isInterrupted() && !closing) {
				try {
					servercommthread.Send("*");
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Eventlog.Logerror(null, TAG, "ServerHeartbeatThread ENDED");
		}
	}	
	
	class ServerCommandThread implements Runnable {

		private BufferedReader input;
		private PrintWriter output;
		private Socket client;

		public ServerCommandThread(Socket clientSocket) {
			client = clientSocket;
			try {
				input = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// Autoflush is on, so each println goes out immediately.
				output = new PrintWriter(new BufferedWriter(new OutputStreamWriter(client.getOutputStream())), true);
			} catch (IOException e) {
				Eventlog.Logerror(0, TAG, "CommandThread() IOException", e.getMessage());
			}
		}

		@Override
		public void run() {

			while (!Thread.currentThread().isInterrupted() && !closing) {
				String read = null;
				try {
					read = input.readLine();
					if(read != null){
						Eventlog.Logerror(null, TAG, "inputdata:" + read);
						// Layout is four '#'-separated fields with the first ignored; for example
						// "x#play#intro#3" gives command play, parameter intro and item 3.
						String[] parts = read.split("#");
						String command = parts[1];
						String parameter = parts[2];
						int itemid = 0;
						
						// PING gets an immediate echo of its parameter and item field, then is
						// broadcast like any other command.
						if (command.equals("PING")) {
							Send("12345#PING#" + parameter + "#" + parts[3]);
						}

						Eventlog.Logerror(null, TAG, "command:" + parts[1]);
						Eventlog.Logerror(null, TAG, "parameter:" + parts[2]);
						Eventlog.Logerror(null, TAG, "itemid:" + parts[3]);

						// An empty item field leaves itemid at 0.
						if (parts[3].length() > 0)
							itemid = Integer.parseInt(parts[3]);
						
						// The disconnect command is still broadcast below before the loop stops.
						if (command.contentEquals("disconnect")) {
							closing = true;
						}
						
						CommandSend(command, parameter, itemid);
					}
					else {
						closing = true;
					}
				} catch (IOException e) {
					Eventlog.Logerror(0, TAG, "CommandThread run IOException", e.getMessage());
				} catch (Exception e) {
					Eventlog.Logerror(0, TAG, "CommandThread run Exception", e.getMessage());
				}

			}

			try {
				// The client socket is closed only after the loop has ended.
				client.close();
			} catch (IOException e) {
				Eventlog.Logerror(0, TAG, "CommandThread close IOException", e.getMessage());
			}

			Eventlog.Logerror(null, TAG, "ServerCommandThread ENDED");
		}

		/**
		 * Called from both the heartbeat thread and SendCommand, so the same PrintWriter is
		 * written from more than one thread.
		 */
		public void Send(String data) {
			output.println(data);
		}
	}

	public class LocalBinder extends Binder {
		public DirectcommandServerService getService() {
			return DirectcommandServerService.this;
		}
	}
	
	// Handler that receives messages from the service's thread. The thread
	// runs and processes all requests delivered to it one by one.
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper l) {
			super(l);
		}

		public void handleMessage(Message msg) {

			try {
				// If the port cannot be bound, the handler returns without listening.
				serverSocket = new ServerSocket(PORT);
			} catch (IOException e) {
				Eventlog.Logerror(0, TAG, "ServerThread IOException", e.getMessage());
				return;
			}

			// Each pass accepts one client. The loop continues until onDestroy closes the server
			// socket or the thread is interrupted.
			while (!Thread.currentThread().isInterrupted() && !serverSocket.isClosed()) {
				try {
					Eventlog.Logerror(null, TAG, "Server listen...");
					Socket socket = serverSocket.accept();
					Eventlog.Logerror(null, TAG, "Server connection accepted!");
					// Reset so that the new command and heartbeat threads start running.
					closing = false;
					servercommthread = new ServerCommandThread(socket);
					Thread CommThread = new Thread(servercommthread);
					CommThread.start();

					// Only one heartbeat thread is kept; the previous one is interrupted, which
					// makes it stop.
					if (heartbeatThread != null)
						heartbeatThread.interrupt();
					ServerHeartbeatThread SHT = new ServerHeartbeatThread();
					Thread HearbeatThread = new Thread(SHT);
					HearbeatThread.start();
					heartbeatThread = HearbeatThread;
					
				} catch (IOException e) {
					Eventlog.Logerror(0, TAG, "ServerThread IOException", e.getMessage());
					try {
						// After an accept error the loop waits 5 s, then checks whether the socket
						// is closed.
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			
		}
	}

	
	@Override
	public void onCreate() {
		
		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block. We also make it
		// background priority so CPU-intensive work will not disrupt our UI.
		HandlerThread thread = new HandlerThread("DirectcommandServerThread",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler 
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Eventlog.Logerror(null, TAG, "service starting");
		// For each start request, send a message to start a job and deliver the
		// start ID

		Message msg = mServiceHandler.obtainMessage();
		// handleMessage does not read arg1.
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Eventlog.Logerror(null, TAG, "onBind ip:");
		return mBinder;
	}

	@Override
	public void onDestroy() {
		try {
			// Closing the socket makes a blocked accept throw, and the accept loop then ends.
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			Eventlog.Logerror(0, TAG, "onDestroy IOException", e.getMessage());
		}
		mServiceLooper.quit();
		stopSelf();
		Eventlog.Logerror(null, TAG, "service done");
	}
	
	/** methods for clients **/
	
	public void SendCommand(String function, String parameter, int itemid) {
		
		try {
			// Uses the same four-field layout as the client. Before any client connects,
			// servercommthread is null, and the failure is caught and logged.
			servercommthread.Send("12345" + "#" + function + "#" + parameter + "#" + itemid);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Runs on the command thread and passes each received command to in-app receivers as a
	 * broadcast.
	 */
	private void CommandSend(String command, String parameter, int itemid) {

		Eventlog.Logerror(null, TAG, "command sent. command:" + command + " parameter:" + parameter + " itemid:" + itemid);
		Intent intent = new Intent(DIRECTCOMMANDSERVERCOMMAND);
		intent.putExtra(COMMAND, command);
		intent.putExtra(PARAMETER, parameter);
		intent.putExtra(ITEMID, itemid);
		sendBroadcast(intent);
	}
}
