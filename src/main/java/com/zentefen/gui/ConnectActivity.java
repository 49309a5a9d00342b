/*
 * Connects an account: the activity shows three tabbed pages, sends any connection code carried by
 * the launch link, and asks for phone-state permission. It registers with the shared MainManager
 * as a GUI listener in onCreate and unregisters in onDestroy, so it receives communication results
 * while it exists. When a CONNECT result succeeds, it loads mobile configuration, registers for
 * push notifications, fetches full user details and schedules a configuration reload. If a launch
 * link was present, it then moves on to the next screen. The soft keyboard is shown only while the
 * third page is in view.
 */
package com.zentefen.gui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.zentefen.communication.push_notification.MessageReceivingService;
import com.zentefen.data.Bookmark;
import com.zentefen.data.ClosedCaption;
import com.zentefen.model.AccountManager;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.util.List;

public class ConnectActivity extends AppCompatActivity implements GuiEventListener {

	protected static final String TAG = "ConnectActivity";

	private MainManager mMainManager;
	private int mPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The flag kept in Globals is set right after init, so later onCreate calls skip the
		// analytics setup.
		if (!Globals.isFlurryInitial()) {
			FlurryAgent.setLogEnabled(false);
			FlurryAgent.setLogEvents(false);
			FlurryAgent.setLogLevel(2);
			FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
			Globals.setFlurryInitial(true);
		}

		mMainManager = MainManager.getInstance();
		// Paired with removeGuiListener in onDestroy; without that removal the shared manager
		// would keep a reference to this destroyed activity and keep calling it.
		mMainManager.addGuiListener(this);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
		Globals.setStatusBarColor(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getSupportActionBar().hide();

		// When the splash screen kept a launch URI, its "ccode" query parameter is sent as the
		// connection code; a successful CONNECT result for it then leads straight to nextScreen.
		if (SplashActivity.getUri() != null) {
			String connectionCode = SplashActivity.getUri().getQueryParameter("ccode");
			Log.i(TAG, "connection code " + connectionCode);

			AccountManager accountManager = mMainManager.getAccountManager();
			accountManager.requestConnectionCode(connectionCode);
		}

		setContentView(R.layout.connect_pager_view);

		SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.view_pager_tab);
		FragmentPagerItems pages = new FragmentPagerItems(this);

		// Each string becomes one tab title, and all pages use ConnectPageFragment; the scroll
		// listener below treats index 2 as the code-entry page.
		int[] tabs = { R.string.One, R.string.Two, R.string.Three };

		for (int tab : tabs) {
			pages.add(FragmentPagerItem.of(getString(tab), ConnectPageFragment.class));
		}

		FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(),
				pages);
		ViewPager viewPager = (ViewPager) findViewById(R.id.connect_pager);
		viewPager.setAdapter(adapter);
		viewPagerTab.setViewPager(viewPager);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// ViewPager reports the leftmost visible page here, many times during a drag;
				// dragging from page 1 toward page 2 keeps position at 1 until page 2 fully
				// settles, so the keyboard appears only once page 2 is fully shown.
				mPosition = position;
				invalidateOptionsMenu();
				if (position == 2) {

					openKeyboard();
				} else {
					// Any page other than index 2 hides the keyboard, using the code field's
					// window token to address the window.
					InputMethodManager inputManager = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					EditText textConnectionCode = (EditText) findViewById(R.id.connect_edit_text);
					inputManager.hideSoftInputFromWindow(textConnectionCode.getWindowToken(), 0);

				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});


		//checks permission in order to read the phone state
		if (!Globals.checkPermission(this, (Manifest.permission.READ_PHONE_STATE))) {
			String[] permissions = { Manifest.permission.READ_PHONE_STATE };
			Globals.requestPermission(this, permissions);
		}
	}

	/**
	 * Dialog ids for showDialog, built in onCreateDialog.
	 */
	private final static int NO_PERMISSION = 1;
	private final static int CANNOT_CONNECT = 2;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Only the first entry is checked, since only READ_PHONE_STATE is requested; an empty
		// result array, as on a cancelled request, falls through to the no-permission dialog.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "permission granted");
			mMainManager.init2();
		} else {
			showDialog(NO_PERMISSION);
		}
	}

	@Override
	public void onResume() {
		// Reopens the keyboard when returning to the code page, because onPause hides it.
		if (mPosition == 2 ) {
			openKeyboard();
		}
		super.onResume();
	}

	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Both the OK button and cancelling close the activity, so the screen cannot stay open
		// without the permission; the connect error dialog only dismisses itself.
		if (id == NO_PERMISSION) {
			return new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.no_permission)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							(ConnectActivity.this).finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							(ConnectActivity.this).finish();
						}
					}).create();
		} else if (id == CANNOT_CONNECT) {
			return new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.error_connect_error)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		}
		return null;
	}

	/**
	 * Asks for the keyboard at once, then, 100 ms later on the UI thread, focuses the code field
	 * and asks again, and finally forces it with toggleSoftInput, which runs before the delayed
	 * step.
	 */
	private void openKeyboard() {
		final InputMethodManager inputManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		final EditText textConnectionCode = (EditText) findViewById(R.id.connect_edit_text);
		inputManager.showSoftInputFromInputMethod(textConnectionCode.getWindowToken(), 0);
		textConnectionCode.postDelayed(new Runnable() {

			@Override
			public void run() {
				textConnectionCode.requestFocus();

				// force the keyboard visible if it could not be shown directly
				boolean shown = inputManager.showSoftInput(textConnectionCode, 1);
				// If the direct request fails, the window's soft input mode keeps the keyboard
				// visible instead.
				if (!shown) {
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}

		}, 100);

		synchronized (this) {
			notifyAll();
		}
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_FORCED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both lookups are null-checked before use, since the keyboard is hidden here whatever
		// page is shown.
		EditText textConnectionCode = (EditText) findViewById(R.id.connect_edit_text);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && textConnectionCode != null) {
			imm.hideSoftInputFromWindow(textConnectionCode.getWindowToken(), 0);
		}
	}

	@Override
	public void onDestroy() {
		mMainManager.removeGuiListener(this);
		super.onDestroy();
	}

	@Override
	public void onCommunicationError(int errorCommunicationType) {
		Log.d(TAG, "onCommunicationError " + errorCommunicationType);
	}

	@Override
	public void onCommunicationCompleted(Event transactionType, boolean isSuccess) {
		Log.d(TAG, "onCommunicationCompleted with " + transactionType + ", isSuccess " + isSuccess);

		// Only CONNECT results are acted on; fragments are told the outcome first, whether it
		// succeeded or failed.
		if (Event.CONNECT.equals(transactionType)) {
			Log.i(TAG, "get result from communication "+ isSuccess);
			MainManager
					.getInstance()
					.refreshFragmentListeners(FragmentEventListener.Type.CONNECT, isSuccess);
			if (isSuccess) {
				MainManager.getInstance().getmMobileConfigurationManager().getMobileConfig();
				// A null or empty stored push key starts MessageReceivingService instead of
				// registering the device with a key.
				String pushNotificationKey = mMainManager.getAccount().getPushNotificationKey();
				//Checks if token is null or empty
				if (pushNotificationKey == null || pushNotificationKey.isEmpty()) {
					startService(new Intent(this, MessageReceivingService.class));
				} else {
					registerDevice(pushNotificationKey);
				}
				// get the full user details right after connecting
				mMainManager.getSessionManager().getFullUserDetails(true, false, false);

				// get the configuration again after 2 minutes
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(2 *60*1000); // 2 minutes
						} catch (Exception e) {
							Log.v(TAG, "sleep", e);
						}

						mMainManager.getAccountManager().getConfiguration();
					}
				}).start();

				mMainManager.getLogManager().fillLogConstantData(this);
				// Without a launch link the user stays on this screen after connecting; on failure
				// the stored URI is cleared, so a later onCreate does not resend the same code.
				if (SplashActivity.getUri() != null) {
					nextScreen();
				}
			} else if (SplashActivity.getUri() != null) {
				SplashActivity.setUri(null);
			}
		}
	}

	private void nextScreen() {
		Intent nextScreen;
		//Check if the screen is a tablet
		if (Globals.isTablet()) {
			nextScreen = new Intent(this, TabletActivity.class);
		} else {
			nextScreen = new Intent(this, CurriculumActivity.class);
		}
		//Saves connect flag as "true" value in intent
		nextScreen.putExtra("connect", new Boolean(true));
		//Starts the next activity
		startActivityForResult(nextScreen, 2);
		Log.i(TAG, "starting " + ((Globals.isTablet()) ? "TabletActivity" : "CurriculumActivity"));
	}

	private void registerDevice(String pushNotificationKey) {
		// The device is also registered for the archive account when an archive URL exists and
		// either its URL or its user ID differs from the current account's; for example, the same
		// URL with a different user ID gives two registration requests. The current account is
		// always registered.
		if ((mMainManager.getAccount().getArchiveServiceURL() != null) && !mMainManager.getAccount().getArchiveServiceURL().isEmpty()
				&& ((!mMainManager.getAccount().getArchiveServiceURL().equals(mMainManager.getAccount().getServiceURL())
						|| !mMainManager.getAccount().getArchiveUserID().equals(mMainManager.getAccount().getUserID())))) {
			// also register with the archive account when it differs from the current one
			mMainManager.getAccountManager().requestRegisterDevice(false, pushNotificationKey, true);
		}
		mMainManager.getAccountManager().requestRegisterDevice(true, pushNotificationKey, false);
	}

	/**
	 * The remaining listener callbacks carry no behaviour on this screen.
	 */
	@Override
	public void refresh(ModelHandler.Refresh refreshType, String id) {

	}

	@Override
	public void call(boolean startCall) {

	}

	@Override
	public void sessionBookmarks(String sessionGuid, List<Bookmark> listBookmarks) {

	}

	@Override
	public void closedCaptions(String sessionGuid, List<ClosedCaption> listClosedCaptions) {

	}

	@Override
	public void action(String sessionGuid, String action) {

	}

	@Override
	public void onProgress(int fileID, long read, long length) {

	}

}
