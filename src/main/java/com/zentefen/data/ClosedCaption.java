/*
 * Plain holder for one caption entry (an index string, an integer time and duration, and the
 * caption text), set and read through accessors with no checks.
 */
package com.zentefen.data;

public class ClosedCaption
{
	private String mIndex;
	private int mTime;
	private int mDuration;
	private String mText;

	public String getIndex()
	{
		return mIndex;
	}

	public void setIndex(String index)
	{
		mIndex = index;
	}

	public int getTime()
	{
		return mTime;
	}

	public void setTime(int time)
	{
		mTime = time;
	}

	public int getDuration()
	{
		return mDuration;
	}

	public void setDuration(int duration)
	{
		mDuration = duration;
	}

	public String getText()
	{
		return mText;
	}

	public void setText(String text)
	{
		mText = text;
	}

}
