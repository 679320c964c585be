/*
 * Builds a black, vertically stacked splash layout with a centred "remote" label, and exposes both
 * the layout and full-size params for a caller.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ee.melvenia.travelmm.R;

public class Remote_splash
{
    public LinearLayout.LayoutParams splashparam;
    public LinearLayout splashscreen;

    public Remote_splash(Context context)
    {
        splashscreen = new LinearLayout(context);
        splashscreen.setBackgroundColor(context.getResources().getColor(R.color.black));
        splashscreen.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        splashscreen.setOrientation(LinearLayout.VERTICAL);
        // -1 by -1 is MATCH_PARENT in both directions. The params are only created here and not
        // applied, so the caller passes them when adding splashscreen.
        splashparam = new LinearLayout.LayoutParams(-1, -1);
        TextView txtsplash = new TextView(context);
        txtsplash.setText("remote");
        txtsplash.setTextAppearance(context, R.style.Player);
        txtsplash.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        splashscreen.addView(txtsplash);
    }
}
