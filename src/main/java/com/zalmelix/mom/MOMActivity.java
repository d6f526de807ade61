/*
 * Hosts the game and links the Java side to the native engine through MOMLib. onCreate starts the
 * Java layer's parts in order and then checks the expansion files; once onComplete reports them
 * ready, the engine's surface replaces the content, and the surface callbacks initialize the
 * engine and run a step thread. Lifecycle calls are forwarded to the engine and the other parts.
 * Activity results go first to the billing helper and then to MOMSNS. The public methods are
 * called through MOMExtInterface: games sign-in answers return JSON through retriveQuery keyed by
 * the caller's serial, and the input dialogs pass the typed text to a listener.
 */
package com.zalmelix.mom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.EditText;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalmelix.utils.ExpansionFileDownloader;
import com.zalmelix.utils.ExpansionFileListener;
import com.zalmelix.utils.FoxManager;
import com.zalmelix.utils.Listener;
import com.zalmelix.utils.PackageUtil;
import com.zalmelix.utils.TapjoyManager;
import com.zalmelix.utils.WebNotifier;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's activity: it starts the Java layer's parts, shows the engine's surface once the
 * expansion files are ready, and answers the calls that MOMExtInterface makes on it.
 */
public class MOMActivity extends Activity implements SurfaceHolder.Callback, ExpansionFileListener {
	/**
	 * Set in onCreate so other classes can reach the running activity.
	 */
	public static MOMActivity mSelf = null;
	/** True between onResume and onPause. */
	public static boolean mIsActive = false;

	/**
	 * Games screens are opened with this code; their results follow the same onActivityResult path
	 * as every other result.
	 */
	private static final int REQUEST_GAMES = 9001;
	private static final int DEBUG_INPUT_LENGTH = 256;

	private GoogleApiClient mGamesClient;
	/**
	 * Holds the current step thread; setting it to null tells that thread to stop. It is volatile
	 * so the loop sees the change.
	 */
	private volatile Thread mStepLoop = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so the parts started below can already reach the activity.
		mSelf = this;
		PackageUtil.init(this);
		// Runs before any MOMLib.get below, giving the engine the app's files directory.
		MOMLib.env(getFilesDir().getAbsolutePath());
		MOMExtInterface.getInstance();
		MOMSNS.getInstance().init(this);
		MOMEventLogger.getInstance().init(this);
		// App URLs arriving through WebNotifier are passed on to MOMExtInterface.
		WebNotifier.init(this, MOMLib.get("app.protocol", null), new WebNotifier.Listener() {
			@Override
			public void onAppUrl(WebNotifier notifier, String url) {
				MOMExtInterface.getInstance().onAppUrl(url);
			}
		});
		MOMExtInterface.getMarket().startSetup(this);
		// Starts only when the setting is "true" in any letter case; a missing setting counts as
		// "false". FoxManager below follows the same rule.
		if ("true".equalsIgnoreCase(MOMLib.get("adt.tapjoy.enable", "false")))
			TapjoyManager.init(this, MOMLib.get("adt.tapjoy.sdkkey", ""), MOMLib.getBoolean("adt.tapjoy.log"));
		if ("true".equalsIgnoreCase(MOMLib.get("adt.fox.enable", "false")))
			FoxManager.init(this);
		Chartboost.startWithAppId(this, MOMLib.get("adt.chartboost.appid", ""), MOMLib.get("adt.chartboost.signature", ""));
		// Built here, but it connects only when gplusLogin is called.
		mGamesClient = new GoogleApiClient.Builder(this).build();
		registerPush();
		// Runs last; this activity is the listener, so it later gets onExpansionFiles and then
		// onComplete.
		ExpansionFileDownloader.checkUpdateForExpansionFiles(this, this);
	}

	/**
	 * Registers for push off the main thread when a sender id is set, and hands the id to the
	 * engine.
	 */
	private void registerPush() {
		// Without a sender id, push registration is skipped.
		final String senderId = MOMLib.get("adt.gcm.senderid", null);
		if (senderId == null)
			return;
		// Registration does network work, so it runs on its own thread; a failure is logged and
		// not retried.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					MOMSNS.getInstance().sendGCMToken(GoogleCloudMessaging.getInstance(MOMActivity.this).register(senderId));
				} catch (IOException e) {
					Log.e(GCMIntentService.TAG, "register failed", e);
				}
			}
		}).start();
	}

	@Override
	public void onExpansionFiles(File main, File patch) {
		// These paths are what the engine reads back under app.expansion.main and
		// app.expansion.patch.
		MOMLib.set("app.expansion.main", main.getAbsolutePath());
		MOMLib.set("app.expansion.patch", patch.getAbsolutePath());
	}

	@Override
	public void onComplete() {
		// Replaces the downloader's view; registering this activity as the callback routes the
		// surface events below to the engine.
		MOMGlSurfaceView view = new MOMGlSurfaceView(this);
		view.getHolder().addCallback(this);
		setContentView(view);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		MOMLib.surfaceCreated(holder.getSurface());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The engine is initialized again on every change, with the new size, screen density and
		// orientation. The step thread is started only once.
		MOMLib.init(holder.getSurface(), width, height, getResources().getDisplayMetrics().densityDpi, getResources().getConfiguration().orientation);
		if (mStepLoop != null)
			return;
		mStepLoop = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop ends once mStepLoop no longer refers to this thread. With a 16 ms sleep
				// after each step, it runs at most about 62 steps a second (1000 / 16 = 62.5).
				while (mStepLoop == Thread.currentThread()) {
					MOMLib.step();
					try {
						Thread.sleep(16);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		mStepLoop.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The field is cleared and the thread joined before the engine drops its surface, so no
		// step runs afterwards. An interrupt during the join is ignored.
		Thread loop = mStepLoop;
		mStepLoop = null;
		try {
			if (loop != null)
				loop.join();
		} catch (InterruptedException e) {
		}
		MOMLib.surfaceDestroyed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		MOMSNS.getInstance().onStart();
		MOMEventLogger.getInstance().onStart();
		// The Tapjoy calls run only when Tapjoy was initialized in onCreate.
		if (TapjoyManager.getInstance() != null)
			TapjoyManager.onStart(this);
		ExpansionFileDownloader.connect(this);
	}

	@Override
	protected void onStop() {
		// onStop undoes onStart's calls in reverse order.
		ExpansionFileDownloader.disconnect(this);
		if (TapjoyManager.getInstance() != null)
			TapjoyManager.onStop(this);
		MOMEventLogger.getInstance().onStop();
		MOMSNS.getInstance().onStop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsActive = true;
		MOMLib.resume();
		MOMEventLogger.getInstance().onResume();
		if (FoxManager.getInstance() != null)
			FoxManager.getInstance().onResume(getIntent());
	}

	@Override
	protected void onPause() {
		// The flag is cleared before the engine pauses.
		mIsActive = false;
		MOMLib.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		MOMEventLogger.getInstance().onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The billing helper claims only its own purchase result; any other request code,
		// including REQUEST_GAMES, goes to MOMSNS.
		if (!MOMExtInterface.getMarket().handleActivityResult(requestCode, resultCode, data))
			MOMSNS.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		MOMSNS.getInstance().onSaveInstanceState(outState);
	}

	/**
	 * The caller's serial comes back as "_serial" so the answer can be matched to its request. A
	 * JSONException leaves the object partly filled.
	 */
	private void replyGames(String msg, String serial, boolean result) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("_serial", serial);
			ret.put("result", result);
		} catch (JSONException e) {
		}
		MOMExtInterface.getInstance().retriveQuery(msg, ret);
	}

	public void gplusLoginCheck(String msg, String serial) {
		replyGames(msg, serial, mGamesClient.isConnected());
	}

	public void gplusLogin(String msg, String serial) {
		// connect() returns before the connection finishes, so the reply gives the state at the
		// moment of the call, which can still be false.
		mGamesClient.connect();
		replyGames(msg, serial, mGamesClient.isConnected());
	}

	public void gplusLogout(String msg, String serial) {
		mGamesClient.disconnect();
		// Always answers true.
		replyGames(msg, serial, true);
	}

	/**
	 * An empty id shows every leaderboard. Like the other games calls, it needs a signed-in player.
	 */
	public void gplusShow(String id) {
		if (!mGamesClient.isConnected())
			return;
		// An empty id opens the list of all leaderboards; any other id opens that one board.
		if (id.length() == 0)
			startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGamesClient), REQUEST_GAMES);
		else
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGamesClient, id), REQUEST_GAMES);
	}

	public void gplusLoadAchievment() {
		if (mGamesClient.isConnected())
			startActivityForResult(Games.Achievements.getAchievementsIntent(mGamesClient), REQUEST_GAMES);
	}

	public void gplusSubmitScore(String id, long score) {
		if (mGamesClient.isConnected())
			Games.Leaderboards.submitScore(mGamesClient, id, score);
	}

	public void gplusUnlockAchievment(String id) {
		if (mGamesClient.isConnected())
			Games.Achievements.unlock(mGamesClient, id);
	}

	public void gplusIncAchievment(String id, int point) {
		if (mGamesClient.isConnected())
			Games.Achievements.increment(mGamesClient, id, point);
	}

	/**
	 * maxwords becomes a LengthFilter limit, so it caps characters.
	 */
	public void getInputText(int maxwords, Listener.OnCommitTextListener listener) {
		showInput(maxwords, InputType.TYPE_CLASS_TEXT, listener);
	}

	public void getInputNumber(int maxwords, Listener.OnCommitTextListener listener) {
		showInput(maxwords, InputType.TYPE_CLASS_NUMBER, listener);
	}

	/**
	 * A line typed here goes to the engine as a console command.
	 */
	public void showDebugInput() {
		showInput(DEBUG_INPUT_LENGTH, InputType.TYPE_CLASS_TEXT, new Listener.OnCommitTextListener() {
			@Override
			public void onCommitText(CharSequence txt) {
				MOMLib.cmd(txt.toString());
			}
		});
	}

	/**
	 * The dialog has only an OK button; if it is dismissed any other way, the listener is never
	 * called.
	 */
	private void showInput(int maxwords, int inputType, final Listener.OnCommitTextListener listener) {
		final EditText input = new EditText(this);
		input.setInputType(inputType);
		input.setSingleLine(true);
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxwords) });
		new AlertDialog.Builder(this)
			.setView(input)
			.setPositiveButton(PackageUtil.getResourceString("ok"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onCommitText(input.getText());
				}
			})
			.show();
	}

	public void proc_close() {
		finish();
	}

	public void showCBInterstitial() {
		Chartboost.showInterstitial("Default");
	}

	public void SendLocalNotification(String type, String title, String msg, int time) {
		// The type argument isn't put into the intent; the title, message and time go to
		// LocalIntentService as extras.
		Intent intent = new Intent(this, LocalIntentService.class);
		intent.putExtra("title", title);
		intent.putExtra("msg", msg);
		intent.putExtra("time", time);
		startService(intent);
	}

	/**
	 * The time is a duration in milliseconds.
	 */
	public void ActiveVibrate(int time) {
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(time);
	}

	/**
	 * The licensing key for the expansion file download, or null when none is set.
	 */
	public String getPackagePublicKeyData() {
		// Read from the adt.gplay.public_key setting.
		return MOMLib.get("adt.gplay.public_key", null);
	}
}
