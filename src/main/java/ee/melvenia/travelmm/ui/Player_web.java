/*
 * Shows a web page item in a WebView that fills content. The constructor configures the WebView
 * from the item: JavaScript is off when urlbehaviour is 2, and a desktop user agent is used on
 * request. It also installs a client whose page-finished callback runs the item's URL actions and
 * reports onPrepared. Main-frame load errors with a known code report onError or onPrepError,
 * depending on PREPCOMPLETE. Prepare loads either a saved .mht file from the public Downloads
 * folder or the item's URL, and start schedules periodic reloads when the item's refresh is
 * positive. stop ends both by cancelling every posted callback and destroying the WebView.
 */
package ee.melvenia.travelmm.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.lib.PlayeritemWeb;
import ee.melvenia.travelmm.lib.PlayeritemWeb.UrlAction;

@SuppressLint("SetJavaScriptEnabled")
public class Player_web extends Player_screen {

	protected static final String TAG = "ui.Player "
			+ Player_web.class.getSimpleName();
	private WebView web;
	private Handler mRefreshHandler;
	private String url;
	private int retries = 3;
	private int retry = 0;
	private int timeout = 60000;
	private PlayeritemWeb playeritemWeb;
	private boolean pagefinished = false;

	/**
	 * Reloads the page and re-posts itself every getRefresh() milliseconds, e.g. 30000 gives a
	 * reload every 30 s, until stop cancels it and sets the handler to null.
	 */
	Runnable mRefreshChecker = new Runnable() {
		public void run() {
			Eventlog.Logerror(null, TAG, "web refresh()");
			try {
				// The null checks end the loop if stop has already run.
				if (web!=null && mRefreshHandler!=null) {
					web.reload();
					mRefreshHandler.postDelayed(mRefreshChecker, playeritemWeb.getRefresh());
				}
			} catch (Exception e) {
				Eventlog.Logerror(1, TAG,
						e.getMessage(), "web refresh()", e, item.ItemID,
						item.ItemchildID);
				if (screeneventlistener != null)
					screeneventlistener.onError();
			}
		}
	};


	/**
	 * Builds, configures and attaches the WebView but loads nothing; loading waits for Prepare.
	 */
	public Player_web(Context context, Playeritem item, int _screenwidth, int _screenheight) {
		super(context, item, _screenwidth, _screenheight);

		PrepareHeaderFooter();

		playeritemWeb = (PlayeritemWeb) item;

		// runAction only fires actions whose runcounter is 0, so resetting the counters lets each
		// action run once more on this screen.
		playeritemWeb.clearRuncounter();  // clear action run counters

		// The no-argument Handler posts to the looper of the thread running the constructor.
		mRefreshHandler = new Handler();

		try {
			// A failed creation is only logged here; web then stays null, and the getSettings call
			// below throws out of the constructor.
			web = new WebView(context);
		} catch (Exception wse) {
			Log.e(TAG, "WSE:" + wse.getMessage());
		}

		Eventlog.Logerror(null, TAG, "width:" + width);
		Eventlog.Logerror(null, TAG, "height:" + height);

		WebSettings settings = web.getSettings();

		// url behaviour 2 runs without javascript
		if (playeritemWeb.getUrlbehaviour() != 2) {
			Eventlog.Logerror(4, TAG, "enable Javascript");
			settings.setJavaScriptEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
		} else {
			Eventlog.Logerror(4, TAG, "disable Javascript");
			settings.setJavaScriptEnabled(false);
			settings.setJavaScriptCanOpenWindowsAutomatically(false);
		}

		// Overview mode with a wide viewport zooms the page out to fit the view's width.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		if (Build.VERSION.SDK_INT<18) {
			settings.setSavePassword(false);
		}
		settings.setSaveFormData(false);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		// Cached resources are used whenever available, even if expired, so a refresh reload can
		// show the cached copy.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		settings.setAllowFileAccess(true);
		settings.setAllowUniversalAccessFromFileURLs(true);
		settings.setAllowContentAccess(true);
		settings.setBlockNetworkLoads(false);
		settings.setBuiltInZoomControls(false);

		if (Build.VERSION.SDK_INT >= 26) {
			settings.setSafeBrowsingEnabled(false);
		}

		// Desktop mode sends a fixed desktop-browser user agent instead of the default mobile one.
		if (playeritemWeb.getUrldesktopmode())
			settings.setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");


		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
														 SslErrorHandler sslErrorHandler,
														 SslError sslError) {

				// Every certificate error cancels the load instead of proceeding.
				sslErrorHandler.cancel();
			}


			// Fires for every finished page, including reloads and pages opened by actions, so
			// actions are rechecked and onPrepared can be reported more than once.
			public void onPageFinished(WebView view, String url) {
				pagefinished = true;
				
				// PROCEED ACTIONS
				Eventlog.Logerror(null, TAG, "webBrowser onPageFinished:" + url);
				Eventlog.Logerror(null, TAG, "webBrowser dim w x h:" + view.getWidth() + "x" + view.getHeight());

				// RUNACTIONS
				runActions(url);

				// SCRREN HANDLING
				PREPCOMPLETE = true;
				if (screeneventlistener != null)
					screeneventlistener.onPrepared();
			}

			@TargetApi(23)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				Eventlog.Logerror(4, TAG, "onReceivedError 1");
				super.onReceivedError(view, request, error);
				// Errors of subresources such as images or scripts are ignored; only a failed main
				// page is reported.
				if (!request.isForMainFrame()) return;
				Uri requestUrl = request.getUrl();
				handleError(view, error.getErrorCode(),
						error.getDescription().toString(), requestUrl);
			}

			@SuppressWarnings("deprecation")
			public void onReceivedError(WebView view, int errorCode,
																	String description, String failingUrl) {
				Eventlog.Logerror(TAG, "onReceivedError 1");
				super.onReceivedError(view, errorCode, description, failingUrl);
				// From API 23 the overload above handles errors, so this older callback returns
				// early to avoid reporting the same error twice.
				if (Build.VERSION.SDK_INT >= 23) return;
				Uri requestUrl = Uri.parse(failingUrl);
				handleError(view, errorCode, description, requestUrl);
			}

			// Turns known WebViewClient error codes into text. For an unlisted code the message
			// stays null, so only the description is logged and the listener is not told.
			private void handleError(WebView view, int errorCode,
															 String description, Uri requestUrl) {
				String host = requestUrl.getHost();
				String scheme = requestUrl.getScheme();
				String message;

				Eventlog.Logerror("WEB", "errro:" + description);

				if (errorCode == ERROR_AUTHENTICATION) {
					message = "User authentication failed on server";
				} else if (errorCode == ERROR_TIMEOUT) {
					message = "The server is taking too much time to communicate. Try again later.";
				} else if (errorCode == ERROR_TOO_MANY_REQUESTS) {
					message = "Too many requests during this load";
				} else if (errorCode == ERROR_UNKNOWN) {
					message = "Generic error";
				} else if (errorCode == ERROR_BAD_URL) {
					message = "Check entered URL..";
				} else if (errorCode == ERROR_CONNECT) {
					message = "Failed to connect to the server";
				} else if (errorCode == ERROR_FAILED_SSL_HANDSHAKE) {
					message = "Failed to perform SSL handshake";
				} else if (errorCode == ERROR_HOST_LOOKUP) {
					message = "Server or proxy hostname lookup failed";
				} else if (errorCode == ERROR_PROXY_AUTHENTICATION) {
					message = "User authentication failed on proxy";
				} else if (errorCode == ERROR_REDIRECT_LOOP) {
					message = "Too many redirects";
				} else if (errorCode == ERROR_UNSUPPORTED_AUTH_SCHEME) {
					message = "Unsupported authentication scheme (not basic or digest)";
				} else if (errorCode == ERROR_UNSUPPORTED_SCHEME) {
					message = "unsupported scheme";
				} else if (errorCode == ERROR_FILE) {
					message = "Generic file error";
				} else if (errorCode == ERROR_FILE_NOT_FOUND) {
					message = "File not found";
				} else if (errorCode == ERROR_IO) {
					message = "The server failed to communicate. Try again later.";
				} else {
					message = null;
				}

				// Before the first page has finished this counts as a preparation failure;
				// afterwards it is a runtime error.
				if (message != null) {
					Eventlog.Logerror("WEB", "" +message);
					Eventlog.Logerror(1, TAG, message, null);
					if (screeneventlistener != null)
						if (PREPCOMPLETE) screeneventlistener.onError();
						else screeneventlistener.onPrepError();

				}
			}
			
			/**
			 * Loads every requested url in this same view.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Eventlog.Logerror(null, TAG, "start load:" + url);
				// Returning true keeps the navigation in this WebView rather than letting the
				// system open another app.
				view.loadUrl(url);
				return true;
			}
		});

		web.setFocusable(false);
		web.setClickable(false);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Pinning all four edges makes the WebView cover the whole content area.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		content.addView(web, params);

		this.item = item;

		Eventlog.Logerror(null, TAG, "webBrowser add to screen");
		// getWidth and getHeight read 0 until the view is laid out, which happens after the
		// constructor returns.
		Eventlog.Logerror(null, TAG, "webBrowser dim w x h:" + web.getWidth() + "x" + web.getHeight());

		Eventlog.Logerror(null, TAG, "webBrowser after set dim w x h:" + web.getWidth() + "x" + web.getHeight());
		

	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// SCREEN LOGIC
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Loads url
	 */
	private void LoadUrl() {
		try {
            // A load failure is only logged; no listener is notified.
            web.loadUrl(item.getUrl());
		} catch (Exception e) {
			Eventlog.Logerror(1, TAG, "LoadUrl loading error:" + item.getUrl());
		}
	}

	/**
	 * Starts play
	 */
	@Override
	public void start() {
		super.start();

		// The first reload comes one refresh interval after start, e.g. 60000 ms, and
		// mRefreshChecker then re-posts itself at the same interval.
		if (playeritemWeb.getRefresh()>0) {
			mRefreshHandler.postDelayed(new Runnable() {
				public void run() {
					mRefreshChecker.run();
				}
			} ,playeritemWeb.getRefresh());
		}

	}

	@Override
	public void Prepare() {
		super.Prepare();
		// Behaviour 2 loads the saved archive named after the item id, e.g. ItemID 42 opens 42.mht
		// in the public Downloads directory, and JavaScript is already off for it.
		if (                                                     // IF Offline no need to load webpage
			(((PlayeritemWeb) item).getUrlbehaviour() == 2)
			)
		{
			String currentDBPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
			Eventlog.Logerror(null, TAG, "start load from cache:" +
					currentDBPath + "/" + item.ItemID + ".mht");
			web.loadUrl("file:///" +
					currentDBPath +
					"/" + item.ItemID + ".mht");

		} else {
			Eventlog.Logerror(null, TAG, "start load url:" + item.getUrl());
			url = item.getUrl();
			LoadUrl();
		}

	}
	
	/**
	 * Runs one action if it has not run yet
	 * @param action UrlAction whose action will be run
	 */
	private void runAction(UrlAction action) {
		// Each action fires at most once per screen, since runcounter goes up only after loadUrl
		// returns without throwing.
		if (action.runcounter==0) { // only actions that have not run yet
			String finalinput = null;
			
			// Element and value are escaped because they are inserted into single-quoted
			// JavaScript strings. For name, class and tagname searches only the first match, [0],
			// is affected.
			String element = jsEscape(action.getElement());
			String value = jsEscape(action.getValue());
			switch (action.getAction()) {
			case "set":
				// SET VALUE OF FIELD
				if (action.getSearchtype().equals("id"))
					finalinput = "javascript:(function(){document.getElementById('"
							+ element
							+ "').value = '" + value + "';}())";
				else if (action.getSearchtype().equals("name"))
					finalinput = "javascript:(function(){document.getElementsByName('"
							+ element
							+ "')[0].value = '" + value + "';}())";
				else if (action.getSearchtype().equals("class"))
					finalinput = "javascript:(function(){document.getElementsByClassName('"
							+ element
							+ "')[0].value = '" + value + "';}())";
				else if (action.getSearchtype().equals("tagname"))
					finalinput = "javascript:(function(){document.getElementsByTagName('"
							+ element
							+ "')[0].value = '" + value + "';}())";
				break;
			case "submit":
				// SUMBIT FORM(S) IN DOCUMENT
				if (action.getSearchtype().equals("id"))
					finalinput = "javascript:(function(){document.getElementById('"
							+ element
							+ "').submit();}())";
				else if (action.getSearchtype().equals("name"))
					finalinput = "javascript:(function(){document.getElementsByName('"
							+ element
							+ "')[0].submit();}())";
				else if (action.getSearchtype().equals("class"))
					finalinput = "javascript:(function(){document.getElementsByClassName('"
							+ element
							+ "')[0].submit();}())";
				else if (action.getSearchtype().equals("tagname"))
					finalinput = "javascript:(function(){document.getElementsByTagName('"
							+ element
							+ "')[0].submit();}())";
				break;
			case "click":
				// EMULATE CLICK FOR ELEMENT (BUTTON)
				if (action.getSearchtype().equals("id"))
					finalinput = "javascript:(function(){document.getElementById('"
							+ element + "').click();}())";
				else if (action.getSearchtype().equals("name"))
					finalinput = "javascript:(function(){document.getElementsByName('"
							+ element
							+ "')[0].click();}())";
				else if (action.getSearchtype().equals("class"))
					finalinput = "javascript:(function(){document.getElementsByClassName('"
							+ element
							+ "')[0].click();}())";
				else if (action.getSearchtype().equals("tagname"))
					finalinput = "javascript:(function(){document.getElementsByTagName('"
							+ element
							+ "')[0].click();}())";
				break;
			case "url":
				// GOTO URL
				finalinput = action.getValue();
				break;
			case "script":
				// RUN ACTUAL SCRIPT
				finalinput = "javascript:" + action.getValue()
						+ ";";
				break;
			case "hide":
				// HIDE SELECTED ITEM
				if (action.getSearchtype().equals("id"))
					finalinput = "javascript:(function(){document.getElementById('"
							+ element
							+ "').style.display = 'none';}())";
				else if (action.getSearchtype().equals("name"))
					finalinput = "javascript:(function(){document.getElementsByName('"
							+ element
							+ "')[0].style.display = 'none';}())";
				else if (action.getSearchtype().equals("class"))
					finalinput = "javascript:(function(){document.getElementsByClassName('"
							+ element
							+ "')[0].style.display = 'none';}())";
				else if (action.getSearchtype().equals("tagname"))
					finalinput = "javascript:(function(){document.getElementsByTagName('"
							+ element
							+ "')[0].style.display = 'none';}())";
			}
			// If web is gone the action is skipped and its counter stays 0.
			if (web!=null) {
				try {
					web.loadUrl(finalinput);
					Eventlog.Logerror(null, TAG, "############ RUNACTION:" + finalinput);
					action.runcounter++;
				} catch (Exception e) {
					Eventlog.Logerror(0, TAG, "runAction", null, e, item.ItemID, item.ItemchildID);
				}
			}
		}
	}
	
	/**
	 * Backslashes are doubled before quotes are escaped, so the added backslashes are not doubled
	 * again; e.g. O'Neil becomes O\'Neil. Null passes through, and concatenation then inserts the
	 * text null.
	 */
	private static String jsEscape(String s) {
		if (s == null) return null;
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Run actions - if needed
	 * @param currentUrl actual url the page is on
	 */
	private void runActions(String currentUrl) {
		// A null trigger URL matches every finished page; otherwise the current URL must start
		// with it.
		if (playeritemWeb.isUrlactions()) {
			for (final UrlAction action : playeritemWeb.getUrlActions()
					.get()) {
				if (action.getTriggerurl()==null || currentUrl.startsWith(action.getTriggerurl().toString())) {
					if (action.getDelay()==0) {
						runAction(action);
					} else {
						// Delays are in seconds, e.g. 5 posts the action after 5000 ms. A second
						// page finish can post another copy, but the runcounter check lets only
						// the first run. Once stop has nulled the handler, delayed actions are
						// dropped.
						if (mRefreshHandler != null) mRefreshHandler.postDelayed(new Runnable() {

							public void run() {
								runAction(action);
							}
						}, action.getDelay() * 1000);
					}
				}

			}
		}

	}

	/**
	 * Stop and reset to screen
	 */
	@Override
	public void stop() {
		if (mRefreshHandler!=null) {
			// A null token removes every pending callback on this handler: the refresh loop and
			// all delayed actions.
			mRefreshHandler.removeCallbacksAndMessages(null);
			mRefreshHandler = null;
		}
		if (web!=null) {
			try {
				// The WebView is detached from its parent before destroy is called on it.
				content.removeView(web);
				web.removeAllViews();
				web.destroy();
			} catch(Exception e){
				Eventlog.Logerror(0, TAG, "stop", e.getMessage());
			}
		}
	}

	/**
	 * Closes resources
	 */
	@Override
	public void Close() {
		// The base class closes first, then stop cancels callbacks and destroys the WebView.
		super.Close();
		stop();
	}

}
