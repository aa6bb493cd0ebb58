/*
 * Sliding panel made of a handle view and a content view that the layout attributes name by id.
 * The open state is not stored apart: it is the content's visibility, which isOpen, setOpen and
 * updateHandle all read. setOpen switches visibility first, then plays a translate animation on
 * the whole panel so it slides from its old place into the new layout, and tells the listener
 * after that.
 */
package com.rallenia.labelbox.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallenia.labelbox.R;

/**
 * A panel that slides its content in and out from one edge of the screen. A tap on the handle
 * opens or closes it. The content starts closed.
 */
public class Panel extends LinearLayout {
	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;

	public interface OnPanelListener {
		public void onPanelOpened(Panel panel);

		public void onPanelClosed(Panel panel);

		public void onAnimationBegin(Animation animation);
	}

	private int mPosition;
	private int mDuration;
	private int mHandleId;
	private int mContentId;
	private Drawable mOpenedHandle;
	private Drawable mClosedHandle;
	private View mHandle;
	private View mContent;
	private OnPanelListener panelListener;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
		// Without attributes the panel sits at the bottom and animates for 750 ms.
		mDuration = a.getInteger(R.styleable.Panel_animationDuration, 750);
		mPosition = a.getInteger(R.styleable.Panel_position, BOTTOM);
		mHandleId = a.getResourceId(R.styleable.Panel_handle, 0);
		mContentId = a.getResourceId(R.styleable.Panel_content, 0);
		mOpenedHandle = a.getDrawable(R.styleable.Panel_openedHandle);
		mClosedHandle = a.getDrawable(R.styleable.Panel_closedHandle);
		a.recycle();
		// Top and bottom panels stack handle and content vertically; left and right ones put them
		// side by side.
		setOrientation(mPosition == TOP || mPosition == BOTTOM ? VERTICAL : HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both ids must name views inside this panel, since both views are used right away.
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
		mHandle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setOpen(!isOpen(), true);
			}
		});
		mContent.setVisibility(GONE);
		updateHandle();
	}

	public void setOnPanelListener(OnPanelListener onPanelListener) {
		panelListener = onPanelListener;
	}

	public boolean isOpen() {
		return mContent.getVisibility() == VISIBLE;
	}

	/**
	 * Returns false when the panel already is in the asked state. The animation slides the panel
	 * from where it was to where the new state lays it out; the listener gets the same animation.
	 */
	public boolean setOpen(boolean open, boolean animate) {
		if (isOpen() == open)
			return false;
		boolean vertical = mPosition == TOP || mPosition == BOTTOM;
		// The content is GONE while closed, so it is measured here to learn its size before
		// visibility changes. Only the axis the panel slides along is left unbounded, and the size
		// only sets the animation distance.
		mContent.measure(MeasureSpec.makeMeasureSpec(getWidth(),
				vertical ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED), MeasureSpec
				.makeMeasureSpec(getHeight(), vertical ? MeasureSpec.UNSPECIFIED
						: MeasureSpec.AT_MOST));
		int size = vertical ? mContent.getMeasuredHeight() : mContent.getMeasuredWidth();
		mContent.setVisibility(open ? VISIBLE : GONE);
		updateHandle();
		if (animate && size > 0) {
			// The panel moves the content's size towards its edge when it opens, and back when
			// it closes.
			int from = (mPosition == BOTTOM || mPosition == RIGHT) == open ? size : -size;
			Animation animation = vertical ? new TranslateAnimation(0, 0, from, 0)
					: new TranslateAnimation(from, 0, 0, 0);
			animation.setDuration(mDuration);
			startAnimation(animation);
			if (panelListener != null)
				panelListener.onAnimationBegin(animation);
		}
		// The listener is told once the animation has started, not when it ends, and also when
		// nothing animates.
		if (panelListener != null) {
			if (open)
				panelListener.onPanelOpened(this);
			else
				panelListener.onPanelClosed(this);
		}
		return true;
	}

	private void updateHandle() {
		Drawable d = isOpen() ? mOpenedHandle : mClosedHandle;
		if (d != null && mHandle instanceof ImageView)
			((ImageView) mHandle).setImageDrawable(d);
	}
}
