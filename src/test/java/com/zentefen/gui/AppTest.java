package com.zentefen.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.zentefen.utilities.Globals;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its host would: starts activities from the intents the app sends and lets the
 * main looper and the app's background work go on until what a test waits for shows.
 */
@RunWith(AppTest.Host.class)
public abstract class AppTest {

	/**
	 * Robolectric as the host. Its Android jar keeps a few org.apache.http classes of the old
	 * platform client; the app's own httpclient library, which SoapConnection uses, takes their
	 * place as it would on a device that ships none.
	 */
	public static class Host extends RobolectricTestRunner {
		public Host(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http").build();
		}
	}

	private static Process sServer;

	/**
	 * Starts the stand-in for the institution's server (stubs/server) in a process of its own, as
	 * the real one would be, with data of its own for each test class.
	 */
	@BeforeClass
	public static void startServer() throws IOException, InterruptedException {
		// The server of the test class before may still be letting its port go.
		for (int attempt = 1; ; attempt++) {
			sServer = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
					"-cp", "target/test-classes", "lecturecap.stub.StubServer").redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(sServer.getInputStream()));
			String line = out.readLine();
			if (line != null && line.contains("listening")) {
				Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
				drain.setDaemon(true);
				drain.start();
				break;
			}
			sServer.waitFor();
			if (attempt == 10) {
				throw new IOException("stand-in server did not start: " + line);
			}
			Thread.sleep(1000);
		}
		Process server = sServer;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.destroyForcibly().waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}));
	}

	/** Starts the app the way the launcher does. */
	protected static Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	/**
	 * A new user starts the app, grants the phone-state permission it asks for and types the
	 * connection code on the last page of the connect pager; returns the main screen it opens.
	 */
	protected static CurriculumActivity connect(String code) {
		type(codeField(connectPage()), code);
		Class<? extends CurriculumActivity> main = Globals.isTablet() ? TabletActivity.class : CurriculumActivity.class;
		return next(main);
	}

	/** The connect pager of a new user who has granted the phone-state permission it asks for. */
	protected static ConnectActivity connectPage() {
		launch();
		ConnectActivity connect = next(ConnectActivity.class);
		PermissionsRequest request = shadowOf(connect).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		connect.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		return connect;
	}

	/** The code field on the third page of the connect pager. */
	protected static EditText codeField(ConnectActivity connect) {
		ViewPager pager = found((ViewPager) connect.findViewById(R.id.connect_pager));
		FragmentPagerItemAdapter pages = (FragmentPagerItemAdapter) pager.getAdapter();
		pager.setCurrentItem(2);
		waitUntil("the code page", () -> pages.getPage(2) != null && pages.getPage(2).getView() != null);
		return found((EditText) pages.getPage(2).getView().findViewById(R.id.connect_edit_text));
	}

	/** Types the text into the field one key at a time. */
	protected static void type(EditText field, String text) {
		for (char c : text.toCharArray()) {
			field.append(String.valueOf(c));
		}
	}

	/** Presses Enter in the field. */
	protected static void enter(EditText field) {
		field.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** Waits for the app to start an activity of the given class, and brings it up. */
	protected static <T extends Activity> T next(Class<T> type) {
		return bringUp(type, started(type));
	}

	/** Waits for the app to start an activity of the given class; the intent it sent. */
	protected static Intent started(Class<? extends Activity> type) {
		Intent[] started = new Intent[1];
		waitUntil("start of " + type.getSimpleName(), () -> {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
					started[0] = intent;
					return true;
				}
			}
			return false;
		});
		return started[0];
	}

	/**
	 * Brings the activity up as Android does: on a device the new window's first traversal
	 * attaches and lays it out before the main thread handles anything queued meanwhile (the
	 * traversal's sync barrier), while Robolectric's visible() runs the queue first.
	 */
	protected static <T extends Activity> T bringUp(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent)
				.create().start().postCreate(null).resume().postResume();
		T activity = controller.get();
		View decor = activity.getWindow().getDecorView();
		shadowOf(Looper.getMainLooper()).runPaused(() -> {
			ReflectionHelpers.setField(activity, "mDecor", decor);
			ReflectionHelpers.callInstanceMethod(activity, "makeVisible");
			ReflectionHelpers.callInstanceMethod(decor.getParent(), "doTraversal");
		});
		return controller.visible().get();
	}

	/** The texts the user sees in the view, in order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collectTexts(view, out);
		return out;
	}

	/** The shown TextView in the view's tree whose text is the text. */
	protected static View withText(View view, String text) {
		if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the list row that holds the view, as a user's tap on a ListView row does. */
	protected static void tap(View inRow) {
		while (!(inRow.getParent() instanceof ListView)) {
			inRow = (View) inRow.getParent();
		}
		ListView list = (ListView) inRow.getParent();
		int position = list.getPositionForView(inRow);
		list.performItemClick(inRow, position, list.getItemIdAtPosition(position));
	}

	private static void collectTexts(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Lets the app run (main looper and its own threads) until the condition holds. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static <T> T found(T view) {
		assertNotNull(view);
		return view;
	}
}
