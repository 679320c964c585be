package ee.melvenia.travelmm.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.yld.Utilities;

public class Web  extends Activity {
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        Intent in = getIntent();
        int screenOrientation = in.getIntExtra("orientation", 0);
        
        Utilities.OrientationChange(this, screenOrientation);
        setContentView(R.layout.web); 
			
		ActionBar bar = getActionBar();
        bar.setDisplayShowHomeEnabled(false);
        
        WebView mWebView = (WebView)findViewById(R.id.webView); 
        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every navigation inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

        }); 
        mWebView.getSettings().setJavaScriptEnabled(true);
        Bundle extras = getIntent().getExtras();
        
        if (extras!=null) {
            String address = (String)extras.get("siteaddress");
			mWebView.loadUrl("http://"+address);
        }
        
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	Utilities.ServiceUnlock(event, 0, null, this);
      // A touch in the lower left corner acts as the back key
      if(event.getRawX() < 100 && event.getRawY() > 500){
          // Down then up makes a full back press, which leaves the screen rather than going back
          // in the page history.
          dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
          dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      }
      return super.onTouchEvent(event);
    }		                

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Keys reach ServiceUnlock before the default handling, which still processes back.
    	Utilities.ServiceUnlock(null, keyCode, event, this);
        return super.onKeyDown(keyCode, event);
    }		                
    
}
