/*
 * Shows a weather item as a full-screen layout. Prepare first picks sizes, centers and gradients
 * from ThemeID, orientation and whether a background image is present. It then nests an optional
 * left spacer, a FingerView and an optional right spacer in one horizontal LinearLayout, with a
 * WeatherView inside the FingerView, and adds that layout to content. The public setters only have
 * an effect if called before Prepare, and themes 1 and 2 overwrite size, center and city
 * visibility there. stop clears the weather and empties content, and Close runs stop before
 * closing the WeatherView.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.comp.FingerView;
import ee.melvenia.travelmm.comp.WeatherView;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.lib.PlayeritemWeather;

public class Player_weather extends Player_screen {
	// VALUES
	private static final String TAG = "Player_weather";

	// VISUAL ELEMENTS	
	private WeatherView weatherView;

	// SETTINGS FOR CURRENT ITEM
	private float weather_size 				= 0.75f;
	/**
	 * Defaults that stay in force when ThemeID is neither 1 nor 2 and no setter changed them.
	 */
	private float weather_center_y 			= 0.4f;
	private float weather_center_x  		= 0.5f;
	private boolean	weather_cityvisible		= true;
	private float weather_padding			= 0f;
	
	/**
	 * The finger values configure the FingerView, and thickness and textheight are also handed to
	 * the WeatherView so both views work from the same geometry.
	 */
	private float finger_thickness			= 0.75f;
	private float finger_center_y 			= 0.4f;
	private float finger_center_x  			= 0.5f;
	private int   finger_color				= Color.BLACK;
	private int   finger_alpha				= 200;
	private float finger_textheight			= 0f;
	private boolean finger_draw_finger		= false;
	private boolean finger_draw_fingertext	= false;	
	
	/**
	 * Layout weights out of a total of 1.0, set only for theme 2; the FingerView gets whatever
	 * weight is left between them.
	 */
	private float left_side_width			= 0;
	private float right_side_width			= 0;
	
	// GRAPHIC VALUES
	private GradientDrawable gd_weather;
	/**
	 * gd_weather_background colors the outer layout and gd_weather the FingerView; with a
	 * background image, the one translucent wpicture gradient replaces both.
	 */
	private GradientDrawable gd_weather_background;
	private GradientDrawable gd_weather_background_wpicture;

	// INTERNAL - PLAYERITEM ITSELF
	private PlayeritemWeather weatheritem;

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCT
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public Player_weather(Context context, Playeritem _item, int _screenwith,
			int _screenhight) {
		super(context, _item, _screenwith, _screenhight);

		// The cast throws ClassCastException unless the item is a PlayeritemWeather, so this
		// screen only works with weather items.
		weatheritem = (PlayeritemWeather) _item;
		item = _item;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// SETTINGS FROM CHILD CLASSES (extra setting)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void setCenter(float _center_y) {
		weather_center_y=_center_y;
	}

	public void setCenter(float _center_x, float _center_y) {
		weather_center_x=_center_x;
		weather_center_y=_center_y;
	}
	
	public void setPadding(float _padding) {
		weather_padding=_padding;
	}
	
	public void setCityvisible(boolean _weather_cityvisible) {
		weather_cityvisible=_weather_cityvisible;
	}

	public void setSize(float _weather_size) {
		weather_size = _weather_size;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// SCREEN LOGIC
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Starts play
	 */
	@Override
	public void start() {
		super.start();

	}
	
	/**
	 * Closes resources
	 */
	@Override
	public void Close() {
		// stop runs first, so the weather is cleared and the views are detached before the
		// WeatherView releases its resources.
		stop();
		if (weatherView != null)
			weatherView.Close();
	}

	@Override
	public void Prepare() {
		super.Prepare();

		try {

			// For any other theme the field defaults are kept, and gd_weather and
			// gd_weather_background stay unset unless the background-image branch below fills
			// them.
			switch (ThemeID) {
			// APPEARANCE INDIVIDUALIZATION
			case 1:
				finger_draw_finger=false;
				finger_draw_fingertext=true;
				finger_alpha=150;
				if (isPortrait) {
					finger_textheight=0.6f;
					weather_size = 0.7f;
					weather_center_y = 0.45f;
					weather_center_x  = 0.3f;
				} else {
					finger_textheight=0.45f;
					weather_size = 0.75f;
					weather_center_y = 0.2f;
					weather_center_x  = 0.3f;
				}
				// The finger copies the weather's size and position, so in theme 1 both are drawn
				// around the same point.
				finger_thickness = weather_size;
				finger_center_y = weather_center_y;
				finger_center_x = weather_center_x;
				weather_cityvisible = true;
				gd_weather_background = new GradientDrawable(
						GradientDrawable.Orientation.BL_TR, new int[] {
								Color.parseColor("#C0000000"),
								Color.parseColor("#11000000") });
				gd_weather_background.setDither(true);
				break;

			case 2:
				finger_draw_finger=true;
				finger_draw_fingertext=true;
				weather_size = 0.6f;
				weather_center_y = 0.3f;
				weather_center_x  = 0.5f;
				weather_cityvisible = false;
				if (isPortrait) {
					finger_thickness = 0.7f;
				} else {
					finger_thickness  = 0.55f;
				}
				finger_center_y = 0.35f;
				finger_color	= Color.BLACK;
				finger_alpha  = 255;
				finger_textheight = 0.6f;
				gd_weather_background = new GradientDrawable(
						GradientDrawable.Orientation.LEFT_RIGHT,
						new int[] { Color.parseColor("#FF402282"),
								Color.parseColor("#FF5E97D1") });
				gd_weather_background.setDither(true);

				gd_weather = new GradientDrawable(
						GradientDrawable.Orientation.LEFT_RIGHT,
						new int[] { Color.parseColor("#FF948DC3"),
								Color.parseColor("#FF91B0D9") });
				gd_weather.setDither(true);

				gd_header_footer = new GradientDrawable(
						GradientDrawable.Orientation.LEFT_RIGHT,
						new int[] { Color.parseColor("#FF402282"),
								Color.parseColor("#FF5E97D1") });
				gd_header_footer.setDither(true);


				break;

			}

			// Side spacers exist only in theme 2: 0.08 each in portrait, leaving the FingerView a
			// weight of 0.84, and 0.15 each in landscape, leaving 0.70.
			if (ThemeID==2) {
				if (isPortrait) {
					left_side_width = 0.08f;
					right_side_width = 0.08f;
				} else {
					left_side_width = 0.15f;
					right_side_width = 0.15f;
				}
			}

			// Runs after the theme switch, which has already replaced gd_header_footer for theme
			// 2.
			PrepareHeaderFooter();

			// With a background image the outer layout gets no background of its own (see below),
			// so the picture shows through, and finger_alpha is lowered to 175 even if a theme set
			// it higher.
			if (isBackgroundimage) {
				finger_alpha  = 175;		
				gd_weather_background_wpicture = new GradientDrawable(
						GradientDrawable.Orientation.BL_TR, new int[] {
								Color.parseColor("#AA000000"),
								Color.parseColor("#22000000") });
				gd_weather_background_wpicture.setDither(true);

				gd_weather_background = gd_weather_background_wpicture;
				gd_weather = gd_weather_background_wpicture;
			}

			LinearLayout alfascreen = new LinearLayout(mycontext);
			LinearLayout fingerFrame = new LinearLayout(mycontext);

			// Without an image, a null gradient here clears the background, which happens for
			// themes other than 1 and 2.
			if (!isBackgroundimage)  alfascreen.setBackground(gd_weather_background);

			// An empty weighted child acts only as a left margin.
			if (left_side_width>0)
				alfascreen.addView(new LinearLayout(mycontext),
						new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, left_side_width));

			// Bottom gravity keeps the WeatherView pinned to the bottom edge of the frame.
			fingerFrame.setGravity(Gravity.BOTTOM);
			
			FingerView ruler = new FingerView(mycontext);
			ruler.setFingerFingerTextVisibility(finger_draw_finger, finger_draw_fingertext);
			ruler.setThickness(finger_thickness);
			ruler.setAlpha(finger_alpha);
			ruler.setCenter(finger_center_x, finger_center_y);
			ruler.setColor(finger_color);
			ruler.setTextheight(finger_textheight);

			// Passes the combined side fractions, e.g. 0.16 for theme 2 in portrait.
			ruler.setPadding(right_side_width+left_side_width);

			if (!isBackgroundimage) {
				ruler.setBackground(gd_weather);
			} else {
				// With a background image the FingerView uses a fixed drawable resource instead of
				// gd_weather.
				ruler.setBackgroundResource(R.drawable.weather_info_background);

			}
			
			ruler.addView(fingerFrame, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			alfascreen.addView(ruler, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F-left_side_width-right_side_width));

			if (right_side_width>0) {
				LinearLayout right_border = new LinearLayout(mycontext);
				// Only theme 2 with a background image gives the right spacer the translucent
				// gradient; otherwise it stays transparent.
				if ((ThemeID==2) && isBackgroundimage) right_border.setBackground(gd_weather_background_wpicture);
				alfascreen.addView(right_border,
						new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, right_side_width));
			}
			
			//--------------------------------------------------------------------------------------
			// Weather
			//--------------------------------------------------------------------------------------

			weatherView = new WeatherView(mycontext);
			weatherView.setCenter(weather_center_x,weather_center_y);
			weatherView.setTextSize(25);
			weatherView.setTextColor(ThemecolorText);
			weatherView.setAutotext(true);					
				
			// This is View's pixel padding, reset to zero in landscape. The next line is
			// WeatherView's own float overload, which takes the side fractions.
			if (!isPortrait) weatherView.setPadding(0,0,0,0);
			weatherView.setPadding(right_side_width+left_side_width);
			
			weatherView.setThickness(finger_thickness);
			weatherView.setSize(weather_size);
			weatherView.setTextheight(finger_textheight);
			
			fingerFrame.addView(weatherView, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			//--------------------------------------------------------------------------------------
						
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			
			content.addView(alfascreen, params);
			
			// The weather data is set last, after the view is attached and fully configured.
			weatherView.setWeather(weatheritem.getWeater());

			// onPrepared fires here only if the background is already prepared; otherwise the
			// listener is not called from this method.
			PREPCOMPLETE = true;
			if (BGPREPCOMPLETE && screeneventlistener != null)
				screeneventlistener.onPrepared();

		} catch (Exception e) {
			// Logs the item id and screen size with the message; the listener then gets
			// onPrepError instead of onPrepared.
			Eventlog.Logerror(0, TAG, "Player_weather()",
							"itemid:" + ((item != null) ? item.ItemID : "null")
									+ " w:" + width + " h:" + height
									+ " error:" + e.getMessage());
			if (screeneventlistener != null)
				screeneventlistener.onPrepError();
		}

	}
	

	/**
	 * Stop and reset to screen
	 */
	@Override
	public void stop() {
		if (weatherView != null)
			weatherView.clearWeather();
		content.removeAllViews();
		// Prepare must not run again after stop, because weatheritem is now null; the exception
		// from setWeather would go to onPrepError.
		weatheritem=null;

	}

}
