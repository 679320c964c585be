/*
 * Shows the seat number stored under "number" in the private options preferences, or "-" when none
 * is stored, and keeps the screen on while it is shown.
 */
package ee.melvenia.travelmm.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.yld.Utilities;

public class Seatnumber extends Player_base
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int orientation = getIntent().getIntExtra("orientation", 0);
        // The orientation extra defaults to 0 when absent and is applied before setContentView
        // inflates the layout.
        Utilities.OrientationChange(this,orientation);

        setContentView(R.layout.activity_seatnumber);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences options = getSharedPreferences("ee.melvenia.travelmm.options", MODE_PRIVATE);
        TextView number = (TextView) findViewById(R.id.lblSeatnumber);
        number.setText(options.getString("number", "-"));
    }
}
