package ee.melvenia.travelmm.yld;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;

import ee.melvenia.travelmm.lib.Eventlog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmap decoding sampled down to the size it is shown at, and text sizing. OutOfMemoryError is
 * left to the callers, which retry or wait.
 */
public class Utilgfx {

	private static final String TAG = "Utilgfx";
	// Text size at which a text is measured before it is scaled to its box
	private static final float MEASURE_TEXTSIZE = 100f;

	/**
	 * Only the image size, read from the file header: outWidth and outHeight, -1 when the file
	 * cannot be decoded.
	 */
	public static BitmapFactory.Options getImagebounds(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options;
	}

	/**
	 * Largest power of two that keeps the image at least reqWidth wide and reqHeight high. A
	 * requested side of 0 or less does not limit the sampling.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize = 1;
		if (reqWidth <= 0 && reqHeight <= 0) return inSampleSize;
		final int halfWidth = width / 2;
		final int halfHeight = height / 2;
		while ((reqWidth <= 0 || halfWidth / inSampleSize >= reqWidth)
				&& (reqHeight <= 0 || halfHeight / inSampleSize >= reqHeight)) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Sampled down only towards the width.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth) {
		return decodeSampledBitmapFromFile(path, reqWidth, 0);
	}

	/**
	 * Null when the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = getImagebounds(path);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) Eventlog.Logerror(1, TAG, "decodeSampledBitmapFromFile", "not decoded:" + path);
		return bitmap;
	}

	/**
	 * Null when the bytes cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromBytes(byte[] data, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Downloads and decodes the image at full size. Null when the download or the decoding fails.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(src).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(5000);
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
		} catch (IOException e) {
			Eventlog.Logerror(1, TAG, "getBitmapFromURL " + e.getMessage(), src);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Largest text size at which text in typeface fits into width x height: its measured width
	 * within width and its line height (descent - ascent) within height. A height of 0 or less
	 * fits the width only.
	 */
	public static float getTextSize(String text, int width, int height, Typeface typeface) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(typeface);
		paint.setTextSize(MEASURE_TEXTSIZE);
		float size = 0;
		float textwidth = paint.measureText(text);
		if (textwidth > 0) size = MEASURE_TEXTSIZE * Math.max(width, 0) / textwidth;
		if (height > 0) {
			Paint.FontMetrics fm = paint.getFontMetrics();
			float textheight = fm.descent - fm.ascent;
			if (textheight > 0) {
				float heightsize = MEASURE_TEXTSIZE * height / textheight;
				size = (textwidth > 0) ? Math.min(size, heightsize) : heightsize;
			}
		}
		// Text width does not grow exactly in proportion with the size, so step down until it fits
		while (size > 1 && !fits(paint, text, size, width, height)) {
			size -= 1f;
		}
		return size;
	}

	private static boolean fits(Paint paint, String text, float size, int width, int height) {
		paint.setTextSize(size);
		if (paint.measureText(text) > width) return false;
		if (height > 0) {
			Paint.FontMetrics fm = paint.getFontMetrics();
			if (fm.descent - fm.ascent > height) return false;
		}
		return true;
	}
}
