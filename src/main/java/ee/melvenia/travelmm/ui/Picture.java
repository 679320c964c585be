package ee.melvenia.travelmm.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.Utilgfx;
import ee.melvenia.travelmm.yld.Utilities;

/**
 * Shows a picture full screen, the way Video shows a video. It closes after "lenght" seconds, or
 * stays until back when lenght is 0 or less; a picture that cannot be loaded closes it at once.
 */
public class Picture extends Activity {
	private static final String TAG = "Picture";
	private TextView lblLoading;
	private ImageView pictureview;
	private Bitmap picture;
	private String Download_path;
	private String Picture_path;
	private String Hostdownload;
	private Boolean Cachemode;
	private int itemid;
	private int lenght;
	private Handler handler = new Handler();

	private Runnable close = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		Intent in = getIntent();
		int screenOrientation = in.getIntExtra("orientation", 0);

		Utilities.OrientationChange(this, screenOrientation);
		setContentView(R.layout.picture);

		lblLoading = (TextView) findViewById(R.id.lblLoading);
		pictureview = (ImageView) findViewById(R.id.picture_view);
		SharedPreferences Options = getSharedPreferences("ee.melvenia.travelmm.options", Activity.MODE_PRIVATE);
		Cachemode = Options.getBoolean("cachemode",false);
		Hostdownload = Options.getString("hostdownload", "");
		Download_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
		if(Cachemode) Picture_path = Download_path;
		else Picture_path = Hostdownload;

		String filename = in.getStringExtra("filename");
		itemid = in.getIntExtra("itemid", 0);
		lenght = in.getIntExtra("lenght", -1);

		Eventlog.Logerror(null, TAG, "picture itemid:" + itemid + " lenght:" + lenght + " uri:" + Picture_path + "/" + filename);
		new LoadImage(Cachemode).execute(Picture_path + "/" + filename);
	}

	private class LoadImage extends AsyncTask<String, Void, Bitmap> {
		private boolean cachemode;
		private int width, height;

		public LoadImage(boolean cm) {
			cachemode = cm;
			DisplayMetrics dm = getResources().getDisplayMetrics();
			width = dm.widthPixels;
			height = dm.heightPixels;
		}

		@Override
		protected Bitmap doInBackground(String... url) {
			String imageURL = url[0];
			try {
				if (cachemode)
					return Utilgfx.decodeSampledBitmapFromFile(imageURL, width, height);
				else
					return Utilgfx.getBitmapFromURL(imageURL);
			} catch (OutOfMemoryError e) {
				Eventlog.Logerror(0, TAG, "OutOfMemory error " + imageURL, e.getMessage());
			} catch (Exception e) {
				Eventlog.Logerror(0, TAG, "LoadImage " + imageURL, e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (isFinishing()) {
				if (result != null) result.recycle();
				return;
			}
			if (result == null) {
				Eventlog.Logerror(null, TAG, "picture error itemid:" + itemid);
				finish();
				return;
			}
			picture = result;
			pictureview.setImageBitmap(picture);
			lblLoading.setVisibility(View.GONE);
			// lenght is in seconds
			if (lenght > 0)
				handler.postDelayed(close, lenght * 1000L);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Utilities.ServiceUnlock(event, 0, null, this);
		// A touch in the lower left corner acts as the back key
		if(event.getRawX() < 100 && event.getRawY() > 500){
			dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Utilities.ServiceUnlock(null, keyCode, event, this);
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onResume() {
		Eventlog.Logerror(null, TAG, "onResume");
		super.onResume();

		final View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN );
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(close);
		pictureview.setImageBitmap(null);
		if (picture != null && !picture.isRecycled())
			picture.recycle();
		picture = null;
		super.onDestroy();
	}
}
