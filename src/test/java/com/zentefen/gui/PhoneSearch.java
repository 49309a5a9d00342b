package com.zentefen.gui;

import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.widget.EditText;

/** The phone's search screen, as the search tests use it. */
public abstract class PhoneSearch extends AppTest {

	/** Taps Search in the bottom navigation, types the phrase and presses Enter. */
	protected static SearchFragment search(CurriculumActivity main, String phrase) {
		BottomNavigationMenuView items = (BottomNavigationMenuView) ((BottomNavigationView) main.findViewById(R.id.navigation)).getChildAt(0);
		for (int i = 0; i < items.getChildCount(); i++) {
			BottomNavigationItemView item = (BottomNavigationItemView) items.getChildAt(i);
			if (item.getItemData().getItemId() == R.id.action_search) {
				item.performClick();
			}
		}
		SearchFragment search = shown(main, SearchFragment.class);
		EditText field = (EditText) search.getView().findViewById(R.id.search_edit_text);
		type(field, phrase);
		enter(field);
		return search;
	}

	/** Waits until the main screen shows a fragment of the type, with its view. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T shown(CurriculumActivity main, Class<T> type) {
		waitUntil(type.getSimpleName(), () -> {
			Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container_layout);
			return type.isInstance(shown) && shown.getView() != null;
		});
		return (T) main.getSupportFragmentManager().findFragmentById(R.id.container_layout);
	}
}
