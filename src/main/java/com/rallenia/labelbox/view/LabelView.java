/*
 * Draws a label as a vertical stack of head (if any), body and tail bitmaps from the padding
 * origin, with the label's name drawn along the body's vertical centre line. setLabel copies the
 * bitmaps, rebuilds the paints in init and requests layout and redraw. Before a label is set,
 * measuring falls back to View and nothing is drawn. onMeasure sizes the view to the body's width
 * and the sum of the bitmap heights plus padding.
 */
package com.rallenia.labelbox.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.rallenia.labelbox.model.Label;
import com.rallenia.labelbox.model.ShadowInfo;

public class LabelView extends View {

	public static final String STRIPE_PATH = "drawable/";

	private Paint labelPaint;
	Label label;
	Bitmap bodyBitmap = null;
	Bitmap headBitmap = null;
	Bitmap tailBitmap = null;
	ShadowInfo labelShadow = null;
	private Paint textPaint;
	private Path textPath;
	private Rect bound;

	public LabelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public LabelView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public LabelView(Context context) {
		super(context);

	}

	public void setLabel(Label label) {
		this.label = label;
		bodyBitmap = label.getBodyBitmap();
		headBitmap = label.getHeadBitmap();
		tailBitmap = label.getTailBitmap();
		labelShadow = label.getLabelShadow();
		init();
		requestLayout();
		invalidate();
	}

	/**
	 * Needs label to be set. The view is switched to a software layer before the paints are
	 * configured. The font size is the label's text size times scaledDensity, truncated to an int;
	 * for example 14 × 1.5 = 21 px.
	 */
	@SuppressLint("NewApi")
	void init() {
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPath = new Path();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, textPaint);
		}
		int fontSize = (int) (label.getTextSize() * getResources()
				.getDisplayMetrics().scaledDensity);

		textPaint.setTextSize(fontSize);
		textPaint.setTypeface(label.getTypeface());

		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(label.getTextColor().getValue());

		ShadowInfo textShadow = label.getTextShadow();
		if (textShadow != null) {
			textPaint.setShadowLayer(textShadow.getShadowRadius() + 10,
					textShadow.getDx(), textShadow.getDy(),
					textShadow.getColor());
		}
		// The text shadow goes on the text, the label shadow on the bitmaps. Both get their radius
		// increased by 10.
		if (labelShadow != null) {
			labelPaint.setShadowLayer(labelShadow.getShadowRadius() + 10,
					labelShadow.getDx(), labelShadow.getDy(),
					labelShadow.getColor());
		}
		bound = new Rect();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (label != null) {

			int top = getPaddingTop();
			int left = getPaddingLeft();
			// The head is optional; when present it shifts the body, tail and text down by its
			// height.
			if (headBitmap != null) {
				canvas.drawBitmap(headBitmap, left, top, labelPaint);
				top += headBitmap.getHeight();
			}

			canvas.drawBitmap(bodyBitmap, left, top, labelPaint);
			top += bodyBitmap.getHeight();
			canvas.drawBitmap(tailBitmap, left, top, labelPaint);
			updateFontSize();
			textPaint.getTextBounds(label.getName(), 0, label.getName().length(), bound);
			top = getPaddingTop();
			if (headBitmap != null) {
				top += headBitmap.getHeight();
			}
			// The path runs from the body's top to its bottom at the body's centre x, so the name
			// reads downward along the strip. The y offset of half of ascent plus descent centres
			// the glyphs on the path.
			textPath.moveTo(left + bodyBitmap.getWidth() / 2.0f, top);
			textPath.lineTo(left + bodyBitmap.getWidth() / 2.0f, top + bodyBitmap.getHeight());
			canvas.drawTextOnPath(label.getName(), textPath, 0,
					-(textPaint.ascent() + textPaint.descent()) / 2, textPaint);

		}

	}

	private int updateFontSize() {
		
		return 0;
	}

	/**
	 * Under AT_MOST, a size of 120 with a spec of 100 gives 100 with MEASURED_STATE_TOO_SMALL set;
	 * EXACTLY always gives the spec size and UNSPECIFIED gives the requested size. Only the state
	 * bits of childMeasuredState are kept, so the 1 and 0 passed by onMeasure add none.
	 */
	public static int resolveSizeAndState(int size, int measureSpec,
			int childMeasuredState) {
		int result = size;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		case MeasureSpec.UNSPECIFIED:
			result = size;
			break;
		case MeasureSpec.AT_MOST:
			if (specSize < size) {
				result = specSize | MEASURED_STATE_TOO_SMALL;
			} else {
				result = size;
			}
			break;
		case MeasureSpec.EXACTLY:
			result = specSize;
			break;
		}
		return result | (childMeasuredState & MEASURED_STATE_MASK);
	}

	/**
	 * For a 60×200 body, a 60×20 tail, no head and 4 px padding on every side, the request is 68
	 * wide and 228 high before the measure specs are applied.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (label == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int w, h;
			w = getPaddingLeft() + getPaddingRight() + bodyBitmap.getWidth();
			w = resolveSizeAndState(w, widthMeasureSpec, 1);
			h = bodyBitmap.getHeight() + tailBitmap.getHeight()
					+ getPaddingBottom() + getPaddingTop();
			if (headBitmap != null) {
				h += headBitmap.getHeight();
			}
			h = resolveSizeAndState(h, heightMeasureSpec, 0);
			setMeasuredDimension(w, h);
		}
	}

}
