package com.zentefen.gui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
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
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.text.MessageFormat;
import java.util.Calendar;

public class SettingsTabletFragment extends Fragment implements FragmentEventListener {

    static final String TAG = "SettingsTabletFragment";
    private Activity mActivity;
    private View mView;
    /**
     * Static and shared by all instances; it is taken from the MainManager singleton when the
     * class loads.
     */
    private static AccountManager sAccountManager = MainManager.getInstance().getAccountManager();
    private static Activity sActivity;
    /**
     * Result code passed to setResult when home is pressed.
     */
    static final int SUCCESS_RESULT = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainManager.getInstance().addFragmentListener(this);
        // Kept for listeners and refresh callbacks that run after getActivity() might no longer be
        // called safely.
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.settings_tablet_view, container, false);
        // Must come before the listeners below so the initial setCheckedImmediately calls trigger
        // no save or analytics event.
        onPrepareParameters();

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
        // With a GSM or CDMA feature the row stays. Without one, a granted READ_PHONE_STATE
        // permission makes the result depend on getLine1Number being non-null and not starting
        // with "+00"; a missing permission counts as having a network.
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
            // The switch gets no listener when hidden, so it keeps its saved value.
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
                Account account = sAccountManager.getAccount();
                // Saved on every toggle.
                account.saveClosedCaptionSetting(isChecked);
            }

        });

        View aboutTextView = mView.findViewById(R.id.about_text_view);
        aboutTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example"));
                    startActivity(browserIntent);
                    Globals.onFlurryEvent("Browser", "", "About");
                } catch (Exception e) {
                    // Catches failures such as no app able to open the link, so the tap only logs.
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
                    // WebViewActivity reads the page address from the "url" extra.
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
        // Stops MainManager's refresh calls once the fragment is destroyed.
        MainManager.getInstance().removeFragmentListener(this);
        FlurryAgent.onEndSession(mActivity);
        super.onDestroy();
    }

    public void onPrepareParameters() {
        boolean isRequireFriendlyName = false;
        boolean isRequireInstitutionName = false;

        if (sAccountManager == null) {
            Log.w(TAG, "mAccountManager is null");
            // Finishing skips the rest of the setup, while onCreateView continues with the view.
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
            wifiSwitch.setCheckedImmediately(account.getRecordingWifiSetting());

            final SwitchButton closedCaptionSwitch = (SwitchButton) mView.findViewById(R.id.close_caption_switch);
            closedCaptionSwitch.setCheckedImmediately(account.getClosedCaptionSetting());

            if (isRequireFriendlyName || isRequireInstitutionName) {
                // Called only when at least one field is missing; e.g. (false, true) when only the
                // institution is null.
                sAccountManager.readAccountData(isRequireFriendlyName, isRequireInstitutionName);
            }


            int year = Calendar.getInstance().get(Calendar.YEAR);
            String copyRightYear = MainManager.getInstance().getmMobileConfigurationManager().getCopyrightYear();
            // A null or blank configured year falls back to the device's current calendar year.
            if (copyRightYear == null || copyRightYear.trim().length() <= 0) {
                copyRightYear = Integer.toString(year);
                Log.d(TAG, "Getting year from local : " + copyRightYear);
            } else {
                Log.d(TAG, "Getting year from server : " + copyRightYear);
            }
            Log.d(TAG, "copyRightYear : " + copyRightYear);
            String message = (String) this.getText(R.string.Copyright1);
            message = MessageFormat.format(message, copyRightYear);
            TextView copyRightYearSettings = (TextView) mView.findViewById(R.id.copyright_year_settings_tablet);
            copyRightYearSettings.setText(message);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();

        // Only home is handled here; any other item returns false.
        if (itemId == android.R.id.home) {
            mActivity.setResult(SUCCESS_RESULT, new Intent());
            mActivity.finish();
            result = true;
        }

        return result;
    }

    @Override
    public void refresh(Type refreshType, Object obj) {
        // Only Type.ALL updates the labels. Each update is posted to its TextView so it runs on
        // the UI thread, and a null value leaves that label unchanged.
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
     * Stores the activity in the static field that all instances share.
     */
    static void setActivity(Activity activity) {
        sActivity = activity;
    }

    /**
     * Saves and logs the wifi-only choice. While connected, turning it off asks the records
     * manager to reconnect, and turning it on without wifi stops an upload in uploader state 3.
     * While offline it only saves.
     */
    class RecordingSwitchOnPreferenceChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Account account = sAccountManager.getAccount();
            account.saveRecordingWifiSetting(isChecked);
            Globals.onFlurryEvent("Upload over Wifi Only", "", Boolean.toString(isChecked));
            // The else attaches to the inner if(!isChecked), so the wifi test runs only when the
            // switch is on.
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
