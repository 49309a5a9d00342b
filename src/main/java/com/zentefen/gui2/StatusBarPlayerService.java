/*
 * Shows a media-style foreground notification with previous, play/pause and next buttons for a
 * recording's chapter, and mirrors it into a media session that carries lock-screen artwork. Each
 * start command brings session and chapter details as extras: onStartCommand loads the chapter
 * artwork from a file cache, pads it toward the display's shape, publishes metadata, then turns
 * the intent action into a transport-control call on the service's own controller. That call lands
 * in the session callback, which rebuilds the notification with the matching play or pause button.
 * Notification buttons broadcast to NotificationBroadcastReceiver with the session guid appended,
 * while dismissing the notification or a stop action cancels it and stops the service. Static
 * fields keep the last artwork across service instances, so repeated starts for the same chapter
 * skip decoding.
 */
package com.zentefen.gui2;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;

import com.zentefen.gui.R;
import com.zentefen.model.MainManager;
import com.zentefen.utilities.Globals;
import com.zentefen.utilities.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class StatusBarPlayerService extends Service {
    private static final String TAG = "StatusBarPlayerService";
    /**
     * Also passed as the literal 1 to startForeground, so cancelling this id in stop() removes the
     * foreground notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * handleIntent matches these case-insensitively; notification buttons send them to the
     * broadcast receiver with a comma and the session guid appended, while the delete intent sends
     * ACTION_STOP straight to this service.
     */
    public final static String ACTION_PAUSE = "action_pause";
    public final static String ACTION_STOP = "action_stop";
    public final static String ACTION_PREVIEW = "action_previous";
    public final static String ACTION_PLAY = "action_play";
    public final static String ACTION_NEXT = "action_next";
    public final static String ACTION_FAST_FORWARD = "action_fast_forward";
    public final static String ACTION_REWIND = "action_rewind";

    private NotificationManager mNotificationManager;
    private MediaSessionCompat mMediaSession;
    private MediaControllerCompat mMediaController;

    /**
     * Filled from the start intent's extras and read by buildNotification and setMetadata;
     * mChapterBitmap keeps its previous value when a start carries no url.
     */
    private Bitmap mChapterBitmap;
    private String mChapterIndex;
    private String mChapterTitle;
    private String mSessionGuid;
    private String mSessionTitle;
    private Bitmap mLockScreenBitmap;
    /**
     * Static so the cache outlives a single service instance: the chapter url whose artwork last
     * produced a lock-screen bitmap, plus that chapter bitmap and its padded version.
     */
    private static String sLastChapterUrl;
    private static Bitmap sLockScreenSessionBitmap;
    private static Bitmap sChapterBitmap;

    @Override
    public void onCreate() {
        initMediaSessions();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is refused and all control arrives through onStartCommand.
        return null;
    }

    /**
     * Commands go through the controller rather than straight to the callback, so each one reaches
     * the MediaSessionCompat.Callback from initMediaSessions, which redraws the notification; stop
     * is handled locally.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();
        if (action.equalsIgnoreCase(ACTION_PLAY)) {
            mMediaController.getTransportControls().play();
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            mMediaController.getTransportControls().pause();
        } else if (action.equalsIgnoreCase(ACTION_FAST_FORWARD)) {
            mMediaController.getTransportControls().fastForward();
        } else if (action.equalsIgnoreCase(ACTION_REWIND)) {
            mMediaController.getTransportControls().rewind();
        } else if (action.equalsIgnoreCase(ACTION_PREVIEW)) {
            mMediaController.getTransportControls().skipToPrevious();
        } else if (action.equalsIgnoreCase(ACTION_NEXT)) {
            mMediaController.getTransportControls().skipToNext();
        } else if (action.equalsIgnoreCase(ACTION_STOP)) {
            stop();
        }
    }

    /**
     * All buttons share request code 25, but their action strings differ (for example action_next,
     * a comma and the guid), so the system keeps separate PendingIntents; with flags 0 an existing
     * match is reused unchanged.
     */
    private NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(getApplicationContext(), NotificationBroadcastReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(intentAction + "," + mSessionGuid);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 25, intent, 0);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * action is the middle button; isCancelable decides whether the user can swipe the
     * notification away (paused yes, playing no). Needs the NotificationManager and the chapter
     * and session fields that onStartCommand sets.
     */
    private void buildNotification(NotificationCompat.Action action, boolean isCancelable) {
        android.support.v4.media.app.NotificationCompat.MediaStyle style = new android.support.v4.media.app.NotificationCompat.MediaStyle();
        if (mMediaSession != null)
            style.setMediaSession(mMediaSession.getSessionToken());

        // Channels exist only from Android O; creating an already existing channel id is allowed,
        // so this can run on every rebuild.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(getString(R.string.playback_control_channel_id), getString(R.string.playback_control_channel_name),
                            NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }

        // Swiping the notification starts this service with ACTION_STOP and no extras, so
        // onStartCommand keeps the previous fields and handleIntent ends in stop().
        Intent intent = new Intent(getApplicationContext(), StatusBarPlayerService.class);
        intent.setAction(ACTION_STOP);

        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.playback_control_channel_id));
            // The title prefers the chapter name, e.g. "Chapter - Intro"; an empty name falls back
            // to the index, e.g. "Chapter 3".
            builder.setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(!mChapterTitle.isEmpty() ? "Chapter - " + mChapterTitle : "Chapter " + mChapterIndex)
                    .setContentText("Recording - " + mSessionTitle)
                    .setLargeIcon(mChapterBitmap)
                    .setDeleteIntent(pendingIntent)
                    .setStyle(style)
                    .setOngoing(!isCancelable);

            // Button order fixes the indices used below: 0 previous, 1 play/pause, 2 next, so the
            // compact view shows all three.
            builder.addAction(generateAction(R.drawable.ic_skip_previous_black_40dp, "Previous", ACTION_PREVIEW));
            builder.addAction(action);
            builder.addAction(generateAction(R.drawable.ic_skip_next_black_40dp, "Next", ACTION_NEXT));
            style.setShowActionsInCompactView(0, 1, 2);

        startForeground(1, builder.build());
    }

    /**
     * Publishes only the artwork as metadata and always reports STATE_PLAYING at position 0 and
     * speed 1, whatever action is handled next; the action mask is what the session advertises to
     * system controls.
     */
    private void setMetadata() {
        if (mMediaSession != null) {
            MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder();
            meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, mLockScreenBitmap);
            PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder();
            state.setActiveQueueItemId(-1);
            long actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            state.setActions(actions);
            int playstate = PlaybackStateCompat.STATE_PLAYING;
            state.setState(playstate, 0, 1f);
            mMediaSession.setMetadata(meta.build());
            mMediaSession.setPlaybackState(state.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fetched here rather than in onCreate, and needed before any stop() or buildNotification
        // call below.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        // Without a MainManager instance or a GUI listener the service shuts down at once instead
        // of showing controls.
        if (intent != null && MainManager.getInstance() != null ) {
            if (MainManager.getInstance().getGuiListener() != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Extras are read by these literal keys; a missing key yields null.
                    mSessionGuid = (String) bundle.get("session guid");
                    mSessionTitle = (String) bundle.get("session");
                    mChapterIndex = (String) bundle.get("chapter index");
                    mChapterTitle = (String) bundle.get("chapter");
                    String chapterUrl = (String) bundle.get("url");
                    // Fast path: the same chapter url as the last successful lookup reuses both
                    // cached bitmaps without reading the file cache.
                    if(chapterUrl != null && chapterUrl.equals(sLastChapterUrl) && sChapterBitmap != null){
                        mChapterBitmap = sChapterBitmap;
                        mLockScreenBitmap = sLockScreenSessionBitmap;
                    }else {
                        // With no url, the bitmap left by the previous start is what gets scaled
                        // below.
                        if(chapterUrl != null) {
                            mChapterBitmap = getBitmap(chapterUrl);
                            sChapterBitmap = mChapterBitmap;
                        }
                        mLockScreenBitmap = bitmapScaled(mChapterBitmap);
                        // Null means no chapter artwork was decoded; the session artwork is tried
                        // instead, and the static cache is cleared so the next start for this
                        // chapter reads the file again.
                        if (mLockScreenBitmap == null) {
                            String sessionUrl = (String) bundle.get("session url");
                            mLockScreenBitmap = bitmapScaled(getBitmap(sessionUrl));
                            sLastChapterUrl = null;
                            sLockScreenSessionBitmap = null;
                        }else {
                            // The cache is only filled when the chapter artwork itself produced a
                            // lock-screen bitmap.
                            sLastChapterUrl = chapterUrl;
                            sLockScreenSessionBitmap = mLockScreenBitmap;
                        }
                    }
                }
                // Metadata and playback state are pushed on every start before the action is
                // dispatched; an intent without an action only refreshes them.
                setMetadata();
                handleIntent(intent);
            } else {
                stop();
            }
        } else {
            stop();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The controller is built on the session's own token, so transport calls in handleIntent come
     * back to the callback below; if it cannot be created the exception is only logged and
     * mMediaController stays null.
     */
    private void initMediaSessions() {
        mMediaSession = new MediaSessionCompat(getApplicationContext(), "player session");
        mMediaSession.setActive(true);

        try {
            mMediaController = new MediaControllerCompat(getApplicationContext(), mMediaSession.getSessionToken());
        } catch (RemoteException e) {
            Log.d(TAG, e.getMessage());
        }

        mMediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                Log.i(TAG, "onPlay");
                // Play and both skips show a Pause button and make the notification ongoing.
                NotificationCompat.Action action = generateAction(R.drawable.ic_pause_black_50dp, "Pause", ACTION_PAUSE);
                buildNotification(action, false);
            }

            @Override
            public void onPause() {
                super.onPause();
                Log.i(TAG, "onPause");
                // Paused shows a Play button and lets the user dismiss the notification, which
                // fires the ACTION_STOP delete intent.
                NotificationCompat.Action action = generateAction(R.drawable.ic_play_arrow_black_50dp, "Play", ACTION_PLAY);
                buildNotification(action, true);
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                Log.i(TAG, "onSkipToNext");
                NotificationCompat.Action action = generateAction(R.drawable.ic_pause_black_50dp, "Pause", ACTION_PAUSE);
                buildNotification(action, false);
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                Log.i(TAG, "onSkipToPrevious");
                NotificationCompat.Action action = generateAction(R.drawable.ic_pause_black_50dp, "Pause", ACTION_PAUSE);
                buildNotification(action, false);
            }

            // Fast-forward and rewind only log; the notification is left as it is.
            @Override
            public void onFastForward() {
                super.onFastForward();
                Log.i(TAG, "onFastForward");
            }

            @Override
            public void onRewind() {
                super.onRewind();
                Log.i(TAG, "onRewind");
            }

            @Override
            public void onStop() {
                super.onStop();
                stop();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

            @Override
            public void onSetRating(RatingCompat rating) {
                super.onSetRating(rating);
            }
        });
    }

    /**
     * Cancels the notification and stops this service, which leads to onDestroy releasing the
     * media session.
     */
    private void stop() {
        Log.i(TAG, "onStop");
        mNotificationManager.cancel(NOTIFICATION_ID);
        Intent intent = new Intent(getApplicationContext(), StatusBarPlayerService.class);
        stopService(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mMediaSession.release();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        mMediaSession.release();
        super.onDestroy();
    }

    /**
     * Returns a padded copy for lock-screen art, or null for null input. MainManager's context
     * must be an Activity, because the display size is read through its window manager.
     */
    public  Bitmap bitmapScaled(Bitmap input) {
        if (input == null) {
            return null;
        } else {
            float height = input.getHeight();
            float width = input.getWidth();
            DisplayMetrics metrics = new DisplayMetrics();
            Activity activity = (Activity) MainManager.getInstance().getContext();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float displayHeight = metrics.heightPixels;
            float displayWidth = metrics.widthPixels;

            // Compares display height with the image's height when scaled to display width.
            // Example: 400x300 on a 1080x1920 display scales to 810 high; 1920 > 810, so vertical
            // padding is (1920-810)/2 = 555.
            if (displayHeight > (int) (height * displayWidth / width)) {
                int heightNew = (int) (height * displayWidth / width);
                return pad(input, 0, Math.abs((int) ((displayHeight - heightNew) / 2f)));
            } else {
                // Example: 300x400 on a 1920x1080 display scales to 2560 high, which is not less
                // than 1080, so widthNew = 810 and horizontal padding is (1920-810)/2 = 555.
                int widthNew = (int) (width * displayHeight / height);
                return pad(input, Math.abs((int) ((displayWidth - widthNew) / 2f)), 0);
            }
        }
    }

    /**
     * Grows the canvas by the padding and draws Src inside it, centred horizontally but two thirds
     * of the way down the vertical padding.
     */
    private Bitmap pad(Bitmap Src, int padding_x, int padding_y) {
        Bitmap outputimage = Bitmap.createBitmap(Src.getWidth() + padding_x, Src.getHeight() + padding_y, Src.getConfig());
        Canvas canvas = new Canvas(outputimage);
        // Integer division runs before the multiply: padding_y 555 gives y = 185*2 = 370, leaving
        // 185 rows below; padding_x 555 gives x = 277.
        canvas.drawBitmap(Src, padding_x / 2, padding_y / 3 * 2, null);
        return outputimage;
    }


    /**
     * Only reads an image already stored on disk and never fetches the url; returns null when the
     * file is missing or undecodable. url must be non-null, because its hashCode names the file.
     */
    private Bitmap getBitmap(String url) {
        String filename = String.valueOf(url.hashCode());
        // cached images are stored under the hash of their url
        File f = new File(Globals.getDir(3), filename);
        Bitmap bitmap = decodeFile(f);
        Log.v(TAG, "getBitmap - load from file " + url);
        return bitmap;
    }


    /**
     * Uses default options, so there is no downsampling. A missing file or an OutOfMemoryError is
     * logged and yields null, as does a file BitmapFactory cannot decode; once opened, the stream
     * is always closed, and a failed close is only logged.
     */
    private Bitmap decodeFile(File f) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            FileInputStream stream1 = new FileInputStream(f);
            try {
                return BitmapFactory.decodeStream(stream1, null, o);
            } finally {
                try {
                    stream1.close();
                } catch (IOException e) {
                    Log.e(TAG, "decodeFile " + e.getMessage());
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "decodeFile " + e.getMessage());
        } catch (OutOfMemoryError oome) {
            Log.w(TAG, "decodeFile", oome);
        }
        return null;
    }
}
