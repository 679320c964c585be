/*
 * Hands downloads to the system DownloadManager and keeps the service alive until each one
 * finishes. onStartCommand checks the manager for an active or failed download of the same URL,
 * enqueues a new request into the public Downloads folder and records a Downloaditem keyed by the
 * manager's reference id. downloadReceiver, registered in onCreate, matches the completion
 * broadcast to that item, updates the database, triggers a checksum and SyncService, broadcasts
 * ITEM_COMPLETE and sets status 2. ServiceHandler waits on the background thread for status 2,
 * then calls stopSelf with the start id. The list is guarded by synchronizing on downloads.
 */
package ee.melvenia.travelmm.serv;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.AppState;

import java.io.File;
import java.util.ArrayList;

public class DownloadServiceWithManager extends Service {
	private static final String TAG		= "DownloadService";
	/**
	 * This is the same action string as in DownloadService, but the broadcast sent here carries no
	 * item id extra.
	 */
	public final static String ITEM_COMPLETE	= "DOWNLOADSERVICE_ITEM_COMPLETE";
	private DownloadManager downloadManager;
	private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    
    private class Downloaditem {
    	public int itemid;
		public String filename;
		public long downloadreferenceid;
		public int startid;
		public long size;
		public long downloaded_size;
		/**
		 * status is 1 once enqueued and 2 after the completion broadcast has been handled, whether
		 * the download succeeded or not.
		 */
		public int status=0;
		
		public Downloaditem(int itemid, long downloadreferenceid, String filename) {
			this.itemid = itemid;
			this.downloadreferenceid = downloadreferenceid;
			this.filename = filename;
		}		
	}
    
    private ArrayList<Downloaditem> downloads = new ArrayList<Downloaditem>();

	private AppState ap;
    
	 @Override
	    public void onCreate() {
		 	downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			IntentFilter downfilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			// The receiver is registered before any enqueue so that no completion event is missed;
			// onDestroy unregisters it.
			registerReceiver(downloadReceiver, downfilter);
			
		    HandlerThread thread = new HandlerThread("DownloadThread",
		            Process.THREAD_PRIORITY_BACKGROUND);
		    thread.start();
		    
		    mServiceLooper = thread.getLooper();
		    mServiceHandler = new ServiceHandler(mServiceLooper);
	    }
	    
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		Eventlog.Logerror(null, TAG, "service starting");
		ap = (AppState)getApplicationContext();
		
		int itemid 							= intent.getIntExtra("itemid", 0);
		String downloadurl 				= intent.getStringExtra("downloadurl");
		String filename 					= intent.getStringExtra("filename");

		// Connectivity is only logged; it does not decide whether the request goes ahead.
		ConnectivityManager mgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo wi=mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean connectedwifi = wi.isConnected();

		android.net.NetworkInfo mo=mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean connectedmobile = mo != null && mo.isConnected();

		Eventlog.Logerror(null, TAG, "Wifi connected: "+connectedwifi);
		Eventlog.Logerror(null, TAG, "Mobile connected: "+connectedmobile);
		
		
		
		DownloadManager.Query q = new DownloadManager.Query();
		// The query covers every unfinished or failed download the manager returns, not just this
		// item; a match is found by comparing the stored URI with downloadurl.
		q.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING
                | DownloadManager.STATUS_RUNNING);
		Cursor cur = downloadManager.query(q);
		boolean isOnProgress = false;
		boolean deleteandreDownload = false;
		
		while (cur.moveToNext()) {
			long fileIds = cur.getLong (cur.getColumnIndex(DownloadManager.COLUMN_ID));
			// DISPLAY file id, status, reason, url
			int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
			int reason = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON));
			String fileuri = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_URI));
			long downloaded_size = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			long totalsize = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

			Eventlog.Logerror(null, TAG, fileuri+" status:"+status+" reason:"+reason+" progress:"+downloaded_size+"/"+totalsize);

			if (fileuri!=null && fileuri.equals(downloadurl)) {
				isOnProgress = true;
			}

			// A failed download of the same URL is removed from the manager, and a new one is
			// enqueued even though isOnProgress is also set. Once set, the flag also removes any
			// later failed entry with that URL.
			if (fileuri!=null && fileuri.equals(downloadurl) && status==DownloadManager.STATUS_FAILED) {
				deleteandreDownload = true;
			}
			
			if (deleteandreDownload && status==DownloadManager.STATUS_FAILED && fileuri!=null && fileuri.equals(downloadurl)) {
				downloadManager.remove(fileIds);
			}
		}
		cur.close();
		
		
		// For example, a URL that is already pending gives isOnProgress true and
		// deleteandreDownload false, so nothing is enqueued and the what=1 message below only
		// stops the start id.
		if (itemid>0 && !downloadurl.isEmpty() && (!isOnProgress || deleteandreDownload)) {
			Uri uri = Uri.parse(downloadurl);
			DownloadManager.Request req = new DownloadManager.Request(uri);
			
			req.setTitle(filename);
			req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
	            
			Eventlog.Logerror(null, TAG, "request download itemid:"+itemid+" "+downloadurl);
			File f = new File (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/"+ filename );
			// A filename resolving outside Downloads stops here, before any file is deleted or
			// enqueued, and no message is queued for this start id.
			if (!isInsideFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), f)) {
				Eventlog.Logerror(null, TAG, "request download not qualified filename:"+filename);
				return START_NOT_STICKY;
			}
			// A leftover file at the destination is removed first, so the destination holds only
			// the new download.
			if(f.exists()){
				f.delete ();
			}
            long downloaddereferenceid = downloadManager.enqueue(req);

			Downloaditem d = new Downloaditem(itemid, downloaddereferenceid, filename);
			d.status = 1; // assigned to runnable
			d.startid = startid;
			// The item is added under the lock because the receiver and the handler thread also
			// read and change the list.
			synchronized (downloads) {
				downloads.add(d);
			}
			
            // push to service thread
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startid;
            mServiceHandler.sendMessage(msg);
            
		} else {
			Eventlog.Logerror(null, TAG, "request download not qualified url:"+downloadurl);
			mServiceHandler.sendMessage(mServiceHandler.obtainMessage(1, startid, 0));
		}
		

		// not restarted by the system if killed because of low memory
		return START_NOT_STICKY;
	}

	
	@Override
	public void onDestroy() {
		mServiceLooper.quit();
		unregisterReceiver(downloadReceiver);
		Eventlog.Logerror(null, TAG, "service done");
	}	
	
	
	
	
	
	
	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
	    public ServiceHandler(Looper looper) {
	        super(looper);
	    }
	    @Override
	    public void handleMessage(Message msg) {

			// Blocks the handler thread, polling once a second, until this start id's item has
			// status 2. Later start messages wait behind it. A start with no download (what 1) only
			// stops.
			boolean complete = msg.what == 1;

			while (!complete) {
				synchronized (downloads) {
					for(Downloaditem item : downloads) {
				    	// check if process complete for another download, if not, sleep
						if (item.startid == msg.arg1 && item.status == 2) {
							complete = true;
							// Completed items are taken out of the list here, so the list holds
							// only downloads still being waited on.
							downloads.remove(item);
							break;
						}
					}
				}
				try {
				    // The sleep runs outside the lock, so the receiver can set status 2 in the
				    // meantime.
				    Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			
				
			
	        // Stop the service using the startId, so that we don't stop
	        // the service in the middle of handling another job
	        stopSelf(msg.arg1);
	    }
	}

	
	// REGISTER RECEIVER THAT HANDLES DOWNLOAD COMPLETE EVENT----------------------------
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
 
        @Override
        public void onReceive(Context context, Intent intent) {
            Downloaditem downloaditem = null;
            
            // The default of -1 matches no enqueued item, so an event without the extra is
            // ignored.
            long referenceid = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            
            synchronized (downloads) {
            	for (Downloaditem tempdownloaditem: downloads) {
            		// Only items not yet at status 2 match, and the list holds only downloads
            		// enqueued by this service instance.
            		if (tempdownloaditem.downloadreferenceid == referenceid && tempdownloaditem.status != 2) {
            			downloaditem = tempdownloaditem;
            			break;
            		}
            	}
            }

            if (downloaditem!=null) {
            	boolean successful = false;
            	// The completion broadcast also fires for failed or cancelled downloads, so the
            	// final status is read back from the manager.
            	Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(referenceid));
            	if (c != null) {
            		if (c.moveToFirst()) {
            			successful = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
            		}
            		c.close();
            	}
            	if (successful) {
		        ItemDbAdapter dba = new ItemDbAdapter(context);
		        dba.open();
		        // This uses the two-argument updateFilecomplete with flag 2 and no file version.
		        dba.updateFilecomplete(downloaditem.itemid, 2); // flag download complete
		        dba.close();
				
				SyncService.calcChecksum(context);
				Intent syncserviceintent  = new Intent(context, ee.melvenia.travelmm.serv.SyncService.class);
				syncserviceintent.putExtra("deviceinfoupdate", 1);
				startService(syncserviceintent);
				
				//send broadcast
				Intent broadcast = new Intent(ITEM_COMPLETE);
				sendBroadcast(broadcast);
				Eventlog.Logerror(null, TAG, "item:"+downloaditem.itemid+" "+ downloaditem.filename +" is downloaded! ");
            	}
				
	            // Status 2 lets the service thread finish and remove the item, and makes a repeated
	            // completion event for the same id a no-op.
	            synchronized (downloads) {
	            	downloaditem.status = 2;
	            }
            }
        }
    };	

	/**
	 * This follows the same canonical-path rule as DownloadService: the base plus a separator must
	 * prefix the file path, and an IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (java.io.IOException e) {
			return false;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
