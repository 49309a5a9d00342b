/*
 * Reads the JSON reply to a new-playback log call and keeps only the "playbackId" field. When
 * jsonParse2 returns 0 and that id is present, it refreshes the GUI, passing the session GUID and
 * playback id joined as "guid,id".
 */
package com.zentefen.communication.rest.log;

import android.util.JsonReader;

import com.zentefen.communication.transactions.Response;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.IOException;
import java.io.InputStream;

public class LogNewPlaybackResponseAws extends Response {

    private String mSessionGuid;
    private String mLogNewPlaybackResponse;

    public LogNewPlaybackResponseAws(ModelHandler modelHandler, String sessionGuid) {
        super(modelHandler);
        mSessionGuid = sessionGuid;
    }

    @Override
    public void readJson(JsonReader reader) throws IOException {

        // Expects a top-level object; every field other than playbackId is skipped whatever its
        // type.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if ("playbackId".equals(name)) {
                mLogNewPlaybackResponse = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    @Override
    public void parse(InputStream resp) {
        if (jsonParse2(resp) == 0) {

            Log.i("LNPR", "LogNewViewingExResult " + mSessionGuid + ", watch id " + mLogNewPlaybackResponse);

            // With no playbackId in the reply, no refresh happens even though parsing succeeded.
            if (mLogNewPlaybackResponse != null) {
                mModelHandler.refreshGui(ModelHandler.Refresh.LOG_NEW_VIEWING, mSessionGuid + "," + mLogNewPlaybackResponse);
            }
        }
    }
}
