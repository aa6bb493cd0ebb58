/*
 * Shows a label in a LabelView without its head bitmap, so only body and tail are measured and
 * drawn, under the label's name. The label shadow is not copied, so only text shadows apply.
 */
package com.rallenia.labelbox.view;

import android.content.Context;
import android.util.AttributeSet;

import com.rallenia.labelbox.model.Label;

public class LabelTemplateView extends LabelView {

	public LabelTemplateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LabelTemplateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LabelTemplateView(Context context) {
		super(context);
	}
	
	@Override
	public void setLabel(Label label){
		this.label = label;
		bodyBitmap = label.getBodyBitmap();
		headBitmap = null;
		tailBitmap = label.getTailBitmap();
		float density = getResources().getDisplayMetrics().density;
		init();
		requestLayout();
		invalidate();
	}
}
