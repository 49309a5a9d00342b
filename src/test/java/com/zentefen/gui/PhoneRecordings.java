package com.zentefen.gui;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What the browse tests share: the phone's Recordings tab, its lists and their rows. */
public abstract class PhoneRecordings extends AppTest {

	/** The fragment on the main screen. */
	static Fragment shown(CurriculumActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.container_layout);
	}

	/** Waits until the main screen shows a fragment of the type, with its view. */
	static View screen(CurriculumActivity main, Class<? extends Fragment> type) {
		waitUntil(type.getSimpleName(), () -> type.isInstance(shown(main)) && shown(main).getView() != null);
		return shown(main).getView();
	}

	/** The Recordings menu once the user's courses are in. */
	static ListView recordingsMenu(CurriculumActivity main) {
		waitUntil("the recordings menu with courses", () -> shown(main) instanceof RecordingsOptionsFragment
				&& shown(main).getView() != null && texts(shown(main).getView()).contains("My Courses")
				&& shown(main).getView().findViewById(R.id.TheRecordingsList) != null);
		return (ListView) shown(main).getView().findViewById(R.id.RecordingsOptionList);
	}

	/** Opens an entry of the Recordings menu; returns the recordings list of the screen it opens. */
	static RecyclerView open(CurriculumActivity main, String entry, Class<? extends Fragment> type) {
		tapRow(recordingsMenu(main), entry);
		return (RecyclerView) screen(main, type).findViewById(R.id.TheRecordingsList);
	}

	/** Taps the row of a list that shows the text. */
	static void tapRow(ListView list, String text) {
		waitUntil("a row " + text, () -> texts(list).contains(text));
		for (int k = 0; k < list.getChildCount(); k++)
			if (texts(list.getChildAt(k)).contains(text)) {
				int position = list.getFirstVisiblePosition() + k;
				list.performItemClick(list.getChildAt(k), position, list.getItemIdAtPosition(position));
				return;
			}
	}

	/** The recording row at the adapter position (headers count), scrolled into view. */
	static View row(RecyclerView list, int position) {
		list.scrollToPosition(position);
		waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The titles of the recording rows, top to bottom (the list has one header). */
	static List<String> titles(RecyclerView list) {
		List<String> out = new ArrayList<>();
		for (int k = 1; k < list.getAdapter().getItemCount(); k++)
			out.add(text(row(list, k), R.id.RecordingTitleTextView1));
		return out;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The texts shown in a view and its children. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) out.addAll(texts(((ViewGroup) v).getChildAt(k)));
		return out;
	}
}
