/*
 * Shows the update splash layout with fade-in and fade-out transitions and holds no other logic.
 */
package ee.melvenia.travelmm.update;

import android.app.Activity;
import android.os.Bundle;

import ee.melvenia.travelmm.R;

public class Splash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updatesplash);
   		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    } 
}
