/*
 * Declares the callbacks the UI receives from the model and networking layers. These cover
 * completion of a CONNECT or RECORD_COURSE event with a success flag, refresh and action requests
 * with a term, error reports coded with the constants below, progress as a frame number against a
 * frame count, and bookmark or closed-caption lists for a session GUID.
 */
package com.zentefen.gui;

import com.zentefen.data.Bookmark;
import com.zentefen.data.ClosedCaption;
import com.zentefen.model.ModelHandler;

import java.util.List;

/**
 * UI registers for GUI events here:
 */
public interface GuiEventListener {

    /**
     * Error codes passed to onCommunicationError; each value is distinct, running from 0 to 24.
     */
    int NULL_ERROR = 0;
    int NO_CONNECTION = 1;
    int CONNECTION_ERROR = 2;
    int CONNECT_CODE_ERROR = 3;
    int PLAYBACK_ERROR = 4;
    int PLAYBACK_ERROR_DELETE_FILE = 5;
    int DISK_ERROR = 6;
    int EMPTY_SESSION_ERROR = 7;
    int VERSION_ERROR = 8;
    int RECORDING_CHAPTER_ERROR = 9;
    int RECORDING_UPLOAD_ERROR = 10;
    int NO_SESSION_LIST_ERROR = 11;
    int FILE_TOO_BIG_ERROR = 12;
    int WIFI_CONNECTION_NOT_AVAILABLE = 13;
    int INVALID_SENDER_EMAIL_ADDRESS = 14;
    int INVALID_RECEIVER_EMAIL_ADDRESS = 15;
    int FAIL_SENDING_EMAIL = 16;
    int FAIL_GET_INSTRUCTOR_PROFILE = 17;
    int CANNOT_DELETE_BOOKMARK = 18;
    int NO_SESSION = 19;
    int CANNOT_LOCATE_RECORDING = 20;
    int CANNOT_DOWNLOAD_RECORDING = 21;
    int LOG_OUT = 22;
    int PLAYBACK_START_ERROR = 23;
    int NO_PERMISSION_TO_RECORD = 24;

    enum Event {
        CONNECT,
        RECORD_COURSE
    }

    // for networking interfaces
    void onCommunicationCompleted(Event event, boolean success);

    // refresh event from model
    void refresh(ModelHandler.Refresh type, String term);

    void call(boolean force);

    void action(String action, String term);

    void onCommunicationError(int errorCode);

    void onProgress(int event, long frameNumber, long frameCount );

    void sessionBookmarks(String sessionGuid, List<Bookmark> bookmarks);

    void closedCaptions(String sessionGuid, List<ClosedCaption> closedCaptions);
}
