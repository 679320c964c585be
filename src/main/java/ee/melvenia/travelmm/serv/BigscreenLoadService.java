package ee.melvenia.travelmm.serv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;
import ee.melvenia.travelmm.obj.Bigscreen;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BigscreenLoadService extends Service {

	private static final String TAG = "BigscreenLoadService";

	public static final String NUMBER = "number";
	public static final String IP = "ip";
	
	public static final String LOADVIDEOWALL = TAG + "_BIGVIDEOWALL";
	public static final String LOADBIGSCREEN = TAG + "_BIGSCREEN";
	
	public static final String BIGSCREENNEW = "ee.melvenia.travelmm.serv.bigscreenload.NEW";
	public static final String BIGSCREENCHANGED = "ee.melvenia.travelmm.serv.bigscreen.CHANGED";
	public static final String BIGSCREENDELETED = "ee.melvenia.travelmm.serv.bigscreen.DELETED";
	
	/** private data **/
	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
	private ArrayList<BigscreenLoaded> bigscreens = new ArrayList<BigscreenLoaded>();

	
	private static class BigscreenLoaded extends Bigscreen {
		
		public boolean deleteflag; //used for updating process
		
		public BigscreenLoaded(String number, String ip) {
			super(number, ip);
		}
		
		
	}
	
	// Handler that receives messages from the service's thread. The thread
	// runs and processes all requests delivered to it one by one.
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper l) {
			super(l);
		}
	
		public void handleMessage(Message msg) {
			
			while (!Thread.currentThread().isInterrupted() && !hasMessages(msg.what)) {

				SharedPreferences sharedPrefs = 
			        getSharedPreferences("ee.melvenia.travelmm", Context.MODE_PRIVATE);
				String customerkey = sharedPrefs.getString("customerkey", "");
				XMLfunctions.Server_Uri = sharedPrefs.getString("host","");
				
				String Method = null;
				if (msg.arg2 == 2)
					Method = "customerdevicevideowall";
				else
					Method = "customerdevicebigscreen"; 
				Document bigscreens_doc = XMLfunctions.XMLfromString(XMLfunctions.getData(Method, null, null, null, null, null,customerkey));
				if (bigscreens_doc != null) {
					NodeList bigscreen_nodelist = bigscreens_doc.getElementsByTagName("Customerdevicebigscreen");
					Eventlog.Logerror(this.toString(), TAG, bigscreen_nodelist.getLength() + "");
					if (bigscreen_nodelist.getLength() > 0) {
						// iterate the bigscreens and check
						//     -if bigscreen number found in bigscreens array
						//       -if not found add to bigscreens array as new bigscreen
						//       -if found
						//        -check if IP has changed - bigscreen changed broadcast
						
						//the list of bigscreens contains the bigscreens found in api
						// originally there is the delete flag set to true
						// bigscreen number found, delete flag set to false
						
						for (BigscreenLoaded bs : bigscreens)
							bs.deleteflag = true;
						
						for(int i=0;i< bigscreen_nodelist.getLength(); i++){
							Element e = (Element) bigscreen_nodelist.item(i);
							String Number = XMLfunctions.getValue(e, "Number");
							String IP = XMLfunctions.getValue(e, "IPv4");
							
							boolean numberfound = false;
							BigscreenLoaded b = new BigscreenLoaded(Number, IP);
	
							for (BigscreenLoaded screen : bigscreens) {
								//if bigscreen number found
								if (screen.Number.equals(b.Number)) {
									numberfound = true;
									screen.deleteflag = false;
									if (!screen.IP.equals(b.IP)) {
										//set into index
										bigscreens.set(bigscreens.indexOf(screen), b);
										//send message					
										changedBigscreen(b);
									}
								}
								
							}
							if (!numberfound) {
								//if bigscreen number is not found add it as new
								bigscreens.add(b);
								newBigscreen(b);
							}
	
						}
						for (int i = bigscreens.size() - 1; i >= 0; i--)
							if (bigscreens.get(i).deleteflag)
								deletedBigscreen(bigscreens.remove(i));
					}
					else {
						//if no bigscreens returned delete all bigscreens
						for(BigscreenLoaded screen : bigscreens) {
							deletedBigscreen(screen);
						}
						bigscreens.clear();
					}
				}
				
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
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
		HandlerThread thread = new HandlerThread("BigscreenThread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler 
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Eventlog.Logerror(null, TAG, "service starting");
		// For each start request, send a message to start a job and deliver the
		// start ID and the load type

		intent.getIntExtra(LOADBIGSCREEN, 0);
		int loadtype = intent.getIntExtra(LOADVIDEOWALL, 0);
		if (loadtype == 1)
			loadtype = 2;
		else
			loadtype = 1;
		
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.arg2 = loadtype;
		mServiceHandler.sendMessage(msg);

		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		mServiceLooper.quit();
		mServiceLooper.getThread().interrupt();
		stopSelf();
		Eventlog.Logerror(null, TAG, "service done");
	}
	
	private void newBigscreen(BigscreenLoaded b) {
		Eventlog.Logerror(null, TAG, "new bigscreen sent:" + b.Number);
		Intent intent = new Intent(BIGSCREENNEW);
		intent.putExtra(NUMBER, b.Number);
		intent.putExtra(IP, b.IP);
		sendBroadcast(intent);
	}

	private void changedBigscreen(BigscreenLoaded b) {
		Eventlog.Logerror(null, TAG, "changed bigscreen sent:" + b.Number);
		Intent intent = new Intent(BIGSCREENCHANGED);
		intent.putExtra(NUMBER, b.Number);
		intent.putExtra(IP, b.IP);
		sendBroadcast(intent);
	}
	
	private void deletedBigscreen(BigscreenLoaded b) {
		Eventlog.Logerror(null, TAG, "deleted bigscreen sent:" + b.Number);
		Intent intent = new Intent(BIGSCREENDELETED);
		intent.putExtra(NUMBER, b.Number);
		intent.putExtra(IP, b.IP);
		sendBroadcast(intent);
	}


}
