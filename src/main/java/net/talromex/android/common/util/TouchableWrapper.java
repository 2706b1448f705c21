package net.talromex.android.common.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A wrapper for buttons to track touch times.
 */

public class TouchableWrapper extends FrameLayout {

    /**
     * Both times are wall-clock milliseconds and stay 0 until the first touch.
     */
    private long lastTouchDownTime;
    private long lastTouchUpTime;
    private boolean touched;
    private View originalView;

    public TouchableWrapper(Context context, View originalView) {
        super(context);
        this.originalView = originalView;
        addView(originalView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL change state, so touched is true from the
        // first finger down until the last finger up or the gesture is cancelled.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchDownTime = System.currentTimeMillis();
                touched = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastTouchUpTime = System.currentTimeMillis();
                touched = false;
                break;
        }
        // Always delegates, so the wrapped view receives every event unchanged.
        return super.dispatchTouchEvent(ev);
    }

    public boolean isTouched() {
        return touched;
    }

    public long getLastTouchDownTime() {
        return lastTouchDownTime;
    }

    public long getLastTouchUpTime() {
        return lastTouchUpTime;
    }

    public View getOriginalView() {
        return originalView;
    }
}
