/*
 * Shows a still image for a playlist item. Prepare checks the file on disk against the item's
 * expected size. On a mismatch it resets the item's record, starts DownloadService to fetch the
 * file again and reports onPrepError. Otherwise LoadImage decodes the image in the background and
 * onPostExecute picks a scale type and adds the view; onPrepared fires only if the base class's
 * BGPREPCOMPLETE is already true. Close detaches the bitmap, drops the view and recycles the
 * bitmap.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.serv.DownloadService;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Utilgfx;

import java.io.File;

public class Player_picture extends Player_screen {
    /**
     * Limit on the decoded bitmap's getByteCount; 104857600 is 100 × 1024 × 1024 bytes.
     */
    private static final int MAX_BITMAP_SIZE = 104857600;
    private static final String TAG = "ui.Player_Picture";
    /**
     * Written by the background decode and recycled by Close; because the retry loop checks it, a
     * bitmap still held here is returned without a new decode.
     */
    private Bitmap myBitmap;
    private int width;
    private int height;
    private ImageView picture;
    private RelativeLayout.LayoutParams param;

    public Player_picture(Context context, Playeritem itemP, ImageView.ScaleType scale, int mcanwidth, int mcanheight) {
        super(context, itemP, mcanwidth, mcanheight);
        this.item = itemP;
        this.width = mcanwidth;
        this.height = mcanheight;
        this.picture = new ImageView(context);
        this.picture.setScaleType(scale);
        // Built once here and passed with the view to content.addView in onPostExecute.
        this.param = new RelativeLayout.LayoutParams(-1, -1);
        this.param.addRule(12);
        this.param.addRule(10);
        this.param.addRule(9);
        this.param.addRule(11);
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        // Only logs; a still image has nothing to halt.
        Eventlog.Logerror(null, TAG, "image stop()");
    }

    @Override
    public void Prepare() {
        super.Prepare();
        PrepareHeaderFooter();
        File testfile = new File(this.item.Path);
        // Any of these forces a new download: a missing file, an empty file, a length unlike
        // item.Filesize, or a Filesize of 0. For example, a 2048-byte file for an item that
        // expects 4096 bytes.
        if (!testfile.exists() || testfile.length() <= 0 || testfile.length() != this.item.Filesize || this.item.Filesize == 0) {
            Eventlog.Logerror(TAG, Event.ITEMLOADINGERROR, "file not exists", this.item.ItemID, this.item.ItemchildID);
            ItemDbAdapter items = new ItemDbAdapter(((AppState) this.mycontext.getApplicationContext()).getApplicationContext());
            items.open();
            // The item's record is updated through updateFilecomplete with two zeros before the
            // new download is started.
            items.updateFilecomplete(this.item.ItemID, 0, 0);
            items.close();
            SharedPreferences settings = this.mycontext.getSharedPreferences("ee.melvenia.travelmm.options", 0);
            String hostdownload = settings.getString("hostdownload", "");
            Intent intent = new Intent(this.mycontext, DownloadService.class);
            intent.putExtra("itemid", this.item.ItemID);
            intent.putExtra("fileversion", 0);
            intent.putExtra("filename", this.item.Filename);
            intent.putExtra("downloadurl", hostdownload + "/" + this.item.Filename);
            this.mycontext.startService(intent);
            // After asking for the download, Prepare returns without decoding, whether or not a
            // listener is set.
            if (this.screeneventlistener != null) {
                this.screeneventlistener.onPrepError();
                return;
            }
            return;
        }
        new LoadImage().execute(this.item.Path);
    }

    @Override
    public void Close() {
        // The base class closes first, then the view and bitmap are released; picture becomes
        // null, which onPostExecute treats as a close that came mid-load.
        super.Close();
        stop();
        if (this.picture != null) {
            try {
                this.picture.setImageBitmap((Bitmap) null);
            } catch (Exception ex) {
                Eventlog.Logerror((Integer) 4, TAG, "stop() " + ex.getMessage());
            }
        }
        this.picture = null;
        if (this.myBitmap != null && !this.myBitmap.isRecycled()) {
            this.myBitmap.recycle();
        }
        this.myBitmap = null;
    }

    private class LoadImage extends AsyncTask<String, Void, Bitmap> {
        private LoadImage() {
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            String imagePath = args[0];
            int retries = 0;
            // Up to five attempts, stopping at the first non-null bitmap, with a 250 ms sleep
            // after each attempt, the successful one too.
            while (retries < 5 && Player_picture.this.myBitmap == null) {
                if (retries > 0) {
                    Eventlog.Logerror((Integer) 0, Player_picture.TAG, "LoadImage retry" + imagePath, "retries:" + retries);
                }
                try {
                    // Cached bytes on the item come before the file, and both paths decode to the
                    // item's width and height.
                    if (Player_picture.this.item.getCachedbytes() == null) {
                        Player_picture.this.myBitmap = Utilgfx.decodeSampledBitmapFromFile(imagePath, Player_picture.this.width, Player_picture.this.height);
                    } else {
                        Player_picture.this.myBitmap = Utilgfx.decodeSampledBitmapFromBytes(Player_picture.this.item.getCachedbytes(), Player_picture.this.width, Player_picture.this.height);
                    }
                } catch (OutOfMemoryError ex) {
                    Eventlog.Logerror((Integer) 0, Player_picture.TAG, "OutOfMemory error" + imagePath, ex.getMessage());
                    try {
                        // On OutOfMemoryError the file is read again at a quarter of each side in
                        // RGB_565, two bytes a pixel, so a 4000x3000 image becomes 1000x750 in
                        // about 1.5 MB; this path reads the file even when cached bytes exist.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        Player_picture.this.myBitmap = BitmapFactory.decodeFile(imagePath, options);
                        Eventlog.Logerror((Integer) 1, Player_picture.TAG, "image recovery decode " + imagePath);
                    } catch (Exception e2) {
                        Eventlog.Logerror((Integer) 0, Player_picture.TAG, "setImage()" + imagePath, e2.getMessage(), e2, 0, 0);
                        Player_picture.this.myBitmap = null;
                    }
                } catch (Exception ex) {
                    Eventlog.Logerror((Integer) 0, Player_picture.TAG, "setImage()" + imagePath, ex.getMessage(), ex, 0, 0);
                    Player_picture.this.myBitmap = null;
                }
                retries++;
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                }
            }
            return Player_picture.this.myBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                if (result == null) {
                    Player_picture.this.PREPCANCEL = true;
                    Eventlog.Logerror((Integer) 0, Player_picture.TAG, "LoadImage.onPostExecute", "result==null");
                    if (Player_picture.this.screeneventlistener != null) {
                        Player_picture.this.screeneventlistener.onPrepError();
                    }
                    return;
                }
                float nw = (float) result.getWidth();
                float nh = (float) result.getHeight();
                Eventlog.Logerror(null, Player_picture.TAG, "result dim:" + nw + "x" + nh);
                // result cannot be null here, so this branch runs only when Close has cleared
                // picture during the decode; the bitmap is then recycled and onPrepError is
                // reported.
                if (result == null || Player_picture.this.picture == null) {
                    Player_picture.this.PREPCANCEL = true;
                    Eventlog.Logerror(null, Player_picture.TAG, "result==null:" + (result == null) + "picture==null:" + (Player_picture.this.picture == null));
                    if (result != null && Player_picture.this.picture == null && !result.isRecycled()) {
                        result.recycle();
                        Player_picture.this.myBitmap = null;
                    }
                    if (Player_picture.this.screeneventlistener != null) {
                        Player_picture.this.screeneventlistener.onPrepError();
                    }
                    return;
                }
                Eventlog.Logerror(null, Player_picture.TAG, "result!=null");
                int resultBytes = result.getByteCount();
                // For example, a 6000x5000 ARGB_8888 bitmap takes 120,000,000 bytes, which is
                // above the limit, so it is refused.
                if (resultBytes > Player_picture.MAX_BITMAP_SIZE) {
                    Eventlog.Logerror(null, Player_picture.TAG, "bitmap too large:" + resultBytes);
                    Player_picture.this.PREPCANCEL = true;
                    if (Player_picture.this.screeneventlistener != null) {
                        Player_picture.this.screeneventlistener.onPrepError();
                    }
                    return;
                }
                Player_picture.this.picture.setImageBitmap(result);
                float frameAspect = (float) Player_picture.this.width / Player_picture.this.height;
                float contentAspectratio = nw / nh;
                float heightPercent = nh * 100.0f / nw;
                // Near-square images, with height between 80% and 120% of width, use FIT_CENTER;
                // for example, 1000x900 gives 90%.
                if (heightPercent < 120.0f && heightPercent > 80.0f) {
                    // nearly square images are fitted without distortion
                    Player_picture.this.picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else if (((double) contentAspectratio) > ((double) frameAspect) / 1.25d && ((double) contentAspectratio) < ((double) frameAspect) * 1.25d) {
                    // aspect close to the frame's: stretch to fill
                    Eventlog.Logerror((Integer) 4, Player_picture.TAG, "contentAspectratio:" + contentAspectratio);
                    Eventlog.Logerror((Integer) 4, Player_picture.TAG, "frameAspectratio:" + frameAspect);
                    Player_picture.this.picture.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                Player_picture.this.content.addView(Player_picture.this.picture, Player_picture.this.param);
                Player_picture.this.PREPCOMPLETE = true;
                // If the background is not ready yet, only PREPCOMPLETE is set and no callback
                // fires from here.
                if (Player_picture.this.BGPREPCOMPLETE && Player_picture.this.screeneventlistener != null) {
                    Player_picture.this.screeneventlistener.onPrepared();
                }
            } catch (Exception ex) {
                // Any exception during display cancels preparation and is reported as onPrepError.
                Player_picture.this.PREPCANCEL = true;
                Eventlog.Logerror((Integer) 0, Player_picture.TAG, "LoadImage.onPostExecute", "", ex, 0, 0);
                if (Player_picture.this.screeneventlistener != null) {
                    Player_picture.this.screeneventlistener.onPrepError();
                }
            }
        }
    }
}
