package ee.melvenia.travelmm;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's web engine: Robolectric's WebView loads nothing, so, as Android does once a page is
 * in, each load reports the page started, loaded and finished to the view's clients on the main
 * thread. Registered for every run in robolectric.properties.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
	@Implementation
	@Override
	protected void loadUrl(String url) {
		performSuccessfulPageLoadClientCallbacks(); // sets how the next loads end: they report the page to the clients
		super.loadUrl(url);
	}
}
