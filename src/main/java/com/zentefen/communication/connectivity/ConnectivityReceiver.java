/*
 * Reacts to network connectivity broadcasts by telling the GUI listener whether a connection was
 * found or lost, then resuming or pausing dependent work. On connect it restarts session
 * downloads, dismisses an error dialog, reconnects the recorder records manager, resends pending
 * bookmarks and reloads logs from file. On loss it disconnects the recorder records manager. Any
 * exception is logged and swallowed, so a failing step stops the remaining steps of that broadcast
 * without surfacing an error.
 */
package com.zentefen.communication.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zentefen.gui.BaseActivity;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.model.SessionDownloadCenter;
import com.zentefen.utilities.Log;

public class ConnectivityReceiver extends BroadcastReceiver {
	private final static String	TAG	= "ConnectivityReceiver";
	/**
	 * this method is called when ever there is a change in network connectivity
	 * 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
			Log.i(TAG, "onReceive isConnected " + (ni != null && ni.isConnected()));
			// A null active network info counts as disconnected.
			if (ni != null && ni.isConnected()) {
				MainManager.getInstance().getGuiListener().refresh(ModelHandler.Refresh.CONNECTION_FOUND, "");
                connectActions();
			} else {
				// network connection lost
				MainManager.getInstance().getGuiListener().refresh(ModelHandler.Refresh.CONNECTION_LOST, "");

				// The recorder records manager may be absent, so it is only disconnected when
				// present.
				if (MainManager.getInstance().getRecorderRecordsManager() != null) {
					MainManager.getInstance().getRecorderRecordsManager().disconnect();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Session.BroadcastReceiver.onReceive: " + e);
		}

	}

	private void connectActions() {
		SessionDownloadCenter.getInstance().reconnect();
		// The dialog is dismissed only when the GUI listener is a BaseActivity; its key is
		// ERROR_KEY with 1 appended.
		if (MainManager.getInstance().getGuiListener() instanceof BaseActivity) {
			((BaseActivity) MainManager.getInstance().getGuiListener()).dismissFragmentDialog(BaseActivity.ERROR_KEY + 1);
		}
		// Same null guard as on loss, so reconnect runs only when a recorder records manager
		// exists.
		if (MainManager.getInstance().getRecorderRecordsManager() != null) {
			Log.d(TAG, "reconnect");
			MainManager.getInstance().getRecorderRecordsManager().reconnect();
		}

		MainManager.getInstance().getBookmarkManager().startPendingSend(true);
		MainManager.getInstance().getLogManager().loadLogsFromFile();
	}
}
