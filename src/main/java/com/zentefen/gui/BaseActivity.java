/*
 * Base activity for the app's screens. On creation it registers with the MainManager singleton as
 * a GUI event listener, and it unregisters on destroy. It keeps an error type across recreation
 * and runs a one-time analytics setup. Most of the class is a dialog hub. Callers pass integer ids
 * to showFragmentDialog, the framework's onCreateDialog maps each id to a builder method, and
 * onPrepareDialog records the shown dialog in the shared fields mCurrentDialog, mDialogId and
 * mDialogId2. Communication errors arrive through onCommunicationError and become dialog ids
 * ERROR_KEY plus the error type, while button and cancel handlers reset the shared fields, chain
 * to further dialogs, log out or finish.
 */
package com.zentefen.gui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.zentefen.data.Bookmark;
import com.zentefen.data.ClosedCaption;
import com.zentefen.data.Course;
import com.zentefen.model.MainManager;
import com.zentefen.model.ModelHandler;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.util.List;

public class BaseActivity extends AppCompatActivity implements GuiEventListener {

	/**
	 * Dialog ids passed to showFragmentDialog and switched on in onCreateDialog. Error dialogs use
	 * ERROR_KEY plus a type, which gives ids 31 to 54, so the fixed ids here and at 21 to 23 stay
	 * clear of that range.
	 */
	protected static final int PROGRESS_KEY = 1;
	protected static final int PROGRESS_BAR_KEY = 2;
	protected static final int EMPTY_SESSION_KEY = 3;
	public static final int ARE_YOU_SURE_KEY = 4;
	public static final int ARE_YOU_SURE_CLEAR_RECENT_KEY = 5;
	public static final int MEDIA_KEY = 6;
	public static final int NO_PROGRESS_KEY = 8;
	public static final int RECORDING_KEY = 9;
	public static final int EMPTY_RECORD_NAME_KEY = 10;
	public static final int ADD_BOOKMARK_KEY = 11;
	public static final int WEBCAST_KEY = 12;
	public static final int UPLOAD_KEY = 13;
	public static final int ASK_CONTACT_PERMISSION = 14;

	/**
	 * Base for error dialog ids: error type t is shown as ERROR_KEY + t, so type 2 becomes id 32,
	 * and onCreateDialogError subtracts ERROR_KEY again to get back to 2.
	 */
	public static final int ERROR_KEY = 30;
	protected static final int PROGRESS_BAR_PROCESS_KEY = 21;
	protected static final int PROGRESS_BAR_UPLOAD_KEY = 22;

	protected static final int PROGRESS_KEY_SENDING = 23;

	/**
	 * Dialog treated as currently on screen. onPrepareDialog sets it and most dismiss handlers
	 * null it, and dismissFragmentDialog() calls dismiss on it directly, so it must be non-null
	 * there.
	 */
	protected Dialog mCurrentDialog;
	/**
	 * mDialogId holds the id last created or prepared and is reset to 0 only by
	 * dismissFragmentDialog(int). mDialogId2 holds the id last prepared, which onPrepareDialog
	 * uses to decide whether the previous dialog was an error or progress dialog.
	 */
	protected int mDialogId;
	protected int mDialogId2;
	/**
	 * Error type of the error dialog in play, or 0 when none. It is saved under "errorType" and
	 * lets onCommunicationError skip re-showing an error of the same type.
	 */
	protected int mErrorType;
	MainManager mMainManager;
	/**
	 * Set true by the builders for input or confirmation dialogs and reset to false at the start
	 * of every onCreateDialog call.
	 */
	protected boolean mIsVerificationDialog;
	/**
	 * Adapter that fills the list in the upload and webcast dialogs. It is read when those dialogs
	 * are built or prepared, so setDialogAdapter has to run first.
	 */
	protected BaseAdapter mDialogAdapter;

	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras;
		// A saved bundle takes precedence over the launching intent's extras, so the error type
		// survives recreation. If neither exists, mErrorType keeps its default of 0.
		if (savedInstanceState != null) {
			extras = savedInstanceState;
		} else {
			extras = getIntent().getExtras();
		}
		if (extras != null) {
			mErrorType = extras.getInt("errorType");
		}

		// When the no-argument lookup yields null, the overload taking this activity is called to
		// obtain the manager.
		mMainManager = MainManager.getInstance();
		if (mMainManager == null) {
			mMainManager = MainManager.getInstance(this);
		}

		// must be, for add the activity to list, be for the singletone
		mMainManager.addGuiListener(this);

		// The setup runs only while the Globals flag is unset. The flag is set right after, so
		// later activities skip it.
		if (!Globals.isFlurryInitial()) {
			FlurryAgent.setLogEnabled(false);
			FlurryAgent.setLogEvents(false);
			FlurryAgent.setLogLevel(2);
			FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
			Globals.setFlurryInitial(true);
		}
		
		// The support action bar is null for themes without one, so the back indicator is set only
		// when a bar exists.
		if (getSupportActionBar() != null)
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
		
		Globals.setStatusBarColor(this);
	}

	@Override
	public void onDestroy() {
		// Undoes the addGuiListener call from onCreate so the manager stops calling back into this
		// destroyed activity.
		mMainManager.removeGuiListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// If the manager has lost its context, the activity finishes itself. super.onResume still
		// runs because the framework requires it.
		if (mMainManager.getContext() == null) {
			Log.w(getClass().getName(), "Context is null");
			finish();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle onSaveInstanceState) {
		// Stores mErrorType under the same key that onCreate reads back from the saved bundle.
		onSaveInstanceState.putInt("errorType", mErrorType);
		super.onSaveInstanceState(onSaveInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(getClass().getName(), "baseActivity");
		// Request codes 10 and 11 are handed to the video collector with the result code and data.
		// Every code, these included, is then passed on to super.
		switch (requestCode) {
		case 10:
		case 11:
			mMainManager.getVideoCollector().onActivityResult(resultCode, data);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Show the right dialog of the width id
	 * 
	 * @param id
	 */
	public void showFragmentDialog(int id) {
		// Uses the Activity managed-dialog API: the first showing of an id calls onCreateDialog,
		// and every showing calls onPrepareDialog with the cached instance.
		showDialog(id);
	}

	/**
	 * Dismiss the dialog of the width id
	 * 
	 * @param id
	 */
	public void dismissFragmentDialog(int id) {
		// Dismisses only when the id matches mDialogId, so a request for a dialog that has since
		// been replaced by another id is ignored. mDialogId is cleared to 0 afterwards.
		if ((id == mDialogId) && (mCurrentDialog != null)) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
			mDialogId = 0;
		}
	}

	/**
	 * Dismisses whatever is current without checking the id and leaves mDialogId unchanged.
	 * mCurrentDialog must be non-null, as onCommunicationError checks through getDialog before
	 * calling this.
	 */
	public void dismissFragmentDialog() {
		mCurrentDialog.dismiss();
		mCurrentDialog = null;
	}

	public Dialog getDialog() {
		return mCurrentDialog;
	}

	/**
	 * the method will create the right dialog.
	 */
	@SuppressLint("InflateParams" )
	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null when the id has no builder, when the error substitution below declines, or
		// when a builder throws, since the exception is caught and only logged.
		Dialog messageDialog = null;
		try {
			// Cleared for every id. Builders for confirmation or input dialogs set it back to
			// true.
			mIsVerificationDialog = false;
			// in a player or a non-PAAM splash, the no progress error replaces
			// a showing progress dialog, otherwise no dialog is created
			if (id == ERROR_KEY + 1
					&& ((this instanceof BasePlayerActivity)
							|| (this instanceof SplashActivity && !mMainManager.getAccount().isPaamMode()))) {
				if (!isFinishing() && mCurrentDialog != null && mCurrentDialog.isShowing()
						&& (mCurrentDialog instanceof ProgressDialog)) {
					// Example: in a player, error id 31 arriving while a ProgressDialog shows is
					// rebuilt as NO_PROGRESS_KEY (8). With no such progress dialog, null is
					// returned and nothing appears.
					id = NO_PROGRESS_KEY;
				} else {
					return messageDialog;
				}
			}
			// Records the id actually built, so after the substitution above it holds 8 rather
			// than 31.
			mDialogId = id;
			switch (id) {
			case PROGRESS_KEY:
			case PROGRESS_BAR_PROCESS_KEY:
			case PROGRESS_BAR_KEY:
			case PROGRESS_BAR_UPLOAD_KEY:
			case PROGRESS_KEY_SENDING:
				messageDialog = onCreateDialogProgress(id);
				break;
			case EMPTY_SESSION_KEY:
				messageDialog = onCreateDialogEmptySession();
				break;
			case ARE_YOU_SURE_KEY:
				messageDialog = onCreateDialogAreYouSure();
				break;
			case ARE_YOU_SURE_CLEAR_RECENT_KEY:
				messageDialog = onCreateDialogAreYouSureClearRecent();
				break;
			case MEDIA_KEY:
				messageDialog = onCreateDialogMediaKey();
				break;
			case ADD_BOOKMARK_KEY:
				messageDialog = onCreateDialogAddBookmark(id);
				break;
			case RECORDING_KEY:
				messageDialog = onCreateDialogRecording();
				break;
			case EMPTY_RECORD_NAME_KEY:
				messageDialog = onCreateDialogEmptyRecordNameKey();
				break;
			// Error types 1 to 16, 18 to 21, 23 and 24 share one builder. Type 22 goes to the
			// logout dialog below, and type 17 reaches the default branch and yields null.
			case ERROR_KEY + 1:
			case ERROR_KEY + 2:
			case ERROR_KEY + 3:
			case ERROR_KEY + 4:
			case ERROR_KEY + 5:
			case ERROR_KEY + 6:
			case ERROR_KEY + 7:
			case ERROR_KEY + 8:
			case ERROR_KEY + 9:
			case ERROR_KEY + 10:
			case ERROR_KEY + 11:
			case ERROR_KEY + 12:
			case ERROR_KEY + 13:
			case ERROR_KEY + 14:
			case ERROR_KEY + 15:
			case ERROR_KEY + 16:
			case ERROR_KEY + 18:
			case ERROR_KEY + 19:
			case ERROR_KEY + 20:
			case ERROR_KEY + 21:
			case ERROR_KEY + 23:
			case ERROR_KEY + 24:
				messageDialog = onCreateDialogError(id);
				break;
			case NO_PROGRESS_KEY:
				messageDialog = onCreateDialogNoProgressKey();
				break;
			case WEBCAST_KEY:
				messageDialog = onCreateDialogWebcast();
				break;
			case UPLOAD_KEY:
				messageDialog = onCreateDialogUpload();
				break;
			case ERROR_KEY + 22:
				messageDialog = onCreateDialogEmptyKeyAndLogOut();
				break;
			case ASK_CONTACT_PERMISSION:
				messageDialog = onAskContactPermission();
				break;
			default:
				Log.w(getClass().getName(), "no message been found");
			}

		} catch (Exception e) {
			Log.e(getClass().getName(), "onCreateDialog id " + id, e);
		}

		return messageDialog;
	}

	/**
	 * Builds a horizontal bar with a segment maximum for the two bar ids, and an indeterminate
	 * spinner with a fixed message for the others. The dialog is not cancelable, but the back key
	 * is handled by the listener below.
	 */
	private Dialog onCreateDialogProgress(final int id) {
		ProgressDialog progressDialog = new ProgressDialog(this);
		if (id == PROGRESS_BAR_KEY || id == PROGRESS_BAR_UPLOAD_KEY) {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// If the current segment count is 0, the previous count is used so the bar maximum is
			// not set to 0.
			int max = mMainManager.getRecorderUploaderManager().getNumberOfSegments();
			if (max == 0) {
				max = mMainManager.getRecorderUploaderManager().getOldNumberOfSegments();
			}
			progressDialog.setMax(max);
		}
		// The upload message includes the recording title. onPrepareDialog sets the message and
		// progress again each time the cached dialog is reshown.
		if (id == PROGRESS_BAR_UPLOAD_KEY) {
			progressDialog.setMessage("Upload recording " + mMainManager.getRecorderUploaderManager().getTitle());
		} else {
			if (id == PROGRESS_BAR_PROCESS_KEY) {
				progressDialog.setMessage("Process recording");
			} else if(id == PROGRESS_KEY_SENDING) {
				progressDialog.setMessage(getText(R.string.wait_sending));				
			} else {
				progressDialog.setMessage(getText(R.string.wait_loading));
			}
			progressDialog.setIndeterminate(true);

		}
		// With cancel disabled, back does not close the dialog by itself. The key listener below
		// does the dismissal.
		progressDialog.setCancelable(false);

		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acts only on the back key's release. On a slides player that is not a video
				// player, the activity is first told to cancel its progress.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
					if (BaseActivity.this instanceof SlidesPlayerActivity
							&& !(BaseActivity.this instanceof VideoPlayerActivity)) {
						((SlidesPlayerActivity) BaseActivity.this).cancelProgressDialog();
					}
					try {
						// Short pause before the dialog is cleared and dismissed. An interrupted
						// sleep is only logged.
						Thread.sleep(100);
					} catch (Exception e) {
						Log.v(getClass().getName(), "sleep", e);
					}
					mCurrentDialog = null;
					dialog.dismiss();
					// On the session screen, an empty course list or a null first curriculum leads
					// to the empty-session dialog after the progress dialog closes.
					if (BaseActivity.this instanceof SessionActivity
							&& (mMainManager.getSessionManager().getCoursesList().isEmpty() || mMainManager.getCurriculumManager()
									.getCurriculums(false)[0] == null)) {
						showFragmentDialog(EMPTY_SESSION_KEY);
					}
					// Returning false lets default handling see the back release. Every other key
					// event returns true and is consumed, including the back press itself.
					return false;
				}

				return true;
			}
		});
		return progressDialog;
	}

	private Dialog onCreateDialogError(final int id) {
		// Maps the error type to a string title, falling back to the communication error text with
		// a log for unknown types. Example: id 53 gives type 23, which selects
		// error_play_start_error.
		int errorCode = R.string.error_communication_error;
		final int errorType = id - ERROR_KEY;
		if (errorType == 1) {
			errorCode = R.string.error_no_communication;
		} else if (errorType == 2) {
			errorCode = R.string.error_communication_error;
		} else if (errorType == 3) {
			errorCode = R.string.error_connect_code;
		} else if (errorType == 4) {
			errorCode = R.string.error_play_error;
		} else if (errorType == 23) {
			errorCode = R.string.error_play_start_error;
		} else if (errorType == 24) {
			errorCode = R.string.no_permission_to_record;
		} else if (errorType == 5) {
			errorCode = R.string.error_play_error_delete_file;
		} else if (errorType == 6) {
			errorCode = R.string.error_disk_write;
		} else if (errorType == 7) {
			errorCode = R.string.error_vodcast_is_not_available;
		} else if (errorType == 8) {
			errorCode = R.string.update_version;
		} else if (errorType == 9) {
			errorCode = R.string.course_blocked;
		} else if (errorType == 10) {
			errorCode = R.string.recording_upload_fail;
		} else if (errorType == 11) {
			errorCode = R.string.got_empty_courses_list;
		} else if (errorType == 12) {
				errorCode = R.string.file_too_big;
		} else if (errorType == 13) {
			errorCode = R.string.WiFi_connection_not_available;
		} else if (errorType == 14) {
			errorCode = R.string.invalid_sender_email_address;
		} else if (errorType == 15) {
			errorCode = R.string.invalid_receiver_email_address;
		} else if (errorType == 16) {
			errorCode = R.string.fail_sending_email;
		} else if (errorType == 18) {
			errorCode = R.string.cannot_delete_bookmark;
		} else if (errorType == 19) {
			errorCode = R.string.no_session;
		} else if (errorType == 20) {
			errorCode = R.string.cannot_locate_recording;
		} else if (errorType == 21) {
			errorCode = R.string.cannot_download_recording;
		} else {
			Log.e(getClass().getName(), "Error type is missing");
		}
		return new AlertDialog.Builder(BaseActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(errorCode).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// OK and cancel behave the same. onErrorOnClick resets state and may
						// navigate or finish, and for type 2 a video player activity also
						// finishes.
						onErrorOnClick(id);
						dialog.dismiss();
						if ((errorType == 2)
								&& (BaseActivity.this instanceof VideoPlayerActivity)) {
							finish();
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						onErrorOnClick(id);
						dialog.dismiss();
						if ((errorType == 2)
								&& (BaseActivity.this instanceof VideoPlayerActivity)) {
							finish();
						}
					}
				}).create();
	}

	private Dialog onCreateDialogRecording() {
		// The collector's view must contain the name field, the record button and the
		// upload-existing button looked up below.
		View textRecorderView = mMainManager.getVideoCollector().createTextRecorderView(this);
		final EditText editRecordingName = (EditText) textRecorderView.findViewById(R.id.recording_name_edit);
		mIsVerificationDialog = true;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.Add_Recording)
				.setView(textRecorderView);

		final Button recordButton = (Button) textRecorderView.findViewById(R.id.record_button);
		// The record button is wired only when camera hardware is present. Otherwise it is hidden
		// and only upload-existing remains.
		if (Globals.checkCameraHardware()) {
			recordButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// These are buttons inside the custom view, not builder buttons, so the dialog
					// does not close by itself and is dismissed here first.
					dismissFragmentDialog();
					String name = editRecordingName.getText().toString().trim();
					// An empty trimmed name shows EMPTY_RECORD_NAME_KEY and stops on phones. On
					// tablets the collector's default clip name is used instead.
					if (name.length() == 0) {
						if (!Globals.isTablet()) {
							showFragmentDialog(EMPTY_RECORD_NAME_KEY);
							return;
						}
						name = mMainManager.getVideoCollector().getDefaultVidioClipName();
					} else {
						Globals.onFlurryEvent("Recording name changed", "", "");
					}

					// Passing true starts a new recording. The upload-existing button below passes
					// false with the same naming rules.
					mMainManager.getRecorderManager().startRecord(BaseActivity.this, true, name);
					Globals.onFlurryEvent("Start recording", "", "Record");
				}
			});
		} else {
			recordButton.setVisibility(View.GONE);
		}

		Button uploadExistingButton = (Button) textRecorderView.findViewById(R.id.upload_existing_button);
		uploadExistingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissFragmentDialog();
				String name = editRecordingName.getText().toString().trim();
				if (name.length() == 0) {
					if (!Globals.isTablet()) {
						showFragmentDialog(EMPTY_RECORD_NAME_KEY);
						return;
					}
					name = mMainManager.getVideoCollector().getDefaultVidioClipName();
				} else {
					Globals.onFlurryEvent("Recording name changed", "", "");
				}
				mMainManager.getRecorderManager().startRecord(BaseActivity.this, false, name);
				Globals.onFlurryEvent("Start recording", "", "Upload Existing");
			}
		});

		// Cancelling clears the current dialog and the error type, so a later error of any type
		// can be shown.
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				mCurrentDialog = null;
				mErrorType = 0;

			}
		});
		return (alertDialogBuilder.create());

	}

	private Dialog onCreateDialogEmptySession() {
		// OK finishes the activity, and Sign Out chains to the ARE_YOU_SURE_KEY confirmation.
		// Cancel or back reshows the loading spinner.
		return new AlertDialog.Builder(BaseActivity.this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.empty_session_data)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						mCurrentDialog = null;
						finish();
					}
				}).setNeutralButton(R.string.Sign_Out, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showFragmentDialog(ARE_YOU_SURE_KEY);
					}
				}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						mCurrentDialog = null;
						showFragmentDialog(PROGRESS_KEY);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						mCurrentDialog = null;
						showFragmentDialog(PROGRESS_KEY);
					}
				}).create();
	}

	@SuppressLint("InflateParams" )
	private Dialog onCreateDialogAddBookmark(final int id) {
		// Inflated with a null parent, which is why the InflateParams warning is suppressed.
		final View textRecorderView = LayoutInflater.from(this).inflate(R.layout.bookmark_add_view, null);
		ArrayAdapter.createFromResource(BaseActivity.this, R.array.addBookmarkTypes,
				android.R.layout.simple_spinner_item).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mIsVerificationDialog = true;

		final EditText addBookmarkEditText;
		addBookmarkEditText = (EditText) textRecorderView.findViewById(R.id.add_bookmark_edit_text);
		// onPrepareDialog disables this Done button every time the dialog is shown.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.Add_Bookmark)
				.setView(textRecorderView).setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						int selectedItem = 1;
						final String text = addBookmarkEditText.getText().toString();
						if (selectedItem == 0) {
							Log.i("Add bookmark", "cannot create bookmark without status type");
						} else {
							onErrorOnClick(id);
							dialog.dismiss();
							byte statusType;
							if (selectedItem == 1) {
								statusType = 2;
							} else if (selectedItem == 2) {
								statusType = 1;
							} else {
								statusType = 3;
							}
							Log.i("Add bookmark", "onClick with type " + statusType + ", and text '" + text + "'");
							addBookmarkEditText.setText("");
							// get the instructor true or false and find out
							// what to sent
							boolean userIsInstructor;
							// The instructor flag starts from the account user type being
							// "Instructor". The course then overrides it: getIsInstructor 1 forces
							// false, 2 forces true, and other values keep the account's answer.
							String userType = mMainManager.getAccount().getUserType();
							if ("Instructor".equals(userType)) {
								userIsInstructor = true;
							} else {
								userIsInstructor = false;
							}
							// Casts this activity to BasePlayerActivity. The bookmark takes the
							// player's current media position as its timeline offset and the
							// session guid from the player's extras.
							BasePlayerActivity playerActivity = (BasePlayerActivity) BaseActivity.this;
							Course course = mMainManager.getSessionManager().getCourse(playerActivity.mCourseGuid);
							if (course != null) {
								if (course.getIsInstructor() == 1) {
									userIsInstructor = false;
								} else if (course.getIsInstructor() == 2) {
									userIsInstructor = true;
								}
							}

							Bookmark bookmark = new Bookmark(statusType, (byte) 1, text,
									true, userIsInstructor);
							bookmark.setTimelineOffset(playerActivity.mMediaPlayer.getCurrentPosition());
							bookmark.setSessionGuid(playerActivity.mExtras.getString("sessionGuid"));

							// The bookmark is queued as pending in the bookmark manager and also
							// handed to the player's sessionBookmark.
							mMainManager.getBookmarkManager().addPendingBookmark(bookmark);
							playerActivity.sessionBookmark(bookmark);
							// In PAAM mode, if the PAAM menu recorded playback as playing, the
							// controller's pause/play state is updated. getAndResetPlaying also
							// clears that record, and the same check repeats in the Cancel,
							// back-key and cancel handlers.
							if (mMainManager.getAccount().isPaamMode()
									&& BasePlayerPaamMenu.getAndResetPlaying() == BasePlayerPaamMenu.EnumPlaying.PLAY) {
								playerActivity.mMediaController.updatePausePlay();
							}
						}
					}
				}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						onErrorOnClick(id);
						dialog.dismiss();
						addBookmarkEditText.setText("");
						if (mMainManager.getAccount().isPaamMode()
								&& BasePlayerPaamMenu.getAndResetPlaying() == BasePlayerPaamMenu.EnumPlaying.PLAY) {
							((BasePlayerActivity) BaseActivity.this).mMediaController.updatePausePlay();
						}
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					// Returns false even for back, so the dialog's default cancel still happens
					// after the pause/play update.
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_BACK)) {
							if (mMainManager.getAccount().isPaamMode()
									&& BasePlayerPaamMenu.getAndResetPlaying() == BasePlayerPaamMenu.EnumPlaying.PLAY) {
								((BasePlayerActivity) BaseActivity.this).mMediaController.updatePausePlay();
							}
						}
						return false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						onErrorOnClick(id);
						dialog.dismiss();
						if (mMainManager.getAccount().isPaamMode()
								&& BasePlayerPaamMenu.getAndResetPlaying() == BasePlayerPaamMenu.EnumPlaying.PLAY) {
							((BasePlayerActivity) BaseActivity.this).mMediaController.updatePausePlay();
						}
					}
				});

		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				mCurrentDialog = null;
				mErrorType = 0;

			}
		});
		return (alertDialogBuilder.create());

	}

	private Dialog onCreateDialogAreYouSure() {
		mIsVerificationDialog = true;
		// OK logs out, opens ConnectActivity and finishes both this activity and the first
		// registered GUI listener, which requires that list to be non-empty and its first entry to
		// be an Activity. Cancel reshows the spinner only when no courses are loaded.
		return new AlertDialog.Builder(BaseActivity.this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.Are_you_shore).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						mCurrentDialog = null;
						SettingsFragment.logOut();
						Intent intent = new Intent(BaseActivity.this, ConnectActivity.class);
						startActivity(intent);
						finish();
						GuiEventListener firstListener = mMainManager.getGuiListeners()
								.get(0);
						((Activity) firstListener).finish();

					}
				}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						mCurrentDialog = null;
						mErrorType = 0;
						if (mMainManager.getSessionManager().getCoursesList().isEmpty()) {
							showFragmentDialog(PROGRESS_KEY);
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						mCurrentDialog = null;
						mErrorType = 0;
						if (mMainManager.getSessionManager().getCoursesList().isEmpty()) {
							showFragmentDialog(PROGRESS_KEY);
						}
					}
				}).create();
	}

	private Dialog onCreateDialogAreYouSureClearRecent() {
		mIsVerificationDialog = true;
		// OK asks fragment listeners to clear recent items, and every path just clears
		// mCurrentDialog.
		return new AlertDialog.Builder(BaseActivity.this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.Are_you_shore_clear_recent)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						mCurrentDialog = null;
						mMainManager.refreshFragmentListeners(FragmentEventListener.Type.CLEAR_RECENT, null);
					}
				}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						mCurrentDialog = null;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						mCurrentDialog = null;
					}
				}).create();
	}

	private Dialog onCreateDialogMediaKey() {
		mIsVerificationDialog = true;
		String[] mediaType = { (String) getText(R.string.delete_media_file) };
		// A one-item list: choosing the delete entry sends DELETE_SESSION both to the
		// infostructure GUI refresh and to the fragment listeners.
		return new AlertDialog.Builder(BaseActivity.this).setTitle(R.string.media_file)
				.setItems(mediaType, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						mMainManager.getInfostructure().refreshGui(ModelHandler.Refresh.DELETE_SESSION, null);
						mMainManager.refreshFragmentListeners(FragmentEventListener.Type.DELETE_SESSION, null);
					}
				}).create();
	}

	private Dialog onCreateDialogEmptyRecordNameKey() {
		// OK resets the current dialog and error type. Cancelling only dismisses, leaving both
		// fields as they were.
		return new AlertDialog.Builder(BaseActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.Please_enter_recording_name)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						mCurrentDialog = null;
						mErrorType = 0;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();

					}
				}).create();
	}

	private Dialog onCreateDialogEmptyKeyAndLogOut() {
		// Shown for error type 22. OK and cancel both run the same logout path as the sign-out
		// confirmation.
		return new AlertDialog.Builder(BaseActivity.this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.log_out).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						mCurrentDialog = null;
						SettingsFragment.logOut();
						Intent intent = new Intent(BaseActivity.this, ConnectActivity.class);
						startActivity(intent);
						finish();
						GuiEventListener firstListener = mMainManager.getGuiListeners()
								.get(0);
						((Activity) firstListener).finish();

					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						mCurrentDialog = null;
						SettingsFragment.logOut();
						Intent intent = new Intent(BaseActivity.this, ConnectActivity.class);
						startActivity(intent);
						finish();
						GuiEventListener firstListener = mMainManager.getGuiListeners()
								.get(0);
						((Activity) firstListener).finish();
					}
				}).create();
	}

	private Dialog onCreateDialogNoProgressKey() {
		// Yes finishes the activity. No or cancel reshows a bar when the player's "buffer" extra
		// is true and the spinner otherwise, which relies on this activity being a
		// BasePlayerActivity.
		return new AlertDialog.Builder(BaseActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.Cannot_receive_data)
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						mCurrentDialog = null;
						mErrorType = 0;
						finish();
					}
				}).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						showFragmentDialog(((BasePlayerActivity) BaseActivity.this).mExtras.getBoolean("buffer")
								? PROGRESS_BAR_KEY : PROGRESS_KEY);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						showFragmentDialog(((BasePlayerActivity) BaseActivity.this).mExtras.getBoolean("buffer")
								? PROGRESS_BAR_KEY : PROGRESS_KEY);
					}
				}).create();
	}

	private Dialog onAskContactPermission() {
		mIsVerificationDialog = true;
		// OK asks Globals to request the GET_ACCOUNTS permission. Cancel also resets the error
		// type, while back only clears the current dialog.
		return new AlertDialog.Builder(BaseActivity.this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.Ask_Contact_Permission)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						mCurrentDialog = null;
						String[] per = new String[] { Manifest.permission.GET_ACCOUNTS };
						Globals.requestPermission(BaseActivity.this, per);
					}
				}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						mCurrentDialog = null;
						mErrorType = 0;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						mCurrentDialog = null;
					}
				}).create();
	}

	public void setDialogAdapter(BaseAdapter baseAdapter) {
		// Must be called before UPLOAD_KEY or WEBCAST_KEY is shown, since both read this adapter.
		mDialogAdapter = baseAdapter;
	}

	@SuppressLint("InflateParams" )
	private Dialog onCreateDialogUpload() {
		mIsVerificationDialog = true;
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		// Inflating against a throwaway LinearLayout with attachToRoot false resolves layout
		// parameters without attaching the view.
		View convertView = inflater.inflate(R.layout.dialog_recordings_list, new LinearLayout(BaseActivity.this),
				false);
		build.setView(convertView);
		ListView listView = (ListView) convertView.findViewById(R.id.dialog_list_view);
		// The content set here is replaced by onPrepareDialog with a fresh view each time the
		// dialog is shown.
		listView.setAdapter(mDialogAdapter);
		return build.create();
	}

	@SuppressLint("InflateParams" )
	private Dialog onCreateDialogWebcast() {
		mIsVerificationDialog = true;
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View convertView = inflater.inflate(R.layout.dialog_recordings_list, new LinearLayout(BaseActivity.this),
				false);
		build.setView(convertView);
		build.setTitle(R.string.Live_Now);
		ListView listView = (ListView) convertView.findViewById(R.id.dialog_list_view);

		listView.setAdapter(mDialogAdapter);
		// Tapping a row sends WEBCAST_ACTIVATE with the row position to fragment listeners. The
		// dialog itself stays open.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mMainManager.refreshFragmentListeners(FragmentEventListener.Type.WEBCAST_ACTIVATE, position);
			}
		});
		return build.create();
	}

	/**
	 * this method is uses as on the cancel or on ok for error happened.
	 */
	private void onErrorOnClick(int id) {
		// Shared by the OK and cancel paths of the error and bookmark dialogs. It first clears the
		// error type so the same error can appear again.
		mErrorType = 0;
		// Type 8 opens the app's store listing and finishes.
		if (id == ERROR_KEY + 8) {
			Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.zentefen.gui"));
			startActivity(goToMarket);
			finish();
		} else if (this instanceof SplashActivity) {
			if (mMainManager.getAccount().isPaamMode()) {

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mMainManager.getAccount()
						.getCallbackUrl()));
				startActivity(browserIntent);
				SettingsFragment.logOut();
			} else if (!mMainManager.getSessionManager().getCoursesList().isEmpty()) {
				((SplashActivity) BaseActivity.this).nextScreen(false);
			}
			finish();
		} else if ((id == ERROR_KEY + 4 || id == ERROR_KEY + 5)
				&& this instanceof BasePlayerActivity) {
			// Play errors of type 4 or 5 in a player finish the player and send a session event
			// with false.
			finish();
			SessionActivity.doSessionEvent(false);
		}
		// Cleared on every path, including when no branch above applied.
		mCurrentDialog = null;
	}

	/**
	 * the method will prepare the dialog by set right text or video name.
	 */
	@SuppressLint("InflateParams" )
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// if another dialog is shown while an error or progress dialog is
		// current, the current dialog will be dismissed.
		if (mCurrentDialog != null && mDialogId2 != id
				&& (mDialogId2 > ERROR_KEY || mDialogId2 == PROGRESS_KEY || mDialogId2 == PROGRESS_BAR_KEY
						|| mDialogId2 == PROGRESS_BAR_PROCESS_KEY || mDialogId2 == PROGRESS_BAR_UPLOAD_KEY || mDialogId2 == PROGRESS_KEY_SENDING)) {
			mCurrentDialog.dismiss();
		}
		// Example: with progress id 1 current and error 32 prepared, mDialogId2 is 1, which
		// differs from 32, so the progress dialog was dismissed above. Preparing 1 again would
		// keep it.
		mDialogId = id;
		mDialogId2 = id;
		mCurrentDialog = dialog;
		// The cached upload dialog is refreshed in place. The maximum is updated only when
		// nonzero, and progress moves to the sent part by the difference (progress 3 with sendPart
		// 5 increments by 2), while -1 leaves it unchanged.
		if (id == PROGRESS_BAR_UPLOAD_KEY) {
			int max = mMainManager.getRecorderUploaderManager().getNumberOfSegments();
			if (max != 0) {
				((ProgressDialog) mCurrentDialog).setMax(max);
			}
			int sendPart = mMainManager.getRecorderUploaderManager().getSendPart();
			if (sendPart != -1) {
				int diff = sendPart - ((ProgressDialog) mCurrentDialog).getProgress();
				((ProgressDialog) mCurrentDialog).incrementProgressBy(diff);
			}
			((ProgressDialog) mCurrentDialog).setMessage("Upload recording "
					+ mMainManager.getRecorderUploaderManager().getTitle());

		} else if (id == ADD_BOOKMARK_KEY) {
			// Disables Done on every showing of the bookmark dialog.
			Button yesButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
			yesButton.setEnabled(false);
		}
		if (id == RECORDING_KEY) {
			// Each showing of the recording dialog has the collector create a new name.
			mMainManager.getVideoCollector().createName();
		} else if (id == UPLOAD_KEY) {
			// The upload dialog's content is replaced with a freshly inflated list whose
			// UploadingTitle is visible and whose adapter is mDialogAdapter.
			LayoutInflater inflater = getLayoutInflater();
			View convertView = inflater.inflate(R.layout.dialog_recordings_list, new LinearLayout(
					BaseActivity.this), false);
			convertView.findViewById(R.id.UploadingTitle).setVisibility(View.VISIBLE);
			ListView listView = (ListView) convertView.findViewById(R.id.dialog_list_view);
			listView.setAdapter(mDialogAdapter);
			dialog.setContentView(convertView);
		}
	}

	@Override
	public void onCommunicationCompleted(GuiEventListener.Event transactionType, boolean isSuccess) {
		// Only logs the transaction type and result here.
		Log.d(getClass().getName(), "onCommunicationCompleted with " + transactionType + ", isSuccess " + isSuccess);

	}

	@Override
	public void onCommunicationError(int errorCommunicationType) {
		Log.i(getClass().getName(), "onNoCommunication error type " + errorCommunicationType + ", mErrorType "
				+ mErrorType);
		// Example: with mErrorType 2 and error 2 arriving while a dialog shows, nothing happens.
		// If no dialog is showing, or the type differs, the current dialog is dismissed and the
		// new error is shown.
		if ((mErrorType != errorCommunicationType || getDialog() == null)) {
			if (getDialog() != null) {
				dismissFragmentDialog();
			}
			if (errorCommunicationType == 2) {
				// to delete the progress bar if there is any
				mMainManager.getInfostructure().refreshGui(ModelHandler.Refresh.DISMISS_PROGRESS, null);
			}

			// Skipped while finishing. Otherwise the type is stored and the error dialog is shown
			// through runOnUiThread, whichever thread calls this.
			if (!isFinishing()) {
				mErrorType = errorCommunicationType;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showFragmentDialog(ERROR_KEY + mErrorType);
					}
				});
			}
		}
	}

	@Override
	public void onProgress(int kbSize, long divide, long sizeLoaded) {
	}

	@Override
	public void refresh(ModelHandler.Refresh refresh, String extra) {
		// LOG_NEW_VIEWING sends a viewing report for the extra. LOGOUT_REGISTER_DEVICE archives
		// the push key, passing true only when the extra is "false", and other values are ignored.
		if (refresh == ModelHandler.Refresh.LOG_NEW_VIEWING) {
			mMainManager.getLogManager().getWatchIDAndSendViewingReport(extra);
		} else if (refresh == ModelHandler.Refresh.LOGOUT_REGISTER_DEVICE) {
			mMainManager.getAccount().archivePushNotificationKey(("false".equals(extra)));
		}
	}

	@Override
	public void call(boolean connected) {
		// do nothing
	}

	@Override
	public void sessionBookmarks(String sessionGuid, List<Bookmark> listBookmarks) {
		// Received session bookmarks are handed to the bookmark manager to be saved under the
		// session guid.
		mMainManager.getBookmarkManager().saveExist(sessionGuid, listBookmarks);
	}

	@Override
	public void closedCaptions(String courseOfferingGuid, List<ClosedCaption> listClosedCaptions) {
		// do nothing

	}

	@Override
	public void action(String sessionGuid, String action) {
		// do nothing

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// super's result is not used. Handled ids return true, and unknown ids are logged and
		// return false.
		super.onOptionsItemSelected(item);
		boolean flag = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_delete:
			showFragmentDialog(MEDIA_KEY);
			break;
		case R.id.menu_upload:
			mMainManager.refreshFragmentListeners(FragmentEventListener.Type.UPLOAD, null);
			break;
		case R.id.menu_uploading:
			flag = onOptionsMenuUpdateSelected();
			break;
		default:
			Log.w(getClass().getName(), "no menu been found");
			flag = false;
		}
		return flag;
	}

	private boolean onOptionsMenuUpdateSelected() {
		// Uploader state 1 shows the processing spinner, and any other state shows the upload
		// progress bar.
		if (mMainManager.getRecorderUploaderManager().getState() == 1) {
			showFragmentDialog(BaseActivity.PROGRESS_BAR_PROCESS_KEY);
		} else {
			showFragmentDialog(BaseActivity.PROGRESS_BAR_UPLOAD_KEY);
		}

		return true;
	}

	/**
	 * Uploader states 1 to 4 count as active. With itemUploadNumber 0, no item is touched and the
	 * return is that test. With a nonzero index, that item's visibility follows the test and true
	 * is returned.
	 */
	public boolean onPrepareOptionsMenu(Menu menu, int itemUploadNumber) {
		super.onPrepareOptionsMenu(menu);
		int uploadingStatus = mMainManager.getRecorderUploaderManager().getState();
		boolean uploadingCondition;
		// the upload item is shown only while processing or uploading
		if (uploadingStatus == 1
				|| uploadingStatus == 2
				|| uploadingStatus == 3
				|| uploadingStatus == 4) {
			uploadingCondition = true;
		} else {
			uploadingCondition = false;
		}
		if (itemUploadNumber != 0) {
			MenuItem itemUpload = menu.getItem(itemUploadNumber);
			itemUpload.setVisible(uploadingCondition);
			uploadingCondition = true;
		}
		return uploadingCondition;
	}
	
}
