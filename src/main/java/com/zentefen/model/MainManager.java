/*
 * Holds one shared set of model managers, all built by init around a single SoapEngine and
 * InfostructureHandler, plus two registries of GUI and fragment listeners. Callers first obtain
 * the instance with getInstance(Context), which runs init; the no-argument getInstance only
 * returns what that call built. The GUI listener added last is treated as the current screen: it
 * receives phone ringing and idle events from the telephony callback and, when present, is
 * returned as the Context. Every fragment listener is told of data changes through
 * refreshFragmentListeners.
 */
package com.zentefen.model;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zentefen.communication.SoapEngine;
import com.zentefen.data.Account;
import com.zentefen.data.Session;
import com.zentefen.gui.FragmentEventListener;
import com.zentefen.gui.GuiEventListener;
import com.zentefen.gui2.StatusBarNotifier;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;
import com.zentefen.utilities.VideoCollector;

import java.util.LinkedList;
import java.util.List;

public class MainManager {
	/**
	 * Set only by getInstance(Context), so it stays null until that method has run.
	 */
	private static MainManager sInstance = null;
	private Context mContext;
	private CurriculumManager mCurriculumManager;
	private SessionManager mSessionManager;
	private WatchLaterManager mWatchLaterManager;
	private SearchManager mSearchManager;
	private SoapEngine mSoapEngine;
	private InfostructureHandler mInfostructureHandler;
	private AccountManager mAccountManager;
	private CourseSessionsManager mCourseSessionManager;
	private RecorderManager mRecorderManager;
	private RecorderUploaderManager mRecorderUploaderManager;
	private RecorderRecordsManager mRecorderRecordsManager;
	private BookmarkManager mBookmarkManager;
	private ClosedCaptionManager mClosedCaptionManager;
	private LogManager mLogManager;
	private SendEmailManager mSendEmailManager;
	private AdvancedSettingsManager mAdvancedSettingsManager;
	private MobileConfigurationManager mMobileConfigurationManager;
	private VideoCollector mVideoCollector;
	
	private List<GuiEventListener> mListGuiListeners;
	private List<FragmentEventListener> mListFragmentListeners;
	private StatusBarNotifier mStatusBar;
	
	// phone listener
	private PhoneStateListener mPhoneListener = new PhoneStateListener() {
		// Only the ringing and idle states are forwarded, as call(true) and call(false); the
		// off-hook state is ignored.
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			try {
				if (state == TelephonyManager.CALL_STATE_RINGING)
					getGuiListener().call(true);
				else
				if (state == TelephonyManager.CALL_STATE_IDLE)
					getGuiListener().call(false);
			} catch (Exception ex) {
				// Any exception is logged rather than thrown out of the telephony callback,
				// including the one raised when no GUI listener is registered and getGuiListener
				// returns null.
				Log.v("MainManager", "onCallStateChanged", ex);
			}
		}
	};

	/**
	 * Private, so instances come only from getInstance(Context); the listener lists exist from
	 * construction, before init runs.
	 */
	private MainManager() {
		mListGuiListeners = new LinkedList<GuiEventListener>();
		mListFragmentListeners = new LinkedList<FragmentEventListener>();
	}
	
	/**
	 * Returns null until getInstance(Context) has been called at least once.
	 */
	public static MainManager getInstance() {
		return sInstance;
	}
	
	public static MainManager getInstance(Context context) {
		// A new instance is built when none exists or when the previous one's init never got as
		// far as creating the account manager, so a failed init is retried on the next call that
		// passes a context.
		if (sInstance == null || sInstance.mAccountManager == null) {
			sInstance = new MainManager();
			sInstance.init(context);
			
		}
		return sInstance;
	}

	/**
	 * The context is stored first because Globals, StatusBarNotifier, AccountManager and
	 * VideoCollector read it. The SoapEngine and InfostructureHandler are created before the
	 * managers that take them. The method ends by registering mPhoneListener for call-state
	 * changes.
	 */
	public void init(Context context) {
		mContext = context;
		Globals.init(mContext);

		//create Log folder
		Log.init();

		mSoapEngine = new SoapEngine();
		mInfostructureHandler = new InfostructureHandler(this);
		mStatusBar = new StatusBarNotifier();
		mStatusBar.init(mContext);

		// managers
		mCurriculumManager = new CurriculumManager(mSoapEngine, mInfostructureHandler);
		mSessionManager = new SessionManager(mSoapEngine, mInfostructureHandler);
		mWatchLaterManager = new WatchLaterManager();
		mWatchLaterManager.init();
		mSearchManager = new SearchManager(mSoapEngine, mInfostructureHandler);
		mCourseSessionManager = new CourseSessionsManager(mSoapEngine, mInfostructureHandler);
		mRecorderRecordsManager = new RecorderRecordsManager();
		mAccountManager = new AccountManager(mSoapEngine, mInfostructureHandler, mContext);
		mLogManager = new LogManager(mSoapEngine, mInfostructureHandler);
		SessionDownloadCenter.getInstance().init();
		
		mVideoCollector = new VideoCollector(mContext);
		
		mRecorderManager = new RecorderManager(mSoapEngine, mInfostructureHandler);
		mRecorderUploaderManager = new RecorderUploaderManager(mSoapEngine, mInfostructureHandler);
		mRecorderRecordsManager.init();
		mBookmarkManager = new BookmarkManager(mSoapEngine, mInfostructureHandler);
		mClosedCaptionManager = new ClosedCaptionManager(mSoapEngine, mInfostructureHandler);
		mSendEmailManager = new SendEmailManager(mSoapEngine, mInfostructureHandler);
		mAdvancedSettingsManager = new AdvancedSettingsManager(mSoapEngine,mInfostructureHandler);
		mMobileConfigurationManager =  new MobileConfigurationManager(mSoapEngine,mInfostructureHandler);
		
		
		// get TELEPHONY_SERVICE
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Listen call states
		tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
	}

	/**
	 * Requires an instance that init has already filled, since it uses mContext,
	 * mWatchLaterManager and mBookmarkManager. Only the recorder records and send-email managers
	 * are replaced with new objects; every other manager is kept, including the SoapEngine and
	 * handler they share. The same phone listener object is registered again.
	 */
	public void init2() {
		Globals.init(mContext);
		Log.init();

		mWatchLaterManager.init();

		mRecorderRecordsManager = new RecorderRecordsManager();
		SessionDownloadCenter.getInstance().init();
		mRecorderRecordsManager.init();
		mBookmarkManager.initFile();
		mSendEmailManager = new SendEmailManager(mSoapEngine, mInfostructureHandler);

		// get TELEPHONY_SERVICE
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Listen call states
		tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	/**
	 * Does nothing when the status bar notifier has not been created yet.
	 */
	public void setNotify(int notificationType, String courseName, Session session) {
		if (mStatusBar != null)
			mStatusBar.onData(notificationType, courseName, session);
	}

	public void setNotifyClear() {
		if (mStatusBar != null)
			mStatusBar.exit();
	}

	public CurriculumManager getCurriculumManager() {
		return mCurriculumManager;
	}
	
	public SessionManager getSessionManager() {
		return mSessionManager;
	}
	
	public WatchLaterManager getWatchLaterManager() {
		return mWatchLaterManager;
	}
	
	public SearchManager getSearchManager() {
		return mSearchManager;
	}
	
	public SoapEngine getSoapEngine() {
		return mSoapEngine;
	}
	
	public InfostructureHandler getInfostructure() {
		return mInfostructureHandler;
	}

	public CourseSessionsManager getCourseSessionsManager() {
		return mCourseSessionManager;
	}
	
	public AccountManager getAccountManager() {
		return mAccountManager;
	}
	
	/**
	 * Requires init to have run, because mAccountManager is null until then.
	 */
	public Account getAccount() {
		return mAccountManager.getAccount();
	}
	
	public RecorderManager getRecorderManager() {
		return mRecorderManager;
	}
	
	public RecorderUploaderManager getRecorderUploaderManager() {
		return mRecorderUploaderManager;
	}
	
	public RecorderRecordsManager getRecorderRecordsManager() {
		return mRecorderRecordsManager;
	}
	
	public BookmarkManager getBookmarkManager() {
		return mBookmarkManager;
	}
	
	public ClosedCaptionManager getClosedCaptionManager() {
		return mClosedCaptionManager;
	}
	
	public LogManager getLogManager() {
		return mLogManager;
	}
	
	public SendEmailManager getSendEmailManager() {
		return mSendEmailManager;
	}
	
	/**
	 * The current GUI listener is preferred as the context, so every registered GuiEventListener
	 * must also be a Context or the cast fails. Falls back to the init context when no listener is
	 * registered.
	 */
	public Context getContext() {
		GuiEventListener listener = getGuiListener();
		return listener != null ? (Context) listener : mContext;
	}
	
	public VideoCollector getVideoCollector() {
		return mVideoCollector;
	}
	
	// GUI listeners
	public void addGuiListener(GuiEventListener guiEventListener) {
		mListGuiListeners.add(guiEventListener);
	}
	
	public void removeGuiListener(GuiEventListener guiEventListener) {
		mListGuiListeners.remove(guiEventListener);
	}
	
	/**
	 * Returns the live list, so later adds and removes show up in it.
	 */
	public List<GuiEventListener> getGuiListeners() {
		return mListGuiListeners;
	}
	
	/**
	 * Returns the most recently added listener, or null when the list is empty; with A then B
	 * added, B is returned until it is removed.
	 */
	public GuiEventListener getGuiListener() {
		GuiEventListener listener = null;
		// return last listener on list
		if (mListGuiListeners != null) {
			int screenListSize = mListGuiListeners.size();
			if (screenListSize != 0)
				listener = mListGuiListeners.get(screenListSize - 1);
		}
		return listener;
	}
	
	// Fragment listeners
	public void addFragmentListener(FragmentEventListener guiEventListener) {
		mListFragmentListeners.add(guiEventListener);
	}
	
	public void removeFragmentListener(FragmentEventListener guiEventListener) {
		mListFragmentListeners.remove(guiEventListener);
	}
	
	public List<FragmentEventListener> getFragmentListeners() {
		return mListFragmentListeners;
	}
	
	/**
	 * Calls refresh on each fragment listener in registration order, with the same type and
	 * payload. The loop walks the live LinkedList, so a listener that adds or removes fragment
	 * listeners from inside refresh makes the iterator throw ConcurrentModificationException.
	 */
	public void refreshFragmentListeners(FragmentEventListener.Type refreshData, Object data) {
		List<FragmentEventListener> fragmentListeners = getFragmentListeners(); 
		// iterate list of listeners
		for (FragmentEventListener fragmentEventListener : fragmentListeners) {
			fragmentEventListener.refresh(refreshData, data);
		}
	}
	
	public AdvancedSettingsManager getAdvancedSettingsManager(){
		return mAdvancedSettingsManager;
	}
	
	public MobileConfigurationManager getmMobileConfigurationManager(){
		return mMobileConfigurationManager;	
	}

}
