/*
 * Builds the JSON body that posts the playback events of one viewing, whose id is placed in the
 * URL path. fill stores the totals, the chapters and the last-log flag, and getPostMessage then
 * turns them into an "events" array of eventType/eventValue pairs. fill must run first, because
 * the chapter loop reads the stored list.
 */
package com.zentefen.communication.rest.log;

import com.zentefen.communication.transactions.Request;
import com.zentefen.data.Chapter;
import com.zentefen.utilities.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogPlaybackEventsRequestAws  extends Request {

    private int mTotalPlayTime, mTotalPauseTime;
    private List<Chapter> mChapters;
    private boolean mIsLastLog;

    public LogPlaybackEventsRequestAws(String viewingId) {

        super(mTegWebServiceAesUrl + "api/recording/playback/" + viewingId + "/events");
        mCommType = 2;
    }

    @Override
    protected String fillSoapEnvelope() {
        return "";
    }

    /**
     * Keeps a reference to the caller's chapter list, so later changes to that list show up in the
     * message.
     */
    public void fill (int totalPlayTime, int totalPauseTime, List<Chapter> chapters, boolean isLastLog){
        mTotalPlayTime = totalPlayTime;
        mTotalPauseTime = totalPauseTime ;
        mChapters = chapters;
        mIsLastLog = isLastLog;
    }


    @Override
    public String getPostMessage() {
        JSONArray eventsArray = new JSONArray();
        JSONObject jSONObjectEnvelop = new JSONObject();
        JSONObject jSONObjectEvent;

        try {
            jSONObjectEvent = new JSONObject();
            jSONObjectEvent.put("eventType", "TotalPlayTime");
            // Values are sent as strings, so a total of 125 becomes "125".
            jSONObjectEvent.put("eventValue", Integer.toString(mTotalPlayTime));
            eventsArray.put(jSONObjectEvent);

            jSONObjectEvent = new JSONObject();
            jSONObjectEvent.put("eventType", "TotalPauseTime");
            jSONObjectEvent.put("eventValue", Integer.toString(mTotalPauseTime));
            eventsArray.put(jSONObjectEvent);

            // one event per distinct chapter time stamp
            long lastTimeStamp = -1;
            for(int i = 0; i < mChapters.size(); i++)
            {
                Chapter chapter = mChapters.get(i);
                // Only consecutive duplicates are dropped: stamps 5, 5, 9, 5 give events "5:1",
                // "9:1", "5:1". Because the tracker starts at -1, a first stamp of -1 would also
                // be skipped.
                if (lastTimeStamp == chapter.getTimeStamp())
                    continue;
                lastTimeStamp = chapter.getTimeStamp();
                jSONObjectEvent = new JSONObject();
                jSONObjectEvent.put("eventType", "Chapter");
                jSONObjectEvent.put("eventValue", lastTimeStamp + ":1");
                eventsArray.put(jSONObjectEvent);
            }
            // The closing ViewingEnded marker is added after all chapter events, and only for a
            // viewing's final log.
            if (mIsLastLog) {
                jSONObjectEvent = new JSONObject();
                jSONObjectEvent.put("eventType", "ViewingEnded");
                jSONObjectEvent.put("eventValue", "0");
                eventsArray.put(jSONObjectEvent);
            }

            jSONObjectEnvelop.put("events", eventsArray);

        } catch (JSONException e) {
            Log.e("LNPR", "fillDeviseParams", e);
        }
        return jSONObjectEnvelop.toString();
    }

}
