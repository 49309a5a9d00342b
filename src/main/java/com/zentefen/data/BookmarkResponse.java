/*
 * Holds an ID and a success flag for a bookmark operation's result; a new instance counts as
 * successful until setSuccesses(false) is called.
 */
package com.zentefen.data;

public class BookmarkResponse {

    private String mID;

    private boolean mIsSuccesses;

    public BookmarkResponse(){
        mIsSuccesses = true;
    }

    public String getID() {
        return mID;
    }

    public void setID(String ID) {
        this.mID = ID;
    }

    public boolean isSuccesses() {
        return mIsSuccesses;
    }

    public void setSuccesses(boolean isSuccesses) {
        this.mIsSuccesses = isSuccesses;
    }
}
