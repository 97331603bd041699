/*
 * An EditText that forwards every touch to a ScrollViewListener and consumes it, and that turns a
 * touch point into a character offset. getOffsetForPosition2 finds the line from y, then the
 * offset on that line from x, each clamped inside the padding and shifted by the scroll.
 */
package net.drasalin.ebookspeaker;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.EditText;

public class MyEditText extends EditText {

    private ScrollViewListener scrollViewListener = null;

    public MyEditText(final Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (scrollViewListener != null) {
            // null stands in the scroll view slot because this event does not come from an
            // ObservableScrollView.
            scrollViewListener.onTouchEvent(null, motionEvent);
        }

        // Returning true without calling super consumes the touch, so the EditText's own cursor
        // and selection handling does not run.
        return true;
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    /**
     * Calculates the text offset for a touch position.
     * */
    public int getOffsetForPosition2( float x, float y)
    {
        // -1 means no layout exists yet.
        if (getLayout() == null)
            return -1;

        final int line = getLineAtCoordinate_2(y);
        return getOffsetAtCoordinate(line, x);
    }

    private int getLineAtCoordinate_2( float y)
    {
        // Example: with top padding 10, height 500, bottom padding 10 and scrollY 200, y = 5
        // clamps to 0, stays under 489, and becomes 200 in layout coordinates.
        y = Math.max(0, y - getTotalPaddingTop());
        // Clamp the position to inside of the view.
        y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y);
        y += getScrollY();

        return getLayout().getLineForVertical((int) y);
    }
    private int getOffsetAtCoordinate(int line,  float x)
    {
        x = convertToLocalHorizontalCoordinate(x);
        return getLayout().getOffsetForHorizontal(line, x);
    }
    private  float convertToLocalHorizontalCoordinate( float x)
    {
        x = Math.max(0, x - getTotalPaddingLeft());
        // Clamp the position to inside of the view.
        x = Math.min(getWidth() - getTotalPaddingRight() - 1, x);
        x += getScrollX();
        return x;
    }

}
