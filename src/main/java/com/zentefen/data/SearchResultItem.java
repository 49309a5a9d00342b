/*
 * Describes one search hit by course GUID, session GUID, source stream ID, session time, title and
 * text. The Session and the course name are not stored: each call looks them up through the
 * session manager reached via MainManager. The stream ID is mapped to a display label.
 */
package com.zentefen.data;

import com.zentefen.model.MainManager;

public class SearchResultItem
{
	private String mCourseGuid = "";
	private String mSessionGuid = "";
	private String mSrcStreamID = "";
	private long mSessionTime;
	private String mTitle = "";
	private String mText = "";

	public String getCourseGuid()
	{
		return mCourseGuid;
	}

	public void setCourseGuid(String courseGuid)
	{
		mCourseGuid = courseGuid;
	}

	public String getSessionGuid()
	{
		return mSessionGuid;
	}

	public void setSessionGuid(String sessionGuid)
	{
		mSessionGuid = sessionGuid;
	}

	public String getSrcStreamID()
	{
		return mSrcStreamID;
	}

	public void setSrcStreamID(String srcStreamID)
	{
		mSrcStreamID = srcStreamID;
	}

	public long getSessionTime()
	{
		return mSessionTime;
	}

	public void setSessionTime(long sessionTime)
	{
		mSessionTime = sessionTime;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public String getText()
	{
		return mText;
	}

	public void setText(String text)
	{
		mText = text;
	}

	public Session getSession()
	{
		return MainManager.getInstance().getSessionManager().getSession(mSessionGuid);
	}

	/**
	 * Returns an empty string when the manager has no course for the stored GUID.
	 */
	public String getCorseName()
	{
		Course course = MainManager.getInstance().getSessionManager().getCourse(mCourseGuid);
		return course == null ? "" : course.getName();
	}

	/**
	 * A code form and a word form can map to the same label; for example, both "CC" and
	 * "ClosedCaption" give "Closed Caption". An ID that matches none of the checks is returned
	 * unchanged.
	 */
	public String getSrcStreamName()
	{
		String srcStreamName = mSrcStreamID;
		if ("INDEX".equals(mSrcStreamID) || "Chapter".equals(mSrcStreamID))
		{
			srcStreamName = "Recording Chapter";
		}
		else if ("LINKS".equals(mSrcStreamID))
		{
			srcStreamName = "Link";
		}
		else if ("CC".equals(mSrcStreamID) || "ClosedCaption".equals(mSrcStreamID))
		{
			srcStreamName = "Closed Caption";
		}
		else if ("APP_TEXT".equals(mSrcStreamID) || "Text".equals(mSrcStreamID))
		{
			srcStreamName = "Recording Text";
		}
		else if ("SESSION_TITLE".equals(mSrcStreamID) || "Title".equals(mSrcStreamID))
		{
			srcStreamName = "Recording Title";
		}
		else if ("MANUAL_CHAPTER_KEYWORD".equals(mSrcStreamID) || "ChapterKeyword".equals(mSrcStreamID))
		{
			srcStreamName = "Manual Chapter Keyword";
		}
		else if ("ADDITIONAL_FILE".equals(mSrcStreamID))
		{
			srcStreamName = "File";
		}
		else if ("BOOKMARKS".equals(mSrcStreamID))
		{
			srcStreamName = "Bookmark";
		}
		else if ("TAG".equals(mSrcStreamID))
		{
			srcStreamName = "Tag";
		}

		return srcStreamName;
	}

	/**
	 * Tests the raw stream ID, not the label, so "Title" gives false while "SESSION_TITLE" gives
	 * true. Any ID other than the four listed gives true.
	 */
	public boolean isTypeIncludeTime()
	{
		return !"Recording Title".equals(mSrcStreamID) && !"Title".equals(mSrcStreamID) && !"File".equals(mSrcStreamID)
				&& !"Tag".equals(mSrcStreamID);
	}
}
