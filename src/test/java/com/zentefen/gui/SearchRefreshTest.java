/*
 * Checks that pulling down the result list on a phone runs the search again: a new result fragment
 * replaces the first and shows the same count.
 */
package com.zentefen.gui;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

public class SearchRefreshTest extends PhoneRecordings {

	@Test
	public void aSwipeOnSearchResultsOnAPhoneSearchesAgain() throws Exception {
		CurriculumActivity main = connect("STU123");
		recordingsMenu(main);
		main.findViewById(R.id.action_search).performClick();
		EditText phrase = (EditText) screen(main, SearchFragment.class).findViewById(R.id.search_edit_text);
		phrase.setText("membrane");
		// Only a key-down Enter is sent, and that alone starts the search.
		phrase.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		View results = screen(main, SearchResultFragment.class);
		waitUntil("the results", () -> texts(results).contains("5 results"));
		// Kept to tell the new fragment from the old one by identity.
		Fragment first = shown(main);

		pullDown(results.findViewById(R.id.recordingsListView));
		// The new fragment's view is null until it is created, so that is checked before its texts
		// are read.
		waitUntil("the search again", () -> shown(main) != first && shown(main) instanceof SearchResultFragment
				&& shown(main).getView() != null && texts(shown(main).getView()).contains("5 results"));
	}
}
