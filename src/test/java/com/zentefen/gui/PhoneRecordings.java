package com.zentefen.gui;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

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

	/** The recently added recordings below the Recordings menu, once the menu shows. */
	static RecyclerView recentlyAdded(CurriculumActivity main) {
		recordingsMenu(main);
		return (RecyclerView) shown(main).getView().findViewById(R.id.TheRecordingsList);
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

	/**
	 * A swipe down from the top of the list. The list's spinner tells the app when its animation
	 * ends on screen, which here is the host's part: the animation is ended at once.
	 */
	static void pullDown(View swipe) throws Exception {
		long t = SystemClock.uptimeMillis();
		float x = swipe.getWidth() / 2f;
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		for (int k = 1; k <= 10; k++)
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, x, 5 + 40 * k, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 405, 0));
		View spinner = ((ViewGroup) swipe).getChildAt(0);
		for (int k = 0; k < ((ViewGroup) swipe).getChildCount(); k++)
			if (((ViewGroup) swipe).getChildAt(k).getClass().getSimpleName().equals("CircleImageView")) spinner = ((ViewGroup) swipe).getChildAt(k);
		Method end = spinner.getClass().getMethod("onAnimationEnd");
		end.setAccessible(true);
		end.invoke(spinner);
	}

	/**
	 * Dr. Klein records a lecture for the course on a device of his own, and it reaches the server
	 * as his app sends it: code resolved, recording created, its file put into S3, upload reported.
	 */
	static void instructorUploads(String courseGuid, String title) throws Exception {
		String api = API, token = token("PROF42"), id = UUID.randomUUID().toString();
		request("POST", api + "recording/create", token, new JSONObject().put("courseId", courseGuid).put("recordingId", id)
				.put("duration", 600000).put("recordingMode", "Class").put("title", title).toString());
		JSONObject where = new JSONObject(request("POST", api + "UploadRecordings/credentials", token,
				new JSONObject().put("recordingId", id).toString()));
		JSONObject key = where.getJSONObject("accessToken"), bucket = where.getJSONObject("blobStorageIdentifier");
		String blob = bucket.getString("blobName") + "lecture.mp4";
		HttpURLConnection put = (HttpURLConnection) new URL("https://" + bucket.getString("containerName") + ".s3.amazonaws.com/" + blob).openConnection();
		put.setRequestMethod("PUT");
		put.setRequestProperty("Authorization", "AWS " + key.getString("accessKey") + ":-");
		put.setRequestProperty("x-amz-security-token", key.getString("sessionToken"));
		put.setDoOutput(true);
		try (OutputStream out = put.getOutputStream()) { out.write(new byte[4096]); }
		if (put.getResponseCode() != 200) throw new IOException("S3 put: " + put.getResponseCode());
		request("POST", api + "UploadRecordings/uploaded", token, new JSONObject().put("recordingId", id).put("archive",
				new JSONObject(bucket.toString()).put("blobName", blob)).put("archiveType", "partial").toString());
	}

	static final String API = "https://app.lecturecap.example/api/";

	/** The token the code resolver hands out for a connection code (sent back as the cookie). */
	static String token(String code) throws IOException {
		String resolved = request("POST", "https://central.lecturecap.example/ResolverService/Service.svc", null,
				"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><ResolveByCode xmlns=\"http://tempuri.org/\"><code>" + code + "</code></ResolveByCode></soap:Body></soap:Envelope>");
		Matcher m = Pattern.compile("<ServiceURL>[^<]*\\?x=([^<]*)</ServiceURL>").matcher(resolved);
		if (!m.find()) throw new IOException("not resolved: " + resolved);
		return m.group(1);
	}

	/** An HTTPS request with the body (JSON, or a SOAP envelope); the answer's body. */
	static String request(String method, String url, String cookie, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", body.startsWith("<") ? "text/xml; charset=utf-8" : "application/json");
			c.setRequestProperty("SOAPAction", "http://tempuri.org/IResolveZentefenServer/ResolveByCode");
			try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
		}
		if (c.getResponseCode() / 100 != 2) throw new IOException(method + " " + url + ": " + c.getResponseCode());
		try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
