package com.zentefen.gui;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.Test;

public class NewUserStartTest extends AppTest {

	@Test
	public void aNewUserIsAskedForAConnectionCode() {
		launch();
		ConnectActivity connect = next(ConnectActivity.class);
		ViewPager pager = found((ViewPager) connect.findViewById(R.id.connect_pager));
		pager.setCurrentItem(2);
		waitUntil("the code page", () -> ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(2) != null);
		View page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(2).getView();
		EditText code = found((EditText) page.findViewById(R.id.connect_edit_text));
		assertEquals(View.VISIBLE, code.getVisibility());
	}
}
