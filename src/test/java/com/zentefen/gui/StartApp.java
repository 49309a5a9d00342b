package com.zentefen.gui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as its host does, against the stand-in server, and shows where it got:
 * {@code mvn -B test -Dtest=StartApp [-Dcode=STU123] [-Dtablet]}. With a connection code it is
 * typed into the connect page as a user would. Prints the screen's activity and visible texts and
 * saves a picture of it to target/screen.png. Not run with the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws IOException {
		if (System.getProperty("tablet") != null) {
			RuntimeEnvironment.setQualifiers("xlarge");
		}
		String code = System.getProperty("code");
		Activity screen;
		if (code == null) {
			launch();
			screen = next(ConnectActivity.class);
		} else {
			screen = connect(code);
		}
		long settle = System.currentTimeMillis() + 5000;
		waitUntil("the screen to settle", () -> System.currentTimeMillis() > settle);

		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n  " + String.join("\n  ", texts(root)));

		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/screen.png");
	}
}
