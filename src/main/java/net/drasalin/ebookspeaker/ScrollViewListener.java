/*
 * Receives touches forwarded by ObservableScrollView, and by MyEditText with a null scroll view.
 */
package net.drasalin.ebookspeaker;

import android.view.MotionEvent;

public interface ScrollViewListener {

    boolean onTouchEvent(ObservableScrollView scrollView, MotionEvent motionEvent);
}
