/*
 * Downloads files one at a time into the public Downloads folder over HttpURLConnection, resuming
 * partial files with an HTTP Range request. onStartCommand records each request as a Downloaditem
 * in the downloads list and posts its start id to a background HandlerThread. ServiceHandler picks
 * the item with that start id and runs Download synchronously. On success it triggers a checksum,
 * a SyncService device-info update and an ITEM_COMPLETE broadcast. Download keeps a per-item error
 * count and file-complete flag through ItemDbAdapter, and that count decides whether an existing
 * partial file is resumed or deleted. Every start id, accepted or not, reaches handleMessage and
 * ends in stopSelf with that id.
 */
package ee.melvenia.travelmm.serv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadService extends Service {
	private static final String TAG		= "DownloadService";
	/**
	 * Broadcast action sent after an item finishes; the item id travels in the ITEMID extra.
	 */
	public final static String ITEM_COMPLETE	= "DOWNLOADSERVICE_ITEM_COMPLETE";
	public final static String ITEMID			= "DOWNLOADSERVICE_ITEMID";
	private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private String Download_path;
	private String hostdownload;
    /**
     * onStartCommand appends to this list on the main thread, and ServiceHandler reads it and
     * updates status on the download thread. Entries stay in the list after they finish.
     */
    private ArrayList<Downloaditem> downloads = new ArrayList<Downloaditem>();

    /**
     * One requested download. status is 0 when created, 1 once queued, 2 while Download runs and 3
     * after it succeeds; a failed download stays at 2.
     */
    public class Downloaditem {
    	public int itemid;
		public String filename;
		public long downloadreferenceid;
		public int startid;
		public long size;
		public long downloaded_size;
		public int status=0;
		public int fileversion;
		public String downloadurl;
		public Boolean noresume;
		
		public Downloaditem(int itemid, String filename) {
			this.itemid = itemid;
			this.filename = filename;
		}		
	}

	private AppState ap;
    
	 @Override
	    public void onCreate() {
	    	// The download host comes from "ee.melvenia.travelmm.options", but Download reads the
	    	// customer key from "ee.melvenia.travelmm", so the two values live in different preference
	    	// files.
	    	SharedPreferences settings = getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
			hostdownload = settings.getString("hostdownload", "");
			// Files are written here; Download creates the folder if missing and refuses names
			// that resolve outside it.
			Download_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
			
		    // Downloads run on this single background thread, so queued requests are handled one
		    // after another and the network work stays off the main thread.
		    HandlerThread thread = new HandlerThread("DownloadThread",
		            Process.THREAD_PRIORITY_BACKGROUND);
		    thread.start();
		    
		    mServiceLooper = thread.getLooper();
		    mServiceHandler = new ServiceHandler(mServiceLooper);
	    }
	    
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		Eventlog.Logerror(null, TAG, "service starting");
		// ap must be set before the handler thread runs Download, which uses it for the database
		// context.
		ap = (AppState)getApplicationContext();
		
		int itemid 							= intent.getIntExtra("itemid", 0);
		int fileversion 					= intent.getIntExtra("fileversion", 1);
		String downloadurl 				= intent.getStringExtra("downloadurl");
		String filename 					= intent.getStringExtra("filename");
		// true means delete any existing file and start again from byte 0.
		boolean noresume = intent.getBooleanExtra("noresume", false);

		// A request whose filename matches any existing entry, whatever its status, is treated as
		// in progress and is not queued again.
		boolean isOnProgress = false;
		for (Downloaditem item: downloads) {
			if (item.filename.equals(filename)) {
				isOnProgress = true;
				break;
			}
		}		
		
		if (downloadurl!=null && !downloadurl.isEmpty() && !isOnProgress) {
			Uri uri = Uri.parse(downloadurl);
			// When offline, the request is logged and dropped and only a stop message is queued; the
			// caller has to send it again.
			if (ap.isConnected) {
				Eventlog.Logerror(null, TAG, "request download itemid:"+itemid+" "+downloadurl);
				Downloaditem d = new Downloaditem(itemid, filename);
				d.status = 1; // download requested
				d.startid = startid;
				d.fileversion = fileversion;
				d.downloadurl = downloadurl;
				d.noresume = noresume;
				downloads.add(d);
	            // push to service thread
	            Message msg = mServiceHandler.obtainMessage();
	            msg.arg1 = startid;
				Eventlog.Logerror(null, TAG, "sendMessage msg.arg1:"+msg.arg1);
	            mServiceHandler.sendMessage(msg);
			} else {
				Eventlog.Logerror(null, TAG, "request denied, no net");
				// The stop message still carries the start id, so handleMessage calls stopSelf for
				// it; since no item has that start id, nothing is downloaded.
				mServiceHandler.sendMessage(mServiceHandler.obtainMessage(0, startid, 0));
			}
		} else {
			Eventlog.Logerror(null, TAG, "request download is on progress url:"+downloadurl);
			// Both an empty or missing url and a duplicate filename end up here.
			mServiceHandler.sendMessage(mServiceHandler.obtainMessage(0, startid, 0));
		}
		
		// not restarted by the system if killed because of low memory
		return START_NOT_STICKY;
	}

	
	@Override
	public void onDestroy() {
		mServiceLooper.quit();
		Eventlog.Logerror(null, TAG, "service done");
	}	
	
	
	
	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
	    public ServiceHandler(Looper looper) {
	        super(looper);
	    }
	    @Override
	    public void handleMessage(Message msg) {
			Eventlog.Logerror(null, TAG, "handleMessage");
			// The size is read once, so items added by onStartCommand while this runs are handled
			// by their own later message.
			int dsize = downloads.size();
			for (int di=0; di<dsize; di++) {
				Eventlog.Logerror(null, TAG, "dump: "+downloads.get(di).itemid+" starti+downloads.get(di)d:"+downloads.get(di).startid+" status:"+downloads.get(di).status+" "+(downloads.get(di)).size+"/"+(downloads.get(di)).downloaded_size);
			}
			for (int di=0; di<dsize; di++) {
				Downloaditem item = downloads.get(di);
				// Matching on start id ties this message to the item queued with it; the status
				// check keeps an item that was already tried from being downloaded again.
				if (item.startid == msg.arg1) {
					if (item.status == 1) {
						// status: 1 requested, 2 downloading, 3 downloaded
						item.status = 2;
						if (Download(item.filename, item.itemid, item.fileversion, item.downloadurl, item.noresume)) {
							// item downloaded
							item.status = 3;
							// After a success the checksum is recomputed and SyncService is asked
							// for a device-info update before listeners hear of the completion.
							SyncService.calcChecksum(DownloadService.this);
							Intent syncserviceintent = new Intent(DownloadService.this, ee.melvenia.travelmm.serv.SyncService.class);
							syncserviceintent.putExtra("deviceinfoupdate", 1);
							startService(syncserviceintent);							
							
							//send broadcast
							Intent broadcast = new Intent(ITEM_COMPLETE);
							broadcast.putExtra(ITEMID, item.itemid);
							sendBroadcast(broadcast);
							Eventlog.Logerror(null, TAG, "Download complete itemid:"+item.itemid);
						}
					}
				}
			}
			
			
	        // Stop the service using the startId, so that we don't stop
	        // the service in the middle of handling another job
	        stopSelf(msg.arg1);
	    }
	}

	/**
	 * Returns true when the file is complete on disk. The stored error count sets the resume
	 * policy: with no file the download is fresh; noresume deletes the file and resets the count
	 * to 0; a count above 110 deletes the file and stores at least 1000; otherwise the partial
	 * file is resumed and at least 100 is stored. For example, a stored 0 with a 4000-byte partial
	 * file stores 100, sends ec=101 and asks for bytes=4000-. The database is closed in finally.
	 */
	private Boolean Download(String filename, int itemid, int fileversion, String url, boolean noresume) {
		Eventlog.Logerror(null, TAG, "Boolean Download itemid:"+itemid+"filename:"+filename);
		
		String ual;
		int errorcount;
		int errorcount2;
		long filelenghtinprogress;
		ItemDbAdapter dba = new ItemDbAdapter(ap.getApplicationContext());
		dba.open();
		
		SharedPreferences settings = getSharedPreferences("ee.melvenia.travelmm", Context.MODE_PRIVATE);
		String customerid = settings.getString("customerkey", "");
		try {
			        URL ualx = null;
			        File SDCardRoot = new File(Download_path);
			        SDCardRoot.mkdirs();
			        boolean isPartiallyDownloaded = false;
			        File filetodownload = new File(SDCardRoot, filename);
			        // Canonical-path check: a filename such as ../x resolves outside the folder,
			        // and the exception goes to the catch below, which marks the item failed.
			        if (!isInsideFolder(SDCardRoot, filetodownload)) {
			        	throw new IOException("filename outside download folder: "+filename);
			        }
			        if (filetodownload.exists()==false) {
			        	isPartiallyDownloaded=false;
		        		filelenghtinprogress=(long)0;
			        	errorcount=0;
			        	errorcount2=0;
			        } else {
			        	if (!noresume) {
			        		errorcount = dba.getErrorCount(itemid);
			        		if (errorcount>110) {
			        			// delete file, download new
			        			isPartiallyDownloaded = false;
			        			filelenghtinprogress=0;
			        			
			        			if (errorcount<1000) {
				        			errorcount=1000;
			        			}
			        			// errorcount2 is the value sent to the server as ec, one above the
			        			// stored count; for example, a stored 150 becomes 1000 and
			        			// ec=1001.
			        			errorcount2=errorcount+1;
	    			        	dba.updateErrorCount(itemid, errorcount); // correction completed (1000+)
					        	filetodownload.delete();
			        		} else {
		        				// download with RESUME
			        			isPartiallyDownloaded = true;

			        			if (errorcount<100) {
					        		errorcount=100;
			        			}
			        			errorcount2=errorcount+1;
	    			        	dba.updateErrorCount(itemid, errorcount); // corrupted download may go until 1000
			        			filelenghtinprogress = filetodownload.length();
			        		}
	        			} else { // noresume true here: so ErrorCount 0 and download from the beginning
		        			isPartiallyDownloaded = false;
		        			filelenghtinprogress=0;
	    			        errorcount2=0;
	    			        dba.updateErrorCount(itemid, 0);
				        	filetodownload.delete();
			        	}
			        }
			        
			        
			        // A given url is used as is. Otherwise the address is built from the
			        // hostdownload setting, the filename, the customer key, the resume offset when
			        // resuming, and ec.
			        if (url!=null && url.length()>0) {
			        	ualx = new URL(url);
			        } else {
			        	ual = hostdownload+"/"+filename+"?klienditunnus="+customerid;
			        	ual += (isPartiallyDownloaded?"&res:"+filelenghtinprogress:"");
			        	ual += "&ec="+errorcount2;
	        			ualx = new URL(ual); // url using errorcount
			        }
	        			        
	  			        
	                final URLConnection ucon;
	                if (isPartiallyDownloaded && ualx.equals(url)) {
	                	ucon = new URL(url+"?klienditunnus="+customerid+(isPartiallyDownloaded?"&res:"+filelenghtinprogress:"")+"&ec="+errorcount2).openConnection();
	                } else {
	                	ucon = ualx.openConnection();
	                }
	                HttpURLConnection c = (HttpURLConnection) ucon;
	                c.setRequestMethod("GET");
	                // Range asks only for the bytes after the partial file's current length.
	                if (isPartiallyDownloaded) {
	                	c.setRequestProperty("Range", "bytes=" + filelenghtinprogress + "-");
	                }
	                c.setDoOutput(false);
	                c.connect();
	                // A server that ignores Range answers 200 with the whole file, so appending
	                // must be switched off or the file would hold the old prefix twice.
	                if (isPartiallyDownloaded && c.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                	isPartiallyDownloaded = false; // full body returned, write from byte 0
	                }
 	                // Without a Content-Length header, the loop below ends at end of stream or
 	                // when exactly 1500000 bytes have been counted, and no length check is made
 	                // afterwards.
 	                long fileLength = 1500000;
				if (c.getHeaderField("Content-Length")!=null) fileLength = Long.parseLong( c.getHeaderField("Content-Length"));
				Eventlog.Logerror(null, TAG, "filename lenght:"+fileLength);
				Eventlog.Logerror(4, TAG, "start download", Download_path +"/"+ filename);
				
				// This holds only when the reported length is zero or negative; then nothing is
				// written and the method still reports success.
				if (isPartiallyDownloaded && filelenghtinprogress>=(filelenghtinprogress+fileLength)) {
        			Eventlog.Logerror(1, TAG, "item:"+itemid+" resumed with same pos:"+filelenghtinprogress+" , cancel download, et complete flag true");
				} else {
					// start download, appending when resuming
					final FileOutputStream fost = new FileOutputStream(filetodownload, isPartiallyDownloaded);
	                final InputStream in;
	                try {
	                	 in = c.getInputStream();
	                } catch (IOException io) {
        				Eventlog.Logerror(1, TAG, "ERROR inputstream:"+io.getMessage());
						fost.close();
						if (isPartiallyDownloaded && filetodownload.exists()) {
		                	Eventlog.Logerror(1, TAG, "ERROR RESUME, delete existing file:"+filename+" filesize:"+filetodownload.length()+"bytes, remaining content:"+fileLength+"bytes");
		                	filetodownload.delete();
		                }
	                	return false;
	                }
	                final byte[] buffer = new byte[1024];
					int len1 = 0;
	                
					// Flag 1 marks the item as started; it becomes 2 on success or 0 in the catch
					// below. Items with an id of 0 or less get no flag.
					if (itemid>0) dba.updateFilecomplete(itemid, fileversion, 1); // flag download started
	                long totalbytessent = 0;
					
	                try {
	                // On a 206 resume, Content-Length is the remaining size, so totalbytessent
	                // counts only this session's bytes; for example, 4000 of 10000 bytes on disk
	                // gives a fileLength of 6000.
	                do {
	                    len1 = in.read(buffer);
					    if (len1 == -1) {
					        break; // stream ended
					    }
					    fost.write(buffer, 0, len1);
	    		        totalbytessent = totalbytessent + len1;
	                } while (fileLength!=totalbytessent);
	                // A stream that ends early throws here, so the item is flagged failed and the
	                // partial file stays on disk for a later resume.
	                if (c.getHeaderField("Content-Length")!=null && fileLength!=totalbytessent) {
	                	throw new IOException("stream ended before the expected length "+totalbytessent+"/"+fileLength);
	                }
	                } finally {
	                	fost.close();
		            	in.close();
		            	c.disconnect();
	                }
	            }
				
				
                if (itemid>0) dba.updateFilecomplete(itemid, fileversion, 2);
                // A finished download resets the error count, so the next request for this item
                // starts again from the normal resume rules.
                dba.updateErrorCount(itemid, 0);
	            Eventlog.Logerror(null, TAG, "DOWNLOAD COMPLETE item:"+itemid);
		        return true;
	            
		} catch (Exception ec) {
                if (itemid>0) dba.updateFilecomplete(itemid, fileversion, 0); // flag download failed
				Eventlog.Logerror(1, TAG, "Download error! "+ec.getMessage(), "item:"+itemid+" "+Download_path);
				return false;
		} finally {
			dba.close();
		}
	}

	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator keeps a sibling such as /base2 from passing as inside /base.
			// Any IOException during canonicalisation counts as outside.
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
