/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (push
 * registration; play-services-gcm is not served). register hands out a registration token the
 * way the push service would: one per app install and sender, the same on every call. Nothing
 * is sent anywhere, and no push messages arrive.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String PREFERENCES = "com.google.android.gms.gcm";
	private static final String INSTANCE_ID = "instanceId";
	private static GoogleCloudMessaging sInstance;

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging(context);
		}
		return sInstance;
	}

	/**
	 * Returns "instance id:APA91b" followed by a digest of the app, the senders and the instance
	 * id. The instance id is made once per install and kept in the app's own preferences.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String instanceId = preferences.getString(INSTANCE_ID, null);
		if (instanceId == null) {
			instanceId = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
			if (!preferences.edit().putString(INSTANCE_ID, instanceId).commit()) {
				throw new IOException("SERVICE_NOT_AVAILABLE");
			}
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update((mContext.getPackageName() + "|" + TextUtils.join(",", senderIds) + "|" + instanceId)
					.getBytes(StandardCharsets.UTF_8));
			return instanceId + ":APA91b" + Base64.encodeToString(digest.digest(),
					Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("SERVICE_NOT_AVAILABLE", e);
		}
	}
}
