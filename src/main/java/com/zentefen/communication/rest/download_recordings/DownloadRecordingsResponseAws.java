/*
 * Handles the reply for one session's download-recordings request by logging only. The body is
 * ignored, and a status that is not OK is logged as an error together with its code.
 */
package com.zentefen.communication.rest.download_recordings;

import com.zentefen.communication.transactions.Response;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.InputStream;

public class DownloadRecordingsResponseAws extends Response {

    private String mSessionGuid;

    public DownloadRecordingsResponseAws(ModelHandler modelHandler, String sessionGuid) {
        super(modelHandler);
        mSessionGuid = sessionGuid;
    }

    @Override
    public void parse(InputStream resp) {
        if ( !isStatusCodeOK() )
            Log.e("DRR", "fail sending eventfor " + mSessionGuid + ", with status coude " + getStatusCode());
        else Log.i("DRR", "sent download recordings for " + mSessionGuid);
    }
}
