/*
 * Wraps a single DisplayView that fills the layout; Device draws decoded frames into it through
 * getDisplayView. This view consumes every touch, and only the press that starts each gesture is
 * passed on, as onTouchStart.
 */
package com.view.ppcs.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.microembed.displaymodule.DisplayView;

/**
 * Holds the display view that a device draws its frames into, and reports touches on it.
 */
public class DisplayManagerView extends FrameLayout {

    /**
     * Of these three callbacks, this class itself only calls onTouchStart.
     */
    public interface OnDisplayManagerViewListener {
        void onSelectionChanged(DisplayView selectedView, DisplayView lastView);

        void onSwipeOnDisplay(DisplayView displayView, int swipeDirection);

        void onTouchStart();
    }

    private final DisplayView displayView;
    private OnDisplayManagerViewListener listener;

    public DisplayManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        displayView = new DisplayView(context);
        addView(displayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public DisplayView getDisplayView() {
        return displayView;
    }

    public void setOnDisplayManagerViewListener(OnDisplayManagerViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onTouchStart();
        }
        // Returns true for every event, so the rest of each gesture keeps coming here, though only
        // ACTION_DOWN is reported.
        return true;
    }
}
