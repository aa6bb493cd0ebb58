/*
 * On every scroll change, compares the child's bottom with the visible bottom and sends message 0
 * to the registered handler once the end is reached.
 */
package com.rallenia.steply;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that sends an empty message to its handler when scrolled to the bottom.
 */
public class CustomScrollView extends ScrollView {
    private Handler mReachBottomHandler;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReachBottomHandler(Handler handler) {
        mReachBottomHandler = handler;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Fires on each scroll event while at the bottom, so one arrival can send several
        // messages.
        if (mReachBottomHandler != null && getChildCount() > 0
                && getChildAt(0).getBottom() <= getHeight() + t) {
            mReachBottomHandler.sendEmptyMessage(0);
        }
    }
}
