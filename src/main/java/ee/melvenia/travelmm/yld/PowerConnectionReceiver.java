/*
 * Exposes an onReceive method taking a Context and an Intent; calling it does nothing.
 */
package ee.melvenia.travelmm.yld;

import android.content.Context;
import android.content.Intent;

public class PowerConnectionReceiver {
    public void onReceive(Context context, Intent intent) {
    }
}
