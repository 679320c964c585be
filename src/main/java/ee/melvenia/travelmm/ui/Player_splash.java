/*
 * Shows a static splash screen: a black, centered layout with a dimmed splash image chosen by the
 * item type, which reports itself prepared at once. Only the loading variant ends by itself,
 * sending onComplete 3.5 seconds after Prepare; Prepare sends no completion for any other type.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.Itemtype;

public class Player_splash extends Player_screen {

    private static final String TAG = "Player_splash";
    /**
     * Replaces content with a new RelativeLayout that fills screen. Inside it goes a black,
     * vertical LinearLayout, sized to the frame, that centers the image. FULLSCREEN is cleared for
     * this screen.
     */
    public Player_splash(Context CTX, Playeritem itm, final int frameWidth, int frameHeight) {
        super(CTX,itm,frameWidth,frameHeight);
        item=itm;
        layoutparam = new RelativeLayout.LayoutParams(
                frameWidth,
                frameHeight);
        LinearLayout l = new LinearLayout(CTX);
        l.setBackgroundColor(CTX.getResources().getColor(R.color.black));
        l.setGravity(Gravity.CENTER);
        l.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        FULLSCREEN=false;
        ImageView img=new ImageView(CTX);
        Eventlog.Logerror(null,"Player_splash", "item type:"+item.TypeID);
        // Loading splash at half opacity, plain splash at a quarter; any other type leaves the
        // ImageView empty.
        if(item.TypeID== Itemtype.SPLASHLOADING) {
            img.setImageResource(R.drawable.splash_loading_musta_taustaga);
            img.setAlpha(0.5f);
        }
        else if(item.TypeID== Itemtype.SPLASH) {
            img.setImageResource(R.drawable.splash_musta_taustaga);
            img.setAlpha(0.25f);
        }

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        content = new RelativeLayout(mycontext);
        content.setContentDescription("splash");
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        screen.addView(content, param);

        l.addView(img,p);
        layoutparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        content.addView(l,layoutparam);
    }

    public void start(){
        super.start();
    }

    /**
     * Nothing needs loading, so onPrepared is reported right away. The no-argument Handler binds
     * to the calling thread's Looper, so that thread must have one, and the delayed onComplete
     * runs there 3500 ms later.
     */
    public void Prepare(){
        if(item.TypeID== Itemtype.SPLASHLOADING) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (screeneventlistener != null) {
                        screeneventlistener.onComplete();
                    }
                }
            }, 3500);
        }
        PREPCOMPLETE=true;
        if (screeneventlistener!=null){
            screeneventlistener.onPrepared();
        }
    }
}
