/*
 * Account holds the signed-in user's identity, server settings, auth token and two
 * playback/recording preferences, and persists them through a shared static SecurePreferences. The
 * Context constructor must run before any save, load or preference-backed getter, because it is
 * the only place in this file that assigns sPreferences. load() restores the fields at start-up,
 * save() writes them back, and clone() merges another instance's non-null values. clean() logs out
 * but keeps the last user ID and service URL for archivePushNotificationKey. The inner PAAM class
 * holds launch-link parameters and, when built from a Uri, also sets the outer account's user,
 * token and service URL.
 */
package com.zentefen.data;

import android.content.Context;
import android.net.Uri;

import com.zentefen.communication.transactions.Request;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.SecurePreferences;

/**
 * <p>Class represents the user account for the application.</p>
 * <p>The class that holds all unique parameters of the specific account and its data.</p>
 */
public class Account {

    private String mUserID;
    private String mConnectionCode;
    private String mInstitution;
    private String mUserType;
    private String mFriendlyName;
    private String mHelpDeskEmail;
    private String mServiceURL;
    private String mCopyrightYear;
    private String mAuthToken;
    /**
     * Unlike mAuthToken, this copy is left untouched by clean(), so the previous session's token
     * can still be archived after logout.
     */
    private String mLastAuthToken;
    private boolean mIsInstructor = false;
    private String mProtocolVersion;
    /**
     * Boxed so the save methods can compare against null; both settings default to true here, in
     * clean(), clone() and load().
     */
    private Boolean mClosedCaptionSetting = true;
    private Boolean mRecordingWifiSetting = true;
    /**
     * Static, so every Account instance reads and writes the same preference store, including
     * instances built without a Context.
     */
    static SecurePreferences sPreferences;
    private PAAM mPaam;
    /**
     * Snapshot of mUserID taken in clean(); the next field holds the matching snapshot of
     * mServiceURL.
     */
    private String mArchiveLastUserID;
    private String mArchiveLastServiceURL;

    /**
     * Preference keys; the protocol version key is shared by saveProtocolVersion, save and load,
     * so renaming it leaves stored versions unread.
     */
    private static final String ACCOUNT_CLOSED_CAPTION_SETTING = "account.mClosedCaptionSetting";
    private static final String ACCOUNT_RECORDING_WIFI_SETTING = "account.mRecordingWifiSetting";
    private static final String ACCOUNT_PROTOCOL_VENATION = "account.mProtocolVersion";
    private static final String ACCOUNT_ARCHIVE_USER_ID = "account.mArchiveUserID";
    private static final String ACCOUNT_ARCHIVE_SERVICE_URL = "account.mArchiveServiceURL";
    private static final String ACCOUNT_ARCHIVE_AUTO_TOKEN = "account.mArchiveAuthToken";


    public Account(PAAM paam) {
        this.mPaam = paam;
    }

    public Account(Context ctx) {
        mPaam = new PAAM();
        sPreferences = new SecurePreferences(ctx, "<preferences-password>", true);
    }

    public Account() {
        mPaam = new PAAM();
    }

    /**
     * Copy fields from passed instance
     *
     * @param account class from which parameters should be copied
     * @return true if it were changes otherwise false
     */
    public boolean clone(Account account) {
        // result reports only changes to identity, server, token, profile fields and PAAM; the
        // protocol version and instructor flag are copied without counting as a change.
        boolean result = false;

        // A different user ID first wipes every profile field to its default, so nothing of the
        // old user survives a partial merge; e.g. an incoming account with a new ID and a null
        // help desk email ends with mHelpDeskEmail null.
        if (account.mUserID != null && (!account.mUserID.equals(mUserID))) {
            mUserID = account.mUserID;
            mConnectionCode = null;
            mInstitution = null;
            mUserType = null;
            mFriendlyName = null;
            mHelpDeskEmail = null;
            mServiceURL = null;
            mAuthToken = null;
            mProtocolVersion = null;
            mIsInstructor = false;
            mClosedCaptionSetting = true;
            mRecordingWifiSetting = true;
            result = true;
        }
        // Goes through setServiceURL so Request also switches to the new server.
        if (account.mServiceURL != null && (!account.mServiceURL.equals(mServiceURL))) {
            setServiceURL(account.mServiceURL);
            result = true;
        }
        // setAuthToken also refreshes mLastAuthToken.
        if (account.mAuthToken != null && (!account.mAuthToken.equals(mAuthToken))) {
            setAuthToken(account.mAuthToken);
            result = true;
        }
        if (account.mConnectionCode != null && (!account.mConnectionCode.equals(mConnectionCode))) {
            mConnectionCode = account.mConnectionCode;
            result = true;
        }
        if (account.mInstitution != null && (!account.mInstitution.equals(mInstitution))) {
            mInstitution = account.mInstitution;
            result = true;
        }
        if (account.mUserType != null && (!account.mUserType.equals(mUserType))) {
            mUserType = account.mUserType;
            result = true;
        }
        if (account.mFriendlyName != null && (!account.mFriendlyName.equals(mFriendlyName))) {
            mFriendlyName = account.mFriendlyName;
            result = true;
        }
        if (account.mHelpDeskEmail != null && (!account.mHelpDeskEmail.equals(mHelpDeskEmail))) {
            mHelpDeskEmail = account.mHelpDeskEmail;
            result = true;
        }
        // Copied whenever non-null, even if equal, and never marks a change.
        if (account.mProtocolVersion != null) {
            mProtocolVersion = account.mProtocolVersion;
        }
        mIsInstructor = account.mIsInstructor;
        // The PAAM object is shared by reference, so later changes through either account show in
        // both.
        if (account.isPaamMode()) {
            mPaam = account.mPaam;
            result = true;
        }

        return result;
    }

    /**
     * Clean fields from the instance
     */
    public void clean() {
        // The user ID and service URL are archived before being nulled; reversing the order would
        // archive null. Nothing is written to preferences here, so save() is needed to persist the
        // logout.
        mArchiveLastUserID = mUserID;
        mUserID = null;
        mInstitution = null;
        mUserType = null;
        mFriendlyName = null;
        mAuthToken = null;
        mHelpDeskEmail = null;
        mArchiveLastServiceURL = mServiceURL;
        setServiceURL(null);
        mProtocolVersion = null;
        mIsInstructor = false;
        mClosedCaptionSetting = true;
        mRecordingWifiSetting = true;
        mPaam = new PAAM();
    }

    public String getUserID() {
        return mUserID;
    }

    public void setUserID(String userID) {
        mUserID = userID;
    }

    public String getInstitution() {
        return mInstitution;
    }

    public void setInstitution(String institution) {
        mInstitution = institution;
    }

    public String getUserType() {
        return mUserType;
    }

    public void setUserType(String userType) {
        mUserType = userType;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public String getHelpDeskEmail() {
        return mHelpDeskEmail;
    }

    public void setHelpDeskEmail(String helpDeskEmail) {
        mHelpDeskEmail = helpDeskEmail;
    }

    public String getServiceURL() {
        return mServiceURL;
    }

    public String getCopyrightYear() {
        return mCopyrightYear;
    }

    public void setCopyrightYear(String copyrightYear) {
        mCopyrightYear = copyrightYear;
    }

    //To communication library
    public void setServiceURL(String serviceURL) {
        mServiceURL = serviceURL;
        // Keeps Request's static base URL in step with the account; passing null sets null there
        // as well.
        Request.setUrl(mServiceURL);
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public String getLastAuthToken() {
        return mLastAuthToken;
    }

    public void setAuthToken(String authToken) {
        // Both are written so mLastAuthToken mirrors the newest token set this way.
        mAuthToken = authToken;
        mLastAuthToken = authToken;
    }

    public String getConnectionCode() {
        return mConnectionCode;
    }

    public void setConnectionCode(String connectionCode) {
        mConnectionCode = connectionCode;
    }

    public boolean isInstructor() {
        return mIsInstructor;
    }

    public void setInstructor(boolean instructor) {
        mIsInstructor = instructor;

        // The user type becomes "Instructor" or an empty string; Bookmark.isDeletable compares
        // against "Instructor".
        setUserType(mIsInstructor ? "Instructor" : "");
    }

    public void saveProtocolVersion(String protocolVersion) {
        // protocolVersion must be non-null because equals is called on it; an unchanged value
        // skips the preference write.
        if (!protocolVersion.equals(mProtocolVersion)) {
            mProtocolVersion = protocolVersion;
            sPreferences.save(ACCOUNT_PROTOCOL_VENATION, mProtocolVersion);
        }
    }

    public String getProtocolVersion() {
        return mProtocolVersion;
    }

    public boolean checkProtocolVersion() {
        // True when no version is known or it parses below 4, e.g. "3.5" gives true and "4.0"
        // false; a non-numeric value makes Double.parseDouble throw NumberFormatException.
        return (mProtocolVersion == null ||
                Double.parseDouble(mProtocolVersion) < 4);
    }

    public void savePushNotificationKey(String key) {
        sPreferences.save("account.mPushNotificationKey", key);
    }

    public String getPushNotificationKey() {
        return sPreferences.get("account.mPushNotificationKey");
    }

    public void archivePushNotificationKey(boolean archived) {

        // true stores the last token (through saveSecure) with the user ID and service URL
        // captured by clean(); false clears the three stored values and the in-memory archive
        // fields.
        if (archived) {
            sPreferences.saveSecure(ACCOUNT_ARCHIVE_AUTO_TOKEN, mLastAuthToken);
            sPreferences.save(ACCOUNT_ARCHIVE_SERVICE_URL, mArchiveLastServiceURL);
            sPreferences.save(ACCOUNT_ARCHIVE_USER_ID, mArchiveLastUserID);
        } else {
            sPreferences.saveSecure(ACCOUNT_ARCHIVE_AUTO_TOKEN, null);
            sPreferences.save(ACCOUNT_ARCHIVE_SERVICE_URL, null);
            mArchiveLastServiceURL = null;
            sPreferences.save(ACCOUNT_ARCHIVE_USER_ID, null);
            mArchiveLastUserID = null;
        }


    }

    public String getArchiveAuthToken() {
        return sPreferences.getSecure(ACCOUNT_ARCHIVE_AUTO_TOKEN);
    }

    public String getArchiveServiceURL() {
        return sPreferences.get(ACCOUNT_ARCHIVE_SERVICE_URL);
    }

    public String getArchiveUserID() {
        return sPreferences.get(ACCOUNT_ARCHIVE_USER_ID);
    }

    public void saveClosedCaptionSetting(boolean value) {
        // The write happens only when the value actually changes, so repeating the same value
        // costs no preference write.
        if ((mClosedCaptionSetting != null) && (mClosedCaptionSetting != value)) {
            mClosedCaptionSetting = value;
            sPreferences.save(ACCOUNT_CLOSED_CAPTION_SETTING, mClosedCaptionSetting.booleanValue());
        }
    }

    public boolean getClosedCaptionSetting() {
        return mClosedCaptionSetting;
    }

    public void saveRecordingWifiSetting(boolean value) {
        if ((mRecordingWifiSetting != null) && (mRecordingWifiSetting != value)) {
            mRecordingWifiSetting = value;
            sPreferences.save(ACCOUNT_RECORDING_WIFI_SETTING, mRecordingWifiSetting.booleanValue());
        }
    }

    public boolean getRecordingWifiSetting() {
        return mRecordingWifiSetting;
    }

    public boolean isPaamMode() {
        return mPaam.mIsPAAMMode;
    }

    public String getPaamCourseGuid() {
        return mPaam.mCourseGuid;
    }

    public String getPaamSessionGuid() {
        return mPaam.mSessionGuid;
    }

    public String getCallbackUrl() {
        return mPaam.mCallbackUrl;
    }

    public PAAM getPaam() {
        return mPaam;
    }

    /**
     * A non-null Uri enters PAAM mode and, through the PAAM constructor, also replaces the
     * account's user ID, token and service URL; null only resets PAAM.
     */
    public void setPaam(Uri uri) {
        if (uri != null) {
            mPaam = new PAAM(uri);
        } else {
            mPaam = new PAAM();
        }
    }

    /**
     * clean true also writes the closed caption and Wi-Fi settings; otherwise those keep whatever
     * their own save methods last stored.
     */
    public void save(boolean clean) {

        sPreferences.save("account.mUserID", mUserID);
        sPreferences.save("account.mConnectionCode", mConnectionCode);
        sPreferences.save("account.mInstitution", mInstitution);
        sPreferences.save("account.mUserType", mUserType);
        sPreferences.save("account.mFriendlyName", mFriendlyName);
        sPreferences.save("account.mHelpDeskEmail", mHelpDeskEmail);
        sPreferences.save("account.mServiceURL", mServiceURL);
        sPreferences.saveSecure("account.mAuthToken", mAuthToken);
        sPreferences.save(ACCOUNT_PROTOCOL_VENATION, mProtocolVersion);
        sPreferences.save("account.mIsInstructor", mIsInstructor);
        // PAAM state is saved with the account so load() can restore both together.
        mPaam.save();
        if (clean) {
            sPreferences.save(ACCOUNT_CLOSED_CAPTION_SETTING, mClosedCaptionSetting.booleanValue());
            sPreferences.save(ACCOUNT_RECORDING_WIFI_SETTING, mRecordingWifiSetting.booleanValue());
        }
    }

    /**
     * Returns false when the stored user ID is empty, having set only mConnectionCode; otherwise
     * reads every field and returns true.
     */
    public boolean load() {

        boolean result = false;

        mConnectionCode = sPreferences.get("account.mConnectionCode");
        // Empty stored strings are turned into null here and below, so callers test for null only.
        if ("".equals(mConnectionCode)) {
            mConnectionCode = null;
        }

        String account = sPreferences.get("account.mUserID");
        if (!"".equals(account)) {
            mUserID = account;
        } else {
            return false;
        }

        mInstitution = sPreferences.get("account.mInstitution");
        if ("".equals(mInstitution)) {
            mInstitution = null;
        }
        mUserType = sPreferences.get("account.mUserType");
        if ("".equals(mUserType)) {
            mUserType = null;
        }
        mFriendlyName = sPreferences.get("account.mFriendlyName");
        if ("".equals(mFriendlyName)) {
            mFriendlyName = null;
        }
        mHelpDeskEmail = sPreferences.get("account.mHelpDeskEmail");
        if ("".equals(mHelpDeskEmail)) {
            mHelpDeskEmail = null;
        }
        String serviceURL = sPreferences.get("account.mServiceURL");
        if ("".equals(serviceURL)) {
            serviceURL = null;
        }
        // Routed through setServiceURL so Request is updated; the recorder records manager gets
        // the same URL when it exists.
        setServiceURL(serviceURL);
        if (MainManager.getInstance().getRecorderRecordsManager() != null) {
            MainManager.getInstance().getRecorderRecordsManager().putServiceURL(mServiceURL);
        }
        mAuthToken = sPreferences.getSecure("account.mAuthToken");
        // mLastAuthToken takes the stored value before the empty-to-null step below.
        mLastAuthToken = mAuthToken;
        if ("".equals(mAuthToken)) {
            mAuthToken = null;
        }

        mProtocolVersion = sPreferences.get(ACCOUNT_PROTOCOL_VENATION);
        if ("".equals(mProtocolVersion)) {
            mProtocolVersion = null;
        }

        // Missing booleans fall back to the same defaults clean() uses: not instructor, both
        // settings on.
        mIsInstructor = sPreferences.getBoolean("account.mIsInstructor", false);
        mClosedCaptionSetting = sPreferences.getBoolean(ACCOUNT_CLOSED_CAPTION_SETTING, true);
        mRecordingWifiSetting = sPreferences.getBoolean(ACCOUNT_RECORDING_WIFI_SETTING, true);
        mPaam.load();
        result = true;
        return result;
    }

    /**
     * Non-static inner class, so its constructor can write the enclosing Account's fields.
     */
    public class PAAM {
        String mCourseGuid;
        String mSessionGuid;
        String mCallbackUrl;
        boolean mIsPAAMMode = false;

        private PAAM() {
        }

        private PAAM(Uri uri) {
            String serviceUrl = uri.getQueryParameter("serverURL");
            // Adds a trailing slash unless the value already ends in one, raw or encoded as %2F;
            // e.g. "host/api" becomes "host/api/" while "host/api/" stays. A missing serverURL
            // stays null and clears the service URL.
            if (serviceUrl != null && !(serviceUrl.endsWith("%2F") || serviceUrl.endsWith("/"))) {
                serviceUrl += "/";
            }
            setServiceURL(serviceUrl);
            // Token and user ID come from the Uri as given; a missing parameter sets null.
            mAuthToken = uri.getQueryParameter("token");
            mLastAuthToken = mAuthToken;

            mUserID = uri.getQueryParameter("userID");

            mCourseGuid = uri.getQueryParameter("courseGUID");
            mSessionGuid = uri.getQueryParameter("recordingGUID");
            mCallbackUrl = uri.getQueryParameter("callbackURL");
            // Only this constructor turns PAAM mode on; the no-argument one leaves it false.
            mIsPAAMMode = true;
        }

        private void save() {
            // The flag is always written but the three values only in PAAM mode, so after leaving
            // PAAM mode old values stay stored while load() ignores them.
            sPreferences.save("account.PAAM.mIsPAAMMode", mIsPAAMMode);
            if (mIsPAAMMode) {
                sPreferences.save("account.PAAM.mCourseGuid", mCourseGuid);
                sPreferences.save("account.PAAM.mSessionGuid", mSessionGuid);
                sPreferences.save("account.PAAM.mCallbackUrl", mCallbackUrl);
            }
        }

        private void load() {
            // Values are read only when the stored flag is true; otherwise the fields keep what
            // they had.
            mIsPAAMMode = sPreferences.getBoolean("account.PAAM.mIsPAAMMode", false);
            if (mIsPAAMMode) {
                mCourseGuid = sPreferences.get("account.PAAM.mCourseGuid");
                if ("".equals(mCourseGuid)) {
                    mCourseGuid = null;
                }
                mSessionGuid = sPreferences.get("account.PAAM.mSessionGuid");
                if ("".equals(mSessionGuid)) {
                    mSessionGuid = null;
                }
                mCallbackUrl = sPreferences.get("account.PAAM.mCallbackUrl");
                if ("".equals(mCallbackUrl)) {
                    mCallbackUrl = null;
                }
            }
        }
    }
}
