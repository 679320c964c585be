/*
 * Builds a world-clock page for a clock playlist item and keeps it ticking. Prepare reads the
 * clock list from the item and picks sizes, colours and backgrounds from ThemeID and from whether
 * a background picture is shown. It then builds a row of nested LinearLayouts with one analog view
 * (optionally framed by a FingerView) or one digital view per clock, and starts a Timer that
 * refreshes every view once a second. The clocks list holds the views in the same order as
 * clock.getClocks(), and updateClocks relies on that order. stop cancels the timer, and Close
 * calls it after the base class closes.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import ee.melvenia.travelmm.comp.AnalogClockView;
import ee.melvenia.travelmm.comp.ClockViewBase;
import ee.melvenia.travelmm.comp.DigitalClockView;
import ee.melvenia.travelmm.comp.FingerView;
import ee.melvenia.travelmm.lib.Clock;
import ee.melvenia.travelmm.lib.Clockinfo;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.lib.PlayeritemClock;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Player_worldclock extends Player_screen {
	protected static final String TAG = "Player_worldclock";

	/**
	 * Drawables are assigned only in Prepare, by theme or picture background; fields a theme
	 * doesn't set stay null, so the views that use them get no background.
	 */
	private GradientDrawable gd_clock_background;
	private GradientDrawable gd_clock_background_wpicture;
	private GradientDrawable gd_analogclock_background;
	private GradientDrawable gd_digitalclock_even;
	private GradientDrawable gd_digitalclock_odd;
		
	/**
	 * Created at the end of Prepare; stop cancels it and nulls it, so a non-null value means
	 * updates are scheduled.
	 */
	private Timer updateTimer;
	private PlayeritemClock clockitem;
	private Clock clock;
	/**
	 * Holds one view per entry of clock.getClocks(), at the same index, so updateClocks can
	 * address view i for clock i.
	 */
	private ArrayList<ClockViewBase> clocks = new ArrayList<ClockViewBase>();

	/**
	 * Defaults for the analog and finger styling, used as-is when ThemeID matches neither case in
	 * Prepare; a finger_thickness of 0 means no FingerView frame is built.
	 */
	private float analogclock_handsthickness = 0.05f;
	private float analogclock_size = 0.75f;
	private float analogclock_center = 0.4f;
	private boolean analogclock_thickhourmarks = false;
	private boolean analogclock_cityvisible = true;
	private boolean analogclock_datevisible = true;
	private float finger_thickness =0.75f;
	private float finger_center =0.35f;
	private int finger_color = Color.BLACK;
	private int finger_alpha = 200;

	// Side margins around the clock list (weights)
	private float left_side_width = 0;
	private float right_side_width = 0;
	

	
	public Player_worldclock(Context context,Playeritem item, int screenwidth,int screenheight) {
		super(context, item,screenwidth,screenheight);
		// The cast requires a PlayeritemClock; any other Playeritem makes the constructor throw
		// ClassCastException.
		clockitem = (PlayeritemClock)item;
		Eventlog.Logerror(null, TAG, "Player_worldclock");
		Eventlog.Logerror(null, TAG, "ThemeID:" + ThemeID);

	}
	
	public void start(){

		super.start();

		
	}
	
	public void Prepare(){
		super.Prepare();
		
		Eventlog.Logerror(null, TAG, "Prepare");
		
		try {
			// LOAD THE CLOCKS...
			int numclocks;
			try {
				// If this fails, numclocks falls back to 0, but the later clock.getClocks() calls
				// throw again and the outer catch reports onPrepError.
				clock = ((PlayeritemClock)item).getClock();
				numclocks = clock.getClocks().size();
				} catch (Exception err2){
				Eventlog.Logerror(0, TAG, "Prepare getClock(s)", "itemid:" + ((item!=null)?item.ItemID:"null") + " " + err2.getMessage());
				numclocks = 0;
			}
			
			// DEFINE THE THEMES
			
			switch (ThemeID) {
			
				// Theme 1 builds no finger frame, draws a larger, centred clock, and uses only a
				// dark translucent diagonal background; the analog and digital drawables stay
				// unset.
				case 1:
						
						finger_thickness =0f;
						analogclock_size=0.9f;
						analogclock_center=0.50f;
						analogclock_thickhourmarks = false;
						analogclock_cityvisible = true;
						analogclock_datevisible = true;
					
						gd_clock_background = new GradientDrawable(
								GradientDrawable.Orientation.BL_TR,
								new int[] { 
										Color.parseColor("#C0000000"),	// left-bottom
										Color.parseColor("#11000000"),	//right-top
								}); // Orientation
							
						gd_clock_background.setDither(true);				
					
					
					break;

				// Theme 2 uses thick hands and hour marks with no labels on the clock face,
				// because the city is shown as the finger text instead. It also replaces the
				// inherited gd_header_footer so that PrepareHeaderFooter below uses these colours.
				case 2:
						analogclock_handsthickness = 0.2f;
						analogclock_size = 0.42f;
						analogclock_center = 0.35f;
						analogclock_thickhourmarks = true;
						analogclock_cityvisible = false;
						analogclock_datevisible = false;
						finger_thickness =0.6f;
						finger_center =0.35f;
						finger_color = Color.BLACK;
						finger_alpha = 255;

					
					
						gd_clock_background = new GradientDrawable(
												GradientDrawable.Orientation.LEFT_RIGHT,
												new int[] { 
														Color.parseColor("#FF402282"),	// left
														Color.parseColor("#FF5E97D1"),	// right
												}); // Orientation
							
			
						gd_clock_background.setDither(true);


						gd_analogclock_background = new GradientDrawable(
								GradientDrawable.Orientation.LEFT_RIGHT,
								new int[] { 
										Color.parseColor("#FF948DC3"),	// left
										Color.parseColor("#FF91B0D9"),	// right
								}); // Orientation
			
	
						gd_analogclock_background.setDither(true);

						gd_digitalclock_odd = new GradientDrawable(
								GradientDrawable.Orientation.LEFT_RIGHT,
								new int[] { 
										Color.parseColor("#C009071D"),	// left
										Color.parseColor("#C0072131"),	// right
								}); // Orientation
			
	
						gd_digitalclock_odd.setDither(true);

						gd_digitalclock_even = new GradientDrawable(
								GradientDrawable.Orientation.LEFT_RIGHT,
								new int[] { 
										Color.parseColor("#FF402282"),	// left
										Color.parseColor("#FF5E97D1"),	// right
								}); // Orientation
			
	
						gd_digitalclock_even.setDither(true);
						
						gd_header_footer = new GradientDrawable(
								GradientDrawable.Orientation.LEFT_RIGHT,
								new int[] { 
										Color.parseColor("#FF402282"),	// left
										Color.parseColor("#FF5E97D1"),	// right
								}); // Orientation
			
						gd_header_footer.setDither(true);
					
					break;
			}
			
			// Background image present: use translucent backgrounds
			if(isBackgroundimage)
			{
						gd_clock_background_wpicture = new GradientDrawable(
								GradientDrawable.Orientation.BL_TR,
								new int[] { 
										Color.parseColor("#AA000000"),	// left-bottom
										Color.parseColor("#22000000"),	//right-top
								}); // Orientation
							
			
						gd_clock_background_wpicture.setDither(true);				
	
						
						// The clock area and the analog clocks share one translucent drawable
						// instance, and the finger is made more see-through so the picture shows
						// behind it.
						gd_clock_background = gd_clock_background_wpicture; 
						gd_analogclock_background = gd_clock_background_wpicture;
						finger_alpha = 175;



			}
			
			
			
			// HANDLE ONE LARGE CLOCK
			
			
			if(clockitem.Analog)				
				if(isPortrait || numclocks == 1)
					if(ThemeID==2){
							// Side margins apply only to analog clocks in theme 2 shown in
							// portrait or as a single clock. For example, portrait gives 0.10 +
							// 0.10, leaving the clock list a weight of 0.8; landscape gives 0.22 +
							// 0.22, leaving 0.56.
							if(isPortrait)
								{
								left_side_width = 0.10f;
								right_side_width = 0.10f;
								}
							else
								{
								left_side_width = 0.22f;
								right_side_width = 0.22f;
								}	
						}

			// HANDLE THE HEADER FOOTER
			PrepareHeaderFooter();	// Prepare regular header/footer
			Eventlog.Logerror(null, TAG, "geader & footer prepared");

			
				
			/* THIS IS HOW THE CLOCK PAGE STRUCTURE GOES:
			 * 
			 * LAYOUT(HORIZONTAL)
			 *   -LEFT SIDE SPACING (OBJECT 0 - OPTIONAL)
			 *   -CLOCK LIST (VERTICAL FOR PORTRAIT, HORIZONTAL FOR LANDSCAPE)
			 *      DIGITAL CLOCK (OBJECT 1)
			 *      ANALOGE CLOCKVIEW (INSIDE A FINGER VIEW FRAME) OBJECT 2
			 *     -REPEAT for every clock
			 *   -RIGHT SIDE SPACING (OBJECT 0 - OPTIONAL)
			 */
			
			LinearLayout clockList = new LinearLayout(mycontext);
			LinearLayout.LayoutParams lrp = null;
			// One LayoutParams object is shared by every clock view, so all clocks get the same
			// weight.
			LinearLayout.LayoutParams cblp = null;
			float clockwidth = 1f;

			
			LinearLayout lle = new LinearLayout(mycontext);	
			lle.setOrientation(LinearLayout.HORIZONTAL);

			// lle holds, in order, the optional left margin, the clock list and the optional right
			// margin, all sized by weight across its width.
			lle.setBackground(gd_clock_background);
			if(left_side_width>0f)
			{
				// Add an empty view (margin) to be able to see background better
				// NUMBER 0
						LinearLayout csa = new LinearLayout(mycontext);															    // NUMBER 0:left spacing linearlayout	
						lrp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,left_side_width);		    		// weight
						lle.addView(csa,lrp);	
						
			}

			// Equal weights split the list evenly; for example, 4 clocks give each one 0.25.
			clockwidth = 1f/ clock.getClocks().size();		

			// The 0 size in the stacking direction lets the weight alone decide each clock's
			// share: heights in portrait, widths in landscape.
			if(isPortrait){
				clockList.setOrientation(LinearLayout.VERTICAL);
				cblp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , 0,clockwidth);
			}
			else{
				clockList.setOrientation(LinearLayout.HORIZONTAL);
				cblp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT ,clockwidth);

			}
				
				
			// NUMBER 1: clock list
			lle.addView(clockList, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT, 1f - left_side_width - right_side_width));		    		// percentage	
		
			if(right_side_width>0f)
			{
						LinearLayout csb = new LinearLayout(mycontext);	// Add an empty view (margin) to be able to see background better
						// Only the right margin gets the translucent picture background, and only
						// in theme 2 with a background picture; the left margin stays bare.
						if(ThemeID==2&&isBackgroundimage){
							csb.setBackground(gd_clock_background_wpicture);
						}
						        // NUMBER 2:right spacing linearlayout	
						lrp = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT ,right_side_width);		    		// weight
						lle.addView(csb,lrp);
			}


			lrp =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT);
			
			// content is inherited from Player_screen and receives the whole clock area.
			content.addView(lle,lrp);

			for (int i=0; i< clock.getClocks().size(); i++)
			{				
					Eventlog.Logerror(null, TAG, "create Clock:" + (i+1)+ " of " + clock.getClocks().size() + " i:" + i);
					
				if(clockitem.Analog)
				{
					AnalogClockView ac = new AnalogClockView(mycontext);
					
					// Ids start at 200, so the third clock gets id 202.
					ac.setId(i+200);
					ac.setTextColor(ThemecolorText);
					ac.setLineSpacing(3);			

					ac.setTextColor(ThemecolorText);
					ac.setHandsColor(ThemecolorText);
					ac.setDotscolor(ThemecolorText);
					
					ac.setHandsthickness(analogclock_handsthickness);
					ac.setCenter(analogclock_center);
					ac.setSize(analogclock_size);
					ac.setThickquartermarks(analogclock_thickhourmarks);
						
					// Disable Date visibility if date is not known
					boolean datevisible = analogclock_datevisible;
					// A clock whose date string is empty never shows a date, even if the theme
					// enables it; the city label below works the same way.
					if(clock.getClocks().get(i).getDatestring().isEmpty())
						datevisible = false;
					
					// disable city, if not known
					boolean cityvisible = analogclock_cityvisible;
					if(clock.getClocks().get(i).City.isEmpty())
						cityvisible = false;
					

					
					// The visibility is decided for each clock from the theme flags and that
					// clock's own date and city.
					ac.setLabelsVisibility(cityvisible, datevisible);
					
					// The seconds hand is shown only when the format ends in "ss": for example,
					// "HH:mm:ss" shows it and "HH:mm" hides it.
					if(!clock.getClocks().get(i).Timeformat.endsWith("ss"))
						ac.setSecondsHandVisible(false);
					
					ac.setAutotext(true);
					// Sets the first values straight away; from then on the timer keeps them
					// current.
					ac.setData(clock.getClocks().get(i).getTimestring(), clock.getClocks().get(i).getDatestring(),
							clock.getClocks().get(i).Timeformat,clock.getClocks().get(i).City,clock.getClocks().get(i).Timezone);
			
					LinearLayout.LayoutParams alblp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT);
				
					Eventlog.Logerror(null, TAG, "finger_thickness:" + finger_thickness);
					// When a finger is drawn, the analog clock sits inside the FingerView, and the
					// FingerView carries the background and takes the clock's slot in the list.
					// Either way, ac itself goes into clocks, so updates reach the inner view.
					if(finger_thickness>0){
						FingerView cmp = new FingerView(mycontext);				                    
						cmp.Testcity=clock.getClocks().get(i).City;
				
						cmp.setThickness(finger_thickness);
						cmp.setCenter(finger_center);
						cmp.setAlpha(finger_alpha);
						cmp.setColor(finger_color);
											
						cmp.setFingertext(clock.getClocks().get(i).City);
						cmp.addView(ac,alblp);
						cmp.setBackground(gd_analogclock_background);
						clockList.addView(cmp,cblp);
				}
				else
				{
					ac.setBackground(gd_analogclock_background);
					clockList.addView(ac,cblp);
				} // else no finger View

					clocks.add(ac);
				} // if Analogue
				
				else
				{ // Not Analog
					DigitalClockView dc = new DigitalClockView(mycontext);
					dc.setTextColor(ThemecolorText);
					dc.setLineSpacing(3);
					dc.setPadding(5, 15, 5, 15);
					
					dc.setData(clock.getClocks().get(i).getTimestring(), clock.getClocks().get(i).getDatestring(),
							clock.getClocks().get(i).Timeformat,clock.getClocks().get(i).City,clock.getClocks().get(i).Timezone);
					dc.setAutotext(true);

					// alternate backgrounds by 1-based clock number
					if((i+1)%2==0)
						dc.setBackground(gd_digitalclock_even);
					else
						dc.setBackground(gd_digitalclock_odd);
					
					clocks.add(dc);
		        	clockList.addView(dc,cblp);
		        	
				} // else not analog
						
			
		    	
			} // for loop
			
			Eventlog.Logerror(null, TAG, "prep update timer");
			updateTimer = new Timer();
		    // The first run comes on the next whole second, e.g. after 655 ms when the current time
		    // ends in .345 s. After that it runs every 1000 ms.
		    final long timemodulo= 1000 - System.currentTimeMillis() % 1000;
		   
			// With a fixed rate, runs that start late are caught up, so the ticks stay aligned to
			// whole seconds instead of drifting.
			updateTimer.scheduleAtFixedRate(new TimerTask(){
				@Override 
				public void run(){
					updateClocks();	// posts the view updates to the UI thread
				}

			}, timemodulo,1000);

			
			
			// onPrepared fires here only if background preparation has already finished as well.
			PREPCOMPLETE = true;
			if(BGPREPCOMPLETE && screeneventlistener!=null){
				screeneventlistener.onPrepared();
							
			}

			
		} catch (Exception e) {
				// Any failure while building the layout lands here; the timer may then never have
				// been created, and the listener gets onPrepError.
				Eventlog.Logerror(0, TAG, "Prepare", "itemid:" + ((item!=null)?item.ItemID:"null") + " " + e.getMessage());
				if(screeneventlistener!=null){screeneventlistener.onPrepError();}

		}
		
		Eventlog.Logerror(null, TAG, "prep COMPLETE");
		
	}





	/**
	 * Runs on the Timer's thread. It reads each clock's current strings there and copies them into
	 * finals, so each posted Runnable applies a snapshot on the UI thread. The cast requires
	 * mycontext to be an Activity.
	 */
	private void updateClocks() {
    	for (int i=0; i< clock.getClocks().size(); i++)
		{
			final int index=i;

			Clockinfo cl = clock.getClocks().get(i);
			
			final String txt = cl.getTimestring();
			final String date = cl.getDatestring();
			final String city = cl.City;
			final String format = cl.Timeformat;
			final String tz = cl.Timezone;

				((Activity) mycontext).runOnUiThread(
					     new Runnable() {
					      public void run() {
					    	  clocks.get(index).setData(txt, date, format,city,tz);
					      }
					    }
					  );

			
		} // for loop end
		
	}
    
		/**
		 * Nulling the timer makes repeated calls do nothing; Runnables already posted to the UI
		 * thread can still run after cancel.
		 */
		public void stop(){
			if (updateTimer != null) {
				updateTimer.cancel();
				updateTimer = null;
				}

		}

		public void Close(){
			super.Close();

			stop();			
		}

		

	
	
}
