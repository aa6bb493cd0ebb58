/*
 * Adapter view that puts every adapter item in one row and scrolls by shifting an offset rather
 * than by scrolling views. Each layout pass measures all items for the total width, clamps mOffset
 * into range and attaches only the children that overlap the visible width. The gesture detector
 * turns drags into scrollRowBy calls and taps into clickItemAt, and both work on the state left by
 * the last layout.
 */
package com.rallenia.labelbox.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A row of the adapter's views laid out left to right. A drag scrolls the row, a tap on an item
 * reports it to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	// how far the row is scrolled to the left, in pixels
	private int mOffset = 0;
	// width of all items together, known after a layout pass
	private int mContentWidth = 0;
	// one view per position, handed back to the adapter as its convertView
	private ArrayList<View> mItemViews = new ArrayList<View>();
	private GestureDetector mGestureDetector;

	/**
	 * A change only relays out, reusing the cached views; invalidation also drops the cache, so
	 * every view is requested anew.
	 */
	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			mItemViews.clear();
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						// Returning true makes onTouchEvent claim the down event; otherwise the
						// view would not get the later moves and the up that carry scrolls and
						// taps.
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						scrollRowBy((int) distanceX);
						return true;
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						clickItemAt((int) e.getX(), (int) e.getY());
						return true;
					}
				});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// Views of the old adapter must not go to the new one as convertViews, so the cache and
		// the scroll position are reset.
		mItemViews.clear();
		mOffset = 0;
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// the row has no selection: a tap is an item click
	}

	private View obtainView(int position) {
		while (mItemViews.size() <= position) {
			mItemViews.add(null);
		}
		// The adapter may return the cached view or a new one; storing the result keeps
		// clickItemAt's indexOf lookup in line with the attached views.
		View view = mAdapter.getView(position, mItemViews.get(position), this);
		mItemViews.set(position, view);
		if (view.getLayoutParams() == null) {
			view.setLayoutParams(generateDefaultLayoutParams());
		}
		return view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only a height that is not fixed is taken from content: the first item measured without
		// limits, plus vertical padding, then bounded by the spec.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
				&& mAdapter != null && mAdapter.getCount() > 0) {
			View first = obtainView(0);
			first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int height = resolveSize(first.getMeasuredHeight() + getPaddingTop()
					+ getPaddingBottom(), heightMeasureSpec);
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		removeAllViewsInLayout();
		if (mAdapter == null) {
			return;
		}
		int width = right - left;
		int childTop = getPaddingTop();
		int heightSpec = MeasureSpec.makeMeasureSpec(bottom - top - childTop
				- getPaddingBottom(), MeasureSpec.AT_MOST);
		int count = mAdapter.getCount();
		int[] widths = new int[count];
		mContentWidth = getPaddingLeft() + getPaddingRight();
		for (int i = 0; i < count; i++) {
			View child = obtainView(i);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
			widths[i] = child.getMeasuredWidth();
			mContentWidth += widths[i];
		}
		// Clamps to 0 through content width minus view width; when the content is narrower than
		// the view, that bound is negative and max makes it 0. Example: content 1200, width 480,
		// offset 900 becomes 720.
		mOffset = Math.max(0, Math.min(mOffset, mContentWidth - width));

		int x = getPaddingLeft() - mOffset;
		for (int i = 0; i < count; i++) {
			// An item is attached if any part of it lies within 0..width: one at x = -50 with
			// width 100 is kept, one ending exactly at 0 is not.
			if (x + widths[i] > 0 && x < width) {
				View child = mItemViews.get(i);
				addViewInLayout(child, -1, child.getLayoutParams(), true);
				child.layout(x, childTop, x + widths[i], childTop + child.getMeasuredHeight());
			}
			x += widths[i];
		}
	}

	private void scrollRowBy(int dx) {
		// Uses the mContentWidth of the last layout pass; before the first pass it is 0, so the
		// offset stays at 0.
		int offset = Math.max(0, Math.min(mOffset + dx, mContentWidth - getWidth()));
		if (offset != mOffset) {
			mOffset = offset;
			requestLayout();
			invalidate();
		}
	}

	private void clickItemAt(int x, int y) {
		Rect frame = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.getHitRect(frame);
			if (frame.contains(x, y)) {
				int position = mItemViews.indexOf(child);
				performItemClick(child, position, mAdapter.getItemId(position));
				return;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
}
