/*
 * Handles incoming push messages by logging each extra. When the message or title looks like a
 * webcast or new recording notice, it refreshes the user's full details through the session
 * manager. The title is held in a field and tested together with the message value.
 */
package com.zentefen.communication.push_notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentefen.model.MainManager;
import com.zentefen.utilities.Log;

public class PushReceiver extends BroadcastReceiver {

    final static String TAG = "PushReceiver";
    private String mTitle;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            String value, key;
            // The title in this bundle is read before the loop, so the title test below sees it
            // whatever the key order.
            if (extras.containsKey("title")) {
                mTitle = extras.getString("title");
            }
            for (String key1 : extras.keySet()) {
                key = key1;
                // google.sent_time is stored as a long, so it is read with getLong and turned into
                // text for the log.
                if ("google.sent_time".equals(key)) {
                    value = Long.toString(extras.getLong(key));
                } else {
                    value = extras.getString(key);
                }
                Log.i(TAG, "PushReceiver " + key + " : " + value);
                if ("registration_id".equals(key)) {
                    continue;
                } else if ("title".equals(key)) {
                    mTitle = value;
                    continue;
                } else if ("message".equals(key) || "default".equals(key)) {
                    // A null message value stops processing of all remaining keys, not just this
                    // one.
                    if (value == null) {
                        Log.w(TAG, "the message value is null for title " + mTitle);
                        return;
                    }

                    // For example, a message "webcast started" triggers the refresh with any
                    // title. A title "New recording ready" triggers it for any non-null message.
                    if (value.startsWith("webcast") || (mTitle != null
                            && (mTitle.startsWith("A Zentefen webcast") || mTitle.startsWith("New recording")))) {
                        MainManager mainManager = MainManager.getInstance();
                        // If MainManager has no instance yet, it is created with this context; the
                        // next line fetches it again.
                        if (mainManager == null) {
                            MainManager.getInstance(context);
                        }
                        // Both "message" and "default" reach this branch, so a bundle holding both
                        // can refresh twice.
                        MainManager.getInstance().getSessionManager().getFullUserDetails(true, true, true);
                    }
                }
            }

        }
    }
}
