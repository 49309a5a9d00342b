package com.zentefen.gui2;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zentefen.model.MainManager;
import com.zentefen.utilities.Log;

/**
 * Started by SplashActivity and left running, so it hears when the user swipes the app's task away
 * (the manifest declares it with stopWithTask="false"). It then removes what the app left in the
 * status bar: the player controls of StatusBarPlayerService and the notifications of
 * StatusBarNotifier. Then it stops itself.
 */
public class ExitService extends Service {
    private static final String TAG = "ExitService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // Nothing to do after a restart by the system, so it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved");
        // Stopping the player service removes its foreground notification with it.
        stopService(new Intent(getApplicationContext(), StatusBarPlayerService.class));
        if (MainManager.getInstance() != null) {
            MainManager.getInstance().setNotifyClear();
        } else {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        }
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
