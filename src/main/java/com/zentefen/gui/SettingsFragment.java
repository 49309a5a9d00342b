package com.zentefen.gui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.kyleduo.switchbutton.SwitchButton;
import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.data.Account;
import com.zentefen.gui2.WebViewActivity;
import com.zentefen.model.AccountManager;
import com.zentefen.model.MainManager;
import com.zentefen.model.SessionDownloadCenter;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.File;
import java.text.MessageFormat;
import java.util.Calendar;

public class SettingsFragment extends Fragment implements FragmentEventListener {

    static final String TAG = "SettingFragment";
    private Activity mActivity;
    private View mView;
    /**
     * Static, so every instance and the static logOut share the manager taken from the MainManager
     * singleton when the class loads.
     */
    private static AccountManager sAccountManager = MainManager.getInstance().getAccountManager();
    /**
     * Set through setActivity; logOut finishes this activity unless it is null or already
     * finishing.
     */
    private static Activity sActivity;
    /**
     * Result code sent back to the calling activity when the home button is pressed.
     */
    static final int SUCCESS_RESULT = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainManager.getInstance().addFragmentListener(this);
        // Cached here for the click listeners and the refresh callbacks, so onCreateView depends
        // on onCreate having run first.
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast requires the hosting activity to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(R.string.Settings);

        Log.d(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.settings_view, container, false);

        // Runs before any listener is attached, so setting the initial switch states here neither
        // saves settings nor logs events.
        onPrepareParameters();

        // A tap only opens the confirmation dialog keyed by ARE_YOU_SURE_KEY; nothing is cleared
        // from this listener.
        View logout_layout = mView.findViewById(R.id.logout_layout);
        logout_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) mActivity).showFragmentDialog(BaseActivity.ARE_YOU_SURE_KEY);
            }
        });

        final SwitchButton wifiSwitch = (SwitchButton) mView.findViewById(R.id.wifi_switch);
        final SwitchButton closedCaptionSwitch = (SwitchButton)mView.findViewById(R.id.close_caption_switch);

        // check if phone contains a Sim card
        PackageManager pm = mActivity.getPackageManager();
        // A device with the GSM or CDMA feature counts as having a network straight away. Without
        // either feature: if READ_PHONE_STATE is granted, it counts only when getLine1Number is
        // non-null and does not start with "+00"; if the permission is missing, it counts anyway.
        // Example: a device with no telephony feature and the permission denied still shows the
        // wifi row.
        boolean hasNetwork = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM) ||
                pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA);
        if (hasNetwork == false) {
            if (Globals.checkPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                final TelephonyManager telephony = (TelephonyManager) mActivity
                        .getSystemService(Context.TELEPHONY_SERVICE);
                String phoneNumber = telephony.getLine1Number();
                if (phoneNumber == null || phoneNumber.startsWith("+00")) {
                    hasNetwork = false;
                } else {
                    hasNetwork = true;
                }
            }

            else {
                hasNetwork = true;
            }
        }
        // if no sim, disable "upload only at wifi" option
        if (hasNetwork == false) {
            // When the row is hidden the wifi switch also gets no listener, so its saved value
            // cannot change from this screen.
            mView.findViewById(R.id.wifi_layout).setVisibility(View.GONE);
        }

        // else set upload at wifi only switch listener
        else
        {
            wifiSwitch.setOnCheckedChangeListener(new RecordingSwitchOnPreferenceChangeListener());
        }

        closedCaptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved to the account at once; there is no separate save step.
                Account account = sAccountManager.getAccount();
                account.saveClosedCaptionSetting(isChecked);
            }

        });

        View aboutTextView = mView.findViewById(R.id.about_text_view);
        aboutTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Exceptions such as a missing activity to handle the view intent are caught and
                // logged, so a failed tap does not crash the screen.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example"));
                    startActivity(browserIntent);
                    // The analytics event is sent only if startActivity returned without throwing.
                    Globals.onFlurryEvent("Browser", "","About");
                } catch (Exception e) {
                    Log.e("SettingsActivity", "menu about", e);
                }
            }
        });

        View contactUsTextView = mView.findViewById(R.id.help_text_view);
        contactUsTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(mActivity, WebViewActivity.class);
                    // The help page opens inside WebViewActivity, which receives its address
                    // through the "url" extra.
                    intent.putExtra("url", "https://short.app-vendor.example/y/andrhelp");
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("SettingsActivity", "menu help", e);
                }
            }
        });

        TextView versionTextView = (TextView) mView.findViewById(R.id.version_text_view);
        versionTextView.setText(mActivity.getString(R.string.Version) + " " + Globals.getVersion(true));

        return mView;
    }

    @Override
    public void onDestroy() {
        // Unregistering stops MainManager from calling refresh on a fragment whose view is gone.
        MainManager.getInstance().removeFragmentListener(this);
        FlurryAgent.onEndSession(mActivity);
        super.onDestroy();
    }

    public void onPrepareParameters() {
        boolean isRequireFriendlyName = false;
        boolean isRequireInstitutionName = false;

        // Finishing the activity skips the rest of the setup, but onCreateView still goes on to
        // use the view.
        if (sAccountManager == null) {
            Log.w(TAG, "mAccountManager is null");
            mActivity.finish();
        } else {
            Account account = sAccountManager.getAccount();
            if (account.getFriendlyName() != null) {
                TextView userNameTextView = (TextView) mView.findViewById(R.id.usernameTextView);
                if (!userNameTextView.getText().equals(account.getFriendlyName())) {
                    userNameTextView.setText(mActivity.getString(R.string.Username) + ":"+account.getFriendlyName());
                }

            } else {
                isRequireFriendlyName = true;
            }

            if (account.getInstitution() != null) {
                TextView institutionTextView = (TextView) mView.findViewById(R.id.institutionTextView);
                if (!institutionTextView.getText().equals(account.getInstitution())) {
                    institutionTextView.setText(mActivity.getString(R.string.Institution) + ":"+account.getInstitution());
                }

            } else {
                isRequireInstitutionName = true;
            }

            final SwitchButton wifiSwitch = (SwitchButton) mView.findViewById(R.id.wifi_switch);
            // setCheckedImmediately applies the saved state without the switch's animation.
            wifiSwitch.setCheckedImmediately(account.getRecordingWifiSetting());

            final SwitchButton closedCaptionSwitch = (SwitchButton) mView.findViewById(R.id.close_caption_switch);
            closedCaptionSwitch.setCheckedImmediately(account.getClosedCaptionSetting());

            if (isRequireFriendlyName || isRequireInstitutionName) {
                // A single request names which fields are missing, e.g. (true, false) when only
                // the friendly name is null.
                sAccountManager.readAccountData(isRequireFriendlyName, isRequireInstitutionName);
            }

            int year = Calendar.getInstance().get(Calendar.YEAR);
            String copyRightYear = MainManager.getInstance().getmMobileConfigurationManager().getCopyrightYear();
            // A year from the configuration manager is used unless it is null or blank; e.g. "  "
            // trims to length 0, so the device's current year is used.
            if (copyRightYear == null || copyRightYear.trim().length() <= 0) {
                copyRightYear = Integer.toString(year);
                Log.d(TAG, "Getting year from local : " + copyRightYear);
            } else {
                Log.d(TAG, "Getting year from server : " + copyRightYear);
            }
            Log.d(TAG, "copyRightYear : " + copyRightYear);
            String message = (String) this.getText(R.string.Copyright1);
            message = MessageFormat.format(message, copyRightYear);
            TextView copyRightYearSettings = (TextView) mView.findViewById(R.id.copyright_year_settings);
            copyRightYearSettings.setText(message);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();

        // Only the Up/home item is handled; any other item returns false so other handlers can
        // take it.
        if (itemId == android.R.id.home) {
            mActivity.setResult(SUCCESS_RESULT, new Intent());
            mActivity.finish();
            result = true;
        }

        return result;
    }

    /**
     * Acts only on Type.ALL and ignores the object argument. Label updates are posted to each
     * TextView so they run on the UI thread, whichever thread calls refresh; a null name or
     * institution leaves its label as it is.
     */
    @Override
    public void refresh(Type refreshType, Object obj) {
        if (refreshType == Type.ALL) {
            final Account account = sAccountManager.getAccount();
            if (account.getFriendlyName() != null) {
                final TextView userNameTextView = (TextView) mView.findViewById(R.id.usernameTextView);
                if (!userNameTextView.getText().equals(account.getFriendlyName())) {
                    userNameTextView.post(new Runnable() {
                        public void run() {
                            userNameTextView.setText(mActivity.getString(R.string.User_Name) + ":"+account.getFriendlyName());
                        }
                    });
                }
            }
            if (account.getInstitution() != null) {
                final TextView institutionTextView = (TextView) mView.findViewById(R.id.institutionTextView);
                if (!institutionTextView.getText().equals(account.getInstitution())) {
                    institutionTextView.post(new Runnable() {
                        public void run() {
                            institutionTextView.setText(mActivity.getString(R.string.Institution) + ":"+account.getInstitution());
                        }
                    });
                }
            }
        }
    }

    /**
     * Stores the activity that the static logOut will finish.
     */
    static void setActivity(Activity activity) {
        sActivity = activity;
    }

    /**
     * Order matters: the analytics event reads the institution and user ID before the account is
     * cleaned, and the account is cleaned before it is saved. After that, the stored activity is
     * finished and the splash URI, notifications, session cache and the phone or tablet connect
     * flag are reset. File deletion runs last on a background thread.
     */
    public static void logOut()
    {
        Log.i(TAG, "logOut");
        Globals.onFlurryEvent("Logout", "" + sAccountManager.getAccount().getInstitution(), sAccountManager.getAccount().getUserID());

        // An upload in uploader state 3 is aborted and an "UploadingError" state is announced
        // before the account is cleared.
        if (MainManager.getInstance().getRecorderUploaderManager().getState() == 3)
        {
            MainManager.getInstance().getRecorderUploaderManager().abortUploadRecordingAws();
            MainManager.getInstance().getRecorderUploaderManager().notifyRecordingState("UploadingError");
        }
        String key = MainManager.getInstance().getAccount().getPushNotificationKey();
        // The key must be non-null; an empty key skips the device registration request.
        if(!key.isEmpty()) {
            MainManager.getInstance().getAccountManager().requestRegisterDevice(false, key, false);
        }
        sAccountManager.getAccount().clean();

        sAccountManager.getAccount().save(true);
        if(sActivity != null && !sActivity.isFinishing())
        {
            sActivity.finish();
        }
        SplashActivity.setUri(null);
        MainManager.getInstance().setNotifyClear();
        MainManager.getInstance().getSessionManager().cleanCache();
        if(Globals.isTablet())
        {
            TabletActivity.resetComeFromConnect();
        }
        else
        {
            RecordingsOptionsFragment.resetComeFromConnect();
        }

        // delete the files in a separate, lower-priority thread
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                deleteFiles();
            }
        };
        // One step below the calling thread's priority, so the deletion yields to the UI thread.
        thread.setPriority(thread.getPriority()-1);
        thread.start();
        // System.gc is only a hint to the runtime and does not wait for the background deletion.
        System.gc();
    }

    /**
     * Clears the search, bookmark, download, watch-later, recorder and log data held by the
     * managers, and deletes the direct entries of the directories Globals.getDir returns for 2
     * through 5. listFiles returns null for a missing or unreadable directory, which is skipped.
     * isDeleted is false if any single delete fails, and a non-empty subdirectory fails to delete.
     */
    public static void deleteFiles()
    {
        MainManager.getInstance().getSearchManager().deleteRecently(null);
        MainManager.getInstance().getSearchManager().cleanSearchPhrase();
        MainManager.getInstance().getBookmarkManager().clean();
        SessionDownloadCenter.getInstance().clean();
        boolean isDeleted = true;
        File[] chapterFiles = Globals.getDir(2).listFiles();
        if (chapterFiles != null) {
            for (int i = 0; i < chapterFiles.length; i++) {
                // The non-short-circuit &= still runs delete() on every remaining file after a
                // failure.
                isDeleted &= chapterFiles[i].delete();
            }
        }
        File[] imagesFiles = Globals.getDir(3).listFiles();
        if (imagesFiles != null) {
            for (int i = 0; i < imagesFiles.length; i++) {
                isDeleted &= imagesFiles[i].delete();
            }
        }
        File[] searchFiles = Globals.getDir(4).listFiles();
        if (searchFiles != null) {
            for (int i = 0; i < searchFiles.length; i++) {
                isDeleted &= searchFiles[i].delete();
            }
        }

        File[] bookmarksFiles = Globals.getDir(5).listFiles();
        if (bookmarksFiles != null) {
            for (int i = 0; i < bookmarksFiles.length; i++) {
                isDeleted &= bookmarksFiles[i].delete();
            }
        }

        MainManager.getInstance().getWatchLaterManager().deleteAllWatchLater();

        // A failure is only logged; the files are not retried.
        if (!isDeleted) {
            Log.i(TAG, "fail to delete all files");
        }
        MainManager.getInstance().getRecorderRecordsManager().clean();
        MainManager.getInstance().getLogManager().clean();

        Log.d(TAG, "complete delete files");
    }

    /**
     * Saves the wifi-only choice and logs it, then acts only while connected. Turning it off asks
     * the records manager to reconnect. Turning it on while not on wifi stops an upload that is in
     * uploader state 3. Example: switching it on over mobile data during such an upload calls
     * stopUploadRecordingAws. While offline the change is only saved.
     */
    class RecordingSwitchOnPreferenceChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Account account = sAccountManager.getAccount();
            account.saveRecordingWifiSetting(isChecked);
            Globals.onFlurryEvent("Upload over Wifi Only", "", Boolean.toString(isChecked));
            // The else binds to the inner if(!isChecked), so the wifi check runs only when the
            // switch is turned on.
            if (ConnectivitySample.isConnected())
                if(!isChecked)
                    MainManager.getInstance().getRecorderRecordsManager().reconnect();
                else if(!ConnectivitySample.isWifiConnectted())
                {
                    if(MainManager.getInstance().getRecorderUploaderManager().getState() == 3)
                        MainManager.getInstance().getRecorderUploaderManager().stopUploadRecordingAws();
                }
        }
    }
}
