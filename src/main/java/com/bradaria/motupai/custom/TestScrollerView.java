/*
 * A HorizontalScrollView whose touch handling passes every event straight to the standard
 * scrolling behavior.
 */
package com.bradaria.motupai.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class TestScrollerView extends HorizontalScrollView {
    public TestScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestScrollerView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns the superclass result unchanged.
        return super.onTouchEvent(ev);
    }
}
