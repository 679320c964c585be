/*
 * Builds a black, full-size overlay with a centred "loading..." label; the caller attaches
 * loadingscreen to a parent using loadingparam.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ee.melvenia.travelmm.R;

public class Bigscreen_loading {
	public LinearLayout loadingscreen;
	public LinearLayout.LayoutParams loadingparam;
	
	public Bigscreen_loading(Context context){
		loadingscreen = new LinearLayout(context);
		loadingscreen.setBackgroundColor(context.getResources().getColor(R.color.black));
		loadingscreen.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		loadingscreen.setOrientation(LinearLayout.VERTICAL);
		
		// MATCH_PARENT in both directions makes the overlay cover whichever layout it is added to,
		// whether _main or a slot frame.
		loadingparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		TextView txt = new TextView(context);
		txt.setText("loading...");
		txt.setTextAppearance(context, R.style.Playerloading);
		txt.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		
		loadingscreen.addView(txt);
	}
}
