/*
 * Follows a student search through to playback: the course hit and hit count show, the list is
 * scrolled so the last hit has a row, and that row's play image starts the player with the session
 * and the hit's start time.
 */
package com.zentefen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SearchTest extends PhoneSearch {

	/** Alice finds "europe": her history course and two hits in a lecture; the later hit plays from its time. */
	@Test
	public void aStudentSearchesAndPlaysARecordingFromTheHit() {
		CurriculumActivity main = connect("STU123");
		search(main, "europe");
		View results = shown(main, SearchResultFragment.class).getView();
		assertNotNull(withText(results, "Modern European History"));
		assertNotNull(withText(results, "2 results"));

		RecyclerView list = (RecyclerView) results.findViewById(R.id.TheRecordingsList);
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		waitUntil("the hits", () -> withText(results, "The Concert of Europe") != null);
		View hit = withText(results, "The Concert of Europe");
		// Walks up from the matched text until an ancestor holds the play image, so the click
		// lands on that row's image, not another row's.
		while (hit.findViewById(R.id.SessionUnitImageView1) == null) {
			hit = (View) hit.getParent();
		}
		hit.findViewById(R.id.SessionUnitImageView1).performClick();
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("321c94f9-d3b4-429d-b879-0c9b2ba99347", play.getStringExtra("sessionGuid"));
		// The hit's start time in milliseconds: 2400000 / 60000 gives 40 minutes into the
		// recording.
		assertEquals(2400000, play.getIntExtra("startTimeMsec", -1));
	}
}
