/*
 * Activity that fills the window with a LinearLayout holding a single FingerView, built in code
 * without a layout resource.
 */
package ee.melvenia.travelmm.ui;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.comp.FingerView;

public class Player_test extends Player_base {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout mLnLayout = new LinearLayout(this);
        LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        TextView ttest = new TextView(this);
        ttest.setText("testime");
        ttest.setTextAppearance(this, R.style.RSStitle);
        // The FingerView is added after the layout is set as content; adding it to the attached
        // layout still shows it.
        this.setContentView(mLnLayout, rlParams);


        FingerView fingerView=new FingerView(this);
        mLnLayout.addView(fingerView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
