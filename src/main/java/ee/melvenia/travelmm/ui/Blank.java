/*
 * Activity that fades in the blank layout, using the orientation from the intent's orientation
 * extra (0 if absent). It also adjusts system UI, starts the screenshot helper and clears
 * keep-screen-on so the display may sleep.
 */
package ee.melvenia.travelmm.ui;

import android.os.Bundle;
import android.view.WindowManager;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.yld.Utilities;

public class Blank extends Player_base {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      overridePendingTransition(R.anim.fadein, R.anim.fadeout);
      int orientationid = getIntent().getIntExtra("orientation", 0);
      Utilities.OrientationChange(this,orientationid);
      setContentView(R.layout.blank);
      getWindow().getDecorView().setSystemUiVisibility(6);
      Utilities.startScreenshot(this, 7);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   }
}
