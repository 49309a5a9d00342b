/*
 * Handles the reply to a playback-events post by status code alone and ignores the body. A non-OK
 * status is only logged. On success it refreshes the GUI for the session and makes the log manager
 * reload its logs from file.
 */
package com.zentefen.communication.rest.log;

import com.zentefen.communication.transactions.Response;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.InputStream;

public class LogPlaybackEventsResponseAws extends Response {

    private String mSessionGuid;
    /**
     * Used only in the success log line.
     */
    private int mTotalPlayTime;

    public LogPlaybackEventsResponseAws(ModelHandler modelHandler, String sessionGuid,  int totalPlayTime) {
        super(modelHandler);
        mSessionGuid = sessionGuid;
        mTotalPlayTime = totalPlayTime;
    }

    @Override
    public void parse(InputStream resp) {
        if (!isStatusCodeOK()) {
            Log.e("LPER", "fail sending event, with status coude " + getStatusCode());
        } else {
            Log.i("LPER", "sent log record for " + mSessionGuid + ", totalPlayTime " + mTotalPlayTime);
            mModelHandler.refreshGui(ModelHandler.Refresh.LOG_PLAYBACK_EVENT, mSessionGuid);
            MainManager.getInstance().getLogManager().loadLogsFromFile();
        }
    }
}
