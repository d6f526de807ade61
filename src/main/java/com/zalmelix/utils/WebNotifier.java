/*
 * Shows a full-screen dialog that loads a web page, hands links with a custom scheme prefix back
 * to the host app, and can be muted for the rest of the day. init must run first, because
 * showNotifier and the dialog read the static activity, prefix and listener it stores. With a skip
 * id, showNotifier checks a per-day mute in private SharedPreferences, then probes the page on a
 * worker thread and opens the dialog on the UI thread only after an HTTP 200. The skip button
 * writes today's stamp under that id, which the same check later compares against.
 */
package com.zalmelix.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WebNotifier extends Dialog {
	public interface Listener {
		void onAppUrl(WebNotifier notifier, String url);
	}
	
	/**
	 * Shared by every instance; set only by init and used for preferences, UI-thread posting and
	 * as the dialog context.
	 */
	private static Activity _activity;
	private static String _appProto = null;
	private static Listener _listener = null;
	
	private View _mainLayer;
	private TextView _title;
	private View _menuButton;
	private WebView _webView;
	private View _closeButton;
	private View _skipButton;
	private View _bottomLayer;
	
	private String _url;
	/**
	 * Preferences key for the daily mute; null or empty turns off both the mute check and the
	 * bottom bar.
	 */
	private String _todayskipid;
	
	public static void init(Activity activity, String appProto, Listener listener) {
		_activity = activity;
		_appProto = appProto;
		_listener = listener;
	}
	
	public static void showNotifier(final String urlHost, final String skipid)
	{
		// Without a skip id, the dialog is shown directly on the calling thread, with no
		// reachability probe.
		if(skipid==null || skipid.isEmpty()) {
			new WebNotifier(_activity, urlHost, skipid).show();
			return;
		}
		
		// Digits come from Locale.US, so stored and compared stamps match whatever the device
		// locale is; a new day gives a new string, so the mute lapses.
		String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		SharedPreferences prefs = _activity.getSharedPreferences(_activity.getPackageName() + ".Notifier", Context.MODE_PRIVATE);
		// A missing key yields "", which never equals a stamp, so an unseen id is shown.
		if(prefs.getString(skipid, "").equalsIgnoreCase(date))
			return;

		// Only show the notifier if the page is reachable
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(urlHost);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					// Only connecting is limited to one second; any failure lands in the catch and
					// the dialog stays hidden.
					conn.setConnectTimeout(1000);
					// Redirects are followed by default, so only a final 200 opens the dialog.
					if(conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
						// Dialog creation is posted back because the worker thread cannot show UI.
						_activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new WebNotifier(_activity, urlHost, skipid).show();								
							}
						});
					}
					conn.disconnect();
				}
				catch(Exception e) {
				}
			}
		}).start();
	}
	
	public static void hideNotifier()
	{
	}
	
	protected WebNotifier(Context context, String url, String skipid) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		_url = url;
		_todayskipid = skipid;
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(PackageUtil.getResourceId("web_notifier", "layout"));
		initViewObjects();
	}
    
    void initViewObjects() {
		_mainLayer = findViewById(PackageUtil.getResourceId("com_zalmelix_notifier_main_layer", "id"));
		_title = (TextView) findViewById(PackageUtil.getResourceId("com_zalmelix_notifier_title", "id"));
		_menuButton = findViewById(PackageUtil.getResourceId("com_zalmelix_notifier_menu_button", "id"));
		
		_webView = (WebView) findViewById(PackageUtil.getResourceId("com_zalmelix_notifier_webview", "id"));
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		_webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		_webView.getSettings().setLoadWithOverviewMode(true);
		_webView.getSettings().setUseWideViewPort(true);
		_webView.getSettings().setAllowFileAccess(false);
		_webView.getSettings().setSupportMultipleWindows(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			_webView.getSettings().setAllowFileAccessFromFileURLs(false);
			_webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			_webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

		_webView.setWebChromeClient(new WebChromeClient());
		_webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Matches only URLs strictly longer than the prefix that start with it, so
				// "myapp:" matches "myapp:open" but not "myapp:" alone; a match is consumed even
				// when no listener is set.
				if(_appProto!=null && url.length()>_appProto.length() && _appProto.equals(url.substring(0, _appProto.length()))) {
					if(_listener!=null)
						_listener.onAppUrl(WebNotifier.this, url);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				_title.setText(view.getTitle());
				// The menu button works as a return-to-start control, so it is hidden only while
				// the start URL is displayed.
				if(url.equals(_url))
					_menuButton.setVisibility(View.INVISIBLE);
				else
					_menuButton.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Failures on later pages keep the dialog open; only a failure of the start URL
				// closes it.
				if(failingUrl.equals(_url))
					dismiss();
			}
		});
		
		_closeButton = findViewById(PackageUtil.getResourceId("com_zalmelix_notifier_btn_close", "id"));
		_closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		_skipButton = findViewById(PackageUtil.getResourceId("com_zalmelix_notifier_chk_todayskip", "id"));
		_skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_todayskipid!=null && !_todayskipid.isEmpty()) {
					SharedPreferences prefs = _activity.getSharedPreferences(_activity.getPackageName() + ".Notifier", Context.MODE_PRIVATE);
					String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
					SharedPreferences.Editor edit = prefs.edit();
					// Saves today's stamp under the skip id, so showNotifier skips this id until
					// the date changes.
					edit.putString(_todayskipid, date);
					edit.commit();
					edit.apply();
				}
				dismiss();
			}
		});
		
		_bottomLayer = findViewById(PackageUtil.getResourceId("com_zalmelix_notifier_bottom", "id"));
		if(_todayskipid!=null && !_todayskipid.isEmpty())
			_bottomLayer.setVisibility(View.VISIBLE);
		else
			_bottomLayer.setVisibility(View.GONE);
		
		_menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the start URL; onPageFinished will then keep the button hidden.
				_menuButton.setVisibility(View.INVISIBLE);
				_webView.loadUrl(_url);
			}
		});

		// The URL serves as the title until the first page finishes and replaces it with the page
		// title.
		_title.setText(_url);
		_menuButton.setVisibility(View.INVISIBLE);
		_webView.loadUrl(_url);
    }
}
