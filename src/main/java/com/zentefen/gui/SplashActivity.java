/*
 * Launch screen that decides where the app goes next. It initializes MainManager and logging and
 * stores the launching intent's Uri in the static sUri. It then enters PAAM mode when the Uri
 * carries token, courseGUID and recordingGUID; otherwise it routes to ConnectActivity for a
 * first-time user or to the tablet or curriculum screen. Navigation is deferred through MyHandler:
 * STOP_SPLASH opens the next screen and finishes, and STOP_SPLASH_PAAM_MODE loads the PAAM user
 * and session. The static sInstance stops a re-created instance from repeating setup until
 * finish() clears it.
 */
package com.zentefen.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.gui2.ExitService;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.lang.ref.WeakReference;

public class SplashActivity extends BaseActivity {
	public static final String TAG = "SplashActivity";

	private static final int STOP_SPLASH = 0;
	private static final int STOP_SPLASH_PAAM_MODE = 1;

	/**
	 * sInstance is true from the first full onCreate until finish().
	 */
	private static boolean sInstance = false;
	private static boolean sInstancePaam = false;

	private static Uri sUri;

	private boolean mIsFirstTime;
	private boolean mIsBackground = false;

	private Handler mHandler = new MyHandler(this);

	private static class MyHandler extends Handler {
		/**
		 * A static nested handler holding a WeakReference keeps queued messages from strongly
		 * referencing the activity.
		 */
		private final WeakReference<SplashActivity> mActivity;

		public MyHandler(SplashActivity activity) {
			mActivity = new WeakReference<SplashActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SplashActivity splashActivity = mActivity.get();
			if (msg.what == STOP_SPLASH) {
				// STOP_SPLASH navigates only when no dialog is showing.
				if (splashActivity.getDialog() == null) {
					splashActivity.nextScreen(true);
					splashActivity.finish();
				} else {
					Log.i(TAG, "do not go to next screen");
				}

			} else if (msg.what == STOP_SPLASH_PAAM_MODE) {
				splashActivity.test();
				splashActivity.connectPaam();
				Log.i(TAG, "starting ConnectActivity " + sUri);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When already flagged, only the base onCreate runs and all setup is skipped.
		if (sInstance) {
			super.onCreate(savedInstanceState);
		} else {
			setInstance(true);
			GuiEventListener guiListener = MainManager.getInstance(this).getGuiListener();
			super.onCreate(savedInstanceState);

			// A launcher MAIN intent arriving while other activities sit below this one in the
			// task just closes this copy.
			if (!isTaskRoot()) {
				Intent intent = getIntent();
				String intentAction = intent.getAction();
				if (intent.hasCategory(android.content.Intent.CATEGORY_LAUNCHER) &&
						Intent.ACTION_MAIN.equals(intentAction) && intentAction != null) {
					finish();
					return;
				}
			}

			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			setUri(getIntent().getData());

			if (!sInstancePaam) {
				sInstancePaam = true;
			}

			if (sUri != null) {
				Log.i(TAG, "sUri " + sUri);
			}

			getSupportActionBar().hide();
			// With no account manager and no deep link, the manager is initialized and the user
			// counts as first-time exactly when no user ID is stored.
			if (mMainManager.getAccountManager() == null && sUri == null) {
				mMainManager.init(SplashActivity.this);
				mIsFirstTime = mMainManager.getAccount().getUserID() == null;
				nextScreen(true);
				finish();
			} else {
				mMainManager.getLogManager().fillLogConstantData(this);
				if (ConnectivitySample.isConnected()) {
					mMainManager.getLogManager().loadLogsFromFile();
				}

				if (sUri != null) {
					// All three parameters select PAAM mode, and the return skips the normal
					// routing below.
					if (sUri.getQueryParameter("token") != null &&
							sUri.getQueryParameter("courseGUID") != null &&
							sUri.getQueryParameter("recordingGUID") != null) {
						initPaamMode(guiListener);
						return;
					} else {
						// A "ccode" link while a user is logged in logs that user out; sUri is
						// held in a local and restored after logOut().
						if (sUri.getQueryParameter("ccode") != null) {
							if (mMainManager.getAccount().getUserID() != null) {
								SettingsFragment.setActivity(guiListener != null ? (Activity)guiListener : null);
								Uri uri = sUri;
								SettingsFragment.logOut();
								setUri(uri);
							}							
						}
					}
				}

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
				// If PAAM mode is already active, the stored session is activated instead of
				// posting STOP_SPLASH.
				if (mMainManager.getAccount().isPaamMode()) {
					mMainManager.getCourseSessionsManager().activatePaamSession(mMainManager.getAccount().getPaamCourseGuid(),
							mMainManager.getAccount().getPaamSessionGuid());
				} else {
					String serviceURL = mMainManager.getAccount().getServiceURL();
					// Without a saved service URL the user is treated as first-time, so nextScreen
					// opens ConnectActivity.
					if (serviceURL == null) {
						mIsFirstTime = true;
					} else {
						mIsFirstTime = false;
						mMainManager.getAccount().setServiceURL(serviceURL);
						mMainManager.getSessionManager().getFullUserDetails(true, false, mIsBackground);
					}

					startService(new Intent(this, ExitService.class));
					Message msg = new Message();
					msg.what = STOP_SPLASH;
					mHandler.sendMessage(msg);
				}
			}
		}		
	}

	private static void setInstance(boolean isInstance) {
		sInstance = isInstance;
	}

	static void setUri(Uri uri) {
		sUri = uri;
	}

	static Uri getUri() {
		return sUri;
	}

	private void initPaamMode(GuiEventListener guiListener) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);		

		String oldUserID = mMainManager.getAccount().getUserID();
		// A link for a different userID logs out the current user, keeping sUri, and waits 500 ms
		// before the new PAAM data is stored.
		if (oldUserID != null && !oldUserID.equals(sUri.getQueryParameter("userID"))) {//different user connect from Paam
			SettingsFragment.setActivity(guiListener != null ? (Activity)guiListener : null);
			Uri uri = sUri;
			SettingsFragment.logOut();
			setUri(uri);
			try {
				Thread.sleep(500);
			}  catch (Exception e) {
				Log.v(TAG, "sleep", e);
			}
		}

		mMainManager.getAccount().setPaam(sUri);
		Message msg = new Message();
		msg.what = STOP_SPLASH_PAAM_MODE;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "change orientation");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState " + sInstance);
	}

	void test() {}
	
	protected void nextScreen(boolean toStart) {
		test();
		// Request code 1 is used for ConnectActivity and 2 for the main screen, and
		// onActivityResult tells them apart.
		if (mIsFirstTime && toStart) {
			Intent intent = new Intent(this, ConnectActivity.class);
			startActivityForResult(intent, 1);
			Log.i(TAG, "starting ConnectActivity " + sUri);
			if (mMainManager.getAccount().getUserID() != null) {
				SettingsFragment.logOut();
			}
		} else {
			mMainManager.getLogManager().fillLogConstantData(this);
			Intent intent = new Intent(this, Globals.isTablet() ? TabletActivity.class : CurriculumActivity.class);
			intent.putExtra("course index",0);
			intent.putExtra("isBackground",mIsBackground);		
			Bundle extras = getIntent().getExtras();
			// The RunPlayer, sessionGuid and isWebcast extras are forwarded unchanged to the next
			// screen.
			if (extras != null && extras.getBoolean("RunPlayer")) {
				intent.putExtra("RunPlayer",true);
				intent.putExtra("sessionGuid",extras.getString("sessionGuid"));
				intent.putExtra("isWebcast",extras.getBoolean("isWebcast"));
			}
			startActivityForResult(intent, 2);
			Log.i(TAG, "starting CurriculumActivity");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult");
		// In PAAM mode, a return from anything other than ConnectActivity ends the splash, and
		// finish() then runs finishPaam.
		if (requestCode != 1 && mMainManager.getAccount().isPaamMode()) {
			finish();
		}
	}	

	private void connectPaam() {
		mMainManager.getSessionManager().getFullUserDetails(false, false, false);		
		mMainManager.getCourseSessionsManager().getCourseSession(mMainManager.getAccount().getPaamCourseGuid(),
				mMainManager.getAccount().getPaamSessionGuid(), false);
		mMainManager.getLogManager().fillLogConstantData(this);
	}

	@Override
	public void finish() {
		super.finish();
		// Clearing sInstance lets the next launch repeat the full setup.
		setInstance(false);
		if (mMainManager.getAccount().isPaamMode()) {
			finishPaam();
		}
	}

	private void finishPaam() {
		// The account's callback URL, if any, is opened with ACTION_VIEW, then PAAM state is
		// cleared and the account saved.
		String url = MainManager.getInstance().getAccount().getCallbackUrl();
		if (url != null) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}
		mMainManager.getAccount().setPaam(null);
		mMainManager.getAccount().save(false);
	}
}
