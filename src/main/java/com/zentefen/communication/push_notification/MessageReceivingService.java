/*
 * Service that, when created, registers the device for Google Cloud Messaging if the account has
 * no stored push key. Registration runs in an AsyncTask because the register call does network
 * work. The resulting id is saved to the account and, when a service URL is known, sent to the
 * server through the account manager. Binding is not supported.
 */
package com.zentefen.communication.push_notification;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zentefen.model.AccountManager;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Log;

import java.io.IOException;

public class MessageReceivingService extends Service {

    final static String TAG = "MessageReceivingService";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Log.i(TAG, "registration");
            AccountManager accountManager = MainManager.getInstance(getBaseContext()).getAccountManager();
            // With no account manager, nothing is registered.
            if (accountManager != null) {
                String pushNotificationKey = accountManager.getAccount().getPushNotificationKey();
                // A null or empty key triggers registration; a stored key skips it.
                if (pushNotificationKey == null || pushNotificationKey.isEmpty()) {
                    register();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate", e);
        }
    }

    private void register() {

        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getBaseContext());
                    String registrationId = gcm.register(SENDER_ID);
                    Log.i(TAG, "registrationId " + registrationId);
                    MainManager.getInstance().getAccount().savePushNotificationKey(registrationId);
                    // Without a service URL the key is only saved locally, and the device
                    // registration request is skipped.
                    if (MainManager.getInstance().getAccount().getServiceURL() != null) {
                        MainManager.getInstance().getAccountManager().requestRegisterDevice(true, registrationId, false);
                    }
                } catch (IOException e) {
                    // On an IOException nothing is saved, so the next onCreate finds no key and
                    // tries again.
                    Log.i(TAG, "Registration Error " + e.getMessage());
                }
                return true;
            }
        }.execute(null, null, null);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.v(TAG, "onBind");
        // Returning null means clients cannot bind to this service.
        return null;
    }

}
