/*
 * Adapts stripe data to a Label: the constructor turns a color array into a TextColor and passes
 * everything else through, and draw hands the whole label to LabelBoxHelper at scale 1.0.
 */
package com.rallenia.labelbox;

import android.content.Context;
import android.graphics.Canvas;

import com.rallenia.labelbox.model.Label;
import com.rallenia.labelbox.model.ShadowInfo;
import com.rallenia.labelbox.model.TextColor;
import com.rallenia.labelbox.util.LabelBoxHelper;

/**
 * A stripe of the stripe board: a Label built from the stripe arrays in Labelbox.
 */
public class Stripe extends Label {

	public Stripe(String name, String typeface, int head, int body, int tail,
			int[] textColor, int textSize, ShadowInfo stripeShadow,
			ShadowInfo textShadow, Context context) {
		// textColor must hold at least three entries, taken in order as red, green and blue; a
		// shorter array throws.
		super(context, name, typeface, head, body, tail, new TextColor(
				textColor[0], textColor[1], textColor[2]), textSize,
				stripeShadow, textShadow);
	}

	/**
	 * Draws nothing while the stripe is still too short to hold its head and tail.
	 */
	public void draw(Canvas canvas) {
		if (getBodyWidth() > 0)
			LabelBoxHelper.drawLabel(getContext(), canvas, this, 1.0f);
	}
}
