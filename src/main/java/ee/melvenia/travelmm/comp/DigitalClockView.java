/*
 * Draws a digital clock as text: the time line on top and optional date and city lines below, each
 * centered horizontally. setData only stores the strings and invalidates; all layout happens in
 * onMeasure. onMeasure picks width and height from the layout params, calls calcHeight to derive a
 * height for wrap_content, then calc sets text sizes and baselines. Padding and lineSpacing are
 * treated as percentages of the view size. The time text is sized using the time format with H, m,
 * M and s replaced by '0', which gives a sample string of representative width.
 */
package ee.melvenia.travelmm.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.ViewGroup;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.Utilgfx;

public class DigitalClockView extends ClockViewBase{
    private static final String TAG = "DigitalClockView";

    private int onmeasurecount = 0;
    private int mTimeX, mTimeY;
    /**
     * These hide ClockViewBase's width and height, so this class's measuring and layout read and
     * write only these.
     */
    private int width;
    private int height;

    public DigitalClockView(Context context) {
        super(context);
        Eventlog.Logerror(null, TAG, "DigitalClockView");
        init();
        width=0;
        height=0;
    }

    private void init(){
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaintSmall = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(mTextColor);
        mTextPaintSmall.setColor(mTextColor);
        mTextPaint.setTypeface(Typeface.DEFAULT);
        mTextPaintSmall.setTypeface(Typeface.DEFAULT);
    }

    @Override
    public void setData(String time, String date, String timeformat, String city, String timezoneid) {
        this.timeformat=timeformat;
        this.date=date;
        this.city=city;
        this.time=time;
        invalidate();
    }

    public void setTextColor(int color){
        mTextColor=color;
        mTextPaint.setColor(mTextColor);
        mTextPaintSmall.setColor(mTextColor);
    }

    public void setTextSize(float textSize){
        mTextPaint.setTextSize(textSize);
        mTextPaintSmall.setTextSize(textSize/2f);
    }

    public void setAutotext(boolean b){
        Autotext=b;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding_left=left;
        padding_top=top;
        padding_right=right;
        padding_bottom=bottom;
    }

    public void setLineSpacing(int linesspacing) {
        lineSpacing = linesspacing;
    }

    /**
     * Baselines are chained: the date sits at mTimeY + mDateY and the city a further mCityY below.
     * calc sets the offset of an empty label to 0. time, date and city must be non-null.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(time, mTimeX, mTimeY, mTextPaint);
        if(!date.isEmpty()) {
            canvas.drawText(date, mDateX, mTimeY + mDateY, mTextPaintSmall);
        }
        if(!city.isEmpty()) {
            canvas.drawText(city, mCityX, mTimeY + mDateY + mCityY, mTextPaintSmall);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        onmeasurecount++;
        final int widthModespec = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSclipSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightModespec = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSclipSize = MeasureSpec.getSize(heightMeasureSpec);

        Eventlog.Logerror(null, TAG, "onMeasure "+city+"=======================");

        final int measuredWidth = getMeasuredWidth();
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
            // calcHeight reads the width just chosen, so width must be resolved before height.
            this.height = calcHeight(width);
        } else if (getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT || getLayoutParams().height == ViewGroup.LayoutParams.FILL_PARENT) {
            this.height=MeasureSpec.getSize(heightMeasureSpec);
        } else if (getLayoutParams().height == 0) {
            this.height=MeasureSpec.getSize(heightMeasureSpec);
        } else {
            this.height=getLayoutParams().height;
        }

        setMeasuredDimension(width | MeasureSpec.EXACTLY, height | MeasureSpec.EXACTLY);
        // calc runs after both dimensions are final, so it can fit the text into them.
        calc();

        super.onMeasure(
                width | MeasureSpec.EXACTLY,
                height | MeasureSpec.EXACTLY);
        Eventlog.Logerror(null, TAG, "onMeasure count"+onmeasurecount);
    }


    /**
     * ttextscale is the share of the usable height the time line may take: 0.5 with both labels,
     * 0.75 with one, and 1 with none.
     */
    private void calc(){
        Eventlog.Logerror(null, TAG, "calc");
        if(Autotext) {
            float ttextscale=0.5f;
            if (date.isEmpty() || city.isEmpty()) ttextscale=0.75f;
            if (date.isEmpty() && city.isEmpty()) ttextscale=1f;

            // Example: width 400 with left and right padding of 5 gives a 360 px box width. Height
            // 200 with top and bottom padding of 10 and both labels gives 200*0.8*0.5 = 80 px.
            float ttextsize = Utilgfx.getTextSize(timeformat.replace('H', '0').replace('m', '0').replace('M', '0').replace('s', '0'), (int) ((float) width * ((float) (100 - padding_left - padding_right) / 100f)), (int)((float) height * (float) (100 - padding_top - padding_bottom) / 100f * ttextscale), Typeface.DEFAULT);
            Eventlog.Logerror(null, TAG, "width:"+width+" city:"+city+" ttextsize:"+ttextsize);
            mTextPaint.setTextSize(ttextsize);
        }
        Rect boundsForWidth = new Rect();
        // Replacing single characters keeps the length, so timeformat.length() matches the sample
        // string.
        mTextPaint.getTextBounds(timeformat.replace('H', '0').replace('m', '0').replace('M', '0').replace('s', '0'), 0, timeformat.length(), boundsForWidth);
        mTimeY=boundsForWidth.height();
        mTimeX=(width- boundsForWidth.width())/2;
        mTimeY = boundsForWidth.height();
        // The small text is 1/2.5 of the time size, for example 40 becomes 16. This overrides the
        // half size set by setTextSize.
        mTextPaintSmall.setTextSize(mTextPaint.getTextSize() / 2.5f);
        if(!date.isEmpty()) {
            Rect boundsForWidth1 = new Rect();
            mTextPaintSmall.getTextBounds(date, 0, date.length(), boundsForWidth1);
            mDateX = (width - boundsForWidth1.width()) / 2;
            mDateY = boundsForWidth1.height();
        }
        if(!city.isEmpty()) {
            Rect boundsForWidth2 = new Rect();
            mTextPaintSmall.getTextBounds(city, 0, city.length(), boundsForWidth2);
            mCityX = (width - boundsForWidth2.width()) / 2;
            mCityY = boundsForWidth2.height();
        }
        int fullh=mTimeY+mDateY+mCityY;
        int count=0;
        if(!date.isEmpty())count++;
        if(!city.isEmpty())count++;
        fullh=fullh*100;
        // fullh is the total text height scaled so the text fills the share left after line
        // spacing and padding. Example: heights 40+16+16=72, two labels, lineSpacing 5 and padding
        // 10/10 give 72*100/70 = 102 and spacingh 5. The percentages must total less than 100.
        fullh=fullh/(100-count*lineSpacing-padding_bottom-padding_top);
        int spacingh=lineSpacing*fullh/100;
        // The block is centered vertically and shifted down by the top padding. Example: height
        // 200 gives 40 + (200-102)/2 + 10 = 99.
        mTimeY=mTimeY+(int)((float)(height-fullh)/2f)+(int)(fullh*(float)padding_top/100f);
        // An empty label gets offset 0, so onDraw's chained baselines skip it.
        mDateY=date.isEmpty()?0:mDateY+spacingh;
        mCityY=city.isEmpty()?0:mCityY+spacingh;
        Eventlog.Logerror(null, TAG, "calc COMPLETE");
    }

    /**
     * Computes the height wanted for wrap_content from the width alone, and sets text sizes and
     * offsets along the way; calc then recomputes the offsets.
     */
    private int calcHeight(int width){
        Eventlog.Logerror(null, TAG, "calcHeight");
        String hstring = timeformat.replace('H', '0').replace('m', '0').replace('M', '0').replace('s', '0');
        if(Autotext) {
            float ttextsize = 10;
            // The size is fitted to the width only (height 0 is passed). It is kept only when
            // above 10; an empty format or a smaller result falls back to 10.
            if (!hstring.isEmpty() && (ttextsize = Utilgfx.getTextSize(hstring, (int) ((float) (100 - padding_left - padding_right) * (float) width / 100f), 0, Typeface.DEFAULT)) > 10) {
                ;
            } else {
                ttextsize = 10;
            }
            Eventlog.Logerror(null, TAG, "calcHeight "+city+" textsize:"+ttextsize);
            mTextPaint.setTextSize(ttextsize);
        }
        Rect boundsForWidth = new Rect();
        mTextPaint.getTextBounds(timeformat.replace('H', '0').replace('m', '0').replace('M', '0').replace('s', '0'), 0, timeformat.length(), boundsForWidth);
        mTimeX=(int)((float)width*((float)padding_left/100f));
        mTimeY = boundsForWidth.height();
        mTextPaintSmall.setTextSize(mTextPaint.getTextSize() / 2.5f);
        if(Autotext) {
            if(!date.isEmpty()) {
                float ttextsize = Utilgfx.getTextSize(date, (int) ((float) (100 - padding_left - padding_right) * (float) width / 100f), 0, Typeface.DEFAULT);
                // This can only shrink the date size. calc later resets the small size to the
                // fixed ratio, so this affects only the height returned here.
                if (ttextsize < mTextPaintSmall.getTextSize()) mTextPaintSmall.setTextSize(ttextsize);
            }
        }
        if(!date.isEmpty()) {
            Rect boundsForWidth1 = new Rect();
            mTextPaintSmall.getTextBounds(date, 0, date.length(), boundsForWidth1);
            mDateX = (width - boundsForWidth1.width()) / 2;
            mDateY = boundsForWidth1.height();
        }
        if(!city.isEmpty()) {
            Rect boundsForWidth2 = new Rect();
            mTextPaintSmall.getTextBounds(city, 0, city.length(), boundsForWidth2);
            mCityX = (width - boundsForWidth2.width()) / 2;
            mCityY = boundsForWidth2.height();
        }
        int fullh=mTimeY+mDateY+mCityY;
        int count=0;
        if(!date.isEmpty())count++;
        if(!city.isEmpty())count++;
        // Same scaling as in calc. No centering is added, because the view height becomes fullh
        // itself.
        fullh=fullh*100/(100-count*lineSpacing-padding_bottom-padding_top);
        int spacingh=lineSpacing*fullh/100;
        mTimeY=mTimeY+(int)(fullh*padding_top/100f);
        mDateY=date.isEmpty()?0:mDateY+spacingh;
        mCityY=city.isEmpty()?0:mCityY+spacingh;
        Eventlog.Logerror(null, TAG, "calcHeight COMPLETE:"+fullh);
        return fullh;
    }


    /**
     * The body is empty; sizes and positions are recomputed only in onMeasure.
     */
    @Override
    protected void onSizeChanged(int w, int h, int wprev, int hprev) {
    }

    /**
     * Returns the time text size, which with Autotext is the last size fitted in calc.
     */
    public float getTextSize(){
        return mTextPaint.getTextSize();
    }

}
