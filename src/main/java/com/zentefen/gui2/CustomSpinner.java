package com.zentefen.gui2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The playback-speed spinner of the media controller. It tells whether the user has its list open,
 * so the controller does not hide itself meanwhile.
 */
public class CustomSpinner extends Spinner {
    /**
     * Read by the media controller's worker thread.
     */
    private volatile boolean mOpened = false;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True from the moment the user opens the list until it closes, with a choice or without.
     */
    public boolean hasBeenOpened() {
        return mOpened;
    }

    @Override
    public boolean performClick() {
        // Opening the list is what a click on a spinner does.
        mOpened = true;
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The open list takes the focus from the activity's window, which gets it back once the
        // list closes.
        if (hasWindowFocus) {
            mOpened = false;
        }
    }
}
