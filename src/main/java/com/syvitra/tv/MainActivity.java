/*
 * Runs the TV home screen: a Handler chain calls UpdateViewMainActivity every tryInterval ms. Each
 * tick reads the state of the shared static TVServices and shows it as status text. It hides or
 * shows the four menu tiles and the logo, and applies profile images once after each refresh. It
 * also starts InitalizeTVServices in the background whenever a refresh is due. D-pad keys move a
 * highlight among the live, on-demand, PVR and favourites tiles, and enter opens the matching
 * screen. The search key starts speech recognition, and the spoken words are mapped to the same
 * screens.
 */
package com.syvitra.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class MainActivity extends Activity {

	private final static int SPEECH_REQUEST_CODE = 0;
	/**
	 * One instance for the whole process: onCreate builds it only while null, so it outlives
	 * recreation of this activity, and other code reads it through GetTvServices.
	 */
	public static TVServices mainTVServices;
	private Handler mHandler;
	/**
	 * Time the last background refresh was started; a new refresh is forced once it is more than
	 * 10 hours old.
	 */
	private long lastUpdateTime;
	TextView txStatus;
	InitalizeTVServices mAuthTask = null;
	/**
	 * Poll ticks since the last refresh launch; a value of 0 makes the current tick launch one.
	 */
	public int delayedDownload = 0;

	private int tryInterval = 1000;
	private boolean finishTimer = false;

	/**
	 * Each run updates the view and then reposts itself, so one chain of ticks runs until
	 * finishTimer is set, which lets the pending tick return without reposting.
	 */
	Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			if (finishTimer)
				return;

			UpdateViewMainActivity();
			mHandler.postDelayed(mStatusChecker, tryInterval);
		}
	};

	public static TVServices GetTvServices() {

		return mainTVServices;
	}

	/**
	 * Called on every poll tick; reads the state once into a local and uses it for the status
	 * text, while the tile visibility below re-reads it.
	 */
	private void UpdateViewMainActivity() {

		int state = mainTVServices.GetState();

		if (state != TVServices.TV_READY) {

			// While not ready, the launch below fires at ticks 1, 32, 63 and so on: the counter
			// climbs to 31, is reset here, and the 0 triggers a launch. At the 1000 ms interval
			// that is a retry about every 31 seconds.
			if (delayedDownload > 30)
				delayedDownload = 0;

		}

		// 10 * 3600000 ms = 36,000,000 ms; once ready, the counter is never reset, so this age
		// test alone brings the next refresh.
		if ((delayedDownload == 0)
				|| (lastUpdateTime + 10 * 3600000L < System.currentTimeMillis())) // 10
																				// hours
		{
			// try update data
			lastUpdateTime = System.currentTimeMillis();
			// The state is cleared before the task starts, but the local state read above keeps
			// its old value for the rest of this tick.
			mainTVServices.state = TVServices.TV_EMPTY_DATA;
			mAuthTask = new InitalizeTVServices(mainTVServices);
			mAuthTask.execute();
			update_complete = 1;
		}

		delayedDownload++;

		if (state == TVServices.TV_LOGIN_STARTED) {
			txStatus.setText("Initializing");
			update_complete = 1;
		} else if (state == TVServices.TV_READY) {
			txStatus.setText("Online");

			// The move from 1 to 2 happens once per refresh, so the image block below runs once
			// and not on every ready tick.
			if (update_complete == 1) {

				update_complete = 2;
			}

		} else if (state < 0) {
			if ((state == TVServices.ERROR_EMPTY_USER)
					|| (state == TVServices.INVALID_USER_PASS)) {
				showLoginPage();
				// reset the error to avoid auto relaunch of login page until
				// retry/from any other action
				mainTVServices.state = TVServices.ERROR_OPENED_LOGINPAGE;
			} else if (state == TVServices.ERROR_CONNECTION_ERROR) {
				txStatus.setText("Error: " + state + " "
						+ mainTVServices.lasterror + ", retrying ... ");

			} else {
				txStatus.setText("Error: " + state + " "
						+ mainTVServices.lasterror + " ");
			}
		}

		// Re-reads the state because a launch earlier in this tick may have set TV_EMPTY_DATA,
		// which hides the tiles right away.
		if (mainTVServices.GetState() != TVServices.TV_READY) {
			LinearLayout lnLive = findViewById(R.id.mainview_live_control);
			lnLive.setVisibility(View.INVISIBLE);
			lnLive = findViewById(R.id.mainview_pvr_control);
			lnLive.setVisibility(View.INVISIBLE);
			lnLive = findViewById(R.id.mainview_ondemand_control);
			lnLive.setVisibility(View.INVISIBLE);
			lnLive = findViewById(R.id.mainview_fav_control);
			lnLive.setVisibility(View.INVISIBLE);

			ImageView imgL = findViewById(R.id.mainview_logoimage);
			imgL.setVisibility(View.INVISIBLE);

		} else {
			LinearLayout lnLive = findViewById(R.id.mainview_live_control);
			lnLive.setVisibility(View.VISIBLE);
			lnLive = findViewById(R.id.mainview_pvr_control);
			lnLive.setVisibility(View.VISIBLE);
			lnLive = findViewById(R.id.mainview_ondemand_control);
			lnLive.setVisibility(View.VISIBLE);
			lnLive = findViewById(R.id.mainview_fav_control);
			lnLive.setVisibility(View.VISIBLE);
			ImageView imgL = findViewById(R.id.mainview_logoimage);
			imgL.setVisibility(View.VISIBLE);
		}

		// Image files are looked up by the profile names in the app files directory; a missing
		// name or file leaves that view's current image unchanged.
		if (update_complete == 2) {
			if (mainTVServices.proffavpic != null) {
				File file = new File(getFilesDir(), mainTVServices.proffavpic);
				if (file.exists()) {
					ImageView img = findViewById(R.id.mainview_fav_image);
					img.setImageURI(Uri.fromFile(file));
				}
			}

			if (mainTVServices.profondemandpic != null) {
				File file = new File(getFilesDir(),
						mainTVServices.profondemandpic);
				if (file.exists()) {
					ImageView img = findViewById(R.id.mainview_ondemand_image);
					img.setImageURI(Uri.fromFile(file));
				}
			}
			if (mainTVServices.profpvrpic != null) {
				File file = new File(getFilesDir(), mainTVServices.profpvrpic);
				if (file.exists()) {
					ImageView img = findViewById(R.id.mainview_pvr_image);
					img.setImageURI(Uri.fromFile(file));
				}
			}

			if (mainTVServices.proflivepic != null) {
				File file = new File(getFilesDir(), mainTVServices.proflivepic);
				if (file.exists()) {
					ImageView img = findViewById(R.id.mainview_live_image);
					img.setImageURI(Uri.fromFile(file));
				}
			}
			if (mainTVServices.proflogomain != null) {
				File file = new File(getFilesDir(),
						mainTVServices.proflogomain);
				if (file.exists()) {
					ImageView img = findViewById(R.id.mainview_logoimage);
					img.setImageURI(Uri.fromFile(file));
				}
			}

			if (mainTVServices.profbackpic != null) {

				File file = new File(this.getFilesDir(),
						mainTVServices.profbackpic);
				if (file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
					Drawable d = new BitmapDrawable(bitmap);

					LinearLayout ln = findViewById(R.id.main_view);
					ln.setBackground(d);
				}

			}
			// State 3 stops the images from being applied again until the next refresh sets 1.
			update_complete = 3;
		}
	}

	private int update_complete = 0; // 0 - not requested, 1 requested pending,
										// 2 completed, 3 images applied

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts the 10-hour age clock; the first refresh comes from delayedDownload being 0, not
		// from this time.
		lastUpdateTime = System.currentTimeMillis();

		setContentView(R.layout.activity_main);

		if (mainTVServices == null) {
			mainTVServices = new TVServices(this);
			mainTVServices.LoginMobile = false;
		}

		mHandler = new Handler();
		// The first tick runs as soon as the main looper gets to it, without waiting tryInterval.
		mHandler.post(mStatusChecker);

		// don't allow screen to go in sleep mode
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		txStatus = findViewById(R.id.status);

		txStatus.setText("Initializing");

		// get app version
		try {
			// If the version lookup throws, the error is swallowed and the version text keeps its
			// layout value.
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);

			TextView version = findViewById(R.id.version);
			version.setText("v." + pinfo.versionName);
		} catch (Exception e) {

		}
		
		// start with live tile
		tile_selection = R.id.mainview_live_control;
		// Zeroing lastUpdate lets the next background refresh pass its 60-second guard.
		mainTVServices.lastUpdate =0;
		selectTile(tile_selection);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-highlights the remembered tile, so returning from a child screen keeps the selection.
		selectTile(tile_selection);
		// Cleared before reposting; onPause sets it so a pending tick returns without reposting.
		// A tick still pending (from onCreate, or from before a short pause) is replaced by one
		// at once, so only one chain runs.
		finishTimer = false;
		mHandler.removeCallbacks(mStatusChecker);
		mHandler.post(mStatusChecker);

	}

	public void onPause() {
		super.onPause();
		finishTimer = true;

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Opens ListRecordings with CONTENT_TYPE 0 whatever the service state, while the other three
	 * screens need TV_READY.
	 */
	private void showPvr() {

		Intent i = new Intent(getApplicationContext(), ListRecordings.class)
				.putExtra(ListRecordings.CONTENT_TYPE, 0);
		startActivity(i);
	}

	private void showFav() {
		// Any state numerically below TV_READY, including every negative error code, makes this
		// return without opening anything.
		if (mainTVServices.GetState() < TVServices.TV_READY) {
			return;
		}

		Intent i = new Intent(this, MainChannelList.class);

		// Same screen as showMainChannelList, told apart only by LIST_CHAN_TYPE 1 instead of 0.
		i.putExtra(MainChannelList.LIST_CHAN_TYPE, 1);
		startActivity(i);
	}

	private void showMainChannelList() {
		if (mainTVServices.GetState() < TVServices.TV_READY) {
			return;
		}

		Intent i = new Intent(this, MainChannelList.class);

		i.putExtra(MainChannelList.LIST_CHAN_TYPE, 0);
		startActivity(i);
	}

	private void showOnDemand() {
		if (mainTVServices.GetState() < TVServices.TV_READY) {
			return;
		}

		Intent i = new Intent(this, RecordingsMain.class);
		startActivity(i);
	}

	private void showLoginPage() {

		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
	}

	public void debug(String text) {

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle("PVR Recording ...");

		final TextView alertText = new TextView(MainActivity.this);

		alertText.setText(text);
		alertText.setGravity(Gravity.CENTER_HORIZONTAL);
		alertText.setTextSize(24);
		alertText.setTextColor(Color.BLACK);
		// Not cancelable, so the dialog can only be closed with the OK button, which cancels it.
		builder.setView(alertText)
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Fire an intent to start the speech recognition activity.
	 */
	private void displaySpeechRecognizer() {
		Intent intent = new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Start the activity, the intent will be populated with the speech text
		startActivityForResult(intent, SPEECH_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {

			List<String> results = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// Only the recognizer's top candidate is used; the other alternatives are ignored.
			String fulltext = results.get(0);
			String[] splitted = fulltext.split("\\s+");

			// check every spoken word for a command
			for (int i = 0; i < splitted.length; i++) {

				String spokenText = splitted[i];
				// Removes every non-word character, so "Live," becomes "Live" before matching.
				spokenText = spokenText.replaceAll("[^\\w]", ""); // strip punctuation

				int res = mainTVServices.FindMatchingCommand(spokenText);
				if (res < 0) {

					// negative results are the menu command codes
					switch (res) {

					case -3:
						showMainChannelList();

						break;
					case -5:
						showFav();
						;
						break;
					case -4:
						showPvr();
						break;
					case -2:
						
						showOnDemand();
						break;
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// currently selected menu tile
	private int tile_selection = R.id.main_view;

	/**
	 * Resets all four tiles to the empty background and then highlights the chosen one; selection
	 * must be the id of a LinearLayout in this layout.
	 */
	private void selectTile(int selection) {
		tile_selection = selection;
		LinearLayout lin;
		lin = findViewById(R.id.mainview_fav_control);
		lin.setBackground(getApplicationContext().getDrawable(
				R.drawable.tvguideempty));

		lin = findViewById(R.id.mainview_pvr_control);
		lin.setBackground(getApplicationContext().getDrawable(
				R.drawable.tvguideempty));

		lin = findViewById(R.id.mainview_ondemand_control);
		lin.setBackground(getApplicationContext().getDrawable(
				R.drawable.tvguideempty));

		lin = findViewById(R.id.mainview_live_control);
		lin.setBackground(getApplicationContext().getDrawable(
				R.drawable.tvguideempty));

		lin = findViewById(selection);
		lin.setBackground(getApplicationContext().getDrawable(
				R.drawable.tvguideselected));

	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Tile moves: left always goes to live, and right only from live to on-demand. Down steps
		// on-demand→PVR→favourites and up steps favourites→PVR→on-demand. Any key with no move
		// re-selects the current tile.
		switch (keyCode) {

		case KeyEvent.KEYCODE_SEARCH:
	        displaySpeechRecognizer();
	        break;
			
		case KeyEvent.KEYCODE_BACK:
			// Back returns false at once and, unlike every other key, is not passed to
			// super.onKeyUp.
			return false;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			selectTile(R.id.mainview_live_control);
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (tile_selection == R.id.mainview_live_control)
				selectTile(R.id.mainview_ondemand_control);
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:

			if (tile_selection == R.id.mainview_live_control)
				selectTile(R.id.mainview_live_control);
			else if (tile_selection == R.id.mainview_ondemand_control)
				selectTile(R.id.mainview_pvr_control);
			else if (tile_selection == R.id.mainview_fav_control)
				selectTile(R.id.mainview_fav_control);
			else if (tile_selection == R.id.mainview_pvr_control)
				selectTile(R.id.mainview_fav_control);
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
			if (tile_selection == R.id.mainview_live_control)
				selectTile(R.id.mainview_live_control);
			else if (tile_selection == R.id.mainview_ondemand_control)
				selectTile(R.id.mainview_ondemand_control);
			else if (tile_selection == R.id.mainview_fav_control)
				selectTile(R.id.mainview_pvr_control);
			else if (tile_selection == R.id.mainview_pvr_control)
				selectTile(R.id.mainview_ondemand_control);
			break;

		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:

			// Space, enter and D-pad centre all open the screen of the highlighted tile.
			if (tile_selection == R.id.mainview_live_control) {
				showMainChannelList();
			} else if (tile_selection == R.id.mainview_ondemand_control) {
				showOnDemand();
			} else if (tile_selection == R.id.mainview_pvr_control) {
				showPvr();
			} else if (tile_selection == R.id.mainview_fav_control) {
				showFav();
			}
			break;
		}

		
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Refreshes the TVServices data off the UI thread; the UI learns the outcome only by polling
	 * the service state.
	 */
	public class InitalizeTVServices extends AsyncTask<Void, Void, Boolean> {

		private TVServices tv;

		InitalizeTVServices(TVServices inptv) {
			tv = inptv;

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				long curTime = System.currentTimeMillis();
				// Skips all work if lastUpdate is less than 60,000 ms old, yet still returns true.
				if (curTime > (tv.lastUpdate + 60000)) {
					// check if we can get profile
					if (tv.InitalizeTVInfo() == true) {
						tv.GetProfile();
						tv.UpdateEPG(false);
						tv.RetrivePVRRecording();
						tv.UpdateOnDemand();
						tv.UpdateOnDemandToken();
					}
				}
			} catch (Exception e) {
				// TV_EMPTY_DATA is not TV_READY, so after any exception the poller keeps the tiles
				// hidden and retries when delayedDownload passes 30.
				tv.state = TVServices.TV_EMPTY_DATA;
				tv.lasterror = "Invalid Data ";
				return false;
			}

			return true;
		}

		/**
		 * Left empty: the Boolean result is not consumed, since status comes from the polled
		 * state.
		 */
		@Override
		protected void onPostExecute(final Boolean success) {
		}

		@Override
		protected void onCancelled() {

		}
	}

}
