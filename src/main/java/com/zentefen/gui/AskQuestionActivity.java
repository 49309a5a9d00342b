/*
 * Collects a sender address, sender name, receiver address and personal message, checks both
 * addresses and hands the question to the main manager's send-email manager. onCreate builds a
 * custom action bar whose done and cancel buttons are wired by onClickButtonDone, then inflates
 * the form and fills the sender address from the device accounts and the name from the main
 * manager's account. The launch extras are kept in mExtras and put back into the saved state,
 * because the send step reads the session, watch, time, recording and course keys from them.
 * Address errors appear on the TextInputLayouts: validateEmail runs on focus loss and on done, and
 * MyTextWatcher only flags empty fields while typing. The activity closes when refresh reports a
 * successful SEND_EMAIL result.
 */
package com.zentefen.gui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.kyleduo.switchbutton.SwitchButton;
import com.zentefen.communication.connectivity.ConnectivitySample;
import com.zentefen.data.Course;
import com.zentefen.model.ModelHandler;
import com.zentefen.model.SendEmailManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

/**
 * "Ask a question" activity
 * <p/>
 */
public class AskQuestionActivity extends BaseActivity {
    static final String TAG = "AskQuestionActivity";

    /**
     * Keys read from mExtras when sending; SESSION_TIME is read as an int and COURSE_GUID selects
     * the course whose name and ID go into the subject.
     */
    public static final String SESSION_GUID = "SESSION_GUID";
    public static final String WATCH_ID = "WATCH_ID";
    public static final String SESSION_TIME = "SESSION_TIME";
    public static final String RECORDING_NAME = "RECORDING_NAME";
    public static final String COURSE_GUID = "COURSE_GUID";

    //Data...
    protected Bundle mExtras;

    // Sender, receiver and message fields
    private EditText mSenderAddressEditText, mSenderNameEditText, mReceiverAddressEditText, mPersonalMessageEditText;
    /**
     * Layouts that show the error text for the two address fields; validateEmail and MyTextWatcher
     * pick between them.
     */
    private TextInputLayout mSenderAddressLayout, mReceiverAddressLayout;

    // static user name for all instances
    private static String sSenderName;

    /**
     * sSenderName is static, so the name set here is shared by every instance: onCreate sets it
     * from the account's friendly name and the done handler overwrites it with the typed name.
     */
    private static void setSenderName(String senderName) {
        sSenderName = senderName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; tablets keep free rotation and get a different action bar
        // color below.
        if (!Globals.isTablet()){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //Create action bar...
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(true);
        View view = getLayoutInflater().inflate(R.layout.action_bar_ask_a_question, new LinearLayout(this), false);
        // The next step XORs both bits into the current options and applies the result under a
        // mask of both. Since the title bit was just set, it ends up cleared, and a clear custom
        // bit ends up set, so only the custom view shows.
        actionBar.setCustomView(view, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        // toggle the custom view and the title
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_SHOW_CUSTOM ^ ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);

        if (Globals.isTablet()){
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary3)));
        }
        // Must run after inflating the action bar view, because the done and cancel buttons are
        // looked up in that view, not in the content layout.
        onClickButtonDone(view);



        // After recreation the saved state holds the extras copied in onSaveInstanceState, so the
        // same keys are read in both cases.
        mExtras = (savedInstanceState == null)
                ? getIntent().getExtras()
                : savedInstanceState;

        setContentView(R.layout.ask_question_view);

        mSenderAddressLayout = (TextInputLayout) findViewById(R.id.sender_address_layout);
        mSenderAddressEditText = (EditText) findViewById(R.id.sender_address_edit);
        mSenderAddressEditText.addTextChangedListener(new MyTextWatcher(mSenderAddressEditText));
        // Null when no account name passes isValidEmail; the field is then left empty.
        String accountName = getAccountName();

        mSenderAddressEditText.setText(accountName != null ? accountName : "");

        mSenderAddressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "onFocusChange" + hasFocus);
                if (!hasFocus) {
                    validateEmail(true);
                }
            }
        });
        mSenderNameEditText = (EditText) findViewById(R.id.sender_name_edit);

        //get the user friendly name
        setSenderName(mMainManager.getAccount().getFriendlyName());

        // A null friendly name is shown as an empty field.
        mSenderNameEditText.setText(sSenderName == null ? "" : sSenderName);

        mReceiverAddressLayout = (TextInputLayout) findViewById(R.id.receiver_address_layout);
        mReceiverAddressEditText = (EditText) findViewById(R.id.receiver_address_edit);
        mReceiverAddressEditText.addTextChangedListener(new MyTextWatcher(mReceiverAddressEditText));
        mReceiverAddressEditText.setSelected(true);
        mReceiverAddressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "onFocusChange" + hasFocus);
                if (!hasFocus) {
                    validateEmail(false);
                }
            }
        });
        mPersonalMessageEditText = (EditText) findViewById(R.id.personal_message_edit);

        // Without GET_ACCOUNTS a permission dialog is shown, and onRequestPermissionsResult fills
        // the sender address once it is granted; otherwise focus goes straight to the receiver
        // field.
        if (!Globals.checkPermission(this, Manifest.permission.GET_ACCOUNTS)) {
            showFragmentDialog(ASK_CONTACT_PERMISSION);
        } else {
            mReceiverAddressEditText.requestFocusFromTouch();
        }
    }


    private void onClickButtonDone(View view) {
        ImageButton doneButton = (ImageButton) view.findViewById(R.id.action_bar_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "send");
                // Both fields are validated first so each shows its own error, even though the
                // checks below stop at the first failure: connectivity, then sender, then
                // receiver, each reporting its own error code.
                validateEmail(false);
                validateEmail(true);
                if (!ConnectivitySample.isConnected()) {

                    mMainManager.getInfostructure().communicationErrorEvent(1);
                } else {
                    String senderAddress = mSenderAddressEditText.getText().toString();

                    if (!isValidEmail(senderAddress)) {
                        mMainManager.getInfostructure().communicationErrorEvent(14);
                    } else {
                        // The typed name replaces the static name before the subject and body are
                        // built from it.
                        setSenderName(mSenderNameEditText.getText().toString());
                        String receiverAddress = mReceiverAddressEditText.getText().toString();
                        if (!isValidEmail(receiverAddress)) {
                            mMainManager.getInfostructure().communicationErrorEvent(15);
                        } else {
                            // The copy switch decides whether the sender also receives the mail.
                            SwitchButton checkbox = (SwitchButton) findViewById(R.id.send_me_a_copy_checkbox);
                            boolean toSendMeCopy = checkbox.isChecked();
                            //find course...
                            Course course = mMainManager.getSessionManager().getCourse(mExtras.getString(COURSE_GUID));

                            // The subject uses the sender name and course; the body adds the typed
                            // message and the recording name from the extras.
                            SendEmailManager sendEmailManager = mMainManager.getSendEmailManager();

                            String mailSubject = sendEmailManager.createSubject(
                                    sSenderName,
                                    course.getName(), course.getID());

                            String messageBody = mPersonalMessageEditText.getText().toString();

                            String mailBody = sendEmailManager.createBody(messageBody,
                                    sSenderName,
                                    mExtras.getString(RECORDING_NAME),
                                    course.getName());


                            sendEmailManager.sendEmail(mExtras.getString(SESSION_GUID),
                                    mExtras.getString(WATCH_ID),
                                    mExtras.getInt(SESSION_TIME),
                                    senderAddress,
                                    receiverAddress,
                                    toSendMeCopy,
                                    mailSubject,
                                    mailBody);
                            // The sending dialog stays up until refresh receives the SEND_EMAIL
                            // result and dismisses it.
                            showFragmentDialog(PROGRESS_KEY_SENDING);
                        }
                    }
                }
            }
        });
        ImageButton cancelButton = (ImageButton) view.findViewById(R.id.action_bar_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "cancel");
                finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the extras into the outgoing state so onCreate can read them from
        // savedInstanceState after recreation.
        if (mExtras != null) {
            outState.putAll(mExtras);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Only the first grant result is checked. If an account name is found, it fills the sender
        // field and focus moves to the receiver; otherwise the field keeps its text.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "permission granted");
            String accountName = getAccountName();
            if (accountName != null) {
                mSenderAddressEditText.setText(accountName);
                mReceiverAddressEditText.requestFocusFromTouch();

            }
        }

    }

    @Override
    public void refresh(ModelHandler.Refresh refresh, String errorSystem) {
        super.refresh(refresh, errorSystem);
        // errorSystem carries the result as a string: "true" closes the activity and logs an
        // analytics event, "false" reports an error code, and any other value, including null,
        // only dismisses the dialog.
        if (refresh == ModelHandler.Refresh.SEND_EMAIL) {
            dismissFragmentDialog(PROGRESS_KEY_SENDING);
            if ("true".equals(errorSystem)) {
                finish();
                Globals.onFlurryEvent("Send instructor a question", "", "");
            } else if ("false".equals(errorSystem))
            {
                mMainManager.getInfostructure().communicationErrorEvent(16);

            }


        }
    }

    /**
     * Returns the first account name that matches the email pattern; names not in address form are
     * skipped, and null means none matched.
     */
    private String getAccountName() {
        //Get the current account
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (isValidEmail(account.name)) {
                Log.i(TAG, account.name);
                return account.name;
            }
        }
        return null;
    }

    private boolean isValidEmail(String email) {
        // Null or empty input fails before the pattern is applied.
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * An empty field gets the field-specific required message, non-empty malformed text gets the
     * generic valid-address message, and a valid address disables the error, which also removes
     * its space.
     */
    private void validateEmail(boolean isSenderEmail) {
        EditText editText = isSenderEmail ? mSenderAddressEditText : mReceiverAddressEditText;
        String address = editText.getText().toString();
        TextInputLayout textInputLayout = isSenderEmail ? mSenderAddressLayout : mReceiverAddressLayout;

        if (!isValidEmail(address)) {
            textInputLayout.setError(TextUtils.isEmpty(address) ? (isSenderEmail ? getString(R.string.Your_email_is_require) : getString(R.string.Instructors_email_is_require)) : getString(R.string.Enter_valid_email_address));

        } else {
            textInputLayout.setErrorEnabled(false);
        }

    }

    /**
     * Checks emptiness only, so malformed but non-empty text clears the error until validateEmail
     * runs again on focus loss or done.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Dispatches on the watched view's id; a view with any other id is ignored.
            switch (view.getId()) {
                case R.id.receiver_address_edit:
                    if (TextUtils.isEmpty(editable))
                        mReceiverAddressLayout.setError(getString(R.string.Instructors_email_is_require));
                    else
                        mReceiverAddressLayout.setErrorEnabled(false);
                    break;
                case R.id.sender_address_edit:
                    if (TextUtils.isEmpty(editable))
                        mSenderAddressLayout.setError(getString(R.string.Your_email_is_require));
                    else
                        mSenderAddressLayout.setErrorEnabled(false);

                    break;
            }
        }
    }
}
