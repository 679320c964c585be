/*
 * Base view shared by the analog and digital clocks. It holds the label strings, text paints,
 * label positions, padding, line spacing and size. Its setData does nothing, so each subclass
 * supplies its own.
 */
package ee.melvenia.travelmm.comp;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

public class ClockViewBase  extends View{
    protected int padding_left=0;
    protected int padding_right=0;
    protected int padding_top=0;
    protected int padding_bottom=0;
    protected int width=100, height=100;
    protected int lineSpacing=0;
    protected String time;
    protected String date;
    protected String timeformat;
    protected String city;
    protected int mTextColor;
    protected Paint mTextPaint;
    protected Paint mTextPaintSmall;
    protected int mDateX, mDateY, mCityX, mCityY;
    protected boolean Autotext = false;

    public ClockViewBase(Context context) {
        super(context);
    }

    public void setData(String time, String date, String timeformat, String city, String timezoneid) {
    }
}
