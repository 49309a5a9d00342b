/*
 * Screen where the user types a bookmark note, marks it important or unclear, and hands it back to
 * the calling activity as a result. onCreate reads the player position and session id, builds a
 * custom action bar whose cancel button finishes without a result, and wires the type buttons and
 * the done button. Done runs doAdd, which packs the text, type, position and session id into the
 * result intent before finish. The keyboard is pushed open on resume and hidden on pause.
 */
package com.zentefen.gui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

public class BookmarkAddActivity extends BaseActivity {
	static final String TAG = "BookmarkAddActivity";
	private EditText mAddBookmarkEditText;
	private boolean mIsImportant = false;
	public static final String MEDIA_PLAYER_CURRENT_POSITION = "media player current position";
	private int mMediaPlayerCurrentPosition;
	public static final String SESSION_GUID = "media_guid";
	private String mSessionGuid;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lock the orientation: landscape in PAAM mode, portrait otherwise
		if(mMainManager.getAccount().isPaamMode()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		Bundle b; 

		// Saved state wins over launch extras so that the position and session id survive
		// recreation; onSaveInstanceState writes back the same two keys, and a missing int key
		// reads as 0.
		if(savedInstanceState != null)
			b = savedInstanceState;
		else
			b = getIntent().getExtras();

		// get the current position time on the media player
		mMediaPlayerCurrentPosition = b.getInt(MEDIA_PLAYER_CURRENT_POSITION);
		mSessionGuid = b.getString(SESSION_GUID);

		ActionBar actionBar = getSupportActionBar();

		// Tablets get their own action bar color
		if(com.zentefen.utilities.Globals.isTablet())
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary3)));

		LayoutInflater inflater = getLayoutInflater();
		View customActionBarView = inflater.inflate(R.layout.action_bar_ask_a_question, new LinearLayout(this), false);

		TextView title = (TextView) customActionBarView.findViewById(R.id.action_bar_title1);
		title.setText(R.string.Add_Bookmark);

		// Show the custom action bar view.
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
		actionBar.setCustomView(customActionBarView, layoutParams);

		// Toggle the custom view and title display options.
		int actionBarDisplayOptions = actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_SHOW_CUSTOM ^ ActionBar.DISPLAY_SHOW_TITLE;
		actionBar.setDisplayOptions(actionBarDisplayOptions, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
		
		View actionBarDoneFrame = customActionBarView.findViewById( R.id.action_bar_done);
		// The action bar's done frame is hidden because the layout's own done button performs the
		// add.
		actionBarDoneFrame.setVisibility(View.GONE);

		// Only attaches the cancel listener to the action bar view; it does not cancel anything by
		// itself.
		onClickButtonCancel(customActionBarView);

		setContentView(R.layout.bookmark_add_view);
		final ImageButton importantImageButton;
		final ImageButton unclearImageButton;
		importantImageButton = (ImageButton) findViewById(R.id.importantButton);
		unclearImageButton = (ImageButton) findViewById(R.id.unclearButton);
		unclearImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.i(TAG, "unclear Button");
				// mIsImportant starts false, so a bookmark saved without tapping either button
				// goes back as unclear, type 1.
				mIsImportant = false;
				importantImageButton.setColorFilter(getResources().getColor(R.color.gray_bookmark));
				unclearImageButton.setColorFilter(getResources().getColor(R.color.red_bookmark));
			}
		});

		importantImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.i(TAG, "important Button");
				mIsImportant = true;
				importantImageButton.setColorFilter(getResources().getColor(R.color.yellow_bookmark));
				unclearImageButton.setColorFilter(getResources().getColor(R.color.gray_bookmark));
			}
		});
		
		Button buttonDone = (Button) findViewById(R.id.done_button);
		buttonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// doAdd must run before finish so that the result is set when the activity closes.
				doAdd();
				finish();
			}
		});
		
		mAddBookmarkEditText = (EditText) findViewById(R.id.add_bookmark_edit_text);
	}



	@Override
	public void onResume() {
		// A hack to show the keyboard the first time the screen is shown.
		openKeyboard();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Guards against a missing input service or an edit text not yet found.
		if(inputMethodManager != null && mAddBookmarkEditText != null)
			inputMethodManager.hideSoftInputFromWindow(mAddBookmarkEditText.getWindowToken(), 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(MEDIA_PLAYER_CURRENT_POSITION, mMediaPlayerCurrentPosition);
		outState.putString(SESSION_GUID, mSessionGuid);
	}

	/**
	 * Reads and clears the field, maps the flag to type 2 for important or 1 for unclear, and sets
	 * RESULT_OK. The reply extras use their own key strings, not the two bundle key constants.
	 */
	private void doAdd() {
		String text = mAddBookmarkEditText.getText().toString();
		mAddBookmarkEditText.setText("");
		int type;

		if (mIsImportant) {
			type = 2;
		} else {
			type = 1;
		}
		Log.i(TAG, "onClick with type " + type + ", and text '" + text + "'");

		Intent returnIntent = new Intent();
		// Cast to byte, so a receiver must read statusType as a byte extra rather than an int.
		returnIntent.putExtra("statusType", (byte)type);
		returnIntent.putExtra("text", text);
		returnIntent.putExtra("mMediaPlayerCurrentPosition", mMediaPlayerCurrentPosition);
		returnIntent.putExtra("mSessionGuid", mSessionGuid);
		setResult(RESULT_OK, returnIntent);
	}

	private void onClickButtonCancel(View customActionBarView) {
		ImageButton actionBarCancel = (ImageButton) customActionBarView.findViewById( R.id.action_bar_cancel);
		actionBarCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "cancel");
				finish();
			}
		});
	}

	/**
	 * Tries three ways in turn: an immediate show, a forced toggle that runs right away, and after
	 * 100 ms a focus plus implicit show. If that last show fails, the window's soft input mode is
	 * set to always visible.
	 */
	private void openKeyboard() {
		final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		inputMethodManager.showSoftInputFromInputMethod(mAddBookmarkEditText.getWindowToken(), 0);

		mAddBookmarkEditText.postDelayed(new Runnable() {

			@Override
			public void run() {
				mAddBookmarkEditText.requestFocus();
				boolean shown = inputMethodManager.showSoftInput(mAddBookmarkEditText, InputMethodManager.SHOW_IMPLICIT);
				if (!shown) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		}, 100);


		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
	}


}
