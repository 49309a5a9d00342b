/*
 * Reads a JSON array of closed-caption objects into ClosedCaption entries. When parsing succeeds
 * and at least one entry was read, it hands the whole list and the session GUID to the model
 * handler. parse starts the work through jsonParse2, readJson walks the array, and
 * readClosedCaption is called once for each element.
 */
package com.zentefen.communication.rest.closed_caption;

import android.util.JsonReader;

import com.zentefen.communication.transactions.Response;
import com.zentefen.data.ClosedCaption;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class GetClosedCaptionResponseAws extends Response {

    /**
     * Holds the entries in array order across readJson calls on this instance.
     */
    private List<ClosedCaption> mListClosedCaptions = new LinkedList<ClosedCaption>();
    private String mSessionGuid;

    public GetClosedCaptionResponseAws(ModelHandler modelHandler, String sessionGuid) {
        super(modelHandler);
        mSessionGuid = sessionGuid;
    }

    @Override
    public void readJson(JsonReader reader) throws IOException {
        reader.beginArray(); 
        while (reader.hasNext()) {
            mListClosedCaptions.add(readClosedCaption(reader));
        }
        reader.endArray();
    }
    
    private ClosedCaption readClosedCaption(JsonReader reader) throws IOException {
        ClosedCaption cc = new ClosedCaption();
        
        reader.beginObject();
        while ( reader.hasNext() ) {
            // Only Duration, Time, Text and Inx are read. Any other key has its value skipped so
            // the reader stays in step for the next name.
            String name = reader.nextName();
            if ( "Duration".equals(name) ) {
                cc.setDuration(reader.nextInt());
            } else if ( "Time".equals(name) ) {
                cc.setTime(reader.nextInt());
            } else if ( "Text".equals(name) ) {
                cc.setText(reader.nextString());
            } else if ( "Inx".equals(name) ) {
                cc.setIndex(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        
        return cc;
    }

    @Override
    public void parse(InputStream resp) {
        int rc = jsonParse2(resp);
        // A return code of zero from jsonParse2 counts as success. An empty array logs a count of
        // 0 and raises no event.
        if (rc == 0) {
            Log.i("GCC", "number of closed captions " + mListClosedCaptions.size());
            if ( !mListClosedCaptions.isEmpty() )
                mModelHandler.closedCaptionEvent(mSessionGuid, mListClosedCaptions);
        }
    }
}
