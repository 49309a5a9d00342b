package com.zentefen.gui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a blurred copy of another view, here the tablet dashboard behind an open dialog. Each draw
 * renders that view into a bitmap an eighth of its size, box-blurs it and scales it back up over
 * the place where the view is.
 */
public class BlurView extends View {
    private static final int DOWNSAMPLE = 8;
    private static final int RADIUS = 2;

    private View mBlurredView;
    private Bitmap mBitmap;
    private int[] mPixels;
    private int[] mBuffer;
    private boolean mDrawing;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mDestination = new Rect();
    private final int[] mOwnLocation = new int[2];
    private final int[] mViewLocation = new int[2];

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The copy follows the view: it is taken again on every draw, so call invalidate() to refresh
     * it.
     */
    public void setBlurredView(View blurredView) {
        mBlurredView = blurredView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mDrawing stops the recursion if this view is inside the one it blurs.
        if (mBlurredView == null || mDrawing || mBlurredView.getWidth() == 0 || mBlurredView.getHeight() == 0) {
            return;
        }
        int width = Math.max(1, mBlurredView.getWidth() / DOWNSAMPLE);
        int height = Math.max(1, mBlurredView.getHeight() / DOWNSAMPLE);
        if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mPixels = new int[width * height];
            mBuffer = new int[width * height];
        }
        mBitmap.eraseColor(Color.TRANSPARENT);
        Canvas small = new Canvas(mBitmap);
        small.scale((float) width / mBlurredView.getWidth(), (float) height / mBlurredView.getHeight());
        mDrawing = true;
        try {
            mBlurredView.draw(small);
        } finally {
            mDrawing = false;
        }

        mBitmap.getPixels(mPixels, 0, width, 0, 0, width, height);
        blurRows(mPixels, mBuffer, width, height);
        blurRows(mBuffer, mPixels, height, width);
        mBitmap.setPixels(mPixels, 0, width, 0, 0, width, height);

        getLocationInWindow(mOwnLocation);
        mBlurredView.getLocationInWindow(mViewLocation);
        int left = mViewLocation[0] - mOwnLocation[0];
        int top = mViewLocation[1] - mOwnLocation[1];
        mDestination.set(left, top, left + mBlurredView.getWidth(), top + mBlurredView.getHeight());
        canvas.drawBitmap(mBitmap, null, mDestination, mPaint);
    }

    /**
     * Averages every pixel of each row with its RADIUS neighbours on both sides, edges repeated,
     * and writes the rows out as columns. Calling it twice, the second time on the output, blurs
     * both ways and leaves the image the right way round.
     */
    private static void blurRows(int[] in, int[] out, int width, int height) {
        int size = 2 * RADIUS + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -RADIUS; i <= RADIUS; i++) {
                int c = in[row + Math.min(Math.max(i, 0), width - 1)];
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = ((a / size) << 24) | ((r / size) << 16) | ((g / size) << 8) | (b / size);
                int add = in[row + Math.min(x + RADIUS + 1, width - 1)];
                int remove = in[row + Math.max(x - RADIUS, 0)];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                b += (add & 0xff) - (remove & 0xff);
            }
        }
    }
}
