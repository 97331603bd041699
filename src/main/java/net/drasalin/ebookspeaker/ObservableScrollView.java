/*
 * A ScrollView that passes each touch event, with itself as the source, to a registered
 * ScrollViewListener.
 */
package net.drasalin.ebookspeaker;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener = null;
    Intent scrollViewToActIntent;
    int SWIPE_MAX_OFF_PATH = 250;
    int SWIPE_MIN_DISTANCE = 50;
    boolean mUserSwip = false;
    boolean mUserClicked = false;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (scrollViewListener != null) {
            scrollViewListener.onTouchEvent(this, motionEvent);
        }

        // Returning true without calling super marks every touch as handled, so ScrollView's own
        // touch scrolling never runs; with no listener set, touches are swallowed.
        return true;

    }
}
