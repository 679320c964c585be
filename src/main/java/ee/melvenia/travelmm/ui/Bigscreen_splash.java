/*
 * Builds a black, vertically stacked, centered LinearLayout holding one text label styled with
 * R.style.Player. splashparam gives whoever adds this view full-size layout parameters.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ee.melvenia.travelmm.R;

public class Bigscreen_splash {
    public LinearLayout splashscreen;
    public LinearLayout.LayoutParams splashparam;
    public Bigscreen_splash(Context context)
    {
       splashscreen = new LinearLayout(context);
       splashscreen.setBackgroundColor(context.getResources().getColor(R.color.black));
       splashscreen.setGravity(Gravity.CENTER);
       splashscreen.setOrientation(LinearLayout.VERTICAL);
       splashparam = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

       TextView sub = new TextView(context);
       // Fixed label text, not taken from a string resource.
       sub.setText("bigscreen");
       sub.setTextAppearance(context, R.style.Player);
       sub.setGravity(Gravity.CENTER);
       splashscreen.addView(sub);
    }
}
