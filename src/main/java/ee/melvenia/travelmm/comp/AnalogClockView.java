/*
 * Draws an analog clock face as a custom view: a ring of hour dots, rotated hour, minute and
 * second hands, and optional date and city labels below the center. setData parses the time string
 * with its format into a Time object and turns it into fractional hand positions, then
 * invalidates. onMeasure fixes width and height, then calc derives radius and center, calcText
 * places the labels, and createShapes builds the hand drawables. onDraw uses those shapes, so a
 * measure pass must come before the first draw. Hand widths scale with the current radius.
 */
package ee.melvenia.travelmm.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.Utilgfx;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * All setters only store values. Hand colour and thickness reach the drawables only when
 * createShapes runs on the next measure.
 */
public class AnalogClockView extends ClockViewBase{
    private static final String TAG = "AnalogClockView";

    private int onmeasurecount = 0;
    private ShapeDrawable mHourHand;
    private ShapeDrawable mMinutesHand;
    private ShapeDrawable mSecondsHand;
    private Time mCalendar;
    private float mHour;
    private float mMinutes;
    private float mSeconds;
    private Paint mHourDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float handsthickness=0.05f;
    /**
     * These are half-widths. Each hand spans center ± its value, and the same value is the corner
     * radius. With handsthickness 0.05 and radius 100, sr=1.25 and mr=hr=1.875.
     */
    private float mr, sr, hr; //ширина стрелки - часов, минут, секунд
    private float radius;
    /**
     * Fraction of the view height where the clock center sits (0.5 is the middle). It is applied
     * in calc.
     */
    private float center=0.5f;
    /**
     * Fraction of the smaller view side used as the clock diameter.
     */
    private float size=1f;
    private float centerX, centerY; //центр часов (относительно левого угла вью)
    /**
     * When true, the dots at 3, 6, 9 and 12 get radius hr and the others hr/2. When false, every
     * dot gets hr/2.
     */
    private boolean thickquartermarks=false;
    private boolean hoursmarksvisible=true;
    private boolean minutehandvisible=true;
    private boolean secondshandvisible=true;
    private boolean datevisible=true;
    private boolean cityvisible=true;
    private int handscolor=0xffffffff;
    private int dotscolor=0xffffffff;

    public AnalogClockView(Context context) {
        super(context);
        init();
    }

    /**
     * Runs from the constructor while mTextColor is still the int default 0, so text is fully
     * transparent until setTextColor is called.
     */
    private void init(){
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaintSmall = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(mTextColor);
        mTextPaintSmall.setColor(mTextColor);
        mTextPaint.setTypeface(Typeface.DEFAULT);
        mTextPaintSmall.setTypeface(Typeface.DEFAULT);

        mCalendar = new Time();

        mHourDotPaint.setColor(dotscolor);
        // radius is still 0 here, so sr, mr and hr stay 0 until calc recomputes them after
        // measurement.
        setHandsthickness(handsthickness);
        mHourDotPaint.setAntiAlias(true);
        mHourDotPaint.setShadowLayer(12, 0, 00, 0xFF000000);
        // A software layer is used so the blurred shadows on circles and shapes are actually
        // rendered, since hardware rendering skips them on older platform versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mHourDotPaint);
    }

    /**
     * Each hand is a rounded rectangle standing upright from the center, and onDraw rotates the
     * canvas about the center to aim it. The hour hand's length is 0.75 of (radius minus
     * half-width); the minute and second hands use 0.9. Example: radius 100 and hr 1.875 put the
     * hour hand's tip about 73 px above center.
     */
    private void createShapes(){
        mHourHand=new ShapeDrawable(new RoundRectShape(new float[] {hr, hr, hr, hr, hr, hr, hr,hr}, null, null));;
        mHourHand.setBounds((int)(centerX-hr), (int)(centerY-(radius-hr)*0.75f), (int)(centerX+hr), (int)centerY);
        mHourHand.getPaint().setAntiAlias(true);
        mHourHand.getPaint().setShadowLayer(12, 5, 5, 0xFF000000);
        setLayerType(View.LAYER_TYPE_SOFTWARE, mHourHand.getPaint());
        mHourHand.getPaint().setColor(handscolor);

        mMinutesHand=new ShapeDrawable(new RoundRectShape(new float[] {mr, mr, mr, mr, mr, mr, mr,hr}, null, null));
        mMinutesHand.setBounds((int)(centerX-mr), (int)(centerY-(radius-mr)*0.9f), (int)(centerX+mr), (int)centerY);
        mMinutesHand.getPaint().setColor(handscolor);
        mMinutesHand.getPaint().setAntiAlias(true);
        mMinutesHand.getPaint().setShadowLayer(12, 0, 00, 0xFF000000);
        setLayerType(View.LAYER_TYPE_SOFTWARE, mMinutesHand.getPaint());

        mSecondsHand=new ShapeDrawable(new RoundRectShape(new float[] {sr, sr, sr, sr, sr, sr, sr,sr}, null, null));
        mSecondsHand.setBounds((int)(centerX-sr), (int)(centerY-(radius-sr)*0.9f), (int)(centerX+sr), (int)centerY);
        mSecondsHand.getPaint().setColor(handscolor);
        mSecondsHand.getPaint().setAntiAlias(true);
        mSecondsHand.getPaint().setShadowLayer(12, 0, 00, 0xFF000000);
        setLayerType(View.LAYER_TYPE_SOFTWARE, mSecondsHand.getPaint());
    }

    public void setCenter(float c){
        center=c;
    }

    public void setSize(float s){
        size=s;
    }

    /**
     * Example: ht 0.05 with radius 100 gives sr = 0.05*100/4 = 1.25 and mr = hr = 1.875. The
     * drawables keep their old sizes until createShapes runs again.
     */
    public void setHandsthickness(float ht){
        handsthickness=ht;
        sr=handsthickness* radius /4f;
        mr=1.5f*sr;
        hr=mr;
    }

    public void setMinutesHandVisible(boolean visibility){
        minutehandvisible=visibility;
    }

    public void setSecondsHandVisible(boolean visibility){
        secondshandvisible=visibility;
    }

    public void setThickquartermarks(boolean b){
        thickquartermarks=b;
    }

    public void setHoursmarksVisible(boolean b){
        hoursmarksvisible=b;
    }

    public void setHandsColor(int color){
        handscolor=color;
    }

    /**
     * Sets the paint directly, so the change shows on the next draw; the dotscolor field is left
     * as it was.
     */
    public void setDotscolor(int c){
        mHourDotPaint.setColor(c);
    }

    /**
     * Both flags are checked in calcText and in onDraw.
     */
    public void setLabelsVisibility(boolean city, boolean date){
        cityvisible=city;
        datevisible=date;
    }
    /**
     * timezoneid is not read here. The no-argument Time and SimpleDateFormat both use the device
     * default time zone, so the parsed wall-clock fields come back unchanged.
     */
    public void setData(String time, String date, String timeformat, String city, String timezoneid) {
        this.timeformat=timeformat;
        this.date=date;
        this.city=city;
        this.time=time;
        try {
            SimpleDateFormat f = new SimpleDateFormat(timeformat);
            Date d=f.parse(time);
            if(d!=null) {
                mCalendar.set(d.getTime());
            }
        }catch(Exception e){
            Eventlog.Logerror(0, TAG, "setData", e.getMessage());
        }
        // Example: 10:30:15 gives mMinutes = 30.25 and mHour = 10 + 30.25/60 ≈ 10.504. Seconds are
        // whole numbers, so the second hand moves in ticks.
        int hours=mCalendar.hour;
        int minutes=mCalendar.minute;
        float seconds=mCalendar.second;
        mMinutes=minutes+seconds/60f;
        mHour=hours+mMinutes/60f;
        mSeconds=seconds;
        invalidate();
    }

    public void setTextColor(int color){
        mTextColor=color;
        mTextPaint.setColor(mTextColor);
        mTextPaintSmall.setColor(mTextColor);
    }

    /**
     * calcText resets the small paint to size 10 on every measure, so the half size set here lasts
     * only until then. onDraw never uses mTextPaint.
     */
    public void setTextSize(float textSize){
        mTextPaint.setTextSize(textSize);
        mTextPaintSmall.setTextSize(textSize/2f);
    }

    public void setAutotext(boolean b){
        Autotext=b;
    }

    /**
     * Does not call View.setPadding, so the view's real padding stays unchanged. The values go
     * only into the ClockViewBase fields.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding_left=left;
        padding_top=top;
        padding_right=right;
        padding_bottom=bottom;
    }

    public void setLineSpacing(int linesspacing) {
        lineSpacing = linesspacing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // date and city start as null in ClockViewBase, so setData must run before the first
        // measure or draw.
        if(!date.isEmpty()&&datevisible) {
            canvas.drawText(date, mDateX, mDateY, mTextPaintSmall);
        }
        if(!city.isEmpty()&&cityvisible) {
            canvas.drawText(city, mCityX, mCityY, mTextPaintSmall);
        }
        if(hoursmarksvisible) {
            // The canvas is rotated 30° per step about the center, and each dot is drawn at the
            // top of the circle. i=12 gives 360°, which is the top position.
            for (int i = 1; i <= 12; i++) {
                canvas.save();
                canvas.rotate(360f * (i / 12f), centerX, centerY);
                float r2 = hr;
                if (i % 3 != 0) {
                    r2=r2/2;
                }
                if(!thickquartermarks){
                    r2=hr/2;
                }
                canvas.drawCircle(centerX, (centerY-(radius)), r2, mHourDotPaint);
                canvas.restore();
            }
        }
        canvas.save();
        // Example: mHour 10.504 rotates the hand 315.1°. Hours of 12 and above wrap past a full
        // turn, so 24-hour values work. The hour hand has no visibility flag.
        canvas.rotate(360f * (mHour / 12f), centerX,centerY);
        mHourHand.draw(canvas);
        canvas.restore();

        if(minutehandvisible) {
            canvas.save();
            canvas.rotate(360f * (mMinutes / 60f), centerX, centerY);
            mMinutesHand.draw(canvas);
            canvas.restore();
        }

        if(secondshandvisible) {
            canvas.save();
            canvas.rotate(360f * (mSeconds / 60f), centerX, centerY);
            mSecondsHand.draw(canvas);
            canvas.restore();
        }
    }


    /**
     * For width, wrap_content becomes a fixed 240 px; match_parent and 0 take the spec size; an
     * explicit size is used as given. For height, wrap_content also takes the spec size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        onmeasurecount++;
        final int widthModespec = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSclipSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightModespec = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSclipSize = MeasureSpec.getSize(heightMeasureSpec);

        getMeasuredWidth();
        getMeasuredHeight();

        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            this.width = 240;
        } else if (getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT || getLayoutParams().width == ViewGroup.LayoutParams.FILL_PARENT) {
            this.width=MeasureSpec.getSize(widthMeasureSpec);
        } else if (getLayoutParams().width == 0) {
            this.width=MeasureSpec.getSize(widthMeasureSpec);
        } else {
            this.width=getLayoutParams().width;
        }
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            height = heightSclipSize;
        } else if (getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT || getLayoutParams().height == ViewGroup.LayoutParams.FILL_PARENT) {
            height=MeasureSpec.getSize(heightMeasureSpec);
        } else if (getLayoutParams().height == 0) {
            height=MeasureSpec.getSize(heightMeasureSpec);
        } else {
            height=getLayoutParams().height;
        }
        setMeasuredDimension(width | MeasureSpec.EXACTLY, height | MeasureSpec.EXACTLY);
        // View.onMeasure with EXACTLY specs records exactly width by height as the final measured
        // size.
        super.onMeasure(
                width | MeasureSpec.EXACTLY,
                height | MeasureSpec.EXACTLY);
        // calc must come first, because calcText and createShapes both read radius and the center.
        calc();
        calcText();
        createShapes();
    }

    private void calc(){
        // Example: a 300x200 view with size 1 gives radius 100, centerX 150 (the horizontal
        // middle) and, with center 0.5, centerY 100.
        radius=Math.min(width, height)*size/2f;
        float clockcenterX = (width-radius*2f)/2f+ radius;
        centerX=clockcenterX;
        centerY = height *center;
        // This is called again now that the radius is known, so the hand widths are no longer 0.
        setHandsthickness(handsthickness);
    }

    /**
     * With Autotext and at least one non-empty label, the small text takes the size
     * Utilgfx.getTextSize returns for "ABCDEFGH" in a box 0.66·radius wide and high, but only when
     * that exceeds the base size of 10.
     */
    private void calcText(){
        mTextPaintSmall.setTextSize(10f);
        if(Autotext) {
            if (!date.isEmpty() || !city.isEmpty()) {
                float ttextsize = Utilgfx.getTextSize("ABCDEFGH", (int) (radius * 0.66f), (int) (radius * 0.66f), Typeface.DEFAULT);
                if (ttextsize > mTextPaintSmall.getTextSize()) {
                    mTextPaintSmall.setTextSize(ttextsize);
                }
            }
        }
        if(!date.isEmpty()&&datevisible) {
            Rect boundsForWidth = new Rect();
            mTextPaintSmall.getTextBounds(date, 0, date.length(), boundsForWidth);
            mDateX = (int) (centerX - (boundsForWidth.width() / 2));
            // The date baseline sits 0.6·radius below the center, for example y=160 for centerY
            // 100 and radius 100. The city baseline sits a further 1.3 times its own text height
            // lower.
            mDateY = (int) (centerY + (radius *0.6f));
        }
        if(!city.isEmpty()&&cityvisible) {
            Rect boundsForWidth = new Rect();
            mTextPaintSmall.getTextBounds(city, 0, city.length(), boundsForWidth);
            mCityX = (int) (centerX - (boundsForWidth.width() / 2));
            mCityY = (int) (centerY + (radius * 0.6f) + ((float) boundsForWidth.height() * 1.3f));
        }
    }


    /**
     * The body is empty, so size changes trigger no recalculation here; all geometry is rebuilt in
     * onMeasure.
     */
    @Override
    protected void onSizeChanged(int w, int h, int wprev, int hprev) {
    }

    public float getTextSize(){
        return mTextPaint.getTextSize();
    }

}
