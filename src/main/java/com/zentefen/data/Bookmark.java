package com.zentefen.data;

import com.zentefen.model.MainManager;
import com.zentefen.utilities.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> Class represents a bookmark.</p>
 * <p>Represents bookmarks in the system.</p>
 */
public class Bookmark {

    public static final byte PRIVATE = 0x01;
    public static final byte PUBLIC = 0x02;
    public static final byte UNCLEAR = 0x01;
    public static final byte IMPORTANT = 0x02;
    public static final byte COMMENT = 0x03;
    public static final byte INSTRUCTOR = 0x04;
    public static final String PRIVATE_STR = "Private";
    public static final String PUBLIC_STR = "Public";
    public static final String UNCLEAR_STR = "Unclear";
    public static final String IMPORTANT_STR = "Important";
    public static final String COMMENT_STR = "Comment";
    public static final byte INVALID = 0;
    public static final byte ADD = 1;
    public static final byte DEL = 2;
    private static final String TAG = "Bookmark";
    private static final String EDIT_TYPE = "editType";
    private static final String TIMELINE_OFFSET = "timelineOffset";
    private static final String EXTENDED_PARK = "extendedParm";
    private static final String AUTH_TYPE = "authType";
    private static final String NULL_GUID = "00000000-0000-0000-0000-000000000000";


    private String mBookmarkID = "";
    private String mType = "";

    private String mAuthType = "";

    private byte mStatus;
    private long mCreationTime;
    private int mTime;
    private byte mEditType;
    private String mText = "";
    private int mTimelineID;
    private int mTimelineOffset = -1;
    private String mCreatorID;
    private String mExtendedParm = "";
    private boolean mPending = true;
    private String mSessionGuid = NULL_GUID;

    /**
     * Get bookmark ID
     *
     * @return bookmark ID
     */
    public String getID() {
        return mBookmarkID;
    }

    /**
     * Set bookmark ID
     *
     * @param id bookmark ID
     */
    public void setID(String id) {
        mBookmarkID = id;
    }

    /**
     * Get creator ID
     *
     * @return creator ID
     */
    public String getCreatorID() {
        return mCreatorID;
    }

    /**
     * Set creator ID
     *
     * @param creatorID creator ID
     */
    public void setCreatorID(String creatorID) {
        mCreatorID = creatorID;
    }

    /**
     * Get bookmark time
     *
     * @return bookmark time
     */
    public int getTime() {
        return mTime;
    }

    /**
     * Set bookmark time
     *
     * @param time bookmark time
     */
    public void setTime(int time) {
        mTime = time;
    }

    /**
     * Get bookmark edit type
     *
     * @return bookmark edit type
     */
    public byte getEditType() {
        return mEditType;
    }

    /**
     * Set bookmark edit type
     *
     * @param editType bookmark edit type
     */
    public void setEditType(byte editType) {
        mEditType = editType;
    }

    /**
     * Calculate and get bookmark type (comment, important, unclear)
     *
     * @return bookmark type
     */
    public byte getStatusType() {
        return !mType.isEmpty() ? (mType.equals(Bookmark.UNCLEAR_STR) ? UNCLEAR : mType.equals(Bookmark.IMPORTANT_STR) ? IMPORTANT : COMMENT) : (byte) ((mStatus & 0x38) >> 3);
    }

    /**
     * Set bookmark status (type (comment, important, unclear) and auth type (private, public))
     *
     * @param status bookmark status
     */
    public void setStatus(byte status) {
        mStatus = status;
    }

    /**
     * Get bookmark type
     *
     * @return bookmark type
     */
    public String getType() {
        return mType;
    }

    /**
     * Set bookmark type
     *
     * @param type bookmark type
     */
    public void setType(String type) {
        mType = type;
    }

    /**
     * Set bookmark auth type
     *
     * @param authType bookmark auth type
     */
    public void setAuthType(String authType) {
        mAuthType = authType;
    }

    /**
     * Get bookmark status
     *
     * @return bookmark status
     */
    public byte getStatus() {
        return mStatus;
    }

    /**
     * Calculates and the gets bookmark auth type (private, public)
     *
     * @return auth type
     */
    public byte getStatusAuth() {
        return !mAuthType.isEmpty() ? (mAuthType.equals("Private") ? PRIVATE : PUBLIC) : (byte) ((mStatus & 0x06) >> 1);
    }

    private byte createStatus(byte type, byte auth) {
        return (byte) ((type << 3) & 0x38 | (auth << 1) & 0x06 | 0x01);
    }

    /**
     * Get bookmark text
     *
     * @return bookmark text
     */
    public String getText() {
        return mText;
    }

    /**
     * Set bookmark text
     *
     * @param text bookmark text
     */
    public void setText(String text) {
        mText = text;
    }

    /**
     * Get timeline ID
     *
     * @return timeline ID
     */
    public int getTimelineID() {
        return mTimelineID;
    }

    /**
     * Set timeline ID
     *
     * @param timelineID timeline ID
     */
    public void setTimelineID(int timelineID) {
        mTimelineID = timelineID;
    }

    /**
     * Get the timeline offset for session bookmarks, otherwise the bookmark time
     *
     * @return time relative to stream
     */
    public int getRealTime() {
        return isSessionBookmark() ? mTimelineOffset : mTime;
    }

    /**
     * Get time to add relative to stream
     *
     * @return time to add relative to stream
     */
    public int getTimelineOffset() {
        return mTimelineOffset;
    }

    /**
     * Set time to add relative to stream
     *
     * @param timelineOffset time to add relative to stream
     */
    public void setTimelineOffset(int timelineOffset) {
        mTimelineOffset = timelineOffset;
    }

    /**
     * Whether the bookmark is pending; bookmarks read from JSON are not pending
     *
     * @return true if pending, otherwise false
     */
    public boolean isPending() {
        return mPending;
    }

    /**
     * Set whether the bookmark is pending
     *
     * @param pending pending flag
     */
    public void setPending(boolean pending) {
        mPending = pending;
    }

    public String getExtendedParm() {
        return mExtendedParm;
    }

    public void setExtendedParm(String extendedParm) {
        mExtendedParm = extendedParm;
    }

    public String getSessionGuid() {
        return mSessionGuid;
    }

    public void setSessionGuid(String sessionGuid) {
        mSessionGuid = sessionGuid;
    }


    /**
     * Creates an empty Bookmark
     */
    public Bookmark() {
    }

    /**
     * Creates a new Bookmark
     *
     * @param type         bookmark type
     * @param editType     bookmark edit type
     * @param text         bookmark text
     * @param isInstructor true for a public bookmark, otherwise private
     */
    public Bookmark(byte type, byte editType, String text, boolean isSessionBookmark, boolean isInstructor) {
        super();

        mBookmarkID = NULL_GUID;

        Account account = MainManager.getInstance().getAccount();

        mStatus = createStatus(type, isInstructor ? PUBLIC : PRIVATE);

        mType = type == UNCLEAR ? UNCLEAR_STR : type == IMPORTANT ? IMPORTANT_STR : COMMENT_STR;

        mAuthType = isInstructor ? PUBLIC_STR : PRIVATE_STR;

        if (!isSessionBookmark) {
            mCreationTime = System.currentTimeMillis();
        }

        mTime = -1;
        mEditType = editType;
        mText = text;
        mCreatorID = account.getUserID();
    }

    public Bookmark(Bookmark bookmark) {
        mBookmarkID = NULL_GUID;
        mStatus = bookmark.mStatus;
        mType = bookmark.mType;
        mAuthType = bookmark.mAuthType;
        mCreationTime = bookmark.mCreationTime;
        mTime = bookmark.mTime;
        mEditType = bookmark.mEditType;
        mText = bookmark.mText;
        mTimelineID = bookmark.mTimelineID;
        mTimelineOffset = bookmark.mTimelineOffset;
        mCreatorID = bookmark.mCreatorID;
        mSessionGuid = bookmark.mSessionGuid;
        mExtendedParm = bookmark.mExtendedParm;
    }

    /**
     * Creates a new Bookmark
     *
     * @param bookmark value in JSON format
     */
    public Bookmark(JSONObject bookmark) {
        super();

        try {
            mBookmarkID = bookmark.optString("bookmarkID", mBookmarkID);
            mStatus = (byte) bookmark.getInt("status");
            mType = bookmark.optString("type", mType);
            mAuthType = bookmark.optString(AUTH_TYPE, mAuthType);
            mTime = bookmark.getInt("time");
            mCreationTime = bookmark.getLong("creationTime");
            mText = bookmark.optString("text", mText);
            mTimelineID = bookmark.getInt("timelineID");
            mTimelineOffset = bookmark.getInt(TIMELINE_OFFSET);

            mEditType = (byte) bookmark.getInt(EDIT_TYPE);
            mCreatorID = bookmark.optString("creatorID", mCreatorID);
            mSessionGuid = bookmark.optString("sessionGuid", mSessionGuid);
            mExtendedParm = bookmark.optString(EXTENDED_PARK, mExtendedParm);

            mPending = false;
        } catch (JSONException e) {
            Log.e(TAG, "Bookmark", e);
        }
    }

    /**
     * Creates a JSON object
     *
     * @return value in JSON format
     */
    public JSONObject toJSON() {

        JSONObject bookmark = new JSONObject();
        try {

            bookmark.put("bookmarkID", mBookmarkID);
            bookmark.put("status", mStatus);
            bookmark.put("type", mType);
            bookmark.put(AUTH_TYPE, mAuthType);
            bookmark.put("time", mTime);
            bookmark.put("creationTime", mCreationTime);
            bookmark.put("text", mText);
            bookmark.put("timelineID", mTimelineID);
            bookmark.put(TIMELINE_OFFSET, mTimelineOffset);
            bookmark.put(EDIT_TYPE, mEditType);
            bookmark.put("creatorID", mCreatorID);
            bookmark.put("sessionGuid", mSessionGuid);
            bookmark.put(EXTENDED_PARK, mExtendedParm);

        } catch (JSONException e) {
            Log.e(TAG, "toJSON", e);
            bookmark = null;
        }
        return bookmark;
    }

    public JSONObject toJSONtoComm()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bookmarkId","".equals(mBookmarkID) ? NULL_GUID : mBookmarkID);
            jsonObject.put("creatorId",mCreatorID);
            jsonObject.put("editType", mEditType == 1 ? "Add" : "Delete");
            jsonObject.put("bookmarkType", mType);
            jsonObject.put("authType", mAuthType);
            jsonObject.put("text", mText);
            jsonObject.put("time",mTime);
            jsonObject.put("timelineId",mTimelineID);
            jsonObject.put("timelineOffset",mTimelineOffset);
            jsonObject.put("extendedParm",mExtendedParm);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "toJSON", e);
            jsonObject =null;
        }
        return jsonObject;
    }


    public long getCreationTime() {
        return mCreationTime;
    }

    public boolean isMyBookmark() {
        Account account = MainManager.getInstance().getAccount();
        return mCreatorID != null && mCreatorID.equals(account.getUserID());
    }

    public boolean isDeletable() {

        boolean result = false;

        Account account = MainManager.getInstance().getAccount();
        if (mCreatorID != null && mCreatorID.equals(account.getUserID())) {
            result = true;
        } else {

            final String instructorStr = "UserRole=Instructor";
            boolean isInstractorRole = instructorStr.equals(mExtendedParm);

            if (isInstractorRole) {
                if ("Instructor".equals(account.getUserType())) {
                    result = getStatusAuth() == PUBLIC;
                }
            }
        }
        return result;
    }

    public boolean isSessionBookmark() {
        return mTimelineOffset >= 0;
    }
}
