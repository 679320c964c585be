/*
 * A ViewGroup whose onLayout is empty, so it positions no children, with a nested AsyncTask that
 * loads one bitmap into a given ImageView.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.Utilgfx;

public class Remote_item extends ViewGroup
{
    private static final String TAG = "Remote_item";
    public Remote_item(Context context)
    {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
    }

    private class LoadImage extends AsyncTask<String, Void, Bitmap>
    {
        private ImageView imgItem;

        public LoadImage(ImageView p_imgitem)
        {
            this.imgItem = p_imgitem;
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            String url = params[0];
            Bitmap bm;
            // A path starting with "http" is downloaded; anything else is treated as a file and
            // decoded with sampling requested for 360 by 240. A null result is logged and still
            // returned.
            if (url.startsWith("http"))
                bm = Utilgfx.getBitmapFromURL(url);
            else
            {
                bm = Utilgfx.decodeSampledBitmapFromFile(url, 360, 240);
            }
            if (bm == null)
            {
                Eventlog.Logerror(1, TAG, "LoadImage()", "null image " + url);
            }
            else
            {
                Eventlog.Logerror(1, TAG, "LoadImage()", "image WxH " + bm.getWidth() + "x" + bm.getHeight() + " " + url);
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            // onPostExecute runs on the UI thread, so touching the view here is allowed; a null
            // result clears the image.
            imgItem.setImageBitmap(result);
        }
    }
}
