/*
 * A custom Android view that draws one channel item as a card: its image, or a grey fill, over a
 * blurred shadow, with an optional title and, in a focused state, a play-button overlay. onMeasure
 * derives the height from the width and the aspect ratio. onSizeChanged builds the face, shadow
 * and image rectangles and the button paths that onDraw reads. setDataItem hooks the item so that
 * a late-loaded bitmap gets its rectangles computed. A confirmed tap switches state from 0 to 1
 * and starts a thread that counts stateholdertimeout down before returning to 0, while touches in
 * state 1 reset that countdown and report button down, up and click to one listener.
 */
package ee.melvenia.travelmm.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.Channelitem;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

public class RemoteItemView extends View {
	private GestureDetector mDetector;
	private Boolean autoText;
	private Boolean showTitle;
	private Boolean showControls;
	private float aspectRatio;
	private float mTextX = 0;
	private float mTextY = 0;
	private float mTextWidth = 0;
	private float mTextHeight = 0;
	private int mTextColor;
	private Rect mBitmapBounds;
	private RectF mBitmapDestBounds;
	private RectF mBitmapDestPressedBounds;
	private RectF mBounds;
	private RectF mPressedBounds;
	private RectF mPressedShadowBounds;
	private RectF mShadowBounds;
	private Paint mTextPaint;
	private Paint mBorderPaint;
	private Paint mBackgroundPaint;
	private Paint mNoImageBackgroundPaint;
	private Paint mNoImageBackgroundSelectedPaint;
	private Paint mShadowPaint;
	private Paint mShadowButtonPaint;
	private Paint mPressedShadowButtonPaint;
	private Paint mPressedShadowPaint;
	private Paint mBitmapPaint;
	private Paint mBitmapPaintBlur;
	private Paint mButtonPaint;
	private Paint mButtonPressedPaint;
	private Paint mButtonBorderPaint;
	/**
	 * Insets of the resting face (1) and of the pressed face (3), so the pressed face sits 2 px
	 * further right and down.
	 */
	private final int padding = 1;
	private final int paddingpressed = 3;
	/**
	 * 0 draws the resting card and 1 draws the pressed card with its buttons; onDraw draws nothing
	 * of its own for any other value. Both the UI thread and the countdown thread write it.
	 */
	private volatile int state = 0;
	private Channelitem dataitem = null;
	private int titlePosition;
	private ArrayList<Button> buttons = new ArrayList<Button>();
	private Boolean showTitleonFocus;
	private onButtonClickListener onbuttonclicklistener = null;
	/**
	 * Milliseconds left before state falls back to 0. Touches in state 1, ButtonUp and clicks
	 * reset it to 5000, and the countdown thread subtracts 100 every 100 ms.
	 */
	private volatile int stateholdertimeout = 5000;

	/**
	 * With no attribute set, the Boolean flags stay null and are read as false, and init takes the
	 * text size from the paint's default.
	 */
	public RemoteItemView(Context context) {
		super(context);
		init();
	}

	public RemoteItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Values are read by position in R.styleable.RemoteItemView, so these indices must match
		// the order of that styleable's attributes or values land in the wrong fields.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.RemoteItemView, 0, 0);

		try {
			showTitle = a.getBoolean(1, false);
			titlePosition = a.getInteger(4, 0);
			showControls = a.getBoolean(0, false);
			mTextY = a.getDimension(6, 0);
			mTextWidth = a.getDimension(5, 0);
			mTextHeight = a.getDimension(3, 0);
			mTextColor = a.getColor(2, 0xff000000);
		} finally {
			// Recycling in finally returns the array even if a read throws.
			a.recycle();
		}
		init();
	}

	public void setShowTitle(boolean add) {
		showTitle = add;
		invalidate();
		requestLayout();
	}

	public void setShowTitleonFocus(boolean add) {
		showTitleonFocus = add;
	};

	/**
	 * Nothing is invalidated here, so the new colour shows at the next redraw; the same holds for
	 * the text Y and height setters below.
	 */
	public void setTextColor(int color) {
		mTextColor = color;
		mTextPaint.setColor(mTextColor);
	}

	public void setTextY(float y) {
		mTextY = y;
	}

	public void setTextHeight(float y) {
		mTextHeight = y;
		mTextPaint.setTextSize(mTextHeight);
	}

	/**
	 * When true, onSizeChanged overwrites the text height and Y on every size change, replacing
	 * what setTextHeight and setTextY set.
	 */
	public void setAutoText(boolean auto) {
		autoText = auto;
	}

	/**
	 * Used only by onMeasure, and this setter does not request a layout pass.
	 */
	public void setAspectRatio(float aspect) {
		aspectRatio = aspect;

	}

	/**
	 * The button list is rebuilt from scratch with one PLAY button; with false it stays empty, so
	 * nothing is drawn or hit-tested.
	 */
	public void setShowControls(boolean add) {
		showControls = add;
		buttons.clear();
		if (add) {
			Button b = new Button(Buttontype.PLAY);
			b.visible = true;
			buttons.add(b);
			if (getWidth() > 0) onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}
		invalidate();
		requestLayout();

	}

	/**
	 * data must not be null, since a listener is registered on it at once.
	 */
	public void setDataItem(Channelitem data) {
		dataitem = data;
		// ImageLoaded uses the whole bitmap as the source rectangle and recomputes the destination
		// rectangles; before the first size change mBounds is null, so onSizeChanged computes them
		// later instead.
		dataitem.setonItemChangeListener(new Channelitem.onItemChangeListener() {
			@Override
			public void ImageLoaded() {
				invalidate();
				if(dataitem.Imagebitmap !=null){
					 mBitmapBounds = new Rect(0, 0, dataitem.Imagebitmap.getWidth(),
					 dataitem.Imagebitmap.getHeight());
				}
				calcBitmapdestBounds();

			}
		});

	}

	/**
	 * Runs after the attributes are read, so the text paint picks up their colour and size; with
	 * the one-argument constructor mTextColor is 0, a fully transparent colour.
	 */
	private void init() {
		setLayerToSW(this);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(mTextColor);
		// A height of 0 means none was given, so the field takes the paint's actual default size.
		if (mTextHeight == 0) {
			mTextHeight = mTextPaint.getTextSize();
		} else {
			mTextPaint.setTextSize(mTextHeight);
		}

		mShadowPaint = new Paint(0);
		mShadowPaint.setColor(0xFF101010);
		mShadowPaint.setMaskFilter(new BlurMaskFilter(7, BlurMaskFilter.Blur.NORMAL));
		mShadowButtonPaint = new Paint(0);
		mShadowButtonPaint.setColor(0xFF101010);
		mShadowButtonPaint.setMaskFilter(new BlurMaskFilter(6, BlurMaskFilter.Blur.NORMAL));
		mPressedShadowButtonPaint = new Paint(0);
		mPressedShadowButtonPaint.setColor(0xFFFF9900);
		mPressedShadowButtonPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
		mPressedShadowPaint = new Paint(0);
		mPressedShadowPaint.setColor(0xFF101010);
		mPressedShadowPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
		mBorderPaint = new Paint(0);
		mBorderPaint.setColor(0xFFCCCCCC);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(1);
		mButtonBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mButtonBorderPaint.setColor(0xFFFFFFFF);
		mButtonBorderPaint.setStyle(Paint.Style.STROKE);
		mButtonBorderPaint.setStrokeWidth(1);
		mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mButtonPaint.setColor(0xFFFFFFFF);
		mButtonPressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mButtonPressedPaint.setColor(0xFFD0D0D0);
		mBackgroundPaint = new Paint(0);
		mBackgroundPaint.setColor(0xFF000000);
		mNoImageBackgroundPaint = new Paint(0);
		mNoImageBackgroundPaint.setColor(0xFF606060);
		mNoImageBackgroundSelectedPaint = new Paint(0);
		mNoImageBackgroundSelectedPaint.setColor(0xFF282828);
		mBitmapPaint = new Paint(0);
		mBitmapPaintBlur = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBitmapPaintBlur.setColor(0xFF000000);
		mBitmapPaintBlur.setMaskFilter(new BlurMaskFilter(50, BlurMaskFilter.Blur.INNER));
		mBitmapPaintBlur.setAlpha(180);

		// With long press off, a held finger is not turned into a long-press gesture.
		mDetector = new GestureDetector(getContext(), new GestureListener());
		mDetector.setIsLongpressEnabled(false);

		// Gives the layout editor preview an item to draw.
		if (isInEditMode()) {
			dataitem = new Channelitem("Test Sebra");
		}

		// onDraw adds more offsets, putting the title at x=6 when resting and x=8 when pressed.
		mTextX = 1 + 1;
	}

	private void setLayerToSW(View v) {
		// The blur mask filters on the shadow paints need software rendering; layer types exist
		// from API 11, and the editor preview skips this.
		if (!v.isInEditMode() && Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Does nothing unless the item, its bitmap and mBounds all exist, leaving the old rectangles
	 * in place.
	 */
	private void calcBitmapdestBounds() {
		if (dataitem != null && mBounds != null && dataitem.Imagebitmap != null) {
			float ih = mBounds.height();
			float iw = mBounds.width();
			float bitmapwidth = dataitem.Imagebitmap.getWidth();
			float bitmapheight = dataitem.Imagebitmap.getHeight();
			if (bitmapheight > bitmapwidth) {
				// portrait image: scale to full height and centre horizontally
				float destbitmapwidth = (bitmapwidth / bitmapheight) * ih;
				float padding = (iw - destbitmapwidth) / 2;
				float bitmapLeft = 1 + padding;
				float bitmapRight = destbitmapwidth + padding;
				float bitmapTop = 1;
				float bitmapBottom = ih;
				mBitmapDestBounds = new RectF(bitmapLeft, bitmapTop, // left,
																		// top
						bitmapRight, bitmapBottom // right, bottom
				);
				mBitmapDestPressedBounds = new RectF(bitmapLeft + 2,
						bitmapTop + 2, bitmapRight + 2, bitmapBottom + 2);
			} else {
				// Landscape and square images are stretched to fill the face whatever their own
				// shape; for a 292x192 face the pressed rectangle is (3,3,294,194).
				mBitmapDestBounds = mBounds;
				mBitmapDestPressedBounds = new RectF(paddingpressed + 0,
						paddingpressed + 0, iw + paddingpressed - 1, ih
								+ paddingpressed - 1);
			}

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float hpadding = 0;
		float vpadding = 0;
		Eventlog.Logerror(null, "RemoteItemView",
				"onMeasure " + widthMeasureSpec + "x" + heightMeasureSpec);
		int desiredWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		// The width is the minimum width plus horizontal padding, resolved against the parent's
		// width spec.
		int w = resolveSizeAndState(desiredWidth, widthMeasureSpec, 1);
		MeasureSpec.getSize(w);
		hpadding = mTextWidth;
		vpadding = getPaddingBottom() + getPaddingTop();
		// height follows the width through the aspect ratio
		int h = aspectRatio > 0 ? (int) (w/ aspectRatio) : getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight();

		// For width 320 and aspectRatio 1.6 the wanted height is 200; an EXACTLY height spec
		// replaces it and an AT_MOST spec caps it.
		h = resolveSizeAndState(MeasureSpec.getSize(h), heightMeasureSpec, 0);
		
		Eventlog.Logerror(null, "RemoteItemView",
				"onMeasure calc" + w + "x" + h);
		
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// mBounds must be set before calcBitmapdestBounds runs. For a 300x200 view the face is
		// (1,1,293,193), the pressed face (3,3,295,195), the shadow (6,6,294,194) and the pressed
		// shadow (7,7,297,197), so each shadow edge shows below and right of its face.
		mBounds = new RectF(padding, padding, w - 1 - 6 + 1 - padding, h - 1
				- 6 + 1 - padding);
		mPressedBounds = new RectF(paddingpressed + 0, paddingpressed + 0, w
				- 1 - 6 + 2, h - 1 - 6 + 2);
		calcBitmapdestBounds();
		mShadowBounds = new RectF(6, 6, w - 1 - 3 -1 -1, h - 1 -3 -1-1);
		mPressedShadowBounds = new RectF(6+1, 6+1, w - 1 - 2, h - 1 - 2);
		float paddingButton = 0;
		Eventlog.Logerror(null, "RemoteItemView",
				"button count" + buttons.size());
		// Button paths are built here; setShowControls(true) calls this itself when the size is already known.
		for (Button b : buttons) {
			if (b.type == Buttontype.PLAY) {
				// right-pointing triangle centred in the view

				b.centerX = w / 2;
				b.centerY = h / 2;
				b.buttonpath = new Path();
				// For a 300x200 view, the centre is (150,100) and the radius 30, giving the points
				// (120,70), (180,100) and (120,130).
				float playradious = 0.15f * h;
				Point ppoints[] = { new Point((int) (b.centerX - playradious),
						(int) (b.centerY - playradious)),
						new Point((int) (b.centerX + playradious), b.centerY),
						new Point((int) (b.centerX - playradious), (int) (b.centerY + playradious)) };
				b.buttonpath.moveTo(ppoints[0].x, ppoints[0].y);
				b.buttonpath.lineTo(ppoints[1].x, ppoints[1].y);
				b.buttonpath.lineTo(ppoints[2].x, ppoints[2].y);
				b.buttonpath.lineTo(ppoints[0].x, ppoints[0].y);
				b.buttonpath.close();
				// slightly larger triangle used as the button's shadow
				float playshadowradious = h * 0.175f;
				b.shadowpath = new Path();
				Point pshadowpoints[] = {
						new Point((int) (b.centerX - playshadowradious
								+ paddingButton), (int) (b.centerY
								- playshadowradious + paddingButton)),
						new Point((int) (b.centerX + playshadowradious
								+ paddingButton), (int) (b.centerY + paddingButton)),
						new Point((int) (b.centerX - playshadowradious
								+ paddingButton), (int) (b.centerY
								+ playshadowradious + paddingButton)) };
				b.shadowpath.moveTo(pshadowpoints[0].x, pshadowpoints[0].y);
				b.shadowpath.lineTo(pshadowpoints[1].x, pshadowpoints[1].y);
				b.shadowpath.lineTo(pshadowpoints[2].x, pshadowpoints[2].y);
				b.shadowpath.lineTo(pshadowpoints[0].x, pshadowpoints[0].y);
				b.shadowpath.close();
				// A radius of 45 gives a hit square from 105 to 195 in x and from 55 to 145 in y.
				b.touchradius = playradious * 1.5f;
				Eventlog.Logerror(null, "RemoteItemView",
						"button play x y" + b.centerX + "x" + b.centerY);
			}
		}
		// An unset autoText counts as false. For h=200 the text size becomes 20 with the baseline
		// at y=180.
		if (autoText != null && autoText) {
			mTextHeight = h * 0.1f;
			mTextPaint.setTextSize(mTextHeight);
			mTextY = h - mTextHeight;
		}
		Eventlog.Logerror(null, "RemoteItemView", "width x height:" + w + "x"
				+ h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (dataitem != null) {
			switch (state) {
			case 0:
				if (dataitem.Imagebitmap != null && mBitmapBounds != null
						&& mBitmapDestBounds != null) {
					// The shadow is drawn first so the face covers it except at the right and
					// bottom edges.
					canvas.drawRoundRect(mShadowBounds, 5, 5, mShadowPaint);
					canvas.drawRect(mBounds, mBackgroundPaint);
					canvas.drawBitmap(dataitem.Imagebitmap, mBitmapBounds,
							mBitmapDestBounds, mBitmapPaint);
				} else {
					canvas.drawRoundRect(mShadowBounds, 5, 5, mShadowPaint);
					canvas.drawRect(mBounds, mNoImageBackgroundPaint);
				}
				if (showTitle != null && showTitle) {
					canvas.drawText(dataitem.Title, mTextX + 1 + 3, mTextY,
							mTextPaint);
				}

				break;
			case 1:
				if (dataitem.Imagebitmap != null) {
					canvas.drawRoundRect(mPressedShadowBounds, 5, 5, mPressedShadowPaint);
					canvas.drawRect(mPressedBounds, mBackgroundPaint);
					// The blur paint has an inner blur and alpha 180, so the image is drawn with
					// its edges darkened in the pressed state.
					canvas.drawBitmap(dataitem.Imagebitmap, mBitmapBounds,
							mBitmapDestPressedBounds, mBitmapPaintBlur);
				} else {
					canvas.drawRoundRect(mPressedShadowBounds, 5, 5, mPressedShadowPaint);
					canvas.drawRect(mPressedBounds,
							mNoImageBackgroundSelectedPaint);
				}
				// Buttons appear only in state 1: a button at state 0 is white with a dark shadow,
				// and one at state 1 is grey with an orange glow.
				for (Button b : buttons) {
					if (b.visible) {
						if (b.state == 0) {
							canvas.drawPath(b.shadowpath, mShadowButtonPaint);
							canvas.drawPath(b.buttonpath, mButtonPaint);
						} else if (b.state == 1) {
							canvas.drawPath(b.shadowpath, mPressedShadowButtonPaint);
							canvas.drawPath(b.buttonpath, mButtonPressedPaint);
						}
					}
				}
				// An unset showTitleonFocus counts as false. The text is moved by the same offset
				// as the pressed face.
				if (showTitleonFocus != null && showTitleonFocus) {
					canvas.drawText(dataitem.Title, mTextX + 3 + 3, mTextY + 3,
							mTextPaint);
				}
				break;
			default:
				break;
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event reaches the gesture detector first; returning true below keeps the view
		// receiving the whole gesture.
		mDetector.onTouchEvent(event);
		if (state == 1 && event.getAction() == MotionEvent.ACTION_DOWN) {
			Eventlog.Logerror(null, "RemoteItemView", "state==1 ACTION_DOWN");
			stateholdertimeout = 5000;
			for (Button b : buttons) {
				if (b.inTouchArea(event.getX(), event.getY())) {
					// The state check fires ButtonDown once per press, even if several DOWN events
					// arrive.
					if (b.state != 1) {
						b.state = 1;
						invalidate();
						if (onbuttonclicklistener != null) {
							onbuttonclicklistener
									.ButtonDown(new ButtonEvent(this, b.type,
											dataitem));
						}
					}
				}
			}
		}
		// Any lift of the finger releases all pressed buttons, in either view state.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Eventlog.Logerror(null, "RemoteItemView", "ACTION_UP");
			ButtonUp();
		}
		return true;
	}

	/**
	 * Releases each pressed button and fires ButtonUp for each one.
	 */
	private void ButtonUp() {
		stateholdertimeout = 5000;
		for (Button b : buttons) {
			if (b.state == 1) {
				b.state = 0;
				invalidate();
				if (onbuttonclicklistener != null) {
					onbuttonclicklistener.ButtonUp(new ButtonEvent(this,
							b.type, dataitem));
				}
			}
		}
	}

	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			Eventlog.Logerror(null, "RemoteItemView", "onScroll");
			// A drag releases pressed buttons before the finger lifts.
			ButtonUp();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2,
				float velocityX, float velocityY) {
			Eventlog.Logerror(null, "RemoteItemView", "onFling");
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			Eventlog.Logerror(null, "RemoteItemView", "onSingleTapConfirmed");
			// A tap in state 0 only focuses the card and never clicks; only a tap in state 1
			// reaches the buttons.
			if (state == 0) {
				state = 1;
				invalidate();
				// keep the focused state until the timeout runs out
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Each reset to 5000 from the UI thread makes the loop run longer; a reset
						// 2 s into the countdown keeps the card focused for about 7 s in all.
						while (stateholdertimeout > 0) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							stateholdertimeout = stateholdertimeout - 100;
						}
						state = 0;
						// The thread posts invalidate to the main looper, because views must be
						// invalidated on the UI thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {

							@Override
							public void run() {
								invalidate();
							}
						});

						Eventlog.Logerror(null, "RemoteItemView",
								"onTouchEvent after delay state=0");

					}
				}).start();
			} else if (state == 1) {
				stateholdertimeout = 5000;
				for (Button b : buttons) {
					// One tap sends ButtonDown at ACTION_DOWN, ButtonUp at ACTION_UP and then
					// ButtonClick once the tap is confirmed.
					if (b.inTouchArea(event.getX(), event.getY())) {
						Eventlog.Logerror(null, "RemoteItemView",
								"send button click");
						if (onbuttonclicklistener != null) {
							onbuttonclicklistener
									.ButtonClick(new ButtonEvent(RemoteItemView.this, b.type,
											dataitem));
						}
					}
				}

			}
			return true;
		}
	}

	private class Button {
		public Buttontype type;
		int state = 0;
		Path buttonpath;
		Path shadowpath;
		int centerX = 0;
		int centerY = 0;
		Boolean visible = false;
		float touchradius = 0;

		public Button(Buttontype t) {
			type = t;
		}

		public Boolean inTouchArea(float x, float y) {
			Eventlog.Logerror(
					null,
					"RemoteItemView",
					"inTouchArea x:y " + x + ":" + y + " centerX:" + centerX
							+ " centerY:" + centerY + " radius:" + touchradius);
			// The hit area is a square of side 2*touchradius around the centre, with its edges
			// excluded; this check does not read visible.
			return x > centerX - touchradius && x < centerX + touchradius
					&& y > centerY - touchradius && y < centerY + touchradius;

		}
	}

	public interface onButtonClickListener extends EventListener {

		void ButtonClick(ButtonEvent event);

		void ButtonDown(ButtonEvent event);

		void ButtonUp(ButtonEvent event);
	}

	/**
	 * Holds only one listener, so a new one replaces the old, and null stops all events.
	 */
	public void setonButtonClickListener(onButtonClickListener l) {
		onbuttonclicklistener = l;

	}

	public class ButtonEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		private Buttontype Type;
		private Channelitem item;

		/**
		 * The view passes itself as the source together with the button type and the item current
		 * when the event is made.
		 */
		public ButtonEvent(Object source, Buttontype type, Channelitem item) {
			super(source);
			Type = type;
			this.item = item;

		}

		public Buttontype getType() {
			return Type;
		}

		public Channelitem getItem() {
			return item;
		}
	}

	/**
	 * get returns the numeric value; this view only ever creates PLAY buttons.
	 */
	public enum Buttontype {
		PLAY(0), PAUSE(1);

		private int value;

		Buttontype(int val) {
			value = val;
		}

		public int get() {
			return value;
		}
	}
}
