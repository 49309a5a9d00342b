/*
 * Checks the two cases where no search may start: a phrase of spaces, and a phrase entered with no
 * active network, which shows the no-communication error; neither adds to the recent list.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchOfflineTest extends PhoneSearch {

	/** A blank phrase starts no search; without a network a phrase shows error 1 and starts none either. */
	@Test
	public void aBlankPhraseOrNoNetworkStartsNoSearch() {
		CurriculumActivity main = connect("STU123");
		View view = search(main, "   ").getView();
		assertEquals(View.GONE, view.findViewById(R.id.search_progress_bar).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.recent_layout).getVisibility());

		// A null active network is how the app is made to see the device offline.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		EditText field = (EditText) view.findViewById(R.id.search_edit_text);
		// The field still holds the spaces from the first search, so it is emptied before typing.
		field.setText("");
		type(field, "europe");
		enter(field);
		waitUntil("error 1", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(main.getString(R.string.error_no_communication),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The recent section stays hidden, so the failed phrase was not kept.
		assertEquals(View.GONE, view.findViewById(R.id.recent_layout).getVisibility());
	}
}
