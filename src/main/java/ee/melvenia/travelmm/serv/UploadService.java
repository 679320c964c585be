/*
 * Uploads files from the public Downloads/uploadphotos folder to a server as a foreground service,
 * one request per start. onStartCommand deserializes a WSHttpRequest from the intent, adds it to
 * the uploads list as pending unless an entry with the same filename is already there, and queues
 * a message carrying the startId to a background HandlerThread. The handler uploads the pending
 * item whose startid matches, removes done items and calls stopSelf with that startId. The list is
 * shared by the main and handler threads and is guarded by synchronizing on itself.
 */
package ee.melvenia.travelmm.serv;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.obj.WSHttpRequest;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilities;
import ee.melvenia.travelmm.yld.Utilsnet;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadService extends Service {

    private static final String TAG = "UploadService";

    public static final String ITEMID = "UPLOADSERVICE_ITEMID";
    public static final String ITEM_COMPLETE = "UPLOADSERVICE_ITEM_COMPLETE";

    private static final String CHANNEL_ID = "ws-channel2";

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    private ArrayList<Uploaditem> uploads = new ArrayList<>();

    public class Uploaditem {
        public int status=0; // 1=pending, 2=in progress, 3=done
        /**
         * Links the item to the message queued for it; the handler only processes the item whose
         * startid equals msg.arg1.
         */
        public int startid;
        public WSHttpRequest wsHttpRequest;

        public Uploaditem(WSHttpRequest wsHttpRequest) {
            this.wsHttpRequest = wsHttpRequest;
        }
    }

    @Override
    public void onCreate() {

        Eventlog.Logerror(4, TAG, "SUP create UploadService()");

        HandlerThread thread = new HandlerThread("UploadThread",android.os.Process.THREAD_PRIORITY_BACKGROUND);

        thread.start();

        mServiceLooper = thread.getLooper();

        mServiceHandler = new ServiceHandler(mServiceLooper);

    }

    /**
     * The channel is only registered on Android O and later; the id is returned either way, and
     * registering an existing id again does not add a second channel.
     */
    private String createNotificationChannel(NotificationManager notificationManager){
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Wiscreen Sending", NotificationManager.IMPORTANCE_HIGH);
            channel.setImportance(NotificationManager.IMPORTANCE_NONE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
        return CHANNEL_ID;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        Eventlog.Logerror(4, TAG, "SUP service starting");

        final AppState ap = (AppState) getApplicationContext();

        String appname="";

        if ("".startsWith("erpphoto")) {
            appname= "ERP Photo";
        } else {
            appname= "Wiscreen";

        }

        int notificationid=ap.currentlanguageid;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelid="";

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            channelid=createNotificationChannel(notificationManager);
        }

        Notification notification = new NotificationCompat.Builder(this, channelid).setOngoing(true).setSmallIcon(R.mipmap.ic_launcher).setPriority(Notification.PRIORITY_MIN)
                .setContentTitle(appname).setCategory(Notification.CATEGORY_SERVICE).build();
        // A fixed notification id means each start replaces the same foreground notification
        // instead of adding one.
        startForeground(1012, notification);

        WSHttpRequest wsHttpRequest = (WSHttpRequest)Utilities.Deserialzise(intent.getStringExtra("wshttprequest"));

        boolean isdone=false;

        // Filename is the duplicate key: a request for a file already in the list, in any state,
        // is not added again.
        synchronized (uploads) {
            for (Uploaditem uploaditem : uploads) {
                if (uploaditem.wsHttpRequest.Filename.equals(wsHttpRequest.Filename)) {
                    // request in progress
                    isdone=true;
                    break;
                }
            }
        }

        if (!isdone) {
            Eventlog.Logerror(4, TAG, "SUP request upload filename:" + wsHttpRequest.Filename);
            Uploaditem uploaditem = new Uploaditem(wsHttpRequest);

            uploaditem.status = 1;	// pending
            uploaditem.startid = startid;

            synchronized (uploads) {
                uploads.add(uploaditem);
            }
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startid;
            Eventlog.Logerror(4, TAG, "SUP sendMessage msg.arg1:" + msg.arg1);
            mServiceHandler.sendMessage(msg);
        } else {
            // A message is still sent with the new startId; no item has that startid, so the
            // handler only sweeps done items and calls stopSelf for it.
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startid;
            Eventlog.Logerror(4, TAG, "SUP sendMessage msg.arg1:" + msg.arg1);
            mServiceHandler.sendMessage(msg);
            Eventlog.Logerror(4, TAG, "SUP request download is on progress filename:" + wsHttpRequest.Filename);
        }

        // With START_NOT_STICKY the service is not recreated after its process is killed unless a
        // new start arrives, and the in-memory list goes with the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mServiceLooper.quit();
        Eventlog.Logerror(4, TAG, "SUP service done");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean Upload2(WSHttpRequest item) {
        boolean retval=false;

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String fpath=dir.toString();

        File file = new File(fpath+"/uploadphotos/"+item.Filename);

        Eventlog.Logerror(4, TAG, "File size: " + (int) file.length());

        HttpClient httpClient = new DefaultHttpClient();
        try {

            String currentUrl = item.Url;

            MultipartEntityBuilder entitybuilder = MultipartEntityBuilder.create();
            entitybuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // For all types but erpphotographersend, query parameters go into the URL with values
            // URL-encoded as UTF-8 (null becomes empty) and ids as they are: a=1 and b="x y" give
            // url?a=1&b=x+y; no parameters leave the URL unchanged.
            if (!"erpphotographersend".equals(item.Type)) {
                int paramscount=item.Queryparams.size();

                StringBuilder sb=new StringBuilder();

                for (int i = 0; i < paramscount; i++) {
                    Eventlog.Logerror(4, TAG, "create param: " + item.Queryparams.get(i).id + "=" + item.Queryparams.get(i).value);
                    sb.append(item.Queryparams.get(i).id);
                    sb.append("=");
                    sb.append(item.Queryparams.get(i).value!=null?URLEncoder.encode(item.Queryparams.get(i).value, "utf-8"):"");
                    if (i!=(paramscount-1)) {
                        sb.append("&");
                    }
                }
                if (paramscount>0) {
                    currentUrl=currentUrl+"?"+sb;
                }
            }

            Eventlog.Logerror(4, TAG, "url:" + currentUrl);

            HttpPost postRequest = new HttpPost(currentUrl);

            if (!"erpphotographersend".equals(item.Type)) {
                int bodyparamscount = item.Bodyparams.size();

                for (int i = 0; i < bodyparamscount; i++) {
                    Eventlog.Logerror(4, TAG, "create Bodyparams: " + item.Bodyparams.get(i).id + "=" + item.Bodyparams.get(i).value);
                    // A body value exactly equal to this fixed marker, with Filename set, sends
                    // the file as a binary part under that id; other values become text parts.
                    if (item.Bodyparams.get(i).value.equals("11111111-1111-1111-1111-111111111111") && item.Filename!=null) {
                        entitybuilder.addBinaryBody(item.Bodyparams.get(i).id, file);
                    } else {
                        Eventlog.Logerror(4, TAG, "text body added:" + item.Bodyparams.get(i).id + "=" + item.Bodyparams.get(i).value);
                        entitybuilder.addTextBody(item.Bodyparams.get(i).id, item.Bodyparams.get(i).value);
                    }
                }

                // With no body parameters, the file alone is sent as a binary part with an empty
                // part name.
                if (bodyparamscount == 0 && item.Filename!=null) {
                    Eventlog.Logerror(4, TAG, "binary body added: " + file.getName());
                    entitybuilder.addBinaryBody("", file);
                }

                postRequest.setEntity(entitybuilder.build());
            } else {
                postRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
                byte[] filebytes = Utilsnet.IOUtil.readFile(file);
                ByteArrayEntity be=new ByteArrayEntity(filebytes);
                postRequest.setEntity(be);
            }

            Eventlog.Logerror(4, TAG, "PostImage HTTP send request");
            HttpResponse httpResponse = httpClient.execute(postRequest);
            Eventlog.Logerror(4, TAG, "PostImage HTTP send request got response");
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                // 200 = ok Vastus serverilt
                Eventlog.Logerror(4, TAG, "PostImage HTTP statuscode " + httpResponse.getStatusLine().getStatusCode());
                Eventlog.updateWSHttpRequestStatus(item.ID, 1);

                file.delete();
                retval=true;
            } else {
                Eventlog.Logerror(4, TAG, "PostImage HTTP statuscode: " + httpResponse.getStatusLine().getStatusCode());
                Eventlog.Logerror(1, "UploadService", "UploadService", "upload failed PostImage HTTP statuscode: " + httpResponse.getStatusLine().getStatusCode());

                Log.e(TAG, "Http request failed. Statuscode: " + httpResponse.getStatusLine().getStatusCode());
            }
        } catch(Exception e) {
            Eventlog.Logerror(4, TAG, "PostImage unknown error: " + e.getMessage());
            Eventlog.Logerror(1, "UploadService", "UploadService", "upload failed PostImage unknown error: " + e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return retval;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    private final class ServiceHandler extends Handler{

        public ServiceHandler(Looper Looper){
            super(Looper);
        }

        @Override
        public void handleMessage(Message msg) {

            Eventlog.Logerror(4, TAG, "SUP handlemessage");
            int itemcount;

            boolean operationdone=false;

            synchronized (uploads) {
                // itemcount is read once here and used for the whole loop below, although the
                // sweep inside that loop can shrink the list.
                itemcount=uploads.size();

                for (int i=0;i<itemcount;i++){

                    Eventlog.Logerror(4, TAG, "SUP dump: starti:" +uploads.get(i).startid+" status:" + uploads.get(i).status + " fileame:"+ uploads.get(i).wsHttpRequest.Filename);
                }
            }

            for (int i=0; i<itemcount; i++){

                Uploaditem item= null;

                // After the sweep has removed entries, get can throw for a late index; the
                // exception is logged and that index is skipped with item still null.
                try {
                    synchronized (uploads) {
                        item = uploads.get(i);
                    }
                } catch(Exception e){
                    Eventlog.Logerror(0,TAG,"handlemessage",e.getMessage());
                }

                if (item!=null) {
                    // Only the item queued for this startId is handled, and only while pending;
                    // status 2 marks it in progress before the upload starts.
                    if (item.startid == msg.arg1) {
                        if (item.status==1) {
                            item.status=2;
                            operationdone=false;
                            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            String fpath=dir.toString();

                            File file = new File(fpath+"/uploadphotos/"+item.wsHttpRequest.Filename);
                            // A missing or empty file counts as done (an empty one is also
                            // deleted), so its entry is dropped without any upload.
                            if (file.exists()) {
                                if ((int) file.length()>0) {
                                    operationdone = Upload2(item.wsHttpRequest);
                                    // When Upload2 returns false the status stays 2; the sweep
                                    // removes only status 3, so the entry stays and later starts
                                    // with that filename take the in-progress branch.
                                    if (operationdone) {
                                        item.status = 3;
                                        Eventlog.Logerror(4, TAG, "SUP upload complete filename:" + item.wsHttpRequest.Filename);
                                    }
                                } else {
                                    Eventlog.Logerror(0, TAG, "SUP FILE SIZE==0 filename:" + item.wsHttpRequest.Filename);
                                    file.delete();
                                    item.status = 3;
                                }
                            } else {
                                Eventlog.Logerror(0, TAG, "SUP FILE NOT EXISTS filename:" + item.wsHttpRequest.Filename);
                                item.status = 3;
                            }
                        }
                    }
                }

                synchronized (uploads) {
                    // Walks backwards so removing index ii does not shift indexes not yet checked;
                    // each removed item is also passed to Eventlog.deleteWSHttpRequest.
                    for (int ii=uploads.size()-1 ; ii>=0 ;ii--) {
                        if (uploads.get(ii).status==3) {
                            Eventlog.deleteWSHttpRequest(uploads.get(ii).wsHttpRequest);
                            uploads.remove(ii);
                        }
                    }
                }
            }
            // stopSelf(startId) stops the service only if no later start has arrived, so newer
            // queued starts keep it running.
            stopSelf(msg.arg1);
        }
    }
}
