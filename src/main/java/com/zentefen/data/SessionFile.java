/*
 * Represents a downloaded media file in Globals.getDir(1) whose name is derived from its URL. It
 * tracks how many bytes are on disk against the expected full size, to report download progress
 * and completeness. It can look up the owning Session through the session manager by the stored
 * guid.
 */
package com.zentefen.data;

import com.zentefen.model.MainManager;
import com.zentefen.utilities.Globals;

import java.io.File;

public class SessionFile extends File {
	private static final long serialVersionUID = 1L;
	
	public static final String M4V = ".m4v";
	public static final String MP4 = ".mp4";
	
		private String mUrl;
		private String mSessionGuid;
		private long mLength;
		private long mFullLength;
		private long mLastLength;
		private int mID;
		
		/**
		 * The file name is the URL's hashCode followed by its last four characters when the URL is
		 * longer than four. For example, a URL ending "v.mp4" gives "<hash>.mp4". The same hash is
		 * kept as the id.
		 */
		public SessionFile(String url) {
			super(Globals.getDir(1), new StringBuilder()
					.append(Integer.toString(url.hashCode()))
					.append(url.length() > 4 ?url.substring(url.length()-4): "")
					.toString());
			mUrl = url;
			mID = url.hashCode();
		}
		
		public int getID() {
			return mID;
		}
		
		public String getUrl(){
			return mUrl;
		}
		
		public boolean isVideo() {
			return mUrl.endsWith(M4V) || mUrl.endsWith(MP4);
		}

		/**
		 * If the full size is known, this is an integer percentage, so 50 of 200 bytes gives 25. A
		 * full size of 0 gives 100 once any byte is counted and 0 otherwise.
		 */
		public int getPercent() {
			if (mFullLength != 0)
				return (int) (mLength * 100 / mFullLength);
			else
				return mLength > 0 ? 100 : 0;
		}

		public long getLength() {
			return mLength;
		}
		
		public void resetLength(){
			// mLength changes only here, by taking the current on-disk size, so the progress
			// methods reflect the file as of the last call.
			mLength = length();
		}

		/**
		 * A full length of -1 means the file is never whole. With the default full length of 0,
		 * any count, including 0, counts as whole.
		 */
		public boolean isWhole() {
			boolean ans = (mLength >= mFullLength)
					&& (mFullLength != -1);
			return ans;
		}

		public long getFullLength() {
			return mFullLength;
		}

		public void setFullLength(long fullLength) {
			mFullLength = fullLength;
		}

		public long getLastLength() {
			return mLastLength;
		}

		public void setLastLength(long lastLength) {
			mLastLength = lastLength;
		}
		
		public void setSessionGuid(String guid) {
			mSessionGuid = guid;
		}
		
		/**
		 * Returns null until setSessionGuid is called; after that the result is whatever the
		 * session manager returns for that guid.
		 */
		public Session getSession() {
			Session session;
			if (mSessionGuid == null)
				session = null;
			else
				session = MainManager.getInstance().getSessionManager()
						.getSession(mSessionGuid);
			return session;
		}
	
}
