/*
 * Shows a download screen and drives the expansion-file download service until a main and a patch
 * file of the recorded size are both on disk, then tells the listener.
 * checkUpdateForExpansionFiles is the entry point: it completes at once when the feature flag is
 * off or the files already check out; otherwise it builds the one shared view, which becomes the
 * activity's content and starts the service on the UI thread. The service then reports through the
 * IDownloaderClient callbacks, which update the tip text and progress bar. The completed state
 * re-reads the files and calls completedDownload, which tears the view down and clears the shared
 * instance, while the static mainFile and patchFile keep the last verified paths.
 */
package com.zalmelix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloadInfo;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.zalmelix.mom.ExpansionFileDownloaderService;
import com.zalmelix.mom.MOMLib;

import java.io.File;
import java.text.DecimalFormat;

public class ExpansionFileDownloader
extends LinearLayout
implements IDownloaderClient 
{
	public static final String EXPANSION_FILE_SKIP_PERM = "com.zalmelix.permission.FULL_DOWNLOAD";
	public static final String WELCOME_WEB_URL = "file:///android_asset/trailer.html";

	/**
	 * Set only by checkUpdateForExpansionFiles and cleared only by completedDownload; while it is
	 * non-null a further check builds no second view.
	 */
	private static ExpansionFileDownloader instance;
	/**
	 * Non-null only after updateExpansionFileName found both files at their recorded sizes;
	 * completedDownload passes them to the listener only when both are set.
	 */
	private static File mainFile = null;
	private static File patchFile = null;

	public static ExpansionFileDownloader getSharedInstance()
	{
		return instance;
	}
	
	private ProgressBar progressBar;
	private TextView tipText;
	private WebView webView;
	private View downloadUI;
	private View alertIcon;
	private View runIcon;

	private Activity activity = null;
	private IDownloaderService mRemoteService;
    /**
     * Created only when the service reports that work is needed, and dropped again on completion;
     * the static connect and disconnect do nothing while it is null.
     */
    private IStub mDownloaderClientStub = null;
	private ExpansionFileListener listener;

    /**
     * Inflates the layout into this view, switches the activity to the Holo theme and makes this
     * view its whole content, so it needs the UI thread and a live activity. PackageUtil must
     * already be initialised, since every resource id comes from it.
     */
    public ExpansionFileDownloader(Activity activity, ExpansionFileListener listener)
    {
    	super(activity);
    	this.listener = listener;
    	this.activity = activity;
    	
    	int layoutId = PackageUtil.getResourceId("download_view", "layout");
    	downloadUI = View.inflate(activity, layoutId, this);

    	activity.setTheme(android.R.style.Theme_Holo);
    	activity.setContentView(this);
    	initViewObjects();
    }
    
    void initViewObjects()
    {
    	webView = (WebView)
    		downloadUI.findViewById(PackageUtil.getResourceId("com_zalmelix_downloader_webview", "id"));
        webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    	// Wide viewport together with overview mode zooms the page out to fit the view width.
    	webView.getSettings().setLoadWithOverviewMode(true);
    	webView.getSettings().setUseWideViewPort(true);
    	webView.getSettings().setAllowFileAccess(true);
    	webView.getSettings().setSupportMultipleWindows(true);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    	{
    		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
    	}
        // The media gesture setting only exists from API 17 on, which is why this check is
        // strictly greater than JELLY_BEAN (16).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
        {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		// Loaded after all settings so the trailer page runs with scripts and media autoplay
		// already enabled.
		webView.loadUrl(WELCOME_WEB_URL);

		alertIcon = downloadUI.findViewById(PackageUtil.getResourceId("com_zalmelix_downloader_alerticon", "id"));
		runIcon = downloadUI.findViewById(PackageUtil.getResourceId("com_zalmelix_downloader_runicon", "id"));
		// Starts in the running state; setTipMessage later swaps these two icons for error
		// messages.
		runIcon.setVisibility(View.VISIBLE);
		alertIcon.setVisibility(View.GONE);
		
		tipText = (TextView)
		        downloadUI.findViewById(PackageUtil.getResourceId("com_zalmelix_downloader_tiptext", "id"));
		progressBar = (ProgressBar)
		        downloadUI.findViewById(PackageUtil.getResourceId("com_zalmelix_downloader_progressbar", "id"));
		progressBar.setProgress(0);
    }
    
    /**
     * Stops the trailer page before completedDownload empties this layout.
     */
    void release()
    {
		webView.stopLoading();
		webView.loadUrl("");
    }
    
    /**
     * The only button is the localized ok string; with no click listener it just dismisses the
     * dialog.
     */
    void showAlert(String title, String content)
    {
        new AlertDialog.Builder(activity)               
        .setIcon(android.R.drawable.ic_dialog_alert)                
        .setTitle(title)         
        .setMessage(content)        
        .setNegativeButton(PackageUtil.getResourceString("ok"), null)    
        .show();
    }
	
    /**
     * Forwards to the stub of the shared instance and does nothing when there is no download view
     * or no stub yet.
     */
    public static void connect(Context context)
    {
        if ( ExpansionFileDownloader.getSharedInstance() != null)
        {
            if(ExpansionFileDownloader.getSharedInstance().mDownloaderClientStub != null)
            {
                ExpansionFileDownloader.getSharedInstance().mDownloaderClientStub.connect(context);
            }
        }
    }
    
    public static void disconnect(Context context)
    {
        if (ExpansionFileDownloader.getSharedInstance() != null)
        {
            if (ExpansionFileDownloader.getSharedInstance().mDownloaderClientStub != null)
            {
                ExpansionFileDownloader.getSharedInstance().mDownloaderClientStub.disconnect(context);
            }
        }
    }
    
    /**
     * Rebuilds the main and patch paths from the download database. A record whose name contains
     * "main." or "patch." is kept only if the file on disk has exactly the byte count that record
     * expects. Returns true only when both are found that way; otherwise both statics end null, so
     * callers can treat null as not ready. Example: a main record of 1000 bytes with an 800-byte
     * file sets mainFile to null, and the result is false even if the patch is complete.
     */
    public static boolean updateExpansionFileName(Activity context)
    {
    	DownloadsDB db = DownloadsDB.getDB(context);
    	
    	mainFile = null;
    	patchFile = null;
    	
    	DownloadInfo[] infos = db.getDownloads();
    	if (infos != null)
    	{
    		for (DownloadInfo info : infos)
    		{
    			if (info.mFileName.indexOf("main.") >= 0) {
    				mainFile = new File( Helpers.generateSaveFileName( context, info.mFileName) );
                    Log.i(OBB_DOWNLOADER,"ExpansionFile Main path : " + mainFile.getAbsolutePath());
                    Log.i(OBB_DOWNLOADER,"ExpansionFile Main mTotalBytes : " + Long.toString( info.mTotalBytes ) );
                    Log.i(OBB_DOWNLOADER,"ExpansionFile Main length : " + Long.toString( mainFile.length() ) );
    				if ( info.mTotalBytes != mainFile.length() ) {
    					Log.i(OBB_DOWNLOADER,"ExpansionFile Main : " + mainFile.getAbsolutePath());
    					mainFile = null;
    				} else {
                        Log.i(OBB_DOWNLOADER,"ExpansionFile Main : " + mainFile.getAbsolutePath());
                    }
    			}
    			else if (info.mFileName.indexOf("patch.") >= 0) {
    				patchFile = new File( Helpers.generateSaveFileName( context, info.mFileName) );
                    Log.i(OBB_DOWNLOADER,"ExpansionFile Patch path : " + patchFile.getAbsolutePath());
                    Log.i(OBB_DOWNLOADER,"ExpansionFile Patch mTotalBytes : " + Long.toString( info.mTotalBytes ) );
                    Log.i(OBB_DOWNLOADER,"ExpansionFile Patch length : " + Long.toString( patchFile.length() ) );
    				if ( info.mTotalBytes != patchFile.length() ) {
                        Log.i(OBB_DOWNLOADER,"ExpansionFile Patch : " + patchFile.getAbsolutePath());
    					patchFile = null;
    				} else {
                        Log.i(OBB_DOWNLOADER,"ExpansionFile Patch : " + patchFile.getAbsolutePath());
                    }
    			}
    		}
    	}
    	// File.length() is 0 for a missing file, so the exists checks catch a record that expects
    	// zero bytes, whose length test would otherwise pass.
    	if (mainFile != null && patchFile != null && mainFile.exists() && patchFile.exists())
    	{
    		return true;
    	}
    	mainFile = null;
    	patchFile = null;
    	return false;
	}
    
	/**
	 * With the flag off it completes at once with both files null, so the listener gets only
	 * onComplete. If a download view already exists, the call does nothing and this listener is
	 * not used.
	 */
	public static void checkUpdateForExpansionFiles(Activity context, final ExpansionFileListener listener)
    {
    	mainFile = null;
    	patchFile = null;
    	boolean use_expansionFile = MOMLib.getBoolean("adt.use_expandsion_files", false);
    	if (! use_expansionFile )
    	{
    	    completedDownload( listener );
    		return;
    	}
    	if (updateExpansionFileName(context))
    	{
    	    completedDownload( listener );
    	    return;
    	}
    	
    	if (instance == null)
    	{
    		instance = new ExpansionFileDownloader( context, listener );
    		instance.startDownloadService();
    	}
    }
	
	/**
	 * Tears down any download view first, then calls onExpansionFiles only when both files are
	 * set, and calls onComplete whenever a listener is given. removeAllViews empties this layout
	 * but leaves it set as the activity's content.
	 */
	private static void completedDownload(ExpansionFileListener listener)
	{
		if (instance != null)
		{
			instance.release();
			instance.removeAllViews();
			instance = null;
		}
		if (listener != null)
		{
			if (mainFile != null && patchFile != null) {
				listener.onExpansionFiles(mainFile, patchFile);
			}
			listener.onComplete();
		}
	}
	/**
	 * Posted to the UI thread because the implementation changes views through setTipMessage.
	 */
	public void startDownloadService()
	{
	    activity.runOnUiThread(new Runnable() {
	        
	        @Override
	        public void run() {
	            startDownloadServiceImpl();
	        }
	    });
	}
	
    static final private String OBB_DOWNLOADER = "OBB_DOWNLOADER";
	/**
	 * Builds a pending intent that reopens this activity and asks the marshaller whether the
	 * service must run. NO_DOWNLOAD_REQUIRED with verified files completes at once. Any other
	 * result creates the client stub that later receives onServiceConnected and the state
	 * callbacks. A NameNotFoundException is only logged, and the screen stays in its initial
	 * state.
	 */
	protected void startDownloadServiceImpl()
	{
		
		Intent launcher = activity.getIntent();
		Intent notifierIntent = new Intent(activity, activity.getClass());
		// NEW_TASK with CLEAR_TOP returns to this activity and clears anything stacked above it
		// when the intent is opened.
		notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The launcher's action and categories are copied so the intent matches the way the
		// activity was first launched.
		notifierIntent.setAction(launcher.getAction());
		if (launcher.getCategories() != null) {
			for (String category : launcher.getCategories()) {
				notifierIntent.addCategory(category);
			}
		}
		try {
			PendingIntent pendingIntent = PendingIntent.getActivity(
					activity,
					0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT
					);
			int startResult = DownloaderClientMarshaller
					.startDownloadServiceIfRequired(activity, pendingIntent,
							ExpansionFileDownloaderService.class);
			if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				if (updateExpansionFileName(activity)) {
					completedDownload( listener );
				} else {
					// The marshaller sees nothing to fetch but the local files fail the size
					// check, so the screen shows an error and the listener is never called.
					setTipMessage("patch.error", PackageUtil.getResourceString("state_unregistered_expansion_file"));
					Log.i(OBB_DOWNLOADER,"unregistred obb file for download server");
				}
			}
			else {
				// The stub must exist before onServiceConnected, which hands its messenger to the
				// service.
				mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionFileDownloaderService.class);
				// Stays "?" for any result other than the two named ones; the label is appended to
				// the tip, e.g. "(OBB)" for DOWNLOAD_REQUIRED.
				String startResultString = "?";
				if (startResult == DownloaderClientMarshaller.LVL_CHECK_REQUIRED) {
					startResultString = "LVL";
				}
				else if (startResult == DownloaderClientMarshaller.DOWNLOAD_REQUIRED) {
					startResultString = "OBB";
				}
				setTipMessage("patch.message", PackageUtil.getResourceString("state_unknown")+" ("+startResultString+")");
				Log.i(OBB_DOWNLOADER,"obb download Started "+startResultString);
			}
			return;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(OBB_DOWNLOADER,"NameNotFoundException occurred. "+e.getMessage(), e);
		}

		return;
	}

	/**
	 * Only the flag "patch.error", compared without case, shows the alert icon; any other flag
	 * shows the running icon. It touches views, so it must run on the UI thread.
	 */
	public void setTipMessage(String flag, String str)
	{
		if ("patch.error".equalsIgnoreCase(flag))
		{
			runIcon.setVisibility(View.GONE);
			alertIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			runIcon.setVisibility(View.VISIBLE);
			alertIcon.setVisibility(View.GONE);
		}
		tipText.setText(str);
	}
	
	public void setProgress(int per)
	{
		progressBar.setProgress(per);
	}

	/**
	 * Wraps the service messenger in a proxy and registers this client's messenger with it, so
	 * state and progress updates reach this view.
	 */
	@Override
	public void onServiceConnected(Messenger m) {
	    mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
	    mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	    setTipMessage("patch.message", PackageUtil.getResourceString("state_connected"));
        Log.i(OBB_DOWNLOADER,"CONNECTED");
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		switch (newState) {
        case 1:
            setTipMessage("patch.message", PackageUtil.getResourceString("state_idle"));
            break;
        case 2:
            setTipMessage("patch.message", PackageUtil.getResourceString("state_fetching_url"));
            break;
        case 3:
            setTipMessage("patch.message", PackageUtil.getResourceString("state_connecting"));
            break;
        case 4:
            setTipMessage("patch.message", PackageUtil.getResourceString("state_downloading"));
            break;
        case 5:
            setTipMessage("patch.message", PackageUtil.getResourceString("state_completed"));
            // The stub is disconnected and dropped so a later connect or disconnect does nothing,
            // then the files are re-read before completing.
            mDownloaderClientStub.disconnect(activity);
            mDownloaderClientStub = null;
            // Its result is not checked: if the files fail verification here, completedDownload
            // still calls onComplete but skips onExpansionFiles.
            updateExpansionFileName(activity);
            completedDownload( listener );
            return;
        case 7:
            setTipMessage("patch.error", PackageUtil.getResourceString("state_paused_by_request"));
            break;
        case 12:
            setTipMessage("patch.error", PackageUtil.getResourceString("state_paused_roaming"));
            break;
        case 8:
            setTipMessage("patch.error", PackageUtil.getResourceString("state_paused_wifi_disabled"));
            break;
        case 9:
            setTipMessage("patch.error", PackageUtil.getResourceString("state_paused_wifi_unavailable"));
            break;
        case 13:
            setTipMessage("patch.error", PackageUtil.getResourceString("state_paused_network_setup_failure"));
            break;
        case 14:
            setTipMessage("patch.error", PackageUtil.getResourceString("state_paused_sdcard_unavailable"));
            break;
        case 15:
            setTipMessage("patch.error", PackageUtil.getResourceString("state_failed_unlicensed"));
            break;
        case 16:
            setTipMessage("patch.error", PackageUtil.getResourceString("state_failed_fetching_url"));
            break;
        case 17:
            setTipMessage("patch.error", PackageUtil.getResourceString("state_failed_sdcard_full"));
            break;
        case 18:
            setTipMessage("patch.error", PackageUtil.getResourceString("state_failed_cancelled"));
            break;
        case 19:
            setTipMessage("patch.error", PackageUtil.getResourceString("state_failed"));
            break;
        }
        Log.i("OBB_DOWNLOADER_CHANGE", String.valueOf(newState));
	}

	/**
	 * Converts bytes to mebibytes with two decimals, e.g. 5,242,880 gives 5.00MB and 1,572,864
	 * gives 1.50MB; the decimal separator follows the default locale.
	 */
	public static String formatFileSize(long value)
	{
	    double m = value / 1024.0 / 1024.0;
	    DecimalFormat dec = new DecimalFormat("0.00");
	    return dec.format(m).concat("MB");
	}
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
	    // Multiplies before dividing in long arithmetic so the percent is not truncated to 0: 300
	    // of 1200 bytes gives 30000 / 1200 = 25.
	    long per = (100 * progress.mOverallProgress / progress.mOverallTotal) ;
	    String msg = PackageUtil.getResourceString("state_downloading") + " " + Long.toString(per) + "% ("
	            + formatFileSize(progress.mOverallProgress) + "/" + formatFileSize(progress.mOverallTotal) + ")";
	    setProgress((int)per);
	    setTipMessage("patch.message", msg);
	}
}
