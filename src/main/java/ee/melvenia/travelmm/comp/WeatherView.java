package ee.melvenia.travelmm.comp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Weather;
import ee.melvenia.travelmm.yld.Utilgfx;
import ee.melvenia.travelmm.yld.Utilities;

/** 
 * A custom view that displays the current weather icon, temperature and location,
 * followed by a four day forecast with icons, max/min temperatures and weekday names.
 */
public class WeatherView extends View {
    private static final String TAG="WeatherView";

	// Padding
    protected int padding_left=0,
    		padding_right=0,
    		padding_top=0,
    		padding_bottom=0;

	//Dimensions
	protected int width=100,	
					height=100;
	
	
	/**
	 * onDraw and calc read weather and weatherpic directly, so setWeather must run before the view
	 * is measured with an image or drawn.
	 */
	protected Weather weather;
	//Pictures
	private String picfolder;
	private String daynight; // in order to display correct weather picture day/night
	

	//Day temp
	protected int mDayX,
	mDayY;
	protected Paint mDayTempPaint,mDayTempunitPaint;
	private float fingertextHeight; //in pixels
		

	//Current temperature
	protected int mCurrenttempX,
	mCurrenttempY;
	protected Paint mCurrenttempPaint;
	protected boolean Autotext=false;
	private float padding=0;//padding ratio applied to the width, 0.5=50%
	private float thickness=0.5f;//widget thickness ratio, 0.5=50%
	private float center_fromleft;//view size percentage where the center is, from left, 0.5=50%
	private float center_fromtop;//view size percentage where the center is, from top, 0.5=50%
	
	//Current location
	protected int mCurrenlocationX,
	mCurrentlocationY;
	protected Paint mCurrentlocationPaint;
	
	//Forecast temperature
	protected Paint mNightTempPaint,mNightTempunitPaint;
	
	//Weekday name
	protected Paint mWeekdayPaint;

	//Current weather icon image
	protected Paint mWeatherpicPaint;
	
	private float size;
	private float radius;
	private float centerX;
	private float centerY;
	private float textheight;

	/**
	 * A non-null weatherpic is what lets onMeasure run calc(); clearWeather nulls it.
	 */
	private Bitmap weatherpic;
	private RectF picdest;
	private Rect picsource;


	
	
	/**
	 * Simple constructor to use when creating a view from code.
	 *
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 */
	public WeatherView(Context context) {
		super(context);
		init();
	}
	/**
	 * Set the main text colors to color, forecast texts stay gray
	 * @param color - the color to use in int format
	 */
	public void setTextColor(int color){
		//current temperature 		
		mCurrenttempPaint.setColor(color);
		//current location
		mCurrentlocationPaint.setColor(color);
		//current temperature 		
		mDayTempPaint.setColor(color);
		mDayTempunitPaint.setColor(color);
		
		//next day temp
		mNightTempPaint.setColor(Color.GRAY);
		//next day temp
		mNightTempunitPaint.setColor(Color.GRAY);

		//current weekday
		mWeekdayPaint.setColor(Color.GRAY);

	}
	/**
	 * Set the center position for drawing
	 * @param left - percentage where the center should be from left, 0-1
	 * @param top - percentage where the center should be from top, 0-1
	 */
	public void setCenter(float left,float top){
		center_fromleft = left;
		center_fromtop = top;
	}
	public void setPadding(float newpadding){
		padding = newpadding;
	}
	public void setThickness(float newthickness){
		thickness = newthickness;
	}
	
	/**
	 * The size of the whole view in percentage of the screen size
	 * @param newsize - the size 100% (1) is full screen size
	 */
	public void setSize(float newsize){
		size = newsize;
	}

	
	/**
	 * Sets the text size of the current temperature; the other text elements are scaled from it.
	 * Only keeps effect while Autotext is false, otherwise it is recalculated on measure.
	 * Dimensions are in not density independent pixels
	 * @param size 
	 */
	public void setTextSize(float size){
		// Every other size is a fixed ratio of this one. E.g. 25 gives location 4.17, day temp
		// 12.5, its unit 6.25, forecast min 6.25, its unit 3.125 and weekday 10.
		mCurrenttempPaint.setTextSize(size );
		//current location
		mCurrentlocationPaint.setTextSize(size/6 );
		//current temperature 		
		mDayTempPaint.setTextSize(size/2 );
		mDayTempunitPaint.setTextSize(size/4 );

		//next day temp
		mNightTempPaint.setTextSize(size/4 );
		//next day temp
		mNightTempunitPaint.setTextSize(size/8 );

		//current weekday
		mWeekdayPaint.setTextSize(size/2.5f );
		
	} 
	public void setAutotext(boolean auto){
		Autotext=auto;
	}

	/**
	 * Overrides the ratio of the radius used for the forecast texts and pictures.
	 * @param textheight - the ratio 0-1 of the radius, 0 uses the default
	 */
	public void setTextheight(float textheight){
		this.textheight = textheight;
	}
	

    /**
     * Stores the given padding values for this view.
     *
     * @param left the left padding in pixels
     * @param top the top padding in pixels
     * @param right the right padding in pixels
     * @param bottom the bottom padding in pixels
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
    	// super.setPadding is not called, so getPaddingLeft() and the others keep their previous
    	// values.
    	padding_left = left;
    	padding_top = top;
    	padding_right = right;
    	padding_bottom = bottom;
    }

	
	/**
	 * Initialize the view.
	 * Specify here your paints and basic look of the view with default values.
	 */
	private void init() {
		mCurrenttempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCurrentlocationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDayTempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDayTempunitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mWeekdayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mNightTempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mNightTempunitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mNightTempPaint.setAlpha(128); //next day values are less important so they are faded
		mNightTempunitPaint.setAlpha(128); //next day values are less important so they are faded
		mWeekdayPaint.setAlpha(128); //next day values are less important so they are faded
		
		mCurrenttempPaint.setTypeface(Typeface.DEFAULT);
		mCurrentlocationPaint.setTypeface(Typeface.DEFAULT);
		mDayTempPaint.setTypeface(Typeface.DEFAULT);
		mDayTempunitPaint.setTypeface(Typeface.DEFAULT);
		mNightTempPaint.setTypeface(Typeface.DEFAULT);
		mNightTempunitPaint.setTypeface(Typeface.DEFAULT);
		mWeekdayPaint.setTypeface(Typeface.DEFAULT);
		
		
		mWeatherpicPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
		// Must come after the paints are created, because setTextSize and setTextColor write to
		// all of them.
		setTextSize(25); 
		setTextColor(Color.GRAY);

	}
	/*
	 * Set Weather element weather
	 * @ param: <b>Weather</b> weather - the weather object to display from
	 * */
	public void setWeather(Weather wu) {
		weather = wu;
		daynight="day";
		Time t = new Time();
		t.setToNow();

		// Night is 22:00 through 06:59 in device local time.
		if(t.hour>=22 || t.hour<7)daynight="night";
		
		picfolder = "PNGs_512x512";
		if(weather.getWeatherIconset()==1)picfolder="PNGs_256x256";
		// radius comes from the last calc(); before the first measure it is 0 and none of these
		// size tests apply. Each later test overrides the earlier one.
		if(radius>0 && radius*2<512)picfolder="PNGs_256x256";
		if(radius>0 && radius*2<256)picfolder="PNGs_128x128";
		if(radius>0 && radius*2<128)picfolder="PNGs_64x64";
		// Asset path layout: weather/<iconset>/<folder>/<day|night>/<code>.png.
		weatherpic =  Utilities.getAssetImage("weather/"+weather.getWeatherIconset()+"/"+picfolder+"/"+daynight+"/"+weather.getCurrent().getWeathercode()+".png");

	}
	/**
	 * Removes the weather and recycles the current weather image
	 */
	public void clearWeather(){
		weather=null;
		if(weatherpic!=null){
			// recycle frees the pixels; nulling the field also stops onMeasure from calling
			// calc().
			weatherpic.recycle();
			weatherpic=null;
		}
	}


	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Eventlog.Logerror(null,TAG,"onDraw center:"+centerX+"x"+centerY);


		if(weather==null)return;

		//draw current picture
		if(weatherpic!=null && picdest!=null)canvas.drawBitmap(weatherpic,picsource,picdest, mWeatherpicPaint);
	
			
		// current temp
		Eventlog.Logerror(null,TAG,"current temp:"+weather.getCurrentTempString()+" xy:"+mCurrenttempX+"x"+mCurrenttempY);
		Eventlog.Logerror(null,TAG,"current tempcolor:"+mCurrenttempPaint.getColor()+" size:"+mCurrenttempPaint.getTextSize());
		String str = weather.getCurrentTempWithoutUnitString();
		canvas.drawText(str, mCurrenttempX, mCurrenttempY , mCurrenttempPaint );
		Rect textbounds = new Rect(); 
		mCurrenttempPaint.getTextBounds(str, 0, str.length() , textbounds);
		Rect textbounds1 = new Rect(); 

		//current temp unit
        str=weather.getCurrentTempUnitString(); 
		mDayTempPaint.getTextBounds(str, 0, str.length() , textbounds1);
	        
		// The unit sits right of the number, offset by half its own width, near the number's top:
		// baseline minus number height plus unit height.
		canvas.drawText(weather.getCurrentTempUnitString(), mCurrenttempX+textbounds.width()+textbounds1.width()/2f, mCurrenttempY-textbounds.height()+textbounds1.height() , mDayTempPaint );

		// current location
		canvas.drawText(weather.getLocationString(),mCurrenlocationX, mCurrentlocationY , mCurrentlocationPaint );

		// The forecast row uses 90% of the width in four slots. E.g. width 240 gives slots of 54
		// and an offset of 12, so day 1 starts at 12 and day 4 at 174.
		float unitwidht = (1f*width*0.9f)/4f;
		float itemoffset = (1f*width*0.05f);//per item
		String daymaxtemp,daymintemp,weekdaystring,weathercodestring;

		for(int i=1;i<=4;i++){
			daymaxtemp = weather.getDayMaxTempWithoutUnitString(i);
			daymintemp = weather.getDayMinTempWithoutUnitString(i);
			weekdaystring = weather.getDayWeekdayString(i);
			weathercodestring = weather.getDayWeatherCodeString(i);
			
			//first 4 days forecast picture
			if(fingertextHeight/2f<512)picfolder="PNGs_256x256";
			if(fingertextHeight/2f<256)picfolder="PNGs_128x128";
			if(fingertextHeight/2f<128)picfolder="PNGs_64x64";
					
			// Each day's icon is loaded from assets on every draw.
			Bitmap image = Utilities.getAssetImage("weather/"+weather.getWeatherIconset()+"/"+picfolder+"/"+this.daynight+"/"+weathercodestring+".png");
			if(image != null){

			
			//draw picture
			    canvas.drawBitmap(image,mDayX+itemoffset+(i-1)*unitwidht+(unitwidht-image.getWidth())/2,mDayY , mWeatherpicPaint);
	
			
				//daytemp
				Rect mintextbounds = new Rect(); 
				Rect maxtextbounds = new Rect(); 
				Rect mintextunitbounds = new Rect();
				Rect maxtextunitbounds = new Rect();
		        
				mDayTempPaint.getTextBounds(daymaxtemp, 0, daymaxtemp.length() , maxtextbounds);
				mNightTempPaint.getTextBounds(daymintemp, 0, daymintemp.length() , mintextbounds);
		
		
				// str still holds the current temperature unit, so the forecast units reuse that
				// string.
				mDayTempunitPaint.getTextBounds(str, 0, str.length() , maxtextunitbounds);
				mNightTempunitPaint.getTextBounds(str, 0, str.length() , mintextunitbounds);
		
				
				//day max/min temp
				float x1=mDayX+itemoffset*0.75f+(i-1)*unitwidht+(unitwidht-maxtextbounds.width())/2;
		        // Max temp baseline sits its own height below the icon's bottom edge.
		        canvas.drawText(daymaxtemp, x1, mDayY+image.getHeight()+maxtextbounds.height() , mDayTempPaint );
		        //unit
			    canvas.drawText(str, x1+maxtextbounds.width()+maxtextunitbounds.width()*0.1f, mDayY+image.getHeight()+maxtextunitbounds.height(), mDayTempunitPaint );
		        // daymin temp
			    float x2 = x1+maxtextbounds.width()+maxtextunitbounds.width()*0.1f+maxtextunitbounds.width()+mintextbounds.width()*0.1f;
			    canvas.drawText(daymintemp,x2,mDayY+image.getHeight()+maxtextbounds.height(), mNightTempPaint );
		        //unit
			    
			    canvas.drawText(str, x2+mintextbounds.width()+mintextunitbounds.width()*0.1f, mDayY+image.getHeight()+maxtextbounds.height()-mintextbounds.height()+mintextunitbounds.height(), mNightTempunitPaint );
				
				//weekdays
				Rect weektextbounds = new Rect(); 
				mWeekdayPaint.getTextBounds(weekdaystring, 0, weekdaystring.length() , weektextbounds);
		        // The weekday is drawn left of the icon, shifted by 1.7 times its width, with its
		        // baseline twice its height below mDayY.
		        canvas.drawText(weekdaystring, mDayX+itemoffset+(i-1)*unitwidht+(unitwidht-image.getWidth())/2-weektextbounds.width()*1.7f , mDayY+weektextbounds.height()*2 , mWeekdayPaint );
			}else{
				// When a forecast icon is missing, that whole day column is skipped.
				Eventlog.Logerror(null,TAG,"image == null : weather/"+weather.getWeatherIconset()+"/"+picfolder+"/"+this.daynight+"/"+weathercodestring+".png");
			}
			
		}
	    

	
	}	

	
	private void calc() {
		Eventlog.Logerror(null,TAG,"calc: dim:"+width+"x"+height+" fromleft:"+center_fromleft+" from_top:"+center_fromtop);
		// Truncated to int. E.g. width 240, height 300, padding 0 and thickness 0.5 give min(240,
		// 300) * 0.5 / 2 = 60.
		radius = (int) (Math.min((width * (1-padding)),height ) * thickness / 2);
		centerX = width * center_fromleft;
		centerY = height * center_fromtop; 
		
		//picture
		picsource = new Rect(0,0,weatherpic.getWidth(),weatherpic.getHeight());
		float weatherpicrad = radius * 0.6f;

		// The icon is a square of side 1.2 * radius around the center; a radius of 60 gives 72 px.
		picdest = new RectF(centerX-weatherpicrad,centerY-weatherpicrad,centerX+weatherpicrad,centerY+weatherpicrad);
		
		//current temp text
		
		String str = weather.getCurrentTempWithoutUnitString();
		
		if(Autotext){
			// With Autotext the size comes from the radius and is spread to all paints, which
			// overwrites any manual setTextSize.
			float currtemptextsize = Utilgfx.getTextSize(str,(int)(radius*1.5f), (int)(radius/3.5f), Typeface.DEFAULT);
			this.setTextSize(currtemptextsize);
		}
		Rect textbounds = new Rect(); 

		mCurrenttempX=(int)centerX;
		mCurrenttempPaint.getTextBounds(str, 0, str.length() , textbounds);
		// Temp baseline is half the text height below the icon's bottom.
		mCurrenttempY= (int) (picdest.bottom+textbounds.height()/2);
		//location
		Rect locationbounds = new Rect(); 
		mCurrentlocationPaint.getTextBounds(weather.getLocationString(), 0, weather.getLocationString().length() , locationbounds);
		mCurrenlocationX=(mCurrenttempX+textbounds.width()/2);
		mCurrentlocationY= mCurrenttempY+(int) (locationbounds.height()*1.3f);
		
		//next day temp
		fingertextHeight = radius*(this.textheight==0?0.45f:textheight) ;
		
		// The forecast row starts 1.425 radius below the center.
		float nextdaytop = centerY+radius*1.425f;
		//bottom of daytemp will be endheight, if bottom is below view height, then shrink until it fits;
		if(fingertextHeight+nextdaytop>height)fingertextHeight=(height-nextdaytop);

		mDayX=0;
		mDayY = (int) (nextdaytop+fingertextHeight*0.05f);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize, heightSize;
		widthSize = MeasureSpec.getSize(widthMeasureSpec);
		heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		height=heightSize;
		if(getLayoutParams().height==ViewGroup.LayoutParams.WRAP_CONTENT){
			height=heightSize;
        }else if(getLayoutParams().height==ViewGroup.LayoutParams.FILL_PARENT || getLayoutParams().height==ViewGroup.LayoutParams.MATCH_PARENT){
        	height=MeasureSpec.getSize(heightMeasureSpec);
        }else if(getLayoutParams().height==0){
        	height=MeasureSpec.getSize(heightMeasureSpec);//use layout size
        }else{
        	height=getLayoutParams().height;
        }

		width=widthSize; //do not modify the original get size;
		if(getLayoutParams().width==ViewGroup.LayoutParams.WRAP_CONTENT){
			// WRAP_CONTENT width ignores the spec and always uses 240.
			width=240;//fixed default width for WRAP_CONTENT
        }else if(getLayoutParams().width==ViewGroup.LayoutParams.FILL_PARENT || getLayoutParams().width==ViewGroup.LayoutParams.MATCH_PARENT){
        	width=MeasureSpec.getSize(widthMeasureSpec);
        }else if(getLayoutParams().width==0){
        	width=MeasureSpec.getSize(widthMeasureSpec);//use layout size
        }else{
        	width=getLayoutParams().width;
        }

        setMeasuredDimension(width |  View.MeasureSpec.EXACTLY,height |  View.MeasureSpec.EXACTLY);
		

		

		widthMeasureSpec= width |  View.MeasureSpec.EXACTLY;
		heightMeasureSpec= height |  View.MeasureSpec.EXACTLY;
		
		// super.onMeasure sets the measured dimension again from these rebuilt specs, giving width
		// x height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		
		
		if(weatherpic!=null){
			//recalculate positions and text sizes for the new dimensions
			calc();
			calcText();
		}
	}

	/**
	 * Current text size of the weather elements
	 * @return float - the current text size of the current temperature
	 */
	public float getTextSize() {
		return mCurrenttempPaint.getTextSize();
	}
	private void calcText() {
		
	}
	public void Close() {
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
	}

}
