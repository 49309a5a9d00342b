/*
 * Covers the recent-search list around a search with no hits: the empty result shows, back returns
 * to the search screen listing the phrase, and confirming Clear hides the recent section and
 * empties its adapter.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchNoHitsTest extends PhoneSearch {

	/** A phrase with no hits shows the empty result; it joins the recent list, which Clear empties after its confirm. */
	@Test
	public void aPhraseWithNoHitsIsShownEmptyAndKeptUntilRecentIsCleared() {
		CurriculumActivity main = connect("STU123");
		search(main, "xylophone");
		assertNotNull(withText(shown(main, SearchResultFragment.class).getView(), "No results for \"xylophone\""));

		// Back leaves the result screen and shows the search screen again, now listing the phrase.
		main.onBackPressed();
		View view = shown(main, SearchFragment.class).getView();
		assertNotNull(withText(view.findViewById(R.id.recent_list_view), "xylophone"));
		view.findViewById(R.id.clear_recent).performClick();
		// Clear only opens this confirm dialog; nothing is cleared until its positive button is
		// pressed.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.Are_you_shore_clear_recent), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted before visibility and count are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, view.findViewById(R.id.recent_layout).getVisibility());
		assertEquals(0, ((ListView) view.findViewById(R.id.recent_list_view)).getAdapter().getCount());
	}
}
