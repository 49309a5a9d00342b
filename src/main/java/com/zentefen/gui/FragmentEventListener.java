/*
 * Lets model code push refresh events to fragments, each tagged with a Type.
 */
package com.zentefen.gui;

/**
 * Fragments support this listener for general refresh events.
 */
public interface FragmentEventListener {

    enum Type { ALL, CONNECT, SEARCH, SEARCH_CLEAN, BOOKMARK, BOOKMARK_FROM_COMMUNICATION, CHAPTERS,
        CURRICULUM, RECORDING_COURSES, COURSES, WEBCAST, WEBCAST_STATE, WEBCAST_ACTIVATE, DELETE_SESSION,
        UPLOAD, UPLOAD_CREATE, UPLOAD_ACTIVATE, UPLOAD_PROGRESS, WATCH_LATER, DOWNLOAD, CONNECTION_LOST, CONNECTION_FOUND, DISMISS_PROGRESS, CLEAR_RECENT,
        COPY_DIRECTORY, FINISH }

    /**
     * data carries an optional payload; the fragments here pass null when they call it themselves.
     */
    void refresh(Type refreshType, Object data);

}
