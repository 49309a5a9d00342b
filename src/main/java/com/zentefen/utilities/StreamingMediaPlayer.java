/*
 * Plays a downloaded session media file from local storage. initAudio records the URL, looks up
 * the session file and, when that file is complete, runs createAndPlay on a new thread.
 * createAndPlay can also be called directly, and it looks the file up again if none was found
 * before. Playback opens the file, gives its descriptor to the player and prepares synchronously.
 * startMediaPlayer then seeks to mStartTimeMsec before starting. mMediaUrl, mSessionFile and
 * mStopping are written by the calling thread and read by the worker thread.
 */
package com.zentefen.utilities;

import com.zentefen.data.SessionFile;
import com.zentefen.gui.VideoPlayerActivity;
import com.zentefen.model.SessionDownloadCenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class StreamingMediaPlayer extends ExtendMediaPlayer{

    public static final String BITERATE_HEADER = "icy-br";
    public static final String AUDIO_MPEG = "audio/mpeg";
    public static final String AUDIO_OCTET_STREAM = "application/octet-stream";

    private String mMediaUrl;
    private boolean mStopping;
    private File mSessionFile;


    public void initAudio(final String aMediaUrl)
    {
        Log.i("ExtendMediaPlayer", "START " + aMediaUrl);
        mMediaUrl = aMediaUrl;
        mStopping = false;

        Log.i("ExtendMediaPlayer", "Run startStreaming function");
        mSessionFile = SessionDownloadCenter.getInstance().getSessionFile(aMediaUrl);
        // isMediaBeenLoading looks the URL up again. Since mSessionFile is non-null here, the
        // thread starts only when that file is marked whole, so a partial download is not played
        // and nothing else happens.
        if (mSessionFile != null && !isMediaBeenLoading(aMediaUrl))
            new Thread(new Runnable()
            {
                public void run()
                {
                    createAndPlay();
                }
            }).start();
    }
    
    /** Plays the session file synchronously: sets it as the data source,
     * prepares the player and starts it.
     * Errors are reported through runError() and still return true.
     */
    public boolean createAndPlay()
    {
        Log.d("ExtendMediaPlayer", "createAndPlay");
        boolean bRet = false;
        // Without a base player or a URL, the else branch releases the player and false is
        // returned.
        if (mBasePlayer != null && mMediaUrl != null)
        {
        	if(mSessionFile == null)
			{
        		// Covers a direct call, or a file that was not yet known when initAudio ran. If
        		// the file is still unknown, the player is released.
        		mSessionFile = SessionDownloadCenter.getInstance().getSessionFile(mMediaUrl);
        		if(mSessionFile == null)
        		{
        			Log.w("ExtendMediaPlayer", "mSessionFile == null");
        			this.release();
        			return bRet;
        		}
			}
        	
        	// Allows one playback at a time. If the player is already playing or a player already
        	// exists, this only logs and returns false.
        	if(!isPlaying() && !isMediaPlayerExist()){
                setListener(mBasePlayer instanceof VideoPlayerActivity);
                FileInputStream fis = null;
                try
                {
                    fis = new FileInputStream(mSessionFile);
                    setDataSource(fis.getFD());

                    // Checked after the data source is set and before prepare, so a stop request
                    // skips the blocking prepare and returns false.
                    if (mStopping)
                    {
                        Log.w("ExtendMediaPlayer", "Stopping");
                        return bRet;
                    }
                    Log.i("ExtendMediaPlayer", "Prepare synchronously. Start Media Player " +
                            mSessionFile);
                    prepare();
                    // bRet is false when the start position lies beyond the clip's duration.
                    bRet = startMediaPlayer();
                } catch (FileNotFoundException e)
                {
                    Log.e("ExtendMediaPlayer", "Can't find file. Android must have deleted it on a clean up :-(", e);
                    // Error code 4 marks a missing file and 5 any other failure. Both return true,
                    // so the caller sees the case as handled.
                    runError(4);
                    bRet = true;
                } catch (Exception e)
                {
                    Log.e("ExtendMediaPlayer", "createAndPlay", e);
                    runError(5);
                    bRet = true;
                } finally
                {
                    // The stream is closed on every path, including the early return at the
                    // stopping check, because the player has been given only its descriptor.
                    if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        } catch (Exception e)
                        {
                            Log.w("ExtendMediaPlayer", "fis.close", e);
                        }
                    }
                }
        	}
        	else
    		{
        		Log.w("ExtendMediaPlayer", "isPlaying " + isPlaying() + ", isMediaPlayerExist() " + isMediaPlayerExist());
    		}
        }
        else
        {
            release();
        }
        return bRet;
    }

    /** Seeks to the start time and starts playing, unless the start time
     * is beyond the duration.
     * @return true if playback was started
     */
    private boolean startMediaPlayer()
    {
        Log.i("ExtendMediaPlayer", "Start Player. mStartTimeMsec " + mStartTimeMsec + ", getDuration " + getDuration());
        boolean isPossibleToPlay;
        // With mStartTimeMsec 90000 and a duration of 60000 nothing is started and false is
        // returned. At 60000 exactly, it seeks to the end and starts.
        if (mStartTimeMsec > getDuration())
        {
            Log.w("ExtendMediaPlayer", "mStartTimeMsec > mMediaPlayer.getDuration() " +
                    mStartTimeMsec + ", " + getDuration());
            isPossibleToPlay = false;
        }
        else
        {
            isPossibleToPlay = true;
            seekTo(mStartTimeMsec);
            start();
        }
        return isPossibleToPlay;
    }
    
    public String getUrl()
    {
        return mMediaUrl;
    }
    
    public boolean isMediaBeenLoading(String url)
    {
    	SessionFile sessionFile = SessionDownloadCenter.getInstance().getSessionFile(url);
    	// True only for a known and incomplete file. An unknown URL gives false.
    	return sessionFile != null && !sessionFile.isWhole();
    }
}
