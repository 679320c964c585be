/*
 * Shows one playlist item as a still picture in a black RelativeLayout. Prepare builds the image
 * location from saved options, either a file in the public Downloads folder or a download host.
 * LoadImage then decodes or fetches the bitmap on a background thread. On the UI thread the result
 * goes into an ImageView that is only then added to screen, and the StatusListener hears
 * onPrepared or onError. Close clears the view and recycles the bitmap.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.Utilgfx;

import java.util.EventListener;
import java.util.EventObject;

public class Bigscreen_picture extends Player_screen {
    private Context context;
    public RelativeLayout.LayoutParams layoutparam;
    /**
     * Layout for the picture inside screen: full size and pinned to all four parent edges.
     */
    private RelativeLayout.LayoutParams param;
    private ImageView picture;
    private Bitmap myBitmap;
    public RelativeLayout screen;
    private StatusListener statuslistener = null;
    private static final String TAG = "Bigscreen_Picture";

    public Bigscreen_picture(Context ctx, Playeritem item, ImageView.ScaleType scaletype, int bigscreenWidth, int bigscreenHeight) {
        super(ctx, item, bigscreenWidth, bigscreenHeight);
        this.context = ctx;
        this.item = item;

        screen = new RelativeLayout(ctx);
        screen.setBackgroundColor(ctx.getResources().getColor(R.color.black));
        layoutparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        picture = new ImageView(ctx);
        picture.setScaleType(scaletype);
        param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        param.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // Full-screen flag copied from the item into the base class.
        this.FULLSCREEN = item.Fullscreen;
    }

    @Override
    public void Prepare() {
        SharedPreferences options = context.getSharedPreferences("ee.melvenia.travelmm.options", 0);
        boolean cachemode = options.getBoolean("cachemode", false);
        String hostdownload = options.getString("hostdownload", "");
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).toString();
        // Example: with cachemode on and Filename a.jpg, the request is the Downloads path plus
        // /a.jpg. With it off, the hostdownload option is the prefix instead and the image is
        // fetched remotely.
        String url = (cachemode) ? path : hostdownload;
        LoadImage task = new LoadImage(cachemode);
        task.execute(new String[]{url + "/" + this.item.Filename});
    }

    private class LoadImage extends AsyncTask<String, Void, Bitmap> {

        private boolean cachemode;

        public LoadImage(boolean cm) {
            cachemode = cm;
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            String imageURL = url[0];
            try {
                if (cachemode) {
                    // Local files go through the sampled file decoder with 1280 and 800 as
                    // arguments; remote ones go through the URL loader.
                    myBitmap = Utilgfx.decodeSampledBitmapFromFile(imageURL, 1280, 800);
                } else {
                    myBitmap = Utilgfx.getBitmapFromURL(imageURL);
                }
            } catch (OutOfMemoryError e) {
                Eventlog.Logerror(0, TAG, "OutOfMemory error" +imageURL, e.getMessage());
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ee) {
                    ee.printStackTrace();
                }
                myBitmap = null;
            } catch (Exception e) {
                Eventlog.Logerror(0, TAG, "setImage()" + imageURL, e.getMessage());
                myBitmap = null;
            }
            return myBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Eventlog.Logerror(null, TAG, "onPostExecute");
            // If picture is null, Close ran before loading finished, so the bitmap is recycled
            // rather than shown and onError is sent instead.
            if (result != null && picture != null) {
                Eventlog.Logerror(null, TAG, "result!=null");
                picture.setImageBitmap(result);

                // The view is added only after a successful load, so screen stays plain black
                // until then.
                screen.addView(picture, param);
                if (statuslistener!=null)
                  statuslistener.onPrepared(new StatusEvent(this));
                }
            else
            {
                Eventlog.Logerror(null, TAG, "result==null:"+String.valueOf(result==null)+"picture==null:"+String.valueOf(picture==null));
                if (result != null && !result.isRecycled())
                    result.recycle();
                if (statuslistener!=null)
                   statuslistener.onError(new StatusEvent(this));
            }
        }
    }

    public void setStatusListener(StatusListener listener) {
        statuslistener = listener;
    }

    @Override
    public void Close() {
        Eventlog.Logerror(null, TAG, "image recycle");
        // Unhooks the bitmap from the view first so nothing draws it after it is recycled below.
        if (picture != null)
            picture.setImageBitmap(null);
        picture = null;
        if (myBitmap != null && !myBitmap.isRecycled())
            myBitmap.recycle();
        myBitmap = null;
    }

    /**
     * Passed to both listener callbacks; its source is the LoadImage task, not this screen.
     */
    public static class StatusEvent extends EventObject {
        private static final long serialVersionUID = 1L;

        public StatusEvent(Object source) {
            super(source);
        }
    }

    public interface StatusListener extends EventListener {
        void onPrepared(final StatusEvent event);
        void onError(final StatusEvent event);
    }

}
