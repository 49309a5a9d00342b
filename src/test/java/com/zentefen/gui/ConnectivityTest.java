package com.zentefen.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A phone with a tall screen, so that the recently added recordings show below the options. */
@Config(qualifiers = "w360dp-h1600dp")
public class ConnectivityTest extends AppTest {

	@Test
	public void losingTheNetworkMarksTheAppOfflineUntilItIsBack() {
		CurriculumActivity main = connect("STU123");
		View screen = main.getWindow().getDecorView();
		waitUntil("Live Now and the recently added recordings", () -> withText(screen, main.getString(R.string.Live_Now)) != null
				&& withText(screen, "Lab Safety Briefing") != null);

		network(false);
		waitUntil("Live Now hidden and the rows dimmed", () -> withText(screen, main.getString(R.string.Live_Now)) == null
				&& row(screen, "Lab Safety Briefing").getAlpha() == 0.5f);

		network(true);
		waitUntil("Live Now and playable rows back", () -> withText(screen, main.getString(R.string.Live_Now)) != null
				&& row(screen, "Lab Safety Briefing").getAlpha() == 1f);
	}

	/** The device loses or gets back its Wi-Fi, and the system tells the app. */
	static void network(boolean connected) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.DetailedState state = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(manager).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, connected));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
	}

	/** The recording's row in a list: the SessionUnit1 layout holding its title. */
	static View row(View screen, String title) {
		View view = withText(screen, title);
		while (view != null && view.getId() != R.id.SessionUnit1) {
			view = (View) view.getParent();
		}
		return view;
	}
}
