package ee.melvenia.travelmm.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.LinearLayout;

import ee.melvenia.travelmm.lib.Eventlog;

/**
 * A LinearLayout that draws a pointer ("finger") shape and its caption band behind its children:
 * a disc around the center, a neck pointing down from it and a band below for the caption text.
 * The geometry follows WeatherView: radius = min(width * (1-padding), height) * thickness / 2, and
 * the band starts 1.425 radius below the center with a height of radius * textheight (0.45 when 0).
 */
public class FingerView extends LinearLayout {
	private static final String TAG = "FingerView";

	/**
	 * Name of the city this view belongs to, only for logging.
	 */
	public String Testcity = "";

	private float thickness = 0.5f;//widget thickness ratio, 0.5=50%
	private float center_fromleft = 0.5f;//view size percentage where the center is, from left
	private float center_fromtop = 0.5f;//view size percentage where the center is, from top
	private float padding = 0;//padding ratio applied to the width, 0.5=50%
	private float textheight = 0;//ratio of the radius for the caption band, 0 uses 0.45
	private int color = Color.BLACK;
	private int alpha = 255;
	private boolean drawfinger = true;
	private boolean drawfingertext = true;
	private String fingertext = "";

	private Paint mFingerPaint;
	private Paint mTextPaint;
	private Path mFingerPath = new Path();
	private RectF mBand = new RectF();

	public FingerView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// A LinearLayout skips onDraw unless told otherwise.
		setWillNotDraw(false);
		mFingerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFingerPaint.setStyle(Paint.Style.FILL);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTypeface(Typeface.DEFAULT);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setThickness(float newthickness) {
		thickness = newthickness;
		invalidate();
	}

	/**
	 * @param top - percentage where the center should be from top, 0-1
	 */
	public void setCenter(float top) {
		center_fromtop = top;
		invalidate();
	}

	/**
	 * @param left - percentage where the center should be from left, 0-1
	 * @param top - percentage where the center should be from top, 0-1
	 */
	public void setCenter(float left, float top) {
		center_fromleft = left;
		center_fromtop = top;
		invalidate();
	}

	public void setColor(int newcolor) {
		color = newcolor;
		invalidate();
	}

	/**
	 * Alpha of the finger shape, 0-255.
	 */
	public void setAlpha(int newalpha) {
		alpha = newalpha;
		invalidate();
	}

	/**
	 * The caption band height as a ratio 0-1 of the radius, 0 uses the default 0.45.
	 */
	public void setTextheight(float newtextheight) {
		textheight = newtextheight;
		invalidate();
	}

	public void setPadding(float newpadding) {
		padding = newpadding;
		invalidate();
	}

	public void setFingertext(String text) {
		fingertext = text;
		invalidate();
	}

	/**
	 * @param finger - draw the disc and its neck
	 * @param fingertext - draw the caption band and its text
	 */
	public void setFingerFingerTextVisibility(boolean finger, boolean fingertext) {
		drawfinger = finger;
		drawfingertext = fingertext;
		invalidate();
	}

	/**
	 * The background is already drawn here and the children are drawn after, so the shape lies
	 * between them.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (width <= 0 || height <= 0) return;

		float radius = Math.min(width * (1 - padding), height) * thickness / 2f;
		float centerX = width * center_fromleft;
		float centerY = height * center_fromtop;

		float bandheight = radius * (textheight == 0 ? 0.45f : textheight);
		float bandtop = centerY + radius * 1.425f;
		// the band is shrunk until it fits the view height
		if (bandtop + bandheight > height) bandheight = height - bandtop;
		mBand.set(width * 0.05f, bandtop, width * 0.95f, bandtop + bandheight);
		float corner = bandheight / 4f;

		Eventlog.Logerror(null, TAG, "onDraw city:" + Testcity + " dim:" + width + "x" + height + " radius:" + radius + " center:" + centerX + "x" + centerY);

		mFingerPaint.setColor(color);
		mFingerPaint.setAlpha(alpha);

		if (drawfinger) {
			// disc and a neck narrowing from the disc down to the band (or the view bottom)
			float necktop = centerY + radius * 0.5f;
			float neckbottom = (drawfingertext && bandheight > 0) ? bandtop : height;
			mFingerPath.reset();
			mFingerPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
			if (neckbottom > necktop) {
				Path neck = new Path();
				neck.moveTo(centerX - radius * 0.6f, necktop);
				neck.lineTo(centerX + radius * 0.6f, necktop);
				neck.lineTo(centerX + radius * 0.25f, neckbottom);
				neck.lineTo(centerX - radius * 0.25f, neckbottom);
				neck.close();
				mFingerPath.op(neck, Path.Op.UNION);
			}
			canvas.drawPath(mFingerPath, mFingerPaint);
		}

		if (drawfingertext && bandheight > 0) {
			canvas.drawRoundRect(mBand, corner, corner, mFingerPaint);

			if (fingertext != null && fingertext.length() > 0) {
				// text fills half the band height, smaller when it is wider than the band
				mTextPaint.setTextSize(bandheight * 0.5f);
				float textwidth = mTextPaint.measureText(fingertext);
				if (textwidth > mBand.width() * 0.9f)
					mTextPaint.setTextSize(mTextPaint.getTextSize() * mBand.width() * 0.9f / textwidth);
				Rect bounds = new Rect();
				mTextPaint.getTextBounds(fingertext, 0, fingertext.length(), bounds);
				canvas.drawText(fingertext, mBand.centerX(), mBand.centerY() + bounds.height() / 2f, mTextPaint);
			}
		}
	}
}
