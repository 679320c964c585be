/*
 * Runs the app's background synchronisation as a foreground Android service. Each start command is
 * reduced to a mode number and posted as a message to a background HandlerThread, where
 * ServiceHandler runs the matching jobs and then calls stopSelf with that start's id. Mode 0 runs
 * every job in order: a per-module checksum comparison against the server's customerstatussync
 * reply, the event-log and throttled usage-log uploads, a device-info report, and a hand-off of
 * queued HTTP requests to UploadService. Modes 1 to 4 each run one of the last four jobs alone.
 * The summed local checksum is written to the "ee.melvenia.travelmm.options" preferences, and the
 * device-info report reads it back from there.
 */
package ee.melvenia.travelmm.serv;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.data.CategorynameDbAdapter;
import ee.melvenia.travelmm.data.DevicegroupitemDbAdapter;
import ee.melvenia.travelmm.data.DevicegroupitemattributeDbAdapter;
import ee.melvenia.travelmm.data.DevicelayoutDbAdapter;
import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.data.ItemattributeDbAdapter;
import ee.melvenia.travelmm.data.ItemchildDbAdapter;
import ee.melvenia.travelmm.data.ItemchildattributeDbAdapter;
import ee.melvenia.travelmm.data.ItemtitleDbAdapter;
import ee.melvenia.travelmm.data.LanguageDbAdapter;
import ee.melvenia.travelmm.lib.Device;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;
import ee.melvenia.travelmm.obj.ErrorEvent;
import ee.melvenia.travelmm.obj.WSHttpRequest;
import ee.melvenia.travelmm.sync.CategorynameSync;
import ee.melvenia.travelmm.sync.DevicegroupitemSync;
import ee.melvenia.travelmm.sync.DevicegroupitemattributeSync;
import ee.melvenia.travelmm.sync.DevicelayoutSync;
import ee.melvenia.travelmm.sync.EventlogSync;
import ee.melvenia.travelmm.sync.ItemSync;
import ee.melvenia.travelmm.sync.ItemattributeSync;
import ee.melvenia.travelmm.sync.ItemchildSync;
import ee.melvenia.travelmm.sync.ItemchildattributeSync;
import ee.melvenia.travelmm.sync.ItemtitleSync;
import ee.melvenia.travelmm.sync.LanguageSync;
import ee.melvenia.travelmm.sync.UsageSync;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilities;

import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SyncService extends Service {

	/**
	 * Posts jobs to the background thread. It is created in onCreate, which Android always runs
	 * before the first onStartCommand of an instance.
	 */
	private ServiceHandler mServiceHandler;
	/**
	 * Looper of the SyncThread HandlerThread. onDestroy quits it, which drops any messages still
	 * queued, while the message in progress runs to its end.
	 */
	private Looper mServiceLooper;
	/**
	 * Application context captured in onCreate. Preferences, database adapters and sync classes
	 * are given this context rather than the service.
	 */
	private Context mycontext ;
	/**
	 * Server host from the preferences key host. While it is empty, handleMessage runs no job and
	 * only tries to reload it.
	 */
	private String host = "";	
	private static final String TAG = "SyncService";
	/**
	 * Set to SystemClock.elapsedRealtime when getSyncStatus broadcasts SYNC_STARTED.
	 */
	private long syncduration = 0;
	/**
	 * Application object cast to AppState in onStartCommand. It is assigned before any message is
	 * posted, so the handler thread sees it set when it reads connectivity, the usage-log send
	 * time, location and monitor data.
	 */
	private AppState ap;
	/**
	 * Id of the notification channel that is registered on Android O and later for the foreground
	 * notification.
	 */
	private static final String CHANNEL_ID = "ws-channel1";

	/**
	 * Broadcast actions sent by getSyncStatus. STARTED goes out once the server reply parses, then
	 * COMPLETE if any module was re-synced, or COMPLETENOCHANGES otherwise.
	 */
	public static final String SYNC_STARTED = "SYNCSERVICE_SYNC_STARTED";
	public static final String SYNC_COMPLETE = "SYNCSERVICE_SYNC_COMPLETE";
	public static final String SYNC_COMPLETENOCHANGES = "SYNCSERVICE_SYNC_COMPLETENOCHANGES";
	public static final String SYNC_DEVICELAYOUT_COMPLETE = "SYNCSERVICE_SYNC_DEVICELAYOUT_COMPLETE";
	
	/**
	 * Set when a start id above 5 makes the service stop itself. onDestroy checks it to launch a
	 * new instance.
	 */
	private boolean RESTARTSERVICE = false;
	
	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		/**
		 * Binds the handler to the SyncThread looper, so handleMessage runs off the main thread.
		 */
		public ServiceHandler(Looper looper) {
			super(looper);
		}

	/**
	 * arg1 carries the start id and arg2 the mode from onStartCommand. Mode 0 runs every block
	 * below in order, 1 device info only, 2 queued HTTP requests only, 3 event log only, and 4
	 * usage log only. Mode -1 (offline) matches none, so only stopSelf runs. Each block has its
	 * own try, so a failing job does not stop the next one.
	 */
	@Override
	public void handleMessage(Message msg) {  
						
			Eventlog.Logerror(4,TAG,  "handle message");

			// Jobs run only once a host is known. Otherwise the else branch reloads it, and the
			// job this message asked for is skipped, not retried.
			if (host.length() > 0)
			{
				
				
				// FULL SYNC
				if (msg.arg2 == 0)
				{
					// EXCHANGE DOWNLOAD SYNC						
					Eventlog.Logerror(4,TAG,  "FULL SYNC");
					// Runs first in a full sync, so calcChecksum has stored any new total before
					// the device-info block further down reads it.
					try
					{
						Eventlog.Logerror(null,TAG,  "start getSyncStatus()");
						getSyncStatus();
					}
					catch (Exception ex)
					{
						Eventlog.Logerror(0,TAG,"handleMessage() getSyncStatus()", ex.getMessage());
					}
				}
				

				// lOG SYNC	
				if (msg.arg2 == 0 || msg.arg2 == 3)
				{
					try
					{
						Eventlog.Logerror(null, TAG, "start EventlogSync");
						// Constructing EventlogSync is the whole step; the instance is not kept.
						EventlogSync eventlogsync = new EventlogSync(mycontext);
					}
					catch (Exception ex)
					{
						Eventlog.Logerror(0,TAG, "handleMessage() EventlogSync()", ex.getMessage());	
					}
				}
				

				// usage SYNC	
				if (msg.arg2 == 0 || msg.arg2 == 4)
				{
					try
					{
						// Wall-clock time in milliseconds, compared with ap.lastusagelogsent.
						long time = Calendar.getInstance().getTimeInMillis();
						// Two throttles apply. With a count above 1, a send is allowed once 12
						// minutes (720000 ms) have passed; with a count of exactly 1, only after
						// 60 minutes. Example: count 3 and a last send 15 minutes ago passes here,
						// while count 1 and a last send 30 minutes ago fails both tests, so
						// nothing is sent.
						if ( ap.getSentLogusageCount() > 1 && ap.lastusagelogsent + 12*60*1000  <  time)
						{
							// The time is stored before UsageSync is built, so a send that throws
							// still holds off the next attempt for the full interval.
							ap.lastusagelogsent = time ;							
							Eventlog.Logerror(null, TAG, "start UsageSync");
							UsageSync usagelogsync = new UsageSync(mycontext);							
						}
						else
						{
							// Reached when the count is at most 1 or the 12-minute wait has not
							// passed. With a count above 1 the 60-minute wait cannot have passed
							// either, so this only sends for a count of exactly 1.
							if ( ap.getSentLogusageCount() > 0 &&  ap.lastusagelogsent + 60*60*1000  <  time)
							{
								ap.lastusagelogsent = time ;
								Eventlog.Logerror(null, TAG, "start UsageSync");
								UsageSync usagelogsync = new UsageSync(mycontext);							
							
							}
						}
						
					}
					catch (Exception ex)
					{
						Eventlog.Logerror(0,TAG, "handleMessage()  UsageSync()", ex.getMessage());	
					}
				}


				
				// DEVICEINFO FORCE SYNC
				if (msg.arg2 == 0 ||  msg.arg2 == 1)
				{

					Eventlog.Logerror(4,TAG,  "DEVICEINFO" + " SYNC");

					try
					{
						Eventlog.Logerror(null,TAG,  "start ExchangeSync(" + "deviceinfoupdate" + ")");
						// sendDeviceInfoUpdate reads the totalchecksum stored by calcChecksum. In
						// a full sync it therefore reports the value left by the status sync
						// above.
						ExchangeSync("deviceinfoupdate");
					}
					catch (Exception ex2)
					{
						Eventlog.Logerror(0,TAG,"handleMessage() ExchangeSync()", ex2.getMessage());	
					}
				}
				
				

				// WSHTTPREQUEST SYNC
				if (msg.arg2 == 0 ||   msg.arg2 == 2)
				{
					Eventlog.Logerror(4,TAG,  "SUP WSHTTPREQUESTS" + " SYNC");
					try
					{
												
						// Unsent request records from the event log. The message of each record is
						// a serialized WSHttpRequest.
						ArrayList<ErrorEvent>  wsrequests = Eventlog.fetchWSHttpRequestUnsent();
						int count = wsrequests.size();
						Eventlog.Logerror(4,TAG,  "SUP WSHTTPREQUESTS for sync count:" + count);
						for (int i = 0 ; i < count; i++)
						{
							String json = wsrequests.get(i).Message();
							// Deserialized only to log its URL and file name; UploadService
							// receives the raw JSON string. An exception here leaves the loop for
							// the outer catch, so the remaining requests wait for a later run.
							WSHttpRequest wsr = (WSHttpRequest)Utilities.Deserialzise(json);
							Eventlog.Logerror(4,TAG,  "SUP wshttprequest url:" + wsr.Url + " filename:" + wsr.Filename);
																			 
							Intent wsrequestintent = new Intent(mycontext, ee.melvenia.travelmm.serv.UploadService.class);
							wsrequestintent.putExtra("wshttprequest", json);	 
						    
							// Per-request try, so a failed start for one request does not stop the
							// requests after it.
							try
							{
							   // From Android O a background start must use
							   // startForegroundService, and the started UploadService then has to
							   // call startForeground itself.
							   if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
							   {
								   Eventlog.Logerror(4, TAG, "START FOREGROUND HTTP REQUEST");
								   try
								   {
									   // A refused foreground start is logged, and the loop moves
									   // on to the next request.
									   startForegroundService(wsrequestintent);
								   }
								   catch (Exception exstart)
								   {
									   Eventlog.Logerror(4, TAG, "" + exstart.getMessage());
									   Eventlog.Logerror(0, TAG, "startForegroundService(wsrequestintent);", null, exstart, 0, 0);
								   }
							   }
							   else
							   {
								  startService(wsrequestintent);
							   }
							}
							catch (Exception ex)		    	
						    {
								// Failures caught here go only to logcat, not to the event log.
								Log.e(TAG, "error: " +  ex.getMessage());
						    }
						       
						}
					}
					catch (Exception ex2)
					{
						Eventlog.Logerror(0,TAG,"handleMessage() wsrequestintent()", ex2.getMessage());	
					}
				}
				
				
			}
			else
			{
				try
				{
					// Only the field is refreshed here. Jobs resume with the next message that
					// finds the host set.
					SharedPreferences lpreference = mycontext.getSharedPreferences("ee.melvenia.travelmm", Context.MODE_PRIVATE);	
					host = lpreference.getString("host", "");
	
				}
				catch( Exception ex)
				{	
					Eventlog.Logerror(0,TAG,"handleMessage()",ex.getMessage());
				}
			}
		
		
	    // Stop the service using the startId, so that we don't stop
	    // the service in the middle of handling another job
	    stopSelf(msg.arg1);
	    
	    
		} // handle message
	} // messagehandler


	/**
	 * Runs once per instance before any start command. It caches the host, hands it to
	 * XMLfunctions as the server URI, and starts the background thread that every job runs on.
	 */
	@Override
	public void onCreate() {
	   	mycontext = getApplicationContext();
		
		// A preference failure is only logged and leaves host empty, so the handler will keep
		// trying to reload it.
		try
		{
			SharedPreferences lpreference = mycontext.getSharedPreferences("ee.melvenia.travelmm", Context.MODE_PRIVATE);	
			host = lpreference.getString("host", "");
			XMLfunctions.Server_Uri = host;

		}
		catch( Exception ex)
		{	
			Eventlog.Logerror(0,TAG,"Exchange()",ex.getMessage());
		}
		
		Eventlog.Logerror(null,TAG,"options set");
		
		
		
		// Start up the thread running the service.  Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.  We also make it
		// background priority.
		HandlerThread thread = new HandlerThread("SyncThread",
		        Process.THREAD_PRIORITY_BACKGROUND);
		// The thread must be started before getLooper, which waits until the thread's looper
		// exists.
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler 
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	    
	}
		
	/**
	 * Promotes the service to the foreground and maps the intent extras to a mode. It then either
	 * posts the mode to the handler or, from the sixth start of this instance on, stops the
	 * instance so that onDestroy launches a new one.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Eventlog.Logerror(null, TAG,  "service starting");

		int mode = 0;
		
		// Refreshed on every start. The handler thread only runs messages posted after this
		// assignment.
		ap = (AppState) mycontext.getApplicationContext();
		String appname = "Wiscreen";
		if ("wiscreen".startsWith("erpphoto"))
			appname = "ERP Photo";
		int mylanguage = ap.currentlanguageid;

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		
		String channelid = "";
		// Channels exist only from Android O. Below it, the builder gets an empty id, which those
		// releases do not use.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			channelid = createNotificationChannel(mNotificationManager);
		}
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelid)
				 .setOngoing(true)	
				 .setSmallIcon(R.mipmap.ic_launcher) 
				 .setPriority(NotificationCompat.PRIORITY_MIN).setContentTitle(appname)
				 .setCategory(NotificationCompat.CATEGORY_SERVICE);
      
		 // Called on every start, including starts that post no job or stop the service. A start
		 // made through startForegroundService therefore always reaches startForeground; 1011 is
		 // the notification id reused by each call.
		 startForeground(1011, mBuilder.build());
		 	    
		
		Eventlog.Logerror(4, TAG, "SyncService service starting");
		
		// Each later check overwrites mode, so when several extras are set the last one wins:
		// usagelogsend (4) over eventlogsend (3) over wshttprequestsend (2) over deviceinfoupdate
		// (1). No matching extra leaves 0, a full sync.
		if (intent.getIntExtra("deviceinfoupdate", 0) > 0)
		{
			mode = 1;
		}

		if (intent.getIntExtra("wshttprequestsend", 0) > 0)
		{
			mode = 2;
		}
		
		if (intent.getIntExtra("eventlogsend", 0) > 0)
		{
			mode = 3;
		}
		
		if (intent.getIntExtra("usagelogsend", 0) > 0)
		{
			mode = 4;
		}

		Eventlog.Logerror(4, TAG, "SyncService service starting action:" + mode + " ap.isConnected:" + ap.isConnected );
		
		// Start ids count up for the life of an instance. Example: the sixth start (id 6) posts no
		// job and stops the service. onDestroy then starts a new instance with an intent that has
		// no extras, and its id 1 becomes a mode-0 full sync if the device is connected. The job
		// asked for by the sixth intent is dropped.
		if (startId > 5)
		{
			RESTARTSERVICE = true;
			Intent intent2 = new Intent(this, SyncService.class);
			stopService(intent2);
		}
		else
		{
			// Apart from mode 2, no work is posted while offline, and that start is dropped; a
			// message of no mode still brings its start id to stopSelf after the jobs queued before.
			// Queued HTTP requests are handed to UploadService even without a connection.
			if (ap.isConnected || mode == 2)
			{
				// start service
				Message msg2 = mServiceHandler.obtainMessage();
				msg2.arg1 = startId;
				msg2.arg2 = mode;
				mServiceHandler.sendMessage(msg2);
			}
			else
			{
				mServiceHandler.sendMessage(mServiceHandler.obtainMessage(0, startId, -1));
			}
		}

		// START_NOT_STICKY: after the process is killed, the system does not recreate the service
		// on its own.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Registers CHANNEL_ID with lock-screen visibility set to private, and returns the id for the
	 * builder. The importance is set to NONE before registration, overriding the HIGH given to the
	 * constructor. The caller only invokes it on O and later, and the inner check repeats that
	 * guard.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private String createNotificationChannel(NotificationManager mNotificationManager) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			CharSequence name = "Wiscreen Sending";

			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			mChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			mNotificationManager.createNotificationChannel(mChannel);

		}
		return CHANNEL_ID;

	}
		
	
	
	/**
	 * Start-only service: returning null means clients cannot bind to it.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Quitting the looper ends the worker thread after its current message and drops queued jobs.
	 * When RESTARTSERVICE is set, a plain startService with no extras brings up a new instance,
	 * which runs a full sync.
	 */
	@Override
	public void onDestroy() {
		mServiceLooper.quit();

		Eventlog.Logerror(null, TAG, "service done");
		if  (RESTARTSERVICE)
		{
			Eventlog.Logerror(1, TAG, "restart", null);
			Intent intent = new Intent(this, SyncService.class);	
			startService(intent);
		}
	}
	
	
	/**
	 * Fetches the per-module server checksums using the customerkey preference. Each module whose
	 * local checksum differs is re-synced, and then one completion broadcast is chosen.
	 */
	private void getSyncStatus()
	{		

		String xml = XMLfunctions.getData("customerstatussync", null, null, null, null, null, mycontext.getSharedPreferences("ee.melvenia.travelmm", Context.MODE_PRIVATE).getString("customerkey", ""));
        Document doc = XMLfunctions.XMLfromString(xml);
        // A reply that does not parse to a document ends the method with no broadcasts at all, not
        // even SYNC_STARTED.
        if (doc != null)
        {       	
            NodeList nl = doc.getElementsByTagName("CustomerdevicesyncStatus");
            
        	  
         	Eventlog.Logerror(4, TAG, "WSX SYN send sync started broadcast");
        	Intent syncnsyncnarstartedintent = new Intent(SyncService.SYNC_STARTED); 
        	syncduration = SystemClock.elapsedRealtime();
        	sendBroadcast(syncnsyncnarstartedintent);
            
            
    		
           boolean synccomplete = false;
            // Elements are handled in reply order. A module listed twice is compared twice, and
            // names that match no case are skipped.
            for (int i = 0; i < nl.getLength(); i++) 
            {
               Element elem = (Element) nl.item(i);
               String elementname = XMLfunctions.getValue(elem, "modul");
               
               // Parsed outside the per-module try. A checksum that is not a long throws out of
               // getSyncStatus, so no completion broadcast follows; handleMessage logs the error.
               long filechecksum = Long.parseLong( XMLfunctions.getValue(elem, "checksum"));
               Eventlog.Logerror(null, TAG, "server data " + elementname + ":" + filechecksum);
               
               switch (elementname)
               {
                  // Every case follows the same steps. Read the local checksum, and when it
                  // differs from the server's, run ExchangeSync, read it again only for the log,
                  // and mark the run as changed. Example: server 4021 and local 3990 trigger a
                  // sync, while equal values skip it.
                  case "item":
                  {

					  // Unlike the other cases, this adapter stays open while ExchangeSync runs.
					  // It is closed in finally, also when the sync throws.
					  ItemDbAdapter mItemDbAdapter = new ItemDbAdapter(ap.getApplicationContext());
					  mItemDbAdapter.open();
					  try {
						  long	dbfilechecksum = mItemDbAdapter.syncStatus();
						  if (dbfilechecksum != filechecksum) {
							  ExchangeSync(elementname);
							  dbfilechecksum = mItemDbAdapter.syncStatus();
							  // Set once ExchangeSync returns, whether or not the module's sync
							  // succeeded, since ExchangeSync catches its own errors.
							  synccomplete = true;
						  }
						  Eventlog.Logerror(null, TAG, elementname + "lc:" + dbfilechecksum);
					  } catch (Exception ex) {
						  Eventlog.Logerror(0, TAG, ex.getMessage());
					  } finally {
						  mItemDbAdapter.close();
					  }
					  break;
                  }
                  case "devicegroupitem":
                  { 
                	  try
                	  {
                		  DevicegroupitemDbAdapter mDevicegroupitemDbAdapter = new DevicegroupitemDbAdapter(mycontext);
                		  mDevicegroupitemDbAdapter.open();
                		  long dbfilechecksum = mDevicegroupitemDbAdapter.syncStatus();
                		  // Closed before ExchangeSync and reopened afterwards, so no handle from
                		  // this method is open while the sync class runs.
                		  mDevicegroupitemDbAdapter.close();
                		  if (dbfilechecksum != filechecksum)
        				  {
                			  ExchangeSync(elementname);
                			  mDevicegroupitemDbAdapter = new DevicegroupitemDbAdapter(mycontext);
                    		  mDevicegroupitemDbAdapter.open();
                    		  dbfilechecksum = mDevicegroupitemDbAdapter.syncStatus();
                    		  mDevicegroupitemDbAdapter.close();
                    		  synccomplete=true;
        				  }
                		  Eventlog.Logerror(null, TAG, elementname + "lc:" + dbfilechecksum);		  
                	  }
					  catch (Exception ex)
					  {
						  Eventlog.Logerror(0,TAG, ex.getMessage());  
					  }
					  break;
                  }
                  case "devicegroupitemattribute":
                  { 
                	  try
                	  {
                		  DevicegroupitemattributeDbAdapter mDevicegroupitemattributeDbAdapter = new DevicegroupitemattributeDbAdapter(mycontext);
                		  mDevicegroupitemattributeDbAdapter.open();
                		  long dbfilechecksum = mDevicegroupitemattributeDbAdapter.syncStatus();
                		  mDevicegroupitemattributeDbAdapter.close();
                		  if (dbfilechecksum != filechecksum)
        				  {
                			  ExchangeSync(elementname);
                			  mDevicegroupitemattributeDbAdapter = new DevicegroupitemattributeDbAdapter(mycontext);
                    		  mDevicegroupitemattributeDbAdapter.open();
                    		  dbfilechecksum = mDevicegroupitemattributeDbAdapter.syncStatus();
                    		  mDevicegroupitemattributeDbAdapter.close();
                    		  synccomplete=true;
        				  }
                		  Eventlog.Logerror(null, TAG, elementname + "lc:" + dbfilechecksum);		  
                	  }
					  catch (Exception ex)
					  {
						  Eventlog.Logerror(0,TAG, ex.getMessage());  
					  }
					  break;
                  }
                  case "devicelayout":
                  { 
                	  try
                	  {
                		  DevicelayoutDbAdapter mDevicelayoutDbAdapter = new DevicelayoutDbAdapter(mycontext);
                		  mDevicelayoutDbAdapter.open();
                		  long dbfilechecksum = mDevicelayoutDbAdapter.syncStatus();
                		  mDevicelayoutDbAdapter.close();
                		  if (dbfilechecksum != filechecksum)
        				  {
                			  ExchangeSync(elementname);
                			  mDevicelayoutDbAdapter = new DevicelayoutDbAdapter(mycontext);
                    		  mDevicelayoutDbAdapter.open();
                    		  dbfilechecksum = mDevicelayoutDbAdapter.syncStatus();
                    		  mDevicelayoutDbAdapter.close();
                    		  synccomplete=true;
        				  }
                		  Eventlog.Logerror(null, TAG, elementname + "lc:" + dbfilechecksum);		  
                	  }
					  catch (Exception ex)
					  {
						  Eventlog.Logerror(0,TAG, ex.getMessage());  
					  }
					  break;
                  }
                  case "itemtitle":
                  { 
                	  try
                	  {
                		  ItemtitleDbAdapter mItemtitleDbAdapter = new ItemtitleDbAdapter(mycontext);
                		  mItemtitleDbAdapter.open();
                		  long dbfilechecksum = mItemtitleDbAdapter.syncStatus();
                		  mItemtitleDbAdapter.close();
                		  if (dbfilechecksum != filechecksum)
        				  {
                			  ExchangeSync(elementname);
                			  mItemtitleDbAdapter = new ItemtitleDbAdapter(mycontext);
                    		  mItemtitleDbAdapter.open();
                    		  dbfilechecksum = mItemtitleDbAdapter.syncStatus();
                    		  mItemtitleDbAdapter.close();
                    		  synccomplete=true;
        				  }
                		  Eventlog.Logerror(null, TAG, elementname + "lc:" + dbfilechecksum);		  
                	  }
					  catch (Exception ex)
					  {
						  Eventlog.Logerror(0,TAG, ex.getMessage());  
					  }
					  break;
                  }
                  case "itemattribute":
                  { 
                	  try
                	  {
                		  ItemattributeDbAdapter mItemattributeDbAdapter = new ItemattributeDbAdapter(mycontext);
                		  mItemattributeDbAdapter.open();
                		  long dbfilechecksum = mItemattributeDbAdapter.syncStatus();
                		  mItemattributeDbAdapter.close();
                		  if (dbfilechecksum != filechecksum)
        				  {
                			  ExchangeSync(elementname);
                			  mItemattributeDbAdapter = new ItemattributeDbAdapter(mycontext);
                    		  mItemattributeDbAdapter.open();
                    		  dbfilechecksum = mItemattributeDbAdapter.syncStatus();
                    		  mItemattributeDbAdapter.close();
                    		  synccomplete=true;
        				  }
                		  Eventlog.Logerror(null, TAG, elementname + "lc:" + dbfilechecksum);		  
                	  }
					  catch (Exception ex)
					  {
						  Eventlog.Logerror(0,TAG, ex.getMessage());  
					  }
					  break;
                  }
                  case "itemchild":
                  { 
                	  try
                	  {
                		  ItemchildDbAdapter mItemchildDbAdapter = new ItemchildDbAdapter(mycontext);
                		  mItemchildDbAdapter.open();
                		  long dbfilechecksum = mItemchildDbAdapter.syncStatus();
                		  mItemchildDbAdapter.close();
                		  if (dbfilechecksum != filechecksum)
        				  {
                			  ExchangeSync(elementname);
                			  mItemchildDbAdapter = new ItemchildDbAdapter(mycontext);
                    		  mItemchildDbAdapter.open();
                    		  dbfilechecksum = mItemchildDbAdapter.syncStatus();
                    		  mItemchildDbAdapter.close();
                    		  synccomplete=true;
        				  }
                		  Eventlog.Logerror(null, TAG, elementname + "lc:" + dbfilechecksum);		  
                	  }
					  catch (Exception ex)
					  {
						  Eventlog.Logerror(0,TAG, ex.getMessage());  
					  }
					  break;
                  }
                  case "itemchildattribute":
                  { 
                	  try
                	  {
                		  ItemchildattributeDbAdapter mItemchildattributeDbAdapter = new ItemchildattributeDbAdapter(mycontext);
                		  mItemchildattributeDbAdapter.open();
                		  long dbfilechecksum = mItemchildattributeDbAdapter.syncStatus();
                		  mItemchildattributeDbAdapter.close();
                		  if (dbfilechecksum != filechecksum)
        				  {
                			  ExchangeSync(elementname);
                			  mItemchildattributeDbAdapter = new ItemchildattributeDbAdapter(mycontext);
                    		  mItemchildattributeDbAdapter.open();
                    		  dbfilechecksum = mItemchildattributeDbAdapter.syncStatus();
                    		  mItemchildattributeDbAdapter.close();
                    		  synccomplete=true;
        				  }
                		  Eventlog.Logerror(null, TAG, elementname + "lc:" + dbfilechecksum);		  
                	  }
					  catch (Exception ex)
					  {
						  Eventlog.Logerror(0,TAG, ex.getMessage());  
					  }
					  break;
                  }
                  case "categoryname":
                  { 
                	  try
                	  {
                		  CategorynameDbAdapter mCategorynameDbAdapter = new CategorynameDbAdapter(mycontext);
                		  mCategorynameDbAdapter.open();
                		  long dbfilechecksum = mCategorynameDbAdapter.syncStatus();
                		  mCategorynameDbAdapter.close();
                		  if (dbfilechecksum != filechecksum)
        				  {
                			  ExchangeSync(elementname);
                			  mCategorynameDbAdapter = new CategorynameDbAdapter(mycontext);
                    		  mCategorynameDbAdapter.open();
                    		  dbfilechecksum = mCategorynameDbAdapter.syncStatus();
                    		  mCategorynameDbAdapter.close();
                    		  synccomplete=true;
        				  }
                		  Eventlog.Logerror(null, TAG, elementname + "lc:" + dbfilechecksum);		  
                	  }
					  catch (Exception ex)
					  {
						  Eventlog.Logerror(0,TAG, ex.getMessage());  
					  }
					  break;
                  }
                  case "language":
                  { 
                	  try
                	  {
                		  LanguageDbAdapter mLanguageDbAdapter = new LanguageDbAdapter(mycontext);
                		  mLanguageDbAdapter.open();
                		  long dbfilechecksum = mLanguageDbAdapter.syncStatus();
                		  mLanguageDbAdapter.close();
                		  if (dbfilechecksum != filechecksum)
        				  {
                			  ExchangeSync(elementname);
                			  mLanguageDbAdapter = new LanguageDbAdapter(mycontext);
                    		  mLanguageDbAdapter.open();
                    		  dbfilechecksum = mLanguageDbAdapter.syncStatus();
                    		  mLanguageDbAdapter.close();
                    		  synccomplete=true;
        				  }
                		  Eventlog.Logerror(null, TAG, elementname + "lc:" + dbfilechecksum);		  
                	  }
					  catch (Exception ex)
					  {
						  Eventlog.Logerror(0,TAG, ex.getMessage());  
					  }
					  break;
                  }

                }
            }
            
            Eventlog.Logerror(4, TAG, " WSX Sync COMPLETE syncoccured:" + synccomplete);
            
            if (synccomplete)
            {
                // The stored total is recomputed only when some module changed. Otherwise the
                // value from an earlier run stays.
                calcChecksum(mycontext);
	              
	            Eventlog.Logerror(4, TAG, "SYN sync complete");

				Eventlog.Logerror(4, TAG, "WSX SYN send sync complete broadcast");
				// Sent only after calcChecksum has stored the new total.
				Intent syncnsynccompleteintent = new Intent(SyncService.SYNC_COMPLETE);
				sendBroadcast(syncnsynccompleteintent);
            }
            else
            {
             	Eventlog.Logerror(4, TAG, "WSX SYN send sync complete without changes broadcast");
				Intent syncnsynccompleteintent = new Intent(SyncService.SYNC_COMPLETENOCHANGES);
            	sendBroadcast(syncnsynccompleteintent);   
            }
        }
	}

	
	/**
	 * Sums the syncStatus values of all ten module adapters, the same ten that getSyncStatus
	 * compares, and stores the sum as totalchecksum. Example: item 120, language 30 and all the
	 * others 0 store 150. The long sum wraps on overflow without error, and an exception from any
	 * adapter propagates before anything is stored.
	 */
	public static void calcChecksum(Context mycontext)
	{
		long t = 0L;
		               
        DevicegroupitemDbAdapter mDevicegroupitemDbAdapter = new DevicegroupitemDbAdapter(mycontext);
        mDevicegroupitemDbAdapter.open();
        t = t + mDevicegroupitemDbAdapter.syncStatus();
        mDevicegroupitemDbAdapter.close();
		               
        DevicegroupitemattributeDbAdapter mDevicegroupitemattributeDbAdapter = new DevicegroupitemattributeDbAdapter(mycontext);
        mDevicegroupitemattributeDbAdapter.open();
        t = t + mDevicegroupitemattributeDbAdapter.syncStatus();
        mDevicegroupitemattributeDbAdapter.close();
        
	   	DevicelayoutDbAdapter mDevicelayoutDbAdapter = new DevicelayoutDbAdapter(mycontext);
	    mDevicelayoutDbAdapter.open();
	    t = t + mDevicelayoutDbAdapter.syncStatus();
	    mDevicelayoutDbAdapter.close();
		        
        ItemtitleDbAdapter mItemtitleDbAdapter = new ItemtitleDbAdapter(mycontext);
        mItemtitleDbAdapter.open();
        t = t + mItemtitleDbAdapter.syncStatus();
        mItemtitleDbAdapter.close();
        
        ItemattributeDbAdapter mItemattributeDbAdapter = new ItemattributeDbAdapter(mycontext);
        mItemattributeDbAdapter.open();
        t = t + mItemattributeDbAdapter.syncStatus();
        mItemattributeDbAdapter.close();
        
        ItemchildDbAdapter mItemchildDbAdapter = new ItemchildDbAdapter(mycontext);
        mItemchildDbAdapter.open();
        t = t + mItemchildDbAdapter.syncStatus();
        mItemchildDbAdapter.close();
        
        ItemchildattributeDbAdapter mItemchildattributeDbAdapter = new ItemchildattributeDbAdapter(mycontext);
        mItemchildattributeDbAdapter.open();
        t = t + mItemchildattributeDbAdapter.syncStatus();
        mItemchildattributeDbAdapter.close();
        
        CategorynameDbAdapter mCategorynameDbAdapter = new CategorynameDbAdapter(mycontext);
        mCategorynameDbAdapter.open();
        t = t + mCategorynameDbAdapter.syncStatus();
        mCategorynameDbAdapter.close();
        
        LanguageDbAdapter mLanguageDbAdapter = new LanguageDbAdapter(mycontext);
        mLanguageDbAdapter.open();
        t = t + mLanguageDbAdapter.syncStatus();
        mLanguageDbAdapter.close();

		ItemDbAdapter mtempItemDbAdapter = new ItemDbAdapter(mycontext);
        mtempItemDbAdapter.open();
		t = t + mtempItemDbAdapter.syncStatus();
		mtempItemDbAdapter.close();

        Eventlog.Logerror(null,TAG, "calcChecksum:" + t);
        // This is a different preferences file from "ee.melvenia.travelmm", which holds host and
        // customerkey.
        SharedPreferences options = mycontext.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = options.edit();
		editor.putLong("totalchecksum", t);
		// apply updates the in-memory preferences at once and writes to disk later.
		// sendDeviceInfoUpdate in the same process therefore reads the new total.
		editor.apply();
		
	}

	
	
	/**
	 * Maps a module name to its sync. deviceinfoupdate calls sendDeviceInfoUpdate, and each table
	 * module constructs its Sync class and keeps no reference. Every case catches and logs its own
	 * exception, so callers never see a failure, and an unknown name does nothing.
	 */
	private void ExchangeSync(String modul)
	{
		switch (modul)
		{


			case "deviceinfoupdate":
				try {
					sendDeviceInfoUpdate();
				} catch (Exception ex) {
					Eventlog.Logerror(0, TAG, "ExchangeSync() sendDeviceInfoUpdate()", ex.getMessage());
				}
				break;



			case "language":
				try {
					LanguageSync  mLanguageSync = new LanguageSync(mycontext);
				} catch (Exception ex) {
					Eventlog.Logerror(0, TAG, "ExchangeSync() LanguageSync()", ex.getMessage());
				}
				break;

			case "categoryname":
				try {
					CategorynameSync  mCategorynameSync = new CategorynameSync(mycontext);
				} catch (Exception ex) {
					Eventlog.Logerror(0, TAG, "ExchangeSync() CategorynameSync()", ex.getMessage());
				}
				break;

			case "devicegroupitem":
				try {
					DevicegroupitemSync  mDevicegroupitemSync = new DevicegroupitemSync(mycontext);
				} catch (Exception ex) {
					Eventlog.Logerror(0, TAG, "ExchangeSync() DevicegroupitemSync()", ex.getMessage());
				}
				break;

			case "devicegroupitemattribute":
				try {
					DevicegroupitemattributeSync  mDevicegroupitemattributeSync = new DevicegroupitemattributeSync(mycontext);
				} catch (Exception ex) {
					Eventlog.Logerror(0, TAG, "ExchangeSync() DevicegroupitemattributeSync()", ex.getMessage());
				}
				break;
			case "devicelayout":
				try {
					DevicelayoutSync  mDevicelayoutSync = new DevicelayoutSync(mycontext);
				} catch (Exception ex) {
					Eventlog.Logerror(0, TAG, "ExchangeSync() DevicelayoutSync()", ex.getMessage());
				}
				break;
			case "itemattribute":
				try {
					ItemattributeSync  mItemattributeSync = new ItemattributeSync(mycontext);
				} catch (Exception ex) {
					Eventlog.Logerror(0, TAG, "ExchangeSync() ItemattributeSync()", ex.getMessage());
				}
				break;
			case "itemtitle":
				try {
					ItemtitleSync  mItemtitleSync = new ItemtitleSync(mycontext);
				} catch (Exception ex) {
					Eventlog.Logerror(0, TAG, "ExchangeSync() ItemtitleSync()", ex.getMessage());
				}
				break;
			case "itemchild":
				try {
					ItemchildSync  mItemchildSync = new ItemchildSync(mycontext);
				} catch (Exception ex) {
					Eventlog.Logerror(0, TAG, "ExchangeSync() ItemchildSync()", ex.getMessage());
				}
				break;
			case "itemchildattribute":
				try {
					ItemchildattributeSync  mItemchildattributeSync = new ItemchildattributeSync(mycontext);
				} catch (Exception ex) {
					Eventlog.Logerror(0, TAG, "ExchangeSync() ItemchildattributeSync()", ex.getMessage());
				}
				break;

			case "item":
				try {
					ItemSync  mItemSync = new ItemSync(mycontext);
				} catch (Exception ex) {
					Eventlog.Logerror(0, TAG, "ExchangeSync() ItemSync()", ex.getMessage());
				}
				break;
		}
	}

	
	/**
	 * Gathers app version, OS version, storage, memory, optional location and monitor data. It
	 * passes them to Device.DeviceUpdate together with the customer key, the host and the stored
	 * totalchecksum, and does nothing when the customerkey preference is empty.
	 */
	private void sendDeviceInfoUpdate()
	{
		SharedPreferences apsSettings = mycontext.getSharedPreferences("ee.melvenia.travelmm", Context.MODE_PRIVATE );
		String customerguid = apsSettings.getString("customerkey" , "");
		// The host is read fresh from preferences here, not taken from the host field.
		String uripath = apsSettings.getString("host","");
		
		SharedPreferences options = mycontext.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);   		
		Device mydevice = new Device();
		
		int gpstracking = options.getInt("gpsmode", 0);
		long totalchecksum= options.getLong("totalchecksum", 0);
	     
		if (customerguid.length() > 0)
		{
			// Values that cannot be read are sent at these defaults: 0 for the versions, -1 for
			// storage sizes.
			int versioncode = 0;
			int osversion = 0;
			long discspacetotal = -1;
			long discspacetotalfree = -1;
			long discspacedatatotal = -1;
			long discspacedatatotalfree = -1;
			long discspaceexternaltotal = -1;
			long discspaceexternaltotalfree = -1;

			
			try
			{
				// If getPackageInfo throws, osversion is not read either, and both stay 0.
				versioncode = mycontext.getPackageManager().getPackageInfo(mycontext.getPackageName(), 0).versionCode;
				osversion = Utilities.getSystemServiceVersion(mycontext);
				
			} 
			catch (PackageManager.NameNotFoundException e)
			{
				Eventlog.Logerror(1, TAG, "package not found",e.getMessage());
			}
			catch (Exception e)
			{ 
				Eventlog.Logerror(1, TAG, "getSystemServiceVersion error:",e.getMessage());
			}
			
			
			// Sizes read before an exception keep their values, and the rest stay -1.
			try
			{ 
				discspacetotal = Utilities.DiscspaceSystem();  
				discspacetotalfree = Utilities.DiscSpaceSystemFree();
				discspacedatatotal = Utilities.DiscspaceData();
				discspacedatatotalfree  = Utilities.DiscspaceDatafree();
				discspaceexternaltotal = Utilities.DiscspaceExternal();
				discspaceexternaltotalfree = Utilities.DiscspaceExternalfree();
			} 
			catch (Exception e)
			{
				Eventlog.Logerror(toString(), TAG, "stotrage data error " + e.getMessage());
			}
	     
			
			double latitude = 0;
			double longitude = 0;
			float accuracy = 0;
			long synclong = 0;
			
			// Location is sent only when the gpsmode option is above 0 and a fix exists. Otherwise
			// latitude, longitude, accuracy and time all go as 0.
			if (gpstracking > 0 && ap.location != null)
			{
				latitude = ap.location.getLatitude();
				longitude = ap.location.getLongitude();
				accuracy = ap.location.getAccuracy();
				synclong = ap.location.getTime();
			}

			int osversionsdk = Build.VERSION.SDK_INT;
			String registerdid = Build.SERIAL ;



			long allocatedmemory = Utilities.AppAllocatedMemory();
			long  totalmemory = Utilities.GetTotalMemory();
			long  freememory = Utilities.GetFreeMemory();

			String wallmonitordata = null;

			// Monitor JSON is sent only while the wall monitor data is active; otherwise it is
			// null.
			if (ap.wallMonitorData.getActive())
			{
				wallmonitordata = ap.wallMonitorData.toJSONString();
			}


			

			// The argument order differs from the order the values were gathered in: external
			// storage comes before location, and data storage after the SDK level. Any change here
			// must follow DeviceUpdate's parameter list.
			mydevice.DeviceUpdate(customerguid, uripath, versioncode, osversion, registerdid, discspacetotal, discspacetotalfree,discspaceexternaltotal, discspaceexternaltotalfree, latitude, longitude, accuracy, synclong, osversionsdk, discspacedatatotal, discspacedatatotalfree, totalmemory, allocatedmemory,freememory, totalchecksum, ap.monitordata, ap.displaystate, wallmonitordata);

		}
	}
	
	
	
	
}
