package com.zentefen.utilities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images cached as files in one directory, downloading missing ones on a single background
 * thread. The newest request is served first.
 */
public class ImageLoader {
    public static final String TAG = "ImageLoader";

    private PhotosLoader mPhotoLoaderThread = new PhotosLoader();
    private PhotosQueue mPhotosQueue = new PhotosQueue();
    private int mStubId;
    private File mArchiveDir;
    // Latest URL requested for each view.
    private Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader(int stub) {
        // One below normal so downloads yield to the UI thread.
        mPhotoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        mStubId = stub;
        mArchiveDir = Globals.getDir(3);
    }

    // return true if bitmap was not found and queue to load
    public boolean displayImage(String url, ImageView imageView, Activity activity, int space) {
        boolean ret = true; // return bitmap N/A
        if (imageView != null) mImageViews.put(imageView, url);

        // Only the file cache is checked here, so a miss never blocks on the network.
        Bitmap bitmap = getBitmap(url);
        if (bitmap != null) {
            int deviceWidthPixels = activity.getResources().getDisplayMetrics().widthPixels;
            // space is in dp; it is converted to pixels and taken off the full screen width.
            int space_dp = (int) (space * activity.getResources().getDisplayMetrics().density);

            if (imageView == null) return false; // already cached, nothing to show
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = deviceWidthPixels - space_dp;
            imageView.setLayoutParams(layoutParams);

            // Height keeps the bitmap's aspect ratio at the new width. E.g. a 1080 px screen with
            // space 16 at density 2.0 gives 32 px, so width 1048; an 800x600 bitmap becomes 1048 x
            // 786.
            int image_height = (layoutParams.width * bitmap.getHeight()) / bitmap.getWidth();

            // now resize the image itself
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, layoutParams.width, image_height, true);
            if (imageView != null) imageView.setImageBitmap(bitmap2);
            // The unscaled source is released; only the scaled copy stays on the view.
            if (bitmap2 != bitmap) bitmap.recycle();
            ret = false; // return the bitmap
        } else {
            // Cleared so a reused view shows nothing, not its previous image, until the download
            // lands.
            if (imageView != null) imageView.setImageDrawable(null);
            queuePhoto(url, imageView);
        }

        return ret;
    }

    /**
     * Same cache lookup, but shows the bitmap at its own size. Returns true when the image was
     * missing and a download was queued.
     */
    public boolean displayImage(String url, ImageView imageView) {
        boolean ret;
        if (imageView != null) mImageViews.put(imageView, url);

        Bitmap bitmap = getBitmap(url);
        if (bitmap != null) {
            if (imageView != null) imageView.setImageBitmap(bitmap);
            ret = false; // return the bitmap
        } else {
            if (imageView != null) imageView.setImageDrawable(null);
            queuePhoto(url, imageView);
            ret = true; // return bitmap N/A
        }

        return ret;
    }

    //  imageView null means don't display the picture when it will be download
    private void queuePhoto(String url, ImageView imageView) {
        // This ImageView might have been used for other images, so we clear the queue of old tasks before starting.
        if (imageView != null) mPhotosQueue.clean(imageView);
        // Pushed to the front of the deque. The loader pops from the front, so this is the next
        // task taken.
        PhotoToLoad ptl = new PhotoToLoad(url, imageView);
        synchronized (mPhotosQueue.mPhotosToLoad) {
            mPhotosQueue.mPhotosToLoad.push(ptl);
            // Wakes the loader if it is waiting on this same monitor.
            mPhotosQueue.mPhotosToLoad.notifyAll();
        }

        // start thread if it's not started yet
        if (mPhotoLoaderThread.getState() == Thread.State.NEW) {
            mPhotoLoaderThread.start();
        }
    }

    private Bitmap getBitmap(String url) {
        // The cache file name is the URL's hashCode in decimal, possibly negative. URLs with equal
        // hash codes share one file.
        String filename = String.valueOf(url.hashCode());

        // Is the bitmap in our local cache/file?
        File f = new File(mArchiveDir, filename);
        Bitmap bitmap = decodeFile(f);
        if (bitmap == null) {
            bitmap = null;
        } else {
            Log.v(TAG, "getBitmap - load from file " + url);
        }

        return bitmap;
    }

    private Bitmap getBitmapFromWeb(String url) {
        String filename = String.valueOf(url.hashCode());

        Bitmap bitmap;
        File f = new File(mArchiveDir, filename);
        // download into the cache file, then decode it
        InputStream is = null;
        OutputStream os = null;
        try {
            // The download overwrites the cache file, so later getBitmap calls find it without the
            // network.
            is = new URL(url).openStream();
            os = new FileOutputStream(f);
            copyStream(is, os);
            os.close();
            is.close();
            bitmap = decodeFile(f);
            Log.d(TAG, "getBitmapFromWeb " + url);
        } catch (SocketException e) {
            Log.e(TAG, "getBitmapFromWeb url " + url + ", " + filename + ". " + (e.getMessage() == null || e.getMessage().equals(url) ? "" : e.getMessage()));
            f.delete();
            bitmap = null;
        } catch (Exception e) {
            Log.e(TAG, "getBitmapFromWeb url " + url + ", " + filename + ". " + (e.getMessage() == null || e.getMessage().equals(url) ? "" : e.getMessage()));
            f.delete();
            bitmap = null;
        } finally {
            closeQuietly(os);
            closeQuietly(is);
        }

        return bitmap;
    }

    // decodes the image file; returns null if the file is missing or memory runs out
    private Bitmap decodeFile(File f) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            BitmapFactory.Options o2 = new BitmapFactory.Options();

            // Default options decode at full size.
            fis = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(fis, null, o2);

        } catch (FileNotFoundException e) {
            Log.i(TAG, "decodeFile " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "decodeFile ", e);
        } finally {
            closeQuietly(fis);
        }

        return bitmap;
    }

    public void stopThread() {
        mPhotoLoaderThread.interrupt();
    }

    private void removeFiles() {
        File[] files = mArchiveDir.listFiles();
        for (File f : files) {
            if (!f.delete()) {
            	Log.w(TAG, "fail to delete file " + f.getName());
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; an error
     * stops the copy and is thrown to the caller, so a cut-off download is not kept.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] bytes = new byte[1024];

        while (true) {
            int count = is.read(bytes, 0, 1024);

            if (count == -1) {
                return;
            }

            os.write(bytes, 0, count);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            Log.i(TAG, "close " + e.getMessage());
        }
    }

    /**
     * Task for the queue.
     */
    private class PhotoToLoad {
        String mUrl;
        ImageView mImageView;

        public PhotoToLoad(String url, ImageView imageView) {
            mUrl = url;
            mImageView = imageView;
        }
    }

    /**
     * Stores image tasks.
     * When we start a new download, we clean the old download tasks related with the image view.
     * Tasks are taken from the top of the stack, so the last requested photo is loaded first.
     */
    class PhotosQueue {
        private Deque<PhotoToLoad> mPhotosToLoad = new ArrayDeque<PhotoToLoad>();

        public void clean(ImageView image) {
            // Works on a snapshot so removals do not disturb the iteration. Views are matched by
            // identity, not equals.
            synchronized (mPhotosToLoad) {
            PhotoToLoad[] photoToLoads = new PhotoToLoad[mPhotosToLoad.size()];
            mPhotosToLoad.toArray(photoToLoads);
            for (int j = mPhotosToLoad.size() - 1; j >= 0; j--) {
                if (photoToLoads[j] != null && photoToLoads[j].mImageView == image) mPhotosToLoad.remove(photoToLoads[j]);
            }
            }
        }

    }

    /**
     * Displays bitmap in the UI thread, or the stub image if there is no bitmap.
     */
    class BitmapDisplayer implements Runnable {
        private Bitmap mBitmap;
        private ImageView mImageView;
        String mUrl;

        public BitmapDisplayer(Bitmap bitmap, ImageView imageView) {
            this.mBitmap = bitmap;
            this.mImageView = imageView;
        }

        /**
         * Must run on the UI thread. A null bitmap from a failed download shows the stub resource.
         */
        public void run() {
            if (mUrl != null && !mUrl.equals(mImageViews.get(mImageView))) return;
            if (mBitmap != null) {
                mImageView.setImageBitmap(mBitmap);
            } else {
                mImageView.setImageResource(mStubId);
            }
        }
    }

    /**
     * Thread for downloading photos.
     */
    class PhotosLoader extends Thread {
        public void run() {
            PhotoToLoad photoToLoad;
            try {
                while (true) {
                    // thread waits until there are images in the mPhotosQueue to be retrieved
                    synchronized (mPhotosQueue.mPhotosToLoad) {
                        if (mPhotosQueue.mPhotosToLoad.isEmpty()) {
                            mPhotosQueue.mPhotosToLoad.wait();
                        }
                    }

                    synchronized (mPhotosQueue.mPhotosToLoad) {
                        photoToLoad = mPhotosQueue.mPhotosToLoad.poll();
                    }
                    if (photoToLoad != null) {
                        Bitmap bmp = getBitmapFromWeb(photoToLoad.mUrl);
                        // Tasks without a view only fill the file cache.
                        if (photoToLoad.mImageView == null) continue;

                        BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.mImageView);
                        bd.mUrl = photoToLoad.mUrl;
                        // The view's context must be an Activity. Any other context throws
                        // ClassCastException, which ends the loop.
                        Activity activity = (Activity) photoToLoad.mImageView.getContext();
                        activity.runOnUiThread(bd);
                    }

                    // Clears the interrupt flag; the loop exits once the current task is done.
                    if (Thread.interrupted()) break;
                }
            } catch (Exception e) {
                Log.v(TAG, "PhotosLoader", e);
            }
        }
    }
}
